package com.norsalor.bridgegate.workbenchAPI;

import java.util.HashMap;

/** A Workbench API request as the request handler hands it on: the API FactoryAPI gives for its action and user. */
public final class ApiCall {

	private ApiCall() {
	}

	/** The answer to the request of these parameter names and values (its action among them) made by the user, with the uploaded data unless null. */
	public static String send(String user, String data, String... params) {
		HashMap<String, String> request = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			request.put(params[i], params[i + 1]);
		}
		BaseAPI api = FactoryAPI.createTemplate(request.get("action"), user);
		api.setRequest(request);
		if (data != null) {
			api.setFileUploadData(data);
		}
		return api.handleRequest();
	}
}
