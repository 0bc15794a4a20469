/*
 * Holds fixed constants for the source and lift-unit version numbers, their snapshot flags, a
 * build time and an Android version name; the private constructor prevents instances.
 */
package com.melvarix.common;

public final class AtsBuildConstants
{
    public static final int SOURCE_VERSION_NUMBER = 34;
    public static final boolean SOURCE_VERSION_IS_SNAPSHOT = false;
    public static final long BUILD_TIME = 1708490210690l;
    public static final int LIFT_UNIT_VERSION_NUMBER = 26;
    public static final boolean LIFT_UNIT_VERSION_IS_SNAPSHOT = false;
    public static final String ANDROID_VERSION_NAME = "39";

    private AtsBuildConstants() {}
}
