/*
 * Maps a latency value to a bar count from zero to four.
 */
package com.melvarix.common.domain;

public enum LatencyMeasurement {

    ZERO_BARS(0), ONE_BAR(1), TWO_BARS(2), THREE_BARS(3), FOUR_BARS(4);

    /**
     * Upper bounds are inclusive and checked from the lowest up. 25 gives FOUR_BARS, 26 gives
     * THREE_BARS, 100 gives TWO_BARS, 500 gives ONE_BAR and 501 gives ZERO_BARS, and negative
     * values give FOUR_BARS.
     */
    public static LatencyMeasurement fromLatency(int value) {
        if (value <= 25) {
            return FOUR_BARS;
        }
        if (value <= 50) {
            return THREE_BARS;
        }
        if (value <= 100) {
            return TWO_BARS;
        }
        if (value <= 500) {
            return ONE_BAR;
        }
        return ZERO_BARS;
    }

    private final int barCount;

    private LatencyMeasurement(int barCount) {
        this.barCount = barCount;
    }

    public int getBarCount() {
        return barCount;
    }
}
