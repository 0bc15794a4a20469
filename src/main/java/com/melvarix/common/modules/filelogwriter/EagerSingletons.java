package com.melvarix.common.modules.filelogwriter;

import javax.inject.Inject;

/**
 * Holds references to singletons that should be instantiated as soon as the injector is instantiated
 * (as opposed to when they are first used).  You need to make it an eager singleton (typically with
 * a {@code @Provide} method), and then stick a {@code @Inject} annotated field in here, and then add
 * the class to the {@code @Module}'s {@code staticInjections}.
 */
class EagerSingletons {
  /**
   * Filling this field creates the FileLogWriter singleton, which then registers itself with the
   * log engine.
   */
  @Inject static FileLogWriter consoleLogWriter;
}
