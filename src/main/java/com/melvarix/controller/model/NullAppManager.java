/*
 * AppManager that does nothing. init returns an already-completed promise so callers continue at
 * once, and every preference lookup returns null.
 */
package com.melvarix.controller.model;

import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;

import javax.inject.Inject;

public class NullAppManager implements AppManager {
    @Inject
    public NullAppManager() {
    }

    @Override
    public Promise<None> init() {
        return SettablePromise.COMPLETED_NONE;
    }

    @Override
    public String getPreference(String key) {
        return null;
    }
}
