package com.norsalor.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessage;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIRelease;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class EDIUtils {
	
	private static HashMap<String, String> segmentNames = null;
	
	/**
	 * Helper method to check if the input release is 5010 or newer.
	 * 
	 * @param release
	 * @return boolean
	 */
	public static boolean isSupport5010AndNewer(String release) {
		boolean bool = false;
		// A null release gives false. Anything starting with "5010", or not starting with 10, 20,
		// 30 or 40, gives true.
		if (release != null
				&& (release.startsWith("5010") || isNewerThan5010related(release))) {
			bool = true;
		}
		return bool;
	}
	
	/**
	 * Helper method to check if the input release belongs to the 50xx family
	 * or is not one of the older 10xx, 20xx, 30xx or 40xx releases.
	 * 
	 * @param release
	 * @return boolean
	 */
	public static boolean isNewerThan5010related(String release) {
		boolean bool = false;
		
		if (release != null) {
		
			// For example, "5020" and "6020" give true, "4010" gives false. A null release gives
			// false.
			if (release.startsWith("50") ) {
				bool = true;
			} else {
				if (release.startsWith("40") || release.startsWith("30") 
						|| release.startsWith("20") || release.startsWith("10") ) {
					bool = false;
				} else {
					bool = true;
				}
			}
		}
		return bool;
	}
	
	/**
	 * Helper method to get a list of messages for the input release.
	 * 
	 * @param String releaseUID
	 * @return List<EDIMessage> messages
	 */
	public static List<EDIMessage> getEDIMessages(String releaseUID)
	                throws RepositoryException {
		// Stays empty when the repository lookup returns null, or when the release is older than
		// 5010 and its own repository throws.
		List<EDIMessage> messages = Lists.newArrayList();

		try {
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = null;
			            
			try {
				dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
				if (dr != null) {
						messages = dr.getMessages(releaseUID);
				}
			} catch(RepositoryException ex1) {
				// Only releases 5010 or newer retry against the 5010 repository; older ones fall
				// through with an empty list. An exception from the retry reaches the outer catch
				// and is rethrown.
				if (isSupport5010AndNewer(releaseUID)) {
					releaseUID = "5010";
					dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
					if (dr != null) {
							messages = dr.getMessages(releaseUID);
					}
				}
            }
		} catch (RepositoryException ex) {
			ex.printStackTrace();
            throw ex;
		}
		
		return messages;
	}
	
	public static HashMap<String, String> getSegmentNames() throws RepositoryException {
		// The names are loaded once from the 5010 repository and cached for all later calls. If
		// that repository is null, the cached empty map is kept and never reloaded.
		if (segmentNames == null) {
			segmentNames = new HashMap<String, String>();
			try {
				IDocRepFactory df = DocRepFactory.getEdiFactory();
				EDIDocRepAccessor dr = (EDIDocRepAccessor) df.getDocRepository("5010");
				
				if (dr != null) {
					segmentNames = dr.getSegmentNames();
				}
					
			} catch (RepositoryException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
		return segmentNames;
	}
	
	/**
	 * Helper method to get a code list for the input element id and release uid
	 * 
	 * @param dataElementID
	 * @param releaseUID
	 * @return List<CodeListEntry> the list of code values for a given data element and release
	 */
	public static List<CodeListEntry> getCodeList (String dataElementID, String releaseUID, String txnSetId, Field field)
	                throws RepositoryException {
		List<CodeListEntry> codeListEntries = Lists.newArrayList();
		
		try {
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = null;
			
			// get repository and pass parameters for searching the correct
			// code list in code list category
			try {
				dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
				if (dr != null) {
					codeListEntries = dr.getCodeList(dataElementID, releaseUID, txnSetId, field);
				}
			} catch (RepositoryException ex1) {
				// if releaseUID is 5010 or newer, fall back to the 5010 repository
				if (isSupport5010AndNewer(releaseUID)) {
					// Same 5010 fallback as getEDIMessages. The 5010 value is also passed on to
					// the repository query.
					releaseUID = "5010";
					dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
					if (dr != null) {
						codeListEntries = dr.getCodeList(dataElementID, releaseUID, txnSetId, field);
					}
				}
            } 
		} catch (RepositoryException ex) {
			ex.printStackTrace();
            throw ex;
		}
		
		return codeListEntries;
	}
	
	/**
	 * Helper method to get a code list for the input element id and release uid
	 * 
	 * @param dataElementID
	 * @param releaseUID
	 * @return List<CodeListEntry> the list of code values for a given data element and release
	 */
	public static List<CodeListEntry> getCodeList (String dataElementID, String releaseUID, 
			String txnSetId, String sequence, String parentPositionNumber, String parentName,
			
			String fieldName, String parentSegmentId, String fieldDesc, String fieldArea, String parentLoopId, String grandParentName, boolean isParentFieldGroup)
            throws RepositoryException {
		List<CodeListEntry> codeListEntries = Lists.newArrayList();
		try {
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = null;

			// get repository and pass parameters for searching the correct
			// code list in code list category
			try {
				dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
				if (dr != null) {
					codeListEntries = dr.getCodeList(dataElementID, releaseUID,
							txnSetId, sequence, parentPositionNumber,
							parentName, fieldName, parentSegmentId, fieldDesc,
							fieldArea ,parentLoopId, grandParentName, isParentFieldGroup);
				}
			} catch (RepositoryException ex1) {
				// if releaseUID is 5010 or newer, fall back to the 5010 repository
				if (isSupport5010AndNewer(releaseUID)) {
					// Same 5010 fallback. All location arguments are passed unchanged to the 5010
					// lookup.
					releaseUID = "5010";
					dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
					if (dr != null) {
						codeListEntries = dr.getCodeList(dataElementID,
								releaseUID, txnSetId, sequence, parentPositionNumber,
								parentName, fieldName, parentSegmentId, fieldDesc, 
								fieldArea, parentLoopId, grandParentName, isParentFieldGroup);
					}
				}
			}
		} catch (RepositoryException ex) {
			ex.printStackTrace();
            throw ex;
		}
		
		return codeListEntries;
	}
	
	public static Map<String, Map<String, String>> getSpecialRecMapConds(String releaseUID,
			String txnSetId, String loopId, String segId,  String segNm, String posNo) 
	                throws RepositoryException {
		Map<String, Map<String, String>> specialRecMapConds = Maps.newHashMap();
		
		try {
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = null;
			
			try {
				dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
				if (dr != null) {
					specialRecMapConds = dr.getSpecialRecMapConds(releaseUID,
							txnSetId, loopId, segId, segNm, posNo);
				}
			} catch(RepositoryException ex1) {
				if (isSupport5010AndNewer(releaseUID)) {
					// Same 5010 fallback. An empty map is returned when no repository is found.
					releaseUID = "5010";
					dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
					if (dr != null) {
						specialRecMapConds = dr.getSpecialRecMapConds(releaseUID,
								txnSetId, loopId, segId, segNm, posNo);
					}
				}
            }
			
		} catch (RepositoryException ex) {
			ex.printStackTrace();
            throw ex;
		}
		
		return specialRecMapConds;
	}
	
	/**
	 * Groups release UIDs by their parent directory. Any data type other than EDI (any case) gives
	 * an empty map. A null dataType throws NullPointerException.
	 */
	public static HashMap<String, ArrayList<String>> retrieveDataTypeVersions(String dataType) throws Exception{
		HashMap<String,ArrayList<String>> listmap = new HashMap<String,ArrayList<String>>();
		IDocRepFactory df;
		if("EDI".equals(dataType.toUpperCase())){
			df = DocRepFactory.getEdiFactory();
			ArrayList releases=(ArrayList) df.getReleases();
			ArrayList<String> relList = null;
			EDIRelease e;
			
			Iterator iter = releases.iterator();
			while(iter.hasNext()){
				e=(EDIRelease)iter.next();
				// UIDs sharing a parent directory are appended to one list, in the order the
				// factory returns the releases.
				if(listmap.get(e.getReleaseParentDir())!=null){
					relList=listmap.get(e.getReleaseParentDir());
					relList.add(e.getReleaseUID());
					listmap.put(e.getReleaseParentDir(), relList);
				}else{
					relList=new ArrayList<String>();
					relList.add(e.getReleaseUID());
					listmap.put(e.getReleaseParentDir(), relList);
				}
			}
			Log.debug(EDIUtils.class,"Map size :   "+listmap.size());
			return  listmap;
		}
			return listmap;
		
	}
	
	public static ArrayList<JSONObject> getEDITransSetsLoad(String releaseUID){
		ArrayList<JSONObject> recList = new ArrayList<JSONObject>();
		try{
			IDocRepFactory df = DocRepFactory.getEdiFactory();
			EDIDocRepAccessor dr = (EDIDocRepAccessor) df.getDocRepository(releaseUID);
			// Messages come through getEDIMessages, so the 5010 fallback applies here too.
			ArrayList messages = (ArrayList) EDIUtils.getEDIMessages(releaseUID);
			Iterator iter = messages.iterator();
			JSONObject obj = null;
			EDIMessage msg;
			while(iter.hasNext()){
				obj = new JSONObject();
				msg = (EDIMessage) iter.next();
				obj.put("templateId", msg.getTrxSetID());
				obj.put("description", msg.getName());
				recList.add(obj);
			}
		return recList;
		}catch(Exception e){}
		return recList;
	}

}
