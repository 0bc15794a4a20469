/*
 * Static pass-throughs that let the two services and the main activity reach Android calls tied to
 * newer API levels. Each method forwards its arguments unchanged and returns whatever the platform
 * call returns.
 */
package com.melvarix.common.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.melvarix.controller.android.MainActivity;
import com.melvarix.controller.android.service.AtsBlackScreenService;
import com.melvarix.controller.android.service.AtsControllerService;

/**
 * Wrappers around Android API calls that depend on the API level.
 */
public final class ApiModelHelper {
  /**
   * The registerReceiver overload taking flags exists only from API 26.
   */
  public static Intent registerReceiver(AtsBlackScreenService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return service.registerReceiver(receiver, filter, flags);
  }

  public static Intent registerReceiver(AtsControllerService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return service.registerReceiver(receiver, filter, flags);
  }

  public static void startLockTask(MainActivity activity) {
    activity.startLockTask();
  }

  public static void finishAndRemoveTask(MainActivity activity) {
    activity.finishAndRemoveTask();
  }
}
