package com.norsalor.bridgegate.web4.server.mvc;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.Utils;
import com.norsalor.util.log.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

@SuppressWarnings({ "unused" })
public class ServerMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;
	
	// view names
	private String statsView;
	private String logView;
	private String chartView;
	private String configView;
	private String statsListView;	

	private IServerService serverService;
	
	
	/** Handles server actions requested by the user and builds the stats view with the user's rights
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView statsView(HttpServletRequest request,
						HttpServletResponse response) throws CommandExecutionException, InterruptedException {

		Map model = new HashMap();
		
		String mode = (String)request.getAttribute("MODE");
		User user = (User)sessionMgr.getUser(request);

		// Get account information
		String accountName = "";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>)this.sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0); 
		} else {
			accountName = "ALL";
			account = new Account(); 
		}

		String serverURL = (String)request.getAttribute("SERVER_URL");

		//  Make sure user has not clicked a button to restart the server, or stop the server
		if (mode != null && mode.equals("RESTARTSERVER")) {
			this.initiateStartServer(user, accountName, account, serverURL, true);
		}  else if (mode != null && mode.equals("STOPSERVER")) {
			this.initiateStopServer(user, accountName, account, serverURL);
		} else if (mode != null && mode.equals("PAUSEPROCESSING")) {
			Utils.pauseBridgeGteProcessing();
			try {
				this.logPauseEvent(user, account, SystemManager.getLocalServerStats());
			} catch(Exception ignore) {			
			}
		}
				
		//  Check for any cluster warnings
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			model.put("CLUSTER_BIND_WARNING",  TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>", " "));
		}
		this.refreshSystemWarnings(request);
		
		if (user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ALL", true);
		} else {
			model.put("SHOW_ALL", false);
		}
		if (user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ACTION", true);
			model.put("SHOW_PAUSE", BridgeGateController.showPauseProcessing);
		}
		if (user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
			model.put("SHOW_VIEW", true);
		}
		if (user.hasRight("ADMIN_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS_VIEW") ||
			user.hasRight("CERT_MGR_RIGHTS_DELETE") ||
			user.hasRight("CERT_MGR_RIGHTS_ADD") ||
			user.hasRight("SERVER_CONFIG_RIGHTS") ||
			user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
			user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||			
			user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
			user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS")) {
			model.put("SHOW_CONFIGURE", true);
		} else {
			model.put("SHOW_CONFIGURE", false);
		}
		model.put("USER_RIGHTS", StringUtils.join( user.getPermissionNames(), ","));
		return new ModelAndView(getStatsView(), model);
	}

	/** Gets information from the server and the clustered server and returns that information back up to the client
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView statsListView(HttpServletRequest request,
						HttpServletResponse response) throws CommandExecutionException, InterruptedException {

		Map model = new HashMap();
		
		String mode = (String)request.getAttribute("MODE");
		User user = (User)sessionMgr.getUser(request);

		// Get account information
		String accountName = "";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>)this.sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0); 
		} else {
			accountName = "ALL";
			account = new Account(); 
		}			

		String serverURL = (String)request.getAttribute("SERVER_URL");

		//  Make sure user has not clicked a button to restart the server, or stop the server
		if (mode != null && mode.equals("RESTARTSERVER")) {
			this.initiateStartServer(user, accountName, account, serverURL, true);
		}  else if (mode != null && mode.equals("STOPSERVER")) {
			this.initiateStopServer(user, accountName, account, serverURL);
		} else if (mode != null && mode.equals("PAUSEPROCESSING")) {
			Utils.pauseBridgeGteProcessing();
			try {
				this.logPauseEvent(user, account, SystemManager.getLocalServerStats());
			} catch(Exception ignore) {			
			}
		}
							
		// Get latest Snapshot of server cluster
		model.putAll(serverService.getServerStats(LocaleContextHolder.getLocale()));
		
		//  Check for any cluster warnings
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			model.put("CLUSTER_BIND_WARNING",  TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>", " "));
		}
		this.refreshSystemWarnings(request);
		
		if (user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ALL", true);
		} else {
			model.put("SHOW_ALL", false);
		}
		if (user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ACTION", true);
			model.put("SHOW_PAUSE", BridgeGateController.showPauseProcessing);
		}
		if (user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
			model.put("SHOW_VIEW", true);
		}
		if (user.hasRight("ADMIN_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS_VIEW") ||
			user.hasRight("CERT_MGR_RIGHTS_DELETE") ||
			user.hasRight("CERT_MGR_RIGHTS_ADD") ||
			user.hasRight("SERVER_CONFIG_RIGHTS") ||
			user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
			user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||			
			user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
			user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS")) {
			model.put("SHOW_CONFIGURE", true);
		} else {
			model.put("SHOW_CONFIGURE", false);
		}
		model.put("USER_RIGHTS", StringUtils.join( user.getPermissionNames(), ","));
		return new ModelAndView(getStatsListView(), model);
	}

	public void initiateStartServer(User user, String accountName, Account account, String serverURL, boolean isRestart) {
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			ServerLoadStats statsSelf = null;
						
			for (ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) {
					statsSelf = stats.copy();		// the current server is handled last
				} else {
					if (isRestart == true) {
						this.reStartServer(user,  accountName,  account, stats);
					} else {
						this.startServer(user,  accountName,  account, stats);
					}
				}
			} 
			if (statsSelf != null) {
				if (isRestart == true) {
					this.reStartServer(user,  accountName,  account, statsSelf);
				} else {
					this.startServer(user,  accountName,  account, statsSelf);
				}
			}
		} else if (serverURL != null) {
			try {
				serverURL = URLDecoder.decode(serverURL, "UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());
				
				for (final Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					if (isRestart == true) {
						this.reStartServer(user,  accountName,  account, SystemManager.getCluster().getServerLoadStats(m));
					} else {
						this.startServer(user,  accountName,  account, SystemManager.getCluster().getServerLoadStats(m));
					}
				}				
			} catch (URISyntaxException e) {
				Log.warn(this.getClass(), "Could not retrieve URI for " +  serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(), "Could not decode server URL for " +  serverURL);
			}			
		}
	}

	private void initiateStopServer(User user, String accountName, Account account, String serverURL) {
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			ServerLoadStats statsSelf = null;
			
			for (ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) {
					statsSelf = stats.copy();		// the current server gets shut down last
				} else {
					this.stopServer(user,  accountName,  account, stats);
				}
			} 
			if (statsSelf != null) {
				this.stopServer(user,  accountName,  account, statsSelf);
			}
		} else if (serverURL != null) {			
			try {
				serverURL = URLDecoder.decode(serverURL, "UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());
				
				for (final Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					this.stopServer(user, accountName, account,
							SystemManager.getCluster().getServerLoadStats(m));
				}				
			} catch (URISyntaxException e) {
				Log.warn(this.getClass(), "Could not retrieve URI for " +  serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(), "Could not decode server URL for " +  serverURL);
			}
		}
	}

	private void stopServer(User user, String accountName, Account account, ServerLoadStats stats) {
    	
		try {
			this.logStopEvent(user, account, stats);
		} catch(Exception ignore) {			
		}
    	
		try {
			for (ISystem remote : SystemManager.getSystem(stats)) {
				String stopCommand = "/bridgegate/bin/stopBG.bat";	
				if (!GeneralUtil.isWindows) {
					stopCommand = "/bridgegate/bin/stopBG";	
				}
				Log.info(this.getClass(), "Executing shutdown command: " + stopCommand);
				remote.runLocalSystemCommand(stopCommand);
			}
		} catch(Exception ignore) {			
		}
	}
			
	private void reStartServer(User user, String accountName, Account account, ServerLoadStats stats) {
    	
		try {
			if (user != null) {
				this.logRestartEvent(user, account, stats);
			}
		} catch(Exception ignore) {			
		}
    	
		try {
			for (ISystem remote : SystemManager.getSystem(stats)) {
				String startCommand = "/bridgegate/bin/restartBG.bat";	
				if (!GeneralUtil.isWindows) {
					startCommand = "/bridgegate/bin/restartBG";	
				}
				remote.runLocalSystemCommand(startCommand);
			}
		} catch(Exception ignore) {			
		}
	}

	private void startServer(User user, String accountName, Account account, ServerLoadStats stats) {
    	
		try {
			this.logStartEvent(user, account, stats);
		} catch(Exception ignore) {			
		}
    	
		try {
			for (ISystem remote : SystemManager.getSystem(stats)) {
				String startCommand = "/bridgegate/bin/restartBG.bat";	
				if (!GeneralUtil.isWindows) {
					startCommand = "/bridgegate/bin/restartBG";	
				}
				remote.runLocalSystemCommand(startCommand);
			}
		} catch(Exception ignore) {			
		}
	}	
	
	/** Reads the last lines of the server log and returns them as a page, or as JSON in ajax mode
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView logView(HttpServletRequest request,
					   HttpServletResponse response) throws CommandExecutionException, JsonGenerationException, JsonMappingException, IOException {

		Map model = new HashMap();
		User _user = (User)sessionMgr.getUser(request);
		String file = "";
		int linesBack = 0;
		
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) {
			serverIP = request.getParameter("SERVER_IP");
		}
		
		String linesBackStr = (String)request.getAttribute("LOG_LINES_BACK");
		if (linesBackStr == null) {
			linesBackStr = request.getParameter("LOG_LINES_BACK");
		}
		
		String serverType = (String)request.getAttribute("SERVER_TYPE");
		if (serverType == null) {
			serverType = request.getParameter("SERVER_TYPE");
		}		
		
		try {
			if (linesBackStr != null) {
				linesBack = Integer.parseInt(linesBackStr);
			}

			if (linesBackStr == null || linesBackStr.length() < 0) {
				linesBack = 50000;
			}
			String fileName = "logs/server.log";
			file = this.readFileContents(fileName, linesBack, serverIP, serverType);
			
			if(StringUtils.isNotBlank(file)) {
				//Lines are counted by their "*" marker
				int fileCharcsSize = StringUtils.countMatches(file, "*");
				//Fewer lines than requested: prepend the rest from the previous log file
				if(fileCharcsSize < linesBack) {
					fileName = "logs/server.log.1";
					String file1 = this.readFileContents(fileName, linesBack - fileCharcsSize, serverIP, serverType);
					if(StringUtils.isNotBlank(file1))
						file = file1 + file;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException( "Exception getting server log " + e.getMessage(), e);
		}
		model.put("SERVER_TYPE", serverType);
		model.put("LOG_LINES_BACK", String.valueOf(linesBack));
		model.put("SERVER_IP", serverIP);
		model.put("LOG_MODEL", file);
		String mode = (String)request.getAttribute("ajaxmode");
		if(null == mode)
			mode = request.getParameter("ajaxmode");
		
		if(StringUtils.isNotEmpty(mode) && mode.equalsIgnoreCase("true")) {
			Map ajaxModel = new HashMap<>();
			ajaxModel.put("LOG_MODEL", file);
			response.setContentType("application/json");
			request.getSession().setAttribute("ajaxMode", "true");
			new ObjectMapper().writeValue(response.getWriter(), ajaxModel);	
			return null;
		} else {
			return new ModelAndView( getLogView(), model);	
		}
	}
	
	private String readFileContents(String fileName, int linesBack, String serverIP, String serverType) throws Exception {
		String file = "";
		
		if (serverType != null && serverType.equals("WEBSERVER")) {
			file = SystemManager.getFileEJB().locateFile(fileName, 4, linesBack, true, null);
		} else {
			file = SystemManager.getFileEJB().getFile(serverIP, fileName, 4, linesBack, true);
		}

		return file;
	}


	/** Validates the requested date and time range and builds the chart view
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView chartView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		Map model = new HashMap();
		HashMap formData = new HashMap();
		StringBuffer errors = new StringBuffer();

		String mode = (String)request.getAttribute("MODE");
		User _user = (User)sessionMgr.getUser(request);
		
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) {
			serverIP = request.getParameter("SERVER_IP");
		}
		model.put("SERVER_IP", serverIP);
		
		String serverURL = (String)request.getAttribute("SERVER_URL");
		if (serverURL == null) {
			serverURL = request.getParameter("SERVER_URL");
		}
		if (serverURL == null) {
			serverURL = "127.0.0.1";
		}
		model.put("SERVER_URL", serverURL);


		String startDateString = (String)request.getAttribute("START_DATE");
		if (startDateString == null) {
			startDateString = request.getParameter("START_DATE");
		}		
		String endDateString = (String)request.getAttribute("END_DATE");
		if (endDateString == null) {
			endDateString = request.getParameter("END_DATE");
		}

		String startTimeString = (String)request.getAttribute("START_TIME");
		if (startTimeString == null) {
			startTimeString = request.getParameter("START_TIME");
		}
		
		String endTimeString = (String)request.getAttribute("END_TIME");
		if (endTimeString == null) {
			endTimeString = request.getParameter("END_TIME");
		}

		
		if (startDateString != null && startDateString.length() > 0 ) model.put("START_DATE", startDateString);
		if (endDateString != null && endDateString.length() > 0 ) model.put("END_DATE", endDateString);

		if (startTimeString != null && startTimeString.length() > 0 ) model.put("START_TIME", startTimeString);
		if (endTimeString != null && endTimeString.length() > 0 ) model.put("END_TIME", endTimeString);
		
		// Validate Start Time
		if (startTimeString != null && startTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(startTimeString.substring(0,startTimeString.indexOf(":")))
				|| !TextUtil.isIntegralNumeric(startTimeString.substring(startTimeString.indexOf(":")+1))
				|| Integer.parseInt(startTimeString.substring(0,startTimeString.indexOf(":"))) > 23
				|| Integer.parseInt(startTimeString.substring(startTimeString.indexOf(":")+1)) > 59)) {
			errors.append("<br>" + LocalizedText.getLocalizedString("ERR_STARTTIME_ENTRY", LocaleContextHolder.getLocale()));
		}

		// Validate End Time
		if (endTimeString != null && endTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(endTimeString.substring(0,endTimeString.indexOf(":")))
				|| !TextUtil.isIntegralNumeric(endTimeString.substring(endTimeString.indexOf(":")+1))
				|| Integer.parseInt(endTimeString.substring(0,endTimeString.indexOf(":"))) > 23
				|| Integer.parseInt(endTimeString.substring(endTimeString.indexOf(":")+1)) > 59)) {
			errors.append("<br>" + LocalizedText.getLocalizedString("ERR_ENDTIME_ENTRY", LocaleContextHolder.getLocale()));
		}

		// Add defaults for startTime and endTime
		if (startTimeString != null && startTimeString.length() >= 1) {
			startTimeString = startTimeString + ":00";
		} else {
			startTimeString = "00:00:00";
		}
		if (endTimeString != null && endTimeString.length() >= 1) {
			endTimeString = endTimeString + ":59"; 
		} else {
			endTimeString = "23:59:59";
		}

		
		Date startDate = GeneralUtil.parseDateyyyyMMdd(startDateString, startTimeString);
		Date endDate = GeneralUtil.parseDateyyyyMMdd(endDateString, endTimeString);
		
		if (endDate != null && startDate != null && startDate.after(endDate)) {
			errors.append("<br>" + LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY", LocaleContextHolder.getLocale()));
		}
		
		if (startDate == null && endDate == null) {
			Calendar nowcal = Calendar.getInstance();
			Calendar yesterdaycal = (Calendar)nowcal.clone();
			yesterdaycal.add(Calendar.DATE, -1);
	        startDate = yesterdaycal.getTime();
	        endDate = nowcal.getTime();
		}

		if (startDate != null) model.put("START_DT", startDate);
		
		if (errors != null && errors.length() > 0 ) {
			// There was a problem - return parameters passed in
			Enumeration enumeration = request.getParameterNames();
			while (enumeration.hasMoreElements()) {
				String key = (String)enumeration.nextElement();
				if (key.equals("transactionStatusFromForm")) {
					String[] values =request.getParameterValues(key);
					formData.put(key, values);
				} else {
					formData.put(key, request.getParameter(key));
				}
			}
		}
		formData.putAll(model);

		model.put("FORM_DATA", formData);
		if (errors != null && errors.length() > 0 ) {
			// There was a problem - return parameters passed in
			request.getSession().setAttribute("MSG_PROBLEM", errors);
		}
		String viewToReturn = getChartView();

		request.getSession().setAttribute("ACTIVE_USER_MODEL", _user);
		return new ModelAndView( viewToReturn, model);
	}
	
	public ModelAndView getServerConfig(HttpServletRequest request,
			HttpServletResponse response)
			throws CommandExecutionException {
		Map model = new HashMap();
		// Get String File Names and load object
		this.getDownloadableFiles(request, response, model);
		addServerConfigRights(request, model);
		return new ModelAndView(configView, model);	
	}

	// Takes the IP out of a "host (ip:port)" value; other values are returned as they are
	private String getIp(String hostAndIp) {
		String ip = hostAndIp;
		try {
			String hostName = "";
			String[] ipArray = null;
			if (StringUtils.isNotBlank(hostAndIp) && hostAndIp.contains("(")) {
				int indexOf = hostAndIp.indexOf("(");
				int lastIndexOf = hostAndIp.lastIndexOf(")");
				hostName = hostAndIp.substring(indexOf + 1, lastIndexOf);
				ipArray = hostName.split(":");
				ip = ipArray[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}

	private static String readLineByLine(String filePath) {
		StringBuilder contentBuilder = new StringBuilder();
		try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
			stream.forEach(s -> contentBuilder.append(s).append("\n"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contentBuilder.toString();
	}
}
