/*
 * Holds a scenario's settings and its ordered list of targets, and announces each change as an
 * Observer callback. Each setter stores the new value first and then publishes the matching
 * callback through a private PublishableObserverChannel, so a callback that reads the getter
 * already sees the new value. Setters publish even when the value is unchanged. addScenarioTarget
 * builds each new target and attaches its TargetProfile before the target joins the list, and
 * removeScenarioTarget takes one out by tag.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.PublishableObserverChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Scenario
{
	/**
	 * Gives every Observer callback an empty body, so a subclass overrides only the events it
	 * cares about.
	 */
	public static abstract class BaseObserver implements Observer
	{
		@Override
		public void onConcurrentPresentedTargetsChanged()
		{
		}

		@Override
		public void onManualModeChanged()
		{
		}

		@Override
		public void onMaximumTargetDowntimeChanged()
		{
		}

		@Override
		public void onMinimumTargetDowntimeChanged()
		{
		}

		@Override
		public void onScenarioTargetAdded(final ScenarioTarget scenarioTarget)
		{
		}

		@Override
		public void onScenarioTargetRemoved(final ScenarioTarget scenarioTarget)
		{
		}

		@Override
		public void onScenarioTypeChanged()
		{
		}

		@Override
		public void onTargetPresentationCountChanged()
		{
		}

		@Override
		public void onTimeoutMillisecondsChanged()
		{
		}
	}

	/**
	 * Has one callback per mutable setting plus target add and remove. The setting callbacks carry
	 * no value, so a listener reads the new value back from the scenario's getters.
	 */
	public static interface Observer
	{
		void onConcurrentPresentedTargetsChanged();

		void onManualModeChanged();

		void onMaximumTargetDowntimeChanged();

		void onMinimumTargetDowntimeChanged();

		void onScenarioTargetAdded(final ScenarioTarget scenarioTarget);

		void onScenarioTargetRemoved(final ScenarioTarget scenarioTarget);

		void onScenarioTypeChanged();

		void onTargetPresentationCountChanged();

		void onTimeoutMillisecondsChanged();
	}

	private boolean manualMode;

	/**
	 * Starts at -1, as do targetPresentationCount and timeoutMilliseconds, until a setter replaces
	 * it. Nothing here checks the range of values set later.
	 */
	private int concurrentPresentedTargets = -1;

	private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<Observer>();

	private int maximumTargetDowntime = 0;

	private int minimumTargetDowntime = 0;

	private final List<ScenarioTarget> scenarioTargets = new ArrayList<ScenarioTarget>();

	private ScenarioType scenarioType = ScenarioType.ORDERED_PRESENTATION;

	private int targetPresentationCount = -1;

	private int timeoutMilliseconds = -1;

	public int getConcurrentPresentedTargets()
	{
		return this.concurrentPresentedTargets;
	}

	public int getMaximumTargetDowntime()
	{
		return this.maximumTargetDowntime;
	}

	public int getMinimumTargetDowntime()
	{
		return this.minimumTargetDowntime;
	}

	public ScenarioType getScenarioType()
	{
		return this.scenarioType;
	}

	public int getTargetPresentationCount()
	{
		return this.targetPresentationCount;
	}

	/**
	 * Returns the backing list itself, not a copy, in insertion order. Adding or removing through
	 * it changes the scenario but publishes no onScenarioTargetAdded or onScenarioTargetRemoved.
	 */
	public Collection<ScenarioTarget> getTargets()
	{
		return this.scenarioTargets;
	}

	public int getTimeoutMilliseconds()
	{
		return this.timeoutMilliseconds;
	}

	public boolean isManualMode()
	{
		return this.manualMode;
	}

	public void setConcurrentPresentedTargets(final int concurrentPresentedTargets)
	{
		this.concurrentPresentedTargets = concurrentPresentedTargets;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onConcurrentPresentedTargetsChanged();
			}
		});
	}

	public void setMaximumTargetDowntime(final int maximumTargetDowntime)
	{
		this.maximumTargetDowntime = maximumTargetDowntime;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onMaximumTargetDowntimeChanged();
			}
		});
	}

	public void setMinimumTargetDowntime(final int minimumTargetDowntime)
	{
		this.minimumTargetDowntime = minimumTargetDowntime;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onMinimumTargetDowntimeChanged();
			}
		});
	}

	public void setScenarioType(final ScenarioType scenarioType)
	{
		this.scenarioType = scenarioType;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onScenarioTypeChanged();
			}
		});
	}

	public void setTargetPresentationCount(final int targetPresentationCount)
	{
		this.targetPresentationCount = targetPresentationCount;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onTargetPresentationCountChanged();
			}
		});
	}

	public void setTimeoutMilliseconds(final int timeoutMilliseconds)
	{
		this.timeoutMilliseconds = timeoutMilliseconds;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onTimeoutMillisecondsChanged();
			}
		});
	}

	public void setManualMode(final boolean manualMode)
	{
		this.manualMode = manualMode;
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onManualModeChanged();
			}
		});
	}

	/**
	 * Builds a target at the given distance and offset, attaches the profile, appends the target
	 * to the end of the list, then notifies observers with it and returns it. Tags are not checked
	 * for duplicates, so two targets may share one.
	 */
	public ScenarioTarget addScenarioTarget(final String scenarioTargetTag,
	                                        final TargetProfile targetProfile,
	                                        final float distanceYards,
	                                        final float offsetYards)
	{
		final ScenarioTarget scenarioTarget = new ScenarioTarget(scenarioTargetTag,
		                                                         distanceYards,
		                                                         offsetYards);
		// The profile is set before the target is published or listed. The new target has no
		// observers yet, so its own onTargetProfileChanged reaches no one.
		scenarioTarget.setTargetProfile(targetProfile);
		this.scenarioTargets.add(scenarioTarget);
		this.observerChannel.publish(new Action1<Observer>()
		{
			@Override
			public void call(final Observer observer)
			{
				observer.onScenarioTargetAdded(scenarioTarget);
			}
		});
		return scenarioTarget;
	}

	/**
	 * Removes only the first target whose tag equals the argument and publishes
	 * onScenarioTargetRemoved with it; when no tag matches it does nothing. Example: with tags A,
	 * B, A, removing A drops index 0 and leaves B, A.
	 */
	public void removeScenarioTarget(final String scenarioTargetTag)
	{
		for (int targetIndex = 0; targetIndex < this.scenarioTargets.size(); targetIndex++)
		{
			if (this.scenarioTargets.get(targetIndex)
					.getScenarioTargetTag()
					.equals(scenarioTargetTag))
			{
				final ScenarioTarget scenarioTarget = this.scenarioTargets.remove(targetIndex);
				this.observerChannel.publish(new Action1<Observer>()
				{
					@Override
					public void call(final Observer observer)
					{
						observer.onScenarioTargetRemoved(scenarioTarget);
					}
				});
				// Stopping here is needed because remove shifts later targets down one index, so
				// continuing the loop would skip the element now at targetIndex.
				break;
			}
		}
	}
}
