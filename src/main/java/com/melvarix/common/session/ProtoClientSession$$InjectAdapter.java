/*
 * Dagger binding that constructs ProtoClientSession with four dependencies: a provider of
 * ProtoClientRequest, a SequentialThreadPoolDispatcher, the dispatcher qualified with
 * @MainDispatcher, and an ExceptionManager. attach looks them up by key, getDependencies reports
 * them, and get reads each to call the constructor, so attach must run first.
 */
package com.melvarix.common.session;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProtoClientSession$$InjectAdapter extends Binding<ProtoClientSession> implements Provider<ProtoClientSession> {
  private Binding<Provider<ProtoClientRequest>> clientRequestProvider;
  private Binding<SequentialThreadPoolDispatcher> serializationDispatcher;
  private Binding<Dispatcher> mainDispatcher;
  private Binding<ExceptionManager> exceptionManager;

  public ProtoClientSession$$InjectAdapter() {
    // Non-singleton: every get builds a new session.
    super("com.melvarix.common.session.ProtoClientSession", "members/com.melvarix.common.session.ProtoClientSession", false, ProtoClientSession.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key names a Provider of ProtoClientRequest, so the session receives a factory it can
    // call once per outgoing request instead of one shared request.
    clientRequestProvider = (Binding<Provider<ProtoClientRequest>>) linker.requestBinding("javax.inject.Provider<com.melvarix.common.session.ProtoClientRequest>", ProtoClientSession.class, getClass().getClassLoader());
    serializationDispatcher = (Binding<SequentialThreadPoolDispatcher>) linker.requestBinding("com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher", ProtoClientSession.class, getClass().getClassLoader());
    // The key carries the @MainDispatcher qualifier prefix, so it resolves to that qualified
    // Dispatcher rather than an unqualified binding.
    mainDispatcher = (Binding<Dispatcher>) linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", ProtoClientSession.class, getClass().getClassLoader());
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", ProtoClientSession.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(clientRequestProvider);
    getBindings.add(serializationDispatcher);
    getBindings.add(mainDispatcher);
    getBindings.add(exceptionManager);
  }

  @Override
  public ProtoClientSession get() {
    // Arguments follow the constructor's parameter order.
    ProtoClientSession result = new ProtoClientSession(clientRequestProvider.get(), serializationDispatcher.get(), mainDispatcher.get(), exceptionManager.get());
    return result;
  }
}
