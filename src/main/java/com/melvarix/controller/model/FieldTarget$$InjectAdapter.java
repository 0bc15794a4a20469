/*
 * Dagger binding that builds FieldTarget by constructor injection. attach looks up the
 * PublishableObserverChannelFactory and Workspace bindings by key through the linker.
 * getDependencies reports both bindings so the graph can check them. get builds a FieldTarget from
 * their current values.
 */
package com.melvarix.controller.model;

import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FieldTarget$$InjectAdapter extends Binding<FieldTarget> implements Provider<FieldTarget> {
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  private Binding<Workspace> workspace;

  public FieldTarget$$InjectAdapter() {
    super("com.melvarix.controller.model.FieldTarget", "members/com.melvarix.controller.model.FieldTarget", false, FieldTarget.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", FieldTarget.class, getClass().getClassLoader());
    workspace = (Binding<Workspace>) linker.requestBinding("com.melvarix.controller.model.Workspace", FieldTarget.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(observerChannelFactory);
    getBindings.add(workspace);
  }

  @Override
  public FieldTarget get() {
    // Every call builds a new FieldTarget. attach must have run first, or the two binding fields
    // are still null.
    FieldTarget result = new FieldTarget(observerChannelFactory.get(), workspace.get());
    return result;
  }

}
