/*
 * Dagger binding that builds a new ProtoClientRequest on each get, handing it a
 * PublishableObserverChannelFactory resolved from the graph during linking.
 */
package com.melvarix.common.session;

import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProtoClientRequest$$InjectAdapter extends Binding<ProtoClientRequest> implements Provider<ProtoClientRequest> {
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;

  public ProtoClientRequest$$InjectAdapter() {
    // The false argument makes the binding non-singleton, so each get call constructs a separate
    // request object.
    super("com.melvarix.common.session.ProtoClientRequest", "members/com.melvarix.common.session.ProtoClientRequest", false, ProtoClientRequest.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before get, since get dereferences this binding to obtain the factory.
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", ProtoClientRequest.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(observerChannelFactory);
  }

  @Override
  public ProtoClientRequest get() {
    ProtoClientRequest result = new ProtoClientRequest(observerChannelFactory.get());
    return result;
  }
}
