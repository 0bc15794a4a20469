/*
 * Holds one scenario's settings as an editable record whose setters call markDirty only when a
 * value actually changes, so an untouched PRISTINE record stays PRISTINE. The id is fixed at
 * construction. The copy constructor duplicates every field and the persistence state; all fields
 * are primitives, enums or Strings, so later edits to the copy leave the source unchanged.
 */
package com.melvarix.controller.repository;

import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.common.domain.ScenarioType;
import com.melvarix.common.util.ObjectUtils;

public class ScenarioRecord extends RecordBase
{
	/**
	 * Value for an id not yet assigned; nothing in this class compares against it.
	 */
	public static final long UNASSIGNED_ID = -1;

	private String name = "";
	/**
	 * Count and timeout fields start at -1, while the two downtime bounds start at 0; no setter
	 * checks ranges or that the minimum is at most the maximum.
	 */
	private int timeoutMilliseconds = -1;
	private int targetPresentationCount = -1;
	private int concurrentPresentedTargets = -1;
	private int delayStartTimeoutMilliseconds = -1;
	private int minimumTargetDowntime = 0;
	private int maximumTargetDowntime = 0;
	private ScenarioType scenarioType = ScenarioType.RANDOM_PRESENTATION;
	private boolean manualMode = false;
	private ScenarioControlType controlType = ScenarioControlType.GENERIC;
	private final long id;

	public ScenarioRecord(long id)
	{
		this.id = id;
	}


	public ScenarioRecord(ScenarioRecord copy)
	{
		// super(copy) carries over the source's state, so a copy of a MODIFIED record is also
		// MODIFIED and a copy of a NEW record is still NEW.
		super(copy);

		this.id = copy.id;
		this.name = copy.name;
		this.timeoutMilliseconds = copy.timeoutMilliseconds;
		this.targetPresentationCount = copy.targetPresentationCount;
		this.concurrentPresentedTargets = copy.concurrentPresentedTargets;
		this.minimumTargetDowntime = copy.minimumTargetDowntime;
		this.maximumTargetDowntime = copy.maximumTargetDowntime;
		this.scenarioType = copy.scenarioType;
		this.delayStartTimeoutMilliseconds = copy.delayStartTimeoutMilliseconds;
		this.manualMode = copy.manualMode;
		this.controlType = copy.controlType;
	}

	public void setName(String name)
	{
		// Unlike the primitive and enum setters, the String is compared through ObjectUtils.equal
		// rather than with !=.
		if(!ObjectUtils.equal(this.name, name))
		{
			this.name = name;
			markDirty();
		}
	}

	public void setTimeoutMilliseconds(int timeoutMilliseconds)
	{
		// Example: on a PRISTINE record, setting 5000 twice makes it MODIFIED on the first call
		// only; the second call finds the same value and skips markDirty.
		if(this.timeoutMilliseconds != timeoutMilliseconds)
		{
			this.timeoutMilliseconds = timeoutMilliseconds;
			markDirty();
		}
	}

	public void setTargetPresentationCount(int presentations)
	{
		if(this.targetPresentationCount != presentations)
		{
			this.targetPresentationCount = presentations;
			markDirty();
		}
	}

	public void setConcurrentPresentedTargets(int concurrentPresentedTargets)
	{
		if(this.concurrentPresentedTargets != concurrentPresentedTargets)
		{
			this.concurrentPresentedTargets = concurrentPresentedTargets;
			markDirty();
		}
	}

	public void setMinimumTargetDowntime(int minimumTargetDowntime)
	{
		if(this.minimumTargetDowntime != minimumTargetDowntime)
		{
			this.minimumTargetDowntime = minimumTargetDowntime;
			markDirty();
		}
	}

	public void setMaximumTargetDowntime(int maximumTargetDowntime)
	{
		if(this.maximumTargetDowntime != maximumTargetDowntime)
		{
			this.maximumTargetDowntime = maximumTargetDowntime;
			markDirty();
		}
	}

	public void setScenarioType(ScenarioType scenarioType)
	{
		// Enum constants are compared by identity.
		if(this.scenarioType != scenarioType)
		{
			this.scenarioType = scenarioType;
			markDirty();
		}
	}

	public void setDelayedStartTimeoutMilliseconds(int delayedStartTimeoutMilliseconds)
	{
		if(this.delayStartTimeoutMilliseconds != delayedStartTimeoutMilliseconds)
		{
			this.delayStartTimeoutMilliseconds = delayedStartTimeoutMilliseconds;
			markDirty();
		}
	}

	/**
	 * Setting the same flag again leaves the state untouched.
	 */
	public void setManualMode(boolean active)
	{
		if(this.manualMode != active)
		{
			this.manualMode = active;
			markDirty();
		}
	}

	public void setScenarioControlType(ScenarioControlType controlType)
	{
		if(this.controlType != controlType)
		{
			this.controlType = controlType;
			markDirty();
		}
	}

	public int getConcurrentPresentedTargets()
	{
		return concurrentPresentedTargets;
	}

	public int getDelayedStartTimeoutMilliseconds()
	{
		return delayStartTimeoutMilliseconds;
	}

	public long getId()
	{
		return id;
	}

	public int getMaximumTargetDowntime()
	{
		return maximumTargetDowntime;
	}

	public int getMinimumTargetDowntime()
	{
		return minimumTargetDowntime;
	}

	public String getName()
	{
		return name;
	}

	public ScenarioControlType getScenarioControlType()
	{
		return controlType;
	}

	public ScenarioType getScenarioType()
	{
		return scenarioType;
	}

	public int getTargetPresentationCount()
	{
		return targetPresentationCount;
	}

	public int getTimeoutMilliseconds()
	{
		return timeoutMilliseconds;
	}

	public boolean isManualMode()
	{
		return manualMode;
	}
}
