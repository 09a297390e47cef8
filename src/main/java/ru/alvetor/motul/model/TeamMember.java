/*
 * Gson model of an approved or banned team member. Server keys map to fields through
 * @SerializedName, and the nested "shop" object is read into a TeamShop. The server fields have
 * getters only. The two app-side flags have setters and are not read from JSON when Gson requires
 * @Expose.
 */
package ru.alvetor.motul.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One member of GET /pages/myteam/get-approved or get-banned. Absent keys stay null. active and
 * selected are set by the app, not by the server.
 */
public class TeamMember {

    /**
     * A primitive int, so a missing "id" reads as 0 rather than null.
     */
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

    /**
     * Read as a nested object into TeamShop's fields; null when the key is absent.
     */
    @SerializedName("shop")
    @Expose
    private TeamShop shop;

    @SerializedName("avatarUrl")
    @Expose
    private String avatarUrl;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone")
    @Expose
    private String phone;

    /**
     * The birth date parts are Integer, so they may be null. Unboxing a null into an int throws
     * NullPointerException, so callers must check before doing arithmetic or comparisons.
     */
    @SerializedName("birthDateYear")
    @Expose
    private Integer birthDateYear;

    @SerializedName("birthDateMonth")
    @Expose
    private Integer birthDateMonth;

    @SerializedName("birthDateDay")
    @Expose
    private Integer birthDateDay;

    /**
     * Kept as the raw string from the server; nothing here maps it to a role.
     */
    @SerializedName("adaptiveRole")
    @Expose
    private String adaptiveRole;

    /**
     * Both point counts are Integer and nullable, unlike the primitive ints in User, so a member
     * without points gives null rather than 0.
     */
    @SerializedName("approvedPoints")
    @Expose
    private Integer approvedPoints;

    @SerializedName("notApprovedPoints")
    @Expose
    private Integer notApprovedPoints;

    /**
     * active and selected carry no annotations and start false on every parsed member.
     */
    private boolean active;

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

    public TeamShop getShop() {
        return shop;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getBirthDateYear() {
        return birthDateYear;
    }

    public Integer getBirthDateMonth() {
        return birthDateMonth;
    }

    public Integer getBirthDateDay() {
        return birthDateDay;
    }

    public String getAdaptiveRole() {
        return adaptiveRole;
    }

    public Integer getApprovedPoints() {
        return approvedPoints;
    }

    public Integer getNotApprovedPoints() {
        return notApprovedPoints;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
