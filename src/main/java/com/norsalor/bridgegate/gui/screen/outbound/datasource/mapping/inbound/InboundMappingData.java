package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import java.util.Objects;

/**
 * A mapping from an item of the inbound template (the target picked in the inbound data tree):
 * a field, or a record with the name read from it (source, for example
 * INTERNAL_TOTAL_RECTYPE_COUNT), and the repetition of a repeating item (index, for example
 * CURRENT or ALL).
 */
public class InboundMappingData extends MappingData
{
	private final TemplateItem target;
	private final Option<String> source;
	private final Option<String> index;

	public InboundMappingData(TemplateItem target, Option<String> source, Option<String> index)
	{
		this.target = target;
		this.source = source;
		this.index = index;
	}

	@Override
	public SourceType getSourceType()
	{
		return SourceType.INBOUND_DATA;
	}

	public TemplateItem getTarget()
	{
		return target;
	}

	/** The repetition index of a mapping, None when it has none. */
	public static final Function<InboundMappingData, Option<String>> getIndex = new Function<InboundMappingData, Option<String>>()
	{
		@Override
		public Option<String> apply(InboundMappingData input)
		{
			return input.index;
		}
	};

	/** The name a record mapping reads from the record, None for a field mapping. */
	public static final Function<InboundMappingData, Option<String>> getSourceName = new Function<InboundMappingData, Option<String>>()
	{
		@Override
		public Option<String> apply(InboundMappingData input)
		{
			return input.source;
		}
	};

	/**
	 * The record type of the target: a field's record, or the record itself.
	 */
	@Override
	public String getRecordType()
	{
		if (target instanceof Record)
		{
			return ((Record) target).getRecordType();
		}
		if (target instanceof Field)
		{
			Field field = (Field) target;
			return (field.getParentRecord() != null) ? field.getParentRecord().getRecordType() : field.getRecordType();
		}
		return null;
	}

	/**
	 * The map name of a field, or the name read from a record.
	 */
	@Override
	public String getSourceName()
	{
		if (target instanceof Field)
		{
			return ((Field) target).getMapName();
		}
		return source.orNull();
	}

	/**
	 * The parent string of the record the value is read from.
	 */
	public String getParent()
	{
		if (target instanceof Record)
		{
			return ((Record) target).getParentStringSimple();
		}
		if (target instanceof Field)
		{
			Field field = (Field) target;
			return (field.getParentRecord() != null) ? field.getParentRecord().getParentStringSimple() : field.getParent();
		}
		return null;
	}

	@Override
	protected void writeTo(Field field)
	{
		setAttribute(field, "PARENT", getParent());
		setAttribute(field, "MAP_REPETITION_INDEX", index.orNull());
		field.setMapRepetitionIndex(index.orNull());
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof InboundMappingData && ((InboundMappingData) obj).target == target
				&& Objects.equals(((InboundMappingData) obj).source, source)
				&& Objects.equals(((InboundMappingData) obj).index, index);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(System.identityHashCode(target), source, index);
	}
}
