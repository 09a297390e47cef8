/*
 * Gson model of a not-yet-approved team member. Each server key maps to the field of the same name
 * through @SerializedName. Only selected has a setter, so every other value comes from
 * deserialization alone.
 */
package ru.alvetor.motul.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One member of GET /pages/myteam/get-not-approved. selected is the list's own check state.
 */
public class NewTeamMember {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("firstName")
    @Expose
    private String firstName;

    @SerializedName("middleName")
    @Expose
    private String middleName;

    @SerializedName("lastName")
    @Expose
    private String lastName;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("avatarUrl")
    @Expose
    private String avatarUrl;

    /**
     * The birth date parts are primitive ints, so an absent key reads as 0. TeamMember uses
     * Integer for the same keys, which stay null instead.
     */
    @SerializedName("birthDateYear")
    @Expose
    private int birthDateYear;

    @SerializedName("birthDateMonth")
    @Expose
    private int birthDateMonth;

    @SerializedName("birthDateDay")
    @Expose
    private int birthDateDay;

    @SerializedName("metaData")
    @Expose
    private MetaData metaData;

    private boolean selected;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getBirthDateYear() {
        return birthDateYear;
    }

    public int getBirthDateMonth() {
        return birthDateMonth;
    }

    public int getBirthDateDay() {
        return birthDateDay;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
