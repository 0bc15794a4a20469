/*
 * Defines three simulation states with no explicit numeric identity.
 */
package com.melvarix.common.domain;

public enum SimulationState
{
	PAUSED, RUNNING, COMPLETED
}
