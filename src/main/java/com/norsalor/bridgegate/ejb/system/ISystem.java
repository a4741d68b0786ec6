package com.norsalor.bridgegate.ejb.system;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The administration of one server of the cluster: its settings and state, its database pools,
 * its FTP folders.
 */
public interface ISystem {
	BridgeGateController getBridgeGateController();

	ServerLoadStats getServerLoadStats();

	/** Reads the server's settings again. */
	void refreshBridgeGateController();

	void refreshLocalBridgeGateController();

	/** Checks the licence again. */
	void refreshLicenses();

	/** Reads the workflow groups again. */
	void refreshWorkflows();

	/** Forgets the data connections read before. */
	void clearDataConnectionCache();

	/** Closes the database pools of the account's data connections. */
	void clearPredefinedPools(String accountName);

	/** Closes the database pool of the identity token. */
	void removeDSFromPool(String identityToken);

	/** The properties of the server's database pools. */
	Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap();

	/** This server's name and its current time. */
	String getServerClusterCurrentTimes();

	/** Creates the user's FTP start folder under the FTP root; gives the folder. */
	Path createFTPDir(User user);

	Map<String, String> getSystemProperties();

	Map<String, String> getSystemEnv();

	Map<String, String> getBridgeGateControllerProperties();
}
