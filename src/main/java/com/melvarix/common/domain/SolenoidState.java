/*
 * Defines two solenoid positions with no explicit ids; DOWN has ordinal 0.
 */
package com.melvarix.common.domain;

public enum SolenoidState
{
	DOWN, UP
}
