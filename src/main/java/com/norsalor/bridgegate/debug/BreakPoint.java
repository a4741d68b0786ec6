package com.norsalor.bridgegate.debug;

import org.json.JSONObject;

/**
 * A break point of a test run: where to stop (a step, the next record, or a structure id in an
 * outbound template) and, optionally, a condition on the data at that point.
 */
public class BreakPoint {

	private String breakpoint_type = "";
	private String break_on = "";
	private String outboundName = "";
	private String structureId = "";
	private String condition = "";
	private String condition_value = "";
	private String condition_option = "";
	private String itemType = "";

	public String getBreakpoint_type() {
		return breakpoint_type;
	}

	public void setBreakpoint_type(String breakpoint_type) {
		this.breakpoint_type = breakpoint_type != null ? breakpoint_type : "";
	}

	public String getBreak_on() {
		return break_on;
	}

	public void setBreak_on(String break_on) {
		this.break_on = break_on != null ? break_on : "";
	}

	public String getOutboundName() {
		return outboundName;
	}

	public void setOutboundName(String outboundName) {
		this.outboundName = outboundName;
	}

	public String getStructureId() {
		return structureId;
	}

	public void setStructureId(String structureId) {
		this.structureId = structureId != null ? structureId : "";
	}

	/**
	 * The structure id after this one at the same level ("3.2.1" gives "3.2.2"): a conditional
	 * break point stops at the item following the one whose data met the condition.
	 */
	public String getNextStructureId() {
		int dot = structureId.lastIndexOf('.');
		String last = structureId.substring(dot + 1);
		try {
			return structureId.substring(0, dot + 1) + (Long.parseLong(last) + 1);
		} catch (NumberFormatException e) {
			return structureId;
		}
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition != null ? condition : "";
	}

	public boolean hasCondition() {
		return condition != null && condition.length() > 0;
	}

	public String getCondition_value() {
		return condition_value;
	}

	public void setCondition_value(String condition_value) {
		this.condition_value = condition_value != null ? condition_value : "";
	}

	public String getCondition_option() {
		return condition_option;
	}

	public void setCondition_option(String condition_option) {
		this.condition_option = condition_option != null ? condition_option : "";
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	/** The break point in the form the test client sends it. */
	public String toJson() {
		JSONObject o = new JSONObject();
		o.put("breakpoint_type", breakpoint_type);
		o.put("break_on", break_on);
		o.put("outbound_name", outboundName == null ? "" : outboundName);
		o.put("structure_id", structureId);
		o.put("condition", condition);
		o.put("condition_value", condition_value);
		o.put("condition_option", condition_option);
		o.put("item_type", itemType == null ? "" : itemType);
		return o.toString();
	}
}
