/*
 * Event carrying one DeliveryType in a public field set at construction.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.DeliveryType;

public class EventChangeType {
    public DeliveryType type;
    public EventChangeType(DeliveryType type) {
        this.type = type;
    }
}
