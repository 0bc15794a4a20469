package com.melvarix.controller.android.core;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Mixes two colours channel by channel, alpha included: ratio 0 gives from, 255 gives to.
     */
    public static int blend(int from, int to, int ratio) {
        final int inverse = 255 - ratio;
        return Color.argb((Color.alpha(from) * inverse + Color.alpha(to) * ratio) / 255,
                (Color.red(from) * inverse + Color.red(to) * ratio) / 255,
                (Color.green(from) * inverse + Color.green(to) * ratio) / 255,
                (Color.blue(from) * inverse + Color.blue(to) * ratio) / 255);
    }

    /**
     * True when the colour's perceived brightness is below half, so light text reads better on it.
     */
    public static boolean isColorDark(int color) {
        final double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128;
    }
}
