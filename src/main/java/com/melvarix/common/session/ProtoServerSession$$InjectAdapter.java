/*
 * Dagger binding that builds ProtoServerSession instances. attach resolves the four constructor
 * dependencies through the Linker, getDependencies reports them to the graph, and get calls the
 * injected constructor with a value taken from each binding. attach must have run before get,
 * because every binding field is null until then.
 */
package com.melvarix.common.session;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProtoServerSession$$InjectAdapter extends Binding<ProtoServerSession>
    implements Provider<ProtoServerSession> {
  private Binding<Provider<ProtoServerRequest>> serverRequestProvider;
  private Binding<SequentialThreadPoolDispatcher> serializationDispatcher;
  private Binding<Dispatcher> mainDispatcher;
  private Binding<ExceptionManager> exceptionManager;

  public ProtoServerSession$$InjectAdapter() {
    // Registers both the provide key and the members key for ProtoServerSession. The false flag
    // marks the binding as not a singleton, so each get builds a new session.
    super("com.melvarix.common.session.ProtoServerSession",
        "members/com.melvarix.common.session.ProtoServerSession", false,
        ProtoServerSession.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    serverRequestProvider =
        (Binding<Provider<ProtoServerRequest>>) linker.requestBinding("javax.inject.Provider<com.melvarix.common.session.ProtoServerRequest>",
            ProtoServerSession.class, getClass().getClassLoader());
    serializationDispatcher =
        (Binding<SequentialThreadPoolDispatcher>) linker.requestBinding(
            "com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher",
            ProtoServerSession.class, getClass().getClassLoader());
    // The key carries the MainDispatcher qualifier, so it resolves a different binding from a
    // plain unqualified Dispatcher.
    mainDispatcher =
        (Binding<Dispatcher>) linker
            .requestBinding(
                "@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher",
                ProtoServerSession.class, getClass().getClassLoader());
    exceptionManager =
        (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager",
            ProtoServerSession.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listing all four as get-bindings lets the graph link and check them before get is called.
    getBindings.add(serverRequestProvider);
    getBindings.add(serializationDispatcher);
    getBindings.add(mainDispatcher);
    getBindings.add(exceptionManager);
  }

  @Override
  public ProtoServerSession get() {
    ProtoServerSession result =
        new ProtoServerSession(serverRequestProvider.get(), serializationDispatcher.get(),
            mainDispatcher.get(), exceptionManager.get());
    return result;
  }
}
