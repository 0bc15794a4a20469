/*
 * Registers AndroidCoreModule's three provider methods with a Dagger 1 object graph, each under a
 * string key built from qualifier and type. Each nested binding holds the module instance and
 * calls the matching method from get. The configuration binding first asks the linker for the
 * application-context binding and reports it as a dependency, so the graph resolves the context
 * before building the configuration. The true flag passed as each binding's second argument makes
 * it a singleton, so the graph keeps one instance per key.
 */
package com.melvarix.controller.android.core;

import android.content.Context;

import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.dispatcher.Dispatcher;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class AndroidCoreModule$$ModuleAdapter extends ModuleAdapter<AndroidCoreModule> {
  private static final String[] INJECTS = { };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public AndroidCoreModule$$ModuleAdapter() {
    // Declares no entry points, static injections or includes. The complete and library flags are
    // true, so the graph does not require every binding here to be used.
    super(AndroidCoreModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override
  public AndroidCoreModule newModule() {
    // Builds the instance the graph uses when it loads this module by class instead of receiving
    // an instance.
    return new AndroidCoreModule();
  }

  @Override
  public void getBindings(BindingsGroup map, AndroidCoreModule module) {
    // Keys must match, character for character, the strings that injection sites request: the
    // qualifier annotation, a slash, then the type. Any difference leaves the binding unfound.
    map.contributeProvidesBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
    map.contributeProvidesBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", new ProvideMainDispatcherProvidesAdapter(module));
    map.contributeProvidesBinding("com.melvarix.common.configuration.AtsConfiguration", new ProvideAtsConfigurationProvidesAdapter(module));
  }

  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final AndroidCoreModule module;

    public ProvideApplicationContextProvidesAdapter(AndroidCoreModule module) {
      super("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", true, "com.melvarix.controller.android.core.AndroidCoreModule", "provideApplicationContext");
      this.module = module;
      // Library marking keeps the graph's completeness check from reporting this binding when
      // nothing requests it.
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideApplicationContext();
    }
  }

  public static final class ProvideMainDispatcherProvidesAdapter extends ProvidesBinding<Dispatcher> implements Provider<Dispatcher> {
    private final AndroidCoreModule module;

    public ProvideMainDispatcherProvidesAdapter(AndroidCoreModule module) {
      super("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", true, "com.melvarix.controller.android.core.AndroidCoreModule", "provideMainDispatcher");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Dispatcher get() {
      return module.provideMainDispatcher();
    }
  }

  public static final class ProvideAtsConfigurationProvidesAdapter extends ProvidesBinding<AtsConfiguration> implements Provider<AtsConfiguration> {
    private final AndroidCoreModule module;
    private Binding<Context> context;

    public ProvideAtsConfigurationProvidesAdapter(AndroidCoreModule module) {
      super("com.melvarix.common.configuration.AtsConfiguration", true, "com.melvarix.controller.android.core.AndroidCoreModule", "provideAtsConfiguration");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Looks up the qualified context binding at link time. get reads this field later, so get
      // depends on attach having run first.
      context = (Binding<Context>) linker.requestBinding("@com.melvarix.controller.android.core.AndroidApplicationContext()/android.content.Context", AndroidCoreModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the context lets the graph link it and provide it ahead of this binding.
      getBindings.add(context);
    }

    @Override
    public AtsConfiguration get() {
      // Each call builds a new AndroidConfiguration, but as a singleton binding the graph calls
      // get once per key.
      return module.provideAtsConfiguration(context.get());
    }
  }
}
