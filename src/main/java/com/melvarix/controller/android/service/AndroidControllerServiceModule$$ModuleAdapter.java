/*
 * Describes AndroidControllerServiceModule to Dagger at run time and contributes its two provider
 * methods as bindings. getBindings registers one adapter for each @Provides method under the
 * interface key. During linking, each adapter's attach resolves the binding for the concrete
 * class, and get calls the module method with that instance. The module methods return their
 * argument, so MdnsSubscriber resolves to the PersistentMdnsSusbcriber object and RelayLocator to
 * the AndroidRelayLocator object.
 */
package com.melvarix.controller.android.service;

import com.melvarix.common.mdns.MdnsSubscriber;
import com.melvarix.controller.ControllerLibraryModule;
import com.melvarix.controller.android.core.AndroidCoreModule;
import com.melvarix.controller.client.RelayLocator;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A module adapter for {@link AndroidControllerServiceModule}.
 */
public final class AndroidControllerServiceModule$$ModuleAdapter
  extends ModuleAdapter<AndroidControllerServiceModule> {
  /**
   * Members-injection keys for the four classes named in the module's injects list.
   */
  private static final String[] INJECTS = {
    "members/com.melvarix.controller.android.service.AndroidRelayLocator",
    "members/com.melvarix.controller.android.service.AndroidWiFiUtils",
    "members/com.melvarix.controller.android.service.AtsControllerService",
    "members/com.melvarix.controller.android.service.PersistentMdnsSusbcriber",
  };

  /**
   * Empty because the module declares no staticInjections.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  private static final Class<?>[] INCLUDES = {
    AndroidCoreModule.class,
    ControllerLibraryModule.class,
  };

  public AndroidControllerServiceModule$$ModuleAdapter() {
    // The trailing arguments mark the module as incomplete and as a library, matching complete =
    // false and library = true on its annotation.
    super(AndroidControllerServiceModule.class, INJECTS, STATIC_INJECTIONS,
        false, INCLUDES, false, true
      );
  }

  @Override
  public AndroidControllerServiceModule newModule() {
    return new AndroidControllerServiceModule();
  }

  @Override
  public void getBindings(BindingsGroup map,
    AndroidControllerServiceModule module) {
    // The keys are the fully qualified interface names, so any request for MdnsSubscriber or
    // RelayLocator is served by these adapters.
    map.contributeProvidesBinding("com.melvarix.common.mdns.MdnsSubscriber",
      new ProvideMdnsSubscriberProvidesAdapter(module));
    map.contributeProvidesBinding("com.melvarix.controller.client.RelayLocator",
      new ProvideRelayLocatorProvidesAdapter(module));
  }

  public static final class ProvideMdnsSubscriberProvidesAdapter
      extends ProvidesBinding<MdnsSubscriber>
      implements Provider<MdnsSubscriber> {
    private final AndroidControllerServiceModule module;
    private Binding<PersistentMdnsSusbcriber> mdnsSubscriber;

    public ProvideMdnsSubscriberProvidesAdapter(AndroidControllerServiceModule module) {
      // The true argument makes this provider a singleton, matching @Singleton on
      // provideMdnsSubscriber. The last two arguments name the module class and the method it
      // stands for.
      super("com.melvarix.common.mdns.MdnsSubscriber", true, "com.melvarix.controller.android.service.AndroidControllerServiceModule", "provideMdnsSubscriber");
      this.module = module;
      // Marks the binding as part of a library module, in line with library = true on the module.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      mdnsSubscriber = (Binding<PersistentMdnsSusbcriber>) linker.requestBinding("com.melvarix.controller.android.service.PersistentMdnsSusbcriber", AndroidControllerServiceModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(mdnsSubscriber);
    }

    @Override
    public MdnsSubscriber get() {
      // provideMdnsSubscriber returns the subscriber it is given, so the result is the instance
      // from the PersistentMdnsSusbcriber binding. attach must have run first.
      return module.provideMdnsSubscriber(mdnsSubscriber.get());
    }
  }

  public static final class ProvideRelayLocatorProvidesAdapter
      extends ProvidesBinding<RelayLocator>
      implements Provider<RelayLocator> {
    private final AndroidControllerServiceModule module;
    private Binding<AndroidRelayLocator> relayLocator;

    public ProvideRelayLocatorProvidesAdapter(AndroidControllerServiceModule module) {
      super("com.melvarix.controller.client.RelayLocator", true, "com.melvarix.controller.android.service.AndroidControllerServiceModule", "provideRelayLocator");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      relayLocator = (Binding<AndroidRelayLocator>) linker.requestBinding("com.melvarix.controller.android.service.AndroidRelayLocator", AndroidControllerServiceModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
      getBindings.add(relayLocator);
    }

    @Override
    public RelayLocator get() {
      // Follows the same pattern as the MdnsSubscriber adapter: the AndroidRelayLocator instance
      // is returned under the RelayLocator key.
      return module.provideRelayLocator(relayLocator.get());
    }
  }
}
