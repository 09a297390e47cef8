/*
 * Event carrying one Area in a public field set at construction.
 */
package ru.alvetor.motul.event;

import ru.alvetor.motul.model.Area;

public class EventChangeArea {
    public Area area;
    public EventChangeArea(Area area) {
        this.area = area;
    }
}
