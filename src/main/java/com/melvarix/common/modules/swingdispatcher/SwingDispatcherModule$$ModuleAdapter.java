/*
 * Supplies the @MainDispatcher-qualified Dispatcher binding for the injector. getBindings
 * registers ProvideMainDispatcherProvidesAdapter under the qualified key. During linking, attach
 * resolves the SwingDispatcher binding and getDependencies reports it for graph validation. get
 * then passes the resolved SwingDispatcher to provideMainDispatcher, so it relies on attach having
 * run first, since dispatcher is null until then.
 */
package com.melvarix.common.modules.swingdispatcher;

import com.melvarix.common.CommonModule;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class SwingDispatcherModule$$ModuleAdapter extends ModuleAdapter<SwingDispatcherModule>
{
   private static final String[] INJECTS =
   {
         "members/com.melvarix.common.modules.swingdispatcher.SwingDispatcher",
   };
   private static final Class<?>[] STATIC_INJECTIONS = {};
   private static final Class<?>[] INCLUDES =
   {
         CommonModule.class,
   };

   public SwingDispatcherModule$$ModuleAdapter()
   {
      // Same metadata as the @Module annotation: SwingDispatcher injectable, CommonModule
      // included, not complete, library.
      super(
            SwingDispatcherModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
   }

   public static final class ProvideMainDispatcherProvidesAdapter extends ProvidesBinding<com.melvarix.common.dispatcher.Dispatcher>
         implements Provider<com.melvarix.common.dispatcher.Dispatcher>
   {
      private final SwingDispatcherModule module;
      private Binding<SwingDispatcher> dispatcher;

      public ProvideMainDispatcherProvidesAdapter(final SwingDispatcherModule module)
      {
         // The key puts the @MainDispatcher qualifier before the type; true makes the binding
         // singleton, matching @Singleton on the provider method.
         super(
               "@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", true, "com.melvarix.common.modules.swingdispatcher.SwingDispatcherModule", "provideMainDispatcher");
         this.module = module;
         setLibrary(true);
      }

      @Override
      public void attach(final Linker linker)
      {
         // Resolves SwingDispatcher by its plain type key, which its own inject adapter serves.
         dispatcher = (Binding<SwingDispatcher>)linker.requestBinding("com.melvarix.common.modules.swingdispatcher.SwingDispatcher", SwingDispatcherModule.class, getClass().getClassLoader());
      }

      @Override
      public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
      {
         getBindings.add(dispatcher);
      }

      @Override
      public com.melvarix.common.dispatcher.Dispatcher get()
      {
         // The module method returns its argument, so the qualified binding and the plain
         // SwingDispatcher binding yield the same object.
         return module.provideMainDispatcher(dispatcher.get());
      }
   }

   @Override
   public SwingDispatcherModule newModule()
   {
      return new SwingDispatcherModule();
   }

   @Override
   public void getBindings(final BindingsGroup map, final SwingDispatcherModule module)
   {
      map.contributeProvidesBinding("@com.melvarix.common.dispatcher.MainDispatcher()/com.melvarix.common.dispatcher.Dispatcher", new ProvideMainDispatcherProvidesAdapter(module));
   }
}
