/*
 * Expands a GraphQL request template by replacing each loop field's argument name with its
 * formatted value, escaping bare double quotes and wrapping the text as a JSON "query" string.
 * Field values come either from the field itself when its argument type is CONSTANT, or from the
 * outbound processor's current relation. The result is then stripped of line breaks.
 */
package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.util.log.Log;

public class GraphQLDataType extends DataType {

	private static final long serialVersionUID = 1L;

	/**
	 * processGraphQLField wraps the expanded text in this prefix and suffix, so "query{x}" becomes
	 * {"query": "query{x}"}.
	 */
	public static final String prefix = "{\"query\": \"";
	public static final String sufffix = "\"}";
	
	public String flush() {
		return "";
	}
	
	@Override
	public String processFields(Field field) {
		return "";
	}

	
	@Override
	public boolean appendDelimiter() {
		return false;
	}

	

	
	/*
	 * Replaces text before using as GraphQL variable
	 * 
	 * ,\n{\n\"query\": \"mutation addNote($content:String!,$itemName:String!){\n addSupportItemNote(\n where:{\n  id:{\n    item:{name:$itemName}\n  }\n }\n ,\n content:$content\n )\n {\n id\n  content\n item{name}\n}\n}\",\n\"variables\": {\n\"content\": \"%AdmissionNarrative[0].Note%\",\n\"itemName\": \"%HeaderGroup[0].RecipientID%\"\n},\n\"operationName\": \"addNote\"\n}\n
	 */
	public static String processGraphQLField(Field field,Loop loop,String constValue,OutboundLoopProcessor olp,DataFormatter lformatter){
		// retVal starts as constValue, so the input comes back unchanged, apart from newline
		// stripping, in these cases: the type isn't GraphQL, there is no '%', the loop has no
		// fields, or any step throws.
		String retVal = constValue;
		String tempConstVal = constValue;
		try {
		
			if(olp.getDataAggregator().getDataType().isGraphQL() && constValue.indexOf("%") > -1) {
				
				if(null != loop && null != loop.getFieldList() && loop.getFieldList().size() > 0) {
					String argName = null;
					String argVal = "";
					
					String formattedData = null;
					for(int i = 0; i < loop.getFieldList().size(); i++) { 
						Field inField = null;
						Object objFld = loop.getFieldList().get(i);
						
						if(objFld instanceof Field){
							inField = (Field)objFld;
							
								// argName is the literal text searched for in the template. Fields
								// are replaced in list order, so a later field also sees text
								// inserted by earlier replacements.
								argName = inField.getArgName();
								
								if("CONSTANT".equals(inField.getArgType())){
									argVal = inField.getValue();
								}else{
									Object argObject = olp.getDataObjectFromRelation(inField.getRecordType(), inField.getMapName(), olp.getRelation(), inField, false);
									if(null != argObject && !argObject.toString().isEmpty()) {
										argVal = argObject.toString();
									}
								}
							
							// A formatting failure is only logged here, and the loop goes on to
							// the replace below.
							try {
								formattedData = lformatter.getData(argVal, inField, olp.isMappingFromInboundXML());
							}catch(Exception ex) {
								Log.error(GraphQLDataType.class," processGraphQLField() error formatting GraphQL Variable data" + ex.getMessage());
							}
								
							
							tempConstVal = tempConstVal.replace(argName, formattedData); 
						}
						
					}
					   
					// Quotes are escaped only after every substitution, so quotes inside inserted
					// values are escaped too.
					tempConstVal = escapeUnescapedQuotes(tempConstVal); 
					retVal = GraphQLDataType.prefix + tempConstVal + GraphQLDataType.sufffix; 
					
				}
			}
		}catch(Exception ex) {
			Log.error(GraphQLDataType.class," processGraphQLField() error expanding GraphQL Variables" + ex.getMessage());
		}finally {
			// This runs on both success and failure and removes every \r\n, \n and \r, so the
			// result is always a single line.
			retVal = retVal.replaceAll("\\r?\\n|\\r", "");
		}
		
		return retVal;
	}
	
	/*
	 * Escapes every double quote that is not already preceded by a backslash
	 */
	public static String escapeUnescapedQuotes(String input) {
        // The lookbehind skips quotes already preceded by a backslash, so a"b\"c becomes a\"b\"c.
        return input.replaceAll("(?<!\\\\)\"", "\\\\\"");
    }
 


}
