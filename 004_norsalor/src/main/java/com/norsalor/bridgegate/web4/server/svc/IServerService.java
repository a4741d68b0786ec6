/*
 * Declares the server-administration operations the web layer calls: cluster server statistics and
 * version checks, configuration refresh, per-server downloadable files and pooled data-source
 * properties, cluster clock readings, a jar-version mismatch message, and firewall rule and log
 * management. The untyped Map results are models keyed by string names. Every method declares
 * CommandExecutionException except removeDSFromPool, which declares plain Exception.
 */
package com.norsalor.bridgegate.web4.server.svc;

import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface IServerService {

	/**
	 * getServerStats
	 * @param locale
	 * @return model holding the stats for servers in cluster
	 */
	public Map getServerStats(Locale locale) throws CommandExecutionException;
	
	/**
	 * refreshConfiguration
	 * @param locale
	 * @param serverIP
	 * @return
	 */
	public Map refreshConfiguration(Locale locale, String serverIP) throws CommandExecutionException;

    /**
     * Each entry pairs one server's load statistics with the list of file descriptions for that
     * server; serverIP is handed on to the system lookup.
     */
    Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(Locale locale, String serverIP) throws CommandExecutionException;

    Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap(Locale locale) throws CommandExecutionException;

	String getServerClusterCurrentTimes() throws CommandExecutionException;

	void removeDSFromPool(String identityToken) throws Exception;

	Map getFireWallRules(String ip, String port, String limit) throws CommandExecutionException;

	Map getFireWallLogs(String hostIP, String port, String messageContains) throws CommandExecutionException;

	Tuple2<FirewallRule, Boolean> deleteFireWallRule(String id) throws CommandExecutionException;

	/**
	 * The outer map holds one inner field map per submitted rule row; the request supplies the
	 * session used for messages and account lookup, and the user is stamped on each rule.
	 */
	void createFireWallRules(Map<String, Map<String, String>> mp, HttpServletRequest request, User user) throws CommandExecutionException;
	
	void saveFireWallRule(Map<String, Map<String, String>> mp, HttpServletRequest request, User user) throws CommandExecutionException;

    String getJarsVersionMismatchMessage() throws CommandExecutionException;
}
