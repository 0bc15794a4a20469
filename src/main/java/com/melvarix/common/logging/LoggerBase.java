/*
 * Implements Logger for a fixed category string by forwarding every level method to
 * CoreLogger.start(severity, category); subclasses only supply which CoreLogger receives the
 * calls.
 */
package com.melvarix.common.logging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains common logging methods.
 */
public abstract class LoggerBase implements Logger {
    /**
     * Counter per logger instance; AtomicInteger gives concurrent createAutoChildLogger calls
     * distinct numbers, so a logger in category General produces General/1, then General/2.
     */
    private AtomicInteger autoInstanceCount = new AtomicInteger(0);
    private final String category;
    
    protected LoggerBase(String category) {
        this.category = category;
    }
    
    @Override
    public Logger createAutoChildLogger() {
        return createChildLogger(Integer.toString(autoInstanceCount.incrementAndGet()));
    }

    @Override
    public Logger createChildLogger(String subcategory) {
        if (subcategory == null) throw new NullPointerException("subcategory");

        // Child paths nest with '/'; for example category General and subcategory Net give
        // General/Net, and the child still writes through the same CoreLogger.
        return getCoreLogger().createCategoryLogger(category + '/' + subcategory);
    }

    @Override
    public LogEntryBuilder start(Severity severity) {
        return getCoreLogger().start(severity, category);
    }

    @Override
    public LogEntryBuilder debug() {
        return getCoreLogger().start(Severity.DEBUG, category);
    }

    @Override
    public LogEntryBuilder verbose() {
        return getCoreLogger().start(Severity.VERBOSE, category);
    }

    @Override
    public LogEntryBuilder info() {
        return getCoreLogger().start(Severity.INFO, category);
    }

    @Override
    public LogEntryBuilder warning() {
        return getCoreLogger().start(Severity.WARNING, category);
    }

    @Override
    public LogEntryBuilder error() {
        return getCoreLogger().start(Severity.ERROR, category);
    }

    @Override
    public LogEntryBuilder fatal() {
        return getCoreLogger().start(Severity.FATAL, category);
    }
    
    /**
     * CoreLogger returns itself; CategoryLogger returns the instance that created it.
     */
    protected abstract CoreLogger getCoreLogger();
}
