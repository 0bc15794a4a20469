/*
 * Registers AppFlavorModule with the Dagger graph. getBindings adds one provides binding under the
 * AppManager key; that binding resolves NullAppManager at link time and hands it to
 * provideAppManager when get is called. INJECTS names NullAppManager's members key so that it can
 * serve as an injection entry point.
 */
package com.melvarix.controller.android;

import com.melvarix.controller.model.AppManager;
import com.melvarix.controller.model.NullAppManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class AppFlavorModule$$ModuleAdapter extends ModuleAdapter<AppFlavorModule> {
  private static final String[] INJECTS = { "members/com.melvarix.controller.model.NullAppManager", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public AppFlavorModule$$ModuleAdapter() {
    // The flags say the module overrides nothing, is complete, so every dependency must resolve
    // within the graph, and is a library, so its unused bindings are not reported.
    super(AppFlavorModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override
  public AppFlavorModule newModule() {
    return new AppFlavorModule();
  }

  @Override
  public void getBindings(BindingsGroup map, AppFlavorModule module) {
    map.contributeProvidesBinding("com.melvarix.controller.model.AppManager", new ProvideAppManagerProvidesAdapter(module));
  }

  public static final class ProvideAppManagerProvidesAdapter extends ProvidesBinding<AppManager> implements Provider<AppManager> {
    private final AppFlavorModule module;
    private Binding<NullAppManager> nullAppManager;

    public ProvideAppManagerProvidesAdapter(AppFlavorModule module) {
      // The true argument makes AppManager a singleton, so the graph calls provideAppManager once
      // and reuses its result.
      super("com.melvarix.controller.model.AppManager", true, "com.melvarix.controller.android.AppFlavorModule", "provideAppManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // AppFlavorModule is passed as the requiring class, so a missing NullAppManager binding is
      // reported against this module.
      nullAppManager = (Binding<NullAppManager>) linker.requestBinding("com.melvarix.controller.model.NullAppManager", AppFlavorModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(nullAppManager);
    }

    @Override
    public AppManager get() {
      return module.provideAppManager(nullAppManager.get());
    }
  }
}
