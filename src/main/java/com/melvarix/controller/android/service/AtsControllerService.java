package com.melvarix.controller.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.MainActivity;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.core.DaggerService;

import javax.inject.Inject;

/**
 * Keeps a high-performance Wi-Fi lock while the controller is online, and stops itself once it
 * goes offline.
 */
public class AtsControllerService extends DaggerService {
    /**
     * Action sent by the notification's close button and handled by notificationReceiver.
     */
    public static final String TURN_OFF = "com.melvarix.turnOff";
    public static final String EXTRA_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    private static final int SERVICE_FOREGROUND_ID = 1;

    @Inject
    ControllerManager controllerManager;

    private final AtsControllerBinder binder = new AtsControllerBinder();
    private WifiManager.WifiLock wifiLock;

    /**
     * The isHeld checks keep the lock at a single acquisition. A reference-counted WifiLock
     * released more times than acquired throws.
     */
    private final ControllerManager.Observer controllerManagerObserver
            = new ControllerManager.BaseObserver() {
        @Override
        public void onOnlineChanged(ControllerManager controllerManager) {
            if (controllerManager.isOnline() && !wifiLock.isHeld()) {
                wifiLock.acquire();
            } else if (!controllerManager.isOnline() && wifiLock.isHeld()) {
                wifiLock.release();
                stopSelf();
            }
        }
    };

    /**
     * Close button: puts the controller offline, then unregisters itself. It is registered again
     * on the next foreground start.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            controllerManager.setOnline(false);
            unregisterReceiver(notificationReceiver);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Offline at start: stop without ever entering foreground.
        if (!controllerManager.isOnline()) {
            stopSelf();
        } else if (intent.getBooleanExtra(EXTRA_FOREGROUND_SERVICE, false)) {
            // FLAG_IMMUTABLE is required for PendingIntents on recent releases. Request code 0 is
            // shared by both PendingIntents, which differ by type.
            PendingIntent launchMainActivity = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_IMMUTABLE
            );
            PendingIntent turnOffReceiver = PendingIntent.getBroadcast(
                    this, 0, new Intent(TURN_OFF), PendingIntent.FLAG_IMMUTABLE
            );

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.small_notification);
            remoteViews.setTextViewText(
                    R.id.notification_title, getApplicationContext().getResources().getString(R.string.notification_ats_communication)
            );
            remoteViews.setImageViewResource(R.id.close_icon, R.drawable.ic_close_x);
            remoteViews.setOnClickPendingIntent(R.id.close_icon, turnOffReceiver);
            IntentFilter intentFilter = new IntentFilter(TURN_OFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, intentFilter);
            }

            // Channels exist only from O. Creating an existing channel again does not change it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "ats_01", "Default", NotificationManager.IMPORTANCE_DEFAULT
                );

                //noinspection deprecation
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), "miscellaneous")
                        .setSmallIcon(R.drawable.ats_notification_icon)
                        .setColor(
                                Color.rgb(0, 100, 227)
                        )
                        .setContentTitle(
                                getApplicationContext().getResources().getString(R.string.notification_ats_communication)
                        )
                        .setContentIntent(launchMainActivity)
                        .setCustomContentView(remoteViews)
                        .setChannelId("ats_01");
                Notification notification = builder.build();

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                // Posted under the same id that startForeground uses, so both refer to one
                // notification.
                notificationManager.notify(SERVICE_FOREGROUND_ID, notification);

                startForeground(SERVICE_FOREGROUND_ID, notification);
            } else {
                // Below O there are no channels. setContent supplies the custom view and
                // setPriority sets the importance.
                startForeground(
                        SERVICE_FOREGROUND_ID,
                        new NotificationCompat
                                .Builder(getApplicationContext(), "miscellaneous")
                                .setSmallIcon(R.drawable.ats_notification_icon)
                                .setColor(
                                        Color.rgb(0, 100, 227)
                                )
                                .setContentTitle(
                                        getApplicationContext().getResources()
                                                .getString(R.string.notification_ats_communication)
                                )
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(launchMainActivity)
                                .setContent(remoteViews)
                                .build()
                );
            }
        } else {
            // Online but started without the extra: leaves foreground and removes the
            // notification, but the service keeps running.
            stopForeground(true);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched from the application context so the WifiManager does not hold on to this
        // service.
        WifiManager wifiManager =
                 (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MelvaRix");

        // The observer is added before the initial check, so online changes from here on are seen.
        // The check covers a controller that is already online.
        controllerManager.addObserver(controllerManagerObserver);

        if (controllerManager.isOnline() && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        controllerManager.removeObserver(controllerManagerObserver);
        try {
            unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered, or already unregistered by the close button.
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class AtsControllerBinder extends Binder {
        public AtsControllerService getService() {
            return AtsControllerService.this;
        }
    }
}
