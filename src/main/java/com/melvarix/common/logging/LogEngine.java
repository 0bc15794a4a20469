/*
 * Sink that filters, stores and timestamps entries for CoreLogger.
 */
package com.melvarix.common.logging;

public interface LogEngine {
    // Writing methods
    boolean wouldLog(Severity severity, String category);

    void log(Entry entry);

    long getLogMillis();
}
