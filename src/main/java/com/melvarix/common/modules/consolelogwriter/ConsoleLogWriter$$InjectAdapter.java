package com.melvarix.common.modules.consolelogwriter;

import com.melvarix.common.modules.javalogengine.JavaLogEngine;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code ConsoleLogWriter}.
 */
public final class ConsoleLogWriter$$InjectAdapter extends Binding<ConsoleLogWriter> implements Provider<ConsoleLogWriter> {
  private Binding<JavaLogEngine> centralLogger;

  public ConsoleLogWriter$$InjectAdapter() {
    // The true flag makes this a singleton binding, so every request shares one ConsoleLogWriter.
    super("com.melvarix.common.modules.consolelogwriter.ConsoleLogWriter", "members/com.melvarix.common.modules.consolelogwriter.ConsoleLogWriter", true, ConsoleLogWriter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Must run before get(); until then centralLogger is null and get() would throw.
    centralLogger = (Binding<JavaLogEngine>)linker.requestBinding("com.melvarix.common.modules.javalogengine.JavaLogEngine", ConsoleLogWriter.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies for the injector itself.
   * @param getBindings A {@code Set} to collect dependencies into.
   * @param injectMembersBindings A {@code Set} to collect injectMembers static dependencies into.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declares the log engine dependency so the graph can verify that it is bound.
    getBindings.add(centralLogger);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@code Provider<ConsoleLogWriter>}.
   */
  @Override 
  public ConsoleLogWriter get() {
    // Each call constructs a new writer; only the singleton flag above limits it to one instance.
    ConsoleLogWriter result = new ConsoleLogWriter(centralLogger.get());
    return result;
  }

}
