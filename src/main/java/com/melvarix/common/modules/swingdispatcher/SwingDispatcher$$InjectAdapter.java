/*
 * Injector binding that creates SwingDispatcher through its no-argument constructor; with no
 * dependencies, it needs no attach or getDependencies.
 */
package com.melvarix.common.modules.swingdispatcher;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SwingDispatcher$$InjectAdapter extends Binding<com.melvarix.common.modules.swingdispatcher.SwingDispatcher> implements Provider<com.melvarix.common.modules.swingdispatcher.SwingDispatcher>
{
   public SwingDispatcher$$InjectAdapter()
   {
      // The true flag marks the binding singleton, matching @Singleton on the class, so the
      // injector reuses one instance.
      super(
            "com.melvarix.common.modules.swingdispatcher.SwingDispatcher", "members/com.melvarix.common.modules.swingdispatcher.SwingDispatcher", true, com.melvarix.common.modules.swingdispatcher.SwingDispatcher.class);
   }

   @Override
   public com.melvarix.common.modules.swingdispatcher.SwingDispatcher get()
   {
      return new com.melvarix.common.modules.swingdispatcher.SwingDispatcher();
   }
}
