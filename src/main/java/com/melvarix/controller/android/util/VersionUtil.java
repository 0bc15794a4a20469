package com.melvarix.controller.android.util;

import com.melvarix.common.AtsVersion;

import java.text.DateFormat;

/**
 * Utilities for versions.
 */
public class VersionUtil {

    // for static methods
    private VersionUtil() {}


//---------------------
// PUBLIC
//---------------------


    /**
     * Format a descriptive string describing the version, including date.
     *
     * @param   atsVersion  the version object; not null
     *
     * @return descriptive string, never null
     */
    public static String getVersionString(final AtsVersion atsVersion) {
        // A null atsVersion fails here with a NullPointerException before any formatting.
        return getVersionString(atsVersion.version, atsVersion.isSnapshot, atsVersion.buildTime);
    }


    /**
     * Format a descriptive string describing the version, including date.
     *
     * @param   versionCode  the version
     * @param   isSnapshot   true if this is a snapshot/development release
     * @param   buildTime    when the version was built, in milliseconds since Jan. 1 1970
     *
     * @return descriptive string, never null
     */
    public static String getVersionString(final int versionCode,
                                          final boolean isSnapshot,
                                          final long buildTime)
    {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(versionCode);
        // if snapshot, include build time
        final DateFormat dateFormatter;
        // Snapshots show date and time, releases only the date. Both use the device's default
        // locale and time zone, so the text varies by device.
        if (isSnapshot) {
            stringBuilder.append("-SNAPSHOT");
            dateFormatter = DateFormat.getDateTimeInstance();
        }
        else {
            dateFormatter = DateFormat.getDateInstance();
        }
        // DateFormat.format(Object) takes the boxed long as milliseconds. For example, 42 as a
        // snapshot gives "42-SNAPSHOT (<date> <time>)", and as a release "42 (<date>)".
        stringBuilder.append(" (").append(dateFormatter.format(buildTime)).append(")");
        return stringBuilder.toString();
    }
}
