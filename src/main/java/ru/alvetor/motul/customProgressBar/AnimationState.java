/*
 * States of the progress bar animation, delivered to AnimationStateChangedListener callbacks.
 */
package ru.alvetor.motul.customProgressBar;

/**
 * Describes current animation state.
 */
public enum AnimationState {

    IDLE,
    SPINNING,
    END_SPINNING,
    END_SPINNING_START_ANIMATING,
    START_ANIMATING_AFTER_SPINNING,
    ANIMATING
}
