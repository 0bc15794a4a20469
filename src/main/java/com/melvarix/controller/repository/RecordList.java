/*
 * Gathers any number of records into one RecordSet so they can be passed to save together;
 * getRecords returns the live backing list.
 */
package com.melvarix.controller.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecordList implements RecordSet
{
	private final List<RecordBase> records;
	public RecordList()
	{
		records = new ArrayList<RecordBase>();
	}

	public void addRecord(RecordBase record)
	{
		records.add(record);
	}

	@Override
	public Collection<RecordBase> getRecords()
	{
		return records;
	}
}
