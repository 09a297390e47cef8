package ru.alvetor.motul.customProgressBar;

/**
 * Position in which text unit (if any), should be drawn.
 * Either top, or bottom (TOP, BOTTOM)
 * or with respect to value width in the center, on the left or right side (LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM)
 */
public enum UnitPosition {

    /**
     * TOP and BOTTOM place the unit alone. The LEFT/RIGHT variants place it relative to the
     * value's width.
     */
    TOP,
    BOTTOM,
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM
}
