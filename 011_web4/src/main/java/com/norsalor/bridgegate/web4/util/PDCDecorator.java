/*
 * Renders the cells of a displaytag table whose rows are PDCWrapper data connections. It supplies
 * account and connection names, an edit or view link, a direction label, the adapter type, and a
 * details link. The details link opens a popup listing the connection's properties. getDetails
 * builds that list from the adapter's declared keys and then from the connection's remaining
 * stored keys. It relabels keys and values through overrideText and fixAS2PDCKeyText, and masks
 * password values. init must run first to set the request and the locale used by every other
 * method.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.compress.utils.Lists;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class PDCDecorator extends TableDecorator {
	
	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();	
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	
	private Map actionsMap = null;
	
	public String getAccountName() {		
		String retVal = "";
		if(getCurrentRowObject() != null) {
			retVal = ((PDCWrapper)getCurrentRowObject()).getAccountName();
		}
		return retVal;
	}

	public String getName() {		
		String retVal = "";
		if(getCurrentRowObject() != null) {
			retVal = ((PDCWrapper)getCurrentRowObject()).getConnName();
		}
		return retVal;
	}
	
	/**
	 * The connection name is URL-encoded, while the account name and direction are appended as
	 * they are; QueryCrypt then encrypts the whole string. Rows whose adapter type is one of the
	 * three web-service names get the VIEW label and all others get EDIT. Both labels lead to the
	 * same URL with actionReq=EDIT.
	 */
	public String getAction() {
									
		String retVal = "";
		if(getCurrentRowObject() != null) {
			String eparams = "PDC="+encodeString(((PDCWrapper)getCurrentRowObject()).getConnName())
			  +"&ACCOUNT_NAME="+((PDCWrapper)getCurrentRowObject()).getAccountName()
			  +"&pdcDirection="+((PDCWrapper)getCurrentRowObject()).getDirection()
			  +"&actionReq=EDIT";
		
			  // Web service connections can only be viewed
			  if(!"BridgeGate Web Service".equals(((PDCWrapper)getCurrentRowObject()).getAdapterType())	
					  && !"BridgeGateWebService".equals(((PDCWrapper)getCurrentRowObject()).getAdapterType())
						  && !"Web Service".equals(((PDCWrapper)getCurrentRowObject()).getAdapterType())
				  ) {
					retVal = "<a href=\"/bridgegate/admin/repomgmt/pdcadmin/edit?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("EDIT", currentLocale) +"</a>&nbsp;&nbsp;";
				}
				else {
					retVal = "<a href=\"/bridgegate/admin/repomgmt/pdcadmin/edit?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("VIEW", currentLocale) +"</a>&nbsp;&nbsp;";				  
				}
		}
		return retVal;
	}
	
	/**
	 * Returns an empty string if anything throws, such as when the row object is null.
	 */
	public String getDetails(){

		StringBuffer detailsSb = new StringBuffer();
		String pdcProperties = "";

		try {
			// Stores the base names of keys ending in _KV so the second loop can recognise
			// connection properties with those names.
			List<String> keyValueArgs = Lists.newArrayList();
			
			List<String> pdcKeyList = ((PDCWrapper)getCurrentRowObject()).getPDCAdapterKeyList();
			// The declared key list comes from the adapter; paramsmap holds the values stored on
			// the connection.
			Map<String, String> paramsmap = ((PDCWrapper)getCurrentRowObject()).getDataConnection().getProps();

			
			if(pdcKeyList != null) {
				Properties pdcProps = new Properties();
				//This will print only the properties we care about
				for(String pdcKey : pdcKeyList) {
					try {
						// Keys ending in _CB or _RDO are never listed.
						if(pdcKey.endsWith("_CB") || pdcKey.endsWith("_RDO") ) {
							continue;
						}
						// For AS2 connections the NAME and SENDER_AS2_IDENTIFIER keys are hidden,
						// whatever their case.
						if("AS2".equalsIgnoreCase(((PDCWrapper)getCurrentRowObject()).getDataConnection().getType())
								&& (pdcKey.equalsIgnoreCase("NAME") 
										|| pdcKey.equalsIgnoreCase("SENDER_AS2_IDENTIFIER") 
										)
							) {
							continue;
						}
						
						//KeyValuePair type arguments
						if(pdcKey.endsWith("_KV") ) {
							// Strips the three-character suffix, so "HDR_KV" becomes "HDR", and
							// the stored value is read under "HDR".
							String fixedKey = pdcKey.substring(0, pdcKey.length() - "_KV".length());
							keyValueArgs.add(fixedKey);
							String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)getCurrentRowObject()).getDataConnection(), fixedKey);	
							// With a stored value and columns [A, B], the displayed value is A,
							// unit separator, B, record separator, and then the value. If
							// getPDCArgumentForKey returns null, no entry is added. If no value is
							// stored, the entry is empty.
							if(paramsmap.get(fixedKey) != null) {
								String columnStr = "";
								if(((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null) {
									List<String> columns = ((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getColumnList();
									if(columns !=null && !columns.isEmpty()) {
										// columns joined by unit separator, terminated by record separator
										columnStr  = String.join("\u001f", columns)+ "\u001e";									    		
									}
									pdcProps.put((overrideText(displayKeyText)), overrideText(columnStr+paramsmap.get(fixedKey)));
								}
							}
							else {
								pdcProps.put((overrideText(displayKeyText)), "");
							}							
							continue;
						}
						
						// Any key containing "password" in any case shows ten asterisks. Such a
						// key goes through overrideText but not fixAS2PDCKeyText.
						if(pdcKey != null && pdcKey.toLowerCase().contains("password")) {
							pdcProps.put(overrideText(pdcKey), "**********");
							
						}
						else {
							// The argument's default value is used when the connection stores
							// nothing. Properties rejects null values, so a key that has neither
							// throws and is skipped by the catch below.
							String defaultvalue = "";
							if(((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null) {
						    	defaultvalue = ((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getDefaultValue();
						    }						    
							String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)getCurrentRowObject()).getDataConnection(), pdcKey);	
							pdcProps.put((overrideText(displayKeyText)), overrideText(paramsmap.get(pdcKey) != null?paramsmap.get(pdcKey):defaultvalue));
						}
							
					}catch(Exception ex) {
						// Catching per key means one bad key drops only its own entry, not the
						// whole list.
						ex.printStackTrace();
					}
				}
				
				//Extra key-value pairs of the connection that are not in the PDC adapter key list
				if(getCurrentRowObject() != null) {
					// The second pass adds stored properties that are not in the declared list.
					// The stripped _KV names were never in that list, so they reach the key-value
					// branch here. In that branch the argument lookup uses the stripped name; if
					// it returns null, the entry from the first pass stays.
					for(String pdcKey : paramsmap.keySet()) {
						try {
							if(pdcKeyList.contains(pdcKey)) {
								continue;
							}
							if("AS2".equalsIgnoreCase(((PDCWrapper)getCurrentRowObject()).getDataConnection().getType())
											&& (pdcKey.equalsIgnoreCase("NAME") 
													|| pdcKey.equalsIgnoreCase("SENDER_AS2_IDENTIFIER") 
													)
												) {
										continue;
									}
							
							if(keyValueArgs.contains(pdcKey)) {
								String fixedKey = pdcKey;
								String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)getCurrentRowObject()).getDataConnection(), fixedKey);	
								if(paramsmap.get(fixedKey) != null) {
									String columnStr = "";
									if(((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null) {
										List<String> columns = ((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getColumnList();
										if(columns !=null && !columns.isEmpty()) {
											columnStr  = String.join("\u001f", columns)+ "\u001e";									    		
										}
										pdcProps.put((overrideText(displayKeyText)), overrideText(columnStr+paramsmap.get(fixedKey)));
									}
								}
								else {
									pdcProps.put((overrideText(displayKeyText)), "");
								}								
								continue;
							}
							
								if(pdcKey != null && pdcKey.toLowerCase().contains("password")) {
									pdcProps.put(overrideText(pdcKey), "**********");
								}
								else {
									String defaultvalue = "";
									if(((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null) {
								    	defaultvalue = ((PDCWrapper)getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getDefaultValue();
								    }
									
									String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)getCurrentRowObject()).getDataConnection(), pdcKey);	
									pdcProps.put((overrideText(displayKeyText)), overrideText(paramsmap.get(pdcKey) != null?paramsmap.get(pdcKey):defaultvalue));
								}
									
							}catch(Exception ex) {
								ex.printStackTrace();
							}
						}
				}
								
				
				// The percent sign is escaped before URL-encoding, so a literal "%" ends up as
				// "%2525" in the popup query.
				pdcProperties = TextUtil.formatPropertiesToString(pdcProps, true);								
				pdcProperties = pdcProperties.replaceAll("%", "%25");
				pdcProperties = URLEncoder.encode(pdcProperties, "UTF-8");
			}
		
			// getViewIndex makes the anchor id and popup target unique per row. The value
			// parameter is the localized title, a "~", and then the encoded properties. It is only
			// the title and "~" when the key list is null.
			detailsSb.append("<a id=\"pdcProperties"+getViewIndex()+"\""
					+         " onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=pdcProperties&localeLang="+currentLocale.getLanguage()+"&localeCntry="+currentLocale.getCountry()+"&value="+LocalizedText.getLocalizedString("PDC_DETAILS", currentLocale) + "~" + pdcProperties+"','pdcProperties"+getViewIndex()+"')\"" 
					+         " href=\"javascript://nop/\""
					+         " class=\"pdcProperties\">"
					+LocalizedText.getLocalizedString("DET", currentLocale)
					+"</a>");
		}catch(Exception ex) {
			detailsSb = new StringBuffer();
			Log.debug(this.getClass(), " getDetails() error building details link for properties", ex);
		}			
		return detailsSb.toString();		
	}
	
	/**
	 * Only the exact value "IN" maps to the source label; anything else, including null, gets the
	 * destination label. Both lookups pass no locale.
	 */
	public String getPdcDirection() {
		String retVal = "";
		if(getCurrentRowObject() != null) {
			
			if("IN".equals(((PDCWrapper)getCurrentRowObject()).getDirection())) {
				retVal = LocalizedText.getLocalizedString("PDC_DATA_SRC_CONN");
			}else {
				retVal = LocalizedText.getLocalizedString("PDC_DATA_DEST_CONN");				
			}
		}			
		return retVal;
	}
	
	public String getAdapterType() {
		String retVal = "";
		if(getCurrentRowObject() != null) {
			retVal = ((PDCWrapper)getCurrentRowObject()).getAdapterType();
		}			
		return retVal;
	}
	
	/**
	 * Returning an empty string adds no extra CSS class to any row.
	 */
	public String addRowClass() {		
		String retVal = "";
		return retVal;		
	}

	/**
	 * Same setup as the other decorators: the request, the session locale (or the JVM default when
	 * the request is null), the request attributes and the menu action group.
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest) context.getRequest();
		if(request != null) {
			SessionManager sm = new SessionManager();
			if(sm != null) {
				currentLocale = sm.getSessionLocale(request);				
			}
			
			imagesRoot = request.getContextPath();
			currentAccountId = (String) request.getAttribute("AID");
			currentUserId =  (String) request.getAttribute("ID");			
		}
      
		if(context!=null && context.findAttribute("MNU_ACTN_GROUP") != null) {
			actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		}
	}

	/**
	 * If encoding throws, for example on null input, the input is returned unchanged.
	 */
	public String encodeString(String inVal) {
		String retVal = inVal;
		try {
			retVal = URLEncoder.encode(inVal, "UTF-8");			
		}catch(Throwable t) {}

		return retVal;
	}	
	
	/**
	 * Applied to both keys and values, so a stored value of SINGLE is shown as the
	 * LBL_COMMIT_NO_ERRORS text. Any other text, including null, passes through unchanged.
	 */
	public String overrideText(String text) {
				
		String retVal = text ;
		if("DB_WRITE_THREADS".equals(text) || "TRANSACTION_TYPE".equals(text)) {
			retVal = LocalizedText.getLocalizedString(text, currentLocale);
		}
		else if("SINGLE".equals(text)) {
			retVal = LocalizedText.getLocalizedString("LBL_COMMIT_NO_ERRORS", currentLocale);
		}
		else if("SINGLE_NO_ERR".equals(text)) {
			retVal = LocalizedText.getLocalizedString("LBL_COMMIT_REGARLESS_OF_ERRORS", currentLocale);
		}		
		else if("SSL_SESSION_REUSE".equals(text)) {
			retVal = LocalizedText.getLocalizedString("BTN_SSL_SESSION_REUSE", currentLocale);
		}
		else if("CACHE_CONNECTION".equals(text)) {
			retVal = LocalizedText.getLocalizedString("BTN_CACHE_CONN", currentLocale);
		}
		return retVal;
		
	}

	/**
	 * For AS2 connections this renames the two AS2 id keys according to direction. Inbound,
	 * SENDER_AS2_ID shows as RECEIVER_AS2_ID and AS2_ID as SENDER_AS2_ID. Outbound, AS2_ID shows
	 * as RECEIVER_AS2_ID and SENDER_AS2_ID keeps its name. Matching ignores case, so "as2_id" on
	 * an outbound connection gives "RECEIVER_AS2_ID". overrideText leaves these names alone, so
	 * the tests apply to the key itself. Other keys, and any exception, return the input.
	 */
	public String fixAS2PDCKeyText(DataConnection dc, String pdcKeyText) {

		String retVal = pdcKeyText;
		try {

		    if(   "IN".equalsIgnoreCase(dc.getDirection()) 
			  && "AS2".equalsIgnoreCase(dc.getType())
		      && ("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))
		    	 || "AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))
		    	 )
			  ) {
				
		      if("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
		    	  retVal = "RECEIVER_AS2_ID";
		      }
		      else if("AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
		    	  retVal = "SENDER_AS2_ID";
		      }
		      
		    }
		    else if(   "OUT".equalsIgnoreCase(dc.getDirection()) 
		    		&& "AS2".equalsIgnoreCase(dc.getType())
		    		&& ("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))
		    	    	 || "AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))
		    	    	 )
		            ){			
		      if("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
			    	 retVal = "SENDER_AS2_ID";
			      }
			      else if("AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
			    	 retVal = "RECEIVER_AS2_ID";
			      }
		        
		      }			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
		
	}	
}
