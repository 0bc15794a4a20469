/*
 * Connection kinds as a closed set, led by an UNKNOWN member.
 */
package com.melvarix.common.domain;

public enum ConnectionType {
    UNKNOWN,
    UNIVERSAL,
    CONTROLLER_TO_SERVER
}
