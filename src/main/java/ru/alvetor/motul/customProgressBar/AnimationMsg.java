package ru.alvetor.motul.customProgressBar;

/**
 * Helper enum describing animation action.
 */
enum AnimationMsg {

    /**
     * Package-private, so only classes in customProgressBar can send these actions.
     */
    START_SPINNING,
    STOP_SPINNING,
    SET_VALUE,
    SET_VALUE_ANIMATED,
    TICK
}
