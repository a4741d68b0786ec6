package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.enums.ResponseStatus;

/**
 * The answer of a Workbench API service call: a message, the data (any object, turned into JSON
 * by BaseAPI.genericResponseToJson) and the outcome.
 */
public class GenericServiceResponse {

	private String msg;
	private Object response;
	private ResponseStatus responseStatus;

	public GenericServiceResponse(String msg, Object response, ResponseStatus responseStatus) {
		this.msg = msg;
		this.response = response;
		this.responseStatus = responseStatus;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public String getResponseStatusAsString() {
		return responseStatus == null ? null : responseStatus.name();
	}
}
