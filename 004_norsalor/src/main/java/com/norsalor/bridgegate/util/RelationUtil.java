/*
 * Helpers that move data between Relation trees and text or JSON forms. Some build child relations
 * from strings, turn separator-delimited parent strings into type lists, offer two map accessors
 * as functions, or add empty ancestor relations up to the root. updateJSONTemplateWithRelation
 * fills a JSON template from a relation through mutual recursion: updateJSON walks RECORD arrays
 * and builds each record's parent path, fillInRecordDetails writes field DATA and descends into
 * nested RECORD arrays, and fillInFieldGroupDetails handles FIELD_GROUP entries. A record whose
 * relation holds more than one child is split into numbered copies, one per child.
 */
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
	/**
	 * Fields are the text between successive `","` delimiters after the first one; the last field
	 * runs to the character before the end of the string.
	 */
	public ArrayList parseRecord(String rec, int numFields) {
		ArrayList fields = new ArrayList(numFields);
		// skip begin "
		int ndx = rec.indexOf("\",\"");
		String fld;
		int lastNdx = 0;
		boolean endFound = false;
		while (endFound == false) {
			// we catch the end delimiter in inner start
			lastNdx = ndx + 3;
			ndx = rec.indexOf("\",\"", lastNdx);
			if (ndx == -1) {
				// skip terminal "
				ndx = rec.length() - 1;
				endFound = true;
			}
			fld = rec.substring(lastNdx, ndx);
			fields.add(fld);
		}// while
		return fields;
	}// parseRecord

	/**
	 * fill in elements of the list into the relation as sub relations
	 *
	 * @param list
	 * @param recType
	 * @param mapName
	 * @param rel
	 */
	public static void fillRelation(Iterable<String> list, String recType, String mapName, Relation rel) {
		// Collects the new children first, so nothing is stored under recType when every item is
		// skipped.
		ArrayList<Object> retList = new ArrayList<Object>(1);
		for (String item : list) {
			Relation eRel = new Relation();
			eRel.setType(recType);
			eRel.setParentRelation(rel);
			String es = LocalizedText.expandCoreSubString(item, Locale.getDefault(), false);
			// Items whose expanded text is exactly this message get no child relation.
			if (!es.equals("There are no status messages to report.")) {
				eRel.put(mapName, es);
				retList.add(eRel);
			}
		}

		if (retList.size() > 0) {
			// New children are appended to any list already stored under recType rather than
			// replacing it.
			ArrayList existingList = (ArrayList) rel.getRelationMap().get(recType);
			if (existingList != null) {
				existingList.addAll(retList);
				rel.put(recType, existingList);
			} else {
				rel.put(recType, retList);
			}
		}
	}

	/**
	 * take the source parent string(x\x\x\n) and format this into the Relation
	 * path
	 *
	 * @param parentString
	 * @param fldRecType
	 * @return
	 */
	public static ArrayList getParentList(String parentString, String fldRecType) {
		// add the parent to the list
		ArrayList recTypeList = new ArrayList(1);

		if (parentString != null) {
			String recTypeVal = null;
			HashMap recordMap = new HashMap();
			// Unit separator between fields and record separator between records, with MAPNAME as
			// the only field of each record.
			recordMap.put("FIELD_SEPARATOR", "\u001f");
			recordMap.put("RECORD_SEPARATOR", "\u001e");
			ArrayList recordList = new ArrayList();
			recordList.add("MAPNAME");

			recordMap.put("RECORD_LIST", recordList);
			ArrayList records = DataFormatUtil.parseRecord(parentString, recordMap);
			HashMap hm = null;
			Iterator rli = records.iterator();
			while (rli.hasNext()) {
				hm = (HashMap) rli.next();
				recTypeVal = (String) hm.get("MAPNAME");
				if (recTypeVal != null) {
					recTypeList.add(recTypeVal);
				}
			}
			// fldRecType is appended only when parentString is not null; a null parentString or no
			// names at all yields the single entry "NONE".
			if (fldRecType != null) {
				recTypeList.add(fldRecType);
			}
		}

		if (recTypeList.size() == 0) {
			recTypeList.add("NONE");
		}
		return recTypeList;
	}

	/**
	 * Split a lineage string (the parents of the given type) into a list of
	 * types (going down the tree). Note: The lineage string is a 1E separated
	 * list of the built in parent Relations Record strings.
	 *
	 * @param parentType
	 * @param type
	 * @return
	 */
	public static List<String> getLineage(String parentType, String type) {
		List<String> lineage = new ArrayList<String>();
		if (parentType != null) {
			StringTokenizer st = new StringTokenizer(parentType, "\u001e");
			while (st.hasMoreTokens()) {
				lineage.add(st.nextToken());
			}
		}

		// A null or empty type is not appended, so a null parentType and empty type give an empty
		// list.
		if (type != null && !type.isEmpty())
			lineage.add(type);

		return lineage;
	}

	/**
	 * Reads the raw entry straight from the relation map.
	 */
	public static Function2<Relation, String, Object> getEager = new Function2<Relation, String, Object>() {
		@Override
		public Object apply(Relation arg1, String arg2) {
			Object source = arg1.getRelationMap().get(arg2);
			return source;
		}
	};
	/**
	 * Reads through getData instead of the raw relation map.
	 */
	public static Function2<Relation, String, Object> getPatient = new Function2<Relation, String, Object>() {
		@Override
		public Object apply(Relation arg1, String arg2) {
			Object source = arg1.getData(arg2);
			return source;
		}
	};

	/**
	 * Climbs one parent record per call: each step wraps the current relation in a new relation
	 * typed by the parent record and links both ways. It returns the topmost relation, or the
	 * input when it has no parsed record or no parent record.
	 */
	public static Relation addEmptyRelationsToRoot(Relation input) {
		for (com.norsalor.bridgegate.Record current : Option.of(input.getParsedRelationRecord())) {
			for (com.norsalor.bridgegate.Record parent : Option.of(current.getParentRecord())) {
				Relation rel = new Relation();
				rel.setType(parent.getRecordType());
				rel.addRelation(input);
				rel.setParsedRelationRecord(parent);
				input.setParentRelation(rel);
				// The return inside the loops means only the first element is ever used.
				return addEmptyRelationsToRoot(rel);
			}
		}
		return input;
	}

	public static void updateJSONTemplateWithRelation(Relation relation, JSONObject intemplate, int relationCnt) {
		try {
			if (intemplate != null && relation != null) {
				boolean isXML = false;
				// isXML later lets numbered copies carry the child relation's own data.
				if ("XML".equalsIgnoreCase((String)intemplate.getJSONObject("TEMPLATE").getJSONObject("TEMPLATE_HEADER").get("FILETYPE"))) 
					isXML = true;
				// The record number is stored as a string.
				intemplate.getJSONObject("TEMPLATE").getJSONObject("TEMPLATE_HEADER").put("RECORD_NUMBER",""+relationCnt);
				JSONArray jsonRecordList = (JSONArray) intemplate.getJSONObject("TEMPLATE").getJSONObject("BODY").get("RECORD");
				// Body records are filled first; header and trailer records are filled only when
				// their RECORD arrays exist, all with a null parent path.
				updateJSON(jsonRecordList, relation, null, isXML);
					//headers and trailers
				if (intemplate.getJSONObject("TEMPLATE").has("HEADER") && intemplate.getJSONObject("TEMPLATE").getJSONObject("HEADER").has("RECORD")) {
					jsonRecordList = (JSONArray) intemplate.getJSONObject("TEMPLATE").getJSONObject("HEADER").get("RECORD");
					updateJSON(jsonRecordList, relation, null, isXML);
				}
				if (intemplate.getJSONObject("TEMPLATE").has("TRAILER") && intemplate.getJSONObject("TEMPLATE").getJSONObject("TRAILER").has("RECORD")) {
					jsonRecordList = (JSONArray) intemplate.getJSONObject("TEMPLATE").getJSONObject("TRAILER").get("RECORD");
					updateJSON(jsonRecordList, relation, null, isXML);
				}
			}
		}catch(Exception e) {
			// Errors are only logged, so the template may be left partly updated.
			Log.error(RelationUtil.class, "Error updating JSON From Relation",e );
		}
	}
		
	public static void updateJSON(JSONArray jsonRecordList, Relation relation, String fullParentString,boolean isXML) throws Exception {
		for (int i=0;i<jsonRecordList.length();i++){
			JSONObject record = (JSONObject) jsonRecordList.get(i);
			// The first record without RECORD_DETAILS ends the walk of the whole array, not just
			// that record.
			if (!record.has("RECORD_DETAILS")) return;
			JSONArray recDetails = (JSONArray) record.get("RECORD_DETAILS");
			JSONObject subrecord=null;
			if (record.has("RECORD")) {
				subrecord=new JSONObject(((JSONObject) ((JSONArray)record.get("RECORD")).get(0)).toMap());
			}
			String parent = (String)record.get("PARENT");
			String newFullParentString=null;
			if (fullParentString!=null && (!fullParentString.equals("NONE") || !parent.startsWith("NONE"))){
				newFullParentString=fullParentString+"\u001e"+parent;
			}else {
				newFullParentString=parent;
			}
			String rectype = (String)record.get("TYPE");
			String icon = (String)record.get("ICON_DISPLAY");
			ArrayList theChildList=relation.getList(rectype,newFullParentString);
			// Only lists with two or more children are split; a null or single-entry list fills
			// this record from the current relation.
			if(theChildList!=null && theChildList.size()>1) 
			{
				// one numbered record per child relation
				JSONArray newRecord = new JSONArray();
				JSONObject detSub=new JSONObject();
				JSONArray detSubArr = new JSONArray();;
				detSubArr.put(detSub);
				record.put("ICON_DISPLAY",icon);
				record.put("PARENT",parent);
				record.put("TYPE",rectype);
				record.put("RECORD",newRecord);
				record.remove("RECORD_DETAILS");
				for (int l=0;l<theChildList.size();l++) {
					if (l==0) {
						jsonRecordList.remove(i);
					}
					// Each copy gets its own copy of the details and sub-record template, so
					// filling one child's data does not touch another's.
					JSONArray newRecDetail= new JSONArray(recDetails.toString());
					JSONObject recS = new JSONObject();
					recS.put("ICON_DISPLAY",icon);
					recS.put("PARENT",parent);
					// With three children of type ITEM the copies are titled "ITEM (1 of 3)"
					// through "ITEM (3 of 3)".
					recS.put("TYPE",rectype+" ("+(l+1)+" of "+theChildList.size()+")");
					recS.put("RECORD_DETAILS",newRecDetail);
					if (subrecord!=null) recS.put("RECORD", new JSONArray().put(new JSONObject(subrecord.toMap())));
					if (isXML && theChildList.get(l) instanceof Relation) {
						try {
							Relation r = (Relation) theChildList.get(l);
							recS.put("DATA",r.getData(rectype.toUpperCase()));
						}catch(Exception e) {
						};
					}
					Relation childRelation = (Relation) theChildList.get(l);
					fillInRecordDetails(newRecDetail,recS,parent,newFullParentString,rectype,childRelation,isXML);
					// Each copy is written at position i, which then moves forward by one for the
					// next copy.
					jsonRecordList.put(i, recS);
					if(theChildList.size()>1) i=i+1;
				}
			} else {
					// Fills the record in place from the current relation.
					fillInRecordDetails(recDetails,record,parent,newFullParentString,rectype,relation,isXML);
 
			}
		}
	}
	
	private static void fillInFieldGroupDetails(JSONObject fieldGroup,JSONObject record, String parent,String fullParentString,String rectype,Relation relation,boolean isXML) throws Exception {
		try {
			if (!fieldGroup.has("FIELD_GROUP")) return;
			JSONObject fldGrp=(JSONObject)fieldGroup.get("FIELD_GROUP");
			// The group's own TYPE replaces rectype for lookups here and in nested groups.
			String type=fldGrp.getString("TYPE");;
			if (!fldGrp.has("RECORD_DETAILS")) return;
			JSONArray recDetails = (JSONArray) fldGrp.get("RECORD_DETAILS");
			
			for(int r=0;r<recDetails.length();r++){
				JSONObject fieldsMap = (JSONObject) recDetails.getJSONObject(r);
				if (fieldsMap.has("FIELD_GROUP")) {
					fillInFieldGroupDetails(fieldsMap,record,parent,fullParentString,type,relation,isXML);
				} else 
				if (fieldsMap.has("FIELD")) {
					JSONObject fieldMap = fieldsMap.getJSONObject("FIELD");
					String mapname = (String) fieldMap.get("MAPNAME");
					if (mapname != null){
						Object obj = relation.getDataObjectPatient(type, mapname,isXML,false,parent);
						fieldMap.put("DATA","");
						// If the group's first field finds no data, the whole group is left with
						// the fields it has already cleared.
						if (r==0 && obj==null) return;
						if (obj!=null) {
							if (obj instanceof String){
								fieldMap.put("DATA",obj.toString());
							} else if(obj instanceof BGDate && fieldMap.has("PATTERN")){
								BGDate bgdate = (BGDate)obj;
								String pattern = (String) fieldMap.get("PATTERN");
								try {
									// A BGDate with a PATTERN is formatted in its own time zone;
									// if formatting fails, toString is used.
									fieldMap.put("DATA", DateUtil.format((Date)obj,pattern,bgdate.getTimeZone()));
								} catch (Exception e){
									fieldMap.put("DATA",obj.toString());
								}
							} else {
								fieldMap.put("DATA",obj.toString());
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Errors are logged at debug level and swallowed, so one bad group does not stop the
			// rest of the record.
			Log.debug(RelationUtil.class, "Error filling in Field Group Details", e );
		}
	}
	
	private static void fillInRecordDetails(JSONArray recDetails,JSONObject record, String parent,String fullParentString,String rectype,Relation relation,boolean isXML) throws Exception {
		for(int r=0;r<recDetails.length();r++){
			JSONObject fieldsMap = (JSONObject) recDetails.getJSONObject(r);
			if (fieldsMap.has("FIELD_GROUP")) {
				fillInFieldGroupDetails(fieldsMap,record,parent,fullParentString,rectype,relation,isXML);
			} else 
			if (fieldsMap.has("FIELD")) {
				JSONObject fieldMap = fieldsMap.getJSONObject("FIELD");
				String mapname = (String) fieldMap.get("MAPNAME");
				if (mapname != null){
					Object obj = relation.getDataObjectPatient(rectype, mapname,isXML,false,parent);
					// DATA is cleared first, so a field with no value ends up empty rather than
					// keeping template text.
					fieldMap.put("DATA","");
					if (obj!=null) {
						if (obj instanceof String){
							fieldMap.put("DATA",obj.toString());
						} else if(obj instanceof BGDate && fieldMap.has("PATTERN")){
							BGDate bgdate = (BGDate)obj;
							String pattern = (String) fieldMap.get("PATTERN");
							try {
								fieldMap.put("DATA", DateUtil.format((Date)obj,pattern,bgdate.getTimeZone()));
							} catch (Exception e){
								fieldMap.put("DATA",obj.toString());
							}
						} else {
							fieldMap.put("DATA",obj.toString());
						}
					}
				}
			}
		}
		// Nested records are filled after this record's fields, using this record's full path as
		// their parent prefix.
		if (record.has("RECORD")) {
			updateJSON((JSONArray) record.get("RECORD"),relation,fullParentString,isXML);
		}
	}
}
