/*
 * Fluent builder for one log entry; CoreLogger's builder writes only on end().
 */
package com.melvarix.common.logging;

public interface LogEntryBuilder {
    LogEntryBuilder mesg(String message);

    LogEntryBuilder tag(String name, Object value);

    LogEntryBuilder err(Throwable throwable);

    void end();
}
