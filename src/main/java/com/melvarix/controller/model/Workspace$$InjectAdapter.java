package com.melvarix.controller.model;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.controller.repository.ControllerRepository;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for Workspace instances.
 *
 * @generated
 */
public final class Workspace$$InjectAdapter extends Binding<Workspace> implements Provider<Workspace> {
  private Binding<Dispatcher> mainDispatcher;

  private Binding<ControllerRepository> repository;

  private Binding<FieldLayout> fieldLayout;

  private Binding<Provider<ObservedLiftUnit>> observedLiftUnitProvider;

  /**
   * Creates a binding for {@link Workspace} injections.
   */
  public Workspace$$InjectAdapter() {
    super("com.melvarix.controller.model.Workspace", "members/com.melvarix.controller.model.Workspace", true, Workspace.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override 
  public void attach(Linker linker) {
    mainDispatcher = (Binding<Dispatcher>) linker.requestBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", Workspace.class, getClass().getClassLoader());
    repository = (Binding<ControllerRepository>) linker.requestBinding("com.melvarix.controller.repository.ControllerRepository", Workspace.class, getClass().getClassLoader());
    fieldLayout = (Binding<FieldLayout>) linker.requestBinding("com.melvarix.controller.model.FieldLayout", Workspace.class, getClass().getClassLoader());
    observedLiftUnitProvider = (Binding<Provider<ObservedLiftUnit>>) linker.requestBinding("javax.inject.Provider<com.melvarix.controller.model.ObservedLiftUnit>", Workspace.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(mainDispatcher);
    getBindings.add(repository);
    getBindings.add(fieldLayout);
    getBindings.add(observedLiftUnitProvider);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Workspace get() {
    return new Workspace(mainDispatcher.get(), repository.get(), fieldLayout.get(), observedLiftUnitProvider.get());
  }

}
