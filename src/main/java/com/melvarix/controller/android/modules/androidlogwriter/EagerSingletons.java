package com.melvarix.controller.android.modules.androidlogwriter;

import javax.inject.Inject;

// Static injection target that makes the AndroidLogWriter get created eagerly.
class EagerSingletons {
  /**
   * Assigning this during static injection is what constructs the writer.
   */
  @Inject static AndroidLogWriter androidLogWriter;
}
