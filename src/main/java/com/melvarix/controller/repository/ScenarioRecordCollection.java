/*
 * Groups one scenario record with its target records and customized target profiles, so a whole
 * scenario can be saved as one RecordSet. Targets are keyed by their own id. Profiles are keyed by
 * the id of the scenario target they belong to, so at most one customized profile is kept per
 * target.
 */
package com.melvarix.controller.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenarioRecordCollection implements RecordSet
{
	private Map<Long, ScenarioTargetRecord> scenarioTargetRecords = new HashMap<Long, ScenarioTargetRecord>();
	private Map<Long, TargetProfileRecord> customizedTargetProfiles = new HashMap<Long, TargetProfileRecord>();

	private final ScenarioRecord scenarioRecord;

	public ScenarioRecordCollection(ScenarioRecord scenarioRecord)
	{
		this.scenarioRecord = scenarioRecord;
	}

	public ScenarioTargetRecord getScenarioTargetRecord(long id)
	{
		return scenarioTargetRecords.get(id);
	}

	/**
	 * Removal only drops the record from this collection without marking it for deletion, so a
	 * later save of this collection no longer includes it.
	 */
	public ScenarioTargetRecord removeScenarioTargetRecord(long id)
	{
		return scenarioTargetRecords.remove(id);
	}

	public TargetProfileRecord removeCustomTargetProfileRecord(long id)
	{
		return customizedTargetProfiles.remove(id);
	}

	public Collection<ScenarioTargetRecord> getScenarioTargetRecords()
	{
		return scenarioTargetRecords.values();
	}

	public TargetProfileRecord getCustomTargetProfile(long id)
	{
		return customizedTargetProfiles.get(id);
	}

	public void addScenarioTargetRecord(ScenarioTargetRecord target)
	{
		scenarioTargetRecords.put(target.getId(), target);
	}

	public void addCustomTargetProfile(TargetProfileRecord customTarget)
	{
		// Adding a second profile for the same parent target replaces the first.
		customizedTargetProfiles.put(customTarget.getParentScenarioTargetId(), customTarget);
	}

	@Override
	public Collection<RecordBase> getRecords()
	{
		// Sized for the targets, the scenario and the profiles; the scenario record always comes
		// first, then targets and profiles in no fixed order.
		final List<RecordBase> records = new ArrayList<RecordBase>(scenarioTargetRecords.size() + 1 + customizedTargetProfiles.size());
		records.add(scenarioRecord);
		records.addAll(scenarioTargetRecords.values());
		records.addAll(customizedTargetProfiles.values());

		return records;
	}

	public ScenarioRecord getScenarioRecord()
	{
		return scenarioRecord;
	}
}
