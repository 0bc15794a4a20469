/*
 * Dagger binding that supplies FieldLayout instances. attach resolves the two constructor
 * dependencies through the linker, getDependencies reports them, and get builds a new FieldLayout
 * from them. get relies on attach having run first, since both binding fields start out null.
 */
package com.melvarix.controller.model;

import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to create instances of {@link FieldLayout}.
 */
public final class FieldLayout$$InjectAdapter extends Binding<FieldLayout>
    implements Provider<FieldLayout> {
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  private Binding<Provider<FieldTarget>> fieldTargetProvider;

  public FieldLayout$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() builds a new FieldLayout.
    super("com.melvarix.controller.model.FieldLayout", "members/com.melvarix.controller.model.FieldLayout", false, FieldLayout.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", FieldLayout.class, getClass().getClassLoader());
    // A Provider is requested instead of a single FieldTarget, so the layout can create as many
    // targets as it needs.
    fieldTargetProvider = (Binding<Provider<FieldTarget>>) linker.requestBinding("javax.inject.Provider<com.melvarix.controller.model.FieldTarget>", FieldLayout.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependenciesOfOtherBindings) {
    injectableBindings.add(observerChannelFactory);
    injectableBindings.add(fieldTargetProvider);
  }

  @Override
  public FieldLayout get() {
    // Both dependencies are resolved on every call.
    return new FieldLayout(observerChannelFactory.get(), fieldTargetProvider.get());
  }

}
