package ru.alvetor.motul.customProgressBar;

/**
 * Interface used to notify about animation state changes.
 */
public interface AnimationStateChangedListener {

    /**
     * Receives the state just entered, one of the AnimationState values.
     */
    void onAnimationStateChanged(AnimationState animationState);
}
