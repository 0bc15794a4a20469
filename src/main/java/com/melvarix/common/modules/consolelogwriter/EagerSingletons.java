package com.melvarix.common.modules.consolelogwriter;

import javax.inject.Inject;

/**
 * Holds references to singletons that should be instantiated as soon as the injector is instantiated
 * (as opposed to when they are first used).  You need to make it an eager singleton (typically with
 * a {@code @Provide} method), and then stick a {@code @Inject} annotated field in here, and then add
 * the class to the {@code @Module}'s {@code staticInjections}.
 */
class EagerSingletons {
  /**
   * Filling this static field forces the ConsoleLogWriter singleton into existence, which starts
   * console echoing.
   */
  @Inject static ConsoleLogWriter consoleLogWriter;
}
