package com.norsalor.bridgegate.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A predefined data connection of an account (table bg_data_connections): its name, direction
 * ("IN" or "OUT") and its properties (ADAPTER_TYPE, DATABASE_TYPE, JDBCURL, USERNAME, PASSWORD, ...).
 * The properties travel as text in the form {KEY=value,KEY=value}.
 */
public class DataConnection implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String direction = "IN";
	private HashMap props = new HashMap();

	public DataConnection(String name) {
		this.name = name;
	}

	/** A connection from its properties text {KEY=value,...} (its direction from DIRECTION when the text has it). */
	public DataConnection(String name, String data) {
		this.name = name;
		this.props = parseProps(data);
		if (props.get("DIRECTION") != null) {
			this.direction = String.valueOf(props.get("DIRECTION"));
		}
	}

	public DataConnection(String name, String direction, Map props) {
		this.name = name;
		this.direction = direction;
		this.props = props == null ? new HashMap() : new HashMap(props);
	}

	/** Reads {KEY=value,KEY=value} (the braces are optional; a value may not hold a comma followed by KEY=). */
	@SuppressWarnings("unchecked")
	public static HashMap parseProps(String data) {
		HashMap m = new HashMap();
		if (data == null) {
			return m;
		}
		String s = data.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		String key = null;
		StringBuilder value = new StringBuilder();
		for (String part : s.split(",", -1)) {
			int eq = part.indexOf('=');
			boolean startsPair = eq > 0 && part.substring(0, eq).trim().matches("[A-Za-z0-9_.%\\-]+");
			if (startsPair) {
				if (key != null) {
					m.put(key, value.toString());
				}
				key = part.substring(0, eq).trim();
				value.setLength(0);
				value.append(part.substring(eq + 1));
			} else if (key != null) {
				value.append(',').append(part);
			}
		}
		if (key != null) {
			m.put(key, value.toString());
		}
		return m;
	}

	/** The properties as text {KEY=value,...}. */
	public static String formatProps(Map props) {
		StringBuilder sb = new StringBuilder("{");
		for (Object e : props.entrySet()) {
			Map.Entry en = (Map.Entry) e;
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(en.getKey()).append('=').append(en.getValue() == null ? "" : en.getValue());
		}
		return sb.append('}').toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public HashMap getProps() {
		return props;
	}

	public void setProps(HashMap props) {
		this.props = props == null ? new HashMap() : props;
	}

	/** The adapter type of the connection (ADAPTER_TYPE), e.g. DATABASE or AS2. */
	public String getType() {
		Object t = props.get("ADAPTER_TYPE");
		return t == null ? "DATABASE" : t.toString();
	}

	@Override
	public String toString() {
		return "DataConnection[" + name + ", " + direction + ", " + getType() + "]";
	}
}
