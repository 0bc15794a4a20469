/*
 * Stacks an online switch above a status text line and paints a latency drawable at the right end
 * of the status row, all fed by a ControllerManager. setModel moves the observer to the new model
 * and pushes its current online state, connection description and latency into the children. After
 * that, the observer callbacks keep them in step. Toggling the switch writes back to the model
 * only while one is set. onMeasure gives both children one shared width and stacks their heights,
 * and onLayout derives the drawable's bounds from the status text height.
 */
package com.melvarix.controller.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.drawables.LatencyDrawable;

/**
 * A View that encompases showing the online switch, an optional latency measurement, and
 * the current connection status.
 *
 * This defines a model to organize the display of:
 * - online switch
 * - connection status
 * - latency measurement
 *
 */
public class ConnectionStatusView extends ViewGroup
{

//---------------------
// PRIVATE
//---------------------


    // model for online/offline display
    private ControllerManager model;


    /**
     * Field initializers run after the super constructor, so getContext() is already valid here.
     * One toast is made with empty text and reused, and its text is replaced before each show.
     */
    private final Toast connectionStateToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);


    private final Switch onlineSwitch;
    private final TextView statusText;


    /**
     * Registered in setModel and removed there when the model is replaced, so only the current
     * model drives these updates.
     */
    private final ControllerManager.Observer modelObserver = new ControllerManager.BaseObserver() {
        @Override
        public void onOnlineChanged(ControllerManager model) {
            onlineSwitch.setChecked(ConnectionStatusView.this.model.isOnline());
        }

        @Override
        public void onConnectionStateChanged(ControllerManager model) {
            final String connectionDescription =
                    getConnectionDescription(ConnectionStatusView.this.model.getConnectionState()
                            .getDescription());

            statusText.setText(connectionDescription);

            // The status text is always updated, but the toast only appears when the local control
            // property is true.
            if (ConnectionStatusView.this.model.getAppProperties().getLocalControl()) {
                connectionStateToast.setText(connectionDescription);
                connectionStateToast.show();
            }
        }

        @Override
        public void onLatencyMeasurementChanged(ControllerManager model) {
            // The drawable is assigned in the constructor, and callbacks only arrive after
            // setModel has registered this observer, so it is set by then.
            latencyDrawable.setLatencyMeasurement(model.getLatencyMeasurement());
        }
    };

    private final LatencyDrawable latencyDrawable;


//---------------------
// PUBLIC
//---------------------


    /**
     * Simple constructor.
     */
    public ConnectionStatusView(final Context context) {
        this(context, null);
    }


    /**
     * Simple constructor.
     */
    public ConnectionStatusView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Normal constructor.
     */
    public ConnectionStatusView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);

        onlineSwitch = new Switch(context);
        onlineSwitch.setText(getResources().getString(R.string.online_toggle_switch_label));
        // The listener also fires when setModel or onOnlineChanged calls setChecked and the
        // checked state actually changes, which passes the model's own value back to setOnline.
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before setModel, or after setModel(null), a toggle only flips the switch.
                if (model != null) {
                    model.setOnline(isChecked);
                }
            }
        });
        addView(onlineSwitch);

        statusText = new TextView(context);
        addView(statusText);

        final TypedValue outValue = new TypedValue();
        // If the theme has no colorBackground, the view keeps its default background.
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, outValue, true)) {
            setBackgroundColor(outValue.data);
        }

        latencyDrawable = new LatencyDrawable();
        latencyDrawable.setPaintColor(Color.DKGRAY);
        // The callback, together with the verifyDrawable override, lets the drawable's
        // invalidateSelf redraw this view.
        latencyDrawable.setCallback(this);
        // A ViewGroup skips onDraw by default, so without this the latency drawable would never be
        // painted.
        setWillNotDraw(false);
    }


    /**
     * Access the model.  Null can be passed to stop using the current one.
     *
     * @param   model  the model; null for none
     */
    public void setModel(final ControllerManager model) {
        // Detach from the old model first, so it stops updating this view once replaced.
        if (this.model != null) {
            this.model.removeObserver(modelObserver);
        }
        this.model = model;
        if (model != null) {
            // Copy the current state into the children before registering, because the observer
            // only reports later changes.
            onlineSwitch.setChecked(model.isOnline());
            statusText.setText(getConnectionDescription(model.getConnectionState().getDescription()));
            this.model.addObserver(modelObserver);
            latencyDrawable.setLatencyMeasurement(this.model.getLatencyMeasurement());
        }
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        latencyDrawable.draw(canvas);
    }


    @Override
    protected boolean verifyDrawable(final Drawable who) {
        return super.verifyDrawable(who) || who == latencyDrawable;
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The first pass uses the parent's width spec and an unbounded height to learn each
        // child's natural size.
        onlineSwitch.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        statusText.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // When the widths differ, both children are remeasured at EXACTLY the wider width, capped
        // at widthSize unless the mode is UNSPECIFIED. For example, switch 300 and text 200 under
        // AT_MOST 250 gives desired 300, which exceeds 250, so both become 250.
        if (onlineSwitch.getMeasuredWidth() != statusText.getMeasuredWidth()) {
            final int desiredWidth =
                    Math.max(onlineSwitch.getMeasuredWidth(), statusText.getMeasuredWidth());
            final int adjustedDesiredWidth =
                    (widthMode == MeasureSpec.UNSPECIFIED || (desiredWidth <= widthSize))
                    ? desiredWidth
                    : widthSize;
            onlineSwitch.measure(
                    MeasureSpec.makeMeasureSpec(adjustedDesiredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            statusText.measure(
                    MeasureSpec.makeMeasureSpec(adjustedDesiredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // After the equalizing pass both children have the same width, so the switch's width
        // stands for both.
        final int measuredWidth = onlineSwitch.getMeasuredWidth();

        int measuredHeight = onlineSwitch.getMeasuredHeight() + statusText.getMeasuredHeight();
        // && binds tighter than ||, so the height is clamped for EXACTLY, or for AT_MOST only when
        // the content is taller. For example, 60 + 40 = 100 under AT_MOST 80 yields 80.
        if (heightMode == MeasureSpec.EXACTLY ||
                heightMode == MeasureSpec.AT_MOST && heightSize < measuredHeight)
        {
            measuredHeight = heightSize;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // online switch across the full width at the top
        final int actualWidth = r - l;
        // Child coordinates are relative to this view, hence the 0 origin.
        onlineSwitch.layout(0, 0, actualWidth, onlineSwitch.getMeasuredHeight());

        // status text below online switch
        final int drawableSideSize = statusText.getMeasuredHeight();
        // The drawable's side equals the status text height, with a margin of a tenth of it. For
        // example, with a height of 40 the margin is 4, so the text ends at width-40 and the
        // drawable spans from width-48 to width-4, and from switch height + 4 to total height - 4.
        final int drawableSideMargin = drawableSideSize / 10;
        statusText.layout(0, onlineSwitch.getMeasuredHeight(),
                actualWidth - drawableSideSize,
                onlineSwitch.getMeasuredHeight() + statusText.getMeasuredHeight());

        // latency drawable, on the right, below the online switch
        latencyDrawable.setBounds(
                actualWidth - drawableSideSize - drawableSideMargin * 2,
                onlineSwitch.getMeasuredHeight() + drawableSideMargin,
                actualWidth - drawableSideMargin,
                b - t - drawableSideMargin);
    }


    // maps a connection state description code to its display text
    private String getConnectionDescription(int connectionState) {
        final String ret;
        // Only codes 1 to 6 have text; any other code yields an empty string, which blanks the
        // status line.
        switch (connectionState) {
            case 1:
                ret = getResources().getString(R.string.service_status_disconnected);
                break;
            case 2:
                ret = getResources().getString(R.string.service_status_locating_relay);
                break;
            case 3:
                ret = getResources().getString(R.string.service_status_connecting_to_relay);
                break;
            case 4:
                ret = getResources().getString(R.string.service_status_connecting_to_server);
                break;
            case 5:
                ret = getResources().getString(R.string.service_status_connected_to_server);
                break;
            case 6:
                ret = getResources().getString(R.string.service_status_cooldown);
                break;
            default:
                ret = "";
                break;
        }
        return ret;
    }


}
