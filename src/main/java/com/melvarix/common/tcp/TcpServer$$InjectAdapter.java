/*
 * Supplies TcpServer instances through a Dagger binding. attach() must run first: it asks the
 * linker for the six bindings that the TcpServer constructor needs, keyed by type name.
 * getDependencies() reports those bindings so the graph can check and link them. get() then builds
 * a new server from their current values on each call.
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

/**
 * A binding which creates TcpServer instances on demand.
 */
public final class TcpServer$$InjectAdapter extends Binding<TcpServer>
    implements Provider<TcpServer> {
  private Binding<Logger> singletonLogger;
  private Binding<SelectorEngine> selectorEngine;
  private Binding<ExceptionManager> exceptionManager;
  private Binding<PublishableObserverChannelFactory> publishableObserverChannelFactory;
  private Binding<Timer> timer;
  private Binding<LocalChrono> localChrono;

  public TcpServer$$InjectAdapter() {
      // The false argument marks this binding as not a singleton, so each get() builds a separate
      // server.
      super("com.melvarix.common.tcp.TcpServer", "members/com.melvarix.common.tcp.TcpServer", false, com.melvarix.common.tcp.TcpServer.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key carries the TcpServerLogger qualifier, so this resolves the qualified Logger rather
    // than a plain one.
    singletonLogger = (Binding<Logger>) linker.requestBinding("@com.melvarix.common.tcp.TcpServerLogger()/com.melvarix.common.logging.Logger", com.melvarix.common.tcp.TcpServer.class, getClass().getClassLoader());
    selectorEngine = (Binding<SelectorEngine>) linker.requestBinding("com.melvarix.common.net.SelectorEngine", com.melvarix.common.tcp.TcpServer.class, getClass().getClassLoader());
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", com.melvarix.common.tcp.TcpServer.class, getClass().getClassLoader());
    publishableObserverChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", com.melvarix.common.tcp.TcpServer.class, getClass().getClassLoader());
    timer = (Binding<Timer>) linker.requestBinding("com.melvarix.common.concurrent.Timer", com.melvarix.common.tcp.TcpServer.class, getClass().getClassLoader());
    localChrono = (Binding<LocalChrono>) linker.requestBinding("com.melvarix.common.LocalChrono", com.melvarix.common.tcp.TcpServer.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six are needed to construct the server; nothing is injected into members.
    getBindings.add(singletonLogger);
    getBindings.add(selectorEngine);
    getBindings.add(exceptionManager);
    getBindings.add(publishableObserverChannelFactory);
    getBindings.add(timer);
    getBindings.add(localChrono);
  }

  @Override
  public com.melvarix.common.tcp.TcpServer get() {
    // The argument order matches the TcpServer constructor, so a change to either one must be made
    // to both.
    return new com.melvarix.common.tcp.TcpServer(singletonLogger.get(), selectorEngine.get(), exceptionManager.get(), publishableObserverChannelFactory.get(), timer.get(), localChrono.get());
  }

}
