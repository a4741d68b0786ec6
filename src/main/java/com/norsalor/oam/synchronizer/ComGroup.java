package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One workflow group folder of an account in the AccountTree, with the file stats of its inbound
 * and outbound templates, plugins and schedules; names are lower-cased so matching ignores case.
 */
public class ComGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String accountName;
	private final List<String> errorFileList;
	private List<FileStats> inbounds = new ArrayList<FileStats>();
	private List<FileStats> outbounds = new ArrayList<FileStats>();
	private List<FileStats> plugins = new ArrayList<FileStats>();
	private List<FileStats> schedules = new ArrayList<FileStats>();

	public ComGroup(final String comGroupName, final String accountName, final ArrayList fileList) {
		this.name = comGroupName.toLowerCase();
		this.accountName = accountName;
		this.errorFileList = fileList;
	}

	public String getName() {
		return name;
	}

	public void setInbounds(final List<FileStats> list) {
		inbounds = list;
	}

	public void setOutbounds(final List<FileStats> list) {
		outbounds = list;
	}

	public void setPlugins(final List<FileStats> list) {
		plugins = list;
	}

	public void setSchedules(final List<FileStats> list) {
		schedules = list;
	}

	/** Writes every file of the group from the remote member. */
	public void writeToFile(final Member remoteMember) {
		for (final FileStats fs : inbounds) {
			fs.writeTemplateToFile(remoteMember);
		}
		for (final FileStats fs : outbounds) {
			fs.writeTemplateToFile(remoteMember);
		}
		for (final FileStats fs : schedules) {
			fs.writeTemplateToFile(remoteMember);
		}
		for (final FileStats fs : plugins) {
			fs.writePluginToFile(remoteMember);
		}
	}

	/** Deletes every file of the group. */
	public void delete() {
		for (final List<FileStats> l : List.of(inbounds, outbounds, schedules, plugins)) {
			for (final FileStats fs : l) {
				fs.delete();
			}
		}
	}

	/**
	 * Fetches from the remote member each file that the remote has newer (local compareTo remote
	 * greater than zero) or that only the remote has; local-only files stay.
	 */
	public void synchronize(final ComGroup remote, final Member remoteMember) {
		syncList(inbounds, remote.inbounds, remoteMember, false);
		syncList(outbounds, remote.outbounds, remoteMember, false);
		syncList(schedules, remote.schedules, remoteMember, false);
		syncList(plugins, remote.plugins, remoteMember, true);
	}

	static void syncList(final List<FileStats> local, final List<FileStats> remote, final Member remoteMember, final boolean plugin) {
		for (final FileStats remoteFs : remote) {
			FileStats localFs = null;
			for (final FileStats fs : local) {
				if (fs.getName().equals(remoteFs.getName())) {
					localFs = fs;
					break;
				}
			}
			if (localFs == null || localFs.compareTo(remoteFs) > 0) {
				final FileStats copy = new FileStats(remoteFs);
				if (localFs == null) {
					local.add(copy);
				}
				if (plugin) {
					copy.writePluginToFile(remoteMember);
				} else {
					copy.writeTemplateToFile(remoteMember);
				}
				Log.debug(ComGroup.class, "Synchronized " + copy.getPath());
			}
		}
	}
}
