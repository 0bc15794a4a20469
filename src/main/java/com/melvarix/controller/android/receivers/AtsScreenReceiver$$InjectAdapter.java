/*
 * Lets the object graph build the AtsScreenReceiver. attach resolves its three constructor
 * dependencies, getDependencies reports them so the graph can be checked, and get passes their
 * values to the constructor. The constructor registers the receiver with the Android context, and
 * the singleton flag passed to super keeps the graph to one receiver instance.
 */
package com.melvarix.controller.android.receivers;

import android.content.Context;

import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.ControllerManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AtsScreenReceiver}.
 */
public final class AtsScreenReceiver$$InjectAdapter extends Binding<AtsScreenReceiver>
        implements Provider<AtsScreenReceiver> {

  private Binding<Context> context;
  private Binding<ControllerManager> controllerManager;
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;

  public AtsScreenReceiver$$InjectAdapter() {
    super("com.melvarix.controller.android.receivers.AtsScreenReceiver", "members/com.melvarix.controller.android.receivers.AtsScreenReceiver", true, com.melvarix.controller.android.receivers.AtsScreenReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key carries the AndroidApplicationContext qualifier, so the receiver gets the Context
    // bound under that annotation rather than an unqualified one.
    context = (Binding<Context>)
            linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context",
            com.melvarix.controller.android.receivers.AtsScreenReceiver.class,
            getClass().getClassLoader());
    controllerManager = (Binding<ControllerManager>)
            linker.requestBinding("com.melvarix.controller.ControllerManager",
            com.melvarix.controller.android.receivers.AtsScreenReceiver.class,
            getClass().getClassLoader());
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>)
            linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory",
                    com.melvarix.controller.android.receivers.AtsScreenReceiver.class,
            getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(controllerManager);
    getBindings.add(observerChannelFactory);
  }

  @Override
  public com.melvarix.controller.android.receivers.AtsScreenReceiver get() {
    // Requires attach to have run first, since all three binding fields are null before then.
    return new AtsScreenReceiver(context.get(), controllerManager.get(), observerChannelFactory.get());
  }

}
