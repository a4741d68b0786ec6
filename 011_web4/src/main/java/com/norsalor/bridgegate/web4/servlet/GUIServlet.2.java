package com.norsalor.bridgegate.web4.servlet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CustomCharPersister;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.web4.servlet.gui.ClientAuthentication;
import com.norsalor.bridgegate.web4.servlet.gui.GUICommandExecutor;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.charset.MappingDetail;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {

	BridgeGateController bc = BridgeGateController.getInstance();

	private Map<String, GUICommandExecutor> commandMap = new MapMaker().concurrencyLevel(2).makeMap();
	TemplateArchiveManager templateArchiveManager = null;
    
    //added for bg-proxy
    private Map<String, GUICommandExecutor> bgProxyReqMap = new MapMaker().concurrencyLevel(2).makeMap();
    List<String> bgProxyAllowed = ImmutableList.of("_Fbin", "_Abin", "_PING");
    
    private static LocalDateTime lastPing = LocalDateTime.now();

	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		//handle request only when server is active;
		if (!BridgeGateController.isServerActive()) return;

		ByteArrayOutputStream baos = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		ServletOutputStream servletOut = null;

		String userName = "";
		String accountName = "";
		String stringValue = "";
		String area = "Workbench";

		String sessionId = "";
		String requestURI = "";
		String remoteAddr = "";
		String remoteHost = "";
		String loginFrom = "";

		try {
			sessionId = req.getSession().getId();
			requestURI = req.getRequestURI();
			remoteAddr = req.getRemoteAddr();
			remoteHost = req.getRemoteHost();
			loginFrom = "(" + remoteAddr + "/" + remoteAddr + ")";
			in = new DataInputStream(req.getInputStream());
			resp.setContentType("application/octet-stream");
			baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);
			out.flush();
			
			try{
				stringValue = in.readUTF();
			}catch (Exception e) { }
			
			String clientUsername = null;
			String clientPassword = null;
			String clientVersion = null;
			VersionInfo clientVersionInfo = new VersionInfo(0, 0, Optional.of(Integer.decode("0")), Optional.empty() );
	    	String fldDelim = "\u001F"; //DEFAULT 
	    	String recDelim = "\u001E"; //DEFAULT
	    	String grpDelim = "\u001D"; //DEFAULT
	    	
			// Header string format: AUTH_DATA: un=<user>&pwd=<password>&cv=<client version>
	    	if (stringValue.startsWith("AUTH_DATA: ")) {
	    		HashMap<String, String> authEntryMap = new HashMap<String, String>();
	    		String headerVal = stringValue.substring("AUTH_DATA: ".length());
	    		String[] authEntries = headerVal.split("\\&");
				for (String authEntry : authEntries) {
					int eqIdx = authEntry.indexOf("=");
					if (eqIdx > 0) {
						String key = URLDecoder.decode(authEntry.substring(0, eqIdx), "UTF-8");
						String val = URLDecoder.decode(authEntry.substring(eqIdx + 1), "UTF-8");
						authEntryMap.put(key, val);
					}
				}
				clientUsername = authEntryMap.get("un");
				userName = clientUsername;
				clientPassword = authEntryMap.get("pwd");
				clientVersion = authEntryMap.get("cv");
				if (clientVersion != null) {
					fldDelim = "\u001F"; //US = unit separator
					recDelim = "\u001E"; //RS = record separator
					grpDelim = "\u001D"; //GS = group separator
				} else {
					Log.warn(this.getClass(), "Request Received without GS_AUTH_CLIENT_VERSION for user: " + clientUsername);
				}
				stringValue = in.readUTF();
	    	} else {
	    		Log.warn(this.getClass(), "Request Received from " + loginFrom + " without AUTH_HEADER: " + stringValue);
	    	}
	    	if(Log.isDebug(this.getClass())) {
	    		Log.debug(this.getClass(), "Request Received: " + stringValue);
	    		Log.debug(this.getClass(), "Using Delimiters: " + fldDelim + " " + recDelim + " " + grpDelim);
	    	}
	    	
	    	try {
	    		if (clientVersion != null && !clientVersion.isEmpty()) {
		    		String[] splits = clientVersion.split("\\.");
		    		String major = "0";
		    		String minor = "0";
		    		String patch = "0";
		    		if (splits != null) {
		    			if (splits.length > 0) {
		    				major = splits[0];
		    			}
		    			if (splits.length > 1) {
		    				minor = splits[1];
		    			}
		    			if (splits.length > 2) {
		    				patch = splits[2];
		    			}
		    		}
		    		clientVersionInfo = new VersionInfo(Integer.decode(major), Integer.decode(minor), 
		    				Optional.of(Integer.decode(patch)), Optional.empty());
	    		}
	    	} catch(Exception ex) {
	    		Log.debug(this.getClass(), () -> " Error: " + ex.getMessage(), ex);
	    	}
	    	
	    	//if a command exists in the map, use that
	    	if (bgProxyReqMap.containsKey(stringValue)) {
	    		GUICommandExecutor executor = bgProxyReqMap.get(stringValue);
	    		ClientAuthentication auth = new ClientAuthentication(clientUsername, clientPassword, clientVersion);
	    		executor.execute(auth, in, out);
	    	} else if (BridgeGateController.isBGProxy && !bgProxyAllowed.contains(stringValue)) {
	    		//if BGProxy, return error msg
	    		out.writeUTF("_XX");
	    		out.writeUTF("_XX");
	    		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_RESOURCE_NOT_AVAILABLE_USE_"));
	    		dt.setNextPlaceHolder(BridgeGateController.getInstance().serverUrl);
	    		out.writeUTF(dt.getText());
	    	} else if (commandMap.containsKey(stringValue)) {
	    		GUICommandExecutor executor = commandMap.get(stringValue);
	    		ClientAuthentication auth = new ClientAuthentication(clientUsername, clientPassword, clientVersion);
	    		executor.execute(auth, in, out);
	    	}
	    	//_K
	    	else if (stringValue.equals("_K")) {
	    		out.writeUTF("_X4");
	    		out.writeUTF("_X4");
	    	}
			//_X30
    		else if (stringValue.equals("_X30")) {
				try {
					String key = in.readUTF();
					in.readUTF();
					User user = getUserWithoutPassword(key);
					if (user != null && user.isActive()) {
						out.writeUTF(createAccountsString(user, recDelim, fldDelim));
						out.writeUTF("_X1");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					}
					out.writeUTF(BridgeGateController.client);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
					out.writeUTF(BridgeGateController.client);
				}
			}
			//_K30
			else if (stringValue.equals("_K30")) {
    			try {
    				userName = in.readUTF();
    				String password = in.readUTF();
    				in.readUTF();
    				User user = login(userName, password, out, loginFrom);
    				if (user != null && user.isActive()) {
    					out.writeUTF(createAccountsString(user, recDelim, fldDelim));
    					out.writeUTF("_X1");
    				} else {
    					out.writeUTF("_X0");
    					out.writeUTF("_X0");
    					out.writeUTF("_X0");
    				}
					out.writeUTF(BridgeGateController.client);
					
					ArrayList perms = user.getPermissionIds();
					boolean hasTradingPartnerRights = false;
		    		boolean hasTradingPartnerViewRights = false;
					boolean hasTradingPartnerModifyValueRights = false;
					boolean hasManageWorkflowRights = false;
					boolean hasManageWorkflowViewRights = false;
					boolean hasTrackingReportsRights = false;
					boolean hasTrackingReportsViewRights = false;
		    		boolean hasAccountDataRights = false;
		    		boolean hasDataConnectionRights = false;
		    		boolean hasTemplateTransferRights = false;
		    		boolean hasDataDepotRights = false;
					if (perms != null) {
			    		for (Object perm :perms) {
			    			if ("14".equals(perm)) {
			    				hasTradingPartnerRights = true;
			    			}
							if("22".equals(perm)) {
			    				hasTradingPartnerViewRights = true;
			    			}
							if("25".equals(perm)) {
			    				hasTradingPartnerModifyValueRights = true;
			    			}
							if("23".equals(perm)) {
			    				hasManageWorkflowRights = true;
			    			}
							if("24".equals(perm)) {
			    				hasManageWorkflowViewRights = true;
			    			}
							if("65".equals(perm)) {
			    				hasTrackingReportsRights = true;
			    			}
							if("66".equals(perm)) {
			    				hasTrackingReportsViewRights = true;
			    			}
			    			if ("15".equals(perm)) {
			    				hasAccountDataRights = true;
			    			}
			    			if ("16".equals(perm)) {
			    				hasDataConnectionRights = true;
			    			}
							if("21".equals(perm)) {
			    				hasTemplateTransferRights = true;
			    			} 
							if("19".equals(perm)) {
			    				hasDataDepotRights = true;
			    			}
			    		}
					}
					out.writeUTF( (hasTradingPartnerRights?"TRUE":"FALSE") + fldDelim + (hasTradingPartnerViewRights?"TRUE":"FALSE") + fldDelim + (hasManageWorkflowRights?"TRUE":"FALSE") + 
							fldDelim + (hasManageWorkflowViewRights?"TRUE":"FALSE") + fldDelim + (hasAccountDataRights?"TRUE":"FALSE") + fldDelim +
							(hasDataConnectionRights?"TRUE":"FALSE")+ fldDelim + (hasTemplateTransferRights?"TRUE":"FALSE") +  fldDelim + (hasTradingPartnerModifyValueRights?"TRUE":"FALSE") +
							 fldDelim + (hasTrackingReportsRights?"TRUE":"FALSE") + fldDelim + (hasTrackingReportsViewRights?"TRUE":"FALSE"));
						
				}catch(Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
					out.writeUTF(BridgeGateController.client);
				}
    		} else if (stringValue.equals("_GET_TP_FOR_FTP")) {
    			area = "FTP Server";
    			try {
    				String key = in.readUTF();
    				User user = getUserWithoutPassword(key);
					if (user != null && user.isActive()) {
						out.writeUTF(createTradingPartnersString(user, recDelim, fldDelim));
						out.writeUTF("_X1");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					}
    			} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
    			}
    		} else if (stringValue.equals("_BGXML")) {
    			try {
    				String bgxmlFile = bc.getBridgeGateRootDir() + File.separator + "conf" + File.separator + "bridgegate.xml";
    				StringBuilder buf = new StringBuilder();
    				String line = "";
    				BufferedReader bufferedReader = new BufferedReader(new FileReader(bgxmlFile));
	                while ((line = bufferedReader.readLine()) != null) {
	                	buf.append(line).append(" ");
	                }
	                bufferedReader.close();
					out.writeUTF(buf.toString());
					out.writeUTF("_X1");
    			} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
    			}
    		} else if (stringValue.equals("_X35")) {
				try {
					String key = in.readUTF();
					String myBuild = in.readUTF();
					area = "FTP Server";
					User user = getUserWithoutPassword(key);
					authorizeUser(user, myBuild, out, "3.5", recDelim, fldDelim);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					if (e.getMessage().contains("EXCEPTION_LOGIN_DB_CONN")) {
						out.writeUTF("_X5");
						out.writeUTF("_X5");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					}
					
					out.writeUTF(BridgeGateController.client);
				}
			} else if (stringValue.equals("_K35")) {
				try {
					userName = in.readUTF();
					String password = in.readUTF();
					String myBuild = in.readUTF();
					User user = login(userName, password, out, loginFrom);
					if (user != null) {
						authorizeUser(user, myBuild, out, "3.5", recDelim, fldDelim);
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					if (e.getMessage().contains("EXCEPTION_LOGIN_DB_CONN")) {
						out.writeUTF("_X5");
						out.writeUTF("_X5");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					}
					out.writeUTF(BridgeGateController.client);
				}
			}
		//_X40, _X41
    	else if (stringValue.equals("_X40") || stringValue.equals("_X41")) {
				area = "SSH Server";
				try {
					String key = in.readUTF();
					String myBuild = in.readUTF();
					User user = getUserWithoutPassword(key);
					authorizeUser(user, myBuild, out, recDelim, fldDelim);
					if (stringValue.equals("_X41")) {
						userName = user.getUserName();
						accountName = user.getDefaultAccount();
						String ftpPath = user.getFtpStartDirectoryWithGroupSetting();
						String type = user.isAddUserToFtpStartDir() ? user.getType() : "";
						String userFolderPermission = 
								user.hasRight("FOLDER_FULL_RIGHTS") ? "FULL" : "RESTRICTED";
						out.writeUTF("ftpPath=" + ftpPath);
						out.writeUTF("type=" + type);
						out.writeUTF("fldrPerm=" + userFolderPermission);
						try {
							StringBuilder strBldr = new StringBuilder();
							if (clientVersion != null) {
								recDelim = "\u001E"; 
								grpDelim = "\u001D";
							}
							
							// Send the user's FTP sub-directories
							for (String ftpDir : user.getFtpDirs()) {
								strBldr.append(ftpDir);
								strBldr.append(recDelim);
							}
							if (strBldr != null) {
								out.writeUTF("ftpSubdirs=" + strBldr.toString());
							}
						} catch (Exception e) {
							Log.error(this.getClass(), e.getMessage(), e);
						}
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					if (e.getMessage().indexOf("EXCEPTION_LOGIN_DB_CONN") != -1) {
						out.writeUTF("_X5");
						out.writeUTF("_X5");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					}
					out.writeUTF(BridgeGateController.client);
				}
			} else if (stringValue.equals("_K40")) {
				try {
					userName = in.readUTF();
					String password = in.readUTF();
					String myBuild = in.readUTF();
					System.out.println("--->login");
					User user = login(userName, password, out, loginFrom);
	                 
	                 if(user != null)
	                 {
	                	 System.out.println("--->authorizeUser");
	                    authorizeUser(user, myBuild, out,clientVersion, recDelim, fldDelim);
	                 }
	                 else
	                 {
	                    logUserEvent("LOGIN_FAILURE_HISTORY_", userName, null, null, null, req, null);
	                 }
				} catch (Exception e) {
					System.out.println("----------------");
					System.out.println("message: " + e.getMessage());
					System.out.println("cause message: " + e.getCause().getMessage());
					System.out.println("----------------");
					Log.error(this.getClass(), e.getMessage(), e);
					if (e.getMessage().contains("EXCEPTION_LOGIN_DB_CONN")) {
						out.writeUTF("_X5");
						out.writeUTF("_X5");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					}
					out.writeUTF(BridgeGateController.client);
				}
			}
			else if (stringValue.equals("_SSO")) {
				try {
					userName = in.readUTF();
					in.readUTF();
					String myBuild = in.readUTF();
					String userGroup = in.readUTF();
					System.out.println("--->login");
					User user = null;
	                 
					userGroup = userGroup.equalsIgnoreCase("NONE") ? null : userGroup;
	                
					if(null!=userGroup) {
	                	user = getUserOrGroupWithoutPassword(userGroup);
	                	user.setUserName(userName);
	                } else {
	                	user = getUserWithoutPassword(userName);
	                }
					
	                 if(user != null) {
	                	 System.out.println("--->authorizeUser");
	                    authorizeUser(user, myBuild, out, recDelim, fldDelim);
	                 }
	                 else
	                 {
	                    logUserEvent("LOGIN_FAILURE_HISTORY_", userName, null, null, null, req, null);
	                 }
				} catch (Exception e) {
					System.out.println("----------------");
					System.out.println("message: " + e.getMessage());
					System.out.println("cause message: " + e.getCause().getMessage());
					System.out.println("----------------");
					Log.error(this.getClass(), e.getMessage(), e);
					if (e.getMessage().contains("EXCEPTION_LOGIN_DB_CONN")) {
						out.writeUTF("_X5");
						out.writeUTF("_X5");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					}
					out.writeUTF(BridgeGateController.client);
				}
			}
    	else if (stringValue.equals("_SAVE_CUSTOM_CHAR_MAPPINGS")) {
    			Log.debug(this.getClass(), () -> " Saving custom char mappings");
    			accountName = in.readUTF();
    			String data = in.readUTF();
    			if(Log.isDebug(this.getClass())) {
    				Log.debug(this.getClass(), " acct: " + accountName);
    			}
    			Log.debug(this.getClass(), () -> " data: " + data);
    			try {
    				ArrayList mappings = new ArrayList();
    				String[] groups = data.split("\u001D");
    				for(String group : groups) {
    					// an empty group ends the list
    					if(group.length() == 0) break;
    					if(Log.isDebug(this.getClass())) {
    						Log.debug(this.getClass(), " group: " + group);
    					}
    					CustomCharMapping ccm = new CustomCharMapping();
    					String[] recs = group.split("\u001E");
    					if(recs.length > 0) {
    						mappings.add(ccm);
    						
        					String rec = recs[0];
        					String vals[] = rec.split("\u001F");
        					String name = null;
        					String srcEnc = null;
        					String destEnc = null;
        					if(vals.length > 0) name = vals[0];
        					if(vals.length > 1) srcEnc = vals[1];
        					if(vals.length > 2) destEnc = vals[2];
        					ccm.setName(name);
        					ccm.setSrcCharset(srcEnc);
        					ccm.setDestCharset(destEnc);
        					if(Log.isDebug(this.getClass())) {
        						Log.debug(this.getClass(), "    name: " + name);
        						Log.debug(this.getClass(), "    src enc: " + srcEnc);
        						Log.debug(this.getClass(), "    dest enc: " + destEnc);
        					}
    					}
    					if(recs.length > 1) {
    						Log.debug(this.getClass(), () -> "    mappings found");
    						for(int j=1; j<recs.length; j++) {
        						String rec = recs[j];
        						String vals[] = rec.split("\u001F");
        						byte[] srcBytes = null;
        						byte[] destBytes = null;
        						if(vals.length > 0) srcBytes = GeneralUtil.getBytesFromHex(vals[0]);
        						if(vals.length > 1) destBytes = GeneralUtil.getBytesFromHex(vals[1]);
        						
        						ccm.addDetail(srcBytes, destBytes);
        					}
    					} else {
    						Log.debug(this.getClass(), () -> "    NO mappings found");
    					}
    				}
    				CustomCharPersister db = CustomCharPersister.getInstance();
    				db.saveMappings(accountName, mappings);
    				
    				//success
    				out.writeUTF("_X1");
    			} catch(Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
    		} else if (stringValue.equals("_LOAD_CUSTOM_CHAR_MAPPINGS")) {
    			accountName = in.readUTF();
    			try {
    				if(Log.isDebug(this.getClass())) {
    					Log.debug(this.getClass(), " loading char mappings for " + accountName);
    				}
    				CustomCharPersister db = CustomCharPersister.getInstance();
    				ArrayList mappings = (ArrayList)db.loadMappings(accountName, true);
    				Log.debug(this.getClass(), () -> " total mappings found: " + mappings.size());
    				StringBuffer buf = new StringBuffer();
    				for(int i=0; i<mappings.size(); i++) {
    					CustomCharMapping ccm = (CustomCharMapping)mappings.get(i);
    					String name = ccm.getName();
    					String srcEnc = ccm.getSrcCharset();
    					String destEnc = ccm.getDestCharset();
    					
    					buf.append(name + "\u001F" + srcEnc + "\u001F" + destEnc + "\u001E");
    					
    					MappingDetail[] details = ccm.getDetails();
    					for(int j=0; j<details.length; j++) {
    						if(details[j] != null) {
    							MappingDetail detail = details[j];
    							String srcBytes = GeneralUtil.getBytesInHex(detail.srcBytes);
    							String destBytes = GeneralUtil.getBytesInHex(detail.destBytes);
    							
    							buf.append(srcBytes + "\u001F" + destBytes + "\u001E");
    						}
    					}
    			
    					//finish string representing this group
    					buf.append("\u001D");
    				}
    				if(Log.isDebug(this.getClass())) {
    					Log.debug(this.getClass(), " data: " + buf.toString());
    				}
    				out.writeUTF(buf.toString());
    			} catch(Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
    			}
    		} else if(stringValue.equals("_GET_ACCOUNT_ID")) {
    			accountName = in.readUTF();
    			try {
    				String accountId = TradingPartnerPersister.getInstance().getAccountIdForAccountName(accountName);
    				out.writeUTF(accountId);
    			} catch(Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
    			}
    		} else if(stringValue.equals("_GET_CACHE_FOR_ACCOUNT")) {
    			accountName = in.readUTF();
    			try {
    				StringBuffer buffer = new StringBuffer();
    				AccountCache acctCache = BridgegatePersister.getInstance().getAccountCache(accountName);
    				HashMap cache = acctCache.getCache();
    				Log.debug(this.getClass(), () -> " CACHE: " + cache);
    				String key;
    				Object value;
    				for(Object o : cache.keySet()) {
    					key = (String)o;
    					value = cache.get(key);
    					if(value instanceof Map) {
    						buffer.append("MAP\u001F").append(key).append("\u001F");
    						//iterate and add into buffer
    						Map hm = (Map)value;
    						for(Object o1 : hm.keySet()) {
    							key = (String)o1;
    							value = hm.get(key);
    							buffer.append(key).append("\u001F").append(value).append("\u001E");
        					}
    						buffer.append("\u001D");
    					} else if(value instanceof String) {
    						buffer.append("STRING\u001F" + key + "\u001F" + value + "\u001D");
    					}
					}
    				
    				while(buffer.toString().length() > 10000) {
    					String chunk = buffer.substring(0, 9999);
    					buffer.delete(0, 9999);
    					out.writeUTF(chunk);
    					out.writeUTF("MORE");
    				}
    				out.writeUTF(buffer.toString());
    				out.writeUTF("DONE");
    			} catch(Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
    			}
    		} else if(stringValue.equals("_GET_TPI_FOR_ACCOUNT_BY_LIST")) {
    			String accountId = in.readUTF();
    			String ids = in.readUTF();
    			String[] idArray = (ids!=null)? ids.split("\u001F"):null;
    			ArrayList<String> idList = (idArray!=null)?new ArrayList<String>(Arrays.asList(idArray)):new ArrayList<String>(1);
    			try {
    				StringBuffer buffer = new StringBuffer();
    				WFSession wfSession = new WFSession();
    				wfSession.setTestWorkflow(false);
    				TradingPartnerInfo tradingPartner = TradingPartnerPersister.getInstance().getTPIByIdList(accountId,idList,wfSession);
    				String id = tradingPartner.getAccountFieldId();
    				String tp = tradingPartner.getTradingPartnerId();
    				String acctId = tradingPartner.getAccountId();
    				String key = tradingPartner.getFieldKey();
    				String value = tradingPartner.getFieldValue();
    				String search = tradingPartner.getSearchable();
    				String cnt=""+tradingPartner.getNumberOfTPThatMatchLookup();
    				ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
    				if(innerTPList.isEmpty() && (null==tp || tp.isEmpty())) {
    					buffer.append(id + "\u001F" + tp + 
    	    	        		"\u001F" + acctId + 
    	    	        		"\u001F" + key + 
    	    	        		"\u001F" + value + 
    	    	        		"\u001F" + search + 
    	    	        		"\u001F" + cnt + 
    	    	        		"\u001E");
    				}
    				for(int j = 0; j < innerTPList.size(); j++) {
	    				TradingPartnerInfo innerTP = (TradingPartnerInfo)innerTPList.get(j);
	    				id = innerTP.getAccountFieldId();
	    	        	tp = innerTP.getTradingPartnerId();
	    	        	acctId = innerTP.getAccountId();
	    	        	key = innerTP.getFieldKey();
	    	        	value = innerTP.getFieldValue();
	    	        	search = innerTP.getSearchable();
	    	        	buffer.append(id + "\u001F" + tp + 
	    	        		"\u001F" + acctId + 
	    	        		"\u001F" + key + 
	    	        		"\u001F" + value + 
	    	        		"\u001F" + search + 
	    	        		"\u001F" + cnt + 
	    	        		"\u001E");
    				}
    				while(buffer.toString().length() > 10000) {
    					String chunk = buffer.substring(0, 9999);
    					buffer.delete(0, 9999);
    					out.writeUTF(chunk);
    					out.writeUTF("MORE");
    				}
    				out.writeUTF(buffer.toString());
    				out.writeUTF("DONE");
    			} catch(Exception e) {
    				if (e != null && e.getMessage().contains("trading")) {
    					Log.info(this.getClass(), "Exception thrown: Trading Partner not found exception "+ e.getMessage());
    				} else {
    					Log.error(this.getClass(), e.getMessage(), e);
    				}
    			}
    		} else if(stringValue.equals("_GET_TPIDS_FOR_ACCOUNT")) {
    			accountName = in.readUTF();
    			String accountId = in.readUTF();
    			Account account = new Account(accountName);
    			account.setAccountId(accountId);
    			try {
    				StringBuffer buffer = new StringBuffer();
    				TradingPartnerPersister.getInstance().getTradingPartnerInfo(account);
    				ArrayList tps = account.getTradingPartnerInfoList();
    				if (tps == null) {
    					tps = new ArrayList();
    				}
    				tps.addAll(account.getAccountInfoList());
    		        for(int i = 0; i < tps.size(); i++) {
    		        	TradingPartnerInfo tradingPartner = (TradingPartnerInfo)tps.get(i);
    		        	String id = tradingPartner.getAccountFieldId();
    		        	String tp = tradingPartner.getTradingPartnerId();
    		        	String acctId = tradingPartner.getAccountId();
    		        	String key = tradingPartner.getFieldKey();
    		        	String value = tradingPartner.getFieldValue();
    		        	String search = tradingPartner.getSearchable();
    		        	ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
    		        	if(innerTPList.isEmpty() && (null==tp || tp.isEmpty())) {
	    		        	buffer.append(id + "\u001F" + tp + 
	    	        		"\u001F" + acctId + 
	    	        		"\u001F" + key + 
	    	        		"\u001F" + value + 
	    	        		"\u001F" + search + 
	    	        		"\u001E");
    		        	}
    				for(int j = 0; j < innerTPList.size(); j++) {
    				TradingPartnerInfo innerTP = (TradingPartnerInfo)innerTPList.get(j);
    				id = innerTP.getAccountFieldId();
    	        	tp = innerTP.getTradingPartnerId();
    	        	acctId = innerTP.getAccountId();
    	        	key = innerTP.getFieldKey();
    	        	value = innerTP.getFieldValue();
    	        	search = innerTP.getSearchable();
    	        	buffer.append(id + "\u001F" + tp + 
    	        		"\u001F" + acctId + 
    	        		"\u001F" + key + 
    	        		"\u001F" + value + 
    	        		"\u001F" + search + 
    	        		"\u001E");
    				}
    		        }
    				while(buffer.toString().length() > 10000) {
    					String chunk = buffer.substring(0, 9999);
    					buffer.delete(0, 9999);
    					out.writeUTF(chunk);
    					out.writeUTF("MORE");
    				}
    				out.writeUTF(buffer.toString());
    				out.writeUTF("DONE");
    			} catch(Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
    			}
    		} else if (stringValue.equals("_DBPAR")) {
				try {
					out.writeUTF(GeneralUtil.tokenize(bc.getDBPoolAttributes()));
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_ALST")) {
				try {
					out.writeUTF(GeneralUtil.tokenize(bc.getAdapterNameMap()));
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_FTPPAR")) {
				area = "FTP Server";
				try {
					out.writeUTF(bc.ftpProxyServerHostIP);//proxyFtpServerIP
					out.writeUTF(bc.ftpUserRoot);
					out.writeUTF(bc.serverUrl);
					out.writeUTF(bc.ftpProxyServerPort); //proxyFtpServerPort
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_AS2PAR")) {
				try {
					out.writeUTF(bc.AS2Root);
					out.writeUTF(bc.AS2PathToKeyStore);
					out.writeUTF(bc.AS2KeyStorePass);
					out.writeUTF(bc.serverUrl);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_JMSPAR")) {
				try {
					out.writeUTF(bc.JMS_URL);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_ENCYLST")) {
				try {
					Iterator itr = bc.getEncryptionMap().keySet().iterator();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						HashMap mp = (HashMap) bc.getEncryptionMap().get(key);
						if(Log.isDebug(this.getClass())) {
							Log.debug(this.getClass(), " _ENCYLST="+key+fldDelim+GeneralUtil.tokenize(mp));
						}
						out.writeUTF(key + fldDelim + GeneralUtil.tokenize(mp));
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("ENCODING")) {
				// no action for ENCODING
			} else if (stringValue.equals("_DBDVR")) {
				try {
					Iterator itr = bc.getDatabaseDrivers().keySet().iterator();
					while (itr.hasNext()) {
						String key = (String) itr.next();
						HashMap mp = (HashMap) bc.getDatabaseDrivers().get(key);
						out.writeUTF(key + fldDelim + GeneralUtil.tokenize(mp));
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_COMPTYPES")) {
				try{
					Iterator itr = bc.getCompressionMap().keySet().iterator();
					while(itr.hasNext()){
						String key = (String)itr.next();
						HashMap mp=(HashMap)bc.getCompressionMap().get(key);
						if(Log.isDebug(this.getClass())) {
							Log.debug(this.getClass(), " _COMPTYPES="+key+fldDelim+GeneralUtil.tokenize(mp));
						}
						out.writeUTF(key+fldDelim+GeneralUtil.tokenize(mp));
					}
				}catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_80Update")) {
				Log.debug(this.getClass(), () -> " Client updater request: process service pack update");
				File servicePackHome = new File(bc.getServerRootDir(), "webapps/update/update_root");
				try {
					List<String> shas = getRecursiveSHA(servicePackHome).collect(Collectors.toList());
					for (String sha: shas) {
						Log.debug(this.getClass(), () -> "Sending sha information " + sha);
						out.writeUTF(sha);
					}
					
					// send completion
					out.writeUTF("_X1");
				} catch (IOException e) {
					Log.warn(this.getClass(), "Could not send service pack information: :" + e.getMessage());
					Log.debug(this.getClass(), () -> e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
				
			} else if (stringValue.equals("_30Update")) {
				Log.debug(this.getClass(), () -> " Client Updater Request was made");
				try {
					String clientBuildNumber = in.readUTF();
					int clientBuildNumberAsInt = 1;
					try {
						clientBuildNumberAsInt = Integer.parseInt(clientBuildNumber);
						Log.debug(this.getClass(), () -> " Client Build Number was valid");
					} catch (Exception e) {
						Log.info(this.getClass(), " Client Build Number was bad, resetting...");
						clientBuildNumberAsInt = 1;
					}
					ArrayList updates = new ArrayList();
					String serverRoot = bc.getServerRootDir();
					String updateRootDir = serverRoot + "/webapps/update/update_root";
					recurseUpdateDirectory(updateRootDir, updates, clientBuildNumberAsInt);

					// put all updates into one string with terminator
					String retVal = "";
					for (int i = 0; i < updates.size(); i++) {
						String fileName = (String) updates.get(i);
						retVal += fileName + "*";
					}
					out.writeUTF(retVal);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_C")) {
				BufferedReader autoUpdateReader = null;
				try {
					requestURI = req.getRequestURI();
					String requestURL = req.getRequestURL().toString();
					requestURL = requestURL.substring(0, requestURL.indexOf(requestURI));
					URL url = new URL(requestURL + "/update/autoupdate.html");
					if (Log.isDebug(this.getClass())) {
						Log.debug(this.getClass(), " Looking for autoupdate.html file here: " + url);
					}
					try {
						autoUpdateReader = new BufferedReader(new InputStreamReader(url.openStream()));
					} catch (ConnectException e) {
						if (requestURL.lastIndexOf(":") > 8) {
							requestURL = requestURL.substring(0, requestURL.lastIndexOf(":"));
							if (Log.isDebug(this.getClass())) {
								Log.debug(this.getClass(), " Second Attempt: Looking for autoupdate.html file here: " + requestURL + "/update/autoupdate.html");
							}
							url = new URL(requestURL + "/update/autoupdate.html");
							autoUpdateReader = new BufferedReader(new InputStreamReader(url.openStream()));
						}
					}
					String buildNumber = autoUpdateReader.readLine();
					if (buildNumber != null) {
						out.writeUTF(buildNumber);
					} else {
						out.writeUTF("1");
					}
					String permissions = autoUpdateReader.readLine();
					if (permissions != null) {
						out.writeUTF(permissions);
					} else {
						out.writeUTF("12");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("1");
					out.writeUTF("12");
				} finally {
					try {autoUpdateReader.close();} catch (Exception e) {}
				}
			} else if (stringValue.equals("_PU1")) {
				try {
					out.writeUTF(BridgeGateController.client);

					String hostName = SystemManager.getLocalServer().getHostName();
					String hostAddress = SystemManager.getLocalServer().getHostAddress();
					String urlStr = "client_name=" + URLEncoder.encode(BridgeGateController.client, "UTF-8");
					urlStr += "&host_name=" + URLEncoder.encode(hostName, "UTF-8");
					urlStr += "&mac_address=" + URLEncoder.encode(NetworkInfo.getMacAddress(), "UTF-8");
					urlStr += "&host_address=" + URLEncoder.encode(hostAddress, "UTF-8");
					urlStr += "&language=" + URLEncoder.encode(LocalizedText.getLanguageString(), "UTF-8");
					urlStr += "&templatecount=" + BridgeGateController.getTemplatewCount();
					urlStr += "&workflowcount=" + BridgeGateController.getWorkflowCount();
					urlStr += "&server_version=" + Version.getVersionBuild();
					out.writeUTF(urlStr);
				} catch (Exception e) {
					out.writeUTF("_X0");
					out.writeUTF("_X0");
					out.writeUTF(BridgeGateController.client);
				}
			} else if (stringValue.equals("_PU2")) {
				try {
					String serverStr = in.readUTF();
					Ldtr.checkerrorlog(serverStr);
					out.writeUTF("_X1");
				} catch (Exception e) {
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_L")) {
				area = "SSH Server";
				try {
					userName = in.readUTF();
					String pwd = in.readUTF();
					String remoteIP = in.readUTF();
					String localAndRemoteIP = loginFrom + (remoteIP != null?(" remoteIP="+remoteIP):"");
					User user = login(userName, pwd, out, localAndRemoteIP);

					boolean hasUnsecured = false;
					boolean hasSSL = false;
					boolean hasSSH = false;
					if (user != null) {

						ArrayList perms = user.getPermissionIds();
						if (perms != null) {
							for (int i = 0; i < perms.size(); i++) {
								String perm = (String) perms.get(i);
								Log.debug(this.getClass(), () -> " PERM:111 - " + perm);
								if ("8".equals(perm)) {
									Log.debug(this.getClass(), () -> " Assigning Unsecured rights");
									hasUnsecured = true;
								}
								if ("9".equals(perm)) {
									Log.debug(this.getClass(), () -> " Assigning SSL rights");
									hasSSL = true;
								}
								if ("12".equals(perm)) {
									Log.debug(this.getClass(), () -> " Assigning SSH rights");
									hasSSH = true;
								}
							}
						}
						out.writeUTF("_X1");

						out.writeUTF(hasUnsecured ? "TRUE" : "FALSE");
						out.writeUTF(hasSSL ? "TRUE" : "FALSE");
						out.writeUTF(hasSSH ? "TRUE" : "FALSE");
						out.writeUTF(user.getFtpStartDirectoryWithGroupSetting());
						out.writeUTF(user.isAddUserToFtpStartDir() ? user.getType() : "");
					} else {
						out.writeUTF("_X0");
						out.writeUTF("FALSE");
						out.writeUTF("FALSE");
						out.writeUTF("FALSE");
						out.writeUTF("");
						out.writeUTF("");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("FALSE");
					out.writeUTF("FALSE");
					out.writeUTF("FALSE");
					out.writeUTF("");
					out.writeUTF("");
				}
			} else if (stringValue.equals("_MT")) {
				try {
					Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");
					String fileToMark = in.readUTF();
					userName = in.readUTF();
					if(Log.isDebug(this.getClass())) {
						Log.debug(this.getClass(), " Marking " + fileToMark.toLowerCase() + " as " + userName);
					}
					prefs.put(fileToMark.toLowerCase(), userName);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_UT")) {
				try {
					Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");
					String fileToMark = in.readUTF();
					userName = in.readUTF();
					Log.debug(this.getClass(), () -> " Unmarking " + fileToMark.toLowerCase() + " as null");
					prefs.put(fileToMark.toLowerCase(), "null");
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);

				}
			} else if (stringValue.equals("_Q0")) {
				try {
					Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");
					String subDirectory = in.readUTF();
					String extension = in.readUTF();
					String[] files = FileUtil.getDirectoryListing(subDirectory, 1, extension);
					String retVal = "";
					String locks = "";
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							String file = files[i];
							if (extension != null && extension.equals("DIRECTORY")) {
								retVal += file + recDelim;
							} else if (file.toLowerCase().endsWith(extension.toLowerCase())) {
								String name = file.substring(0, file.length());
								retVal += name + recDelim;

								String locker = prefs.get(subDirectory.toLowerCase() + "/" + name.toLowerCase(), "null");
								locks += locker + recDelim;
							}
						}
					}
					out.writeUTF(retVal);
					out.writeUTF(locks);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);

				}
			} else if (stringValue.equals("_Q1")) {
				try {
					Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");
					accountName = in.readUTF();
					String retVal = "";
					String locks = "";
					String[] comGroups = FileUtil.getDirectoryListing(accountName, 1, "DIRECTORY");
					if (comGroups != null) {
						for (int i = 0; i < comGroups.length; i++) {
							String file = comGroups[i];
							retVal += file + recDelim;
							String locker = prefs.get(accountName.toLowerCase() + "/" + file.toLowerCase() + ".xml", "null");
							locks += locker + recDelim;
						}
					} else {
						retVal = recDelim;
						locks = recDelim;
					}
					out.writeUTF(retVal);
					out.writeUTF(locks);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("User not authorized" + recDelim);
				}
			} else if (stringValue.equals("_RSR")) {
				try {
					String fileName = in.readUTF();
					String revId = in.readUTF();
					String fileData = templateArchiveManager.retrieveFileByRevisionId(fileName, revId);
					Log.debug(this.getClass(), () -> " _RSR FOUND: " + fileData);
					writeLargeText(fileData, out);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_RRH")) {
				try {
					String fileName = in.readUTF();
					String fileData = templateArchiveManager.getRevisionHistoryForFile(fileName);
					writeLargeText(fileData, out);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_W")) {
				if (clientVersion == null) {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
				} else {
					try {
						String groupName = "NA";
						boolean success = false;

						if (clientVersion.startsWith("9.0.8")) {
							groupName = in.readUTF();
						}
						String fileName = in.readUTF();

						userName = null;
						String date = null;
						String reason = null;
						try {
							userName = in.readUTF();
						} catch (Exception e) { }
						try {
							date = in.readUTF();
						} catch (Exception e) { }
						try {
							reason = in.readUTF();
						} catch (Exception e) { }

						// groupName follows the other fields for other client versions
						try {
							if (!clientVersion.startsWith("9.0.8")) {
								groupName = in.readUTF();
							}
						} catch (Exception e) { }
						
						// realign the fields when they arrived shifted by one
						try {
							if ("UNKNOWN".equalsIgnoreCase(date) || "IMPORTFORDIFF".equalsIgnoreCase(date)) {
								String correctFilename = groupName;
								String correctUserName = fileName;
								String correctDate = userName;
								String correctReason = date;
								fileName = correctFilename;
								userName = correctUserName;
								date = correctDate;
								reason = correctReason;
							}
						} catch (Exception e) {  }

						String fileData = SystemManager.getFileEJB().getFile(fileName, 1);
						
						// send DONE after an empty string so the client exits
						// gracefully instead of hitting an EOF
						if (fileData == null) {
							out.writeUTF("");
							out.writeUTF("DONE");
						} else if (fileData.length() <= 10000) {
							out.writeUTF(fileData);
							out.writeUTF("DONE");
							success = true;
						} else if (fileData != null) {
							StringBuffer buffer = new StringBuffer(fileData);
							while (buffer.toString().length() > 10000) {
								String chunk = buffer.substring(0, 9999);
								buffer.delete(0, 9999);
								out.writeUTF(chunk);
								out.writeUTF("MORE");
							}
							out.writeUTF(buffer.toString());
							out.writeUTF("DONE");
							success = true;
						}

						if (success) {
							String acctName = null;
							try {
								String stdFileName = fileName.replace('\\', '/');
								if (stdFileName.endsWith(".xml")) {
									stdFileName = stdFileName.toLowerCase();
									if (stdFileName.startsWith("/"))
										stdFileName = stdFileName.substring(1);
									String[] pathComps = stdFileName.split("\\/+");
									if (pathComps.length > 2) {
										acctName = pathComps[0];
									}
								}
							} catch (Exception e) {
							}
							if (reason != null && !reason.equals("IMPORTFORDIFF")) {
								try {
									String node = fileName;
									node = node.replace('\\', '/');
									if (node.startsWith("/"))
										node = "/bridgegate" + node;
									else
										node = "/bridgegate/" + node;
									node = replace(node, "//", "/");
									Preferences prefs = getUserPreference(node.toLowerCase());
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("groupName", groupName);
									logUserEvent("USEREVENT_ACTION_IMPORT", userName, acctName, fileName, prefs, req, params);
								} catch (Throwable e) {}
							}
						}

					} catch (NullPointerException e) {
					} catch (Exception e) {
						Log.error(this.getClass(), e.getMessage(), e);
					}
				}
			} else if (stringValue.equals("_Wbin")) {
				if (clientVersion == null) {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
				} else {
					try {
						String fileName = in.readUTF();
						byte[] fileData = SystemManager.getFileEJB().getFileAsBinary(fileName, 1);
						out.writeLong(fileData.length);
						out.write(fileData);
						out.writeUTF(fileName);
						
						
					} catch (Exception e) {
						Log.error(this.getClass(), e.getMessage(), e);
					}
				}
			} else if (stringValue.equals("_A")) {
				if (clientVersion == null) {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
				} else {
					String fileData = in.readUTF();
					String fileName = in.readUTF();
					String serverHasReturnedWarning = null; 
					userName = null;
					String date = null;
					String comment = null;
					String groupId = null;
					String exportAction = null;
					
					if (fileName.equals("MORE")) {
						while (fileName.equals("MORE")) {
							String nextChunk = in.readUTF();
							fileData += nextChunk;
							fileName = in.readUTF();
						}
					}
					try{
		        		serverHasReturnedWarning = in.readUTF();
		        		userName = in.readUTF();
						date = in.readUTF();
						exportAction = in.readUTF();
						comment = in.readUTF();
						groupId = in.readUTF();
		        	}catch(Exception e){
		        		serverHasReturnedWarning = null; 
		        	}
					String serverRevisionId = "[not retrieved]";
					String clientRevisionId = "[unknown]";
					String node = "[not known]";
					boolean receiveFile = true;
					
					// Do not accept a file whose revision id is lower than
					// or equal to what the server has, unless already warned
					if(fileData.indexOf("REVISION_ID") != -1){
						try{
							String revisionTail = fileData.substring(fileData.indexOf("REVISION_ID") + "REVISION_ID".length());
							revisionTail = revisionTail.substring(revisionTail.indexOf("\"") + 1);
							clientRevisionId = revisionTail.substring(0, revisionTail.indexOf("\""));
							
							node = fileName;
            			    node = node.replace('\\','/');
            			    if (node.startsWith("/"))
            			       node = "/bridgegate" + node;
            			    else
            			       node = "/bridgegate/" + node;
	            			node = replace(node,"//","/");
							Preferences prefs = getUserPreference(node.toLowerCase());
							serverRevisionId = prefs.get("REVISION_ID", "0");

							int srvId = Integer.parseInt(serverRevisionId);
							int clntId = Integer.parseInt(clientRevisionId);
							if(Log.isDebug(this.getClass())){
								Log.debug(this.getClass(), " Checking revisionid srvId: " + srvId + " clntId : " + clntId + " for node: " + node);
							}
							if(clntId <= srvId){
								if("TRUE".equals(serverHasReturnedWarning)){
									if(Log.isDebug(this.getClass())){
										Log.debug(this.getClass(), " Server has already warned user, overwriting now: "+fileName);
									}
								}else{
									if(Log.isDebug(this.getClass())){
										Log.debug(this.getClass(), " NOT accepting file, prompt user the overwrite: "+ fileName);
									}
									
									//tell client revisionid already exists
									out.writeUTF("_X2");
									out.writeUTF(serverRevisionId);
									receiveFile = false;
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
					if(receiveFile){
						if(Log.isDebug(this.getClass())){
							Log.debug(this.getClass(), " Accepting file: "+ fileName);
						}
						
						//accept the file from the client...
						try {
							String msg = BridgeGateController.getLicenseViolationMessage();
							if (msg != null && msg.length() > 0) {
								out.writeUTF("_X0");
								out.writeUTF(msg);
							} else {
								
								String acctName = null;
								String stdFileName  = fileName.replace('\\','/');
								if(stdFileName.endsWith(".xml")) {
									stdFileName = stdFileName.toLowerCase();
									if(stdFileName.startsWith("/")) stdFileName = stdFileName.substring(1);
									String[] pathComps = stdFileName.split("\\/+");
									if(pathComps.length==3) {
										acctName = pathComps[0];
										String wfGroup = pathComps[1];
										WorkflowGroup dummyWFGroup= new WorkflowGroup();
										dummyWFGroup.setAccountName(acctName);
										dummyWFGroup.setName(wfGroup);
										WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
										Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);
										if(tempWF.hasLegacySchedules()) {
											EncodeableMessage encMsg = new EncodeableMessage("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
											encMsg.addArgument(fileName);
											throw new BridgeGateException(LocalizedText.encodeMessage(encMsg));
										}
									}
								}
								
								if(Log.isDebug(this.getClass())){
									Log.debug(this.getClass(), " Calling TemplateArchiveManager with: "+ fileName);
								}
								templateArchiveManager.archiveTemplate(fileName, fileData, userName, clientRevisionId, groupId, comment);
								
								String prefsStr = node.toLowerCase() + "~" + clientRevisionId+ "~" + userName+  "~" + date;
								
								SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1, prefsStr);
								
								out.writeUTF("_X1");
								
								try{
			            			Preferences prefs = getUserPreference(node.toLowerCase());
		            			    serverRevisionId = prefs.get("REVISION_ID", "?");
									prefs.put("REVISION_ID", ""+clientRevisionId);
									
									//get export information
									prefs.put("USERNAME", ""+userName);
									prefs.put("DATE", ""+date);
									
									
									//prepare logging
									if(Log.isDebug(this.getClass())){
										Log.debug(this.getClass(), " Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId+ " for node: "+ node);
									}
									
									try{ //do not prevent import in case of logging error
										String action = "USEREVENT_ACTION_MODIFY";
										if (exportAction != null) {
											if (!action.equals(exportAction)) {
												action = "USEREVENT_ACTION_EXPORTNEW";
											}
										}
										logUserEvent(action, userName, acctName, fileName, prefs, req, null);
									}catch(Throwable e){}
									
								}catch(Exception e){
									Log.info(this.getClass(), " Exception Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId+ " for node: "+ node);
									e.printStackTrace();
									
									BridgeGateController.sendSysAdminErrorEmail("Error updating Java Registry on server for export file", "Hello,\r\n\r\nI attempted to update the Java Registry from "+ serverRevisionId + " to : " + clientRevisionId+ " for node: "+ node + "\r\n\r\n" +
											"I was unable to because of an exception.  This means that a file was exported to the server from a client, but the server was unable to update the Java Registry.  " +
											"The Java Registry will be updated when the server is restarted.");
								}
							}
						} catch (Exception e) {
							if(Log.isDebug(this.getClass())){
								Log.debug(this.getClass(), " Error with file: "+ fileName+"Exception:"+e.getMessage());
							}
							
							out.writeUTF("_X0");
							if (e.getMessage() != null) {
								out.writeUTF(e.getMessage());
							}
						}
					}
				}	
			} else if (stringValue.equals("_Fbin")) {
				String fileName = in.readUTF();
				String fullPath = FileUtil.prefixFile(fileName, 4);
				FileUtil.checkDirectoryPath(fullPath);
				FileUtil.writeToFile(in, fullPath);
			} else if (stringValue.equals("_Abin")) {
				if (clientVersion == null) {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
				} else {
					long fileLength = in.readLong();
					byte[] data = new byte[(int) fileLength];
					in.read(data);
					String fileName = in.readUTF();
					Log.debug(this.getClass(), () -> " !!!!!!!!!!!!!Incoming fileName: " + fileName);
					try {
						SystemManager.getFileEJB().writeFileToAllServers(data, fileName, 1);
						out.writeUTF("_X1");
					} catch (Exception e) {
						out.writeUTF("_X0");
					}
				}
			} else if (stringValue.equals("_RE_WFS")) { // Refresh workflows
														// only
				try {
					SystemManager.getSystem().refreshWorkflows();
					BridgeGateController bc = BridgeGateController.getInstance();
					bc.refreshWfGroupMap();
					bc.loadWfGroupMap();
					out.writeUTF("_X1");
				} catch (Exception e) {
					out.writeUTF("_XO");
				}
			} else if (stringValue.equals("_CHK_DISABLED_SVCS")) { // resync
				try {
					Log.debug(this.getClass(), () -> "_CHK_DISABLED_SVCS:");
					SystemManager.getSystem().checkDisabledServices();
					out.writeUTF("_X1");
				} catch (Exception e) {
					out.writeUTF("_XO");
				}
			} else if (stringValue.equals("_CHK_DISABLED_SCHEDS")) { // resync
				try {
					Log.debug(this.getClass(), () -> "_CHK_DISABLED_SCHEDS:");
					SystemManager.getSystem().checkDisabledSchedules();
					out.writeUTF("_X1");
				} catch (Exception e) {
					out.writeUTF("_XO");
				}
			} else if (stringValue.equals("_RE_SCHEDS")) { // resync
				boolean success = true;
				try {
					Log.debug(this.getClass(), () -> "_RE_SCHEDS:");
					try {
						SystemManager.getSystem().refreshScheduler();
					} catch (Exception ex) {
						Log.error(this.getClass(), "_RE_SCHEDS SystemManager error: ", ex);
						success = false;
					}

					try {
						SystemManager.getSchedulerEJB().refreshSchedules();
					} catch (Exception ex) {
						Log.error(this.getClass(), "_RE_SCHEDS Scheduler error: ", ex);
						success = false;
					}
				} catch (Exception e) {
					success = false;
				}

				if (success) {
					out.writeUTF("_X1");
				} else {
					out.writeUTF("_XO");
				}
			} else if (stringValue.equals("_D")) {
				try {
					String fileName = in.readUTF();
					
					userName = null;
					String date = null;
					try{
						userName = in.readUTF();
						date = in.readUTF();
					}catch(Exception e){}
					
					SystemManager.getFileEJB().deleteFileFromAllServers(fileName, 1);
					
					String acctName = null;
					String stdFileName  = fileName.replace('\\','/');
					if(stdFileName.endsWith(".xml")) {
						stdFileName = stdFileName.toLowerCase();
						if(stdFileName.startsWith("/")) stdFileName = stdFileName.substring(1);
						String[] pathComps = stdFileName.split("\\/+");
						if(pathComps.length > 2) {
							acctName = pathComps[0];
						}
					}
					try {
						String node = fileName;
						node = node.replace('\\','/');
						if (node.startsWith("/"))
						   node = "/bridgegate" + node;
						else
						   node = "/bridgegate/" + node;
						node = replace(node,"//","/");
						Preferences prefs = getUserPreference(node.toLowerCase());
						logUserEvent("USEREVENT_ACTION_DELETE", userName, acctName, fileName, prefs, req, null);
					} catch (Throwable e) {}
				
					out.writeUTF("_X1");
				} catch (Exception e) {
					out.writeUTF("_X0");
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_DUPE_BGSCKT")) {
				doCheckForDupeBGSocket(in, out, "");
			} else if (stringValue.equals("_DUPE_BGWEB")) {
				doCheckForDupeBGWeb(in, out, "");
			} else if (stringValue.equals("_ACC")) {
				try {
					String ftpUserRoot = bc.ftpUserRoot;
                    AdminPersister db = AdminPersister.getInstance(); 
					HashMap <String,String>accts = db.getAllAccounts();

					Iterator it = accts.keySet().iterator();
					while (it.hasNext()) {
						String acctId = (String) it.next();
						String acctName = accts.get(acctId);
						System.out.println(" AccountId " + acctId + " Name=" + acctName);
						out.writeUTF(acctId);
						out.writeUTF(acctName);
					}

				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_M")) {
				area = "FTP Server";
				try {
					String ftpUserRoot = bc.ftpUserRoot;
 
				    
                    AdminPersister db = AdminPersister.getInstance(); 
					HashMap accts = db.getAllActiveAccounts();
					
					out.writeUTF("/ /tmp *");
					Iterator it = accts.keySet().iterator();
					while (it.hasNext()) {
						String acctName = (String) it.next();
						ArrayList users = (ArrayList)accts.get(acctName);
						
						String directories = "/" + acctName + " " + ftpUserRoot + "/" + acctName + " +" + acctName + "Group";
						String groupRights = "group " + acctName + "Group admin";

						for (int i = 0; i < users.size(); i++)
							groupRights = groupRights + " " + users.get(i);
						
						out.writeUTF(groupRights);
						out.writeUTF(directories);
					}

				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_U1")) {
				try {
					accountName = in.readUTF();
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					ArrayList keys = db.getDistinctTradingPartnerKeysForAccountName(accountName);
					String tradingKeys = "";

					for (int i = 0; i < keys.size(); i++) {
						tradingKeys += fldDelim + keys.get(i);
					}// tokenize the array list
					if (tradingKeys.length() <= 10000) {
						out.writeUTF(tradingKeys);
						out.writeUTF("DONE");
					} else {
						StringBuffer buffer = new StringBuffer(tradingKeys);
						while (buffer.toString().length() > 10000) {
							String chunk = buffer.substring(0, 9999);
							buffer.delete(0, 9999);
							out.writeUTF(chunk);
							out.writeUTF("MORE");
						}
						out.writeUTF(buffer.toString());
						out.writeUTF("DONE");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_U2")) {
				try {
					accountName = in.readUTF();
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					ArrayList keys = db.getDistinctAccountKeysForAccountName(accountName);
					String tradingKeys = "";

					for (int i = 0; i < keys.size(); i++) {
						tradingKeys += fldDelim + keys.get(i);
					}// tokenize the array list
					if (tradingKeys.length() <= 10000) {
						out.writeUTF(tradingKeys);
						out.writeUTF("DONE");
					} else {
						StringBuffer buffer = new StringBuffer(tradingKeys);
						while (buffer.toString().length() > 10000) {
							String chunk = buffer.substring(0, 9999);
							buffer.delete(0, 9999);
							out.writeUTF(chunk);
							out.writeUTF("MORE");
						}
						out.writeUTF(buffer.toString());
						out.writeUTF("DONE");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_WFG_LIST")) {
				doWfGroupList(in, out, "", clientVersionInfo);
			} else if (stringValue.equals("_WFG_LIST_ALL")) {
				doWfGroupList(in, out, "ALL", clientVersionInfo);
			} else if (stringValue.equals("_J")) {
				try {
					String tradingKeys = in.readUTF();
					accountName = in.readUTF();
					if (accountName.equals("MORE")) {
						while (accountName.equals("MORE")) {
							String nextChunk = in.readUTF();
							tradingKeys += nextChunk;
							accountName = in.readUTF();
						}
					}
					
					HashMap tradingPartnersForAccount = parseAccountKeys(tradingKeys, recDelim, fldDelim, grpDelim);
					// insert in the db

						TradingPartnerPersister db = TradingPartnerPersister.getInstance();
						db.setTradingPartnerKeysForAccountName(tradingPartnersForAccount, accountName);
					
					out.writeUTF("_X1");
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_E")) {
				try {
					accountName = in.readUTF();
					String tradingKeys = getTradingPartnerNamesForAccountName(accountName, fldDelim);
					if (tradingKeys.length() <= 10000) {
						out.writeUTF(tradingKeys);
						out.writeUTF("DONE");
					} else {
						StringBuffer buffer = new StringBuffer(tradingKeys);
						while (buffer.toString().length() > 10000) {
							String chunk = buffer.substring(0, 9999);
							buffer.delete(0, 9999);
							out.writeUTF(chunk);
							out.writeUTF("MORE");
						}
						out.writeUTF(buffer.toString());
						out.writeUTF("DONE");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_J2")) {
				try {
					String tradingKeys = in.readUTF();
					accountName = in.readUTF();
					if (accountName.equals("MORE")) {
						while (accountName.equals("MORE")) {
							String nextChunk = in.readUTF();
							tradingKeys += nextChunk;
							accountName = in.readUTF();
						}
					}
					HashMap tradingPartnersForAccount = parseAccountKeys(tradingKeys, recDelim, fldDelim,grpDelim);

					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					db.setAccountKeysForAccountName(tradingPartnersForAccount, accountName);
					out.writeUTF("_X1");
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_H")) {
				try {
					accountName = in.readUTF();
					String dataConnections = createDataConnections(accountName, clientVersion);
					writeChunked(out, dataConnections);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}

			}else if (stringValue.equals("_AS2_PDC")) {
				try{
					BridgegatePersister db = BridgegatePersister.getInstance();
					String dataConnections = db.getDataConnectionsForAllAccounts("AS2", fldDelim, recDelim, grpDelim);					
					writeChunked(out, dataConnections);
				} catch (Exception e){
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			
			}else if (stringValue.equals("_H3")) {
				try {
					String dataConnections = in.readUTF();
					accountName = in.readUTF();
					if (accountName.equals("MORE")) {
						while (accountName.equals("MORE")) {
							String nextChunk = in.readUTF();
							dataConnections += nextChunk;
							accountName = in.readUTF();
						}
					}
					
					String groupName = null;
					userName = null;
					try{
						groupName = in.readUTF();
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					User user = getUser(userName, groupName);
					
					HashMap dc = parseDataConnections(dataConnections, clientVersion, recDelim, fldDelim, grpDelim);
					BridgegatePersister db = BridgegatePersister.getInstance();
					boolean success = db.insertDataConnections(dc, accountName, clientVersion, user);
					try {
					ISystem sysBean = SystemManager.getSystem();
					try {
					  sysBean.clearPredefinedPools(accountName);
					} catch (Exception e) {Log.error(this.getClass(), e.getMessage(), e);}
					try{
					sysBean.clearDataConnectionCache();
					} catch (Exception e) {Log.error(this.getClass(), e.getMessage(), e);}
					} catch (Exception e) {Log.error(this.getClass(), e.getMessage(), e);}
					if(success){
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
					
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_H2")) {
				try {
					String dataConnections = in.readUTF();
					accountName = in.readUTF();
					if (accountName.equals("MORE")) {
						while (accountName.equals("MORE")) {
							String nextChunk = in.readUTF();
							dataConnections += nextChunk;
							accountName = in.readUTF();
						}
					}
					String groupName = null;
					try{
						groupName  = in.readUTF();
					}catch(java.io.IOException e){}
					
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					String eventuserName = null;
					try{
						eventuserName = in.readUTF();
					}catch(java.io.IOException e){
						eventuserName = userName;
					}
					
					User user = getUser(eventuserName, groupName);
					
					HashMap dc = parseDataConnections(dataConnections, clientVersion, recDelim, fldDelim, grpDelim);
					BridgegatePersister db = BridgegatePersister.getInstance();
					boolean success = db.setDataConnectionsForAccount(dc, accountName, clientVersion, user);
					try {
						ISystem sysBean = SystemManager.getSystem();
						try {
						  sysBean.clearPredefinedPools(accountName);
						} catch (Exception e) {Log.error(this.getClass(), e.getMessage(), e);}
						try {
						  sysBean.clearDataConnectionCache();
						} catch (Exception e) {Log.error(this.getClass(), e.getMessage(), e);}
					} catch (Exception e) {Log.error(this.getClass(), e.getMessage(), e);}
					if(success){
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
					
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}

			} else if (stringValue.equals("_NTP")) {
				try {
					String newPartner = in.readUTF();
					accountName = in.readUTF();
					String groupName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					String eventuserName = null;
					try{
						eventuserName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.createNewTradingPartner(newPartner, accountName, userName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", newPartner);
						params.put("groupName", groupName);
						logUserEvent("TRADING_PARTNED_ADDED_HISTORY_", eventuserName, accountName, null, null, req, params);
						
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
					
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_MAK")) {
				try {
					String accountKeyAndValue = in.readUTF();
					accountName = in.readUTF();
					String overWrite = in.readUTF();
					String searchbleAndUnique = in.readUTF();
					int accountIdByName = AdminPersister.getAccountIdByName(accountName);
					TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
					String[] keyValues = accountKeyAndValue.split("~");
					String accountKey = keyValues[0];
					String fieldValue = "";
					if (keyValues.length > 1) {
						fieldValue = (StringUtils.isNotBlank(keyValues[1]))?keyValues[1]:"";
					}
					
					String[] searchbleAndUniques = searchbleAndUnique.split("~");
					String searchable = searchbleAndUniques[0]; 
					String unique = "N";
					if (searchbleAndUniques.length > 1) {
						unique = (StringUtils.isNotBlank(searchbleAndUniques[1]))?searchbleAndUniques[1]:"N";
					}
					TradingPartnerInfo info = tpPersister.getAccountKeysAndFields(String.valueOf(accountIdByName), accountKey);
					boolean success = false;
					if(null != info) {
						success = true;
						if (overWrite.equalsIgnoreCase("Y")) {
							success = tpPersister.updateValuesForAccountAndFieldKey(accountKey, fieldValue, unique, searchable, accountName);
						}
					} else {
						success = tpPersister.insertAccountKeyAndValueWithoutTp(String.valueOf(accountIdByName), accountKey, fieldValue, searchable, unique);
					}
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", accountKeyAndValue);
						logUserEvent("TRADING_PARTNED_ADDED_HISTORY_", accountKeyAndValue, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_MTP")) {
				try {
					logger.info("Testing, inserting new Trading Partner");
					String newPartner = in.readUTF();
					accountName = in.readUTF();
					userName = null;
					try {
						userName = in.readUTF();
					} catch (java.io.IOException e) {}
					String overWrite = in.readUTF();
					String fieldKeysAndSearchbles = null;
					try {
						fieldKeysAndSearchbles = in.readUTF();
					} catch (java.io.IOException e) {}
					AdminPersister adPersister = AdminPersister.getInstance();
					User userObj = adPersister.getUserByUserName(userName);
					int accountIdByName = AdminPersister.getAccountIdByName(accountName);
					TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
					ArrayList existingtpList = tpPersister.getTradingPartnerListForAccount(String.valueOf(accountIdByName));
					boolean success = false;
					if (CollectionUtils.isNotEmpty(existingtpList) && existingtpList.contains(newPartner)) {
						success = true;
						logger.info("_MTP(): tp : " + newPartner + " already exists, so updating keys");
						if (StringUtils.isNotBlank(fieldKeysAndSearchbles) && overWrite.equalsIgnoreCase("Y")) {
							success = updateKeysAndSearcblesForTp(accountName, fieldKeysAndSearchbles, tpPersister, success,
									accountIdByName, newPartner);
						}
					} else {
						logger.info("_MTP(): tp : " + newPartner + " not exists, so creating tp and updating keys");
						String nUserName = (null != userObj) ? userObj.getUserName() : "admin"; 
						success = tpPersister.createNewTradingPartner(newPartner, accountName, nUserName);
						if (success && StringUtils.isNotBlank(fieldKeysAndSearchbles)) {
							success = updateKeysAndSearcblesForTp(accountName, fieldKeysAndSearchbles, tpPersister, success,
									accountIdByName, newPartner);
						}
					}
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", newPartner);
						logUserEvent("TRADING_PARTNED_ADDED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_RTP")) {
				try {
					String newPartner = in.readUTF();
					String oldPartner = in.readUTF();
					accountName = in.readUTF();
					String groupName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.renameTradingPartner(newPartner, oldPartner, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", oldPartner);
						params.put("groupName", groupName);
						logUserEvent("TRADING_PARTNED_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_DTP")) {
				try {
					String partner = in.readUTF();
					accountName = in.readUTF();
					String groupName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.deleteTradingPartner(partner, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", partner);
						params.put("groupName", groupName);
						logUserEvent("TRADING_PARTNED_DELETED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_GTPS")) {
				try {
					accountName = in.readUTF();
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					ArrayList keys = db.getDistinctTradingPartnerKeysAndSeachableForAccountName(accountName);
					String retVal = "";
					for (int i = 0; i < keys.size(); i++) {
						HashMap hm = (HashMap) keys.get(i);
						Iterator it = hm.keySet().iterator();
						while (it.hasNext()) {
							String key = (String) it.next();
							List<String> attributeList = (List<String>) hm.get(key);
							String searchable = attributeList.get(0);
							String unique = attributeList.get(1);
							retVal += (fldDelim + key + fldDelim + searchable + fldDelim + unique);
						}
					}
					out.writeUTF(retVal);
				} catch (Exception e) {
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_GAS")) {
				try {
					accountName = in.readUTF();
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					ArrayList keys = db.getAccountKeysAndValuesForAccountName(accountName);
					String retVal = "";
					for (int i = 0; i < keys.size(); i++) {
						HashMap hm = (HashMap) keys.get(i);
						Iterator it = hm.keySet().iterator();
						while (it.hasNext()) {
							String key = (String) it.next();
							String value = (String) hm.get(key);
							retVal += (fldDelim + key + fldDelim + value);
						}
					}
					out.writeUTF(retVal);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_USFA")) {
				try {
					String key = in.readUTF();
					String searchable = in.readUTF();
					accountName = in.readUTF();
					
					String groupName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					
					String oldVal = null;
					ArrayList<HashMap<String, List<String>>> keys = db.getDistinctTradingPartnerKeysAndSeachableForAccountName(accountName);
					for(Map<String, List<String>> mp : keys ) {
						if(mp!=null && mp.get(key)!=null) {
							List<String> l = mp.get(key);
							oldVal = l.get(0);
						}
					}

					boolean success = db.updateSearchableFieldForAccount(key, searchable, accountName);
					if(success){
						HashMap <String,String> params = new HashMap<String,String>();
						params.put("TPINFO",key);
						params.put("TYPE","SEARCH");
						params.put("OLD",oldVal);
						params.put("NEW",searchable);
						params.put("ACCOUNT",accountName);
						params.put("groupName", groupName);
						logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_",userName,accountName,null,null,req,params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			}
			else if (stringValue.equals("_UUFA")) {
				try {
					String key = in.readUTF();
					String unique = in.readUTF();
					accountName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					
					String oldVal = null;
					ArrayList<HashMap<String, List<String>>> keys = db.getDistinctTradingPartnerKeysAndSeachableForAccountName(accountName);
					for(Map<String, List<String>> mp : keys ) {
						if(mp!=null && mp.get(key)!=null) {
							List<String> l = mp.get(key);
							oldVal = l.get(1);
						}
					}

					String checkResult = null;
					if("Y".equalsIgnoreCase(unique!=null?unique.trim():"N")) {
						checkResult = db.checkIfUniqueFieldForAccountAllowed(key,accountName,null,null);
					}
					boolean success = false;
					if(checkResult==null) {
						success = db.updateUniqueFieldForAccount(key, unique, accountName);
					}
					if(success){
						HashMap <String,String> params = new HashMap<String,String>();
						params.put("TPINFO",key);
						params.put("TYPE","UNIQUE");
						params.put("OLD",oldVal);
						params.put("NEW",unique);
						params.put("ACCOUNT",accountName);
						logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_",userName,accountName,null,null,req,params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
						out.writeUTF(checkResult);
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_UVFK")) {
				try {
					String key = in.readUTF();
					String value = in.readUTF();
					accountName = in.readUTF();
					String groupName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.updateValueForAccountKey(key, value, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("AKINFO", key);
						params.put("groupName", groupName);
						logUserEvent("ACCOUNT_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}	
			} else if (stringValue.equals("_UVKTP")) {
				try {
					
					String key = in.readUTF();
					String value = in.readUTF();
					if(value!=null) value = value.trim();
					String tp = in.readUTF();
					accountName = in.readUTF();

					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					
					String oldVal = null;
					ArrayList<HashMap<String, List<String>>> keys = db.getDistinctTradingPartnerKeysAndSeachableForAccountNameAndTp(accountName,tp);
					for(Map<String, List<String>> mp : keys ) {
						if(mp!=null && mp.get(key)!=null) {
							List<String> l = mp.get(key);
							oldVal = l.get(2);
						}
					}
					
					boolean success = false;
					String checkResult = db.checkIfUniqueFieldForAccountAllowed(key,accountName,value,tp);
					if(checkResult==null) {
						success = db.updateValueForSpecificTradingPartnerKey(key, value, tp, accountName);
					}
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", key);
						params.put("TYPE", "VALUE");
						params.put("OLD", oldVal);
						params.put("NEW", value);
						params.put("ACCOUNT",accountName );
						params.put("TPID", tp);
						logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
						out.writeUTF(checkResult);
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			}else if (stringValue.equals("_UMVKTP")) {
				try {
					in.readUTF(); 
					String newTp = in.readUTF();
					accountName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					String tradingKeys = in.readUTF();
					
					if (tradingKeys != null && tradingKeys.trim().length() != 0 && !tradingKeys.equals("_X0")) {
				    	ArrayList failedToMassUpdateList = new ArrayList();
						TradingPartnerPersister db = TradingPartnerPersister.getInstance();
							StringTokenizer tokenizer = new StringTokenizer(tradingKeys, fldDelim);
							while (tokenizer.hasMoreTokens()) {
				    			// read the next key and value
								try {
				    			String key = tokenizer.nextToken();
				    			String value = tokenizer.nextToken();
				    			if(value!=null) value = value.trim();
								String checkResult = db.checkIfUniqueFieldForAccountAllowed(key,accountName,value,newTp);
								if(checkResult==null) {
									db.updateValueForSpecificTradingPartnerKey(key, value, newTp, accountName);
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("TPINFO", key);
									logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
								}
								} catch (NoSuchElementException e) {}
						}
					}
					out.writeUTF("_X1");
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_NK")) {
				try {
					String newKey = in.readUTF();
					accountName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.createNewKeyForAllTradingPartnersInAccount(newKey, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", newKey);
						logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			}else if (stringValue.equals("_NAK")) {
				try {
					String newKey = in.readUTF();
					accountName = in.readUTF();
					String groupName = in.readUTF();
					
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.createNewKeyForAccount(newKey, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("AKINFO", newKey);
						params.put("groupName", groupName);
						logUserEvent("ACCOUNT_KEY_ADDED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			}else if (stringValue.equals("_RK")) {
				try {
					String newKey = in.readUTF();
					String oldKey = in.readUTF();
					accountName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.renameKeyForAllTradingPartnersInAccount(newKey, oldKey, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", oldKey);
						params.put("TYPE", "NAME");
						params.put("OLD", oldKey);
						params.put("NEW", newKey);
						params.put("ACCOUNT",accountName );
						logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			}else if (stringValue.equals("_RAK")) {
				try {
					String newKey = in.readUTF();
					String oldKey = in.readUTF();
					accountName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.renameKeyForAccount(newKey, oldKey, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("AKINFO", oldKey+" / "+newKey);
						logUserEvent("ACCOUNT_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			}
			else if (stringValue.equals("_DK")) {
				try {
					String key = in.readUTF();
					accountName = in.readUTF();
					userName = null;
					try{
						userName = in.readUTF();
					}catch(java.io.IOException e){}
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.deleteKeyForAllTradingPartnersInAccount(key, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("TPINFO", key);
						logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_DAK")) {
				try {
					AdminPersister.getInstance().clearAccountCache();
					String key = in.readUTF();
					accountName = in.readUTF();
					String groupName = in.readUTF();
					
					userName = null;
					try{
						userName = in.readUTF();
					}catch(Exception e){}
					
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					boolean success = db.deleteKeyForAccount(key, accountName);
					if(success){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("AKINFO", key);
						params.put("groupName", groupName);
						logUserEvent("ACCOUNT_KEY_DELETED_HISTORY_", userName, accountName, null, null, req, params);
						out.writeUTF("_X1");
					}else{
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_RMQ")) {
				try {
					accountName = in.readUTF();
					ArrayList queues = AdminPersister.getInstance().getJMSMessageQueues(accountName);
					String retVal = "";

					for (int i = 0; i < queues.size(); i++) {
						String[] q = (String[]) queues.get(i);
						if (q.length == 2)
							retVal += q[0] + fldDelim + q[1] + grpDelim;
						else
							retVal += q[0] + fldDelim + "QUEUE" + grpDelim;
					}
					out.writeUTF(retVal);
					out.writeUTF("_X1");

				} catch (BridgeGateException e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_GTPK")) {
				try {
					String tp = in.readUTF();
					accountName = in.readUTF();
					TradingPartnerPersister db = TradingPartnerPersister.getInstance();
					ArrayList keys = db.getKeysForSpecificTradingPartner(tp, accountName);
					String retVal = "";
					for (int i = 0; i < keys.size(); i++) {
						HashMap hm = (HashMap) keys.get(i);
						Iterator it = hm.keySet().iterator();
						while (it.hasNext()) {
							String key = (String) it.next();
							String value = (String) hm.get(key);
							retVal += fldDelim + key + fldDelim + value;
						}
					}
					out.writeUTF(retVal);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_LRID")) {
				area = "Portal";
				try {
					Log.debug(this.getClass(), () -> " Loading revision ids");
					Map<String, String> ids = TemplateRevisionUtil.loadRevisionIds();
					if (ids != null) {
						Log.debug(this.getClass(), () -> " Revision ids returned: " + ids.size());
						for (Map.Entry<String, String> entry : ids.entrySet()) {
							String node = entry.getKey();
							String revId = entry.getValue();
							Preferences prefs = getUserPreference(node.toLowerCase());
							prefs.put("REVISION_ID", revId);
						}
						Log.debug(this.getClass(), () -> " Loading of revision ids complete");
					} else {
						Log.debug(this.getClass(), () -> " NO REVISION IDS RETURNED");
					}

					out.writeUTF("_X1");
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_RDD")) {
				accountName = in.readUTF();
				if(Log.isDebug(this.getClass())) {
					Log.debug(this.getClass(), " Retrieving Data Depot information for account "+accountName);
				}
				
				List<DataDepot> depots = DataDepotPersister.getInstance().getDataDepots(accountName);
				if(depots!=null) {
					// count of data depots
					out.writeUTF(Integer.toString(depots.size()));
					DataDepot dd;
					for(int i=0; i<depots.size(); i++) {
						dd = depots.get(i);
						StringBuffer buffer = new StringBuffer(dd.toString());
						while(buffer.length() > 10000) {
							String chunk = buffer.substring(0, 9999);
							buffer.delete(0, 9999);
							out.writeUTF(chunk);
							out.writeUTF("MORE");
						}
						out.writeUTF(buffer.toString());
						out.writeUTF("DONE");
					}
				} else {
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_RTR")) {
				accountName = in.readUTF();
				if(Log.isDebug(this.getClass())) {
					Log.debug(this.getClass(), " Retrieving Tracking Report information for account "+accountName);
				}
				
				List<TrackingReport> trackingReports = TrackingReportsPersister.getInstance().getTrackingReports(accountName);
				if(trackingReports!=null) {
					// count of tracking reports
					out.writeUTF(Integer.toString(trackingReports.size()));
					TrackingReport tr;
					for(int i=0; i<trackingReports.size(); i++) {
						tr = trackingReports.get(i);
						StringBuffer buffer = new StringBuffer(tr.toString());
						while(buffer.length() > 10000) {
							String chunk = buffer.substring(0, 9999);
							buffer.delete(0, 9999);
							out.writeUTF(chunk);
							out.writeUTF("MORE");
						}
						out.writeUTF(buffer.toString());
						out.writeUTF("DONE");
					}
				} else {
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_STR")) {
				String trDesc = in.readUTF();
				while(!in.readUTF().equals("DONE")) {
					trDesc += in.readUTF();
				}
				try {
					TrackingReport tr = TrackingReport.parse(trDesc);
					TrackingReportsPersister.getInstance().saveTrackingReport(tr);
					out.writeUTF("_X1");
				} catch(ParseException pe) {
					Log.debug(this.getClass(), () -> " Could not parse tracking report");
					out.writeUTF("_X0");
				} catch(BridgeGateException be) {
					Log.debug(this.getClass(), () -> " Could not save tracking report");
					out.writeUTF("_X0");
					// send error mesage to client
					out.writeUTF(be.getMessage());
				}
			} else if (stringValue.equals("_DTR")) {
				String trDesc = in.readUTF();
				while(!in.readUTF().equals("DONE")) {
					trDesc += in.readUTF();
				}
				try {
					TrackingReport tr = TrackingReport.parse(trDesc);
					TrackingReportsPersister.getInstance().deleteTrackingReport(tr);
					out.writeUTF("_X1");
				} catch(ParseException pe) {
					Log.debug(this.getClass(), () -> " Could not parse data depot");
					out.writeUTF("_X0");
				} catch(BridgeGateException be) {
					Log.debug(this.getClass(), () -> " Could not save data depot");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_SDD")) {
				String ddDesc = in.readUTF();
				while(!in.readUTF().equals("DONE")) {
					ddDesc += in.readUTF();
				}
				try {
					DataDepot dd = DataDepot.parse(ddDesc);
					DataDepotPersister.getInstance().saveDataDepot(dd);
					out.writeUTF("_X1");
				} catch(ParseException pe) {
					Log.debug(this.getClass(), () -> " Could not parse data depot");
					out.writeUTF("_X0");
				} catch(BridgeGateException be) {
					Log.debug(this.getClass(), () -> " Could not save data depot");
					out.writeUTF("_X0");
					// send error mesage to client
					out.writeUTF(be.getMessage());
				}
			} else if (stringValue.equals("_DDD")) {
				String ddDesc = in.readUTF();
				while(!in.readUTF().equals("DONE")) {
					ddDesc += in.readUTF();
				}
				try {
					DataDepot dd = DataDepot.parse(ddDesc);
					DataDepotPersister.getInstance().deleteDataDepot(dd);
					out.writeUTF("_X1");
				} catch(ParseException pe) {
					Log.debug(this.getClass(), () -> " Could not parse data depot");
					out.writeUTF("_X0");
				} catch(BridgeGateException be) {
					Log.debug(this.getClass(), () -> " Could not save data depot");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_LIST_SCHCAL")) {
				try {
					//retrieve the account first
					accountName = in.readUTF();
					String schCalStr = createScheduleCalendarsString(
							accountName, clientVersion, recDelim, fldDelim, grpDelim);
					if (schCalStr == null) {
						Log.debug(this.getClass(), () -> " Could not access scheduler.");
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					} else {
						writeChunked(out, schCalStr);
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), () -> " Could not access scheduler.", e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_GET_EX_CAL")) {
				try {
					//retrieve the account first
					accountName = in.readUTF();
					String calendarName = in.readUTF();
					String calStr = createExclusionCalendarString(accountName, calendarName, recDelim);
					if (calStr == null) {
						Log.debug(this.getClass(), () -> " Could not access scheduler.");
						out.writeUTF("_X0");
						out.writeUTF("_X0");
					} else {
						writeChunked(out, calStr);
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), () -> " Could not access scheduler.", e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_BG_UPDATE_ROOT")) {
				try {
					String clientVersionBuild = in.readUTF();
					String myBuildNumber = clientVersionBuild.contains("-") ? clientVersionBuild.substring(clientVersionBuild.indexOf("-") + 1) : "1";
					int currentMVersion = 0;
					int clientMVersion = 1;
					float currentVersion = Version.getVersionInfo().toFloat();
					float theClientVersion = Version.parse(clientVersionBuild)
							.map(VersionInfo::toFloat)
							.orElse(0.0f);
					currentMVersion = Version.getVersionInfo().major;
					clientMVersion = (int)theClientVersion;
					if (currentMVersion != clientMVersion) {
						//we don't send major upgrades
						out.writeUTF("_X1");
					} else if (currentVersion > theClientVersion) {
						if(!isSWTClientUpdateAvailable("0")){
							out.writeUTF("_X1");
						}else{
							out.writeUTF("_X0");
						}
					} else {
						out.writeUTF("_X0");
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
				
			} else if (stringValue.equals("_BG_REMOTE_VER")) {
				try {
					out.writeUTF(bc.getVersion());
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_BG_REMOTE_VER_BUILD")) {
				try {
					out.writeUTF(bc.getVersionBuild());
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_BG_REFRESH_RTQ")) {
				try {
					Log.debug(this.getClass(), () -> "_BG_REFRESH_RTQ:");
					JMSManager.getInstance().refreshRealTimeQueuesThreaded();
					out.writeUTF("_X1");
				} catch (Exception e) {
					Log.warn(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}			
			} else if ("_DL_UPDATER".equals(stringValue)) {
				try {
					Log.debug(this.getClass(), () -> "_DL_UPDATER");
				    String fileName = "webapps/update/update_root/lib/updater.jar";
		            byte[] fileData = SystemManager.getFileEJB().getFileAsBinary(fileName, 3);
		            if (fileData != null && fileData.length > 0) {
		                out.writeLong(fileData.length);
		                out.write(fileData);
		            } 
				} catch (Exception e) {
					Log.warn(this.getClass(), e.getMessage(), e);
					out.writeLong(-1);
					out.writeUTF(e.getMessage());
				}
			} else if (stringValue.equals("_EH_OBT_CHECK")) {
				try {
			    	String ehObtList = in.readUTF();
			    	String warnings = checkForEhObt(ehObtList);
					if (warnings != null && !warnings.isEmpty()) {
						out.writeUTF("_X2");
						out.writeUTF(warnings);
					} else {
						out.writeUTF("_X1");
					}
			    } catch (Exception e) {
			    	try {
						out.writeUTF("_X0");
						out.writeUTF(LocalizedText.getLocalizedString("ERROR_")+e);
					} catch (IOException e1) {}
					Log.error(this.getClass(), e.getMessage(), e);
			    }
			} else if (stringValue.equals("_OSTYPE")) {
				try{
					String osType = BridgeGateController.isWindows()?"WIN":"NIX";
					StringBuilder buf = new StringBuilder(osType);
					out.writeUTF(buf.toString());
					out.writeUTF("_X1");
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					out.writeUTF("_X0");
					out.writeUTF("_X0");
				}
			} else if (stringValue.equals("_PING")) {
				boolean rejoinCluster = false;
				ServerLoadStats origStats = null;
				try {
					String tasks = in.readUTF();
					StringBuilder buf = new StringBuilder("PONG");
					if (!"PING".equalsIgnoreCase(tasks)) {
						out.writeUTF(buf.toString());
						out.writeUTF("_X1");
					}
					
					if ("REJOIN_CLUSTER".equalsIgnoreCase(tasks)) {
						if (lastPing.plus(120, ChronoUnit.SECONDS).isBefore(LocalDateTime.now())) {
							if (BridgeGateController.getInstance().isAllowForceClusterRejoin) {
								lastPing = LocalDateTime.now();
								//leave, then after finish, rejoin the cluster.
								rejoinCluster = true;
								origStats = SystemManager.getLocalServerStats();
								SystemManager.leaveCluster();
								Log.debug(this.getClass(),() -> "_PING left cluster.");
							}
						}
					}
					if ("PING".equalsIgnoreCase(tasks)) {
						if (BridgeGateLoadBalancePolicy.isBGLoadBalanceUp()) {
							out.writeUTF(buf.toString());
							out.writeUTF("_X1");
						} else {
							out.writeUTF("_X0");
							out.writeUTF("_X0");
						}
					}
				} catch (Exception | Error et) {
					// Catch all, do not print stack trace
					out.writeUTF("_X0");
					out.writeUTF("_X0");
					Log.debug(this.getClass(), () -> " _PING " + et.getMessage());
				} finally {
					try {
						if (rejoinCluster) {
							Cluster c = SystemManager.getCluster();
							if (c != null) {
								//rejoin cluster
								c.restoreServerStats(origStats);
								Log.debug(this.getClass(), () -> "_PING rejoined cluster.");
							} else {
								Log.debug(this.getClass(), () -> "_PING unable to get cluster.");
							}
						}
					} catch (Exception e) { 
						Log.debug(this.getClass(), () -> "_PING rejoining cluster error: " + e.getMessage());
					}
					lastPing = LocalDateTime.now();
				}
			}

			out.flush();
			byte[] bytes = baos.toByteArray();
			resp.setContentLength(bytes.length);
			servletOut = resp.getOutputStream();
			servletOut.write(bytes);
			servletOut.close();
        } catch (Exception e) {
    		return;
        } finally {
			if (stringValue.startsWith("_PRXY")) {
				area = "AS2 Proxy";
			} else if (stringValue.startsWith("_AS2") || stringValue.startsWith("_PING")) {
				area = "AS2 Server";
			}
			SystemManager.addHttpSessionsStats(requestURI, area, requestURI, remoteAddr, remoteHost, userName, accountName);
			if (baos != null) {
				try {baos.close();} catch (Exception ex) {}
			}
			if (in != null) {
				try {in.close();} catch (Exception ex) {}
			}
			if (out != null) {
				try {out.close();} catch (Exception ex) {}
			}
			if (servletOut != null) {
				try {servletOut.close();} catch (Exception ex) {}
			}
    	}
	}

}
