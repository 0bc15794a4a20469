/*
 * Contract describing lift-unit update software: whether it exists, its version, its file name and
 * a stream of its contents.
 */
package com.melvarix.controller.model;

import com.melvarix.common.AtsVersion;

import java.io.InputStream;

public interface LiftUnitSoftwareUpdater {
    boolean hasSoftware();
    AtsVersion getVersion();
    String getUpdateFileName();
    InputStream readUpdateFile();
}
