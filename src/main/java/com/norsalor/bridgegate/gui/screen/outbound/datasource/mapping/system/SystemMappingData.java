package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

/**
 * A mapping from data the system provides (record type SYSTEM_DATA, SESSION_DATA, ACCOUNT_KEYS,
 * LOOP_COUNT, ...) and its name, for example SYSTEM_DATA and TODAY.
 */
public class SystemMappingData extends LegacyMappingData
{
	public SystemMappingData(String recordType, String sourceName)
	{
		super(recordType, sourceName);
	}

	@Override
	public SourceType getSourceType()
	{
		return SourceType.SYSTEM_DATA;
	}

	public static Option<MappingData> generate(Field f)
	{
		if (f.getRecordType() == null || f.getRecordType().length() == 0)
		{
			return None.of();
		}
		return Some.<MappingData>of(new SystemMappingData(f.getRecordType(), f.getMapName()));
	}
}
