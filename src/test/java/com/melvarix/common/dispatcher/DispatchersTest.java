/*
 * Tests the dispatchers against one shared contract, then checks what sets each one apart. These
 * are the headless dispatcher's start, stop and run-on-this-thread loop, the Swing dispatcher with
 * no display, the selector engine, a pool dispatcher that runs one task at a time in order, and a
 * thread pool that runs tasks at the same time. JUnit makes a new instance for each test, so each
 * test gets its own graph built from the common, Java log engine and headless dispatcher modules.
 */
package com.melvarix.common.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarix.common.CommonModule;
import com.melvarix.common.TestGraph;
import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcherModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;
import com.melvarix.common.modules.swingdispatcher.SwingDispatcher;
import com.melvarix.common.modules.swingdispatcher.SwingDispatcherModule;
import com.melvarix.common.net.SelectorEngine;

import dagger.ObjectGraph;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DispatchersTest {
    static {
        // Set when the class loads, before any test touches AWT, so the Swing test can run without
        // a display.
        System.setProperty("java.awt.headless", "true");
    }

    private final ObjectGraph og = TestGraph.create("", new CommonModule(), new JavaLogEngineModule(),
            new HeadlessDispatcherModule());

    /**
     * Inside a task: the dispatcher's context, dispatch runs inline, post waits until the tasks
     * queued before it have run.
     */
    static void checkDispatcher(final Dispatcher d) throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch outsideQueued = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // Called from the test thread, which must not count as the dispatcher's context.
        assertFalse(d.isInDispatcherContext());
        d.post(new Runnable() {
            @Override public void run() {
                try {
                    // The first task holds here until the test thread has dispatched "outside".
                    // That task is then queued behind this one instead of racing it.
                    outsideQueued.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the task returns, leaving done uncounted, so the await below
                    // fails the test.
                    return;
                }
                order.add("task in context " + d.isInDispatcherContext());
                d.post(new Runnable() {
                    @Override public void run() {
                        order.add("posted");
                        done.countDown();
                    }
                });
                d.dispatch(new Runnable() {
                    @Override public void run() {
                        order.add("inline");
                    }
                });
                order.add("task end");
            }
        });
        d.dispatch(new Runnable() {
            @Override public void run() {
                order.add("outside");
            }
        });
        outsideQueued.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Trace: the first task runs in context, its dispatch runs "inline" at once, and then the
        // task ends. After that the queue holds "outside", posted from the test thread before the
        // latch opened, ahead of "posted", which was queued inside the task.
        assertEquals(Arrays.asList("task in context true", "inline", "task end", "outside", "posted"), order);
    }

    @Test(timeout = 10000)
    public void headlessDispatcherRunsTasksOnItsThreadAndStopsItsLoop() throws Exception {
        final HeadlessDispatcher d = og.get(HeadlessDispatcher.class);
        d.start();
        checkDispatcher(d);
        d.stop();
        // stop only asks the loop to end, so the test polls until it has ended.
        while (d.isRunning()) {
            Thread.sleep(5);
        }
        // As the testers do: queue work first, then run the loop on this thread until a task stops it.
        final AtomicBoolean ran = new AtomicBoolean();
        d.post(new Runnable() {
            @Override public void run() {
                ran.set(d.isInDispatcherContext());
                d.stop();
            }
        });
        // Blocks this thread while it runs the queued task, and that task stops the loop, so the
        // call returns.
        d.startOnCurrentThread();
        // True proves the task saw this thread as the dispatcher's context.
        assertTrue(ran.get());
        assertFalse(d.isRunning());
    }

    @Test(timeout = 10000)
    public void swingDispatcherRunsOnTheEventThreadWithoutADisplay() throws Exception {
        assertTrue(GraphicsEnvironment.isHeadless());
        // Its own graph: a program binds one main dispatcher.
        checkDispatcher(TestGraph.create("", new SwingDispatcherModule()).get(SwingDispatcher.class));
    }

    @Test(timeout = 10000)
    public void selectorEngineIsADispatcher() throws Exception {
        SelectorEngine engine = og.get(SelectorEngine.class);
        checkDispatcher(engine);
        // trySetOps on a handler the engine has not registered must resolve to false.
        assertFalse(engine.trySetOps(new SelectorEngine.Handler() { }, 0).getResult());
    }

    @Test(timeout = 10000)
    public void sequentialDispatcherRunsPoolTasksOneAtATimeInOrder() throws Exception {
        final SequentialThreadPoolDispatcher d = og.get(SequentialThreadPoolDispatcher.class);
        checkDispatcher(d);
        final AtomicInteger running = new AtomicInteger();
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 200; ++i) {
            final int index = i;
            d.post(new Runnable() {
                @Override public void run() {
                    // Records -1 whenever another task overlaps this one. Slot i must then hold i,
                    // which proves the tasks ran one at a time and in submission order.
                    order.add(running.incrementAndGet() == 1 ? index : -1);
                    running.decrementAndGet();
                    if (index == 199) {
                        done.countDown();
                    }
                }
            });
        }
        // Index 199 is submitted last, so if tasks run in order, its countdown means all 200 have
        // run.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 200; ++i) {
            assertEquals(i, (int) order.get(i));
        }
    }

    @Test(timeout = 10000)
    public void threadPoolRunsTasksSideBySide() throws Exception {
        ThreadPool pool = og.get(ThreadPool.class);
        // Two parties: each task waits for the other, so both get through only if the pool runs
        // them at the same time.
        final CyclicBarrier bothRunning = new CyclicBarrier(2);
        final CountDownLatch met = new CountDownLatch(2);
        for (int i = 0; i < 2; ++i) {
            pool.post(new Runnable() {
                @Override public void run() {
                    try {
                        // A throw here would reach ExceptionManager, which ends the JVM.
                        bothRunning.await(5, TimeUnit.SECONDS);
                        met.countDown();
                    } catch (Exception e) {
                        // met stays short
                    }
                }
            });
        }
        // Six seconds outlasts the tasks' five-second barrier wait, so a barrier timeout shows up
        // as a short count rather than a hang.
        assertTrue(met.await(6, TimeUnit.SECONDS));
    }
}
