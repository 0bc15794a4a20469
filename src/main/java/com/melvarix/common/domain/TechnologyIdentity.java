/*
 * Maps each singleton identity, chosen by an integer id from 0 to 3, to the target technology
 * tiers it works with and the peripheral types it requires. Both lists are fixed in the nested
 * subclass constructors and queried by list membership on shared instances. UNKNOWN has two empty
 * lists, so it accepts no technology and requires no peripheral.
 */
package com.melvarix.common.domain;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Determines target technology compatibility and the peripheral types
 * a target requires.
 */
public abstract class TechnologyIdentity {
  // Minimum acceptable target firmware version.
  public static final int MIN_FIRMWARE_VERSION = 18;

  public static final TechnologyIdentity UNKNOWN = new UnknownTechnologyIdentity();
  public static final TechnologyIdentity ATS_LEGACY = new LegacyTechnologyIdentity();
  public static final TechnologyIdentity ATI = new ATITechnologyIdentity();
  public static final TechnologyIdentity ATS_E_TYPE = new ETypeTechnologyIdentity();

  private static final TechnologyIdentity[] ALL_TYPES = new TechnologyIdentity[] {
      UNKNOWN,
      ATS_LEGACY,
      ATI,
      ATS_E_TYPE
  };

  /**
   * Unmatched ids fall back to UNKNOWN, which then rejects every tier in
   * isTargetTechnologyCompatible.
   */
  public static TechnologyIdentity getByIdentity(int id) {
    for (int i = 0; i < ALL_TYPES.length; i++) {
      if (ALL_TYPES[i].getIdentity() == id) {
        return ALL_TYPES[i];
      }
    }
    return UNKNOWN;
  }

  private final int identity;
  private final ArrayList<TargetTechnologyType> compatibleTargetTechnologies;
  private final ArrayList<PeripheralType> requiredPeripheralTypes;

  private TechnologyIdentity(int identity,
                             ArrayList<TargetTechnologyType> compatibleTargetTechnologies,
                             ArrayList<PeripheralType> requiredPeripheralTypes) {
    this.identity = identity;
    this.compatibleTargetTechnologies = compatibleTargetTechnologies;
    this.requiredPeripheralTypes = requiredPeripheralTypes;
  }

  /**
   * indexOf compares TargetTechnologyType references, because that class does not override equals;
   * for example, ATS_LEGACY accepts HIT_SYNC_LEGACY but rejects HIT_SYNC.
   */
  public final boolean isTargetTechnologyCompatible(TargetTechnologyType targetTechnology) {
    return compatibleTargetTechnologies.indexOf(targetTechnology) != -1;
  }

  public final boolean isPeripheralTypeRequired(PeripheralType peripheralType) {
    return requiredPeripheralTypes.indexOf(peripheralType) != -1;
  }

  /**
   * This getter and getRequiredPeripheralTypes return the live lists of this shared instance, so a
   * caller's edits change the answers for every user.
   */
  public final ArrayList<TargetTechnologyType> getCompatibleTargetTechnologies() {
    return compatibleTargetTechnologies;
  }

  public final int getIdentity() {
    return identity;
  }

  public final ArrayList<PeripheralType> getRequiredPeripheralTypes() {
    return requiredPeripheralTypes;
  }


  private static class UnknownTechnologyIdentity extends TechnologyIdentity {
    private UnknownTechnologyIdentity() {
      super(0, new ArrayList<>(), new ArrayList<>());
    }
  }

  private static class LegacyTechnologyIdentity extends TechnologyIdentity {
    private LegacyTechnologyIdentity() {
      super(
          1,
          new ArrayList<>(Arrays.asList(TargetTechnologyType.HIT_SYNC_LEGACY)),
          new ArrayList<>()
      );
    }
  }

  /**
   * ATI and ATS_E_TYPE accept the same three tiers and differ only in the peripheral types they
   * require.
   */
  private static class ATITechnologyIdentity extends TechnologyIdentity {
    private ATITechnologyIdentity() {
      super(
          2,
          new ArrayList<>(Arrays.asList(TargetTechnologyType.HIT_SYNC_LEGACY,
                                        TargetTechnologyType.HIT_SYNC,
                                        TargetTechnologyType.E_TYPE)),
          new ArrayList<>(Arrays.asList(PeripheralType.MCP4726))
      );
    }
  }

  private static class ETypeTechnologyIdentity extends TechnologyIdentity {
    private ETypeTechnologyIdentity() {
      super(
          3,
          new ArrayList<>(Arrays.asList(TargetTechnologyType.HIT_SYNC_LEGACY,
                                        TargetTechnologyType.HIT_SYNC,
                                        TargetTechnologyType.E_TYPE)),
          new ArrayList<>(Arrays.asList(PeripheralType.MCP4442, PeripheralType.ESP32))
      );
    }
  }
}
