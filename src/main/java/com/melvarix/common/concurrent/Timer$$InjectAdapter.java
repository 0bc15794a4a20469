/*
 * Binding that builds Timer from the singleton ThreadPool. attach requests the ThreadPool binding,
 * getDependencies reports it so linking fails early if it is missing, and get passes the resolved
 * pool to the constructor.
 */
package com.melvarix.common.concurrent;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Timer$$InjectAdapter extends Binding<Timer> implements Provider<Timer> {
  private Binding<ThreadPool> threadPool;

  public Timer$$InjectAdapter() {
    super("com.melvarix.common.concurrent.Timer", "members/com.melvarix.common.concurrent.Timer", true, Timer.class);
  }

  @Override public void attach(Linker linker) {
    threadPool = (Binding<ThreadPool>) linker.requestBinding("com.melvarix.common.concurrent.ThreadPool", Timer.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(threadPool);
  }

  @Override public Timer get() {
    return new Timer(threadPool.get());
  }
}
