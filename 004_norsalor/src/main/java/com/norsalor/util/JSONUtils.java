/*
 * Builds JSON text partly by hand and partly through Jackson, and turns arbitrary values into
 * display strings. Names and string values are escaped and quoted by quoteJSON, while lists are
 * serialized by an ObjectMapper. HashMapToJSON joins map entries into one object with sorted,
 * upper-cased keys. convertToString formats dates with the shared pattern and cuts over-long text
 * with a localized notice.
 */
package com.norsalor.util;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONUtils {

	/**
	 * Shared by every instance; convertToString uses it for both Date and Calendar values, down to
	 * milliseconds.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public String jsonName(String name, String value) {
		return jsonName(name, value, false);
	}
	
	/**
	 * With addComm a null value drops the whole pair, so no stray comma is left; without it null
	 * becomes empty, e.g. jsonName("a", null) gives "a":"".
	 */
	public String jsonName(String name, String value, boolean addComm) {
		if (addComm && value == null) return "";
		if (value == null) value = "";
		String json = quoteJSON(name) + ":" + quoteJSON(value);
		if (addComm) json += ",";
		return json;
	}

	public String stringArrayToJSON(String str[]) {
		String json = "";
		// Any serialization failure is swallowed and an empty string is returned.
		try {
			ObjectMapper mapper = new ObjectMapper();		
			json = mapper.writeValueAsString(Arrays.asList(str));
		} catch (Exception e) {
		}
		return json;
	}
	
	public String listToJSON(List lst) {
		String json = "";
		try {
			ObjectMapper mapper = new ObjectMapper();		
			json = mapper.writeValueAsString(lst);
		} catch (Exception e) {
		}
		return json;		
	}
	
	public String removeNewLines(String str) {
		if (str == null) return "";
		String returnStr=str.replace("\n", "");
		returnStr=returnStr.replace("\r","");
		returnStr=returnStr.replace("\t", "");
		return returnStr;
	}
	
	public String HashMapToJSON(Map hm, boolean outbrace) {
		if (hm==null) return "";

		// data is built up as proper JSON  
		ArrayList addedKeys=new ArrayList();

		StringBuffer json = new StringBuffer();
		// Keys must be Strings; upper-casing before sorting makes the output order ignore case.
		List<String> keyList = new ArrayList(hm.keySet());
		keyList.replaceAll(String::toUpperCase);
		Collections.sort(keyList);
		
		Iterator<String> itr = keyList.iterator();
		Object obj;
		String key;
		boolean firstTime=true;
		if(outbrace){
			json.append("{");
		}
		while (itr.hasNext()) {
			key=itr.next();
			final String ky = key;
			// Maps the upper-cased key back to a real map key; if several keys differ only by
			// case, the first one the key set yields wins.
			String originalKey = (String) hm.keySet().stream().filter(k -> ((String)k).equalsIgnoreCase(ky)).findFirst().orElse(null);
			obj=hm.get(originalKey); 
			
			// A later key equal ignoring case is skipped, so "Host" and "HOST" produce one entry.
			if(addedKeys.contains(key.toUpperCase())) continue;
			
			addedKeys.add(key.toUpperCase());
			String value="";
			// Values that are neither String nor List leave value empty and, like empty strings,
			// are not written.
			if (obj==null) continue;
			if (obj instanceof String) {
				value = (String) obj;
			} else if (obj instanceof List) {
				value = listToJSON((List)obj);
			}

			if(value!=null && value.length()!=0){
				if (!firstTime) {
					json.append(",");
				}
				firstTime = false;
				// Lists are inserted as raw JSON arrays, while strings are quoted.
				if (obj instanceof List) {
					// Only the two NTLM keys keep their original casing; every other key is
					// written upper-case.
					json.append(quoteJSON ("useNTLMv1".equalsIgnoreCase(key) || "NTLMV2".equalsIgnoreCase(key) ?originalKey: key.toUpperCase()) + ":" + value);
				}
				else {
					json.append(quoteJSON ("useNTLMv1".equalsIgnoreCase(key) || "NTLMV2".equalsIgnoreCase(key) ?originalKey: key.toUpperCase()) + ":" + quoteJSON (value));
				}
				Log.debug(JSONUtils.class,"json :   "+value);
			}
		}
		if(outbrace) json.append("}");
		Log.debug(JSONUtils.class,"return Json:    "+json);
		return json.toString();
	}
	
	public String convertToString(Object o){
		return convertToString(o, java.lang.Integer.MAX_VALUE);
	}
	
	public String convertToString(Object o, int maxsize){
		if(o==null) return "";
		
		// Return Strings and Numbers as they are. Convert just the dates
		if(o instanceof String){
			// Keeps maxsize-1 characters, e.g. maxsize 5 on "abcdefg" gives "abcd", two newlines,
			// then the notice with 5 filled in.
			if(((String)o).length() > maxsize){
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY_HOW_TO_MODIFY_SEND_DATA"));
				dt.setNextPlaceHolder( "" + maxsize );
				return ((String)o).substring(0,maxsize-1)+"\n\n"+dt.getText();
			} else {
				return (String)o;
			}
		}else if (o instanceof Integer){
			return String.valueOf(o);			
		}else if (o instanceof Double){
			return String.valueOf(o);			
		}else if (o instanceof Float){
			return String.valueOf(o);			
		}else if (o instanceof Date){
			return dateFormat.format((Date) o);			
		}else if (o instanceof Calendar ){
			return dateFormat.format(((Calendar) o).getTime());			
		}else{
			String str = o.toString();
			if(str.length() > maxsize){
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY_HOW_TO_MODIFY_SEND_DATA"));
				dt.setNextPlaceHolder( "" + maxsize );
				return str.substring(0,maxsize-1)+"\n\n"+dt.getText();
			} else {
				return str;
			}
		}
	}	
	
	public void addComma(StringBuilder sb) {
		// Trailing whitespace is ignored when checking, so no comma is added after an opening
		// bracket, an opening brace or an existing comma.
		String s = sb.toString().trim();
		if (s.length() == 0) return;
		if (s.endsWith(",") || s.endsWith("[") || s.endsWith("{")) return;
		sb.append(",");		
	}
	
	public static String quoteJSON (String quote) {
		// Null yields an empty string rather than a quoted value or the literal null.
		return quote==null ? "":"\""+new String(JsonStringEncoder.getInstance().quoteAsString(quote))+"\"";
	}
	
}
