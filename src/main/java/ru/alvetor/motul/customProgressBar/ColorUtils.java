package ru.alvetor.motul.customProgressBar;

import android.graphics.Color;
import android.support.annotation.ColorInt;

public class ColorUtils {

    /**
     * Return a new opaque color which is the interpolation in RGB between color1 and color2.
     * Whether argument is lower than 0 or higher than 1 will result in extrapolation.
     *
     * @param color1   The color returned for a fraction of 1.
     * @param color2   The color returned for a fraction of 0.
     * @param fraction The fraction at which to interpolate between the two colors.
     *                 0.5 will return a color midway between them etc.
     * @return The interpolated color
     */
    public static int getRGBGradient(@ColorInt int color1, @ColorInt int color2, float fraction) {

        // Each channel is interpolated on its own. The alpha of both inputs is ignored and the
        // result is always fully opaque.
        final int r[] = {Color.red(color1), Color.green(color1), Color.blue(color1)};
        final int b[] = {Color.red(color2), Color.green(color2), Color.blue(color2)};

        for (int i = 0; i < 3; i++) {
            // A fraction of 1 keeps color1 and 0 keeps color2. For example, red channels 200 and
            // 100 at 0.25 give 0.25*200 + 0.75*100 = 125.
            r[i] = interpolate(r[i], b[i], fraction);
        }

        return Color.argb(255, r[0], r[1], r[2]);
    }

    /**
     * Interpolate between two values.
     *
     * @param fromValue The value corresponding to a fraction of 1.
     * @param toValue   The value corresponding to a fraction of 0.
     */
    private static int interpolate(float fromValue, float toValue, float fraction) {
        // Rounds to the nearest integer, so midway between 0 and 255 gives 128, since 127.5 rounds
        // up.
        float temp = fraction * fromValue + (1 - fraction) * toValue;
        return Math.round(temp);
    }
}
