/*
 * Holds the controller-side mirror of one simulation and notifies registered observers about its
 * changes through one publish channel. Setup replaces the target set. Snapshots overwrite state,
 * score, counters and timing, and the individual setters apply single updates. The state, score,
 * foreground and counter setters compare before publishing, so observers hear about those only
 * when the value really changes. Elapsed time is computed when read: with a RemoteChrono it comes
 * from the remote clock and the last server epoch, otherwise from a locally recorded wall-clock
 * anchor. Targets are inner objects that publish zone changes through their owning simulation's
 * channel.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.client.RemoteChrono;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ObservedSimulation implements ObserverChannel<ObservedSimulation.Observer> {
    /**
     * Single channel shared by the simulation and all of its Target instances, so every
     * notification about this simulation goes through it.
     */
    private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<Observer>();
    /**
     * Keyed by lift unit tag and rebuilt wholesale by processSimulationSetup, so a later target
     * with the same tag overwrites an earlier one.
     */
    private final Map<String, Target> targets = new HashMap<String, Target>();
    /**
     * When non-null, getMillisecondsElapsed reads only the server timing pair. It also decides
     * which of setMillisecondsElapsed and updateServerTime notifies observers.
     */
    private final RemoteChrono remoteChrono;

    private State state = State.UNKNOWN;
    private boolean foreground = false;
    /**
     * Starts false, and only disconnect changes it, and only to true.
     */
    private boolean disconnected;

    private String tag;
    private String ownerControllerTag = null;
    private String alias = null;
    private int score = 0;
    /**
     * Starts at -1, so the first snapshot that reports any other count, including 0, triggers
     * onTargetsRemainingChanged.
     */
    private int targetsRemaining = -1;
    private int targetsCompleted = 0;
    private int targetsTimedOut = 0;
    private int targetsFailed = 0;

    /**
     * Paired with millisecondsElapsed: without a remote clock, the reported value is
     * millisecondsElapsed plus the wall-clock time since this anchor. The anchor is set only while
     * the state is RUNNING.
     */
    private long millisecondsElapsedEpoch = 0;
    private long millisecondsElapsed = -1;

    /**
     * Remote-clock reading at which millisecondsElapsedAtServerEpoch was true. While it is 0,
     * getMillisecondsElapsed returns the stored value without adding remote time.
     */
    private long serverEpoch = 0;
    private long millisecondsElapsedAtServerEpoch = -1;

    private boolean playBuzzerSound = false;
    private boolean manualMode = false;

    /**
     * Publishes on every call without comparing against the previous alias, so setting the same
     * alias twice notifies twice.
     */
    public void setAlias(String alias) {
        this.alias = alias;

        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onAliasChanged(ObservedSimulation.this);
            }
        });
    }

    /**
     * Only RUNNING starts local elapsed-time extrapolation, and setState treats the RUNNING and
     * PAUSED pair specially.
     */
    public enum State {
        UNKNOWN,
        PAUSED,
        PENDING_START,
        RUNNING,
        FINISHED
    }

    /**
     * Callbacks carry only the simulation, plus the target and zone for zone changes. Every caller
     * assigns the new field value before publishing, so observers read the changed data through
     * the getters.
     */
    public interface Observer {
        void onAliasChanged(ObservedSimulation observedSimulation);

        void onForegroundChanged(ObservedSimulation observedSimulation);

        void onMillisecondsElapsedChanged(ObservedSimulation observedSimulation);

        void onScoreChanged(ObservedSimulation observedSimulation);

        void onSimulationTargetsChanged(ObservedSimulation observedSimulation);

        void onStateChanged(ObservedSimulation observedSimulation);

        void onTargetZoneStateChanged(ObservedSimulation observedSimulation, Target target, TargetZone zone);

        void onTargetsCompletedChanged(ObservedSimulation observedSimulation);

        void onTargetsFailedChanged(ObservedSimulation observedSimulation);

        void onTargetsRemainingChanged(ObservedSimulation observedSimulation);

        void onTargetsTimedOutChanged(ObservedSimulation observedSimulation);

        void onTimeRemainingChanged(ObservedSimulation observedSimulation);

        void onDisconnectedChanged(ObservedSimulation observedSimulation);
    }

    /**
     * No-op implementation, so an observer can extend it and override only the callbacks it needs.
     */
    public static class BaseObserver implements Observer {

        @Override
        public void onAliasChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onForegroundChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onMillisecondsElapsedChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onScoreChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onSimulationTargetsChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onStateChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onTargetZoneStateChanged(ObservedSimulation observedSimulation, Target target, TargetZone zone) {
        }

        @Override
        public void onTargetsCompletedChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onTargetsFailedChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onTargetsRemainingChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onTargetsTimedOutChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onTimeRemainingChanged(ObservedSimulation observedSimulation) {
        }

        @Override
        public void onDisconnectedChanged(ObservedSimulation observedSimulation) {
        }
    }

    /**
     * Non-static inner class, so each target publishes zone changes through its enclosing
     * simulation's channel. Instances need that enclosing ObservedSimulation, which createTarget
     * supplies.
     */
    public class Target {
        private final String liftUnitTag;
        private final String profileName;
        private final TargetStyle targetStyle;
        private final float distanceYards;
        private final float offsetYards;
        /**
         * One state per zone, indexed by TargetZone.getOrdinal(). Zone ordinals must therefore
         * fall in 0..3, or both accessors throw ArrayIndexOutOfBoundsException.
         */
        private final TargetSimulationZoneState[] zoneStates = new TargetSimulationZoneState[4];

        public Target(String liftUnitTag, String profileName, TargetStyle targetStyle, float distanceYards,
                float offsetYards) {
            this.liftUnitTag = liftUnitTag;
            this.profileName = profileName;
            this.targetStyle = targetStyle;
            this.distanceYards = distanceYards;
            this.offsetYards = offsetYards;

            // Every zone starts NEUTRAL, so getTargetZoneState never returns null for a valid
            // zone.
            Arrays.fill(zoneStates, TargetSimulationZoneState.NEUTRAL);
        }

        public TargetSimulationZoneState getTargetZoneState(TargetZone zone) {
            return this.zoneStates[zone.getOrdinal()];
        }

        /**
         * Publishes only on a real change: setting POSITIVE twice on the same zone notifies once.
         */
        public void setTargetZoneState(final TargetZone zone, TargetSimulationZoneState state) {
            if (this.zoneStates[zone.getOrdinal()] != state) {
                this.zoneStates[zone.getOrdinal()] = state;

                observerChannel.publish(
                        new Action1<Observer>() {
                            @Override
                            public void call(Observer observer) {
                                observer.onTargetZoneStateChanged(ObservedSimulation.this, Target.this, zone);
                            }
                        });

            }
        }

        public float getDistanceYards() {
            return distanceYards;
        }

        public String getLiftUnitTag() {
            return liftUnitTag;
        }

        public float getOffsetYards() {
            return offsetYards;
        }

        public String getProfileName() {
            return profileName;
        }

        public TargetStyle getTargetStyle() {
            return targetStyle;
        }
    }

    public ObservedSimulation(String tag, RemoteChrono remoteChrono) {
        this.tag = tag;
        this.remoteChrono = remoteChrono;
    }

    /**
     * One-way: calls after the first do nothing, so observers receive a single
     * onDisconnectedChanged.
     */
    public void disconnect() {
        if (!disconnected) {
            disconnected = true;

            observerChannel.publish(
                    new Action1<Observer>() {
                        @Override
                        public void call(Observer observer) {
                            observer.onDisconnectedChanged(ObservedSimulation.this);
                        }
                    });
        }
    }

    public void setForeground(boolean foreground) {
        if (this.foreground != foreground) {
            this.foreground = foreground;

            observerChannel.publish(
                    new Action1<Observer>() {
                        @Override
                        public void call(Observer observer) {
                            observer.onForegroundChanged(ObservedSimulation.this);
                        }
                    });
        }
    }

    /**
     * Needed because Target is an inner class. The new target belongs to no simulation's map until
     * it is passed to processSimulationSetup.
     */
    public Target createTarget(String liftUnitTag, String profileName, TargetStyle targetStyle, float distanceYards,
                               float offsetYards) {
        return new Target(liftUnitTag, profileName, targetStyle, distanceYards, offsetYards);
    }

    /**
     * Replaces the whole target set and the manual-mode flag, then publishes
     * onSimulationTargetsChanged without any comparison. Targets are re-keyed by lift unit tag, so
     * targets sharing a tag leave only the last one iterated.
     */
    public void processSimulationSetup(Collection<Target> targets, int timeAllotted, boolean newManualMode) {
        this.manualMode = newManualMode;
        this.targets.clear();
        for (Target target : targets) {
            this.targets.put(target.getLiftUnitTag(), target);
        }

        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onSimulationTargetsChanged(ObservedSimulation.this);
            }
        });
    }

    /**
     * Applies a full status report. State and score publish only when they change. Elapsed time
     * and the server timing pair are overwritten without notification. The four counters go
     * through their setters, which publish on change. The state and score callbacks therefore fire
     * before the counters are updated.
     */
    public void processSnapshot(State newState, int newScore, int newMillisecondsElapsed, int newTargetsRemaining,
                                int newTargetsCompleted, int newTargetsTimedOut, int newTargetsFailed,
                                long newServerEpoch, long newMillisecondsElapsedAtServerEpoch) {
        if (state != newState) {
            state = newState;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onStateChanged(ObservedSimulation.this);
                }
            });
        }

        if (score != newScore) {
            score = newScore;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onScoreChanged(ObservedSimulation.this);
                }
            });
        }

        // A RUNNING snapshot re-anchors local extrapolation at the current time, and any other
        // state freezes at the reported value. Example, with no remote clock: 5000 ms reported
        // while RUNNING and read 1200 ms later gives 6200.
        millisecondsElapsed = newMillisecondsElapsed;
        if (newState == State.RUNNING) {
            millisecondsElapsedEpoch = System.currentTimeMillis();
        } else {
            millisecondsElapsedEpoch = 0;
        }

        // Assigned directly, bypassing the guard in updateServerTime, so a snapshot can move the
        // server timing to any value, including backward.
        serverEpoch = newServerEpoch;
        millisecondsElapsedAtServerEpoch = newMillisecondsElapsedAtServerEpoch;

        setTargetsRemaining(newTargetsRemaining);
        setTargetsCompleted(newTargetsCompleted);
        setTargetsTimedOut(newTargetsTimedOut);
        setTargetsFailed(newTargetsFailed);
    }

    public Target getTarget(String liftUnitTag) {
        return this.targets.get(liftUnitTag);
    }

    /**
     * Picks one of three sources. With a remote clock, it adds the remote time since the server
     * epoch to the stored value: 3000 at epoch 10000 with now() at 12500 gives 5500. Without a
     * remote clock but with a local anchor, it adds the wall-clock time since the anchor.
     * Otherwise it returns the stored value, which is -1 until something sets it.
     */
    public long getMillisecondsElapsed() {
        if (remoteChrono != null) {
            long result = millisecondsElapsedAtServerEpoch;

            if (serverEpoch != 0) {
                long serverTimeDelta = remoteChrono.now() - serverEpoch;
                result += serverTimeDelta;
            }

            return result;
        } else if (millisecondsElapsedEpoch != 0) {
            long localTimeDelta = System.currentTimeMillis() - millisecondsElapsedEpoch;
            return millisecondsElapsed + localTimeDelta;
        }

        return millisecondsElapsed;
    }

    public Collection<Target> getTargets() {
        return targets.values();
    }

    /**
     * Only RUNNING to PAUSED and PAUSED to RUNNING adjust timing. Other transitions, such as
     * PENDING_START to RUNNING, change the state without touching the local anchor.
     */
    public void setState(final State state) {
        if (this.state != state) {
            if (this.state == State.RUNNING && state == State.PAUSED) {
                // Folds the time run so far into the stored value before freezing. Example: 4000
                // anchored at 100000 and paused at 102500 becomes 6500.
                if (millisecondsElapsedEpoch != 0) {
                    millisecondsElapsed += System.currentTimeMillis() - millisecondsElapsedEpoch;
                }
                millisecondsElapsedEpoch = 0;
            } else if (this.state == State.PAUSED && state == State.RUNNING) {
                millisecondsElapsedEpoch = System.currentTimeMillis();
            }

            this.state = state;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onStateChanged(ObservedSimulation.this);
                }
            });
        }
    }

    /**
     * Notifies only without a remote clock, because getMillisecondsElapsed ignores these local
     * fields when one is present.
     */
    public void setMillisecondsElapsed(int millisecondsElapsed) {
        this.millisecondsElapsed = millisecondsElapsed;

        // A zero epoch means the elapsed time is not advancing locally.
        if (state == State.RUNNING) {
            this.millisecondsElapsedEpoch = System.currentTimeMillis();
        } else {
            this.millisecondsElapsedEpoch = 0;
        }

        if (remoteChrono == null) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onMillisecondsElapsedChanged(ObservedSimulation.this);
                }
            });
        }
    }

    public void updateServerTime(long serverEpoch, long millisecondsElapsedAtServerEpoch) {
        // Accepts the pair when the new epoch is positive or the new elapsed value exceeds the
        // stored one. Example: with -1 stored, epoch 0 and elapsed 0 is accepted because 0 > -1,
        // but repeating the same call is then ignored.
        if (!(serverEpoch > 0 || millisecondsElapsedAtServerEpoch > this.millisecondsElapsedAtServerEpoch)) {
            return;
        }

        this.serverEpoch = serverEpoch;
        this.millisecondsElapsedAtServerEpoch = millisecondsElapsedAtServerEpoch;

        // Notifies only with a remote clock, the only mode in which getMillisecondsElapsed reads
        // these fields.
        if (remoteChrono != null) {
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onMillisecondsElapsedChanged(ObservedSimulation.this);
                }
            });
        }
    }

    public void setScore(final int score) {
        if (this.score != score) {
            this.score = score;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onScoreChanged(ObservedSimulation.this);
                }
            });
        }
    }

    /**
     * Same pattern as the other three counter setters: assign, then publish only on change.
     * processSnapshot calls all four in turn.
     */
    public void setTargetsRemaining(final int targetsRemaining) {
        if (this.targetsRemaining != targetsRemaining) {
            this.targetsRemaining = targetsRemaining;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetsRemainingChanged(ObservedSimulation.this);
                }
            });
        }
    }

    public void setTargetsCompleted(final int targetsCompleted) {
        if (this.targetsCompleted != targetsCompleted) {
            this.targetsCompleted = targetsCompleted;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetsCompletedChanged(ObservedSimulation.this);
                }
            });
        }
    }

    public void setTargetsTimedOut(final int targetsTimedOut) {
        if (this.targetsTimedOut != targetsTimedOut) {
            this.targetsTimedOut = targetsTimedOut;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetsTimedOutChanged(ObservedSimulation.this);
                }
            });
        }
    }

    public void setTargetsFailed(final int targetsFailed) {
        if (this.targetsFailed != targetsFailed) {
            this.targetsFailed = targetsFailed;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onTargetsFailedChanged(ObservedSimulation.this);
                }
            });
        }
    }

    /**
     * Registers on the shared channel, so the observer also receives zone changes from every
     * Target of this simulation.
     */
    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    public String getOwnerControllerTag() {
        return ownerControllerTag;
    }

    public boolean getPlayBuzzerSound() {
        return playBuzzerSound;
    }

    public int getScore() {
        return score;
    }

    public ObservedSimulation.State getState() {
        return state;
    }

    public String getTag() {
        return tag;
    }

    public int getTargetsCompleted() {
        return targetsCompleted;
    }

    public int getTargetsFailed() {
        return targetsFailed;
    }

    public int getTargetsRemaining() {
        return targetsRemaining;
    }

    public int getTargetsTimedOut() {
        return targetsTimedOut;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    /**
     * Unlike the tracked fields above, the owner tag and the buzzer flag change without notifying
     * observers.
     */
    public void setOwnerControllerTag(String ownerControllerTag) {
        this.ownerControllerTag = ownerControllerTag;
    }

    public void setPlayBuzzerSound(boolean playBuzzerSound) {
        this.playBuzzerSound = playBuzzerSound;
    }
}
