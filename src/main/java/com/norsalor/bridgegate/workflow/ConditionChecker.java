package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;

import java.util.HashMap;
import java.util.List;

/**
 * Checks the conditions of an if block or a loop against the session. A condition compares a
 * session value (MAPNAME, either ITEM.VARIABLE, %VARIABLE% text, or a variable name found in any
 * item) with its compare value. A list of conditions is joined left to right by each condition's
 * operator (OR, else AND). An empty list holds.
 */
public class ConditionChecker {

	public boolean conditionsMet(List conditions, WFSession wfS, IWorkflowItem item) {
		if (conditions == null || conditions.isEmpty()) return true;
		Boolean result = null;
		String joinOp = null;
		for (Object o : conditions) {
			Condition cond = (Condition) o;
			boolean value = conditionMet(cond, wfS, item);
			if (result == null) {
				result = value;
			} else if ("OR".equalsIgnoreCase(joinOp)) {
				result = result || value;
			} else {
				result = result && value;
			}
			joinOp = cond.getOperator();
		}
		return result;
	}

	/** The condition (with its sub-conditions) against the session values its MAPNAMEs name. */
	public boolean conditionMet(Condition cond, WFSession wfS, IWorkflowItem item) {
		return cond.evaluateTree(c -> {
			if (c.getMapName() == null || c.getMapName().length() == 0) return null;
			// the Workbench names the item of the session value by WF_ITEM_ID_1, an item of the workflow
			// called by CALL_WORKFLOW_NAME_ONE (of CALL_WORKFLOW_GROUP_ONE) when it names one
			HashMap called = new HashMap();
			called.put("CALL_WORKFLOW", c.getCalledWorkFlowOne());
			called.put("CALL_WORKFLOW_GROUP", c.getCalledWorkFlowGroupOne());
			Object v = c.getWfItemId1() != null ? wfS.getWfItemVar(c.getWfItemId1(), c.getMapName(), new Field(called)) : null;
			if (v == null) v = resolve(c.getMapName(), wfS, item);
			return v == null ? null : String.valueOf(v);
		});
	}

	/** The session value a condition names. */
	public Object resolve(String mapName, WFSession wfS, IWorkflowItem item) {
		if (mapName.indexOf('%') >= 0) return wfS.expandSessionVars(item.getId(), mapName);
		int dot = mapName.indexOf('.');
		if (dot > 0) {
			String itemRef = mapName.substring(0, dot);
			String var = mapName.substring(dot + 1);
			Object v = wfS.getWfItemVar(itemRef, var);
			if (v == null && wfS.getWorkflow() != null) {
				IWorkflowItem named = wfS.getWorkflow().getWfItemByName(itemRef);
				if (named != null) v = wfS.getWfItemVar(named.getId(), var);
			}
			if (v != null) return v;
		}
		Object v = wfS.getGlobalSessVarMap().get(mapName);
		if (v == null) v = wfS.getSessionOnlyVariable(mapName);
		if (v == null) v = wfS.getSessionVarByEndsWith("", mapName, true);
		return v;
	}
}
