package com.norsalor.bridgegate.workflow;

import java.util.HashMap;

/**
 * A note placed among the workflow items. It does no work when the workflow runs.
 */
public class CommentItem extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private String comment = "";

	public CommentItem() {
		setAction("COMMENT_ITEM");
		setType("COMMENT_ITEM");
	}

	/** A comment only records that the run passed it. */
	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		setStatus(STATUS_DISABLED);
		return wfS;
	}

	@Override
	public boolean performedAction() {
		return false;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		// URL-encoded, as the workflow reader decodes it
		attribMap.put("COMMENT", java.net.URLEncoder.encode(comment != null ? comment : "", java.nio.charset.StandardCharsets.UTF_8));
		return attribMap;
	}

	@Override
	public String getImagePath16() {
		return "workflow/comment16.png";
	}
}
