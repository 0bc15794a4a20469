/*
 * Draws textValue centred in a 100-unit square, sized so that the distance from the middle of the
 * baseline to a top corner of the text is half the diameter, which keeps it inside the button
 * circle. The text size starts from the paint passed in and is rescaled on every draw.
 * setTextValue redraws only when the text changes.
 */
package com.melvarix.controller.android.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.melvarix.common.util.ObjectUtils;

public class TextButtonDrawable extends ButtonDrawable {
    private String textValue = "TEST";
    private TextPaint textPaint = new TextPaint();

    @Override
    protected void drawButton(Canvas canvas, Paint buttonBackgroundPaint) {
        textPaint.set(buttonBackgroundPaint);

        final float w0 = textPaint.measureText(textValue);
        // Ascent and width grow in proportion to text size, so scaling the size by k brings this
        // distance to exactly 50, half of the diameter.
        final float hypothenuse = (float) Math.sqrt(
                textPaint.ascent() * textPaint.ascent() +
                w0 * w0 / 4f);
        final float k = getNormalizedDiameter() * 0.5f / hypothenuse;

        textPaint.setTextSize(textPaint.getTextSize() * k);
        final float w = textPaint.measureText(textValue);

        // The text is centred horizontally by half its scaled width and vertically by half of
        // ascent plus descent, since ascent is negative.
        canvas.drawText(textValue, getNormalizedDiameter() * 0.5f - w / 2,
                        getNormalizedDiameter() * 0.5f - (textPaint.ascent() + textPaint.descent()) / 2,
                        textPaint);
    }

    public void setTextValue(String textValue) {
        if (!ObjectUtils.equal(this.textValue, textValue)) {
            this.textValue = textValue;
            invalidateSelf();
        }
    }

    @Override
    protected float getNormalizedDiameter() {
        return 100f;
    }

    public String getTextValue() {
        return textValue;
    }
}
