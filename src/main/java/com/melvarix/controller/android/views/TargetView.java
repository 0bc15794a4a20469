/*
 * Displays one field target and its bound lift unit as a fixed grid of design units that onLayout
 * scales uniformly and centers in whatever bounds the view gets. The grid holds a TargetDrawable
 * flanked by two button columns, a black profile-name strip drawn in onDraw, and a dashed
 * container holding an optional LiftUnitView child. Binding happens only while the view is
 * attached to a window and has a FieldTarget. Once bound, modelObserver and
 * liftUnitViewModelObserver push target and lift unit changes into the drawable, the buttons and
 * the child view. Observers added to the view itself are told of long presses and of the
 * LiftUnitView child being added or removed.
 */
package com.melvarix.controller.android.views;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvarix.common.domain.ExternalTriggerState;
import com.melvarix.common.domain.SolenoidState;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.AndroidSoundEffectManager;
import com.melvarix.controller.android.AtsControllerApplication;
import com.melvarix.controller.android.PixelUtil;
import com.melvarix.controller.android.dialogs.TargetProfileEditDialog;
import com.melvarix.controller.android.dialogs.TargetStyleDialog;
import com.melvarix.controller.android.drawables.PathButtonDrawable;
import com.melvarix.controller.android.drawables.SettingsButtonDrawable;
import com.melvarix.controller.android.drawables.TargetDrawable;
import com.melvarix.controller.android.drawables.TargetStyleButtonDrawable;
import com.melvarix.controller.android.drawables.TextButtonDrawable;
import com.melvarix.controller.model.ControllerTargetProfile;
import com.melvarix.controller.model.FieldTarget;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.TargetSimulationZoneState;
import com.melvarix.controller.model.WorkspaceScenarioTarget;

/**
 * Implements ObserverChannel by delegating addObserver and removeObserver to the private
 * observerChannel, which the gesture listener and updateBoundLiftUnit publish through.
 */
public class TargetView extends ViewGroup implements ObserverChannel<TargetView.Observer> {
   /**
    * Callbacks published to listeners registered through addObserver; each receives this view as
    * its first argument.
    */
   public static interface Observer {
      public void onLiftUnitViewChanged(TargetView view);
      /**
       * Coordinates come straight from the MotionEvent, so they are relative to this view's
       * top-left corner, not to the scaled grid.
       */
      public void onLongPress(TargetView view, float touchX, float touchY);
   }

   /**
    * No-op implementation, so a listener can override only the callback it needs.
    */
   public static class BaseObserver implements TargetView.Observer {
      @Override
      public void onLiftUnitViewChanged(TargetView view) {
      }

      @Override
      public void onLongPress(TargetView view, float touchX, float touchY) {
      }
   }


   /**
    * Design width of the whole grid. It matches TARGET_DISPLAY_GROUP_WIDTH (50 * 2 + 5 + 100 + 5 =
    * 210), and onLayout divides the real pixel width by it to get the scale factor.
    */
   public static final float DEFAULT_WIDTH_DIP  = 210;

   /**
    * The drawable column sits between the two button columns, padded 5 units on each side.
    */
   private static final int TARGET_DRAWABLE_PADDING_LEFT = 5;
   private static final int TARGET_DRAWABLE_WIDTH = 100;
   private static final int TARGET_DRAWABLE_PADDING_RIGHT = 5;

   private static final int TARGET_DRAWABLE_HEIGHT = 150;
   private static final int TARGET_BUTTON_WIDTH = 50;
   private static final int TARGET_BUTTON_HEIGHT = 50;
   private static final int NUM_TARGET_BUTTON_COLUMNS = 2;
   /**
    * Three button slots per column set the button-column height to 3 * 50 = 150 units.
    */
   private static final int MAX_TARGET_BUTTONS_PER_COLUMN = 3;

   private static final int HIT_PROFILE_NAME_CONTAINER_HEIGHT = 25;
   private static final int HIT_PROFILE_NAME_CONTAINER_WIDTH = 210;

   private static final int HIT_PROFILE_NAME_CONTAINER_PADDING_BOTTOM = 5;
   private static final int LIFT_UNIT_VIEW_PADDING = 3;
   private static final int LIFT_UNIT_VIEW_HEIGHT = 50;
   private static final int LIFT_UNIT_VIEW_WIDTH = 200;
   /**
    * The container wraps the 50-unit-high lift unit view with 3 units of padding above and below:
    * 3 + 50 + 3 = 56.
    */
   private static final int LIFT_UNIT_CONTAINER_RECT_HEIGHT = LIFT_UNIT_VIEW_PADDING + LIFT_UNIT_VIEW_HEIGHT + LIFT_UNIT_VIEW_PADDING;
   private static final int LIFT_UNIT_CONTAINER_RECT_WIDTH = LIFT_UNIT_VIEW_PADDING + LIFT_UNIT_VIEW_WIDTH + LIFT_UNIT_VIEW_PADDING;
   private static final int LIFT_UNIT_CONTAINER_RECT_STROKE_WIDTH = 4;
   /**
    * Half the stroke width, 4 / 2 = 2 units. Paint strokes are centered on the rectangle edge, so
    * insetting the rectangle by this amount keeps the whole stroke inside the grid.
    */
   private static final int LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT = LIFT_UNIT_CONTAINER_RECT_STROKE_WIDTH / 2;

   private static final int TARGET_DISPLAY_GROUP_WIDTH = TARGET_BUTTON_WIDTH * NUM_TARGET_BUTTON_COLUMNS +
                                                TARGET_DRAWABLE_PADDING_LEFT + TARGET_DRAWABLE_WIDTH + TARGET_DRAWABLE_PADDING_RIGHT;
   private static final int TARGET_DISPLAY_GROUP_PADDING_BOTTOM = 2;
   /**
    * Taller of the button columns (3 * 50 = 150) and the drawable (150), so 150 units.
    */
   private static final int TARGET_DISPLAY_GROUP_HEIGHT = Math.max(MAX_TARGET_BUTTONS_PER_COLUMN * TARGET_BUTTON_HEIGHT, TARGET_DRAWABLE_HEIGHT);
   /**
    * Sum of the vertical bands from top to bottom: 150 + 2 + 25 + 5 + 56 + 4 = 242 design units.
    */
   public static final float DEFAULT_HEIGHT_DIP = TARGET_DISPLAY_GROUP_HEIGHT + // Target Display Group
                                         TARGET_DISPLAY_GROUP_PADDING_BOTTOM +
                                         HIT_PROFILE_NAME_CONTAINER_HEIGHT +
                                         HIT_PROFILE_NAME_CONTAINER_PADDING_BOTTOM +
                                         LIFT_UNIT_CONTAINER_RECT_HEIGHT +
                                         LIFT_UNIT_CONTAINER_RECT_STROKE_WIDTH;

   /**
    * Converts through the PixelUtil overload that takes no display metrics; the overload below
    * uses the given context's display metrics instead.
    */
   public static int getDefaultHeightPx() {
      return PixelUtil.convertDipToPixel(TargetView.DEFAULT_HEIGHT_DIP);
   }

   public static int getDefaultHeightPx(Context context) {
      return PixelUtil.convertDipToPixel(TargetView.DEFAULT_HEIGHT_DIP,
                                         context.getResources().getDisplayMetrics());
   }

   public static int getDefaultWidthPx() {
      return PixelUtil.convertDipToPixel(TargetView.DEFAULT_WIDTH_DIP);
   }

   public static int getDefaultWidthPx(Context context) {
      return PixelUtil.convertDipToPixel(TargetView.DEFAULT_WIDTH_DIP,
                                         context.getResources().getDisplayMetrics());
   }

   /**
    * Bottom center of the target drawable in design units: x = 50 + 5 + 100 / 2 = 105, y = 150.
    * onLayout and getOriginForSize scale this point into pixels.
    */
   private static final int TARGET_ORIGIN_X = TARGET_BUTTON_WIDTH + TARGET_DRAWABLE_PADDING_LEFT + (TARGET_DRAWABLE_WIDTH/2);
   private static final int TARGET_ORIGIN_Y = TARGET_DRAWABLE_HEIGHT;

   private final Vibrator vibratorService;
   private final AndroidSoundEffectManager soundEffectManager;
   private final ControllerManager controllerManager;
   private final TargetDrawable targetDrawable;
   private final ImageButton toggleSolenoidButton;
   private final ImageButton runButton;
   private final ImageButton nextTypeButton;
   private final ImageButton prevTypeButton;
   private final ImageButton settingsButton;
   private final ImageButton ordinalButton;
   private final TextView targetProfileNameLabel;

   private final ImageButton targetStyleButton;

   /**
    * The target being shown; it may be null. Observers are attached to it only while
    * attachedToWindow is true.
    */
   private FieldTarget model;
   /**
    * Lift unit currently bound to model. Only updateBoundLiftUnit assigns it, and it moves
    * liftUnitViewModelObserver from the old unit to the new one as it does.
    */
   private ObservedLiftUnit liftUnitModel;
   /**
    * Tracked so setModel knows whether to bind immediately or leave binding to onAttachedToWindow.
    */
   private boolean attachedToWindow = false;
   /**
    * Pixels per design unit, recomputed on every onLayout and also read by onDraw.
    */
   private float scaleFactor = 1.0f;
   /**
    * Pixel margin that centers the scaled grid inside the view on the axis with spare room.
    */
   private final Point offset = new Point();
   private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<>();
   private LiftUnitView liftUnitView;
   /**
    * Bounds of the dashed lift unit container in pixels, filled in by onLayout and stroked by
    * onDraw.
    */
   private Rect liftUnitContainerRect = new Rect();
   private Paint liftUnitContainerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final TextButtonDrawable ordinalButtonDrawable;

   private final GestureDetector gestureDetector;

   /**
    * Pixel position of TARGET_ORIGIN within this view. onLayout mutates this one instance in
    * place.
    */
   private final Point origin = new Point();
   /**
    * Receives every touch forwarded from onTouchEvent.
    */
   private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
      @Override
      public void onLongPress(final MotionEvent e) {
         // Long presses are published only when the app properties report local control as off;
         // otherwise they are ignored.
         if (!TargetView.this.controllerManager.getAppProperties().getLocalControl()) {
            TargetView.this.observerChannel.publish(new Action1<Observer>() {
               @Override
               public void call(Observer observer) {
                  observer.onLongPress(TargetView.this, e.getX(), e.getY());
               }
            });
         }
      }

      @Override
      public boolean onDown(MotionEvent e) {
         // Claiming the down event makes the detector return true from onTouchEvent, so this view
         // keeps receiving the rest of the gesture that the long-press detection depends on.
         return true;
      }
   };

   /**
    * Registered on model by bindToViewModel and removed by unbindFromViewModel; each callback
    * refreshes only the part of the display it affects.
    */
   private final FieldTarget.Observer modelObserver = new FieldTarget.BaseObserver() {
      @Override
      public void onTargetTypeChanged(FieldTarget target) {
         TargetView.this.updateTargetProfile();
         TargetView.this.updateButtonVisibility();
      }

      @Override
      public void onBoundLiftUnitChanged(FieldTarget target) {
         // Passing false re-reads the model's bound lift unit, moving the lift unit observer and
         // the LiftUnitView over to the new unit.
         TargetView.this.updateBoundLiftUnit(false);
      }

      @Override
      public void onHitCountsAvailableChanged(FieldTarget target) {
         TargetView.this.targetDrawable.setDisplayHitCounts(target.areHitCountsAvailable());

         // Counts are pushed only when available. When they become unavailable, the drawable is
         // only told to stop displaying them.
         if (target.areHitCountsAvailable()) {
            for (final TargetZone zone : TargetZone.values()) {
               TargetView.this.targetDrawable.updateHitCount(zone, target.getHitCount(zone));
            }
         }
      }

      @Override
      public void onHitCountUpdated(FieldTarget target, TargetZone zone) {
         TargetView.this.targetDrawable.updateHitCount(zone, target.getHitCount(zone));
      }

      @Override
      public void onTargetSimulationZoneStateChanged(FieldTarget target,
                                                     TargetZone zone) {
         TargetView.this.targetDrawable.setZoneState(zone, target.getTargetSimulationZoneState(zone));
      }

      @Override
      public void onControllableChanged(FieldTarget target) {
         TargetView.this.updateButtonVisibility();
      }

      @Override
      public void onEditableChanged(FieldTarget target) {
         TargetView.this.updateButtonVisibility();
      }

      // The name is read from the model inside onDraw, so a redraw is enough to show the change.
      @Override
      public void onTargetProfileNameChanged(FieldTarget target) {
         TargetView.this.invalidate();
      }

      @Override
      public void onOrdinalPositionChanged(FieldTarget target) {
         // Keeps the ordinal button's text in step with the model's position, shown as a decimal
         // integer.
         TargetView.this.ordinalButtonDrawable.setTextValue(Integer.toString(target.getOrdinalPosition()));
      }
   };


   /**
    * Registered only by updateBoundLiftUnit, which removes it from the previous lift unit before
    * liftUnitModel changes. Callbacks therefore come from the unit that liftUnitModel currently
    * refers to.
    */
   private final ObservedLiftUnit.Observer liftUnitViewModelObserver =
         new ObservedLiftUnit.BaseObserver() {
            @Override
            public void onSolenoidStateChanged() {
               // The fall sound plays only for simulation targets whose solenoid has just reached
               // DOWN. The drawable is updated in every case.
               if (TargetView.this.liftUnitModel.getSolenoidState() == SolenoidState.DOWN &&
                   TargetView.this.model.isSimulationTarget()) {
                  TargetView.this.soundEffectManager.playScenarioTargetFall();
               }

               TargetView.this.updateSolenoidState();
            }

            @Override
            public void onZoneHit(TargetZone zone) {
               // Sound and vibration are skipped for zones the drawable is not showing. On a
               // simulation target they are also skipped for zones in the NEUTRAL state. For a
               // non-simulation target, any visible zone gives feedback.
               if (TargetView.this.targetDrawable.isZoneVisible(zone) &&
                     (!TargetView.this.model.isSimulationTarget() ||
                           TargetView.this.model.getTargetSimulationZoneState(zone) !=
                           TargetSimulationZoneState.NEUTRAL)) {
                  TargetView.this.soundEffectManager.playTargetHit(TargetView.this.model.getType(), zone);
                  if (TargetView.this.vibratorService.hasVibrator()) {
                     // Vibrates for 50 milliseconds, and only on devices that report having a
                     // vibrator.
                     TargetView.this.vibratorService.vibrate(50);
                  }
               }

               // Every hit is registered on the drawable, even when the sound and vibration above
               // were skipped.
               TargetView.this.targetDrawable.registerHit(zone);
            }

            @Override
            public void onZoneShortChanged(TargetZone zone) {
               TargetView.this.targetDrawable.setZoneShort(zone,
                                                           TargetView.this.liftUnitModel.isZoneShorted(zone));
            }

            @Override
            public void onExternalTriggerStateChanged() {
               TargetView.this.updateExternalTriggerState();
            }
         };


   public TargetView(Context context) {
      this(context, null, 0);
   }

   public TargetView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Builds all child buttons in code. They start without positions and with most hidden; onLayout
    * places them and updateButtonVisibility decides which are shown.
    */
   @SuppressWarnings("deprecation")
   public TargetView(Context context,
                     AttributeSet attrs,
                     int defStyle) {
      super(context, attrs, defStyle);

      this.vibratorService = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
      // The sound manager and controller manager are looked up from the application's object
      // graph, so the application instance must be set up before any TargetView is constructed.
      this.soundEffectManager = AtsControllerApplication.getInstance().getObjectGraph().get(AndroidSoundEffectManager.class);
      this.controllerManager = AtsControllerApplication.getInstance().getObjectGraph().get(ControllerManager.class);

      this.targetDrawable = new TargetDrawable(context);
      // With this view as the drawable's callback, the drawable's own invalidations redraw this
      // view. verifyDrawable below accepts the drawable for the same reason.
      this.targetDrawable.setCallback(this);

      // ViewGroup skips onDraw by default; this is needed for the drawable, dashed container and
      // name strip to appear at all.
      this.setWillNotDraw(false);

      this.liftUnitContainerPaint.setStyle(Paint.Style.STROKE);
      this.liftUnitContainerPaint.setColor(0xFF000000);

      this.gestureDetector = new GestureDetector(context, this.gestureListener);

      this.toggleSolenoidButton = new ImageButton(context);
      this.toggleSolenoidButton.setImageDrawable(new PathButtonDrawable(PathButtonDrawable.TOGGLE_UP_DOWN));
      this.toggleSolenoidButton.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                           LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);

      // Color 0 is fully transparent, so only the button's vector drawable shows. The other
      // buttons do the same.
      this.toggleSolenoidButton.setBackgroundColor(0);
      // Stays hidden until updateButtonVisibility finds a controllable model.
      this.toggleSolenoidButton.setVisibility(View.INVISIBLE);
      this.addView(this.toggleSolenoidButton);


      /**
       * The toggle solenoid button requests a solenoid toggle, or a manual start/cancel
       * of the target when it belongs to a simulation.
       */
      this.toggleSolenoidButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Does nothing without a bound lift unit. With no model or no simulation it asks the
            // controller for a plain solenoid toggle.
            if (TargetView.this.liftUnitModel != null) {
               if (TargetView.this.model == null || TargetView.this.model.getSimulation() == null) {
                  TargetView.this.controllerManager.requestSolenoidToggle(TargetView.this.liftUnitModel);
               } else {
                  // Inside a simulation, a lowered target is started manually and any other
                  // solenoid state cancels it, so the same button alternates between start and
                  // cancel.
                  if (TargetView.this.liftUnitModel.getSolenoidState() == SolenoidState.DOWN) {
                     TargetView.this.controllerManager.requestManualStartTarget(TargetView.this.model.getSimulation(),
                                                                                TargetView.this.liftUnitModel);
                  } else {
                     TargetView.this.controllerManager.requestManualCancelTarget(TargetView.this.model.getSimulation(),
                                                                                 TargetView.this.liftUnitModel);
                  }
               }
            }
         }
      });


      this.settingsButton = new ImageButton(context);
      this.settingsButton.setImageDrawable(new SettingsButtonDrawable());
      this.settingsButton.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                     LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);

      this.settingsButton.setBackgroundColor(0);
      this.addView(this.settingsButton);


      /**
       * The settings button requests the target profile edit dialog to be shown.
       */
      this.settingsButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (TargetView.this.model != null) {
               ControllerTargetProfile targetProfile = TargetView.this.model.getProfileForEdit();

               // The dialog needs an Activity's FragmentManager, so nothing happens when the
               // context is not an Activity or the model returns no editable profile.
               if (targetProfile != null && TargetView.this.getContext() instanceof Activity) {
                  Bundle args = new Bundle();
                  FragmentTransaction fragmentTransaction =
                        ((Activity)TargetView.this.getContext()).getFragmentManager().beginTransaction();

                  // Adding the transaction to the back stack lets the back button dismiss the
                  // dialog.
                  fragmentTransaction.addToBackStack(null);

                  final TargetProfileEditDialog targetProfileEditDialog =
                        new TargetProfileEditDialog();

                  // The dialog receives the profile record's parent scenario target id, not the
                  // profile itself, under the key ScenarioTargetId.
                  args.putLong("ScenarioTargetId",
                               targetProfile.getProfileRecord().getParentScenarioTargetId());
                  targetProfileEditDialog.setArguments(args);

                  targetProfileEditDialog.show(fragmentTransaction, null);
               }
            }
         }
      });


      this.nextTypeButton = new ImageButton(context);
      this.nextTypeButton.setImageDrawable(new PathButtonDrawable(PathButtonDrawable.NAVIGATION_RIGHT));
      this.nextTypeButton.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                     LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);

      this.nextTypeButton.setBackgroundColor(0);
      this.addView(this.nextTypeButton);


      /**
       * The next button requests the target move on to the next profile.
       */
      this.nextTypeButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (TargetView.this.model != null) {
               TargetView.this.model.requestNextTargetProfile();
            }
         }
      });


      this.prevTypeButton = new ImageButton(context);
      this.prevTypeButton.setImageDrawable(new PathButtonDrawable(PathButtonDrawable.NAVIGATION_LEFT));
      this.prevTypeButton.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                     LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);

      this.prevTypeButton.setBackgroundColor(0);
      this.addView(this.prevTypeButton);


      /**
       * The prev button requests the target move on to the previous profile.
       */
      this.prevTypeButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (TargetView.this.model != null) {
               TargetView.this.model.requestPrevTargetProfile();
            }
         }
      });


      this.runButton = new ImageButton(context);
      this.runButton.setImageDrawable(new PathButtonDrawable(PathButtonDrawable.RUN));
      this.runButton.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);

      this.runButton.setBackgroundColor(0);
      this.runButton.setVisibility(View.INVISIBLE);
      this.addView(this.runButton);


      this.targetStyleButton = new ImageButton(context);
      this.targetStyleButton.setImageDrawable(new TargetStyleButtonDrawable());
      this.targetStyleButton.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                        LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);

      this.targetStyleButton.setBackgroundColor(0);
      this.targetStyleButton.setVisibility(View.INVISIBLE);
      this.addView(this.targetStyleButton);


      /**
       * The target style button requests the target style selection dialog to be shown.
       */
      this.targetStyleButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Unlike the settings button's handler, this one also checks isEditable before doing
            // anything.
            if (TargetView.this.model != null && TargetView.this.model.isEditable()) {
               WorkspaceScenarioTarget workspaceScenarioTarget = TargetView.this.model.getScenarioTarget();

               // A scenario target is required for the dialog; without one, or without an Activity
               // context, the click is ignored.
               if (workspaceScenarioTarget != null && TargetView.this.getContext() instanceof Activity) {
                  FragmentTransaction fragmentTransaction =
                        ((Activity)TargetView.this.getContext()).getFragmentManager().beginTransaction();

                  fragmentTransaction.addToBackStack(null);

                  final TargetStyleDialog targetStyleDialog = TargetStyleDialog.newInstance(workspaceScenarioTarget.getId());

                  targetStyleDialog.show(fragmentTransaction, null);
               }
            }
         }
      });

      // Kept as a field so the ordinal text can be changed later through setTextValue without
      // replacing the button's drawable.
      this.ordinalButtonDrawable = new TextButtonDrawable();
      this.ordinalButton = new ImageButton(context);
      this.ordinalButton.setImageDrawable(this.ordinalButtonDrawable);
      this.ordinalButton.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                    LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);

      this.ordinalButton.setBackgroundColor(0);
      this.addView(this.ordinalButton);


      /**
       * The ordinal button requests the target ordinal position to be cycled.
       */
      this.ordinalButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (TargetView.this.model != null) {
               TargetView.this.model.cycleOrdinalPosition();
            }
         }
      });


      this.targetProfileNameLabel = new TextView(context);
      this.targetProfileNameLabel.setPadding(LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING,
                                             LIFT_UNIT_VIEW_PADDING, LIFT_UNIT_VIEW_PADDING);
      this.targetProfileNameLabel.setBackgroundColor(0xFF000000);
      this.targetProfileNameLabel.setText("2 Body & 1 Head");
      this.targetProfileNameLabel.setTextColor(0xFFFFFFFF);
      // Runs while model is still null, so every button starts hidden.
      this.updateButtonVisibility();
   }


   /**
    * Maps the design grid onto the actual bounds. For a 420 x 600 pixel view: scale = min(420 /
    * 210, 600 / 242) = min(2.0, 2.48) = 2.0, offset.x = (420 - 420) / 2 = 0 and offset.y = (600 -
    * 484) / 2 = 58. Every child and rectangle below is then offset + design units * scale,
    * truncated to int.
    */
   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      float localScaleFactor = Math.min((float)(right - left) / TargetView.DEFAULT_WIDTH_DIP,
                                        (float)(bottom - top) / TargetView.DEFAULT_HEIGHT_DIP);

      this.scaleFactor = localScaleFactor;

      this.offset.set((int)(((float)(right - left) -
                             TargetView.DEFAULT_WIDTH_DIP * localScaleFactor) / 2.0f),
                      (int)(((float)(bottom - top) -
                             TargetView.DEFAULT_HEIGHT_DIP * localScaleFactor) / 2.0f));

      // The left column stacks three 50-unit slots: toggle at 0–50, previous at 50–100 and ordinal
      // at 100–150.
      this.toggleSolenoidButton.layout(this.offset.x +
                                          (int)(0.0f * this.scaleFactor),
                                       this.offset.y +
                                          (int)(0.0f * this.scaleFactor),
                                       this.offset.x +
                                          (int)(0.0f +
                                                TargetView.TARGET_BUTTON_WIDTH * this.scaleFactor),
                                       this.offset.y +
                                          (int)(0.0f +
                                                TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor));

      this.prevTypeButton.layout(this.offset.x +
                                    (int)(0.0f * this.scaleFactor),
                                 this.offset.y +
                                    (int)(0.0f +
                                          TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor),
                                 this.offset.x +
                                    (int)(0.0f +
                                          TargetView.TARGET_BUTTON_WIDTH * this.scaleFactor),
                                 this.offset.y +
                                    (int)(0.0f +
                                          (2 * TargetView.TARGET_BUTTON_HEIGHT) * this.scaleFactor));

      this.ordinalButton.layout(this.offset.x +
                                   (int)(0.0f * this.scaleFactor),
                                this.offset.y +
                                   (int)(0.0f +
                                         (2 * TargetView.TARGET_BUTTON_HEIGHT) * this.scaleFactor),
                                this.offset.x +
                                   (int)(0.0f +
                                         TargetView.TARGET_BUTTON_WIDTH * this.scaleFactor),
                                this.offset.y +
                                   (int)(0.0f +
                                         (3 * TargetView.TARGET_BUTTON_HEIGHT) * this.scaleFactor));

      // The drawable spans x 55–155 and y 0–150 in design units. Its bounds are also what
      // isTouchOnTargetDrawable tests against.
      this.targetDrawable.setBounds(this.offset.x +
                                       (int)((TARGET_BUTTON_WIDTH + TARGET_DRAWABLE_PADDING_LEFT) * this.scaleFactor),
                                    this.offset.y,
                                    this.offset.x +
                                       (int)((TARGET_BUTTON_WIDTH + TARGET_DRAWABLE_PADDING_LEFT + TARGET_DRAWABLE_WIDTH) * this.scaleFactor),
                                    this.offset.y +
                                       (int)(TargetView.TARGET_DRAWABLE_HEIGHT * this.scaleFactor));

      // The right column spans x 160–210. Settings sits at 0–50 and next at 50–100.
      this.settingsButton.layout(this.offset.x +
                                    (int)((TargetView.TARGET_BUTTON_WIDTH +
                                           TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                           TargetView.TARGET_DRAWABLE_PADDING_RIGHT)  * this.scaleFactor),
                                 this.offset.y +
                                    (int)(0.0f * this.scaleFactor),
                                 this.offset.x +
                                    (int)(((TargetView.TARGET_BUTTON_WIDTH * 2.0f) +
                                           TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                           TargetView.TARGET_DRAWABLE_PADDING_RIGHT) * this.scaleFactor),
                                 this.offset.y +
                                    (int)(TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor));

      this.nextTypeButton.layout(this.offset.x +
                                    (int)((TargetView.TARGET_BUTTON_WIDTH +
                                           TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                           TargetView.TARGET_DRAWABLE_PADDING_RIGHT) * this.scaleFactor),
                                 this.offset.y +
                                    (int)(TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor),
                                 this.offset.x +
                                    (int)(((TargetView.TARGET_BUTTON_WIDTH * 2.0f) +
                                           TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                           TargetView.TARGET_DRAWABLE_PADDING_RIGHT) * this.scaleFactor),
                                 this.offset.y +
                                    (int)(2 * TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor));

      // Run and target style share the same third slot (100–150 units); updateButtonVisibility
      // decides which, if either, is visible.
      this.runButton.layout(this.offset.x +
                               (int)((TargetView.TARGET_BUTTON_WIDTH +
                                      TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                      TargetView.TARGET_DRAWABLE_PADDING_RIGHT) * this.scaleFactor),
                            this.offset.y +
                               (int)(2 * TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor),
                            this.offset.x +
                               (int)(((TargetView.TARGET_BUTTON_WIDTH * 2.0f) +
                                      TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                      TargetView.TARGET_DRAWABLE_PADDING_RIGHT) * this.scaleFactor),
                            this.offset.y +
                               (int)(3 * TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor));

      this.targetStyleButton.layout(this.offset.x +
                               (int)((TargetView.TARGET_BUTTON_WIDTH +
                                      TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                      TargetView.TARGET_DRAWABLE_PADDING_RIGHT) * this.scaleFactor),
                            this.offset.y +
                               (int)(2 * TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor),
                            this.offset.x +
                               (int)(((TargetView.TARGET_BUTTON_WIDTH * 2.0f) +
                                      TargetView.TARGET_DRAWABLE_PADDING_LEFT + TargetView.TARGET_DRAWABLE_WIDTH +
                                      TargetView.TARGET_DRAWABLE_PADDING_RIGHT) * this.scaleFactor),
                            this.offset.y +
                               (int)(3 * TargetView.TARGET_BUTTON_HEIGHT * this.scaleFactor));

      // In design units this is x 2–208 and y 184–240 (150 + 2 + 25 + 5 + 2 = 184, plus 56). The
      // 2-unit inset on each side leaves room for half of the 4-unit stroke.
      this.liftUnitContainerRect.set(this.offset.x +
                                        (int)((((float)LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT)) * this.scaleFactor),
                                     this.offset.y +
                                        (int)((TargetView.TARGET_DISPLAY_GROUP_HEIGHT +
                                               TargetView.TARGET_DISPLAY_GROUP_PADDING_BOTTOM +
                                               HIT_PROFILE_NAME_CONTAINER_HEIGHT +
                                               HIT_PROFILE_NAME_CONTAINER_PADDING_BOTTOM +
                                               LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT) * this.scaleFactor),
                                     this.offset.x +
                                        (int)((TargetView.TARGET_DISPLAY_GROUP_WIDTH -
                                               LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT) * this.scaleFactor),
                                     this.offset.y +
                                        (int)((TargetView.TARGET_DISPLAY_GROUP_HEIGHT +
                                               TargetView.TARGET_DISPLAY_GROUP_PADDING_BOTTOM +
                                               HIT_PROFILE_NAME_CONTAINER_HEIGHT +
                                               HIT_PROFILE_NAME_CONTAINER_PADDING_BOTTOM +
                                               LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT +
                                               LIFT_UNIT_CONTAINER_RECT_HEIGHT) * this.scaleFactor));
      // The stroke width, the dash pattern (10 on, 5 off) and the corner radius of 3 all scale
      // with the grid, so the border looks the same at any size.
      this.liftUnitContainerPaint.setStrokeWidth(((float)LIFT_UNIT_CONTAINER_RECT_STROKE_WIDTH) * localScaleFactor);
      this.liftUnitContainerPaint.setPathEffect(new ComposePathEffect(new DashPathEffect(new float[]{10.0f*localScaleFactor, 5.0f*localScaleFactor}, 0.0f), new CornerPathEffect(3.0f*localScaleFactor)));

      // Only positioned when a lift unit view exists. It sits 3 units of padding inside the
      // container, at x 5–205 and y 187–237, giving exactly 200 by 50 units.
      if (this.liftUnitView != null) {
         this.liftUnitView.layout(this.offset.x +
                                     (int)((((float)LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT) + LIFT_UNIT_VIEW_PADDING) * this.scaleFactor),
                                  this.offset.y +
                                     (int)((TargetView.TARGET_DISPLAY_GROUP_HEIGHT +
                                            TargetView.TARGET_DISPLAY_GROUP_PADDING_BOTTOM +
                                            HIT_PROFILE_NAME_CONTAINER_HEIGHT +
                                            HIT_PROFILE_NAME_CONTAINER_PADDING_BOTTOM +
                                            LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT +
                                            LIFT_UNIT_VIEW_PADDING)* this.scaleFactor),
                                  this.offset.x +
                                     (int)((((float)TARGET_DISPLAY_GROUP_WIDTH) -
                                             LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT -
                                             LIFT_UNIT_VIEW_PADDING) * this.scaleFactor),
                                  this.offset.y +
                                     (int)((TargetView.TARGET_DISPLAY_GROUP_HEIGHT +
                                            TargetView.TARGET_DISPLAY_GROUP_PADDING_BOTTOM +
                                            HIT_PROFILE_NAME_CONTAINER_HEIGHT +
                                            HIT_PROFILE_NAME_CONTAINER_PADDING_BOTTOM +
                                            LIFT_UNIT_CONTAINER_RECT_STROKE_ADJUSTMENT +
                                            LIFT_UNIT_VIEW_PADDING +
                                            LIFT_UNIT_VIEW_HEIGHT) * this.scaleFactor));
      }

      // With the example above, origin = (0 + 105 * 2, 58 + 150 * 2) = (210, 358).
      this.origin.set(this.offset.x +
                         (int)(TargetView.TARGET_ORIGIN_X * this.scaleFactor),
                      this.offset.y +
                         (int)(TargetView.TARGET_ORIGIN_Y * this.scaleFactor));
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      // Child buttons get the touch first during dispatch; this handles only touches that reach
      // the view group itself.
      return this.gestureDetector.onTouchEvent(ev);
   }

   /**
    * Draws back to front: target drawable, dashed lift unit border, black name strip, then the
    * profile name on top. Child buttons are drawn afterwards by the ViewGroup.
    */
   @SuppressWarnings("null")
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      this.targetDrawable.draw(canvas);
      canvas.drawRect(this.liftUnitContainerRect, this.liftUnitContainerPaint);

      // Draw Name container.
      Paint rectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      rectFillPaint.setColor(0xFF000000);
      // The strip spans the full grid width and the 25 units just below the display group, y
      // 152–177.
      canvas.drawRect((float)this.offset.x,
                      this.offset.y +
                         (int)((TargetView.TARGET_DISPLAY_GROUP_HEIGHT +
                                TargetView.TARGET_DISPLAY_GROUP_PADDING_BOTTOM) *
                               this.scaleFactor),
                      this.offset.x +
                         (int)(TargetView.TARGET_DISPLAY_GROUP_WIDTH * this.scaleFactor),
                      this.offset.y +
                         (int)((TargetView.TARGET_DISPLAY_GROUP_HEIGHT +
                                TargetView.TARGET_DISPLAY_GROUP_PADDING_BOTTOM +
                                HIT_PROFILE_NAME_CONTAINER_HEIGHT) *
                               this.scaleFactor),
                      rectFillPaint);

      // Draw Name Text
      if (this.model != null) {
         TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG |
                                         Paint.SUBPIXEL_TEXT_FLAG |
                                         Paint.LINEAR_TEXT_FLAG);
         paint.setColor(0xFFFFFFFF);
         paint.setFakeBoldText(false);
         String profileTextName = this.model.getProfileName();

         // Rescales the text so the font's full height (bottom minus top) equals the strip height
         // in pixels. Example: default size 16 with a metric height of 19 and scale 2 gives 16 *
         // 50 / 19 ≈ 42.1.
         paint.setTextSize(paint.getTextSize() * (this.scaleFactor *
                                                               HIT_PROFILE_NAME_CONTAINER_HEIGHT) /
                           (paint.getFontMetrics().bottom - paint.getFontMetrics().top));

         float textWidth = paint.measureText(profileTextName);

         // Centered horizontally within the grid width. Font metric top is negative, so
         // subtracting it moves the baseline down until the tallest glyph top meets the strip's
         // top edge.
         canvas.drawText(profileTextName,
                         this.offset.x +
                            (int)(((TargetView.TARGET_DISPLAY_GROUP_WIDTH * this.scaleFactor) -
                                   textWidth) / 2.0f),
                         this.offset.y +
                            (int)((TargetView.TARGET_DISPLAY_GROUP_HEIGHT +
                                   TargetView.TARGET_DISPLAY_GROUP_PADDING_BOTTOM) *
                                  this.scaleFactor) -
                            paint.getFontMetrics().top,
                         paint);
      }
   }

   @Override
   protected boolean verifyDrawable(Drawable who) {
      // Lets the drawable attached in the constructor schedule redraws and animations on this
      // view.
      return super.verifyDrawable(who) || who == this.targetDrawable;
   }

   /**
    * The old model is unbound while this.model still refers to it, before the field is replaced.
    * When the view is detached, only the reference is stored, and onAttachedToWindow binds it
    * later. Passing the same model while attached unbinds it and then binds it again.
    */
   public void setModel(FieldTarget fieldTarget) {
      if (this.model != null && this.attachedToWindow) {
         unbindFromViewModel();
      }

      this.model = fieldTarget;

      if (fieldTarget != null && this.attachedToWindow) {
         bindToViewModel();
      }
   }

   /**
    * Repeats onLayout's scale and centering math for an arbitrary size, so callers can learn where
    * the origin will fall without laying out a view. For 420 x 600 it writes (210, 358) into
    * result.
    */
   public static void getOriginForSize(int width,
                                       int height,
                                       Point result) {
      float localScaleFactor = Math.min((float)width / TargetView.DEFAULT_WIDTH_DIP,
                                        (float)height / TargetView.DEFAULT_HEIGHT_DIP);

      int localOffsetX = (int)(((float)width - TargetView.DEFAULT_WIDTH_DIP * localScaleFactor) / 2.0f);
      int localOffsetY = (int)(((float)height - TargetView.DEFAULT_HEIGHT_DIP * localScaleFactor) / 2.0f);

      result.set(localOffsetX + (int)(TargetView.TARGET_ORIGIN_X * localScaleFactor),
                 localOffsetY + (int)(TargetView.TARGET_ORIGIN_Y * localScaleFactor));
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The flag is set before binding, so a setModel call made from an observer during the bind
      // already sees the view as attached.
      this.attachedToWindow = true;

      if (this.model != null) {
         bindToViewModel();
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Clears the flag so a later setModel only stores the model instead of binding it.
      this.attachedToWindow = false;

      if (this.model != null) {
         unbindFromViewModel();
      }
   }

   /**
    * The observer is added before the display is refreshed from the model, so a change that
    * happens while refreshing still reaches modelObserver.
    */
   private void bindToViewModel() {
      this.model.addObserver(this.modelObserver);

      updateBoundLiftUnit(false);
      updateTargetProfile();
      updateButtonVisibility();
      this.ordinalButtonDrawable.setTextValue(Integer.toString(this.model.getOrdinalPosition()));
   }

   /**
    * Passing true drops the lift unit binding and removes the LiftUnitView, even though the model
    * may still have a bound lift unit.
    */
   private void unbindFromViewModel() {
      this.model.removeObserver(this.modelObserver);

      updateBoundLiftUnit(true);
      updateTargetProfile();
      updateButtonVisibility();
   }

   private void updateSolenoidState() {
      // With no lift unit the drawable is shown in the UP state.
      if (this.liftUnitModel == null) {
         this.targetDrawable.setSolenoidState(SolenoidState.UP);
      } else {
         this.targetDrawable.setSolenoidState(this.liftUnitModel.getSolenoidState());
      }
   }

   private void updateButtonVisibility() {
      // The toggle button depends on isControllable. The run button is set INVISIBLE in both
      // branches.
      if (this.model != null && this.model.isControllable()) {
         this.toggleSolenoidButton.setVisibility(View.VISIBLE);
         this.runButton.setVisibility(View.INVISIBLE);
      } else {
         this.toggleSolenoidButton.setVisibility(View.INVISIBLE);
         this.runButton.setVisibility(View.INVISIBLE);
      }

      if (this.model != null && this.model.isEditable()) {
         this.nextTypeButton.setVisibility(View.VISIBLE);
         this.prevTypeButton.setVisibility(View.VISIBLE);
         this.settingsButton.setVisibility(View.VISIBLE);
         this.targetStyleButton.setVisibility(View.VISIBLE);

         // When the model is editable, the ordinal button follows the inverse of the local-control
         // setting. The other three editing buttons follow isEditable alone.
         if (this.controllerManager.getAppProperties().getLocalControl()) {
            this.ordinalButton.setVisibility(View.INVISIBLE);
         } else {
            this.ordinalButton.setVisibility(View.VISIBLE);
         }
      } else {
         this.nextTypeButton.setVisibility(View.INVISIBLE);
         this.prevTypeButton.setVisibility(View.INVISIBLE);
         this.settingsButton.setVisibility(View.INVISIBLE);
         this.targetStyleButton.setVisibility(View.INVISIBLE);
         this.ordinalButton.setVisibility(View.INVISIBLE);
      }
   }


   /**
    * Always detaches the observer from the current lift unit first, then re-reads the bound unit
    * unless detaching. Reselecting the same unit therefore re-registers the observer instead of
    * adding it twice. After that it refreshes the drawable state that depends on the lift unit and
    * adds or removes the LiftUnitView to match.
    */
   private void updateBoundLiftUnit(boolean detaching) {
      if (this.liftUnitModel != null) {
         this.liftUnitModel.removeObserver(this.liftUnitViewModelObserver);
      }

      this.liftUnitModel = null;

      if (this.model != null && !detaching) {
         this.liftUnitModel = this.model.getBoundLiftUnit();
      }

      if (this.liftUnitModel != null) {
         this.liftUnitModel.addObserver(this.liftUnitViewModelObserver);
      }

      updateSolenoidState();
      updateShortedZones();
      updateZoneStatesAndHitCounts();
      updateExternalTriggerState();

      // Losing the lift unit removes the child view and tells observers. The early return skips
      // the branch below, which would need a non-null view.
      if (this.liftUnitModel == null && this.liftUnitView != null) {
         this.removeView(this.liftUnitView);
         this.liftUnitView = null;
         this.observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
               observer.onLiftUnitViewChanged(TargetView.this);
            }
         });

         return;
      } else if (this.liftUnitModel != null) {
         // The child view is created only once and reused when a different lift unit is bound;
         // observers hear only of creation and removal, not of a change of unit.
         if (this.liftUnitView == null) {
            this.liftUnitView = new LiftUnitView(getContext());

            this.addView(this.liftUnitView);
            // onLayout positions liftUnitView only when it exists, so a new layout pass is needed
            // to place the freshly added child.
            this.requestLayout();
            this.observerChannel.publish(new Action1<Observer>() {
               @Override
               public void call(Observer observer) {
                  observer.onLiftUnitViewChanged(TargetView.this);
               }
            });
         }

         this.liftUnitView.setModel(this.liftUnitModel);
      }
   }

   /**
    * With no model, counts are hidden, every zone is NEUTRAL and every count is zero. With a
    * model, zone states are always copied, but counts only when the model reports them available.
    */
   private void updateZoneStatesAndHitCounts() {
      if (this.model == null) {
         this.targetDrawable.setDisplayHitCounts(false);

         for (TargetZone zone : TargetZone.values()) {
            this.targetDrawable.setZoneState(zone, TargetSimulationZoneState.NEUTRAL);
            this.targetDrawable.updateHitCount(zone, 0);
         }
      } else {
         this.targetDrawable.setDisplayHitCounts(this.model.areHitCountsAvailable());

         for (TargetZone zone : TargetZone.values()) {
            this.targetDrawable.setZoneState(zone, this.model.getTargetSimulationZoneState(zone));

            if (this.model.areHitCountsAvailable()) {
               this.targetDrawable.updateHitCount(zone, this.model.getHitCount(zone));
            }
         }
      }
   }

   private void updateExternalTriggerState() {
      // With no lift unit the trigger is shown as DISCONNECTED.
      if (this.liftUnitModel == null) {
         this.targetDrawable.setExternalTriggerState(ExternalTriggerState.DISCONNECTED);
      } else {
         this.targetDrawable.setExternalTriggerState(this.liftUnitModel.getExternalTriggerState());
      }
   }

   private void updateTargetProfile() {
      if (this.model == null) {
         // A blank drawable type is shown when no model is set.
         this.targetDrawable.setBlankType();
      } else {
         this.targetDrawable.setTargetStyleType(this.model.getType());
      }
   }

   private void updateShortedZones() {
      // Every zone is marked unshorted while no lift unit is bound.
      for (TargetZone zone : TargetZone.values()) {
         this.targetDrawable.setZoneShort(zone,
                                          this.liftUnitModel != null &&
                                          this.liftUnitModel.isZoneShorted(zone));
      }
   }

   @Override
   public void addObserver(Observer observer) {
      this.observerChannel.addObserver(observer);
   }

   @Override
   public boolean removeObserver(Observer observer) {
      return this.observerChannel.removeObserver(observer);
   }

   /**
    * Asks the model to delete itself. Returns false and does nothing when no model is set.
    */
   public boolean handleDropOutOfBounds() {
      if (this.getModel() != null) {
         this.getModel().requestDeletion();
         return true;
      } else {
         return false;
      }
   }

   /**
    * True only when there is a model, the dropped view has a lift unit, and the model accepts that
    * unit. The view updates later through onBoundLiftUnitChanged rather than here.
    */
   public boolean handleLiftUnitDrop(LiftUnitView liftUnitView) {
      if (this.model != null && liftUnitView.getModel() != null &&
          this.model.swapInBoundLiftUnit(liftUnitView.getModel())) {
         return true;
      }

      return false;
   }

   /**
    * Swapping in null unbinds the lift unit. The result is false when there is no model or the
    * model rejects the swap.
    */
   public boolean removeBoundLiftUnit() {
      if (this.model == null) {
         return false;
      } else if (!this.model.swapInBoundLiftUnit(null)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Bounds are half-open: the left and top edges count as inside, the right and bottom edges do
    * not. With no model the result is always false.
    */
   private boolean isTouchOnTargetDrawable(float x, float y) {
      if (this.model != null && this.targetDrawable != null) {
         Rect boundsRect = this.targetDrawable.getBounds();

         if (x >= (float)boundsRect.left && x < (float)boundsRect.right &&
             y >= (float)boundsRect.top && y < (float)boundsRect.bottom) {
            return true;
         }
      }

      return false;
   }

   public LiftUnitView getLiftUnitView() {
      return this.liftUnitView;
   }

   public FieldTarget getModel() {
      return this.model;
   }

   /**
    * Returns the same Point that onLayout updates in place, so callers see later layouts without
    * calling again, and writing to it changes this view's stored origin.
    */
   public Point getOrigin() {
      return this.origin;
   }
}
