package com.melvarix.common.dispatcher;

/**
 * post always defers the task. dispatch runs it inline when already on the dispatcher's thread.
 * Pick post when the caller must finish first.
 */
public interface Dispatcher {
    /**
     * Indicates if dispatcher is running and can accept some task to process
     * @return is dispatcher running or not
     */
    boolean isRunning();
    /**
     * Post task to dispatcher. Task will be executed asynchronously but later on!
     * @param task task to process
     */
    void post(Runnable task);
    /**
     * Dispatch task. If called in dispatcher's context, it will be executed right away (synchronously).
     * If called outside it, it will be asynchronously posted for later execution.
     * @param task task to process
     */
    void dispatch(Runnable task);
    /**
     * Allows dispatcher clients to discover if calling is done in dispatcher's context.
     * @return is calling done in context of dispatcher
     */
    boolean isInDispatcherContext();
}
