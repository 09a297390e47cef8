/*
 * Gson model of the signed-in user: name, two point counts and the role list. The point counts are
 * the only values the app can change after parsing.
 */
package ru.alvetor.motul.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of GET /user. Also kept as JSON under "user" in the settings, so the point setters change
 * what is saved next.
 */
public class User {

    @SerializedName("firstName")
    @Expose
    private String firstName;

    @SerializedName("lastName")
    @Expose
    private String lastName;

    /**
     * Primitive ints, so an absent key reads as 0.
     */
    @SerializedName("approvedPoints")
    @Expose
    private int approvedPoints;

    @SerializedName("notApprovedPoints")
    @Expose
    private int notApprovedPoints;

    /**
     * The server sends a JSON array, for example ["manager"]. The list's toString gives [manager]
     * without quotes, which is the form the tests compare against.
     */
    @SerializedName("role")
    @Expose
    private List<String> role;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getApprovedPoints() {
        return approvedPoints;
    }

    /**
     * The setters only change this object; the new counts reach the settings only when the object
     * is saved again.
     */
    public void setApprovedPoints(int approvedPoints) {
        this.approvedPoints = approvedPoints;
    }

    public int getNotApprovedPoints() {
        return notApprovedPoints;
    }

    public void setNotApprovedPoints(int notApprovedPoints) {
        this.notApprovedPoints = notApprovedPoints;
    }

    public List<String> getRole() {
        return role;
    }

}
