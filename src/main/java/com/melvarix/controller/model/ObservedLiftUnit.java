/*
 * Holds the latest known state of one lift unit and tells registered Observers about each change
 * through a publishable observer channel. Callers run init first, which sets the tag and display
 * name and moves the unit to CONNECTED. After that, heartbeat, summary, detail, peripheral and hit
 * messages fill in groups of fields, and the matching clear methods reset them. Most setters
 * compare the old and new values and publish only on a real change, while handleZoneHit,
 * testTargetProfile and the increment and decrement of model bindings publish on every call.
 * equals and hashCode depend only on the target tag.
 */
package com.melvarix.controller.model;

import com.melvarix.common.AtsVersion;
import com.melvarix.common.domain.ExternalTriggerState;
import com.melvarix.common.domain.LatencyMeasurement;
import com.melvarix.common.domain.PeripheralErrorCode;
import com.melvarix.common.domain.PeripheralStatus;
import com.melvarix.common.domain.PeripheralType;
import com.melvarix.common.domain.PowerStatus;
import com.melvarix.common.domain.SolenoidState;
import com.melvarix.common.domain.TargetProfile;
import com.melvarix.common.domain.TargetTechnologyCompliance;
import com.melvarix.common.domain.TargetTechnologyType;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.domain.TechnologyIdentity;
import com.melvarix.common.domain.VoltageStatus;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * Each publish happens after the field has been written, so an observer that reads back through
 * the getters sees the new value.
 */
public class ObservedLiftUnit implements ObserverChannel<ObservedLiftUnit.Observer> {
    /**
     * Several zone and state callbacks carry no unit argument, so a listener registered on more
     * than one unit cannot tell from the arguments alone which unit fired.
     */
    public static interface Observer {
        void onDisconnectedChanged(ObservedLiftUnit observedLiftUnit);
        void onPeripheralDeviceAdded(ObservedLiftUnit observedLiftUnit, PeripheralDevice peripheralDevice);
        void onPeripheralDeviceRemoved(ObservedLiftUnit observedLiftUnit, PeripheralDevice peripheralDevice);
        void onDisplayNameChanged(ObservedLiftUnit observedLiftUnit);
        void onExternalTriggerStateChanged();
        void onHitCountsAvailableChanged();
        void onHitCountUpdated(TargetZone targetZone);
        void onLatencyMeasurementChanged(ObservedLiftUnit observedLiftUnit);
        /**
         * The argument is the count before the change; the new count is available from
         * getModelBindingCount.
         */
        void onModelBindingCountChanged(ObservedLiftUnit observedLiftUnit, int prevModelBindingCount);
        void onPowerStatusChanged();
        void onRunningChanged(ObservedLiftUnit observedLiftUnit);
        void onSolenoidStateChanged();
        void onSwVersionInfoChanged(ObservedLiftUnit observedLiftUnit);
        void onTargetBindingAvailableChanged(ObservedLiftUnit observedLiftUnit);
        void onZoneHit(TargetZone targetZone);
        void onZoneShortChanged(TargetZone targetZone);
        void onTargetTechnologyTypeChanged(ObservedLiftUnit observedLiftUnit);
        void onTechnologyIdentityChanged(ObservedLiftUnit observedLiftUnit);
        void onTargetProfileTestRequested(ObservedLiftUnit observedLiftUnit, TargetProfile profileBeingTested);

        void onTargetTechnologyComplianceChanged(ObservedLiftUnit observedLiftUnit);
    }

    /**
     * Every callback here is a no-op, so a subclass overrides only the events it handles.
     */
    public static class BaseObserver implements ObservedLiftUnit.Observer {
        @Override
        public void onDisconnectedChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onPeripheralDeviceAdded(ObservedLiftUnit observedLiftUnit, PeripheralDevice peripheralDevice) {}
        @Override
        public void onPeripheralDeviceRemoved(ObservedLiftUnit observedLiftUnit, PeripheralDevice peripheralDevice) {}
        @Override
        public void onDisplayNameChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onExternalTriggerStateChanged() { }
        @Override
        public void onHitCountsAvailableChanged() { }
        @Override
        public void onHitCountUpdated(TargetZone targetZone) { }
        @Override
        public void onLatencyMeasurementChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onModelBindingCountChanged(ObservedLiftUnit observedLiftUnit, int prevModelBindingCount) { }
        @Override
        public void onPowerStatusChanged() { }
        @Override
        public void onRunningChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onSolenoidStateChanged() { }
        @Override
        public void onSwVersionInfoChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onTargetBindingAvailableChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onZoneHit(TargetZone targetZone) { }
        @Override
        public void onZoneShortChanged(TargetZone targetZone) { }
        @Override
        public void onTargetTechnologyTypeChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onTechnologyIdentityChanged(ObservedLiftUnit observedLiftUnit) { }
        @Override
        public void onTargetProfileTestRequested(ObservedLiftUnit observedLiftUnit,
                                                 TargetProfile profileBeingTested) { }
        @Override
        public void onTargetTechnologyComplianceChanged(ObservedLiftUnit observedLiftUnit) { }
    }

    /**
     * INIT lasts until init, which sets CONNECTED even after a disconnect; disconnect is the only
     * way to reach DISCONNECTED.
     */
    public static enum State {
        INIT,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Registered on each device when it is added and detached when it is removed; its handlers do
     * nothing, so changes inside a device are not republished to this unit's observers.
     */
    private final PeripheralDevice.Observer peripheralObserver = new PeripheralDevice.BaseObserver() {
        @Override
        public void onPeripheralErrorCodeChanged(PeripheralDevice peripheralDevice) {
        }

        @Override
        public void onPeripheralStatusChanged(PeripheralDevice peripheralDevice) {
        }

        @Override
        public void onPeripheralUpdateCompletionPercentChanged(PeripheralDevice peripheralDevice) {
        }

    };

    /**
     * Set only by setHeartbeat; a null or empty alias makes updateDisplayName fall back to the
     * target tag.
     */
    private String alias;

    private String displayName;

    /**
     * Starts DOWN, so hit counts are unavailable and handleZoneHit adds nothing until
     * setSolenoidState(UP) or initDetail raises it.
     */
    private SolenoidState solenoidState = SolenoidState.DOWN;

    private State state = State.INIT;

    /**
     * initDetail writes zones 1 to 4 into indices 0 to 3, while the other methods index by
     * TargetZone.getOrdinal(), so those two mappings must agree.
     */
    private final int[] hitCounts = new int[4];

    private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<>();

    /**
     * getShortedZones hands out this set directly, so callers see later changes to it.
     */
    private final EnumSet<TargetZone> shortedZones = EnumSet.noneOf(TargetZone.class);

    private ExternalTriggerState externalTriggerState = ExternalTriggerState.DISCONNECTED;

    /**
     * True from setHeartbeat until clearHeartbeat.
     */
    private boolean hasHeartbeat = false;

    /**
     * True from setSummary until clearSummary.
     */
    private boolean hasSummary = false;

    private boolean currentRelayNode = false;

    private boolean currentServerNode = false;

    private boolean hasAdminPin = false;

    /**
     * Starts false, so a first summary with running false publishes no onRunningChanged.
     */
    private boolean running;

    private PowerStatus powerStatus = PowerStatus.NOT_PROVIDED;

    private TargetTechnologyType targetTechnologyType = TargetTechnologyType.HIT_SYNC_LEGACY;

    private TechnologyIdentity technologyIdentity = TechnologyIdentity.ATS_LEGACY;

    /**
     * Counts callers holding a binding to this unit; increment and decrement publish every time,
     * reset only when the count was non-zero.
     */
    private int modelBindingCount = 0;

    /**
     * Follows summary presence: setSummary makes it true and clearSummary makes it false.
     */
    private boolean targetBindingAvailable = false;

    /**
     * Null until the first heartbeat, and isSwOutOfDate returns false while it is null.
     */
    private AtsVersion swVersionInfo;

    /**
     * clearSummary stores null here, so getLatencyMeasurement can return null after a summary is
     * cleared.
     */
    private LatencyMeasurement latencyMeasurement = LatencyMeasurement.ZERO_BARS;

    private String targetTag;

    /**
     * A TreeMap keyed by device name, so getPeripheralDevices iterates in ascending String order
     * of the names.
     */
    private final Map<String, PeripheralDevice> peripheralDevices = new TreeMap<>();

    /**
     * isSwOutOfDate checks this for null before using it.
     */
    private final LiftUnitSoftwareUpdater liftUnitSoftwareUpdater;

    /**
     * Null until a heartbeat supplies a value.
     */
    private TargetTechnologyCompliance targetTechnologyCompliance;

    /**
     * The unit starts in INIT with a null tag; hashCode and equals dereference the tag, so init
     * must run before either is used, for example before the unit goes into a hashed collection.
     */
    @Inject
    public ObservedLiftUnit(LiftUnitSoftwareUpdater liftUnitSoftwareUpdater) {
        this.liftUnitSoftwareUpdater = liftUnitSoftwareUpdater;
    }

    /**
     * The display name is set without publishing; later heartbeats compare their computed name
     * against this value to decide whether to fire onDisplayNameChanged.
     */
    public void init(String targetTag) {
        this.targetTag = targetTag;
        this.displayName = targetTag;
        this.state = State.CONNECTED;
    }

    /**
     * hasSummary is set before setTargetBindingAvailable publishes, so an
     * onTargetBindingAvailableChanged observer already sees hasSummary() as true; the running and
     * latency events fire first.
     */
    public void setSummary(boolean running, LatencyMeasurement latencyMeasurement) {
        setRunning(running);
        setLatencyMeasurement(latencyMeasurement);
        this.hasSummary = true;
        setTargetBindingAvailable(true);
    }

    /**
     * Passing null to setLatencyMeasurement fires onLatencyMeasurementChanged whenever a
     * measurement was stored, because the comparison is by reference.
     */
    public void clearSummary() {
        setRunning(false);
        setLatencyMeasurement(null);
        this.hasSummary = false;
        setTargetBindingAvailable(false);
    }

    public void setHeartbeat(String alias,
                             AtsVersion swVersionInfo,
                             boolean currentRelayNode,
                             PowerStatus powerStatus,
                             boolean currentServerNode,
                             VoltageStatus voltageStatus,
                             boolean hasAdminPin,
                             TargetTechnologyType targetTechnologyType,
                             TechnologyIdentity technologyIdentity,
                             TargetTechnologyCompliance targetTechnologyCompliance) {
        // The alias must be stored before updateDisplayName, which derives the new name from it.
        this.alias = alias;
        setSwVersionInfo(swVersionInfo);
        setPowerStatus(powerStatus);
        setTargetTechnologyType(targetTechnologyType);
        setTechnologyIdentity(technologyIdentity);
        this.hasAdminPin = hasAdminPin;
        setTargetTechnologyCompliance(targetTechnologyCompliance);
        // hasHeartbeat is set only after all the change events, so on a first heartbeat the
        // observers called from these setters still see hasHeartbeat() as false.
        updateDisplayName();
        this.hasHeartbeat = true;
    }

    public void setPeripheralDevice(final String deviceName,
                                    final PeripheralType peripheralType,
                                    final PeripheralStatus peripheralStatus,
                                    final PeripheralErrorCode peripheralErrorCode,
                                    final int updateCompletionPercent) {

        // For a known name, the device is updated in place and this unit publishes nothing; the
        // type given at creation stays, and later calls change only the status, error code and
        // completion percent.
        if(peripheralDevices.containsKey(deviceName)) {
            PeripheralDevice peripheralDevice = peripheralDevices.get(deviceName);
            peripheralDevice.setPeripheralDeviceInfo(peripheralStatus,
                                                     peripheralErrorCode,
                                                     updateCompletionPercent);
        } else {
            final PeripheralDevice peripheralDevice = new PeripheralDevice(deviceName,
                                                                     peripheralType,
                                                                     peripheralStatus,
                                                                     peripheralErrorCode,
                                                                     updateCompletionPercent);
            // The device goes into the map before the publish, so an onPeripheralDeviceAdded
            // observer can already look it up with getPeripheralDevice.
            peripheralDevices.put(deviceName, peripheralDevice);
            peripheralDevice.addObserver(peripheralObserver);

            //Notify new peripheral added.
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onPeripheralDeviceAdded(ObservedLiftUnit.this, peripheralDevice);
                }
            });
        }
    }

    public void removePeripheralDevice(String deviceName) {
        // An unknown name is ignored and publishes nothing.
        if(peripheralDevices.containsKey(deviceName)) {
            final PeripheralDevice device = peripheralDevices.get(deviceName);
            // The observer is detached and the entry removed before observers hear about it; they
            // get the device instance, but getPeripheralDevice no longer returns it.
            device.removeObserver(peripheralObserver);
            peripheralDevices.remove(deviceName);

            //Notify peripheral device was removed.
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onPeripheralDeviceRemoved(ObservedLiftUnit.this, device);
                }
            });
        }
    }

    /**
     * Only the heartbeat flag and power status are reset; alias, version, technology fields and
     * admin PIN keep their last values. onPowerStatusChanged fires only if power was not already
     * NOT_PROVIDED.
     */
    public void clearHeartbeat() {
        this.hasHeartbeat = false;
        setPowerStatus(PowerStatus.NOT_PROVIDED);
    }

    /**
     * Unlike the single-field setters, this overwrites the solenoid state, counts and trigger
     * state without comparing them to the old values, and it publishes all of its events every
     * time.
     */
    public void initDetail(SolenoidState solenoidState,
                           int zone1Hits,
                           int zone2Hits,
                           int zone3Hits,
                           int zone4Hits,
                           boolean zone1Shorted,
                           boolean zone2Shorted,
                           boolean zone3Shorted,
                           boolean zone4Shorted,
                           ExternalTriggerState externalTriggerState) {
        this.solenoidState = solenoidState;
        hitCounts[0] = zone1Hits;
        hitCounts[1] = zone2Hits;
        hitCounts[2] = zone3Hits;
        hitCounts[3] = zone4Hits;
        // A false flag leaves that zone's existing entry alone; clearDetail is what empties the
        // set.
        if (zone1Shorted) {
            shortedZones.add(TargetZone.ZONE_1);
        }
        if (zone2Shorted) {
            shortedZones.add(TargetZone.ZONE_2);
        }
        if (zone3Shorted) {
            shortedZones.add(TargetZone.ZONE_3);
        }
        if (zone4Shorted) {
            shortedZones.add(TargetZone.ZONE_4);
        }
        this.externalTriggerState = externalTriggerState;

        // onZoneShortChanged fires once per zone in shortedZones when the action runs; for
        // example, with zones 2 and 4 shorted each observer gets two calls.
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onSolenoidStateChanged();
                observer.onHitCountsAvailableChanged();
                for (TargetZone zone : shortedZones) {
                    observer.onZoneShortChanged(zone);
                }
                observer.onExternalTriggerStateChanged();
            }
        });
    }

    public void clearDetail() {
        // Snapshot the old values before the reset so the published action can tell what actually
        // changed; the set has to be cloned because shortedZones itself is cleared next.
        final EnumSet<TargetZone> previousShortedZones = shortedZones.clone();
        final SolenoidState previousSolenoidState = solenoidState;
        final ExternalTriggerState previousExternalTriggerState = externalTriggerState;
        Arrays.fill(hitCounts, 0);
        shortedZones.clear();
        solenoidState = SolenoidState.DOWN;
        externalTriggerState = ExternalTriggerState.DISCONNECTED;

        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                // Counts were only available while the solenoid was UP, so the solenoid and
                // hit-count events fire only if it was UP before the reset.
                if (previousSolenoidState == SolenoidState.UP) {
                    observer.onSolenoidStateChanged();
                    observer.onHitCountsAvailableChanged();
                }
                // Every zone that was shorted has now become unshorted, so each one gets a change
                // event.
                for (TargetZone zone : previousShortedZones) {
                    observer.onZoneShortChanged(zone);
                }
                if (previousExternalTriggerState != ExternalTriggerState.DISCONNECTED) {
                    observer.onExternalTriggerStateChanged();
                }
            }
        });
    }

    /**
     * Zeroes the counts of the given zones and publishes only if at least one of them was
     * non-zero. In that case every zone in the argument gets onHitCountUpdated; for example, zones
     * {1, 2} with counts 5 and 0 give one change and two events. An empty set publishes nothing.
     */
    public void clearHitCounts(final EnumSet<TargetZone> zones) {
        boolean update = false;
        for (TargetZone zone : zones) {
            if (hitCounts[zone.getOrdinal()] != 0) {
                hitCounts[zone.getOrdinal()] = 0;
                update = true;
            }
        }
        if (update) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    for (TargetZone zone : zones) {
                        observer.onHitCountUpdated(zone);
                    }
                }
            });
        }
    }

    /**
     * Uses the alias when it is non-empty and otherwise the target tag; for example, alias "" with
     * tag T gives T. onDisplayNameChanged fires only if the result differs from the stored name.
     */
    private void updateDisplayName() {
        String newDisplayName;
        if (alias == null || alias.isEmpty()) {
            newDisplayName = targetTag;
        } else {
            newDisplayName = alias;
        }
        if (!ObjectUtils.equal(newDisplayName, displayName)) {
            this.displayName = newDisplayName;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onDisplayNameChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    /**
     * Counts are meaningful only while the solenoid is UP; putting it DOWN zeroes them.
     */
    public boolean areHitCountsAvailable() {
        return solenoidState == SolenoidState.UP;
    }

    public int getHitCount(TargetZone targetZone) {
        return hitCounts[targetZone.getOrdinal()];
    }

    public boolean isZoneShorted(TargetZone targetZone) {
        return shortedZones.contains(targetZone);
    }

    public boolean isCurrentRelayNode() {
        return currentRelayNode;
    }

    /**
     * Repeat calls do nothing, so onDisconnectedChanged fires once per transition into
     * DISCONNECTED.
     */
    public void disconnect() {
        if (state != State.DISCONNECTED) {
            this.state = State.DISCONNECTED;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onDisconnectedChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    /**
     * Called only from setSummary and clearSummary.
     */
    private void setRunning(boolean running) {
        if (this.running != running) {
            this.running = running;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onRunningChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    /**
     * Going DOWN zeroes every count before the publish, while going UP keeps the existing counts;
     * both events fire on each real change.
     */
    public void setSolenoidState(final SolenoidState solenoidState) {
        if (this.solenoidState != solenoidState) {
            this.solenoidState = solenoidState;
            if (solenoidState == SolenoidState.DOWN) {
                Arrays.fill(hitCounts, 0);
            }
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onSolenoidStateChanged();
                    observer.onHitCountsAvailableChanged();
                }
            });
        }
    }

    public void setZoneShorted(final TargetZone zone, final boolean shorted) {
        // EnumSet.add returns true only for a newly added zone and remove only for a zone that was
        // present, so a repeated call publishes nothing. For example, setZoneShorted(ZONE_1, true)
        // called twice gives one event.
        if ((shorted && shortedZones.add(zone)) || (!shorted && shortedZones.remove(zone))) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onZoneShortChanged(zone);
                }
            });
        }
    }

    /**
     * The count grows only while the solenoid is UP, but onZoneHit fires on every call. For
     * example, with the solenoid UP, a count of 3 and numHits 2, the count becomes 5 and both
     * events fire; with the solenoid DOWN, only onZoneHit fires.
     */
    public void handleZoneHit(final TargetZone targetZone, int numHits) {
        if (solenoidState == SolenoidState.UP) {
            hitCounts[targetZone.getOrdinal()] += numHits;
        }
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onZoneHit(targetZone);
                // This reads solenoidState when the action runs, not when the hit arrived.
                if (solenoidState == SolenoidState.UP) {
                    observer.onHitCountUpdated(targetZone);
                }
            }
        });
    }

    public void setExternalTriggerState(final ExternalTriggerState externalTriggerState) {
        if (this.externalTriggerState != externalTriggerState) {
            this.externalTriggerState = externalTriggerState;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onExternalTriggerStateChanged();
                }
            });
        }
    }

    /**
     * Changed only through setSummary and clearSummary.
     */
    private void setTargetBindingAvailable(boolean targetBindingAvailable) {
        if (this.targetBindingAvailable != targetBindingAvailable) {
            this.targetBindingAvailable = targetBindingAvailable;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetBindingAvailableChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    /**
     * Enum values are compared by identity, and an event fires only on a different value.
     */
    private void setPowerStatus(PowerStatus powerStatus) {
        if (this.powerStatus != powerStatus) {
            this.powerStatus = powerStatus;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onPowerStatusChanged();
                }
            });
        }
    }

    private void setTargetTechnologyType(TargetTechnologyType targetTechnologyType) {
        if (this.targetTechnologyType != targetTechnologyType) {
            this.targetTechnologyType = targetTechnologyType;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetTechnologyTypeChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    /**
     * The comparison is by reference and allows null, so the first non-null compliance from a
     * heartbeat fires an event.
     */
    private void setTargetTechnologyCompliance(TargetTechnologyCompliance targetTechnologyCompliance) {
        if (this.targetTechnologyCompliance != targetTechnologyCompliance) {
            this.targetTechnologyCompliance = targetTechnologyCompliance;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetTechnologyComplianceChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    private void setTechnologyIdentity(TechnologyIdentity technologyIdentity) {
        if (this.technologyIdentity != technologyIdentity) {
            this.technologyIdentity = technologyIdentity;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTechnologyIdentityChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    /**
     * Stores nothing; it only forwards the request to observers.
     */
    public void testTargetProfile(final TargetProfile profileToTest) {
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onTargetProfileTestRequested(ObservedLiftUnit.this, profileToTest);
            }
        });
    }

    public void incrementModelBinding() {
        // The post-increment captures the old value; for example, a count of 0 becomes 1 and
        // observers receive 0.
        final int prevBindingCount = modelBindingCount++;
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onModelBindingCountChanged(ObservedLiftUnit.this, prevBindingCount);
            }
        });
    }

    public void decrementModelBinding() {
        // Observers receive the value before the decrement; for example, a count of 2 becomes 1
        // and observers receive 2.
        final int prevBindingCount = modelBindingCount--;
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onModelBindingCountChanged(ObservedLiftUnit.this, prevBindingCount);
            }
        });
    }

    public void resetModelBinding() {
        final int prevBindingCount = modelBindingCount;
        // At zero the early return means no event fires.
        if (modelBindingCount == 0) {
            return;
        }
        modelBindingCount = 0;
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onModelBindingCountChanged(ObservedLiftUnit.this, prevBindingCount);
            }
        });
    }

    public boolean isSwOutOfDate() {
        // True only when both the unit's version and the updater are present, the updater reports
        // software, and the unit's version compares lower than the updater's version.
        return (swVersionInfo != null && liftUnitSoftwareUpdater != null && liftUnitSoftwareUpdater.hasSoftware() &&
                swVersionInfo.compareTo(liftUnitSoftwareUpdater.getVersion()) < 0);
    }

    private void setSwVersionInfo(AtsVersion swVersionInfo) {
        // Unlike the other setters, this compares through ObjectUtils.equal rather than by
        // reference.
        if (!ObjectUtils.equal(this.swVersionInfo, swVersionInfo)) {
            this.swVersionInfo = swVersionInfo;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onSwVersionInfoChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    private void setLatencyMeasurement(LatencyMeasurement latencyMeasurement) {
        // The comparison is by reference, so a different but equivalent measurement object still
        // fires an event.
        if (this.latencyMeasurement != latencyMeasurement) {
            this.latencyMeasurement = latencyMeasurement;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onLatencyMeasurementChanged(ObservedLiftUnit.this);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public Collection<PeripheralDevice> getPeripheralDevices() {
        // TreeMap.values() is a live view in name order, so it reflects later additions and
        // removals.
        return peripheralDevices.values();
    }

    @SuppressWarnings("unused")
    public PeripheralDevice getPeripheralDevice(String deviceName) {
        return peripheralDevices.get(deviceName);
    }

    @Override
    public void addObserver(Observer o) {
        observerChannel.addObserver(o);
    }

    @Override
    public boolean removeObserver(Observer o) {
        return observerChannel.removeObserver(o);
    }

    @Override
    public int hashCode() {
        // Built from the target tag alone, which keeps it consistent with equals.
        int result = 17;
        result = 31 * result + targetTag.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ObservedLiftUnit)) {
            return false;
        }
        ObservedLiftUnit target = (ObservedLiftUnit) other;
        // Two instances with the same tag are equal whatever their other state is.
        return target.getTargetTag().equals(targetTag);
    }

    //==============================================================================================
    // Getters
    //==============================================================================================

    public String getAlias() {
        // A missing alias comes back as an empty string, while getDisplayName falls back to the
        // tag in that case.
        return alias == null ? "" : alias;
    }

    /**
     * Null before init; after init, it is either the tag or the alias.
     */
    public String getDisplayName() {
        return displayName;
    }

    public ExternalTriggerState getExternalTriggerState() {
        return externalTriggerState;
    }

    public LatencyMeasurement getLatencyMeasurement() {
        return latencyMeasurement;
    }

    @SuppressWarnings("unused")
    public int getModelBindingCount() {
        return modelBindingCount;
    }

    public PowerStatus getPowerStatus() {
        return powerStatus;
    }

    public Collection<TargetZone> getShortedZones() {
        return shortedZones;
    }

    public SolenoidState getSolenoidState() {
        return solenoidState;
    }

    public State getState() {
        return state;
    }

    public AtsVersion getSwVersionInfo() {
        return swVersionInfo;
    }

    public String getTargetTag() {
        return targetTag;
    }

    public TargetTechnologyCompliance getTargetTechnologyCompliance() {
        return targetTechnologyCompliance;
    }

    public TargetTechnologyType getTargetTechnologyType() {
        return targetTechnologyType;
    }

    public TechnologyIdentity getTechnologyIdentity() {
        return technologyIdentity;
    }

    public boolean hasAdminPin() {
        return hasAdminPin;
    }

    public boolean hasHeartbeat() {
        return hasHeartbeat;
    }

    public boolean hasSummary() {
        return hasSummary;
    }

    public boolean isCurrentServerNode() {
        return currentServerNode;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isTargetBindingAvailable() {
        return targetBindingAvailable;
    }

    /**
     * Stored without publishing any observer event.
     */
    public void setCurrentRelayNode(boolean currentRelayNode) {
        this.currentRelayNode = currentRelayNode;
    }

    /**
     * Stored without publishing any observer event.
     */
    public void setCurrentServerNode(boolean currentServerNode) {
        this.currentServerNode = currentServerNode;
    }

}
