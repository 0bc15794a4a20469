/*
 * Source of the current time as a long, which JavaLocalChrono reports in milliseconds.
 */
package com.melvarix.common;

public interface LocalChrono
{
    public long now();
}
