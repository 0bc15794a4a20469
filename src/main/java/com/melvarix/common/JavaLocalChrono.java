/*
 * Monotonic millisecond clock based on System.nanoTime that counts from construction, so readings
 * are small and unaffected by changes to the wall clock.
 */
package com.melvarix.common;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JavaLocalChrono implements LocalChrono
{
    private final long epoch;

    @Inject
    public JavaLocalChrono()
    {
        epoch = System.nanoTime() / 1000000l;
    }

    @Override
    public long now()
    {
        // With epoch 5000 and nanoTime 7,500,000,000, now() returns 7500 - 5000 = 2500.
        return (System.nanoTime() / 1000000l) - epoch;
    }

}
