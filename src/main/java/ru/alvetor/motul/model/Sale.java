/*
 * Holder for one promo product plus the user's pick of it. id, title, description, volume and
 * point describe the product; count and added hold the choice.
 */
package ru.alvetor.motul.model;

/**
 * One promo product of GET /pages/sales. count and added are the user's choice; only added
 * sales are sent.
 */
public class Sale {

    private int id;

    private String title;

    private String description;

    /**
     * A string here, unlike the int volume of PromoItem, so it is shown exactly as set.
     */
    private String volume;

    private int point;

    /**
     * Starts at 0. Nothing in this class ties count to added or keeps it non-negative.
     */
    private int count;

    /**
     * Starts false, so a new Sale counts as not picked until setAdded(true) is called.
     */
    private boolean added;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

}
