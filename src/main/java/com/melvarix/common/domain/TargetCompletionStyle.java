/*
 * Defines four completion styles, each paired with a fixed integer identity in declaration order.
 */
package com.melvarix.common.domain;

public enum TargetCompletionStyle {
    NONE(0),
    ANY_ZONE(1),
    ALL_ZONES(2),
    POINTS(3);
    /**
     * Inverse of getIdentity: 0 through 3 map to NONE, ANY_ZONE, ALL_ZONES and POINTS, so 2 gives
     * ALL_ZONES. Any other value throws a RuntimeException naming it.
     */
    public static TargetCompletionStyle getByIdentity(final int identity) {
        switch (identity) {
            case 0: {
                return NONE;
            }
            case 1: {
                return ANY_ZONE;
            }
            case 2: {
                return ALL_ZONES;
            }
            case 3: {
                return POINTS;
            }
            default: {
                throw new RuntimeException("Invalid identity value: " + identity);
            }
        }
    }
    private final int identity;
    private TargetCompletionStyle(final int identity) {
        this.identity = identity;
    }
    public int getIdentity() {
        return this.identity;
    }
}
