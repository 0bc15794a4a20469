/*
 * Draws a target drawable of the new type above a centered text label, scaling the target to fit.
 * The constructor converts the sp and dip sizes to pixels and measures the label once. onDraw
 * subtracts the label and paddings from the view size, picks one scale that keeps the target's 92
 * by 150 shape, and centers target and label together. When too little room is left, it draws only
 * the label, centered.
 */
package com.melvarix.controller.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.melvarix.controller.android.R;
import com.melvarix.controller.android.drawables.TargetDrawable;

/** A view showing a new target with a label below it. */
public final class NewTargetView extends View {

	private final float TEXT_SIZE_SP = 16;
	private final float PADDING_SIZE_DIP = 10;
	private final TargetDrawable targetDrawable;
	private final int textSizePx;
	private final int paddingSizePx;
	private final Paint textPaint;
	private final Rect textBounds;
	private final String newTargetText;

	public NewTargetView(Context context) {
		this(context, null);
	}

	public NewTargetView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NewTargetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		targetDrawable = new TargetDrawable(context);
		targetDrawable.setNewType();

		textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, context.getResources().getDisplayMetrics());
		paddingSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_SIZE_DIP, context.getResources().getDisplayMetrics());
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSizePx);
		textBounds = new Rect();
		newTargetText = context.getResources().getString(R.string.new_target);
		// The bounds are measured once here and reused by every onDraw, since the label text never
		// changes.
		textPaint.getTextBounds(newTargetText, 0, newTargetText.length(), textBounds);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		boolean drawTarget = false;
		float scale = 1;

		{
			// Three paddings fit here: above the target, between the target and the label, and
			// below the label.
			final int heightAvailableForTarget = getHeight() - textBounds.height() - 3 * paddingSizePx;
			final int widthAvailableForTarget = getWidth() - 2 * paddingSizePx;

			if (heightAvailableForTarget > paddingSizePx && widthAvailableForTarget > paddingSizePx) {
				drawTarget = true;
				// For example, with padding 10, a label 20 high and a 200x300 view, height room is
				// 250, width room is 180, and scale is min(1.667, 1.957) = 1.667.
				scale = Math.min(heightAvailableForTarget / 150f, widthAvailableForTarget / 92f);
				final int targetLeft = (int) Math.max(paddingSizePx, (getWidth() - 92 * scale) / 2);
				final int targetTop = (int) Math.max(paddingSizePx, (getHeight() - 150 * scale - paddingSizePx - textBounds.height()) / 2);
				targetDrawable.setBounds(targetLeft, targetTop, targetLeft + (int) (92 * scale), targetTop + (int) (150 * scale));
				targetDrawable.draw(canvas);
			}
		}

		final int textTop;
		if (!drawTarget) {
			textTop = (getHeight() - textBounds.height()) / 2;
		} else {
			// This works out to targetTop's unclamped value plus the target height plus one
			// padding, so the label sits right below the target.
			textTop = (int) (getHeight() + 150 * scale + paddingSizePx - textBounds.height()) / 2;
		}
		// textBounds.top is negative for text above the baseline, so subtracting it turns the
		// label's top edge into the baseline that drawText expects.
		canvas.drawText(newTargetText, (getWidth() - textBounds.width()) / 2, textTop - textBounds.top, textPaint);
	}

}
