/*
 * Logging facade: child loggers extend the category path, and each level method starts an entry
 * builder at that severity.
 */
package com.melvarix.common.logging;

public interface Logger {
    public Logger createAutoChildLogger();

    public Logger createChildLogger(String subcategory);
    
    // Log-writing
    public LogEntryBuilder start(Severity severity);

    public LogEntryBuilder debug();

    public LogEntryBuilder verbose();

    public LogEntryBuilder info();

    public LogEntryBuilder warning();

    public LogEntryBuilder error();

    public LogEntryBuilder fatal();
}
