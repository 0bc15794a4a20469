/*
 * Static helpers that convert dip and sp values to pixels through TypedValue.applyDimension. Each
 * conversion either takes DisplayMetrics from the caller or reads the application's metrics
 * through AtsControllerApplication.getInstance(). The one-argument forms therefore need the
 * application instance to exist when they are called.
 */
package com.melvarix.controller.android;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class PixelUtil {

    private PixelUtil() {
        // make this class non-instantiable
    }

    public static DisplayMetrics getDisplayMetrics() {
        return AtsControllerApplication.getInstance().getResources().getDisplayMetrics();
    }

    public static int convertDipToPixel(final float dip) {
        return convertDipToPixel(dip, AtsControllerApplication.getInstance().getResources().getDisplayMetrics());
    }

    public static int convertDipToPixel(final float dip, final DisplayMetrics metrics) {
        // The int cast truncates toward zero. At density 1.5, 10 dip gives 15.0, which becomes 15,
        // and 1.5 dip gives 2.25, which becomes 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    public static float convertDipToPixelF(final float dip) {
        return convertDipToPixelF(dip, AtsControllerApplication.getInstance().getResources().getDisplayMetrics());
    }

    public static float convertDipToPixelF(final float dip, final DisplayMetrics metrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    public static float convertSpToPixelF(final float sp) {
        return convertSpToPixelF(sp, AtsControllerApplication.getInstance().getResources().getDisplayMetrics());
    }

    public static float convertSpToPixelF(final float sp, final DisplayMetrics metrics) {
        // SP also scales with the user's font size setting, so the result can differ from the dip
        // conversion of the same value.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }
}
