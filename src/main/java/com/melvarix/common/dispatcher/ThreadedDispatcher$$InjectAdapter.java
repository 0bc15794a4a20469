package com.melvarix.common.dispatcher;

import com.melvarix.common.exceptions.ExceptionManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for ThreadedDispatcher. NOT_SINGLETON means each get() returns a new, stopped
 * dispatcher.
 */
public final class ThreadedDispatcher$$InjectAdapter extends Binding<ThreadedDispatcher> implements Provider<ThreadedDispatcher> {
  private Binding<ExceptionManager> exceptionManager;

  public ThreadedDispatcher$$InjectAdapter() {
    super("com.melvarix.common.dispatcher.ThreadedDispatcher", "members/com.melvarix.common.dispatcher.ThreadedDispatcher", NOT_SINGLETON, ThreadedDispatcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The key must be ExceptionManager's fully qualified name.
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", ThreadedDispatcher.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableAndSingletons) {
    // Only a constructor dependency, so it is added to injectable alone.
    injectable.add(exceptionManager);
  }

  /**
   * Returns a new instance built with its injected dependency.
   */
  @Override
  public ThreadedDispatcher get() {
    return new ThreadedDispatcher(exceptionManager.get());
  }

}
