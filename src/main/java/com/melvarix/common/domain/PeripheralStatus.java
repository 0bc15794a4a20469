/*
 * Peripheral availability and activity states, led by UNKNOWN.
 */
package com.melvarix.common.domain;

public enum PeripheralStatus {
	UNKNOWN,
	DEVICE_NOT_AVAILABLE,
	READY,
	UPDATING,
	FAILURE
}
