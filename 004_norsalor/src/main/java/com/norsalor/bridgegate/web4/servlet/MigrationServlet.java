/*
 * Implements a binary request/response protocol for the workflow migration client. Each field is a
 * length-prefixed string read with DataInputStream.readUTF. An optional AUTH_DATA string comes
 * first; the next string is a command that picks group check (_CG), login (_L), template upload
 * (_A), archive check (_AR) or revision-id reload (_LRID). Replies are short status codes (_X0,
 * _X1, _X2, _X4) written into a byte buffer and sent in one piece with an exact content length. An
 * unrecognized command gets an empty body.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrationServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LogManager.getLogger(MigrationServlet.class);
	/**
	 * Instance fields reset to the tilde forms at the start of each request and switched to the
	 * ASCII unit, record and group separators when AUTH_DATA carries a cv entry.
	 */
	String fldDelim, recDelim, grpDelim;

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		DataInputStream in = new DataInputStream(req.getInputStream());
		resp.setContentType("application/octet-stream");

		// Responses are buffered and sent to the client at the end
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Buffering all replies lets the exact content length be set before any byte reaches the
		// client.
		DataOutputStream out = new DataOutputStream(baos);
		out.flush();
		// readUTF expects a two-byte length then modified UTF-8; if the client sends fewer fields
		// than a command needs, an EOFException escapes service.
		String stringValue = in.readUTF();
		String clientUsername = null;
		String clientPassword = null;
		String clientVersion = null;
		fldDelim = "~";
		recDelim = "~~";
		grpDelim = "~~~";
		//process AUTH_DATA header if present 
		if (stringValue.startsWith("AUTH_DATA: ")) {
			HashMap<String,String> authEntryMap = new HashMap<String,String>();
			String headerVal = stringValue.substring("AUTH_DATA: ".length());
			// Example: "un=bob&pwd=p%26w&cv=5" gives un "bob", pwd "p&w" and cv "5". Entries with
			// no "=" or a leading "=" are skipped, and a repeated key keeps its last value.
			String[] authEntries = headerVal.split("\\&");
			for (String authEntry : authEntries) {
				int eqIdx = authEntry.indexOf("=");
				if (eqIdx > 0) {
					String key = URLDecoder.decode(authEntry.substring(0, eqIdx), "UTF-8");
					String val = URLDecoder.decode(authEntry.substring(eqIdx + 1), "UTF-8");
					authEntryMap.put(key, val);
				}
			}
			clientUsername = authEntryMap.get("un");
			clientPassword = authEntryMap.get("pwd");
			clientVersion = authEntryMap.get("cv");
			// Any cv value switches delimiters; only its presence counts.
			if (clientVersion != null) {
				fldDelim = "\u001F";
				recDelim = "\u001E";
				grpDelim = "\u001D";
			}
			// After the auth header, the next string is the command itself.
			stringValue = in.readUTF();			
		}		
		
		Log.debug(this.getClass(), "<MigrationServlet> Request received: " + stringValue);
		// Replies _X1 when the group exists, _X2 when the lookup returns null and _X0 when it
		// throws.
		if (stringValue.equals("_CG")) {
			//get the account and the group name 
			String account = in.readUTF();
			String wfGroup = in.readUTF();
			WorkflowGroup wf = null;
			try {
				wf = SystemManager.getSystem().getBridgeGateController().getWfGroupByName(account, wfGroup);
				if (wf != null) {
					//wf group exists therefore configs have already been migrated
					out.writeUTF("_X1");
				} else if (wf == null) {
					//wf group NOT exist therefore configs have NOT been migrated
					out.writeUTF("_X2");
				}
			} catch (Exception e) {
				//non specific error (most likely a java exception)
				out.writeUTF("_X0");
			}
		} else if (stringValue.equals("_L")) {
			String username = in.readUTF();
			String password = in.readUTF();
			User user = null; 
			// login also returns null when the lookup throws, so a database failure is reported as
			// invalid credentials (_X0).
			user = login(username, password);
			if (user != null && user.isActive()) {
				out.writeUTF("_X1");
			} else if (user != null && !user.isActive()) {
				//credentials good but account is disabled
				out.writeUTF("_X4");
			} else {
				//invalid credentials
				out.writeUTF("_X0");
			}
		} else if (stringValue.equals("_A")) {
			String account = in.readUTF();
			String wfGroup = in.readUTF();
			// The fourth field is read and discarded so the following fields stay aligned with the
			// stream.
			in.readUTF();
			String migrateSchedules = in.readUTF();
			String fileName = in.readUTF();
			String fileData = in.readUTF();
			// Each chunk is followed by its own flag; "MORE" means another chunk follows. Fields
			// "ab", "MORE", "cd", "END" join to "abcd". Chunking is needed because one readUTF
			// string holds at most 65535 encoded bytes.
			String dataToRead = in.readUTF();
			Log.debug(this.getClass(), "Migration Servlet - Receiving data");

			//check for multi-part data
			if (dataToRead.equals("MORE")) {
				StringBuffer fileDataBuffer = new StringBuffer(fileData);
				//read data in a loop until we are notified
				Log.debug(this.getClass(), "Migration Servlet - Data is larger than 10k");
				while (dataToRead.equals("MORE")) {
					String nextChunk = in.readUTF();
					fileDataBuffer.append(nextChunk);
					dataToRead = in.readUTF();
				}
				fileData = fileDataBuffer.toString();
			}
			Log.debug(this.getClass(), "Migration Servlet - Incoming fileName: " + fileName);

			try {
				//detect if a workflow being loaded is old/new
				WorkflowGroup dummyWFGroup = new WorkflowGroup();
				dummyWFGroup.setAccountName(account);
				dummyWFGroup.setName(wfGroup);
				WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
				Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);

				boolean hasLegacyScheds = tempWF.hasLegacySchedules();
				// Templates without legacy schedules are stored unchanged on all servers.
				if (!hasLegacyScheds) {
					SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1);
					out.writeUTF("_X1");
				} else {
					//we are attempting to instantiate a workflow with legacy date modifiers
					if ("true".equals(migrateSchedules)) {
						String localizedMsg = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
						localizedMsg = MessageFormat.format(localizedMsg, fileName);
						throw new BridgeGateException(localizedMsg);						
					} else {
						fileData = wftm.getTemplateXML(dummyWFGroup, tempWF);
						SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1);
						out.writeUTF("_X1");			
					}
				}
			} catch (Exception e) {
				out.writeUTF("_X0");
				logger.error(e.getMessage(), e);
			}
			try {
				// Runs after every _A request, whether it succeeded or not; a failure here is only
				// printed and leaves the reply unchanged.
				SystemManager.getSystem().refreshBridgeGateController();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (stringValue.equals("_AR")) {
			String fileName = in.readUTF();
			try {
				// _X1 means nothing is stored under that name (null, empty or whitespace);
				// existing content or any exception gives _X0.
				String file = SystemManager.getFileEJB().getFile(fileName, 1);
				if (StringUtils.isBlank(file)) {
					out.writeUTF("_X1");
				} else {
					//ref id has previously been archived
					out.writeUTF("_X0");
				}
			} catch (Exception e) {
				out.writeUTF("_X0");
				e.printStackTrace();
			}
		} else if (stringValue.equals("_LRID")) {
			//REVISION IDS RELOAD STUFF
			try {
				Log.debug(this.getClass(), "<GUISerlvet> Calling BG Servers to load revision ids");
				ISystem sysBean = SystemManager.getSystem();
				HashMap ids = sysBean.loadRevisionIds();
				if (ids != null) {
					Log.debug(this.getClass(), "<GUISerlvet> Revision ids returned: " + ids.size());
					Iterator it = ids.keySet().iterator();
					while (it.hasNext()) {
						String node = (String) it.next();					
						String revId = (String) ids.get(node);
						// Each server's revision id is stored in the system Preferences tree under
						// the lowercased node name, key REVISION_ID. Success writes no reply, so
						// the body is empty.
						Preferences prefs = Preferences.systemRoot().node(node.toLowerCase());
						prefs.put("REVISION_ID", revId);
					}
					Log.debug(this.getClass(), "<GUISerlvet> Loading of revision ids complete");
				} else {
					Log.debug(this.getClass(), "<GUISerlvet> NO REVISION IDS RETURNED");
				}
			} catch (Exception e) {
				Log.debug(this.getClass(), "<GUISerlvet> 3.0 Unable to load revision ids: " + e.getMessage());
				e.printStackTrace();
				out.writeUTF("_X0");
				out.writeUTF("_X0");
			}
		} 

		// Flushing moves every pending DataOutputStream byte into baos, so the length below
		// matches the bytes actually sent.
		out.flush();
		byte[] bytes = baos.toByteArray();
		resp.setContentLength(bytes.length);
		ServletOutputStream servletOut = resp.getOutputStream();
		servletOut.write(bytes);
		servletOut.close();
	}

	/**
	 * Returns whatever AdminPersister.getUser gives for these credentials, or null when it throws.
	 */
	private User login(String userName, String password) {
		User user;
		try {
			AdminPersister db = AdminPersister.getInstance();
			user = db.getUser(userName, password);
		} catch(Exception e) {
			user = null;
		}
		return user;
	}
}
