/*
 * Draws a power-status icon inside its bounds: a plug shape for external power, or a battery
 * outline with a nub plus either a level bar or a centred question mark. setPowerStatus stores the
 * state and asks for a redraw only when it changes, and draw reads that state on every call. Both
 * paints share one colour, set by the constructor or setPaintColor. pixelSize, one dip in pixels,
 * sets the stroke width, the text inset and the bar inset.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.melvarix.common.domain.PowerStatus;
import com.melvarix.controller.android.PixelUtil;

public class PowerDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(
            Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG
            );
    private final float pixelSize;
    /**
     * Starts as EXTERNAL_POWER, so a new drawable shows the plug until a status is set.
     */
    private PowerStatus powerStatus = PowerStatus.EXTERNAL_POWER;

    public PowerDrawable(DisplayMetrics displayMetrics) {
        super();
        // One dip converted to pixels; the battery strokes and insets are multiples of it, so they
        // keep the same physical size on any screen density.
        pixelSize = PixelUtil.convertDipToPixelF(1f, displayMetrics);
        textPaint.setColor(Color.WHITE);
        paint.setColor(Color.WHITE);
    }

    public void setPowerStatus(PowerStatus powerStatus) {
        if (this.powerStatus != powerStatus) {
            this.powerStatus = powerStatus;
            invalidateSelf();
        }
    }

    /**
     * Does not call invalidateSelf, so the caller must trigger a redraw for the new colour to
     * show.
     */
    public void setPaintColor(int color) {
        textPaint.setColor(color);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();

        switch (powerStatus) {
            case EXTERNAL_POWER:
                paint.setStyle(Paint.Style.FILL);
                // Sweeping 180 degrees from 90 covers the bottom, left and top of a square as tall
                // as the bounds and flush with the right edge; with useCenter true this fills the
                // left half-disc, the plug body.
                canvas.drawArc(new RectF(bounds.right - bounds.height(), bounds.top,
                                         bounds.right, bounds.bottom),
                               90, 180, true, paint);
                // The plug is laid out in eighths of the height: with height 16, rp is 2, so the
                // prongs span top+4..6 and top+10..12 and the cable spans top+6..10.
                final float rp = bounds.height()/8f;
                // The face bar at right-3rp..right-2rp sits just right of the half-disc centre at
                // right-4rp, and the prongs then run from it to the right edge.
                canvas.drawRect(bounds.right-3*rp, bounds.top,
                                bounds.right-2*rp, bounds.bottom, paint);
                canvas.drawRect(bounds.right-2*rp, bounds.top+2*rp, // right part
                                bounds.right, bounds.top+3*rp, paint);
                canvas.drawRect(bounds.right-2*rp, bounds.top+rp*5f,
                                bounds.right, bounds.top+6*rp, paint);
                // The cable runs from the left edge to right-4rp, the half-disc centre, so it
                // joins the body with no gap.
                canvas.drawRect(bounds.left, bounds.top+3*rp,
                                bounds.right-4*rp, bounds.top+5f*rp, paint);

                break;
            case BATTERY_LEVEL_FULL:
            case BATTERY_LEVEL_HALF:
            case BATTERY_LEVEL_UNKNOWN:
            case BATTERY_LEVEL_LOW:
            case BATTERY_LEVEL_CRITICAL:
                // The paint is shared with the plug branch, so stroke width and style are set
                // again on every draw.
                paint.setStrokeWidth(pixelSize * 2);
                // Integer division: a width of 30 gives a nub 3 wide, and the body outline stops
                // that far short of the right edge.
                final int nippleWidth = bounds.width() / 10;
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(bounds.left, bounds.top, bounds.right - nippleWidth,
                                bounds.bottom, paint);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The nub covers the middle third of the height; FILL_AND_STROKE makes it as heavy
                // as the outline.
                canvas.drawRect(bounds.right - nippleWidth, bounds.top + bounds.height() / 3, bounds.right,
                                bounds.bottom - bounds.height() / 3, paint);

                if (powerStatus == PowerStatus.BATTERY_LEVEL_UNKNOWN) {
                    // Text height is the bounds height less 4 dips, leaving room for the 2-dip
                    // outline on each side.
                    textPaint.setTextSize(bounds.height() - pixelSize * 4);
                    final float textWidth = textPaint.measureText("?");
                    canvas.drawText("?",
                                    bounds.left + (bounds.width() - nippleWidth - textWidth) / 2,
                                    bounds.top + bounds.height() / 2 - (
                                            textPaint.descent() + textPaint.ascent()) / 2,
                                    textPaint);
                } else {
                    // Inner width is the body width less 2 dips of inset on each side: width 30,
                    // nub 3 and pixelSize 2 give 27 - 8 = 19, which HALF makes 9.5, LOW makes 3.8
                    // and CRITICAL sets to 2, one dip.
                    float fillWidth = bounds.width() - nippleWidth - pixelSize * 4;
                    switch (powerStatus) {
                        case BATTERY_LEVEL_FULL:
                            break;
                        case BATTERY_LEVEL_HALF:
                            fillWidth *= 0.5f;
                            break;
                        case BATTERY_LEVEL_LOW:
                            fillWidth *= 0.2f;
                            break;
                        case BATTERY_LEVEL_CRITICAL:
                            fillWidth = pixelSize;
                            break;
                    }
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(bounds.left + pixelSize * 2,
                                    bounds.top + pixelSize * 2,
                                    bounds.left + pixelSize * 2 + fillWidth,
                                    bounds.bottom - pixelSize * 2,
                                    paint);
                }
                break;
        }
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

    public PowerStatus getPowerStatus() {
        return powerStatus;
    }
}
