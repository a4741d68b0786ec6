/*
 * Serves the desktop Workbench client and peer servers over a binary request and reply protocol
 * carried in HTTP bodies. service reads modified-UTF strings from the request, optionally starting
 * with an AUTH_DATA header, chooses a handler by the command string and buffers the whole reply in
 * memory before writing it with an exact content length. Handlers cover logins and permission
 * flags, account, trading-partner and data-connection maintenance, template transfer with revision
 * ids kept in a Preferences store, update checks and cluster pings. Long text goes out in pieces,
 * each followed by MORE and the last by DONE, and long client uploads arrive the same way. init
 * must fill the command maps before service runs, and login relies on the auth service set through
 * setAuthService.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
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
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.servlet.gui.BGProxyCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.ClientAuthentication;
import com.norsalor.bridgegate.web4.servlet.gui.FileDownloadCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.GUICommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.PrivateKeyAliasExecutor;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.Calendar;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Each request is handled entirely inside service. The maps and templateArchiveManager are filled
 * once by init and afterwards only read. lastPing is static, so every instance and every thread
 * shares it.
 */
public class GUIServlet extends MultiActionController {
	private IAuthService authService;
	/**
	 * Captured once when the servlet object is built. The _RE_WFS handler declares a local
	 * variable with the same name, which hides this field inside that branch.
	 */
	BridgeGateController bc = BridgeGateController.getInstance();
	/**
	 * recurseUpdateDirectory uses this to turn a file's modification time into a six-digit yyMMdd
	 * number. It then compares that number with the client's build number.
	 */
	SimpleDateFormat updateFormat =  new SimpleDateFormat("yyMMdd");
	/**
	 * RESP_FAILURE holds "_XO" with a capital letter O. The refresh handlers write that token on
	 * failure, while most other handlers write the literal "_X0" with a zero. A client must
	 * therefore accept both spellings.
	 */
	public static final String RESP_FAILURE = "_XO";
	public static final String RESP_SUCCESS = "_X1";
	public static final String RESP_SUCCESS_BUILD = "_X2";
	
	/**
	 * These are permission ids as they appear in User.getPermissionIds. The request handlers and
	 * authorizeUser test the same values as string literals, so a change here must be repeated
	 * there.
	 */
	private static final String UNSECURED_PERM_ID = "8";
	private static final String SSL_PERM_ID = "9";
	private static final String SSH_PERM_ID = "12";
	private static final String TRADING_PARTNER_RIGHTS = "14";
	private static final String TRADING_PARTNER_RIGHTS_VIEW_ONLY = "22";
	private static final String MANAGE_WORKFLOW_RIGHTS = "23";
	private static final String MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY = "24";
	private static final String TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY = "25";
	private static final String ACCOUNT_DATA_RIGHTS = "15";
	private static final String DATA_CONNECTIONS_RIGHTS = "16";
	private static final String TEMPLATE_TRANSFER_RIGHTS = "21";
	private static final String DATA_DEPOT_RIGHTS = "19";
	private static final String TRACKING_REPORTS_RIGHTS = "65";
	private static final String TRACKING_REPORTS_RIGHTS_VIEW_ONLY = "66";
	private static final String TP_ADMINISTRATOR_RIGHTS = "67";

	/**
	 * Guava's MapMaker.makeMap returns a concurrent map, and concurrencyLevel(2) is only a sizing
	 * hint. service looks here only after bgProxyReqMap and after the BGProxy refusal check. On a
	 * BGProxy server none of these commands is reached.
	 */
	private Map<String, GUICommandExecutor> commandMap = new MapMaker().concurrencyLevel(2).makeMap();
	/**
	 * Stays null until init runs. The _RSR, _RRH, _A and _AbinRev handlers call it, so init must
	 * run before any of those requests.
	 */
	TemplateArchiveManager templateArchiveManager = null;

	/**
	 * Looked up before anything else in service, so these proxy commands run even when the server
	 * is a BGProxy. Each command gets its own BGProxyCommandExecutor instance.
	 */
	private Map<String, GUICommandExecutor> bgProxyReqMap = new MapMaker().concurrencyLevel(2).makeMap();

	
	/**
	 * Fills both command maps and fetches the archive manager. service depends on this having run
	 * and never fills the maps itself.
	 */
	public void init() {
		
		templateArchiveManager = TemplateArchiveManager.getInstance();
		Log.info(this.getClass(), "GUI Servlet is ready.");
		// The Kerberos configuration and login file locations are fetched here, once. A later
		// change to those settings is not seen until init runs again.
		commandMap.put("_KRB_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosConfFile()));
		commandMap.put("_LOGIN_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosLoginFile()));
		// The two lambdas run only when the executor calls them. Each use therefore opens a fresh
		// FileInputStream on the keystore currently configured and reads the current password,
		// rather than values captured at init.
		commandMap.put("_PK_ALIAS", new PrivateKeyAliasExecutor(
				() -> new FileInputStream(BridgeGateController.getInstance().getKeystore()),
				() -> BridgeGateController.getInstance().getKeystorePassword()				
		));
		
		// Seven proxy commands are registered, each with a separate BGProxyCommandExecutor. The
		// executor reads its own arguments from the request stream.
		bgProxyReqMap.put("_PRXY_ECHO", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_DEL", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_GET", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_AS2INBX", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_PUT", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_TEST", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_DELPEND", new BGProxyCommandExecutor());
	}

	
	/*** BGProxy Security Handling ***/

	
	List<String> bgProxyAllowed = ImmutableList.of(
			"_Fbin",
			"_Abin",
			"_PING"
	);
	

	
	

	/**
	 * Time of the most recent _PING, starting at class load. _PING resets it in its finally block
	 * on every call. A REJOIN_CLUSTER task therefore acts only when the previous ping was more
	 * than 120 seconds earlier.
	 */
	private static LocalDateTime lastPing = LocalDateTime.now();
	


    
    

	/**
	 * Order of work: read the optional AUTH_DATA header and the command, parse the client version,
	 * dispatch to one branch, then copy the buffered reply to the servlet output. The finally
	 * block records session statistics and closes the streams. When the server is inactive it
	 * returns before the try, so no statistics are recorded and the body stays empty.
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		//handle request only when server is active;
		if (!BridgeGateController.isServerActive()) return;

		// Declared outside the try so that the finally block can close whichever streams were
		// actually opened.
		ByteArrayOutputStream baos = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		ServletOutputStream servletOut = null;

		// Handlers overwrite userName, accountName and area as they read their arguments. The
		// finally block passes the last values to SystemManager.addHttpSessionsStats.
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
			// HttpServletRequest.getSession() creates a session when none exists, so every request
			// ends up with a session id.
			sessionId = req.getSession().getId();
			requestURI = req.getRequestURI();
			remoteAddr = req.getRemoteAddr();
			remoteHost = req.getRemoteHost();
			// Produces text of the form "(addr/addr)", built from the remote address alone. It is
			// used in warnings and passed to login for its failure log.
			loginFrom = "(" + remoteAddr + "/" + remoteAddr + ")";
			in = new DataInputStream(req.getInputStream());
			// The reply is a sequence of DataOutputStream writes, not text, hence the octet-stream
			// content type.
			resp.setContentType("application/octet-stream");
			// Buffering every write in memory lets setContentLength be called with the exact size
			// before any byte reaches the servlet output stream.
			baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);
			out.flush();
			
			try{
				// If the body is empty or unreadable, stringValue stays "". That matches no
				// command, so the reply body is empty.
				stringValue = in.readUTF();
			}catch (Exception e) { }
			
			String clientUsername = null;
			String clientPassword = null;
			String clientVersion = null;
			// This is the version assumed when the client sends no cv. doWfGroupList compares it
			// against 10.0.26, so such clients get the unchunked workflow list.
			VersionInfo clientVersionInfo = new VersionInfo(0, 0, Optional.of(Integer.decode("0")), Optional.empty() );
	    	// Unit, record and group separators. The branch taken when cv is present assigns these
	    	// same three characters, so the framing is identical whether or not cv was sent.
	    	String fldDelim = "\u001F"; //DEFAULT 
	    	String recDelim = "\u001E"; //DEFAULT
	    	String grpDelim = "\u001D"; //DEFAULT
	    	
			// Header string format: AUTH_DATA: un=<user>&pwd=<password>&cv=<client version>
	    	if (stringValue.startsWith("AUTH_DATA: ")) {
	    		HashMap<String, String> authEntryMap = new HashMap<String, String>();
	    		// Entries are split on "&" before URL-decoding, so an encoded ampersand stays
	    		// inside its value. Example: "AUTH_DATA: un=a%26b&pwd=x&cv=10.0.26" gives un
	    		// "a&b", pwd "x" and cv "10.0.26". An entry without "=", or with "=" first, is
	    		// skipped, and a repeated key keeps its last value.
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
				// When the header is present, the actual command is the next UTF string in the
				// body.
				stringValue = in.readUTF();
	    	} else {
	    		Log.warn(this.getClass(), "Request Received from " + loginFrom + " without AUTH_HEADER: " + stringValue);
	    	}
	    	if(Log.isDebug(this.getClass())) {
	    		Log.debug(this.getClass(), "Request Received: " + stringValue);
	    		Log.debug(this.getClass(), "Using Delimiters: " + fldDelim + " " + recDelim + " " + grpDelim);
	    	}
	    	
	    	try {
	    		// The cv text is split on dots; missing parts default to "0". Example: "10.0.26"
	    		// gives 10, 0, 26, and "11" gives 11, 0, 0. If any part fails Integer.decode, the
	    		// exception is caught before the assignment, so clientVersionInfo keeps 0.0.0.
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
	    		// The executor receives the raw streams plus the header credentials and reads its
	    		// own arguments. service adds nothing to the reply for these commands.
	    		executor.execute(auth, in, out);
	    	} else if (BridgeGateController.isBGProxy && !bgProxyAllowed.contains(stringValue)) {
	    		//if BGProxy, return error msg
	    		out.writeUTF("_XX");
	    		// The refusal is two "_XX" tokens followed by a localized message whose
	    		// placeholder is filled with this server's serverUrl.
	    		out.writeUTF("_XX");
	    		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_RESOURCE_NOT_AVAILABLE_USE_"));
	    		dt.setNextPlaceHolder(BridgeGateController.getInstance().serverUrl);
	    		out.writeUTF(dt.getText());
	    	} else if (commandMap.containsKey(stringValue)) {
	    		// Reached only when the command is not a proxy command and the server is not a
	    		// BGProxy. None of the allowed proxy-mode commands is stored in commandMap.
	    		GUICommandExecutor executor = commandMap.get(stringValue);
	    		ClientAuthentication auth = new ClientAuthentication(clientUsername, clientPassword, clientVersion);
	    		executor.execute(auth, in, out);
	    	}
	    	//_K
	    	else if (stringValue.equals("_K")) {
	    		// The reply to _K is the token "_X4" written twice.
	    		out.writeUTF("_X4");
	    		out.writeUTF("_X4");
	    	}
			//_X30
    		else if (stringValue.equals("_X30")) {
				try {
					// The key is a user name looked up without a password. The second field is
					// read and discarded, which keeps the stream aligned with what the client
					// sends.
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
					// The client name is written on both paths. A reply is therefore always three
					// strings: either accounts, "_X1", client or "_X0", "_X0", client.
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
    				// login writes its own three "_X0" tokens and the client name when
    				// authentication fails, then returns null.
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
					
					// Each permission id is compared against the literals whose constants are
					// declared at the top of the class, for example "14" for
					// TRADING_PARTNER_RIGHTS and "65" for TRACKING_REPORTS_RIGHTS.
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
					// Ten flags are joined by fldDelim in this fixed order: TP, TP view, workflow,
					// workflow view, account data, data connections, template transfer, TP modify
					// value, tracking reports, tracking reports view. The client splits the reply
					// by position, so the order must not change.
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
    			// area only labels the request in the session statistics recorded in the finally
    			// block.
    			area = "FTP Server";
    			try {
    				String key = in.readUTF();
    				User user = getUserWithoutPassword(key);
					if (user != null && user.isActive()) {
						// Success sends the trading-partner string followed by "_X1". An inactive
						// or unknown user gets two "_X0" tokens instead, and no client name
						// follows on either path.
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
    				// Reads conf/bridgegate.xml under the BridgeGate root and joins its lines with
    				// spaces, so line breaks are lost. It goes out as one UTF string: writeUTF
    				// throws UTFDataFormatException above 65535 encoded bytes, and that is caught
    				// and answered with "_X0" twice.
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
					// Passing "3.5" makes authorizeUser treat the client as major version 3. The
					// reply then has no account-admin markers, no data-depot flag and no trailing
					// version and user lines.
					authorizeUser(user, myBuild, out, "3.5", recDelim, fldDelim);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
					// A login failure caused by the database is told apart by the text
					// EXCEPTION_LOGIN_DB_CONN in the exception message. It is answered with "_X5"
					// twice instead of "_X0" twice.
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
					// When login fails, only the strings written by login go out, because
					// authorizeUser is skipped.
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
					// This overload passes the server's own Version.getVersion(). The client's
					// major version is therefore taken to equal the server's, which decides the
					// admin marker, the update token and the extra trailing lines.
					authorizeUser(user, myBuild, out, recDelim, fldDelim);
					// _X41 adds the user's FTP settings after the authorization reply. These go
					// out as "name=value" strings in a fixed order: ftpPath, type, fldrPerm and
					// then ftpSubdirs.
					if (stringValue.equals("_X41")) {
						userName = user.getUserName();
						accountName = user.getDefaultAccount();
						String ftpPath = user.getFtpStartDirectoryWithGroupSetting();
						// type is sent only when the user's name is added to the FTP start
						// directory; otherwise it is an empty value.
						String type = user.isAddUserToFtpStartDir() ? user.getType() : "";
						// FULL is sent when the user holds FOLDER_FULL_RIGHTS; any other user gets
						// RESTRICTED.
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
					// Unlike _X40, this branch passes the client's cv as the version. When cv is
					// absent, authorizeUser cannot parse it and treats the client as major version
					// 1.
					User user = login(userName, password, out, loginFrom);
	                 
	                 if(user != null)
	                 {
	                	 System.out.println("--->authorizeUser");
	                    authorizeUser(user, myBuild, out,clientVersion, recDelim, fldDelim);
	                 }
	                 else
	                 {
	                    // A failed login is recorded as a LOGIN_FAILURE_HISTORY_ user event. The
	                    // request is passed so the event text can show the remote address.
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
					// The password field is read and discarded. On this path the user or group is
					// looked up by name alone, without calling login.
					in.readUTF();
					String myBuild = in.readUTF();
					String userGroup = in.readUTF();
					System.out.println("--->login");
					User user = null;
	                 
					// "NONE", in any letter case, means no group. A group name causes the group's
					// user record to be fetched and then renamed to the requesting user name.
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
    				// Layout: groups separated by GS. In each group, the first record holds name,
    				// source charset and destination charset separated by US. Each later record
    				// holds a source and destination hex string separated by US.
    				String[] groups = data.split("\u001D");
    				for(String group : groups) {
    					// an empty group ends the list
    					if(group.length() == 0) break;
    					if(Log.isDebug(this.getClass())) {
    						Log.debug(this.getClass(), " group: " + group);
    					}
    					CustomCharMapping ccm = new CustomCharMapping();
    					String[] recs = group.split("\u001E");
    					// A header value that is missing stays null. For example, a record with
    					// only a name sets both charsets to null.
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
    						// Records after the first are byte mappings. A record without a
    						// destination part passes null as the destination bytes to addDetail.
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
    				// All parsed mappings are saved in one call for the account. The reply is only
    				// "_X1" or "_X0".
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
    					
    					// The output mirrors the layout that _SAVE_CUSTOM_CHAR_MAPPINGS parses: a
    					// header record ending in RS, one RS-terminated record per non-null
    					// detail, then GS closing the group.
    					buf.append(name + "\u001F" + srcEnc + "\u001F" + destEnc + "\u001E");
    					
    					MappingDetail[] details = ccm.getDetails();
    					for(int j=0; j<details.length; j++) {
    						// Null slots in the details array are skipped, so only filled mappings
    						// are sent.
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
    				// Each Map entry is written as "MAP", its key, then key/value records ending
    				// in RS, and the entry is closed by GS. A String entry becomes "STRING", key
    				// and value closed by GS. Values of any other type are left out.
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
    				
    				// A single writeUTF is limited to 65535 encoded bytes, so long text is split.
    				// Example: 25000 characters go out as 9999 + MORE, 9999 + MORE, then the
    				// remaining 5002 + DONE.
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
    			// The requested field ids arrive as one US-separated string. readUTF returns a
    			// string, never null, so the list is built from the split.
    			String[] idArray = (ids!=null)? ids.split("\u001F"):null;
    			ArrayList<String> idList = (idArray!=null)?new ArrayList<String>(Arrays.asList(idArray)):new ArrayList<String>(1);
    			try {
    				StringBuffer buffer = new StringBuffer();
    				WFSession wfSession = new WFSession();
    				wfSession.setTestWorkflow(false);
    				// The lookup runs with a non-test WFSession.
    				TradingPartnerInfo tradingPartner = TradingPartnerPersister.getInstance().getTPIByIdList(accountId,idList,wfSession);
    				String id = tradingPartner.getAccountFieldId();
    				String tp = tradingPartner.getTradingPartnerId();
    				String acctId = tradingPartner.getAccountId();
    				String key = tradingPartner.getFieldKey();
    				String value = tradingPartner.getFieldValue();
    				String search = tradingPartner.getSearchable();
    				String cnt=""+tradingPartner.getNumberOfTPThatMatchLookup();
    				ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
    				// The top-level record is sent only when there are no inner records and no
    				// trading-partner id. Each record has seven US-separated fields ending in RS;
    				// the last field is the lookup match count.
    				if(innerTPList.isEmpty() && (null==tp || tp.isEmpty())) {
    					buffer.append(id + "\u001F" + tp + 
    	    	        		"\u001F" + acctId + 
    	    	        		"\u001F" + key + 
    	    	        		"\u001F" + value + 
    	    	        		"\u001F" + search + 
    	    	        		"\u001F" + cnt + 
    	    	        		"\u001E");
    				}
    				// Every inner record repeats the top-level match count in its seventh field.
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
    				// On failure nothing is written to the client. A message containing "trading"
    				// is logged at info level; any other failure is logged as an error.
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
    				// The account's own fields are appended after the trading-partner entries and
    				// sent in the same record format.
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
    		        	// These records have six fields: unlike _GET_TPI_FOR_ACCOUNT_BY_LIST, no
    		        	// match count is included.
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
					// The pool attribute map goes out as one string built by GeneralUtil.tokenize.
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
					// Four strings are written in a fixed order: proxy host, FTP user root, server
					// URL and proxy port.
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
					// Each entry is written as its own UTF string, "key US tokenized map". No
					// count or end token is sent, so the reply simply ends after the last entry.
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
					// Same layout as _ENCYLST, applied to the database driver map.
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
					// Same layout as _ENCYLST, applied to the compression map.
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
					// The stream is collected into a list before anything is written. An
					// IOException while walking the tree is therefore answered with "_X0" twice
					// and no partial list of hashes.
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
					// The client's build number decides which update files are listed. Text that
					// does not parse resets it to 1, so nearly every file is listed.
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
						// Each relative path is followed by "*", so two files give a string like
						// "lib/a.jar*lib/b.jar*".
						retVal += fileName + "*";
					}
					out.writeUTF(retVal);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}
			} else if (stringValue.equals("_C")) {
				BufferedReader autoUpdateReader = null;
				try {
					// Cutting the request URI off the request URL leaves scheme, host and port.
					// /update/autoupdate.html is then fetched from that base.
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
					// The file's first line is sent as the build number and its second as
					// permissions. A missing line, or any failure, sends "1" and "12" instead.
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
					// The reader may still be null if both fetches failed. The close call is
					// wrapped in try so that case is ignored.
					try {autoUpdateReader.close();} catch (Exception e) {}
				}
			} else if (stringValue.equals("_PU1")) {
				try {
					// Writes the client name first, then a URL-encoded query string. The string
					// holds host details, language, template and workflow counts and the server
					// version.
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
					// The client's string is handed to Ldtr.checkerrorlog. The reply is "_X1", or
					// "_X0" if that call throws.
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
					// A remote IP sent by the caller is added to the origin text that login logs
					// on failure.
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
								// The literals 8, 9 and 12 are UNSECURED_PERM_ID, SSL_PERM_ID and
								// SSH_PERM_ID. Each grants one connection mode in the reply.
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
						// Every path writes six strings: a status, three TRUE/FALSE flags, the FTP
						// start directory and the type.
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
					// Locks live in one Preferences node. Keys are lower-cased paths and values
					// are the user who marked the file.
					Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");
					String fileToMark = in.readUTF();
					userName = in.readUTF();
					if(Log.isDebug(this.getClass())) {
						Log.debug(this.getClass(), " Marking " + fileToMark.toLowerCase() + " as " + userName);
					}
					// Lower-casing the key makes locks case-insensitive. _Q0, _Q1 and
					// doWfGroupList read with the same lower-cased keys.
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
					// Unlocking stores the text "null" rather than removing the key. Readers use
					// "null" as their default, so an unlocked file and a never-locked file look
					// the same.
					prefs.put(fileToMark.toLowerCase(), "null");
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);

				}
			} else if (stringValue.equals("_Q0")) {
				try {
					Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");
					String subDirectory = in.readUTF();
					String extension = in.readUTF();
					// Lists one level under subDirectory, filtered by extension.
					String[] files = FileUtil.getDirectoryListing(subDirectory, 1, extension);
					String retVal = "";
					String locks = "";
					String revisions = "";
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							String file = files[i];
							// With "DIRECTORY" only names are collected. The locks and revisions
							// strings stay empty.
							if (extension != null && extension.equals("DIRECTORY")) {
								retVal += file + recDelim;
							} else if ("ALL_FILE_TYPES".equals(extension) || file.toLowerCase().endsWith(extension.toLowerCase())) {
								String name = file.substring(0, file.length());
								retVal += name + recDelim;

								// The revision comes from the node "/bridgegate/<dir>/<name>" with
								// double slashes collapsed. A file that was never exported reports
								// "0".
								String locker = prefs.get(subDirectory.toLowerCase() + "/" + name.toLowerCase(), "null");
								locks += locker + recDelim;
								// the revision "_A" keeps for the file, which the transfer screen's server tree shows
								revisions += getUserPreference(replace("/bridgegate/" + subDirectory.toLowerCase() + "/" + name.toLowerCase(), "//", "/")).get("REVISION_ID", "0") + recDelim;
							}
						}
					}
					out.writeUTF(retVal);
					out.writeUTF(locks);
					out.writeUTF(revisions);
				} catch (Exception e) {
					Log.error(this.getClass(), e.getMessage(), e);

				}
			} else if (stringValue.equals("_Q1")) {
				try {
					Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");
					accountName = in.readUTF();
					String retVal = "";
					String locks = "";
					// Each account subdirectory is listed with the lock stored under
					// "<account>/<dir>.xml".
					String[] comGroups = FileUtil.getDirectoryListing(accountName, 1, "DIRECTORY");
					if (comGroups != null) {
						for (int i = 0; i < comGroups.length; i++) {
							String file = comGroups[i];
							retVal += file + recDelim;
							String locker = prefs.get(accountName.toLowerCase() + "/" + file.toLowerCase() + ".xml", "null");
							locks += locker + recDelim;
						}
					} else {
						// An empty or unreadable listing sends a single RS for both names and
						// locks.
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
					String fileData = templateArchiveManager.retrieveFileByRevisionId(fileName, revId).getData();
					Log.debug(this.getClass(), () -> " _RSR FOUND: " + fileData);
					// writeLargeText sends the archived content as one string with DONE, or as
					// MORE-separated pieces when it exceeds 10000 characters.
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
				// Clients that sent no cv are refused with "_X0" and an encoded error key.
				if (clientVersion == null) {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
				} else {
					try {
						String groupName = "NA";
						boolean success = false;

						// Clients whose cv starts with 9.0.8 send the group name before the file
						// name. Other clients send it after the reason field.
						if (clientVersion.startsWith("9.0.8")) {
							groupName = in.readUTF();
						}
						String fileName = in.readUTF();

						userName = null;
						String date = null;
						String reason = null;
						// The optional fields are read one by one, each in its own try. A field
						// the client did not send stays null.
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
							// When the date slot holds UNKNOWN or IMPORTFORDIFF, the fields
							// arrived shifted by one. The file name is taken from the group slot,
							// the user from the file slot, the date from the user slot and the
							// reason from the date slot.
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
							// A missing file still ends with DONE after an empty string. success
							// stays false, so no import event is logged.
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
								// The account is the first component of a path such as
								// "acct/group/wf.xml". Only .xml paths with more than two
								// components give an account.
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
							// The import event is logged only when a reason was received and it is
							// not IMPORTFORDIFF. Failures while logging are ignored.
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
						// Framing: an 8-byte length, the raw bytes, then the file name echoed
						// back.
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
					
					// Long content arrives as data, then "MORE" and the next piece, repeated,
					// until the slot after a piece holds the real file name.
					if (fileName.equals("MORE")) {
						while (fileName.equals("MORE")) {
							String nextChunk = in.readUTF();
							fileData += nextChunk;
							fileName = in.readUTF();
						}
					}
					try{
		        		// These fields are optional. If any read fails, only
		        		// serverHasReturnedWarning is reset to null; fields already read keep
		        		// their values.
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
							// Takes the first quoted value after REVISION_ID. Example XML:
							// REVISION_ID="7" gives 7. For .json the text is first cut after the
							// colon, so "REVISION_ID": "7" also gives 7.
							String revisionTail = fileData.substring(fileData.indexOf("REVISION_ID") + "REVISION_ID".length());
							if (fileName.endsWith(".json")) revisionTail = revisionTail.substring(revisionTail.indexOf(":") + 1);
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
							// A node that has never been written reports "0", so any positive
							// client revision is accepted.
							serverRevisionId = prefs.get("REVISION_ID", "0");

							int srvId = Integer.parseInt(serverRevisionId);
							int clntId = Integer.parseInt(clientRevisionId);
							if(Log.isDebug(this.getClass())){
								Log.debug(this.getClass(), " Checking revisionid srvId: " + srvId + " clntId : " + clntId + " for node: " + node);
							}
							// A client revision lower than or equal to the server's is refused,
							// unless the client has already been warned and sent "TRUE". Example:
							// server 5 and client 5 are refused without TRUE.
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
							// A revision that is not an integer lands here. The error is printed
							// and receiveFile stays true, so the file is accepted.
							e.printStackTrace();
						}
					}
					
					if(receiveFile){
						if(Log.isDebug(this.getClass())){
							Log.debug(this.getClass(), " Accepting file: "+ fileName);
						}
						
						//accept the file from the client...
						try {
							// A non-empty license violation message blocks every export. The reply
							// is "_X0" plus that message.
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
									// Only workflow paths of exactly account/group/file.xml are
									// parsed as workflows.
									if(pathComps.length==3) {
										acctName = pathComps[0];
										String wfGroup = pathComps[1];
										WorkflowGroup dummyWFGroup= new WorkflowGroup();
										dummyWFGroup.setAccountName(acctName);
										dummyWFGroup.setName(wfGroup);
										WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
										Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);
										// The thrown BridgeGateException is caught below. Its
										// encoded message reaches the client after "_X0".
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
								// The template is archived before it is written to every server.
								// prefsStr has the form "node~revision~user~date".
								templateArchiveManager.archiveTemplate(fileName, fileData, userName, clientRevisionId, groupId, comment);
								
								String prefsStr = node.toLowerCase() + "~" + clientRevisionId+ "~" + userName+  "~" + date;
								
								SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1, prefsStr);
								
								// "_X1" is written before the Preferences update. A failure in
								// that update does not change the reply; it only triggers an
								// administrator email.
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
										// MODIFY is logged when exportAction is absent or equals
										// USEREVENT_ACTION_MODIFY. Any other value is logged as
										// EXPORTNEW.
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
							// A null exception message leaves the reply as a lone "_X0".
							if (e.getMessage() != null) {
								out.writeUTF(e.getMessage());
							}
						}
					}
				}	
			} else if (stringValue.equals("_Fbin")) {
				// Everything after the name is taken as the file body and written under
				// FileUtil.prefixFile(name, 4). No reply is sent.
				String fileName = in.readUTF();
				String fullPath = FileUtil.prefixFile(fileName, 4);
				FileUtil.checkDirectoryPath(fullPath);
				FileUtil.writeToFile(in, fullPath);
			} else if (stringValue.equals("_Abin")) {
				if (clientVersion == null) {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
				} else {
					// Framing: an 8-byte length, the name, then exactly that many bytes. The bytes
					// are written to every server with type 1.
					long fileLength = in.readLong();
					String fileName = in.readUTF();
					byte[] data = new byte[(int) fileLength];
					in.readFully(data);
					Log.debug(this.getClass(), () -> " !!!!!!!!!!!!!Incoming fileName: " + fileName);
					try {
						SystemManager.getFileEJB().writeFileToAllServers(data, fileName, 1);
						out.writeUTF("_X1");
					} catch (Exception e) {
						out.writeUTF("_X0");
					}
				}
			} else if (stringValue.equals("_AbinRev")) { // a file deployed from another server, kept with its revision and comment
				// Reads in this order: length, name, comment, deploying user, then the bytes. The
				// bytes are read before the license check so the stream is fully consumed.
				long fileLength = in.readLong();
				String fileName = in.readUTF();
				String comment = in.readUTF();
				String deployUser = in.readUTF();
				byte[] data = new byte[(int) fileLength];
				in.readFully(data);
				String licenseMsg = BridgeGateController.getLicenseViolationMessage();
				if (licenseMsg.length() > 0) {
					out.writeUTF("_X0");
					out.writeUTF(licenseMsg);
				} else {
					try {
						String fileData = new String(data, "UTF-8");
						// The pattern matches XML REVISION_ID="12" and JSON "REVISION_ID": "12",
						// capturing 12. The file is written even without a match, but archiving
						// and the Preferences update happen only when one is found.
						Matcher rev = Pattern.compile("REVISION_ID\"?\\s*[:=]\\s*\"(\\d+)\"").matcher(fileData);
						SystemManager.getFileEJB().writeFileToAllServers(data, fileName, 1);
						if (rev.find()) {
							templateArchiveManager.archiveTemplate(fileName, fileData, deployUser, rev.group(1), "", comment);
							// The node is the lower-cased path "/bridgegate/<name>" with
							// backslashes turned into slashes and double slashes collapsed.
							Preferences prefs = getUserPreference(replace("/bridgegate/" + fileName.replace('\\', '/'), "//", "/").toLowerCase());
							prefs.put("REVISION_ID", rev.group(1));
							prefs.put("USERNAME", deployUser);
						}
						out.writeUTF("_X1");
					} catch (Exception e) {
						Log.error(this.getClass(), "_AbinRev " + fileName, e);
						out.writeUTF("_X0");
					}
				}
			} else if (stringValue.equals("_RE_WFS")) { // Refresh workflows
														// only
				try {
					// Workflows are refreshed first, then the workflow group map is refreshed and
					// reloaded, and finally the outbound template parser cache is cleared.
					SystemManager.getSystem().refreshWorkflows();
					BridgeGateController bc = BridgeGateController.getInstance();
					bc.refreshWfGroupMap();
					bc.loadWfGroupMap();
					// and the outbound templates read before, as exported
					OutputTemplateJSONParser.resetCache();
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
				// Both refresh steps are attempted even if the first fails. "_X1" is sent only
				// when both succeed.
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
					// Reads the file name and then optional user and date. The file is deleted
					// from every server before the delete event is logged, and event failures are
					// ignored.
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
				// Both duplicate checks read one string and reply "_X1", or "_X2" with a
				// "~~~"-separated list of conflicting workflows, or "_X0" with the error.
				doCheckForDupeBGSocket(in, out, "");
			} else if (stringValue.equals("_DUPE_BGWEB")) {
				doCheckForDupeBGWeb(in, out, "");
			} else if (stringValue.equals("_ACC")) {
				try {
					String ftpUserRoot = bc.ftpUserRoot;
                    AdminPersister db = AdminPersister.getInstance(); 
					// Each account is sent as two strings, id then name. No count or end token
					// follows.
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
					
					// A fixed root entry is written first. Then each active account gets a group
					// line and a directory line. Example: account sales with users u1 and u2 gives
					// "group salesGroup admin u1 u2" and "/sales <root>/sales +salesGroup".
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
						// Each key is preceded by fldDelim, so keys a and b give US a US b: the
						// string starts with a separator. Anything over 10000 characters is sent
						// in MORE pieces.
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
				// An extType of "" lists each group's workflow map; "ALL" lists the full map and
				// every file type.
				doWfGroupList(in, out, "", clientVersionInfo);
			} else if (stringValue.equals("_WFG_LIST_ALL")) {
				doWfGroupList(in, out, "ALL", clientVersionInfo);
			} else if (stringValue.equals("_J")) {
				try {
					String tradingKeys = in.readUTF();
					accountName = in.readUTF();
					// The account name slot doubles as the continuation marker. While it reads
					// "MORE", another piece of keys follows.
					if (accountName.equals("MORE")) {
						while (accountName.equals("MORE")) {
							String nextChunk = in.readUTF();
							tradingKeys += nextChunk;
							accountName = in.readUTF();
						}
					}
					
					// Example input: GS tp1 RS k1 RS v1 GS tp2 RS k2 RS v2. It becomes
					// {tp1=[{k1=v1}], tp2=[{k2=v2}]}.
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
					// Same parsing as _J. The result replaces the account keys instead of the
					// trading-partner keys.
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
					// Uses the "~" delimiters for clients that sent no cv and control characters
					// otherwise, then sends with writeChunked.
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
					// Builds the AS2 data connections of every account with the control-character
					// delimiters.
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
					
					// The group and user names are optional. getUser always returns a User; if
					// nothing is found it only carries the name.
					User user = getUser(userName, groupName);
					
					HashMap dc = parseDataConnections(dataConnections, clientVersion, recDelim, fldDelim, grpDelim);
					BridgegatePersister db = BridgegatePersister.getInstance();
					// Adds the parsed connections. The reply depends only on this result.
					boolean success = db.insertDataConnections(dc, accountName, clientVersion, user);
					try {
					ISystem sysBean = SystemManager.getSystem();
					try {
					  // Each cache clear has its own try, so a failure in one still lets the other
					  // run and does not change the reply.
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
						// When no separate event user is sent, the user name is used for the audit
						// record.
						eventuserName = userName;
					}
					
					User user = getUser(eventuserName, groupName);
					
					HashMap dc = parseDataConnections(dataConnections, clientVersion, recDelim, fldDelim, grpDelim);
					BridgegatePersister db = BridgegatePersister.getInstance();
					// Unlike _H3, this replaces the account's data connections with the parsed
					// set.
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
					// The new trading partner is created under the user name sent with the
					// request. The event is logged under the separate event user name.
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
					// Example: "region~east" with "Y~N" gives key region, value east, searchable
					// Y, unique N. A missing or blank value becomes "" and a missing unique flag
					// becomes N.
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
					// An existing key counts as success without any change, unless overwrite is Y,
					// in which case its values are updated.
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
						// This command carries no user name. The event uses the name from the
						// AUTH_DATA header, or "" if no header was sent.
						logUserEvent("TRADING_PARTNED_ADDED_HISTORY_", userName, accountName, null, null, req, params);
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
					// logger is the commons-logging field inherited from Spring's controller base
					// classes.
					logger.info("Testing, inserting new Trading Partner");
					// Fields in order: partner, account, optional user, overwrite flag, then an
					// optional key list in the form "key~searchable~unique~value|...".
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
					// For an existing partner, keys are updated only when overwrite is Y and a key
					// list was sent.
					if (CollectionUtils.isNotEmpty(existingtpList) && existingtpList.contains(newPartner)) {
						success = true;
						logger.info("_MTP(): tp : " + newPartner + " already exists, so updating keys");
						if (StringUtils.isNotBlank(fieldKeysAndSearchbles) && overWrite.equalsIgnoreCase("Y")) {
							success = updateKeysAndSearcblesForTp(accountName, fieldKeysAndSearchbles, tpPersister, success,
									accountIdByName, newPartner);
						}
					} else {
						logger.info("_MTP(): tp : " + newPartner + " not exists, so creating tp and updating keys");
						// A partner is created under the user's stored name. If no user record is
						// found, "admin" is used.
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
					// Renames the partner. The event records the old name.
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
					// Deletes the partner from the account and logs a deletion event on success.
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
					// Each key becomes US key US searchable US unique, taken from list positions 0
					// and 1.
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
					// Each account key becomes US key US value.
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
					// Position 0 of each key's list is its searchable flag. The old value is
					// captured for the audit text before the update.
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
							// Position 1 is the unique flag. Only a change to Y is checked against
							// existing values.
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
						// A non-null checkResult explains why the unique flag was refused and
						// follows "_X0".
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
							// Position 2 of the per-partner list is the current value. It is saved
							// as the old value for the audit entry.
							oldVal = l.get(2);
						}
					}
					
					boolean success = false;
					// Every value change is checked against the account's unique-field rules. The
					// update runs only when the check returns null.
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
					// The first field is read and discarded.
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
							// Keys and values alternate, separated by US. StringTokenizer skips
							// empty tokens, so each pair needs a non-empty value to keep keys and
							// values aligned.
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
					// "_X1" is sent however many pairs were updated or refused.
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
					// Adds the new key to every trading partner in the account.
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
					// Adds the key at account level rather than per partner.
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
					// Renames the key for every partner. The audit entry carries the old and new
					// names as OLD and NEW.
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
						// The audit text shows the rename as "old / new".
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
					// Removes the key from every partner in the account.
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
					// The account cache is cleared before the arguments are even read, so it is
					// cleared even when the delete later fails.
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
					// Only BridgeGateException is caught here. Any other failure reaches the outer
					// catch, which sends no reply.
					ArrayList queues = AdminPersister.getInstance().getJMSMessageQueues(accountName);
					String retVal = "";

					for (int i = 0; i < queues.size(); i++) {
						String[] q = (String[]) queues.get(i);
						// Each queue becomes name US type GS. An entry without exactly two parts
						// is sent with type QUEUE.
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
					// Each key of the partner becomes US key US value.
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
					// Copies every stored revision id into its Preferences node. Later revision
					// checks in _A and the listings then see them.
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
				// The account name is read outside any try. A null list is answered with "_X0";
				// otherwise the count is sent, followed by each depot's text in MORE/DONE pieces.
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
				
				// Same layout as _RDD, using tracking reports.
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
				// After the first piece, each marker that is not DONE is followed by one more
				// piece to append. The description is complete only when DONE arrives.
				while(!in.readUTF().equals("DONE")) {
					trDesc += in.readUTF();
				}
				try {
					// A parse failure sends "_X0". A save failure sends "_X0" followed by the
					// error message.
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
					// Parses the description and deletes the report. Both failure cases reply only
					// "_X0".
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
					// Same protocol as _STR, applied to data depots.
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
					// Deletes the parsed depot. Failures reply only "_X0".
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
					// A null result means the scheduler returned no calendar list and is answered
					// with two "_X0" tokens.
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
					// An empty string is a valid result for calendars that are neither holiday nor
					// annual.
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
					// The build number is the text after the first hyphen, or "1" if there is
					// none.
					String myBuildNumber = clientVersionBuild.contains("-") ? clientVersionBuild.substring(clientVersionBuild.indexOf("-") + 1) : "1";
					int currentMVersion = 0;
					int clientMVersion = 1;
					float currentVersion = Version.getVersionInfo().toFloat();
					float theClientVersion = Version.parse(clientVersionBuild)
							.map(VersionInfo::toFloat)
							.orElse(0.0f);
					currentMVersion = Version.getVersionInfo().major;
					clientMVersion = (int)theClientVersion;
					// A client on a different major version gets "_X1". A newer server gets "_X1"
					// when no update files are found from build 0, and "_X0" when some are. An
					// equal or newer client gets "_X0".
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
				    // Framing: an 8-byte length, then the jar bytes. A missing or empty jar writes
				    // nothing at all.
				    String fileName = "webapps/update/update_root/lib/updater.jar";
		            byte[] fileData = SystemManager.getFileEJB().getFileAsBinary(fileName, 3);
		            if (fileData != null && fileData.length > 0) {
		                out.writeLong(fileData.length);
		                out.write(fileData);
		            } 
				} catch (Exception e) {
					Log.warn(this.getClass(), e.getMessage(), e);
					// A failure sends -1 as the length, then the error message.
					out.writeLong(-1);
					out.writeUTF(e.getMessage());
				}
			} else if (stringValue.equals("_EH_OBT_CHECK")) {
				try {
			    	String ehObtList = in.readUTF();
			    	// Replies "_X2" with the missing templates, "_X1" when all exist, or "_X0"
			    	// with the error.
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
					// The operating system is reported as WIN or NIX, followed by "_X1".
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
					// Any task other than PING is answered PONG and "_X1" at once, before the task
					// itself runs.
					if (!"PING".equalsIgnoreCase(tasks)) {
						out.writeUTF(buf.toString());
						out.writeUTF("_X1");
					}
					
					if ("REJOIN_CLUSTER".equalsIgnoreCase(tasks)) {
						// The leave-and-rejoin happens only when the previous _PING was more than
						// 120 seconds ago and the server allows forced rejoins. Example: pings 30
						// seconds apart never trigger it.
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
					// A PING task reports PONG and "_X1" only while the load balancer is up;
					// otherwise it sends two "_X0" tokens.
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
					// Errors are caught as well as exceptions, and only a debug message is logged.
					out.writeUTF("_X0");
					Log.debug(this.getClass(), () -> " _PING " + et.getMessage());
				} finally {
					try {
						// The stats saved before leaving are restored through the cluster, which
						// rejoins it. If no cluster is available, only a debug message is logged.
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
					// Updated after every _PING, whatever its task or outcome.
					lastPing = LocalDateTime.now();
				}
			}

			// The buffered reply is copied to the servlet output only here, after the handler has
			// finished.
			out.flush();
			byte[] bytes = baos.toByteArray();
			resp.setContentLength(bytes.length);
			servletOut = resp.getOutputStream();
			servletOut.write(bytes);
			servletOut.close();
        } catch (Exception e) {
    		// An exception escaping a handler ends the request with no body. The finally block
    		// still runs.
    		return;
        } finally {
			// Overrides the handler's area label for proxy, AS2 and PING commands before the
			// statistics are recorded.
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


	/**
	 * Returns the incoming success value ANDed with every key's outcome. One failed key makes the
	 * result false but the loop keeps going.
	 */
	private boolean updateKeysAndSearcblesForTp(String accountName, String fieldKeysAndSearchbles, TradingPartnerPersister tpPersister, boolean success, int accountId, String tpName) {
		List<Map<String, List<String>>> keys = extractKeysAndSearchbles(fieldKeysAndSearchbles);
		List<String> allExistingKeys = tpPersister.getAllDistinctAccountKeysForAccountName(accountName, tpName);

		for (Map<String, List<String>> keyMap : keys) {
			// Each map built by prepareKeyValueMapList holds exactly one key, so the first entry
			// is the only one.
			Map.Entry<String, List<String>> fieldkeyMap = keyMap.entrySet().iterator().next();
			String fieldkey = fieldkeyMap.getKey();
			List<String> attributesList = fieldkeyMap.getValue();
			// Blank or null attributes become "" before they are stored.
			String searchable = StringUtils.isNotBlank(attributesList.get(0)) ? attributesList.get(0) : "";
			String unique = StringUtils.isNotBlank(attributesList.get(1)) ? attributesList.get(1) : "";
			String fieldValue = StringUtils.isNotBlank(attributesList.get(2)) ? attributesList.get(2) : "";

			Boolean updateStatus = false;
			logger.info("updateKeysAndSearcblesForTp(): tp: " + tpName + ", existing keys: " + allExistingKeys.toString());
			// The key is trimmed before the comparison, so a key with surrounding spaces still
			// matches an existing one.
			if (allExistingKeys.contains(fieldkey.trim())) {
				logger.info("updateKeysAndSearcblesForTp(): updating key: " + fieldkey + " for tp: " + tpName);
				updateStatus = tpPersister.updateValuesForAccountAndFieldKeyAndTp(fieldkey, fieldValue, unique, searchable, accountName, tpName);
			}
			else {
				logger.info("updateKeysAndSearcblesForTp(): inserting key: " + fieldkey + " for tp: " + tpName);
				updateStatus = tpPersister.insertAccountKeyAndValueForTp(Integer.toString(accountId), fieldkey, fieldValue, searchable, unique, tpName);
			}

			if (!updateStatus) {
				success = false;
				logger.error("_MTP(): TP Field updates failed for fieldKey : " + fieldkey + " with fieldValue: " + fieldValue + " for Account :" + accountName);
			}
		}

		return success;
	}

	private List<Map<String, List<String>>> extractKeysAndSearchbles(String fieldKeysAndSearchbles) {

		List<Map<String, List<String>>> keys = new ArrayList<Map<String, List<String>>>();
		// Entries are separated by "|". StringTokenizer skips empty entries.
		StringTokenizer colTokenizer = new StringTokenizer(fieldKeysAndSearchbles, "|");

		while (colTokenizer.hasMoreTokens()) {
			String colData = colTokenizer.nextToken();
			prepareKeyValueMapList(colData, keys);

		}
		return keys;
	}

	private void prepareKeyValueMapList(String colData, List<Map<String, List<String>>> keys) {
		String data[] = colData.split(Pattern.quote("~"));
		// Arrays.copyOf pads to four slots with null. Example: "zone~N~N~" splits into three parts
		// because split drops the trailing empty string, so the value slot becomes null, which
		// updateKeysAndSearcblesForTp turns into "".
		String[] cols = Arrays.copyOf(data, 4);
		try {
			String key = cols[0];
			String searchable = cols[1];
			Map<String, List<String>> hm = new HashMap<String, List<String>>();
			// The initial capacity of 2 is only a hint. The list grows to hold searchable, unique
			// and value, in that order.
			List<String> attributeList = new ArrayList<String>(2);
			attributeList.add(searchable);
			String unique = cols[2];
			attributeList.add(unique);
			String fieldValue = cols[3];
			attributeList.add(fieldValue);
			hm.put(key, attributeList);
			keys.add(hm);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same piece sizes as the inline loops in service: over 10000 characters, pieces of 9999
	 * characters are sent with MORE, and the rest with DONE.
	 */
	private void writeLargeText(String fileData, DataOutputStream out) throws IOException {

		if (fileData.length() <= 10000) {
			out.writeUTF(fileData);
			out.writeUTF("DONE");
			Log.debug(getClass(), () -> " Sending whole");
		} else {

			StringBuffer buffer = new StringBuffer(fileData);
			while (buffer.toString().length() > 10000) {
				String chunk = buffer.substring(0, 9999);
				Log.debug(getClass(), () -> " Sending chunk");
				buffer.delete(0, 9999);
				out.writeUTF(chunk);
				out.writeUTF("MORE");

			}

			Log.debug(getClass(), () -> " Sending chunk");
			out.writeUTF(buffer.toString());
			out.writeUTF("DONE");
		}

	}

	Stream<String> getRecursiveSHA(File root) throws IOException {
		return getRecursiveSHA(root, t -> true);
	}

	Stream<String> getRecursiveSHA(File root,Predicate<String> filter) throws IOException {
		Path rootPath = root.toPath();
		// Each file becomes "relative/path:hash", with forward slashes on every platform. The
		// filter sees the native relative path before the separators are replaced.
		return FileUtil.getSHAsForFileTree(rootPath).flatMap(tuple -> Stream
				.of((Path) tuple.getFirst())
				.map(rootPath::relativize)
				.map(Path::toString)
				.filter(filter)
				.map(pathStr -> pathStr.replace(File.separatorChar, '/'))
				.map(str -> String.format("%s:%s", str, tuple.getSecond()))
		);
	}

	/**
	 * Reads one list from the client. The reply is "_X2" with warnings, "_X1" when there are none,
	 * or "_X0" with the error text.
	 */
	private void doCheckForDupeBGSocket(DataInputStream in,
			DataOutputStream out, String command) {
		try {
			String bgSocketList = in.readUTF();
			String warnings = checkForDupeBGSocket(bgSocketList);

			if ((warnings != null) && !warnings.isEmpty()) {
				out.writeUTF("_X2");
				out.writeUTF(warnings);
			} else {
				out.writeUTF("_X1");
			}

		} catch (Exception e) {
			try {
				out.writeUTF("_X0");
				out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
			} catch (IOException e1) {
			}
			Log.error(getClass(),e.getMessage(), e);
		}

	}

	private void doCheckForDupeBGWeb(DataInputStream in,
			DataOutputStream out, String command) {
		try {
			String bgWebSvcList = in.readUTF();
			String warnings = checkForDupeBGWeb(bgWebSvcList);

			if ((warnings != null) && !warnings.isEmpty()) {
				out.writeUTF("_X2");
				out.writeUTF(warnings);
			} else {
				out.writeUTF("_X1");
			}

		} catch (Exception e) {
			try {
				out.writeUTF("_X0");
				out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
			} catch (IOException e1) {
			}
			Log.error(getClass(),e.getMessage(), e);
		}
	}

	/**
	 * Input items are "remotePath~port~pdcAccount~pdc", separated by "~~~". Output items are
	 * "account~group~workflow~~~" for every other workflow using the same socket settings.
	 */
	private String checkForDupeBGSocket(String bgSocketStr) {
		StringBuilder retSB = new StringBuilder();
		if ((bgSocketStr != null) && !bgSocketStr.isEmpty()) {

			List<String> bgSocketList = new ArrayList<String>();

			String[] splits = bgSocketStr.split("~~~");

			for (String split : splits) {
				if ((split != null) && !split.isEmpty()) {
					bgSocketList.add(split);
				}
			}

			if ((!bgSocketList.isEmpty())) {
				for (String bgSocketItem : bgSocketList) {
					if ((bgSocketItem != null) && !bgSocketItem.isEmpty()) {
						String[] bgSocketItemSplits = bgSocketItem.split("~");
						String remotePath = (bgSocketItemSplits.length > 0) ? bgSocketItemSplits[0]
								: "";
						String bgSocketItemPortStr = (bgSocketItemSplits.length > 1) ? bgSocketItemSplits[1]
								: "";
						String bgSocketPDCAccntStr = (bgSocketItemSplits.length > 2) ? bgSocketItemSplits[2]
								: "";
						String bgSocketPDCStr = (bgSocketItemSplits.length > 3) ? bgSocketItemSplits[3]
								: "";

						List<String> dependentFilesList = getAllDupeBGSocketFiles(
								remotePath, bgSocketItemPortStr,
								bgSocketPDCAccntStr, bgSocketPDCStr);

						if ((dependentFilesList != null)
								&& !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								filePath = FileUtil
										.makePathConsistant(filePath);
								if (filePath.startsWith("/")) {
									filePath = filePath.substring(1);
								}

								String[] filePathSplits = filePath.split("/");
								// Only paths with at least account, group and file are reported.
								// The ".xml" suffix is cut from the workflow name.
								if (filePathSplits.length > 2) {
									String accountName = (filePathSplits.length > 2) ? filePathSplits[0]
											: "";
									String wfGroupName = (filePathSplits.length > 2) ? filePathSplits[1]
											: "";
									String wfName = (filePathSplits.length > 2) ? filePathSplits[2]
											: "";
									if ((wfName != null)
											&& wfName.contains(".xml")) {
										wfName = wfName.substring(0,
												wfName.lastIndexOf(".xml"));
									}

									retSB.append(accountName).append("~")
											.append(wfGroupName).append("~")
											.append(wfName).append("~~~");
								}
							}
						}
					}
				}
			}
		}
		return retSB.toString();
	}

	private List<String> getAllDupeBGSocketFiles(String remotePath,
			String bgSocketItemPortStr, String bgSocketPDCAccntStr,
			String bgSocketPDCStr) {
		List<String> dependentFilesList = new ArrayList<String>();
		try {
			if (bgSocketItemPortStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				// The account is the path component after "/accounts/". Example:
				// ".../accounts/sales/grp/wf.xml" gives sales, group grp and workflow wf.
				String accountName = tmpRemotepath
						.substring(tmpRemotepath.indexOf("/accounts")
								+ "/accounts".length() + 1);
				accountName = accountName.substring(0,
						accountName.indexOf("/"));
				if ((accountName != null) && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 2]
							: "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 1]
							: "";
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
					// The lower-cased "/account/group/workflow.xml" is passed to the search and
					// then used to leave the checked workflow itself out of the results.
					String remoteXmlPath = FileUtil
							.makePathConsistant(File.separator
									+ accountName.toLowerCase()
									+ File.separator
									+ wfGroupName.toLowerCase()
									+ File.separator
									+ wfName.toLowerCase() + ".xml");

					Map<String, String> adapterParams = new HashMap<String, String>();
					if ((bgSocketItemPortStr != null)
							&& !bgSocketItemPortStr.isEmpty()) {
						adapterParams.put("PORT", bgSocketItemPortStr);
					}
					if ((bgSocketPDCAccntStr != null)
							&& !bgSocketPDCAccntStr.isEmpty()) {
						adapterParams.put("PDC_ACCOUNT", bgSocketPDCAccntStr);
					}
					if ((bgSocketPDCStr != null) && !bgSocketPDCStr.isEmpty()) {
						adapterParams.put("PREDEFINED", bgSocketPDCStr);
					}

					// Looks for GET_DATA workflow items using the BridgeGateSocket adapter whose
					// parameters match the port and data-connection values that were given.
					List<Workflow> bgSocketWfs = BridgeGateController
							.getInstance().getWorkFlowsByAdaptrAndParams(
									"GET_DATA", "BridgeGateSocket",
									adapterParams, true, remoteXmlPath);

					for (Workflow wf : bgSocketWfs) {
						String wfXmlPath = FileUtil
								.makePathConsistant(File.separator
										+ wf.getWfGroup().getAccountName()
												.toLowerCase()
										+ File.separator
										+ wf.getWfGroup().getName()
												.toLowerCase()
										+ File.separator
										+ wf.getName().toLowerCase() + ".xml");
						if ((remoteXmlPath != null)
								&& (wfXmlPath != null)
								&& remoteXmlPath.equalsIgnoreCase(wfXmlPath)) {
							continue;
						}
						dependentFilesList.add(wfXmlPath);
					}
				}
			}
		} catch (Exception e) {
		}

		return dependentFilesList;
	}

	private String checkForDupeBGWeb(String bgWebSvcsStr) {
		StringBuilder retSB = new StringBuilder();

		if ((bgWebSvcsStr != null) && !bgWebSvcsStr.isEmpty()) {
			List<String> bgWebSvcList = new ArrayList<String>();

			String[] splits = bgWebSvcsStr.split("~~~");

			for (String split : splits) {
				if ((split != null) && !split.isEmpty()) {
					bgWebSvcList.add(split);
				}
			}

			if (!bgWebSvcList.isEmpty()) {
				for (String bgWebSvcItem : bgWebSvcList) {
					if ((bgWebSvcItem != null) && !bgWebSvcItem.isEmpty()) {

						String[] bgWebSvcItemSplits = bgWebSvcItem.split("~");

						// Each item must hold at least path and connect string. An item without
						// "~" throws, and doCheckForDupeBGWeb reports that as "_X0" with the
						// error.
						String remotePath = bgWebSvcItemSplits[0];
						String bgWebSvcItemConnectStr = bgWebSvcItemSplits[1];

						List<String> dependentFilesList = getAllDupeServiceFiles(
								remotePath, bgWebSvcItemConnectStr);
						if ((dependentFilesList != null)
								&& !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								String[] filePathSplits = filePath.split("/");
								String wfGroupName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 2]
										: "";
								String wfName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 1]
										: "";
								wfName = wfName.substring(0,
										wfName.lastIndexOf(".xml"));

								// Web duplicates are reported as "group~workflow~~~", without the
								// account.
								retSB.append(wfGroupName).append("~")
										.append(wfName).append("~~~");
							}
						}

					}
				}
			}
		}
		return retSB.toString();
	}

	private List<String> getAllDupeServiceFiles(String remotePath,
			String bgWebSvcItemConnectStr) {
		List<String> dependentFilesList = new ArrayList<String>();
		try {
			if (bgWebSvcItemConnectStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				String accountName = tmpRemotepath
						.substring(tmpRemotepath.indexOf("/accounts")
								+ "/accounts".length() + 1);
				accountName = accountName.substring(0,
						accountName.indexOf("/"));
				if ((accountName != null) && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 2]
							: "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 1]
							: "";
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));

					bgWebSvcItemConnectStr = URLDecoder.decode(
							bgWebSvcItemConnectStr != null ? bgWebSvcItemConnectStr
									: "", "UTF-8");
					// The service name is the part after the last "/" of the decoded connect
					// string.
					String servicename = bgWebSvcItemConnectStr
							.substring(bgWebSvcItemConnectStr.lastIndexOf("/") + 1);
					// Names starting with the listed %-placeholders are not compared, so no
					// dependent files are returned for them.
					if ((servicename == null)
							|| servicename.isEmpty()
							|| servicename.startsWith("%ACCOUNT_DATA")
							|| servicename.startsWith("%WF_DATA")
							|| servicename.startsWith("%CWF_DATA")
							|| servicename.startsWith("%TODAY")) {
						// don't bother going through the list if it's an invalid service name
					} else {
						// form the path for the account (location of all the account workflow group directories)
						String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
						// The account folder is scanned only when isAccountDirUnderRoot accepts
						// it; otherwise nothing is listed.
						File acctRootDir = new File(accountRoot + "/" + accountName);
						// get the list of folders (workflow groups) under this directory
						File[] workflowGroupDirs = isAccountDirUnderRoot(accountRoot, acctRootDir)
								? acctRootDir.listFiles() : null; //get the workflow group directories for the account
						if (workflowGroupDirs != null) {
							for (int i = 0; i < workflowGroupDirs.length; i++) {
								File workflowGroupDir = workflowGroupDirs[i]; //for each workflow group,...
								if (workflowGroupDir.isDirectory()) { //if it's a proper directory...
									File[] files = workflowGroupDir.listFiles(); //try to get all files under this workflow group directory
									if (files != null) {
										for (int j = 0; j < files.length; j++) { //for each file...
											boolean hasDependency = false;
											File file = files[j];
											String filePath = FileUtil.makePathConsistant(file.getAbsolutePath());
											// Each XML file other than the checked workflow itself
											// is parsed. Every match is kept, not only the first.
											if (filePath.toLowerCase().endsWith(".xml")) { //only check if XML file
												String pathXMLName = file.getName().substring(0,file.getName().lastIndexOf(".xml")).toLowerCase(); //strip off the xml extension
												//if name not equal to this workflow's name (in its associated workflow group!!), then continue
												if ((pathXMLName == null) || !pathXMLName.equals(wfName) || !workflowGroupDir.getName().equals(wfGroupName)) {
													// does the XML file have the service name we're looking for??
													hasDependency = doesServiceNameExistInXmlFile(filePath, servicename);
													if (hasDependency) {
														dependentFilesList.add(filePath);
														// don't break, there could be multiples...
													}
												} else {
													continue; // on to the next file
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return dependentFilesList;
	}

	/**
	 * Both paths are made absolute and normalized first. The account folder must lie strictly
	 * below the root. Example: root /r with account "../x" normalizes to /x and fails, and an
	 * empty account name equals the root and also fails.
	 */
	private boolean isAccountDirUnderRoot(String accountRoot, File acctRootDir) {
		Path rootPath = new File(accountRoot).toPath().toAbsolutePath().normalize();
		Path acctPath = acctRootDir.toPath().toAbsolutePath().normalize();
		return acctPath.startsWith(rootPath) && !acctPath.equals(rootPath);
	}

	/**
	 * Items are separated by "~~~". Each one that does not exist after FileUtil.prefixFile(item,
	 * 1) is returned, followed by "~~~".
	 */
	private String checkForEhObt(String ehObtStr) {

		StringBuilder retSB = new StringBuilder();

		if ((ehObtStr != null) && !ehObtStr.isEmpty()) {
			List<String> ehOBTList = new ArrayList<String>();

			String[] splits = ehObtStr.split("~~~");

			for (String split : splits) {
				if ((split != null) && !split.isEmpty()) {
					ehOBTList.add(split);
				}
			}

			if ((!ehOBTList.isEmpty())) {
				for (String ehObt : ehOBTList) {
					if ((ehObt != null) && !ehObt.isEmpty()) {
						if (!(new File(FileUtil.prefixFile(ehObt, 1)).exists())) {
							retSB.append(ehObt).append("~~~");
						}
					}
				}
			}
		}

		return retSB.toString();
	}

	/**
	 * Chunks up the byte stream in order to send larger amounts of data than the UTF-8 char sequence
	 * in a single string
	 * @param out outputstream used to put out byte stream
	 * @param dataString string to be chunked and put onto an outputstream
	 * @throws IOException upon error when writing to outputstream
	 */
	private void writeChunked(DataOutputStream out, String dataString) throws IOException {

		// chunk into 10,000 character chunks, we just read from string and write to byte stream
		int CHUNK_SIZE = 10000;

		// Unlike writeLargeText, pieces here are a full 10000 characters. Example: 25000
		// characters go out as 10000 + MORE, 10000 + MORE, then 5000 + DONE; exactly 20000 gives
		// one piece plus 10000 with DONE.
		if (dataString.length() <= CHUNK_SIZE) {
			out.writeUTF(dataString);
			out.writeUTF("DONE");
		} else {

			int nextCharPtr = 0;
			while (dataString.length() - nextCharPtr > CHUNK_SIZE) {
				String chunk = dataString.substring(nextCharPtr,
						nextCharPtr + 10000);
				nextCharPtr += CHUNK_SIZE;
				out.writeUTF(chunk);
				out.writeUTF("MORE");

			}
			out.writeUTF(dataString.substring(nextCharPtr));
			out.writeUTF("DONE");
		}
	}

	/**
	 * create a list of schedule calendar definitions for the named account
	 * @param accountName name of the account to get calendars for
	 * @return string containing list of calendars, descriptions
	 * @throws Exception when error occurs
	 */
	private String createScheduleCalendarsString(String accountName,
			String clientVersion, String recDelim, String fldDelim, String grpDelim)
			throws Exception {

		IScheduler schedBean = SystemManager.getSchedulerEJB();
		List<ScheduleCalendar> schedCals = schedBean.getCalendars(accountName);
		if (schedCals == null) return null;

		StringBuilder strBldr = new StringBuilder();

		// These are the same characters as the defaults, so the output is the same whether or not
		// cv was sent.
		if (clientVersion != null) {
			recDelim = "\u001E";
			grpDelim = "\u001D";
		}

		// Each calendar becomes name RS description GS.
		for (ScheduleCalendar schedCal : schedCals) {
			strBldr.append(schedCal.getCalendarName());
			strBldr.append(recDelim);
			strBldr.append(schedCal.getDescription());
			strBldr.append(grpDelim);
		}

		return strBldr.toString();
	}

	/**
	 * create a list of calendar exclusions for the given schedule calendar
	 * @param accountName name of the account that the calendar belongs to
	 * @param calendarName name of the calendar to get exclusions for
	 * @param recDelim delimiter to be used between the List
	 * @return string list of all exclusions
	 * @throws Exception if errors occur in fetching the calendar
	 */
	private String createExclusionCalendarString(String accountName, String calendarName, String recDelim)
	throws Exception {

		IScheduler schedBean = SystemManager.getSchedulerEJB();
		Calendar cal = schedBean.getCalendar(accountName, calendarName);

		// The reply depends on the Quartz calendar subclass. Any other type, including null, gives
		// an empty string.
		if(cal instanceof HolidayCalendar){
			return createHolidayCalString((HolidayCalendar)cal, recDelim);
		}else if(cal instanceof AnnualCalendar){
			return createAnnualCalString((AnnualCalendar)cal, recDelim);
		}else{
			return "";
		}

	}

	/**
	 * create a string list of holidays for the holiday calendar
	 * @param holidayCal calendar associated with a holiday type calendar
	 * @param recDelim delimiter written after each date
	 * @return a recDelim delimited list of holidays associated with this type of calendar (format is yyyy-MM-dd)
	 * @throws Exception when error occurs
	 */
	private String createHolidayCalString(HolidayCalendar holidayCal,
			String recDelim) throws Exception {
		StringBuilder strBldr = new StringBuilder();

		TimeZone tz = holidayCal.getTimeZone();
		// A calendar without a time zone is formatted in the JVM default zone.
		if(tz == null) tz = TimeZone.getDefault();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(tz);

		// get the excluded dates..
		Iterator iter = holidayCal.getExcludedDates().iterator();

		while(iter.hasNext()){
			Date exDate = (Date)iter.next();
			strBldr.append(sdf.format(exDate));
			strBldr.append(recDelim);
		}

		return strBldr.toString();
	}

	/**
	 * create a string list of annual type dates for the annual calendar
	 * @param annualCal calendar associated with an annual type calendar
	 * @param recDelim delimiter written after each date
	 * @return a recDelim delimited list of annual dates associated with this type of calendar (format is MM-dd)
	 * @throws Exception when an error occurs
	 */
	private String createAnnualCalString(AnnualCalendar annualCal,
			String recDelim) throws Exception {
		StringBuilder strBldr = new StringBuilder();

		TimeZone tz = annualCal.getTimeZone();
		if(tz == null) tz = TimeZone.getDefault();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(tz);

		// get the excluded days of year
		Iterator iter = annualCal.getDaysExcluded().iterator();

		while(iter.hasNext()){
			java.util.Calendar exCal = (java.util.Calendar)iter.next();
			// java.util.Calendar.MONTH counts from 0, hence the added 1.
			int mo = exCal.get(java.util.Calendar.MONTH) + 1;
			int day = exCal.get(java.util.Calendar.DATE);

			// Months and days below 10 get a leading 0, so every entry is five characters in MM-dd
			// form.
			if(mo < 10){
				strBldr.append("0");
			}
			strBldr.append(mo);

			strBldr.append("-");

			if(day < 10){
				strBldr.append("0");
			}
			strBldr.append(day);

			strBldr.append(recDelim);
		}

		return strBldr.toString();
	}

	/**
	 * create a list of Trading Partners that are contained in the user's tpList
	 * @param user the user containing the tpList (list of accessible trading partners)
	 * @return a recDelim and fieldDelim delimited string of trading partners and the accounts they belong to
	 */
	private String createTradingPartnersString(User user, String recDelim,String fldDelim){
		String retVal = "";

		ArrayList tps = user.getTradingPartners();
		if (tps != null)
		{
			AdminPersister db = AdminPersister.getInstance();

			// remove duplicates, just allow one instance of trading partner id
			HashMap removeDups = new HashMap();
			// Duplicates are collapsed by trading-partner id. When one id appears under several
			// accounts, the last one in the list wins, and the output follows HashMap order, not
			// list order.
			for (int i = 0; i < tps.size(); i++)
			{
				TradingPartnerInfo tp = (TradingPartnerInfo)tps.get(i);
				removeDups.put(tp.getTradingPartnerId(), tp.getAccountId());
			}

			// Iterator through the TPs and get a unique list of TP plus their AcctNames
			Iterator it = removeDups.keySet().iterator();
			while (it.hasNext())
			{
				try
				{
					String tp = (String)it.next();
					String strAccId = (String)removeDups.get(tp);
					String strAccName = db.getAccount(strAccId).getAccountName();
					// Each partner becomes RS id US account name. An account lookup failure drops
					// only that partner.
					retVal = retVal + recDelim + tp;
					retVal = retVal + fldDelim + strAccName;
				}
				catch (BridgeGateException e)
				{
					Log.error(getClass(),e.getMessage(), e);
				}
			}
		}
		if (Log.isDebug(getClass())) Log.debug(getClass()," <createTradinPartnersString> " + retVal);
		return retVal;
	}



	private String createAccountsString(User user, String recDelim,
			String fldDelim) {
		return createAccountsString(user, false, recDelim, fldDelim);
	}
	
	/**
	 * The default account comes first, without its com groups. Every other active account follows
	 * with its com groups after US. Example: default a plus active b with groups g2 and g3 gives
	 * RS a RS b US g2 US g3.
	 */
	private String createAccountsString(User user, boolean includeAccountAdmin, String recDelim,
			String fldDelim) {

		String retVal = "";
		List<Account> accounts = user.getAccounts();

		if ((user.getDefaultAccount() != null)
				&& (user.getDefaultAccount().length() > 0)) {
			retVal = retVal + recDelim + user.getDefaultAccount();
		}

		Log.debug(this.getClass(), () -> " accounts: " + accounts);

		for (int i = 0; i < accounts.size(); i++) {
			try {
				Account account = accounts.get(i);
				if ((account != null) && (account.getAccountName() != null)) {
					if (!account.getAccountName().equals(
							user.getDefaultAccount())
							&& account.getAccountStatus()
									.equalsIgnoreCase("ACTIVE")) {
						retVal = retVal + recDelim + account.getAccountName();
						ArrayList comGroups = account.getComGroups();
						if (comGroups != null) {
							for (int j = 0; j < comGroups.size(); j++) {
								String comGroup = (String) comGroups.get(j);
								retVal = retVal + fldDelim + comGroup;
							}

						}

					}
					// With includeAccountAdmin, each active account, the default account included,
					// gets US "<AccountAdminUser=name>" appended after its entry.
					if (includeAccountAdmin &&
							account.getAccountStatus().equalsIgnoreCase("ACTIVE")) {
						User accountAdminUser = account.getAccountAdminUser();
						if (accountAdminUser == null && account.getAccountAdminUserId() != null)
						{
							accountAdminUser = AdminPersister.getInstance()
									.getUser(account.getAccountAdminUserId(), true);
						}
						String accntAdminUsername = accountAdminUser != null ? accountAdminUser.getUserName() : null;
						// When the admin is the group the user logged in through, the user's own
						// name is sent as the admin instead.
						if (accntAdminUsername != null && !accntAdminUsername.isEmpty() && accntAdminUsername.equalsIgnoreCase(user.getGroupName()))
						{
							// group should send username as the admin user
							accntAdminUsername = user.getUserName();
						}
						retVal = retVal + fldDelim + "<AccountAdminUser=" + accntAdminUsername + ">";
					}
				}
			} catch (Exception ex) {
				Log.error(this.getClass(), " createAccountsString() "
						+ ex.getMessage(), ex);
			}
		}
		if (Log.isDebug(this.getClass()))
			Log.debug(this.getClass(), " <createAccountsString> " + retVal);
		return retVal;
	}

	private String createDataConnections(String accountName, String clientVersion) {
		String retVal = "";

		BridgegatePersister db = BridgegatePersister.getInstance();

		// Clients without cv get tilde delimiters, one to three tildes by level. Others get the
		// unit, record and group separators.
		if (clientVersion == null) {
			retVal = db.getDataConnectionsForAccount(accountName, "~", "~~", "~~~");
		} else {
			retVal = db.getDataConnectionsForAccount(accountName, "\u001f", "\u001e", "\u001d");
		}

		return retVal;
	}

	private String getTradingPartnerNamesForAccountName(String accountName, String fldDelim) {
		String retVal = "";

		TradingPartnerPersister db = TradingPartnerPersister.getInstance();
		ArrayList names = db.getTradingPartnerNamesForAccountName(accountName);
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			// Each name is preceded by fldDelim, so the result starts with a separator.
			retVal = retVal + fldDelim + name;
		}
		if (Log.isDebug(this.getClass()))
			Log.debug(this.getClass(),
					" <GUIServ> getTradingPartnerNamesForAccountName retVal: "
							+ retVal);
		return retVal;
	}

	private String getBGUpdateVersionNumber() {
		// This build string is what isSWTClientUpdateAvailable and isServerNewer compare with the
		// client's build.
		return Version.getBuild();
	}

	/**
	 * Input starts with a group separator. Each group is a name, a delimiter, then data. Example
	 * with cv: GS n1 RS d1 GS n2 RS d2 gives {n1=d1, n2=d2}, and data may contain more RS because
	 * only the first one splits.
	 */
	private HashMap parseDataConnections(String dataConnections, String clientVersion, String recDelim, String fldDelim,
			String grpDelim) {
		HashMap dcs = new HashMap();

		if ((dataConnections == null) || (dataConnections.length() == 0))
			return dcs;

		String completeDataConnection;
		do {
			dataConnections = dataConnections.substring(grpDelim.length());

			completeDataConnection = "";
			int end = dataConnections.indexOf(grpDelim);
			if (end != -1) {
				completeDataConnection = dataConnections.substring(0, dataConnections
						.indexOf(grpDelim));
				// The remainder keeps its leading group separator, which the next pass strips at
				// the top of the loop.
				dataConnections = dataConnections
						.substring(dataConnections.indexOf(grpDelim));
			} else {
				completeDataConnection = dataConnections;
				break;
			}
			if (Log.isDebug(this.getClass())) {
				Log.debug(this.getClass(), " 1) completeDataConnection: "
						+ completeDataConnection);
			}

			// The name separator is the group separator when cv is absent and the record separator
			// otherwise.
			char dcDelim = clientVersion == null ? '\u001d' : '\u001e';

			String connectionName = "";
			String connectionData = "";
			connectionName = completeDataConnection.substring(0,
					completeDataConnection.indexOf(dcDelim));
			connectionData = completeDataConnection
					.substring(completeDataConnection.indexOf(dcDelim) + 1);

			if (Log.isDebug(this.getClass())) {
				Log.debug(this.getClass(), " 1) connectionName: "
						+ connectionName);
				Log.debug(this.getClass(), " 1) connectionData: "
						+ connectionData);
			}

			dcs.put(connectionName, connectionData);

		} while (true);
		// The last group, left after the loop breaks, is split the same way.
		completeDataConnection = dataConnections;

		if (Log.isDebug(this.getClass())) {
			Log.debug(this.getClass(), " 2) completeDataConnection: "
					+ completeDataConnection);
		}

		char dcDelim = clientVersion == null ? '\u001d' : '\u001e';

		String value = "";
		String key = "";
		key = completeDataConnection.substring(0, completeDataConnection
				.indexOf(dcDelim));
		value = completeDataConnection.substring(completeDataConnection
				.indexOf(dcDelim) + 1);

		if (Log.isDebug(this.getClass())) {
			Log.debug(this.getClass(), " 2) connectionName: " + key);
			Log.debug(this.getClass(), " 2) connectionData: " + value);
		}

		dcs.put(key, value);

		return dcs;
	}

	private HashMap parseAccountKeys(String tradingKeys, String recDelim, String fldDelim,
			String grpDelim) {
		
		HashMap keys = new HashMap();

		if ((tradingKeys == null) || (tradingKeys.length() == 0))
			return keys;

		String completeTPKeyValueSet;
		do {
			// Each pass strips the leading group separator. The trading-partner id is the text
			// before the first record separator.
			tradingKeys = tradingKeys.substring(grpDelim.length());

			completeTPKeyValueSet = "";
			int theEnd = tradingKeys.indexOf(grpDelim);
			if (theEnd != -1) {
				completeTPKeyValueSet = tradingKeys.substring(0, tradingKeys
						.indexOf(grpDelim));
				tradingKeys = tradingKeys
						.substring(tradingKeys.indexOf(grpDelim));
			} else {
				completeTPKeyValueSet = tradingKeys;
				break;
			}

			String tp = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
					.indexOf(recDelim));

			ArrayList keyList = getKeyListFromString(completeTPKeyValueSet, recDelim);

			keys.put(tp, keyList);

		} while (true);
		// The final group is handled after the loop breaks, exactly as in the loop body.
		completeTPKeyValueSet = tradingKeys;
		String tp = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
				.indexOf(recDelim));
		ArrayList keyList = getKeyListFromString(completeTPKeyValueSet, recDelim);
		keys.put(tp, keyList);

		return keys;
	}

	/**
	 * Parses a group of the form name, recDelim, key, recDelim, value, recDelim, key... into a
	 * list of single-entry maps; for example, with "~~", "TP~~k1~~v1~~k2~~v2" gives
	 * [{k1=v1},{k2=v2}].
	 */
	private ArrayList getKeyListFromString(String completeTPKeyValueSet, String recDelim) {
		ArrayList<HashMap<String, String>> retVal = new ArrayList<HashMap<String, String>>();

		// The text is cut to start at the first record separator, dropping the name.
		completeTPKeyValueSet = completeTPKeyValueSet.substring(completeTPKeyValueSet
				.indexOf(recDelim));

		do {
			completeTPKeyValueSet = completeTPKeyValueSet.substring(recDelim.length());

			String key = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
					.indexOf(recDelim));
			String value = "";

			completeTPKeyValueSet = completeTPKeyValueSet
					.substring(completeTPKeyValueSet.indexOf(recDelim) + recDelim.length());

			// When no separator follows the key's value, that value is the rest of the text and
			// parsing ends. Example: "TP~~k1~~" yields {k1=""}.
			if (completeTPKeyValueSet.indexOf(recDelim) == -1) {
				value = completeTPKeyValueSet;
				HashMap hm = new HashMap<String, String>();
				hm.put(key, value);
				retVal.add(hm);
				break;

			}
			value = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
					.indexOf(recDelim));
			HashMap hm = new HashMap<String, String>();
			hm.put(key, value);
			retVal.add(hm);
			completeTPKeyValueSet = completeTPKeyValueSet
					.substring(completeTPKeyValueSet.indexOf(recDelim));
		} while (true);

		return retVal;
	}

	public void setAuthService(IAuthService authService) {
		// login and the user lookups call this service, so it must be set before service handles a
		// request.
		this.authService = authService;
	}

	/**
	 * Returns the authenticated user. A null result, or a LoginException or
	 * UserInputValidationException, writes three "_X0" tokens plus the client name and returns
	 * null. Other exceptions propagate to the caller.
	 */
	private User login(String userName, String password,
			DataOutputStream out, String from) throws IOException {
		User user = null;
		try {
			user = this.authService.authenticateUser(userName, password, null);

			if (user != null) {

				if (Log.isDebug(this.getClass())) {
					Log.debug(this.getClass(), "User [" + user.getUserName()
							+ "] authenticated SUCCESSFULY...");
				}
				return user;

			}
			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF(BridgeGateController.client);

			Log.error(this.getClass(), "User [" + userName + "] from " + from
					+ " FAILED to authenticate...");
		} catch (LoginException e) {
			Log.error(this.getClass(), "User [" + userName + "] from " + from
					+ " FAILED to authenticate...");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF(BridgeGateController.client);
		} catch (UserInputValidationException e) {
			Log.error(this.getClass(), "User [" + userName + "] from " + from
					+ " FAILED to authenticate...");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF(BridgeGateController.client);
		}

		return user;
	}

	/**
	 * Looks in the database first and then in the auth service's groups. A group result takes the
	 * requested name. Any exception gives null.
	 */
	private User getUserWithoutPassword(String userName) {
		try {
			AdminPersister db = AdminPersister.getInstance();
			User user = db.getUserWithoutPassword(userName);
			if (user == null)
			{
				user = this.authService.getGroupUserWithoutPassword(userName);
				if (user != null)
					user.setUserName(userName);
			}
			return user;
		} catch (Exception e) {
		}
		return null;
	}

	private User getUserOrGroupWithoutPassword(String userName) {
		// Asks only the auth service for a group user; any exception gives null.
		try {
			AdminPersister.getInstance();
			User user = this.authService.getGroupUserWithoutPassword(userName);
			return user;
		} catch (Exception e) {
		}
		return null;
	}

	private Account getAccountByName(String accountName) {
		// Any lookup failure is turned into a null account.
		Account _account = null;
		try {
			AdminPersister db = AdminPersister.getInstance();
			_account = db.getAccountByName(accountName);

		} catch (Exception e) {
			_account = null;
		}
		return _account;
	}

	private void authorizeUser(User user, String myBuild, DataOutputStream out, String recDelim,
			String fldDelim) throws IOException {
		authorizeUser(user, myBuild, out, Version.getVersion(), recDelim, fldDelim);
	}
	
	private void authorizeUser(User user, String myBuild, DataOutputStream out, String version, String recDelim,
			String fldDelim) throws IOException {
		int currentVersion = 0;
		int clientVersion = 1;
		// The major version is the text before the first dot. Example: "3.5" gives 3 and "10.0.26"
		// gives 10. A null or dotless version leaves the client at major 1.
		try {
			// get the version number
			currentVersion = Version.getVersionInfo().major;
			// getting the client version
			version = version.substring(0, version.indexOf("."));
			clientVersion = Integer.valueOf(version).intValue();
		} catch (Exception ex) {
		}
		if ((user != null) && (user.isActive())) {
			boolean includeAccountAdmin = false; 
			try
			{
				// Clients from major version 10 on also get the account-admin marker in their
				// accounts string.
				if (clientVersion >= 10)
				{
					includeAccountAdmin = true;
				}
			}
			catch (Exception ex) {}
			out.writeUTF(createAccountsString(user, includeAccountAdmin, recDelim, fldDelim));

			// "_X2" offers an update only when client and server majors are equal and update files
			// exist; otherwise "_X1" is sent.
			if (clientVersion == currentVersion)
				if (isSWTClientUpdateAvailable(myBuild))
					out.writeUTF("_X2");
				else
					out.writeUTF("_X1");
			else
				out.writeUTF("_X1");
		} else {
			// An inactive or missing user gets three "_X0" tokens. The client name and the
			// permission string are still written afterwards.
			System.out.println("-->simple failure in auth user....");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");
		}

		out.writeUTF(BridgeGateController.client);

		boolean hasTradingPartnerRights = false;
		boolean hasTradingPartnerViewRights = false;
		boolean hasTradingPartnerModifyValueRights = false;
		boolean hasManageWorkflowRights = false;
		boolean hasManageWorkflowViewRights = false;
		boolean hasTrackingReportsRights = false;
		boolean hasTrackingReportsViewRights = false;
		boolean hasAccountDataRights = false;
		boolean hasDataConnectionRights = false;
		boolean hasDataDepotRights = false;
		boolean hasTemplateTransferRights = false;
		boolean isBGAdmin = false;

		if (user != null) {
			ArrayList perms = user.getPermissionIds();
			if (perms != null) {
				for (int i = 0; i < perms.size(); i++) {
					if ("14".equals(perms.get(i)))
						hasTradingPartnerRights = true;
					if ("22".equals(perms.get(i)))
						hasTradingPartnerViewRights = true;
					if ("25".equals(perms.get(i)))
						hasTradingPartnerModifyValueRights = true;
					if ("23".equals(perms.get(i)))
						hasManageWorkflowRights = true;
					if ("24".equals(perms.get(i)))
						hasManageWorkflowViewRights = true;
					if ("15".equals(perms.get(i)))
						hasAccountDataRights = true;
					if ("16".equals(perms.get(i)))
						hasDataConnectionRights = true;
					// Data-depot rights come from the named DATA_DEPOT_RIGHTS right, not a
					// permission id, and only for clients from major version 4.
					if ((clientVersion >= 4) && user.hasRight("DATA_DEPOT_RIGHTS"))
						hasDataDepotRights = true;
					if ("21".equals(perms.get(i)))
						hasTemplateTransferRights = true;
					if ("65".equals(perms.get(i)))
						hasTrackingReportsRights = true;
					if ("66".equals(perms.get(i)))
						hasTrackingReportsViewRights = true;
					if (user.hasRight("ADMIN_RIGHTS"))
						isBGAdmin = true;
				}
			}
		}
		// Flags joined by the unit separator, in this fixed order: TP, account data, data
		// connections, data depot (only from major 4), template transfer, TP view, workflow,
		// workflow view, TP modify value, tracking reports, tracking reports view, admin.
		StringBuffer permissions = new StringBuffer();
		permissions.append(hasTradingPartnerRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasAccountDataRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasDataConnectionRights ? "TRUE" : "FALSE");
		if (clientVersion >= 4)
		{
			permissions.append("\u001f");
			permissions.append(hasDataDepotRights ? "TRUE" : "FALSE");
		}
		permissions.append("\u001f");
		permissions.append(hasTemplateTransferRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTradingPartnerViewRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasManageWorkflowRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasManageWorkflowViewRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTradingPartnerModifyValueRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTrackingReportsRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTrackingReportsViewRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(isBGAdmin ? "TRUE" : "FALSE");

		out.writeUTF(permissions.toString());
		
		// Clients from major version 4 also receive the server version and the user name.
		if (clientVersion >= 4)
		{
			out.writeUTF(Version.getVersion());
			out.writeUTF(user.getUserName());
		}
	}

	private boolean isSWTClientUpdateAvailable(String myLatestBuildNumber) {
		boolean retVal = false;

		try {
			int clientBuildNumber = 0;
			int serverBuildNumber = 0;

			String bgCoreBuildNum = getBGUpdateVersionNumber();

			Log.debug(this.getClass(), () -> " Client Build Number: " + myLatestBuildNumber);
			Log.debug(this.getClass(), () -> " Server Build Number: " + bgCoreBuildNum);

			// Build numbers are parsed unless both equal the "######" literal. An unparsable
			// client build becomes 0.
			if (!"######".equals(myLatestBuildNumber) || !"######".equals(bgCoreBuildNum)) {
				try {
					clientBuildNumber = Integer.parseInt(myLatestBuildNumber);
				} catch (Exception ex) {
					clientBuildNumber = 0;
				}

				try {
					serverBuildNumber = Integer.parseInt(bgCoreBuildNum);
				}

				catch (Exception ex) {
					Log.error(this.getClass(), ex.getMessage(), ex);
				}
			}

			// Update files are scanned only when the server build is higher. The update directory
			// is created if it is missing.
			if (serverBuildNumber > clientBuildNumber) {
				ArrayList updates = new ArrayList();

				String serverRoot = bc.getServerRootDir();

				String updateRootDir = serverRoot + "/webapps/update/update_root";

				File file = new File(updateRootDir);
				if (!file.exists()) {
					if (! file.mkdirs()) {
						Log.warn(this.getClass(), "Could not create directory " + file.getAbsolutePath());
					}
				}

				recurseUpdateDirectory(updateRootDir, updates, clientBuildNumber);
				if (updates.size() > 0) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			Log.error(this.getClass(), e.getMessage(), e);
		}

		return retVal;
	}

	/**
	 * Applies the same build comparison as isSWTClientUpdateAvailable without scanning files.
	 */
	private boolean isServerNewer(String myLatestBuildNumber) {
		boolean retVal = false;
		try {
			int clientBuildNumber = 0;
			int serverBuildNumber = 0;

			String bgCoreBuildNum = getBGUpdateVersionNumber();

			Log.debug(this.getClass(), () -> " Client Build Number: " + myLatestBuildNumber);
			Log.debug(this.getClass(), () -> " Server Build Number: " + bgCoreBuildNum);

			if (!"######".equals(myLatestBuildNumber) || !"######".equals(bgCoreBuildNum)) {
				try {
					clientBuildNumber = Integer.parseInt(myLatestBuildNumber);
				} catch (Exception ex) {
					clientBuildNumber = 0;
				}

				try {
					serverBuildNumber = Integer.parseInt(bgCoreBuildNum);
				}

				catch (Exception ex) {
					Log.error(this.getClass(), ex.getMessage(), ex);
				}
			}

			if (serverBuildNumber > clientBuildNumber) {
				retVal = true;
			}
		} catch (Exception e) {
			Log.error(this.getClass(), e.getMessage(), e);
		}
		return retVal;
	}

	/**
	 * Walks the tree recursively. It lists files whose yyMMdd modification stamp is at least the
	 * client build number, and skips Thumbs.db files.
	 */
	private void recurseUpdateDirectory(String strDir, ArrayList updates,
			int clientBuildNumber) {
		File dir = new File(strDir);

		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					recurseUpdateDirectory(file.getAbsolutePath(), updates,
							clientBuildNumber);
				} else {
					try {
						long timestamp = file.lastModified();
						Date date = new Date(timestamp);
						String strTimeStamp = updateFormat.format(date);
						int intTimeStamp = Integer.parseInt(strTimeStamp);
						if (intTimeStamp >= clientBuildNumber) {
							String fileName = file.getAbsolutePath();
							// Adding 12 skips "update_root" (11 characters) plus one separator.
							// Example: ".../update_root/lib/x.jar" becomes "lib/x.jar".
							fileName = fileName.substring(fileName
									.indexOf("update_root") + 12);
							// Suppress thumbnail cache files
							if (fileName.endsWith("Thumbs.db")) {
								continue;
							}
							if (Log.isDebug(this.getClass()))
								Log.debug(this.getClass(), " ----[Adding "
										+ fileName + "]----");
							updates.add(fileName);
						}
					} catch (Exception ex) {
						Log.error(this.getClass(),
								"Error in recurseUpdateDirectory:" + ex.getMessage(), ex);
					}

				}
			}
		}
	}

	private void getFilesForWFGroup(String subDirectory, String prefix,
			StringBuffer retVal, StringBuffer locks,
			StringBuffer revisionIds, StringBuffer userNames,
			StringBuffer dates, String extType) throws RemoteException {
		// ".xml" is the listing filter unless extType is ALL. Files are then kept only when they
		// are XML or HTML.
		String extension = ".xml";
		// "ALL" lists every file type
		if ("ALL".equalsIgnoreCase(extType)) {
			extension = "ALL_FILE_TYPES";
		}

		Preferences lockPrefs = getUserPreference("/bridgegate/client/transfer/locks");
		String[] files = FileUtil.getDirectoryListing(subDirectory, 1,
				extension);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i];
				if (fileName.toLowerCase().endsWith(".xml") || FileUtil.isHTML(fileName)) {
					// "\036" is octal for character 30, the record separator. Every kept file adds
					// one entry to each of the five buffers so they stay aligned.
					retVal.append("\036" + prefix + fileName);

					// add lock info
					String locker = lockPrefs.get(subDirectory.toLowerCase() + "/" + fileName.toLowerCase(), "null");
					locks.append("\036" + locker);

					// add info on the last revision made
					Preferences revisionPref = getUserPreference("/bridgegate/" + subDirectory.toLowerCase() + "/" + fileName.toLowerCase());
					revisionIds.append("\036" + revisionPref.get("REVISION_ID", "0"));
					userNames.append("\036" + revisionPref.get("USERNAME", "unknown"));

					// XML files report the stored export DATE. HTML files report their
					// modification time instead.
					if (fileName.toLowerCase().endsWith(".xml"))
					{
						dates.append("\036" + revisionPref.get("DATE", "unknown"));
					} else {
						String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + subDirectory.toLowerCase() + File.separator + fileName.toLowerCase();
						dates.append("\036" + getFileLastModDate(fullFileName));
					}
				}
			}
		}
	}

	private Preferences getUserPreference(String nodeStr) {
		// the store the Workbench API keeps its locks and revisions in (off Windows not the platform's user node)
		Preferences revisionPref = Preferences.of(nodeStr);

		return revisionPref;
	}

    /*
     * Sends each of the workflow files in each workflow group to the client. Also, includes any inbound and
     * outbound templates and schedule files if present.
     */
    private void doWfGroupList(
            DataInputStream in,
            DataOutputStream out,
            String extType,
            VersionInfo clientVersionInfo)
    {
        // Builds five parallel strings, with groups separated by character 29 (GS) and entries by
        // character 30 (RS). They hold names, locks, revision ids, users and dates, and every
        // group or file adds exactly one element to each. The names go first, chunked for newer
        // clients, then the other four as single strings.
        try {
            Preferences locks = getUserPreference("/bridgegate/client/transfer/locks");
            String accountName = in.readUTF();
            StringBuffer retVal = new StringBuffer();
            StringBuffer workflowLocks = new StringBuffer();
            StringBuffer workflowRevisionIds = new StringBuffer();
            StringBuffer workflowUserNames = new StringBuffer();
            StringBuffer workflowDates = new StringBuffer();
            List wfGroups = BridgeGateController.getInstance().getWfGroupsByAccount(accountName);

            if (wfGroups != null) {
                // Groups are sorted, and so are workflow names within each group, so the client
                // sees a stable order.
                Collections.sort(wfGroups);
                System.out.println(
                        "************ Getting Workflow list");
                Iterator iter = wfGroups.iterator();

                while (iter.hasNext()) {
                    WorkflowGroup wfGroup = (WorkflowGroup) iter.next();
                    String wfGroupName = wfGroup.getName();
                    retVal.append(wfGroupName);
                    // The group entry's lock is read under "account/group.xml".
                    String locker = locks.get(
                            accountName.toLowerCase() + "/"
                                    + wfGroupName.toLowerCase() + ".xml", "null");
                    workflowLocks.append(locker);
                    Preferences wfPrefs
                            = getUserPreference(
                            "/bridgegate/" + accountName.toLowerCase() + "/" + wfGroupName.toLowerCase() + ".xml");
                    // A group that has never been exported reports "?", while files report "0".
                    workflowRevisionIds.append(wfPrefs.get("REVISION_ID", "?"));
                    workflowUserNames.append(wfPrefs.get("USERNAME", "unknown"));
                    workflowDates.append(wfPrefs.get("DATE", "unknown"));
                    String wfGroupDir = accountName + "/" + wfGroupName;
                    Map wfMap;

                    // The full workflow map is used when extType is anything other than empty or
                    // ".xml".
                    if (extType != null && !extType.isEmpty() && !extType.equalsIgnoreCase(".xml")) {
                        wfMap = wfGroup.getFullWorkFlowMap();
                    } else {
                        wfMap = wfGroup.getWorkFlowMap();
                    }

                    if (wfMap != null) {
                        List wfNames = new ArrayList(wfMap.keySet());
                        Collections.sort(wfNames);
                        Iterator wfNamesIter = wfNames.iterator();

                        while (wfNamesIter.hasNext()) {
                            String wfName = (String) wfNamesIter.next();

                            // Workflows get a "WF/" prefix and ".xml" suffix; HTML entries keep
                            // their own name.
                            if (!FileUtil.isHTML(wfName)) {
                                retVal.append(
                                        (char) 30 + "WF/" + wfName + ".xml");
                            } else {
                                // This block deals with HTML files
                                retVal.append(
                                        (char) 30 + "WF/" + wfName);
                            }

                            String wfLocker = locks.get(
                                    wfGroupDir.toLowerCase() + "/"
                                            + wfName.toLowerCase() + ".xml", "null");
                            workflowLocks.append((char) 30 + wfLocker);
                            wfPrefs
                                    = getUserPreference(
                                    "/bridgegate/" + wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase() + ".xml");
                            workflowRevisionIds.append((char) 30 + wfPrefs.get("REVISION_ID", "0"));
                            String usrName = wfPrefs.get("USERNAME", "unknown");

                            if ("unknown".equals(usrName)) {
                                com
                                        .norsalor
                                        .util
                                        .log
                                        .Log
                                        .debug(
                                                getClass(),
                                                "************ Unknown user for "
                                                        + "/bridgegate/"
                                                        + wfGroupDir.toLowerCase()
                                                        + "/"
                                                        + wfName.toLowerCase()
                                                        + ".xml");
                            }

                            workflowUserNames.append((char) 30 + usrName);

                            if (!FileUtil.isHTML(wfName)) {
                                workflowDates.append((char) 30 + wfPrefs.get("DATE", "unknown"));
                            } else {
                                // HTML files report the file's last modification date
                                String fullFileName
                                        = BridgeGateController.getInstance().getAccountRootDir()
                                        + File.separator + wfGroupDir.toLowerCase() + File.separator + wfName.toLowerCase();
                                workflowDates.append((char) 30 + getFileLastModDate(fullFileName));
                            }
                        }
                    }

                    // Inbound templates, outbound templates and schedules follow the workflows,
                    // with IBT/, OBT/ and SCH/ prefixes.
                    getFilesForWFGroup(wfGroupDir + "/inbound_templates", "IBT/", retVal, workflowLocks, workflowRevisionIds, workflowUserNames, workflowDates, extType);
                    getFilesForWFGroup(wfGroupDir + "/outbound_templates", "OBT/", retVal, workflowLocks, workflowRevisionIds, workflowUserNames, workflowDates, extType);
                    getFilesForWFGroup(wfGroupDir + "/schedules", "SCH/", retVal, workflowLocks, workflowRevisionIds, workflowUserNames, workflowDates, extType);
                    retVal.append((char) 29);
                    workflowLocks.append((char) 29);
                    workflowRevisionIds.append((char) 29);
                    workflowUserNames.append((char) 29);
                    workflowDates.append((char) 29);
                }
            } else {
                // An account with no groups still sends one GS in each of the five strings.
                retVal.append((char) 29);
                workflowLocks.append((char) 29);
                workflowRevisionIds.append((char) 29);
                workflowUserNames.append((char) 29);
                workflowDates.append((char) 29);
            }

            final VersionInfo changeImplVersionInfo
                    = new VersionInfo(10, 0, Optional.of(Integer.decode("26")), Optional.empty());

            // Only clients newer than 10.0.26 get the names string with a MORE/DONE framing. Older
            // clients, and those that sent no cv (0.0.0), get one plain string.
            if (clientVersionInfo.newerThan(changeImplVersionInfo)) {
                if (retVal != null && retVal.length() <= 10000) {
                    out.writeUTF(retVal.toString());
                    // This is to let the client know we are done sending data.
                    out.writeUTF("DONE");
                } else if (retVal != null) {
                    StringBuffer buffer = new StringBuffer(retVal);

                    while (buffer.toString().length() > 10000) {
                        String chunk = buffer.substring(0, 9999);
                        buffer.delete(0, 9999);
                        out.writeUTF(chunk);
                        // This is to let the client know there is more data to send.
                        out.writeUTF("MORE");
                    }

                    out.writeUTF(buffer.toString());
                    // This is to let the client know we are done sending extra large data.
                    out.writeUTF("DONE");
                }
            } else {
                out.writeUTF(retVal.toString());
            }

            // The other four buffers always go out unchunked, each as one UTF string.
            out.writeUTF(workflowLocks.toString());
            out.writeUTF(workflowRevisionIds.toString());
            out.writeUTF(workflowUserNames.toString());
            out.writeUTF(workflowDates.toString());
        } catch (Exception e) {
            // On failure a localized error string is sent in place of the list.
            com.norsalor.util.log.Log.debug(getClass(), () -> " WorkflowGroupList Command Error", e);

            try {
                out.writeUTF(
                        LocalizedText.getLocalizedString("ERROR_")
                                + e);
            } catch (IOException e1) {
                // ignore
            }
        }
    }


    /**
     * Does a literal, non-regex replacement in one left-to-right pass. Matches do not overlap:
     * "a///b" with "//" to "/" gives "a//b".
     */
    private static String replace(String sIn, String sFind, String sReplace) {
        int iFindLength = sFind.length();
        StringBuffer sbNew = new StringBuffer();
        int iStart = 0;
        int iNext = 0;

        while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
            sbNew.append(sIn.substring(iStart, iNext) + sReplace);
            iStart = iNext + iFindLength;
        }

        sbNew.append(sIn.substring(iStart));
        return sbNew.toString();
    }


    /**
     * A missing file has a modification time of 0 and is still formatted. "unknown" is returned
     * only when something throws.
     */
    private String getFileLastModDate(String fullFileName) {
        String result = "unknown";

        try {
            File file = new File(fullFileName);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mma");
            result = sdf.format(new Date(file.lastModified()));
        } catch (Exception e) {
            // keep "unknown"
        }

        return result;
    }

    /**
     * A file name decides the transfer event type by path folder; without a file name, action is
     * the event type. Nothing is logged for an unknown type, and any failure is printed and
     * swallowed.
     */
    public void logUserEvent(String action, String usrName, String accName, String fileName, Preferences prefs, HttpServletRequest request, HashMap params) throws CommandExecutionException {
        try {
            String eventType = "";

            if (fileName != null && fileName.contains("inbound_templates")) {
                eventType = "INBOUND_TEMPLATE_TRANSFER_HISTORY_";
            } else if (fileName != null && fileName.contains("outbound_templates")) {
                eventType = "OUTBOUND_TEMPLATE_TRANSFER_HISTORY_";
            } else if (fileName != null && fileName.contains("schedules")) {
                eventType = "SCHEDULE_TRANSFER_HISTORY_";
            } else if (fileName != null) {
                eventType = "WORKFLOW_TEMPLATE_TRANSFER_HISTORY_";
            } else {
                eventType = action;
            }

            String type = null;
            boolean isXferType = false;
            DynamicText dt = null;

            if ("INBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_INBOUND_TEMPLATE_XFER_HIST"));
            } else if ("OUTBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_OUTBOUND_TEMPLATE_XFER_HIST"));
            } else if ("WORKFLOW_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_WORKFLOW_TEMPLATE_XFER_HIST"));
            } else if ("SCHEDULE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_SCHEDULE_XFER_HIST"));
            } else if ("TRADING_PARTNED_ADDED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC"));
            } else if ("TRADING_PARTNED_DELETED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC"));
            } else if ("TRADING_PARTNED_MODIFIED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_UNDER_ACC"));
            } else if ("TRADING_PARTNED_KEY_DELETED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC"));
            } else if ("TRADING_PARTNED_KEY_MODIFIED_HISTORY_".equals(eventType)) {
                // Key-modified events choose a more specific text for VALUE, UNIQUE or SEARCH
                // changes.
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC"));
                type = null;

                if (params != null && params.get("TYPE") != null) {
                    type = (String) params.get("TYPE");
                }

                if ("VALUE".equalsIgnoreCase(type)) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_VAL"));
                } else if ("UNIQUE".equalsIgnoreCase(type)) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_UNIQ"));
                } else if ("SEARCH".equalsIgnoreCase(type)) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_SRCH"));
                }
            } else if ("ACCOUNT_KEY_ADDED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_ACCOUNT_KEY_UNDER_ACC"));
            } else if ("ACCOUNT_KEY_DELETED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_ACCOUNT_KEY_UNDER_ACC"));
            } else if ("ACCOUNT_KEY_MODIFIED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC"));
            } else if ("LOGIN_FAILURE_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_FAILED_LOGIN_UNDER_ACC_FM_WORKBENCH"));
            }

            if (dt != null) {
                // Look the user up by group name when one is given
                String groupName = "NA";
                if (null != params && null != params.get("groupName") && !((String) params.get("groupName")).equalsIgnoreCase("NA")) {
                    groupName = (String) params.get("groupName");
                }
                // The group name from params is used when present and not NA.
                User _user = getUser(usrName, groupName);

                Account _account = new Account();

                // Without an account name, the account is the first component of a .xml path that
                // has more than two components.
                if (accName != null) {
                    _account.setAccountName(accName);
                } else if (fileName != null) {
                    // Take the account name from the first path component, in lower case
                    String stdFileName = fileName.replace('\\', '/');

                    if (stdFileName.endsWith(".xml")) {
                        stdFileName = stdFileName.toLowerCase();

                        if (stdFileName.startsWith("/")) {
                            stdFileName = stdFileName.substring(1);
                        }

                        String[] pathComps = stdFileName.split("\\/+");

                        if (pathComps.length > 2) {
                            accName = pathComps[0];
                            _account.setAccountName(accName);
                        }
                    }
                }

                String localizedAction = action;

                if (isXferType) {
                    //  Localize the action
                    if (localizedAction != null) {
                        try {
                            localizedAction = LocalizedText.getLocalizedString(action);
                        } catch (Exception e) {
                            // Keep the unlocalized action
                            localizedAction = action;
                        }
                    }
                }

                UserEvent userEvent
                        = new UserEvent(
                        null,
                        null,
                        null,
                        eventType,
                        null,
                        null,
                        _user,
                        _account);
                // Placeholders are filled in order, starting with the user name. The order must
                // match the chosen localized text.
                dt.setNextPlaceHolder(_user.getUserName());

                // Transfer events add the user's address, the localized action, the file and the
                // stored revision.
                if (isXferType) {
                    dt.setNextPlaceHolder(_user.getIpAddressAction());
                    dt.setNextPlaceHolder(localizedAction);
                    dt.setNextPlaceHolder(fileName);
                    dt.setNextPlaceHolder(prefs.get("REVISION_ID", "0"));
                } else {
                    // Key-modified events add origin, partner id for VALUE, key, old and new
                    // values, then the account. Empty old or new values show as two quotes.
                    if (type != null && eventType.equalsIgnoreCase("TRADING_PARTNED_KEY_MODIFIED_HISTORY_")) {
                        dt.setNextPlaceHolder(
                                request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()) : "UNKNOWN/UNKNOWN");
                        String tradingPartnerKeyName = null;

                        if (params != null && params.get("TPINFO") != null) {
                            tradingPartnerKeyName = (String) params.get("TPINFO");
                        }

                        String oldStr = null;

                        if (params != null && params.get("OLD") != null) {
                            oldStr = (String) params.get("OLD");
                        }

                        String newStr = null;

                        if (params != null && params.get("NEW") != null) {
                            newStr = (String) params.get("NEW");
                        }

                        String accountName = null;

                        if (params != null && params.get("ACCOUNT") != null) {
                            accountName = (String) params.get("ACCOUNT");
                        } else if (accName != null) {
                            accountName = accName;
                        }

                        String tpid = null;

                        if (params != null && params.get("TPID") != null) {
                            tpid = (String) params.get("TPID");
                        }

                        if ("VALUE".equalsIgnoreCase(type)) {
                            dt.setNextPlaceHolder(tpid != null ? tpid : "UNKNOWN");
                            dt.setNextPlaceHolder(
                                    tradingPartnerKeyName != null ? tradingPartnerKeyName : "UNKNOWN");

                            if (oldStr != null) {
                                dt.setNextPlaceHolder(oldStr != null ? (oldStr.isEmpty() ? "\"\"" : oldStr) : "UNKNOWN");
                            }

                            if (newStr != null) {
                                dt.setNextPlaceHolder(newStr != null ? (newStr.isEmpty() ? "\"\"" : newStr) : "UNKNOWN");
                            }
                        } else if ("UNIQUE".equalsIgnoreCase(type) || "SEARCH".equalsIgnoreCase(type)) {
                            dt.setNextPlaceHolder(
                                    tradingPartnerKeyName != null ? tradingPartnerKeyName : "UNKNOWN");

                            if (oldStr != null) {
                                dt.setNextPlaceHolder(oldStr != null ? (oldStr.isEmpty() ? "\"\"" : oldStr) : "UNKNOWN");
                            }

                            if (newStr != null) {
                                dt.setNextPlaceHolder(newStr != null ? (newStr.isEmpty() ? "\"\"" : newStr) : "UNKNOWN");
                            }
                        } else {
                            if (oldStr != null) {
                                dt.setNextPlaceHolder(oldStr != null ? (oldStr.isEmpty() ? "\"\"" : oldStr) : "UNKNOWN");
                            }

                            if (newStr != null) {
                                dt.setNextPlaceHolder(newStr != null ? (newStr.isEmpty() ? "\"\"" : newStr) : "UNKNOWN");
                            }
                        }

                        dt.setNextPlaceHolder(
                                accountName != null && !accountName.isEmpty() ? accountName : "UNKNOWN");
                    } else {
                        // Other events add origin, the TPINFO or AKINFO value, then the account
                        // name.
                        dt.setNextPlaceHolder(
                                request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()) : "UNKNOWN/UNKNOWN");
                        String dtField2 = "";

                        if (params != null && params.get("TPINFO") != null) {
                            dtField2 = (String) params.get("TPINFO");
                        } else if (params != null && params.get("AKINFO") != null) {
                            dtField2 = (String) params.get("AKINFO");
                        }

                        dt.setNextPlaceHolder(dtField2);
                        dt.setNextPlaceHolder(
                                (_account != null && _account.getAccountName() != null) ? _account.getAccountName() : "");
                    }
                }

                userEvent.setDescription(dt.getText());
                // The event is stored through UserEventPersister.
                UserEventPersister.getInstance().logEvent(userEvent, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end of logUserEvent

    /**
     * Accepts "name@address": the name is used for the lookup and the address is kept as the
     * user's IP address action. A user that is not found becomes a new User carrying only the
     * name.
     */
    private User getUser(String userName, String groupName) {
        User _user = new User();

        String tempUsername = userName;

        if (tempUsername != null) {
            // Strip off IP address if present
            String[] userNameComps = tempUsername.split("@");

            if (userNameComps.length > 1) {
                tempUsername = userNameComps[0];
            }

            // A group name other than NA is looked up as a group user instead of the name.
            if (null != groupName && !groupName.equalsIgnoreCase("NA")) {
                _user = AdminPersister.getInstance().getUserOrGroupUserWithoutPassword(groupName);
            } else if (tempUsername != null) {
                _user = getUserWithoutPassword(tempUsername);
                // If user was not found, set the user name
                if (_user == null) {
                    _user = new User();
                    _user.setUserName(tempUsername);
                }
            }
            if (_user == null) {
                _user = new User();
                _user.setUserName(tempUsername);
            }

            if (userNameComps.length > 1) {
                _user.setIpAddressAction(userNameComps[1]);
            }
        }

        return _user;
    } //end of getUser()


    /**
     * Test whether a GET_DATA workflow item in the file has an inbound connection string
     * ending with the given service name.
     * If an error occurs when reading from the file, ignore it.
     *
     * @param fileName to check
     * @param serviceName to check against (if found in file)
     * @return true if found
     */
    public static boolean doesServiceNameExistInXmlFile(
            String fileName, String serviceName) throws XMLStreamException, FileNotFoundException {
        // Returns true on the first GET_DATA item whose INBOUND CONNECTIONSTRING ends with the
        // service name. Read or parse failures are printed and give false.
        boolean foundIt = false;

        try {
            File file = new File(fileName);

            if (file.exists()) {
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                // External entities are switched off on the factory before the reader is created.
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                FileInputStream fileInputStream = new FileInputStream(file);
                XMLStreamReader xmlStreamReader
                        = xmlInputFactory.createXMLStreamReader(fileInputStream);

                try {
                    StAXOMBuilder staxOMBuilder = new StAXOMBuilder(xmlStreamReader);
                    OMElement doc = staxOMBuilder.getDocumentElement();
                    QName outerQName = new QName("", "WORKFLOW");
                    OMElement workflowElem = doc.getFirstChildWithName(outerQName);
                    QName wfItemQName = new QName("", "WF_ITEM");
                    Iterator wfItemElementsIter = workflowElem.getChildrenWithName(wfItemQName);

                    while (wfItemElementsIter.hasNext()) {
                        // Get a WF_ITEM element
                        OMElement wfItemElem = (OMElement) wfItemElementsIter.next();
                        QName actionQName = new QName("", "ACTION");
                        OMAttribute actionAttrib = wfItemElem.getAttribute(actionQName);

                        if ("GET_DATA".equals(actionAttrib.getAttributeValue())) {
                            QName inboundQName = new QName("", "INBOUND");
                            OMElement inboundElem
                                    = wfItemElem.getFirstChildWithName(inboundQName);

                            if (inboundElem != null) {
                                QName connectionStringQName = new QName("", "CONNECTIONSTRING");
                                OMAttribute connectionStringAttrib
                                        = inboundElem.getAttribute(connectionStringQName);

                                if (connectionStringAttrib != null) {
                                    if ((serviceName != null)
                                            && connectionStringAttrib.getAttributeValue().endsWith(
                                            serviceName)) {
                                        foundIt = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // The reader and the file stream are closed even when walking the document
                    // throws.
                    if (xmlStreamReader != null) {
                        xmlStreamReader.close();
                    } // if
                    fileInputStream.close();
                } // finally
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return foundIt;
    }
}
