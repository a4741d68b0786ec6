/*
 * Moves files between the workflow and an FTP server through one adapter instance. attr feeds
 * every setting through session-variable expansion, and connect builds a logged-in client from
 * those settings. readDataFromAdapter opens the client field on first use and keeps it for the
 * whole run. It returns one file per call and leaves its name in currentFile for
 * closeDataCollector, which deletes that file and disconnects once no more files wait.
 * testConnection and writeDataToAdapter each open and close their own connection, separate from
 * the reading client.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Reads files from and writes files to an FTP server (adapter type FTP), with Apache commons-net.
 * The server is CONNECTIONSTRING (the host) on PORT (21 when not set), logged in as USERNAME with
 * PASSWORD; SSL TRUE uses FTPS, PASSIVE_MODE FALSE active mode (passive is the default). Files
 * move in binary mode, in the remote folder FILE_LOCATION (the login folder when not set).
 * Reading takes the first file (by name) that matches FILENAMEMASK (a glob such as *.txt) and
 * was not yet read in this run, and deletes it from the server once read successfully unless
 * DELETE is FALSE (as for a FILE get data). Writing stores the data as FILENAME.
 */
public class FTPAdapter extends AdapterBase implements IAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * The connection shared by the reads of one run. The first read opens it, later reads reuse it
	 * while files remain, and closeDataCollector or finalizeAction closes it; being transient, it
	 * is never serialized.
	 */
	private transient FTPClient client = null;
	/**
	 * Remote name of the file the last read returned, which closeDataCollector deletes; null when
	 * the last read found nothing.
	 */
	private String currentFile = null;

	public String getAdapterType() {
		return "FTP";
	}

	/**
	 * A missing key or a null map gives null, so callers treat null and blank alike as not set;
	 * other values go through session-variable expansion.
	 */
	private String attr(String key) {
		Object v = attributeMap != null ? attributeMap.get(key) : null;
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	/** A client connected and logged in to the server, in binary mode, in FILE_LOCATION. */
	private FTPClient connect() throws IOException {
		String host = attr("CONNECTIONSTRING");
		if (host == null || host.trim().length() == 0) {
			throw new IllegalArgumentException("CONNECTIONSTRING (the FTP host) is not set");
		}
		String port = attr("PORT");
		FTPClient ftp = isAttributeTrue("SSL") ? new FTPSClient() : new FTPClient();
		// A blank PORT uses 21; a non-numeric PORT throws NumberFormatException before any socket
		// is opened, because the argument is evaluated first.
		ftp.connect(host.trim(), port == null || port.trim().length() == 0 ? FTP.DEFAULT_PORT : Integer.parseInt(port.trim()));
		// Any failure after the socket opened disconnects before rethrowing, so a half-set-up
		// client is not left connected.
		try {
			// connect() itself accepts a negative greeting, so the reply code is checked here.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new IOException("The FTP server refused the connection: " + ftp.getReplyString().trim());
			}
			if (!ftp.login(attr("USERNAME"), attr("PASSWORD"))) {
				throw new IOException("Login failed: " + ftp.getReplyString().trim());
			}
			// For FTPS, PBSZ 0 and PROT P are sent after login so the data channel is encrypted as
			// well as the control channel.
			if (ftp instanceof FTPSClient) {
				((FTPSClient) ftp).execPBSZ(0);
				((FTPSClient) ftp).execPROT("P");
			}
			// Only the text FALSE, in any case, selects active mode; a missing or any other value
			// means passive.
			if ("FALSE".equalsIgnoreCase(attr("PASSIVE_MODE"))) {
				ftp.enterLocalActiveMode();
			} else {
				ftp.enterLocalPassiveMode();
			}
			// Binary type keeps file bytes unchanged in both directions.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			String dir = attr("FILE_LOCATION");
			// A folder that cannot be entered fails the connect, rather than letting the adapter
			// list or store in the login folder.
			if (dir != null && dir.trim().length() > 0 && !ftp.changeWorkingDirectory(dir.trim())) {
				throw new IOException("Folder not found on the FTP server: " + dir + " (" + ftp.getReplyString().trim() + ")");
			}
			return ftp;
		} catch (IOException | RuntimeException e) {
			disconnect(ftp);
			throw e;
		}
	}

	/**
	 * Never throws: a null or unconnected client is ignored, logout errors are swallowed and
	 * disconnect errors only logged, so this can run in finally blocks and after a failed connect.
	 */
	private static void disconnect(FTPClient ftp) {
		if (ftp == null || !ftp.isConnected()) return;
		try {
			ftp.logout();
		} catch (IOException e) {
			// the connection is closed below anyway
		}
		try {
			ftp.disconnect();
		} catch (IOException e) {
			Log.debug(FTPAdapter.class, "Disconnect failed: " + e.getMessage());
		}
	}

	/** Connects and logs in with the current attributes and reports the result. */
	public String testConnection() {
		// Success reports the working folder after login, failure the exception message or, if it
		// has none, the exception text; either way the connection is closed in finally.
		FTPClient ftp = null;
		try {
			ftp = connect();
			return LocalizedText.getLocalizedString("MSG_CONNECTION_SUCCESSFUL") + " " + ftp.printWorkingDirectory();
		} catch (Exception e) {
			return LocalizedText.getLocalizedString("MSG_CONNECTION_FAILED") + " " + (e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			disconnect(ftp);
		}
	}

	/**
	 * Each call lists the folder again and returns at most one file. For example, files b.txt,
	 * a.txt and c.csv with mask *.txt and none read yet give candidates [a.txt, b.txt]; a.txt is
	 * returned with one outstanding file and hasMoreData true.
	 */
	public DataStream readDataFromAdapter() throws Exception {
		// Reconnects only when there is no client or it dropped, so successive reads share one
		// login.
		if (client == null || !client.isConnected()) client = connect();
		String mask = attr("FILENAMEMASK");
		// A blank or missing mask means every file.
		if (mask == null || mask.length() == 0) mask = "*";
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + mask);
		// The session's set of names already read in this run keeps a later call from picking the
		// same file again, even when it was not deleted.
		Set processed = wfSession != null ? wfSession.getProcessedFiles(wfItemId) : Collections.emptySet();
		List<String> candidates = new ArrayList<String>();
		FTPFile[] files = client.listFiles();
		if (files != null) {
			for (FTPFile f : files) {
				// Folders and other non-file entries are skipped.
				if (f != null && f.isFile() && matcher.matches(Paths.get(f.getName())) && !processed.contains(f.getName())) {
					candidates.add(f.getName());
				}
			}
		}
		// Names are compared with String.compareTo, so upper case sorts before lower case.
		Collections.sort(candidates);
		// The count excludes the file about to be returned, and Math.max keeps it at 0 instead of
		// -1 when nothing matched.
		setNumOfOutstandingFiles(Math.max(0, candidates.size() - 1));
		setHasMoreData(candidates.size() > 1);
		if (candidates.isEmpty()) {
			currentFile = null;
			return null;
		}
		currentFile = candidates.get(0);
		processed.add(currentFile);
		// The download goes to a local temporary file whose name ends with the remote name,
		// registered with the session for cleanup.
		File work = File.createTempFile("bg_ftp_", "_" + currentFile);
		if (wfSession != null) wfSession.addFileToCleanUp(work);
		try (OutputStream out = new FileOutputStream(work)) {
			// retrieveFile signals a failed transfer by returning false, so the server's reply is
			// put into the exception.
			if (!client.retrieveFile(currentFile, out)) {
				throw new IOException("Cannot read " + currentFile + ": " + client.getReplyString().trim());
			}
		}
		if (wfSession != null) {
			wfSession.addWfItemVar(wfItemId, "FILENAME", currentFile);
			wfSession.addWfItemVar(wfItemId, "FILE_LOCATION", client.printWorkingDirectory());
			wfSession.addWfItemVar(wfItemId, "DATA_SIZE", "" + work.length());
			wfSession.addWfItemVar(wfItemId, "REMAINING_FILES", "" + getNumOfOutstandingFiles());
		}
		if (wfItem != null) wfItem.appendStatusMessage("Read " + currentFile + " from " + attr("CONNECTIONSTRING"));
		DataStream ds = new DataStream(work);
		ds.setName(currentFile);
		return ds;
	}

	public boolean writeDataToAdapter(DataStream dataStream) throws Exception {
		String name = attr("FILENAME");
		// A blank FILENAME falls back to the stream's name, then to data_ followed by the current
		// milliseconds and .dat.
		if (name == null || name.trim().length() == 0) {
			name = dataStream.getName() != null ? dataStream.getName() : "data_" + System.currentTimeMillis() + ".dat";
		}
		// Each write opens its own connection, closed in finally, independent of the reading
		// client.
		FTPClient ftp = connect();
		try (InputStream in = dataStream.getAsInputStream()) {
			if (!ftp.storeFile(name, in)) {
				throw new IOException("Cannot write " + name + ": " + ftp.getReplyString().trim());
			}
			if (wfSession != null) {
				wfSession.addWfItemVar(wfItemId, "FILENAME", name);
				wfSession.addWfItemVar(wfItemId, "FILE_LOCATION", ftp.printWorkingDirectory());
				wfSession.addWfItemVar(wfItemId, "DATA_SIZE", "" + dataStream.getDataStreamSize());
			}
			if (wfItem != null) wfItem.appendStatusMessage("Wrote " + name + " to " + attr("CONNECTIONSTRING"));
			return true;
		} finally {
			disconnect(ftp);
		}
	}

	/**
	 * After a successful read the file is deleted from the server, unless DELETE is FALSE;
	 * the connection ends when no more files wait.
	 */
	public void closeDataCollector(boolean status) {
		try {
			// Deletes only when the read succeeded, a file was read and DELETE is not FALSE; a
			// failed delete is logged, not thrown, so the run goes on.
			if (status && currentFile != null && client != null && !"FALSE".equalsIgnoreCase(attr("DELETE")) && !client.deleteFile(currentFile)) {
				Log.warn(getWfKey(), getClass(), "Could not delete " + currentFile + ": " + client.getReplyString().trim());
			}
		} catch (IOException e) {
			Log.warn(getWfKey(), getClass(), "Could not delete " + currentFile + ": " + e.getMessage());
		}
		// Cleared so that a second close sends no further delete.
		currentFile = null;
		// While more files wait, the client stays open for the next read to reuse.
		if (!hasMoreData()) {
			disconnect(client);
			client = null;
		}
	}

	/**
	 * Returns true without doing anything: downloads and deletes happen directly on the server.
	 */
	public boolean commit() {
		return true;
	}

	public boolean rollback() {
		return true;
	}

	/**
	 * Closes a client still open when the run ends before the last file, for example while
	 * hasMoreData was still true.
	 */
	public boolean finalizeAction() {
		disconnect(client);
		client = null;
		return true;
	}

	/**
	 * Reading adds FILENAMEMASK and DELETE to the server settings; writing adds FILENAME instead.
	 */
	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("CONNECTIONSTRING", "PORT", "USERNAME", "PASSWORD", "SSL", "PASSIVE_MODE", "FILE_LOCATION", "FILENAMEMASK", "DELETE"));
	}

	public ArrayList getOutboundSpecificKeys() {
		return new ArrayList(Arrays.asList("CONNECTIONSTRING", "PORT", "USERNAME", "PASSWORD", "SSL", "PASSIVE_MODE", "FILE_LOCATION", "FILENAME"));
	}

	public ArrayList getInboundLocalizedSessionVars() {
		return new ArrayList(Arrays.asList("FILENAME", "FILE_LOCATION", "DATA_SIZE", "REMAINING_FILES"));
	}

	public ArrayList getOutboundLocalizedSessionVars() {
		return new ArrayList(Arrays.asList("FILENAME", "FILE_LOCATION", "DATA_SIZE"));
	}

	/**
	 * DATA_SIZE reads 0 until a read or write sets it.
	 */
	public HashMap getDefaultSessionVarValues() {
		HashMap m = new HashMap();
		m.put("DATA_SIZE", "0");
		return m;
	}

	/**
	 * Core and localized session variable names are the same, so each mapping returns its
	 * argument.
	 */
	public String getInboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getOutboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getInboundLocalizedSessionVar(String varName) {
		return varName;
	}

	public String getOutboundLocalizedSessionVar(String varName) {
		return varName;
	}

	/** The settings of a predefined FTP connection: the server and login, the same both ways. */
	public List<AdapterArg> getInboundArgumentNames() {
		List<AdapterArg> args = new ArrayList<AdapterArg>();
		args.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_HOST"), "CONNECTIONSTRING", new String[] { "CONNECTIONSTRING" }, new String[] { "" }, "", ""));
		// The default of 21 matches the port connect uses when PORT is blank.
		args.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_PORT"), "PORT", new String[] { "PORT" }, new String[] { "" }, "21", ""));
		args.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "", ""));
		args.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
		args.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_SSL"), "SSL", new String[] { "SSL" }, new String[] { "TRUE" }, "", ""));
		// Ticked by default, matching connect's fallback to passive mode when PASSIVE_MODE is not
		// FALSE.
		args.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_PASSIVE_MODE"), "PASSIVE_MODE", new String[] { "PASSIVE_MODE" }, new String[] { "TRUE" }, "TRUE", ""));
		args.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DIRECTORY"), "FILE_LOCATION", new String[] { "FILE_LOCATION" }, new String[] { "" }, "", ""));
		return args;
	}

	/**
	 * Reading and writing offer the same connection settings.
	 */
	public List<AdapterArg> getOutboundArgumentNames() {
		return getInboundArgumentNames();
	}
}
