/*
 * Records one synchronizable file by path, name and last-modified time, and copies that file from
 * a remote cluster member into local storage. Path and name are lower-cased by every constructor
 * and setter. The writer methods fetch the bytes through each file service the member exposes,
 * write them either under the account root (when getRelativePath yields a path) or at the full
 * path, then stamp the stored modification time onto the local file. The user-workspace writer
 * instead builds a users_space/{user}/... remote path, rejects bad user names, empty or
 * error-shaped replies and local paths that escape the user root. Failures are appended to
 * errorFileList, a list the caller supplies.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileStats implements IFileStats, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as the caller's own list, not copied, so additions are visible to whoever supplied it.
	 * May be null; writePluginToFile adds to it without a null check, so that method needs a
	 * non-null list.
	 */
	List<String> errorFileList = null;
	String path;
	String name;
	long lastModified;
	/**
	 * Null with the placeholder and four-argument constructors; getRelativePath then returns null
	 * and writes use the full path.
	 */
	String acctRoot;

	/**
	 * Placeholder with empty path and name, time 0 and no account root.
	 */
	public FileStats(final ArrayList fileList) {
		path = "";
		name = "";
		lastModified = 0;
		errorFileList = fileList;
	}

	/**
	 * Copies the values but shares the same errorFileList instance.
	 */
	public FileStats(final FileStats fs) {
		acctRoot = fs.acctRoot;
		path = fs.getPath().toLowerCase();
		name = fs.getName().toLowerCase();
		lastModified = fs.getLastModified();
		errorFileList = fs.getErrorFileList();
	}

	public FileStats(final String _acctRoot, final String filePath,
			final String fileName, final long fileDate,
			final List<String> fileList) {
		acctRoot = _acctRoot;
		path = filePath.toLowerCase();
		name = fileName.toLowerCase();
		lastModified = fileDate;
		errorFileList = fileList;
	}

	public FileStats(final String filePath, final String fileName,
			final long fileDate, final ArrayList fileList) {
		this(null, filePath, fileName, fileDate, fileList);
	}

	public void setPath(final String newPath) {
		path = newPath.toLowerCase();
	}

	public void setName(final String newName) {
		name = newName.toLowerCase();
	}

	public void setLastModified(final long newLastModified) {
		lastModified = newLastModified;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long getLastModified() {
		return lastModified;
	}

	public List<String> getErrorFileList() {
		return errorFileList;
	}

	public void writeTemplateToFile(final Member remoteMember) {
		byte[] template;
		try {
			// Every file service returned for the member is used in turn, so the file is fetched
			// and written once per service and the last write stays.
			for (final IFile remoteEjb : SystemManager
					.getFileEJB(remoteMember)) {
				template = remoteEjb.getFileAsBinary(path, -1);
				final String relPath = getRelativePath();
				// Example: acctRoot "/data/acct" and path "/data/acct/grp/x.json" give
				// "grp/x.json", written with mode 1; without a relative path the full path is
				// written with -1.
				if (relPath != null) {
					FileUtil.writeFile(template, relPath, 1);
					// Applied after the write so the local copy carries the source's modification
					// time rather than the time of copying.
					FileUtil.setFileLastModified(relPath, 1, lastModified);
				} else {
					FileUtil.writeFile(template, path, -1);
					FileUtil.setFileLastModified(path, -1, lastModified);
				}
			}
		} catch (final Exception ex) {
			if (errorFileList != null) {
				errorFileList.add(path);
			}
			Log.exception(getClass(), ex);
		} catch (final Error er) {
			if (errorFileList != null) {
				errorFileList.add(path);
			}
			Log.error(getClass(), er.getMessage());
		}
	}

	/**
	 * Same fetch-and-write flow as writeTemplateToFile.
	 */
	public void writePluginToFile(final Member member) {
		byte[] plugin;
		try {
			for (final IFile remoteEjb : SystemManager.getFileEJB(member)) {
				plugin = remoteEjb.getFileAsBinary(path, -1);
				final String relPath = getRelativePath();
				if (relPath != null) {
					FileUtil.writeFile(plugin, relPath, 1);
					FileUtil.setFileLastModified(relPath, 1, lastModified);
				} else {
					FileUtil.writeFile(plugin, path, -1);
					FileUtil.setFileLastModified(path, -1, lastModified);
				}
			}
		} catch (final Exception ex) {
			errorFileList.add(path);
			Log.exception(getClass(), ex);
		} catch (final Error er) {
			errorFileList.add(path);
			Log.error(getClass(), er);
		}
	}

	public void writeUserSpaceTemplateToFile(final Member remoteMember,
			final String userName) {
		byte[] template;
		try {
			for (final IFile remoteEjb : SystemManager
					.getFileEJB(remoteMember)) {
				// Remote format: "users_space/{userName}/{relative path}"
				// Local format: BridgeGateController.getUserRootDir(userName) + "/{relative path}"
				final String userNameComponent = new File(userName).getName();
				if (!userNameComponent.equals(userName) || ".".equals(userName)
						|| "..".equals(userName)) {
					throw new Exception("Invalid user name: " + userName);
				}
				final String userRootDir = BridgeGateController.getUserRootDir(userName);
				
				// Calculate relative path from user root dir
				String relativePath = path;
				// A path under the user root is made relative. Example: root "/r/users_space/Bob"
				// and path "/r/users_space/bob/accounts/x.json" give "accounts/x.json" (the path
				// is held in lower case).
				if (path.startsWith(userRootDir.toLowerCase())) {
					relativePath = path.substring(userRootDir.length());
					// Remove leading "/" or "\" if present
					if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
						relativePath = relativePath.substring(1);
					}
				}
				
				// For remote path, always use the expected structure: users_space/{userName}/...
				final String remotePath = "users_space/" + userName + "/" + relativePath.replace(File.separator, "/");
				
				Log.error(getClass(), "Syncing user workspace file for '" + userName + "': " + relativePath + " (remote path: " + remotePath + ")");
				
				template = remoteEjb.getFileAsBinary(remotePath, 4);
				
				// Validate we got actual file data, not an error response
				if (template == null || template.length == 0) {
					throw new Exception("Remote file not found or empty: " + remotePath);
				}
				
				// The bytes are decoded only to recognise an error reply: any trimmed text
				// starting with "{" that contains both "current_state" and "ERROR" is treated as a
				// failure, even if it is a real file.
				String templateStr = new String(template, StandardCharsets.UTF_8).trim();
				if (templateStr.startsWith("{") && templateStr.contains("\"current_state\"") && templateStr.contains("\"ERROR\"")) {
					throw new Exception("Remote server returned error response instead of file data: " + templateStr);
				}
				
				// Write to local user workspace path
				final String localPath = userRootDir + File.separator + relativePath;
				
				// Canonical paths resolve ".." and links, so a relative path such as
				// "../other/x.json" resolves outside the user root and is refused.
				final File localFile = new File(localPath);
				if (!isInsideDirectory(new File(userRootDir), localFile)) {
					throw new Exception("Path is outside of user workspace: " + relativePath);
				}
				final File parentDir = localFile.getParentFile();
				// A missing parent directory is only logged; the write below is still attempted.
				if (parentDir != null && !parentDir.exists()) {
					Log.error(getClass(),
								"Failed to find directory: "
								+ parentDir.getAbsolutePath());
				}           
			
				FileUtil.writeFile(template, localPath, -1);
				FileUtil.setFileLastModified(localPath, -1, lastModified);
				
				Log.error(getClass(), "Successfully synced user workspace file: " + name + " for user '" + userName + "'");
			}
		} catch (final Exception ex) {
			if (errorFileList != null) {
				errorFileList.add("UserSpace[" + userName + "]: " + path);
			}
			Log.error(getClass(),
					"⚠ Failed to sync user workspace file for '" + userName + "': " + path + " - " + ex.getMessage());
			Log.exception(getClass(), ex);
		} catch (final Error er) {
			if (errorFileList != null) {
				errorFileList.add("UserSpace[" + userName + "]: " + path);
			}
			Log.error(getClass(),
					"⚠ Error syncing user workspace file for '" + userName + "': " + path + " - " + er.getMessage());
		}
	}

	/**
	 * The trailing separator stops sibling prefixes from matching: base "/r/users_space/bob"
	 * becomes "/r/users_space/bob/", so "/r/users_space/bob2/x" is not inside. IOException from
	 * canonicalisation reaches the caller's Exception handler.
	 */
	private static boolean isInsideDirectory(final File baseDir, final File target)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Failures are only logged at debug level and are not added to errorFileList.
	 */
	public void delete() {
		try {
			FileUtil.deleteFile(path);
		} catch (final Exception e) {
			Log.debug(getClass(), e.getMessage());
		}
	}

	/**
	 * Returns null when path or acctRoot is null or the path does not start with the root
	 * (ignoring case). Root "/data/" and path "/data/a/x.json" give "a/x.json"; root "/data" skips
	 * one more character and gives the same result.
	 */
	public String getRelativePath() {
		String relPath = null;
		if (path != null && acctRoot != null
				&& path.toLowerCase().startsWith(acctRoot.toLowerCase())) {
			if (acctRoot.endsWith("/") || acctRoot.endsWith("\\"))
				relPath = path.substring(acctRoot.length());
			else
				relPath = path.substring(acctRoot.length() + 1);
		}
		return relPath;
	}

	@Override
	public int compareTo(final Object fs) {
		int result = 0;
		if (fs instanceof FileStats) {
			final FileStats f = (FileStats) fs;
			if (f.getLastModified() > lastModified) {
				result = 1;
			} else {
				result = -1;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Shows the name with a localized label and the modification time as a Date.
		return name + " [" + LocalizedText.getLocalizedString("FRG_LAST_MOD_") + new Date(lastModified)
				+ "]";
	}
}
