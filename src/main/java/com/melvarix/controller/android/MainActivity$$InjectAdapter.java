/*
 * Lets the injection linker create and fill a MainActivity. attach looks up one binding for each
 * injected field, plus a members binding for DaggerActivity. getDependencies reports all seven as
 * members-injection dependencies. injectMembers copies each binding's value into the activity's
 * package-visible fields and then hands the same object to the superclass binding. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.melvarix.controller.android;

import android.content.Context;

import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.android.receivers.AtsScreenReceiver;
import com.melvarix.controller.model.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * InjectAdapter for {@link com.melvarix.controller.android.MainActivity}.
 */
public final class MainActivity$$InjectAdapter extends Binding<MainActivity> implements Provider<MainActivity>, MembersInjector<MainActivity> {
  private Binding<Context> appContext;
  private Binding<ControllerManager> controllerManager;
  private Binding<AtsScreenReceiver> screenReceiver;
  private Binding<Dispatcher> mainDispatcher;
  private Binding<Timer> timer;
  private Binding<AppManager> appManager;
  /**
   * Requested under a "members/" key, so it injects the superclass fields of an existing instance
   * rather than building one.
   */
  private Binding<DaggerActivity> supertype;

  public MainActivity$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key; false marks
    // the binding as not a singleton, so each get call builds a new activity.
    super("com.melvarix.controller.android.MainActivity", "members/com.melvarix.controller.android.MainActivity", false, MainActivity.class);
  }

  /**
   * Attach to parameter Bindings that need to be fetched.
   */
  @Override
  public void attach(Linker linker) {
    // The key includes the qualifier annotation, so only a Context bound under
    // AndroidApplicationContext matches it; mainDispatcher below needs the MainDispatcher
    // qualifier in the same way.
    appContext = (Binding<Context>)linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", MainActivity.class, getClass().getClassLoader());
    controllerManager = (Binding<ControllerManager>)linker.requestBinding("com.melvarix.controller.ControllerManager", MainActivity.class, getClass().getClassLoader());
    screenReceiver = (Binding<AtsScreenReceiver>)linker.requestBinding("com.melvarix.controller.android.receivers.AtsScreenReceiver", MainActivity.class, getClass().getClassLoader());
    mainDispatcher = (Binding<Dispatcher>)linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", MainActivity.class, getClass().getClassLoader());
    timer = (Binding<Timer>)linker.requestBinding("com.melvarix.common.concurrent.Timer", MainActivity.class, getClass().getClassLoader());
    appManager = (Binding<AppManager>)linker.requestBinding("com.melvarix.controller.model.AppManager", MainActivity.class, getClass().getClassLoader());
    supertype = (Binding<DaggerActivity>)linker.requestBinding("members/com.melvarix.controller.android.DaggerActivity", MainActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Add non-provider bindings and supertype injections to the set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members set and none into getBindings, because get only calls the
    // no-argument constructor and every dependency is used for field injection.
    injectMembersBindings.add(appContext);
    injectMembersBindings.add(controllerManager);
    injectMembersBindings.add(screenReceiver);
    injectMembersBindings.add(mainDispatcher);
    injectMembersBindings.add(timer);
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Return the fully provisioned instance satisfying the contract for
   * <code>Provider&lt;MainActivity&gt;</code>.
   */
  @Override
  public MainActivity get() {
    final MainActivity result = new MainActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for <code>MembersInjector&lt;MainActivity&gt;</code>.
   */
  @Override
  public void injectMembers(MainActivity object) {
    // Each value is read from its binding at injection time; this class's fields are set first and
    // the superclass fields last.
    object.appContext = appContext.get();
    object.controllerManager = controllerManager.get();
    object.screenReceiver = screenReceiver.get();
    object.mainDispatcher = mainDispatcher.get();
    object.timer = timer.get();
    object.appManager = appManager.get();
    supertype.injectMembers(object);
  }

}
