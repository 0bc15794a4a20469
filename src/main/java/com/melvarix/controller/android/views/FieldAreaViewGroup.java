/*
 * Draws a perspective view of a field: sky above a horizon, a field area below it with grid lines
 * fanning out toward the bottom, distance marker lines with labels, an optional red indicator
 * line, and one child TargetView per model target, placed by converting yards to pixels. Pinch
 * zoom enlarges the content through scaleFactorX and scaleFactorY, and drag and fling scroll
 * within that enlarged content. The view observes the FieldLayout to build, add and rebuild target
 * views, and observes each FieldTarget for moves and removal. Drops on the view are converted back
 * from pixels to yards and sent to the model. In local control mode the view takes no touch input
 * and draws no distance labels.
 */
package com.melvarix.controller.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import androidx.core.content.ContextCompat;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.FormatUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.AndroidSoundEffectManager;
import com.melvarix.controller.android.AtsControllerApplication;
import com.melvarix.controller.android.PixelUtil;
import com.melvarix.controller.android.R;
import com.melvarix.controller.model.FieldLayout;
import com.melvarix.controller.model.FieldTarget;
import com.melvarix.controller.model.ObservedSimulation;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class FieldAreaViewGroup extends ViewGroup implements ObserverChannel<FieldAreaViewGroup.Observer> {
	/**
	 * Fraction of the content height that lies above the field; for example, a content height of
	 * 1000 puts the horizon at 200 px.
	 */
	private static final float HORIZON_RATIO = 0.2f;
	private static final int HORIZONTAL_LINE_COUNT = 11;
	private static final int VERTICAL_LINE_COUNT = 15;
	/**
	 * Distances are clamped to 10..300 yards before being mapped to a Y position; 300 yards lands
	 * on the horizon.
	 */
	private static final float MINIMUM_DISTANCE_YDS = 10.0f;
	private static final float MAXIMUM_DISTANCE_YDS = 300.0f;
	/**
	 * A lateral offset of plus or minus this many yards maps to the left or right edge of the
	 * content at the horizon row.
	 */
	private static final float MAXIMUM_ABS_OFFSET_YDS = 100.0f;
	/**
	 * Grid lines spread by this factor between the horizon and the bottom edge. Targets are spread
	 * by 1 + factor * depth, so a target at the bottom edge is spread four times as far as one at
	 * the horizon.
	 */
	private static final float PERSPECTIVE_FACTOR = 3.0f;
	private static final int FIELD_COLOR = Color.argb(0xff, 0xf0, 0xf0, 0xf0);
	private static final int SKY_COLOR = Color.argb(0xff, 0xff, 0xff, 0xff);

	private static final int INDICATOR_LINE_COLOR = Color.RED;

	/**
	 * Shared formatter that groups thousands and keeps no decimals; for example, 1234.6 is shown
	 * as "1,235".
	 */
	private static final DecimalFormat distanceFormatter = new DecimalFormat("#,##0");

	/**
	 * Maps each model target to its child view, so move and destroy callbacks can find the view
	 * and a reset can detach every target observer.
	 */
	private final Map<FieldTarget, TargetView> targetViews = new HashMap<>();
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any running fling, so the content freezes under the finger.
			// Returning true marks the down event as handled, which makes processTouchEvent treat
			// it as consumed.
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrollDx, float scrollDy) {
			// The scroll deltas are the distance moved since the previous event. They are added to
			// the current scroll, then clamped to the zoomed content.
			correctOverscrolledScrollPosition(getScrollX() + (int) scrollDx, getScrollY() + (int) scrollDy);
			postInvalidate();

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float flingDvx, float flingDvy) {
			// The velocity is negated because moving the finger right or down reveals content at
			// smaller scroll offsets. The bounds run from 0 to the zoomed size minus the viewport;
			// for example, a width of 500 at scale 2 allows 0..500. computeScroll then advances
			// the fling.
			scroller.fling(
					getScrollX(), getScrollY(),
					-(int) flingDvx, -(int) flingDvy,
					0, (int) (getWidth() * scaleFactorX) - getWidth(),
					0, (int) (getHeight() * scaleFactorY) - getHeight());

			postInvalidate();

			return true;
		}
	};

	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Zoom accumulates across scale events and is never allowed below 1, so the content is
			// always at least as large as the view.
			scaleFactorX *= detector.getScaleFactor();
			scaleFactorY *= detector.getScaleFactor();

			if (scaleFactorX < 1.0f) {
				scaleFactorX = 1.0f;
			}
			if (scaleFactorY < 1.0f) {
				scaleFactorY = 1.0f;
			}

			// The layout pass recomputes the content geometry and the target sizes for the new
			// zoom.
			requestLayout();
			// Keeps the content point under the focus fixed on screen. For example, with scrollX
			// 0, focus 100 and a scale factor of 2, newScrollX is 100, so the point that was at
			// 100 is now at 200 and still appears at screen x 100.
			int newScrollX = (int) ((getScrollX() + detector.getFocusX()) * detector.getScaleFactor() - detector.getFocusX());
			int newScrollY = (int) ((getScrollY() + detector.getFocusY()) * detector.getScaleFactor() - detector.getFocusY());
			correctOverscrolledScrollPosition(newScrollX, newScrollY);
			postInvalidate();

			return true;
		}
	};

	private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<>();

	private final FieldLayout.Observer modelObserver = new FieldLayout.BaseObserver() {
		@Override
		public void onTargetAdded(FieldLayout model, FieldTarget fieldTargetViewModel) {
			onTargetViewModelAdded(fieldTargetViewModel);
		}

		@Override
		public void onSimulationDisplayChanged(FieldLayout model) {
			postInvalidate();
		}

		@Override
		public void onScenarioChanged(FieldLayout model) {
			// A new scenario resets the zoom to 1 and scrolls back to the origin.
			scaleFactorX = 1.0f;
			scaleFactorY = 1.0f;
			requestLayout();
			correctOverscrolledScrollPosition(0, 0);
			postInvalidate();
		}
	};

	private final FieldTarget.Observer targetObserver = new FieldTarget.BaseObserver() {
		@Override
		public void onLocationChanged(FieldTarget target) {
			onTargetViewModelMoved(target);
		}

		@Override
		public void onDestroyed(FieldTarget target) {
			onTargetViewModelRemoved(target);
		}
	};

	/**
	 * The paints and the rect are reused on every draw so that drawing allocates no new objects
	 * for them.
	 */
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Rect labelRect = new Rect();

	/**
	 * Shared scratch objects, written by onLayout and by the drop handlers; each caller reads the
	 * result right after the conversion.
	 */
	private final PointF tempPointF = new PointF();
	private final Point tempPoint = new Point();

	private FieldLayout viewModel;

	private int contentWidth;
	private int contentHeight;
	private int horizonPositionPx;
	private float labelPadding;
	/**
	 * Vertical position in viewport pixels; any negative value hides the indicator line.
	 */
	private float indicatorLinePosition = -1.0f;
	/**
	 * Zoom factors of 1 or more; the content size is the view size multiplied by these.
	 */
	private float scaleFactorX = 1.0f;
	private float scaleFactorY = 1.0f;
	private final int colorDistanceMarkerBackground;
	private final AndroidSoundEffectManager soundEffectManager;
	private final ControllerManager controllerManager;
	/**
	 * Cleared at every dispatch, so each event is run through the gesture detectors at most once,
	 * whether that happens in onInterceptTouchEvent or in onTouchEvent.
	 */
	private TouchProcessingResult touchProcessingResult;

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private final OverScroller scroller;

	public FieldAreaViewGroup(Context context) {
		this(context, null);
	}

	public FieldAreaViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FieldAreaViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// A ViewGroup skips onDraw unless this flag is cleared, and without onDraw no field or
		// markers would be drawn.
		setWillNotDraw(false);

		colorDistanceMarkerBackground = ContextCompat.getColor(context, R.color.distance_marker_background);
		linePaint.setStrokeWidth(PixelUtil.convertDipToPixel(1.5f, getResources().getDisplayMetrics()));
		labelPadding = PixelUtil.convertDipToPixelF(2.0f, getResources().getDisplayMetrics());

		gestureDetector = new GestureDetector(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, scaleGestureListener);
		scroller = new OverScroller(context);
		setHorizontalScrollBarEnabled(true);
		setVerticalScrollBarEnabled(true);

		soundEffectManager = AtsControllerApplication.getInstance().getObjectGraph().get(AndroidSoundEffectManager.class);
		controllerManager = AtsControllerApplication.getInstance().getObjectGraph().get(ControllerManager.class);
	}

	/**
	 * Passing the current model again does nothing. Otherwise the old model stops being observed,
	 * the target views are rebuilt for the new model (or just cleared when it is null), and then
	 * the new model is observed.
	 */
	public void setModel(FieldLayout model) {
		if (this.viewModel == model) {
			return;
		}
		if (this.viewModel != null) {
			this.viewModel.removeObserver(modelObserver);
		}

		this.viewModel = model;

		onTargetViewModelsReset();

		if (this.viewModel != null) {
			this.viewModel.addObserver(modelObserver);
		}
	}

	private void onTargetViewModelAdded(FieldTarget fieldTargetViewModel) {
		addTargetView(fieldTargetViewModel);
	}

	/**
	 * Creates a child view for the target and observes the target. The channel's observers are
	 * told about the new view before the map entry is added.
	 */
	private void addTargetView(FieldTarget fieldTargetViewModel) {
		final TargetView targetView = new TargetView(getContext());
		targetView.setModel(fieldTargetViewModel);
		addView(targetView);
		fieldTargetViewModel.addObserver(targetObserver);

		observerChannel.publish(new Action1<Observer>() {
			@Override
			public void call(Observer observer) {
				observer.onTargetViewCreated(targetView);
			}
		});

		targetViews.put(fieldTargetViewModel, targetView);
	}

	/**
	 * Acts only on targets that have a view. It stops observing the target and clears the view's
	 * model before removing the view.
	 */
	private void onTargetViewModelRemoved(FieldTarget fieldTargetViewModel) {
		final TargetView targetView = targetViews.remove(fieldTargetViewModel);
		if (targetView != null) {
			fieldTargetViewModel.removeObserver(targetObserver);
			targetView.setModel(null);
			removeView(targetView);
		}
	}

	/**
	 * Tears down every existing view and its observer, then recreates one view per target in the
	 * current model, if there is one.
	 */
	private void onTargetViewModelsReset() {
		for (Map.Entry<FieldTarget, TargetView> entry : targetViews.entrySet()) {
			entry.getKey().removeObserver(targetObserver);
			entry.getValue().setModel(null);
		}
		removeAllViews();
		targetViews.clear();

		if (viewModel != null) {
			for (FieldTarget fieldTargetViewModel : viewModel.getFieldTargets()) {
				addTargetView(fieldTargetViewModel);
			}
		}
	}

	/**
	 * The moved target is brought to the front so it draws above the others. Requesting a layout
	 * makes onLayout place it again from its new yards.
	 */
	private void onTargetViewModelMoved(FieldTarget fieldTargetViewModel) {
		TargetView targetView = targetViews.get(fieldTargetViewModel);
		if (targetView != null) {
			targetView.bringToFront();
			targetView.requestLayout();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The sky colour fills everything first, and the field colour is then clipped to the area
		// below the horizon.
		canvas.drawColor(SKY_COLOR);

		canvas.save();
		canvas.clipRect(0, horizonPositionPx, contentWidth, contentHeight);
		canvas.drawColor(FIELD_COLOR);
		canvas.restore();

		linePaint.setColor(Color.GRAY);

		// Each line starts on the horizon and ends at the bottom edge three times as far from the
		// centre. For example, with contentWidth 1600 and i = 0, the start is 100, vx is -700 and
		// the end is -1300, off screen to the left.
		int apex = contentWidth / 2;
		for (int i = 0; i < VERTICAL_LINE_COUNT; i++) {
			int startPositionX = (i + 1) * contentWidth / (VERTICAL_LINE_COUNT + 1);
			int vx = startPositionX - apex;
			int endPositionX = (int) ((float) vx * PERSPECTIVE_FACTOR) + apex;
			canvas.drawLine(startPositionX, horizonPositionPx, endPositionX, contentHeight, linePaint);
		}

		labelPaint.setTextSize(PixelUtil.convertSpToPixelF(16, getResources().getDisplayMetrics()));

		if (viewModel != null) {
			labelPaint.setColor(Color.WHITE);

			// Each marker distance gets a grey line across the content, then a label box in the
			// marker background colour.
			for (float distance : viewModel.getMarkerDistances()) {
				float lineYPositionPx = getYForDistance(distance);
				linePaint.setColor(Color.GRAY);
				canvas.drawLine(0, lineYPositionPx, contentWidth, lineYPositionPx, linePaint);
				linePaint.setColor(colorDistanceMarkerBackground);
				drawDistanceRectText(canvas, linePaint, labelPaint, lineYPositionPx, distance);
			}
		}

		if (indicatorLinePosition >= 0.0f) {
			linePaint.setColor(INDICATOR_LINE_COLOR);
			// The stored position is relative to the viewport, so scrollY is added to convert it
			// into content coordinates. It is then clamped between the horizon and the content
			// bottom, and labelled with the distance from the inverse mapping.
			float indicatorLinePixelPosition = indicatorLinePosition + getScrollY();
			indicatorLinePixelPosition = indicatorLinePixelPosition < horizonPositionPx ? (float) horizonPositionPx : indicatorLinePixelPosition;
			indicatorLinePixelPosition = indicatorLinePixelPosition > (getHeight() * scaleFactorY) ? (getHeight() * scaleFactorY) : indicatorLinePixelPosition;
			canvas.drawLine(0, indicatorLinePixelPosition, contentWidth, indicatorLinePixelPosition, linePaint);
			drawDistanceRectText(canvas, linePaint, labelPaint, indicatorLinePixelPosition, getDistanceForY(indicatorLinePixelPosition));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the simulation text sits on top of the targets.
		super.dispatchDraw(canvas);

		if (viewModel != null && viewModel.shouldDisplaySimulationInformation()) {
			drawSimulationOverlays(canvas);
		}
	}

	private void sizeLabelPaint(float sp) {
		labelPaint.setTextSize(PixelUtil.convertSpToPixelF(sp, getResources().getDisplayMetrics()));
	}

	private void drawLabelText(Canvas canvas, String str, float x, float y, boolean fill, int fillColor, float strokeWidthDip, int strokeColor, boolean alignRight) {
		// With right alignment, x is the right edge of the text. The y value is the top of the
		// text; subtracting the negative ascent moves the baseline down. The fill is drawn first
		// and the outline over it. The style is reset to FILL because the other drawText callers
		// rely on a filled labelPaint.
		if (alignRight) {
			x -= labelPaint.measureText(str);
		}

		// fill
		if (fill) {
			labelPaint.setColor(fillColor);
			labelPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(str, x, y - labelPaint.ascent(), labelPaint);
		}

		// stroke
		if (strokeWidthDip > 0.0f) {
			labelPaint.setColor(strokeColor);
			labelPaint.setStyle(Paint.Style.STROKE);
			labelPaint.setStrokeWidth(PixelUtil.convertDipToPixel(strokeWidthDip, getResources().getDisplayMetrics()));
			canvas.drawText(str, x, y - labelPaint.ascent(), labelPaint);
		}

		labelPaint.setStyle(Paint.Style.FILL);
	}

	private void drawSimulationOverlays(Canvas canvas) {
		float pad = 4.0f;
		float curX;
		// All positions add the scroll offset, so the overlay stays fixed in the viewport while
		// the content scrolls. Score and time go down the left side, and counts are stacked down
		// the right side only when they are positive.
		float curY = getScrollY() + pad;

		int color;
		float outlineWidth;
		int outlineColor;

		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

		color = Color.argb(0xff, 0xc0, 0x00, 0x00);
		outlineWidth = 0.8f;
		outlineColor = Color.WHITE;

		{
			curX = getScrollX() + pad;
			sizeLabelPaint(28);
			String label = getResources().getString(R.string.field_simulation_score) + viewModel.getCurrentSimulationScore();
			drawLabelText(canvas, label, curX, curY, true, color, outlineWidth, outlineColor, false);
			curY += labelPaint.getTextSize() + pad;
		}

		{
			curX = getScrollX() + pad;
			StringBuilder sb = new StringBuilder(50).append(getResources().getString(R.string.field_simulation_time));

			long elapsed = viewModel.getSimulationMillisecondsElapsed();
			// Plays the start buzzer once: the flag on the simulation is cleared after playing, so
			// later frames do not play it again.
			if (elapsed >= 0 && viewModel.getCurrentSimulation().getPlayBuzzerSound() && (viewModel.getCurrentSimulationState() == ObservedSimulation.State.PENDING_START || viewModel.getCurrentSimulationState() == ObservedSimulation.State.RUNNING)) {
				soundEffectManager.playSimulationStart();
				viewModel.getCurrentSimulation().setPlayBuzzerSound(false);
			}
			sb.append(FormatUtils.formatTime(elapsed, 2));

			drawLabelText(canvas, sb.toString(), curX, curY, true, color, outlineWidth, outlineColor, false);
		}

		sizeLabelPaint(20);

		curY = getScrollY() + pad;

		if (viewModel.getCurrentSimulation().getTargetsRemaining() > 0) {
			curX = getScrollX() + getWidth() - pad;
			drawLabelText(canvas, getResources().getString(R.string.field_simulation_targets_remaining) + viewModel.getCurrentSimulation().getTargetsRemaining(), curX, curY, true, color, outlineWidth, outlineColor, true);
			curY += labelPaint.getTextSize() + pad;
		}

		if (viewModel.getCurrentSimulation().getTargetsCompleted() > 0) {
			curX = getScrollX() + getWidth() - pad;
			drawLabelText(canvas, getResources().getString(R.string.field_simulation_targets_completed) + viewModel.getCurrentSimulation().getTargetsCompleted(), curX, curY, true, color, outlineWidth, outlineColor, true);
			curY += labelPaint.getTextSize() + pad;
		}

		if (viewModel.getCurrentSimulation().getTargetsTimedOut() > 0) {
			curX = getScrollX() + getWidth() - pad;
			drawLabelText(canvas, getResources().getString(R.string.field_simulation_targets_timed_out) + viewModel.getCurrentSimulation().getTargetsTimedOut(), curX, curY, true, color, outlineWidth, outlineColor, true);
			curY += labelPaint.getTextSize() + pad;
		}

		if (viewModel.getCurrentSimulation().getTargetsFailed() > 0) {
			curX = getScrollX() + getWidth() - pad;
			drawLabelText(canvas, getResources().getString(R.string.field_simulation_targets_failed) + viewModel.getCurrentSimulation().getTargetsFailed(), curX, curY, true, color, outlineWidth, outlineColor, true);
			curY += labelPaint.getTextSize() + pad;
		}

		labelPaint.setTypeface(Typeface.DEFAULT);

		// Requests another frame while the simulation is pending or running, so the elapsed time
		// keeps updating.
		if (viewModel.getCurrentSimulationState() == ObservedSimulation.State.RUNNING || viewModel.getCurrentSimulationState() == ObservedSimulation.State.PENDING_START) {
			postInvalidateOnAnimation();
		}
	}

	private void drawDistanceRectText(Canvas canvas, Paint linePaint, Paint textMetricsPaint, float lineYPositionPx, float distance) {
		// No distance labels are drawn in local control mode. Otherwise the box is sized from the
		// text bounds plus padding on each side, pinned to the viewport's left edge, with its
		// bottom on the line.
		if (controllerManager.getAppProperties().getLocalControl()) {
			return;
		}

		String label = distanceFormatter.format(distance) + getResources().getString(R.string.field_area_distance_type);
		textMetricsPaint.getTextBounds(label, 0, label.length(), labelRect);
		canvas.drawRect(getScrollX(), lineYPositionPx - labelRect.height() - labelPadding * 2.0f, getScrollX() + labelRect.width() + labelPadding * 2.0f, lineYPositionPx, linePaint);
		canvas.drawText(label, 0, label.length(), getScrollX() + labelPadding, lineYPositionPx - labelRect.bottom - labelPadding, labelPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with no constraints; their real size is set explicitly in
		// onLayout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			child.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	@Override
	public void computeScroll() {
		// Called during drawing. While a fling is running, it moves to the scroller's current
		// position and asks for another frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// The horizontal range is the zoomed width and the extent is the view width; the
		// scrollbars and clamp use both.
		return (int) (getWidth() * scaleFactorX);
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return getScrollX();
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return (int) (getHeight() * scaleFactorY);
	}

	@Override
	protected int computeVerticalScrollOffset() {
		// The View defaults return scrollY and the view height, which matches the horizontal
		// overrides.
		return super.computeVerticalScrollOffset();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return super.computeVerticalScrollExtent();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The geometry must be current before the targets are positioned, because the conversion
		// reads contentWidth, contentHeight and the horizon.
		calcGeometry();

		// Targets grow with the smaller zoom factor. In local control mode they are instead sized
		// to 80% of the view height. Either scale is divided by the square root of the child
		// count; for example, 4 children are drawn at half size.
		float scale = Math.min(scaleFactorX, scaleFactorY);

		if (controllerManager.getAppProperties().getLocalControl()) {
			scale = (float) getHeight() * .8f / (float) TargetView.getDefaultHeightPx(getContext());
		}
		scale /= getChildCount() > 0 ? Math.sqrt((double) getChildCount()) : 1.0f;
		int scaledWidthPx = (int) ((float) TargetView.getDefaultWidthPx(getContext()) * scale);
		int scaledHeightPx = (int) ((float) TargetView.getDefaultHeightPx(getContext()) * scale);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if (child instanceof TargetView) {
				TargetView targetView = (TargetView) child;
				FieldTarget targetViewModel = targetView.getModel();

				// layout child in appropriate position
				float originX = targetViewModel.getOffsetYards();
				// The offset yards become x and the distance yards become y. The origin from
				// getOriginForSize is subtracted so that point of the scaled view lands on the
				// field location.
				float originY = targetViewModel.getDistanceYards();

				tempPointF.set(originX, originY);
				convertFromFieldLocationToScreen(tempPointF);

				TargetView.getOriginForSize(scaledWidthPx, scaledHeightPx, tempPoint);

				targetView.layout(
						(int) tempPointF.x - tempPoint.x,
						(int) tempPointF.y - tempPoint.y,
						(int) tempPointF.x - tempPoint.x + scaledWidthPx,
						(int) tempPointF.y - tempPoint.y + scaledHeightPx);
			}
		}
	}

	private void calcGeometry() {
		contentWidth = (int) (getWidth() * scaleFactorX);
		contentHeight = (int) (getHeight() * scaleFactorY);
		horizonPositionPx = (int) (contentHeight * HORIZON_RATIO);
	}

	/**
	 * Clamps the distance to 10..300 yards and maps it by square root, which gives near distances
	 * more height. For example, with contentHeight 1000 (horizon 200), 75 yards gives sqrt(75/300)
	 * = 0.5, so y = 0.5 * 800 + 200 = 600.
	 */
	private float getYForDistance(float originY) {
		float horizonY = contentHeight * HORIZON_RATIO;
		float maxYArea = contentHeight - horizonY;
		originY = originY < MINIMUM_DISTANCE_YDS ? MINIMUM_DISTANCE_YDS : originY > MAXIMUM_DISTANCE_YDS ? MAXIMUM_DISTANCE_YDS : originY;
		float percentage = 1.0f - (float) (Math.pow((double) originY, 0.5) / Math.pow((double) MAXIMUM_DISTANCE_YDS, 0.5));
		return (maxYArea * percentage) + horizonY;
	}

	/**
	 * Inverse of getYForDistance, without clamping. For example, y = 600 with content height 1000
	 * and horizon 200 gives 400/800 = 0.5, then (0.5 * sqrt 300)^2 = 75 yards.
	 */
	private float getDistanceForY(float originY) {
		double percentage = (contentHeight - originY) / (contentHeight - horizonPositionPx);
		double distanceSquareRoot = percentage * Math.pow((double) MAXIMUM_DISTANCE_YDS, 0.5);
		return (float) Math.pow(distanceSquareRoot, 2.0);
	}

	private void convertFromScreenToFieldLocation(PointF target) {
		// Depth is 1 at the horizon and 0 at the bottom. The x position is normalised to -1..1
		// across the width, scaled to yards, and divided by that depth's spread. For example, with
		// width 1000 at the bottom, x = 1000 gives 100 / 4 = 25 yards.
		float percentage = (contentHeight - target.y) / (float) (contentHeight - horizonPositionPx);
		double distanceSquareRoot = (double) percentage * Math.pow((double) MAXIMUM_DISTANCE_YDS, 0.5);
		target.y = (float) Math.pow(distanceSquareRoot, 2.0);

		// the lateral offset is scaled down as the perspective widens toward the viewer
		target.x = (((((target.x * 2.0f) / (float) contentWidth) - 1.0f) * MAXIMUM_ABS_OFFSET_YDS)) / ((1.0f - percentage) * PERSPECTIVE_FACTOR + 1.0f);
	}

	private void convertFromFieldLocationToScreen(PointF target) {
		// Inverse of convertFromScreenToFieldLocation, with no clamping. For example, with height
		// 1000, horizon 200 and width 1000, 75 yards at offset 25 gives depth 0.5, y = 600, and x
		// = (1.5 * 0.25 + 1) * 500 = 687.5.
		float percentage = 1.0f - (float) (Math.pow((double) target.y, 0.5) / Math.pow((double) MAXIMUM_DISTANCE_YDS, 0.5));
		target.y = percentage * (contentHeight - horizonPositionPx) + horizonPositionPx;

		// the lateral offset is scaled up by the perspective factor at this depth
		target.x = ((((((percentage * PERSPECTIVE_FACTOR) + 1.0f) * target.x) / MAXIMUM_ABS_OFFSET_YDS) + 1.0f) * contentWidth) / 2.0f;
	}

	/**
	 * Takes a position in viewport pixels; onDraw adds the scroll offset and clamps it to the
	 * field.
	 */
	public void setIndicatorLine(float yPosition) {
		this.indicatorLinePosition = yPosition;
		postInvalidate();
	}

	public void resetIndicatorLine() {
		setIndicatorLine(-1.0f);
	}

	/**
	 * Receives each TargetView right after addTargetView creates it and adds it as a child.
	 */
	public static interface Observer {
		void onTargetViewCreated(TargetView targetView);
	}

	public static class BaseObserver implements Observer {
		@Override
		public void onTargetViewCreated(TargetView targetView) {
		}
	}

	@Override
	public void addObserver(Observer observer) {
		observerChannel.addObserver(observer);
	}

	@Override
	public boolean removeObserver(Observer observer) {
		return observerChannel.removeObserver(observer);
	}

	private enum TouchProcessingResult {
		IGNORED, // input was not relevant; allow parent to process it
		PASSIVELY_CONSUMED, // input was relevant, but did not result in a significant behavior change; refuse to let children or parent process it, but don't force event recipients to request disallow intercept
		ACTIVELY_CONSUMED // input resulted in a significant behavior change; do not let other event recipients process it
	}

	private TouchProcessingResult processTouchEvent(MotionEvent event) {
		int originalScrollX = getScrollX();
		int originalScrollY = getScrollY();

		// Both detectors see every event. The result is active when a pinch is in progress or the
		// scroll moved, and passive when an event was handled with no visible change.
		boolean scrollHandled = gestureDetector.onTouchEvent(event);
		boolean scaleHandled = scaleDetector.onTouchEvent(event);

		if (scrollHandled | scaleHandled) {
			if (scaleDetector.isInProgress() || originalScrollX != getScrollX() || originalScrollY != getScrollY()) {
				return TouchProcessingResult.ACTIVELY_CONSUMED;
			} else {
				return TouchProcessingResult.PASSIVELY_CONSUMED;
			}
		}

		return TouchProcessingResult.IGNORED;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Clearing the result lets onTouchEvent process an event itself when onInterceptTouchEvent
		// was not called for it.
		touchProcessingResult = null;
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// In local control mode events are neither intercepted nor consumed, so children and the
		// parent handle them.
		if (controllerManager.getAppProperties().getLocalControl()) {
			return false;
		}
		touchProcessingResult = processTouchEvent(event);
		// Events are stolen from a child target only once the gesture actually scrolls or zooms.
		return touchProcessingResult == TouchProcessingResult.ACTIVELY_CONSUMED;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (controllerManager.getAppProperties().getLocalControl()) {
			return false;
		}
		// When onInterceptTouchEvent already processed this event, its result is reused so the
		// detectors do not see the event twice.
		if (touchProcessingResult == null) {
			touchProcessingResult = processTouchEvent(event);
		}
		return touchProcessingResult != TouchProcessingResult.IGNORED;
	}

	public void handleTargetViewDragMove(TargetView targetView, int dx, int dy, int grabOffsetX, int grabOffsetY) {
		// do nothing
	}

	public void handleTargetViewDragEnd(TargetView targetView) {
		// do nothing
	}

	public boolean handleTargetViewDrop(TargetView targetView, int dx, int dy, int grabOffsetX, int grabOffsetY) {
		// The drop point in content coordinates is the scroll offset plus the drag delta plus the
		// target's origin, minus where it was grabbed. A view with no model creates a new target;
		// otherwise its target is asked to move. Distance is passed first, then offset.
		Point origin = targetView.getOrigin();
		tempPointF.set(getScrollX() + dx + origin.x - grabOffsetX, getScrollY() + dy + origin.y - grabOffsetY);
		convertFromScreenToFieldLocation(tempPointF);

		if (targetView.getModel() == null) {
			return viewModel.createNewTarget(tempPointF.y, tempPointF.x);
		} else {
			return targetView.getModel().requestMove(tempPointF.y, tempPointF.x);
		}
	}

	public boolean handleLiftUnitViewDrop(LiftUnitView liftUnitView, TargetView targetView, int dx, int dy, int grabOffsetX, int grabOffsetY) {
		// Creates a target bound to the lift unit only when the target view has no model and the
		// lift unit has one; every other case returns false.
		Point origin = targetView.getOrigin();
		tempPointF.set(getScrollX() + dx + origin.x - grabOffsetX, getScrollY() + dy + origin.y - grabOffsetY);
		convertFromScreenToFieldLocation(tempPointF);

		if (targetView.getModel() == null && liftUnitView.getModel() != null) {
			return viewModel.createNewBoundTarget(tempPointF.y, tempPointF.x, liftUnitView.getModel());
		}
		return false;
	}

	private void correctOverscrolledScrollPosition(int proposedPositionX, int proposedPositionY) {
		// Both axes are clamped to the zoomed content before scrolling.
		int correctedPositionX = clamp(proposedPositionX, computeHorizontalScrollRange(), getWidth());
		int correctedPositionY = clamp(proposedPositionY, computeVerticalScrollRange(), getHeight());
		scrollTo(correctedPositionX, correctedPositionY);
	}

	/**
	 * Negative positions go to 0, and positions past the end go to range minus page. For example,
	 * range 1000, page 500 and position 700 give 500. When the range is smaller than the page, the
	 * result is 0.
	 */
	private static int clamp(int scrollPosition, int scrollRange, int pageSize) {
		if (scrollPosition < 0) {
			return 0;
		}
		if (scrollPosition + pageSize > scrollRange) {
			return scrollRange < pageSize ? 0 : scrollRange - pageSize;
		}
		return scrollPosition;
	}
}
