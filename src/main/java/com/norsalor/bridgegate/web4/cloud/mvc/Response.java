package com.norsalor.bridgegate.web4.cloud.mvc;

import java.util.Map;

/**
 * The answer of a script call of the cloud, service, FTP and AS2 pages: the HTTP status to set
 * and the model written as JSON (the console's script call answer).
 */
public class Response extends com.norsalor.bridgegate.web4.util.Response {

	public Response(int resultCode, Map<String, Object> model) {
		super(resultCode, model);
	}
}
