/*
 * Turns the system's screen-on and screen-off broadcasts into callbacks on registered observers.
 * Construction stores the ControllerManager, creates a fresh observer channel from the factory,
 * and registers the receiver with the context for both actions, so it starts receiving as soon as
 * the graph builds it. onReceive publishes each event to the channel. On screen off it can also
 * start BlackViewActivity, but only when both the app property and the MainActivity flag allow it.
 * addObserver and removeObserver pass straight through to the channel.
 */
package com.melvarix.controller.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.BlackViewActivity;
import com.melvarix.controller.android.MainActivity;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This {@link BroadcastReceiver receiver} reacts to
 * <ul>
 *   <li>SCREEN_ON</li>
 *   <li>SCREEN_OFF</li>
 * </ul>
 * action intents.
 */
@Singleton
public class AtsScreenReceiver extends BroadcastReceiver implements
        ObserverChannel<AtsScreenReceiver.Observer> {

  /**
   * An {@link Observer} with empty default implementations.
   */
  public static abstract class BaseObserver implements Observer {

    @Override
    public void onScreenOn(AtsScreenReceiver atsScreenReceiver) { }

    @Override
    public void onScreenOff(AtsScreenReceiver atsScreenReceiver) { }

  }

  /**
   * A simple interface to receive screen on/off events.
   */
  public interface Observer {

    void onScreenOn(AtsScreenReceiver atsScreenReceiver);

    void onScreenOff(AtsScreenReceiver atsScreenReceiver);

  }

  private final ControllerManager controllerManager;
  private final PublishableObserverChannel<Observer> observerChannel;

  @Inject
  AtsScreenReceiver(Context context,
                    ControllerManager controllerManager,
                    PublishableObserverChannelFactory observerChannelFactory) {
    // The fields are set before registerReceiver below, so onReceive finds them in place once the
    // receiver is live.
    this.controllerManager = controllerManager;

    observerChannel = observerChannelFactory.create();

    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

    // On API 33 and later the receiver is registered as not exported.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
      context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
      context.registerReceiver(this, intentFilter);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Broadcasts with any other action are ignored.
    if (ObjectUtils.equal(
      intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
      observerChannel.publish(new Action1<Observer>() {
        @Override
        public void call(Observer observer) {
          observer.onScreenOff(AtsScreenReceiver.this);
        }
      });
      // Observers hear about screen off before the black-screen activity is started, and the
      // activity opens only if both conditions hold.
      if (
        controllerManager.getAppProperties().isBlackScreenEnabled() &&
        MainActivity.MOROCCO_5_BLACK_SCREEN_IMPLEMENTATION
        ) {

        Intent i = new Intent(context, BlackViewActivity.class);
        // NEW_TASK is needed because the receiver's context is not an Activity. SINGLE_TOP reuses
        // the activity when it is already at the top instead of stacking another copy.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
      }

    } else if (ObjectUtils.equal(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
      observerChannel.publish(new Action1<Observer>() {
        @Override
        public void call(Observer observer) {
          observer.onScreenOn(AtsScreenReceiver.this);
        }
      });
    }
  }


  @Override
  public void addObserver(Observer observer) {
    observerChannel.addObserver(observer);
  }


  @Override
  public boolean removeObserver(Observer observer) {
    // Returns whatever the channel reports for the removal.
    return observerChannel.removeObserver(observer);
  }

}
