/*
 * Forwards each entry written to the shared JavaLogEngine into Android's logcat. The constructor
 * registers an observer with the engine. Each entry the observer receives becomes a Log call
 * chosen by severity, with the entry's category as the tag, a message built by buildMessage, and
 * the entry's throwable.
 */
package com.melvarix.controller.android.modules.androidlogwriter;

import android.util.Log;

import com.melvarix.common.logging.Entry;
import com.melvarix.common.logging.Tag;
import com.melvarix.common.modules.javalogengine.JavaLogEngine;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class AndroidLogWriter {

  private final JavaLogEngine.Observer loggerObserver = new JavaLogEngine.Observer() {
    @Override
    public void onLogEntryWrite(Entry entry) {
      // FATAL goes to Log.wtf and VERBOSE goes to Log.d, and any severity not listed here falls to
      // the default and is written with Log.v.
      switch (entry.getSeverity()) {
        case FATAL:
          Log.wtf(entry.getCategory(), buildMessage(entry), entry.getThrowable());
          break;
        case ERROR:
          Log.e(entry.getCategory(), buildMessage(entry), entry.getThrowable());
          break;
        case WARNING:
          Log.w(entry.getCategory(), buildMessage(entry), entry.getThrowable());
          break;
        case INFO:
          Log.i(entry.getCategory(), buildMessage(entry), entry.getThrowable());
          break;
        case VERBOSE:
          Log.d(entry.getCategory(), buildMessage(entry), entry.getThrowable());
          break;
        default:
          Log.v(entry.getCategory(), buildMessage(entry), entry.getThrowable());
          break;
      }
    }

  };

  @Inject public AndroidLogWriter(JavaLogEngine logger) {
    logger.addObserver(loggerObserver);
  }

  private static String buildMessage(Entry entry) {
    // Example: thread main, message started, and tags id=7 and flag with a null value give
    // "[main]: started {id} 7 {flag}"; with a null message and no tags the text is just "[main]:".
    StringBuilder sb = new StringBuilder("[")
        .append(entry.getThreadName()).append("]:");

    if (entry.getMessage() != null) {
      sb.append(' ').append(entry.getMessage());
    }

    // Append tags if any
    if (entry.getTags() != null) {
      for (Tag tag : entry.getTags()) {
        sb.append(" {").append(tag.getKey()).append("}");
        if (tag.getValue() != null) {
          sb.append(' ').append(tag.getValue());
        }
      }
    }

    return sb.toString();
  }

}
