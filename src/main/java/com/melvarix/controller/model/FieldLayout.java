/*
 * Keeps the set of FieldTargets for one field view. The targets come from either a local
 * WorkspaceScenario or a remote ObservedSimulation, never both at once, because each bind call
 * unbinds first. Targets come from the injected Provider, are initialised against the bound
 * source, and are registered in onFieldTargetCreated. They leave the set when they report their
 * own destruction. Changes in the bound scenario or simulation are republished to FieldLayout
 * observers through a shared observer channel. The simulation getters return neutral defaults
 * while no simulation is bound.
 */
package com.melvarix.controller.model;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

public class FieldLayout implements ObserverChannel<FieldLayout.Observer> {
  public static interface Observer {
    void onScenarioChanged(FieldLayout fieldLayout);
    void onTargetAdded(FieldLayout fieldLayout, FieldTarget fieldTarget);
    void onSimulationStateChanged(FieldLayout fieldLayout);
    void onSimulationDisplayChanged(FieldLayout fieldLayout);
  }

  /**
   * No-op defaults, so subclasses override only the events they care about.
   */
  public static abstract class BaseObserver implements Observer {
    @Override
    public void onScenarioChanged(FieldLayout fieldLayout) {}
    @Override
    public void onTargetAdded(FieldLayout fieldLayout, FieldTarget fieldTarget) {}
    @Override
    public void onSimulationStateChanged(FieldLayout fieldLayout) {}
    @Override
    public void onSimulationDisplayChanged(FieldLayout fieldLayout) {}
  }

  /**
   * At most one of these is non-null after a bind, and both are null after unbind.
   */
  private WorkspaceScenario localScenario;
  private ObservedSimulation remoteSimulation;

  /**
   * Only target additions are followed on the local scenario; each becomes a new FieldTarget.
   */
  private final WorkspaceScenario.Observer localScenarioObserver = new WorkspaceScenario.BaseObserver() {
    @Override
    public void onScenarioTargetAdded(WorkspaceScenario scenario, WorkspaceScenarioTarget newTarget) {
      onLocalScenarioTargetAdded(newTarget);
    }
  };

  private final ObservedSimulation.Observer remoteSimulationObserver = new ObservedSimulation.BaseObserver() {
    @Override
    public void onSimulationTargetsChanged(ObservedSimulation simulation) {
      // destroy may call back into onFieldTargetDestroyed, which removes the target from the set.
      // Iterating over a copy keeps the loop off the set being changed.
      for (FieldTarget fieldTarget : new ArrayList<FieldTarget>(targets)) {
        fieldTarget.destroy();
      }
      // Empties the set before rebuilding it from the simulation's current target list.
      targets.clear();
      for (ObservedSimulation.Target target : remoteSimulation.getTargets()) {
        FieldTarget fieldTarget = fieldTargetProvider.get();
        fieldTarget.initForSimulation(FieldLayout.this, remoteSimulation, target);
        onFieldTargetCreated(fieldTarget);
      }
    }

    @Override
    public void onStateChanged(ObservedSimulation simulation) {
      // A state change raises two events, state first and then display.
      observerChannel.publish(new Action1<FieldLayout.Observer>() {
        @Override public void call(FieldLayout.Observer observer) {
          observer.onSimulationStateChanged(FieldLayout.this);
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }

    @Override
    public void onScoreChanged(ObservedSimulation simulation) {
      // Score, elapsed-time and target-counter changes all reduce to one display-change event.
      observerChannel.publish(new Action1<FieldLayout.Observer>() {
        @Override public void call(FieldLayout.Observer observer) {
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }

    @Override
    public void onMillisecondsElapsedChanged(ObservedSimulation simulation) {
      observerChannel.publish(new Action1<FieldLayout.Observer>() {
        @Override public void call(FieldLayout.Observer observer) {
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }

    @Override
    public void onTargetsRemainingChanged(ObservedSimulation simulation) {
      observerChannel.publish(new Action1<FieldLayout.Observer>() {
        @Override public void call(FieldLayout.Observer observer) {
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }

    @Override
    public void onTargetsCompletedChanged(ObservedSimulation simulation) {
      observerChannel.publish(new Action1<Observer>() {
        @Override public void call(Observer observer) {
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }

    @Override
    public void onTargetsTimedOutChanged(ObservedSimulation simulation) {
      observerChannel.publish(new Action1<Observer>() {
        @Override public void call(Observer observer) {
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }

    @Override
    public void onTargetsFailedChanged(ObservedSimulation simulation) {
      observerChannel.publish(new Action1<Observer>() {
        @Override public void call(Observer observer) {
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }
  };

  private final FieldTarget.Observer fieldTargetObserver = new FieldTarget.BaseObserver() {
    @Override
    public void onDestroyed(FieldTarget fieldTarget) {
      onFieldTargetDestroyed(fieldTarget);
    }
  };

  /**
   * Unordered, and handed out directly by getFieldTargets.
   */
  private final Set<FieldTarget> targets = new HashSet<FieldTarget>();

  private final PublishableObserverChannel<Observer> observerChannel;
  private final Provider<FieldTarget> fieldTargetProvider;

  @Inject
  public FieldLayout(
      PublishableObserverChannelFactory publishableObserverChannelFactory,
      Provider<FieldTarget> fieldTargetProvider) {
    // Each layout gets its own channel from the factory.
    this.observerChannel = publishableObserverChannelFactory.create();
    this.fieldTargetProvider = fieldTargetProvider;
  }

  /**
   * Observers receive onScenarioChanged before any onTargetAdded for the scenario's existing
   * targets. The scenario observer is attached last, after those targets exist.
   */
  public void bindToLocalScenario(WorkspaceScenario scenario) {
    unbind();

    observerChannel.publish(new Action1<Observer>() {
      @Override
      public void call(Observer observer) {
        observer.onScenarioChanged(FieldLayout.this);
      }
    });

    this.localScenario = scenario;
    for (WorkspaceScenarioTarget scenarioTarget : scenario.getScenarioTargets()) {
      FieldTarget fieldTarget = fieldTargetProvider.get();
      fieldTarget.initForScenarioTarget(FieldLayout.this, scenarioTarget);
      onFieldTargetCreated(fieldTarget);
    }

    this.localScenario.addObserver(localScenarioObserver);
  }

  /**
   * Unlike the local bind, no onScenarioChanged is published. A single display change follows once
   * the targets are built and the observer is attached.
   */
  public void bindToRemoteSimulation(ObservedSimulation remoteSimulation) {
    unbind();

    this.remoteSimulation = remoteSimulation;
    for (ObservedSimulation.Target target : remoteSimulation.getTargets()) {
      FieldTarget fieldTarget = fieldTargetProvider.get();
      fieldTarget.initForSimulation(this, this.remoteSimulation, target);
      onFieldTargetCreated(fieldTarget);
    }

    this.remoteSimulation.addObserver(remoteSimulationObserver);
    observerChannel.publish(new Action1<Observer>() {
      @Override
      public void call(Observer observer) {
        observer.onSimulationDisplayChanged(FieldLayout.this);
      }
    });
  }

  /**
   * Destroys every current target. The display-change event fires only if a simulation was bound,
   * so views fall back to the neutral simulation defaults.
   */
  public void unbind() {
    for (FieldTarget target : new ArrayList<FieldTarget>(targets)) {
      target.destroy();
    }

    if (localScenario != null) {
      localScenario.removeObserver(localScenarioObserver);
      localScenario = null;
    }

    if (remoteSimulation != null) {
      remoteSimulation.removeObserver(remoteSimulationObserver);
      remoteSimulation = null;
      observerChannel.publish(new Action1<Observer>() {
        @Override
        public void call(Observer observer) {
          observer.onSimulationDisplayChanged(FieldLayout.this);
        }
      });
    }
  }

  private void onLocalScenarioTargetAdded(WorkspaceScenarioTarget workspaceTarget) {
    FieldTarget target = fieldTargetProvider.get();
    target.initForScenarioTarget(this, workspaceTarget);
    onFieldTargetCreated(target);
  }

  /**
   * The destruction observer is attached before the target is stored and announced, so its removal
   * is tracked from the start.
   */
  private void onFieldTargetCreated(final FieldTarget fieldTarget) {
    fieldTarget.addObserver(fieldTargetObserver);

    targets.add(fieldTarget);

    observerChannel.publish(new Action1<Observer>() {
      @Override
      public void call(Observer observer) {
        observer.onTargetAdded(FieldLayout.this, fieldTarget);
      }
    });
  }

  /**
   * Undoes onFieldTargetCreated: drops the target from the set and stops observing it.
   */
  private void onFieldTargetDestroyed(FieldTarget fieldTarget) {
    targets.remove(fieldTarget);
    fieldTarget.removeObserver(fieldTargetObserver);
  }

  /**
   * Returns false unless a local scenario is bound, including while a simulation is bound. The
   * FieldTarget itself arrives later, through localScenarioObserver, when the scenario reports the
   * addition.
   */
  public boolean createNewTarget(float x, float y) {
    if (localScenario == null) {
      return false;
    }

    localScenario.createNewScenarioTarget(x, y);
    return true;
  }

  /**
   * Same as createNewTarget, with the new scenario target tied to the given lift unit.
   */
  public boolean createNewBoundTarget(float x, float y, ObservedLiftUnit boundLiftUnit) {
    if (localScenario == null) {
      return false;
    }

    localScenario.createNewScenarioTarget(x, y, boundLiftUnit);
    return true;
  }

  /**
   * False while unbound or while the simulation state is UNKNOWN.
   */
  public boolean shouldDisplaySimulationInformation() {
    return remoteSimulation != null && remoteSimulation.getState() != ObservedSimulation.State.UNKNOWN;
  }

  /**
   * With no simulation bound, these return 0, UNKNOWN and 0L.
   */
  public int getCurrentSimulationScore() {
    return remoteSimulation != null ? remoteSimulation.getScore() : 0;
  }

  public ObservedSimulation.State getCurrentSimulationState() {
    return remoteSimulation != null ? remoteSimulation.getState() : ObservedSimulation.State.UNKNOWN;
  }

  public long getSimulationMillisecondsElapsed() {
    return remoteSimulation != null ? remoteSimulation.getMillisecondsElapsed() : 0L;
  }

  @Override
  public void addObserver(Observer observer) {
    observerChannel.addObserver(observer);
  }

  @Override
  public boolean removeObserver(Observer observer) {
    return observerChannel.removeObserver(observer);
  }

  public ObservedSimulation getCurrentSimulation() {
    return remoteSimulation;
  }

  /**
   * The live set, not a copy, so callers see later additions and removals.
   */
  public Collection<FieldTarget> getFieldTargets() {
    return targets;
  }

  /**
   * A new array is built on each call with the same seven ascending values, so callers may modify
   * it.
   */
  public float[] getMarkerDistances() {
    return new float[]{10, 25, 50, 100, 150, 200, 300};
  }
}
