package com.melvarix.common.exceptions;

/**
 * Special exception type that will always be a {@link RuntimeException}. Used
 * when need to wrap a checked exception within a context where only runtime
 * exceptions are allowed (e.g., when implementing an interface that doesn't
 * allow passing checked exceptions, such as Runnable).
 */
public class WrappedException  extends RuntimeException {

    public WrappedException(Throwable inner) {
        super(inner);
    }
    
    /**
     * Re-throws the given exception if it is a {@code RuntimeException}.
     * Otherwise throws a new {@code WrappedException} that wraps the given
     * exception.
     */
    public static void rethrow(Throwable ex) {
        // Always throws. Callers that need the exit path visible can write "throw wrap(ex)"
        // instead.
        throw wrap(ex);
    }
    
    /**
     * If the given exception is a {@code RuntimeException}, returns the given
     * exception. Otherwise creates and returns a new
     * {@code WrappedException} that wraps the given exception.
     */
    public static RuntimeException wrap(Throwable ex) {
        // Unchecked exceptions pass through as-is, so a RuntimeException is never nested. Errors
        // are not RuntimeExceptions and are wrapped.
        if(ex instanceof RuntimeException) {
            return (RuntimeException)ex;
        } else {
            return new WrappedException(ex);
        }
    }
}
