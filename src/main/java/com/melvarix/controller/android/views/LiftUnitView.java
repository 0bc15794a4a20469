/*
 * Draws one lift unit as a tile and turns touches on it into events for registered observers.
 * setModel attaches observers to the unit and its peripheral devices; their callbacks set the
 * state and visibility of four status drawables, lay them out along the bottom-right edge through
 * positionStatusIcons, and ask for a redraw. onDraw picks a background by priority from the
 * model's state, then draws the visible icons, a drag handle square at the left edge, the display
 * name and the optional relay and server markers. Touches pass through a GestureDetector whose
 * listener splits them by whether they hit the drag handle, and by whether local control is on.
 */
package com.melvarix.controller.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarix.common.domain.PeripheralStatus;
import com.melvarix.common.domain.PeripheralType;
import com.melvarix.common.domain.PowerStatus;
import com.melvarix.common.domain.TargetTechnologyCompliance;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.AtsControllerApplication;
import com.melvarix.controller.android.PixelUtil;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.drawables.LatencyDrawable;
import com.melvarix.controller.android.drawables.PeripheralUpdateDrawable;
import com.melvarix.controller.android.drawables.PowerDrawable;
import com.melvarix.controller.android.drawables.SwUpdateDrawable;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.PeripheralDevice;

public class LiftUnitView extends View implements ObserverChannel<LiftUnitView.Observer> {
    public static final float TEXT_SIZE_SP = 16;
    public static final float DEFAULT_WIDTH_DIP = 200;
    public static final float DEFAULT_HEIGHT_DIP = 50;
    /**
     * Null until setModel is given a unit. While it is null, onDraw fills the unbindable color and
     * stops, and no touch counts as on the drag handle.
     */
    private ObservedLiftUnit model;

    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<>();
    private final Paint dragHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set on each onDraw pass from the chosen background (black only on the technology mismatch
     * color), and then shared by the text, every status drawable and the drag handle lines so they
     * contrast with the fill.
     */
    private int foregroundPaintColor = Color.WHITE;
    /**
     * Registered on the current model by setModel. Each status callback updates one drawable's
     * state and visibility and then calls positionStatusIcons, because showing or hiding an icon
     * shifts the slots to its left. Callbacks that only change drawn text or colors just post a
     * redraw.
     */
    private final ObservedLiftUnit.Observer modelObserver = new ObservedLiftUnit.BaseObserver() {
        @Override
        public void onPowerStatusChanged() {
            batteryDrawable.setPowerStatus(model.getPowerStatus());
            batteryDrawable.setVisible(model.getPowerStatus() != PowerStatus.NOT_PROVIDED, false);
            positionStatusIcons();
        }

        @Override
        public void onTargetBindingAvailableChanged(ObservedLiftUnit model) {
            postInvalidate();
        }

        @Override
        public void onSwVersionInfoChanged(ObservedLiftUnit model) {
            swUpdateDrawable.setVisible(model.isSwOutOfDate(), false);
            positionStatusIcons();
        }

        @Override
        public void onDisplayNameChanged(ObservedLiftUnit model) {
            postInvalidate();
        }

        @Override
        public void onLatencyMeasurementChanged(ObservedLiftUnit model) {
            latencyDrawable.setLatencyMeasurement(model.getLatencyMeasurement());
            latencyDrawable.setVisible(model.getLatencyMeasurement() != null, false);
            positionStatusIcons();
        }

        @Override
        public void onTargetTechnologyTypeChanged(ObservedLiftUnit model) {
            postInvalidate();
        }

        @Override
        public void onTechnologyIdentityChanged(ObservedLiftUnit model) {
            postInvalidate();
        }

        @Override
        public void onPeripheralDeviceAdded(ObservedLiftUnit model, PeripheralDevice peripheralDevice) {
            // Subscribing each added device keeps per-device status changes flowing to
            // peripheralObserver; the removal callback below undoes it.
            peripheralDevice.addObserver(peripheralObserver);
            // Only ESP32 devices drive the update progress icon. A percent of -1 means no update
            // is in progress, and the visibility check below hides the icon then.
            if (peripheralDevice.getType() == PeripheralType.ESP32) {
                if (peripheralDevice.getStatus() == PeripheralStatus.UPDATING) {
                    peripheralUpdateDrawable.setUpdateCompletionPercent(peripheralDevice.getUpdateCompletionPercent());
                } else {
                    peripheralUpdateDrawable.setUpdateCompletionPercent(-1);
                }
                peripheralUpdateDrawable.setVisible(peripheralUpdateDrawable.getUpdateCompletionPercent() > -1, false);
                positionStatusIcons();
            }
            postInvalidate();
        }

        @Override
        public void onPeripheralDeviceRemoved(ObservedLiftUnit model, PeripheralDevice peripheralDevice) {
            peripheralDevice.removeObserver(peripheralObserver);
            if (peripheralDevice.getType() == PeripheralType.ESP32) {
                peripheralUpdateDrawable.setUpdateCompletionPercent(-1);
                peripheralUpdateDrawable.setVisible(false, false);
                positionStatusIcons();
            }
            postInvalidate();
        }

        @Override
        public void onTargetTechnologyComplianceChanged(ObservedLiftUnit model) {
            postInvalidate();
        }
    };
    /**
     * Attached to each peripheral device of the current model, by setModel and by
     * onPeripheralDeviceAdded. Status changes reset or set the progress percent. Percent changes
     * only apply while the device is UPDATING, so a late progress report after an update ends
     * cannot bring the icon back.
     */
    private final PeripheralDevice.Observer peripheralObserver = new PeripheralDevice.BaseObserver() {
        @Override
        public void onPeripheralStatusChanged(PeripheralDevice model) {
            if (model.getType() == PeripheralType.ESP32) {
                if (model.getStatus() == PeripheralStatus.UPDATING) {
                    peripheralUpdateDrawable.setUpdateCompletionPercent(model.getUpdateCompletionPercent());
                } else {
                    peripheralUpdateDrawable.setUpdateCompletionPercent(-1);
                }
                peripheralUpdateDrawable.setVisible(peripheralUpdateDrawable.getUpdateCompletionPercent() > -1, false);
                positionStatusIcons();
            }
            postInvalidate();
        }

        @Override
        public void onPeripheralUpdateCompletionPercentChanged(PeripheralDevice model) {
            if (model.getType() == PeripheralType.ESP32 && model.getStatus() == PeripheralStatus.UPDATING) {
                peripheralUpdateDrawable.setUpdateCompletionPercent(model.getUpdateCompletionPercent());
                positionStatusIcons();
            }
        }
    };
    /**
     * Long press, single tap and double tap publish nothing while local control is on. A touch
     * landing on the drag handle is published on down regardless of local control.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            if (isTouchOnDragHandle(e.getX(), e.getY()) && !controllerManager.getAppProperties().getLocalControl()) {
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onDraggableHandleLongPress(LiftUnitView.this);
                    }
                });
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (isTouchOnDragHandle(e.getX(), e.getY())) {
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onDraggableHandleTouch(LiftUnitView.this);
                    }
                });
            }
            // Returning true for every down is what onTouchEvent hands back for ACTION_DOWN. That
            // keeps the following events of the gesture coming to this view, so taps and long
            // presses can be recognized anywhere on the tile.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!isTouchOnDragHandle(e.getX(), e.getY()) && !controllerManager.getAppProperties().getLocalControl()) {
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onNonDraggableSingleTap(LiftUnitView.this);
                    }
                });
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!isTouchOnDragHandle(e.getX(), e.getY()) && !controllerManager.getAppProperties().getLocalControl()) {
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onNonDraggableDoubleTap(LiftUnitView.this);
                    }
                });
                return true;
            } else {
                return false;
            }
        }
    };
    /**
     * These colors are resolved once from resources in the constructor. onDraw picks one of them
     * for each frame.
     */
    private final int BACKGROUND_COLOR;
    private final int BACKGROUND_COLOR_TECHNOLOGY_MISMATCH;
    private final int BACKGROUND_COLOR_PERIPHERAL_ERROR;
    private final int BACKGROUND_COLOR_UPDATE_REQUIRED;
    private final int BACKGROUND_COLOR_UNBINDABLE;
    private final PowerDrawable batteryDrawable;
    private final SwUpdateDrawable swUpdateDrawable;
    private final LatencyDrawable latencyDrawable;
    private final PeripheralUpdateDrawable peripheralUpdateDrawable;
    private final GestureDetector gestureDetector;
    private final ControllerManager controllerManager;

    public LiftUnitView(Context context) {
        super(context);
        BACKGROUND_COLOR = ContextCompat.getColor(context, R.color.lu_normal);
        BACKGROUND_COLOR_TECHNOLOGY_MISMATCH = ContextCompat.getColor(context, R.color.lu_technology_mismatch);
        BACKGROUND_COLOR_PERIPHERAL_ERROR = ContextCompat.getColor(context, R.color.lu_peripheral_error);
        BACKGROUND_COLOR_UPDATE_REQUIRED = ContextCompat.getColor(context, R.color.lu_update_required);
        BACKGROUND_COLOR_UNBINDABLE = ContextCompat.getColor(context, R.color.lu_unbindable);
        textPaint.setTextSize(PixelUtil.convertSpToPixelF(TEXT_SIZE_SP));
        textPaint.setColor(Color.WHITE);
        // Every drawable gets this view as its callback and starts hidden. It is shown only when
        // setModel or a model callback finds data for it, and verifyDrawable accepts it so its
        // invalidations reach this view.
        batteryDrawable = new PowerDrawable(getResources().getDisplayMetrics());
        batteryDrawable.setCallback(this);
        batteryDrawable.setVisible(false, false);
        swUpdateDrawable = new SwUpdateDrawable(getResources().getDisplayMetrics());
        swUpdateDrawable.setCallback(this);
        swUpdateDrawable.setVisible(false, false);
        latencyDrawable = new LatencyDrawable();
        latencyDrawable.setCallback(this);
        latencyDrawable.setVisible(false, false);
        peripheralUpdateDrawable = new PeripheralUpdateDrawable(getResources().getDisplayMetrics());
        peripheralUpdateDrawable.setCallback(this);
        peripheralUpdateDrawable.setVisible(false, false);
        gestureDetector = new GestureDetector(context, gestureListener);
        // The manager is looked up once from the application's object graph. It is read on each
        // touch and each draw for the local-control flag.
        controllerManager = AtsControllerApplication.getInstance().getObjectGraph().get(ControllerManager.class);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The same rule is applied to each axis. With EXACTLY the parent's size is kept, with
        // AT_MOST the smaller of the limit and the default is used, and with UNSPECIFIED the
        // default is used. For example, if 200 dip converts to 400 px and the parent allows at
        // most 1000 px, the width is 400.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int widthSpecified = PixelUtil.convertDipToPixel(DEFAULT_WIDTH_DIP);

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                widthSize = Math.min(widthSize, widthSpecified);
                break;
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                widthSize = widthSpecified;
        }

        int heightSize;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int heightSpecified = PixelUtil.convertDipToPixel(DEFAULT_HEIGHT_DIP);

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                heightSize = Math.min(heightSize, heightSpecified);
                break;
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                heightSize = heightSpecified;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Icon bounds depend on the view's size, so they are recomputed whenever layout changes
        // it. Positions computed earlier with a zero size, as from setModel before the first
        // layout, are replaced here.
        if (changed) {
            positionStatusIcons();
        }
    }

    /**
     * Places the visible icons right to left along the bottom edge, each a square of half the
     * height less two paddings; battery is twice as wide and peripheral update 1.5 times. Example
     * with height 100, width 400 and a 6 px padding: icons are 38 px tall, from y 56 to 94;
     * latency takes x 356 to 394, battery 274 to 350, software update 230 to 268 and peripheral
     * update 167 to 224.
     */
    private void positionStatusIcons() {
        int width = getWidth();
        int height = getHeight();
        final int PADDING = PixelUtil.convertDipToPixel(3);
        int iconDimension = height / 2 - PADDING * 2;

        int nextRightBound = width - PADDING;

        if (latencyDrawable.isVisible()) {
            latencyDrawable.setBounds(
                    nextRightBound - iconDimension,
                    height - PADDING - iconDimension,
                    nextRightBound,
                    height - PADDING);
        }
        // The latency slot is always reserved, even when its icon is hidden
        nextRightBound -= iconDimension + PADDING;

        if (batteryDrawable.isVisible()) {
            batteryDrawable.setBounds(
                    nextRightBound - (iconDimension * 2),
                    height - PADDING - iconDimension,
                    nextRightBound,
                    height - PADDING);
            // Hidden battery and software update icons give up their slot, so the icons to their
            // left move right.
            nextRightBound -= (iconDimension * 2) + PADDING;
        }

        if (swUpdateDrawable.isVisible()) {
            swUpdateDrawable.setBounds(
                    nextRightBound - iconDimension,
                    height - PADDING - iconDimension,
                    nextRightBound,
                    height - PADDING);
            nextRightBound -= iconDimension + PADDING;
        }

        if (peripheralUpdateDrawable.isVisible()) {
            peripheralUpdateDrawable.setBounds(
                    nextRightBound - (int) (iconDimension * 1.5),
                    height - PADDING - iconDimension,
                    nextRightBound,
                    height - PADDING);
        }

        // Bounds changes alone do not repaint the view, so a redraw is requested after every
        // repositioning.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null) {
            canvas.drawColor(BACKGROUND_COLOR_UNBINDABLE);
            return;
        } else {
            // Background priority is unbindable first, then a required peripheral that is not
            // READY, then an incompatible target technology, then out-of-date software, and
            // otherwise the normal color. Only the first condition that matches is shown.
            if (!model.isTargetBindingAvailable()) {
                foregroundPaintColor = Color.WHITE;
                canvas.drawColor(BACKGROUND_COLOR_UNBINDABLE);
            } else {
                boolean allPeripheralDevicesAreOk = true;
                // A device whose type the technology identity does not require never turns the
                // tile to the error color, whatever its status.
                for (PeripheralDevice peripheralDevice : model.getPeripheralDevices()) {
                    if (model.getTechnologyIdentity().isPeripheralTypeRequired(peripheralDevice.getType())
                            && peripheralDevice.getStatus() != PeripheralStatus.READY) {
                        allPeripheralDevicesAreOk = false;
                    }
                }
                if (!allPeripheralDevicesAreOk) {
                    foregroundPaintColor = Color.WHITE;
                    canvas.drawColor(BACKGROUND_COLOR_PERIPHERAL_ERROR);
                } else if (model.getTargetTechnologyCompliance() == TargetTechnologyCompliance.INCOMPATIBLE) {
                    foregroundPaintColor = Color.BLACK;
                    canvas.drawColor(BACKGROUND_COLOR_TECHNOLOGY_MISMATCH);
                } else if (model.isSwOutOfDate()) {
                    foregroundPaintColor = Color.WHITE;
                    canvas.drawColor(BACKGROUND_COLOR_UPDATE_REQUIRED);
                } else {
                    foregroundPaintColor = Color.WHITE;
                    canvas.drawColor(BACKGROUND_COLOR);
                }
            }
        }

        int dragHandleOffset = 0;
        textPaint.setColor(foregroundPaintColor);

        // The paint color is applied even to hidden drawables, so each one already has the current
        // contrast color when it next becomes visible.
        latencyDrawable.setPaintColor(foregroundPaintColor);
        if (latencyDrawable.isVisible()) {
            latencyDrawable.draw(canvas);
        }

        batteryDrawable.setPaintColor(foregroundPaintColor);
        if (batteryDrawable.isVisible()) {
            batteryDrawable.draw(canvas);
        }

        swUpdateDrawable.setPaintColor(foregroundPaintColor);
        if (swUpdateDrawable.isVisible()) {
            swUpdateDrawable.draw(canvas);
        }

        peripheralUpdateDrawable.setPaintColor(foregroundPaintColor);
        if (peripheralUpdateDrawable.isVisible()) {
            peripheralUpdateDrawable.draw(canvas);
        }

        final int PADDING = PixelUtil.convertDipToPixel(3);

        // The handle is drawn only while binding is available and local control is off. When it is
        // not drawn, dragHandleOffset stays 0 and the text starts at the left edge. Example with
        // height 96: the separator is at x 96, the cross arms run from 8 to 88 around the center
        // (48, 48), and each arrowhead is 12 px long.
        if (model.isTargetBindingAvailable() && !controllerManager.getAppProperties().getLocalControl()) {
            dragHandleOffset = getHeight();
            int arrowHeadLength = getHeight() / 8;
            int dragHandleCenterOffset = (getHeight() / 12);
            // Drag handle: vertical separator line on its right edge
            dragHandlePaint.setColor(foregroundPaintColor);
            dragHandlePaint.setStrokeWidth(PixelUtil.convertDipToPixel(1));
            canvas.drawLine(
                    dragHandleOffset, PADDING,
                    dragHandleOffset, getHeight() - PADDING, dragHandlePaint);
            // Dragging target: horizontal line
            dragHandlePaint.setStrokeWidth(PixelUtil.convertDipToPixel(2));
            canvas.drawLine(
                    dragHandleCenterOffset, getHeight() / 2.0f,
                    dragHandleOffset - dragHandleCenterOffset, getHeight() / 2.0f, dragHandlePaint);

            // Dragging target: vertical line
            canvas.drawLine(
                    dragHandleOffset / 2.0f, dragHandleCenterOffset,
                    dragHandleOffset / 2.0f, getHeight() - dragHandleCenterOffset, dragHandlePaint);

            // Dragging target: arrow heads
            canvas.drawLine(
                    dragHandleCenterOffset, getHeight() / 2.0f,
                    dragHandleCenterOffset + arrowHeadLength, getHeight() / 2.0f - arrowHeadLength, dragHandlePaint);
            canvas.drawLine(
                    dragHandleCenterOffset, getHeight() / 2.0f,
                    dragHandleCenterOffset + arrowHeadLength, getHeight() / 2.0f + arrowHeadLength, dragHandlePaint);

            canvas.drawLine(
                    dragHandleOffset - dragHandleCenterOffset, getHeight() / 2.0f,
                    (dragHandleOffset - dragHandleCenterOffset) - arrowHeadLength, getHeight() / 2.0f - arrowHeadLength, dragHandlePaint);
            canvas.drawLine(
                    dragHandleOffset - dragHandleCenterOffset, getHeight() / 2.0f,
                    (dragHandleOffset - dragHandleCenterOffset) - arrowHeadLength, getHeight() / 2.0f + arrowHeadLength, dragHandlePaint);

            canvas.drawLine(
                    dragHandleOffset / 2.0f, dragHandleCenterOffset,
                    (dragHandleOffset / 2.0f) - arrowHeadLength, dragHandleCenterOffset + arrowHeadLength, dragHandlePaint);
            canvas.drawLine(
                    dragHandleOffset / 2.0f, dragHandleCenterOffset,
                    (dragHandleOffset / 2.0f) + arrowHeadLength, dragHandleCenterOffset + arrowHeadLength, dragHandlePaint);

            canvas.drawLine(
                    dragHandleOffset / 2.0f, getHeight() - dragHandleCenterOffset,
                    (dragHandleOffset / 2.0f) - arrowHeadLength, getHeight() - dragHandleCenterOffset - arrowHeadLength, dragHandlePaint);
            canvas.drawLine(
                    dragHandleOffset / 2.0f, getHeight() - dragHandleCenterOffset,
                    (dragHandleOffset / 2.0f) + arrowHeadLength, getHeight() - dragHandleCenterOffset - arrowHeadLength, dragHandlePaint);
        }

        // The clip keeps a long display name inside the top half and to the right of the handle,
        // so it cannot run over the markers or the handle.
        canvas.save();
        canvas.clipRect(dragHandleOffset, 0, getWidth(), getHeight() / 2);
        // The name's size fills the top half less two paddings. Subtracting the average of descent
        // and ascent from height/4 puts the glyphs' vertical center on the middle of the top half,
        // which is y 25 for a height of 100.
        textPaint.setTextSize(getHeight() / 2 - PADDING * 2);
        canvas.drawText(
                model.getDisplayName(),
                dragHandleOffset + PADDING,
                getHeight() / 4 - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
        canvas.restore();

        // The markers use half the name's size. They are centered at 5/8 and 7/8 of the height in
        // integer math, so y 62 and 87 for a height of 100, which puts R and S one above the other
        // in the bottom half.
        textPaint.setTextSize(((getHeight() / 2) - PADDING * 2) / 2);
        if (model.isCurrentRelayNode() || model.isCurrentServerNode()) {
            if (model.isCurrentRelayNode()) {
                canvas.drawText(
                        "R",
                        dragHandleOffset + PADDING,
                        (5 * getHeight() / 8) - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
            }
            if (model.isCurrentServerNode()) {
                canvas.drawText(
                        "S",
                        dragHandleOffset + PADDING,
                        (7 * getHeight() / 8) - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
            }
        }
    }

    /**
     * Detaching from the old model and its devices first stops their callbacks from changing the
     * drawables after the switch, and the old drawable state is cleared. When the new model has
     * several ESP32 devices, the last one visited decides the progress percent. Visibility is then
     * derived from the drawables' state, or for software update straight from the model.
     */
    public void setModel(ObservedLiftUnit model) {
        if (this.model != null) {
            this.model.removeObserver(modelObserver);
            for (PeripheralDevice peripheralDevice : this.model.getPeripheralDevices()) {
                peripheralDevice.removeObserver(peripheralObserver);
            }
            batteryDrawable.setPowerStatus(PowerStatus.NOT_PROVIDED);
            latencyDrawable.setLatencyMeasurement(null);
            peripheralUpdateDrawable.setUpdateCompletionPercent(-1);
        }
        this.model = model;
        if (this.model != null) {
            batteryDrawable.setPowerStatus(model.getPowerStatus());
            latencyDrawable.setLatencyMeasurement(this.model.getLatencyMeasurement());
            this.model.addObserver(modelObserver);
            for (PeripheralDevice peripheralDevice : this.model.getPeripheralDevices()) {
                if (peripheralDevice.getType() == PeripheralType.ESP32) {
                    if (peripheralDevice.getStatus() == PeripheralStatus.UPDATING) {
                        peripheralUpdateDrawable.setUpdateCompletionPercent(peripheralDevice.getUpdateCompletionPercent());
                    } else {
                        peripheralUpdateDrawable.setUpdateCompletionPercent(-1);
                    }
                }
                peripheralDevice.addObserver(peripheralObserver);
            }
        } else {
            batteryDrawable.setPowerStatus(PowerStatus.NOT_PROVIDED);
            latencyDrawable.setLatencyMeasurement(null);
            peripheralUpdateDrawable.setUpdateCompletionPercent(-1);
        }
        batteryDrawable.setVisible(batteryDrawable.getPowerStatus() != PowerStatus.NOT_PROVIDED, false);
        swUpdateDrawable.setVisible(model != null && model.isSwOutOfDate(), false);
        latencyDrawable.setVisible(latencyDrawable.getLatencyMeasurement() != null, false);
        peripheralUpdateDrawable.setVisible(peripheralUpdateDrawable.getUpdateCompletionPercent() > -1, false);

        positionStatusIcons();
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling goes through the gesture detector. Its result, true for every down
        // through onDown, is what keeps the gesture's later events coming to this view.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Asks a parent TargetView to drop its bound unit and returns that call's result. With any
     * other parent, or none, nothing happens and the result is false.
     */
    public boolean handleDropOutOfBounds() {
        boolean result = false;
        if (getParent() instanceof TargetView) {
            TargetView parent = (TargetView) getParent();
            result = parent.removeBoundLiftUnit();
        }
        return result;
    }

    private boolean isTouchOnDragHandle(float x, float y) {
        // The drag handle is the square of side getHeight() at the left edge, matching
        // dragHandleOffset in onDraw. It counts only while target binding is available, so with no
        // binding the whole tile takes taps. With no model set, no touch counts as on the handle.
        return model != null && model.isTargetBindingAvailable() && x >= 0 && x < getHeight() && y >= 0 && y < getHeight();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the four status drawables lets their invalidation requests, sent through
        // setCallback(this), redraw this view.
        return super.verifyDrawable(who) ||
                who == batteryDrawable ||
                who == latencyDrawable ||
                who == swUpdateDrawable ||
                who == peripheralUpdateDrawable;
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    public ObservedLiftUnit getModel() {
        return model;
    }

    /**
     * Callbacks published by the gesture listener, each passing the view that was touched. The
     * handle callbacks cover touches inside the drag handle square, and the non-draggable
     * callbacks cover taps elsewhere on the tile.
     */
    public interface Observer {
        void onDraggableHandleTouch(LiftUnitView clickedView);

        void onDraggableHandleLongPress(LiftUnitView clickedView);

        void onNonDraggableSingleTap(LiftUnitView clickedView);

        void onNonDraggableDoubleTap(LiftUnitView clickedView);
    }

    /**
     * Empty implementations, so a subclass overrides only the events it needs.
     */
    public static abstract class BaseObserver implements Observer {
        @Override
        public void onDraggableHandleTouch(LiftUnitView clickedView) {
        }

        @Override
        public void onDraggableHandleLongPress(LiftUnitView clickedView) {
        }

        @Override
        public void onNonDraggableSingleTap(LiftUnitView clickedView) {
        }

        @Override
        public void onNonDraggableDoubleTap(LiftUnitView clickedView) {
        }
    }
}
