/*
 * Supplies the dependency-injection graph with LiftUnitAdminSession.Factory instances. attach
 * resolves one binding per Factory constructor argument through the Linker, getDependencies
 * reports those same four bindings so the graph can link and check them, and get builds a Factory
 * from their current values. attach has to run before get, because the binding fields stay null
 * until then.
 */
package com.melvarix.controller;

import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.model.LiftUnitSoftwareUpdater;
import com.melvarix.controller.net.ControllerClient;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LiftUnitAdminSession$Factory$$InjectAdapter extends Binding<LiftUnitAdminSession.Factory>
    implements Provider<LiftUnitAdminSession.Factory>
{
  private Binding<LiftUnitSoftwareUpdater> softwareUpdater;
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  private Binding<Provider<ControllerClient>> controllerClientProvider;
  private Binding<CoreLogger> coreLogger;

  public LiftUnitAdminSession$Factory$$InjectAdapter()
  {
    // The provide key and members key name the Factory type, and true marks the binding as a
    // singleton, matching the @Singleton on Factory.
    super("com.melvarix.controller.LiftUnitAdminSession$Factory", "members/com.melvarix.controller.LiftUnitAdminSession$Factory", true, LiftUnitAdminSession.Factory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker)
  {
    // Each key string must match the key the providing binding was registered under. Factory.class
    // is passed as the type requiring it, and this adapter's class loader is used to look the
    // binding up.
    softwareUpdater = (Binding<LiftUnitSoftwareUpdater>) linker.requestBinding("com.melvarix.controller.model.LiftUnitSoftwareUpdater", LiftUnitAdminSession.Factory.class, getClass().getClassLoader());
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", LiftUnitAdminSession.Factory.class, getClass().getClassLoader());
    // Requests a Provider rather than a ControllerClient, so Factory can obtain a new client for
    // each session it creates.
    controllerClientProvider = (Binding<Provider<ControllerClient>>) linker.requestBinding("javax.inject.Provider<com.melvarix.controller.net.ControllerClient>", LiftUnitAdminSession.Factory.class, getClass().getClassLoader());
    coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", LiftUnitAdminSession.Factory.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All four bindings go into getBindings because Factory receives them through its constructor.
    // Nothing goes into injectMembersBindings, since no fields are injected.
    getBindings.add(softwareUpdater);
    getBindings.add(observerChannelFactory);
    getBindings.add(controllerClientProvider);
    getBindings.add(coreLogger);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LiftUnitAdminSession.Factory get()
  {
    // The argument order must match the Factory constructor.
    return new LiftUnitAdminSession.Factory(softwareUpdater.get(), observerChannelFactory.get(), controllerClientProvider.get(), coreLogger.get());
  }
}
