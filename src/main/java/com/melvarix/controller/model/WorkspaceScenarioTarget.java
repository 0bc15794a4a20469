/*
 * Models one target in a workspace scenario: its placement in yards, its 1-based ordinal position,
 * an optional bound lift unit, and two profiles, the active one and a per-target custom one. When
 * the active and custom fields hold the same object, profile navigation copies the chosen
 * profile's settings into the custom record instead of switching to it. Binding a lift unit
 * registers an internal observer, so disconnection and technology type changes feed back into this
 * target. Each state change is published to registered observers through the channel. Methods that
 * consult the scenario expect it to be set, and deleteFromScenario clears it.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.ExternalTriggerStyle;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Maybe;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.repository.TargetProfileRecord;

public class WorkspaceScenarioTarget implements
		ObserverChannel<WorkspaceScenarioTarget.Observer> {

	/**
	 * Empty implementations of every event, so subclasses override only the callbacks they need.
	 */
	public static class BaseObserver implements Observer {
		@Override
		public void onBoundLiftUnitChanged(WorkspaceScenarioTarget target) {
		}

		@Override
		public void onBoundLiftUnitDisconnected(WorkspaceScenarioTarget target) {
		}

		@Override
		public void onDeletedFromScenario(WorkspaceScenarioTarget target) {
		}

		@Override
		public void onLocationChanged(WorkspaceScenarioTarget target) {
		}

		@Override
		public void onOrdinalPositionChanged(WorkspaceScenarioTarget target) {
		}

		@Override
		public void onTargetProfileChanged(WorkspaceScenarioTarget target) {
		}
	}

	/**
	 * Each callback receives the target that fired, so one observer can watch several targets.
	 */
	public static interface Observer {
		void onBoundLiftUnitChanged(WorkspaceScenarioTarget target);

		void onBoundLiftUnitDisconnected(WorkspaceScenarioTarget target);

		void onDeletedFromScenario(WorkspaceScenarioTarget target);

		void onLocationChanged(WorkspaceScenarioTarget target);

		void onOrdinalPositionChanged(WorkspaceScenarioTarget target);

		void onTargetProfileChanged(WorkspaceScenarioTarget target);

	}

	/**
	 * Fans each published event out to every observer added through addObserver.
	 */
	private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<Observer>();

	/**
	 * A single instance is kept so the exact reference added on binding can be removed on
	 * unbinding or disconnection.
	 */
	private final ObservedLiftUnit.Observer boundLiftUnitObserver = new ObservedLiftUnit.BaseObserver() {
		@Override
		public void onDisconnectedChanged(ObservedLiftUnit unit) {
			boundLiftUnitDisconnected();
		}

		@Override
		public void onTargetTechnologyTypeChanged(ObservedLiftUnit unit) {
			// A new technology type may not accept the active profile's style, so compatibility is
			// checked again.
			initTargetProfileForTechnologyType();
		}

	};

	private final long id;
	private ObservedLiftUnit boundLiftUnit;
	private float distanceYards = 0;
	private float offsetYards = 0;
	private ControllerTargetProfile activeTargetProfile;
	private ControllerTargetProfile customTargetProfile;
	/**
	 * Set on each bind and kept after unbinding or disconnection, so it names the most recent
	 * unit.
	 */
	private String lastBoundLiftUnitTag;
	private int ordinalPosition = 1;
	private WorkspaceScenario scenario;

	public WorkspaceScenarioTarget(WorkspaceScenario scenario, long id,
			ControllerTargetProfile activeTargetProfile,
			ControllerTargetProfile customTargetProfile,
			String lastBoundLiftUnitTag) {
		this.id = id;
		this.scenario = scenario;
		this.activeTargetProfile = activeTargetProfile;
		this.customTargetProfile = customTargetProfile;
		this.lastBoundLiftUnitTag = lastBoundLiftUnitTag;
	}

	/**
	 * Clears the binding but keeps lastBoundLiftUnitTag, and publishes the event even if no unit
	 * was bound.
	 */
	void boundLiftUnitDisconnected() {
		if (boundLiftUnit != null) {
			boundLiftUnit.removeObserver(boundLiftUnitObserver);
		}
		boundLiftUnit = null;
		observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onBoundLiftUnitDisconnected(WorkspaceScenarioTarget.this);
					}
				});
	}

	void setBoundLiftUnit(ObservedLiftUnit newBoundLiftUnit) {
		// The identity check prevents a second registration of the observer and a redundant event;
		// rebinding null to null returns silently.
		if (boundLiftUnit == newBoundLiftUnit) {
			return;
		}
		if (boundLiftUnit != null) {
			boundLiftUnit.removeObserver(boundLiftUnitObserver);
		}
		this.boundLiftUnit = newBoundLiftUnit;
		if (boundLiftUnit != null) {
			boundLiftUnit.addObserver(boundLiftUnitObserver);
			this.lastBoundLiftUnitTag = boundLiftUnit.getTargetTag();
			// This may publish onTargetProfileChanged before onBoundLiftUnitChanged is published
			// below.
			initTargetProfileForTechnologyType();
		}
		// Published on unbinding to null as well as on binding a unit.
		observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onBoundLiftUnitChanged(WorkspaceScenarioTarget.this);
					}
				});
	}

	public boolean swapInLiftUnit(ObservedLiftUnit newTarget) {
		// The scenario decides whether the swap happens; its result is returned unchanged.
		return scenario.swapInLiftUnit(this, newTarget);
	}

	/**
	 * No equality check, so observers are notified even when the values are unchanged.
	 */
	public void setLocation(float distanceYards, float offsetYards) {
		this.distanceYards = distanceYards;
		this.offsetYards = offsetYards;
		this.observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onLocationChanged(WorkspaceScenarioTarget.this);
					}
				});
	}

	/**
	 * Rewrites the existing custom record in place, so customTargetProfile must be non-null.
	 * Timeout, fall time and external trigger style are read first because copyFrom overwrites
	 * them, then restored, so user choices survive a change of base profile.
	 */
	private void copyIntoCustom(ControllerTargetProfile newActive) {
		TargetProfileRecord curRecord = customTargetProfile.getProfileRecord();
		int curTOTime = curRecord.getTimeoutMilliseconds();
		boolean curFallTimeEnabled = curRecord.getFallTime();
		ExternalTriggerStyle extTriggOpts = curRecord
				.getExternalTriggerStyle();
		curRecord.copyFrom(newActive.getProfileRecord());
		curRecord.setBuiltInTargetProfile(false);
		curRecord.setParentScenarioTargetId(id);
		curRecord.setTimeoutMilliseconds(curTOTime);
		// The style tested is the newly copied one; E_TYPE and F_TYPE force fall time off whatever
		// it was before.
		if ((curRecord.getTargetStyle() == TargetStyle.E_TYPE) ||
				(curRecord.getTargetStyle() == TargetStyle.F_TYPE)) {
			curRecord.setFallTime(false);
		} else {
			curRecord.setFallTime(curFallTimeEnabled);
		}
		curRecord.setExternalTriggerStyle(extTriggOpts);
		curRecord.markDirty();
		scenario.getWorkspace().queueForSave(curRecord);
		// A fresh wrapper replaces customTargetProfile, so each caller reassigns
		// activeTargetProfile to it right afterwards to keep the two fields identical.
		this.customTargetProfile = new ControllerTargetProfile(scenario.getWorkspace(), curRecord);
	}

	/**
	 * False when no unit is bound, because the choice of styles comes from the unit's technology
	 * type.
	 */
	public boolean multipleGraphicsAvailable() {
		if (boundLiftUnit != null) {
			return boundLiftUnit.getTargetTechnologyType().hasMultipleCompatibleTargetStyles();
		}
		return false;
	}

	/**
	 * In the custom case the built-in profile matching the custom one's name and type is the
	 * starting point. Example: custom cloned from built-in A whose successor is B takes B's
	 * settings but keeps its own timeout. With no match, or at the end, it wraps to the first
	 * profile of the active style.
	 */
	public void nextTargetProfile() {
		TargetProfileRepository profRepository = scenario
				.getTargetProfileRepository();
		if (activeTargetProfile == customTargetProfile) {
			// This represents a unique user customized profile, use the
			// underlying base profile to set the cloned profile to
			final ControllerTargetProfile baseProfileActive = profRepository
					.getBuiltInByNameAndType(customTargetProfile.getProfile().getProfileName(),
							customTargetProfile.getProfile()
									.getType()).getNullableValue();
			final ControllerTargetProfile nextProfile = baseProfileActive != null ? profRepository
					.next(baseProfileActive).getNullableValue() : null;
			copyIntoCustom(nextProfile != null ? nextProfile
					: profRepository.first(this.activeTargetProfile
							.getTargetStyle()).getValue());
			activeTargetProfile = customTargetProfile;
		} else {
			// Ordinary case: step to the repository's next profile, wrapping to the first profile
			// of the current style at the end.
			final Maybe<ControllerTargetProfile> profileMaybe = scenario
					.getTargetProfileRepository().next(
							this.activeTargetProfile);
			if (profileMaybe.hasValue()) {
				activeTargetProfile = profileMaybe.getValue();
			} else {
				this.activeTargetProfile = scenario
						.getTargetProfileRepository()
						.first(this.activeTargetProfile.getTargetStyle())
						.getValue();
			}
		}
		this.observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onTargetProfileChanged(WorkspaceScenarioTarget.this);
					}
				});
	}

	/**
	 * Mirror of nextTargetProfile using prev and, for wrap-around, the last profile of the active
	 * style.
	 */
	public void prevTargetProfile() {
		TargetProfileRepository profRepository = scenario
				.getTargetProfileRepository();
		if (activeTargetProfile == customTargetProfile) {
			// This represents a unique user customized profile, use the
			// underlying base profile to set the cloned profile to
			final ControllerTargetProfile baseProfileActive = profRepository
					.getBuiltInByNameAndType(customTargetProfile.getProfile().getProfileName(),
							customTargetProfile.getProfile()
									.getType()).getNullableValue();
			final ControllerTargetProfile prevProfile = baseProfileActive != null ? profRepository
					.prev(baseProfileActive).getNullableValue() : null;
			copyIntoCustom(prevProfile != null ? prevProfile : profRepository
					.last(this.activeTargetProfile.getTargetStyle())
					.getValue());
			activeTargetProfile = customTargetProfile;
		} else {
			final Maybe<ControllerTargetProfile> profileMaybe = scenario
					.getTargetProfileRepository().prev(
							this.activeTargetProfile);
			if (profileMaybe.hasValue()) {
				activeTargetProfile = profileMaybe.getValue();
			} else {
				this.activeTargetProfile = scenario
						.getTargetProfileRepository()
						.last(this.activeTargetProfile.getTargetStyle())
						.getValue();
			}
		}
		this.observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onTargetProfileChanged(WorkspaceScenarioTarget.this);
					}
				});
	}

	/**
	 * Moves to the first profile of the bound unit's next compatible style; boundLiftUnit is
	 * dereferenced without a check, so a unit must be bound (multipleGraphicsAvailable tests
	 * this). For a custom profile with no built-in match, the technology type's first style is
	 * used.
	 */
	public void nextTargetProfileGraphic() {
		TargetProfileRepository profRepository = scenario
				.getTargetProfileRepository();
		if (activeTargetProfile == customTargetProfile) {
			// This represents a unique user customized profile, use the
			// underlying base profile to set the cloned profile to
			final ControllerTargetProfile baseProfileActive = profRepository
					.getBuiltInByNameAndType(customTargetProfile.getProfile().getProfileName(),
							customTargetProfile.getProfile()
									.getType()).getNullableValue();
			TargetStyle curStyle = baseProfileActive != null ? baseProfileActive
					.getTargetStyle() : null;
			final Maybe<ControllerTargetProfile> nextProfile = profRepository
					.first(curStyle == null ? boundLiftUnit
							.getTargetTechnologyType()
							.getFirstTargetStyle() : boundLiftUnit
							.getTargetTechnologyType().getNextTargetStyle(
									curStyle));
			// If the chosen style has no profile, the custom settings are left unchanged but the
			// event below is still published.
			if (nextProfile.hasValue()) {
				copyIntoCustom(nextProfile.getValue());
			}
			activeTargetProfile = customTargetProfile;
		} else {
			final Maybe<ControllerTargetProfile> profileMaybe = profRepository
					.first(boundLiftUnit.getTargetTechnologyType()
							.getNextTargetStyle(
									this.activeTargetProfile
											.getTargetStyle()));
			if (profileMaybe.hasValue()) {
				activeTargetProfile = profileMaybe.getValue();
			}
		}
		// Published even when no profile was found and nothing changed.
		observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onTargetProfileChanged(WorkspaceScenarioTarget.this);
					}
				});
	}

	/**
	 * Acts only when a unit is bound and it rejects the active style; it then moves to the first
	 * profile of the unit's first style. activeTargetProfile must be non-null here.
	 */
	public void initTargetProfileForTechnologyType() {
		if ((boundLiftUnit != null)
				&& (!boundLiftUnit.getTargetTechnologyType()
						.isTargetStyleCompatible(
								activeTargetProfile.getTargetStyle()))) {
			TargetProfileRepository profRepository = scenario
					.getTargetProfileRepository();
			if (activeTargetProfile == customTargetProfile) {
				copyIntoCustom(profRepository.first(
						this.boundLiftUnit.getTargetTechnologyType()
								.getFirstTargetStyle()).getValue());
				activeTargetProfile = customTargetProfile;
			} else {
				final Maybe<ControllerTargetProfile> profileMaybe = profRepository
						.first(this.boundLiftUnit.getTargetTechnologyType()
								.getFirstTargetStyle());
				if (profileMaybe.hasValue()) {
					activeTargetProfile = profileMaybe.getValue();
				}
			}
			observerChannel
					.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
						@Override
						public void call(Observer observer) {
							observer.onTargetProfileChanged(WorkspaceScenarioTarget.this);
						}
					});
		}
	}

	/**
	 * Selects the first profile of the requested style; for a custom profile its settings are
	 * copied in instead.
	 */
	public void requestTargetStyle(TargetStyle targetStyle) {
		TargetProfileRepository profRepository = scenario
				.getTargetProfileRepository();
		if (activeTargetProfile == customTargetProfile) {
			copyIntoCustom(profRepository.first(targetStyle)
					.getValue());
			activeTargetProfile = customTargetProfile;
		} else {
			final Maybe<ControllerTargetProfile> profileMaybe = profRepository
					.first(targetStyle);
			if (profileMaybe.hasValue()) {
				activeTargetProfile = profileMaybe.getValue();
			}
		}
		observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onTargetProfileChanged(WorkspaceScenarioTarget.this);
					}
				});
	}

	/**
	 * Does nothing when already customized. An existing custom record is reused, otherwise a
	 * record with a generated id is created; afterwards active and custom hold one wrapper, which
	 * is the identity the other methods test.
	 */
	public void cloneTargetProfileForCustomization() {
		if (activeTargetProfile == customTargetProfile) {
			return;
		}
		final TargetProfileRecord clonedProfile;
		boolean setupForSave = false;
		if (customTargetProfile != null) {
			clonedProfile = customTargetProfile.getProfileRecord();
		} else {
			clonedProfile = new TargetProfileRecord(
					scenario.getWorkspace().getRepository()
							.generateId(TargetProfileRecord.class));
			setupForSave = true;
		}
		clonedProfile.copyFrom(activeTargetProfile.getProfileRecord());
		clonedProfile.setBuiltInTargetProfile(false);
		clonedProfile.setParentScenarioTargetId(id);
		if (setupForSave) {
			// Only a newly created record is registered with the scenario; a reused one already
			// belongs to it.
			scenario.registerCustomProfileRecord(clonedProfile);
		}
		scenario.getWorkspace().queueForSave(clonedProfile);
		this.activeTargetProfile = new ControllerTargetProfile(
				scenario.getWorkspace(), clonedProfile);
		customTargetProfile = activeTargetProfile;
		this.observerChannel
				.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
					@Override
					public void call(Observer observer) {
						observer.onTargetProfileChanged(WorkspaceScenarioTarget.this);
					}
				});
	}

	/**
	 * Safe to repeat: only the first call clears the scenario and publishes the event.
	 */
	public void deleteFromScenario() {
		if (scenario != null) {
			scenario = null;
			this.observerChannel
					.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
						@Override
						public void call(Observer observer) {
							observer.onDeletedFromScenario(WorkspaceScenarioTarget.this);
						}
					});
		}
	}

	/**
	 * Publishes only when the position actually changes.
	 */
	public void setOrdinalPosition(int targetNumber) {
		if (this.ordinalPosition != targetNumber) {
			this.ordinalPosition = targetNumber;
			this.observerChannel
					.publish(new Action1<WorkspaceScenarioTarget.Observer>() {
						@Override
						public void call(Observer observer) {
							observer.onOrdinalPositionChanged(WorkspaceScenarioTarget.this);
						}
					});
		}
	}

	/**
	 * Cycles through 1..n where n is the scenario's target count. With 3 targets: 2 becomes 3, and
	 * 3 becomes 1; a stale value such as 5 also resets to 1. It always returns true.
	 */
	public boolean cycleOrdinalPosition() {
		if (this.ordinalPosition < scenario.getScenarioTargets().size()) {
			setOrdinalPosition(this.ordinalPosition + 1);
		} else {
			setOrdinalPosition(1);
		}
		return true;
	}

	/**
	 * Delegates to the channel that publish calls use.
	 */
	@Override
	public void addObserver(Observer listener) {
		this.observerChannel.addObserver(listener);
	}

	@Override
	public boolean removeObserver(Observer listener) {
		return this.observerChannel.removeObserver(listener);
	}

	/**
	 * @return the boundLiftUnit
	 */
	public ObservedLiftUnit getBoundLiftUnit() {
		return boundLiftUnit;
	}

	public ControllerTargetProfile getCustomTargetProfile() {
		return customTargetProfile;
	}

	public float getDistanceYards() {
		return distanceYards;
	}

	public long getId() {
		return id;
	}

	public String getLastBoundLiftUnitTag() {
		return lastBoundLiftUnitTag;
	}

	public float getOffsetYards() {
		return offsetYards;
	}

	/**
	 * @return the ordinalPosition
	 */
	public int getOrdinalPosition() {
		return ordinalPosition;
	}

	public WorkspaceScenario getScenario() {
		return scenario;
	}

	/**
	 * Returns the active profile, which is the custom one after cloning or any copy into it.
	 */
	public ControllerTargetProfile getTargetProfile() {
		return activeTargetProfile;
	}
}
