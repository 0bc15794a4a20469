/*
 * Draws a gear in the 0..1 coordinate space the paths use, centred on (0.5, 0.5): a disc of radius
 * 0.275 with eight teeth spaced 45 degrees apart and a hole of radius 0.125. The paths are built
 * once in the static block, and drawButton only clips, draws and rotates.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

public class SettingsButtonDrawable extends ButtonDrawable {
    private static final Path INNER_CIRCLE_PATH = new Path();
    private static final Path OUTER_CIRCLE_PATH;
    private static final Path GEAR_TOOTH_PATH;

    static {
        INNER_CIRCLE_PATH.addCircle(0.5f, 0.5f, 0.125f, Path.Direction.CW);

        OUTER_CIRCLE_PATH = new Path();
        OUTER_CIRCLE_PATH.addCircle(0.5f, 0.5f, 0.275f, Path.Direction.CW);

        GEAR_TOOTH_PATH = new Path();
        // The tooth is a trapezoid from y 0.4, inside the disc, out to y 0.15, past its 0.275
        // radius.
        GEAR_TOOTH_PATH.moveTo(0.4f, 0.4f);
        GEAR_TOOTH_PATH.lineTo(0.45f, 0.15f);
        GEAR_TOOTH_PATH.lineTo(0.55f, 0.15f);
        GEAR_TOOTH_PATH.lineTo(0.6f, 0.4f);
        GEAR_TOOTH_PATH.close();
    }

    @Override
    protected void drawButton(Canvas canvas, Paint paint) {
        canvas.save();

        // DIFFERENCE removes the inner circle from the clip, so the disc and teeth leave the hole
        // unpainted; restore drops both this clip and the rotation the loop adds.
        canvas.clipPath(INNER_CIRCLE_PATH, Region.Op.DIFFERENCE);

        canvas.drawPath(OUTER_CIRCLE_PATH, paint);
        for (int i = 0; i < 8; i++) {
            canvas.drawPath(GEAR_TOOTH_PATH, paint);
            canvas.rotate(45f, 0.5f, 0.5f);
        }

        canvas.restore();
    }
}
