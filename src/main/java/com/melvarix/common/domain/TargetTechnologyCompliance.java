/*
 * Holds three singleton compliance states, UNKNOWN, COMPATIBLE and INCOMPATIBLE, keyed by the
 * integer identities 0, 1 and 2, which getByIdentity maps back to the shared instance. The private
 * constructor limits subclasses to the nested classes, and these carry nothing beyond their
 * identity.
 */
package com.melvarix.common.domain;

/**
 * Defines target firmware compliance checking for the technology type
 */
public abstract class TargetTechnologyCompliance {
  // Minimum acceptable target firmware version.
  public static final int MIN_FIRMWARE_VERSION = 18;

  public static final TargetTechnologyCompliance UNKNOWN = new UnknownTargetTechnologyCompliance();
  public static final TargetTechnologyCompliance COMPATIBLE = new CompatibleTargetTechnologyCompliance();
  public static final TargetTechnologyCompliance INCOMPATIBLE = new IncompatibleTargetTechnologyCompliance();

  /**
   * Must stay below the constants, because static fields initialise in textual order and an
   * earlier array would hold nulls.
   */
  private static final TargetTechnologyCompliance[] ALL_TYPES = new TargetTechnologyCompliance[] {
      UNKNOWN,
      COMPATIBLE,
      INCOMPATIBLE
  };

  /**
   * Scans ALL_TYPES in order; an unrecognised id such as 3 returns UNKNOWN instead of failing.
   */
  public static TargetTechnologyCompliance getByIdentity(int id) {
    for (int i = 0; i < ALL_TYPES.length; i++) {
      if (ALL_TYPES[i].getIdentity() == id) {
        return ALL_TYPES[i];
      }
    }
    return UNKNOWN;
  }

  private final int identity;

  private TargetTechnologyCompliance(int identity) {
    this.identity = identity;
  }

  public final int getIdentity() {
    return identity;
  }



  private static class UnknownTargetTechnologyCompliance extends TargetTechnologyCompliance {
    private UnknownTargetTechnologyCompliance() {
      super(0);
    }
  }

  private static class CompatibleTargetTechnologyCompliance extends TargetTechnologyCompliance {
    private CompatibleTargetTechnologyCompliance() {
      super(1);
    }
  }

  private static class IncompatibleTargetTechnologyCompliance extends TargetTechnologyCompliance {
    private IncompatibleTargetTechnologyCompliance() {
      super(2);
    }
  }
}
