package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import java.util.Objects;

/**
 * A mapping kept as the templates have always stored it: a record type and a source name within
 * it.
 */
public abstract class LegacyMappingData extends MappingData
{
	private final String recordType;
	private final String sourceName;

	protected LegacyMappingData(String recordType, String sourceName)
	{
		this.recordType = recordType;
		this.sourceName = sourceName;
	}

	@Override
	public String getRecordType()
	{
		return recordType;
	}

	@Override
	public String getSourceName()
	{
		return sourceName;
	}

	/**
	 * The source name of a mapping, None when it has none.
	 */
	public static Function<LegacyMappingData, Option<String>> sourceName()
	{
		return new Function<LegacyMappingData, Option<String>>()
		{
			@Override
			public Option<String> apply(LegacyMappingData input)
			{
				return Option.of(input.getSourceName());
			}
		};
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass()
				&& Objects.equals(recordType, ((LegacyMappingData) obj).recordType)
				&& Objects.equals(sourceName, ((LegacyMappingData) obj).sourceName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getClass(), recordType, sourceName);
	}
}
