/*
 * Root logger that turns log calls into Entry objects and hands them to a LogEngine. Every logger,
 * whether this one or a CategoryLogger made by createCategoryLogger, ends up in start(severity,
 * category). That method asks the engine whether the entry would be written and returns either a
 * builder that fills a real Entry or one that drops all input. The constructor also writes a
 * startup entry and registers with the ExceptionManager so fatal exceptions are logged before the
 * process exits.
 */
package com.melvarix.common.logging;

import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.util.DateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CoreLogger extends LoggerBase {
    public static final String DEFAULT_CATEGORY = "General";

    private final LogEngine logEngine;

    @Inject
    public CoreLogger(ExceptionManager fatalExceptionManager, LogEngine logEngine) {
        super(DEFAULT_CATEGORY);

        // Must be assigned before the startup entry below, since start() consults logEngine.
        this.logEngine = logEngine;

        // Write a startup log entry with build information
        start(Severity.INFO)
                .mesg("CoreLogger created")
                .tag("now", DateUtils.dateTimeToISO8601((System.currentTimeMillis())))
                .tag("sourceVersion", 34)
                .tag("sourceVersionIsSnapshot", false)
                .tag("buildTime", DateUtils.dateTimeToISO8601(1708490210690L))
                .end();

        // The observer catches Exception so that a failing log write cannot interrupt
        // raiseUnhandled before it reaches the exit steps.
        fatalExceptionManager.addObserver(new ExceptionManager.Observer() {
            private final Logger fatalExceptionLogger = createCategoryLogger("FatalException");

            @Override
            public void onFatalException(ExceptionManager source, ExceptionManager.FatalExceptionEventArgs e) {
                try {
                    fatalExceptionLogger.fatal()
                            .mesg("An unhandled exception has occurred and the program must exit")
                            .err(e.getException())
                            .end();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });
    }

    // Writing methods
    private void writeEntry(Entry entry) {
        logEngine.log(entry);
    }

    @Override
    public LogEntryBuilder start(Severity severity) {
        return start(severity, DEFAULT_CATEGORY);
    }

    LogEntryBuilder start(Severity severity, String category) {
        if (willLog(severity, category)) {
            // The entry's time comes from the engine's clock, not System.currentTimeMillis, and is
            // fixed when start is called rather than at end().
            return new CoreLogEntryBuilder(new Entry(severity, category, logEngine.getLogMillis()));
        } else {
            // Returned when the engine would drop the entry, so callers can chain mesg, tag, err
            // and end without checking the level first.
            return new FakeLogEntryBuilder();
        }
    }

    public boolean willLog(Severity severity, String category) {
        return logEngine.wouldLog(severity, category);
    }

    public Logger createCategoryLogger(String category) {
        if (category == null) throw new NullPointerException("category");
        return new CategoryLogger(this, category);
    }

    @Override
    protected CoreLogger getCoreLogger() {
        return this;
    }

    private class CoreLogEntryBuilder implements LogEntryBuilder {
        private Entry entry;

        CoreLogEntryBuilder(Entry entry) {
            this.entry = entry;
        }

        @Override
        public LogEntryBuilder mesg(String message) {
            entry.setMessage(message);
            return this;
        }

        @Override
        public LogEntryBuilder tag(String name, Object value) {
            // Values are converted to text at this point; for example tag("sourceVersion", 34)
            // stores "34", and a null value stays null.
            entry.addTag(name, value == null ? null : value.toString());
            return this;
        }

        @Override
        public LogEntryBuilder err(Throwable throwable) {
            entry.setThrowable(throwable);
            return this;
        }

        @Override
        public void end() {
            // end() detaches the entry before writing it, so this builder cannot keep changing an
            // entry that the engine already holds.
            final Entry entry = this.entry;
            this.entry = null;
            writeEntry(entry);
        }
    }

    private static class FakeLogEntryBuilder implements LogEntryBuilder {
        @Override
        public LogEntryBuilder mesg(String message) {
            return this;
        }

        @Override
        public LogEntryBuilder tag(String name, Object value) {
            return this;
        }

        @Override
        public LogEntryBuilder err(Throwable throwable) {
            return this;
        }

        @Override
        public void end() {
        }
    }
}
