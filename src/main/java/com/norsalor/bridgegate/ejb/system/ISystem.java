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

	/** The value of a BridgeGateController property by its name (e.g. "MaxPostSize"), else of the setting of that name; "" when it has none. */
	String getBridgeGatePropertyValue(String name);

	/** Stops the real-time services that are now disabled and starts the listeners of the enabled ones. */
	void checkDisabledServices();

	/** Brings the running scheduler in line with the schedules (enabled or not) as they are now. */
	void checkDisabledSchedules();

	/** Refreshes this server's scheduler: stopped when the scheduler is disabled, else reloaded with its waiting runs. */
	void refreshScheduler();

	/** The files of the server an administrator may view or download (its conf and logs folders). */
	Map<ServerLoadStats, List<com.norsalor.bridgegate.FileProperties>> getDownloadableFilesMap(String serverIP);

	/** The revision ids of this server's templates and workflows: preferences node to revision id. */
	java.util.HashMap<String, String> loadRevisionIds();
}
