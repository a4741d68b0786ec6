/*
 * Implements the server-administration service by delegating to SystemManager for cluster and
 * per-server data and to the BridgeGateController's firewall controller for rules and logs, then
 * packing the results into string-keyed model maps. Most methods catch and log their own
 * exceptions, so a failure usually yields an empty model, an empty string or null rather than an
 * exception. Firewall create and save turn nested form-field maps into FirewallRule objects, send
 * them to the controller, then record audit events through GroupServiceImpl against an account
 * chosen from the session. The only shared state is the static ordering used to sort server
 * statistics.
 */
package com.norsalor.bridgegate.web4.server.svc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.firewall.FirewallStats;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;

public class ServerServiceImpl implements IServerService {
	
    /**
     * Orders server statistics by name, then by server start time ascending, so entries with the
     * same name sit earliest-started first; two "node1" entries started at 100 and 200 sort as
     * 100, then 200.
     */
    private static class ServerStatsOrdering extends Ordering<ServerLoadStats> {
    	
		public int compare(ServerLoadStats left, ServerLoadStats right){    
	        int nameSort = left.getName().compareTo(right.getName());
			if (nameSort == 0) {
	        	return Long.compare(left.getServerStartTime(), right.getServerStartTime());
	        }
			return nameSort;
		}
	}
    /**
     * The ordering holds no state, so one shared instance serves every call.
     */
    private static final ServerStatsOrdering statsSort = new ServerStatsOrdering();

	/**
	 * Builds the server statistics model. A set of distinct "version.build" strings across the
	 * cluster decides the warning: servers at version 5.1 build 7 and 5.1 build 8 give {"5.1.7",
	 * "5.1.8"}, size 2, so VERSION_WARNING is added; any number of servers on one build give size
	 * 1 and no warning.
	 */
	public Map getServerStats(Locale locale) throws CommandExecutionException{
		Map model = new HashMap();
		
		Iterable<ServerLoadStats> clusterStats = Lists.newArrayList();
		Iterable<ServerLoadStats> proxyStats = Lists.newArrayList();
		
		Set<String> versions = new HashSet<>();
		try{
			clusterStats = SystemManager.getServerClusterStats();
			if(clusterStats!= null){
				for(ServerLoadStats stats: clusterStats){
					buildVersions(versions,stats);
				}
			}
		}catch(Exception e){
			// A failure is only logged: clusterStats keeps whatever was assigned before it (the
			// empty list if the fetch itself threw), and the warning check uses the versions
			// gathered so far.
			Log.debug(getClass(), " getServerStats() error: ", e);
		}
		if (versions.size() > 1) {
			model.put("VERSION_WARNING", LocalizedText.getLocalizedString("WRN_NOT_ALL_SERV_IN_CLUSTER_ARE_RUNNING_SAME_VERS_OF_BG", locale));
		}
		// The view receives one entry per server name, sorted by name; see
		// uniqueServerStatsByName.
		model.put("SERVER_STATS", uniqueServerStatsByName(clusterStats));
		model.put("PROXY_STATS", proxyStats);
		return model;
	}
	
	/**
	 * Adds one server's "version.build" key to the caller's set and returns that same set, so
	 * repeated calls accumulate into it. If reading the stats throws, the error is logged and the
	 * set is returned unchanged.
	 */
	public Set<String> buildVersions(Set<String> versions, ServerLoadStats stats){
		try{
			StringBuffer versionBuffer = new StringBuffer();
			versionBuffer.append(stats.getVersion());
			versionBuffer.append(".");
			versionBuffer.append(stats.getBuild());
			if(!versions.contains(versionBuffer.toString())) {
				versions.add(versionBuffer.toString());
			}
		}catch(Exception ex) {
			Log.debug(getClass(), " buildVersions() error: ", ex);
		}
		return versions;
	}
	
	/**
	 * Keeps one entry per server name. Since the input is first sorted by name and start time, the
	 * earliest-started entry is stored first, and each later entry replaces it only when active;
	 * the result is the latest-started active entry or, with none active, the earliest. For node1
	 * at 100 (inactive) and 200 (active) the 200 entry stays; with both inactive, 100 stays. The
	 * survivors are sorted again because the HashMap does not keep order.
	 */
	public List<ServerLoadStats> uniqueServerStatsByName(Iterable<ServerLoadStats> clusterStats) {
	    Map<String,ServerLoadStats> uniqueServerLoadStats = Maps.newHashMap();
		for (ServerLoadStats s : statsSort.sortedCopy(clusterStats)) {
	    	if (uniqueServerLoadStats.containsKey(s.getName())) {
	    		if (s.isActive()) {
	    			uniqueServerLoadStats.put(s.getName(), s);
	    		}
	    	} else {
	    		uniqueServerLoadStats.put(s.getName(), s);
	    	}
	    }
		return statsSort.sortedCopy(uniqueServerLoadStats.values());
	}
	
	/**
	 * Maps each server's URL to its scheduler's system schedules, with an empty list in place of
	 * null. With several schedulers for one server each put overwrites the last, so the final
	 * scheduler's list wins. An exception for a server is swallowed, leaving that URL absent or
	 * holding lists read before the failure.
	 */
	public Map<String, List<Schedule>> getSysSchedulesByServer(Collection<ServerLoadStats> servers) {
		Map<String, List<Schedule>> sysSchedMap = new HashMap<String, List<Schedule>>();
		for (ServerLoadStats server : servers){
			try {
				for(IScheduler scheduler : SystemManager.getSchedulerEJB(server)) {
					List<Schedule> systemSch = scheduler.getSystemSchedules();
					sysSchedMap.put(server.getURL() ,systemSch != null ? systemSch : new ArrayList<Schedule>());
				}
			} catch (Exception e) {
			}
		}
		return sysSchedMap;
	}

	/**
	 * refreshConfiguration
	 * @param locale
	 * @return empty map
	 */
	public Map refreshConfiguration(Locale locale, String serverIP) {
		// Asks the system for serverIP to reload its local controller; errors are only printed,
		// and the caller gets an empty map either way.
		try {
			SystemManager.getSystem(serverIP).refreshLocalBridgeGateController();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new HashMap();
	}

	public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(Locale locale, String serverIP) throws CommandExecutionException{
		// Stays null if the lookup below throws, so callers must handle a null map.
		Map<ServerLoadStats, List<FileProperties>> retMap = null;
		try {
			retMap = SystemManager.getSystem(serverIP).getDownloadableFilesMap(serverIP);
		}catch(Exception e){
			Log.debug(getClass(), " getDownloadableFilesMap() ", e);
		}
		return retMap;
	}

	public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap(Locale locale) throws CommandExecutionException {
		// As with the downloadable files, null comes back on failure; this lookup uses the default
		// system and takes no server address.
		Map<ServerLoadStats, List<Properties>> retMap = null;
    	try{
    		retMap = SystemManager.getSystem().getComboPooledDataSourcePropertiesMap();
    	}catch(Exception e){
			Log.debug(getClass(), " getComboPooledDataSourcePropertiesMap() ", e);
		}
		return retMap;
	}

	/**
	 * Any Exception from the pool removal is caught and logged at debug level, so it does not
	 * reach the caller despite the throws clause.
	 */
	public void removeDSFromPool(String identityToken) throws Exception {
    	try{
    		SystemManager.getSystem().removeDSFromPool(identityToken);
    	}catch(Exception e){
			Log.debug(getClass(), " removeDSFromPool() ", e);
		}
	}

	@Override
	public String getServerClusterCurrentTimes() throws CommandExecutionException {
		// The empty string, not null, is what the caller sees on failure.
		String retVal = "";
    	try{
    		retVal = SystemManager.getSystem().getServerClusterCurrentTimes();
    	}catch(Exception e){
			Log.debug(getClass(), " getServerClusterCurrentTimes() ", e);
		}
		return retVal;
	}

	/**
	 * Fills the firewall rules model in two independent tries, so a failure in one still leaves
	 * the other's entries. When the query succeeds FIREWALL_RULES holds a list, empty rather than
	 * null; FWRF_IPADDRESSES and FWRF_PORTS are list-box inputs built from the first and second
	 * lists of the filter tuple.
	 */
	@Override
	public Map getFireWallRules(String _ip, String port, String limit) throws CommandExecutionException {
		Map model = new HashMap();
		try{
		List<FirewallRule> rules = BridgeGateController.getInstance().getFirewallController().getFirewallRules(_ip, port, limit);
			if(rules != null){
				model.put("FIREWALL_RULES", rules);
			}else{
				model.put("FIREWALL_RULES", new ArrayList(1));
			}
		}catch(Exception e){
			Log.debug(getClass(), " getFireWallRules() error: ", e);
		}
		
		try{
			Tuple2<List<String>, List<String>> filters = BridgeGateController.getInstance().getFirewallController().getFirewallRulesFilters();
			ListBoxInputUtil lbInputUtil = new ListBoxInputUtil(); 
	    	model.put("FWRF_IPADDRESSES", lbInputUtil.listFirewallHostIPBox(null, filters.getFirst(), false, true));
	    	model.put("FWRF_PORTS", lbInputUtil.listFirewallPortBox(null, filters.getSecond(), false, true));
		}catch(Exception e){
			Log.debug(getClass(), " getFireWallLogs() error: ", e);
		}
		
		return model;
	}

	@Override
	public Tuple2<FirewallRule, Boolean> deleteFireWallRule(String id) throws CommandExecutionException {
		// Has no catch, so exceptions from the controller reach the caller unchanged.
		return BridgeGateController.getInstance().getFirewallController().deleteFireWallRule(id);
	}

	@Override
	public Map getFireWallLogs(String hostIP, String port, String messageContains) throws CommandExecutionException{
		// Same two-step pattern as getFireWallRules, with entries under FIREWALL_LOGS and the
		// filter boxes under HOSTADDRESSES and PORTS.
		Map model = new HashMap();
		try{
			List<FirewallStats> logs = BridgeGateController.getInstance().getFirewallController().getFirewallLogs(hostIP, port, messageContains);
			if(logs != null){
				model.put("FIREWALL_LOGS", logs);
			}else{
				model.put("FIREWALL_LOGS", new ArrayList(1));
			}
		}catch(Exception e){
			Log.debug(getClass(), " getFireWallLogs() error: ", e);
		}
		
		try{
			Tuple2<List<String>, List<String>> filters = BridgeGateController.getInstance().getFirewallController().getFirewallLogFilters();
			ListBoxInputUtil lbInputUtil = new ListBoxInputUtil(); 
			model.put("HOSTADDRESSES", lbInputUtil.listFirewallHostIPBox(null, filters.getFirst(), false, true));
	    	model.put("PORTS", lbInputUtil.listFirewallPortBox(null, filters.getSecond(), false, true));
		}catch(Exception e){
			Log.debug(getClass(), " getFireWallLogs() error: ", e);
		}
		
		return model;
	}

	/**
	 * Each inner map is one submitted row whose field keys are matched by prefix (fwr_hostip,
	 * fwr_port, fwr_protocol, fwr_descr, fwr_tag), so suffixed names such as fwr_port_3 still
	 * match and unmatched keys are ignored. Empty rows and null keys are skipped. Every built rule
	 * is stamped with the user's name and id when a user is given.
	 */
	@Override
	public void createFireWallRules(Map<String, Map<String, String>> fwMap, HttpServletRequest request, User user) throws CommandExecutionException {
		try{
			List<FirewallRule> newRules = new ArrayList<FirewallRule>(1);
			FirewallRule fwr;
			if(fwMap != null){
				for(String key : fwMap.keySet()){
					if(key != null){
						Map<String, String> fwrMap = fwMap.getOrDefault(key, new HashMap<String, String>(1));
						if(fwrMap != null && !fwrMap.isEmpty()){
							fwr = new FirewallRule();
							if(user != null){
								fwr.setLastModifiedByStr(user.getUserName());
								fwr.setLastModifiedBy(user.getId());
							}
							for(String k : fwrMap.keySet()){
								if(k!= null && k.startsWith("fwr_hostip")){
									fwr.setIpaddress(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("fwr_port")){
									fwr.setPort(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("fwr_protocol")){
									fwr.setProtocol(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("fwr_descr")){
									fwr.setDescription(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("fwr_tag")){
									fwr.setTag(fwrMap.getOrDefault(k, ""));
								}
							}
							if(!"".equalsIgnoreCase(fwr.getIpaddress()) && !"SELECT".equalsIgnoreCase(fwr.getPort()) && !"SELECT".equalsIgnoreCase(fwr.getProtocol())){
								newRules.add(fwr);
							}
						}
					}
				}
			}
			if(newRules != null && !newRules.isEmpty()){
				// The second list of the result is reported to the user as duplicates and every
				// rule in the first list is audited; each part has its own try so one failing does
				// not stop the other.
				com.norsalor.bridgegate.data.Tuple2<List<FirewallRule>, List<FirewallRule>> createResults = BridgeGateController.getInstance().getFirewallController().createFireWallRules(newRules);
				try{
					if(createResults != null){
						try{
							List<FirewallRule> rulesToError = createResults.getSecond();
							StringBuffer dupeFwr = new StringBuffer();
							for(FirewallRule rule : rulesToError) {
								if(rule != null) {
									dupeFwr.append("<br>"+rule.toString());
								}
							}
							
							if(dupeFwr != null && dupeFwr.length() > 0){
								StringBuffer errors = new StringBuffer();
								errors.append("Duplicate FireWallRules:");
								errors.append(dupeFwr);
								// The message is stored on the session under MSG_PROBLEM, with one
								// <br>-prefixed line per duplicate rule after the heading.
								request.getSession().setAttribute("MSG_PROBLEM", errors);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						try{
							List<FirewallRule> rulesToLog = createResults.getFirst();
						
							ArrayList variables = new ArrayList();
							SessionManager sm = new SessionManager();
							String accountName = null;
							Account account = new Account();
							ArrayList<Account> _accounts = (ArrayList<Account>)sm.getAccountRefs(request);
							if(_accounts != null && _accounts.size() == 1) {
								accountName = _accounts.get(0).getAccountName();
								account = _accounts.get(0);
							} else {
								//Not exactly one account: log the event against ALL with an empty account
								accountName = "ALL";
								account = new Account();
							}
							for(FirewallRule rule : rulesToLog) {
								// The variables list is reused, so it is cleared first and each
								// FIREWALL_RULE_ADDED event carries only its own rule's text.
								variables.clear();
								variables.add(rule.toString());
								new GroupServiceImpl().logUserEvent(account, accountName, user, "FIREWALL_RULE_ADDED", request, LocaleContextHolder.getLocale(), variables);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}	
			}
		}catch(Exception e){
			Log.debug(getClass(), " createFireWallRules() error: ", e);
		}
	}
	
	/**
	 * Builds one rule from unprefixed keys (hostip, id, port, protocol, descr, tag, ts). Every row
	 * writes into the same fwr, so with several rows a later row's values overwrite earlier ones,
	 * in map iteration order. validRule can only turn false, so one row with an empty IP or a
	 * SELECT port or protocol blocks the whole save.
	 */
	@Override
	public void saveFireWallRule(Map<String, Map<String, String>> fwMap, HttpServletRequest request, User user) throws CommandExecutionException {
		try{
			FirewallRule fwr = null;
			FirewallRule origFwr = null;
			boolean validRule = true;
			if(fwMap != null){
				for(String key : fwMap.keySet()){
					if(key != null){
						Map<String, String> fwrMap = fwMap.getOrDefault(key, new HashMap<String, String>(1));
						if(fwrMap != null && !fwrMap.isEmpty()){
							for(String k : fwrMap.keySet()){
								if(k != null && k.startsWith("hostip")){
									if(fwr == null) {
										fwr = new FirewallRule();
									}
									fwr.setIpaddress(fwrMap.getOrDefault(k, "").replaceAll("\\s", ""));
								}else if(k!= null && k.startsWith("id")){
									if(fwr == null) {
										fwr = new FirewallRule();
									}
									fwr.setId(fwrMap.getOrDefault(k, null));
								}else if(k!= null && k.startsWith("port")){
									if(fwr == null) {
										fwr = new FirewallRule();
									}
									fwr.setPort(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("protocol")){
									if(fwr == null) {
										fwr = new FirewallRule();
									}
									fwr.setProtocol(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("descr")){
									if(fwr == null) {
										fwr = new FirewallRule();
									}
									fwr.setDescription(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("tag")){
									if(fwr == null) {
										fwr = new FirewallRule();
									}
									fwr.setTag(fwrMap.getOrDefault(k, ""));
								}else if(k!= null && k.startsWith("ts")){
									if(fwr == null) {
										fwr = new FirewallRule();
									}
									try{
	        							String bgTimeStr = fwrMap.getOrDefault(k, null);
	        							if(bgTimeStr != null && !bgTimeStr.isEmpty()){
	        								// The value must match day/month/year with 24-hour
	        								// time; a value that does not parse is printed and
	        								// skipped, leaving the timestamp unset so the session
	        								// fallback below can supply it.
	        								DateTimeFormatter formatDateTime = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	        								LocalDateTime localDateTime = LocalDateTime.from(formatDateTime.parse(bgTimeStr));
	        								Timestamp ts = Timestamp.valueOf(localDateTime);
	        								fwr.setBgTimestamp(ts);
	        							}
	        						}catch(Exception ex) {
	        							ex.printStackTrace();
	        						}
								}
							}
							if("".equalsIgnoreCase(fwr.getIpaddress()) || "SELECT".equalsIgnoreCase(fwr.getPort()) || "SELECT".equalsIgnoreCase(fwr.getProtocol())){
								validRule = false;
							}
						}
					}
				}
			}
			if(validRule && fwr != null){
				try {
					if(user != null){
						fwr.setLastModifiedByStr(user.getUserName());
						fwr.setLastModifiedBy(user.getId());
					}
					
					// With no parsed timestamp, the timestamp of the session's cached rule whose
					// id matches ignoring case is copied onto fwr; a cached rule without a
					// timestamp changes nothing.
					if(fwr.getBgTimestamp() == null && request != null && request.getSession() != null && request.getSession().getAttribute("FIREWALL_RULES") != null) {
						List<FirewallRule>  rules = (List<FirewallRule>)request.getSession().getAttribute("FIREWALL_RULES");
						for(FirewallRule aFwr : rules) {
							if(fwr.getId() != null && aFwr != null && aFwr.getId() != null && aFwr.getId().equalsIgnoreCase(fwr.getId()) ) {
								if(aFwr.getBgTimestamp() != null) {
									fwr.setBgTimestamp(aFwr.getBgTimestamp());
								}
							}
						}
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
				// The save sits outside the inner try, so it still runs if stamping the user or
				// copying the timestamp failed; if the save throws, the audit is skipped and the
				// outer catch only logs.
				BridgeGateController.getInstance().getFirewallController().saveFireWallRule(fwr);
				
				try{
					ArrayList variables = new ArrayList();
					variables.add(fwr.toString());
					SessionManager sm = new SessionManager();
					String accountName = null;
					Account account = new Account();
					ArrayList<Account> _accounts = (ArrayList<Account>)sm.getAccountRefs(request);
					if(_accounts != null && _accounts.size() == 1) {
						accountName = _accounts.get(0).getAccountName();
						account = _accounts.get(0);
					} else {
						//Not exactly one account: log the event against ALL with an empty account
						accountName = "ALL";
						account = new Account();
					}
					// One FIREWALL_RULE_MODIFIED event is logged for the single saved rule, its
					// text passed as the only variable.
					new GroupServiceImpl().logUserEvent(account, accountName, user, "FIREWALL_RULE_MODIFIED", request, LocaleContextHolder.getLocale(), variables);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			Log.debug(getClass(), " createFireWallRules() error: ", e);
		}
		
	}

    /**
     * Returns a localized warning only when a cluster exists, the local server's stats are
     * present, both jar versions are known, and they differ; in every other case the empty string.
     * The message fills five placeholders in order: required version, current version, download
     * URL, service-pack directory and root directory.
     */
    @Override
    public String getJarsVersionMismatchMessage() throws CommandExecutionException {
        String retVal = "";
		try {
			if (SystemManager.getCluster() != null) {
				String bgRootDir = BridgeGateController.getInstance().getBridgeGateRootDir();
				ServerLoadStats sls = BridgeGateController.getInstance().getLocalServerLoadStats();

				if (sls != null) {
					// The current jar version is refreshed before it is compared.
					sls.updateJarsVersion();

					if (!"unknown".equals(sls.getJarsVersion()) && !"unknown".equals(sls.getRequiredJarsVersion()) && !sls.getJarsVersion().equals(sls.getRequiredJarsVersion())) {
						String extUrl = "unknown";
						String svcPackDirPath = "unknown";
						String urlPath = "unknown";
						try {
							// Creates the servicepack directory under the root when it is absent.
							File svcPkDir = new File(bgRootDir + File.separator + "servicepack");
							if (!svcPkDir.exists()) {
								svcPkDir.mkdirs();
							}

							Properties props = new Properties();
							// Reads the external library file name and base URL from
							// conf/external_pin.txt as a properties file; try-with-resources
							// closes the stream even if loading fails.
							try (FileInputStream fis = new FileInputStream(FileUtil.makePathConsistant(bgRootDir + "/conf/external_pin.txt"))) {
								props.load(fis);
							}
							String extLibName = props.getProperty("externallibs.filename");
							extUrl = props.getProperty("externallibs.url");

							svcPackDirPath = FileUtil.makePathConsistant(svcPkDir.getAbsolutePath());
							// A slash is inserted only when the base URL lacks one: base "libs" or
							// "libs/" with name "x.zip" both give "libs/x.zip".
							urlPath = extUrl + (extUrl != null && !extUrl.endsWith("/") ? "/" : "") + extLibName;
							bgRootDir = FileUtil.makePathConsistant(new File(bgRootDir).getAbsolutePath());
						} catch (Throwable t) {
							Log.debug(getClass(), () -> " Error  getting mismatch jars version message. " + t.getMessage(), t);
						} finally {
							// Because this runs in finally, the message is built, returned and
							// logged even when reading the pin file failed; any value not yet
							// resolved shows as "unknown", and bgRootDir keeps its unnormalized
							// form.
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("JARS_VER_MISMATCH_MESSAGE"), new String[]{ sls.getRequiredJarsVersion(), sls.getJarsVersion(), urlPath, svcPackDirPath, bgRootDir });
							retVal = dt.getText();
							Log.warn(getClass(), dt.getText());
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.debug(getClass(), () -> " Error  getting mismatch jars version message. " + t.getMessage(), t);
		}
		return retVal;
    }

}
