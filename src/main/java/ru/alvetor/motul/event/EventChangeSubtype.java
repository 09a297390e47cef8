/*
 * Event carrying one DeliverySubtype in a public field set at construction.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.DeliverySubtype;

public class EventChangeSubtype {
    public DeliverySubtype subtype;
    public EventChangeSubtype(DeliverySubtype subtype) {
        this.subtype = subtype;
    }
}
