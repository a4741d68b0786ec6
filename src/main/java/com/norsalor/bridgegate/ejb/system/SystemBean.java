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
}
