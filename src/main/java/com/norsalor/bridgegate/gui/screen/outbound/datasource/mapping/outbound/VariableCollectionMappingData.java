package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import java.util.Objects;

/**
 * A mapping from a variable collection (record type VARIABLE_COLLECTION): the collection's name,
 * what is read from it (key ACTION1) and at which index (key INDEX1).
 */
public class VariableCollectionMappingData extends OutboundMappingData
{
	private final String action;
	private final String index;

	public VariableCollectionMappingData(String sourceName, String action, String index)
	{
		super("VARIABLE_COLLECTION", sourceName);
		this.action = action;
		this.index = index;
	}

	public String getAction()
	{
		return action;
	}

	public String getIndex()
	{
		return index;
	}

	@Override
	protected void writeTo(Field field)
	{
		setAttribute(field, "ACTION1", action);
		setAttribute(field, "INDEX1", index);
	}

	/**
	 * A condition compares a variable collection in its first mapping only.
	 */
	public static Option<MappingData> generate(Condition cond)
	{
		return Some.<MappingData>of(new VariableCollectionMappingData(cond.getMapName(),
				cond.getVariableCollectionAction1(), cond.getVariableCollectionIndex1()));
	}

	public static Option<MappingData> generate(Field f)
	{
		return Some.<MappingData>of(new VariableCollectionMappingData(f.getMapName(), getAttribute(f, "ACTION1"),
				getAttribute(f, "INDEX1")));
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && Objects.equals(action, ((VariableCollectionMappingData) obj).action)
				&& Objects.equals(index, ((VariableCollectionMappingData) obj).index);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(super.hashCode(), action, index);
	}
}
