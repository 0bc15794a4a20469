/*
 * Dagger binding that builds TcpClient instances. attach asks the Linker for a binding of each of
 * the six constructor dependencies, getDependencies reports those bindings to the graph, and get
 * resolves each one and calls the TcpClient constructor. attach must run before getDependencies or
 * get, because the binding fields stay null until then.
 */
package com.melvarix.common.tcp;

import com.melvarix.common.LocalChrono;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TcpClient$$InjectAdapter extends Binding<TcpClient> implements Provider<TcpClient> {
  private Binding<Logger> singletonLogger;
  private Binding<ExceptionManager> exceptionManager;
  private Binding<SelectorEngine> selectorEngine;
  private Binding<PublishableObserverChannelFactory> publishableObserverChannelFactory;
  private Binding<Timer> timer;
  private Binding<LocalChrono> localChrono;

  public TcpClient$$InjectAdapter() {
    // get below builds a new TcpClient on every call; the false flag leaves the binding unscoped.
    super("com.melvarix.common.tcp.TcpClient", "members/com.melvarix.common.tcp.TcpClient", false, TcpClient.class);
  }

  /**
   * Requests the bindings for the constructor's dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The logger key carries the TcpClientLogger qualifier, so it resolves to the Logger bound
    // under that qualifier rather than a plain Logger binding; the other five keys are bare class
    // names.
    singletonLogger = (Binding<Logger>) linker.requestBinding("@com.melvarix.common.tcp.TcpClientLogger()/com.melvarix.common.logging.Logger", TcpClient.class, getClass().getClassLoader());
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", TcpClient.class, getClass().getClassLoader());
    selectorEngine = (Binding<SelectorEngine>) linker.requestBinding("com.melvarix.common.net.SelectorEngine", TcpClient.class, getClass().getClassLoader());
    publishableObserverChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", TcpClient.class, getClass().getClassLoader());
    timer = (Binding<Timer>) linker.requestBinding("com.melvarix.common.concurrent.Timer", TcpClient.class, getClass().getClassLoader());
    localChrono = (Binding<LocalChrono>) linker.requestBinding("com.melvarix.common.LocalChrono", TcpClient.class, getClass().getClassLoader());
  }

  /**
   * All six bindings are constructor arguments, so all go into getBindings; nothing is added to
   * injectMembersBindings because this adapter injects no fields.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(singletonLogger);
    getBindings.add(exceptionManager);
    getBindings.add(selectorEngine);
    getBindings.add(publishableObserverChannelFactory);
    getBindings.add(timer);
    getBindings.add(localChrono);
  }

  /**
   * Creates a new TcpClient from the bound dependencies.
   */
  @Override public TcpClient get() {
    // Each call resolves the six bindings again and passes them in the constructor's parameter
    // order.
    return new TcpClient(
        singletonLogger.get(),
        exceptionManager.get(),
        selectorEngine.get(),
        publishableObserverChannelFactory.get(),
        timer.get(),
        localChrono.get()
    );
  }

}
