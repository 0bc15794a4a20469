package com.melvarix.controller.android.core;

import android.content.Context;

import com.melvarix.common.configuration.AtsConfiguration;

import java.io.File;
import java.util.Properties;

/**
 * The app's configuration: log files go to the "logs" folder of the app's files directory; every
 * other key is left to its reader's default.
 */
public class AndroidConfiguration implements AtsConfiguration {
    private final Properties properties = new Properties();

    public AndroidConfiguration(Context context) {
        properties.setProperty(LOG_FILE_PATH, new File(context.getFilesDir(), "logs").getPath());
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getProperty(String key, String def) {
        return properties.getProperty(key, def);
    }

    @Override
    public Iterable<String> getPropertyNames() {
        return properties.stringPropertyNames();
    }
}
