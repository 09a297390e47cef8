/*
 * Event wrapping one GiftSubcategory; the field and both accessors are named category but hold the
 * subcategory type.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.GiftSubcategory;

public class EventChangeSubcategory {
    private GiftSubcategory category;
    public EventChangeSubcategory(GiftSubcategory category) {
        this.category = category;
    }

    public GiftSubcategory getCategory() {
        return category;
    }

    public void setCategory(GiftSubcategory category) {
        this.category = category;
    }
}
