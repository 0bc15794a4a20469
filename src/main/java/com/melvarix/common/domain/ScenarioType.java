/*
 * Defines three presentation orders keyed by integer id.
 */
package com.melvarix.common.domain;

public enum ScenarioType
{
	ORDERED_PRESENTATION(0), RANDOM_PRESENTATION(1), SHUFFLE_PRESENTATION(2);

	/**
	 * Searches linearly by id. An unknown id such as 7 falls back to RANDOM_PRESENTATION rather
	 * than throwing.
	 */
	public static ScenarioType fromId(final int id)
	{
		for (final ScenarioType scenarioType : ScenarioType.values())
		{
			if (scenarioType.id == id)
			{
				return scenarioType;
			}
		}
		return RANDOM_PRESENTATION;
	}

	private int id;

	private ScenarioType(final int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}
}
