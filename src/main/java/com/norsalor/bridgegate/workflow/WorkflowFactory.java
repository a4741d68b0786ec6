package com.norsalor.bridgegate.workflow;

import com.norsalor.util.log.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes workflow items from the attributes of a workflow template item: the ACTION attribute
 * names the kind of item, the other attributes are handed to the item.
 */
public class WorkflowFactory {

	private static final String PKG = "com.norsalor.bridgegate.workflow.";

	private static final Map<String, String> ITEM_CLASSES = new LinkedHashMap<String, String>();

	static {
		ITEM_CLASSES.put("GET_DATA", PKG + "GetData");
		ITEM_CLASSES.put("SEND_DATA", PKG + "SendData");
		ITEM_CLASSES.put("TRANSLATE", PKG + "Translate");
		ITEM_CLASSES.put("CALL_WORKFLOW", PKG + "CallWorkflow");
		ITEM_CLASSES.put("CALL_PLUGIN", PKG + "CallPlugin");
		ITEM_CLASSES.put("ITEM_LIST", PKG + "ItemList");
		ITEM_CLASSES.put("IF_ITEM", PKG + "ItemList");
		ITEM_CLASSES.put("ELSE_ITEM", PKG + "ElseItemList");
		ITEM_CLASSES.put("LOOP_ITEM", PKG + "LoopItem");
		ITEM_CLASSES.put("ERROR_HANDLER", PKG + "ErrorHandler");
		ITEM_CLASSES.put("ACTION", PKG + "ActionItem");
		ITEM_CLASSES.put("COMMENT_ITEM", PKG + "CommentItem");
		ITEM_CLASSES.put("VARIABLE_ITEM", PKG + "VariableItem");
		ITEM_CLASSES.put("TRACKING_REPORT_ITEM", PKG + "TrackingReportItem");
		ITEM_CLASSES.put("TRADING_PARTNER_LOOKUP", PKG + "TradingPartnerItem");
	}

	/** A new item for the attributes, or null when the ACTION is unknown. */
	public static IWorkflowItem getWfItem(HashMap attribMap) {
		if (attribMap == null) return null;
		Object action = attribMap.get("ACTION");
		String className = action != null ? ITEM_CLASSES.get(String.valueOf(action).toUpperCase()) : null;
		if (className == null) {
			Log.warn(WorkflowFactory.class, "Unknown workflow item action: " + action);
			return null;
		}
		try {
			WorkflowItem item = (WorkflowItem) Class.forName(className).getDeclaredConstructor().newInstance();
			String fixedAction = item.getAction();
			item.setAttribs(attribMap);
			if (fixedAction != null) item.setAction(fixedAction);
			return item;
		} catch (Exception e) {
			Log.error(WorkflowFactory.class, "Cannot create workflow item " + className, e);
			return null;
		}
	}

	/** The action names the factory knows. */
	public static String[] getActions() {
		return ITEM_CLASSES.keySet().toArray(new String[0]);
	}
}
