/*
 * States a target zone can hold; every zone starts NEUTRAL.
 */
package com.melvarix.controller.model;

public enum TargetSimulationZoneState {
    NEUTRAL,
    POSITIVE,
    NEGATIVE,
}
