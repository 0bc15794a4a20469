/*
 * Dagger binding that builds a fresh ProtoServerRequest on each get, passing a
 * PublishableObserverChannelFactory obtained from the binding that attach requests.
 */
package com.melvarix.common.session;

import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProtoServerRequest$$InjectAdapter extends Binding<ProtoServerRequest> implements Provider<ProtoServerRequest> {
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;

  public ProtoServerRequest$$InjectAdapter() {
    // The false argument marks the binding non-singleton, so each get returns a separate
    // ProtoServerRequest.
    super("com.melvarix.common.session.ProtoServerRequest", "members/com.melvarix.common.session.ProtoServerRequest", false, ProtoServerRequest.class);
  }

  @Override
  public void attach(Linker linker) {
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", ProtoServerRequest.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(observerChannelFactory);
  }

  @Override
  public ProtoServerRequest get() {
    // attach must have run first, since this dereferences the factory binding it sets.
    ProtoServerRequest result = new ProtoServerRequest(observerChannelFactory.get());
    return result;
  }
}
