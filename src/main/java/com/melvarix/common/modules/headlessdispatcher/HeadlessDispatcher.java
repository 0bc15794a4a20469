/*
 * Presents a ThreadedDispatcher as a Dispatcher by forwarding every call to it unchanged. Running
 * state, dispatch context and lifecycle all belong to the wrapped instance, and this class holds
 * no state of its own.
 */
package com.melvarix.common.modules.headlessdispatcher;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.dispatcher.ThreadedDispatcher;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per graph, so every holder of this dispatcher drives the same
 * ThreadedDispatcher.
 */
@Singleton
public class HeadlessDispatcher implements Dispatcher {

    //region Fields

    private final ThreadedDispatcher threadedDispatcher;

    //endregion

    //region Constructors

    @Inject
    public HeadlessDispatcher(ThreadedDispatcher threadedDispatcher) {
        this.threadedDispatcher = threadedDispatcher;
    }

    //endregion

    //region Properties

    @Override
    public boolean isRunning() {
        return threadedDispatcher.isRunning();
    }

    //endregion

    //region Public Methods

    @Override
    public void dispatch(Runnable dispatchTarget) {
        threadedDispatcher.dispatch(dispatchTarget);
    }

    @Override
    public void post(Runnable postTarget) {
        threadedDispatcher.post(postTarget);
    }

    @Override
    public boolean isInDispatcherContext() {
        return threadedDispatcher.isInDispatcherContext();
    }

    //endregion

    //region Public Methods

    public void start() {
        threadedDispatcher.start();
    }

    /**
     * Stopping here stops the wrapped dispatcher for every other holder of it as well.
     */
    public void stop() {
        threadedDispatcher.stop();
    }

    public void startOnCurrentThread() {
        threadedDispatcher.startOnCurrentThread();
    }

    //endregion

}
