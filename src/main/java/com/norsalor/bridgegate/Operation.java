package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An operation of a web service: its name, SOAP action, and the request and response templates
 * and workflow groups, as given by its attributes.
 */
public class Operation implements Serializable
{
 private static final long serialVersionUID = 1L;
 private final HashMap attribs;

 public Operation(HashMap attribs)
 {
  this.attribs = (attribs == null) ? new HashMap() : attribs;
 }

 public HashMap getAttribs() { return attribs; }
 public String getName() { return (String) attribs.get("WS_OPERATION_NAME"); }
 public String getSoapAction() { return (String) attribs.get("WS_OP_SOAP_ACTION"); }
 public String getRequestTemplate() { return (String) attribs.get("WS_OP_REQ_WF_TEMP"); }
 public String getResponseTemplate() { return (String) attribs.get("WS_OP_RES_WF_TEMP"); }
 public String getRequestWorkFlowGroup() { return (String) attribs.get("WS_OP_REQ_WF_GROUP"); }
 public String getResponseWorkFlowGroup() { return (String) attribs.get("WS_OP_RES_WF_GROUP"); }
}
