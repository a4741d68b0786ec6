package com.norsalor.bridgegate.web4.util;

import java.util.Map;

/**
 * The answer of a script call of the console: the HTTP status to set and the
 * model written as JSON.
 */
public class Response {

	private final int resultCode;
	private final Map<String, Object> model;

	public Response(int resultCode, Map<String, Object> model) {
		this.resultCode = resultCode;
		this.model = model;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Map<String, Object> getModel() {
		return model;
	}
}
