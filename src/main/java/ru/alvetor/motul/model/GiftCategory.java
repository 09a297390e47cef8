/*
 * Holds a gift category's key, display name and subcategory list, with a plain getter and setter
 * for each field. Nothing here validates the values.
 */
package ru.alvetor.motul.model;

import java.util.ArrayList;

/**
 * One gift category with its subcategories, which may be empty.
 */
public class GiftCategory {

    private String key;

    private String displayName;

    /**
     * Null until set; the setter keeps the given list itself, so later changes to that list show
     * through getSubcategories.
     */
    private ArrayList<GiftSubcategory> subcategories;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ArrayList<GiftSubcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(ArrayList<GiftSubcategory> subcategories) {
        this.subcategories = subcategories;
    }

}
