package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.debug.BreakPoint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An if/else block: when its conditions hold, its items run; otherwise the items of its else
 * list run. Conditions are checked by the {@link ConditionChecker} of the block.
 */
public class ItemList extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private ElseItemList elseItemList = null;
	private String elseName = "Else";
	private transient ConditionChecker conditionChecker = new ConditionChecker();

	public ItemList() {
		setAction("ITEM_LIST");
		setType("ITEM_LIST");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		boolean conditionsMet = getConditionChecker().conditionsMet(conditionList, wfS, this);
		wfS.addWfItemVar(getId(), "CONDITION_MET", conditionsMet ? "TRUE" : "FALSE");
		if (conditionsMet) {
			executeItemList(itemList, wfS);
		} else if (elseItemList != null) {
			elseItemList.setParentItem(this);
			elseItemList.execute(wfS);
		}
		endExecution();
		return wfS;
	}

	public ConditionChecker getConditionChecker() {
		if (conditionChecker == null) conditionChecker = new ConditionChecker();
		return conditionChecker;
	}

	public ElseItemList getElseItem() {
		return elseItemList;
	}

	public void setElseItemList(ElseItemList elseItemList) {
		this.elseItemList = elseItemList;
		if (elseItemList != null) elseItemList.setParentItem(this);
	}

	/** The items of the else branch (empty when there is none). */
	public ArrayList getElseItemList() {
		return elseItemList != null ? elseItemList.getItemList() : new ArrayList();
	}

	/** The name of the else branch, as saved under ELSE_NAME (a loaded else list only has the default name). */
	public String getElseName() {
		return elseName;
	}

	public void setElseName(String elseName) {
		this.elseName = elseName;
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		if (attribMap != null && attribMap.get("ELSE_NAME") != null) elseName = String.valueOf(attribMap.get("ELSE_NAME"));
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		attribMap.put("ELSE_NAME", getElseName());
		return attribMap;
	}

	@Override
	public boolean isDependent(String wfGroup, String wfName) {
		return super.isDependent(wfGroup, wfName) || (elseItemList != null && elseItemList.isDependent(wfGroup, wfName));
	}

	@Override
	public boolean updateDependent(String origGroup, String origName, String newGroup, String newName) {
		boolean ok = super.updateDependent(origGroup, origName, newGroup, newName);
		if (elseItemList != null) ok &= elseItemList.updateDependent(origGroup, origName, newGroup, newName);
		return ok;
	}

	@Override
	public void updateBreakPoints(ArrayList<BreakPoint> breakPoints) {
		super.updateBreakPoints(breakPoints);
		if (elseItemList != null) elseItemList.updateBreakPoints(breakPoints);
	}

	@Override
	public Object clone() {
		ItemList copy = (ItemList) super.clone();
		if (elseItemList != null) copy.setElseItemList((ElseItemList) elseItemList.clone());
		return copy;
	}
}
