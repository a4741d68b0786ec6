/*
 * Implements the server administration service by delegating to SystemManager and to the firewall
 * controller obtained from BridgeGateController, and turns their results into page models keyed by
 * string names. Most methods catch failures, log them, and return an empty, partial or null result
 * rather than throwing, so callers must handle missing keys and null maps. Cluster statistics are
 * reduced to one entry per server name and sorted with a shared name-then-start-time ordering.
 * Firewall rule creation and update parse per-row form parameters by key prefix, reject rows with
 * no address or an unselected port or protocol, pass the rules to the controller, and record audit
 * events against the request's account.
 */
package com.norsalor.bridgegate.web4.server.svc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.firewall.FirewallStats;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.log.Log;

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

public class ServerServiceImpl implements IServerService {

    /**
     * Orders stats by server name and then by start time ascending, so entries for the same server
     * sit together with the oldest start first.
     */
    private static class ServerStatsOrdering extends Ordering<ServerLoadStats> {
        @Override
        public int compare(ServerLoadStats left, ServerLoadStats right) {
            int nameSort = left.getName().compareTo(right.getName());
            if (nameSort == 0) {
                return Long.compare(left.getServerStartTime(), right.getServerStartTime());
            } else {
                return nameSort;
            }
        }
    }
    /**
     * The ordering has no fields, so one shared instance serves every call and thread.
     */
    private static final ServerStatsOrdering statsSort = new ServerStatsOrdering();

    @Override
    public Map getServerStats(Locale locale) throws CommandExecutionException {
        Map   model = new HashMap();
        // Starts as an empty list so that, if the cluster lookup throws, SERVER_STATS still
        // receives an empty list.
        Iterable<ServerLoadStats> clusterStats = Lists.newArrayList();
        Iterable<ServerLoadStats> proxyStats = Lists.newArrayList();
        Set<String> versions = new HashSet<String>();


        try {
            clusterStats = SystemManager.getServerClusterStats();
            if (clusterStats != null) {
                for (ServerLoadStats stats : clusterStats) {
                    versions = buildVersions(versions, stats);
                }
            }
        } catch (Exception e) {
            Log.debug(this.getClass(), " getServerStats() error: ", e);
        }

        // More than one distinct version.build string means the cluster runs mixed releases. For
        // example, "9.3" and "9.4" give a set of size two and trigger the warning.
        if (versions.size() > 1) {
            model.put("VERSION_WARNING", LocalizedText.getLocalizedString("WRN_NOT_ALL_SERV_IN_CLUSTER_ARE_RUNNING_SAME_VERS_OF_BG", locale));
        }
        model.put("SERVER_STATS", uniqueServerStatsByName(clusterStats));
        model.put("PROXY_STATS", proxyStats);


        return model;
    }

    /**
     * Adds the stats' version and build, joined by a dot, to the given set and returns that same
     * set. If reading either value throws, the failure is logged and the set comes back without a
     * new entry.
     */
    public Set<String> buildVersions(Set<String> versions, ServerLoadStats stats) {
        try {
            StringBuffer versionBuffer = new StringBuffer();
            versionBuffer.append(stats.getVersion());
            versionBuffer.append(".");
            versionBuffer.append(stats.getBuild());
            if (!versions.contains(versionBuffer.toString())) {
                versions.add(versionBuffer.toString());
            }
        } catch (Exception ex) {
            Log.debug(this.getClass(), " buildVersions() error: ", ex);
        }
        return versions;
    }

    /**
     * If there are two ServerLoadStats with the same name and one is active
     * other is not we want to use the active one.
     */
    public List<ServerLoadStats> uniqueServerStatsByName(Iterable<ServerLoadStats> clusterStats) {
        Map<String, ServerLoadStats> uniqueServerLoadStats = Maps.newHashMap();
        // Walks entries in name-then-start-time order and keeps one per name: a later entry
        // replaces the kept one unless it is inactive. Trace for one name with start 1 active and
        // start 2 inactive: 1 is stored and 2 is skipped. If both are active, 2 replaces 1. If
        // both are inactive, 1, the earliest, stays.
        for (ServerLoadStats s : statsSort.sortedCopy(clusterStats)) {
            if (uniqueServerLoadStats.containsKey(s.getName()) && s.isActive() == false) {
                continue;
            } else {
                uniqueServerLoadStats.put(s.getName(), s);
            }
        }
        // Values of a HashMap come out in no set order, so they are sorted again before returning.
        return statsSort.sortedCopy(uniqueServerLoadStats.values());
    }

    /**
     * Maps each server URL to that server's system schedules, using an empty list when a scheduler
     * returns null.
     */
    public Map<String, List<Schedule>> getSysSchedulesByServer(Collection<ServerLoadStats> servers) {
        Map<String, List<Schedule>> sysSchedMap = new HashMap<String, List<Schedule>>();

        // create a sysSchedMap with the server URL->List of System Schedules.
        for (ServerLoadStats server : servers) {
            try {
                // If a server yields several schedulers, each put overwrites the previous one for
                // that URL, so the last scheduler's list remains. An exception stops the loop for
                // that server only: entries already stored stay and the next server is tried.
                for (IScheduler scheduler : SystemManager.getSchedulerEJB(server)) {
                    List<Schedule> systemSch = scheduler.getSystemSchedules();
                    sysSchedMap.put(server.getURL(), (systemSch != null ? systemSch : new ArrayList<Schedule>()));
                }
            } catch (Exception e) {
                // skip servers whose schedules cannot be read
            }
        }

        return sysSchedMap;
    }

    @Override
    public Map refreshConfiguration(Locale locale, String thisIP) {
        // Refreshes the controller of the system found for thisIP. Any failure is only printed,
        // and the result is always a new empty map.
        try {
            SystemManager.getSystem(thisIP).refreshLocalBridgeGateController();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap();
    }

    @Override
    public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(Locale locale, String thisIP) throws CommandExecutionException {
        // Stays null when the lookup throws, so callers receive null rather than an exception.
        Map<ServerLoadStats, List<FileProperties>> retMap = null;
        try {
            retMap = SystemManager.getSystem(thisIP).getDownloadableFilesMap(thisIP);
        } catch (Exception e) {
            Log.debug(this.getClass(), " getDownloadableFilesMap() ", e);
        }
        return retMap;
    }

    @Override
    public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap(Locale locale) throws CommandExecutionException {
        // Null on failure, as in getDownloadableFilesMap. Unlike that method, it asks the default
        // system rather than one looked up by IP.
        Map<ServerLoadStats, List<Properties>> retMap = null;
        try {
            retMap = SystemManager.getSystem().getComboPooledDataSourcePropertiesMap();
        } catch (Exception e) {
            Log.debug(this.getClass(), " getComboPooledDataSourcePropertiesMap() ", e);
        }
        return retMap;
    }

    @Override
    public void removeDSFromPool(String identityToken) throws Exception {
        // Despite the throws clause, failures from the pool removal are logged here and not passed
        // to the caller.
        try {
            SystemManager.getSystem().removeDSFromPool(identityToken);
        } catch (Exception e) {
            Log.debug(this.getClass(), " removeDSFromPool() ", e);
        }
    }

    @Override
    public String getServerClusterCurrentTimes() throws CommandExecutionException {
        // An empty string is returned when reading the cluster times fails.
        String retVal = "";
        try {
            retVal = SystemManager.getSystem().getServerClusterCurrentTimes();
        } catch (Exception e) {
            Log.debug(this.getClass(), " getServerClusterCurrentTimes() ", e);
        }
        return retVal;
    }
    
    @Override
    public Map getFireWallRules(java.lang.String _ip, java.lang.String port, java.lang.String limit ) throws CommandExecutionException  {
        Map model = new HashMap();
        // Rules and filter boxes are fetched in separate try blocks, so a failure in one still
        // leaves the other's keys in the model. If the rule lookup throws, FIREWALL_RULES is
        // absent rather than empty.
        try {
            
            java.util.List<FirewallRule> rules = BridgeGateController.getInstance().getFirewallController().getFirewallRules(_ip, port, limit);
            if (rules != null) {
                model.put("FIREWALL_RULES", rules);
            } else {
                model.put("FIREWALL_RULES", new ArrayList(1) );
            }
            
        } catch (Exception e) {
            Log.debug(this.getClass(), " getFireWallRules() error: ", e);
        }
        
         
        try {
            // The filter pair holds host addresses first and ports second, and ListBoxInputUtil
            // turns each list into a list box model.
            com.norsalor.bridgegate.data.Tuple2< java.util.List<String>,java.util.List<String> > filters = BridgeGateController.getInstance().getFirewallController().getFirewallRulesFilters();
            ListBoxInputUtil lbInputUtil = new ListBoxInputUtil();
            model.put("FWRF_IPADDRESSES", lbInputUtil.listFirewallHostIPBox(null, filters.getFirst(), false, true));
            model.put("FWRF_PORTS", lbInputUtil.listFirewallPortBox(null, filters.getSecond(), false, true));
        } catch (Exception e) {
            Log.debug(this.getClass(), " getFireWallLogs() error: ", e);
        }

        return model;
    }
    
    @Override
    public Tuple2<FirewallRule,Boolean> deleteFireWallRule( java.lang.String fwrid) throws CommandExecutionException  {
        // Nothing is caught here: whatever the controller throws reaches the caller, unlike the
        // other methods of this class.
        return BridgeGateController.getInstance().getFirewallController().deleteFireWallRule(fwrid);
    }

    @Override
    public Map getFireWallLogs(java.lang.String hostIP, java.lang.String port, java.lang.String messageContains) throws CommandExecutionException {
        Map model = new HashMap();
        // Follows the same two-stage pattern as getFireWallRules, but over firewall logs, and
        // stores the filter boxes under HOSTADDRESSES and PORTS.
        try {
            
          java.util.List<FirewallStats> logs = BridgeGateController.getInstance().getFirewallController().getFirewallLogs(hostIP, port, messageContains);
         if (logs != null) {
                model.put("FIREWALL_LOGS", logs);
            } else {
                model.put("FIREWALL_LOGS", new ArrayList(1) );
            }
            
        } catch (Exception e) {
            Log.debug(this.getClass(), " getFireWallLogs() error: ", e);
        }
        
         
        try {
            com.norsalor.bridgegate.data.Tuple2< java.util.List<String>,java.util.List<String> > filters = BridgeGateController.getInstance().getFirewallController().getFirewallLogFilters();
            ListBoxInputUtil lbInputUtil = new ListBoxInputUtil();
            model.put("HOSTADDRESSES", lbInputUtil.listFirewallHostIPBox(null, filters.getFirst(), false, true));
            model.put("PORTS", lbInputUtil.listFirewallPortBox(null, filters.getSecond(), false, true));
        } catch (Exception e) {
            Log.debug(this.getClass(), " getFireWallLogs() error: ", e);
        }

        return model;
    }

   
    @Override
        public void createFireWallRules(Map<String, Map<String,String>> allPageParams,  javax.servlet.http.HttpServletRequest request,  com.norsalor.bridgegate.accountMgt.User user ) throws CommandExecutionException {
            try {
                // Collects one rule per non-empty row of allPageParams. The outer key only
                // identifies the row and is not copied into the rule.
                List<FirewallRule> newRules = new ArrayList(1);
                if (allPageParams != null) {
                    for (String key : allPageParams.keySet()) {
                        if (key != null) {
                            java.util.Map<String, String> fwrMap = allPageParams.getOrDefault(key, new HashMap(1));
                            if (fwrMap != null && !fwrMap.isEmpty()) {
                                FirewallRule fwr = new FirewallRule();
                                // With a null user, this method leaves the last-modified fields
                                // unset.
                                if (user != null) { 
                                    fwr.setLastModifiedByStr(user.getUserName());
                                    fwr.setLastModifiedBy(user.getId());
                                }
                                // Field keys are matched by prefix, so row-suffixed names such as
                                // fwr_port_2 still map to the port. If one row has two keys with
                                // the same prefix, whichever the map iterates last wins.
                                for (String k : fwrMap.keySet()) {
                                    if (k != null && k.startsWith("fwr_hostip")) {
                                        fwr.setIpaddress( fwrMap.getOrDefault(k, "") );
                                    } else if (k != null && k.startsWith("fwr_port")) {
                                        fwr.setPort( fwrMap.getOrDefault(k, "") );
                                    } else if (k != null && k.startsWith("fwr_protocol")) {
                                        fwr.setProtocol( fwrMap.getOrDefault(k, ""));
                                    } else if (k != null && k.startsWith("fwr_descr")) {
                                        fwr.setDescription( fwrMap.getOrDefault(k, "") );
                                    } else if (k != null && k.startsWith("fwr_tag")) {
                                        fwr.setTag(fwrMap.getOrDefault(k, "") );
                                    }
                                }
                                // A row is kept only when the address is not empty and neither
                                // port nor protocol is the SELECT placeholder, compared ignoring
                                // case. For example, a row whose port is SELECT is dropped without
                                // any message.
                                if (!"".equalsIgnoreCase(fwr.getIpaddress()) && !"SELECT".equalsIgnoreCase(fwr.getPort()) && !"SELECT".equalsIgnoreCase(fwr.getProtocol())) {
                                    newRules.add(fwr);
                                }
                            }
                        }
                    }
                }  
                 
                if (newRules != null && !newRules.isEmpty()) {
                    // The result pairs two lists: the first is audit-logged as added rules and the
                    // second is reported to the user as duplicates.
                    Tuple2<List<FirewallRule>, List<FirewallRule>>  createResults =   BridgeGateController.getInstance().getFirewallController().createFireWallRules(newRules);
                    
                    
                    
                    try {
                        if (createResults != null) {
                            try {
                                 List<FirewallRule>  rulesToError   = createResults.getSecond();
                                    
                                  // Each duplicate's toString is prefixed with an HTML line break,
                                  // so two duplicates render as the heading followed by two
                                  // separate lines.
                                  java.lang.StringBuffer dupeFwr = new java.lang.StringBuffer();
                                  for (FirewallRule fwr : rulesToError) {
                                     if (fwr != null) {
                                         dupeFwr.append("<br>"+fwr.toString());
                                     }
                                  }
                                  if (dupeFwr != null && dupeFwr.length() > 0) {
                                       java.lang.StringBuffer errors = new java.lang.StringBuffer();
                                       errors.append("Duplicate FireWallRules:");
                                       errors.append(dupeFwr);
                                       // Stored in the session under MSG_PROBLEM for a later page
                                       // to show. Nothing is set when there are no duplicates.
                                       request.getSession().setAttribute("MSG_PROBLEM", errors);
                                  }
                            } catch (Exception e) {
                               e.printStackTrace();
                            }
                         
                         
                            // Runs in its own try block, so a failure while building the duplicate
                            // message does not stop audit logging.
                            try {
                                java.util.List<FirewallRule>  rulesToLog     = createResults.getFirst();
                                java.util.ArrayList variables = new java.util.ArrayList();
                                SessionManager sm = new SessionManager();
                                java.lang.String accountName = null;
                                Account account = new Account();
                                java.util.ArrayList<Account> _accounts = (java.util.ArrayList<Account>) sm.getAccountRefs(request);
                                // Only a request tied to exactly one account logs against that
                                // account. Zero or several accounts log under the name ALL with a
                                // blank Account.
                                if (_accounts != null && _accounts.size() == 1) {
                                    accountName = _accounts.get(0).getAccountName();
                                    account = _accounts.get(0);
                                } else {
                                    accountName = "ALL";
                                    account = new Account(); 
                                }
                                for (FirewallRule fwr : rulesToLog) {
                                    // The variables list is reused, so it is cleared before each
                                    // event and carries only the current rule's text.
                                    variables.clear();
                                    variables.add(fwr.toString());
                                    new com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl().logUserEvent(account, accountName, user, "FIREWALL_RULE_ADDED", request, org.springframework.context.i18n.LocaleContextHolder.getLocale(), variables);
                                }
                            } catch (Exception e) {
                               e.printStackTrace();
                            }
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }   
            } catch (Exception e) {
                // All failures end here or in the inner catches, so the method never throws
                // CommandExecutionException to its caller.
                Log.debug(this.getClass(), " createFireWallRules() error: ", e);
            } 
        }    
    
    
    
    @Override
    public void saveFireWallRule(Map<String, Map<String,String>> allPageParams,  javax.servlet.http.HttpServletRequest request,  com.norsalor.bridgegate.accountMgt.User user ) throws CommandExecutionException {
        try {
            // Unlike createFireWallRules, every row feeds the same single rule object, so a field
            // set by a later row overwrites the value from an earlier row.
            FirewallRule fwr = null;
            FirewallRule origFwr = null;
            boolean validRule = true;
            if (allPageParams != null) {
                for (String key : allPageParams.keySet()) {
                    if (key != null) {
                        java.util.Map<String, String> fwrMap = allPageParams.getOrDefault(key, new HashMap(1));
                        if (fwrMap != null && !fwrMap.isEmpty()) {
                           // Keys are tested by prefix in the order hostip, id, port, protocol,
                           // descr, tag, ts, and the first match wins. For instance, a key
                           // starting with idx would set the id.
                           for (String k : fwrMap.keySet()) {
                                if (k != null && k.startsWith("hostip")) {
                                    if (fwr == null) {
                                        fwr = new FirewallRule();
                                    }
                                    // All whitespace is removed from the address, so a value typed
                                    // with spaces or tabs inside or around it is stored without
                                    // them.
                                    fwr.setIpaddress( (fwrMap.getOrDefault(k, "")).replaceAll("\\s", "") );
                                } else  if (k != null && k.startsWith("id")) {
                                    if (fwr == null) {
                                        fwr = new FirewallRule();
                                    } 
                                    fwr.setId( fwrMap.getOrDefault(k, null) );
                                } else if (k != null && k.startsWith("port")) {
                                    if (fwr == null) {
                                        fwr = new FirewallRule();
                                    } 
                                    fwr.setPort( fwrMap.getOrDefault(k, "") ); 
                                } else if (k != null && k.startsWith("protocol")) {
                                    if (fwr == null) {
                                        fwr = new FirewallRule();
                                    } 
                                    fwr.setProtocol( fwrMap.getOrDefault(k, "") );
                                } else if (k != null && k.startsWith("descr")) {
                                    if (fwr == null) {
                                        fwr = new FirewallRule();
                                    } 
                                    fwr.setDescription( fwrMap.getOrDefault(k, ""));
                                } else if (k != null && k.startsWith("tag")) {
                                    if (fwr == null) {
                                        fwr = new FirewallRule();
                                    } 
                                    fwr.setTag( fwrMap.getOrDefault(k, "") );
                                } else if (k != null && k.startsWith("ts")) {
                                     if (fwr == null) {
                                        fwr = new FirewallRule();
                                    } 
                                    try {
                                        String bgTimeStr = fwrMap.getOrDefault(k, null);
                                        if (bgTimeStr != null && !bgTimeStr.isEmpty()) {
                                            // The submitted timestamp must have two-digit day,
                                            // month, hour, minute and second fields and a
                                            // four-digit year, separated as in the pattern. A
                                            // value that does not parse is printed and leaves the
                                            // timestamp unset.
                                            DateTimeFormatter formatDateTime = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
                                            LocalDateTime localDateTime = LocalDateTime.from( formatDateTime.parse( bgTimeStr ) );
                                            java.sql.Timestamp ts = java.sql.Timestamp.valueOf(localDateTime);
                                            fwr.setBgTimestamp(ts);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }  
                            
                            // Checked after each non-empty row. Once a row fails, validRule stays
                            // false and the rule is not saved.
                            if ("".equalsIgnoreCase(fwr.getIpaddress())  || "SELECT".equalsIgnoreCase(fwr.getPort()) || "SELECT".equalsIgnoreCase(fwr.getProtocol())) {
                                validRule = false;
                            }
                        }
                    }
                }
            }  
            if (validRule && fwr != null) {
                try {
                    if (user != null) { 
                        fwr.setLastModifiedByStr(user.getUserName());
                        fwr.setLastModifiedBy(user.getId());
                    }
                    /* without a submitted timestamp, take the bgTimestamp of the matching rule stored in the session */
                    if (fwr.getBgTimestamp() == null && request != null 
                            && request.getSession() != null 
                            && request.getSession().getAttribute("FIREWALL_RULES") != null) {
                        // This is the list stored under FIREWALL_RULES, the same key
                        // getFireWallRules uses for its model. Ids are compared ignoring case, and
                        // if several match, the last one with a timestamp wins.
                        List<FirewallRule> rules = (List<FirewallRule>) request.getSession().getAttribute("FIREWALL_RULES");
                        for (FirewallRule aFwr : rules) {
                            if (fwr.getId() != null && aFwr != null && aFwr.getId() != null) {
                                 if (aFwr.getId().equalsIgnoreCase(fwr.getId())  && aFwr.getBgTimestamp() != null) {
                                    fwr.setBgTimestamp( aFwr.getBgTimestamp());
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                // Saving comes before audit logging. If the save throws, the outer catch logs it
                // and no FIREWALL_RULE_MODIFIED event is recorded.
                BridgeGateController.getInstance().getFirewallController().saveFireWallRule(fwr);
                try {
                    java.util.ArrayList variables = new java.util.ArrayList();
                    variables.add(fwr.toString());
                    SessionManager sm = new SessionManager();
                    java.lang.String accountName = null;
                    Account account = new Account();
                    java.util.ArrayList<Account> _accounts = (java.util.ArrayList<Account>) sm.getAccountRefs(request);
                    // Uses the same account choice as createFireWallRules: a single account ref is
                    // logged against directly, and anything else logs under ALL.
                    if (_accounts != null && _accounts.size() == 1) {
                        accountName = _accounts.get(0).getAccountName();
                        account = _accounts.get(0);
                    } else {
                        accountName = "ALL";
                        account = new Account(); 
                    }
                    new com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl().logUserEvent(account, accountName, user, "FIREWALL_RULE_MODIFIED", request, org.springframework.context.i18n.LocaleContextHolder.getLocale(), variables);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown. An invalid rule also returns without saving, so
            // the caller gets no signal either way.
            Log.debug(this.getClass(), " createFireWallRules() error: ", e);
        } 
    }

  
    
}
