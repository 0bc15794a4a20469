/*
 * Buffers log entries in memory and delivers them to registered observers on a low-priority
 * background thread. log appends to a fixed 1024-slot pending array under a monitor and wakes that
 * thread. The thread then swaps the pending and dispatch arrays while holding both the monitor and
 * a reentrant dispatch lock, and publishes each entry while still holding the lock but not the
 * monitor. Severity thresholds are read from configuration once, at construction. init starts the
 * thread; before it runs, entries only accumulate, except that a FATAL entry is delivered at once
 * on the caller's thread.
 */
package com.melvarix.common.modules.javalogengine;

import com.melvarix.common.configuration.AtsConfiguration;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Entry;
import com.melvarix.common.logging.LogEngine;
import com.melvarix.common.logging.Severity;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class JavaLogEngine implements LogEngine, ObserverChannel<JavaLogEngine.Observer> {

    //region Constants

    private static final int ENTRY_BUFFER_SIZE = 1024;

    //endregion

    //region Fields

    private final Provider<CoreLogger> coreLoggerProvider;
    private final ExceptionManager exceptionManager;

    private final PublishableObserverChannel<Observer> observerChannel;
    /**
     * Filled only in the constructor; a category with no entry falls back to
     * defaultSeverityThreshold.
     */
    private final Map<String, Severity> categorySeverityThresholds = new HashMap<String, Severity>();

    private final Severity defaultSeverityThreshold;
    /**
     * Wall-clock time at construction; getLogMillis reports elapsed milliseconds since this point.
     */
    private final long logEpoch;

    /**
     * Guards pendingEntries and pendingEntriesCount, and is the monitor the logging thread waits
     * on.
     */
    private final Object pendingEntriesSyncRoot = new Object();
    private Entry[] pendingEntries = new Entry[ENTRY_BUFFER_SIZE];
    private int pendingEntriesCount = 0;

    /**
     * Held for a whole swap-and-publish cycle, so only one thread at a time touches
     * dispatchEntries and dispatchEntryCount, and batches are never published concurrently.
     */
    private final ReentrantLock dispatchLock = new ReentrantLock();
    private Entry[] dispatchEntries = new Entry[ENTRY_BUFFER_SIZE];
    private int dispatchEntryCount;
    /**
     * Set once by init; while it is null, nothing drains the buffer except the FATAL path.
     */
    private Thread loggingThread;

    //endregion

    //region Constructors

    @Inject
    public JavaLogEngine(AtsConfiguration configuration,
            PublishableObserverChannelFactory observerChannelFactory, ExceptionManager exceptionManager,
            Provider<CoreLogger> coreLoggerProvider) {
        this.coreLoggerProvider = coreLoggerProvider;
        this.exceptionManager = exceptionManager;
        this.observerChannel = observerChannelFactory.create();

        final String severityString = configuration.getProperty("ats.log.severity");
        if (severityString == null) {
            this.defaultSeverityThreshold = Severity.INFO;
        } else {
            this.defaultSeverityThreshold = Severity.parseFromString(severityString);
        }

        for (final String key: configuration.getPropertyNames()) {
            if (!key.startsWith("ats.log.severity.")) {
                continue;
            }

            // A key such as ats.log.severity.Network stores its parsed severity under the category
            // Network.
            categorySeverityThresholds.put(key.substring("ats.log.severity.".length()),
                    Severity.parseFromString(configuration.getProperty(key)));
        }

        this.logEpoch = System.currentTimeMillis();
    }

    //endregion

    //region Public Methods

    public synchronized void init() {
        // synchronized, together with this check, ensures that repeated or concurrent calls start
        // at most one thread.
        if (loggingThread == null) {
            loggingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    logThreadMain();
                }
            }, "LogDispatch");
            loggingThread.setPriority(Thread.MIN_PRIORITY);
            loggingThread.start();
        }
    }

    @Override
    public long getLogMillis() {
        return System.currentTimeMillis() - logEpoch;
    }

    @Override
    public boolean wouldLog(Severity severity, String category) {
        final Severity threshold = categorySeverityThresholds.get(category);
        // An entry is logged when the threshold's value is at least the entry's. For example, a
        // threshold valued 3 admits severities valued 2 or 3 and rejects 4.
        return ((threshold == null) ? defaultSeverityThreshold : threshold).getValue() >= severity.getValue();
    }

    @Override
    public void log(Entry entry) {
        synchronized (pendingEntriesSyncRoot) {
            final int entryCount = pendingEntriesCount;

            // Whenever there's an overflow, drop remaining entries on the floor.
            if (entryCount == pendingEntries.length) {
                return;
            }

            // Handle buffer-full condition.
            if (entryCount == pendingEntries.length - 1) {
                // The last free slot is reserved for this warning, which replaces the incoming
                // entry. Of 1024 slots, 1023 therefore hold caller entries, and later calls are
                // dropped until the next swap.
                entry = new Entry(Severity.WARNING, "General", getLogMillis());
                entry.setMessage("Log buffer full; some log entries may be lost");
            }

            pendingEntries[entryCount] = entry;
            ++pendingEntriesCount;

            // In case we're crashing, make sure this gets logged if it's highest severity.
            if (entry.getSeverity() == Severity.FATAL && !dispatchLock.isHeldByCurrentThread()) {
                // The thread already holding the lock is dispatching; re-entering would swap
                // buffers in the middle of that batch, so its FATAL entry waits in pending
                // instead. Taking the monitor and then the lock follows the same order as the
                // logging thread, so the two cannot deadlock.
                dispatchLock.lock();
                try {
                    swapBuffers();
                    // Delivers every pending entry, the FATAL one included, before log returns.
                    dispatchEntries(dispatchEntries, dispatchEntryCount);
                } finally {
                    dispatchLock.unlock();
                }
            } else {
                // Only logThreadMain waits on this monitor, so waking a single waiter is enough.
                pendingEntriesSyncRoot.notify();
            }
        }
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    //endregion

    //region Helper Methods

    private void logThreadMain() {
        try {
            while (true) {
                synchronized (pendingEntriesSyncRoot) {
                    if (pendingEntriesCount == 0) {
                        // wait releases the monitor. If the thread wakes with nothing pending, the
                        // swap yields an empty batch, which publishes nothing.
                        pendingEntriesSyncRoot.wait();
                    }

                    // The lock is taken before the monitor is released, so a FATAL log cannot swap
                    // buffers between this swap and the dispatch below.
                    dispatchLock.lock();
                    swapBuffers();
                }

                try {
                    // Runs outside the monitor, so log callers are not blocked while observers
                    // run, apart from a FATAL caller waiting for the lock.
                    dispatchEntries(dispatchEntries, dispatchEntryCount);
                } finally {
                    dispatchLock.unlock();
                }
            }
        } catch (Throwable t) {
            // A throw from an observer ends the loop and the thread; loggingThread remains set, so
            // init does not start another.
            exceptionManager.raiseUnhandled(t);
        }
    }

    private void dispatchEntries(Entry[] entries, int entryCount) {
        for (int i = 0; i < entryCount; ++i) {
            final Entry entry = entries[i];
            // One publish per entry, in buffer order; entry is final so the anonymous action can
            // capture it.
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onLogEntryWrite(entry);
                }
            });
        }
    }

    private void swapBuffers() {
        // Both callers hold the monitor and dispatchLock, since this touches fields guarded by
        // each. The arrays are exchanged rather than reallocated, and old references are
        // overwritten as new entries arrive.
        final Entry[] tempEntries = dispatchEntries;
        dispatchEntries = pendingEntries;
        dispatchEntryCount = pendingEntriesCount;
        pendingEntries = tempEntries;
        pendingEntriesCount = 0;
    }

    //endregion

    /**
     * An interface for receiving log entry write notifications.
     */
    public interface Observer {
        /**
         * Called every time an entry is written to the log.
         * @param entry Log entry that was written.
         */
        void onLogEntryWrite(Entry entry);
    }
}
