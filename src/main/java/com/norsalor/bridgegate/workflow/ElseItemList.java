package com.norsalor.bridgegate.workflow;

/**
 * The else branch of an {@link ItemList}: its items run when the block's conditions do not hold.
 */
public class ElseItemList extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	public ElseItemList() {
		setAction("ELSE_ITEM");
		setType("ELSE_ITEM");
		setName("Else");
	}

	@Override
	public String getImagePath16() {
		return "workflow/else16.png";
	}
}
