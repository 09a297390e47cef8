package ru.alvetor.motul.model;

/**
 * One shop from GET /pages/myteam/shops. The location fields are read directly.
 */
public class TeamShop {

    public int id;

    public String name;

    public String country;

    public String region;

    public String city;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
