/*
 * Logger that discards everything: every level method hands back one shared builder whose methods
 * do nothing, and child-logger requests return this same instance, so code can log through it
 * without a null check or a LogEngine.
 */
package com.melvarix.common.logging;

public final class NullLogger implements Logger {
    /**
     * One stateless builder is shared by all calls, so this logger allocates nothing per entry.
     */
    private static final NullLogEntryBuilder LOG_ENTRY_BUILDER_INSTANCE = new NullLogEntryBuilder();

    /**
     * The constructor is private, so callers use this shared instance.
     */
    public static final NullLogger INSTANCE = new NullLogger();

    private NullLogger() {
    }

    @Override
    public Logger createAutoChildLogger() {
        // Children of this logger are the same logger, so no category string is ever built.
        return this;
    }

    @Override
    public Logger createChildLogger(String subcategory) {
        // Does nothing
        return this;
    }

    @Override
    public LogEntryBuilder start(Severity severity) {
        // Does nothing
        return LOG_ENTRY_BUILDER_INSTANCE;
    }

    @Override
    public LogEntryBuilder debug() {
        // Does nothing
        return LOG_ENTRY_BUILDER_INSTANCE;
    }

    @Override
    public LogEntryBuilder verbose() {
        // Does nothing
        return LOG_ENTRY_BUILDER_INSTANCE;
    }

    @Override
    public LogEntryBuilder info() {
        // Does nothing
        return LOG_ENTRY_BUILDER_INSTANCE;
    }

    @Override
    public LogEntryBuilder warning() {
        // Does nothing
        return LOG_ENTRY_BUILDER_INSTANCE;
    }

    @Override
    public LogEntryBuilder error() {
        // Does nothing
        return LOG_ENTRY_BUILDER_INSTANCE;
    }

    @Override
    public LogEntryBuilder fatal() {
        // Does nothing
        return LOG_ENTRY_BUILDER_INSTANCE;
    }

    /**
     * Every method returns this or does nothing, so a chained call ends with no effect.
     */
    private static class NullLogEntryBuilder implements LogEntryBuilder {
        @Override
        public LogEntryBuilder mesg(String message) {
            // Does nothing
            return this;
        }

        @Override
        public LogEntryBuilder tag(String name, Object value) {
            // Does nothing
            return this;
        }

        @Override
        public LogEntryBuilder err(Throwable throwable) {
            // Does nothing
            return this;
        }

        @Override
        public void end() {
            // Does nothing
        }
    }

}
