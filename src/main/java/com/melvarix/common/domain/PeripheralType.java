/*
 * Peripheral kinds named by part, plus UNKNOWN, without numeric identities.
 */
package com.melvarix.common.domain;

public enum PeripheralType {
	UNKNOWN,
	MCP4726,
	MCP4442,
    ESP32
}
