/*
 * Placeholder value for promises that carry no result, with one shared instance.
 */
package com.melvarix.common.promises;

public final class None
{
	public static final None INSTANCE = new None();

	private None() { }
}
