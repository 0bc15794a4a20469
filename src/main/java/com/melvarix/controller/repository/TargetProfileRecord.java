/*
 * Holds the editable settings of one target profile: a fixed id, a name, target and completion
 * styles, a timeout, four parallel groups of zone settings, and trigger and display options. Every
 * setter compares the new value with the stored one and calls markDirty from RecordBase only when
 * they differ, so assigning the same value again leaves the dirty state alone. Primitives and
 * enums are compared with !=, and strings with ObjectUtils.equal. copyFrom, and the copy
 * constructor that uses it, assign fields directly without ever calling markDirty. A new record
 * starts with inactive zones, zero counts and points, empty strings, and -1 for the parent id and
 * timeout.
 */
package com.melvarix.controller.repository;

import com.melvarix.common.domain.ExternalTriggerStyle;
import com.melvarix.common.domain.TargetCompletionStyle;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.ZoneStyle;
import com.melvarix.common.util.ObjectUtils;

public class TargetProfileRecord extends RecordBase {
    /**
     * Public constant of -1 for an id; the constructors store whatever id they are given and never
     * compare it with this value.
     */
    public static final long UNASSIGNED_ID = -1;

    /**
     * Written only in the two constructors; copyFrom and the setters never touch it, so a record
     * keeps its identity when another record's contents are copied into it.
     */
    private final long id;

    private String name;
    private boolean builtInTargetProfile;
    /**
     * Starts at -1L in the new-record constructor and stays there until setParentScenarioTargetId
     * stores another value.
     */
    private long parentScenarioTargetId;
    private TargetStyle targetStyle;
    private TargetCompletionStyle completionStyle;
    /**
     * Only stored and returned here; no method in this class reads it against the zone points.
     */
    private int completionPointsRequired;
    /**
     * Starts at -1 and is accepted as any int by its setter; this class applies no range check.
     */
    private int timeoutMilliseconds;
    /**
     * Zones 1 to 4 each have the same five settings (style, hits required, hits optional, points
     * per hit, display name), each group with its own setters and getters that follow the same
     * change check.
     */
    private ZoneStyle zone1Style;
    private int zone1HitsRequired;
    private int zone1HitsOptional;
    private int zone1PointsPerHit;
    private String zone1DisplayName;
    private ZoneStyle zone2Style;
    private int zone2HitsRequired;
    private int zone2HitsOptional;
    private int zone2PointsPerHit;
    private String zone2DisplayName;
    private ZoneStyle zone3Style;
    private int zone3HitsRequired;
    private int zone3HitsOptional;
    private int zone3PointsPerHit;
    private String zone3DisplayName;
    private ZoneStyle zone4Style;
    private int zone4HitsRequired;
    private int zone4HitsOptional;
    private int zone4PointsPerHit;
    private String zone4DisplayName;
    /**
     * Plain boolean flag; its getter is named getFallTime rather than isFallTime.
     */
    private boolean fallTime;
    private ExternalTriggerStyle externalTriggerStyle;
    private int displayOrder;

    /**
     * Builds a fresh record for the given id with every other field at a fixed default, so none of
     * the object fields starts as null.
     */
    public TargetProfileRecord (long id) {
        // RecordBase is built with its default state, so this constructor does not call markDirty
        // itself.
        super();
        this.id = id;
        name = "";
        builtInTargetProfile = false;
        parentScenarioTargetId = -1L;
        targetStyle = TargetStyle.TESTER;
        completionStyle = TargetCompletionStyle.ALL_ZONES;
        completionPointsRequired = 0;
        timeoutMilliseconds = -1;
        // All four zones start INACTIVE with zero hits and points, so a new profile has no active
        // zones until the zone setters change them.
        zone1Style = ZoneStyle.INACTIVE;
        zone1HitsRequired = 0;
        zone1HitsOptional = 0;
        zone1PointsPerHit = 0;
        zone1DisplayName = "";
        zone2Style = ZoneStyle.INACTIVE;
        zone2HitsRequired = 0;
        zone2HitsOptional = 0;
        zone2PointsPerHit = 0;
        zone2DisplayName = "";
        zone3Style = ZoneStyle.INACTIVE;
        zone3HitsRequired = 0;
        zone3HitsOptional = 0;
        zone3PointsPerHit = 0;
        zone3DisplayName = "";
        zone4Style = ZoneStyle.INACTIVE;
        zone4HitsRequired = 0;
        zone4HitsOptional = 0;
        zone4PointsPerHit = 0;
        zone4DisplayName = "";
        fallTime = false;
        externalTriggerStyle = ExternalTriggerStyle.UNUSED;
        displayOrder = 0;
    }

    /**
     * Copy constructor: the order matters, because super(record) copies the RecordBase state
     * first, then the final id must be assigned here since copyFrom skips it, and copyFrom fills
     * in the rest.
     */
    public TargetProfileRecord (TargetProfileRecord record) {
        super(record);
        id = record.id;
        // copyFrom never calls markDirty, so the copy's dirty state is whatever super(record) gave
        // it, not a result of the field copies.
        copyFrom(record);
    }

    /**
     * Overwrites every field except id with the values from record, bypassing the setters, so
     * markDirty is never called even when values change; for example, copying a record named "B"
     * into one named "A" changes the name but leaves the dirty state as it was. A caller that
     * needs the change tracked must mark it separately.
     */
    public void copyFrom (TargetProfileRecord record) {
        // Strings and enum constants are assigned by reference; strings cannot be changed, so the
        // two records do not affect each other through these fields.
        name = record.name;
        builtInTargetProfile = record.builtInTargetProfile;
        parentScenarioTargetId = record.parentScenarioTargetId;
        targetStyle = record.targetStyle;
        completionStyle = record.completionStyle;
        completionPointsRequired = record.completionPointsRequired;
        timeoutMilliseconds = record.timeoutMilliseconds;
        zone1Style = record.zone1Style;
        zone1HitsRequired = record.zone1HitsRequired;
        zone1HitsOptional = record.zone1HitsOptional;
        zone1PointsPerHit = record.zone1PointsPerHit;
        zone1DisplayName = record.zone1DisplayName;
        zone2Style = record.zone2Style;
        zone2HitsRequired = record.zone2HitsRequired;
        zone2HitsOptional = record.zone2HitsOptional;
        zone2PointsPerHit = record.zone2PointsPerHit;
        zone2DisplayName = record.zone2DisplayName;
        zone3Style = record.zone3Style;
        zone3HitsRequired = record.zone3HitsRequired;
        zone3HitsOptional = record.zone3HitsOptional;
        zone3PointsPerHit = record.zone3PointsPerHit;
        zone3DisplayName = record.zone3DisplayName;
        zone4Style = record.zone4Style;
        zone4HitsRequired = record.zone4HitsRequired;
        zone4HitsOptional = record.zone4HitsOptional;
        zone4PointsPerHit = record.zone4PointsPerHit;
        zone4DisplayName = record.zone4DisplayName;
        fallTime = record.fallTime;
        externalTriggerStyle = record.externalTriggerStyle;
        displayOrder = record.displayOrder;
    }

    /**
     * Example: with name "A", setName("A") stores nothing and skips markDirty, while setName("B")
     * stores "B" and calls markDirty once.
     */
    public void setName(String name) {
        // Uses ObjectUtils.equal instead of != so that two strings with the same content count as
        // no change, even when they are different String objects.
        if (!ObjectUtils.equal(this.name, name)) {
            this.name = name;
            markDirty();
        }
    }

    public void setBuiltInTargetProfile(boolean builtInTargetProfile) {
        if (this.builtInTargetProfile != builtInTargetProfile) {
            this.builtInTargetProfile = builtInTargetProfile;
            markDirty();
        }
    }

    public void setParentScenarioTargetId(long parentScenarioTargetId) {
        if (this.parentScenarioTargetId != parentScenarioTargetId) {
            this.parentScenarioTargetId = parentScenarioTargetId;
            markDirty();
        }
    }

    /**
     * Enum constants are singletons, so != here compares values, and setting the current style
     * again does not mark the record dirty.
     */
    public void setTargetStyle(TargetStyle targetStyle) {
        if (this.targetStyle != targetStyle) {
            this.targetStyle = targetStyle;
            markDirty();
        }
    }

    public void setCompletionStyle(TargetCompletionStyle completionStyle) {
        if (this.completionStyle != completionStyle) {
            this.completionStyle = completionStyle;
            markDirty();
        }
    }

    public void setCompletionPointsRequired(int completionPointsRequired) {
        if (this.completionPointsRequired != completionPointsRequired) {
            this.completionPointsRequired = completionPointsRequired;
            markDirty();
        }
    }

    /**
     * Any int is stored, including negative values such as the -1 default; only an actual change
     * calls markDirty.
     */
    public void setTimeoutMilliseconds(int timeoutMilliseconds) {
        if (this.timeoutMilliseconds != timeoutMilliseconds) {
            this.timeoutMilliseconds = timeoutMilliseconds;
            markDirty();
        }
    }

    /**
     * Each of the zone 1 setters below changes only its own field and calls markDirty only on an
     * actual change; the zone 2, 3 and 4 setters repeat this pattern exactly.
     */
    public void setZone1Style(ZoneStyle zone1Style) {
        if (this.zone1Style != zone1Style) {
            this.zone1Style = zone1Style;
            markDirty();
        }
    }

    public void setZone1HitsRequired(int zone1HitsRequired) {
        if (this.zone1HitsRequired != zone1HitsRequired) {
            this.zone1HitsRequired = zone1HitsRequired;
            markDirty();
        }
    }

    public void setZone1HitsOptional(int zone1HitsOptional) {
        if (this.zone1HitsOptional != zone1HitsOptional) {
            this.zone1HitsOptional = zone1HitsOptional;
            markDirty();
        }
    }

    public void setZone1PointsPerHit(int zone1PointsPerHit) {
        if (this.zone1PointsPerHit != zone1PointsPerHit) {
            this.zone1PointsPerHit = zone1PointsPerHit;
            markDirty();
        }
    }

    /**
     * Display names use the same content comparison as setName rather than reference inequality.
     */
    public void setZone1DisplayName(String zone1DisplayName) {
        if (!ObjectUtils.equal(this.zone1DisplayName, zone1DisplayName)) {
            this.zone1DisplayName = zone1DisplayName;
            markDirty();
        }
    }

    public void setZone2Style(ZoneStyle zone2Style) {
        if (this.zone2Style != zone2Style) {
            this.zone2Style = zone2Style;
            markDirty();
        }
    }

    public void setZone2HitsRequired(int zone2HitsRequired) {
        if (this.zone2HitsRequired != zone2HitsRequired) {
            this.zone2HitsRequired = zone2HitsRequired;
            markDirty();
        }
    }

    public void setZone2HitsOptional(int zone2HitsOptional) {
        if (this.zone2HitsOptional != zone2HitsOptional) {
            this.zone2HitsOptional = zone2HitsOptional;
            markDirty();
        }
    }

    public void setZone2PointsPerHit(int zone2PointsPerHit) {
        if (this.zone2PointsPerHit != zone2PointsPerHit) {
            this.zone2PointsPerHit = zone2PointsPerHit;
            markDirty();
        }
    }

    public void setZone2DisplayName(String zone2DisplayName) {
        if (!ObjectUtils.equal(this.zone2DisplayName, zone2DisplayName)) {
            this.zone2DisplayName = zone2DisplayName;
            markDirty();
        }
    }

    public void setZone3Style(ZoneStyle zone3Style) {
        if (this.zone3Style != zone3Style) {
            this.zone3Style = zone3Style;
            markDirty();
        }
    }

    public void setZone3HitsRequired(int zone3HitsRequired) {
        if (this.zone3HitsRequired != zone3HitsRequired) {
            this.zone3HitsRequired = zone3HitsRequired;
            markDirty();
        }
    }

    public void setZone3HitsOptional(int zone3HitsOptional) {
        if (this.zone3HitsOptional != zone3HitsOptional) {
            this.zone3HitsOptional = zone3HitsOptional;
            markDirty();
        }
    }

    public void setZone3PointsPerHit(int zone3PointsPerHit) {
        if (this.zone3PointsPerHit != zone3PointsPerHit) {
            this.zone3PointsPerHit = zone3PointsPerHit;
            markDirty();
        }
    }

    public void setZone3DisplayName(String zone3DisplayName) {
        if (!ObjectUtils.equal(this.zone3DisplayName, zone3DisplayName)) {
            this.zone3DisplayName = zone3DisplayName;
            markDirty();
        }
    }

    public void setZone4Style(ZoneStyle zone4Style) {
        if (this.zone4Style != zone4Style) {
            this.zone4Style = zone4Style;
            markDirty();
        }
    }

    public void setZone4HitsRequired(int zone4HitsRequired) {
        if (this.zone4HitsRequired != zone4HitsRequired) {
            this.zone4HitsRequired = zone4HitsRequired;
            markDirty();
        }
    }

    public void setZone4HitsOptional(int zone4HitsOptional) {
        if (this.zone4HitsOptional != zone4HitsOptional) {
            this.zone4HitsOptional = zone4HitsOptional;
            markDirty();
        }
    }

    public void setZone4PointsPerHit(int zone4PointsPerHit) {
        if (this.zone4PointsPerHit != zone4PointsPerHit) {
            this.zone4PointsPerHit = zone4PointsPerHit;
            markDirty();
        }
    }

    public void setZone4DisplayName(String zone4DisplayName) {
        if (!ObjectUtils.equal(this.zone4DisplayName, zone4DisplayName)) {
            this.zone4DisplayName = zone4DisplayName;
            markDirty();
        }
    }

    /**
     * Calling this twice with true marks the record dirty once, on the first call only.
     */
    public void setFallTime (boolean fallTime) {
        if (this.fallTime != fallTime) {
            this.fallTime = fallTime;
            markDirty();
        }
    }

    public void setExternalTriggerStyle (ExternalTriggerStyle externalTriggerStyle) {
        if (this.externalTriggerStyle != externalTriggerStyle) {
            this.externalTriggerStyle = externalTriggerStyle;
            markDirty();
        }
    }

    /**
     * Stores any int; this class does not keep display orders unique or contiguous across records.
     */
    public void setDisplayOrder (int displayOrder) {
        if (this.displayOrder != displayOrder) {
            this.displayOrder = displayOrder;
            markDirty();
        }
    }

    /**
     * Getters return the stored fields as they are, with no checks or derived values, so callers
     * see the defaults until the matching setter or copyFrom changes them.
     */
    public int getCompletionPointsRequired() {
        return completionPointsRequired;
    }

    public TargetCompletionStyle getCompletionStyle() {
        return completionStyle;
    }

    public int getDisplayOrder () {
        return displayOrder;
    }

    public ExternalTriggerStyle getExternalTriggerStyle() {
        return externalTriggerStyle;
    }

    /**
     * Boolean getter that uses the get prefix rather than is, unlike isBuiltInTargetProfile.
     */
    public boolean getFallTime() {
        return fallTime;
    }

    /**
     * Returns the id fixed at construction; it is unchanged by copyFrom or any setter.
     */
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns -1 for a new record until the parent id is set or copied in.
     */
    public long getParentScenarioTargetId() {
        return parentScenarioTargetId;
    }

    public TargetStyle getTargetStyle() {
        return targetStyle;
    }

    /**
     * Returns -1 for a new record until a timeout is set or copied in.
     */
    public int getTimeoutMilliseconds() {
        return timeoutMilliseconds;
    }

    public String getZone1DisplayName() {
        return zone1DisplayName;
    }

    public int getZone1HitsOptional() {
        return zone1HitsOptional;
    }

    public int getZone1HitsRequired() {
        return zone1HitsRequired;
    }

    public int getZone1PointsPerHit() {
        return zone1PointsPerHit;
    }

    /**
     * Zone style getters return INACTIVE for a new record.
     */
    public ZoneStyle getZone1Style() {
        return zone1Style;
    }

    public String getZone2DisplayName() {
        return zone2DisplayName;
    }

    public int getZone2HitsOptional() {
        return zone2HitsOptional;
    }

    public int getZone2HitsRequired() {
        return zone2HitsRequired;
    }

    public int getZone2PointsPerHit() {
        return zone2PointsPerHit;
    }

    public ZoneStyle getZone2Style() {
        return zone2Style;
    }

    public String getZone3DisplayName() {
        return zone3DisplayName;
    }

    public int getZone3HitsOptional() {
        return zone3HitsOptional;
    }

    public int getZone3HitsRequired() {
        return zone3HitsRequired;
    }

    public int getZone3PointsPerHit() {
        return zone3PointsPerHit;
    }

    public ZoneStyle getZone3Style() {
        return zone3Style;
    }

    public String getZone4DisplayName() {
        return zone4DisplayName;
    }

    public int getZone4HitsOptional() {
        return zone4HitsOptional;
    }

    public int getZone4HitsRequired() {
        return zone4HitsRequired;
    }

    public int getZone4PointsPerHit() {
        return zone4PointsPerHit;
    }

    public ZoneStyle getZone4Style() {
        return zone4Style;
    }

    /**
     * Returns false for a new record until setBuiltInTargetProfile or copyFrom changes it.
     */
    public boolean isBuiltInTargetProfile() {
        return builtInTargetProfile;
    }
}
