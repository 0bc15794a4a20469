/*
 * Builds AndroidWiFiUtils through Dagger constructor injection. attach asks the linker for the
 * five constructor dependencies by key, and getDependencies reports them so the graph links them
 * before this binding is used. get then calls the constructor with each resolved instance. attach
 * must run before get, because the binding fields stay null until it does.
 */
package com.melvarix.controller.android.service;

import android.content.Context;

import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AndroidWiFiUtils$$InjectAdapter extends Binding<AndroidWiFiUtils> implements Provider<AndroidWiFiUtils>
{
  private Binding<CoreLogger> coreLogger;
  private Binding<Context> appContext;
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  private Binding<Dispatcher> dispatcher;
  private Binding<Timer> timer;

  public AndroidWiFiUtils$$InjectAdapter()
  {
    // The arguments are the provide key, the members-injection key, a flag marking the binding as
    // a singleton (matching the class's @Singleton), and the class that requires it.
    super("com.melvarix.controller.android.service.AndroidWiFiUtils", "members/com.melvarix.controller.android.service.AndroidWiFiUtils", true, AndroidWiFiUtils.class);
  }

  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    coreLogger = (Binding<CoreLogger>)linker.requestBinding("com.melvarix.common.logging.CoreLogger", AndroidWiFiUtils.class, getClass().getClassLoader());
    // Qualified keys take the form @Qualifier()/type. This one asks for the Context bound under
    // AndroidApplicationContext rather than any plain Context, and the dispatcher request below
    // does the same with MainDispatcher.
    appContext = (Binding<Context>)linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", AndroidWiFiUtils.class, getClass().getClassLoader());
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>)linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", AndroidWiFiUtils.class, getClass().getClassLoader());
    dispatcher = (Binding<Dispatcher>)linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", AndroidWiFiUtils.class, getClass().getClassLoader());
    timer = (Binding<Timer>)linker.requestBinding("com.melvarix.common.concurrent.Timer", AndroidWiFiUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(coreLogger);
    getBindings.add(appContext);
    getBindings.add(observerChannelFactory);
    getBindings.add(dispatcher);
    getBindings.add(timer);
  }

  @Override
  public AndroidWiFiUtils get()
  {
    // The argument order must match the AndroidWiFiUtils constructor: logger, context, channel
    // factory, dispatcher, timer.
    return new AndroidWiFiUtils(coreLogger.get(), appContext.get(), observerChannelFactory.get(), dispatcher.get(), timer.get());
  }

}
