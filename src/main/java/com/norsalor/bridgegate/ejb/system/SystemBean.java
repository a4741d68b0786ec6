/*
 * Carries out administration requests on this server: reloading settings, licence, workflows and
 * scheduler, closing database pools, listing properties and files, running operating-system
 * commands, changing log4j levels at runtime and maintaining the server keystore. Most methods
 * call the controller singleton or static managers. Per-server results come back keyed by this
 * server's ServerLoadStats. Every change to the keystore takes one path: serverKeyStore loads the
 * current store (or an empty one), the entry is changed in memory, and saveServerKeyStore copies
 * the old file into the backup folder before overwriting it. The keystore methods that return maps
 * report a failure under "exception" instead of throwing.
 */
package com.norsalor.bridgegate.ejb.system;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The administration of this server.
 */
public class SystemBean implements ISystem {
	/**
	 * One shared, stateless instance used for every request.
	 */
	private static final SystemBean instance = new SystemBean();

	public static SystemBean getInstance() {
		return instance;
	}

	public BridgeGateController getBridgeGateController() {
		return BridgeGateController.getInstance();
	}

	public ServerLoadStats getServerLoadStats() {
		return BridgeGateController.getInstance().getLocalServerLoadStats();
	}

	public void refreshBridgeGateController() {
		// The cluster form and the local form do the same here: both reload this server's
		// settings.
		refreshLocalBridgeGateController();
	}

	/** Reads the settings file again; the server stays as active as it was. */
	public void refreshLocalBridgeGateController() {
		// The active flag is read before createInstance and set back after it, so reading the
		// settings again does not change whether the server counts as active.
		boolean active = BridgeGateController.isServerActive();
		BridgeGateController.createInstance(BridgeGateController.getRootDir());
		BridgeGateController.setServerActive(active);
	}

	public void refreshLicenses() {
		Ldtr.check();
	}

	public void refreshWorkflows() {
		BridgeGateController.getInstance().refreshWorkflows();
	}

	/** The data connections are read from the database each time; nothing is kept. */
	public void clearDataConnectionCache() {
		Log.debug(getClass(), "Data connections are read from the database; no cache to clear");
	}

	public void clearPredefinedPools(String accountName) {
		try {
			// Connections without a JDBCURL property are skipped; for the others the pool keyed by
			// their properties is removed.
			for (DataConnection dc : BridgegatePersister.getInstance().getDataConnectionsByAccount(accountName)) {
				if (dc.getProps().get("JDBCURL") != null) {
					DBPool.removePool(dc.getProps());
				}
			}
		} catch (Exception e) {
			// Any failure, including one while reading the connections, is logged and ends the
			// loop; pools removed before it stay removed.
			Log.warn(getClass(), "Unable to close the pools of account " + accountName + ": " + e.getMessage());
		}
	}

	public void removeDSFromPool(String identityToken) {
		DBPool.removePool(identityToken);
	}

	public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap() {
		Map<ServerLoadStats, List<Properties>> m = new HashMap<ServerLoadStats, List<Properties>>();
		// The map holds a single entry, keyed by this server's stats.
		m.put(getServerLoadStats(), DBPool.getPoolProperties());
		return m;
	}

	public String getServerClusterCurrentTimes() {
		// The result is the alias name, a space, and the local time to the millisecond followed by
		// the UTC offset.
		return BridgeGateController.getInstance().getAliasName() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date());
	}

	/** The user's FTP start folder (relative to the FTP root), made when missing. */
	public Path createFTPDir(User user) {
		String start = user.getFtpStartDirectoryWithGroupSetting();
		// An empty or null start folder falls back to the user name, so user1 with no setting gets
		// <ftp root>/user1.
		File dir = new File(BridgeGateController.getInstance().ftpUserRoot, start == null || start.isEmpty() ? user.getUserName() : start);
		// A failed mkdirs only logs a warning; the path is returned all the same, so callers
		// cannot count on the folder existing.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.warn(getClass(), "Unable to create the FTP folder " + dir);
		}
		return dir.toPath();
	}

	public Map<String, String> getSystemProperties() {
		Map<String, String> m = new TreeMap<String, String>();
		// stringPropertyNames leaves out entries whose key or value is not a String, and the
		// TreeMap returns the keys in sorted order.
		for (String k : System.getProperties().stringPropertyNames()) {
			m.put(k, System.getProperty(k));
		}
		return m;
	}

	public Map<String, String> getSystemEnv() {
		return new TreeMap<String, String>(System.getenv());
	}

	public Map<String, String> getBridgeGateControllerProperties() {
		// The caller receives a read-only view of the controller's map, not a copy, so later
		// changes in the controller show through it.
		return Collections.unmodifiableMap(BridgeGateController.getInstance().getProperties());
	}

	public String getBridgeGatePropertyValue(String name) {
		BridgeGateController bc = BridgeGateController.getInstance();
		// The name is tried as a getter, first "get" + name and then "is" + name, so MaxPostSize
		// looks for getMaxPostSize() and then isMaxPostSize(). Only public methods without
		// parameters match, and a static one is called without an instance.
		for (String prefix : new String[] { "get", "is" }) {
			try {
				java.lang.reflect.Method m = BridgeGateController.class.getMethod(prefix + name);
				Object v = m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : bc);
				return v == null ? "" : String.valueOf(v);
			} catch (NoSuchMethodException e) {
				// try the next form, then the settings
			} catch (Exception e) {
				Log.warn(getClass(), "Unable to read the property " + name + ": " + e.getMessage());
				// Any failure other than a missing method, such as the getter throwing, gives ""
				// without falling back to the settings.
				return "";
			}
		}
		// When neither getter exists, the result is the setting of that name, or "" when it is not
		// set.
		return bc.getSetting(name, "");
	}

	public void checkDisabledServices() {
		com.norsalor.bridgegate.services.RealTimeManager rtm = com.norsalor.bridgegate.services.RealTimeManager.getInstance();
		// The service keys are copied into a list first, so unregisterService is not called while
		// the live key set is being iterated.
		for (com.norsalor.bridgegate.services.Service svc : new java.util.ArrayList<com.norsalor.bridgegate.services.Service>(rtm.getServiceWorkflows().keySet())) {
			if (!svc.isEnabled()) {
				Log.info(getClass(), "Stopping the disabled service " + svc);
				rtm.unregisterService(svc);
			}
		}
		// After the disabled services are unregistered, the socket, UDP, JMS and file-service
		// managers each refresh their listeners.
		com.norsalor.bridgegate.services.socket.ServerSocketManager.getInstance().refresh();
		com.norsalor.bridgegate.services.socket.UDPServerSocketManager.getInstance().refresh();
		com.norsalor.bridgegate.services.jms.JMSManager.getInstance().refreshRealTimeQueues();
		com.norsalor.bridgegate.services.FileServiceManager.getInstance().refresh();
	}

	public void checkDisabledSchedules() {
		// Only a running scheduler is reloaded here, and false is passed where refreshScheduler
		// passes true.
		if (com.norsalor.bridgegate.scheduler.Scheduler.isRunning()) {
			com.norsalor.bridgegate.scheduler.Scheduler.getInstance().refreshFromFileSystem(false);
		}
	}

	public void refreshScheduler() {
		// Force-disabling wins: the scheduler is stopped even when it is running. Otherwise a
		// running scheduler is reloaded and a stopped one is left stopped.
		if (BridgeGateController.isBridgeGateSchedulerForceDisabled()) {
			com.norsalor.bridgegate.scheduler.Scheduler.stopInstance();
		} else if (com.norsalor.bridgegate.scheduler.Scheduler.isRunning()) {
			com.norsalor.bridgegate.scheduler.Scheduler.getInstance().refreshFromFileSystem(true);
		}
	}

	public Map<ServerLoadStats, List<com.norsalor.bridgegate.FileProperties>> getDownloadableFilesMap(String serverIP) {
		List<com.norsalor.bridgegate.FileProperties> files = new java.util.ArrayList<com.norsalor.bridgegate.FileProperties>();
		// The address given is only recorded in each FileProperties; the files listed come from
		// this server's root folder in every case.
		String ip = serverIP == null || serverIP.isEmpty() ? BridgeGateController.getInstance().getIpAddress() : serverIP;
		for (String folder : new String[] { "conf", "logs" }) {
			// A missing conf or logs folder gives null from listFiles and is skipped. Subfolders
			// are left out, and the files are sorted by path within each folder, conf before logs.
			File[] list = new File(BridgeGateController.getRootDir(), folder).listFiles();
			if (list == null) {
				continue;
			}
			java.util.Arrays.sort(list);
			for (File f : list) {
				if (f.isFile()) {
					files.add(new com.norsalor.bridgegate.FileProperties(f, ip));
				}
			}
		}
		Map<ServerLoadStats, List<com.norsalor.bridgegate.FileProperties>> m = new HashMap<ServerLoadStats, List<com.norsalor.bridgegate.FileProperties>>();
		m.put(getServerLoadStats(), files);
		return m;
	}

	public HashMap<String, String> loadRevisionIds() {
		return new HashMap<String, String>(com.norsalor.bridgegate.util.TemplateRevisionUtil.loadRevisionIds());
	}

	public com.norsalor.bridgegate.data.Tuple3<Boolean, String, String> startBGServices(String[] serviceNames) {
		return netCommand("start", serviceNames);
	}

	public com.norsalor.bridgegate.data.Tuple3<Boolean, String, String> stopBGServices(String[] serviceNames) {
		return netCommand("stop", serviceNames);
	}

	/** Runs "net start|stop NAME" for each service in turn and waits for it. */
	private com.norsalor.bridgegate.data.Tuple3<Boolean, String, String> netCommand(String action, String[] serviceNames) {
		boolean ok = true;
		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();
		for (String name : serviceNames) {
			try {
				// Each name runs as its own net process, one after the other; ok stays true only
				// if every exit code is 0.
				Process p = new ProcessBuilder("net", action, name).start();
				// Standard input is closed at once, so the process reads end of input rather than
				// waiting if it asks for any.
				p.getOutputStream().close();
				// Standard error is drained on another thread while standard output is read here;
				// reading them one after the other could stall if the process fills the error pipe
				// while this thread waits on output.
				java.util.concurrent.CompletableFuture<byte[]> errBytes = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
					try {
						return p.getErrorStream().readAllBytes();
					} catch (java.io.IOException e) {
						return new byte[0];
					}
				});
				out.append(new String(p.getInputStream().readAllBytes()));
				// join waits for the whole error text before waitFor, so both streams are fully
				// read before the exit code is taken.
				err.append(new String(errBytes.join()));
				ok &= p.waitFor() == 0;
			} catch (Exception e) {
				// A failure to start or read one service marks the whole result as failed, adds
				// its message to the error output, and moves on to the next name.
				ok = false;
				err.append("net ").append(action).append(" ").append(name).append(": ").append(e.getMessage()).append('\n');
			}
		}
		return new com.norsalor.bridgegate.data.Tuple3<Boolean, String, String>(ok, out.toString(), err.toString());
	}

	// ---------------------------------------------------------------- server management pages (P8)

	public void runLocalSystemCommand(String command) {
		try {
			Log.info(getClass(), "Running the command " + command);
			File logs = new File(BridgeGateController.getRootDir(), "logs");
			// The logs folder has to exist before the output can be appended to command.log inside
			// it.
			logs.mkdirs();
			// The command is split on whitespace with no shell, so quotes and pipes reach the
			// program as literal arguments; "bin/restartBG now" runs bin/restartBG with the one
			// argument now. Output and errors go to the same log, and start() returns without
			// waiting.
			new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logs, "command.log"))).start();
		} catch (Exception e) {
			Log.warn(getClass(), "Unable to run the command " + command + ": " + e.getMessage(), e);
		}
	}

	private static org.apache.logging.log4j.core.LoggerContext loggerContext() {
		// getContext(false) gives the log4j context, and the cast holds when log4j core is the
		// implementation behind the API.
		return (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
	}

	public Map<String, Object> getLocalLog4jProperties(Map<String, String> request) {
		org.apache.logging.log4j.core.LoggerContext ctx = loggerContext();
		org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration();
		String op = request.get("targetOperation");
		// The level is set on the named logger through Configurator; a missing or unknown level
		// text becomes INFO.
		if ("changeLogLevel".equals(op) && request.get("targetLogger") != null) {
			org.apache.logging.log4j.core.config.Configurator.setLevel(request.get("targetLogger"),
					org.apache.logging.log4j.Level.toLevel(request.get("targetLogLevel"), org.apache.logging.log4j.Level.INFO));
			Log.info(getClass(), request.get("USERNAME") + " set the log level of " + request.get("targetLogger") + " to " + request.get("targetLogLevel"));
		} else if ("changeAppenderLevel".equals(op) && request.get("appender") != null) {
			// For an appender, a missing or unknown threshold text becomes ALL.
			org.apache.logging.log4j.Level threshold = org.apache.logging.log4j.Level.toLevel(request.get("newThreshold"), org.apache.logging.log4j.Level.ALL);
			// Each logger config that references the appender gets it re-added with the new
			// threshold, and its AppenderRef list is rewritten to match, since the listing below
			// reads the threshold back from those refs.
			for (org.apache.logging.log4j.core.config.LoggerConfig lc : config.getLoggers().values()) {
				if (lc.getAppenders().containsKey(request.get("appender"))) {
					lc.removeAppender(request.get("appender"));
					lc.addAppender(config.getAppender(request.get("appender")), threshold, null);
					lc.getAppenderRefs().replaceAll(r -> r.getRef().equals(request.get("appender")) ? org.apache.logging.log4j.core.config.AppenderRef.createAppenderRef(r.getRef(), threshold, r.getFilter()) : r);
				}
			}
			// updateLoggers makes the running loggers pick up the changed configs.
			ctx.updateLoggers();
			Log.info(getClass(), request.get("USERNAME") + " set the threshold of the appender " + request.get("appender") + " to " + threshold);
		}
		String parent = request.get("logParentFilter");
		String filter = request.get("logNameFilter");
		String filterType = request.get("logNameFilterType");
		List<Map<String, String>> loggers = new java.util.ArrayList<Map<String, String>>();
		java.util.Set<String> parents = new java.util.TreeSet<String>();
		List<org.apache.logging.log4j.core.Logger> all = new java.util.ArrayList<org.apache.logging.log4j.core.Logger>(ctx.getLoggers());
		all.sort((a, b) -> a.getName().compareTo(b.getName()));
		for (org.apache.logging.log4j.core.Logger l : all) {
			String name = l.getName();
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				// The parents are gathered from every logger before any filter applies, so the
				// parent list does not shrink when a filter is set; a.b.C adds a.b.
				parents.add(name.substring(0, dot));
			}
			// The parent filter is a case-sensitive prefix test, unlike the name filter below.
			if (parent != null && !parent.isEmpty() && !name.startsWith(parent)) {
				continue;
			}
			if (filter != null && !filter.isEmpty() && filterType != null) {
				String n = name.toLowerCase(), f = filter.toLowerCase();
				// Name filters ignore case, so "contains" with Sched matches com.x.scheduler.Foo;
				// an unknown filter type keeps every logger.
				boolean in = "contains".equals(filterType) ? n.contains(f) : "endsWith".equals(filterType) ? n.endsWith(f)
						: "equals".equals(filterType) ? n.equals(f) : "startsWith".equals(filterType) ? n.startsWith(f) : true;
				if (!in) {
					continue;
				}
			}
			Map<String, String> row = new HashMap<String, String>();
			row.put("LoggerName", name);
			org.apache.logging.log4j.core.config.LoggerConfig own = config.getLoggers().get(name);
			// LoggerLevel is filled only when a config of exactly this name has a level; otherwise
			// only the effective level from the logger is shown.
			if (own != null && own.getLevel() != null) {
				row.put("LoggerLevel", own.getLevel().toString());
			}
			row.put("LoggerEffectiveLevel", l.getLevel() == null ? null : l.getLevel().toString());
			loggers.add(row);
		}
		List<Map<String, String>> appenders = new java.util.ArrayList<Map<String, String>>();
		for (String name : new java.util.TreeSet<String>(config.getAppenders().keySet())) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("AppenderSkeletonName", name);
			// An appender starts at ALL and takes the level of the last AppenderRef that names it
			// with a level, in the order the configs are visited.
			String threshold = org.apache.logging.log4j.Level.ALL.toString();
			for (org.apache.logging.log4j.core.config.LoggerConfig lc : config.getLoggers().values()) {
				for (org.apache.logging.log4j.core.config.AppenderRef ref : lc.getAppenderRefs()) {
					if (name.equals(ref.getRef()) && ref.getLevel() != null) {
						threshold = ref.getLevel().toString();
					}
				}
			}
			row.put("AppenderSkeletonThreshold", threshold);
			appenders.add(row);
		}
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("LOG4J_LOGGERS", loggers);
		m.put("LOG4J_APPENDERS", appenders);
		m.put("LOG4J_PARENT_LOGGERS", new java.util.ArrayList<String>(parents));
		return m;
	}

	/** The workflow loggers are those named by a class and a workflow key ("class.account/group/workflow"), as Log names them. */
	public Map<String, Object> getLogWorkflowProperties(Map<String, String> request) {
		org.apache.logging.log4j.core.LoggerContext ctx = loggerContext();
		// the log4j page's logger level links (changeLogLevel) also come to the workflow logging page
		if (("changeWorkflowLoggerLevel".equals(request.get("targetOperation")) || "changeLogLevel".equals(request.get("targetOperation")))
				&& request.get("targetLogger") != null) {
			org.apache.logging.log4j.core.config.Configurator.setLevel(request.get("targetLogger"),
					org.apache.logging.log4j.Level.toLevel(request.get("targetLogLevel"), org.apache.logging.log4j.Level.INFO));
			Log.info(getClass(), request.get("USERNAME") + " set the log level of " + request.get("targetLogger") + " to " + request.get("targetLogLevel"));
		}
		String workflow = request.get("workflow");
		java.util.Map<String, String> levels = new TreeMap<String, String>();
		for (org.apache.logging.log4j.core.Logger l : ctx.getLoggers()) {
			// Workflow loggers are recognised by a '/' in the name. Both live loggers and
			// configured ones are gathered, and a config of the same name overwrites the live
			// logger's level in the TreeMap.
			if (l.getName().contains("/")) {
				levels.put(l.getName(), String.valueOf(l.getLevel()));
			}
		}
		for (org.apache.logging.log4j.core.config.LoggerConfig lc : ctx.getConfiguration().getLoggers().values()) {
			if (lc.getName().contains("/")) {
				// String.valueOf turns a config without its own level into the text "null".
				levels.put(lc.getName(), String.valueOf(lc.getLevel()));
			}
		}
		List<Map<String, String>> rows = new java.util.ArrayList<Map<String, String>>();
		for (Map.Entry<String, String> e : levels.entrySet()) {
			// A workflow value keeps the keys that end with it, so orders/load keeps
			// class.acct/orders/load; null, empty or ALL in any case keeps every key.
			if (workflow == null || workflow.isEmpty() || "ALL".equalsIgnoreCase(workflow) || e.getKey().endsWith(workflow)) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("CustomLoggerKey", e.getKey());
				row.put("CustomLoggerLevel", e.getValue());
				rows.add(row);
			}
		}
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("WORKFLOW_LOGGERS", rows);
		return m;
	}

	// ---------------------------------------------------------------- the server keystore

	private static final String KEYSTORE_BACKUPS = "conf" + File.separator + "keystore_backup";

	/**
	 * With a null password the store is loaded without a password; the stream is closed by
	 * try-with-resources whether or not load succeeds.
	 */
	private java.security.KeyStore loadKeyStore(File file, String type, String password) throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance(type);
		try (java.io.InputStream in = new java.io.FileInputStream(file)) {
			ks.load(in, password == null ? null : password.toCharArray());
		}
		return ks;
	}

	/** The server keystore; a new empty one when the file does not exist yet. */
	private java.security.KeyStore serverKeyStore() throws Exception {
		BridgeGateController bc = BridgeGateController.getInstance();
		// When the keystore file is missing, an empty store of the configured type is returned,
		// and the first change then creates the file through saveServerKeyStore.
		if (!bc.getKeystore().isFile()) {
			java.security.KeyStore ks = java.security.KeyStore.getInstance(bc.getKeystoreType());
			ks.load(null, null);
			return ks;
		}
		return loadKeyStore(bc.getKeystore(), bc.getKeystoreType(), bc.getKeystorePassword());
	}

	/** Copies the server keystore into the backup folder (keystore name + "_yyyyMMddHHmmss"). */
	private void backupKeyStore() throws java.io.IOException {
		File ks = BridgeGateController.getInstance().getKeystore();
		if (ks.isFile()) {
			File dir = new File(BridgeGateController.getRootDir(), KEYSTORE_BACKUPS);
			dir.mkdirs();
			// The copy's name carries the time to the second, so two backups within the same
			// second replace one another through REPLACE_EXISTING.
			java.nio.file.Files.copy(ks.toPath(), new File(dir, ks.getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Backs the server keystore up, then writes the changed one. */
	private void saveServerKeyStore(java.security.KeyStore ks) throws Exception {
		BridgeGateController bc = BridgeGateController.getInstance();
		// The backup is taken before FileOutputStream truncates the keystore file, so the old
		// content stays in the backup folder even if store then fails.
		backupKeyStore();
		// The parent folders are created for a keystore that is being written for the first time.
		bc.getKeystore().getAbsoluteFile().getParentFile().mkdirs();
		try (java.io.OutputStream out = new java.io.FileOutputStream(bc.getKeystore())) {
			ks.store(out, bc.getKeystorePassword().toCharArray());
		}
	}

	/** A backup keystore by its file name (no folder part is taken). */
	private File backupKeyStoreFile(String fileName) {
		// getName keeps only the last part of the path, so "sub/ks_1" is looked up as "ks_1" in
		// the backup folder.
		return new File(new File(BridgeGateController.getRootDir(), KEYSTORE_BACKUPS), new File(fileName).getName());
	}

	/** Writes the setting into the settings file and reads the settings again. */
	private void updateSetting(String key, String value) throws java.io.IOException {
		File f = new File(BridgeGateController.getRootDir(), BridgeGateController.SETTINGS_FILE);
		Properties p = new Properties();
		if (f.isFile()) {
			// The settings file is read and written as ISO-8859-1, the encoding that Properties
			// uses for its files.
			try (java.io.Reader r = new java.io.InputStreamReader(new java.io.FileInputStream(f), java.nio.charset.StandardCharsets.ISO_8859_1)) {
				p.load(r);
			}
		}
		// The whole file is written again from the Properties object, with this one key set and
		// the other keys as they were read.
		p.setProperty(key, value);
		try (java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(f), java.nio.charset.StandardCharsets.ISO_8859_1)) {
			p.store(w, null);
		}
		// The controller is reloaded so the new value, such as a keystore password, is used by the
		// next keystore call.
		refreshLocalBridgeGateController();
	}

	private static Map<String, Object> failure(Exception e) {
		Log.warn(SystemBean.class, "Keystore change failed: " + e.getMessage(), e);
		Map<String, Object> m = new HashMap<String, Object>();
		// An exception without a message falls back to toString, so "exception" holds text in
		// every case.
		m.put("exception", e.getMessage() == null ? e.toString() : e.getMessage());
		return m;
	}

	public byte[] downloadJksOnCluster(Map<String, String> request) {
		try {
			// FILE is an alias; a missing alias, an entry with no certificate, or any failure to
			// read the store gives an empty array.
			java.security.cert.Certificate c = serverKeyStore().getCertificate(request.get("FILE"));
			return c == null ? new byte[0] : c.getEncoded();
		} catch (Exception e) {
			Log.warn(getClass(), "Unable to read the certificate " + request.get("FILE") + ": " + e.getMessage(), e);
			return new byte[0];
		}
	}

	public void deleteJksOnCluster(Map<String, String> request) throws Exception {
		java.security.KeyStore ks = serverKeyStore();
		// A missing alias throws before anything is changed, so no backup is made and no file is
		// written.
		if (!ks.containsAlias(request.get("FILE"))) {
			throw new java.security.KeyStoreException("No keystore entry " + request.get("FILE"));
		}
		ks.deleteEntry(request.get("FILE"));
		saveServerKeyStore(ks);
	}

	public String getJksPath() {
		return BridgeGateController.getInstance().getKeystore().getPath();
	}

	public List<com.norsalor.bridgegate.KeyStoreProperties> getKeyStoreCerts() throws Exception {
		java.security.KeyStore ks = serverKeyStore();
		List<com.norsalor.bridgegate.KeyStoreProperties> l = new java.util.ArrayList<com.norsalor.bridgegate.KeyStoreProperties>();
		for (String alias : Collections.list(ks.aliases())) {
			com.norsalor.bridgegate.KeyStoreProperties p = new com.norsalor.bridgegate.KeyStoreProperties();
			p.setKeyAlias(alias);
			// Entries that are not key entries are labelled trustedCertEntry.
			p.setEntryType(ks.isKeyEntry(alias) ? "PrivateKeyEntry" : "trustedCertEntry");
			p.setExpiryWarnDays(BridgeGateController.getInstance().getCertExpiryWarnDays());
			java.security.cert.Certificate c = ks.getCertificate(alias);
			// Only X.509 certificates fill in the subject, issuer, serial and dates; the serial is
			// in hexadecimal, so 255 becomes ff.
			if (c instanceof java.security.cert.X509Certificate) {
				java.security.cert.X509Certificate x = (java.security.cert.X509Certificate) c;
				p.setSubject(x.getSubjectX500Principal().getName());
				p.setIssuer(x.getIssuerX500Principal().getName());
				p.setSerialNumber(x.getSerialNumber().toString(16));
				p.setValidFrom(x.getNotBefore());
				p.setValidTo(x.getNotAfter());
			}
			l.add(p);
		}
		return l;
	}

	public List<com.norsalor.bridgegate.FileProperties> loadBackupKeystores() {
		List<com.norsalor.bridgegate.FileProperties> l = new java.util.ArrayList<com.norsalor.bridgegate.FileProperties>();
		// Only regular files count, and a missing backup folder gives an empty list.
		File[] files = new File(BridgeGateController.getRootDir(), KEYSTORE_BACKUPS).listFiles(File::isFile);
		if (files != null) {
			// The files are sorted by modification time, newest first.
			java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
			for (File f : files) {
				l.add(new com.norsalor.bridgegate.FileProperties(f, BridgeGateController.getInstance().getIpAddress()));
			}
		}
		return l;
	}

	public Map<String, Object> validateBackupKSPassword(String fileName, String password) {
		Map<String, Object> m = new HashMap<String, Object>();
		BridgeGateController bc = BridgeGateController.getInstance();
		try {
			// A null password tests the backup with the current keystore password.
			loadKeyStore(backupKeyStoreFile(fileName), bc.getKeystoreType(), password != null ? password : bc.getKeystorePassword());
			m.put("validPassword", true);
		} catch (Exception e) {
			m.put("validPassword", false);
			m.put("exception", e.getMessage());
		}
		return m;
	}

	public void uploadJKSandUpdatePaths(String fileName, String password) throws Exception {
		BridgeGateController bc = BridgeGateController.getInstance();
		File backup = backupKeyStoreFile(fileName);
		// The backup is loaded only to check that it opens with the password; a wrong password
		// throws before any file changes.
		loadKeyStore(backup, bc.getKeystoreType(), password != null ? password : bc.getKeystorePassword());
		File restored = new File(backup.getPath() + ".restore");
		// A copy of the chosen backup, not the file itself, is moved over the keystore, so the
		// chosen backup stays in the folder next to the new backup of the current keystore.
		java.nio.file.Files.copy(backup.toPath(), restored.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The current keystore is backed up before it is replaced.
		backupKeyStore();
		java.nio.file.Files.move(restored.toPath(), bc.getKeystore().toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The settings are rewritten only when a password was given and it differs from the
		// current one.
		if (password != null && !password.equals(bc.getKeystorePassword())) {
			updateSetting("KEYSTORE_PASSWORD", password);
		}
	}

	public void uploadJksOnCluster(File keystore, String password) throws Exception {
		BridgeGateController bc = BridgeGateController.getInstance();
		// Opening the upload with the server keystore's type checks both the type and the password
		// before the current file is backed up and replaced.
		loadKeyStore(keystore, bc.getKeystoreType(), password);
		backupKeyStore();
		bc.getKeystore().getAbsoluteFile().getParentFile().mkdirs();
		java.nio.file.Files.copy(keystore.toPath(), bc.getKeystore().toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		if (password != null && !password.equals(bc.getKeystorePassword())) {
			updateSetting("KEYSTORE_PASSWORD", password);
		}
	}

	/** Copies the entries (the key entries of the aliases when given) of the store into the server keystore. */
	private void mergeKeyStore(java.security.KeyStore src, String srcPassword, java.util.Collection<String> aliases) throws Exception {
		java.security.KeyStore ks = serverKeyStore();
		// Imported key entries are stored under the server keystore password, whatever their
		// password was in the source.
		char[] dstPassword = BridgeGateController.getInstance().getKeystorePassword().toCharArray();
		for (String alias : Collections.list(src.aliases())) {
			// A null or empty alias collection imports every entry of the source.
			if (aliases != null && !aliases.isEmpty() && !aliases.contains(alias)) {
				continue;
			}
			if (src.isKeyEntry(alias)) {
				// A null source password is passed to getKey as an empty char array.
				ks.setKeyEntry(alias, src.getKey(alias, srcPassword == null ? new char[0] : srcPassword.toCharArray()), dstPassword,
						src.getCertificateChain(alias));
			} else {
				ks.setCertificateEntry(alias, src.getCertificate(alias));
			}
		}
		saveServerKeyStore(ks);
	}

	public void addJksOnCluster(File keystore, String password) throws Exception {
		mergeKeyStore(loadKeyStore(keystore, BridgeGateController.getInstance().getKeystoreType(), password), password, null);
	}

	private static List<java.security.cert.Certificate> readCertificates(String path) throws Exception {
		try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path))) {
			// generateCertificates reads every certificate in the file, PEM or DER, in file order.
			return new java.util.ArrayList<java.security.cert.Certificate>(java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(in));
		}
	}

	public void uploadCertToKeystoreOnCluster(String certFilePath, String alias) throws Exception {
		List<java.security.cert.Certificate> certs = readCertificates(certFilePath);
		if (certs.isEmpty()) {
			throw new java.security.cert.CertificateException("No certificate in " + new File(certFilePath).getName());
		}
		java.security.KeyStore ks = serverKeyStore();
		// Only the first certificate of the file is stored, replacing any entry already under the
		// alias.
		ks.setCertificateEntry(alias, certs.get(0));
		saveServerKeyStore(ks);
	}

	public Map<String, Object> uploadCerOrDerToKS(Map<String, String> inputs) {
		try {
			uploadCertToKeystoreOnCluster(inputs.get("inputFilePath"), inputs.get("alias"));
			return new HashMap<String, Object>();
		} catch (Exception e) {
			return failure(e);
		}
	}

	/**
	 * The private key of a PEM text: PKCS#8 ("PRIVATE KEY", or "ENCRYPTED PRIVATE KEY" with the password) or PKCS#1 RSA
	 * ("RSA PRIVATE KEY"); null when it has none.
	 */
	private static java.security.PrivateKey readPrivateKey(String pem, String password) throws Exception {
		// The regex takes the first private-key block: group 1 is the label prefix ("RSA ", "EC ",
		// "ENCRYPTED " or none) and group 2 is the base64 body, up to the first '-'.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-----BEGIN (RSA |EC |ENCRYPTED )?PRIVATE KEY-----([^-]+)-----END").matcher(pem);
		if (!m.find()) {
			return null;
		}
		// The MIME decoder skips the line breaks inside the PEM body.
		byte[] der = java.util.Base64.getMimeDecoder().decode(m.group(2).trim());
		if ("ENCRYPTED ".equals(m.group(1))) {
			javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(der);
			// PBES2 names its scheme in the parameters (e.g. PBEWithHmacSHA256AndAES_256)
			String alg = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
			// The same algorithm name serves for both the cipher and the key factory, and a null
			// password becomes an empty one; the decrypted bytes are then read as PKCS#8 below.
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(alg);
			c.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance(alg)
					.generateSecret(new javax.crypto.spec.PBEKeySpec(password == null ? new char[0] : password.toCharArray())), info.getAlgParameters());
			der = info.getKeySpec(c).getEncoded();
		}
		// A PKCS#1 RSA key is read through Bouncy Castle's ASN.1 structure into an
		// RSAPrivateCrtKeySpec, because KeyFactory takes PKCS#8 rather than PKCS#1.
		if ("RSA ".equals(m.group(1))) {
			org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(der);
			return java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.RSAPrivateCrtKeySpec(k.getModulus(),
					k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
		}
		java.security.spec.PKCS8EncodedKeySpec spec = new java.security.spec.PKCS8EncodedKeySpec(der);
		// The other labels, EC among them, are read as PKCS#8 and tried as RSA, EC and DSA in
		// turn; the first factory that accepts the bytes wins, and if none does the method throws.
		for (String alg : new String[] { "RSA", "EC", "DSA" }) {
			try {
				return java.security.KeyFactory.getInstance(alg).generatePrivate(spec);
			} catch (java.security.spec.InvalidKeySpecException e) {
				// try the next algorithm
			}
		}
		throw new java.security.spec.InvalidKeySpecException("Unknown private key");
	}

	private static String readText(String path) throws java.io.IOException {
		// The key file is read as US-ASCII text for the PEM regex.
		return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** Adds the certificates (a chain: the key's certificate first) with the key, or as trusted certificates without a key. */
	private void addPem(String alias, List<java.security.cert.Certificate> certs, java.security.PrivateKey key) throws Exception {
		// An empty certificate list throws before the keystore is loaded or changed.
		if (certs.isEmpty()) {
			throw new java.security.cert.CertificateException("No certificate given");
		}
		java.security.KeyStore ks = serverKeyStore();
		if (key != null) {
			// The whole list becomes the key's certificate chain, in the order given.
			ks.setKeyEntry(alias, key, BridgeGateController.getInstance().getKeystorePassword().toCharArray(), certs.toArray(new java.security.cert.Certificate[0]));
		} else {
			for (int i = 0; i < certs.size(); i++) {
				// Without a key each certificate becomes its own trusted entry, the first under
				// the alias and the rest numbered; three certificates with alias web give web,
				// web_1 and web_2.
				ks.setCertificateEntry(i == 0 ? alias : alias + "_" + i, certs.get(i));
			}
		}
		saveServerKeyStore(ks);
	}

	public Map<String, Object> updatePEMAndPrivateKey(Map<String, String> inputs) {
		try {
			// certificateBody is used before inputFilePath, and both are read as file paths.
			String certPath = inputs.get("certificateBody") != null ? inputs.get("certificateBody") : inputs.get("inputFilePath");
			List<java.security.cert.Certificate> certs = readCertificates(certPath);
			// Unless multipleEntries is "true", only the first certificate of the file is kept.
			if (!"true".equals(inputs.get("multipleEntries")) && certs.size() > 1) {
				certs = certs.subList(0, 1);
			}
			// subList returns a view, so the list is copied before the chain certificates are
			// appended.
			certs = new java.util.ArrayList<java.security.cert.Certificate>(certs);
			if (inputs.get("certificateChain") != null) {
				certs.addAll(readCertificates(inputs.get("certificateChain")));
			}
			// The key is read from certPrivateKey when it is given, otherwise from the certificate
			// file itself, with no password. A file without a key block gives null, and addPem
			// then stores the certificates as trusted entries.
			java.security.PrivateKey key = readPrivateKey(readText(inputs.get("certPrivateKey") != null ? inputs.get("certPrivateKey") : certPath), null);
			addPem(inputs.get("alias"), certs, key);
			return new HashMap<String, Object>();
		} catch (Exception e) {
			return failure(e);
		}
	}

	public Map<String, Object> uploadCrtCpmOrKey(Map<String, String> inputs) {
		try {
			String crt = inputs.get("crtFilePath");
			String keyFile = inputs.get("keyFilePath");
			// The presence of srcstorepass, even empty, selects the PKCS#12 branch, in which
			// keyFilePath names the store.
			if (inputs.containsKey("srcstorepass")) {
				java.security.KeyStore src = loadKeyStore(new File(keyFile), "PKCS12", inputs.get("srcstorepass"));
				String aliases = inputs.get("keyAliases");
				// The 0x1f-separated keyAliases choose the entries; null or empty takes every
				// alias of the store.
				List<String> keyAliases = aliases == null || aliases.isEmpty() ? Collections.list(src.aliases()) : java.util.Arrays.asList(aliases.split("\u001f"));
				java.security.KeyStore ks = serverKeyStore();
				char[] dst = BridgeGateController.getInstance().getKeystorePassword().toCharArray();
				for (String a : keyAliases) {
					// Aliases that are not key entries are skipped.
					if (src.isKeyEntry(a)) {
						// The given alias renames the entry only when exactly one alias was
						// requested; otherwise each entry keeps its source alias.
						ks.setKeyEntry(keyAliases.size() == 1 && inputs.get("alias") != null && !inputs.get("alias").isEmpty() ? inputs.get("alias") : a,
								src.getKey(a, inputs.get("srcstorepass").toCharArray()), dst, src.getCertificateChain(a));
					}
				}
				saveServerKeyStore(ks);
			} else {
				java.security.PrivateKey key = readPrivateKey(readText(keyFile), inputs.get("keyPasword"));
				// In the PEM branch a key is required, so a key file without a key block throws
				// before the keystore is touched.
				if (key == null) {
					throw new java.security.KeyStoreException("No private key in " + new File(keyFile).getName());
				}
				addPem(inputs.get("alias"), readCertificates(crt), key);
			}
			return new HashMap<String, Object>();
		} catch (Exception e) {
			return failure(e);
		}
	}

	public Map<String, Object> validatePK12File(String path, String password) {
		Map<String, Object> m = new HashMap<String, Object>();
		try {
			java.security.KeyStore ks = loadKeyStore(new File(path), "PKCS12", password);
			java.util.ArrayList<String> keyAliases = new java.util.ArrayList<String>();
			for (String a : Collections.list(ks.aliases())) {
				// Only key entries are listed in keyAliases; trusted certificates in the file are
				// left out.
				if (ks.isKeyEntry(a)) {
					keyAliases.add(a);
				}
			}
			m.put("validPassword", true);
			m.put("keyAliases", keyAliases);
		} catch (Exception e) {
			m.put("validPassword", false);
			m.put("exception", e.getMessage());
		}
		return m;
	}

	public void addPFXorPC12ToJks(Map<String, String> inputs) throws Exception {
		java.security.KeyStore src = loadKeyStore(new File(inputs.get("srcKs")), "PKCS12", inputs.get("srcStorePass"));
		String aliases = inputs.get("keyAliases");
		// A null or empty keyAliases value passes null, so mergeKeyStore imports every entry,
		// trusted certificates included.
		mergeKeyStore(src, inputs.get("srcStorePass"), aliases == null || aliases.isEmpty() ? null : java.util.Arrays.asList(aliases.split("\u001f")));
	}

	@SuppressWarnings("deprecation")
	public void createJksOnCluster(com.norsalor.bridgegate.util.CreateJKSData data) throws java.io.IOException {
		try {
			java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
			// The RSA key size comes from the request, unchecked here.
			g.initialize(data.getKeySize());
			java.security.KeyPair pair = g.generateKeyPair();
			javax.security.auth.x500.X500Principal dn = new javax.security.auth.x500.X500Principal(data.getDistinguishedName());
			org.bouncycastle.x509.X509V3CertificateGenerator cg = new org.bouncycastle.x509.X509V3CertificateGenerator();
			// The serial number is the current time in milliseconds.
			cg.setSerialNumber(java.math.BigInteger.valueOf(System.currentTimeMillis()));
			cg.setIssuerDN(dn);
			cg.setSubjectDN(dn);
			cg.setNotBefore(new Date());
			// The day count is multiplied by a long constant, so the arithmetic is done in long;
			// 365 days gives 31,536,000,000 ms.
			cg.setNotAfter(new Date(System.currentTimeMillis() + data.getValidityDays() * 86400000L));
			cg.setPublicKey(pair.getPublic());
			cg.setSignatureAlgorithm("SHA256withRSA");
			java.security.cert.X509Certificate cert = cg.generate(pair.getPrivate());
			// The new JKS is written to the requested location, not to the server keystore, and no
			// backup is made.
			java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
			ks.load(null, null);
			// An empty or missing key password falls back to the keystore password.
			String keyPassword = data.getKeyPassword() == null || data.getKeyPassword().isEmpty() ? data.getKeystorePassword() : data.getKeyPassword();
			ks.setKeyEntry(data.getKeyAlias(), pair.getPrivate(), keyPassword.toCharArray(), new java.security.cert.Certificate[] { cert });
			File f = new File(data.getFileLocation());
			// The parent folders are created only when the path has a parent.
			if (f.getAbsoluteFile().getParentFile() != null) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			}
			try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
				ks.store(out, data.getKeystorePassword().toCharArray());
			}
		} catch (java.io.IOException e) {
			// An IOException passes through unchanged, while any other failure is wrapped in an
			// IOException that names the file.
			throw e;
		} catch (Exception e) {
			throw new java.io.IOException("Unable to create the keystore " + data.getFileLocation() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public com.norsalor.bridgegate.data.Tuple2<Long, Boolean> getRemainingFilesForRealTimeFileAdapterService(com.norsalor.bridgegate.services.Service svc) {
		// Calls the fuller form and drops its error text.
		com.norsalor.bridgegate.data.Tuple3<Long, Boolean, String> t = getRemainingFilesForRealTimeFileAdapterServiceWithErrors(svc);
		return new com.norsalor.bridgegate.data.Tuple2<Long, Boolean>(t.getFirst(), t.getSecond());
	}

	@Override
	public com.norsalor.bridgegate.data.Tuple3<Long, Boolean, String> getRemainingFilesForRealTimeFileAdapterServiceWithErrors(com.norsalor.bridgegate.services.Service svc) {
		com.norsalor.bridgegate.workflow.Workflow wf = com.norsalor.bridgegate.services.RealTimeManager.getInstance().findWorkflow(svc);
		// With no workflow or no get data the attributes stay empty, which leads to (0, false, "")
		// below.
		com.norsalor.bridgegate.workflow.GetData gd = wf != null ? wf.getFirstGetData() : null;
		// the get data's settings, its own or of the predefined connection it names (as the service's listener reads them)
		Map attrs = gd != null ? com.norsalor.bridgegate.services.socket.ServerSocketManager.attributes(svc, gd) : new HashMap();
		Object location = attrs.get("FILE_LOCATION");
		// Without a FILE_LOCATION the service counts as having no folder on this server.
		if (location == null || String.valueOf(location).trim().isEmpty()) {
			return new com.norsalor.bridgegate.data.Tuple3<Long, Boolean, String>(0L, false, "");
		}
		File dir = new File(String.valueOf(location).trim());
		List<File> files = com.norsalor.bridgegate.services.FileServiceManager.maskedFiles(dir, attrs.get("FILENAMEMASK"));
		// A null from maskedFiles is reported as a missing folder: the second value is true, but
		// the count is 0 and the path is in the error text.
		if (files == null) {
			return new com.norsalor.bridgegate.data.Tuple3<Long, Boolean, String>(0L, true, "Folder not found: " + dir.getAbsolutePath());
		}
		return new com.norsalor.bridgegate.data.Tuple3<Long, Boolean, String>((long) files.size(), true, "");
	}

	@Override
	public com.norsalor.bridgegate.data.Tuple2<Long, Boolean> getRemainingFilesForSchedule(com.norsalor.bridgegate.scheduler.Schedule sched) {
		List<?> threads = com.norsalor.bridgegate.scheduler.Scheduler.getRunningSchedules().get(sched.getKeyString());
		// The schedule counts as running when its key string maps to a non-empty list of runs.
		boolean running = threads != null && !threads.isEmpty();
		java.util.Set<String> keys = new java.util.HashSet<String>();
		for (com.norsalor.bridgegate.workflow.WorkflowKey k : sched.getWorkflows()) {
			// The workflow keys are lower-cased so that the match below ignores case.
			keys.add(k.getKeyString().toLowerCase());
		}
		long count = 0;
		for (com.norsalor.bridgegate.workflow.Workflow wf : com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance().getActiveWorkflows()) {
			// The active workflow's key is built as account/group/name, lower-cased to match the
			// set.
			String key = (wf.getAccountName() + "/" + wf.getWorkflowGroupName() + "/" + wf.getName()).toLowerCase();
			com.norsalor.bridgegate.workflow.GetData gd = wf.getFirstGetData();
			// Only active workflows of the schedule whose first get data has an AdapterBase
			// adapter add their outstanding files; these are counted even when running is false.
			if (keys.contains(key) && gd != null && gd.getActiveAdapter() instanceof com.norsalor.bridgegate.adapter.AdapterBase) {
				count += ((com.norsalor.bridgegate.adapter.AdapterBase) gd.getActiveAdapter()).getNumOfOutstandingFiles();
			}
		}
		return new com.norsalor.bridgegate.data.Tuple2<Long, Boolean>(count, running);
	}
}
