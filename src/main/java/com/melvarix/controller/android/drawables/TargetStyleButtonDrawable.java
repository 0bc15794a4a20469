/*
 * Draws three rectangles in a diagonal stack, each 0.08 left of and 0.08 below the one before,
 * then fills a gray shape on the last. The rectangle and shape paths are built once in the static
 * block in the coordinate space drawButton receives. drawButton moves the origin for each
 * rectangle and restores the canvas at the end.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class TargetStyleButtonDrawable extends ButtonDrawable {

    /**
     * A rectangle 0.24 wide and 0.4 tall from the origin, drawn once per step after translation.
     */
    private static final Path RECT_PATH_TEST = new Path();
    private static final float RECT_WIDTH = 0.24f;
    private static final float RECT_HEIGHT = 0.4f;
    private static final float X_OFFSET = 0.08f;
    private static final float Y_OFFSET = 0.08f;
    private static final Path TARGET_DRAWABLE_PATH;

    static {
        RECT_PATH_TEST.addRect(0f, 0f, RECT_WIDTH, RECT_HEIGHT, Path.Direction.CW);
        RECT_PATH_TEST.close();

        TARGET_DRAWABLE_PATH = new Path();

        // The three path-data strings are parsed by PathParser and added to one path, so the gray
        // shape is filled in a single drawPath call.
        final String s0 = "M 0.11914089,0.0146726 V 0.03516592 H 0.10452632 C 0.10120205,0.03516592 0.09850838,0.03795779 0.09850838,0.04140297 V 0.10647133 C 0.09850838,0.10695051 0.09843377,0.10742572 0.09828868,0.10787914 L 0.09194048,0.12761803 C 0.09173586,0.12825359 0.0916308,0.12892089 0.0916308,0.12959013 V 0.3853249 H 0.05810196 C 0.04670635,0.3853249 0.03746948,0.37575135 0.03746948,0.36394045 V 0.21364901 C 0.03746948,0.19417943 0.042278,0.17503159 0.05144024,0.15803389 L 0.07376932,0.11659992 C 0.07925207,0.10642447 0.08159626,0.09475227 0.08048451,0.08315418 C 0.07878987,0.06548045 0.07915853,0.04766096 0.08158089,0.03007825 C 0.08279797,0.02123548 0.09010541,0.0146656 0.09872536,0.0146656 H 0.11913978 Z";
        TARGET_DRAWABLE_PATH.addPath(PathParser.createPathFromPathData(s0));

        final String s1 =  "M 0.14665068,0.12958919 V 0.38532396 H 0.09335041 V 0.12958919 C 0.09335041,0.12911005 0.09342474,0.12863482 0.09357012,0.12818143 L 0.09991832,0.10844253 C 0.10012266,0.10780694 0.10022771,0.10713967 0.10022771,0.10647039 V 0.04140203 C 0.10022771,0.03894086 0.1021514,0.03694698 0.10452632,0.03694698 H 0.13547561 C 0.13785024,0.03694698 0.13977394,0.03894086 0.13977394,0.04140203 V 0.10647039 C 0.13977394,0.10713963 0.13987927,0.10780691 0.14008361,0.10844253 L 0.1464318,0.12818143 C 0.14657691,0.12863482 0.14665152,0.12911005 0.14665152,0.12958919 Z";
        TARGET_DRAWABLE_PATH.addPath(PathParser.createPathFromPathData(s1));

        final String s2 = "M 0.20253052,0.21365853 V 0.36394997 C 0.20253052,0.37576086 0.19329366,0.38533441 0.18189802,0.38533441 H 0.1483692 V 0.12959967 C 0.1483692,0.12893043 0.14826387,0.12826314 0.14805951,0.12762755 L 0.14171134,0.10788869 C 0.14156621,0.10743526 0.1414916,0.10696003 0.1414916,0.10648088 V 0.04141248 C 0.1414916,0.0379673 0.13879796,0.03517545 0.13547369,0.03517545 H 0.12085912 V 0.01468213 H 0.14127382 C 0.14989377,0.01468213 0.15720093,0.02125201 0.15841801,0.03009481 C 0.16084038,0.04767753 0.16120903,0.06549725 0.15951466,0.08317073 C 0.15840264,0.09476983 0.16074683,0.10644204 0.16622958,0.11661647 L 0.18855865,0.15805042 C 0.1977209,0.17504915 0.20252942,0.19419673 0.20252942,0.21366555 Z";
        TARGET_DRAWABLE_PATH.addPath(PathParser.createPathFromPathData(s2));

        TARGET_DRAWABLE_PATH.close();
    }

    @Override
    protected void drawButton(Canvas canvas, Paint buttonBackgroundPaint) {
        canvas.save();

        // Both paints are created on every draw; only the paint passed in comes from the caller.
        Paint pathOutlinePaint = new Paint();
        pathOutlinePaint.setColor(Color.GRAY);
        pathOutlinePaint.setAntiAlias(true);
        // The stroke width is in path units, so it scales with the canvas like the rectangles.
        pathOutlinePaint.setStrokeWidth(0.02f);
        pathOutlinePaint.setStyle(Paint.Style.STROKE);

        Paint targetDrawablePaint = new Paint();
        targetDrawablePaint.setColor(Color.GRAY);
        targetDrawablePaint.setAntiAlias(true);
        targetDrawablePaint.setStyle(Paint.Style.FILL);

        // The first rectangle's top-left is at (0.46, 0.22), the second at (0.38, 0.30) and the
        // third at (0.30, 0.38), so the last covers x 0.30 to 0.54 and y 0.38 to 0.78.
        canvas.translate(0.46f, 0.22f);

        for (int i = 0; i < 3; ++i) {
            // Each rectangle is outlined in gray and then drawn with the button paint; later
            // rectangles are drawn over earlier ones, so the lower-left one is on top.
            canvas.drawPath(RECT_PATH_TEST, pathOutlinePaint);
            canvas.drawPath(RECT_PATH_TEST, buttonBackgroundPaint);
            // True only on the last pass, so the shape is drawn relative to the front rectangle's
            // origin, before the next translate.
            if (i + 1 == 3) {
                canvas.drawPath(TARGET_DRAWABLE_PATH, targetDrawablePaint);
            }
            canvas.translate(-X_OFFSET, Y_OFFSET);
        }

        canvas.restore();
    }
}
