/*
 * Implements Dispatcher over the Swing event dispatch thread: dispatch runs work inline when
 * already on that thread, and otherwise post queues it with invokeLater.
 */
package com.melvarix.common.modules.swingdispatcher;

import com.melvarix.common.dispatcher.Dispatcher;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.SwingUtilities;

@Singleton
public class SwingDispatcher implements Dispatcher
{
   @Inject
   public SwingDispatcher() {}

   @Override
   public void dispatch(final Runnable runnable)
   {
      if (isInDispatcherContext())
      {
         runnable.run();
      }
      else
      {
         post(runnable);
      }
   }

   @Override
   public void post(final Runnable runnable)
   {
      SwingUtilities.invokeLater(runnable);
   }

   @Override
   public boolean isInDispatcherContext()
   {
      return SwingUtilities.isEventDispatchThread();
   }

   /**
    * The Swing event queue needs no startup, so this reports running unconditionally.
    */
   @Override
   public boolean isRunning()
   {
      return true;
   }
}
