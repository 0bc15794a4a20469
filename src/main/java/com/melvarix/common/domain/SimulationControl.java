/*
 * Defines six control commands declared without explicit ids, unlike the identity-coded enums.
 */
package com.melvarix.common.domain;

public enum SimulationControl
{
	PAUSE, RESUME,

	COMPLETE,

	DESTROY,

	MANUAL_START_TARGET,
	MANUAL_CANCEL_TARGET,
}
