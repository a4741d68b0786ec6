package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingDataGenerator;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;

/**
 * Reads the mapping an outbound field holds: by its record type an outbound item, system data or
 * an item of the inbound template (looked up in the inbound template the screen maps from); a
 * field without record type, or naming inbound data the inbound template lacks, has none.
 */
public class MappingDataGenerator
{
	private MappingDataGenerator()
	{
	}

	public static Option<MappingData> getMappingData(Field field)
	{
		if (field == null || field.getRecordType() == null || field.getRecordType().length() == 0)
		{
			return None.of();
		}
		String recordType = field.getRecordType();
		if (OutboundTemplateMaintenance.getOutboundItemList().contains(recordType))
		{
			return OutboundMappingDataGenerator.generate(field);
		}
		if (OutboundTemplateMaintenance.getSystemItemList().contains(recordType))
		{
			return SystemMappingData.generate(field);
		}
		Object index = field.getTemplateAttribs().get("MAP_REPETITION_INDEX");
		return getInboundMappingData(recordType, field.getMapName(), (index == null) ? null : index.toString());
	}

	/**
	 * The source a loop over a value loops over (its SOURCE_TYPE, LOOP_SOURCE_NAME and
	 * LOOP_SOURCE_REPETITION_INDEX), read as a field's mapping is.
	 */
	public static Option<MappingData> getMappingData(Loop loop)
	{
		String recordType = loop.getSourceType();
		if (recordType == null || recordType.length() == 0)
		{
			return None.of();
		}
		if (OutboundTemplateMaintenance.getOutboundItemList().contains(recordType))
		{
			return OutboundMappingDataGenerator.generate(loop);
		}
		if (OutboundTemplateMaintenance.getSystemItemList().contains(recordType))
		{
			return Some.<MappingData>of(new SystemMappingData(recordType, loop.getLoopSourceName()));
		}
		return getInboundMappingData(recordType, loop.getLoopSourceName(), loop.getLoopSourceRepetitionIndex());
	}

	/**
	 * The field of the inbound record with the map name, else the record with the map name as
	 * the name read from it.
	 */
	private static Option<MappingData> getInboundMappingData(String recordType, String mapName, String index)
	{
		Record record = DataProvider.getRecordByType(recordType);
		if (record == null)
		{
			return None.of();
		}
		TemplateItem target = record.getFieldByMapName(mapName);
		if (target != null)
		{
			return Some.<MappingData>of(new InboundMappingData(target, None.STRING, Option.of(index)));
		}
		return Some.<MappingData>of(new InboundMappingData(record, Option.of(mapName), Option.of(index)));
	}
}
