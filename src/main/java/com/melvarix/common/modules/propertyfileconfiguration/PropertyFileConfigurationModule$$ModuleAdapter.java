/*
 * Registers the module's single provider with the injector without reflection. The constructor
 * passes the module's metadata, and newModule creates the module instance. getBindings contributes
 * a binding under the AtsConfiguration key, and that binding's get forwards to
 * provideAtsConfiguration on the instance.
 */
package com.melvarix.common.modules.propertyfileconfiguration;

import com.melvarix.common.CommonModule;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class PropertyFileConfigurationModule$$ModuleAdapter extends ModuleAdapter<PropertyFileConfigurationModule>
{
   private static final String[] INJECTS =
   {
         "members/com.melvarix.common.modules.propertyfileconfiguration.PropertyFileConfiguration",
   };
   private static final Class<?>[] STATIC_INJECTIONS = {};
   private static final Class<?>[] INCLUDES =
   {
         CommonModule.class,
   };

   public PropertyFileConfigurationModule$$ModuleAdapter()
   {
      // Arguments mirror the @Module annotation: the members key of PropertyFileConfiguration as
      // injectable, no static injections, no overrides, CommonModule included, complete false and
      // library true.
      super(
            PropertyFileConfigurationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
   }

   public static final class ProvideAtsConfigurationProvidesAdapter extends ProvidesBinding<com.melvarix.common.configuration.AtsConfiguration>
         implements Provider<com.melvarix.common.configuration.AtsConfiguration>
   {
      private final PropertyFileConfigurationModule module;

      public ProvideAtsConfigurationProvidesAdapter(final PropertyFileConfigurationModule module)
      {
         // The false flag means the binding is not singleton-scoped, so each get calls the
         // provider method again; that method returns the same shared INSTANCE anyway.
         super(
               "com.melvarix.common.configuration.AtsConfiguration", false, "com.melvarix.common.modules.propertyfileconfiguration.PropertyFileConfigurationModule", "provideAtsConfiguration");
         this.module = module;
         setLibrary(true);
      }

      @Override
      public com.melvarix.common.configuration.AtsConfiguration get()
      {
         return module.provideAtsConfiguration();
      }
   }

   @Override
   public PropertyFileConfigurationModule newModule()
   {
      return new PropertyFileConfigurationModule();
   }

   @Override
   public void getBindings(final BindingsGroup map, final PropertyFileConfigurationModule module)
   {
      // Other bindings find this provider only through this exact key string.
      map.contributeProvidesBinding("com.melvarix.common.configuration.AtsConfiguration", new ProvideAtsConfigurationProvidesAdapter(module));
   }
}
