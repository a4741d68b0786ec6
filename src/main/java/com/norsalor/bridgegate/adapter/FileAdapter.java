package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;


/**
 * Reads files from and writes files to a folder of the server (adapter type FILE).
 * Reading takes the oldest file in FILE_LOCATION that matches FILENAMEMASK (a glob such as
 * *.txt) and was not yet read in this run; the run works on a copy, and the file is deleted from
 * the folder once read successfully unless DELETE is FALSE. Writing stores the data as FILENAME in FILE_LOCATION.
 */
public class FileAdapter extends AdapterBase implements IAdapter {

	private static final long serialVersionUID = 1L;

	private transient File currentFile = null;

	public String getAdapterType() {
		return "FILE";
	}

	private String attr(String key) {
		Object v = attributeMap.get(key);
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	public DataStream readDataFromAdapter() throws Exception {
		String location = attr("FILE_LOCATION");
		if (location == null || location.trim().length() == 0) {
			throw new IllegalArgumentException("FILE_LOCATION is not set");
		}
		File dir = new File(location);
		if (!dir.isDirectory()) {
			throw new java.io.FileNotFoundException("Folder not found: " + dir.getAbsolutePath());
		}
		String mask = attr("FILENAMEMASK");
		if (mask == null || mask.length() == 0) mask = "*";
		final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + mask);
		Set processed = wfSession != null ? wfSession.getProcessedFiles(wfItemId) : Collections.emptySet();
		File[] files = dir.listFiles();
		List<File> candidates = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && matcher.matches(f.toPath().getFileName()) && !processed.contains(f.getAbsolutePath())) {
					candidates.add(f);
				}
			}
		}
		candidates.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
		setNumOfOutstandingFiles(Math.max(0, candidates.size() - 1));
		setHasMoreData(candidates.size() > 1);
		if (candidates.isEmpty()) {
			currentFile = null;
			return null;
		}
		currentFile = candidates.get(0);
		processed.add(currentFile.getAbsolutePath());
		if (wfSession != null) {
			wfSession.addWfItemVar(wfItemId, "FILENAME", currentFile.getName());
			wfSession.addWfItemVar(wfItemId, "FILE_LOCATION", currentFile.getParentFile().getAbsolutePath());
			wfSession.addWfItemVar(wfItemId, "DATA_SIZE", "" + currentFile.length());
			wfSession.addWfItemVar(wfItemId, "REMAINING_FILES", "" + getNumOfOutstandingFiles());
		}
		if (wfItem != null) wfItem.appendStatusMessage("Read " + currentFile.getAbsolutePath());
		// The data is kept in a work copy, so removing the picked-up file does not take it from
		// the items that use it later in the run.
		File work = File.createTempFile("bg_in_", "_" + currentFile.getName());
		Files.copy(currentFile.toPath(), work.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (wfSession != null) wfSession.addFileToCleanUp(work);
		DataStream ds = new DataStream(work);
		ds.setName(currentFile.getName());
		return ds;
	}

	public boolean writeDataToAdapter(DataStream dataStream) throws Exception {
		String location = attr("FILE_LOCATION");
		String fileName = attr("FILENAME");
		if (location == null || location.trim().length() == 0) {
			throw new IllegalArgumentException("FILE_LOCATION is not set");
		}
		if (fileName == null || fileName.trim().length() == 0) {
			fileName = dataStream.getName() != null ? dataStream.getName() : "data_" + System.currentTimeMillis() + ".dat";
		}
		File dir = new File(location);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new java.io.IOException("Cannot create folder " + dir.getAbsolutePath());
		}
		File target = new File(dir, fileName);
		if (dataStream.getFile() != null) {
			Files.copy(dataStream.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.write(target.toPath(), dataStream.getAsByteArray());
		}
		if (wfSession != null) {
			wfSession.addWfItemVar(wfItemId, "FILENAME", target.getName());
			wfSession.addWfItemVar(wfItemId, "FILE_LOCATION", dir.getAbsolutePath());
			wfSession.addWfItemVar(wfItemId, "DATA_SIZE", "" + target.length());
		}
		if (wfItem != null) wfItem.appendStatusMessage("Wrote " + target.getAbsolutePath());
		return true;
	}

	/** After a successful read the file is removed from the folder, unless DELETE is FALSE (as the workflow verifier reads it). */
	public void closeDataCollector(boolean status) {
		if (status && currentFile != null && !"FALSE".equalsIgnoreCase(attr("DELETE"))) {
			if (!currentFile.delete()) {
				Log.warn(getWfKey(), getClass(), "Could not delete " + currentFile.getAbsolutePath());
			}
		}
		currentFile = null;
	}

	public boolean commit() {
		return true;
	}

	public boolean rollback() {
		return true;
	}

	public boolean finalizeAction() {
		return true;
	}

	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("FILE_LOCATION", "FILENAMEMASK", "DELETE"));
	}

	public ArrayList getOutboundSpecificKeys() {
		return new ArrayList(Arrays.asList("FILE_LOCATION", "FILENAME"));
	}

	public ArrayList getInboundLocalizedSessionVars() {
		return new ArrayList(Arrays.asList("FILENAME", "FILE_LOCATION", "DATA_SIZE", "REMAINING_FILES"));
	}

	public ArrayList getOutboundLocalizedSessionVars() {
		return new ArrayList(Arrays.asList("FILENAME", "FILE_LOCATION", "DATA_SIZE"));
	}

	public HashMap getDefaultSessionVarValues() {
		HashMap m = new HashMap();
		m.put("DATA_SIZE", "0");
		return m;
	}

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
}
