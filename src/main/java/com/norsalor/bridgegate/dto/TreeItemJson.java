package com.norsalor.bridgegate.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree sent to the Workbench as JSON (the session data tree of a workflow):
 * its text, icon, id, data tag, localized key and its child nodes.
 */
public class TreeItemJson {

	private String id;
	private String text;
	private String localizedString;
	private String iconName;
	private String data;
	public List<TreeItemJson> children = new ArrayList<TreeItemJson>();

	public void setId(String id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLocalizedString(String localizedString) {
		this.localizedString = localizedString;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setData(String data) {
		this.data = data;
	}
}
