package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sends data through an adapter. With INBOUND_ID set it forwards what that get data item read;
 * otherwise the data comes from the source type: TRANSLATED_DATA (the output of the outbound
 * template OUTBOUND_ID), LOCAL_FILE_SYSTEM (files in a folder matching a mask), SESSION_DATA
 * (a session variable), STATIC_DATA (the outbound template written without inbound data) or
 * FORM_DATA (the form fields the adapter posts).
 */
public class SendData extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private OutboundTemplate outboundTemplate = null;
	private HashMap adapterAttribMap = new HashMap();
	private String outboundId;
	private String outboundName;
	private String inboundId;
	private String inboundName;
	private String sourceType = "TRANSLATED_DATA";
	private String sourceWfItemName;
	private String sourceMapName;
	private String sourceFileDirectory;
	private String sourceFileMask;
	private boolean sourceFileDoNotDelete = false;
	private boolean sourceFilePreservePaths = false;
	private String syncGetDataId;
	private String syncWfId;
	private String syncWfName;
	private boolean receiveSynchronousResponse = false;
	private ArrayList fileList = new ArrayList();
	private transient IAdapter activeAdapter = null;
	/** The run in which this item last sent translated outputs, and how many of the outbound's outputs it had sent then. */
	private transient WFSession sentSession = null;
	private transient int sentOutputs = 0;

	public SendData() {
		setAction("SEND_DATA");
		setType("SEND_DATA");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		fileList.clear();
		List<DataStream> streams = collectData(wfS);
		if (streams.isEmpty()) {
			wfS.addWfItemVar(getId(), "DATA_SENT", "FALSE");
			if (!STATUS_ERROR.equals(status)) setStatus(STATUS_SUCCESS_NO_DATA);
			endExecution();
			return wfS;
		}
		IAdapter adapter = getAdapter(wfS);
		if (adapter == null) {
			appendErrorMessage("No adapter of type [" + getAdapterType() + "] for " + getName());
			endExecution();
			return wfS;
		}
		boolean ok = true;
		long sent = 0;
		// the data is sent in the item's ENCODING (its translated output is written in it), as the adapters read it from the session
		String sessionEncoding = wfS.getEncoding();
		if (getEncoding() != null) wfS.setEncoding(getEncoding());
		try {
			for (DataStream ds : streams) {
				if (!adapter.writeDataToAdapter(ds)) {
					ok = false;
					break;
				}
				sent += ds.getDataStreamSize();
				fileList.add(archiveTransactionData() ? archive(wfS, ds) : ds.getFileAbsolutePath() != null ? ds.getFileAbsolutePath() : ds.toString());
				if ("LOCAL_FILE_SYSTEM".equals(sourceType) && !sourceFileDoNotDelete && ds.getFile() != null) {
					ds.delete();
				}
			}
			if (!ok && !STATUS_ERROR.equals(status)) appendErrorMessage(getAdapterType() + ": data not sent");
		} catch (Exception e) {
			ok = false;
			Log.error(wfS.getWorkflow() != null ? wfS.getWorkflow().getWfKey() : null, getClass(), getAdapterType() + " send data failed", e);
			appendErrorMessage(getAdapterType() + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			wfS.setEncoding(sessionEncoding);
			// receiving a synchronous response, the adapter stays open with the answer for the get data that reads it (SYNC_SEND_DATA_ID)
			if (receiveSynchronousResponse) wfS.getSyncAdapterMap().put(getId(), adapter); else adapter.closeDataCollector(ok);
		}
		wfS.addWfItemVar(getId(), "DATA_SENT", ok ? "TRUE" : "FALSE");
		wfS.addWfItemVar(getId(), "DATA_SIZE", "" + sent);
		setRecordSize(sent);
		if (ok) executeItemList(itemList, wfS);
		endExecution();
		return wfS;
	}

	/**
	 * With ARCHIVE_TRANSACTION_FILES on, the data sent is kept in the day's data archive folder
	 * (account/group/yyyyMMdd, where the translated outputs are written) under a name made as the
	 * web service adapter names its archived files; the name is what the file list holds, as the
	 * Workbench debugger reads it in that folder.
	 */
	private String archive(WFSession wfS, DataStream ds) throws java.io.IOException {
		com.norsalor.bridgegate.Transaction trans = wfS.getTransaction();
		File dir = new File(FileUtil.makeFilePath(trans.getAccountName() + "/" + trans.getWorkflowGroupName()), FileUtil.getArchiveDateString(wfS.getArchiveDate()));
		if (ds.getFile() != null && dir.toPath().normalize().equals(ds.getFile().getAbsoluteFile().toPath().getParent().normalize())) return ds.getFile().getName();
		File copy;
		for (int seq = 0; (copy = new File(dir, trans.getTransactionId() + "." + trans.getAccountName() + "." + wfS.getWorkflowName() + "." + getId() + "." + seq + ".DAT")).exists(); seq++);
		dir.mkdirs();
		java.nio.file.Files.write(copy.toPath(), ds.getAsByteArray());
		return copy.getName();
	}

	/** The data to send, taken from the source type. */
	protected List<DataStream> collectData(WFSession wfS) {
		List<DataStream> streams = new ArrayList<DataStream>();
		if (inboundId != null && inboundId.length() > 0 && !"SESSION_DATA".equals(sourceType) && !"CALL_WORKFLOW_DATA".equals(sourceType)) {
			// forwards the data a get data item read, untranslated
			DataStream ds = wfS.getInboundDataStream(inboundId);
			if (ds != null) streams.add(ds);
		} else if ("TRANSLATED_DATA".equals(sourceType)) {
			// the run keeps every output (the Workbench tester lists them); a send in a loop takes those made since its last send
			List<DataStream> outputs = wfS.getTmpOutboundFiles(outboundId);
			streams.addAll(outputs.subList(sentSession == wfS ? sentOutputs : 0, outputs.size()));
			sentSession = wfS;
			sentOutputs = outputs.size();
		} else if ("LOCAL_FILE_SYSTEM".equals(sourceType)) {
			String dir = wfS.expandSessionVars(getId(), sourceFileDirectory);
			String mask = wfS.expandSessionVars(getId(), sourceFileMask);
			if (dir != null) {
				PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + (mask == null || mask.length() == 0 ? "*" : mask));
				File[] files = new File(dir).listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isFile() && matcher.matches(f.toPath().getFileName())) streams.add(new DataStream(f));
					}
				}
			}
		} else if ("SESSION_DATA".equals(sourceType)) {
			Object v = null;
			if (sourceMapName != null) {
				IWorkflowItem src = sourceWfItemName != null && wfS.getWorkflow() != null ? wfS.getWorkflow().getWfItemByName(sourceWfItemName) : null;
				v = src != null ? wfS.getWfItemVar(src.getId(), sourceMapName) : wfS.getSessionVarByEndsWith("", sourceMapName, true);
			}
			if (v != null) streams.add(new DataStream(String.valueOf(v), getEncoding()));
		} else if ("CALL_WORKFLOW_DATA".equals(sourceType) && sourceMapName != null && wfS.getWorkflow() != null) {
			// the session variable (SOURCE_MAP_NAME) of the run a call workflow item made
			Object v = null;
			for (CallWorkflow cw : wfS.getWorkflow().getAllCallWorkflowItems()) {
				if (v == null && cw.getCalledWf() != null && cw.getCalledWf().getWfSession() != null) v = cw.getCalledWf().getWfSession().getSessionVarByEndsWith("", sourceMapName, true);
			}
			if (v != null) streams.add(new DataStream(String.valueOf(v), getEncoding()));
		} else if ("STATIC_DATA".equals(sourceType) && outboundTemplate != null) {
			// the outbound template (TEMPLATE) written without inbound data, as the Workbench tries a static template
			String output = TranslationRunner.write(new com.norsalor.bridgegate.Relation(), outboundTemplate, wfS, statusContainer);
			if (output != null) streams.add(new DataStream(output, getEncoding()));
		} else if ("FORM_DATA".equals(sourceType)) {
			// the data sent is the form's fields (FORM_DATA among the adapter attributes), which the HTTP adapter posts
			streams.add(new DataStream(new byte[0]));
		}
		List<DataStream> withData = new ArrayList<DataStream>();
		// the outbound template's SEND_DATA_IF_EMPTY_BODY (put in the adapter attributes by its parser) sends an empty translation too
		boolean sendEmpty = "FORM_DATA".equals(sourceType)
				|| "TRANSLATED_DATA".equals(sourceType) && "TRUE".equalsIgnoreCase(String.valueOf(getAdapterAttribMap().get("SEND_DATA_IF_EMPTY_BODY")));
		for (DataStream ds : streams) {
			if (ds != null && (sendEmpty || ds.getDataStreamSize() > 0)) withData.add(ds);
		}
		return withData;
	}

	/**
	 * The adapter to send with: for a synchronous response (SYNC_GET_DATA_ID) the adapter the
	 * session holds for that get data, which answers the waiting caller; else a new adapter of
	 * this item's type, set up with its attributes for the session.
	 */
	public IAdapter getAdapter(WFSession wfS) {
		if (getSyncGetDataId() != null && wfS != null && wfS.getSyncAdapter(getSyncGetDataId()) != null) {
			activeAdapter = wfS.getSyncAdapter(getSyncGetDataId());
			return activeAdapter;
		}
		IAdapter adapter = AdapterFactory.getAdapter(getAdapterType());
		if (adapter != null) {
			adapter.init(this, AdapterFactory.getMergedMap(getAdapterAttribMap()), wfS);
			if (adapter instanceof AdapterBase) {
				// the OUTBOUND element's ARG children (a web service call's arguments and results), kept on the outbound template
				((AdapterBase) adapter).setInboundFieldList(outboundTemplate != null ? outboundTemplate.getInboundFieldList() : new ArrayList());
				if (outboundTemplate != null) ((AdapterBase) adapter).setOutboundFieldList(outboundTemplate.getOutboundFieldList());
			}
		}
		activeAdapter = adapter;
		return adapter;
	}

	public IAdapter getActiveAdapter() {
		return activeAdapter;
	}

	public String getAdapterType() {
		Object t = getAdapterAttribMap().get("ADAPTER_TYPE");
		return t != null ? String.valueOf(t) : null;
	}

	public String getEncoding() {
		Object e = getAdapterAttribMap().get("ENCODING");
		return e != null ? String.valueOf(e) : null;
	}

	/**
	 * The adapter attributes (those of the OUTBOUND element): kept by the outbound template when
	 * the item has one and no attributes of its own.
	 */
	public HashMap getAdapterAttribMap() {
		if (adapterAttribMap.isEmpty() && outboundTemplate != null) return outboundTemplate.getAdapterAttributeMap();
		return adapterAttribMap;
	}

	public void setAdapterAttribMap(HashMap adapterAttribMap) {
		this.adapterAttribMap = adapterAttribMap != null ? adapterAttribMap : new HashMap();
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		if (attribMap == null) return;
		outboundId = str(attribMap, "OUTBOUND_ID", outboundId);
		outboundName = str(attribMap, "OUTBOUND_NAME", outboundName);
		inboundId = str(attribMap, "INBOUND_ID", inboundId);
		inboundName = str(attribMap, "INBOUND_NAME", inboundName);
		sourceType = str(attribMap, "SOURCE_TYPE", sourceType);
		sourceWfItemName = str(attribMap, "SOURCE_WF_ITEM_NAME", sourceWfItemName);
		sourceMapName = str(attribMap, "SOURCE_MAP_NAME", sourceMapName);
		sourceFileDirectory = str(attribMap, "SOURCE_FILE_DIRECTORY", sourceFileDirectory);
		sourceFileMask = str(attribMap, "SOURCE_FILE_MASK", sourceFileMask);
		syncGetDataId = str(attribMap, "SYNC_GET_DATA_ID", syncGetDataId);
		if (attribMap.get("SOURCE_FILE_DO_NOT_DELETE") != null) sourceFileDoNotDelete = "TRUE".equalsIgnoreCase(String.valueOf(attribMap.get("SOURCE_FILE_DO_NOT_DELETE")));
		if (attribMap.get("SOURCE_FILE_PRESERVE_PATHS") != null) sourceFilePreservePaths = "TRUE".equalsIgnoreCase(String.valueOf(attribMap.get("SOURCE_FILE_PRESERVE_PATHS")));
		if (attribMap.get("RECEIVE_SYNC_RESPONSE") != null) receiveSynchronousResponse = "TRUE".equalsIgnoreCase(String.valueOf(attribMap.get("RECEIVE_SYNC_RESPONSE")));
	}

	private static String str(HashMap m, String key, String dflt) {
		Object v = m.get(key);
		return v != null ? String.valueOf(v) : dflt;
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		attribMap.put("OUTBOUND_ID", outboundId);
		attribMap.put("OUTBOUND_NAME", outboundName);
		attribMap.put("INBOUND_ID", inboundId);
		attribMap.put("INBOUND_NAME", inboundName);
		attribMap.put("SOURCE_TYPE", sourceType);
		attribMap.put("SOURCE_WF_ITEM_NAME", sourceWfItemName);
		attribMap.put("SOURCE_MAP_NAME", sourceMapName);
		attribMap.put("SOURCE_FILE_DIRECTORY", sourceFileDirectory);
		attribMap.put("SOURCE_FILE_MASK", sourceFileMask);
		attribMap.put("SOURCE_FILE_DO_NOT_DELETE", sourceFileDoNotDelete ? "TRUE" : "FALSE");
		attribMap.put("SOURCE_FILE_PRESERVE_PATHS", sourceFilePreservePaths ? "TRUE" : "FALSE");
		attribMap.put("SYNC_GET_DATA_ID", syncGetDataId);
		attribMap.put("RECEIVE_SYNC_RESPONSE", receiveSynchronousResponse ? "TRUE" : "FALSE");
		return attribMap;
	}

	/** The item's own variables and those its adapter sets. */
	@Override
	public ArrayList getSessionVarNames(String idIn) {
		IAdapter adapter = AdapterFactory.getAdapter(getAdapterType());
		return addLocalizedNames(super.getSessionVarNames(idIn), adapter != null ? adapter.getOutboundLocalizedSessionVars() : null);
	}

	@Override
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
		if (sc == null) return;
		sc.getWfItemVariables().put("DATA_SENT", "FALSE");
		sc.getWfItemVariables().put("DATA_SIZE", "0");
	}

	public OutboundTemplate getOutboundTemplate() {
		return outboundTemplate;
	}

	public void setOutboundTemplate(OutboundTemplate outboundTemplate) {
		this.outboundTemplate = outboundTemplate;
	}

	public String getOutboundId() {
		return outboundId;
	}

	public void setOutboundId(String outboundId) {
		this.outboundId = outboundId;
	}

	public String getOutboundName() {
		return outboundName;
	}

	public void setOutboundName(String outboundName) {
		this.outboundName = outboundName;
	}

	public String getInboundId() {
		return inboundId;
	}

	public void setInboundId(String inboundId) {
		this.inboundId = inboundId;
	}

	public String getInboundName() {
		return inboundName;
	}

	public void setInboundName(String inboundName) {
		this.inboundName = inboundName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceWfItemName() {
		return sourceWfItemName;
	}

	public void setSourceWfItemName(String sourceWfItemName) {
		this.sourceWfItemName = sourceWfItemName;
	}

	public String getSourceMapName() {
		return sourceMapName;
	}

	public void setSourceMapName(String sourceMapName) {
		this.sourceMapName = sourceMapName;
	}

	public String getSourceFileDirectory() {
		return sourceFileDirectory;
	}

	public void setSourceFileDirectory(String sourceFileDirectory) {
		this.sourceFileDirectory = sourceFileDirectory;
	}

	public String getSourceFileMask() {
		return sourceFileMask;
	}

	public void setSourceFileMask(String sourceFileMask) {
		this.sourceFileMask = sourceFileMask;
	}

	public boolean isSourceFileDoNotDelete() {
		return sourceFileDoNotDelete;
	}

	public void setSourceFileDoNotDelete(boolean sourceFileDoNotDelete) {
		this.sourceFileDoNotDelete = sourceFileDoNotDelete;
	}

	public boolean isSourceFilePreservePaths() {
		return sourceFilePreservePaths;
	}

	public void setSourceFilePreservePaths(boolean sourceFilePreservePaths) {
		this.sourceFilePreservePaths = sourceFilePreservePaths;
	}

	/** The get data answered: the item's SYNC_GET_DATA_ID, else the one among its outbound adapter attributes, where a service adapter keeps it. */
	public String getSyncGetDataId() {
		return syncGetDataId != null ? syncGetDataId : (String) getAdapterAttribMap().get("SYNC_GET_DATA_ID");
	}

	public void setSyncGetDataId(String syncGetDataId) {
		this.syncGetDataId = syncGetDataId;
	}

	public String getSyncWfId() {
		return syncWfId;
	}

	public void setSyncWfId(String syncWfId) {
		this.syncWfId = syncWfId;
	}

	public String getSyncWfName() {
		return syncWfName;
	}

	public void setSyncWfName(String syncWfName) {
		this.syncWfName = syncWfName;
	}

	public boolean isReceiveSynchronousResponse() {
		return receiveSynchronousResponse;
	}

	public void setReceiveSynchronousResponse(boolean receiveSynchronousResponse) {
		this.receiveSynchronousResponse = receiveSynchronousResponse;
	}

	/** The files (or streams) sent by the last run: with archiving on, the names of their copies in the day's data archive folder. */
	public ArrayList getFileList() {
		return fileList;
	}

	@Override
	public Object clone() {
		SendData copy = (SendData) super.clone();
		copy.adapterAttribMap = new HashMap(adapterAttribMap);
		copy.fileList = new ArrayList();
		copy.activeAdapter = null;
		copy.sentSession = null;
		return copy;
	}

	@Override
	public String getImagePath16() {
		return "workflow/senddata16.png";
	}
}
