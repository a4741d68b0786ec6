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

	// ---------------------------------------------------------------- server management pages (P8)

	/** Starts the command (a script of the installation, e.g. bin/restartBG) on this server; does not wait for it. */
	void runLocalSystemCommand(String command);

	/**
	 * The log4j page: applies the requested change (targetOperation changeLogLevel with
	 * targetLogger and targetLogLevel, or changeAppenderLevel with appender and newThreshold), then
	 * gives the loggers (filtered by logParentFilter, logNameFilterType, logNameFilter) and appenders.
	 */
	Map<String, Object> getLocalLog4jProperties(Map<String, String> request);

	/**
	 * The workflow logging page: applies the requested change (targetOperation
	 * changeWorkflowLoggerLevel or changeLogLevel with targetLogger and targetLogLevel), then gives the workflow loggers
	 * (those of the workflow when given).
	 */
	Map<String, Object> getLogWorkflowProperties(Map<String, String> request);

	/** The certificate of the keystore entry FILE (an alias), DER encoded; empty when there is none. */
	byte[] downloadJksOnCluster(Map<String, String> request);

	/** Removes the keystore entry FILE (an alias); the keystore is backed up first. */
	void deleteJksOnCluster(Map<String, String> request) throws Exception;

	/** The server keystore's file. */
	String getJksPath();

	/** The entries of the server keystore. */
	List<com.norsalor.bridgegate.KeyStoreProperties> getKeyStoreCerts() throws Exception;

	/** The backups of the server keystore (made before each change), newest first. */
	List<com.norsalor.bridgegate.FileProperties> loadBackupKeystores();

	/** Whether the backup keystore opens with the password (null: the current keystore password): validPassword, exception. */
	Map<String, Object> validateBackupKSPassword(String fileName, String password);

	/** Makes the backup keystore the server keystore; a password given becomes the keystore password. */
	void uploadJKSandUpdatePaths(String fileName, String password) throws Exception;

	/** Makes the uploaded keystore (opened with the password) the server keystore. */
	void uploadJksOnCluster(java.io.File keystore, String password) throws Exception;

	/** Adds every entry of the uploaded keystore (opened with the password) to the server keystore. */
	void addJksOnCluster(java.io.File keystore, String password) throws Exception;

	/** Adds the certificate of the file as a trusted certificate under the alias. */
	void uploadCertToKeystoreOnCluster(String certFilePath, String alias) throws Exception;

	/** Adds a .cer/.der certificate (alias, inputFilePath) as a trusted certificate; a failure is under "exception". */
	Map<String, Object> uploadCerOrDerToKS(Map<String, String> inputs);

	/**
	 * Adds PEM certificates with their private key (alias; certificateBody or inputFilePath;
	 * certPrivateKey and certificateChain when apart); a failure is under "exception".
	 */
	Map<String, Object> updatePEMAndPrivateKey(Map<String, String> inputs);

	/**
	 * Adds a certificate with its key (alias, crtFilePath, keyFilePath: PEM files, an encrypted key opened with keyPasword; or one PKCS#12
	 * store opened with srcstorepass); a failure is under "exception".
	 */
	Map<String, Object> uploadCrtCpmOrKey(Map<String, String> inputs);

	/** Whether the PKCS#12 file opens with the password: validPassword, exception, keyAliases. */
	Map<String, Object> validatePK12File(String path, String password);

	/** Adds the key entries (keyAliases, 0x1f separated; all when empty) of the PKCS#12 store srcKs (srcStorePass). */
	void addPFXorPC12ToJks(Map<String, String> inputs) throws Exception;

	/** Creates a new Java keystore with a key pair and its self-signed certificate. */
	void createJksOnCluster(com.norsalor.bridgegate.util.CreateJKSData data) throws java.io.IOException;

	/** Starts the Windows services of these names; (all started, their output, their error output). */
	com.norsalor.bridgegate.data.Tuple3<Boolean, String, String> startBGServices(String[] serviceNames);

	/** Stops the Windows services of these names; (all stopped, their output, their error output). */
	com.norsalor.bridgegate.data.Tuple3<Boolean, String, String> stopBGServices(String[] serviceNames);

	/**
	 * The files waiting in the folder of the real-time file service (its workflow's first get
	 * data) on this server: (count, true when the service is registered here and has a folder).
	 */
	com.norsalor.bridgegate.data.Tuple2<Long, Boolean> getRemainingFilesForRealTimeFileAdapterService(com.norsalor.bridgegate.services.Service svc);

	/** As above, with the error met reading the folder ("" when none). */
	com.norsalor.bridgegate.data.Tuple3<Long, Boolean, String> getRemainingFilesForRealTimeFileAdapterServiceWithErrors(com.norsalor.bridgegate.services.Service svc);

	/**
	 * The files the running workflows of a schedule still have to read on this server: (count,
	 * true when the schedule is running here).
	 */
	com.norsalor.bridgegate.data.Tuple2<Long, Boolean> getRemainingFilesForSchedule(com.norsalor.bridgegate.scheduler.Schedule sched);
}
