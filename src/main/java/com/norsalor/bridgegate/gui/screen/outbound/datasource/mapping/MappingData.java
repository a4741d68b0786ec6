package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping;

import com.norsalor.bridgegate.Field;

import java.util.Map;

/**
 * Where the value of an outbound item comes from: inbound data, an outbound item (variable,
 * sequence, plugin, custom database field), system data, or nothing. A mapping is written onto an
 * outbound field by map(Field): the field's RECORD_TYPE, MAPNAME, PARENT and the keys of its kind
 * of source.
 */
public abstract class MappingData
{
	/**
	 * The kinds of source a data source composite offers, one child composite each.
	 */
	public enum SourceType
	{
		INBOUND_DATA, OUTBOUND_ITEM, SYSTEM_DATA, UNMAPPED
	}

	/** The template keys of a field that hold its mapping. */
	private static final String[] MAPPING_KEYS = { "RECORD_TYPE", "MAPNAME", "PARENT", "MAP_REPETITION_INDEX",
			"PLUGIN", "CUSTOM_DB_FIELD", "ACTION1", "INDEX1", "SOURCE_TYPE" };

	public abstract SourceType getSourceType();

	/**
	 * Writes this mapping onto the outbound field; whatever the field was mapped from before is
	 * replaced.
	 */
	public void map(Field field)
	{
		clearMapping(field);
		field.setRecordType(getRecordType());
		field.setMapName(getSourceName());
		writeTo(field);
	}

	/** The record type the field names as its source (RECORD_TYPE). */
	public abstract String getRecordType();

	/** The name of the source within its record type (MAPNAME). */
	public abstract String getSourceName();

	/**
	 * Writes the keys of this kind of mapping beyond record type and source name.
	 */
	protected void writeTo(Field field)
	{
	}

	/**
	 * Removes every mapping key from the field.
	 */
	public static void clearMapping(Field field)
	{
		Map attribs = field.getTemplateAttribs();
		for (String key : MAPPING_KEYS)
		{
			attribs.remove(key);
		}
		field.setMapRepetitionIndex(null);
	}

	/**
	 * Sets a template key of the field; a null or empty value removes it.
	 */
	@SuppressWarnings("unchecked")
	protected static void setAttribute(Field field, String key, String value)
	{
		if (value == null || value.length() == 0)
		{
			field.getTemplateAttribs().remove(key);
		}
		else
		{
			field.getTemplateAttribs().put(key, value);
		}
	}

	protected static String getAttribute(Field field, String key)
	{
		Object value = field.getTemplateAttribs().get(key);
		return (value == null) ? null : value.toString();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + getRecordType() + ", " + getSourceName() + ")";
	}
}
