/*
 * Lets Dagger's runtime use CommonModule without reflection. getBindings contributes one
 * ProvidesBinding per provider method, each under a string key. A qualified key has the form
 * "@Qualifier()/Type", so the three Logger bindings differ only in their qualifier prefix. Each
 * adapter that takes an argument follows the same cycle. attach asks the Linker for the CoreLogger
 * or JavaLocalChrono binding, getDependencies reports that binding so the graph can validate and
 * link it, and get calls the module method with the resolved instance. attach must therefore run
 * before get, which dereferences the field that attach sets.
 */
package com.melvarix.common;

import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Registers CommonModule's five provides methods as bindings.
 */
public final class CommonModule$$ModuleAdapter extends ModuleAdapter<CommonModule> {
  /**
   * Uses the "members/"-prefixed keys of the nine classes listed in CommonModule's injects
   * annotation, in the same order; the two lists must be changed together.
   */
  private static final String[] INJECTS = { "members/com.melvarix.common.services.BootServiceManager", "members/com.melvarix.common.logging.CoreLogger", "members/com.melvarix.common.exceptions.ExceptionManager", "members/com.melvarix.common.net.multicast.JavaDatagramNode", "members/com.melvarix.common.util.PublishableObserverChannelFactory", "members/com.melvarix.common.tcp.TcpClient", "members/com.melvarix.common.tcp.TcpServer", "members/com.melvarix.common.net.SelectorEngine", "members/com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public CommonModule$$ModuleAdapter() {
    // The boolean arguments mirror the annotation: overrides false, complete false and library
    // true.
    super(CommonModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public CommonModule newModule() {
    return new CommonModule();
  }

  @Override public void getBindings(BindingsGroup map, CommonModule module) {
    map.contributeProvidesBinding("com.melvarix.common.exceptions.ExceptionManager", new ProvideExceptionManagerProvidesAdapter(module));
    // Key strings must match the qualifier and type at each injection point character for
    // character, or the linker will not find the binding.
    map.contributeProvidesBinding("@com.melvarix.common.net.multicast.DatagramNodeLogger()/com.melvarix.common.logging.Logger", new ProvideDatagramNodeLoggerProvidesAdapter(module));
    map.contributeProvidesBinding("@com.melvarix.common.tcp.TcpClientLogger()/com.melvarix.common.logging.Logger", new ProvideTcpClientLoggerProvidesAdapter(module));
    map.contributeProvidesBinding("@com.melvarix.common.tcp.TcpServerLogger()/com.melvarix.common.logging.Logger", new ProvideTcpServerLoggerProvidesAdapter(module));
    map.contributeProvidesBinding("com.melvarix.common.LocalChrono", new ProvideLocalChronoProvidesAdapter(module));
  }

  public static final class ProvideExceptionManagerProvidesAdapter extends ProvidesBinding<ExceptionManager> implements Provider<ExceptionManager> {
    private final CommonModule module;

    public ProvideExceptionManagerProvidesAdapter(CommonModule module) {
      // The false flag marks this binding as not singleton, matching the missing @Singleton on
      // provideExceptionManager; the module returns a static instance anyway.
      super("com.melvarix.common.exceptions.ExceptionManager", false, "com.melvarix.common.CommonModule", "provideExceptionManager");
      this.module = module;
      // Marks the binding as coming from a library module, as the module annotation does.
      setLibrary(true);
    }

    @Override 
    public ExceptionManager get() {
      return module.provideExceptionManager();
    }
  }

  public static final class ProvideDatagramNodeLoggerProvidesAdapter extends ProvidesBinding<Logger> implements Provider<Logger> {
    private final CommonModule module;
    private Binding<CoreLogger> coreLogger;

    public ProvideDatagramNodeLoggerProvidesAdapter(CommonModule module) {
      // The true flag makes this binding a singleton, matching @Singleton on
      // provideDatagramNodeLogger, so one category logger is shared.
      super("@com.melvarix.common.net.multicast.DatagramNodeLogger()/com.melvarix.common.logging.Logger", true, "com.melvarix.common.CommonModule", "provideDatagramNodeLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override 
    public void attach(Linker linker) {
      // CommonModule.class is passed as the requester of CoreLogger; the cast is unchecked because
      // requestBinding returns an untyped Binding.
      coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", CommonModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(coreLogger);
    }

    @Override 
    public Logger get() {
      // Resolves CoreLogger through the attached binding on each call; the singleton flag keeps
      // the result to one logger.
      return module.provideDatagramNodeLogger(coreLogger.get());
    }
  }

  public static final class ProvideTcpClientLoggerProvidesAdapter extends ProvidesBinding<Logger> implements Provider<Logger> {
    private final CommonModule module;
    private Binding<CoreLogger> coreLogger;

    public ProvideTcpClientLoggerProvidesAdapter(CommonModule module) {
      // Singleton for the same reason as the datagram logger: one shared "TcpClient" category
      // logger.
      super("@com.melvarix.common.tcp.TcpClientLogger()/com.melvarix.common.logging.Logger", true, "com.melvarix.common.CommonModule", "provideTcpClientLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override 
    public void attach(Linker linker) {
      coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", CommonModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(coreLogger);
    }

    @Override 
    public Logger get() {
      return module.provideTcpClientLogger(coreLogger.get());
    }
  }

  public static final class ProvideTcpServerLoggerProvidesAdapter extends ProvidesBinding<Logger> implements Provider<Logger> {
    private final CommonModule module;
    private Binding<CoreLogger> coreLogger;

    public ProvideTcpServerLoggerProvidesAdapter(CommonModule module) {
      // Singleton, so a single "TcpServer" category logger is shared by every injection of this
      // qualifier.
      super("@com.melvarix.common.tcp.TcpServerLogger()/com.melvarix.common.logging.Logger", true, "com.melvarix.common.CommonModule", "provideTcpServerLogger");
      this.module = module;
      setLibrary(true);
    }

    @Override 
    public void attach(Linker linker) {
      coreLogger = (Binding<CoreLogger>) linker.requestBinding("com.melvarix.common.logging.CoreLogger", CommonModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(coreLogger);
    }

    @Override 
    public Logger get() {
      return module.provideTcpServerLogger(coreLogger.get());
    }
  }

  public static final class ProvideLocalChronoProvidesAdapter extends ProvidesBinding<LocalChrono> implements Provider<LocalChrono> {
    private final CommonModule module;
    private Binding<JavaLocalChrono> javaLocalChrono;

    public ProvideLocalChronoProvidesAdapter(CommonModule module) {
      // Not singleton here; the JavaLocalChrono binding it returns is.
      super("com.melvarix.common.LocalChrono", false, "com.melvarix.common.CommonModule", "provideLocalChrono");
      this.module = module;
      setLibrary(true);
    }

    @Override 
    public void attach(Linker linker) {
      // Depends on the concrete JavaLocalChrono key, which its own inject adapter builds through
      // the no-argument constructor.
      javaLocalChrono = (Binding<JavaLocalChrono>) linker.requestBinding("com.melvarix.common.JavaLocalChrono", CommonModule.class, getClass().getClassLoader());
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(javaLocalChrono);
    }

    @Override 
    public LocalChrono get() {
      // Hands the resolved JavaLocalChrono straight through as the LocalChrono interface.
      return module.provideLocalChrono(javaLocalChrono.get());
    }
  }
}
