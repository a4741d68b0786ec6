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
		refreshLocalBridgeGateController();
	}

	/** Reads the settings file again; the server stays as active as it was. */
	public void refreshLocalBridgeGateController() {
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
			for (DataConnection dc : BridgegatePersister.getInstance().getDataConnectionsByAccount(accountName)) {
				if (dc.getProps().get("JDBCURL") != null) {
					DBPool.removePool(dc.getProps());
				}
			}
		} catch (Exception e) {
			Log.warn(getClass(), "Unable to close the pools of account " + accountName + ": " + e.getMessage());
		}
	}

	public void removeDSFromPool(String identityToken) {
		DBPool.removePool(identityToken);
	}

	public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap() {
		Map<ServerLoadStats, List<Properties>> m = new HashMap<ServerLoadStats, List<Properties>>();
		m.put(getServerLoadStats(), DBPool.getPoolProperties());
		return m;
	}

	public String getServerClusterCurrentTimes() {
		return BridgeGateController.getInstance().getAliasName() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date());
	}

	/** The user's FTP start folder (relative to the FTP root), made when missing. */
	public Path createFTPDir(User user) {
		String start = user.getFtpStartDirectoryWithGroupSetting();
		File dir = new File(BridgeGateController.getInstance().ftpUserRoot, start == null || start.isEmpty() ? user.getUserName() : start);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.warn(getClass(), "Unable to create the FTP folder " + dir);
		}
		return dir.toPath();
	}

	public Map<String, String> getSystemProperties() {
		Map<String, String> m = new TreeMap<String, String>();
		for (String k : System.getProperties().stringPropertyNames()) {
			m.put(k, System.getProperty(k));
		}
		return m;
	}

	public Map<String, String> getSystemEnv() {
		return new TreeMap<String, String>(System.getenv());
	}

	public Map<String, String> getBridgeGateControllerProperties() {
		return Collections.unmodifiableMap(BridgeGateController.getInstance().getProperties());
	}

	public String getBridgeGatePropertyValue(String name) {
		BridgeGateController bc = BridgeGateController.getInstance();
		for (String prefix : new String[] { "get", "is" }) {
			try {
				java.lang.reflect.Method m = BridgeGateController.class.getMethod(prefix + name);
				Object v = m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : bc);
				return v == null ? "" : String.valueOf(v);
			} catch (NoSuchMethodException e) {
				// try the next form, then the settings
			} catch (Exception e) {
				Log.warn(getClass(), "Unable to read the property " + name + ": " + e.getMessage());
				return "";
			}
		}
		return bc.getSetting(name, "");
	}

	public void checkDisabledServices() {
		com.norsalor.bridgegate.services.RealTimeManager rtm = com.norsalor.bridgegate.services.RealTimeManager.getInstance();
		for (com.norsalor.bridgegate.services.Service svc : new java.util.ArrayList<com.norsalor.bridgegate.services.Service>(rtm.getServiceWorkflows().keySet())) {
			if (!svc.isEnabled()) {
				Log.info(getClass(), "Stopping the disabled service " + svc);
				rtm.unregisterService(svc);
			}
		}
		com.norsalor.bridgegate.services.socket.ServerSocketManager.getInstance().refresh();
		com.norsalor.bridgegate.services.jms.JMSManager.getInstance().refreshRealTimeQueues();
	}

	public void checkDisabledSchedules() {
		if (com.norsalor.bridgegate.scheduler.Scheduler.isRunning()) {
			com.norsalor.bridgegate.scheduler.Scheduler.getInstance().refreshFromFileSystem(false);
		}
	}

	public void refreshScheduler() {
		if (BridgeGateController.isBridgeGateSchedulerForceDisabled()) {
			com.norsalor.bridgegate.scheduler.Scheduler.stopInstance();
		} else if (com.norsalor.bridgegate.scheduler.Scheduler.isRunning()) {
			com.norsalor.bridgegate.scheduler.Scheduler.getInstance().refreshFromFileSystem(true);
		}
	}

	public Map<ServerLoadStats, List<com.norsalor.bridgegate.FileProperties>> getDownloadableFilesMap(String serverIP) {
		List<com.norsalor.bridgegate.FileProperties> files = new java.util.ArrayList<com.norsalor.bridgegate.FileProperties>();
		String ip = serverIP == null || serverIP.isEmpty() ? BridgeGateController.getInstance().getIpAddress() : serverIP;
		for (String folder : new String[] { "conf", "logs" }) {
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
}
