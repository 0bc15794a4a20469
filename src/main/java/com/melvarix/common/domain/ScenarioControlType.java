/*
 * Defines two control types, each paired with a fixed integer identity that getByIdentity maps
 * back.
 */
package com.melvarix.common.domain;

public enum ScenarioControlType {
    GENERIC(0),
    LOCAL_CONTROL(1);
    /**
     * Inverse of getIdentity: 0 gives GENERIC, 1 gives LOCAL_CONTROL, and any other value throws a
     * RuntimeException naming it.
     */
    public static ScenarioControlType getByIdentity(final int identity) {
        switch (identity) {
            case 0: {
                return GENERIC;
            }
            case 1: {
                return LOCAL_CONTROL;
            }
            default: {
                throw new RuntimeException("Invalid identity value: " + identity);
            }
        }
    }
    private final int identity;
    private ScenarioControlType(final int identity) {
        this.identity = identity;
    }
    public int getIdentity() {
        return this.identity;
    }
}
