package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.util.FileUtil;

import java.io.File;

/**
 * Paths of the users' cloud (FTP) files below the server's FTP user root.
 */
public class CloudFilePersister {

	private CloudFilePersister() {
	}

	/** The root folder of a user's cloud files: "/" and the user name. */
	public static String getUserRoot(String userName) {
		return "/" + (userName == null ? "" : userName);
	}

	/** The root folder of a user's cloud files: "/" and the user's FTP start folder (as uploads go), else the user name. */
	public static String getUserRoot(User user) {
		String start = user == null ? "" : FileUtil.makePathConsistant(user.getFtpStartDirectoryWithGroupSetting()).replaceAll("^/+", "");
		return start.isEmpty() ? getUserRoot(user != null ? user.getUserName() : null) : "/" + start;
	}

	/**
	 * The folder below the user's root: the directory itself when it already lies in the root,
	 * else the directory appended to the root.
	 */
	public static String getUserRootIncludingCurrentDirectory(String userRoot, String directory) {
		String root = FileUtil.makePathConsistant(userRoot == null ? "" : userRoot);
		String dir = FileUtil.makePathConsistant(directory == null ? "" : directory);
		if (!root.isEmpty() && (dir.equals(root) || dir.startsWith(root.endsWith("/") ? root : root + "/"))) {
			return dir;
		}
		if (dir.isEmpty()) {
			return root;
		}
		return (root.endsWith("/") ? root : root + "/") + (dir.startsWith("/") ? dir.substring(1) : dir);
	}

	/** The account part of a path "/user/account/...": its second element, "" when there is none. */
	public static String getAccountNameFromPath(String path) {
		String p = FileUtil.makePathConsistant(path == null ? "" : path);
		String[] parts = (p.startsWith("/") ? p.substring(1) : p).split("/");
		return parts.length > 1 ? parts[1] : "";
	}

	/** The size of a file, found as given or below the FTP user root; 0 when there is no such file. */
	public static long getFileSize(String directory, String fileName) {
		File f = new File(directory, fileName);
		if (!f.isFile()) {
			f = new File(BridgeGateController.getInstance().ftpUserRoot + File.separator + directory, fileName);
		}
		return f.isFile() ? f.length() : 0;
	}
}
