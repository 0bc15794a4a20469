/*
 * Shows a full-screen black activity that disables the keyguard, holds a screen wake lock, keeps
 * the window on and sets its brightness to zero. It closes when the user interacts with it, when
 * the system bars come back, or when the injected screen receiver reports the screen going off.
 * onCreate takes the keyguard lock and wake lock and registers the observer. onDestroy undoes all
 * three, so each acquire there must keep a matching release.
 */
package com.melvarix.controller.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melvarix.controller.android.receivers.AtsScreenReceiver;

import javax.inject.Inject;

public class BlackViewActivity extends DaggerActivity {

    @Inject
    AtsScreenReceiver screenReceiver;


    /**
     * Both locks are created in onCreate and undone in onDestroy, and both stay null if onCreate
     * never reaches them.
     */
    private KeyguardManager.KeyguardLock lock;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_black_view);

        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is taken on every create and re-enabled in onDestroy.
        lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
        lock.disableKeyguard();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time rather than only keeping it
        // from sleeping.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "melvarix:wakeupscreen_wake_lock");
        // The isHeld check stops a second acquire of the same lock.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        getActionBar();
        getActionBar().hide();
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                // Finishes only when neither flag is still set, which is the state the system
                // leaves after the user reveals the bars.
                if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
                    finish();
                }
            }
        });

        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final WindowManager.LayoutParams params = window.getAttributes();
        // 0.0f asks for the lowest window brightness while this activity is in front;
        // buttonBrightness does the same for button backlights.
        params.screenBrightness = 0.0f;
        params.buttonBrightness = 0.0f;
        window.setAttributes(params);

        // Registered here and removed in onDestroy; without the removal the receiver would keep a
        // reference to the finished activity.
        screenReceiver.addObserver(screenReceiverObserver);
    }

    /**
     * The field initializer runs before onCreate, so the observer already exists when it is
     * registered.
     */
    private final AtsScreenReceiver.Observer screenReceiverObserver = new AtsScreenReceiver.BaseObserver() {

        @Override
        public void onScreenOn(final AtsScreenReceiver observed) {
            // ignore screen on events
        }

        @Override
        public void onScreenOff(final AtsScreenReceiver observed) {
            // The screen turning off ends the black view.
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key press dismisses the black view.
        finish();
    }

    @Override
    public void onDestroy() {
        // Releasing a wake lock that is not held throws, so release happens only while it is held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (lock != null) {
            lock.reenableKeyguard();
        }
        // Removed before super.onDestroy so no screen events reach the activity after this point.
        screenReceiver.removeObserver(screenReceiverObserver);
        super.onDestroy();
    }
}
