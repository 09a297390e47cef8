package ru.alvetor.motul.event;

/**
 * Carries the user role picked on the first registration step.
 */
public class EventRegisterSelectType {
    private String type;
    public EventRegisterSelectType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
