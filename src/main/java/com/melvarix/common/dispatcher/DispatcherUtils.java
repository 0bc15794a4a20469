/*
 * Bridges dispatched work and promises: each helper wraps work so that its success or failure
 * settles a SettablePromise handed back to the caller.
 */
package com.melvarix.common.dispatcher;

import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Tuple;
import com.melvarix.common.util.Tuple2;

import java.util.concurrent.Callable;

public final class DispatcherUtils {

    private DispatcherUtils() {
    }

    /**
     * Returns the wrapper and its promise. The promise settles only when the wrapper runs, with
     * None.INSTANCE on success or the caught Throwable, which is not rethrown.
     */
    static Tuple2<Runnable, Promise<None>> wrapRunnable (final Runnable runnable){
        final SettablePromise<None> promise = SettablePromise.create();
        return Tuple.create(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                    promise.set(None.INSTANCE);
                } catch (Throwable t){
                    promise.setException(t);
                }
            }
        }, (Promise<None>)promise);
    }

    /**
     * Goes through dispatch, so on the dispatcher's own thread the callable runs at once and the
     * promise is already settled on return. Elsewhere it settles later, and exceptions from call
     * are captured into the promise.
     */
    public static <T> Promise<T> dispatchCallable (Dispatcher dispatcher, final Callable<T> callable){
        final SettablePromise<T> promise = SettablePromise.create();
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    promise.set(callable.call());
                } catch (Exception e){
                    promise.setException(e);
                }
            }
        });
        return promise;
    }

}
