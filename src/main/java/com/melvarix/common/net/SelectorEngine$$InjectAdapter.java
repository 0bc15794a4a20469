/*
 * Builds SelectorEngine through constructor injection. attach resolves the CoreLogger and
 * ExceptionManager bindings, and getDependencies reports both so the injector can check and link
 * them. get constructs the engine with their values. get must follow attach, as both fields start
 * null.
 */
package com.melvarix.common.net;

import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.CoreLogger;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SelectorEngine$$InjectAdapter extends Binding<com.melvarix.common.net.SelectorEngine> implements Provider<com.melvarix.common.net.SelectorEngine>
{
   private Binding<CoreLogger> coreLogger;
   private Binding<ExceptionManager> exceptionManager;

   public SelectorEngine$$InjectAdapter()
   {
      // The true singleton flag matches @Singleton on SelectorEngine, so the injector keeps a
      // single engine.
      super(
            "com.melvarix.common.net.SelectorEngine", "members/com.melvarix.common.net.SelectorEngine", true, com.melvarix.common.net.SelectorEngine.class);
   }

   @Override
   public void attach(final Linker linker)
   {
      coreLogger = (Binding<CoreLogger>)linker.requestBinding("com.melvarix.common.logging.CoreLogger", SelectorEngine.class, getClass().getClassLoader());
      exceptionManager = (Binding<ExceptionManager>)linker.requestBinding("com.melvarix.common.exceptions.ExceptionManager", SelectorEngine.class, getClass().getClassLoader());
   }

   @Override
   public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
   {
      getBindings.add(coreLogger);
      getBindings.add(exceptionManager);
   }

   @Override
   public com.melvarix.common.net.SelectorEngine get()
   {
      // Argument order follows the constructor: logger first, then exception manager.
      return new com.melvarix.common.net.SelectorEngine(coreLogger.get(), exceptionManager.get());
   }
}
