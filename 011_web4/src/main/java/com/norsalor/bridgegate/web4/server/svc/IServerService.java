/*
 * Declares the server administration operations that the web layer calls. These cover cluster
 * status and version checks, configuration refresh, downloadable files, and pooled data source
 * properties and their removal. They also cover cluster clock readings, firewall rule and log
 * queries, and firewall rule creation, update and deletion. Most map results are page models keyed
 * by string names.
 */
package com.norsalor.bridgegate.web4.server.svc;

import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public interface IServerService {
    Map getServerStats(Locale locale) throws CommandExecutionException;
    
    Map refreshConfiguration(Locale locale, String thisIP) throws CommandExecutionException;
     
    Map<ServerLoadStats,List<FileProperties>> getDownloadableFilesMap(Locale locale, String thisIP) throws CommandExecutionException;
     
    Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap(Locale locale) throws CommandExecutionException;
    
    String getServerClusterCurrentTimes( ) throws CommandExecutionException;
     
    /**
     * Declared to throw Exception, but ServerServiceImpl logs failures and returns normally.
     */
    void removeDSFromPool(String identityToken) throws Exception;

    Map getFireWallRules(java.lang.String _ip, java.lang.String port, java.lang.String limit ) throws CommandExecutionException;
    Map getFireWallLogs(java.lang.String hostIP, java.lang.String port, java.lang.String messageContains) throws CommandExecutionException;
    /**
     * The Boolean in the returned pair comes from the firewall controller, and ServerServiceImpl
     * passes it through unchanged.
     */
    Tuple2<FirewallRule,Boolean> deleteFireWallRule( java.lang.String fwrid) throws CommandExecutionException;
    /**
     * allPageParams maps each submitted row key to that row's field names and values, and the
     * request supplies the session used for messages and audit logging.
     */
    void createFireWallRules(Map<String, Map<String,String>> allPageParams,  javax.servlet.http.HttpServletRequest request,  com.norsalor.bridgegate.accountMgt.User user ) throws CommandExecutionException;
    void saveFireWallRule(Map<String, Map<String,String>> allPageParams,  javax.servlet.http.HttpServletRequest request,  com.norsalor.bridgegate.accountMgt.User user ) throws CommandExecutionException;
 }
