/*
 * Immutable record of one simulation event: its time, an optional split time, the target's alias,
 * the kind of action, the zone hit and that zone's display name. Every field is final and set only
 * by the constructor, so entries can be shared freely once built.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.util.Maybe;

public class SimulationEventLogEntry {
    public SimulationEventLogEntry(long timeMs,
                                   Maybe<Long> splitTimeMs,
                                   String targetAlias,
                                   Action targetAction,
                                   TargetZone zoneHit,
                                   String zoneDisplayName) {
        this.timeMs = timeMs;
        this.splitTimeMs = splitTimeMs;
        this.targetAlias = targetAlias;
        this.targetAction = targetAction;
        this.zoneHit = zoneHit;
        this.zoneDisplayName = zoneDisplayName;
    }

    /**
     * Empty Maybe when the entry was built without a split time.
     */
    public Maybe<Long> getSplitTimeMs() {
        return splitTimeMs;
    }

    public Action getTargetAction() {
        return targetAction;
    }

    public String getTargetAlias() {
        return targetAlias;
    }

    public long getTimeMs() {
        return timeMs;
    }

    public String getZoneDisplayName() {
        return zoneDisplayName;
    }

    public TargetZone getZoneHit() {
        return zoneHit;
    }

    public enum Action {
        TARGET_PRESENTED,
        TARGET_COMPLETED,
        TARGET_TIMED_OUT,
        TARGET_HIT,
        TARGET_FAILED,
        TARGET_CANCELED,
        TARGET_SHORTED,
        TARGET_UNSHORTED,
    }

    private final long timeMs;
    private final Maybe<Long> splitTimeMs;
    private final String targetAlias;
    private final Action targetAction;
    private final TargetZone zoneHit;
    private final String zoneDisplayName;
}
