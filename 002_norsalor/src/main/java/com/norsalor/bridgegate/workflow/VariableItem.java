/*
 * Defines a workflow step that evaluates its configured variables against data from the running
 * workflow session and stores each result as a workflow variable. On execute, each variable's
 * field is resolved to a data object by trying several session, item and relation lookups in a
 * fixed order. The object is formatted by a DataFormatter and passed to Variable.process, and the
 * value is published to the status container. Global items store and read their variable in the
 * top workflow session of the call chain and also copy values into the current session. Other
 * methods report the item's template attributes and session variable names, and check or rewrite
 * which workflow group and workflow the variables call.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.VariableList;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VariableItem extends WorkflowItem {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list; setVariableList may replace it with null, and execute then skips
	 * all variable work.
	 */
	private VariableList variableList = new VariableList();

	/**
	 * Created on the first execute together with oblp, then reused by later executes of the same
	 * instance.
	 */
	private DataFormatter formatter = null;
	
	/**
	 * Transient, so it is not serialized with the item; it is taken from the session in execute
	 * rather than built here.
	 */
	private transient OutboundLoopProcessor oblp = null;
	
	/**
	 * Set by the first execute call and never cleared, so performedAction reports whether execute
	 * ran at all.
	 */
	private boolean variableCalled = false;
	
	public VariableItem() {
		setAction("VARIABLE_ITEM");
		setType("VARIABLE_ITEM");
		status = STATUS_NOT_EXECUTED;
	}
	

	@Override
	public WFSession execute(WFSession wfS) {
		
		// Session and executed flags are set before the null check on variableList, so an item
		// with no list still counts as executed.
		setWfSession(wfS);
		
		setExecuted(true);
		variableCalled = true;
	
		if (variableList != null) {
			
			WFSession topWfSession = null;
			
			// A global item keeps its variables in the session of the top workflow of the call
			// chain (this run's own when it was not called).
			if (isGlobal()) {
				Workflow topParentWorkflow = wfSession.getTopParentCallWorkflow();
				if (topParentWorkflow != null) {
					topWfSession = topParentWorkflow.getWfSession();
				}
			}
			
			// lazy initialisation of the formatter and the outbound loop processor
			if (formatter == null) {
				
				// The formatter gets an empty attribute map of capacity one, plus this item's
				// status container and the current session; the loop processor is initialised
				// against the same session.
				formatter = new DataFormatter(null, new HashMap(1), statusContainer, wfSession);
				oblp = wfSession.getOblp();
				oblp.setWfSession(wfSession);
				oblp.init();			
				
			}
			
			// With no variables of its own, a global item only reports the current value of the
			// shared variable without changing it; an absent variable is reported as an empty
			// value.
			if (variableList.isEmpty() && isGlobal()) {
				Variable variable = topWfSession.getWfVariable(name);
				statusContainer.addStatusMessage(LocalizedText.encodeKey("_VALUE_") + " [" + String.valueOf(variable != null ? variable.getValue() : "") + "]");
				
			} else {
				Iterator varItr = variableList.iterator();
				while(varItr.hasNext()) {
					
					Variable tempVariable = (Variable)varItr.next();
					
					// Each variable in the list is looked up and stored under the item's inherited
					// name, not under the variable's own name.
					tempVariable.setRecordName(getName());
					
					Field field = tempVariable.getField();
					
					String varName = tempVariable.getName();
						
					Variable variable = null;
					
					if (isGlobal()) {
						variable = topWfSession.getWfVariable(name);
					} else {
						variable = wfSession.getWfVariable(name);
					}
					
					// The first run creates the session variable from the template; later runs
					// update the existing one in place.
					if (variable == null) {
						
						variable = Variable.createVariable(tempVariable);
						
						if (isGlobal()) {
							topWfSession.getWorkflowVariableMap().put(name, variable);
						} else {
							wfSession.getWorkflowVariableMap().put(name, variable);
						}
					
					} else {
						variable.update(tempVariable, null, null);
					}
					
					String mapName = field.getMapName();
					String recordType = field.getRecordType();
					
					String dataString = null;
	
					Object dataObject = null;
					
					field.setDescr(varName + " " + tempVariable.toString());
					//Check if the outbound referred in Field Yaml contains in pool
					boolean fieldHasOutboundName = (field != null && wfSession.hasOutboundByName(field.getOutboundName()));
					
					//update the status container
					oblp.setStatusContainer(statusContainer);
					
					// First lookup by map name: only for fields not bound to a workflow item and
					// whose record type is not system data, in either raw or localized form.
					if (field.getWfItemId() == null && mapName != null &&
							!LocalizedText.getLocalizedString("SYSTEM_DATA").equals(recordType) && 
							!"SYSTEM_DATA".equals(recordType)) {
						dataObject = wfSession.getSessionVarByEndsWith("", mapName, true);
						
					}
					
					//Get All the status message as a Joined String, this can be used to print all the status message
					//Can not use as part of joined string , since the the Object is not instance of String
					if (dataObject == null && "STATUS_MESSAGES".equals(field.getRecordType()) && "MESSAGE_STRING".equals(field.getMapName())){
						// The status messages are passed as an object because, as the existing
						// note says, they cannot be part of a joined string.
						dataObject = wfSession.getAllStatusMessages();
					}
					
					if (dataObject == null && field.getWfItemId() != null && mapName != null &&
							!LocalizedText.getLocalizedString("SYSTEM_DATA").equals(recordType) && 
							!"SYSTEM_DATA".equals(recordType)) {
						
						// For fields bound to a workflow item, that item's variable is asked for
						// next.
						dataObject = wfSession.getWfItemVar(field.getWfItemId(), mapName, field);
					}
					
					// Session-data fields of a variable whose WFITEM entry is Trading Partner
					// Lookup (compared case-insensitively) are read from the last trading partner
					// info, or stay null if there is none.
					if (dataObject == null && field.getWfItemId() != null && mapName != null &&
							(LocalizedText.getLocalizedString("SESSION_DATA").equals(recordType) || "SESSION_DATA".equals(recordType)) &&
							variable != null && 
							variable.getFieldMap() != null && 
							"Trading Partner Lookup".equalsIgnoreCase(String.valueOf(variable.getFieldMap().get("WFITEM")))) {
						
						dataObject = (wfSession.getLastTradingPartnerInfo() != null) ? wfSession.getLastTradingPartnerInfo().getValueByKey(mapName) : null;
					}
	
					if (dataObject == null) {
						
						// The relation lookup is tried whenever every earlier step left the object
						// null.
						dataObject = oblp.getDataObjectFromRelation(recordType, mapName, new Relation(), field, false);						
					}
					
					// The last fallback reads a session variable by item id and map name, and only
					// when the field's outbound name is not held by the session.
					if (dataObject == null && field.getWfItemId() != null && mapName != null && !fieldHasOutboundName) {
						
						dataObject = wfSession.getSessionVarByEndsWith(field.getWfItemId(), mapName);
					}
					
					field.setPadNumericData(false);
					
					// Data quoting is kept only for CONCATENATE and SET actions; every other
					// action turns it off.
					if (!"CONCATENATE".equals(variable.getAction()) && !"SET".equals(variable.getAction())) {
						field.setQuoteData(false);
					}
					
					field.setOutboundRecordName(tempVariable.getRecordName());
					
					// Truncation reporting is switched off only for this format call and restored
					// afterwards, so the field keeps its configured setting.
					boolean reportTruncationError = field.reportTruncationError();
					
					field.setReportTruncationError(false);
					
					dataString = formatter.getData(dataObject, field);
					
					// Formatter errors mark the item as failed and are copied into the status
					// container, but processing of this variable still goes on.
					if (formatter != null && formatter.getErrors() != null && !formatter.getErrors().isEmpty()) {
						
						setStatus(IWorkflowStatus.STATUS_ERROR);
						
						if (statusContainer != null) {
							statusContainer.addProcessingErrors(formatter.getErrors());
						}
						
					}
					
					field.setReportTruncationError(reportTruncationError);
					
					try {
						//We need to set the variable return value type to alphanumeric when the pattern is set like %9(3) etc.
						//so that when we are getting the record length through this variable it can honor this case.
						if (field.getPattern() != null && field.getPattern().length() > 0) {
							variable.setReturnValueType("ALPHA");
						}
						
						// The workflow-variable flag is set only around the process call.
						variable.setIsWFVar(true);
						variable.process(dataString, dataObject, statusContainer, field);
						variable.setIsWFVar(false);
						
						// VALUE is overwritten by each variable, so after the loop it holds the
						// value of the last variable processed.
						statusContainer.getWfItemVariables().put("VALUE", variable.getValue());
						
						String name = variable.getName();
						
						// An unnamed variable is published under the item's name.
						if (name == null && getName() != null) {
							name = getName();
						}
						
						statusContainer.getWfItemVariables().put(name, variable.getValue());
						
						statusContainer.addStatusMessage(LocalizedText.encodeKey("VARIABLE_ACTION_") + " [" + variable.getAction() + "] " + LocalizedText.encodeKey("_VALUE_") + " [" + variable.getValue() + "]");
						
						// A global variable is written to both the top and the current session, so
						// lookups in either one see the new value.
						if (isGlobal()) {
							topWfSession.putGlobalSessVar(name, variable.getValue());
							wfSession.putGlobalSessVar(name, variable.getValue());
						}
						
					} catch (Throwable e) {
						// A failure is logged and recorded as a translation error, and the loop
						// moves on to the next variable.
						Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(), e.toString());
						//report the failure to the status container
						if (statusContainer != null) {
							statusContainer.addTranslationError(LocalizedText.encodeKey("PROCESS_VAR_EXCEPTION_NAME_") + formatter.formatRecordInfo(field)+ LocalizedText.encodeKey("_ERROR_") + TextUtil.toString(e.getMessage()));
						
						}
					}
					
				}// end while
				
			}
			
			setComplete(true);
			
			// Any error already in the container, including ones from before this run, marks the
			// item as failed.
			if (statusContainer != null && statusContainer.hasErrors()) {
				setStatus(IWorkflowStatus.STATUS_ERROR);
			}

		}
		
		return wfSession;
	}

	@Override
	public String getNameAndType() {
		
		return LocalizedText.getLocalizedString("TIT_VARIABLE") + ": " + getName();
	}

	@Override
	public String getStatus() {
		// A disabled item always reports disabled, whatever status it last stored.
		if (!isEnabled) return STATUS_DISABLED;
		return status;
	}
	
	@Override
	public boolean performedAction() {
		return variableCalled;
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
	}

	@Override
	public String toString() {
		return "Variable";
	}
	
	@Override
	public HashMap getTemplateAttribs() {
		
		// Boolean settings are written as the strings TRUE or FALSE.
		HashMap attribMap = new HashMap();
		
		attribMap.put("NAME", getName());
		attribMap.put("CONCURRENT", isConcurrent() ? "TRUE" : "FALSE");
		attribMap.put("ACTION", getAction());
		attribMap.put("ENABLED", isEnabled() ? "TRUE" : "FALSE");
		attribMap.put("ID", getId());
		attribMap.put("VLOC", getVisualLocation());
		attribMap.put("VLINK", getVisualLink());
		attribMap.put("LOG_WFITEM_DETAILS", isLogWfItemDetails() ? "TRUE" : "FALSE");
		
		return attribMap;
	}
	
	@Override
	public ArrayList getSessionVarNames(String idIn) {
		
		ArrayList retList = new ArrayList();
		
		// VALUE, in localized form, is the only session variable name, whatever id is passed in.
		retList.add(LocalizedText.getLocalizedString("VALUE"));
		
		return retList;
	}


	/**
	 * @return the variableList
	 */
	public VariableList getVariableList() {
		return variableList;
	}


	/**
	 * @param variableList the variableList to set
	 */
	public void setVariableList(VariableList variableList) {
		this.variableList = variableList;
	}
	
	@Override
	public Object clone() {
		
		// The variable list reference copied by super.clone is replaced with a clone of the list.
		VariableItem varItem = (VariableItem)super.clone();
		
		varItem.setVariableList((VariableList)getVariableList().clone());
				
		return varItem;
	}
    
	@Override
	public String getImagePath16() {
		return ImageUtil.imgVariable16;
	}

	@Override
	public String getImagePath24x16() {
		return ImageUtil.imgVariable24x16;
	}

	@Override
	public String getWithDescrImagePath16() {
		return ImageUtil.imgVariableWithDescr16;
	}

	@Override
	public String getImagePath32() {
		return ImageUtil.imgVariable32;
	}

	@Override
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
		
		if (sc == null) return;
		
		// Seeds VALUE with an empty string so it exists before the item has run.
		sc.getWfItemVariables().put("VALUE", "");
	}
	
	public String getCoreSessionVarName(String varName) {
		String coreVal = varName;
		
		// Only the localized form of VALUE is mapped back to its core key; every other name is
		// returned unchanged.
		if (varName.equals(LocalizedText.getLocalizedString("VALUE"))) {
			coreVal = "VALUE";
		}
		
		return coreVal;
	}
	
	public String getLocalizedSessionVarName(String varName) {
		String locVal = varName;
		
		// The reverse of getCoreSessionVarName: only VALUE is localized.
		if (varName.equals("VALUE")) {
			locVal = LocalizedText.getLocalizedString("VALUE");
		}
		
		return locVal;
	}

	/**
	 * Checks whether any variable calls the given workflow group, or the given
	 * workflow when wfName is set.
	 */
	@Override
	public boolean isDependent(String wfGroup, String wfName) {
		boolean isDependent = false;
		try {
		
			if(variableList != null && !variableList.isEmpty()) {
				Iterator varItr = variableList.iterator();
				while(varItr.hasNext()) {
		
					Variable tempVariable = (Variable)varItr.next();
			
					if(tempVariable != null && tempVariable.getFieldMap() != null) {
						HashMap fieldMap = tempVariable.getFieldMap();
						String calledWorkflowGroup = (String)fieldMap.get("CALL_WORKFLOW_GROUP");
						String calledWorkflow = (String)fieldMap.get("CALL_WORKFLOW");
						
						// Without a workflow name a case-insensitive group match is enough; with
						// one, both group and name must match. One matching variable is enough to
						// return true.
						if(wfName == null){
							if(calledWorkflowGroup != null && calledWorkflowGroup.equalsIgnoreCase(wfGroup)) {
								isDependent = true;
							}	
						} else {
							if(calledWorkflowGroup != null && calledWorkflowGroup.equalsIgnoreCase(wfGroup) && calledWorkflow != null && calledWorkflow.equalsIgnoreCase(wfName)) {
								isDependent = true;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			// On an exception the result found so far is returned.
			e.printStackTrace();
		}	
		return isDependent;
	}
	
	/**
	 * Points every variable's called workflow group and workflow to the new
	 * values that are not null.
	 */
	@Override
	public boolean updateDependent(String origWorkflowWFGroup, String origWorkflowName, String newWorkflowWFGroup, String newWorkflowName) {
		boolean success = true;
		try {
			if(variableList != null && !variableList.isEmpty()) {
				Iterator varItr = variableList.iterator();
			
				while(varItr.hasNext()) {
					Variable tempVariable = (Variable)varItr.next();
					
					if(tempVariable != null && tempVariable.getFieldMap() != null) {
						HashMap fieldMap = tempVariable.getFieldMap();
						
						// The new group is written both to the field map and to the variable's
						// Field, so the two stay in step; null arguments leave the old values.
						if(newWorkflowWFGroup != null) {
							fieldMap.put("CALL_WORKFLOW_GROUP", newWorkflowWFGroup);
							Field fld = tempVariable.getField();
							fld.saveCalledWorkFlowGroup(newWorkflowWFGroup);
						}
						
						if(newWorkflowName != null) {
							fieldMap.put("CALL_WORKFLOW", newWorkflowName);
							Field fld = tempVariable.getField();
							fld.saveCalledWorkFlow(newWorkflowName);
						}
					}
				}
			}
		} catch(Exception e) {
			// False is returned only when an exception occurs; variables already changed keep
			// their new values.
			success = false;
			e.printStackTrace();
		}
		return success;
	}

}
