/*
 * Supplies ControllerClient instances to the Dagger 1 object graph through constructor injection.
 * attach must run before the other methods. It asks the Linker for one binding per constructor
 * parameter and stores each in a field. getDependencies then reports those bindings, and get reads
 * them each time it builds a new client.
 */
package com.melvarix.controller.net;

import com.melvarix.common.LocalChrono;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.session.ProtoClientSession;
import com.melvarix.common.tcp.TcpClient;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ControllerClient$$InjectAdapter extends Binding<ControllerClient> implements Provider<ControllerClient> {
  private Binding<Dispatcher> mainDispatcher;
  private Binding<Provider<TcpClient>> tcpClientProvider;
  private Binding<ProtoClientSession> protoClientSession;
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  private Binding<Timer> timer;
  private Binding<LocalChrono> localChrono;

  /**
   * The first key is the one ControllerClient is provided under and the second is its
   * members-injection key. false marks the binding as not singleton, so each get builds a new
   * instance.
   */
  public ControllerClient$$InjectAdapter() {
    super("com.melvarix.controller.net.ControllerClient", "members/com.melvarix.controller.net.ControllerClient", false, ControllerClient.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key carries the MainDispatcher qualifier, so this resolves the qualified Dispatcher
    // rather than an unqualified one.
    mainDispatcher = (Binding<Dispatcher>) linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", ControllerClient.class, getClass().getClassLoader());
    // Asking for a Provider instead of a TcpClient lets ControllerClient obtain a fresh TcpClient
    // for every connection.
    tcpClientProvider = (Binding<Provider<TcpClient>>) linker.requestBinding("javax.inject.Provider<com.melvarix.common.tcp.TcpClient>", ControllerClient.class, getClass().getClassLoader());
    protoClientSession = (Binding<ProtoClientSession>) linker.requestBinding("com.melvarix.common.session.ProtoClientSession", ControllerClient.class, getClass().getClassLoader());
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", ControllerClient.class, getClass().getClassLoader());
    timer = (Binding<Timer>) linker.requestBinding("com.melvarix.common.concurrent.Timer", ControllerClient.class, getClass().getClassLoader());
    localChrono = (Binding<LocalChrono>) linker.requestBinding("com.melvarix.common.LocalChrono", ControllerClient.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are reported; injectMembersBindings is left untouched because
    // nothing is field-injected.
    getBindings.add(mainDispatcher);
    getBindings.add(tcpClientProvider);
    getBindings.add(protoClientSession);
    getBindings.add(observerChannelFactory);
    getBindings.add(timer);
    getBindings.add(localChrono);
  }

  @Override
  public ControllerClient get() {
    // Arguments must follow the constructor's parameter order, and every call yields a separate
    // ControllerClient.
    return new ControllerClient(mainDispatcher.get(), tcpClientProvider.get(), protoClientSession.get(), observerChannelFactory.get(), timer.get(), localChrono.get());
  }

}
