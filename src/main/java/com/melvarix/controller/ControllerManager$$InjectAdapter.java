/*
 * Supplies ControllerManager instances to a Dagger 1 object graph. attach looks up one binding per
 * constructor parameter by its key string, getDependencies reports those same bindings so the
 * linker can validate and order them, and get builds a new ControllerManager from each binding's
 * current value. attach must run before getDependencies or get, because every binding field is
 * null until then.
 */
package com.melvarix.controller;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.mdns.MdnsSubscriber;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.client.RelayLocator;
import com.melvarix.controller.model.AppManager;
import com.melvarix.controller.model.Workspace;
import com.melvarix.controller.net.ControllerClient;
import com.melvarix.controller.repository.ControllerRepository;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ControllerManager>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * <ul>
 * <li>Creating new instances via {@code new ControllerManager(...)}
 * <li>Satisfying the injection requirements of
 *     {@code ControllerManager}.
 * </ul>
 */
public final class ControllerManager$$InjectAdapter extends Binding<ControllerManager> implements Provider<ControllerManager> {
  /**
   * Each field holds the binding for one ControllerManager constructor parameter. attach fills
   * them all, and get reads them in the constructor's parameter order.
   */
  private Binding<ControllerRepository> repository;
  private Binding<CoreLogger> coreLogger;
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  /**
   * Bound under a Provider key, so the manager receives a factory. ControllerManager calls get()
   * on it once per relay connection and once per software update, and each call can yield a
   * separate ControllerClient.
   */
  private Binding<Provider<ControllerClient>> controllerClientProvider;
  private Binding<RelayLocator> relayLocator;
  private Binding<MdnsSubscriber> mdnsSubscriber;
  private Binding<Dispatcher> mainDispatcher;
  private Binding<Timer> timer;
  private Binding<ExceptionManager> exceptionManager;
  private Binding<Workspace> workspace;
  private Binding<LiftUnitAdminSession.Factory> liftUnitAdminSessionFactory;
  private Binding<LiftUnitPingDiagnosticSession.Factory> liftUnitPingDiagnosticSessionFactory;
  private Binding<AtsConfiguration> configuration;
  private Binding<ThreadPool> threadPool;
  private Binding<AppManager> appManager;

  public ControllerManager$$InjectAdapter() {
    // The two key strings are the provision key and the members-injection key. The true flag makes
    // this a singleton binding, in line with @Singleton on ControllerManager, so the graph reuses
    // one instance.
    super("com.melvarix.controller.ControllerManager", "members/com.melvarix.controller.ControllerManager", true, ControllerManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Every request names ControllerManager as the requiring class and uses this adapter's class
    // loader, so a key that cannot be resolved is reported against ControllerManager.
    repository = (Binding<ControllerRepository>) linker.requestBinding("com.melvarix.controller.repository.ControllerRepository", ControllerManager.class, getClass().getClassLoader());
    coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", ControllerManager.class, getClass().getClassLoader());
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", ControllerManager.class, getClass().getClassLoader());
    controllerClientProvider = (Binding<Provider<ControllerClient>>) linker.requestBinding("javax.inject.Provider<com.melvarix.controller.net.ControllerClient>", ControllerManager.class, getClass().getClassLoader());
    relayLocator = (Binding<RelayLocator>) linker.requestBinding("com.melvarix.controller.client.RelayLocator", ControllerManager.class, getClass().getClassLoader());
    mdnsSubscriber = (Binding<MdnsSubscriber>) linker.requestBinding("com.melvarix.common.mdns.MdnsSubscriber", ControllerManager.class, getClass().getClassLoader());
    mainDispatcher = (Binding<Dispatcher>) linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", ControllerManager.class, getClass().getClassLoader());
    timer = (Binding<Timer>) linker.requestBinding("com.melvarix.common.concurrent.Timer", ControllerManager.class, getClass().getClassLoader());
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", ControllerManager.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>) linker.requestBinding("com.melvarix.controller.model.Workspace", ControllerManager.class, getClass().getClassLoader());
    // Nested types are keyed by their binary name, with '$' separating the outer and inner class.
    liftUnitAdminSessionFactory = (Binding<LiftUnitAdminSession.Factory>) linker.requestBinding("com.melvarix.controller.LiftUnitAdminSession$Factory", ControllerManager.class, getClass().getClassLoader());
    liftUnitPingDiagnosticSessionFactory = (Binding<LiftUnitPingDiagnosticSession.Factory>) linker.requestBinding("com.melvarix.controller.LiftUnitPingDiagnosticSession$Factory", ControllerManager.class, getClass().getClassLoader());
    configuration = (Binding<AtsConfiguration>) linker.requestBinding("com.melvarix.common.configuration.AtsConfiguration", ControllerManager.class, getClass().getClassLoader());
    threadPool = (Binding<ThreadPool>) linker.requestBinding("com.melvarix.common.concurrent.ThreadPool", ControllerManager.class, getClass().getClassLoader());
    appManager = (Binding<AppManager>) linker.requestBinding("com.melvarix.controller.model.AppManager", ControllerManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve bindings for {@code ControllerManager}'s dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All fifteen bindings go into getBindings. injectMembersBindings is left empty because the
    // manager receives everything through its constructor and has no injected fields.
    getBindings.add(repository);
    getBindings.add(coreLogger);
    getBindings.add(observerChannelFactory);
    getBindings.add(controllerClientProvider);
    getBindings.add(relayLocator);
    getBindings.add(mdnsSubscriber);
    getBindings.add(mainDispatcher);
    getBindings.add(timer);
    getBindings.add(exceptionManager);
    getBindings.add(workspace);
    getBindings.add(liftUnitAdminSessionFactory);
    getBindings.add(liftUnitPingDiagnosticSessionFactory);
    getBindings.add(configuration);
    getBindings.add(threadPool);
    getBindings.add(appManager);
  }

  /**
   * Returns the fully injected instance of {@code ControllerManager}.
   */
  @Override
  public ControllerManager get() {
    // Each get() resolves its dependency at call time. The argument order must stay aligned with
    // the constructor signature whenever a parameter is added or moved.
    return new ControllerManager(repository.get(), coreLogger.get(), observerChannelFactory.get(), controllerClientProvider.get(), relayLocator.get(), mdnsSubscriber.get(), mainDispatcher.get(), timer.get(), exceptionManager.get(), workspace.get(), liftUnitAdminSessionFactory.get(), liftUnitPingDiagnosticSessionFactory.get(), configuration.get(), threadPool.get(), appManager.get());
  }

}
