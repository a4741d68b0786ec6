package com.norsalor.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.oam.synchronizer.FileStats;
import com.norsalor.util.log.LogInitializer;
import com.norsalor.util.log.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;

import javax.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * File helpers shared by the server, the Workbench client and the tools.
 * <p>
 * Many methods take a location type that says what a relative path is relative to
 * (see {@link #prefixFile(String, int)}):
 * <ul>
 *   <li>{@link #ACCOUNT_ROOT} (1): the account root (templates, workflows, plugins)</li>
 *   <li>{@link #DATA_ARCHIVE_ROOT} (2): the data archive (transaction data by account/group/date)</li>
 *   <li>{@link #BRIDGEGATE_ROOT} (3): the application server's root, holding "webapps/..." (SERVER_ROOT)</li>
 *   <li>{@link #ROOT} (4): the root directory ("servicepack", "users_space", "lib")</li>
 *   <li>any other value (0, -1): the path is used as given</li>
 * </ul>
 */
public class FileUtil {

	public static final int AS_GIVEN = -1;
	public static final int ACCOUNT_ROOT = 1;
	public static final int DATA_ARCHIVE_ROOT = 2;
	public static final int BRIDGEGATE_ROOT = 3;
	public static final int ROOT = 4;

	/** Directory listing type: subdirectories only. */
	public static final String DIRECTORY = "DIRECTORY";
	/** Directory listing type: every file, whatever its extension. */
	public static final String ALL_FILE_TYPES = "ALL_FILE_TYPES";

	private static final int BUFFER_SIZE = 64 * 1024;

	// characters that no file name may hold on any of the supported file systems
	private static final Pattern INVALID_FILE_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
	// a directory may hold separators, but none of the other reserved characters
	private static final Pattern INVALID_DIR_NAME_CHARS = Pattern.compile("[*?\"<>|\\p{Cntrl}]");
	private static final Pattern VALID_QUEUE_NAME = Pattern.compile("[A-Za-z0-9_.\\-/\\\\:$#]+");
	private static final Pattern WINDOWS_DRIVE = Pattern.compile("^[A-Za-z]:[\\\\/].*");

	private static Tika tika;

	/**
	 * Returns "" for null, otherwise the path with only forward slashes apart from a kept leading
	 * "\\\\" (UNC). The same rule as the logging set-up uses.
	 */
	public static String makePathConsistant(String path) {
		return LogInitializer.makePathConsistant(path);
	}

	/**
	 * Puts the root directory of the given location type in front of a relative path. An absolute
	 * path and an unknown location type leave the path as given.
	 */
	public static String prefixFile(String fileName, int locationType) {
		if (fileName == null) {
			fileName = "";
		}
		String root = getRootForLocation(locationType);
		if (root == null || isAbsolutePath(fileName) && new File(fileName).getPath().startsWith(new File(root).getPath())) {
			return fileName;
		}
		if (fileName.startsWith("/") || fileName.startsWith("\\")) {
			fileName = fileName.substring(1);
		}
		return makePathConsistant(root + "/" + fileName);
	}

	private static String getRootForLocation(int locationType) {
		switch (locationType) {
			case ACCOUNT_ROOT:
				return BridgeGateController.getInstance().getAccountRootDir();
			case DATA_ARCHIVE_ROOT:
				return BridgeGateController.getInstance().getDataArchiveRootDir();
			case BRIDGEGATE_ROOT:
				return BridgeGateController.getInstance().getServerRootDir();
			case ROOT:
				return BridgeGateController.getRootDir();
			default:
				return null;
		}
	}

	/**
	 * The archive directory of a relative path (account/group): data archive root + path. The
	 * directory is created when missing, so files can be written under it.
	 */
	public static String makeFilePath(String relativePath) {
		String path = prefixFile(relativePath, DATA_ARCHIVE_ROOT);
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.warn(FileUtil.class, "Could not create directory " + dir.getAbsolutePath());
		}
		return path;
	}

	/** The archive folder name of a day: yyyyMMdd. */
	public static String getArchiveDateString(Date archiveDate) {
		return new SimpleDateFormat("yyyyMMdd").format(archiveDate != null ? archiveDate : new Date());
	}

	public static String getArchiveDateString(long archiveTimeMillis) {
		return getArchiveDateString(new Date(archiveTimeMillis));
	}

	public static String getArchiveDateString(Calendar archiveDate) {
		return getArchiveDateString(archiveDate != null ? archiveDate.getTime() : null);
	}

	/** The last element of a path, split at '/' or '\'. */
	public static String getFileNameFromPath(String path) {
		if (path == null) {
			return null;
		}
		return FilenameUtils.getName(path);
	}

	/** The extension of a file name with its dot (".csv"), or null when it has none. */
	public static String findType(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = getFileNameFromPath(fileName);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		return name.substring(dot);
	}

	public static boolean isHTML(String fileName) {
		if (fileName == null) {
			return false;
		}
		String lower = fileName.toLowerCase();
		return lower.endsWith(".html") || lower.endsWith(".htm");
	}

	public static boolean isAbsolutePath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		return path.startsWith("/") || path.startsWith("\\") || WINDOWS_DRIVE.matcher(path).matches()
				|| new File(path).isAbsolute();
	}

	/** A plain file name: not empty, no separators, no reserved characters, not "." or "..". */
	public static boolean validateFileName(String fileName) {
		if (fileName == null || fileName.trim().isEmpty()) {
			return false;
		}
		if (".".equals(fileName) || "..".equals(fileName)) {
			return false;
		}
		return !INVALID_FILE_NAME_CHARS.matcher(fileName).find();
	}

	/**
	 * A directory below a root: separators are allowed, but no ".." step (which would leave the
	 * root) and no reserved characters. A null or empty directory means the root itself.
	 */
	public static boolean validateDirName(String dirName) {
		if (dirName == null || dirName.isEmpty()) {
			return true;
		}
		if (INVALID_DIR_NAME_CHARS.matcher(dirName).find()) {
			return false;
		}
		for (String step : makePathConsistant(dirName).split("/")) {
			if ("..".equals(step.trim())) {
				return false;
			}
		}
		// a drive letter may only start the path
		return dirName.lastIndexOf(':') <= 1;
	}

	public static boolean validateQueueName(String queueName) {
		return queueName != null && VALID_QUEUE_NAME.matcher(queueName).matches();
	}

	/**
	 * Creates the parent directories of a file path. Returns true if they exist afterwards.
	 */
	public static boolean checkDirectoryPath(String filePath) {
		if (filePath == null) {
			return false;
		}
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent == null || parent.exists()) {
			return true;
		}
		boolean made = parent.mkdirs();
		if (!made) {
			Log.warn(FileUtil.class, "Could not create directory " + parent.getAbsolutePath());
		}
		return made || parent.exists();
	}

	public static boolean createDirectory(String dirPath, int locationType) {
		File dir = new File(prefixFile(dirPath, locationType));
		if (dir.isDirectory()) {
			return true;
		}
		boolean made = dir.mkdirs();
		if (!made) {
			Log.warn(FileUtil.class, "Could not create directory " + dir.getAbsolutePath());
		}
		return made;
	}

	/** Copies a file, creating the target's directories. Returns false (logged) on failure. */
	public static boolean copyFile(String sourcePath, String destPath) {
		try {
			File dest = new File(destPath);
			checkDirectoryPath(dest.getAbsolutePath());
			FileUtils.copyFile(new File(sourcePath), dest);
			return true;
		} catch (IOException e) {
			Log.error(FileUtil.class, "Could not copy " + sourcePath + " to " + destPath + ": " + e.getMessage(), e);
			return false;
		}
	}

	public static boolean copyFile(File source, File dest) {
		return copyFile(source.getAbsolutePath(), dest.getAbsolutePath());
	}

	/**
	 * Deletes a file, or a directory with all it holds.
	 */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			try {
				FileUtils.deleteDirectory(file);
				return true;
			} catch (IOException e) {
				Log.error(FileUtil.class, "Could not delete " + path + ": " + e.getMessage(), e);
				return false;
			}
		}
		return file.delete();
	}

	/**
	 * Writes the bytes to the path (relative to the given location), creating its directories,
	 * and returns the written file.
	 */
	public static File writeFile(byte[] data, String path, int locationType) throws IOException {
		File file = new File(prefixFile(path, locationType));
		checkDirectoryPath(file.getAbsolutePath());
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			if (data != null) {
				out.write(data);
			}
		}
		return file;
	}

	/**
	 * Copies the file at sourcePath to the path relative to the given location and returns the
	 * written file.
	 */
	public static File writeFile(String sourcePath, String path, int locationType) throws IOException {
		File file = new File(prefixFile(path, locationType));
		checkDirectoryPath(file.getAbsolutePath());
		FileUtils.copyFile(new File(sourcePath), file);
		return file;
	}

	/** Writes the stream to its end into the file, creating its directories. The stream is not closed. */
	public static long writeToFile(InputStream in, String path) throws IOException {
		File file = new File(path);
		checkDirectoryPath(file.getAbsolutePath());
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			return IOUtils.copyLarge(in, out);
		}
	}

	public static boolean setFileLastModified(String path, int locationType, long lastModified) {
		File file = new File(prefixFile(path, locationType));
		return file.exists() && file.setLastModified(lastModified);
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		return FileUtils.readFileToByteArray(file);
	}

	public static byte[] readFileAsBytes(String path) throws IOException {
		return getBytesFromFile(new File(path));
	}

	/**
	 * Reads the stream to its end, or to at most maxLength bytes when maxLength is not negative.
	 * The stream is not closed.
	 */
	public static byte[] readStreamAsBytes(InputStream in, long maxLength) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (maxLength < 0) {
			IOUtils.copyLarge(in, buffer);
		} else {
			IOUtils.copyLarge(in, buffer, 0, maxLength);
		}
		return buffer.toByteArray();
	}

	/**
	 * Reads a text file in the given encoding with its lines joined by lineSeparator (each line
	 * ends with it).
	 */
	public static String getFileAsFormattedString(String path, String lineSeparator, String encoding) throws IOException {
		Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset))) {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(lineSeparator);
			}
		}
		return sb.toString();
	}

	/**
	 * Names (not paths) in a directory relative to the given location, sorted: the
	 * subdirectories for {@link #DIRECTORY}, every file for {@link #ALL_FILE_TYPES}, else the
	 * files whose name ends with the given extension (case ignored, with or without its dot).
	 * Null when the directory does not exist.
	 */
	public static String[] getDirectoryListing(String dirPath, int locationType, String type) {
		File dir = new File(prefixFile(dirPath, locationType));
		if (!dir.isDirectory()) {
			return null;
		}
		final String listType = type == null ? ALL_FILE_TYPES : type;
		final String ext;
		if (DIRECTORY.equals(listType) || ALL_FILE_TYPES.equals(listType)) {
			ext = null;
		} else {
			ext = (listType.startsWith(".") ? listType : "." + listType).toLowerCase();
		}
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (DIRECTORY.equals(listType)) {
					return f.isDirectory();
				}
				if (!f.isFile()) {
					return false;
				}
				return ext == null || f.getName().toLowerCase().endsWith(ext);
			}
		});
		if (files == null) {
			return null;
		}
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		Arrays.sort(names);
		return names;
	}

	/**
	 * The stats (path, name, last change) of the files directly in a directory below the account
	 * root whose names end with the extension (case ignored). Empty when the directory is missing.
	 */
	public static List<FileStats> getFileStatsForDirectory(String dirPath, String extension, List<String> errorFileList) {
		String acctRoot = BridgeGateController.getInstance().getAccountRootDir();
		List<FileStats> stats = new ArrayList<FileStats>();
		File dir = new File(prefixFile(dirPath, ACCOUNT_ROOT));
		final String ext = extension == null ? "" : extension.toLowerCase();
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().toLowerCase().endsWith(ext);
			}
		});
		if (files == null) {
			return stats;
		}
		Arrays.sort(files);
		for (File f : files) {
			stats.add(new FileStats(acctRoot, makePathConsistant(f.getAbsolutePath()), f.getName(), f.lastModified(), errorFileList));
		}
		return stats;
	}

	/** Every file (not directory) below the directory, at any depth, sorted by path. */
	public static ArrayList<File> getFileListing(File dir) {
		ArrayList<File> result = new ArrayList<File>();
		collectFiles(dir, null, result);
		result.sort(Comparator.comparing(File::getPath));
		return result;
	}

	private static void collectFiles(File dir, Pattern namePattern, List<File> result) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collectFiles(f, namePattern, result);
			} else if (namePattern == null || namePattern.matcher(f.getName()).matches()) {
				result.add(f);
			}
		}
	}

	/** A '*' and '?' wildcard as a regular expression, matched against the whole name. */
	private static Pattern wildcardPattern(String wildcard) {
		StringBuilder regex = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * The files directly in the directory whose names match the wildcard ("as2-log*.txt"), newest
	 * first. An empty array when the directory does not exist.
	 */
	public static File[] getFileListingFiltered(String dirPath, String wildcard) {
		final Pattern pattern = wildcardPattern(wildcard);
		File[] files = new File(dirPath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && pattern.matcher(f.getName()).matches();
			}
		});
		if (files == null) {
			return new File[0];
		}
		return sortByLastModifiedTime(files, false);
	}

	/**
	 * The files at any depth below the directory whose names match the wildcard
	 * ("bg_transactions*"), newest first. An empty array when the directory does not exist.
	 */
	public static File[] sortFileListRecursively(String dirPath, String wildcard) {
		List<File> result = new ArrayList<File>();
		if (dirPath != null) {
			collectFiles(new File(dirPath), wildcardPattern(wildcard), result);
		}
		return sortByLastModifiedTime(result.toArray(new File[0]), false);
	}

	/** Sorts the files by modification time, oldest first when ascending, else newest first. */
	public static File[] sortByLastModifiedTime(File[] files, boolean ascending) {
		if (files == null) {
			return null;
		}
		Comparator<File> byTime = Comparator.comparingLong(File::lastModified);
		Arrays.sort(files, ascending ? byTime : byTime.reversed());
		return files;
	}

	/**
	 * A temporary file in the directory named dirName under the data temp root. The prefix and
	 * suffix ("DAT" or ".dat") make up the name around a unique part. The file exists afterwards.
	 */
	public static String getTempFileName(String dirName, String prefix, String suffix) throws IOException {
		File dir = new File(BridgeGateController.getInstance().getDataTempRootDir(), dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Could not create temp directory " + dir.getAbsolutePath());
		}
		String ext = suffix == null || suffix.isEmpty() || suffix.startsWith(".") ? suffix : "." + suffix;
		String pre = prefix == null || prefix.length() < 3 ? (prefix == null ? "" : prefix) + "tmp" : prefix;
		return makePathConsistant(File.createTempFile(pre, ext, dir).getAbsolutePath());
	}

	/**
	 * True if the file is there and readable; otherwise the reason is added to the message
	 * buffer.
	 */
	public static boolean existsAndReadable(File file, StringBuilder message) {
		if (file == null || !file.exists()) {
			if (message != null) {
				message.append("File not found: ").append(file == null ? "null" : file.getAbsolutePath());
			}
			return false;
		}
		if (!file.isFile() || !file.canRead()) {
			if (message != null) {
				message.append("File not readable: ").append(file.getAbsolutePath());
			}
			return false;
		}
		return true;
	}

	/** True when a limit is set (not negative) and the file is larger than it (bytes). */
	public static boolean fileExceedsLimit(File file, long maxSize) {
		return maxSize > -1 && file != null && file.length() > maxSize;
	}

	/**
	 * Copies the local file to the stream and returns the bytes copied.
	 */
	public static byte[] streamLocalFileAsBinary(String localPath, OutputStream out) throws IOException {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(localPath)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				copy.write(buffer, 0, len);
			}
		}
		out.flush();
		return copy.toByteArray();
	}

	/**
	 * Sends a file that is no longer on disk (locationType as for prefixFile) out of the zipped
	 * data history to the response as a download named downloadName; returns the bytes sent.
	 */
	public static byte[] streamLocalFileAsBinaryFromHistory(String fileName, int locationType, HttpServletResponse response,
			String downloadName) {
		return ZipUtil.streamFileAsBytesFromZippedHistory(fileName, locationType, response, downloadName);
	}

	/**
	 * Sends the stream (at most maxLength bytes when not negative) to the response as a download
	 * named downloadName and returns the bytes sent. The input stream is not closed.
	 */
	public static byte[] writeStreamToBufferedOutputStream(InputStream in, long maxLength, HttpServletResponse response,
			String downloadName) throws IOException {
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
		response.setStatus(HttpServletResponse.SC_OK);
		byte[] data = readStreamAsBytes(in, maxLength);
		try (BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream())) {
			out.write(data);
		}
		return data;
	}

	/**
	 * Content type of a file from its name, and from its first bytes where the name says
	 * nothing. Null if neither tells.
	 */
	public static String getFileType(File file, String fileName) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		if (type == null && file != null && file.isFile()) {
			try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(file))) {
				type = URLConnection.guessContentTypeFromStream(in);
			} catch (IOException e) {
				Log.debug(FileUtil.class, "Could not read " + file + ": " + e.getMessage());
			}
		}
		return type;
	}

	/** Content type of a file as Apache Tika detects it (by content and name). */
	public static String getFileTypeFromTika(File file) {
		try {
			return getTika().detect(file);
		} catch (IOException e) {
			Log.debug(FileUtil.class, "Tika could not read " + file + ": " + e.getMessage());
			return getTika().detect(file.getName());
		}
	}

	/**
	 * The temporary I/O directory of a transaction's workflow group: data temp root/account/group.
	 * The directory is created when missing.
	 */
	public static String getComGroupIOTemp(Transaction trans) {
		File dir = new File(BridgeGateController.getInstance().getDataTempRootDir(),
				trans.getAccountName() + File.separator + trans.getWorkflowGroupName());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.warn(FileUtil.class, "Could not create directory " + dir.getAbsolutePath());
		}
		return makePathConsistant(dir.getAbsolutePath());
	}

	/**
	 * Every regular file below the root (at any depth) with the SHA-1 of its content in hex,
	 * ordered by path. The client updater compares it with the SHA-1 of its own copy.
	 */
	public static Stream<Tuple2<Path, String>> getSHAsForFileTree(Path root) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(java.util.stream.Collectors.toList());
		}
		return files.stream().map(path -> {
			try (InputStream in = Files.newInputStream(path)) {
				return new Tuple2<Path, String>(path, DigestUtils.sha1Hex(in));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	private static synchronized Tika getTika() {
		if (tika == null) {
			tika = new Tika();
		}
		return tika;
	}
}
