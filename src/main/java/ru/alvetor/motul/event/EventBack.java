/*
 * Empty event with no fields; receivers react to its type alone.
 */
package ru.alvetor.motul.event;

public class EventBack {
    public EventBack() {}
}
