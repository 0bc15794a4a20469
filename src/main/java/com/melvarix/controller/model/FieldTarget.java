/*
 * Wraps one target shown on the field in a single observable model. The target is backed either by
 * a scenario target (initForScenarioTarget) or by a simulation target (initForSimulation), and
 * destroy undoes that setup. Getters and request methods delegate to whichever backing object is
 * set, check the scenario target first, and fall back to fixed defaults when neither is set. A
 * bound lift unit is tracked as well. Private listener objects turn scenario, simulation,
 * workspace and lift-unit events into this class's own Observer callbacks on one channel. The
 * derived flags editable, controllable and hitCountsAvailable are recomputed when the binding or
 * the running state changes, and are published only when their value flips.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import javax.inject.Inject;

public class FieldTarget implements ObserverChannel<FieldTarget.Observer> {
    private final Workspace workspace;
    /**
     * Each instance gets its own channel from the factory, and every callback this class emits
     * goes through it.
     */
    private final PublishableObserverChannel<Observer> observerChannel;

    private FieldLayout layout;
    private WorkspaceScenarioTarget scenarioTarget;
    private ObservedSimulation simulation;
    private ObservedSimulation.Target simulationTarget;

    /**
     * The unit whose hit counts and running state feed this target. It is changed only through
     * setBoundLiftUnit, so the binding count and the listener stay paired with it.
     */
    private ObservedLiftUnit boundLiftUnit;
    private boolean hitCountsAvailable;
    private boolean controllable;
    private boolean editable;

    @Inject
    public FieldTarget(PublishableObserverChannelFactory observerChannelFactory,
                       Workspace workspace) {
        this.workspace = workspace;
        observerChannel = observerChannelFactory.create();
    }

    /**
     * The fields are assigned before setBoundLiftUnit because its update calls read
     * scenarioTarget. The explicit updates afterwards are needed because setBoundLiftUnit returns
     * early when the unit is unchanged. For example, with no unit (null equals the initial null),
     * editable would stay false instead of becoming true.
     */
    public void initForScenarioTarget(final FieldLayout layout,
                                      final WorkspaceScenarioTarget scenarioTarget) {
        this.layout = layout;
        this.scenarioTarget = scenarioTarget;

        setBoundLiftUnit(scenarioTarget.getBoundLiftUnit());
        updateEditable();
        updateControllable();
        scenarioTarget.addObserver(scenarioTargetObserver);
    }

    public void initForSimulation(final FieldLayout layout,
                                  final ObservedSimulation simulation,
                                  final ObservedSimulation.Target simulationTarget) {
        this.layout = layout;
        this.simulation = simulation;
        this.simulationTarget = simulationTarget;

        // The unit is looked up by the simulation target's tag, and the lookup can find nothing.
        // The workspace listener registered below binds a unit that is added later under the same
        // tag.
        setBoundLiftUnit(workspace.getLiftUnitByTag(simulationTarget.getLiftUnitTag()));
        updateEditable();
        updateControllable();
        simulation.addObserver(simulationObserver);

        workspace.addObserver(workspaceObserver);
    }

    /**
     * Each backing object is unhooked only if it is set, so this works after either init path.
     * Clearing the lift unit also removes its listener and drops its binding count, and observers
     * hear onDestroyed last.
     */
    public void destroy() {
        if (scenarioTarget != null) {
            scenarioTarget.removeObserver(scenarioTargetObserver);
            scenarioTarget = null;
        }

        // The workspace listener is registered only by initForSimulation, so it is removed under
        // the simulation-target check.
        if (simulationTarget != null) {
            workspace.removeObserver(workspaceObserver);
            simulationTarget = null;
        }

        if (simulation != null) {
            simulation.removeObserver(simulationObserver);
            simulation = null;
        }

        setBoundLiftUnit(null);

        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onDestroyed(FieldTarget.this);
            }
        });
    }

    /**
     * Stores the value and notifies only on an actual change, so repeated recomputations cause no
     * duplicate events.
     */
    private void setControllable(boolean controllable) {
        if (this.controllable != controllable) {
            this.controllable = controllable;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onControllableChanged(FieldTarget.this);
                }
            });
        }
    }

    private void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onEditableChanged(FieldTarget.this);
                }
            });
        }
    }

    /**
     * A scenario target takes precedence, and a target with neither backing reports 0 yards.
     */
    public float getDistanceYards() {
        if (scenarioTarget != null) {
            return scenarioTarget.getDistanceYards();
        } else if (simulationTarget != null) {
            return simulationTarget.getDistanceYards();
        } else {
            return 0.0f;
        }
    }

    public float getOffsetYards() {
        if (scenarioTarget != null) {
            return scenarioTarget.getOffsetYards();
        } else if (simulationTarget != null) {
            return simulationTarget.getOffsetYards();
        } else {
            return 0.0f;
        }
    }

    /**
     * For a scenario target the name comes from the profile behind its target profile. Without a
     * backing target the name is the empty string, not null.
     */
    public String getProfileName() {
        if (scenarioTarget != null) {
            return scenarioTarget.getTargetProfile().getProfile().getProfileName();
        } else if (simulationTarget != null) {
            return simulationTarget.getProfileName();
        } else {
            return "";
        }
    }

    public boolean isCustomProfile() {
        return scenarioTarget != null &&
                scenarioTarget.getTargetProfile().isCustomProfile();
    }

    /**
     * The identity check makes rebinding the same unit a no-op with no events. For a real change,
     * the old unit loses its listener and binding count before the new unit gains them. Observers
     * then hear onBoundLiftUnitChanged before the derived flags are recomputed and possibly
     * published.
     */
    private void setBoundLiftUnit(ObservedLiftUnit boundLiftUnit) {
        if (this.boundLiftUnit == boundLiftUnit) {
            return;
        }

        if (this.boundLiftUnit != null) {
            this.boundLiftUnit.removeObserver(liftUnitObserver);
            this.boundLiftUnit.decrementModelBinding();
        }

        this.boundLiftUnit = boundLiftUnit;

        if (boundLiftUnit != null) {
            boundLiftUnit.incrementModelBinding();
            this.boundLiftUnit.addObserver(liftUnitObserver);
        }
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onBoundLiftUnitChanged(FieldTarget.this);
            }
        });
        updateHitCountsAvailable();
        updateEditable();
        updateControllable();
    }

    public TargetStyle getType() {
        if (scenarioTarget != null) {
            return scenarioTarget.getTargetProfile().getProfile().getType();
        } else if (simulationTarget != null) {
            return simulationTarget.getTargetStyle();
        } else {
            // Fallback style when no backing target has been set.
            return TargetStyle.TESTER;
        }
    }

    /**
     * Only a scenario target can swap units; simulation targets always report false.
     */
    public boolean swapInBoundLiftUnit(ObservedLiftUnit liftUnit) {
        if (scenarioTarget != null) {
            return scenarioTarget.swapInLiftUnit(liftUnit);
        }

        return false;
    }

    public void updateHitCountsAvailable() {
        // False whenever no unit is bound, so unbinding publishes a change if counts were
        // available before.
        final boolean hitCountsAvailable = boundLiftUnit != null && boundLiftUnit.areHitCountsAvailable();
        if (this.hitCountsAvailable != hitCountsAvailable) {
            this.hitCountsAvailable = hitCountsAvailable;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onHitCountsAvailableChanged(FieldTarget.this);
                }
            });
        }
    }

    public String getLastBoundLiftUnitTag() {
        if (scenarioTarget != null) {
            return scenarioTarget.getLastBoundLiftUnitTag();
        } else {
            return null;
        }
    }

    /**
     * Only scenario targets are editable, and only while no unit is bound or the bound unit is not
     * running. For example, scenario with a running unit gives false, scenario with a stopped unit
     * gives true, and any simulation target gives false.
     */
    private void updateEditable() {
        boolean editable = false;
        if (scenarioTarget != null) {
            editable = boundLiftUnit == null || !boundLiftUnit.isRunning();
        }
        setEditable(editable);
    }

    private void updateControllable() {
        // With no bound unit the target is never controllable, whatever the mode.
        boolean controllable = false;
        if (boundLiftUnit != null) {
            // A stopped scenario unit is always controllable; otherwise only in manual simulation mode
            controllable = (scenarioTarget != null && !boundLiftUnit.isRunning())
                    || (simulation != null && simulation.isManualMode());
        }
        setControllable(controllable);
    }

    /**
     * Reports 0 for every zone while no unit is bound.
     */
    public int getHitCount(TargetZone zone) {
        if (boundLiftUnit != null) {
            return boundLiftUnit.getHitCount(zone);
        } else {
            return 0;
        }
    }

    public TargetSimulationZoneState getTargetSimulationZoneState(TargetZone zone) {
        if (simulationTarget != null) {
            return simulationTarget.getTargetZoneState(zone);
        } else {
            // Non-simulation targets report NEUTRAL for every zone.
            return TargetSimulationZoneState.NEUTRAL;
        }
    }

    /**
     * Like the other request methods, this forwards to the scenario target and returns true. For
     * simulation or uninitialised targets it does nothing and returns false, so callers can tell
     * whether the edit was accepted.
     */
    public boolean requestDeletion() {
        if (scenarioTarget != null) {
            scenarioTarget.deleteFromScenario();
            return true;
        }

        return false;
    }

    public boolean requestMove(float distanceYards, float offsetYards) {
        if (scenarioTarget != null) {
            scenarioTarget.setLocation(distanceYards, offsetYards);
            return true;
        }

        return false;
    }

    public boolean requestNextTargetProfile() {
        if (scenarioTarget != null) {
            scenarioTarget.nextTargetProfile();
            return true;
        }

        return false;
    }

    public boolean requestPrevTargetProfile() {
        if (scenarioTarget != null) {
            scenarioTarget.prevTargetProfile();
            return true;
        }

        return false;
    }

    public boolean multipleGraphicsAvailable() {
        if (scenarioTarget != null) {
            return scenarioTarget.multipleGraphicsAvailable();
        }

        return false;
    }

    public boolean requestNextTargetProfileGraphic() {
        if (scenarioTarget != null) {
            scenarioTarget.nextTargetProfileGraphic();
            return true;
        }

        return false;
    }

    public boolean requestTargetStyle(TargetStyle targetStyle) {
        if (scenarioTarget != null) {
            scenarioTarget.requestTargetStyle(targetStyle);
            return true;
        }

        return false;
    }

    public int getOrdinalPosition() {
        if (scenarioTarget != null) {
            return scenarioTarget.getOrdinalPosition();
        }

        // -1 marks a target with no scenario position.
        return -1;
    }

    public boolean cycleOrdinalPosition() {
        if (scenarioTarget != null) {
            return scenarioTarget.cycleOrdinalPosition();
        }

        return false;
    }

    /**
     * The profile is cloned first, so the returned custom profile is the copy meant for editing.
     * Returns null for simulation targets.
     */
    public ControllerTargetProfile getProfileForEdit() {
        if (scenarioTarget != null) {
            scenarioTarget.cloneTargetProfileForCustomization();
            return scenarioTarget.getCustomTargetProfile();
        }

        return null;
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    public boolean areHitCountsAvailable() {
        return hitCountsAvailable;
    }

    public ObservedLiftUnit getBoundLiftUnit() {
        return boundLiftUnit;
    }

    public WorkspaceScenarioTarget getScenarioTarget() {
        return scenarioTarget;
    }

    public ObservedSimulation getSimulation() {
        return simulation;
    }

    public boolean isControllable() {
        return controllable;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Active only after initForSimulation. It binds a newly added unit whose target tag matches
     * the simulation target's lift-unit tag.
     */
    private final Workspace.Observer workspaceObserver = new Workspace.BaseObserver() {
        @Override
        public void onLiftUnitAdded(Workspace workspace, ObservedLiftUnit liftUnit) {
            if (simulationTarget != null && liftUnit.getTargetTag().equals(simulationTarget.getLiftUnitTag())) {
                setBoundLiftUnit(liftUnit);
            }
        }
    };

    private final WorkspaceScenarioTarget.Observer scenarioTargetObserver = new WorkspaceScenarioTarget.BaseObserver() {

        @Override
        public void onLocationChanged(WorkspaceScenarioTarget scenarioTarget) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onLocationChanged(FieldTarget.this);
                }
            });
        }

        @Override
        public void onTargetProfileChanged(WorkspaceScenarioTarget scenarioTarget) {
            // A profile change can alter both the style and the name, so each observer gets both
            // callbacks in turn.
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetTypeChanged(FieldTarget.this);
                    observer.onTargetProfileNameChanged(FieldTarget.this);
                }
            });
        }

        @Override
        public void onBoundLiftUnitChanged(WorkspaceScenarioTarget scenarioTarget) {
            // The current unit is re-read from the scenario target rather than passed in.
            // setBoundLiftUnit then ignores it if it is unchanged.
            setBoundLiftUnit(scenarioTarget.getBoundLiftUnit());
        }

        @Override
        public void onBoundLiftUnitDisconnected(WorkspaceScenarioTarget scenarioTarget) {
            setBoundLiftUnit(null);
        }

        @Override
        public void onDeletedFromScenario(WorkspaceScenarioTarget scenarioTarget) {
            // Deletion tears down this wrapper entirely, including the onDestroyed notification.
            destroy();
        }

        @Override
        public void onOrdinalPositionChanged(WorkspaceScenarioTarget scenarioTarget) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onOrdinalPositionChanged(FieldTarget.this);
                }
            });
        }

    };

    /**
     * Registered only on the currently bound unit; setBoundLiftUnit adds and removes it.
     */
    private final ObservedLiftUnit.Observer liftUnitObserver = new ObservedLiftUnit.BaseObserver() {
        @Override
        public void onHitCountsAvailableChanged() {
            updateHitCountsAvailable();
        }

        @Override
        public void onHitCountUpdated(final TargetZone zone) {
            // Hit updates are forwarded only while the unit reports counts as available, so
            // observers do not see counts from a unit without them.
            if (boundLiftUnit.areHitCountsAvailable()) {
                observerChannel.publish(new Action1<Observer>() {
                    @Override
                    public void call(Observer observer) {
                        observer.onHitCountUpdated(FieldTarget.this, zone);
                    }
                });
            }
        }

        @Override
        public void onRunningChanged(ObservedLiftUnit liftUnit) {
            // Running state feeds both derived flags: a running unit makes a scenario target
            // uneditable and, outside manual simulation mode, uncontrollable.
            updateEditable();
            updateControllable();
        }

        @Override
        public void onDisconnectedChanged(ObservedLiftUnit liftUnit) {
            // The listener is detached from the disconnecting unit right away. The binding is
            // cleared here only for simulation targets with a matching tag; scenario bindings are
            // left to the scenario target listener.
            liftUnit.removeObserver(liftUnitObserver);
            if (simulationTarget != null && liftUnit.getTargetTag().equals(simulationTarget.getLiftUnitTag())) {
                setBoundLiftUnit(null);
            }
        }

    };

    private final ObservedSimulation.Observer simulationObserver = new ObservedSimulation.BaseObserver() {
        @Override
        public void onTargetZoneStateChanged(ObservedSimulation simulation,
                                             final ObservedSimulation.Target target,
                                             final TargetZone zone) {
            // The filter runs inside the action for each observer. Events for other simulation
            // targets are still published but produce no callback. The check is by identity, not
            // equality.
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    if (target == simulationTarget) {
                        observer.onTargetSimulationZoneStateChanged(FieldTarget.this, zone);
                    }
                }
            });
        }
    };

    public boolean isSimulationTarget() {
        return this.simulationTarget != null;
    }

    /**
     * Callbacks pass only this target, so listeners read the new state through its getters.
     */
    public interface Observer {
        void onHitCountUpdated(FieldTarget fieldTarget, TargetZone zone);

        void onHitCountsAvailableChanged(FieldTarget fieldTarget);

        void onBoundLiftUnitChanged(FieldTarget fieldTarget);

        void onLocationChanged(FieldTarget fieldTarget);

        void onDestroyed(FieldTarget fieldTarget);

        void onTargetTypeChanged(FieldTarget fieldTarget);

        void onOrdinalPositionChanged(FieldTarget fieldTarget);

        void onEditableChanged(FieldTarget fieldTarget);

        void onControllableChanged(FieldTarget fieldTarget);

        void onTargetSimulationZoneStateChanged(FieldTarget fieldTarget, TargetZone zone);

        void onTargetProfileNameChanged(FieldTarget fieldTarget);
    }

    /**
     * Empty defaults let listeners override just the callbacks they need.
     */
    public abstract static class BaseObserver implements Observer {
        @Override
        public void onHitCountUpdated(FieldTarget fieldTarget, TargetZone zone) {
        }

        @Override
        public void onHitCountsAvailableChanged(FieldTarget fieldTarget) {
        }

        @Override
        public void onBoundLiftUnitChanged(FieldTarget fieldTarget) {
        }

        @Override
        public void onLocationChanged(FieldTarget fieldTarget) {
        }

        @Override
        public void onDestroyed(FieldTarget fieldTarget) {
        }

        @Override
        public void onTargetTypeChanged(FieldTarget fieldTarget) {
        }

        @Override
        public void onOrdinalPositionChanged(FieldTarget fieldTarget) {
        }

        @Override
        public void onControllableChanged(FieldTarget fieldTarget) {
        }

        @Override
        public void onEditableChanged(FieldTarget fieldTarget) {
        }

        @Override
        public void onTargetSimulationZoneStateChanged(FieldTarget fieldTarget, TargetZone zone) {
        }

        @Override
        public void onTargetProfileNameChanged(FieldTarget fieldTarget) {
        }
    }

}
