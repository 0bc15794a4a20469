/*
 * Echoes each log entry the JavaLogEngine reports to standard output; constructing it registers
 * the observer, so building it is what turns console output on.
 */
package com.melvarix.common.modules.consolelogwriter;

import com.melvarix.common.logging.Entry;
import com.melvarix.common.modules.javalogengine.JavaLogEngine;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class ConsoleLogWriter {
  
  private final JavaLogEngine.Observer loggerObserver = new JavaLogEngine.Observer() {
    
    @Override
    public void onLogEntryWrite(Entry entry) {
      entry.writeToStream(System.out);
    }
  };
  
  @Inject
  public ConsoleLogWriter(JavaLogEngine logger) {
    logger.addObserver(loggerObserver);
  }

}
