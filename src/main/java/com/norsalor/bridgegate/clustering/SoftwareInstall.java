package com.norsalor.bridgegate.clustering;

import com.google.common.collect.FluentIterable;
import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.SoftwareUpgrader;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Installs a service pack on the servers of the cluster: the service pack (uploaded or downloaded
 * to servicepack/tmp, or already in servicepack) is first put into the servicepack folder of this
 * server and of every other member, then each server installs it with the SoftwareUpgrader, run as
 * a program of its own since it stops and replaces the server. Problems found are kept as errors.
 */
public class SoftwareInstall {
	private static final long REMOTE_TIMEOUT_SECONDS = 300;

	private final ArrayList<String> errors = new ArrayList<String>();

	/** The problems met, as messages; empty when there were none. */
	public ArrayList<String> getErrors() {
		return errors;
	}

	/**
	 * Puts the service pack into the servicepack folder of this server and of the cluster's other
	 * members; a missing service pack or a member that could not take it is an error.
	 */
	public void distributeServicePack(String servicePackName) {
		File source = locate(servicePackName);
		if (source == null) {
			errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE") + servicePackName + LocalizedText.getLocalizedString("FRG_SP_ERR_NOT_LOCATED"));
			return;
		}
		byte[] content;
		try {
			File target = servicePackFile(servicePackName);
			if (!target.getCanonicalFile().equals(source.getCanonicalFile())) {
				target.getParentFile().mkdirs();
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			content = Files.readAllBytes(target.toPath());
		} catch (Exception e) {
			Log.error(getClass(), "Unable to store the service pack " + servicePackName + ": " + e.getMessage(), e);
			errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN"));
			return;
		}
		Map<Member, Future<Boolean>> sent = SystemManager.executeOnOthers(new StoreServicePack(servicePackName, content));
		for (Map.Entry<Member, Future<Boolean>> e : sent.entrySet()) {
			try {
				if (!Boolean.TRUE.equals(e.getValue().get(REMOTE_TIMEOUT_SECONDS, TimeUnit.SECONDS))) {
					errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + e.getKey().getAddress() + ": "
							+ LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN"));
				}
			} catch (Exception ex) {
				Log.error(getClass(), "Unable to send the service pack to " + e.getKey().getAddress() + ": " + ex.getMessage(), ex);
				errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED") + e.getKey().getAddress() + ": " + ex.getMessage());
			}
		}
	}

	/**
	 * Starts the installation of the service pack (from the servicepack folder) on the cluster's
	 * other active servers and then on this one; gives the other servers it was started on.
	 */
	public FluentIterable<ServerLoadStats> performSoftwareUpgrade(String servicePackName) {
		List<ServerLoadStats> upgraded = new ArrayList<ServerLoadStats>();
		List<ServerLoadStats> remotes = SystemManager.activeRemoteServers();
		Map<Member, Future<Boolean>> started = SystemManager.executeOnOthers(new StartUpgrade(servicePackName));
		for (Map.Entry<Member, Future<Boolean>> e : started.entrySet()) {
			try {
				if (Boolean.TRUE.equals(e.getValue().get(REMOTE_TIMEOUT_SECONDS, TimeUnit.SECONDS))) {
					for (ServerLoadStats sls : remotes) {
						if (sls.isServer(e.getKey().getSocketAddress().getAddress()) && !upgraded.contains(sls)) {
							upgraded.add(sls);
						}
					}
				} else {
					errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE") + e.getKey().getAddress());
				}
			} catch (Exception ex) {
				Log.error(getClass(), "Unable to start the upgrade on " + e.getKey().getAddress() + ": " + ex.getMessage(), ex);
				errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE") + e.getKey().getAddress() + ": " + ex.getMessage());
			}
		}
		if (!startUpgrade(servicePackName)) {
			errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE") + servicePackName);
		}
		return FluentIterable.from(upgraded);
	}

	/** The service pack as uploaded or downloaded: servicepack/tmp first, then servicepack; null when neither has it. */
	private static File locate(String servicePackName) {
		if (servicePackName == null || servicePackName.isEmpty() || !new File(servicePackName).getName().equals(servicePackName)) {
			return null;
		}
		File tmp = new File(FileUtil.prefixFile("servicepack/tmp/" + servicePackName, 4));
		if (tmp.isFile()) {
			return tmp;
		}
		File kept = servicePackFile(servicePackName);
		return kept.isFile() ? kept : null;
	}

	private static File servicePackFile(String servicePackName) {
		return new File(FileUtil.prefixFile("servicepack/" + servicePackName, 4));
	}

	/** Starts the SoftwareUpgrader on the service pack as a program of its own; whether it started. */
	static boolean startUpgrade(String servicePackName) {
		File servicePack = locate(servicePackName);
		if (servicePack == null) {
			Log.error(SoftwareInstall.class, "No service pack " + servicePackName + " to install");
			return false;
		}
		try {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			String classPath = new File(SoftwareUpgrader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			Log.info(SoftwareInstall.class, "Installing the service pack " + servicePack);
			new ProcessBuilder(java, "-cp", classPath, SoftwareUpgrader.class.getName(), servicePack.getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			return true;
		} catch (Exception e) {
			Log.error(SoftwareInstall.class, "Unable to start the installation of " + servicePackName + ": " + e.getMessage(), e);
			return false;
		}
	}

	/** Stores the service pack in the servicepack folder of the member it runs on. */
	private static class StoreServicePack implements Callable<Boolean>, Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;
		private final byte[] content;

		StoreServicePack(String name, byte[] content) {
			this.name = name;
			this.content = content;
		}

		public Boolean call() throws Exception {
			File target = servicePackFile(name);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), content);
			return Boolean.TRUE;
		}
	}

	/** Starts the installation on the member it runs on. */
	private static class StartUpgrade implements Callable<Boolean>, Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;

		StartUpgrade(String name) {
			this.name = name;
		}

		public Boolean call() {
			return startUpgrade(name);
		}
	}
}
