/*
 * Draws an update icon: the outline of a box open at the top across the lower half of the bounds,
 * and a filled arrow pointing down from the top edge into it. onBoundsChange rebuilds both paths
 * for each new bounds, and draw only strokes the box and fills the arrow. The paths stay empty
 * until bounds are first set.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.melvarix.controller.android.PixelUtil;

public class SwUpdateDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path boxPath = new Path();
    private final Path arrowPath = new Path();
    private final float pixelSize;

    public SwUpdateDrawable(DisplayMetrics displayMetrics) {
        super();
        pixelSize = PixelUtil.convertDipToPixelF(1f, displayMetrics);
        paint.setColor(Color.WHITE);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dips, capped at a tenth of the shorter side so small icons stay legible.
        paint.setStrokeWidth(Math.min(pixelSize * 2,
                                      Math.min(getBounds().width(), getBounds().height()) / 10f));
        canvas.drawPath(boxPath, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // w is half the arrow shaft width: with bounds 60x60 and pixelSize 2, min(10, 6) / 2 gives
        // 3, a shaft 6 wide.
        final float w = Math.min(pixelSize * 5,
                                 Math.min(getBounds().width(), getBounds().height()) / 10f) / 2;

        boxPath.reset();
        // The outline starts a third of the width in from the left on the centre line and ends a
        // third in from the right, leaving a gap at the top for the arrow.
        boxPath.moveTo(bounds.left + bounds.width() / 3, bounds.centerY());
        boxPath.lineTo(bounds.left, bounds.centerY());
        boxPath.lineTo(bounds.left, bounds.bottom);
        boxPath.lineTo(bounds.right, bounds.bottom);
        boxPath.lineTo(bounds.right, bounds.centerY());
        boxPath.lineTo(bounds.right - bounds.width() / 3, bounds.centerY());

        arrowPath.reset();
        arrowPath.moveTo(bounds.centerX() - w, bounds.top);
        // These offsets use integer division. With bounds 0,0 to 60,60 and w 3, the shaft reaches
        // y 44, the head corners sit at x 20 and 40 at y 37 and 43, and the tip is at (30, 53).
        arrowPath.lineTo(bounds.centerX() - w, bounds.centerY() + bounds.height() * 2 / 6 - w * 2);
        arrowPath.lineTo(bounds.centerX() - bounds.width() / 6, bounds.centerY() + bounds.height() / 6 - w);
        arrowPath.lineTo(bounds.centerX() - bounds.width() / 6, bounds.centerY() + bounds.height() / 6 + w);
        arrowPath.lineTo(bounds.centerX(), bounds.centerY() + bounds.height() * 2 / 6 + w);
        arrowPath.lineTo(bounds.centerX() + bounds.width() / 6, bounds.centerY() + bounds.height() / 6 + w);
        arrowPath.lineTo(bounds.centerX() + bounds.width() / 6, bounds.centerY() + bounds.height() / 6 - w);
        arrowPath.lineTo(bounds.centerX() + w, bounds.centerY() + bounds.height() * 2 / 6 - w * 2);
        arrowPath.lineTo(bounds.centerX() + w, bounds.top);
        arrowPath.close();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
