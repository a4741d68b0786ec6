package com.norsalor.bridgegate;
import com.norsalor.util.JSONUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class WorkFlowTemplateMaintenance extends JSONUtils implements java.io.Serializable
{
	/**
	 * Writes each condition in the list as a CONDITION element under parentElement, with its
	 * sub-conditions nested below it. The order follows the list order.
	 */
	private void saveConditions(org.w3c.dom.Document doc, org.w3c.dom.Element parentElement, ArrayList conditionList, Condition parentCondition) throws Exception
	{
		Iterator itr = conditionList.iterator();
		
		while ( itr.hasNext() )
		{
			Condition childCond = (Condition)itr.next();
			
			org.w3c.dom.Element childElement = doc.createElement("CONDITION");
			
			childElement.setAttribute( "NAME", childCond.getName() );
			childElement.setAttribute( "COMPARE", childCond.getCompare() );
			childElement.setAttribute( "RECORD_TYPE", childCond.getRecordType() );
			childElement.setAttribute( "RECORD_TYPE2", childCond.getRecordType2() );
			childElement.setAttribute( "MAPNAME", childCond.getMapName() );
			childElement.setAttribute( "MAPNAME2", childCond.getMapName2() );
			childElement.setAttribute( "MAP_REPETITION_INDEX", childCond.getMapRepetitionIndex() );
			if ( childCond.isMapping2Hex() )
				childElement.setAttribute( "MAP2_HEX", Boolean.toString(childCond.isMapping2Hex()).toUpperCase() );
			// A parent string of "NONE" means no parent and is left out. The inner null check is
			// always true once the outer check has passed.
			if ( childCond.getParentString() != null && !"NONE".equals(childCond.getParentString()) )
				childElement.setAttribute( "PARENT", childCond.getParentString() != null ? URLEncoder.encode(childCond.getParentString(),"UTF-8") : null );
			// OPERATOR on a child comes from the parent's child operator, so all siblings under
			// one parent carry the same OPERATOR. Top-level conditions are called with a null
			// parent and get none.
			if ( parentCondition != null && ( parentCondition.getChildOperator() != null ) )
				childElement.setAttribute( "OPERATOR", parentCondition.getChildOperator() );
			// CHILDOPERATOR is written only when there are children for it to join. The same rule
			// is applied in getConditionsJSON.
			if ( ( childCond.getChildOperator() != null ) && (childCond.getConditionList().size() > 0) )
				childElement.setAttribute( "CHILDOPERATOR", childCond.getChildOperator() );
			// VALUE, PARENT and BIT_MAP are URL-encoded as UTF-8, so a reader has to decode them.
			// For example, "a b" is stored as "a+b".
			childElement.setAttribute( "VALUE", childCond.getCompareValue() != null ? URLEncoder.encode(childCond.getCompareValue(),"UTF-8") : null );
			childElement.setAttribute( "WF_ITEM_1", childCond.getWfItemName1() );
			childElement.setAttribute( "WF_ITEM_2", childCond.getWfItemName2() );
			childElement.setAttribute( "OUTBOUND_1", childCond.getOutboundName1() );
			childElement.setAttribute( "OUTBOUND_2", childCond.getOutboundName2() );
			childElement.setAttribute( "WF_ITEM_ID_2", childCond.getWfItemId2() );
			childElement.setAttribute( "WF_ITEM_ID_1", childCond.getWfItemId1() );
			childElement.setAttribute( "WF_ITEM_DEPENDENCY_TIMEOUT", ""+childCond.getWfitemDependTimeout() );
			childElement.setAttribute( "INBOUND_PATTERN", childCond.getInboundDatePattern() );
			childElement.setAttribute( "INBOUND_PATTERN_2", childCond.getInboundDatePattern2() );
			childElement.setAttribute( "PATTERN", childCond.getPattern() );
			childElement.setAttribute( "CALL_WORKFLOW_ACCOUNT_ONE", childCond.getCalledWorkFlowAccountNameOne());
			childElement.setAttribute( "CALL_WORKFLOW_GROUP_ONE", childCond.getCalledWorkFlowGroupOne());
			childElement.setAttribute( "CALL_WORKFLOW_NAME_ONE", childCond.getCalledWorkFlowOne());
			childElement.setAttribute( "CALL_WORKFLOW_ACCOUNT_TWO", childCond.getCalledWorkFlowAccountNameTwo());
			childElement.setAttribute( "CALL_WORKFLOW_GROUP_TWO", childCond.getCalledWorkFlowGroupTwo());
			childElement.setAttribute( "CALL_WORKFLOW_NAME_TWO", childCond.getCalledWorkFlowTwo());
			childElement.setAttribute( "COMPARE_ACTION_TRIM", childCond.getCompareActionTrim()?"TRUE":"FALSE");
			childElement.setAttribute( "COMPARE_ACTION_IGNORECASE", childCond.getCompareActionIgnoreCase()?"TRUE":"FALSE");
			childElement.setAttribute( "COMPARE_ACTION_NOT", childCond.getCompareActionNot()?"TRUE":"FALSE");
			childElement.setAttribute( "BIT_MAP", childCond.getBitMap() != null ? URLEncoder.encode(childCond.getBitMap(),"UTF-8") : null );
			// BASIC_GROUP goes through createAttribute instead of setAttribute, unlike every other
			// attribute of this element.
			createAttribute( childElement, "BASIC_GROUP", (String)childCond.getAttributeMap().get("BASIC_GROUP") );
			
			parentElement.appendChild( childElement );
			
			// This recurses depth-first into the child's own list, so the nested CONDITION
			// elements end up inside their parent's element. A condition that appears in its own
			// subtree would recurse until the stack overflows.
			saveConditions( doc, childElement, childCond.getConditionList(), childCond);
		} //while ( itr.hasNext() )	
	} //private void saveConditions(org.w3c.dom.Document doc, org.w3c.dom.Element parentElement, ArrayList conditionList, Condition parentCondition) throws Exception
	

	/**
	 * Returns a fragment that starts with ", \"CONDITION\":[", so the caller has to splice it in
	 * after a field. Conditions are emitted recursively, mirroring saveConditions.
	 */
	private String getConditionsJSON(ArrayList conditionList, Condition parentCondition) throws Exception
	{
		StringBuilder json = new StringBuilder();
		
		json.append(", \"CONDITION\":[");
		boolean firstTime = true;
		
		Iterator itr = conditionList.iterator();
		while ( itr.hasNext() )
		{
			// The firstTime flag keeps a comma off the first object. An empty list gives ",
			// \"CONDITION\":[]".
			if ( !firstTime ) json.append(",");
			firstTime = false;
			json.append("{");
					
			Condition childCond = (Condition)itr.next();
			json.append(jsonName("NAME",childCond.getName(), true));
			json.append(jsonName("COMPARE",childCond.getCompare(), true));
			json.append(jsonName("RECORD_TYPE",childCond.getRecordType(), true));
			json.append(jsonName("RECORD_TYPE2",childCond.getRecordType2(), true));
			json.append(jsonName("MAPNAME",childCond.getMapName(), true));
			json.append(jsonName("MAPNAME2",childCond.getMapName2(), true));
			json.append(jsonName("MAP_REPETITION_INDEX",childCond.getMapRepetitionIndex(), true));
			if ( childCond.isMapping2Hex() )
				json.append(jsonName("MAP2_HEX",Boolean.toString(childCond.isMapping2Hex()).toUpperCase(), true));
			if ( childCond.getParentString() != null && !"NONE".equals(childCond.getParentString()) )
				json.append(jsonName("PARENT", childCond.getParentString() != null ? URLEncoder.encode(childCond.getParentString(),"UTF-8") : null, true));
			if ( parentCondition != null && ( parentCondition.getChildOperator() != null ) )
				json.append(jsonName("OPERATOR", parentCondition.getChildOperator(), true));
			if ( ( childCond.getChildOperator() != null ) && (childCond.getConditionList().size() > 0) )
				json.append(jsonName("CHILDOPERATOR", childCond.getChildOperator(), true));
			json.append(jsonName("VALUE",childCond.getCompareValue() != null ? URLEncoder.encode(childCond.getCompareValue(),"UTF-8") : null, true));
			json.append(jsonName("WF_ITEM_1",childCond.getWfItemName1(), true));
			json.append(jsonName("WF_ITEM_2",childCond.getWfItemName2(), true));
			json.append(jsonName("OUTBOUND_1",childCond.getOutboundName1(), true));
			json.append(jsonName("OUTBOUND_2",childCond.getOutboundName2(), true));
			json.append(jsonName("WF_ITEM_ID_2",childCond.getWfItemId2(), true));
			json.append(jsonName("WF_ITEM_ID_1",childCond.getWfItemId1(), true));
			json.append(jsonName("WF_ITEM_DEPENDENCY_TIMEOUT",""+childCond.getWfitemDependTimeout(), true));
			json.append(jsonName("INBOUND_PATTERN",childCond.getInboundDatePattern(), true));
			json.append(jsonName("INBOUND_PATTERN_2",childCond.getInboundDatePattern2(), true));
			json.append(jsonName("PATTERN",childCond.getPattern(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_ONE",childCond.getCalledWorkFlowAccountNameOne(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_ONE",childCond.getCalledWorkFlowGroupOne(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_ONE",childCond.getCalledWorkFlowOne(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_TWO",childCond.getCalledWorkFlowAccountNameTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_TWO",childCond.getCalledWorkFlowGroupTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_TWO",childCond.getCalledWorkFlowTwo(), true));
			json.append(jsonName("COMPARE_ACTION_TRIM",childCond.getCompareActionTrim()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_IGNORECASE",childCond.getCompareActionIgnoreCase()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_NOT",childCond.getCompareActionNot()?"TRUE":"FALSE", true));
			// BIT_MAP is written with the flag false, so BASIC_GROUP and a nested CONDITION array
			// can each add their own leading comma. Any field added after this point has to start
			// with a comma as well.
			json.append(jsonName("BIT_MAP",childCond.getBitMap() != null ? URLEncoder.encode(childCond.getBitMap(),"UTF-8") : null, false));
			if (childCond.getAttributeMap().get("BASIC_GROUP")!=null)
				json.append(",\"BASIC_GROUP\":\""+(String)childCond.getAttributeMap().get("BASIC_GROUP")+"\"");

			// Nested conditions are written only when the list is not empty, so a leaf condition
			// has no CONDITION key at all.
			if ( childCond.getConditionList().size() > 0 )
				json.append( getConditionsJSON(childCond.getConditionList(), childCond) );
			
			json.append("}");
		} //while ( itr.hasNext() )
		
		return json.toString() + "]";
	} //private String getConditionsJSON(ArrayList conditionList, Condition parentCondition)
	
	
	/**
	 * Returns a fragment that starts with ", \"CONDITIONAL_TEMPLATE\":[". Each template holds its
	 * fields and then an OUTBOUND_CONDITION array. The firstTime flag is never read, because
	 * addComma decides about the separator.
	 */
	public String getConditionalTemplatesJSON(ArrayList condTempList) throws Exception
	{
		StringBuilder json = new StringBuilder();
		
		json.append(", \"CONDITIONAL_TEMPLATE\":[");
		boolean firstTime = true;
		
		Iterator conItr = condTempList.iterator();
		
		while ( conItr.hasNext() ) {			
		
			addComma(json);
			json.append("{");
			
			ConditionalTemplate conTemp = (ConditionalTemplate)conItr.next();
			
			json.append(jsonName("NAME",conTemp.getName(), true));
			json.append(jsonName("COMPARE",conTemp.getCompare(), true));
			json.append(jsonName("LEVEL",conTemp.getLevel(), true));
			json.append(jsonName("VALUE",conTemp.getCompareValue() != null ? URLEncoder.encode(conTemp.getCompareValue(),"UTF-8") : null,true));
			json.append(jsonName("FIELDNUM",""+conTemp.getFieldNum(), true));
			if ( conTemp.getFieldOutlineLevel() != null )
				json.append(jsonName("FIELD_OUTLINE_LEVEL"	,""+conTemp.getFieldOutlineLevel(), true));
			// A single | evaluates both sides. BEGIN and END are written together once either of
			// them is positive; begin 0 with end 5 writes both.
			if ( conTemp.getBegin() > 0 | conTemp.getEnd() > 0 ) {
				json.append(jsonName("BEGIN", ""+conTemp.getBegin() , true));
				json.append(jsonName("END",""+conTemp.getEnd(), true));
			}
			json.append(jsonName("TEMPLATE",conTemp.getTemplateName(), true));
			json.append(jsonName("TEMPLATE_LOCATION",conTemp.getTemplateLocation(), true));
			json.append(jsonName("RECORD_NUMBER",""+conTemp.getRecordNumber(), true));						
			// The flags below are written only when true, so a missing key means false. Here they
			// come out in lower case as "true", while DEFAULT and the outbound flags use "TRUE" or
			// "FALSE".
			if ( conTemp.isValidateData() )
				json.append(jsonName("VALIDATE_DATA",""+conTemp.isValidateData(), true));
			if ( conTemp.isIgnoreInboundMappingError() )
				json.append(jsonName("IGNORE_INBOUND_DATA_MAPPING_ERROR",""+conTemp.isIgnoreInboundMappingError(), true));	
			if ( conTemp.isStopTranslatingOnError() )
				json.append(jsonName("STOP_ON_FAILED_INBOUND",""+conTemp.isStopTranslatingOnError(), true));	
			if ( conTemp.isElementValidateData() )
				json.append(jsonName("ELEMENT_VALIDATE_DATA",""+conTemp.isElementValidateData(), true));
			if ( conTemp.isSegmentValidateData() )
				json.append(jsonName("SEGMENT_VALIDATE_DATA",""+conTemp.isSegmentValidateData(), true));
			if ( conTemp.isTransactionSetValidateData() )
				json.append(jsonName("TRANSACTIONSET_VALIDATE_DATA",""+conTemp.isTransactionSetValidateData(), true));
			if ( conTemp.isFunctionalGroupValidateData() )
				json.append(jsonName("FUNCTIONAL_GROUP_VALIDATE_DATA",""+conTemp.isFunctionalGroupValidateData(), true));
						
			json.append(jsonName("DELIMITER",conTemp.getDelimiter() != null ? URLEncoder.encode(conTemp.getDelimiter(),"UTF-8") : null, true));
			json.append(jsonName("LINEDELIMITER",conTemp.getLineDelimiter() != null ? URLEncoder.encode(conTemp.getLineDelimiter(),"UTF-8") : null, true));
			json.append(jsonName("DEFAULT",conTemp.isDefault()?"TRUE":"FALSE", true));
			json.append(jsonName("DATA_TYPE",conTemp.getDataType(), true));
			json.append(jsonName("SUBSTRING",conTemp.getSubstring() != null ? URLEncoder.encode(conTemp.getSubstring(),"UTF-8") : null, true));
			json.append(jsonName("RECORD_TYPE",conTemp.getRecordType(), true));	
			json.append(jsonName("ELEMENT_NAME",conTemp.getElementName(), true));	
			json.append(jsonName("RECORD_TYPE2",conTemp.getRecordType2(), true));	
			json.append(jsonName("MAPNAME",conTemp.getMapName(), true));	
			json.append(jsonName("MAPNAME2",conTemp.getMapName2(), true));
			json.append(jsonName("MAP_REPETITION_INDEX",conTemp.getMapRepetitionIndex(), true));
			json.append(jsonName("OPERATOR",conTemp.getOperator(), true));
			json.append(jsonName("WF_ITEM_1",conTemp.getWfItemName1(), true));
			json.append(jsonName("WF_ITEM_2",conTemp.getWfItemName2(), true));
			json.append(jsonName("OUTBOUND_1",conTemp.getOutboundName1(), true));
			json.append(jsonName("OUTBOUND_2",conTemp.getOutboundName2(), true));	
			json.append(jsonName("WF_ITEM_ID_2",conTemp.getWfItemId2(), true));
			json.append(jsonName("WF_ITEM_ID_1",conTemp.getWfItemId1(), true));
			json.append(jsonName("WF_ITEM_DEPENDENCY_TIMEOUT",""+conTemp.getWfitemDependTimeout(), true));
			json.append(jsonName("INBOUND_PATTERN",conTemp.getInboundDatePattern(), true));
			json.append(jsonName("INBOUND_PATTERN_2",conTemp.getInboundDatePattern2(), true));
			json.append(jsonName("PATTERN",conTemp.getPattern(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_ONE",conTemp.getCalledWorkFlowAccountNameOne(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_TWO",conTemp.getCalledWorkFlowAccountNameTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_ONE",conTemp.getCalledWorkFlowGroupOne(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_TWO",conTemp.getCalledWorkFlowGroupTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_ONE",conTemp.getCalledWorkFlowOne(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_TWO",conTemp.getCalledWorkFlowTwo(), true));
			json.append(jsonName("COMPARE_ACTION_TRIM",conTemp.getCompareActionTrim()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_IGNORECASE",conTemp.getCompareActionIgnoreCase()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_NOT",conTemp.getCompareActionNot()?"TRUE":"FALSE", true));
			
			// Unlike the outbound and condition bit maps, this one is written without URL
			// encoding, and it is skipped when empty.
			if ( conTemp.getBitMap() != null && conTemp.getBitMap().length() > 0 )
				json.append(jsonName("BIT_MAP",conTemp.getBitMap(), true));
			
			json.append(" \"OUTBOUND_CONDITION\":[");
			
			boolean firstTimeC = true;
			
			Iterator ocItr = conTemp.getOutboundConditions().iterator();
			while ( ocItr.hasNext() )
			{
				if ( ! firstTimeC ) json.append(",");
				firstTimeC = false;
				json.append("{");
				
				OutboundCondition oc = (OutboundCondition)ocItr.next();
								
				json.append(jsonName("NAME",oc.getName(), true));
				json.append(jsonName("OUTBOUND_ID",oc.getOutboundId(), true));
				json.append(jsonName("OUTBOUND_NAME",oc.getOutboundName(), true));
				json.append(jsonName("TEMPLATE_LOCATION",oc.getTemplateLocation(), true));
				
				if ( oc.isValidateData() )
					json.append(jsonName("VALIDATE_DATA",oc.isValidateData()?"TRUE":"FALSE", true));					
				
				if ( oc.isElementValidateData() )
					json.append(jsonName("ELEMENT_VALIDATE_DATA",oc.isElementValidateData()?"TRUE":"FALSE", true));
				
				if ( oc.isSegmentValidateData() )
					json.append(jsonName("SEGMENT_VALIDATE_DATA",oc.isSegmentValidateData()?"TRUE":"FALSE", true));

				if ( oc.isTransactionSetValidateData() )
					json.append(jsonName("TRANSACTIONSET_VALIDATE_DATA",oc.isTransactionSetValidateData()?"TRUE":"FALSE", true));

				if ( oc.isFunctionalGroupValidateData() )
					json.append(jsonName("FUNCTIONAL_GROUP_VALIDATE_DATA",oc.isFunctionalGroupValidateData()?"TRUE":"FALSE", true));
				
				if ( oc.isStopTranslatingOnError() )
					json.append(jsonName("STOP_ON_FAILED_OUTBOUND",oc.isStopTranslatingOnError()?"TRUE":"FALSE", true));
				
				if ( oc.getBitMap() != null ) {
					// An extra comma is written before BIT_MAP on top of the separator left by the
					// previous field, so the spacing here depends on what jsonName puts after a
					// field when its flag is true.
					json.append(",");
					json.append(jsonName("BIT_MAP",URLEncoder.encode(oc.getBitMap(),"UTF-8"), true));
				}
				
				// templates are referred to by their .json name here
				if (oc.getTemplate() != null) {
					// This changes the OutboundCondition itself, not just the output. A name
					// ending in ".xml" stays renamed afterwards, so a later XML save of the same
					// object writes the ".json" name. replace() swaps every ".xml" in the name,
					// not only the suffix; for example "a.xml.xml" becomes "a.json.json".
					oc.setTemplate( oc.getTemplate().endsWith(".xml") ? oc.getTemplate().replace(".xml", ".json") : oc.getTemplate() );
				}
				
				// TEMPLATE is written with the flag false, so it is the last plain field of the
				// outbound condition. The CONDITION array that follows brings its own leading ",
				// ".
				json.append(jsonName("TEMPLATE", oc.getTemplate(), false));
				
				// With a null parent condition, the top-level conditions of an outbound condition
				// never get an OPERATOR field. The CONDITION array is always written here, even
				// when it is empty.
				json.append( getConditionsJSON(oc.getConditionList() , null) );
								
				json.append("}");
				
			} //while ( ocItr.hasNext() )
			
			json.append("]}");
		} //while ( conItr.hasNext() )
		
		json.append("]");
		
		return json.toString();
	} //public String getConditionalTemplatesJSON(ArrayList condTempList)
	
} //public class WorkFlowTemplateMaintenance extends JSONUtils implements java.io.Serializable
