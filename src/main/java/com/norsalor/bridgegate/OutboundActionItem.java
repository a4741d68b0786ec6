package com.norsalor.bridgegate;

import java.io.Serializable;

/**
 * An action placed among the fields of an outbound loop: its NAME, its TYPE and the name of the
 * outbound action it calls (OUTBOUND_ACTION_NAME).
 */
public class OutboundActionItem extends TemplateItem implements Serializable
{
 private static final long serialVersionUID = 1L;
 private String actionName;
 private String actionType;

 public OutboundActionItem()
 {
  super();
 }

 public String getActionName() { return actionName; }
 public void setActionName(String actionName) { this.actionName = actionName; }
 public String getActionType() { return actionType; }
 public void setActionType(String actionType) { this.actionType = actionType; }
}
