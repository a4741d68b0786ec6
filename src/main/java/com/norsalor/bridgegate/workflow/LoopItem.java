/*
 * Runs the nested items repeatedly within one workflow session, picking the mode by the loop type
 * and checking the session's stop flag before each pass so a stopped workflow ends the loop early.
 * Each pass first writes its pass number to the item variable LOOP_COUNT, so the nested items can
 * read it. beginExecution and endExecution wrap every run. The loop type, loop-over value and
 * delimiter come in through setAttribs and go back out through getTemplateAttribs.
 */
package com.norsalor.bridgegate.workflow;

import java.util.HashMap;

/**
 * Runs its items repeatedly. LOOP_TYPE_CONDITION repeats while the conditions hold;
 * LOOP_TYPE_VALUE repeats once per value of a delimited list (the loop-over value, after session
 * variables are filled in), with the current value in the session variable LOOP_VALUE; any other
 * type repeats a fixed number of times given by the loop-over value.
 */
public class LoopItem extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	/** Guard against a condition that never turns false. */
	public static final int MAX_ITERATIONS = 100000;

	private String looptype = "LOOP_TYPE_CONDITION";
	private String loopOverValue = "";
	private String delimiter = ",";
	private transient ConditionChecker conditionChecker = new ConditionChecker();

	public LoopItem() {
		setAction("LOOP_ITEM");
		setType("LOOP_ITEM");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		// count is raised before each pass, so LOOP_COUNT is 1 on the first pass.
		int count = 0;
		if ("LOOP_TYPE_VALUE".equalsIgnoreCase(looptype)) {
			String values = wfS.expandSessionVars(getId(), loopOverValue);
			// A null or empty expanded value runs no passes.
			if (values != null && values.length() > 0) {
				// Pattern.quote treats the delimiter as literal text, so "|" or "." work as typed;
				// limit -1 keeps trailing empty values, so "a,b," gives three passes, the last
				// with an empty LOOP_VALUE.
				for (String value : values.split(java.util.regex.Pattern.quote(delimiter), -1)) {
					if (wfS.isStopWorkflow()) break;
					wfS.addWfItemVar(getId(), "LOOP_VALUE", value);
					wfS.addWfItemVar(getId(), "LOOP_COUNT", "" + (++count));
					executeItemList(itemList, wfS);
				}
			}
		} else if ("LOOP_TYPE_CONDITION".equalsIgnoreCase(looptype)) {
			// The field is transient and is null after deserialization, so a new checker is made
			// for this run.
			ConditionChecker checker = conditionChecker != null ? conditionChecker : new ConditionChecker();
			while (!wfS.isStopWorkflow() && count < MAX_ITERATIONS && checker.conditionsMet(conditionList, wfS, this)) {
				wfS.addWfItemVar(getId(), "LOOP_COUNT", "" + (++count));
				executeItemList(itemList, wfS);
			}
			if (count >= MAX_ITERATIONS) {
				appendErrorMessage("Loop " + getName() + " stopped after " + MAX_ITERATIONS + " iterations");
			}
		} else {
			int times = 0;
			try {
				// A null expansion becomes "null" and fails parsing, so times stays 0; a negative
				// number also runs no passes.
				times = Integer.parseInt(String.valueOf(wfS.expandSessionVars(getId(), loopOverValue)).trim());
			} catch (NumberFormatException e) {
				appendErrorMessage("Loop " + getName() + ": not a number of iterations [" + loopOverValue + "]");
			}
			for (int i = 0; i < times && !wfS.isStopWorkflow(); i++) {
				wfS.addWfItemVar(getId(), "LOOP_COUNT", "" + (++count));
				executeItemList(itemList, wfS);
			}
		}
		endExecution();
		return wfS;
	}

	public String getLooptype() {
		return looptype;
	}

	public void setLooptype(String looptype) {
		this.looptype = looptype;
	}

	public String getLoopOverValue() {
		return loopOverValue;
	}

	public void setLoopOverValue(String loopOverValue) {
		// A null is stored as empty, so a value loop then runs no passes.
		this.loopOverValue = loopOverValue != null ? loopOverValue : "";
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		if (attribMap == null) return;
		if (attribMap.get("LOOP_TYPE") != null) looptype = String.valueOf(attribMap.get("LOOP_TYPE"));
		if (attribMap.get("LOOP_OVER_VALUE") != null) loopOverValue = String.valueOf(attribMap.get("LOOP_OVER_VALUE"));
		// An empty delimiter is ignored, so the earlier one (a comma by default) is kept.
		if (attribMap.get("LOOP_DELIMITER") != null && String.valueOf(attribMap.get("LOOP_DELIMITER")).length() > 0) delimiter = String.valueOf(attribMap.get("LOOP_DELIMITER"));
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		attribMap.put("LOOP_TYPE", looptype);
		attribMap.put("LOOP_OVER_VALUE", loopOverValue);
		attribMap.put("LOOP_DELIMITER", delimiter);
		return attribMap;
	}

	@Override
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
		if (sc == null) return;
		sc.getWfItemVariables().put("LOOP_COUNT", "0");
	}
}
