package com.melvarix.common.modules.filelogwriter;

import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.modules.javalogengine.JavaLogEngine;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code FileLogWriter}.
 */
public final class FileLogWriter$$InjectAdapter extends Binding<FileLogWriter> implements Provider<FileLogWriter> {
  private Binding<AtsConfiguration> configuration;
  private Binding<CoreLogger> coreLogger;
  private Binding<JavaLogEngine> centralLogger;

  public FileLogWriter$$InjectAdapter() {
    // True makes FileLogWriter a singleton binding, keeping its volume bookkeeping in one instance
    // instead of several scanning and writing the same directory.
    super("com.melvarix.common.modules.filelogwriter.FileLogWriter", "members/com.melvarix.common.modules.filelogwriter.FileLogWriter", true, FileLogWriter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Must run before get(); the three bindings stay null until linked.
    configuration = (Binding<AtsConfiguration>)linker.requestBinding("com.melvarix.common.configuration.AtsConfiguration", FileLogWriter.class, getClass().getClassLoader());
    coreLogger = (Binding<CoreLogger>)linker.requestBinding("com.melvarix.common.logging.CoreLogger", FileLogWriter.class, getClass().getClassLoader());
    centralLogger = (Binding<JavaLogEngine>)linker.requestBinding("com.melvarix.common.modules.javalogengine.JavaLogEngine", FileLogWriter.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies for the injector itself.
   * @param getBindings A {@code Set} to collect dependencies into.
   * @param injectMembersBindings A {@code Set} to collect injectMembers static dependencies into.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Lists every constructor dependency so the graph can check that each one is bound.
    getBindings.add(configuration);
    getBindings.add(coreLogger);
    getBindings.add(centralLogger);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@code Provider<FileLogWriter>}.
   */
  @Override 
  public FileLogWriter get() {
    // Argument order must match the FileLogWriter constructor: configuration, core logger, log
    // engine.
    FileLogWriter result = new FileLogWriter(configuration.get(), coreLogger.get(), centralLogger.get());
    return result;
  }
}
