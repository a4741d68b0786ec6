package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

/**
 * A mapping from an item of the outbound template itself: a variable, a sequence (record type
 * VARIABLE, SEQUENCE, ...) and the name of the item.
 */
public class OutboundMappingData extends LegacyMappingData
{
	private final TemplateItem sourceItem;

	public OutboundMappingData(String recordType, String sourceName)
	{
		this(recordType, sourceName, null);
	}

	/**
	 * A mapping from the given item of the outbound template, picked in its tree.
	 */
	public OutboundMappingData(String recordType, String sourceName, TemplateItem sourceItem)
	{
		super(recordType, sourceName);
		this.sourceItem = sourceItem;
	}

	@Override
	public SourceType getSourceType()
	{
		return SourceType.OUTBOUND_ITEM;
	}

	/**
	 * The outbound template item this mapping was picked from; null for a mapping read from a
	 * template, which names its source only.
	 */
	public TemplateItem getSourceItem()
	{
		return sourceItem;
	}

	private static Option<MappingData> of(String recordType, String sourceName)
	{
		if (recordType == null || recordType.length() == 0)
		{
			return None.of();
		}
		return Some.<MappingData>of(new OutboundMappingData(recordType, sourceName));
	}

	/**
	 * The first (forMappingOne) or second mapping of a condition.
	 */
	public static Option<MappingData> generate(Condition cond, boolean forMappingOne)
	{
		return forMappingOne ? of(cond.getRecordType(), cond.getMapName()) : of(cond.getRecordType2(), cond.getMapName2());
	}

	public static Option<MappingData> generate(Field f)
	{
		return of(f.getRecordType(), f.getMapName());
	}

	/**
	 * The source a loop loops over: its source type and source name.
	 */
	public static Option<MappingData> generate(Loop l)
	{
		return of(l.getSourceType(), l.getLoopSourceName());
	}
}
