/*
 * Tracks a record's persistence state with a small state machine: records start NEW, setters call
 * markDirty, markForDeletion schedules removal, and acceptChanges settles the state after a save.
 * Each record also serves as its own one-element RecordSet.
 */
package com.melvarix.controller.repository;

import java.util.Collection;
import java.util.Collections;

public abstract class RecordBase implements RecordSet
{
	private State state;

	protected RecordBase()
	{
		state = State.NEW;
	}

	protected RecordBase(RecordBase copyRecord)
	{
		state = copyRecord.state;
	}

	@Override
	public Collection<RecordBase> getRecords()
	{
		return Collections.singleton(this);
	}

	public void acceptChanges()
	{
		switch(state)
		{
		case NEW:
		case MODIFIED:
			state = State.PRISTINE;
			break;

		case TO_BE_DELETED:
			state = State.DELETED;
			break;

		case DELETED:
		case PRISTINE:
			break;
		}
	}

	public void markDirty()
	{
		switch(state)
		{
		case PRISTINE:
			state = State.MODIFIED;
			break;

		// NEW is kept as it is, so a new record that is later edited still counts as new rather
		// than modified.
		case NEW:
		case DELETED:
		case MODIFIED:
		case TO_BE_DELETED:
			break;
		}
	}

	public void markForDeletion()
	{
		switch(state)
		{
		// A NEW record skips TO_BE_DELETED and becomes DELETED at once.
		case NEW:
			state = State.DELETED;
			break;

		case MODIFIED:
		case PRISTINE:
			state = State.TO_BE_DELETED;
			break;

		case DELETED:
		case TO_BE_DELETED:
			break;
		}
	}

	public State getState()
	{
		return state;
	}

	public enum State
	{
		NEW, MODIFIED, PRISTINE, TO_BE_DELETED, DELETED
	}
}
