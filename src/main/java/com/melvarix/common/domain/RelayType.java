/*
 * Relay roles from NONE to ACTIVE_SERVER, without numeric identities.
 */
package com.melvarix.common.domain;

public enum RelayType {
    NONE,
    RELAY_ONLY,
    SERVER_CANDIDATE,
    ACTIVE_SERVER
}
