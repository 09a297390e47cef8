package ru.alvetor.motul.model;

/**
 * One subcategory of a GiftCategory; its key selects the products.
 */
public class GiftSubcategory {

    private String key;

    private String displayName;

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

}
