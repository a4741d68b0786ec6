/*
 * Moves data between a workflow and an AS2 partner over two independent paths. A read picks the
 * oldest matching inbox file, hands the workflow a temporary copy and remembers the original in
 * currentFile. closeDataCollector must then be called on the same instance to delete that original
 * after success. A write takes the AS2 headers from the message built from the attributes, posts
 * the raw bytes over HTTP, and records sender, receiver and file name as session variables only
 * after the partner accepts. commit, rollback and finalizeAction do no work.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.as2.message.AS2Message;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Exchanges data with an AS2 trading partner (adapter type AS2). AS2_ID names the partner and
 * SENDER_AS2_ID this server. Sending posts the data as an AS2 message (unsigned, unencrypted) to the
 * partner's AS2_URL with CONTENT_TYPE and FILENAME; an answer other than 2xx fails the send.
 * Reading takes the oldest message the AS2 server stored from the partner to this server in its
 * inbox (AS2_ROOT/inbox, files named sender-receiver-messageid); the file is removed once read
 * successfully.
 */
public class AS2Adapter extends AdapterBase implements IAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Milliseconds: 30 s to connect, and 300 s to wait on each read of the partner's answer.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 300000;

	/**
	 * Links a read to the closeDataCollector that follows it. It is transient, so it is null after
	 * deserialization, and close then deletes nothing.
	 */
	private transient File currentFile = null;

	public String getAdapterType() {
		return "AS2";
	}

	private String attr(String key) {
		// Missing keys give null. Present values become text with session variables expanded for
		// this workflow item, but they are not trimmed.
		Object v = attributeMap.get(key);
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	private String required(String key) {
		String v = attr(key);
		// A blank value counts as missing; the exception names the key, and the value returned is
		// trimmed.
		if (v == null || v.trim().length() == 0) {
			throw new IllegalArgumentException(key + " is not set");
		}
		return v.trim();
	}

	public DataStream readDataFromAdapter() throws Exception {
		File inbox = new File(BridgeGateController.getInstance().AS2Root, "inbox");
		// For reading, the partner is the sender: AS2_ID "PARTNER" and SENDER_AS2_ID "HUB" give
		// the prefix "PARTNER-HUB-".
		String prefix = required("AS2_ID") + "-" + required("SENDER_AS2_ID") + "-";
		File[] files = inbox.listFiles(f -> f.isFile() && f.getName().startsWith(prefix));
		// listFiles returns null when the inbox is missing or unreadable, which is treated as no
		// files.
		List<File> candidates = files != null ? new ArrayList<File>(Arrays.asList(files)) : new ArrayList<File>();
		// Oldest first by modification time; List.sort is stable, so files with equal times keep
		// listing order.
		candidates.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		// Counts the files left after this one: 3 matches give 2 outstanding and more data, 1
		// match gives 0 and none, and max keeps 0 matches at 0.
		setNumOfOutstandingFiles(Math.max(0, candidates.size() - 1));
		setHasMoreData(candidates.size() > 1);
		if (candidates.isEmpty()) {
			currentFile = null;
			return null;
		}
		currentFile = candidates.get(0);
		// The workflow reads a temporary copy while the inbox file stays until closeDataCollector
		// decides to delete it. The copy is registered for clean-up only when there is a session.
		File work = File.createTempFile("bg_as2_", ".dat");
		Files.copy(currentFile.toPath(), work.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (wfSession != null) {
			wfSession.addFileToCleanUp(work);
			wfSession.addWfItemVar(wfItemId, "AS2_SENDER_ID", attr("AS2_ID"));
			wfSession.addWfItemVar(wfItemId, "AS2_RECEIVER_ID", attr("SENDER_AS2_ID"));
			wfSession.addWfItemVar(wfItemId, "AS2_FILE_NAME", currentFile.getName());
		}
		if (wfItem != null) wfItem.appendStatusMessage("Read AS2 message " + currentFile.getAbsolutePath());
		DataStream ds = new DataStream(work);
		ds.setName(currentFile.getName());
		return ds;
	}

	public boolean writeDataToAdapter(DataStream dataStream) throws Exception {
		String url = required("AS2_URL");
		String sender = required("SENDER_AS2_ID");
		String receiver = required("AS2_ID");
		String name = attr("FILENAME");
		if (name == null || name.trim().length() == 0) {
			// The name falls back from FILENAME to the stream's name, then to data_<current
			// millis>.dat.
			name = dataStream.getName() != null ? dataStream.getName() : "data_" + System.currentTimeMillis() + ".dat";
		}
		String contentType = attr("CONTENT_TYPE");
		if (contentType == null || contentType.trim().length() == 0) contentType = "application/octet-stream";
		// The whole payload is held in memory, since its exact length is needed for the
		// fixed-length post.
		byte[] data = dataStream.getAsByteArray();

		AS2Message msg = new AS2Message();
		// An id of the form <random UUID@sender>, with spaces in the sender id replaced by
		// underscores; the same id goes into the Message-ID header.
		msg.setMessageID("<" + UUID.randomUUID() + "@" + sender.replace(' ', '_') + ">");
		MimeBodyPart part = new MimeBodyPart();
		// The part serves so that setFileName produces the Content-Disposition header copied
		// below; the HTTP body is the raw data, not this part.
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, contentType)));
		part.setFileName(name);
		msg.setData(part);
		msg.setAttribute("AS2-Version", "1.1");
		msg.setAttribute("AS2-From", sender);
		msg.setAttribute("AS2-To", receiver);
		msg.setAttribute("Message-ID", msg.getMessageID());
		msg.setAttribute("Subject", name);
		msg.setAttribute("Mime-Version", "1.0");
		msg.setAttribute("Content-Type", contentType);
		msg.setAttribute("Content-Disposition", part.getHeader("Content-Disposition", null));

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Each message attribute becomes an HTTP request header.
			for (Map.Entry<String, String> h : msg.getAttributes().entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			// Sends a Content-Length of exactly data.length instead of chunked encoding; writing
			// any other byte count fails the request.
			conn.setFixedLengthStreamingMode(data.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			int code = conn.getResponseCode();
			// The answer body is read and discarded. The error stream is used from 400 up and may
			// be null.
			try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				if (in != null) in.readAllBytes();
			}
			// Any code outside 200–299, for example 500, fails the send; disconnect still runs in
			// finally.
			if (code / 100 != 2) {
				throw new IOException("AS2 partner " + url + " answered HTTP " + code);
			}
		} finally {
			conn.disconnect();
		}
		// Reached only after the partner accepted the message.
		if (wfSession != null) {
			wfSession.addWfItemVar(wfItemId, "AS2_SENDER_ID", sender);
			wfSession.addWfItemVar(wfItemId, "AS2_RECEIVER_ID", receiver);
			wfSession.addWfItemVar(wfItemId, "AS2_FILE_NAME", name);
		}
		Log.info(getWfKey(), getClass(), "Sent AS2 message " + msg.getMessageID() + " to " + url);
		if (wfItem != null) wfItem.appendStatusMessage("Sent AS2 message " + msg.getMessageID() + " to " + url);
		return true;
	}

	/** After a successful read the message is removed from the inbox. */
	public void closeDataCollector(boolean status) {
		// Deletes only after a successful read. On failure the file stays and, still the oldest,
		// is picked again by the next read; a failed delete is logged, not thrown.
		if (status && currentFile != null && !currentFile.delete()) {
			Log.warn(getWfKey(), getClass(), "Could not delete " + currentFile.getAbsolutePath());
		}
		// Cleared so that a second close does nothing.
		currentFile = null;
	}

	/**
	 * No transactional work: commit, rollback and finalizeAction all report success.
	 */
	public boolean commit() {
		return true;
	}

	public boolean rollback() {
		return true;
	}

	public boolean finalizeAction() {
		return true;
	}

	/**
	 * Keys the read path uses; the outbound list adds the URL, content type and file name.
	 */
	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("AS2_ID", "SENDER_AS2_ID"));
	}

	public ArrayList getOutboundSpecificKeys() {
		return new ArrayList(Arrays.asList("AS2_URL", "AS2_ID", "SENDER_AS2_ID", "CONTENT_TYPE", "FILENAME"));
	}

	/**
	 * The same three variables are set by both the read and the write path.
	 */
	public ArrayList getInboundLocalizedSessionVars() {
		return new ArrayList(Arrays.asList("AS2_SENDER_ID", "AS2_RECEIVER_ID", "AS2_FILE_NAME"));
	}

	public ArrayList getOutboundLocalizedSessionVars() {
		return new ArrayList(Arrays.asList("AS2_SENDER_ID", "AS2_RECEIVER_ID", "AS2_FILE_NAME"));
	}

	public HashMap getDefaultSessionVarValues() {
		return new HashMap();
	}

	/**
	 * Names map to themselves: core and localized variable names are identical here.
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
}
