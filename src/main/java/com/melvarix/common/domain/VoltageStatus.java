/*
 * Classifies a voltage reading as normal, too high or too low.
 */
package com.melvarix.common.domain;

public enum VoltageStatus {
  NORMAL,
  TOO_HIGH,
  TOO_LOW
}
