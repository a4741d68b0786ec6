// Stand-in for the QueryCrypt library's parameter bean: the decrypted parameters of a query string.
package com.guhesan.querycrypt.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a decrypted query string, name to (first) value.
 */
public class RequestParameterObject {

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public void setParameter(String name, String value) {
		if (!parameters.containsKey(name)) {
			parameters.put(name, value);
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	@SuppressWarnings("rawtypes")
	public Map getParameterMap() {
		return parameters;
	}
}
