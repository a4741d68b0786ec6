/*
 * Builds the option maps behind drop-down list boxes, where each key is the value a form submits
 * and each value is the text shown to the user. Fixed labels are looked up in the current request
 * locale through localeKeys. Most list methods fill a LinkedHashMap from constants or
 * caller-supplied objects and then pass it to sortMap. sortMap puts the selected key first and,
 * when asked, orders the rest by display text while keeping an ALL or SELECT entry right after it.
 * chkMarkMap instead marks the selected key of a key-ordered map with a /CHECKED suffix.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportTab;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Has no fields, so a method's output depends only on its arguments, the thread's current locale
 * and the localized text lookups.
 */
public class ListBoxInputUtil {
	

	/**
	 * Returns a new map from label key to its text in the locale LocaleContextHolder holds for the
	 * current thread, and redoes every lookup on each call. The list methods below call it once
	 * per fixed entry, so a box with three fixed labels builds the whole table three times. A key
	 * absent from this table comes back as null from get.
	 */
	public HashMap localeKeys() {
		HashMap localeKeys = new HashMap();
		localeKeys.put("DELETED", LocalizedText.getLocalizedString("DELETED",LocaleContextHolder.getLocale()));
		localeKeys.put("ACTIVE", LocalizedText.getLocalizedString("ACTIVE",LocaleContextHolder.getLocale())); 
		localeKeys.put("INACTIVE", LocalizedText.getLocalizedString("INACTIVE",LocaleContextHolder.getLocale())); 
		localeKeys.put("ALL", LocalizedText.getLocalizedString("ALL",LocaleContextHolder.getLocale()));
		localeKeys.put("ALL_SYSTEM_USERS", LocalizedText.getLocalizedString("ALL_SYSTEM_USERS",LocaleContextHolder.getLocale()));
		localeKeys.put("ALL_SYS_ACCOUNTS", LocalizedText.getLocalizedString("ALL_SYS_ACCOUNTS",LocaleContextHolder.getLocale()));
		localeKeys.put("LANG_ENG", LocalizedText.getLocalizedString("LANG_ENG",LocaleContextHolder.getLocale()));
		localeKeys.put("LANG_JAPANESE", LocalizedText.getLocalizedString("LANG_JAPANESE",LocaleContextHolder.getLocale()));
		localeKeys.put("LANG_CHINESE", LocalizedText.getLocalizedString("LANG_CHINESE",LocaleContextHolder.getLocale()));
		localeKeys.put("SCHEDULES", LocalizedText.getLocalizedString("SCHEDULES",LocaleContextHolder.getLocale()));
		localeKeys.put("WF_GROUPS", LocalizedText.getLocalizedString("WF_GROUPS",LocaleContextHolder.getLocale()));
		localeKeys.put("ALL_SCHEDS", LocalizedText.getLocalizedString("ALL_SCHEDS",LocaleContextHolder.getLocale()));
		localeKeys.put("ENABLED_SCHEDS", LocalizedText.getLocalizedString("ENABLED_SCHEDS",LocaleContextHolder.getLocale()));
		localeKeys.put("DISABLE_SCHEDS", LocalizedText.getLocalizedString("DISABLE_SCHEDS",LocaleContextHolder.getLocale()));
		localeKeys.put("ALL_WKFLO_GROUPS", LocalizedText.getLocalizedString("ALL_WKFLO_GROUPS",LocaleContextHolder.getLocale()));
		localeKeys.put("ENABLED", LocalizedText.getLocalizedString("ENABLED",LocaleContextHolder.getLocale()));
		localeKeys.put("DISABLED", LocalizedText.getLocalizedString("DISABLED",LocaleContextHolder.getLocale()));
		localeKeys.put("DATASRC_DEST", LocalizedText.getLocalizedString("DATASRC_DEST",LocaleContextHolder.getLocale()));
		localeKeys.put("SCHEDULED", LocalizedText.getLocalizedString("SCHEDULED",LocaleContextHolder.getLocale()));
		localeKeys.put("RUNNING", LocalizedText.getLocalizedString("RUNNING",LocaleContextHolder.getLocale()));
		localeKeys.put("ALL_WORKFLOWS", LocalizedText.getLocalizedString("ALL_WORKFLOWS",LocaleContextHolder.getLocale()));
		localeKeys.put("ADAPT_VW", LocalizedText.getLocalizedString("ADAPT_VW",LocaleContextHolder.getLocale()));
		localeKeys.put("WF_VW", LocalizedText.getLocalizedString("WF_VW",LocaleContextHolder.getLocale()));
		localeKeys.put("MNU_ACCS", LocalizedText.getLocalizedString("MNU_ACCS",LocaleContextHolder.getLocale()));
		localeKeys.put("WF_GROUPS", LocalizedText.getLocalizedString("WF_GROUPS",LocaleContextHolder.getLocale()));
		localeKeys.put("MSG_LIC_ALL_ACNTS", LocalizedText.getLocalizedString("MSG_LIC_ALL_ACNTS",LocaleContextHolder.getLocale())); 
		localeKeys.put("ALL_SERVERS", LocalizedText.getLocalizedString("ALL_SERVERS",LocaleContextHolder.getLocale())); 
		// ALL_WFS is filled from the generic ALL text rather than from a key of its own, so the
		// workflow status box shows the same word as the other ALL options.
		localeKeys.put("ALL_WFS",LocalizedText.getLocalizedString("ALL",LocaleContextHolder.getLocale()));
		localeKeys.put("ENABLED_WFS",LocalizedText.getLocalizedString("ENABLED_WFS",LocaleContextHolder.getLocale()));
		localeKeys.put("DISABLE_WFS",LocalizedText.getLocalizedString("DISABLE_WFS",LocaleContextHolder.getLocale()));
		localeKeys.put("SELECT",LocalizedText.getLocalizedString("SELECT",LocaleContextHolder.getLocale()));
		localeKeys.put("AND",LocalizedText.getLocalizedString("AND",LocaleContextHolder.getLocale()));
		localeKeys.put("OR",LocalizedText.getLocalizedString("OR",LocaleContextHolder.getLocale()));
		localeKeys.put("CONTAINS",LocalizedText.getLocalizedString("CONTAINS",LocaleContextHolder.getLocale()));
		localeKeys.put("LBL_EMPTY",LocalizedText.getLocalizedString("LBL_EMPTY",LocaleContextHolder.getLocale()));
		localeKeys.put("LBL_EQ",LocalizedText.getLocalizedString("LBL_EQ",LocaleContextHolder.getLocale()));
		localeKeys.put("LBL_GT",LocalizedText.getLocalizedString("LBL_GT",LocaleContextHolder.getLocale()));
		localeKeys.put("LBL_LT",LocalizedText.getLocalizedString("LBL_LT",LocaleContextHolder.getLocale()));
		return localeKeys;
	}
	
	/**
	 * Offers English for Locale.US and Japanese for Locale.JAPAN, and moves the given locale to
	 * the front when it is one of these two. A null or other locale leaves English first; for
	 * example, Locale.JAPAN yields Japanese then English.
	 */
	public LinkedHashMap<Locale,String> localeChoices(Locale sortby) {
		LinkedHashMap<Locale,String> map = new LinkedHashMap<Locale,String>();
		map.put(Locale.US, (String) localeKeys().get("LANG_ENG"));
		map.put(Locale.JAPAN, (String) localeKeys().get("LANG_JAPANESE"));

		LinkedHashMap<Locale,String> returnMap = new LinkedHashMap<Locale,String>();
    	// Locale equality covers both language and country, so Locale.ENGLISH, which has no
    	// country, does not match Locale.US and changes nothing.
    	if(sortby!=null && map.containsKey(sortby)){
    		returnMap.put(sortby, map.get(sortby));
    		map.remove(sortby);
    		
    	}
    	returnMap.putAll(map);
    	return returnMap;
	}
	
	/**
	 * Keys are the status codes that get submitted and the labels are localized. Without resorting
	 * they stay in ALL, DELETED, ACTIVE, INACTIVE order after the selected one is pulled to the
	 * top.
	 */
	public LinkedHashMap<String,String> listAccountStatusBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("ALL", (String) localeKeys().get("ALL"));
		map.put("DELETED", (String) localeKeys().get("DELETED"));
		map.put("ACTIVE", (String) localeKeys().get("ACTIVE"));
		map.put("INACTIVE", (String) localeKeys().get("INACTIVE"));
		return sortMap(sortby, map);
	}
	
	/**
	 * The keys carry a SCHEDULE_ prefix, while the labels come from differently named text keys,
	 * so the submitted value and the label key are different strings.
	 */
	public LinkedHashMap<String,String> listSchedStatusBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("SCHEDULE_ALL", (String) localeKeys().get("ALL_SCHEDS"));
		map.put("SCHEDULE_INACTIVE", (String) localeKeys().get("DISABLE_SCHEDS"));
		map.put("SCHEDULE_ACTIVE", (String) localeKeys().get("ENABLED_SCHEDS"));
		return sortMap(sortby, map);
	}
	
	/**
	 * Same pattern as the schedule box, with WORKFLOW_-prefixed keys.
	 */
	public LinkedHashMap<String,String> listWfsStatusBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("WORKFLOW_ALL", (String) localeKeys().get("ALL_WFS"));
		map.put("WORKFLOW_INACTIVE", (String) localeKeys().get("DISABLE_WFS"));
		map.put("WORKFLOW_ACTIVE", (String) localeKeys().get("ENABLED_WFS"));
		return sortMap(sortby, map);
	}
	
	public LinkedHashMap<String,String> listSchedLstGrpByBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("SCHEDULES", (String) localeKeys().get("SCHEDULES"));
		map.put("WORKFLOW_GROUPS", (String) localeKeys().get("WF_GROUPS"));
		return sortMap(sortby, map);
	}

	public LinkedHashMap<String,String> listAccUsrRestictBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("ALL_SYS_ACCOUNTS", (String) localeKeys().get("ALL_SYS_ACCOUNTS"));
		map.put("ALL_SYSTEM_USERS", (String) localeKeys().get("ALL_SYSTEM_USERS"));
		return sortMap(sortby, map);
	}
	
	/**
	 * Short form that never adds a SELECT entry, so only hideAllOption decides whether ALL
	 * appears.
	 */
	public LinkedHashMap<String,String> listDynWfsBox(String sortby,ArrayList<String> wrkflws,boolean hideAllOption) {
		return listDynWfsBox(sortby,wrkflws,hideAllOption,false);
	}
	public LinkedHashMap<String,String> listDynWfsBox(String sortby,ArrayList<String> wrkflws,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// SELECT takes precedence. addSelectOption true gives SELECT whatever hideAllOption is,
		// both false give ALL, and hideAllOption true with addSelectOption false gives neither.
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL_WORKFLOWS")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		for(String name:wrkflws){
			// A name of exactly three slash-separated parts shows only its last part, so a/b/c is
			// labelled c while the full name stays the key. Any other shape, such as a/b or
			// a/b/c/d, is shown whole. String.split drops trailing empty parts, so a/b/ counts as
			// two parts.
			String[] splitName = name.split("/");
			if(splitName.length==3){
				map.put(name, splitName[2]);
			}else{
				map.put(name, name);
			}
		}
		// Resorting orders workflows by their short label, with ALL or SELECT placed right after
		// any selected entry.
		return sortMap(sortby, map,true);
	}
	
	
	/**
	 * Keys are account IDs and labels are account names, so two accounts with the same name still
	 * give two entries.
	 */
	public LinkedHashMap<String,String> listDynAccs(String sortby,ArrayList<Account> accs) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		for(Account acc:accs){
			map.put(acc.getAccountId(), acc.getAccountName());
		}
		return sortMap(sortby, map, true);
	}
	
	/**
	 * The account name is both key and label, so accounts with equal names collapse into one
	 * entry. An account named ALL would overwrite the ALL option's label while keeping its first
	 * position.
	 */
	public LinkedHashMap<String,String> listDynAccsBox(String sortby,ArrayList<Account> accs,boolean hideAllOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false){
			map.put("ALL", (String) localeKeys().get("MSG_LIC_ALL_ACNTS"));	
		}

		for(Account acc:accs){
			map.put(acc.getAccountName(), acc.getAccountName());
		}
		return sortMap(sortby, map, true);
	}
	/**
	 * Server names are both key and label. Resorting orders them by name, and the Collection's
	 * iteration order only survives among equal names.
	 */
	public LinkedHashMap<String,String> listDynSrvrsBox(String sortby,Collection<String> srvrs,boolean hideAllOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false){
			map.put("ALL", (String) localeKeys().get("ALL_SERVERS"));	
		}

		for(String srvr:srvrs){
			map.put(srvr, srvr);
		}
		return sortMap(sortby, map, true);
	}
	
	public LinkedHashMap<String,String> listDynWfGroupsBox(String sortby,ArrayList<String> wfGroups,boolean hideAllOption) {
		return listDynWfGroupsBox(sortby,wfGroups,hideAllOption,false);
	}
	public LinkedHashMap<String,String> listDynWfGroupsBox(String sortby,ArrayList<String> wfGroups,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL_WKFLO_GROUPS"));	
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		// A group name of exactly two parts, such as a/b, shows the part after the slash; any
		// other shape is shown whole.
		for(String name:wfGroups){
			String[] splitName = name.split("/");
			if(splitName.length==2){
				map.put(name, splitName[1]);
			}else{
				map.put(name, name);
			}
		}
		return sortMap(sortby, map,true);
	}
	
	/**
	 * The keys are the strings true and false, not booleans, so the selected value arrives as one
	 * of those two strings.
	 */
	public LinkedHashMap<String,String> listSchedChngStatusBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("true", (String) localeKeys().get("ENABLED"));
		map.put("false", (String) localeKeys().get("DISABLED"));
		return sortMap(sortby, map);
	}
	
	/**
	 * Each misfire instruction is its own label, and resorting orders them by that text.
	 */
	public LinkedHashMap<String,String> listSchedMisfireBox(String sortby,String[] misfireInstructions) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		for(String misfireInstruction:misfireInstructions){
			map.put(misfireInstruction, misfireInstruction);	
		}
		return sortMap(sortby, map, true);
	}
	
	/**
	 * Queue choices in fixed order, with only the selected one moved up.
	 */
	public LinkedHashMap<String,String> listQueuesBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("DATASRC_DEST", (String) localeKeys().get("DATASRC_DEST"));
		map.put("SCHEDULED", (String) localeKeys().get("SCHEDULED"));
		map.put("RUNNING", (String) localeKeys().get("RUNNING"));
		return sortMap(sortby, map);
	}
	
	public LinkedHashMap<String,String> listSvcViewsBox(String sortby) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		map.put("ADAPTERS", (String) localeKeys().get("ADAPT_VW"));
		map.put("WORKFLOWS", (String) localeKeys().get("WF_VW"));
		return sortMap(sortby, map);
	}
	/**
	 * Uses a TreeMap, so entries are ordered by key: ACCOUNTS, WORKFLOWS, WORKFLOW_GROUPS, because
	 * 'S' sorts before '_'. The selected view is marked by chkMarkMap instead of being moved to
	 * the top.
	 */
	public Map<String,String> chkSvcViewsBox(String sortby) {
		TreeMap<String,String> map = new TreeMap<String,String>();
		map.put("ACCOUNTS", (String) localeKeys().get("MNU_ACCS"));
		map.put("WORKFLOW_GROUPS", (String) localeKeys().get("WF_GROUPS"));
		map.put("WORKFLOWS", (String) localeKeys().get("WF_VW"));
		return chkMarkMap(sortby, map);
	}
	
	
	/**
	 * Keeps insertion order for everything except the selected key.
	 */
	public LinkedHashMap<String,String> sortMap(String sortby, LinkedHashMap<String,String> map){
		return sortMap(sortby, map, false);
	}
	
	/**
	 * Returns a new map that starts with the selected key, if present. When resort is set, the
	 * remaining entries follow in ascending order of display text. The argument map is changed
	 * along the way: the selected key is removed from it and, on resort, it is cleared and
	 * refilled. Callers therefore pass a map built just for this call.
	 */
	public LinkedHashMap<String,String> sortMap(String sortby, LinkedHashMap<String,String> map, boolean resort){
    	LinkedHashMap<String,String> returnMap = new LinkedHashMap<String,String>();
    	// A null, empty or unknown sortby selects nothing, and the output starts with the
    	// remaining entries.
    	if(sortby!=null && sortby.length()>0 && map.containsKey(sortby)){
    		returnMap.put(sortby, map.get(sortby));
    		map.remove(sortby);
    		
    	}
    	
    	if(resort){
    		// Entries are copied into a list before the map is cleared. The comparator uses
    		// String.compareTo, which is case-sensitive and orders by character code, so Zebra
    		// sorts before apple. Every display value must be non-null for that call.
    		// Collections.sort is stable, so equal labels keep their earlier order.
    		List list = new Vector(map.entrySet());
    		java.util.Collections.sort(list, new Comparator<Map.Entry<String, String>>() 
    		{ 
    			public int compare(Map.Entry<String, String> entry, Map.Entry<String, String> entry1) 
    			{ 
    				return entry.getValue().compareTo(entry1.getValue()); 
    			} 
    		} ); 
    		
    		// Refilling the cleared LinkedHashMap in list order makes its iteration follow the
    		// sorted order.
    		map.clear();
    		for(Iterator it = list.iterator();it.hasNext();) {
    			Map.Entry entry = (Map.Entry) it.next();
    			map.put((String) entry.getKey(), (String) entry.getValue());
    		}
    		
    		// the "ALL" or "SELECT" option always stays on top after resorting
    		if(map.containsKey("ALL")){
        		// Trace: given {ALL:All, b:Zeta, c:Alpha} and sortby c, returnMap holds c first
        		// and the rest sorts to ALL, b. ALL is added here, giving c, ALL, b. If sortby is
        		// ALL itself, it was already moved to the front above. Only one of ALL and SELECT
        		// is lifted; if both were present, SELECT would stay among the sorted entries.
        		returnMap.put("ALL", map.get("ALL"));
        		map.remove("ALL");
	    	}else if (map.containsKey("SELECT")){
	    		returnMap.put("SELECT", map.get("SELECT"));
        		map.remove("SELECT");
	    	}
    	}
    	
    	// Without resort, this appends the remaining entries in insertion order; with resort, in
    	// sorted order.
    	returnMap.putAll(map);

    	return returnMap;
    }
	
	/**
     * tag selected/checked items with '/CHECKED' to see what tabs are checked
     */
    public Map<String,String> chkMarkMap(String sortby, TreeMap<String,String> map){
    	// Builds the result as a separate copy, so iterating over the argument is not disturbed by
    	// key changes and the argument itself stays unchanged.
    	TreeMap<String,String> returnMap = new TreeMap<String,String>();
    	returnMap.putAll(map);
    	for(Map.Entry<String,String> entrySet:map.entrySet()){
    		// Only a key equal to sortby is renamed to key/CHECKED with the same label. The other
    		// branch removes and re-adds an entry with its own value, which leaves the result as
    		// it was. Example: sortby ACCOUNTS yields ACCOUNTS/CHECKED, WORKFLOWS,
    		// WORKFLOW_GROUPS. A null, empty or unknown sortby marks nothing.
    		if(sortby!=null && sortby.length()>0 && StringUtils.equals(entrySet.getKey(), sortby)){
        		returnMap.remove(sortby);
        		returnMap.put(sortby+"/CHECKED", map.get(sortby));
        	}else{
        		returnMap.remove(entrySet.getKey());
        		returnMap.put(entrySet.getKey(), entrySet.getValue());
        	}
    	}

    	return returnMap;
    }
	
	public LinkedHashMap<String,String> listDynWfDataDepotsBox(String sortby,ArrayList<DataDepot> dataDepotsArr,boolean hideAllOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// Depot names are both key and label and are sorted by name; this method adds no ALL or
		// SELECT entry.
		for(DataDepot dd:dataDepotsArr){
			String name = dd.getName();
			map.put(name, name);
		}
		return sortMap(sortby, map,true);
	}
	public LinkedHashMap<String,String> listDynWfDataFieldsBox(String sortby,ArrayList<DataDepotField> dataDepotFieldsArr,boolean hideAllOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// Field names are both key and label and are sorted by name; no ALL or SELECT entry is
		// added.
		for(DataDepotField ddf:dataDepotFieldsArr){
			String name = ddf.getFieldName();
			map.put(name, name);
		}
		return sortMap(sortby, map,true);
	}
	
	/* BAM rules list box */
	public LinkedHashMap<String,String> listDynBAMRulesBox(String sortby, List<String> ruleTypeList) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		for(String ruletype : ruleTypeList){
			// Each rule type code is the key and its label is looked up in the current locale, so
			// the sorted order follows the translated text and can differ between locales.
			map.put(ruletype, LocalizedText.getLocalizedString(ruletype,LocaleContextHolder.getLocale(),false));
		}
		return sortMap(sortby, map,true);
	}
	
	/* BAM Rule PDC List Box */
	public LinkedHashMap<String,String> listDynBAMRulePdcsBox(String sortby, List<String> pdcList) {
		// Returned without sortMap, so the names keep the order of pdcList; a name listed twice
		// keeps its first position.
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		for(String pdcName : pdcList){
			map.put(pdcName, pdcName);
		}
		return map;
	}
	
	/* BAM AS2 Server IDs List Box */
	public LinkedHashMap<String,String> listDynBAMAS2ServerIDsBox(String sortby, List<String> as2ServerIDList) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		for(String as2ID : as2ServerIDList){
			// As with rule types, the sorted order follows the localized labels, not the raw IDs.
			map.put(as2ID, LocalizedText.getLocalizedString(as2ID,LocaleContextHolder.getLocale(),false));
		}
		return sortMap(sortby, map,true);
	}
	
	/* PDC Adapter Type List */
	public LinkedHashMap<String,String> listDynPDCAdapterTypeBox(String sortby, Map<String,String> pdcAdapterTypeMap){
		// Copies the caller's map into a new one first. sortMap removes entries from and clears
		// the map it receives, so the copy keeps the caller's map unchanged. The result is ordered
		// by label.
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		for(String key : pdcAdapterTypeMap.keySet()){
			map.put(key, pdcAdapterTypeMap.get(key));
		}
		return sortMap(sortby, map,true);
	}
	
	public LinkedHashMap<String,String> listDynPDCDirectionBox(String sortby, Map<String,String> pdcDirectionMap){
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// Same copy-then-sort as the adapter type box, applied to direction entries.
		for(String key : pdcDirectionMap.keySet()){
			map.put(key, pdcDirectionMap.get(key));
		}
		return sortMap(sortby, map,true);
	}
	
	public LinkedHashMap<String,String> listDynTPsBox(String sortby,List<String> tps,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		// Uses the same three-part naming rule as the workflow box: a name of three
		// slash-separated parts is labelled by its last part.
		for(String name:tps){
			String[] splitName = name.split("/");
			if(splitName.length==3){
				map.put(name, splitName[2]);
			}else{
				map.put(name, name);
			}
		}
		return sortMap(sortby, map,true);
	}

	
	public LinkedHashMap<String,String> listFTPCloudUserBox(String sortby, List<User> users, boolean hideAllOption, boolean addSelectOption) {
		// Delegates unchanged to listUserBox.
		return listUserBox(sortby, users, hideAllOption, addSelectOption);
	}
	
	
	
	public LinkedHashMap<String,String> listUserBox(String sortby, List<User> users, boolean hideAllOption, boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		};
		
		// Keys are user IDs and labels are user names. sortMap runs without resort, so users
		// follow the given list order after any ALL or SELECT entry.
		for(User user : users){
			map.put(user.getId(), user.getUserName());
		}
		
		return sortMap(sortby, map);
	}
	
	public LinkedHashMap<String,String> listUserEventTypeBox(String sortby,List<String> types,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		// Each type gets a localized label but keeps its list order, since no resort is requested.
		for(String t : types){
			map.put(t, LocalizedText.getLocalizedString(t, LocaleContextHolder.getLocale(),false));
		}
		return sortMap(sortby, map);
	}
	
	public LinkedHashMap<String,String> listDynHostNamesBox(String sortby, Map<String,String> hostNames, boolean hideAllOption){
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false){
			map.put("ALL", (String) localeKeys().get("ALL"));	
		}
		
		// Entries follow the iteration order of the given map, after an optional ALL entry.
		for(String key : hostNames.keySet()){
			map.put(key, hostNames.get(key));
		}
		return sortMap(sortby, map);
	}
	
	public LinkedHashMap<String,String> listDynAS2IDTypeBox(String sortby, Map<String,String> as2IDTypeMap){
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// Copies the given pairs so that sorting by label cannot alter the caller's map.
		for(String key : as2IDTypeMap.keySet()){
			map.put(key, as2IDTypeMap.get(key));
		}
		return sortMap(sortby, map,true);
	}
	

	public LinkedHashMap<String,String> listTrackingReportNamesBox(String sortby,List<TrackingReport> trackingReports,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		for(TrackingReport tr : trackingReports){
			// The key joins account name and report name with ~, while the label uses a spaced
			// colon. So account acct and report daily give key acct~daily and label acct : daily.
			// Reports are not resorted.
			map.put(tr.getAccountName()+"~"+tr.getName() , tr.getAccountName()+" : "+tr.getName());
		}
		return sortMap(sortby, map);
	}
	
	
	public LinkedHashMap<String,String> listTrackingReportFieldsBox(String sortby,List<TrackingReportField> trackingReportFields,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		for(TrackingReportField trf : trackingReportFields){
			// Each field name is both key and label, kept in list order.
			map.put(trf.getFieldName() , trf.getFieldName());
		}
		return sortMap(sortby, map);
	}
	
	public LinkedHashMap<String,String> listTrackingReportWHR(String sortby) {
		
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// Offers AND and OR, with the selected one first.
		map.put("AND", (String) localeKeys().get("AND"));
		map.put("OR", (String) localeKeys().get("OR"));
		return sortMap(sortby, map);
	}
	
	public LinkedHashMap<String,String> listTrackingReportOP(String sortby) {
		
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// Operator codes are CONTAINS, EMPTY, EQ, GT and LT. Apart from CONTAINS, their labels
		// come from LBL_-prefixed text keys.
		map.put("CONTAINS", (String) localeKeys().get("CONTAINS"));
		map.put("EMPTY", (String) localeKeys().get("LBL_EMPTY"));
		map.put("EQ", (String) localeKeys().get("LBL_EQ"));
		map.put("GT", (String) localeKeys().get("LBL_GT"));
		map.put("LT", (String) localeKeys().get("LBL_LT"));
		return sortMap(sortby, map);
	}
	
	
	public LinkedHashMap<String,String> listTrackingReportTabs(String sortby,List<TrackingReportTab> tabs) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		for(TrackingReportTab trt : tabs){
			// The key joins tab id and name with ~ and the label is just the name. The map is
			// returned without sortMap, so tabs keep list order.
			map.put(trt.getId()+"~"+ trt.getName() , trt.getName());
		}
		return map;
	}
	
	
	public LinkedHashMap<String,String> listFirewallProtocolBox(String sortby,List<String> protocols,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		for(String p : protocols){
			// Each protocol gets a localized label, in list order after any ALL or SELECT entry.
			map.put(p , LocalizedText.getLocalizedString(p, LocaleContextHolder.getLocale(),false));
		}
		return sortMap(sortby, map);
	}
	
	
	public LinkedHashMap<String,String> listFirewallPortsBox(String sortby,List<String> ports,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		for(String p : ports){
			// Ports are localized like protocols and are not resorted.
			map.put(p , LocalizedText.getLocalizedString(p, LocaleContextHolder.getLocale(),false));
		}
		return sortMap(sortby, map);
		
	}
	
	
	public LinkedHashMap<String,String> listFirewallHostIPBox(String sortby,List<String> hostIps,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		for(String p : hostIps){
			// Each host IP is both key and label, in list order after any ALL or SELECT entry.
			map.put(p , p);
		}
		return sortMap(sortby, map);
		
	}
	
	public LinkedHashMap<String,String> listFirewallPortBox(String sortby,List<String> hostIps,boolean hideAllOption,boolean addSelectOption) {
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		if(hideAllOption==false && addSelectOption==false){
			map.put("ALL", (String) localeKeys().get("ALL")); 
		}else if (addSelectOption==true){
			map.put("SELECT", (String) localeKeys().get("SELECT"));
		}
		for(String p : hostIps){
			// Each entry is both key and label, kept in list order.
			map.put(p , p);
		}
		return sortMap(sortby, map);
		
	}
}
