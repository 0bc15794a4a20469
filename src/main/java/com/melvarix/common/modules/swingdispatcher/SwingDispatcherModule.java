/*
 * Exposes SwingDispatcher as the application's @MainDispatcher Dispatcher, so main-thread work
 * runs on the Swing event thread.
 */
package com.melvarix.common.modules.swingdispatcher;

import com.melvarix.common.CommonModule;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.MainDispatcher;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(
      injects = {SwingDispatcher.class},
      includes = {CommonModule.class},
      complete = false, library = true)
public class SwingDispatcherModule
{
   @Provides
   @Singleton
   @MainDispatcher
   public Dispatcher provideMainDispatcher(final SwingDispatcher dispatcher)
   {
      return dispatcher;
   }
}
