/*
 * Common shape for one record or a group, read through getRecords.
 */
package com.melvarix.controller.repository;

import java.util.Collection;

public interface RecordSet
{
	Collection<RecordBase> getRecords();
}
