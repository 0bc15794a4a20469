package com.melvarix.controller.android.service;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melvarix.controller.android.LegacyBlackViewActivity;
import com.melvarix.controller.android.MainActivity;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.core.DaggerService;

/**
 * Runs while the black screen is in use. Each time the screen turns off it brings MainActivity
 * forward and then opens LegacyBlackViewActivity over it.
 */
public class AtsBlackScreenService extends DaggerService {
    private static final int SERVICE_FOREGROUND_ID = 2;

    private final AtsControllerBinder binder = new AtsControllerBinder();

    private BroadcastReceiver screenOffReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered only below O. On O and later this service is not made foreground
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForeground(
                    SERVICE_FOREGROUND_ID,
                    new NotificationCompat.Builder(getApplicationContext(), "miscellaneous")
                            .setSmallIcon(R.drawable.ats_notification_icon)
                            .setColor(
                                    Color.rgb(0, 100, 227)
                            )
                            .setContentTitle(
                                    getApplicationContext().getResources().getString(R.string.app_name) +
                                    " " +
                                    getApplicationContext().getResources().getString(R.string.black_screen)
                            )
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .build()
            );
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created and registered in onCreate, so there is one receiver per service instance
        // however often onStartCommand runs.
        this.screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Wake the screen and dismiss the keyguard on older releases
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
                    keyguardLock.disableKeyguard();

                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "melvarix:wakeupscreen_wake_lock"
                    );
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. Releasing straight
                    // away stops the lock from keeping the screen on.
                    wakeLock.acquire();
                    wakeLock.release();
                }

                // Order matters: the black view is started last so it ends up on top of
                // MainActivity. NEW_TASK is needed because this starts an activity from a service
                // context.
                Intent broadcastIntent = new Intent(AtsBlackScreenService.this, MainActivity.class);
                broadcastIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                startActivity(broadcastIntent);

                Intent intentBlack = new Intent(AtsBlackScreenService.this, LegacyBlackViewActivity.class);
                intentBlack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentBlack);
            }
        };

        // 33 is the first level that accepts RECEIVER_NOT_EXPORTED. SCREEN_OFF reaches only
        // receivers registered at runtime, so a manifest receiver cannot replace this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF),
                    RECEIVER_NOT_EXPORTED);
        } else {
            //noinspection UnspecifiedRegisterReceiverFlag
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Throws IllegalArgumentException if the receiver is not registered. It is logged so
            // that super.onDestroy still runs.
            unregisterReceiver(screenOffReceiver);
        } catch (Exception e) {
            // receiver may already be unregistered
            Log.e(
                    AtsBlackScreenService.class.getSimpleName(),
                    "Failed to unregister ACTION_SCREEN_OFF receiver",
                    e
            );
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Hands the service object itself to clients bound in the same process.
     */
    public class AtsControllerBinder extends Binder {
        public AtsBlackScreenService getService() {
            return AtsBlackScreenService.this;
        }
    }
}
