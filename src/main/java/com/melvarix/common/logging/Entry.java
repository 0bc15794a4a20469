/*
 * Holds one log record (severity, category, capturing thread, time, optional message, throwable
 * and tags) and formats it as one text line plus any stack trace.
 */
package com.melvarix.common.logging;

import com.melvarix.common.util.ThrowableUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Entry {
    private final String category;
    private final Severity severity;
    private final String threadName;
    private long time;

    private String message;
    private Throwable throwable;
    private List<Tag> tags;

    public Entry(Severity severity, String category, long time) {
        this.severity = severity;
        this.category = category;
        // Records the thread that calls the constructor, which for CoreLogger is the thread
        // calling start(), not the one calling end().
        this.threadName = Thread.currentThread().getName();
        this.time = time;
    }

    public String getThrowableString() {
        if (throwable == null) {
            return null;
        }

        return ThrowableUtils.getString(throwable);
    }

    public Iterable<Tag> getTags() {
        // Tags are created lazily in addTag; when none were added this returns an empty list
        // rather than null.
        return tags == null ? Collections.<Tag>emptyList() : tags;
    }

    public void addTag(String name, String value) {
        if (tags == null) tags = new ArrayList<Tag>();
        tags.add(new Tag(name, value));
    }

    public void writeToStream(PrintStream stream) {
        // Splits the millisecond time into seconds and a zero-padded millisecond part; time 12345
        // in category General at INFO on thread main prints "      12.345 [General] I [main]:".
        stream.printf("%8d.%03d [%s] %c [%s]:",
                time / 1000,
                time % 1000,
                category,
                severity.getIdentifier(),
                threadName);

        if (message != null) {
            stream.print(' ');
            stream.print(message);
        }

        if (tags != null) {
            for (Tag tag : tags) {
                stream.print(" {");
                stream.print(tag.getKey());
                stream.print("}");

                // A tag with a null value prints only as " {key}".
                if (tag.getValue() != null) {
                    stream.print(' ');
                    stream.print(tag.getValue());
                }
            }
        }

        // The stack trace starts on its own line below the header.
        if (throwable != null) {
            stream.println();
            throwable.printStackTrace(stream);
        }

        stream.println();

        if (severity == Severity.FATAL) {
            // Flush immediately. We are likely about to exit
            stream.flush();
        }
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getThreadName() {
        return threadName;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public long getTime() {
        return time;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
