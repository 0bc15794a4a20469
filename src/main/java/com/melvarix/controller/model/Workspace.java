/*
 * Holds the controller's live model: the active scenario, connected lift units, connected
 * simulations, and a pool of lift units not bound to any target. It tells registered observers
 * about changes. init must run first: it loads target profiles, then a scenario, and on the main
 * dispatcher binds that scenario to the field layout and moves to READY. A lift unit added with
 * addLiftUnit goes back onto the field target whose last-bound tag matches it, or else into the
 * unused pool. Scenario allocation and deallocation callbacks move units out of and into that
 * pool. The first simulation added becomes the foreground one the field layout shows; when it
 * disconnects, the next simulation by key replaces it, or the layout falls back to the local
 * scenario.
 */
package com.melvarix.controller.model;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func1;
import com.melvarix.common.util.IntegerUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.Tuple;
import com.melvarix.common.util.Tuple2;
import com.melvarix.controller.client.RemoteChrono;
import com.melvarix.controller.repository.ControllerRepository;
import com.melvarix.controller.repository.PropertyRecord;
import com.melvarix.controller.repository.RecordBase;
import com.melvarix.controller.repository.RecordList;
import com.melvarix.controller.repository.RecordSet;
import com.melvarix.controller.repository.ScenarioRecord;
import com.melvarix.controller.repository.ScenarioRecordCollection;
import com.melvarix.controller.repository.ScenarioTargetRecord;
import com.melvarix.controller.repository.TargetProfileRecord;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The controller workspace.
 */
@Singleton
public class Workspace implements ObserverChannel<Workspace.Observer> {
    /**
     * Callbacks are delivered through observerChannel; onStateChanged fires only on a real state
     * transition, because setState ignores a call that repeats the current state.
     */
    public interface Observer {
        void onStateChanged();

        void onUnusedLiftUnitsChanged();

        void onLiftUnitAdded(Workspace w, ObservedLiftUnit u);

        void onForegroundSimulationChanged(Workspace w);
    }

    /**
     * Empty defaults, so an observer can override only the callbacks it needs.
     */
    public abstract static class BaseObserver implements Observer {
        @Override
        public void onStateChanged() {
        }

        @Override
        public void onUnusedLiftUnitsChanged() {
        }

        @Override
        public void onLiftUnitAdded(Workspace w, ObservedLiftUnit u) {
        }

        @Override
        public void onForegroundSimulationChanged(Workspace w) {
        }
    }

    /**
     * INIT until a scenario is loaded and bound to the field layout; changeActiveScenario drops
     * back to INIT while it swaps scenarios and returns to READY afterwards.
     */
    public enum State {
        INIT, READY
    }

    /**
     * The simulation the field layout is bound to; null when none has been added or all have
     * disconnected, in which case the layout shows the local scenario.
     */
    private ObservedSimulation foregroundSimulation;
    private final Dispatcher mainDispatcher;
    private final ControllerRepository repository;
    private final FieldLayout fieldLayout;
    private final Provider<ObservedLiftUnit> observedLiftUnitProvider;
    /**
     * Filled by loadTargetProfiles during init; the default local-control target created in
     * loadWorkspaceScenario takes this repository's first profile, so profiles must be loaded
     * before any scenario is created.
     */
    private final TargetProfileRepository targetProfileRepository = new TargetProfileRepository();

    /**
     * Null until init completes, so getActiveScenarioControlType and deleteActiveScenario need a
     * READY workspace; loadWorkspaceScenario also uses its nullness to decide whether the stored
     * scenario id overrides the requested one.
     */
    private WorkspaceScenario activeScenario;

    /**
     * Attached to each scenario as it becomes active, so that target allocations keep
     * unusedLiftUnits in step with the scenario.
     */
    private final WorkspaceScenario.Observer scenarioObserver = new WorkspaceScenario.BaseObserver() {
        @Override
        public void onLiftUnitAllocated(WorkspaceScenario scenario, ObservedLiftUnit liftUnit) {
            onLiftUnitAllocatedToScenario(liftUnit);
        }

        @Override
        public void onLiftUnitDeallocated(WorkspaceScenario scenario, ObservedLiftUnit liftUnit) {
            onLiftUnitDeallocatedFromScenario(liftUnit);
        }
    };

    /**
     * Drops a disconnected unit from both maps, but announces onUnusedLiftUnitsChanged only when
     * the unit was actually in the unused pool.
     */
    private final ObservedLiftUnit.Observer liftUnitObserver = new ObservedLiftUnit.BaseObserver() {
        @Override
        public void onDisconnectedChanged(final ObservedLiftUnit u) {
            // A reconnect (isDisconnected false) does nothing here, so a returning unit is not
            // re-registered by this observer.
            if (u.isDisconnected()) {
                liftUnits.remove(u.getTargetTag());
                if (unusedLiftUnits.remove(u.getTargetTag()) != null) {
                    observerChannel.publish(new Action1<Observer>() {
                        @Override
                        public void call(Observer o) {
                            o.onUnusedLiftUnitsChanged();
                        }
                    });
                }
            }
        }
    };

    /**
     * TreeMaps keyed by tag or service name keep iteration in sorted key order; the
     * foreground-simulation replacement depends on that order when it picks the first remaining
     * entry.
     */
    private final Map<String, ObservedLiftUnit> liftUnits = new TreeMap<String, ObservedLiftUnit>();
    private final Map<String, ObservedSimulation> simulations = new TreeMap<String, ObservedSimulation>();
    // lift units not bound to a target of the active scenario
    private final Map<String, ObservedLiftUnit> unusedLiftUnits = new TreeMap<String, ObservedLiftUnit>();

    private final PublishableObserverChannel<Observer> observerChannel =
            new PublishableObserverChannel<Observer>();
    /**
     * Starts at INIT; controllerTag stays null until init is called.
     */
    private State state = State.INIT;
    private String controllerTag = null;

    @Inject
    public Workspace(Dispatcher mainDispatcher, ControllerRepository repository, FieldLayout fieldLayout, Provider<ObservedLiftUnit> liftUnitProvider) {
        this.mainDispatcher = mainDispatcher;
        this.repository = repository;
        this.fieldLayout = fieldLayout;
        this.observedLiftUnitProvider = liftUnitProvider;
    }

    /**
     * controllerTag is stored at once, before the asynchronous loads. Profiles load before the
     * scenario because a newly created local-control scenario reads the first profile.
     */
    public Promise<None> init(String controllerTag) {
        this.controllerTag = controllerTag;

        return loadTargetProfiles().
                thenAsync(new Func1<AsyncResult<None>, Promise<WorkspaceScenario>>() {
                    @Override
                    public Promise<WorkspaceScenario> call(AsyncResult<None> result) {
                        return loadWorkspaceScenario();
                    }
                }).
                thenOnDispatcher(mainDispatcher).
                thenOnSuccess(new Action1<WorkspaceScenario>() {
                    @Override
                    public void call(WorkspaceScenario scenario) {
                        // Order matters: the scenario becomes active and observed, and the layout
                        // is bound, all before READY is published, so onStateChanged listeners see
                        // a bound layout.
                        activeScenario = scenario;
                        activeScenario.addObserver(scenarioObserver);
                        fieldLayout.bindToLocalScenario(activeScenario);

                        setState(State.READY);
                    }
                });
    }

    /**
     * Publishes only on a change, so calling setState(READY) when already READY sends nothing.
     */
    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer o) {
                    o.onStateChanged();
                }
            });
        }
    }

    public ScenarioControlType getActiveScenarioControlType() {
        return activeScenario.getScenarioControlType();
    }

    /**
     * Reads the repository promise's result directly instead of chaining. The map goes from
     * scenario name to scenario id, which is how deleteActiveScenario uses its values and the
     * naming loop uses its keys.
     */
    public Map<String, Long> getScenarioNamesByControlType(ScenarioControlType scenarioControlType) {
        return repository.getScenarioNamesByControlType(scenarioControlType).getResult();
    }

    public List<ScenarioTargetRecord> getLocalControlScenarioTargets() {
        return repository.getLocalControlScenarioTargets().getResult();
    }

    /**
     * Passes -1. After init activeScenario is non-null, so the stored id is ignored, the negative
     * id skips the lookup, and loadWorkspaceScenario creates a new default scenario.
     */
    public Promise<None> createAndChangeScenario() {
        return changeActiveScenario(-1);
    }

    /**
     * Loads off the main thread. Then, on the main dispatcher, it enters INIT, tears down the old
     * scenario's view, activates and binds the new one, and reclaims pooled units for its targets
     * before returning to READY.
     */
    public Promise<None> changeActiveScenario(long scenarioId) {
        return loadWorkspaceScenario(scenarioId).
                thenOnDispatcher(mainDispatcher).
                thenOnSuccess(new Action1<WorkspaceScenario>() {
                    @Override
                    public void call(WorkspaceScenario scenario) {
                        setState(State.INIT);
                        getActiveScenario().destroyView();
                        activeScenario = scenario;
                        activeScenario.addObserver(scenarioObserver);
                        fieldLayout.bindToLocalScenario(activeScenario);

                        for (FieldTarget fieldTarget : fieldLayout.getFieldTargets()) {
                            ObservedLiftUnit boundLiftUnit = null;

                            // Targets with a null or empty last-bound tag are skipped; only units
                            // currently in the unused pool can be reclaimed.
                            if (fieldTarget.getLastBoundLiftUnitTag() != null && !fieldTarget.getLastBoundLiftUnitTag().isEmpty()) {
                                boundLiftUnit = unusedLiftUnits.get(fieldTarget.getLastBoundLiftUnitTag());
                            }

                            // If the target refuses the swap, the unit stays in the unused pool.
                            if (boundLiftUnit != null && fieldTarget.swapInBoundLiftUnit(boundLiftUnit)) {
                                // The removal inside publishes only if the unit is still pooled,
                                // so a second call for the same unit sends no extra notification.
                                onLiftUnitAllocatedToScenario(boundLiftUnit);
                            }
                        }

                        setState(State.READY);
                    }
                });
    }

    /**
     * Deletes the active scenario, then switches to the first id, in the map's iteration order,
     * among scenarios of the same control type; if that map is empty, it creates a fresh scenario
     * instead.
     */
    public Promise<None> deleteActiveScenario() {
        ScenarioControlType scenarioControlType = activeScenario.getScenarioControlType();
        activeScenario.deleteWorkspaceScenario();

        Map<String, Long> localControlMap = getScenarioNamesByControlType(scenarioControlType);
        Collection<Long> all = localControlMap.values();
        // For example, if the map holds {"A"→3, "B"→7}, the TreeMap order makes this switch to
        // scenario 3.
        if (all.iterator().hasNext()) {
            return changeActiveScenario(all.iterator().next());
        } else {
            return createAndChangeScenario();
        }
    }

    /**
     * Returns the TreeMap's values view, which reflects later pool changes rather than a snapshot.
     */
    public Collection<ObservedLiftUnit> getUnusedLiftUnits() {
        return unusedLiftUnits.values();
    }

    /**
     * Always publishes, even when the put replaces an existing entry with the same tag.
     */
    private void onServerLiftUnitAdded(ObservedLiftUnit liftUnit) {
        unusedLiftUnits.put(liftUnit.getTargetTag(), liftUnit);
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer o) {
                o.onUnusedLiftUnitsChanged();
            }
        });
    }

    /**
     * Publishes only when the tag was present, so removing an unknown unit is silent.
     */
    private void onServerLiftUnitRemoved(ObservedLiftUnit liftUnit) {
        if (unusedLiftUnits.remove(liftUnit.getTargetTag()) != null) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer o) {
                    o.onUnusedLiftUnitsChanged();
                }
            });
        }
    }

    /**
     * Removal from the pool by tag; a unit allocated while not pooled produces no notification.
     */
    private void onLiftUnitAllocatedToScenario(ObservedLiftUnit liftUnit) {
        if (unusedLiftUnits.remove(liftUnit.getTargetTag()) != null) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer o) {
                    o.onUnusedLiftUnitsChanged();
                }
            });
        }
    }

    /**
     * Adds only when the tag is absent, so an entry already pooled under that tag is kept, not
     * replaced.
     */
    private void onLiftUnitDeallocatedFromScenario(ObservedLiftUnit liftUnit) {
        if (!unusedLiftUnits.containsKey(liftUnit.getTargetTag())) {
            unusedLiftUnits.put(liftUnit.getTargetTag(), liftUnit);
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer o) {
                    o.onUnusedLiftUnitsChanged();
                }
            });
        }
    }

    /**
     * Builds a new unit from the provider on every call. A repeated tag replaces the earlier entry
     * in liftUnits. onLiftUnitAdded is published before placement, so observers see the unit
     * before it lands on a target or in the pool.
     */
    public ObservedLiftUnit addLiftUnit(String tag) {
        final ObservedLiftUnit liftUnit = observedLiftUnitProvider.get();
        liftUnit.init(tag);
        liftUnits.put(tag, liftUnit);
        liftUnit.addObserver(liftUnitObserver);

        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer o) {
                o.onLiftUnitAdded(Workspace.this, liftUnit);
            }
        });

        for (FieldTarget fieldTarget : fieldLayout.getFieldTargets()) {
            // tag must be non-null; calling equals on it also handles targets whose last-bound tag
            // is null.
            if (tag.equals(fieldTarget.getLastBoundLiftUnitTag())) {
                // If the matching target accepts the unit, it returns at once and the unit never
                // enters the unused pool.
                if (fieldTarget.swapInBoundLiftUnit(liftUnit)) {
                    return liftUnit;
                } else {
                    // Only the first target with a matching tag is tried; if it refuses, the unit
                    // falls through to the pool.
                    break;
                }
            }
        }

        unusedLiftUnits.put(tag, liftUnit);
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer o) {
                o.onUnusedLiftUnitsChanged();
            }
        });

        return liftUnit;
    }

    public ObservedLiftUnit getLiftUnitByTag(String tag) {
        return liftUnits.get(tag);
    }

    public Collection<ObservedLiftUnit> getLiftUnits() {
        return liftUnits.values();
    }

    /**
     * Registers the simulation under its service name, watches for its disconnect, and makes it
     * the foreground one only if no foreground simulation exists yet.
     */
    public ObservedSimulation addSimulation(String serviceName, RemoteChrono chrono) {
        final ObservedSimulation simulation = new ObservedSimulation(serviceName, chrono);
        simulations.put(serviceName, simulation);

        simulation.addObserver(new ObservedSimulation.BaseObserver() {
            @Override
            public void onDisconnectedChanged(ObservedSimulation simulation) {
                if (simulation.isDisconnected()) {
                    simulations.remove(simulation.getTag());

                    // replace the foreground simulation
                    if (simulation == foregroundSimulation) {
                        simulation.setForeground(false);

                        // For example, with "alpha" as foreground and "beta" remaining, "beta"
                        // becomes foreground; with none left, the layout returns to the active
                        // local scenario.
                        if (simulations.size() > 0) {
                            foregroundSimulation = simulations.values().iterator().next();
                            foregroundSimulation.setForeground(true);
                            fieldLayout.bindToRemoteSimulation(foregroundSimulation);
                        } else {
                            foregroundSimulation = null;
                            fieldLayout.bindToLocalScenario(activeScenario);
                        }

                        observerChannel.publish(new Action1<Observer>() {
                            @Override
                            public void call(Observer o) {
                                o.onForegroundSimulationChanged(Workspace.this);
                            }
                        });
                    }
                }
            }
        });

        // Later simulations stay in the background until the current foreground one disconnects.
        if (foregroundSimulation == null) {
            // this is the foreground simulation
            simulation.setForeground(true);
            fieldLayout.bindToRemoteSimulation(simulation);
            foregroundSimulation = simulation;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer o) {
                    o.onForegroundSimulationChanged(Workspace.this);
                }
            });
        }

        return simulation;
    }

    public ObservedSimulation getSimulationByTag(String simulationTag) {
        return simulations.get(simulationTag);
    }

    public Collection<ObservedSimulation> getSimulations() {
        return simulations.values();
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    /**
     * The success mapping returns the map unchanged, so callers get the repository's property map
     * as is.
     */
    private Promise<Map<String, PropertyRecord>> getPropertiesByName(String... names) {
        return repository.getProperties(names).
                thenOnSuccess(new Func1<Map<String, PropertyRecord>, Map<String, PropertyRecord>>() {
                    @Override
                    public Map<String, PropertyRecord> call(Map<String, PropertyRecord> stringPropertyRecordMap) {
                        return stringPropertyRecordMap;
                    }
                });
    }

    private Promise<WorkspaceScenario> loadWorkspaceScenario() {
        return loadWorkspaceScenario(-1);
    }

    /**
     * Runs in three stages: it reads the properties and picks an id; then it either looks up that
     * scenario and saves the id, or builds and saves a default scenario; finally it wraps the
     * result in a WorkspaceScenario.
     */
    private Promise<WorkspaceScenario> loadWorkspaceScenario(long preferredId) {
        final long loadScenarioId = preferredId;

        return getPropertiesByName("WorkspaceScenarioId", "LocalControl", "LocalControlSerial").
                thenAsyncOnSuccess(new Func1<Map<String, PropertyRecord>, Promise<Tuple2<Map<String, PropertyRecord>, ScenarioRecordCollection>>>() {
                    @Override
                    public Promise<Tuple2<Map<String, PropertyRecord>, ScenarioRecordCollection>> call(final Map<String, PropertyRecord> finalProperties) {
                        final PropertyRecord scenarioIdProp = finalProperties.get("WorkspaceScenarioId");

                        // determine scenario ID
                        long scenarioId = loadScenarioId;
                        // The stored id wins only on the first load, when activeScenario is null.
                        // A stored value of "12" loads scenario 12, while an unparsable value
                        // falls back to -1 and creates a new scenario.
                        if (scenarioIdProp != null && activeScenario == null) {
                            scenarioId = IntegerUtils.safeParse(scenarioIdProp.getValue(), -1);
                        }

                        // A negative id skips the repository lookup; the null collection in the
                        // tuple makes the next stage build a default scenario.
                        if (scenarioId < 0) {
                            return SettablePromise.<Tuple2<Map<String, PropertyRecord>, ScenarioRecordCollection>>createFinished(Tuple.<Map<String, PropertyRecord>, ScenarioRecordCollection>create(finalProperties, null));
                        }

                        // The id property, created if absent, is updated in the shared map so the
                        // next stage saves it and this scenario becomes the stored choice.
                        final PropertyRecord idProp = scenarioIdProp != null ? scenarioIdProp : new PropertyRecord("WorkspaceScenarioId");
                        idProp.setValue(String.valueOf(scenarioId));
                        finalProperties.put("WorkspaceScenarioId", idProp);

                        return repository.getScenarioById(scenarioId).
                                thenOnSuccess(new Func1<ScenarioRecordCollection, Tuple2<Map<String, PropertyRecord>, ScenarioRecordCollection>>() {
                                    @Override
                                    public Tuple2<Map<String, PropertyRecord>, ScenarioRecordCollection> call(ScenarioRecordCollection scenarioRecordCollection) {
                                        return Tuple.create(finalProperties, scenarioRecordCollection);
                                    }
                                });
                    }
                }).
                thenAsyncOnSuccess(new Func1<Tuple2<Map<String, PropertyRecord>, ScenarioRecordCollection>, Promise<ScenarioRecordCollection>>() {
                    @Override
                    public Promise<ScenarioRecordCollection> call(Tuple2<Map<String, PropertyRecord>, ScenarioRecordCollection> tuple) {
                        final Map<String, PropertyRecord> properties = tuple.get1();
                        final ScenarioRecordCollection scenario = tuple.get2();
                        final PropertyRecord scenarioIdProp = properties.get("WorkspaceScenarioId");

                        // A null collection comes either from the negative-id path above or from a
                        // lookup that yielded null.
                        if (scenario == null) {
                            // scenario does not exist.
                            // create a default scenario; under local control it gets a single default target.
                            final RecordList recordList = new RecordList();
                            // Both LocalControl and LocalControlSerial must be present in the map
                            // here. parseBoolean treats only a case-insensitive "true" as true.
                            final boolean isLocalControl = Boolean.parseBoolean(properties.get("LocalControl").getValue());
                            final String localControlTag = properties.get("LocalControlSerial").getValue();
                            final String baseName = isLocalControl ? "Local Control Scenario" : "New Scenario";
                            final ScenarioControlType scenarioControlType = isLocalControl ? ScenarioControlType.LOCAL_CONTROL : ScenarioControlType.GENERIC;

                            ScenarioRecord scenarioRecord = new ScenarioRecord(repository.generateId(ScenarioRecord.class));
                            final ScenarioRecordCollection newScenario = new ScenarioRecordCollection(scenarioRecord);
                            scenarioRecord.setScenarioControlType(isLocalControl ? ScenarioControlType.LOCAL_CONTROL : ScenarioControlType.GENERIC);

                            // keep trying for a unique name...
                            String defaultScenarioName = baseName;
                            // Each pass queries the repository again. For example, if "New
                            // Scenario" and "New Scenario (1)" exist, the name chosen is "New
                            // Scenario (2)".
                            for (int i = 1; getScenarioNamesByControlType(scenarioControlType).containsKey(defaultScenarioName); ++i) {
                                defaultScenarioName = String.format("%s (%d)", baseName, i);
                            }

                            scenarioRecord.setName(defaultScenarioName);
                            recordList.addRecord(scenarioRecord);

                            // Reuses the existing property record when there is one, so the save
                            // overwrites the stored id with the new scenario's id.
                            PropertyRecord record = scenarioIdProp;
                            if (record == null) {
                                record = new PropertyRecord("WorkspaceScenarioId");
                            }
                            record.setValue(Long.toString(scenarioRecord.getId()));
                            recordList.addRecord(record);

                            // Under local control the scenario gets one target at ordinal position
                            // 1, with the first loaded target profile and the local-control serial
                            // as its bound lift unit.
                            if (isLocalControl) {
                                ScenarioTargetRecord target = new ScenarioTargetRecord(repository.generateId(ScenarioTargetRecord.class));
                                target.setScenarioId(scenarioRecord.getId());
                                target.setDistance(83);
                                target.setOffset(0);
                                // Needs at least one loaded profile, which init guarantees by
                                // loading profiles before this stage.
                                target.setTargetProfileId(targetProfileRepository.first().getValue().getId());
                                target.setBoundLiftUnitSerial(localControlTag);
                                target.setOrdinalPosition(1);
                                recordList.addRecord(target);
                                newScenario.addScenarioTargetRecord(target);
                            }

                            // The scenario, the id property and any default target go to the
                            // repository in one list. The in-memory collection is yielded only
                            // when the save succeeds.
                            return repository.save(recordList).
                                    thenOnSuccess(new Func1<None, ScenarioRecordCollection>() {
                                        @Override
                                        public ScenarioRecordCollection call(None aVoid) {
                                            return newScenario;
                                        }
                                    });
                        } else {
                            // save the workspace scenario ID
                            return repository.save(scenarioIdProp).
                                    then(new Func1<AsyncResult<None>, ScenarioRecordCollection>() {
                                        @Override
                                        public ScenarioRecordCollection call(AsyncResult<None> aVoid) {
                                            return scenario;
                                        }
                                    });
                        }
                    }
                }).
                thenOnSuccess(new Func1<ScenarioRecordCollection, WorkspaceScenario>() {
                    @Override
                    public WorkspaceScenario call(ScenarioRecordCollection scenario) {
                        // The wrapper is not yet active; the caller makes it active, observes it
                        // and binds it on the main dispatcher.
                        return new WorkspaceScenario(Workspace.this, scenario);
                    }
                });
    }

    /**
     * Profiles are added on the main dispatcher, the same thread that later reads them when
     * building scenarios.
     */
    private Promise<None> loadTargetProfiles() {
        return repository.getStandardTargetProfiles().
                thenOnDispatcher(mainDispatcher).
                thenOnSuccess(new Action1<List<TargetProfileRecord>>() {
                    @Override
                    public void call(List<TargetProfileRecord> targetProfileRecords) {
                        for (TargetProfileRecord targetProfileRecord : targetProfileRecords) {
                            targetProfileRepository.add(new ControllerTargetProfile(Workspace.this, targetProfileRecord));
                        }
                    }
                });
    }

    /**
     * Copies each scenario, target, profile or property record into a new list and marks the
     * original as accepted while queuing it, before the save result is known. Records of any other
     * type are skipped and keep their pending changes.
     */
    public Promise<None> queueForSave(RecordSet... all) {
        final RecordList list = new RecordList();
        for (RecordSet recordSet : all) {
            for (RecordBase recordBase : recordSet.getRecords()) {
                if (recordBase instanceof ScenarioRecord) {
                    list.addRecord(new ScenarioRecord((ScenarioRecord) recordBase));
                } else if (recordBase instanceof ScenarioTargetRecord) {
                    list.addRecord(new ScenarioTargetRecord((ScenarioTargetRecord) recordBase));
                } else if (recordBase instanceof TargetProfileRecord) {
                    list.addRecord(new TargetProfileRecord((TargetProfileRecord) recordBase));
                } else if (recordBase instanceof PropertyRecord) {
                    list.addRecord(new PropertyRecord((PropertyRecord) recordBase));
                } else {
                    // skip it and don't acceptChanges.
                    continue;
                }
                recordBase.acceptChanges();
            }
        }
        Promise<None> result = repository.save(list);
        // A failed save is also sent to the exception manager's unhandled action, while the
        // promise is still returned to the caller.
        result.finallyOnFailure(ExceptionManager.INSTANCE.getRaiseUnhandledAction());
        return result;
    }

    /**
     * Null before init completes.
     */
    public WorkspaceScenario getActiveScenario() {
        return activeScenario;
    }

    public String getControllerTag() {
        return controllerTag;
    }

    public FieldLayout getFieldLayout() {
        return fieldLayout;
    }

    /**
     * Null when no simulation is connected.
     */
    public ObservedSimulation getForegroundSimulation() {
        return foregroundSimulation;
    }

    public ControllerRepository getRepository() {
        return repository;
    }

    public State getState() {
        return state;
    }

    public TargetProfileRepository getTargetProfileRepository() {
        return targetProfileRepository;
    }
}
