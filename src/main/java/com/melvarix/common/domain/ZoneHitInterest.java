/*
 * Per-zone rating that each TargetStyle returns from getZoneHitInterest.
 */
package com.melvarix.common.domain;

public enum ZoneHitInterest {
  HIGH,
  NORMAL,
  LOW,
  HOSTAGE_TAKER
}
