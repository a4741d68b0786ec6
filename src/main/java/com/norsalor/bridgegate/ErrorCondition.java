package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Conditions on the outcome of a workflow item that send the run to an error handler
 * (ERROR_HANDLER_ID / ERROR_HANDLER_NAME) when they hold after the item ran.
 */
public class ErrorCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorHandlerId;
	private String errorHandlerName;
	private ArrayList conditionList = new ArrayList();

	public ErrorCondition(HashMap attribMap) {
		if (attribMap != null) {
			Object id = attribMap.get("ERROR_HANDLER_ID");
			Object name = attribMap.get("ERROR_HANDLER_NAME");
			errorHandlerId = id != null ? String.valueOf(id) : null;
			errorHandlerName = name != null ? String.valueOf(name) : null;
		}
	}

	public String getErrorHandlerId() {
		return errorHandlerId;
	}

	public void setErrorHandlerId(String errorHandlerId) {
		this.errorHandlerId = errorHandlerId;
	}

	public String getErrorHandlerName() {
		return errorHandlerName;
	}

	public void setErrorHandlerName(String errorHandlerName) {
		this.errorHandlerName = errorHandlerName;
	}

	public ArrayList getConditionList() {
		return conditionList;
	}

	public void setConditionList(ArrayList conditionList) {
		this.conditionList = conditionList != null ? conditionList : new ArrayList();
	}
}
