/*
 * Models one saved scenario in the controller. The constructor loads its settings and its targets
 * from a ScenarioRecordCollection, and every later change is copied back into those records and
 * handed to workspace.queueForSave. Targets are kept by id, and a second map records which
 * ObservedLiftUnit is bound to which target. swapInLiftUnit, deleteScenarioTarget and destroyView
 * keep that map, each unit's binding count and the stored serials in step. Observers hear about
 * added targets and about lift units being allocated or deallocated. Each numeric setting has a
 * matching finite flag, and the record stores -1 while that flag is off.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.common.domain.ScenarioType;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.repository.ScenarioRecord;
import com.melvarix.controller.repository.ScenarioRecordCollection;
import com.melvarix.controller.repository.ScenarioTargetRecord;
import com.melvarix.controller.repository.TargetProfileRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The workspace scenario is the model that backs a saved scenario in the controller.
 */
public class WorkspaceScenario implements ObserverChannel<WorkspaceScenario.Observer> {
    private final Workspace workspace;
    private final ScenarioRecordCollection records;
    /**
     * Keyed by target id, which is always the id of the ScenarioTargetRecord behind the target, so
     * records.getScenarioTargetRecord(target.getId()) finds its record.
     */
    private final Map<Long, WorkspaceScenarioTarget> scenarioTargets = new HashMap<>();
    /**
     * Holds only lift units bound through swapInLiftUnit. Targets loaded by the constructor carry
     * just a tag and get no entry here. isNoLiftUnitBound reads this map.
     */
    private final Map<ObservedLiftUnit, WorkspaceScenarioTarget> scenarioTargetByLiftUnit = new HashMap<>();
    private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<>();
    /**
     * These defaults stay in effect when the stored value is not positive. For example, a stored
     * timeout of -1 leaves finiteScenarioTimeout false and scenarioTimeoutMillis at 60000.
     */
    private ScenarioType scenarioType = ScenarioType.RANDOM_PRESENTATION;
    private int minimumTargetDowntime = 3000;
    private int maximumTargetDowntime = 6000;
    private int concurrentPresentedTargets = 1;
    private int totalTargetPresentations = 20;
    private boolean delayedStart = false;
    private boolean finiteTargetDowntime = false;
    private boolean finiteTargetPresentations = false;
    private boolean finiteScenarioTimeout = false;
    private boolean finiteConcurrentTargets = false;
    private int scenarioTimeoutMillis = 60000;
    private int delayedStartTimeoutMillis = 5000;
    private boolean manualMode = false;

    /**
     * Added to every target by addScenarioTarget and removed in destroyView. It writes each target
     * change into that target's record and queues the record for saving.
     */
    private final WorkspaceScenarioTarget.Observer scenarioTargetObserver = new WorkspaceScenarioTarget.BaseObserver(){
        @Override
        public void onDeletedFromScenario(WorkspaceScenarioTarget scenarioTarget) {
            // deleteScenarioTarget does nothing for a target that is no longer in scenarioTargets,
            // so a repeated delete of the same target is harmless.
            deleteScenarioTarget(scenarioTarget);
            scenarioTarget.removeObserver(this);
        }

        @Override
        public void onTargetProfileChanged(WorkspaceScenarioTarget scenarioTarget) {
            ScenarioTargetRecord record = records.getScenarioTargetRecord(scenarioTarget.getId());
            record.setTargetProfileId(scenarioTarget.getTargetProfile().getId());
            workspace.queueForSave(record);
        }

        @Override
        public void onLocationChanged(WorkspaceScenarioTarget scenarioTarget){
            ScenarioTargetRecord record = records.getScenarioTargetRecord(scenarioTarget.getId());
            record.setDistance(scenarioTarget.getDistanceYards());
            record.setOffset(scenarioTarget.getOffsetYards());
            workspace.queueForSave(record);
        }

        @Override
        public void onOrdinalPositionChanged(WorkspaceScenarioTarget scenarioTarget) {
            ScenarioTargetRecord record = records.getScenarioTargetRecord(scenarioTarget.getId());
            record.setOrdinalPosition(scenarioTarget.getOrdinalPosition());
            workspace.queueForSave(record);
        }

        @Override
        public void onBoundLiftUnitDisconnected(WorkspaceScenarioTarget scenarioTarget) {
            // Finds the map entry whose unit tag equals the target's last bound tag. The break
            // after the removal stops iteration over the key set that was just changed, so no
            // ConcurrentModificationException is raised.
            for(ObservedLiftUnit liftUnit : scenarioTargetByLiftUnit.keySet()) {
                if(liftUnit.getTargetTag().equals(scenarioTarget.getLastBoundLiftUnitTag())) {
                    scenarioTargetByLiftUnit.remove(liftUnit);
                    break;
                }
            }
        }
    };

    public WorkspaceScenario(Workspace workspace, ScenarioRecordCollection scenarioRecords) {

        this.workspace = workspace;
        this.records = scenarioRecords;
        // The settings are read into fields before any targets are built.
        scenarioType = scenarioRecords.getScenarioRecord().getScenarioType();

        // Target downtime
        int minDowntime = scenarioRecords.getScenarioRecord().getMinimumTargetDowntime();
        int maxDowntime = scenarioRecords.getScenarioRecord().getMaximumTargetDowntime();
        // If either bound is positive, both stored values are taken as they are. For example, min
        // 0 and max 5000 gives a finite downtime of 0 to 5000.
        if (minDowntime > 0 || maxDowntime > 0) {
            finiteTargetDowntime = true;
            minimumTargetDowntime = minDowntime;
            maximumTargetDowntime = maxDowntime;
        }

        // Concurrent targets
        int concurrentTargets = scenarioRecords.getScenarioRecord().getConcurrentPresentedTargets();
        if (concurrentTargets > 0) {
            finiteConcurrentTargets = true;
            this.concurrentPresentedTargets = concurrentTargets;
        }

        // Presentations
        int totalPresentations = scenarioRecords.getScenarioRecord().getTargetPresentationCount();
        if (totalPresentations > 0) {
            finiteTargetPresentations = true;
            this.totalTargetPresentations = totalPresentations;
        }

        // Delayed start
        int delayedStartMillis =
                scenarioRecords.getScenarioRecord().getDelayedStartTimeoutMilliseconds();
        if (delayedStartMillis > 0) {
            delayedStart = true;
            delayedStartTimeoutMillis = delayedStartMillis;
        }

        // Scenario timeout
        int scenarioTimeoutMillis = scenarioRecords.getScenarioRecord().getTimeoutMilliseconds();
        if (scenarioTimeoutMillis > 0) {
            finiteScenarioTimeout = true;
            this.scenarioTimeoutMillis = scenarioTimeoutMillis;
        }

        manualMode = scenarioRecords.getScenarioRecord().isManualMode();

        // Each stored target is rebuilt from its record without being queued for save, since
        // nothing in it has changed.
        for (ScenarioTargetRecord record : scenarioRecords.getScenarioTargetRecords()) {
            ControllerTargetProfile customProfile = null;
            TargetProfileRecord customProfileRecord =
                    this.records.getCustomTargetProfile(record.getId());
            if (customProfileRecord != null) {
                customProfile = new ControllerTargetProfile(workspace, customProfileRecord);
            }

            ControllerTargetProfile targetProfile;

            // The custom profile becomes the active profile only if the target's stored profile id
            // points at it. Otherwise the shared repository is asked, and getNullableValue may
            // yield null. The custom profile is passed along in both cases.
            if (customProfile != null &&
                    customProfile.getId() == record.getTargetProfileId()) {
                targetProfile = customProfile;
            } else {
                targetProfile = workspace
                        .getTargetProfileRepository().get(record.getTargetProfileId()).getNullableValue();
            }

            // An empty stored serial is read as no bound lift unit.
            String boundLiftUnitTag = !record.getBoundLiftUnitSerial().isEmpty() ?
                    record.getBoundLiftUnitSerial() : null;

            addScenarioTarget(record.getDistance(), record.getOffset(), record.getOrdinalPosition(),
                    record.getId(), targetProfile, customProfile, boundLiftUnitTag);
        }
    }

    /**
     * Creates a scenario target with default properties.
     * @param yards the distance in yards to the target
     * @param offset the offset in yards
     * @return the new target
     */
    public WorkspaceScenarioTarget createNewScenarioTarget(float yards, float offset) {
        // Creates a target with no lift unit bound.
        return createNewScenarioTarget(yards, offset, null);
    }

    /**
     * Creates a scenario target with default properties.
     * @param yards the distance in yards to the target
     * @param offset the offset in yards
     * @param boundLiftUnit the lift unit that should be bound to the target
     * @return the new target
     */
    public WorkspaceScenarioTarget createNewScenarioTarget(
            float yards, float offset, ObservedLiftUnit boundLiftUnit) {

        // The record gets a fresh id from the repository, and that id becomes the target's id.
        ScenarioTargetRecord record = new ScenarioTargetRecord(workspace.getRepository().generateId(ScenarioTargetRecord.class));
        ControllerTargetProfile targetProfile;
        String liftUnitTag;
        // With a lift unit, the default profile is the first one for the first style of that
        // unit's technology type. Without one, the first CARBON_FBIQIT profile is used. getValue
        // expects the profile to exist.
        if (boundLiftUnit != null) {
            targetProfile = workspace.getTargetProfileRepository()
                    .first(boundLiftUnit.getTargetTechnologyType().getFirstTargetStyle()).getValue();
            liftUnitTag = boundLiftUnit.getTargetTag();
            record.setBoundLiftUnitSerial(liftUnitTag);
        }
        else {
            liftUnitTag = null;
            targetProfile = workspace.getTargetProfileRepository()
                    .first(TargetStyle.CARBON_FBIQIT).getValue();
        }

        record.setScenarioId(records.getScenarioRecord().getId());
        record.setDistance(yards);
        record.setOffset(offset);
        record.setTargetProfileId(targetProfile.getId());
        // The new target goes one past the highest ordinal in use. For example, existing ordinals
        // 1 and 3 give 4, and an empty scenario gives 1.
        int nextOrdinalPosition = 1;

        for (WorkspaceScenarioTarget target : scenarioTargets.values()) {
            if (target.getOrdinalPosition() >= nextOrdinalPosition) {
                nextOrdinalPosition = target.getOrdinalPosition() + 1;
            }
        }

        record.setOrdinalPosition(nextOrdinalPosition);
        // The record is added and queued before the model target exists, so the observer callbacks
        // on the target can already find it.
        records.addScenarioTargetRecord(record);
        workspace.queueForSave(record);

        final WorkspaceScenarioTarget newTarget = addScenarioTarget(yards, offset, nextOrdinalPosition,
                record.getId(), targetProfile, null, liftUnitTag);

        // The lift unit is swapped in after the target is registered, so observers hear of the new
        // target only once it is fully set up.
        if (boundLiftUnit != null) {
            newTarget.swapInLiftUnit(boundLiftUnit);
        }

        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onScenarioTargetAdded(WorkspaceScenario.this, newTarget);
            }
        });

        return newTarget;
    }

    /**
     * Builds the model object, registers it by id and subscribes the shared observer. It touches
     * no records, so callers handle persistence.
     */
    private WorkspaceScenarioTarget addScenarioTarget(
            float yards, float offset, int ordinalPosition, long targetId,
            ControllerTargetProfile targetProfile, ControllerTargetProfile customProfile, String liftUnitTag) {
        WorkspaceScenarioTarget newTarget = new WorkspaceScenarioTarget(this, targetId, targetProfile, customProfile, liftUnitTag);

        newTarget.setLocation(yards, offset);
        newTarget.setOrdinalPosition(ordinalPosition);
        scenarioTargets.put(targetId, newTarget);
        newTarget.addObserver(scenarioTargetObserver);

        return newTarget;
    }

    /**
     * Releases the bound lift unit first, publishing a deallocation, then tells the target it has
     * been deleted. Last, it marks the target's record, and any custom profile record, for
     * deletion and queues them.
     */
    public void deleteScenarioTarget(final WorkspaceScenarioTarget target) {
        final WorkspaceScenarioTarget removedTarget = scenarioTargets.remove(target.getId());
        // A null result means the target was already removed, so the whole call does nothing.
        if (removedTarget != null) {
            final ObservedLiftUnit removedLiftUnit = removedTarget.getBoundLiftUnit();
            if (removedLiftUnit != null) {
                // The binding is cleared before the count drops, so observers of the deallocation
                // see the target already unbound.
                removedTarget.setBoundLiftUnit(null);
                scenarioTargetByLiftUnit.remove(removedLiftUnit);
                removedLiftUnit.decrementModelBinding();
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onLiftUnitDeallocated(
                                WorkspaceScenario.this, removedLiftUnit);
                    }
                });
            }

            removedTarget.deleteFromScenario();

            TargetProfileRecord customProfile =
                    records.removeCustomTargetProfileRecord(removedTarget.getId());
            if (customProfile != null) {
                customProfile.markForDeletion();
                workspace.queueForSave(customProfile);
            }

            ScenarioTargetRecord record = records.removeScenarioTargetRecord(removedTarget.getId());
            record.markForDeletion();
            workspace.queueForSave(record);
        }
    }

    /**
     * Returns true if the name is unchanged or was saved. Returns false, saving nothing, if
     * another scenario with the same control type already uses the name.
     */
    public boolean saveScenarioName(String name) {
        if (records.getScenarioRecord().getName().equals(name)) {
            return true;
        }

        if (getWorkspace()
                .getScenarioNamesByControlType(records.getScenarioRecord().getScenarioControlType())
                .keySet()
                .contains(name)) {
            return false;
        }

        records.getScenarioRecord().setName(name);
        workspace.queueForSave(records.getScenarioRecord());

        return true;
    }

    public String getScenarioName() {
        return records.getScenarioRecord().getName();
    }

    public ScenarioControlType getScenarioControlType() {
        return records.getScenarioRecord().getScenarioControlType();
    }

    /**
     * A live view of the map's values, in no fixed order, which changes as targets are added or
     * removed.
     */
    public Collection<WorkspaceScenarioTarget> getScenarioTargets() {
        return scenarioTargets.values();
    }

    /**
     * Only adds the record to the collection and does not queue it for saving.
     */
    void registerCustomProfileRecord(TargetProfileRecord record) {
        records.addCustomTargetProfile(record);
    }

    public WorkspaceScenarioTarget getScenarioTarget(long targetId) {
        return scenarioTargets.get(targetId);
    }

    public TargetProfileRepository getTargetProfileRepository() {
        return workspace.getTargetProfileRepository();
    }

    /**
     * True when no target holds a lift unit through swapInLiftUnit.
     */
    public boolean isNoLiftUnitBound() {
        return scenarioTargetByLiftUnit.size() == 0;
    }

    @Override
    public void addObserver(Observer listener) {
        observerChannel.addObserver(listener);
    }

    @Override
    public boolean removeObserver(Observer listener) {
        return observerChannel.removeObserver(listener);
    }

    /**
     * Binds liftUnit to target, or unbinds the target when liftUnit is null. Returns false only if
     * the unit is already bound there. If another target holds the unit, the two targets trade
     * units and no binding counts or events change. Otherwise the previous unit is released (count
     * down, deallocated event) and the new unit is claimed (count up, allocated event).
     */
    public boolean swapInLiftUnit(WorkspaceScenarioTarget target, final ObservedLiftUnit liftUnit) {
        if (liftUnit == target.getBoundLiftUnit()) {
            return false;
        }

        final ObservedLiftUnit prevBoundLiftUnit = target.getBoundLiftUnit();
        // Null when no target holds liftUnit, which is always the case for a null liftUnit.
        final WorkspaceScenarioTarget otherTarget = scenarioTargetByLiftUnit.get(liftUnit);

        if (prevBoundLiftUnit != null) {
            if (otherTarget != null) {
                // Swap case: the other target receives this target's previous unit, and its stored
                // serial is updated to match.
                scenarioTargetByLiftUnit.put(prevBoundLiftUnit, otherTarget);
                ScenarioTargetRecord record = records.getScenarioTargetRecord(otherTarget.getId());
                record.setBoundLiftUnitSerial(prevBoundLiftUnit.getTargetTag());
                workspace.queueForSave(record);
            } else {
                // No swap partner, so the previous unit leaves the scenario entirely and its
                // serial is cleared from this target's record.
                scenarioTargetByLiftUnit.remove(prevBoundLiftUnit);
                prevBoundLiftUnit.decrementModelBinding();
                ScenarioTargetRecord record = records.getScenarioTargetRecord(target.getId());
                record.setBoundLiftUnitSerial("");
                workspace.queueForSave(record);
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onLiftUnitDeallocated(
                                WorkspaceScenario.this, prevBoundLiftUnit);
                    }
                });
            }
        } else if (otherTarget != null) {
            // This target had no unit, so the other target just loses liftUnit and its serial is
            // cleared.
            ScenarioTargetRecord record = records.getScenarioTargetRecord(otherTarget.getId());
            record.setBoundLiftUnitSerial("");
            workspace.queueForSave(record);
        }

        if (liftUnit != null) {
            // If the lift unit was allocated, ensure it is bound under any condition
            scenarioTargetByLiftUnit.put(liftUnit, target);
            ScenarioTargetRecord record = records.getScenarioTargetRecord(target.getId());
            record.setBoundLiftUnitSerial(liftUnit.getTargetTag());
            workspace.queueForSave(record);

            // The binding count goes up only when the unit newly enters the scenario. A unit taken
            // from another target keeps the count it already had.
            if (otherTarget == null) {
                liftUnit.incrementModelBinding();
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onLiftUnitAllocated(WorkspaceScenario.this, liftUnit);
                    }
                });
            }
        }

        if (otherTarget != null) {
            // Receives null when this target had no unit before, which leaves the other target
            // unbound.
            otherTarget.setBoundLiftUnit(prevBoundLiftUnit);
        }

        target.setBoundLiftUnit(liftUnit);
        return true;
    }

    public void setScenarioType(ScenarioType scenarioType) {
        if (this.scenarioType != scenarioType) {
            this.scenarioType = scenarioType;
            records.getScenarioRecord().setScenarioType(scenarioType);
            workspace.queueForSave(records.getScenarioRecord());
        }
    }

    /**
     * Turning the flag off stores -1 for both bounds, while the in-memory values are kept. Turning
     * it back on writes those kept values again.
     */
    public void setFiniteTargetDowntime(boolean finiteDowntime) {
        if (this.finiteTargetDowntime != finiteDowntime) {
            this.finiteTargetDowntime = finiteDowntime;
            records.getScenarioRecord().setMinimumTargetDowntime(finiteDowntime ?
                    minimumTargetDowntime : -1);
            records.getScenarioRecord().setMaximumTargetDowntime(finiteDowntime ?
                    maximumTargetDowntime : -1);
            workspace.queueForSave(records.getScenarioRecord());
        }
    }

    /**
     * While downtime is not finite, the value is only remembered and is saved once the flag is
     * turned on. The same pattern holds for the other value setters below.
     */
    public void setMinimumTargetDowntime(int targetDowntime) {
        if (minimumTargetDowntime != targetDowntime) {
            minimumTargetDowntime = targetDowntime;
            if (finiteTargetDowntime) {
                records.getScenarioRecord().setMinimumTargetDowntime(targetDowntime);
                workspace.queueForSave(records.getScenarioRecord());
            }
        }
    }

    public void setMaximumTargetDowntime(int targetDowntime) {
        if (maximumTargetDowntime != targetDowntime) {
            maximumTargetDowntime = targetDowntime;
            if (finiteTargetDowntime) {
                records.getScenarioRecord().setMaximumTargetDowntime(targetDowntime);
                workspace.queueForSave(records.getScenarioRecord());
            }
        }
    }

    public void setConcurrentPresentedTargets(int concurrentTargets) {
        if (concurrentPresentedTargets != concurrentTargets) {
            concurrentPresentedTargets = concurrentTargets;
            if (finiteConcurrentTargets) {
                records.getScenarioRecord().setConcurrentPresentedTargets(concurrentTargets);
                workspace.queueForSave(records.getScenarioRecord());
            }
        }
    }

    public void setTotalTargetPresentations(int totalPresentations) {
        if (totalTargetPresentations != totalPresentations) {
            totalTargetPresentations = totalPresentations;
            if (finiteTargetPresentations) {
                records.getScenarioRecord().setTargetPresentationCount(totalPresentations);
                workspace.queueForSave(records.getScenarioRecord());
            }
        }
    }

    /**
     * Like the other flag setters: off stores -1, and on restores the remembered timeout.
     */
    public void setDelayedStart(boolean delayedStart) {
        if (this.delayedStart != delayedStart) {
            this.delayedStart = delayedStart;
            records.getScenarioRecord().setDelayedStartTimeoutMilliseconds(delayedStart ?
                    delayedStartTimeoutMillis : -1);
            workspace.queueForSave(records.getScenarioRecord());
        }
    }

    public void setDelayedStartTimeoutMillis(int timeout) {
        if (delayedStartTimeoutMillis != timeout) {
            delayedStartTimeoutMillis = timeout;
            if (delayedStart) {
                records.getScenarioRecord().setDelayedStartTimeoutMilliseconds(timeout);
                workspace.queueForSave(records.getScenarioRecord());
            }
        }
    }

    public void setFiniteTargetPresentations(boolean finitePresentations) {
        if (finiteTargetPresentations != finitePresentations) {
            finiteTargetPresentations = finitePresentations;
            records.getScenarioRecord().setTargetPresentationCount(finitePresentations ?
                    totalTargetPresentations : -1);
            workspace.queueForSave(records.getScenarioRecord());
        }
    }

    public void setFiniteScenarioTimeout(boolean finiteTimeout) {
        if (finiteScenarioTimeout != finiteTimeout) {
            finiteScenarioTimeout = finiteTimeout;
            records.getScenarioRecord().setTimeoutMilliseconds(finiteTimeout ?
                    scenarioTimeoutMillis : -1);
            workspace.queueForSave(records.getScenarioRecord());
        }
    }

    public void setFiniteConcurrentTargets(boolean finiteConcurrent) {
        if (finiteConcurrentTargets != finiteConcurrent) {
            finiteConcurrentTargets = finiteConcurrent;
            // The field is read after assignment, so it equals the new flag value.
            records.getScenarioRecord().setConcurrentPresentedTargets(finiteConcurrentTargets ?
                    concurrentPresentedTargets : -1);
            workspace.queueForSave(records.getScenarioRecord());
        }
    }

    public void setScenarioTimeoutMillis(int timeout) {
        if (scenarioTimeoutMillis != timeout) {
            scenarioTimeoutMillis = timeout;
            if (finiteScenarioTimeout) {
                records.getScenarioRecord().setTimeoutMilliseconds(timeout);
                workspace.queueForSave(records.getScenarioRecord());
            }
        }
    }

    public void setManualMode(boolean manualMode) {
        if (this.manualMode != manualMode) {
            this.manualMode = manualMode;
            records.getScenarioRecord().setManualMode(manualMode);
            workspace.queueForSave(records.getScenarioRecord());
        }
    }

    /**
     * Releases every target's lift unit through destroyView, then marks only the scenario record
     * for deletion. No target record is marked here.
     */
    public void deleteWorkspaceScenario() {
        destroyView();
        ScenarioRecord record = records.getScenarioRecord();
        record.markForDeletion();
        workspace.queueForSave(record);
    }

    public void destroyView() {
        // Iterates over a copy of the keys so that removing entries inside the loop is allowed.
        for (Object scenarioTargetId : scenarioTargets.keySet().toArray()) {
            final WorkspaceScenarioTarget target = scenarioTargets.remove(scenarioTargetId);
            if(target != null) {
                // The observer is removed before the unbind, so later target callbacks no longer
                // reach this scenario.
                target.removeObserver(scenarioTargetObserver);
                final ObservedLiftUnit allocatedLiftUnit = target.getBoundLiftUnit();
                if (allocatedLiftUnit != null) {
                    target.setBoundLiftUnit(null);
                    scenarioTargetByLiftUnit.remove(allocatedLiftUnit);
                    allocatedLiftUnit.decrementModelBinding();
                    observerChannel.publish(new Action1<Observer>() {
                        @Override
                        public void call(Observer observer) {
                            observer.onLiftUnitDeallocated(
                                    WorkspaceScenario.this, allocatedLiftUnit);
                        }
                    });
                }
            }
        }
    }

    /**
     * Callbacks published through observerChannel by this class: an added target, and lift units
     * gained or lost by the scenario.
     */
    public interface Observer {
        void onScenarioTargetAdded(WorkspaceScenario scenario, WorkspaceScenarioTarget target);

        void onLiftUnitAllocated(WorkspaceScenario scenario, ObservedLiftUnit liftUnit);

        void onLiftUnitDeallocated(WorkspaceScenario scenario, ObservedLiftUnit liftUnit);
    }

    /**
     * Does nothing in every callback, so a subclass overrides only the events it needs.
     */
    public static class BaseObserver implements Observer {
        @Override
        public void onScenarioTargetAdded(WorkspaceScenario scenario, WorkspaceScenarioTarget target) {}

        @Override
        public void onLiftUnitAllocated(WorkspaceScenario scenario, ObservedLiftUnit liftUnit) {}

        @Override
        public void onLiftUnitDeallocated(WorkspaceScenario scenario, ObservedLiftUnit liftUnit) {}
    }

    /**
     * Returns the remembered value even while the matching finite flag is off, which holds for
     * each value getter below.
     */
    public int getConcurrentPresentedTargets() {
        return concurrentPresentedTargets;
    }

    public int getDelayedStartTimeoutMillis() {
        return delayedStartTimeoutMillis;
    }

    public int getMaximumTargetDowntime() {
        return maximumTargetDowntime;
    }

    public int getMinimumTargetDowntime() {
        return minimumTargetDowntime;
    }

    public int getScenarioTimeoutMillis() {
        return scenarioTimeoutMillis;
    }

    public ScenarioType getScenarioType() {
        return scenarioType;
    }

    public int getTotalTargetPresentations() {
        return totalTargetPresentations;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public boolean isDelayedStart() {
        return delayedStart;
    }

    public boolean isFiniteConcurrentTargets() {
        return finiteConcurrentTargets;
    }

    public boolean isFiniteScenarioTimeout() {
        return finiteScenarioTimeout;
    }

    public boolean isFiniteTargetDowntime() {
        return finiteTargetDowntime;
    }

    public boolean isFiniteTargetPresentations() {
        return finiteTargetPresentations;
    }

    public boolean isManualMode() {
        return manualMode;
    }
}
