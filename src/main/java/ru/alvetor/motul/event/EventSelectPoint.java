/*
 * Event carrying one DeliveryPoint in a public field set at construction.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.DeliveryPoint;

public class EventSelectPoint {
    public DeliveryPoint point;
    public EventSelectPoint(DeliveryPoint point) {
        this.point = point;
    }
}
