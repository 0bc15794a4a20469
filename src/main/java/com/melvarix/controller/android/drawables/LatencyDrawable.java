/*
 * Draws a five-column signal-strength style meter for the current latency measurement,
 * bottom-aligned in the bounds and in one settable color. Callers push a measurement through
 * setLatencyMeasurement, which invalidates so that draw runs again. draw reads the measurement's
 * bar count and fills that many rising columns.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melvarix.common.domain.LatencyMeasurement;

public class LatencyDrawable extends Drawable {

    private final Paint paint;

    private LatencyMeasurement latencyMeasurement = null;

    public LatencyDrawable() {
        super();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
    }

    public void setLatencyMeasurement(final LatencyMeasurement latencyMeasurement) {
        // This is a reference comparison, so passing the same instance again does not trigger a
        // redraw.
        if (this.latencyMeasurement != latencyMeasurement) {
            this.latencyMeasurement = latencyMeasurement;
            invalidateSelf();
        }
    }

    /**
     * Does not invalidate, so the new color only shows on the next draw.
     */
    public void setPaintColor(final int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // With no measurement, nothing is drawn.
        if (latencyMeasurement == null) {
            return;
        }
        final Rect bounds = getBounds();
        // Nothing appears in bounds under 8 pixels tall or 10 wide.
        if (bounds.height() < 8 || bounds.width() < 10) {
            return;
        }
        final int barCount = latencyMeasurement.getBarCount();
        // A one-pixel baseline stub in the first fifth is drawn for any bar count, including zero.
        canvas.drawRect(bounds.left, bounds.bottom - 1, bounds.left + bounds.width() / 5, bounds.bottom, paint);
        if (barCount >= 1) {
            // Each column takes a fifth of the width and a further quarter of the height: for 50
            // by 40 bounds at the origin, this column spans x 10 to 20 and is 10 tall, the next is
            // 20 tall, and so on.
            canvas.drawRect(bounds.left + bounds.width() / 5, bounds.bottom - bounds.height() / 4,
                    bounds.left + bounds.width() * 2 / 5, bounds.bottom, paint);
        }
        if (barCount >= 2) {
            canvas.drawRect(bounds.left + bounds.width() * 2 / 5, bounds.bottom - bounds.height() / 2,
                    bounds.left + bounds.width() * 3 / 5, bounds.bottom, paint);
        }
        if (barCount >= 3) {
            canvas.drawRect(bounds.left + bounds.width() * 3 / 5, bounds.bottom - bounds.height() * 3 / 4,
                    bounds.left + bounds.width() * 4 / 5, bounds.bottom, paint);
        }
        // This is an exact match, so a count above 4 draws only the first three columns.
        if (barCount == 4) {
            canvas.drawRect(bounds.left + bounds.width() * 4 / 5, bounds.top, bounds.right, bounds.bottom, paint);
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

    public LatencyMeasurement getLatencyMeasurement() {
        return latencyMeasurement;
    }
}
