/*
 * Defines singleton technology tiers, each holding an integer identity, a minimum firmware version
 * and an ordered list of compatible TargetStyle instances. getByIdentity turns a stored id back
 * into a tier, and callers cycle through the style list with getFirstTargetStyle and
 * getNextTargetStyle. As a LiftUnitSetting, each tier answers firmware compatibility by comparing
 * a version number against its own minimum.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.LiftUnitSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defines a target capability tier and the target styles which are compatible
 * with it.
 */
public abstract class TargetTechnologyType implements LiftUnitSetting {
  // Minimum acceptable target firmware version.
  public static final int MIN_FIRMWARE_VERSION = 18;

  public static final TargetTechnologyType UNKNOWN = new UnknownTechnologyType();
  public static final TargetTechnologyType HIT_SYNC_LEGACY = new HitSyncLegacyTechnologyType();
  public static final TargetTechnologyType HIT_SYNC = new HitSyncTechnologyType();
  public static final TargetTechnologyType E_TYPE = new ETypeTechnologyType();

  private static final TargetTechnologyType[] ALL_TYPES = new TargetTechnologyType[] {
      UNKNOWN,
      HIT_SYNC_LEGACY,
      HIT_SYNC,
      E_TYPE
  };

  /**
   * Unknown ids, such as 7, fall back to UNKNOWN, whose style list and firmware minimum of 0 still
   * leave it usable.
   */
  public static TargetTechnologyType getByIdentity(int id) {
    for (int i = 0; i < ALL_TYPES.length; i++) {
      if (ALL_TYPES[i].getIdentity() == id) {
        return ALL_TYPES[i];
      }
    }
    return UNKNOWN;
  }

  /**
   * Builds a fresh mutable list in ALL_TYPES order on every call, so callers can change it without
   * affecting the tiers.
   */
  public static List<LiftUnitSetting> getTargetTechnologySettingTypes() {
    ArrayList<LiftUnitSetting> types = new ArrayList<>();
    Collections.addAll(types, ALL_TYPES);

    return types;
  }

  private final int identity;
  private final int minFirmwareVersion;
  private final ArrayList<TargetStyle> compatibleTargetStyles;


  private TargetTechnologyType(int identity,
                               int minFirmwareVersion,
                               ArrayList<TargetStyle> compatibleTargetStyles) {
    this.identity = identity;
    this.minFirmwareVersion = minFirmwareVersion;
    this.compatibleTargetStyles = compatibleTargetStyles;
  }

  /**
   * indexOf compares references here, because TargetStyle does not override equals. A style not in
   * the list gives -1, and (-1 + 1) % size selects index 0, so an incompatible style restarts at
   * the first entry; the last entry also wraps to index 0.
   */
  public final TargetStyle getNextTargetStyle(TargetStyle currentStyle) {
    int indexOfCurrentStyle = compatibleTargetStyles.indexOf(currentStyle);

    return compatibleTargetStyles.get((indexOfCurrentStyle + 1) % compatibleTargetStyles.size());
  }

  public final TargetStyle getFirstTargetStyle() {
    return compatibleTargetStyles.get(0);
  }

  public final boolean isTargetStyleCompatible(TargetStyle style) {
    return compatibleTargetStyles.indexOf(style) != -1;
  }

  public final boolean hasMultipleCompatibleTargetStyles() {
    return compatibleTargetStyles.size() > 1;
  }

  /**
   * Returns the tier's own list rather than a copy, so a caller's changes alter the compatible
   * styles that every user of this singleton sees.
   */
  public final ArrayList<TargetStyle> getCompatibleTargetStyles() {
    return compatibleTargetStyles;
  }

  public final int getIdentity() {
    return identity;
  }

  /**
   * UNKNOWN has a minimum of 0 and the other tiers have 18, so version 17 passes only for UNKNOWN
   * and version 18 passes for all tiers.
   */
  @Override
  public boolean isCompatibleWithFirmware(int versionNumber) {
    return versionNumber >= minFirmwareVersion;
  }



  private static class UnknownTechnologyType extends TargetTechnologyType {
    private UnknownTechnologyType() {
      super(0, 0, new ArrayList<>(Arrays.asList(TargetStyle.SILHOUETTE_THREE_ZONES, TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES)));
    }
  }

  private static class HitSyncLegacyTechnologyType extends TargetTechnologyType {
    private HitSyncLegacyTechnologyType() {
      super(1, MIN_FIRMWARE_VERSION, new ArrayList<>(Arrays.asList(TargetStyle.SILHOUETTE_THREE_ZONES,
                                                                   TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES)));
    }
  }

  private static class HitSyncTechnologyType extends TargetTechnologyType {
    private HitSyncTechnologyType() {
      super(2, MIN_FIRMWARE_VERSION, new ArrayList<>(Arrays.asList(TargetStyle.CARBON_FBIQIT)));
    }
  }

  private static class ETypeTechnologyType extends TargetTechnologyType {
    private ETypeTechnologyType() {
      super(3, MIN_FIRMWARE_VERSION, new ArrayList<>(Arrays.asList(TargetStyle.E_TYPE,
                                                                   TargetStyle.F_TYPE)));
    }
  }
}
