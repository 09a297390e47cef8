/*
 * Event wrapping one GiftCategory, set by the constructor and read or replaced through the getter
 * and setter.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.GiftCategory;

public class EventChangeCategory {
    private GiftCategory category;
    public EventChangeCategory(GiftCategory category) {
        this.category = category;
    }

    public GiftCategory getCategory() {
        return category;
    }

    public void setCategory(GiftCategory category) {
        this.category = category;
    }
}
