/*
 * Draws a round button whose fill color follows the pressed state, then hands a translated and
 * scaled canvas to a subclass so it can draw a white glyph. draw sets the fill color, paints the
 * circle, maps the normalized glyph space onto the circle's bounding square and calls drawButton.
 * onStateChange updates the pressed flag and requests a redraw, and isStateful returning true is
 * what makes the framework deliver those state changes.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class ButtonDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read from the drawable's state at construction; after that, only onStateChange updates it.
     */
    private boolean isPressed = isInState(getState(), android.R.attr.state_pressed);

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        if (isPressed) {
            paint.setColor(Color.rgb(0, 100, 227));
        } else {
            paint.setColor(Color.GRAY);
        }
        final float centerX = getBounds().exactCenterX();
        final float centerY = getBounds().exactCenterY();
        // The division is on ints before widening to float, so bounds of 101 by 80 give halfSize
        // 40, not 40.5.
        final float halfSize = Math.min(getBounds().width(), getBounds().height()) / 2;
        canvas.drawCircle(centerX, centerY, halfSize, paint);
        // The translate and scale below apply only to the glyph and are undone by restore, so
        // later drawing on this canvas is unaffected.
        canvas.save();
        canvas.translate(centerX - halfSize, centerY - halfSize);
        // Maps 0 to getNormalizedDiameter() onto 2*halfSize pixels; with halfSize 40 and diameter
        // 1, glyph point (0.5, 0.5) lands at the circle center.
        canvas.scale(halfSize * 2 / getNormalizedDiameter(), halfSize * 2 / getNormalizedDiameter());
        paint.setColor(Color.WHITE);
        drawButton(canvas, paint);
        canvas.restore();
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

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        final boolean newPressedState = isInState(state, android.R.attr.state_pressed);
        // Returning true only on a real change tells the framework that the appearance changed.
        if (newPressedState != isPressed) {
            isPressed = newPressedState;
            invalidateSelf();
            return true;
        }
        return false;
    }

    protected float getNormalizedDiameter() {
        return 1;
    }

    protected abstract void drawButton(Canvas canvas, Paint paint);

    private static boolean isInState(int[] state, int desiredState) {
        for (int value : state) {
            if (value == desiredState) {
                return true;
            }
        }
        return false;
    }
}
