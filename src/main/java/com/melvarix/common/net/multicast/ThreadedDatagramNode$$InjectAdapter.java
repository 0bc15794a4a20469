package com.melvarix.common.net.multicast;

import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ThreadedDatagramNode>} implementation which satisfies
 * Dagger's infrastructure requirements including: 
 * <ul>
 * <li>Injecting the annotated constructors and fields.
 * <li>Delegating method calls to the superclass (ex. {@code attach}.)
 * <li>Providing the same hashcode and equality as {@link Object}.
 * </ul>
 */
public final class ThreadedDatagramNode$$InjectAdapter extends Binding<ThreadedDatagramNode> implements Provider<ThreadedDatagramNode> {
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  private Binding<ExceptionManager> exceptionManager;

  /**
   * The false flag marks the binding as not a singleton. Each get() builds a new node with its own
   * threads once initialised.
   */
  public ThreadedDatagramNode$$InjectAdapter() {
    super("com.melvarix.common.net.multicast.ThreadedDatagramNode", "members/com.melvarix.common.net.multicast.ThreadedDatagramNode", false, ThreadedDatagramNode.class);
  }
  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    // The keys are the unqualified type names of the two constructor parameters.
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", ThreadedDatagramNode.class, getClass().getClassLoader());
    exceptionManager = (Binding<ExceptionManager>) linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", ThreadedDatagramNode.class, getClass().getClassLoader());
  }
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(observerChannelFactory);
    getBindings.add(exceptionManager);
  }
  @Override 
  public ThreadedDatagramNode get() {
    // Argument order follows the ThreadedDatagramNode constructor: factory, then exception
    // manager.
    return new ThreadedDatagramNode(observerChannelFactory.get(), exceptionManager.get());
  }

}
