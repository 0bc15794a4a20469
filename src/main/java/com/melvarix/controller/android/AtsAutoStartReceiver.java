/*
 * Starts the controller's main activity after the device boots, but only when the stored AutoStart
 * property is true. On a boot broadcast it fetches the ControllerManager from the application's
 * graph and reads the property through the workspace repository. Only the success callback
 * launches MainActivity, and it does so in online mode.
 */
package com.melvarix.controller.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvarix.common.util.Action1;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.repository.PropertyRecord;

import java.util.Map;

public class AtsAutoStartReceiver extends BroadcastReceiver {

    private ControllerManager controllerManager;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The system, not Dagger, creates receivers, so the ControllerManager is taken from the
        // application's graph; here rather than in a constructor, which Robolectric runs before
        // Application.onCreate has built the graph.
        controllerManager = AtsControllerApplication.getInstance().getObjectGraph().get(ControllerManager.class);
        // Any broadcast with another action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            controllerManager.getWorkspace()
                    .getRepository()
                    .getProperties("AutoStart")
                    .thenOnSuccess(new Action1<Map<String, PropertyRecord>>() {
                        @Override public void call(Map<String, PropertyRecord> stringPropertyRecordMap) {
                            PropertyRecord autoStartRecord = stringPropertyRecordMap.get("AutoStart");
                            // A missing record, or any value other than "true" compared ignoring
                            // case, leaves the app closed.
                            if (autoStartRecord != null && Boolean.parseBoolean(autoStartRecord.getValue())) {
                                Intent newIntent = new Intent(context, MainActivity.class);
                                // A receiver's context is not an activity, so the new activity
                                // needs its own task.
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Tells MainActivity to start in online mode.
                                newIntent.putExtra(MainActivity.START_ONLINE_EXTRA, true);
                                context.startActivity(newIntent);
                            }
                        }
                    });
        }
    }


}
