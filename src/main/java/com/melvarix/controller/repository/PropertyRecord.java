/*
 * Record with a fixed name and a changeable value. setValue marks the record dirty only when the
 * value really changes, and the copy constructor carries both fields over.
 */
package com.melvarix.controller.repository;

import com.melvarix.common.util.ObjectUtils;

/**
 * A named property. PROPERTY.VALUE is not nullable, so the value starts empty.
 */
public class PropertyRecord extends RecordBase
{
	private final String name;
	private String value = "";

	public PropertyRecord(String name)
	{
		this.name = name;
	}

	public PropertyRecord(PropertyRecord copy)
	{
		super(copy);

		this.name = copy.name;
		this.value = copy.value;
	}

	public void setValue(String value)
	{
		// Setting an equal value leaves the record clean.
		if(!ObjectUtils.equal(this.value, value))
		{
			this.value = value;
			markDirty();
		}
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
