/*
 * Client roles as a closed set, led by an UNKNOWN member.
 */
package com.melvarix.common.domain;

public enum ClientType {
    UNKNOWN,
    TARGET,
    CONTROLLER
}
