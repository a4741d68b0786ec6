package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One account folder under the root folder in the AccountTree, with its workflow groups and the
 * file stats of its workflows; the name is lower-cased so matching ignores case. (The account of
 * the synchronizer's file tree; the database account is accountMgt.Account.)
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String userName;
	private final ArrayList<String> errorFileList;
	private final List<ComGroup> comGroups = new ArrayList<ComGroup>();
	private List<FileStats> workflows = new ArrayList<FileStats>();

	public Account(final String accountName, final String userName, final ArrayList fileList) {
		this.name = accountName.toLowerCase();
		this.userName = userName;
		this.errorFileList = fileList;
	}

	public String getName() {
		return name;
	}

	public void addComGroup(final ComGroup cg) {
		comGroups.add(cg);
	}

	private ComGroup getComGroup(final String comGroupName) {
		for (final ComGroup cg : comGroups) {
			if (cg.getName().equals(comGroupName)) {
				return cg;
			}
		}
		return null;
	}

	/** The workflows of all the account's groups. */
	public void setComGroupXMLList(final List<FileStats> list) {
		workflows = list;
	}

	/** Writes all the account's files from the remote member. */
	public void writeToFile(final Member remoteMember) {
		for (final ComGroup cg : comGroups) {
			cg.writeToFile(remoteMember);
		}
		for (final FileStats fs : workflows) {
			fs.writeTemplateToFile(remoteMember);
		}
	}

	/** Deletes all the account's files. */
	public void delete() {
		for (final ComGroup cg : comGroups) {
			cg.delete();
		}
		for (final FileStats fs : workflows) {
			fs.delete();
		}
	}

	/**
	 * Groups on both sides are synchronized, groups only on the remote are added and written;
	 * then the workflows newer or only on the remote are fetched. Local-only files stay.
	 */
	public void synchronize(final Account remoteAcct, final Member remoteMember) {
		for (final ComGroup localCg : comGroups) {
			final ComGroup remoteCg = remoteAcct.getComGroup(localCg.getName());
			if (remoteCg != null) {
				localCg.synchronize(remoteCg, remoteMember);
			}
		}
		for (final ComGroup remoteCg : remoteAcct.comGroups) {
			if (getComGroup(remoteCg.getName()) == null) {
				Log.info(getClass(), "Adding new workflow group from remote: '" + remoteCg.getName() + "' to account '" + name + "'");
				comGroups.add(remoteCg);
				remoteCg.writeToFile(remoteMember);
			}
		}
		ComGroup.syncList(workflows, remoteAcct.workflows, remoteMember, false);
	}
}
