package com.norsalor.bridgegate;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

/**
 * The engine's settings and state: one instance per server, created from the settings file
 * {@code conf/bridgegate.properties} under the server's root folder and the configuration file
 * {@code conf/bridgegate.xml} beside it. The root folder is the system
 * property {@code BRIDGEGATE_ROOT}, else the working folder.
 */
public class BridgeGateController {
	public static final String SETTINGS_FILE = "conf" + File.separator + "bridgegate.properties";
	/** The server's configuration file (its settings are taken over those of SETTINGS_FILE). */
	public static final String CONFIGURATION_FILE = "conf" + File.separator + "bridgegate.xml";

	private static volatile BridgeGateController instance;
	private static volatile boolean serverActive = false;
	private static volatile boolean bridgeGateSchedulerEnabled = true;
	private static String rootDir;
	private static String clusterBindErrorWarning = "";
	private static String latestServicePackLocation = "";

	// settings read by the whole engine (filled from the settings file by the constructor)
	public static String serverMode = "S";
	public static String client = "";
	public static String loginServer = "";
	public static boolean isBGProxy = false;
	public static boolean isBGPortal = false;
	public static boolean isCheckDBOnStartup = true;
	public static boolean isStartStopNotify = false;
	public static boolean isSocketServerEnabled = false;
	public static boolean isAS2Enabled = false;
	public static boolean isAS2FileCleanup = false;
	public static boolean isRealTimeMonitorActive = false;
	public static boolean isDashboardActive = false;
	public static boolean isMonitorCertExpiry = false;
	public static boolean isAllowForceClusterRejoin = false;
	public static boolean isBAMActive = false;
	public static boolean isChartsActive = false;
	public static boolean isCloudDriveActive = false;
	public static boolean isConnectActive = false;
	public static boolean isPortalWBActive = false;
	public static boolean isReportsActive = false;
	public static boolean isShowAS2Mgmt = false;
	public static boolean isShowAS2MgmtFeatures = false;
	public static boolean isShowFTPMgmt = false;
	public static boolean isShowFTPMgmtFeatures = false;
	public static boolean isShowSSHMgmt = false;
	public static boolean isShowSSHMgmtFeatures = false;
	public static boolean isShowTPMgmt = false;
	public static boolean isShowTrackingReports = false;
	public static boolean showPortalWBBuild = false;
	public static boolean showPortalWBDeploy = false;
	public static boolean showPortalWBMigrate = false;
	public static boolean showPortalWBSched = false;
	public static boolean showPortalWBTest = false;
	public static boolean showPortalWBTestBytmplt = false;
	public static boolean showPortalWBTestBywf = false;
	public static boolean siteMonitorEnabled = false;
	/** The server pages offer to pause the processing of transactions (setting SHOW_PAUSE_PROCESSING). */
	public static boolean showPauseProcessing = false;
	public static boolean memoryManagementSwitchEdi = false;
	public static boolean sysAdminSSL = false;
	public static boolean sysAdminTLS = false;
	public static String sysAdminUsername = "";
	public static String sysAdminPassword = "";
	public static String expiryRuntime = "02:00";
	public static String BAMPortalRefreshRate = "60";
	public static String RestoreRefreshRate = "60";
	public static long statsCacheExpire = 60L;
	public static int MAX_RECURSIVE_WEB_CALLS = 10;
	public static int as2MgmtDetailsLimit = 500;
	public static int firewallRuleSearchLimit = 500;
	public static int maxDataStreamCallWorkflowsToDisplay = 50;
	public static int maxParserRelations = 10000;
	public static int recordsDifferenceInProcessingForDataHandlerToWait = 1000;
	public static long timeInMillisecondsToSleepByDataHandler = 100L;
	public static long AS2ArchiveAge = 86400L;
	public static long AS2EventsAge = 86400L;
	public static long AS2CleanupPd = 3600L;

	// per-instance settings
	public String AS2LogLevel = "INFO";
	public String AS2Root;
	public String AS2SecuredPort = "";
	public String AS2UnsecuredPort = "";
	public String ftpSSHServerPort = "";
	public String ftpUserRoot;
	public String JMS_URL = "";
	/** Where the latest service pack locations are read (one per line); empty: none are read. */
	public String servicePackLocationURL = "";
	public String X509KeyStorePass = "";
	public String AS2PathToKeyStore = "";
	public String AS2KeyStorePass = "";
	public String ftpProxyServerHostIP = "";
	public String ftpProxyServerPort = "";
	public String X509PathToKeyStore = "";
	public String[] commonNameList = new String[0];
	public String serverUrl = "";
	public String productBrandType = "";
	public String templateArchiveZipLocation;
	public boolean forceHTTPS = false;
	public boolean isBridgegateAuthService = true;
	public boolean isCloudAuthService = false;
	public boolean isShowFirewallMenu = false;
	public boolean mfaEnabled = false;
	public boolean rememberPassword = false;

	private final Properties settings;
	private HashMap<String, Object> adapterMap;
	private String bridgeGateRootDir;
	private String accountRootDir;
	private String dataArchiveRootDir;
	private String dataTempRootDir;
	private String dataHistoryRootDir;
	private String rootDrive = File.separator;
	private String webRoot;
	private HashMap<String, String> pluginMap = new HashMap<String, String>();
	/** Kept over a settings refresh (a new controller), so a lockout lasts its time. */
	private static final Map<String, LoginFailures> loginFailures = new ConcurrentHashMap<String, LoginFailures>();

	/**
	 * Reads the settings of the server whose root folder is given.
	 */
	public BridgeGateController(String root, Properties settings) {
		this.settings = settings;
		rootDir = new File(root).getAbsolutePath();
		bridgeGateRootDir = rootDir;
		accountRootDir = path("ACCOUNT_ROOT", "accounts");
		dataArchiveRootDir = path("DATA_ARCHIVE_ROOT", "data" + File.separator + "archive");
		dataTempRootDir = path("DATA_TEMP_ROOT", "data" + File.separator + "temp");
		dataHistoryRootDir = path("DATA_HISTORY_ROOT", "data" + File.separator + "history");
		ftpUserRoot = path("FTP_USER_ROOT", "ftproot");
		AS2Root = path("AS2_ROOT", "AS2Server");
		templateArchiveZipLocation = path("TEMPLATE_ARCHIVE_ZIP_LOCATION", "data" + File.separator + "templateArchive");

		serverMode = get("SERVER_MODE", "S");
		client = get("CLIENT", "");
		loginServer = get("LOGIN_SERVER", "");
		isBGProxy = flag("BGPROXY", false);
		isBGPortal = flag("BGPORTAL", false);
		isCheckDBOnStartup = flag("CHECKDB_ON_STARTUP", true);
		isStartStopNotify = flag("START_STOP_NOTIFY", false);
		isSocketServerEnabled = flag("SOCKET_SERVER_ENABLED", false);
		isAS2Enabled = flag("AS2_ENABLED", false);
		isAS2FileCleanup = flag("AS2_FILE_CLEANUP", false);
		isRealTimeMonitorActive = flag("REALTIME_MONITOR_ACTIVE", false);
		isDashboardActive = flag("DASHBOARD_ACTIVE", false);
		isMonitorCertExpiry = flag("MONITOR_CERT_EXPIRY", false);
		isAllowForceClusterRejoin = flag("ALLOW_FORCE_CLUSTER_REJOIN", false);
		isBAMActive = flag("BAM_ACTIVE", false);
		isChartsActive = flag("CHARTS_ACTIVE", false);
		isCloudDriveActive = flag("CLOUDDRIVE_ACTIVE", false);
		isConnectActive = flag("CONNECT_ACTIVE", false);
		isPortalWBActive = flag("PORTAL_WB_ACTIVE", false);
		isReportsActive = flag("REPORTS_ACTIVE", false);
		isShowAS2Mgmt = flag("SHOW_AS2_MGMT", false);
		isShowAS2MgmtFeatures = flag("SHOW_AS2_MGMT_FEATURES", false);
		isShowFTPMgmt = flag("SHOW_FTP_MGMT", false);
		isShowFTPMgmtFeatures = flag("SHOW_FTP_MGMT_FEATURES", false);
		isShowSSHMgmt = flag("SHOW_SSH_MGMT", false);
		isShowSSHMgmtFeatures = flag("SHOW_SSH_MGMT_FEATURES", false);
		isShowTPMgmt = flag("SHOW_TP_MGMT", false);
		isShowTrackingReports = flag("SHOW_TRACKING_REPORTS", false);
		showPortalWBBuild = flag("SHOW_PORTAL_WB_BUILD", false);
		showPortalWBDeploy = flag("SHOW_PORTAL_WB_DEPLOY", false);
		showPortalWBMigrate = flag("SHOW_PORTAL_WB_MIGRATE", false);
		showPortalWBSched = flag("SHOW_PORTAL_WB_SCHED", false);
		showPortalWBTest = flag("SHOW_PORTAL_WB_TEST", false);
		showPortalWBTestBytmplt = flag("SHOW_PORTAL_WB_TEST_BY_TEMPLATE", false);
		showPortalWBTestBywf = flag("SHOW_PORTAL_WB_TEST_BY_WORKFLOW", false);
		siteMonitorEnabled = flag("SITE_MONITOR_ENABLED", false);
		showPauseProcessing = flag("SHOW_PAUSE_PROCESSING", false);
		memoryManagementSwitchEdi = flag("MEMORY_MANAGEMENT_SWITCH_EDI", false);
		sysAdminSSL = flag("SYSADMIN_SMTP_SSL", false);
		sysAdminTLS = flag("SYSADMIN_SMTP_TLS", false);
		sysAdminUsername = get("SYSADMIN_SMTP_USERNAME", "");
		sysAdminPassword = get("SYSADMIN_SMTP_PASSWORD", "");
		expiryRuntime = get("CERT_EXPIRY_RUNTIME", "02:00");
		BAMPortalRefreshRate = get("BAM_PORTAL_REFRESH_RATE", "60");
		RestoreRefreshRate = get("RESTORE_REFRESH_RATE", "60");
		statsCacheExpire = number("STATS_CACHE_EXPIRE", 60);
		MAX_RECURSIVE_WEB_CALLS = (int) number("MAX_RECURSIVE_WEB_CALLS", 10);
		as2MgmtDetailsLimit = (int) number("AS2_MGMT_DETAILS_LIMIT", 500);
		firewallRuleSearchLimit = (int) number("FIREWALL_RULE_SEARCH_LIMIT", 500);
		maxDataStreamCallWorkflowsToDisplay = (int) number("MAX_DATASTREAM_CALL_WORKFLOWS_TO_DISPLAY", 50);
		maxParserRelations = (int) number("MAX_PARSER_RELATIONS", 10000);
		recordsDifferenceInProcessingForDataHandlerToWait = (int) number("RECORDS_DIFFERENCE_FOR_DATAHANDLER_TO_WAIT", 1000);
		timeInMillisecondsToSleepByDataHandler = number("DATAHANDLER_SLEEP_MILLIS", 100);
		AS2ArchiveAge = number("AS2_ARCHIVE_AGE", 86400);
		AS2EventsAge = number("AS2_EVENTS_AGE", 86400);
		AS2CleanupPd = number("AS2_CLEANUP_PERIOD", 3600);
		bridgeGateSchedulerEnabled = flag("SCHEDULER_ENABLED", true);

		AS2LogLevel = get("AS2_LOG_LEVEL", "INFO");
		AS2SecuredPort = get("AS2_SECURED_PORT", "");
		AS2UnsecuredPort = get("AS2_UNSECURED_PORT", "");
		ftpSSHServerPort = get("FTP_SSH_SERVER_PORT", "");
		JMS_URL = get("JMS_URL", "");
		servicePackLocationURL = get("SERVICE_PACK_LOCATION_URL", "");
		X509KeyStorePass = get("X509_KEYSTORE_PASSWORD", "");
		X509PathToKeyStore = get("X509_KEYSTORE_PATH", "");
		AS2PathToKeyStore = get("AS2_KEYSTORE_PATH", "");
		AS2KeyStorePass = get("AS2_KEYSTORE_PASSWORD", "");
		ftpProxyServerHostIP = get("FTP_PROXY_SERVER_IP", "");
		ftpProxyServerPort = get("FTP_PROXY_SERVER_PORT", "");
		String cn = get("COMMON_NAME_LIST", "");
		commonNameList = cn.isEmpty() ? new String[0] : cn.split("\\s*,\\s*");
		// the Installer writes it with a closing "/" (http://host:port/); its readers add their path ("/portal/gui")
		serverUrl = get("SERVER_URL", "").replaceAll("/+$", "");
		productBrandType = get("PRODUCT_BRAND_TYPE", "");
		forceHTTPS = flag("FORCE_HTTPS", false);
		isBridgegateAuthService = flag("BRIDGEGATE_AUTH_SERVICE", true);
		isCloudAuthService = flag("CLOUD_AUTH_SERVICE", false);
		isShowFirewallMenu = flag("SHOW_FIREWALL_MENU", false);
		mfaEnabled = flag("MFA_ENABLED", false);
		rememberPassword = flag("REMEMBER_PASSWORD", false);
		pluginMap = new HashMap<String, String>(section("PLUGIN"));
	}

	/**
	 * The server's controller; created from the settings under the root folder on first use.
	 */
	public static BridgeGateController getInstance() {
		BridgeGateController c = instance;
		if (c == null) {
			synchronized (BridgeGateController.class) {
				c = instance;
				if (c == null) {
					String root = System.getProperty("BRIDGEGATE_ROOT");
					if (root == null || root.trim().isEmpty()) {
						root = System.getProperty("user.dir");
					}
					c = createInstance(root);
				}
			}
		}
		return c;
	}

	/**
	 * Creates the controller of the server whose root folder is given, reading
	 * {@link #SETTINGS_FILE} there, and makes it the server's controller.
	 */
	public static synchronized BridgeGateController createInstance(String root) {
		Properties p = new Properties();
		File file = new File(root, SETTINGS_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				Log.error(BridgeGateController.class, "Unable to read the settings " + file, e);
			}
		} else {
			Log.warn(BridgeGateController.class, "No settings file " + file + "; the defaults are used");
		}
		readConfigurationFile(new File(root, CONFIGURATION_FILE), p);
		System.setProperty("BRIDGEGATE_ROOT", new File(root).getAbsolutePath());
		BridgeGateController previous = instance;
		instance = new BridgeGateController(root, p);
		// the web application is still served from where the start-up listener found it
		instance.webRoot = previous != null ? previous.webRoot : null;
		Log.info(BridgeGateController.class, "BridgeGate root folder " + rootDir + ", settings " + file);
		return instance;
	}

	/** The settings the attributes of the Installer's elements in the configuration file stand for. */
	private static final Map<String, String> INSTALLED_SETTINGS = Map.ofEntries(Map.entry("SERVER_CONFIG.SERVER_URL", "SERVER_URL"),
			Map.entry("SERVER_CONFIG.ALIAS", "ALIAS_NAME"), Map.entry("SERVER_CONFIG.MAX_CONCURRENT", "MAX_CONCURRENT_TRANSACTIONS"),
			Map.entry("BRIDGEGATE_CLUSTER.NAME", "CLUSTER_NAME"), Map.entry("BRIDGEGATE_CLUSTER.PASSWORD", "CLUSTER_PASSWORD"),
			Map.entry("BRIDGEGATE_CLUSTER.BIND", "CLUSTER_BIND_ADDRESSES"), Map.entry("BRIDGEGATE_CLUSTER.PING_RATE", "CLUSTER_PING_RATE"),
			Map.entry("BRIDGEGATE_CLUSTER.WEIGHT", "CLUSTER_WEIGHT"), Map.entry("BRIDGEGATE_CLUSTER.FAILOVER", "CLUSTER_FAILOVER"),
			Map.entry("BRIDGEGATE_CLUSTER.USE_SYNCHRONIZATION", "CLUSTER_SYNCHRONIZE"), Map.entry("SYSTEM_ERROR.SYS_ADMIN_SMTP", "SYSADMIN_SMTP_SERVER"),
			Map.entry("SYSTEM_ERROR.SYS_ADMIN_EMAIL", "SYSADMIN_EMAIL"), Map.entry("SYSTEM_ERROR.USER_NAME", "SYSADMIN_SMTP_USERNAME"),
			Map.entry("SYSTEM_ERROR.PASSWORD", "SYSADMIN_SMTP_PASSWORD"), Map.entry("DATABASE_CONNECTION_POOL.JDBCURL", "DB.JDBCURL"),
			Map.entry("BRIDGEGATE_ACCOUNTS.LOCATION", "ACCOUNT_ROOT"), Map.entry("BRIDGEGATE_DATA_ROOT.LOCATION", "DATA_ARCHIVE_ROOT"),
			Map.entry("BRIDGEGATE_TEMP_ROOT.LOCATION", "DATA_TEMP_ROOT"), Map.entry("DATA_ARCHIVE.LOCATION", "DATA_HISTORY_ROOT"),
			Map.entry("FTP_SERVER.USER_ROOT", "FTP_USER_ROOT"), Map.entry("DB_ARCHIVE.ACTIVE_TRANSACTION_LOCATION", "DB_BACKUP_ACTIVE_TRANS_LOCATION"),
			Map.entry("DB_ARCHIVE.HISTORICAL_TRANSACTION_LOCATION", "DB_BACKUP_HISTORY_TRANS_LOCATION"), Map.entry("PRODUCT_BRAND.NAME", "PRODUCT_BRAND_TYPE"));

	/**
	 * Takes the settings of the configuration file that the console edits (and refreshes the
	 * controller after) and the Installer lays down over those of {@link #SETTINGS_FILE}: an
	 * element's text under the element's name (CHECKDB_ON_STARTUP in its BRIDGEGATE_REPORTING
	 * section), an attribute as ELEMENT.ATTRIBUTE (DB.JDBCURL); an attribute the Installer writes
	 * also under the setting it stands for (INSTALLED_SETTINGS), an adapter of its ADAPTER_LIST as
	 * ADAPTER.NAME=CLASS.
	 */
	private static void readConfigurationFile(File file, Properties p) {
		if (!file.isFile()) {
			return;
		}
		try {
			org.w3c.dom.NodeList all = com.norsalor.bridgegate.xml.DOM.parseXML(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")).getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				org.w3c.dom.Element e = (org.w3c.dom.Element) all.item(i);
				if ("ADAPTER".equals(e.getTagName()) && e.hasAttribute("NAME")) {
					p.setProperty("ADAPTER." + e.getAttribute("NAME"), e.getAttribute("CLASS"));
					continue;
				}
				for (int a = 0; a < e.getAttributes().getLength(); a++) {
					String key = e.getTagName() + "." + e.getAttributes().item(a).getNodeName();
					p.setProperty(key, e.getAttributes().item(a).getNodeValue());
					if (INSTALLED_SETTINGS.containsKey(key)) {
						p.setProperty(INSTALLED_SETTINGS.get(key), e.getAttributes().item(a).getNodeValue());
					}
				}
				if (e.getElementsByTagName("*").getLength() == 0 && !e.getTextContent().trim().isEmpty()) {
					p.setProperty(e.getTagName(), e.getTextContent().trim());
				}
			}
		} catch (Exception ex) {
			Log.error(BridgeGateController.class, "Unable to read the configuration " + file, ex);
		}
	}

	// ---------------------------------------------------------------- settings access

	private String get(String key, String def) {
		String v = settings.getProperty(key);
		return v == null ? def : v.trim();
	}

	private boolean flag(String key, boolean def) {
		String v = settings.getProperty(key);
		return v == null ? def : "TRUE".equalsIgnoreCase(v.trim()) || "YES".equalsIgnoreCase(v.trim());
	}

	private long number(String key, long def) {
		String v = settings.getProperty(key);
		if (v == null || v.trim().isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			Log.warn(getClass(), "Setting " + key + " is not a number: " + v);
			return def;
		}
	}

	/** A folder setting; a relative folder is taken from the root folder. */
	private String path(String key, String def) {
		File f = new File(get(key, def));
		if (!f.isAbsolute()) {
			f = new File(rootDir, f.getPath());
		}
		return f.getAbsolutePath();
	}

	/** The settings {@code PREFIX.NAME=value} as a map NAME to value. */
	private Map<String, String> section(String prefix) {
		Map<String, String> m = new TreeMap<String, String>();
		String p = prefix + ".";
		for (String k : settings.stringPropertyNames()) {
			if (k.startsWith(p)) {
				m.put(k.substring(p.length()), settings.getProperty(k).trim());
			}
		}
		return m;
	}

	/** The settings {@code PREFIX.ENTRY.ATTR=value} as a map ENTRY to (ATTR to value). */
	private HashMap<String, Map<String, String>> nestedSection(String prefix) {
		HashMap<String, Map<String, String>> m = new HashMap<String, Map<String, String>>();
		for (Map.Entry<String, String> e : section(prefix).entrySet()) {
			int dot = e.getKey().indexOf('.');
			if (dot > 0) {
				String entry = e.getKey().substring(0, dot);
				Map<String, String> attrs = m.get(entry);
				if (attrs == null) {
					attrs = new HashMap<String, String>();
					m.put(entry, attrs);
				}
				attrs.put(e.getKey().substring(dot + 1), e.getValue());
			}
		}
		return m;
	}

	/** The setting of the key as written in the settings file, or the default. */
	public String getSetting(String key, String def) {
		return get(key, def);
	}

	/** All settings, for display (passwords hidden). */
	public Map<String, String> getProperties() {
		Map<String, String> m = new TreeMap<String, String>();
		for (String k : settings.stringPropertyNames()) {
			m.put(k, k.toUpperCase().contains("PASSWORD") || k.toUpperCase().contains("PWD") ? "********" : settings.getProperty(k));
		}
		return m;
	}

	// ---------------------------------------------------------------- server state

	public static boolean isServerActive() {
		return serverActive;
	}

	public static void setServerActive(boolean active) {
		if (serverActive != active) {
			Log.info(BridgeGateController.class, "Server active = " + active);
		}
		serverActive = active;
	}

	public boolean isServerMode() {
		return !"C".equalsIgnoreCase(serverMode);
	}

	public static boolean isBridgeGateSchedulerEnabled() {
		return bridgeGateSchedulerEnabled;
	}

	public static void setBridgeGateSchedulerEnabled(boolean enabled) {
		bridgeGateSchedulerEnabled = enabled;
	}

	public static boolean isBridgeGateSchedulerForceDisabled() {
		return getInstance().flag("SCHEDULER_FORCE_DISABLED", false);
	}

	public static boolean isScheduleMisfireDoNothing() {
		return getInstance().flag("SCHEDULE_MISFIRE_DO_NOTHING", false);
	}

	public static boolean isMemoryManagerEnabled() {
		return getInstance().flag("MEMORY_MANAGER_ENABLED", false);
	}

	public static boolean isConnectActive() {
		return isConnectActive;
	}

	public boolean isCommandLineProxyEnabled() {
		return flag("COMMAND_LINE_PROXY_ENABLED", false);
	}

	public boolean isShowPortalErrors() {
		return flag("SHOW_PORTAL_ERRORS", false);
	}

	public String isSynchronizeActive() {
		// else the cluster's USE_SYNCHRONIZATION the Installer writes (taken as CLUSTER_SYNCHRONIZE)
		return get("SYNCHRONIZE_ACTIVE", get("CLUSTER_SYNCHRONIZE", "FALSE"));
	}

	public boolean isAS2ServerLocal() {
		String as2Server = get("AS2_SERVER", "");
		if (as2Server.isEmpty() || "localhost".equalsIgnoreCase(as2Server) || "127.0.0.1".equals(as2Server)) {
			return true;
		}
		try {
			InetAddress a = InetAddress.getByName(as2Server);
			return a.isLoopbackAddress() || a.equals(InetAddress.getLocalHost());
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String getOperatingSystemInfo() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
	}

	public static String getClusterBindErrorWarning() {
		return clusterBindErrorWarning;
	}

	public static void setClusterBindErrorWarning(String warning) {
		clusterBindErrorWarning = warning == null ? "" : warning;
	}

	public static String getLatestServicePackLocation() {
		return latestServicePackLocation;
	}

	public static void setLatestServicePackLocation(String location) {
		latestServicePackLocation = location == null ? "" : location;
	}

	/**
	 * The licence limits on templates and workflows: present when the licence in force limits
	 * either count.
	 */
	public static boolean hasTemplateWorkflowLimites() {
		return com.norsalor.bridgegate.security.Ldtr.getCurrentLicenseNumTemplates() > 0
				|| com.norsalor.bridgegate.security.Ldtr.getCurrentLicenseNumWorkflows() > 0
				|| com.norsalor.bridgegate.security.Ldtr.getCurrentLicenseNumTemplatesAndWorkflows() > 0;
	}

	/** The message when the templates or workflows on this server exceed the licence, else "". */
	public static String getLicenseViolationMessage() {
		int maxTemplates = com.norsalor.bridgegate.security.Ldtr.getCurrentLicenseNumTemplates();
		int maxWorkflows = com.norsalor.bridgegate.security.Ldtr.getCurrentLicenseNumWorkflows();
		int maxBoth = com.norsalor.bridgegate.security.Ldtr.getCurrentLicenseNumTemplatesAndWorkflows();
		int templates = getTemplatewCount();
		int workflows = getWorkflowCount();
		StringBuilder sb = new StringBuilder();
		if (maxTemplates > 0 && templates > maxTemplates) {
			sb.append("The number of templates (").append(templates).append(") exceeds the licensed ").append(maxTemplates).append(". ");
		}
		if (maxWorkflows > 0 && workflows > maxWorkflows) {
			sb.append("The number of workflows (").append(workflows).append(") exceeds the licensed ").append(maxWorkflows).append(". ");
		}
		if (maxBoth > 0 && templates + workflows > maxBoth) {
			sb.append("The number of templates and workflows (").append(templates + workflows).append(") exceeds the licensed ").append(maxBoth).append(". ");
		}
		return sb.toString().trim();
	}

	/** Counts the template files (*.xml, *.json of inbound/outbound templates) under the account root. */
	public static int getTemplatewCount() {
		return countFiles(new File(getInstance().getAccountRootDir()), "templates");
	}

	/** Counts the workflows of the loaded workflow groups. */
	public static int getWorkflowCount() {
		int n = 0;
		for (WorkflowGroup g : getInstance().getWfGroups()) {
			n += g.getWorkFlowMap().size();
		}
		return n;
	}

	private static int countFiles(File dir, String folderName) {
		int n = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (f.getName().toLowerCase().endsWith(folderName)) {
					File[] items = f.listFiles();
					if (items != null) {
						for (File i : items) {
							if (i.isFile()) {
								n++;
							}
						}
					}
				} else {
					n += countFiles(f, folderName);
				}
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- folders

	public static String getRootDir() {
		if (rootDir == null) {
			getInstance();
		}
		return rootDir;
	}

	public String getBridgeGateRootDir() {
		return bridgeGateRootDir;
	}

	public void setBridgeGateRootDir(String dir) {
		bridgeGateRootDir = dir;
	}

	/** The folder the web application is served from. */
	public String getBridgeGateWebRootLocation() {
		if (webRoot != null) {
			return webRoot;
		}
		return get("WEB_ROOT", rootDir + File.separator + "src" + File.separator + "main" + File.separator + "webapp");
	}

	public void setBridgeGateWebRoot(String dir) {
		webRoot = dir;
	}

	/** The folder of the servlet container the server runs in (its webapps hold the client updates). */
	public String getServerRootDir() {
		String base = System.getProperty("catalina.base", System.getProperty("jetty.base"));
		return get("SERVER_ROOT", base != null ? base : rootDir);
	}

	public String getVersionBuild() {
		return Version.getVersionBuild();
	}

	public String getAccountRootDir() {
		return accountRootDir;
	}

	public void setAccountRootDir(String dir) {
		accountRootDir = dir;
	}

	public String getDataArchiveRootDir() {
		return dataArchiveRootDir;
	}

	public void setDataArchiveRootDir(String dir) {
		dataArchiveRootDir = dir;
	}

	public String getDataTempRootDir() {
		return dataTempRootDir;
	}

	public void setDataTempRootDir(String dir) {
		dataTempRootDir = dir;
	}

	public String getDataHistoryRootDir() {
		return dataHistoryRootDir;
	}

	public String getDataHistoryZipPwd() {
		return get("DATA_HISTORY_ZIP_PASSWORD", "");
	}

	public int getDataRetentionPeriod() {
		return (int) number("DATA_RETENTION_PERIOD", 30);
	}

	/** Days the data history files are kept (DB_HISTORY_PERIOD), as the purge reads it. */
	public String getDBHistoryPeriod() {
		return String.valueOf(number("DB_HISTORY_PERIOD", 30));
	}

	public void setDBHistoryPeriod(String days) {
		settings.setProperty("DB_HISTORY_PERIOD", days);
	}

	// ---------------------------------------------------------------- transaction table backups

	/** Folder of the backups of the active transaction tables, by year (DB_BACKUP_ACTIVE_TRANS_LOCATION). */
	public String getDbBackUpActiveTransLoc() {
		return path("DB_BACKUP_ACTIVE_TRANS_LOCATION", "backup" + File.separator + "transactions" + File.separator + "active");
	}

	/** Folder the backups older than the active retention period are moved to (DB_BACKUP_HISTORY_TRANS_LOCATION). */
	public String getDbBackUpHistoryTransLoc() {
		return path("DB_BACKUP_HISTORY_TRANS_LOCATION", "backup" + File.separator + "transactions" + File.separator + "history");
	}

	/** Days the transactions stay in the active tables (DB_ACTIVE_RETENTION_PERIOD). */
	public String getDbActiveRetentionPeriod() {
		return String.valueOf(number("DB_ACTIVE_RETENTION_PERIOD", 30));
	}

	public void setDbActiveRetentionPeriod(String days) {
		settings.setProperty("DB_ACTIVE_RETENTION_PERIOD", days);
	}

	/** Days the backups are kept in the history folder (DB_HISTORICAL_RETENTION_PERIOD). */
	public void setDbHistoricallRetentionPeriod(String days) {
		settings.setProperty("DB_HISTORICAL_RETENTION_PERIOD", days);
	}

	public String getRootDrive() {
		return rootDrive;
	}

	public void setRootDrive(String drive) {
		rootDrive = drive;
	}

	/** The workspace of a Workbench user: users_space/NAME under the root folder. */
	public static String getUserRootDir(String userName) {
		return getRootDir() + File.separator + "users_space" + File.separator + userName;
	}

	/** The temporary folder of a Workbench user. */
	public static String getUserTempDir(String userName) {
		return getUserRootDir(userName) + File.separator + "temp";
	}

	public static String getKerberosConfFile() {
		return getInstance().get("KERBEROS_CONF_FILE", "conf" + File.separator + "krb5.conf");
	}

	public static String getKerberosLoginFile() {
		return getInstance().get("KERBEROS_LOGIN_FILE", "conf" + File.separator + "login.conf");
	}

	// ---------------------------------------------------------------- engine settings

	public String getAliasName() {
		String alias = get("ALIAS_NAME", "");
		if (alias.isEmpty()) {
			try {
				alias = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				alias = "localhost";
			}
		}
		return alias;
	}

	public String getCommonName() {
		return get("COMMON_NAME", "");
	}

	public String getIpAddress() {
		String ip = get("IP_ADDRESS", "");
		if (ip.isEmpty()) {
			try {
				ip = InetAddress.getLocalHost().getHostAddress();
			} catch (IOException e) {
				ip = "127.0.0.1";
			}
		}
		return ip;
	}

	/** The configured version, else this software's (a server's "_BG_REMOTE_VER" answer). */
	public String getVersion() {
		return get("VERSION", Version.getVersion());
	}

	public String getBuild() {
		return get("BUILD", "");
	}

	public static String getDefaultEncoding() {
		return getInstance().get("DEFAULT_ENCODING", "UTF-8");
	}

	/** The given encoding when the JVM knows it, else the default encoding. */
	public static String getDefaultEncoding(String encoding) {
		if (encoding != null && !encoding.trim().isEmpty()) {
			// the workflow loader names windows-31j and Shift_JIS OI-Shift_JIS; the JVM knows it as Shift_JIS
			if (encoding.trim().startsWith("OI-")) encoding = encoding.trim().substring(3);
			try {
				if (Charset.isSupported(encoding.trim())) {
					return encoding.trim();
				}
			} catch (IllegalArgumentException e) {
				Log.debug(BridgeGateController.class, "Unknown encoding " + encoding);
			}
		}
		return getDefaultEncoding();
	}

	public static String getEncryptionAlgorithm() {
		return getInstance().get("ENCRYPTION_ALGORITHM", "AES");
	}

	public static int getHttpTimeout() {
		return (int) getInstance().number("HTTP_TIMEOUT", 60);
	}

	public static String getMailSmtpTimeout() {
		return getInstance().get("MAIL_SMTP_TIMEOUT", "60000");
	}

	public long getInMemMaxSize() {
		return number("IN_MEM_MAX_SIZE", 10L * 1024L * 1024L);
	}

	/** The memory the server may use, in bytes: MAX_MEMORY_USE_ALLOWED, else the MB the Installer writes as SERVER_CONFIG's MAX_MEMORY, else the JVM's. */
	public long getMaxMemoryUseAllowed() {
		long installedMB = number("SERVER_CONFIG.MAX_MEMORY", 0);
		return number("MAX_MEMORY_USE_ALLOWED", installedMB > 0 ? installedMB * 1024L * 1024L : Runtime.getRuntime().maxMemory());
	}

	public int getMaxPostSize() {
		return (int) number("MAX_POST_SIZE", 100L * 1024L * 1024L);
	}

	public int getTrkRptRetryAttempt() {
		return (int) number("TRACKING_REPORT_RETRY_ATTEMPT", 3);
	}

	public long getTrkRptRetryDelay() {
		return number("TRACKING_REPORT_RETRY_DELAY", 1000);
	}

	public static int getLoadBalancerRefreshJMSIncrement() {
		return (int) getInstance().number("LOAD_BALANCER_REFRESH_JMS_INCREMENT", 5);
	}

	public static int getServerStatusRecordInterval() {
		return (int) getInstance().number("SERVER_STATUS_RECORD_INTERVAL", 10);
	}

	public static String getDbConnectTableName() {
		return getInstance().get("DB_CONNECT_TABLE_NAME", "bg_connect_site_tracking");
	}

	public static String getDefaultAuthService() {
		return getInstance().get("DEFAULT_AUTH_SERVICE", "BRIDGEGATE");
	}

	public String getPasswordAssistLinkURL() {
		return get("PASSWORD_ASSIST_LINK_URL", serverUrl);
	}

	public String getAcceleratorsControlURL() {
		return get("ACCELERATORS_CONTROL_URL", serverUrl);
	}

	public String[] getTlsProtocols() {
		String p = get("TLS_PROTOCOLS", "TLSv1.2,TLSv1.3");
		return p.split("\\s*,\\s*");
	}

	public String getSMTPServer() {
		return get("SYSADMIN_SMTP_SERVER", "");
	}

	public String getSysAdminEmail() {
		return get("SYSADMIN_EMAIL", "");
	}

	/** A mail from the system administrator's address through the administrator's SMTP server (subject, body and recipient still to set). */
	public static com.norsalor.email.Email getBridgeGateSupportEmail() {
		BridgeGateController bc = getInstance();
		com.norsalor.email.Email email = new com.norsalor.email.Email();
		String[] hostPort = bc.getSMTPServer().split(":");
		// EmailWriter reads the port from the server's "host:port"
		email.setMailServer(bc.getSMTPServer());
		if (hostPort.length > 1) {
			email.setMailServerPort(hostPort[1]);
		}
		email.setMailFrom(bc.getSysAdminEmail());
		email.setCharsetName(getDefaultEncoding());
		return email;
	}

	public static String getBridgeGateSupportEmailAddress() {
		return getInstance().get("SUPPORT_EMAIL", "");
	}

	/** The attributes of the server's database pool: DRIVER, JDBCURL, USERNAME, PASSWORD and the pool sizes. */
	public HashMap<String, String> getDBPoolAttributes() {
		HashMap<String, String> m = new HashMap<String, String>(section("DB"));
		if (!m.containsKey("DRIVER")) {
			m.put("DRIVER", "org.mariadb.jdbc.Driver");
		}
		if (!m.containsKey("USERNAME")) {
			m.put("USERNAME", "root");
		}
		if (!m.containsKey("PASSWORD")) {
			m.put("PASSWORD", "");
		}
		return m;
	}

	/** The database types the workbench offers: type to (DRIVER, URL, ...). */
	public HashMap getDatabaseDrivers() {
		HashMap<String, Map<String, String>> m = nestedSection("DATABASE");
		if (m.isEmpty()) {
			Map<String, String> mysql = new HashMap<String, String>();
			mysql.put("DRIVER", "org.mariadb.jdbc.Driver");
			mysql.put("URL", "jdbc:mariadb://127.0.0.1:3306/");
			m.put("MYSQL", mysql);
		}
		return m;
	}

	public Map<String, Map<String, String>> getCompressionMap() {
		return nestedSection("COMPRESSION");
	}

	public Map<String, Map<String, String>> getEncryptionMap() {
		return nestedSection("ENCRYPTION");
	}

	/** The adapter types offered: the settings ADAPTER.TYPE=CLASS, else every type AdapterFactory makes. */
	private java.util.Collection<String> adapterTypes() {
		Map<String, String> classes = section("ADAPTER");
		return classes.isEmpty() ? java.util.Arrays.asList(com.norsalor.bridgegate.adapter.AdapterFactory.getLocalizedDataTypes()) : classes.keySet();
	}

	/**
	 * The adapters offered: adapter type to an adapter of that type (of its class in the settings),
	 * made when first asked for (loading a workflow group asks before it reads the templates).
	 */
	public synchronized HashMap getAdapterMap() {
		if (adapterMap == null) {
			adapterMap = new HashMap<String, Object>();
			for (String type : adapterTypes()) {
				String className = settings.getProperty("ADAPTER." + type);
				try {
					Object a = className == null ? com.norsalor.bridgegate.adapter.AdapterFactory.getAdapter(type)
							: Class.forName(className.trim()).getDeclaredConstructor().newInstance();
					if (a != null) {
						adapterMap.put(type, a);
					}
				} catch (Exception e) {
					Log.warn(getClass(), "Adapter " + type + " is not offered: " + e);
				}
			}
		}
		return adapterMap;
	}

	/** The adapters offered: adapter type to its display name. */
	public Map<String, String> getAdapterNameMap() {
		Map<String, String> m = new TreeMap<String, String>();
		for (String type : adapterTypes()) {
			m.put(type, get("ADAPTER_NAME." + type, type));
		}
		return m;
	}

	public HashMap<String, String> getPluginMap() {
		return pluginMap;
	}

	public void setPluginMap(HashMap<String, String> map) {
		pluginMap = map == null ? new HashMap<String, String>() : map;
	}

	/** The AS2 sender ids the given account may use (setting AS2_SENDER_IDS.ACCOUNT, comma separated). */
	public List<String> getAS2SenderIds(String account) {
		String ids = get("AS2_SENDER_IDS." + account, "");
		List<String> list = new ArrayList<String>();
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				list.add(id.trim());
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- workflow groups

	/** The workflow groups of all accounts by "account/group" (lower case); loaded on first use. */
	private volatile Map<String, WorkflowGroup> wfGroupMap;
	static final String WORKFLOW_MAINTENANCE = "com.norsalor.bridgegate.WorkFlowTemplateMaintenance";

	private static String wfKey(String account, String group) {
		return (account == null ? "" : account.toLowerCase()) + "/" + (group == null ? "" : group.toLowerCase());
	}

	/**
	 * Reads a workflow group (its *.json workflows, and its schedules by lower-case name) from
	 * account/group under the account root, or null.
	 */
	private WorkflowGroup readWfGroup(String account, String group) {
		try {
			Object wftm = Class.forName(WORKFLOW_MAINTENANCE).getDeclaredConstructor().newInstance();
			WorkflowGroup g = (WorkflowGroup) wftm.getClass().getMethod("loadWf", String.class, String.class).invoke(wftm, account, group);
			if (g != null) {
				g.setRoot(accountRootDir + File.separator + account + File.separator + group);
				File[] schedules = new File(g.getRoot(), com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance.SCHEDULES_FOLDER)
						.listFiles((d, n) -> n.endsWith(".json") && !n.endsWith("DIFF.json"));
				for (File f : schedules != null ? schedules : new File[0]) {
					try {
						com.norsalor.bridgegate.scheduler.Schedule s = com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance.readTemplate(g, f.getAbsolutePath());
						g.getScheduleMap().put(s.getName().toLowerCase(), s);
					} catch (Exception e) {
						Log.warn(getClass(), "Unable to read the schedule " + f + ": " + e.getMessage());
					}
				}
			}
			return g;
		} catch (ClassNotFoundException e) {
			Log.warn(getClass(), "The workflow reader is not in this build; workflow group " + account + "/" + group + " not loaded");
			return null;
		} catch (Exception e) {
			Log.error(getClass(), "Unable to load workflow group " + account + "/" + group, e);
			return null;
		}
	}

	/** Loads the workflow groups of every account (every folder account/group under the account root but the scheduler's calendars). */
	public synchronized Map<String, WorkflowGroup> loadWfGroupMap() {
		Map<String, WorkflowGroup> m = new ConcurrentHashMap<String, WorkflowGroup>();
		File[] accounts = new File(accountRootDir).listFiles();
		if (accounts != null) {
			for (File account : accounts) {
				File[] groups = account.isDirectory() ? account.listFiles() : null;
				if (groups == null) {
					continue;
				}
				for (File group : groups) {
					if (group.isDirectory() && !com.norsalor.bridgegate.scheduler.Scheduler.CALENDARS_FOLDER.equals(group.getName())) {
						WorkflowGroup g = readWfGroup(account.getName(), group.getName());
						if (g != null) {
							m.put(wfKey(account.getName(), group.getName()), g);
						}
					}
				}
			}
		}
		wfGroupMap = m;
		return m;
	}

	/** Loads the workflow groups of one account (all when account is null), or one group of it. */
	public synchronized Map<String, WorkflowGroup> loadWfGroupMap(String account, String group, String workflow) {
		if (account == null) {
			return loadWfGroupMap();
		}
		Map<String, WorkflowGroup> m = getWfGroupMap();
		File[] groups = new File(accountRootDir, account).listFiles();
		if (groups != null) {
			for (File g : groups) {
				if (g.isDirectory() && !com.norsalor.bridgegate.scheduler.Scheduler.CALENDARS_FOLDER.equals(g.getName()) && (group == null || g.getName().equalsIgnoreCase(group))) {
					WorkflowGroup wg = readWfGroup(account, g.getName());
					if (wg != null) {
						m.put(wfKey(account, g.getName()), wg);
					}
				}
			}
		}
		return m;
	}

	public Map<String, WorkflowGroup> getWfGroupMap() {
		Map<String, WorkflowGroup> m = wfGroupMap;
		return m != null ? m : loadWfGroupMap();
	}

	/** Replaces the workflow groups (null: they are read again on next use). */
	public void setWfGroupMap(Map<String, WorkflowGroup> map) {
		wfGroupMap = map == null ? null : new ConcurrentHashMap<String, WorkflowGroup>(map);
	}

	public Map<String, WorkflowGroup> refreshWfGroupMap() {
		return loadWfGroupMap();
	}

	public void refreshWorkflows() {
		loadWfGroupMap();
	}

	/**
	 * The database id of an account's workflow group (the one its transactions are saved under),
	 * 0 when none has run yet. Without a connection one of the pool is used.
	 */
	public static int getWFGroupIdByName(String accountName, String wfGroup, java.sql.Connection conn) {
		return com.norsalor.bridgegate.db.WorkFlowPersister.getWFGroupIdByName(accountName, wfGroup, conn);
	}

	/** Reads a changed workflow group again from the files (keeps the given one when it cannot be read). */
	public void reloadWfGroupMap(WorkflowGroup group) {
		if (group != null) {
			WorkflowGroup g = readWfGroup(group.getAccountName(), group.getRoot() != null ? new File(group.getRoot()).getName() : group.getName()); // the folder as loaded (the name is lower case)
			getWfGroupMap().put(wfKey(group.getAccountName(), group.getName()), g != null ? g : group);
			if (g != null) {
				SystemManager.getSystem().checkDisabledSchedules(); // its schedules as saved reach the running scheduler
			}
		}
	}

	/** Reads the workflow group of a changed workflow or schedule file again. */
	public void reloadWfGroupMapByFile(String account, String group, String fileName, boolean isSchedule) {
		WorkflowGroup g = readWfGroup(account, group);
		if (g != null) {
			getWfGroupMap().put(wfKey(account, group), g);
		} else {
			getWfGroupMap().remove(wfKey(account, group));
		}
		Log.debug(getClass(), "Reloaded " + account + "/" + group + " for the changed " + (isSchedule ? "schedule " : "workflow ") + fileName);
	}

	public ArrayList<WorkflowGroup> getWfGroups() {
		ArrayList<WorkflowGroup> l = new ArrayList<WorkflowGroup>(getWfGroupMap().values());
		l.sort((a, b) -> wfKey(a.getAccountName(), a.getName()).compareTo(wfKey(b.getAccountName(), b.getName())));
		return l;
	}

	public List<WorkflowGroup> getWfGroupsByAccount(String account) {
		List<WorkflowGroup> l = new ArrayList<WorkflowGroup>();
		for (WorkflowGroup g : getWfGroups()) {
			if (g.getAccountName() != null && g.getAccountName().equalsIgnoreCase(account)) {
				l.add(g);
			}
		}
		return l;
	}

	/**
	 * The account's workflow groups, each a copy holding only the workflows whose first get data
	 * uses the adapter type (and that are services, when servicesOnly); groups left empty are
	 * dropped.
	 */
	public List<WorkflowGroup> getWfGroupsByAccAndAdaptTypeOptSvc(String account, String adapterType, boolean servicesOnly) {
		List<WorkflowGroup> l = new ArrayList<WorkflowGroup>();
		for (WorkflowGroup g : getWfGroupsByAccount(account)) {
			HashMap<String, Workflow> wfs = new HashMap<String, Workflow>();
			for (Map.Entry<String, Workflow> e : g.getWorkFlowMap().entrySet()) {
				Workflow wf = e.getValue();
				if (wf != null && adapterType != null && adapterType.equalsIgnoreCase(wf.getFirstAdapterType()) && (!servicesOnly || wf.isService())) {
					wfs.put(e.getKey(), wf);
				}
			}
			if (!wfs.isEmpty()) {
				WorkflowGroup copy = (WorkflowGroup) g.clone();
				copy.setWorkFlowMap(wfs);
				l.add(copy);
			}
		}
		return l;
	}

	public List<String> getWfGroupNamesForAccountSorted(String account) {
		List<String> names = new ArrayList<String>();
		for (WorkflowGroup g : getWfGroupsByAccount(account)) {
			names.add(g.getName());
		}
		Collections.sort(names);
		return names;
	}

	public WorkflowGroup getWfGroupByName(String account, String group) {
		return getWfGroupMap().get(wfKey(account, group));
	}

	public Workflow getWorkflowByName(String account, String group, String workflow) {
		return getWorkflowByName(account, group, workflow, false);
	}

	/** The workflow; when reload is true its group is read from the files first. */
	public Workflow getWorkflowByName(String account, String group, String workflow, boolean reload) {
		if (reload) {
			reloadWfGroupMapByFile(account, group, workflow, false);
		}
		WorkflowGroup g = getWfGroupByName(account, group);
		return g == null || workflow == null ? null : g.getWorkflowByName(workflow.toLowerCase());
	}

	/**
	 * The workflow as the user has it in the workspace (users/USER/accounts/ACCOUNT/GROUP), for a
	 * test run; the server's workflow when the user has no copy.
	 */
	public Workflow getWorkflowForDebug(String user, String account, String group, String workflow) {
		File file = new File(getUserRootDir(user) + File.separator + "accounts" + File.separator + account + File.separator + group, workflow + ".json");
		if (file.isFile()) {
			try {
				WorkflowGroup g = new WorkflowGroup(account, group.toLowerCase());
				g.setRoot(file.getParent());
				Object wftm = Class.forName(WORKFLOW_MAINTENANCE).getDeclaredConstructor().newInstance();
				wftm.getClass().getMethod("setWorkflowGroup", WorkflowGroup.class).invoke(wftm, g);
				Workflow wf = (Workflow) wftm.getClass().getMethod("readTemplate", WorkflowGroup.class, String.class).invoke(wftm, g, file.getAbsolutePath());
				if (wf != null) {
					g.addWorkflow(wf);
					return wf;
				}
			} catch (Exception e) {
				Log.warn(getClass(), "Unable to read the workspace workflow " + file + ": " + e.getMessage());
			}
		}
		return getWorkflowByName(account, group, workflow);
	}

	/**
	 * The loaded workflows having an item of the action (GET_DATA or SEND_DATA) whose adapter is of
	 * the type and whose adapter attributes have the given values: all of them when matchAll is
	 * true, else at least one. The workflow of the path /account/group/workflow.xml is left out.
	 */
	public List<Workflow> getWorkFlowsByAdaptrAndParams(String action, String adapterType, Map<String, String> params, boolean matchAll, String excludeXmlPath) {
		List<Workflow> found = new ArrayList<Workflow>();
		for (WorkflowGroup g : getWfGroups()) {
			for (Workflow wf : g.getWorkFlowMap().values()) {
				String path = File.separator + g.getAccountName() + File.separator + g.getName() + File.separator + wf.getName() + ".xml";
				if (excludeXmlPath != null && com.norsalor.util.FileUtil.makePathConsistant(path).equalsIgnoreCase(excludeXmlPath)) {
					continue;
				}
				ArrayList items = new ArrayList();
				Workflow.flatten(wf.getItemList(), items);
				for (Object o : items) {
					Map attribs;
					if (o instanceof com.norsalor.bridgegate.workflow.GetData) {
						attribs = ((com.norsalor.bridgegate.workflow.GetData) o).getAdapterAttribMap();
					} else if (o instanceof com.norsalor.bridgegate.workflow.SendData) {
						attribs = ((com.norsalor.bridgegate.workflow.SendData) o).getAdapterAttribMap();
					} else {
						continue;
					}
					Object type = attribs == null ? null : attribs.get("ADAPTER_TYPE");
					if (!action.equals(((com.norsalor.bridgegate.workflow.IWorkflowItem) o).getAction()) || type == null || !adapterType.equalsIgnoreCase(String.valueOf(type))) {
						continue;
					}
					int matches = 0;
					for (Map.Entry<String, String> e : params.entrySet()) {
						Object v = attribs.get(e.getKey());
						if (v != null && String.valueOf(v).equals(e.getValue())) {
							matches++;
						}
					}
					if (matchAll ? matches == params.size() : matches > 0) {
						found.add(wf);
						break;
					}
				}
			}
		}
		return found;
	}

	/** The workflow groups of the account with their workflows (a JSON array) as the Workbench API's answer. */
	public com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse getWorkflowListJSON(String account, String user) {
		StringBuilder sb = new StringBuilder("[");
		for (WorkflowGroup g : getWfGroupsByAccount(account)) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(g.toJSON());
		}
		sb.append("]");
		try {
			return new com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse(com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("SUCCESS"),
					new org.json.simple.parser.JSONParser().parse(sb.toString()), com.norsalor.bridgegate.enums.ResponseStatus.SUCCESS);
		} catch (org.json.simple.parser.ParseException e) {
			Log.error(getClass(), "Unable to list the workflows of account " + account, e);
			return new com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse(com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("FAILED_MSGS"),
					null, com.norsalor.bridgegate.enums.ResponseStatus.FAILED);
		}
	}

	/** The schedules of the workflow group whose workflows (their getWorkflows() keys) include the workflow. */
	public List getSchedulesForWorkflow(String account, String group, String workflow) {
		List list = new ArrayList();
		WorkflowGroup g = getWfGroupByName(account, group);
		if (g == null || workflow == null) {
			return list;
		}
		com.norsalor.bridgegate.workflow.WorkflowKey key = new com.norsalor.bridgegate.workflow.WorkflowKey(account, group, workflow);
		for (Object schedule : g.getScheduleMap().values()) {
			try {
				Object keys = schedule.getClass().getMethod("getWorkflows").invoke(schedule);
				if (keys instanceof java.util.Collection && ((java.util.Collection) keys).contains(key)) {
					list.add(schedule);
				}
			} catch (Exception e) {
				Log.debug(getClass(), "Schedule without workflows: " + schedule);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- this server in the cluster

	private ServerLoadStats localServerLoadStats;

	/** The work threads running on this server. */
	public static com.norsalor.bridgegate.threadqueue.ActiveThreads getActiveThreads() {
		return com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance();
	}

	/**
	 * This server's cluster settings: CLUSTER_NAME, CLUSTER_PASSWORD, CLUSTER_BIND_ADDRESSES (comma
	 * separated, default the loopback address), CLUSTER_FAILOVER, CLUSTER_WEIGHT, CLUSTER_PING_RATE
	 * (ms), CLUSTER_SYNCHRONIZE, CLUSTER_MAX_THREADS, CLUSTER_HEARTBEAT_TIMEOUT,
	 * CLUSTER_CONFIG_FILE, CLUSTER_CLIENT_CONFIG_FILE, CLUSTER_MANAGEMENT_CENTER and
	 * CLUSTER_VALIDATION_INTERVAL (ms).
	 */
	public com.norsalor.bridgegate.settings.ClusterSettings getClusterSettings() {
		List<String> bind = new ArrayList<String>();
		for (String a : get("CLUSTER_BIND_ADDRESSES", InetAddress.getLoopbackAddress().getHostAddress()).split("\\s*,\\s*")) {
			if (!a.isEmpty()) {
				bind.add(a);
			}
		}
		return new com.norsalor.bridgegate.settings.ClusterSettings(option("CLUSTER_NAME"), option("CLUSTER_PASSWORD"), bind,
				flag("CLUSTER_FAILOVER", false), Float.parseFloat(get("CLUSTER_WEIGHT", "1.0")), number("CLUSTER_PING_RATE", 30000),
				flag("CLUSTER_SYNCHRONIZE", true), (int) number("CLUSTER_MAX_THREADS", 200), (int) number("CLUSTER_HEARTBEAT_TIMEOUT", 30),
				option("CLUSTER_CONFIG_FILE"), option("CLUSTER_CLIENT_CONFIG_FILE"), option("CLUSTER_MANAGEMENT_CENTER"),
				number("CLUSTER_VALIDATION_INTERVAL", 300000));
	}

	private com.norsalor.bridgegate.data.Option<String> option(String key) {
		String v = get(key, "");
		return com.norsalor.bridgegate.data.Option.of(v.isEmpty() ? null : v);
	}

	/** This server as the cluster sees it: its name, address, ports, weight, role and limits. */
	public synchronized ServerLoadStats getLocalServerLoadStats() {
		if (localServerLoadStats == null) {
			localServerLoadStats = new ServerLoadStats(getAliasName(), getCommonName(), (int) number("HTTP_PORT", 8080),
					(int) number("CLUSTER_PORT", 5701), getIpAddress(), SystemManager.getThreadCount().get(),
					Double.parseDouble(get("CLUSTER_WEIGHT", "1.0")), flag("CLUSTER_FAILOVER", false), isBGProxy,
					flag("CLUSTER_PREFERRED_PRIMARY", false), getMaxMemoryUseAllowed(), number("MAX_CONCURRENT_TRANSACTIONS", 0), isBGPortal);
		}
		return localServerLoadStats;
	}

	/** This server's statistics as the cluster shows them. */
	public ServerLoadStats getServerLoadStats() {
		return getLocalServerLoadStats();
	}

	/** The proxy server in front of this server (PROXY_SERVER_IP / PROXY_SERVER_PORT), else this server. */
	public ServerLoadStats getProxyServerLoadStats() {
		String ip = get("PROXY_SERVER_IP", "");
		if (ip.isEmpty()) {
			return getLocalServerLoadStats();
		}
		return new ServerLoadStats(get("PROXY_SERVER_NAME", ip), null, (int) number("PROXY_SERVER_PORT", 8080), 0, ip, 0L, 1.0, false, true, false,
				0L, 0L, false);
	}

	private com.norsalor.bridgegate.firewall.FirewallController firewallController;

	/** The firewall of the server's listeners (its rules read on first use). */
	public synchronized com.norsalor.bridgegate.firewall.FirewallController getFirewallController() {
		if (firewallController == null) {
			firewallController = new com.norsalor.bridgegate.firewall.FirewallController(get("FIREWALL_LOG_LEVEL", "REJECTED"));
		}
		return firewallController;
	}

	// ---------------------------------------------------------------- keystore

	public File getKeystore() {
		return new File(path("KEYSTORE", "conf" + File.separator + "bridgegate.keystore"));
	}

	public String getKeystorePassword() {
		return get("KEYSTORE_PASSWORD", "");
	}

	public String getKeystoreType() {
		return get("KEYSTORE_TYPE", KeyStore.getDefaultType());
	}

	/** Days before a certificate's end from which CertMgrUtil warns (setting CERT_EXPIRY_WARN_DAYS). */
	public int getCertExpiryWarnDays() {
		return (int) number("CERT_EXPIRY_WARN_DAYS", 30);
	}

	/** Shared secret of HMAC-signed JWTs that JwtUtil accepts (setting JWT_SECRET_PWD); "" = none accepted. */
	public String getJwtSecret() {
		return get("JWT_SECRET_PWD", "");
	}

	/** True when the server keystore has a private key under the alias. */
	public boolean hasKeyAlias(String alias) {
		return hasKeyAlias(alias, getKeystore().getPath(), getKeystoreType(), getKeystorePassword());
	}

	public boolean hasKeyAlias(String alias, String keyStore, String keyStoreType, String keyStorePassword) {
		KeyStore ks = loadKeyStore(keyStore, keyStoreType, keyStorePassword);
		try {
			return ks != null && ks.isKeyEntry(alias);
		} catch (Exception e) {
			return false;
		}
	}

	/** True when the server keystore has an entry (key or certificate) under the alias. */
	public boolean hasKeystoreAlias(String alias) {
		return hasKeystoreAlias(alias, getKeystore().getPath(), getKeystoreType(), getKeystorePassword());
	}

	public boolean hasKeystoreAlias(String alias, String keyStore, String keyStoreType, String keyStorePassword) {
		KeyStore ks = loadKeyStore(keyStore, keyStoreType, keyStorePassword);
		try {
			return ks != null && ks.containsAlias(alias);
		} catch (Exception e) {
			return false;
		}
	}

	private KeyStore loadKeyStore(String keyStore, String keyStoreType, String keyStorePassword) {
		if (keyStore == null || !new File(keyStore).isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(keyStore)) {
			KeyStore ks = KeyStore.getInstance(keyStoreType == null || keyStoreType.isEmpty() ? KeyStore.getDefaultType() : keyStoreType);
			ks.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			return ks;
		} catch (Exception e) {
			Log.debug(getClass(), "Unable to open keystore " + keyStore, e);
			return null;
		}
	}

	// ---------------------------------------------------------------- login failures

	/**
	 * Counts a failed login of the user. After MAX_LOGIN_FAILURES failures within the lockout time
	 * the user is locked out until the time has passed.
	 *
	 * @return "USR_EXCEEDED_LOGIN_ATTEMPTS_UNDER_ACC" when the user has now failed too often, else null
	 */
	public String incrementLoginFailures(String userName, String accountName, HttpServletRequest request) {
		if (userName == null) {
			return null;
		}
		String key = userName.toLowerCase();
		LoginFailures f = loginFailures.get(key);
		long now = System.currentTimeMillis();
		if (f == null || now - f.first > getLoginLockoutMillis()) {
			f = new LoginFailures(now);
			loginFailures.put(key, f);
		}
		f.count++;
		String from = request != null ? " from " + request.getRemoteAddr() : "";
		Log.warn(getClass(), "Login failure " + f.count + " for user " + userName
				+ (accountName != null ? " (account " + accountName + ")" : "") + from);
		return isLoginLocked(userName) ? "USR_EXCEEDED_LOGIN_ATTEMPTS_UNDER_ACC" : null;
	}

	public void clearLoginFailure(User user) {
		if (user != null && user.getUserName() != null) {
			loginFailures.remove(user.getUserName().toLowerCase());
		}
	}

	/** True when the user has failed to log in too often within the lockout time. */
	public boolean isLoginLocked(String userName) {
		if (userName == null) {
			return false;
		}
		LoginFailures f = loginFailures.get(userName.toLowerCase());
		return f != null && f.count >= number("MAX_LOGIN_FAILURES", 5)
				&& System.currentTimeMillis() - f.first <= getLoginLockoutMillis();
	}

	private long getLoginLockoutMillis() {
		return number("LOGIN_LOCKOUT_MINUTES", 15) * 60000L;
	}

	private static final class LoginFailures {
		final long first;
		int count;

		LoginFailures(long first) {
			this.first = first;
		}
	}

	// ---------------------------------------------------------------- mail

	/** Sends a mail through the system administrator's SMTP server; returns the addresses it failed for. */
	public static List<String> sendEmail(String subject, String body, String to) {
		List<String> failed = new ArrayList<String>();
		BridgeGateController bc = getInstance();
		String smtp = bc.getSMTPServer();
		if (smtp.isEmpty() || to == null || to.trim().isEmpty()) {
			Log.info(BridgeGateController.class, "No mail sent (no SMTP server or recipient set): " + subject);
			if (to != null && !to.trim().isEmpty()) {
				failed.add(to);
			}
			return failed;
		}
		Properties props = new Properties();
		String[] hostPort = smtp.split(":");
		props.put("mail.smtp.host", hostPort[0]);
		if (hostPort.length > 1) {
			props.put("mail.smtp.port", hostPort[1]);
		}
		props.put("mail.smtp.timeout", getMailSmtpTimeout());
		props.put("mail.smtp.connectiontimeout", getMailSmtpTimeout());
		props.put("mail.smtp.auth", String.valueOf(!sysAdminUsername.isEmpty()));
		props.put("mail.smtp.starttls.enable", String.valueOf(sysAdminTLS));
		props.put("mail.smtp.ssl.enable", String.valueOf(sysAdminSSL));
		Session session = Session.getInstance(props);
		for (String addr : to.split("[,;]")) {
			if (addr.trim().isEmpty()) {
				continue;
			}
			try {
				MimeMessage msg = new MimeMessage(session);
				String from = bc.getSysAdminEmail();
				msg.setFrom(new InternetAddress(from.isEmpty() ? addr.trim() : from));
				msg.setRecipient(Message.RecipientType.TO, new InternetAddress(addr.trim()));
				msg.setSubject(subject);
				msg.setText(body);
				msg.setSentDate(new Date());
				if (sysAdminUsername.isEmpty()) {
					Transport.send(msg);
				} else {
					Transport.send(msg, sysAdminUsername, sysAdminPassword);
				}
			} catch (Exception e) {
				Log.warn(BridgeGateController.class, "Unable to send mail to " + addr + ": " + e.getMessage());
				failed.add(addr.trim());
			}
		}
		return failed;
	}

	public static void sendSysAdminErrorEmail(String subject, String body) {
		sendEmail(subject, body, getInstance().getSysAdminEmail());
	}

	public static void notifyBridgeGateSupport(String subject, String body) {
		notifyBridgeGateSupport(subject, body, null);
	}

	/** Logs a support notice and mails it to the support address when one is set. */
	public static void notifyBridgeGateSupport(String subject, String body, String stackTrace) {
		String text = body + (stackTrace != null ? "\r\n\r\n" + stackTrace : "");
		Log.error(BridgeGateController.class, "Support notice: " + subject + " - " + text);
		String support = getBridgeGateSupportEmailAddress();
		if (!support.isEmpty()) {
			sendEmail(subject, text, support);
		}
	}

	// ---------------------------------------------------------------- housekeeping

	/** Deletes the files older than the given age in a folder and its sub folders; the folders stay. */
	static int deleteOlderThan(File dir, long maxAgeMillis) {
		int n = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		long limit = System.currentTimeMillis() - maxAgeMillis;
		for (File f : files) {
			if (f.isDirectory()) {
				n += deleteOlderThan(f, maxAgeMillis);
			} else if (f.lastModified() < limit && f.delete()) {
				n++;
			}
		}
		return n;
	}

	private static void cleanFolder(String what, File dir, long maxAgeMillis) {
		if (dir.isDirectory()) {
			int n = deleteOlderThan(dir, maxAgeMillis);
			Log.debug(BridgeGateController.class, "Cleaned " + n + " " + what + " files in " + dir);
		}
	}

	private static long hours(String key, long def) {
		return getInstance().number(key, def) * 3600000L;
	}

	/** Deletes the log files older than LOG_RETENTION_DAYS (at start, also the empty log files). */
	public static void cleanLogDirectories(boolean startup) {
		File logs = new File(getRootDir(), "logs");
		cleanFolder("log", logs, getInstance().number("LOG_RETENTION_DAYS", 30) * 24L * 3600000L);
		if (startup) {
			File[] files = logs.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile() && f.length() == 0) {
						f.delete();
					}
				}
			}
		}
	}

	public static void cleanTomcatTempDirectory() {
		String base = System.getProperty("catalina.base");
		if (base != null) {
			cleanFolder("container temp", new File(base, "temp"), hours("TEMP_FILE_AGE_HOURS", 24));
		}
	}

	public static void cleanTomcatWorkDirectory() {
		String base = System.getProperty("catalina.base");
		if (base != null) {
			cleanFolder("container work", new File(base, "work"), hours("TEMP_FILE_AGE_HOURS", 24));
		}
	}

	public static void cleanDataFormatDirectories() {
		cleanFolder("data format", new File(getInstance().getDataTempRootDir(), "dataformat"), hours("TEMP_FILE_AGE_HOURS", 24));
	}

	public static void cleanTempAdapterDirectories() {
		for (File dir : adapterTempFolders()) {
			cleanFolder("adapter", dir, hours("TEMP_FILE_AGE_HOURS", 24));
		}
	}

	public static void cleanTempAdapterFiles() {
		for (File dir : adapterTempFolders()) {
			cleanFolder("adapter", dir, hours("TEMP_ADAPTER_FILE_AGE_HOURS", 1));
		}
	}

	/** The folders of the data temp root the adapters and services keep their temp files in (BRIDGEGATE_HTTP, ..., as FileUtil.getTempFileName is given them). */
	private static File[] adapterTempFolders() {
		File[] dirs = new File(getInstance().getDataTempRootDir()).listFiles(f -> f.isDirectory() && f.getName().startsWith("BRIDGEGATE_"));
		return dirs == null ? new File[0] : dirs;
	}

	public static void cleanBGProxyDirectory() {
		cleanFolder("proxy", new File(getInstance().getDataTempRootDir(), "bgproxy"), hours("TEMP_ADAPTER_FILE_AGE_HOURS", 1));
	}

	/** Renames the property files of the 4.1 layout (ACCOUNT/*.properties) to *.properties.41. */
	public static void renameOlder41PropertyFiles() {
		File[] accounts = new File(getInstance().getAccountRootDir()).listFiles();
		if (accounts == null) {
			return;
		}
		for (File account : accounts) {
			File[] files = account.isDirectory() ? account.listFiles() : null;
			if (files == null) {
				continue;
			}
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(".properties")) {
					File renamed = new File(f.getPath() + ".41");
					if (f.renameTo(renamed)) {
						Log.info(BridgeGateController.class, "Renamed old property file " + f + " to " + renamed.getName());
					}
				}
			}
		}
	}

	/** Loads the counters saved at the last stop (logs/bridgegate.stats) into the system statistics. */
	public static void loadBridgeGateStats() {
		File stats = new File(getRootDir(), "logs" + File.separator + "bridgegate.stats");
		if (!stats.isFile()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(stats)) {
			p.load(in);
			SystemManager.restoreStats(p);
			Log.info(BridgeGateController.class, "Loaded the statistics of " + stats);
		} catch (Exception e) {
			Log.warn(BridgeGateController.class, "Unable to load the statistics " + stats + ": " + e.getMessage());
		}
	}

	/** Saves the system statistics to logs/bridgegate.stats for the next start. */
	public static void saveBridgeGateStats() {
		File stats = new File(getRootDir(), "logs" + File.separator + "bridgegate.stats");
		stats.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(stats)) {
			SystemManager.saveStats().store(out, "BridgeGate statistics");
		} catch (IOException e) {
			Log.warn(BridgeGateController.class, "Unable to save the statistics " + stats + ": " + e.getMessage());
		}
	}

	/** The template kinds whose XML files are migrated to JSON, in this order. */
	private static final String[] XML_TO_JSON_MIGRATIONS = {
			"com.norsalor.bridgegate.InboundTemplateMaintenance",
			"com.norsalor.bridgegate.OutboundTemplateMaintenance",
			"com.norsalor.bridgegate.WorkFlowTemplateMaintenance",
			"com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance"};

	/**
	 * Migrates the XML templates (inbound, outbound, workflows, schedules) under the account root to
	 * JSON. When wait is true the migration runs in the calling thread, else in a thread of its own.
	 * The migrations are looked up by name, so a server built without one of them still starts.
	 */
	public static void migrationXMLtoJSON(boolean wait) {
		Runnable migration = new Runnable() {
			public void run() {
				for (String className : XML_TO_JSON_MIGRATIONS) {
					try {
						Object maintenance = Class.forName(className).getDeclaredConstructor().newInstance();
						maintenance.getClass().getMethod("migrateXMLtoJSONTemplates").invoke(maintenance);
					} catch (ClassNotFoundException e) {
						Log.warn(BridgeGateController.class, "XML to JSON migration " + className + " is not in this build");
					} catch (Throwable t) {
						Log.error(BridgeGateController.class, "XML to JSON migration " + className + " failed", t);
					}
				}
			}
		};
		if (wait) {
			migration.run();
		} else {
			Thread t = new Thread(migration, "XMLtoJSONMigration");
			t.setDaemon(true);
			t.start();
		}
	}

	public static Map<String, String> getControllerSettings() {
		return Collections.unmodifiableMap(getInstance().getProperties());
	}
}
