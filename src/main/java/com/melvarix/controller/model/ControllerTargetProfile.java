/*
 * Keeps a persisted TargetProfileRecord and an in-memory TargetProfile in step. The profile is
 * filled from the record once, at construction. After that, an observer on the profile copies each
 * changed property back into the matching record field and queues the record with the workspace
 * for saving. Zone settings live in four parallel groups of record fields. For an EXTENSION zone,
 * the hits-required field holds the source zone's ordinal instead of a hit count, in both
 * directions. Records flagged as built-in refuse edits: any change notification ends in a
 * RuntimeException.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.TargetProfile;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.domain.ZoneStyle;
import com.melvarix.controller.repository.TargetProfileRecord;

public class ControllerTargetProfile {

    /**
     * Each callback reads the value now held by the profile and writes it to the record before
     * queueing a save. Every change notification therefore passes through queueRecordForSave and
     * its built-in check.
     */
    private final TargetProfile.Observer targetProfileObserver = new TargetProfile.Observer() {

        @Override
        public void onTypeChanged() {
            profileRecord.setTargetStyle(profile.getType());
            queueRecordForSave();
        }

        @Override
        public void onZoneConfigChanged(TargetZone zone) {
            // Read after the change, so the record gets the zone's current style, counts and name.
            TargetProfile.ZoneConfig zoneConfig = profile.getZoneConfig(zone);

            // Each zone maps to its own group of record setters. A zone matching no case writes
            // nothing, but a save is still queued below.
            switch (zone) {
                case ZONE_1:
                    profileRecord.setZone1Style(zoneConfig.getStyle());
                    // The hits-required field is shared. For example, a zone extending ZONE_2
                    // stores ZONE_2.getOrdinal() there, and fromTargetProfileRecord turns it back
                    // into a zone with TargetZone.fromOrdinal.
                    if (zoneConfig.getStyle() == ZoneStyle.EXTENSION) {
                        profileRecord.setZone1HitsRequired(zoneConfig.getExtensionSourceZone().getOrdinal());
                    } else {
                        profileRecord.setZone1HitsRequired(zoneConfig.getHitsRequired());
                    }
                    // Optional hits, points and display name are copied whatever the zone's style.
                    profileRecord.setZone1HitsOptional(zoneConfig.getHitsOptional());
                    profileRecord.setZone1PointsPerHit(zoneConfig.getPointsPerHit());
                    profileRecord.setZone1DisplayName(zoneConfig.getDisplayName());
                    break;

                case ZONE_2:
                    profileRecord.setZone2Style(zoneConfig.getStyle());
                    if (zoneConfig.getStyle() == ZoneStyle.EXTENSION) {
                        profileRecord.setZone2HitsRequired(zoneConfig.getExtensionSourceZone().getOrdinal());
                    } else {
                        profileRecord.setZone2HitsRequired(zoneConfig.getHitsRequired());
                    }
                    profileRecord.setZone2HitsOptional(zoneConfig.getHitsOptional());
                    profileRecord.setZone2PointsPerHit(zoneConfig.getPointsPerHit());
                    profileRecord.setZone2DisplayName(zoneConfig.getDisplayName());
                    break;

                case ZONE_3:
                    profileRecord.setZone3Style(zoneConfig.getStyle());
                    if (zoneConfig.getStyle() == ZoneStyle.EXTENSION) {
                        profileRecord.setZone3HitsRequired(zoneConfig.getExtensionSourceZone().getOrdinal());
                    } else {
                        profileRecord.setZone3HitsRequired(zoneConfig.getHitsRequired());
                    }
                    profileRecord.setZone3HitsOptional(zoneConfig.getHitsOptional());
                    profileRecord.setZone3PointsPerHit(zoneConfig.getPointsPerHit());
                    profileRecord.setZone3DisplayName(zoneConfig.getDisplayName());
                    break;

                case ZONE_4:
                    profileRecord.setZone4Style(zoneConfig.getStyle());
                    if (zoneConfig.getStyle() == ZoneStyle.EXTENSION) {
                        profileRecord.setZone4HitsRequired(zoneConfig.getExtensionSourceZone().getOrdinal());
                    } else {
                        profileRecord.setZone4HitsRequired(zoneConfig.getHitsRequired());
                    }
                    profileRecord.setZone4HitsOptional(zoneConfig.getHitsOptional());
                    profileRecord.setZone4PointsPerHit(zoneConfig.getPointsPerHit());
                    profileRecord.setZone4DisplayName(zoneConfig.getDisplayName());
                    break;
            }

            queueRecordForSave();
        }

        @Override
        public void onCompletionStyleChanged() {
            profileRecord.setCompletionStyle(profile.getCompletionStyle());
            queueRecordForSave();
        }

        @Override
        public void onCompletionPointsChanged() {
            profileRecord.setCompletionPointsRequired(profile.getCompletionPoints());
            queueRecordForSave();
        }

        @Override
        public void onTimeoutMillisecondsChanged() {
            profileRecord.setTimeoutMilliseconds(profile.getTimeoutMilliseconds());
            queueRecordForSave();
        }

        @Override
        public void onProfileNameChanged() {
            profileRecord.setName(profile.getProfileName());
            queueRecordForSave();
        }

        @Override
        public void onFallTimeChanged() {
            profileRecord.setFallTime(profile.getFallTime());
            queueRecordForSave();
        }

        @Override
        public void onTriggerStyleChanged() {
            profileRecord.setExternalTriggerStyle(profile.getTriggerStyle());
            queueRecordForSave();
        }
    };

    private final Workspace workspace;
    private final TargetProfileRecord profileRecord;
    private final TargetProfile profile;

    /**
     * The profile is filled before the observer is attached. As a result, the setter calls made
     * while loading never reach queueRecordForSave, which would queue a save of unchanged data or,
     * for a built-in record, throw.
     */
    public ControllerTargetProfile(Workspace workspace, TargetProfileRecord profileRecord) {
        this.workspace = workspace;
        this.profileRecord = profileRecord;
        this.profile = fromTargetProfileRecord(profileRecord);

        this.profile.addObserver(targetProfileObserver);
    }

    /**
     * Identity, ordering and style are read from the record. The observer keeps the record's style
     * in line with the profile's type after edits.
     */
    public long getId() {
        return profileRecord.getId();
    }

    public int getDisplayOrder() {
        return profileRecord.getDisplayOrder();
    }

    public TargetStyle getTargetStyle() {
        return profileRecord.getTargetStyle();
    }

    /**
     * Only custom profiles accept edits; a built-in one throws from queueRecordForSave on any
     * change.
     */
    public boolean isCustomProfile() {
        return !profileRecord.isBuiltInTargetProfile();
    }

    /**
     * Builds a fresh TargetProfile named from the record id, so id 7 gives "TargetProfile-7". The
     * scalar settings are copied first, then each of the four zones in turn.
     */
    private static TargetProfile fromTargetProfileRecord(TargetProfileRecord profileRecord) {
        TargetProfile profile = new TargetProfile("TargetProfile-" + profileRecord.getId());

        profile.setCompletionStyle(profileRecord.getCompletionStyle());
        profile.setCompletionPoints(profileRecord.getCompletionPointsRequired());
        profile.setTimeoutMilliseconds(profileRecord.getTimeoutMilliseconds());
        profile.setFallTime(profileRecord.getFallTime());
        profile.setTriggerStyle(profileRecord.getExternalTriggerStyle());
        profile.setType(profileRecord.getTargetStyle());
        profile.setProfileName(profileRecord.getName());

        // The style is set before the branch because the branch reads it back to decide how the
        // hits-required field is interpreted.
        profile.getZoneConfig(TargetZone.ZONE_1).setStyle(profileRecord.getZone1Style());
        if (profile.getZoneConfig(TargetZone.ZONE_1).getStyle() == ZoneStyle.EXTENSION) {
            // An EXTENSION zone gets only its source zone from this field, and setHitsRequired is
            // not called for it.
            profile.getZoneConfig(TargetZone.ZONE_1).setExtensionSourceZone(TargetZone.fromOrdinal(profileRecord.getZone1HitsRequired()));
        } else {
            profile.getZoneConfig(TargetZone.ZONE_1).setHitsRequired(profileRecord.getZone1HitsRequired());
        }
        // These three fields are copied the same way for every style.
        profile.getZoneConfig(TargetZone.ZONE_1).setHitsOptional(profileRecord.getZone1HitsOptional());
        profile.getZoneConfig(TargetZone.ZONE_1).setPointsPerHit(profileRecord.getZone1PointsPerHit());
        profile.getZoneConfig(TargetZone.ZONE_1).setDisplayName(profileRecord.getZone1DisplayName());

        profile.getZoneConfig(TargetZone.ZONE_2).setStyle(profileRecord.getZone2Style());
        if (profile.getZoneConfig(TargetZone.ZONE_2).getStyle() == ZoneStyle.EXTENSION) {
            profile.getZoneConfig(TargetZone.ZONE_2).setExtensionSourceZone(TargetZone.fromOrdinal(profileRecord.getZone2HitsRequired()));
        } else {
            profile.getZoneConfig(TargetZone.ZONE_2).setHitsRequired(profileRecord.getZone2HitsRequired());
        }
        profile.getZoneConfig(TargetZone.ZONE_2).setHitsOptional(profileRecord.getZone2HitsOptional());
        profile.getZoneConfig(TargetZone.ZONE_2).setPointsPerHit(profileRecord.getZone2PointsPerHit());
        profile.getZoneConfig(TargetZone.ZONE_2).setDisplayName(profileRecord.getZone2DisplayName());

        profile.getZoneConfig(TargetZone.ZONE_3).setStyle(profileRecord.getZone3Style());
        if (profile.getZoneConfig(TargetZone.ZONE_3).getStyle() == ZoneStyle.EXTENSION) {
            profile.getZoneConfig(TargetZone.ZONE_3).setExtensionSourceZone(TargetZone.fromOrdinal(profileRecord.getZone3HitsRequired()));
        } else {
            profile.getZoneConfig(TargetZone.ZONE_3).setHitsRequired(profileRecord.getZone3HitsRequired());
        }
        profile.getZoneConfig(TargetZone.ZONE_3).setHitsOptional(profileRecord.getZone3HitsOptional());
        profile.getZoneConfig(TargetZone.ZONE_3).setPointsPerHit(profileRecord.getZone3PointsPerHit());
        profile.getZoneConfig(TargetZone.ZONE_3).setDisplayName(profileRecord.getZone3DisplayName());

        profile.getZoneConfig(TargetZone.ZONE_4).setStyle(profileRecord.getZone4Style());
        if (profile.getZoneConfig(TargetZone.ZONE_4).getStyle() == ZoneStyle.EXTENSION) {
            profile.getZoneConfig(TargetZone.ZONE_4).setExtensionSourceZone(TargetZone.fromOrdinal(profileRecord.getZone4HitsRequired()));
        } else {
            profile.getZoneConfig(TargetZone.ZONE_4).setHitsRequired(profileRecord.getZone4HitsRequired());
        }
        profile.getZoneConfig(TargetZone.ZONE_4).setHitsOptional(profileRecord.getZone4HitsOptional());
        profile.getZoneConfig(TargetZone.ZONE_4).setPointsPerHit(profileRecord.getZone4PointsPerHit());
        profile.getZoneConfig(TargetZone.ZONE_4).setDisplayName(profileRecord.getZone4DisplayName());

        return profile;
    }

    /**
     * Common end point of every observer callback. It rejects built-in records, then hands the
     * record to the workspace, once per change notification.
     */
    private void queueRecordForSave() {
        if (profileRecord.isBuiltInTargetProfile()) {
            throw new RuntimeException("Edits to built-in target profiles not allowed");
        }

        workspace.queueForSave(profileRecord);
    }

    /**
     * Returns the live profile. Edits made through it are written back to the record and queued
     * for saving by the observer.
     */
    public TargetProfile getProfile() {
        return profile;
    }

    /**
     * The backing record, updated in place as the profile changes.
     */
    public TargetProfileRecord getProfileRecord() {
        return profileRecord;
    }
}
