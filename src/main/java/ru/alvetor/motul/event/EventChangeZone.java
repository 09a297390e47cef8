/*
 * Event carrying one Zone in a public field set at construction.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.Zone;

public class EventChangeZone {
    public Zone zone;
    public EventChangeZone(Zone zone) {
        this.zone = zone;
    }
}
