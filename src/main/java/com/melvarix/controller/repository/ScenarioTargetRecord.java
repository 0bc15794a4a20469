/*
 * Holds one target's placement within a scenario: the scenario and target profile it refers to,
 * distance, offset, ordinal position and bound serial. Each setter marks the record dirty only
 * when the value changes. The copy constructor duplicates all fields and the persistence state.
 */
package com.melvarix.controller.repository;

import com.melvarix.common.util.ObjectUtils;

public class ScenarioTargetRecord extends RecordBase
{
	public static final long UNASSIGNED_ID = -1;
	/**
	 * Both references start at UNASSIGNED_ID until a setter assigns them.
	 */
	private long scenarioId = UNASSIGNED_ID;
	private long targetProfileId = UNASSIGNED_ID;
	private float distance = 0;
	private float offset = 0;
	/**
	 * Starts at -1; setOrdinalPosition accepts any value without a range check.
	 */
	private int ordinalPosition = -1;
	private String boundLiftUnitSerial = "";
	private final long id;

	public ScenarioTargetRecord(long id)
	{
		this.id = id;
	}

	public ScenarioTargetRecord(ScenarioTargetRecord copy)
	{
		// Carries over the source's persistence state, so the copy has the same NEW, MODIFIED or
		// other state as the original.
		super(copy);

		this.id = copy.id;
		this.scenarioId = copy.scenarioId;
		this.targetProfileId = copy.targetProfileId;
		this.distance = copy.distance;
		this.offset = copy.offset;
		this.ordinalPosition = copy.ordinalPosition;
		this.boundLiftUnitSerial = copy.boundLiftUnitSerial;
	}

	public void setScenarioId(long scenarioId)
	{
		if(this.scenarioId != scenarioId)
		{
			this.scenarioId = scenarioId;
			markDirty();
		}
	}

	public void setTargetProfileId(long targetId)
	{
		if(this.targetProfileId != targetId)
		{
			this.targetProfileId = targetId;
			markDirty();
		}
	}

	public void setDistance(float distanceMeters)
	{
		// Floats are compared with !=, so 0.0 and -0.0 count as equal and do not mark dirty, while
		// setting NaN always marks dirty because NaN never equals itself.
		if(this.distance != distanceMeters)
		{
			this.distance = distanceMeters;
			markDirty();
		}
	}

	public void setOffset(float offset)
	{
		if(this.offset != offset)
		{
			this.offset = offset;
			markDirty();
		}
	}

	public void setOrdinalPosition(int position)
	{
		if(this.ordinalPosition != position)
		{
			this.ordinalPosition = position;
			markDirty();
		}
	}

	public void setBoundLiftUnitSerial(String serial)
	{
		// Unlike the numeric setters, the String is compared through ObjectUtils.equal rather than
		// with !=.
		if(!ObjectUtils.equal(this.boundLiftUnitSerial, serial))
		{
			this.boundLiftUnitSerial = serial;
			markDirty();
		}
	}

	public String getBoundLiftUnitSerial()
	{
		return boundLiftUnitSerial;
	}

	public float getDistance()
	{
		return distance;
	}

	public long getId()
	{
		return id;
	}

	public float getOffset()
	{
		return offset;
	}

	public int getOrdinalPosition()
	{
		return ordinalPosition;
	}

	public long getScenarioId()
	{
		return scenarioId;
	}

	public long getTargetProfileId()
	{
		return targetProfileId;
	}
}
