/*
 * Holds a mapping from a custom database field whose record type is always CUSTOM_DB_FIELD. The
 * custom field's name travels beside the source name and is written under the CUSTOM_DB_FIELD key
 * when mapped. The generate methods read the same pair back from a field's attributes, or from the
 * first or second side of a condition.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import java.util.Objects;

/**
 * A mapping from a custom database field (record type CUSTOM_DB_FIELD): the custom field (key
 * CUSTOM_DB_FIELD) and the name read from it.
 */
public class CustomDBFieldMappingData extends OutboundMappingData
{
	private final String customDBField;

	public CustomDBFieldMappingData(String customDBField, String sourceName)
	{
		super("CUSTOM_DB_FIELD", sourceName);
		this.customDBField = customDBField;
	}

	public String getCustomDBField()
	{
		return customDBField;
	}

	@Override
	protected void writeTo(Field field)
	{
		// Replaces the empty writeTo of MappingData; a null or empty name removes the key instead.
		setAttribute(field, "CUSTOM_DB_FIELD", customDBField);
	}

	public static Option<MappingData> generate(Condition cond, boolean forMappingOne)
	{
		return forMappingOne ? Some.<MappingData>of(new CustomDBFieldMappingData(cond.getCustomDBField(), cond.getMapName()))
				: Some.<MappingData>of(new CustomDBFieldMappingData(cond.getCustomDBField2(), cond.getMapName2()));
	}

	public static Option<MappingData> generate(Field f)
	{
		return Some.<MappingData>of(new CustomDBFieldMappingData(getAttribute(f, "CUSTOM_DB_FIELD"), f.getMapName()));
	}

	@Override
	public boolean equals(Object obj)
	{
		// super.equals compares class, record type and source name first, and && stops there when
		// they differ, so the cast only runs on another instance of this class.
		return super.equals(obj) && Objects.equals(customDBField, ((CustomDBFieldMappingData) obj).customDBField);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(super.hashCode(), customDBField);
	}
}
