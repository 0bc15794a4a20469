/*
 * Reports a fatal, unhandled Throwable and then ends the process. raiseUnhandled first notifies
 * every registered Observer through the observer channel, then prints the trace to standard error,
 * runs the optional Crasher, and finally calls System.exit while a background thread stands ready
 * to halt the JVM. getRaiseUnhandledAction hands out the same routine as an Action1 for code that
 * takes callbacks.
 */
package com.melvarix.common.exceptions;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;

public class ExceptionManager implements ObserverChannel<ExceptionManager.Observer> {
    public static ExceptionManager INSTANCE = new ExceptionManager();
    private Crasher crasher;

    public static class FatalExceptionEventArgs {
        private final Throwable exception;

        public FatalExceptionEventArgs(Throwable exception) {
            this.exception = exception;
        }

        public Throwable getException() {
            return exception;
        }
    }

    public interface Observer {
        void onFatalException(ExceptionManager source, FatalExceptionEventArgs e);
    }

    public interface Crasher {
        public void crash();
    }

    private final PublishableObserverChannel<Observer> observerChannel;
    /**
     * Built once per manager, so every caller that needs an Action1 callback shares one object
     * that forwards to raiseUnhandled.
     */
    private final Action1<Throwable> raiseUnhandledAction = new Action1<Throwable>() {

        @Override
        public void call(Throwable e) {
            ExceptionManager.this.raiseUnhandled(e);
        }
    };

    private ExceptionManager() {
        observerChannel = new PublishableObserverChannel<Observer>();
    }

    public void raiseUnhandled(Throwable e) {
        final FatalExceptionEventArgs args = new FatalExceptionEventArgs(e);
        observerChannel.publish(new Action1<ExceptionManager.Observer>() {
            @Override
            public void call(ExceptionManager.Observer observer) {
                observer.onFatalException(ExceptionManager.this, args);
            }
        });

        System.err.println("Unhandled exception; application will exit");
        e.printStackTrace();

        // Read into a local so a concurrent setCrasher cannot swap the value between the null
        // check and the call; any Throwable from crash() is swallowed so the exit steps below
        // still run.
        Crasher crasher = this.crasher;
        if (crasher != null) {
            try {
                crasher.crash();
            } catch (Throwable t2) {
                // Ignored
            }
        }

        // Started before System.exit, which blocks while shutdown hooks run: if the process is
        // still alive 200 ms later, halt(-101) ends it without running hooks, so an exit status of
        // -101 instead of -100 shows that the normal exit stalled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                Runtime.getRuntime().halt(-101);
            }
        }).start();

        System.exit(-100);
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    public Action1<Throwable> getRaiseUnhandledAction() {
        return raiseUnhandledAction;
    }

    public void setCrasher(Crasher crasher) {
        this.crasher = crasher;
    }
}
