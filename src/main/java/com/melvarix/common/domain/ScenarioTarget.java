/*
 * Holds one placed target: its fixed tag, its location as distance and offset in yards, and its
 * TargetProfile. Both setters compare against the current state and publish to registered
 * Observers only on an actual change. They pass the target itself, so one listener can watch many
 * targets. Observers register through the ObserverChannel methods, which delegate to a private
 * PublishableObserverChannel.
 */
package com.melvarix.common.domain;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;

public class ScenarioTarget implements ObserverChannel<ScenarioTarget.Observer>
{
	public static class BaseObserver implements Observer
	{
		@Override
		public void onLocationChanged(final ScenarioTarget scenarioTarget)
		{
		}

		@Override
		public void onTargetProfileChanged(final ScenarioTarget scenarioTarget)
		{
		}
	}

	public static interface Observer
	{
		void onLocationChanged(final ScenarioTarget scenarioTarget);

		void onTargetProfileChanged(final ScenarioTarget scenarioTarget);
	}

	private float distanceYards;

	private float offsetYards;

	private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<Observer>();

	private final String scenarioTargetTag;

	private TargetProfile targetProfile;

	/**
	 * Stores the initial location without publishing. The profile stays null until
	 * setTargetProfile is called.
	 */
	public ScenarioTarget(final String scenarioTargetTag,
	                      final float distanceYards,
	                      final float offsetYards)
	{
		this.scenarioTargetTag = scenarioTargetTag;
		this.distanceYards = distanceYards;
		this.offsetYards = offsetYards;
	}

	/**
	 * Compares with ObjectUtils.equal, so setting the same profile again publishes nothing.
	 */
	public void setTargetProfile(final TargetProfile targetProfile)
	{
		if (!ObjectUtils.equal(this.targetProfile, targetProfile))
		{
			this.targetProfile = targetProfile;
			this.observerChannel.publish(new Action1<Observer>()
			{
				@Override
				public void call(final Observer observer)
				{
					observer.onTargetProfileChanged(ScenarioTarget.this);
				}
			});
		}
	}

	public void setLocation(final float distanceYards, final float offsetYards)
	{
		// Publishes when either coordinate differs. Example: moving from (10, 0) to (10, 2) fires
		// once, and setting (10, 2) again fires nothing. A NaN coordinate never equals itself, so
		// it fires on every call.
		if (this.distanceYards != distanceYards || this.offsetYards != offsetYards)
		{
			this.distanceYards = distanceYards;
			this.offsetYards = offsetYards;
			this.observerChannel.publish(new Action1<Observer>()
			{
				@Override
				public void call(final Observer observer)
				{
					observer.onLocationChanged(ScenarioTarget.this);
				}
			});
		}
	}

	@Override
	public void addObserver(final Observer observer)
	{
		this.observerChannel.addObserver(observer);
	}

	@Override
	public boolean removeObserver(final Observer observer)
	{
		return this.observerChannel.removeObserver(observer);
	}

	public float getDistanceYards()
	{
		return this.distanceYards;
	}

	public float getOffsetYards()
	{
		return this.offsetYards;
	}

	public String getScenarioTargetTag()
	{
		return this.scenarioTargetTag;
	}

	public TargetProfile getTargetProfile()
	{
		return this.targetProfile;
	}
}
