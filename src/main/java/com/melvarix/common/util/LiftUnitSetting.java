package com.melvarix.common.util;

/**
 * Decides per firmware API version whether a lift may connect to the controller.
 */
public interface LiftUnitSetting {
  /**
   * Checks whether the device could be used with specific firmware version.
   *
   * @param apiVersion device's supported API version
   * @return true if lift should be connected to the controller
   */
  boolean isCompatibleWithFirmware(int apiVersion);
}
