/*
 * Three trigger states, with no numeric identity attached.
 */
package com.melvarix.common.domain;

public enum ExternalTriggerState {
    DISCONNECTED, OFF, ON
}
