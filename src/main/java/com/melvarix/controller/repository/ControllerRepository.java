/*
 * Declares the controller's asynchronous data access: each lookup returns a Promise, and save
 * takes any mix of RecordSet values, since a single RecordBase is itself a one-element RecordSet.
 */
package com.melvarix.controller.repository;

import com.melvarix.common.domain.ScenarioControlType;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public interface ControllerRepository
{
	/**
	 * Keyed by record class rather than by instance, so an id can be obtained before the record
	 * exists; the record constructors take their id up front.
	 */
	public long generateId(Class<? extends RecordBase> recordType);

	public Promise<List<ScenarioTargetRecord>> getLocalControlScenarioTargets();

	public Promise<Map<String, PropertyRecord>> getProperties(String... propertyNames);
	public Promise<ScenarioRecordCollection> getScenarioById(long id);
	public Promise<SortedMap<String, Long>> getScenarioNamesByControlType(ScenarioControlType controlType);

	public Promise<List<TargetProfileRecord>> getStandardTargetProfiles();

	public Promise<None> save(RecordSet... recordSets);
}
