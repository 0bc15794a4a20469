/*
 * Draws an update's completion percentage, such as "42%", as text centred horizontally in the
 * drawable's bounds and sitting on their bottom edge. Nothing is drawn while the percentage is
 * negative. The text size follows the bounds height, less a margin of eight density-independent
 * pixels.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.melvarix.controller.android.PixelUtil;

public class PeripheralUpdateDrawable extends Drawable {

    /**
     * Starts at -1, so draw shows nothing until a percentage is set.
     */
    private int updateCompletionPercent     = -1;
    private final Paint     paint           = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint       = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
    private final float     pixelSize;

    public PeripheralUpdateDrawable(DisplayMetrics metrics) {
        paint.setColor(Color.WHITE);
        pixelSize = PixelUtil.convertDipToPixelF(1.0f, metrics);
    }


    public void setUpdateCompletionPercent(int updateCompletionPercent) {
        // Only a changed value triggers a redraw.
        if (this.updateCompletionPercent != updateCompletionPercent) {
            this.updateCompletionPercent = updateCompletionPercent;
            invalidateSelf();
        }
    }

    /**
     * Doesn't invalidate; the new color shows at the next draw.
     */
    public void setPaintColor(int paintColor) {
        paint.setColor(paintColor);
        textPaint.setColor(paintColor);
    }

    @Override
    public void draw(Canvas canvas) {
        if (updateCompletionPercent < 0) return;

        final Rect bounds = getBounds();
        // With bounds 48px high and pixelSize 2, the text size is 48 - 16 = 32px.
        textPaint.setTextSize(bounds.height()-8*pixelSize);

        final String content = updateCompletionPercent+"%";
        final float textWidth = textPaint.measureText(content);
        // For a width of 100 and a text width of 40, the padding is 30, which centres the text.
        final float paddingWidth = (bounds.width()-textWidth)/2.0f;
        canvas.drawText(content, bounds.left+paddingWidth, bounds.bottom, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // not supported
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // not supported
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public int getUpdateCompletionPercent() {
        return updateCompletionPercent;
    }
}
