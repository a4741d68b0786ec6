package com.norsalor.bridgegate.plugin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A plugin argument name with the values offered for it (the first one is the default).
 */
public class PluginInboundArg implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String[] values;

	public PluginInboundArg(String name, String[] values) {
		this.name = name;
		this.values = values != null ? values : new String[0];
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return Arrays.asList(values);
	}

	public String getDefaultValue() {
		return values.length > 0 ? values[0] : "";
	}

	@Override
	public String toString() {
		return name;
	}
}
