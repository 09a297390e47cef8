/*
 * Body of GET /pages/user, mapped by Gson. Strings start empty and birth date parts start at 0, so
 * keys missing from the JSON keep those values instead of null.
 */
package ru.alvetor.motul.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile {

    @SerializedName("firstName")
    @Expose
    public String firstName = "";

    @SerializedName("middleName")
    @Expose
    public String middleName = "";

    @SerializedName("lastName")
    @Expose
    public String lastName = "";

    /**
     * This is the only field without a default, so it stays null when absent, and unboxing it then
     * throws NullPointerException.
     */
    @SerializedName("isMan")
    @Expose
    public Boolean isMan;

    @SerializedName("birthDateYear")
    @Expose
    public Integer birthDateYear = 0;

    @SerializedName("birthDateMonth")
    @Expose
    public Integer birthDateMonth = 0;

    @SerializedName("birthDateDay")
    @Expose
    public Integer birthDateDay = 0;

    @SerializedName("phone")
    @Expose
    public String phone = "";

    @SerializedName("email")
    @Expose
    public String email = "";

    @SerializedName("avatarUrl")
    @Expose
    public String avatarUrl = "";

    @SerializedName("password")
    @Expose
    public String password = "";

}
