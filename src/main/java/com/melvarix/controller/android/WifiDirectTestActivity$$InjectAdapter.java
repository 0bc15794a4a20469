/*
 * Dagger binding that builds WifiDirectTestActivity and fills its injected fields. attach resolves
 * each dependency by key through the Linker, and getDependencies reports them all as
 * members-injection dependencies. injectMembers copies each resolved instance into the activity's
 * package-visible fields, then lets the DaggerActivity binding fill the superclass. attach has to
 * run before get or injectMembers, because the binding fields stay null until then.
 */
package com.melvarix.controller.android;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.controller.android.service.AndroidRelayLocator;
import com.melvarix.controller.android.service.AndroidWiFiUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.
 */
public final class WifiDirectTestActivity$$InjectAdapter extends Binding<WifiDirectTestActivity> implements Provider<WifiDirectTestActivity>, MembersInjector<WifiDirectTestActivity> {
  private Binding<ThreadPool> threadPool;
  private Binding<Timer> timer;
  private Binding<Dispatcher> dispatcher;
  private Binding<AndroidWiFiUtils> androidWiFiUtils;
  private Binding<AndroidRelayLocator> relayLocator;
  private Binding<DaggerActivity> supertype;

  public WifiDirectTestActivity$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call builds a new
    // activity.
    super("com.melvarix.controller.android.WifiDirectTestActivity", "members/com.melvarix.controller.android.WifiDirectTestActivity", false, WifiDirectTestActivity.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    threadPool = (Binding<ThreadPool>) linker.requestBinding("com.melvarix.common.concurrent.ThreadPool", WifiDirectTestActivity.class, getClass().getClassLoader());
    timer = (Binding<Timer>) linker.requestBinding("com.melvarix.common.concurrent.Timer", WifiDirectTestActivity.class, getClass().getClassLoader());
    // The key carries the MainDispatcher qualifier, so it resolves the dispatcher bound under that
    // qualifier and not an unqualified Dispatcher.
    dispatcher = (Binding<Dispatcher>) linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", WifiDirectTestActivity.class, getClass().getClassLoader());
    androidWiFiUtils = (Binding<AndroidWiFiUtils>) linker.requestBinding("com.melvarix.controller.android.service.AndroidWiFiUtils", WifiDirectTestActivity.class, getClass().getClassLoader());
    relayLocator = (Binding<AndroidRelayLocator>) linker.requestBinding("com.melvarix.controller.android.service.AndroidRelayLocator", WifiDirectTestActivity.class, getClass().getClassLoader());
    // Requests the members-only binding of DaggerActivity, so the superclass's own injected fields
    // are filled as well.
    supertype = (Binding<DaggerActivity>) linker.requestBinding("members/com.melvarix.controller.android.DaggerActivity", WifiDirectTestActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is listed as a members-injection one, because the activity is built with a
    // no-argument constructor. Nothing goes into getBindings.
    injectMembersBindings.add(threadPool);
    injectMembersBindings.add(timer);
    injectMembersBindings.add(dispatcher);
    injectMembersBindings.add(androidWiFiUtils);
    injectMembersBindings.add(relayLocator);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to provide instances.
   */
  @Override
  public WifiDirectTestActivity get() {
    // The fields are still null while the constructor runs and are set only by the following
    // injectMembers call.
    WifiDirectTestActivity result = new WifiDirectTestActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject members on instances that need them.
   */
  @Override
  public void injectMembers(WifiDirectTestActivity object) {
    object.threadPool = threadPool.get();
    object.timer = timer.get();
    object.dispatcher = dispatcher.get();
    object.androidWiFiUtils = androidWiFiUtils.get();
    object.relayLocator = relayLocator.get();
    // The superclass members are injected last, after this class's fields.
    supertype.injectMembers(object);
  }

}
