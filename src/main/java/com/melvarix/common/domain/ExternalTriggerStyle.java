/*
 * Trigger styles with fixed numeric identities 0 to 2, convertible in both directions.
 */
package com.melvarix.common.domain;

public enum ExternalTriggerStyle {
    UNUSED(0),
    OFF(1),
    ON(2);

    private final int identity;

    private ExternalTriggerStyle(int identity) {
        this.identity = identity;
    }

    /**
     * Unlike the setting lookups, this throws a RuntimeException for any identity outside 0 to 2,
     * such as 3.
     */
    public static ExternalTriggerStyle getByIdentity(int identity) {
        switch (identity) {
            case 0:
                return UNUSED;
            case 1:
                return OFF;
            case 2:
                return ON;
            default:
                throw new RuntimeException("Invalid identity value: " + identity);
        }
    }

    public int getIdentity() {
        return identity;
    }

}
