/*
 * Binding that builds ThreadPool from an ExceptionManager. attach looks up the ExceptionManager
 * key that CommonModule provides, getDependencies reports it for linking, and get passes the
 * resolved manager to the constructor. The true singleton flag matches ThreadPool's @Singleton, so
 * one pool serves the graph.
 */
package com.melvarix.common.concurrent;

import com.melvarix.common.exceptions.ExceptionManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ThreadPool$$InjectAdapter extends Binding<ThreadPool> implements Provider<ThreadPool> {
  private Binding<ExceptionManager> exceptionManager;

  public ThreadPool$$InjectAdapter() {
    super("com.melvarix.common.concurrent.ThreadPool", "members/com.melvarix.common.concurrent.ThreadPool", true, ThreadPool.class);
  }

  @Override public void attach(Linker linker) {
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", ThreadPool.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(exceptionManager);
  }

  @Override public ThreadPool get() {
    return new ThreadPool(exceptionManager.get());
  }
}
