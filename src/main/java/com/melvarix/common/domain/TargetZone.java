/*
 * Fixes the four target zones with explicit numbers 0 to 3, and converts those numbers back into
 * zones.
 */
package com.melvarix.common.domain;

public enum TargetZone {
  ZONE_1 (0),
  ZONE_2 (1),
  ZONE_3 (2),
  ZONE_4 (3);

  private final int ordinal;

  TargetZone(int ordinal) {
    this.ordinal = ordinal;
  }

  public int getOrdinal() {
    return ordinal;
  }

  /**
   * Reverses getOrdinal; any other value, such as 4, throws RuntimeException.
   */
  public static TargetZone fromOrdinal(int ordinal) {
    switch (ordinal) {
      case 0:
        return ZONE_1;
      case 1:
        return ZONE_2;
      case 2:
        return ZONE_3;
      case 3:
        return ZONE_4;
      default:
        throw new RuntimeException("Invalid identity value: " + ordinal);
    }
  }
}
