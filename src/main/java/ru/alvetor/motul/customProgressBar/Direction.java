package ru.alvetor.motul.customProgressBar;

/**
 * Describe, whether segments are drawn clockwise or counter-clockwise.
 */
public enum Direction {

    /**
     * Clockwise; CCW below is the counter-clockwise alternative.
     */
    CW,
    CCW
}
