/*
 * Peripheral error codes, with NONE kept distinct from UNKNOWN.
 */
package com.melvarix.common.domain;

public enum PeripheralErrorCode {
	UNKNOWN,
	NONE,
	UPDATE_FAILURE,
	READ_WRITE_FAILURE,
	INVALID_CHECKSUM,
	INITIALIZATION_FAILURE
}
