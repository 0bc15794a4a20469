/*
 * Lists the zone states with fixed numeric identities 0 to 3, for converting to and from integers.
 */
package com.melvarix.common.domain;

/**
 * List of possible zone states
 */
public enum ZoneStyle {
  INACTIVE(0),
  ACTIVE(1),
  FAIL(2),
  EXTENSION(3);

  private final int identity;

  ZoneStyle(int identity) {
    this.identity = identity;
  }

  public int getIdentity() {
    return identity;
  }

  /**
   * Reverses getIdentity; ids outside 0 to 3 throw RuntimeException rather than returning a
   * default.
   */
  public static ZoneStyle getByIdentity(int id) {
    switch (id) {
      case 0:
        return INACTIVE;

      case 1:
        return ACTIVE;

      case 2:
        return FAIL;

      case 3:
        return EXTENSION;

      default:
        throw new RuntimeException("Invalid identity value: " + id);

    }
  }
}
