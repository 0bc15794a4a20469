package com.melvarix.common.dispatcher;

import com.melvarix.common.concurrent.ThreadPool;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for SequentialThreadPoolDispatcher. NOT_SINGLETON makes each get() build a new
 * dispatcher with its own queue.
 */
public final class SequentialThreadPoolDispatcher$$InjectAdapter extends Binding<SequentialThreadPoolDispatcher> implements Provider<SequentialThreadPoolDispatcher> {

  private Binding<ThreadPool> threadPool;

  public SequentialThreadPoolDispatcher$$InjectAdapter() {
    super("com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher", "members/com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher", NOT_SINGLETON, SequentialThreadPoolDispatcher.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The key string must equal ThreadPool's fully qualified name, or linking fails.
    threadPool = (Binding<ThreadPool>) linker.requestBinding("com.melvarix.common.concurrent.ThreadPool", SequentialThreadPoolDispatcher.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableAndSingletons) {
    // ThreadPool is injected through the constructor, so it goes in injectable only.
    injectable.add(threadPool);
  }

  /**
   * Returns a new instance built with its injected dependency.
   */
  @Override
  public SequentialThreadPoolDispatcher get() {
    return new SequentialThreadPoolDispatcher(threadPool.get());
  }

}
