package com.norsalor.bridgegate.ejb.file;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.oam.synchronizer.FileStats;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of this server: templates, workflows and plugins under the account root, the data
 * archive, the installation and root folders, and the users' own spaces. A relative path is
 * taken relative to the folder of its location type (see {@link FileUtil#prefixFile(String, int)};
 * {@link #USER_SPACE} is the "accounts" folder of a user's space). "All servers" are the servers
 * of the cluster this server can reach, which is this server itself; another server's address is
 * refused.
 * <p>
 * A write may carry the revision record of a template, "node~revision~user~date": the revision,
 * user and date are stored in the preferences node of the template (REVISION_ID, USERNAME, DATE).
 */
public class FileBean implements IFile {
	/** Location type of a user's space: BridgeGateController.getUserRootDir(user) + "/accounts". */
	public static final int USER_SPACE = 6;

	private static final FileBean instance = new FileBean();

	public static FileBean getInstance() {
		return instance;
	}

	// ------------------------------------------------------------------ paths

	public String prefixFile(String path, int fileType) {
		return resolve(path, fileType, null).getPath().replace('\\', '/');
	}

	/** The file of a path of the given location type; a user's space needs the user. */
	private static File resolve(String path, int fileType, String user) {
		if (fileType != USER_SPACE) {
			return new File(FileUtil.prefixFile(path, fileType));
		}
		if (user == null || user.trim().isEmpty()) {
			throw new BridgeGateException("No user given for a path in the user space: " + path);
		}
		String base = FileUtil.makePathConsistant(BridgeGateController.getUserRootDir(user) + "/accounts");
		String p = path == null ? "" : FileUtil.makePathConsistant(path);
		if (FileUtil.isAbsolutePath(p) && p.startsWith(base)) {
			return new File(p);
		}
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return new File(base + "/" + p);
	}

	/** Refuses another server than this one: only this server's files are reachable here. */
	private static void checkServer(String server) {
		if (server == null || server.trim().isEmpty()) {
			return;
		}
		String host = server.trim();
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(':') == colon) {
			host = host.substring(0, colon);
		}
		try {
			InetAddress a = InetAddress.getByName(host);
			if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.equals(SystemManager.getLocalServer()) || NetworkInterface.getByInetAddress(a) != null) {
				return;
			}
		} catch (Exception e) {
			Log.debug(FileBean.class, "Unknown server " + server + ": " + e.getMessage());
		}
		throw new BridgeGateException("The server " + server + " is not reachable from this server");
	}

	// ------------------------------------------------------------------ reading

	public String getFile(String path, int fileType) {
		return readText(resolve(path, fileType, null), -1, true, null);
	}

	/** Reads the file; with validate set, a missing file is an error instead of an empty text. */
	public String getFile(String path, int fileType, int validate) {
		File f = resolve(path, fileType, null);
		if (validate != 0 && !f.isFile()) {
			throw new BridgeGateException("File not found: " + f.getPath());
		}
		return readText(f, -1, true, null);
	}

	/** The last linesBack lines of the file (all when negative) in the given character set. */
	public String getFile(String path, int fileType, int linesBack, String charsetName) {
		return readText(resolve(path, fileType, null), linesBack, true, charsetName);
	}

	/** The file on the server: its last (fromEnd) or first linesBack lines, all when negative. */
	public String getFile(String server, String path, int fileType, int linesBack, boolean fromEnd) {
		checkServer(server);
		return readText(resolve(path, fileType, null), linesBack, fromEnd, null);
	}

	public byte[] getFileAsBinary(String path, int fileType) {
		return readBytes(resolve(path, fileType, null));
	}

	public byte[] getFileAsBinary(String server, String path, int fileType) {
		checkServer(server);
		return readBytes(resolve(path, fileType, null));
	}

	/** The content of the template's newest revision stored at or before the time (seconds; 0 or less: the newest). */
	public byte[] getFileAsBinaryFromHistory(String path, int timeSeconds) {
		com.norsalor.oam.Template t = revision(path, timeSeconds <= 0 ? -1 : timeSeconds * 1000L);
		return t == null ? null : t.getData().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The file's text (FILE, the last linesBack lines, all when negative) with its stats:
	 * FILE_NAME, FILE_PATH, FILE_SIZE, LAST_MODIFIED (milliseconds), EXISTS.
	 */
	public HashMap getFileWithStats(String path, int fileType, int linesBack, String charsetName) {
		File f = resolve(path, fileType, null);
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("FILE", readText(f, linesBack, true, charsetName));
		m.put("FILE_NAME", f.getName());
		m.put("FILE_PATH", f.getPath().replace('\\', '/'));
		m.put("FILE_SIZE", String.valueOf(f.length()));
		m.put("LAST_MODIFIED", String.valueOf(f.lastModified()));
		m.put("EXISTS", String.valueOf(f.isFile()));
		return m;
	}

	/** As {@link #getFileWithStats}, from the newest revision at or before the time (seconds; 0 or less: the newest). */
	public HashMap getFileWithStatsFromHistory(String path, int fileType, int timeSeconds, String charsetName) {
		return new HashMap<String, String>(locateFileFromHistory(path, fileType, timeSeconds <= 0 ? -1 : timeSeconds * 1000L, charsetName));
	}

	public String locateFile(String path, int fileType, long linesBack) {
		return locateFile(path, fileType, linesBack, true, null);
	}

	public String locateFile(String path, int fileType, long linesBack, String charsetName) {
		return locateFile(path, fileType, linesBack, true, charsetName);
	}

	/** The file of this server: its last (fromEnd) or first linesBack lines, all when negative. */
	public String locateFile(String path, int fileType, long linesBack, boolean fromEnd, String charsetName) {
		return readText(resolve(path, fileType, null), linesBack > Integer.MAX_VALUE ? -1 : (int) linesBack, fromEnd, charsetName);
	}

	/**
	 * The newest revision of the template at or before the time (milliseconds; negative: the
	 * newest): FILE, FILE_NAME, FILE_PATH, REVISION_ID, USERNAME, DATE, COMMENT; empty when it
	 * has none.
	 */
	public Map<String, String> locateFileFromHistory(String path, int fileType, long timeMillis, String charsetName) {
		Map<String, String> m = new HashMap<String, String>();
		com.norsalor.oam.Template t = revision(path, timeMillis);
		if (t != null) {
			m.put("FILE", t.getData());
			m.put("FILE_NAME", new File(t.getPath()).getName());
			m.put("FILE_PATH", t.getPath());
			m.put("REVISION_ID", t.getRevisionId());
			m.put("USERNAME", t.getLastModifiedUser());
			m.put("DATE", t.getlastModifiedTS() == null ? "" : String.valueOf(t.getlastModifiedTS().getTime()));
			m.put("COMMENT", t.getComment());
		}
		return m;
	}

	public byte[] locateFileAsBinary(String path, int fileType) {
		return readBytes(resolve(path, fileType, null));
	}

	/** The content of the template's newest revision, or null. */
	public byte[] locateFileAsBinaryFromHistory(String path, int fileType) {
		com.norsalor.oam.Template t = revision(path, -1);
		return t == null ? null : t.getData().getBytes(StandardCharsets.UTF_8);
	}

	/** A template of the account root as the cluster holds it: this server's copy, null when it has none. */
	public String getFileFromCluster(String path) {
		File f = resolve(path, FileUtil.ACCOUNT_ROOT, null);
		return f.isFile() ? readText(f, -1, true, null) : null;
	}

	private static com.norsalor.oam.Template revision(String path, long timeMillis) {
		return timeMillis < 0 ? AdminPersister.getInstance().getLatestRevisionHistory(path) : AdminPersister.getInstance().getRevisionHistoryAsOf(path, timeMillis);
	}

	private static byte[] readBytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new BridgeGateException("Unable to read " + f.getPath() + ": " + e.getMessage(), e);
		}
	}

	/** The text of the file ("" when it does not exist), cut to linesBack lines from its end or start. */
	private static String readText(File f, int linesBack, boolean fromEnd, String charsetName) {
		if (!f.isFile()) {
			return "";
		}
		Charset cs = charsetName == null || charsetName.trim().isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
		String text = new String(readBytes(f), cs);
		if (linesBack < 0) {
			return text;
		}
		String[] lines = text.split("\r?\n", -1);
		int n = lines.length;
		if (n > 0 && lines[n - 1].isEmpty()) {
			n--;
		}
		Deque<String> kept = new ArrayDeque<String>();
		int from = fromEnd ? Math.max(0, n - linesBack) : 0;
		int to = fromEnd ? n : Math.min(n, linesBack);
		for (int i = from; i < to; i++) {
			kept.add(lines[i]);
		}
		return String.join("\n", kept) + (kept.isEmpty() ? "" : "\n");
	}

	// ------------------------------------------------------------------ writing

	public void writeFile(String data, String path, int fileType) throws BridgeGateException {
		writeFile(data, path, fileType, null, null);
	}

	public void writeFile(String data, String path, int fileType, String revisionRecord) throws BridgeGateException {
		writeFile(data, path, fileType, revisionRecord, null);
	}

	/**
	 * Writes the text to the path and stores its revision record; a path in a user's space is of
	 * the given user, else of the user the record names.
	 */
	public void writeFile(String data, String path, int fileType, String revisionRecord, String user) throws BridgeGateException {
		String[] rec = revisionRecord == null ? new String[0] : revisionRecord.split("~", -1);
		if ((user == null || user.trim().isEmpty()) && rec.length > 2) {
			user = rec[2].trim();
		}
		write(data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8), resolve(path, fileType, user));
		storeRevision(rec);
	}

	public void writeFile(byte[] data, String path, int fileType) throws BridgeGateException {
		write(data, resolve(path, fileType, null));
	}

	private static void write(byte[] data, File f) {
		try {
			FileUtil.writeFile(data, f.getAbsolutePath(), FileUtil.AS_GIVEN);
			Log.debug(FileBean.class, "Wrote " + f.getPath());
		} catch (IOException e) {
			throw new BridgeGateException("Unable to write " + f.getPath() + ": " + e.getMessage(), e);
		}
	}

	/** Stores REVISION_ID, USERNAME and DATE of a record "node~revision~user~date" in its preferences node. */
	private static void storeRevision(String[] rec) {
		if (rec.length < 4 || rec[0].trim().isEmpty()) {
			return;
		}
		try {
			java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(rec[0].trim());
			if (!rec[1].trim().isEmpty()) {
				prefs.put("REVISION_ID", rec[1].trim());
			}
			prefs.put("USERNAME", rec[2].trim());
			prefs.put("DATE", rec[3].trim());
		} catch (RuntimeException e) {
			Log.warn(FileBean.class, "Unable to store the revision of " + rec[0] + ": " + e.getMessage());
		}
	}

	public void writeFileToAllServers(String data, String path, int fileType) throws BridgeGateException {
		writeFile(data, path, fileType, null, null);
	}

	public void writeFileToAllServers(String data, String path, int fileType, String revisionRecord) throws BridgeGateException {
		writeFile(data, path, fileType, revisionRecord, null);
	}

	public void writeFileToAllServers(byte[] data, String path, int fileType) throws BridgeGateException {
		writeFile(data, path, fileType);
	}

	public void writeFileToServer(String server, String data, String path, int fileType) {
		checkServer(server);
		writeFile(data, path, fileType, null, null);
	}

	public void writeFileToServer(String server, String data, String path, int fileType, String revisionRecord) throws BridgeGateException {
		checkServer(server);
		writeFile(data, path, fileType, revisionRecord, null);
	}

	public void writeFileToServer(String server, byte[] data, String path, int fileType) throws BridgeGateException {
		checkServer(server);
		writeFile(data, path, fileType);
	}

	public void setFileLastModified(String path, int fileType, long lastModified) {
		File f = resolve(path, fileType, null);
		if (!f.exists() || !f.setLastModified(lastModified)) {
			Log.warn(getClass(), "Unable to set the time of " + f.getPath());
		}
	}

	// ------------------------------------------------------------------ deleting, folders, copies

	public void deleteFileFromAllServers(String path, int fileType) {
		delete(resolve(path, fileType, null), null);
	}

	/** Deletes the file (or folder with its content) for the user; in a user's space, of that user. */
	public void deleteFileFromAllServers(String path, String user, int fileType) {
		delete(resolve(path, fileType, user), user);
	}

	private static boolean delete(File f, String user) {
		boolean done = FileUtil.deleteFile(f.getPath());
		Log.debug(FileBean.class, (done ? "Deleted " : "Nothing to delete at ") + f.getPath() + (user == null ? "" : " for " + user));
		return done;
	}

	public boolean deleteFile(String path) {
		return FileUtil.deleteFile(path);
	}

	/** Deletes the file; a folder only when isDir is set (then with its content). */
	public boolean deleteFile(String path, int isDir) {
		File f = new File(path);
		if (f.isDirectory() && isDir == 0) {
			Log.warn(getClass(), "Not deleting the folder " + path + ": a file was asked for");
			return false;
		}
		return FileUtil.deleteFile(path);
	}

	public void createDirectory(String dir, int fileType) throws BridgeGateException {
		File f = resolve(dir, fileType, null);
		if (!f.isDirectory() && !f.mkdirs()) {
			throw new BridgeGateException("Unable to create the folder " + f.getPath());
		}
	}

	public void createDirOnServer(String server, String dir, int fileType) throws BridgeGateException {
		checkServer(server);
		createDirectory(dir, fileType);
	}

	public void copyFile(String source, String target, int fileType) throws BridgeGateException {
		File from = resolve(source, fileType, null);
		File to = resolve(target, fileType, null);
		if (!from.isFile() || !FileUtil.copyFile(from, to)) {
			throw new BridgeGateException("Unable to copy " + from.getPath() + " to " + to.getPath());
		}
	}

	public void copyFilesOnServer(String server, String source, String target, int fileType) throws BridgeGateException {
		checkServer(server);
		copyFile(source, target, fileType);
	}

	// ------------------------------------------------------------------ listings

	public String[] getDirectoryListing(String dir, int fileType, String type) {
		return FileUtil.getDirectoryListing(resolve(dir, fileType, null).getPath(), FileUtil.AS_GIVEN, type);
	}

	public List<FileStats> getFileStatsForDirectory(String dir, String extension) {
		return getFileStatsForDirectory(dir, extension, null);
	}

	/**
	 * The stats of the files with the extension in the folder of the account root (all files when
	 * the extension is empty), and in the listed subfolders of it when given.
	 */
	public List<FileStats> getFileStatsForDirectory(String dir, String extension, List<String> subDirectories) {
		String acctRoot = FileUtil.makePathConsistant(BridgeGateController.getInstance().getAccountRootDir());
		File base = resolve(dir, FileUtil.ACCOUNT_ROOT, null);
		List<File> dirs = new ArrayList<File>();
		if (subDirectories == null || subDirectories.isEmpty()) {
			dirs.add(base);
		} else {
			for (String sub : subDirectories) {
				dirs.add(new File(base, sub));
			}
		}
		final String ext = extension == null ? "" : extension.toLowerCase();
		List<FileStats> stats = new ArrayList<FileStats>();
		List<String> errors = new ArrayList<String>();
		for (File d : dirs) {
			File[] files = d.listFiles();
			if (files == null) {
				continue;
			}
			for (File f : files) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(ext)) {
					stats.add(new FileStats(acctRoot, FileUtil.makePathConsistant(f.getPath()), f.getName(), f.lastModified(), errors));
				}
			}
		}
		return stats;
	}

	public void clearTemplateCache() {
		BridgeGateController.getInstance().refreshWfGroupMap();
	}
}
