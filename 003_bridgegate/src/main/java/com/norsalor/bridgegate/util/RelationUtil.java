package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BGDate;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.DataFormatUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationUtil {
	
    public ArrayList parseRecord(String rec, int numFields)
    {
        // Parse out each individual field in the record
        ArrayList fields = new ArrayList(numFields);
        // Fields are split on the three-character "," separator, so the text is expected to have
        // every field wrapped in double quotes.
        int ndx = rec.indexOf("\",\"");
        int lastNdx = 0;
        boolean endFound = false;
        while (!endFound) {
            lastNdx = ndx+3;
            ndx = rec.indexOf("\",\"", lastNdx);
            if (ndx == -1){ 
            	// Stopping at length-1 drops the closing quote of the last field.
            	ndx = rec.length()-1;
            	endFound = true;
            }
            String fld = rec.substring(lastNdx, ndx);
            fields.add(fld);
        }
        return (fields);
    }
    
    public static void fillRelation(Iterable<String> list, String recType, String mapName, Relation rel) {
		ArrayList<Object> retList = new ArrayList<Object>(1);
		for (String item : list) {
			Relation eRel = new Relation();
			eRel.setType(recType);
			eRel.setParentRelation(rel);
			String es = LocalizedText.expandCoreSubString(item, Locale.getDefault(), false);
			// The placeholder text is compared after expansion in the default locale, so it is
			// filtered only when that locale yields exactly this English text.
			if (!es.equals("There are no status messages to report.")) {
				eRel.put(mapName, es);
				retList.add(eRel);
			}
		}
		if (retList.size() > 0) {
			// Entries are appended to any list already stored under recType, so repeated calls
			// accumulate rather than replace.
			ArrayList existingList = (ArrayList) rel.getRelationMap().get(recType);
			if (existingList != null) {
				existingList.addAll(retList);
				rel.put(recType, existingList);
			}
			else {
				rel.put(recType, retList);
			}
		}
	}
    
    /**
     * Returns the MAPNAME of each parent record in order, followed by fldRecType. Yields ["NONE"]
     * when nothing is found, so callers always get at least one entry.
     */
    public static ArrayList getParentList(String parentString, String fldRecType) {
		ArrayList recTypeList = new ArrayList(1); // default capacity 1
		if (parentString != null) {
			HashMap recordMap = new HashMap();
			recordMap.put("FIELD_SEPARATOR", "\u001F");
			recordMap.put("RECORD_SEPARATOR", "\u001E");
			ArrayList recordList = new ArrayList();
			recordList.add("MAPNAME");
			recordMap.put("RECORD_LIST", recordList);
			ArrayList records = DataFormatUtil.parseRecord(parentString,
					recordMap);
			// walk through each of the less typed parents building a list
			String recTypeVal;
			HashMap hm;
			Iterator rli = records.iterator();
			while (rli.hasNext()) {
				hm = (HashMap) rli.next();
				recTypeVal = (String) hm.get("MAPNAME");
				if (recTypeVal != null)
					recTypeList.add(recTypeVal);
			}
			if (fldRecType != null)
				recTypeList.add(fldRecType);
		}
		if (recTypeList.size() == 0) {
			// fall back to a 'blank' record type
			recTypeList.add("NONE");
		}
		return recTypeList;
	}
    
    public static List<String> getLineage(String parentType, String type) {
    	
    	List<String> lineage  = new ArrayList<String>();
    	if (parentType != null ){
			// StringTokenizer skips empty tokens, so adjacent separators add no blank entries.
			StringTokenizer st = new StringTokenizer(parentType,"\u001E");
			while (st.hasMoreTokens()){
				lineage.add(st.nextToken());
			}
		}
		// An empty type is left out, so the lineage holds only the parent types.
		if (type != null && !type.isEmpty()){
			lineage.add(type);
		}
		
		return lineage;
	}

    /**
     * Reads the relation map directly. getPatient goes through getData instead.
     */
    public static Function2<Relation, String, Object> getEager = new Function2<Relation, String, Object>() {
		public Object apply(Relation arg1, String arg2) {
			return (Object) arg1.getRelationMap().get(arg2);
		}
	};
	
	public static Function2<Relation, String, Object> getPatient = new Function2<Relation, String, Object>() {
		public Object apply(Relation arg1, String arg2) {
			return (Object) arg1.getData(arg2);
		}
	};

	/**
	 * Walks up the parsed record's parents, wrapping each in a new empty Relation whose child is
	 * the current one. Returns the topmost relation, or the input itself when there is no parsed
	 * record or parent.
	 */
	public static Relation addEmptyRelationsToRoot(Relation input){
		for (com.norsalor.bridgegate.Record f : Option
				.of(input.getParsedRelationRecord())) {
			for (com.norsalor.bridgegate.Record parent : Option.of(f.getParentRecord())) {
				Relation rel = new Relation();
				rel.setType(parent.getRecordType());
				rel.addRelation(input);
				rel.setParsedRelationRecord(parent);
				input.setParentRelation(rel);
				// Returning inside the loop means only the first value of each Option is followed.
				return addEmptyRelationsToRoot(rel);
			}
		}
		return input;
	}
	
    public static void updateJSONTemplateWithRelation(Relation relation, JSONObject intemplate, int relationCnt ) {
    	
		// Any failure, including a missing TEMPLATE, TEMPLATE_HEADER or BODY key, is logged and
		// swallowed, leaving the template partly updated.
		try {
			if (intemplate != null && relation != null){
				// is XML?
				boolean isXML = false;
				// The cast assumes FILETYPE is stored as a string.
				if ("XML".equalsIgnoreCase((String)intemplate.getJSONObject("TEMPLATE").getJSONObject("TEMPLATE_HEADER").get("FILETYPE"))) {
					isXML = true;
				}
				
				// set the record number
				intemplate.getJSONObject("TEMPLATE").getJSONObject("TEMPLATE_HEADER").put("RECORD_NUMBER", relationCnt+"");
				
				// get the record section from the json
				JSONArray jsonRecordList = (JSONArray) intemplate.getJSONObject("TEMPLATE").getJSONObject("BODY").get("RECORD");
	
				// fill in the data for the detail section
				updateJSON(jsonRecordList, relation, isXML);				
				
				// now do the same for the HEADER
				if (intemplate.getJSONObject("TEMPLATE").has("HEADER") && intemplate.getJSONObject("TEMPLATE").getJSONObject("HEADER").has("RECORD")){
					jsonRecordList = (JSONArray) intemplate.getJSONObject("TEMPLATE").getJSONObject("HEADER").get("RECORD");
					
					// fill in the data for the header section
					updateJSON(jsonRecordList, relation, isXML);
				}
				
				// now do the same for the TRAILER
				if (intemplate.getJSONObject("TEMPLATE").has("TRAILER") && intemplate.getJSONObject("TEMPLATE").getJSONObject("TRAILER").has("RECORD")){
					jsonRecordList = (JSONArray) intemplate.getJSONObject("TEMPLATE").getJSONObject("TRAILER").get("RECORD");
					
					// fill in the data for the trailer section
					updateJSON(jsonRecordList, relation, isXML);
				}
			}
		} catch (Exception e) {
			Log.error(RelationUtil.class, "Error updating JSON From Relation", e);
		}
    }
    
    public static void updateJSON(JSONArray jsonRecordList, Relation relation, boolean isXML ) throws Exception {
    	for (int i = 0; i < jsonRecordList.length(); i++ ){
			// get the record details
			JSONObject record = (JSONObject) jsonRecordList.get(i);
			JSONArray recDetails = (JSONArray) record.get("RECORD_DETAILS");
			String rectype = (String) record.get("TYPE");
			String parent = (String) record.get("PARENT");
			String icon = (String) record.get("ICON_DISPLAY");
			
			// does this record section need to be split
			ArrayList theChildList = relation.getList(rectype, parent);
			// With two or more children, the record's RECORD_DETAILS is replaced by a RECORD array
			// holding one section per child. For example, three children give types "X (1 of 3)"
			// through "X (3 of 3)".
			if (theChildList != null && theChildList.size() > 1){
				// we need to split this out into multiple sections
				JSONArray newRecord = new JSONArray();
				JSONObject detSub = new JSONObject();
				JSONArray detSubArr = new JSONArray();
				detSubArr.put(detSub);
				record.put("ICON_DISPLAY", icon);
				record.put("PARENT", parent);
				record.put("TYPE", rectype);
				record.put("RECORD", newRecord);
				record.remove("RECORD_DETAILS");
				for (int l = 0; l < theChildList.size(); l++){
					// The details are copied through their JSON text so that each child section
					// fills its own fields instead of sharing one array.
					JSONArray newRecDetail = new JSONArray(recDetails.toString());
					// create a new section for each child
					JSONObject recS = new JSONObject();
					recS.put("ICON_DISPLAY", icon);
					recS.put("PARENT", parent);
					recS.put("TYPE", rectype + " (" + (l+1) + " of " + theChildList.size() + ")");
					recS.put("RECORD_DETAILS", newRecDetail);
					Relation childRelation = (Relation) theChildList.get(l);
					
					// fill in the record details for the current record
					fillInRecordDetails(newRecDetail, recS, parent, rectype, childRelation, isXML);
					
					// add the record back to the main array
					newRecord.put(l, recS);
				}	
			} else {
				// just a single element
				
				// fill in the record details for the current record
				fillInRecordDetails(recDetails, record, parent, rectype, relation, isXML);

			}	
		}
    }
    
    private static void fillInRecordDetails(JSONArray recDetails, JSONObject record, String parent, String rectype, Relation relation, boolean isXML) throws Exception{
		// fill in the actual data for the record
		for (int r = 0; r < recDetails.length(); r++ ){
			JSONObject fieldsMap = (JSONObject) recDetails.getJSONObject(r);

			if (fieldsMap.has("FIELD")){
				JSONObject fieldMap = (JSONObject) fieldsMap.getJSONObject("FIELD");
				String mapname = (String) fieldMap.get("MAPNAME");
				if (mapname != null){		
					Object obj = relation.getDataObjectPatient(rectype, mapname, isXML, false, parent);
					// DATA is reset first, so a field with no value never keeps text from an
					// earlier fill.
					fieldMap.put("DATA", "");
					if (obj != null){
						if (obj instanceof String) {
							// already formatted for correct output
						} else if (obj instanceof BGDate && fieldMap.has("PATTERN")){
							BGDate bgdate = (BGDate) obj;
							String pattern = (String) fieldMap.get("PATTERN");
							try {
								// The cast relies on BGDate being a Date. If the pattern fails,
								// the default toString text is written instead.
								obj = DateUtil.format((Date)obj, pattern, bgdate.getTimeZone());
							} catch (Exception e) {
								// there was an error formatting the date using the specified pattern, use the toString instead
								obj = obj.toString();
							}	
						} else {
							obj = obj.toString();
						}

						fieldMap.put("DATA", obj);
					}
				}
			}
		}
		
		// check for more sub records
		if (record.has("RECORD")){
			// Nested records are filled from the same relation, which recurses through updateJSON.
			updateJSON((JSONArray)record.get("RECORD"), relation, isXML);
		}
    }
}
