/*
 * Runs a java.nio Selector on one dedicated thread and acts as a Dispatcher for that thread. post
 * queues a Runnable in pendingActions, starts the thread on first use and wakes the selector. Each
 * loop pass runs the queued actions, then invokes the attached Handler's callbacks for each ready
 * key. register and trySetOps go through dispatch, so registration and interest changes happen on
 * the selector thread, with results reported through a Promise.
 */
package com.melvarix.common.net;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SelectorEngine implements Dispatcher
{
   /**
    * A pass from select returning to its last callback that takes 50 ms or more is logged; 72 ms
    * logs, 49 ms does not.
    */
   private static final long OPERATION_DURATION_WARNING_MS = 50;

   /**
    * Guarded by its own monitor and drained by the selector thread each pass.
    */
   private final ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();
   private final Logger logger;
   private final Selector selector;
   private final Thread selectorThread;
   private ExceptionManager exceptionManager;

   @Inject
   public SelectorEngine(final CoreLogger logger, final ExceptionManager exceptionManager)
   {
      this.logger = logger.createCategoryLogger("SelectorEngine");
      this.exceptionManager = exceptionManager;
      final Runnable selectorRunnable = new Runnable()
      {
         @Override
         public void run()
         {
            selectorThread();
         }
      };

      selectorThread = new Thread(selectorRunnable, "SelectorEngine");

      Selector openedSelector;

      try
      {
         openedSelector = Selector.open();
      }
      catch (final IOException ex)
      {
         // Java still requires openedSelector to be assigned here, since the compiler treats the
         // rethrow call as able to return.
         WrappedException.rethrow(ex);
         openedSelector = null;
      }

      selector = openedSelector;
   }

   /**
    * Registration is done on the selector thread because channel.register blocks while another
    * thread is inside select. The key is kept on the handler for trySetOps, and failures settle
    * the promise exceptionally.
    */
   public Promise<None> register(final SelectableChannel channel, final int ops, final Handler handler)
   {
      final SettablePromise<None> promise = new SettablePromise<None>();

      dispatch(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               handler.key = channel.register(selector, ops, handler);
               promise.set(None.INSTANCE);
            }
            catch (final Exception e)
            {
               promise.setException(e);
            }
         }
      });

      return promise;
   }

   /**
    * Resolves false when the handler was never registered or its key is cancelled; ops must be
    * within the channel's valid operations.
    */
   public Promise<Boolean> trySetOps(final Handler handler, final int ops)
   {
      final SettablePromise<Boolean> promise = new SettablePromise<Boolean>();

      dispatch(new Runnable()
      {
         @Override
         public void run()
         {
            if (handler.key == null || !handler.key.isValid())
            {
               promise.set(false);
            }
            else
            {
               handler.key.interestOps(ops);
               promise.set(true);
            }
         }
      });

      return promise;
   }

   private void selectorThread()
   {
      final List<Runnable> actions = new ArrayList<Runnable>();

      try
      {
         while (true)
         {
            // A wakeup sent while no select is running makes the next select return at once, so
            // actions posted during a pass still run promptly.
            selector.select();
            final long startTime = System.currentTimeMillis();

            synchronized (pendingActions)
            {
               actions.addAll(pendingActions);
               pendingActions.clear();
            }

            for (final Runnable action : actions)
            {
               action.run();
            }

            actions.clear();

            final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

            while (keys.hasNext())
            {
               final SelectionKey key = keys.next();
               // Selected keys stay in the set until removed, so without this the key would be
               // handled again on the next pass.
               keys.remove();

               // Callbacks may cancel the key or close the channel, and readiness tests on a
               // cancelled key throw, so each test is guarded by isValid.
               if (key.isValid() && key.isConnectable())
               {
                  ((Handler)key.attachment()).onConnect();
               }

               if (key.isValid() && key.isAcceptable())
               {
                  ((Handler)key.attachment()).onAccept();
               }

               if (key.isValid() && key.isReadable())
               {
                  ((Handler)key.attachment()).onRead();
               }

               if (key.isValid() && key.isWritable())
               {
                  ((Handler)key.attachment()).onWrite();
               }
            }

            final long duration = System.currentTimeMillis() - startTime;

            if (duration >= OPERATION_DURATION_WARNING_MS)
            {
               logger.warning().mesg("Selector operation took a long time").tag("duration", duration).end();
            }
         }
      }
      catch (final Exception e)
      {
         // Any exception ends the loop and the thread; post starts the thread only while it is in
         // state NEW, so it is not restarted.
         exceptionManager.raiseUnhandled(e);
      }
   }

   @Override
   public void dispatch(final Runnable runnable)
   {
      if (Thread.currentThread() == selectorThread)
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
      synchronized (pendingActions)
      {
         pendingActions.add(runnable);
      }

      // Locking on this stops two posting threads from both seeing NEW and starting the thread
      // twice.
      synchronized (this)
      {
         if (selectorThread.getState() == Thread.State.NEW)
         {
            selectorThread.start();
         }

         selector.wakeup();
      }
   }

   @Override
   public boolean isInDispatcherContext()
   {
      return Thread.currentThread().equals(selectorThread);
   }

   @Override
   public boolean isRunning()
   {
      return true;
   }

   public static abstract class Handler
   {
      private SelectionKey key;

      protected void onAccept()
      {
      }

      protected void onConnect()
      {
      }

      protected void onRead()
      {
      }

      protected void onWrite()
      {
      }
   }
}
