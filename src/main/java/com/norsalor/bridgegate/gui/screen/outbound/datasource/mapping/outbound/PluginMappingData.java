/*
 * Holds a mapping from a plugin whose record type is always PLUGIN. The plugin's name travels
 * beside the map name and is written under the PLUGIN key when mapped. The generate methods read
 * the same pair back from a field's PLUGIN attribute and map name, or from the first or second
 * side of a condition.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import java.util.Objects;

/**
 * A mapping from a map name of a plugin (record type PLUGIN): the plugin's name (key PLUGIN) and
 * the map name.
 */
public class PluginMappingData extends OutboundMappingData
{
	private final String plugin;

	public PluginMappingData(String plugin, String sourceName)
	{
		super("PLUGIN", sourceName);
		this.plugin = plugin;
	}

	public String getPlugin()
	{
		return plugin;
	}

	@Override
	protected void writeTo(Field field)
	{
		// A null or empty plugin name removes the PLUGIN key rather than writing it.
		setAttribute(field, "PLUGIN", plugin);
	}

	/**
	 * Builds a new function on each call that wraps the plugin name with Option.of, in the same
	 * way LegacyMappingData.sourceName wraps the source name.
	 */
	public static Function<PluginMappingData, Option<String>> plugin()
	{
		return new Function<PluginMappingData, Option<String>>()
		{
			@Override
			public Option<String> apply(PluginMappingData input)
			{
				return Option.of(input.getPlugin());
			}
		};
	}

	public static Option<MappingData> generate(Condition cond, boolean forMappingOne)
	{
		return forMappingOne ? Some.<MappingData>of(new PluginMappingData(cond.getPlugin(), cond.getMapName()))
				: Some.<MappingData>of(new PluginMappingData(cond.getPlugin2(), cond.getMapName2()));
	}

	public static Option<MappingData> generate(Field f)
	{
		return Some.<MappingData>of(new PluginMappingData(getAttribute(f, "PLUGIN"), f.getMapName()));
	}

	@Override
	public boolean equals(Object obj)
	{
		// super.equals has already required the same class, and && stops when it fails, so the
		// cast only runs on another PluginMappingData.
		return super.equals(obj) && Objects.equals(plugin, ((PluginMappingData) obj).plugin);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(super.hashCode(), plugin);
	}
}
