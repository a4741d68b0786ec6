package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import org.springframework.context.i18n.LocaleContextHolder;

public class ServerMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;
	private IGroupService groupService;
	private Msger msger;

	
	private void createTPKey(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs,
			String fieldKey, ArrayList<String> accTradingPartners, User _sessionUser) {
		try{
    		// A null or empty key name skips creation, but the partner lists below are still
    		// fetched.
    		if (fieldKey != null && fieldKey.length() > 0) {
    			 TradingPartnerPersister db = TradingPartnerPersister.getInstance();
    			 db.createNewKeyForAllTradingPartnersInAccount(fieldKey,_account.getAccountName());
    		}
    	}catch (Exception e) {
    	  // A failed key creation is only printed, so the list refresh below still runs.
    	  e.printStackTrace();
  	    }
		try{
    	   	selectedTPIs =  groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser,_account,LocaleContextHolder.getLocale());
    	}catch (Exception e) {
    		// A failed lookup falls back to an empty list.
    		selectedTPIs = new ArrayList<TradingPartnerInfo>(); 
	    }
		
    	try{
    		accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "",LocaleContextHolder.getLocale()); 
    	}catch (Exception e) { 
    		accTradingPartners = new ArrayList<String>();
	    }
		
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void submitTpKeyChanges(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs,
			String fieldKey, ArrayList<TradingPartnerInfo> accountTPIList, ArrayList<String> accTradingPartners) {
		User _sessionUser = (User)sessionMgr.getUser(request);
		String accountName = _account.getAccountName();
		
		// Any exception stops processing of the remaining keys, but changes already saved for
		// earlier keys stay.
		try {
			try{
				accountTPIList =  groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser,_account,LocaleContextHolder.getLocale());
			}catch (Exception e) {
				 accountTPIList = new ArrayList<TradingPartnerInfo>(); 
			}
			boolean tpUniquenessErrorExists = false;
			// Each element is used as a map from key name to a list whose index 0 is the
			// searchable flag and index 1 the unique flag; a list with fewer than two entries
			// throws and ends the whole loop.
			Iterator itr = accountTPIList.iterator();
			while(itr.hasNext()) {
				HashMap map = (HashMap)itr.next();
				Iterator itr1 = map.keySet().iterator();
				while(itr1.hasNext()) {
					fieldKey = (String)itr1.next();
					List<String> attributeList = (List<String>)map.get(fieldKey);
					
						String fieldSrch = attributeList.get(0);
						String fieldUnique = attributeList.get(1);
						
        				// searchable
						
						String reqFieldSrch = (request.getParameter("NEW_TP_KEY_SRCH"+fieldKey)==null)?"N":"Y";
        				// An unchecked box sends no parameter, so a missing parameter reads as "N"
        				// and any value as "Y"; only a real change is written.
        				if (fieldSrch != null && reqFieldSrch != null && !reqFieldSrch.equalsIgnoreCase(fieldSrch)) {
        					boolean success  = groupService.updateTradingPartnerKeySearchableForAccountName(fieldKey,reqFieldSrch,accountName,LocaleContextHolder.getLocale());
        					if (success) {
        		  	    		// Audit logging is best effort: a failure here is logged and never
        		  	    		// undoes the searchable change already saved.
        		  	    		try {
        	  						ArrayList<String>variables = new ArrayList<String>();
        	  						variables.add(fieldKey);
        	  						variables.add("SEARCH");
        	  						variables.add(fieldSrch);
        	  						variables.add(reqFieldSrch);
        	  						variables.add(accountName);
        	                		groupService.logUserEvent(_account, null, _sessionUser, 
        	                				"TRADING_PARTNER_KEY_MODIFIED_HISTORY",request,LocaleContextHolder.getLocale(),variables);
        		  	    		}catch(Throwable th) {
        		  	    			Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage() );
        		  	    		}
        					}
        				}
        				
        				// Uniqueness
        				String reqFieldUnique = (request.getParameter("NEW_TP_KEY_UNIQUE"+fieldKey)==null)?"N":"Y";
        				if (reqFieldUnique != null && reqFieldUnique != null && !reqFieldUnique.equalsIgnoreCase(fieldUnique)) {
        					
        					//NOTE: check to ensure keys are distinct before allowing change...
        					String checkResult = null;
        					// Only switching uniqueness on is checked against existing values;
        					// switching it off leaves checkResult null and always proceeds.
        					if ("Y".equalsIgnoreCase(reqFieldUnique))
        						checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), null, null, LocaleContextHolder.getLocale());
        					// A non-null checkResult is the reason the change was refused, and
        					// nothing is saved for this key.
        					if (checkResult == null) {
	        					boolean success  = groupService.updateTradingPartnerKeyUniqueForAccountName(fieldKey,reqFieldUnique,accountName,LocaleContextHolder.getLocale());
	        					if (success) {
	        		  	    		try {
	        	  						ArrayList<String>variables = new ArrayList<String>();
	        	  						variables.add(fieldKey);
	        	  						variables.add("UNIQUE");
	        	  						variables.add(fieldUnique);
	        	  						variables.add(reqFieldUnique);
	        	  						variables.add(accountName);
	        	                		groupService.logUserEvent(_account, null, _sessionUser, 
	        	                				"TRADING_PARTNER_KEY_MODIFIED_HISTORY",request,LocaleContextHolder.getLocale(),variables);
	        		  	    		}catch(Throwable th) {
	        		  	    			Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage() );
	        		  	    		}
	        					}
        					}  else {
        						// The general "not saved" heading is shown once per submit, before
        						// the first reason; every later refused key adds only its own
        						// reason.
        						if (!tpUniquenessErrorExists)
        				              msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", 
        									LocaleContextHolder.getLocale()), 750), checkResult);
        						tpUniquenessErrorExists = true;
        						msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
        					}
        				}
        				
        				// name
        				String reqFieldKey = request.getParameter("NEW_TP_KEY"+fieldKey);
        				// The rename runs after the searchable and unique updates, so those two
        				// still address the key by its old name.
        				if (fieldKey != null && reqFieldKey != null && !reqFieldKey.equalsIgnoreCase(fieldKey)) {
        					boolean success  = groupService.updateTradingPartnerKeyForAccountName(fieldKey,reqFieldKey,accountName,LocaleContextHolder.getLocale());
        					if (success) {
        		  	    		try {
        	  						ArrayList<String>variables = new ArrayList<String>();
        	  						variables.add(fieldKey);
        	  						variables.add("NAME");
        	  						variables.add(fieldKey);
        	  						variables.add(reqFieldKey);
        	  						variables.add(accountName);
        	                		groupService.logUserEvent(_account, null, _sessionUser, 
        	                				"TRADING_PARTNER_KEY_MODIFIED_HISTORY",request,LocaleContextHolder.getLocale(),variables);
        		  	    		}catch(Throwable th) {
        		  	    			Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage() );
        		  	    		}
        					}
        				}
				}
			}
		}catch (Exception e) {
    	  e.printStackTrace();
  	    }
		
		
	}
	
	@SuppressWarnings("rawtypes")
	private com.norsalor.bridgegate.Record parseRecord(com.norsalor.bridgegate.Record record, Object oRecord)
				throws BridgeGateParseException {
		
		String aRecord = (String) oRecord;
		int aRecordLength = aRecord.length();
		
		// Only a one-character delimiter is expected: a doubled quote is checked against
		// delimiter.charAt(0) alone.
		String delimiter = ",";									// hardcoded delimiter
		String newDelimiter = delimiter;
		int delimiterLen = delimiter.length();
		int csvLen = 1;
		
		int begin = 0;
		int end = 0;
		
		Field field = null;
		
		int recordPos = 0;
		int endField = 0;
		boolean endFound = false;                         
		boolean endOfRec = false;
		
		for( Iterator fmItr = record.getFieldList().iterator(); fmItr.hasNext(); ) {
			field = (Field) fmItr.next();
			String value = null;
			field.getFieldType();
			
			newDelimiter = delimiter;
			
			//First iteration needs to verify we don't start before zero.
			begin = recordPos;
			if(begin > -1 && recordPos < aRecordLength && aRecordLength > 0) {
				endFound = false;
				//skip leading whitespace; a leading quote marks a quoted field
				boolean quotedField = false;
				
				// Leading whitespace is skipped only when looking for an opening quote; for an
				// unquoted field begin stays put, so the value keeps that whitespace.
				for( int i = begin; i < aRecordLength; i++) {
					char c = aRecord.charAt(i);
					if( c == '\"') {
					  quotedField = true;
					  recordPos = i + 1;
					  // begin stays on the opening quote, so the value taken for a quoted field
					  // includes its quotes.
					  begin = i;
					  break;
					}
					else if( Character.isWhitespace(c)) {
						continue;
					}
					else
						break;
				}
				
				boolean checkForDelim = false;
				char c;
				
				int rollbackCount = 0;
				while( endFound == false && recordPos < aRecordLength ) {
					c = aRecord.charAt( recordPos );
					
					if (c == '\"') {
						if ( ++recordPos < aRecordLength ) c = aRecord.charAt(recordPos);
						// A single quote closes a quoted field; a doubled quote is taken as an
						// escaped quote unless a delimiter follows it.
						if (c != '\"') {
							if (!quotedField)
				              new StringBuffer(
				            		  LocalizedText.encodeKey("ERR_IN_DATA_NOT_MATCH_TEM_REC_")+"\n"+aRecord);
							checkForDelim = true;
						}
						else if( recordPos+1 < aRecordLength && (delimiter.charAt(0) == aRecord.charAt(recordPos+1)) ) //Doubled quote followed by a delimiter
							checkForDelim = true;
					}
					
					int endQuotePos = -1;
					
					//Check for possible end of field
					if( checkForDelim || !quotedField ) {
						// For a quoted field the end is the position just after the closing quote,
						// before any trailing spaces or tabs.
						if (quotedField) endQuotePos = recordPos; 
						while( c == ' ' || c == '\t' ) {
							if( ++recordPos < aRecordLength )
								c = aRecord.charAt(recordPos);
							else if( recordPos >= aRecordLength )
								break;
						}
						
						endFound = true;
						int delimPos = 0;
						while( delimPos < delimiterLen ) {
							if( c == delimiter.charAt(delimPos)) {
								if (endQuotePos == -1) //not a quoted field
								   endField = recordPos;
								else
								   endField = endQuotePos;
								recordPos++;
								delimPos++;
							}
							else {
								endFound = false;						//Didn't find delim at end of field
								checkForDelim = false;
								// After a false end inside a quoted field, the position steps back
								// one so that character is looked at again; at most 10 such steps
								// per field prevent looping forever.
								if (quotedField && rollbackCount < 10) {
								  recordPos--;
								  rollbackCount++;
								}
								break;
							}
						}
					}
					if( !endFound )								//Didn't find delimiter
						recordPos++;					
				}
				
				if( endFound ) {									//Found end delimiter		
					// If the end is found before begin, the position after the delimiter is used
					// instead.
					if(endField >= begin) 
						end = endField;						
					else
						end = recordPos;					
				} 
				else
					end = -1;										//No delimiter found, field runs to the end of the record
				
			}				
			else 
				endOfRec = true;									//No data left for this field
			
			// Once the record runs out, every later field gets a null value.
			if( !endOfRec && begin > -1 && begin < aRecordLength ) {
				//Set fields to last known positions
				if( end >= 0 ) {
					// An end before begin is treated as running to the end of the record.
					if( end < begin )							//Verify field end isn't marked before the begin
						end = aRecordLength;
					value = aRecord.substring( begin, end );	//substring over just the selected field
					delimiterLen = newDelimiter.length();
					// The next field starts just past the delimiter; for "ab,cd" the first field
					// is 0 to 2 and the next starts at 3.
					begin = end + delimiterLen;				//Last known start of field now has an offset of delimiter length
				}
				else {
					// With no delimiter found, the field takes the rest of the record.
					value = aRecord.substring( begin, aRecordLength );
					begin = end + csvLen;
				}
			}
				
			field.setValue(value);
		}
					
		return record;
	}
}
