/*
 * Dagger module that binds AtsConfiguration to the shared PropertyFileConfiguration instance,
 * leaving any other bindings to the including graph.
 */
package com.melvarix.common.modules.propertyfileconfiguration;

import com.melvarix.common.CommonModule;
import com.melvarix.common.configuration.AtsConfiguration;

import dagger.Module;
import dagger.Provides;

@Module(
      injects = {PropertyFileConfiguration.class},
      includes = {CommonModule.class},
      complete = false, library = true)
public class PropertyFileConfigurationModule
{
   @Provides
   public AtsConfiguration provideAtsConfiguration()
   {
      return PropertyFileConfiguration.INSTANCE;
   }
}
