/*
 * Dagger binding that builds JavaDatagramNode. attach looks up the three constructor dependencies
 * by key, getDependencies reports them to the graph, and get constructs a node from their current
 * values. attach has to run before get, because the binding fields stay null until then.
 */
package com.melvarix.common.net.multicast;

import com.melvarix.common.logging.Logger;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<JavaDatagramNode>} implementation which satisfies
 * Dagger's infrastructure requirements including: 
 * <ul>
 * <li>Injecting the annotated constructors and fields.
 * <li>Delegating method calls to the superclass (ex. {@code attach}.)
 * <li>Providing the same hashcode and equality as {@link Object}.
 * </ul>
 */
public final class JavaDatagramNode$$InjectAdapter extends Binding<JavaDatagramNode> implements Provider<JavaDatagramNode> {
  private Binding<SelectorEngine> selectorEngine;
  private Binding<PublishableObserverChannelFactory> observerChannelFactory;
  private Binding<Logger> logger;

  public JavaDatagramNode$$InjectAdapter() {
    super("com.melvarix.common.net.multicast.JavaDatagramNode", "members/com.melvarix.common.net.multicast.JavaDatagramNode", false, JavaDatagramNode.class);
  }
  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    selectorEngine = (Binding<SelectorEngine>) linker.requestBinding("com.melvarix.common.net.SelectorEngine", JavaDatagramNode.class, getClass().getClassLoader());
    observerChannelFactory = (Binding<PublishableObserverChannelFactory>) linker.requestBinding("com.melvarix.common.util.PublishableObserverChannelFactory", JavaDatagramNode.class, getClass().getClassLoader());
    // The key puts the DatagramNodeLogger qualifier in front of the Logger type, so the logger
    // bound under that qualifier is injected, not an unqualified one.
    logger = (Binding<Logger>) linker.requestBinding("@com.melvarix.common.net.multicast.DatagramNodeLogger()/com.melvarix.common.logging.Logger", JavaDatagramNode.class, getClass().getClassLoader());
  }
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are constructor dependencies, so they go into getBindings. injectMembersBindings
    // is left empty because the node has no injected fields.
    getBindings.add(selectorEngine);
    getBindings.add(observerChannelFactory);
    getBindings.add(logger);
  }
  @Override 
  public JavaDatagramNode get() {
    // Argument order matches the constructor: selector engine, channel factory, then the qualified
    // logger.
    return new JavaDatagramNode(selectorEngine.get(), observerChannelFactory.get(), logger.get());
  }

}
