/*
 * Defines a fixed set of singleton target styles, each mapping every TargetZone to a ZoneBehavior
 * (present, unavailable, or extending another zone) and to a ZoneHitInterest. Each style carries
 * an integer identity from 0 to 9, and getByIdentity turns that number back into the shared
 * instance, falling back to TESTER. The constructor is private, so only the nested subclasses can
 * extend the class, and no code outside it can create more styles. ALL_STYLES holds every style
 * for lookup, while SELECTABLE_TARGET_STYLES is the smaller subset that getSelectableTargetStyles
 * offers.
 */
package com.melvarix.common.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Describes possible target configurations.
 */
public abstract class TargetStyle {
  // behaviors for each zone
  public enum ZoneBehavior {
    NORMAL,
    UNAVAILABLE,
    /**
     * Each EXTENDS_ constant carries the zone it extends, which getExtensionSource returns; NORMAL
     * and UNAVAILABLE use the no-argument constructor and carry none.
     */
    EXTENDS_ZONE_1(TargetZone.ZONE_1),
    EXTENDS_ZONE_2(TargetZone.ZONE_2),
    EXTENDS_ZONE_3(TargetZone.ZONE_3),
    EXTENDS_ZONE_4(TargetZone.ZONE_4);

    private final TargetZone extensionSource;

    ZoneBehavior() {
      this.extensionSource = null;
    }

    ZoneBehavior(TargetZone extensionSource) {
      this.extensionSource = extensionSource;
    }

    public TargetZone getExtensionSource() {
      return extensionSource;
    }

    /**
     * True exactly for the four EXTENDS_ constants, because only their constructor sets a non-null
     * source.
     */
    public boolean isExtensionZone() {
      return extensionSource != null;
    }
  }

  public static final TargetStyle TESTER = new TesterStyle();
  public static final TargetStyle SILHOUETTE_ONE_ZONE = new SilhouetteOneZoneStyle();
  public static final TargetStyle SILHOUETTE_TWO_ZONES = new SilhouetteTwoZonesStyle();
  public static final TargetStyle SILHOUETTE_THREE_ZONES = new SilhouetteThreeZonesStyle();
  public static final TargetStyle DUAL_SILHOUETTES_FOUR_ZONES = new DualSilhouettesFourZonesStyle();
  public static final TargetStyle POPPER = new PopperStyle();
  public static final TargetStyle E_TYPE = new ETypeStyle();
  public static final TargetStyle F_TYPE = new FTypeStyle();
  public static final TargetStyle CARBON_FOUR_ZONES = new CarbonFourZonesStyle();
  public static final TargetStyle CARBON_FBIQIT = new CarbonStyle_FBIQIT();

  /**
   * Must stay declared after the style constants: static fields initialise in textual order, so an
   * array placed above them would hold nulls and getByIdentity would throw on its first lookup.
   */
  private static final TargetStyle[] ALL_STYLES = new TargetStyle[] {
      TESTER,
      SILHOUETTE_ONE_ZONE,
      SILHOUETTE_TWO_ZONES,
      SILHOUETTE_THREE_ZONES,
      DUAL_SILHOUETTES_FOUR_ZONES,
      POPPER,
      E_TYPE,
      F_TYPE,
      CARBON_FOUR_ZONES,
      CARBON_FBIQIT
  };

  /**
   * Scans ALL_STYLES in order comparing identities, so 6 gives E_TYPE; any id outside 0 to 9, such
   * as 12 or -1, returns TESTER rather than failing.
   */
  public static TargetStyle getByIdentity(int id) {
    for (int i = 0; i < ALL_STYLES.length; i++) {
      if (ALL_STYLES[i].getIdentity() == id) {
        return ALL_STYLES[i];
      }
    }

    // return default style
    return TESTER;
  }

  /**
   * TESTER, the one- and two-zone silhouettes, POPPER and CARBON_FOUR_ZONES are left out of this
   * list, although getByIdentity still resolves them.
   */
  private static final TargetStyle[] SELECTABLE_TARGET_STYLES = new TargetStyle[] {
      TargetStyle.SILHOUETTE_THREE_ZONES,
      TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES,
      TargetStyle.E_TYPE,
      TargetStyle.F_TYPE,
      TargetStyle.CARBON_FBIQIT
  };

  /**
   * Wraps the array in a new read-only view on each call, so callers cannot replace entries of the
   * shared array through it.
   */
  public static List<TargetStyle> getSelectableTargetStyles() {
    return Collections.unmodifiableList(Arrays.asList(SELECTABLE_TARGET_STYLES));
  }


  /**
   * Lookup key for getByIdentity; each subclass passes a distinct value, and a duplicate would
   * make the later style in ALL_STYLES unreachable by id.
   */
  private final int identity;

  private TargetStyle(int identity) {
    this.identity = identity;
  }

  public final int getIdentity() {
    return identity;
  }

  /**
   * Most implementations switch on the zone, so a null zone throws NullPointerException, except in
   * styles that return a constant without inspecting it.
   */
  public abstract ZoneBehavior getZoneBehavior(TargetZone zone);

  /**
   * Every zone gets a rating, even one the style marks UNAVAILABLE; for example, ZONE_4 is LOW for
   * CARBON_FBIQIT.
   */
  public abstract ZoneHitInterest getZoneHitInterest(TargetZone zone);


  private static class TesterStyle extends TargetStyle {
    private TesterStyle() {
      super(0);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // all zones normal for testing
      return ZoneBehavior.NORMAL;
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // all zones equal for testing
      return ZoneHitInterest.NORMAL;
    }
  }


  private static class SilhouetteOneZoneStyle extends TargetStyle {
    private SilhouetteOneZoneStyle() {
      super(1);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // ZONE_1 is the only real zone; ZONE_2 and ZONE_3 report EXTENDS_ZONE_1, and ZONE_4 falls
      // through to the default UNAVAILABLE.
      switch (zone) {
        case ZONE_1:
          return ZoneBehavior.NORMAL;
        case ZONE_2:
        case ZONE_3:
          return ZoneBehavior.EXTENDS_ZONE_1;
        default:
          return ZoneBehavior.UNAVAILABLE;
      }
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // all zones equal
      return ZoneHitInterest.NORMAL;
    }
  }


  private static class SilhouetteTwoZonesStyle extends TargetStyle {
    private SilhouetteTwoZonesStyle() {
      super(2);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // Two real zones: ZONE_3 extends ZONE_2, and ZONE_4 is unavailable.
      switch (zone) {
        case ZONE_1:
        case ZONE_2:
          return ZoneBehavior.NORMAL;
        case ZONE_3:
          return ZoneBehavior.EXTENDS_ZONE_2;
        default:
          return ZoneBehavior.UNAVAILABLE;
      }
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // all zones equal
      return ZoneHitInterest.NORMAL;
    }
  }


  private static class SilhouetteThreeZonesStyle extends TargetStyle {
    private SilhouetteThreeZonesStyle() {
      super(3);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      switch (zone) {
        case ZONE_1:
        case ZONE_2:
        case ZONE_3:
          return ZoneBehavior.NORMAL;
        default:
          return ZoneBehavior.UNAVAILABLE;
      }
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // Ratings fall from HIGH in ZONE_1 to LOW in ZONE_3; ZONE_4, which is unavailable in this
      // style, reaches the default NORMAL.
      switch (zone) {
        case ZONE_1:
          return ZoneHitInterest.HIGH;
        case ZONE_2:
          return ZoneHitInterest.NORMAL;
        case ZONE_3:
          return ZoneHitInterest.LOW;
        default:
          return ZoneHitInterest.NORMAL;
      }
    }
  }


  private static class DualSilhouettesFourZonesStyle extends TargetStyle {
    private DualSilhouettesFourZonesStyle() {
      super(4);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // all are present for these target types
      return ZoneBehavior.NORMAL;
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // Uses the same ladder as the three-zone silhouette, and adds HOSTAGE_TAKER for ZONE_4, a
      // rating otherwise returned only by CARBON_FOUR_ZONES.
      switch (zone) {
        case ZONE_1:
          return ZoneHitInterest.HIGH;
        case ZONE_2:
          return ZoneHitInterest.NORMAL;
        case ZONE_3:
          return ZoneHitInterest.LOW;
        case ZONE_4:
          return ZoneHitInterest.HOSTAGE_TAKER;
        default:
          return ZoneHitInterest.NORMAL;
      }
    }
  }


  private static class PopperStyle extends TargetStyle {
    private PopperStyle() {
      super(5);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // This zone mapping is identical to SILHOUETTE_ONE_ZONE, E_TYPE and F_TYPE, so only the
      // identity tells these styles apart.
      switch (zone) {
        case ZONE_1:
          return ZoneBehavior.NORMAL;
        case ZONE_2:
        case ZONE_3:
          return ZoneBehavior.EXTENDS_ZONE_1;
        default:
          return ZoneBehavior.UNAVAILABLE;
      }
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // all equal
      return ZoneHitInterest.NORMAL;
    }
  }

  private static class ETypeStyle extends TargetStyle {
    private ETypeStyle() {
      super(6);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // Same mapping as POPPER.
      switch (zone) {
        case ZONE_1:
          return ZoneBehavior.NORMAL;
        case ZONE_2:
        case ZONE_3:
          return ZoneBehavior.EXTENDS_ZONE_1;
        default:
          return ZoneBehavior.UNAVAILABLE;
      }
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // all equal
      return ZoneHitInterest.NORMAL;
    }
  }


  private static class FTypeStyle extends TargetStyle {
    private FTypeStyle() {
      super(7);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // Same mapping as POPPER.
      switch (zone) {
        case ZONE_1:
          return ZoneBehavior.NORMAL;
        case ZONE_2:
        case ZONE_3:
          return ZoneBehavior.EXTENDS_ZONE_1;
        default:
          return ZoneBehavior.UNAVAILABLE;
      }
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // all equal
      return ZoneHitInterest.NORMAL;
    }
  }

  /**
   * Behaviour and ratings match DUAL_SILHOUETTES_FOUR_ZONES, and only identity 8 differs.
   */
  private static class CarbonFourZonesStyle extends TargetStyle {
    private CarbonFourZonesStyle() {
      super(8);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      // all are present for these target types
      return ZoneBehavior.NORMAL;
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      switch (zone) {
        case ZONE_1:
          return ZoneHitInterest.HIGH;
        case ZONE_2:
          return ZoneHitInterest.NORMAL;
        case ZONE_3:
          return ZoneHitInterest.LOW;
        case ZONE_4:
          return ZoneHitInterest.HOSTAGE_TAKER;
        default:
          return ZoneHitInterest.NORMAL;
      }
    }
  }

  private static class CarbonStyle_FBIQIT extends TargetStyle {
    private CarbonStyle_FBIQIT() {
      super(9);
    }

    @Override
    public ZoneBehavior getZoneBehavior(TargetZone zone) {
      switch (zone) {
        case ZONE_1:
        case ZONE_2:
        case ZONE_3:
          return ZoneBehavior.NORMAL;
        default:
          return ZoneBehavior.UNAVAILABLE;
      }
    }

    @Override
    public ZoneHitInterest getZoneHitInterest(TargetZone zone) {
      // ZONE_1 and ZONE_3 both rate LOW with ZONE_2 NORMAL, unlike the silhouette ladder where
      // ZONE_1 is HIGH; the default also gives LOW for ZONE_4.
      switch (zone) {
        case ZONE_1:
          return ZoneHitInterest.LOW;
        case ZONE_2:
          return ZoneHitInterest.NORMAL;
        case ZONE_3:
          return ZoneHitInterest.LOW;
        default:
          return ZoneHitInterest.LOW;
      }
    }
  }

}
