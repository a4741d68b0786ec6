package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.debug.TestingSession;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of one run of a workflow: the transaction, every item's session variables (keyed by
 * the item id), the workflow's global variables, the data streams passed between items and the
 * files made along the way.
 */
public class WFSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Workflow workflow;
	private Transaction transaction;
	private transient IWorkflowItem currentItem;
	private String encoding = null;
	private Date archiveDate = new Date();

	/** Session variables per workflow item id. */
	private final Map<String, HashMap<String, Object>> sessionVarMap = new HashMap<String, HashMap<String, Object>>();
	/** Variables of the whole workflow run, shared by all items (global variable items). */
	private final HashMap<String, Object> globalSessVarMap = new HashMap<String, Object>();
	/** Workflow variables by name (the variable items' results). */
	private final HashMap workflowVariableMap = new HashMap();
	/** Values given to this run only, such as the header values of the call that started it. */
	private final HashMap<String, String> sessionOnlyVariables = new HashMap<String, String>();

	/** Data read by each get-data item, by item id. */
	private final HashMap inboundDataStreamMap = new HashMap();
	/** Translated output files by outbound id. */
	private final Map<String, List<DataStream>> tmpOutboundFileNames = new LinkedHashMap<String, List<DataStream>>();
	/** Final file name for each temporary outbound file. */
	private final HashMap<String, String> outboundFileNames = new HashMap<String, String>();
	private final HashMap<String, String> fileSeqMap = new HashMap<String, String>();
	private final HashMap<String, Set> processedFiles = new HashMap<String, Set>();
	private final HashMap<String, Integer> recTypeCounts = new HashMap<String, Integer>();
	private final HashMap syncAdapterMap = new HashMap();
	private final HashMap miscObjectMap = new HashMap();
	private final ArrayList<File> filesToCleanUp = new ArrayList<File>();

	private String fileSequence = "0";
	private Object fileNameOverride = null;
	private boolean processingFailure = false;
	private boolean stopWorkflow = false;
	private boolean testWorkflow = false;
	private boolean testDBAccess = false;
	private boolean tracingEnabled = false;
	private int highVolumeTransactionMax = 0;
	private TradingPartnerInfo lastTradingPartnerInfo = null;
	private transient OutboundLoopProcessor oblp = null;
	private final StatusContainer statusContainer = new StatusContainer();
	private boolean testTemplate = false;
	private transient TestingSession testingSession = null;
	private transient EDIErrorContainer ediErrorContainer = null;
	private Account account = null;
	private transient WFSession parentSession = null;

	public WFSession() {
	}

	public WFSession(Workflow workflow) {
		setWorkflow(workflow);
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
		if (workflow != null) {
			this.highVolumeTransactionMax = workflow.getHighVolumeTransactionMax();
		}
	}

	/** The key of the running workflow, for log lines. */
	public String getWfKey() {
		return workflow != null ? workflow.getWfKey() : null;
	}

	public String getWorkflowName() {
		return workflow != null ? workflow.getName() : null;
	}

	/** Starts a new transaction for the workflow if none is running. */
	public Transaction startTransaction() {
		if (transaction == null) {
			if (workflow != null) {
				transaction = new Transaction(workflow.getAccountName(), workflow.getWorkflowGroupName(), workflow.getName());
				transaction.setWorkflowItem(workflow);
			} else {
				transaction = new Transaction();
			}
		}
		return transaction;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public IWorkflowItem getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(IWorkflowItem currentItem) {
		this.currentItem = currentItem;
	}

	/** Called before each item runs. */
	public void beforeItem(IWorkflowItem item) {
		this.currentItem = item;
	}

	public WFSession getParentSession() {
		return parentSession;
	}

	public void setParentSession(WFSession parentSession) {
		this.parentSession = parentSession;
	}

	/** The top workflow of a chain of called workflows; this run's workflow when it was not called. */
	public Workflow getTopParentCallWorkflow() {
		WFSession top = this;
		WFSession s = parentSession;
		while (s != null) {
			top = s;
			s = s.getParentSession();
		}
		return top.getWorkflow();
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Date getArchiveDate() {
		return archiveDate;
	}

	public void setArchiveDate(Date archiveDate) {
		this.archiveDate = archiveDate;
	}

	/** The loop processor variable items use to read values from the run's data; made on first use. */
	public OutboundLoopProcessor getOblp() {
		if (oblp == null) {
			oblp = new OutboundLoopProcessor();
			oblp.setWfSession(this);
		}
		return oblp;
	}

	/** The trading partner the last lookup item of the run found. */
	public TradingPartnerInfo getLastTradingPartnerInfo() {
		return lastTradingPartnerInfo;
	}

	public void setLastTradingPartnerInfo(TradingPartnerInfo lastTradingPartnerInfo) {
		this.lastTradingPartnerInfo = lastTradingPartnerInfo;
	}

	/** The account the run belongs to (set for test runs by the tester's session). */
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	// ---- item session variables

	public HashMap<String, Object> getSessionVarMap(String wfItemId) {
		String key = wfItemId == null ? "" : wfItemId;
		synchronized (sessionVarMap) {
			HashMap<String, Object> map = sessionVarMap.get(key);
			if (map == null) {
				map = new HashMap<String, Object>();
				sessionVarMap.put(key, map);
			}
			return map;
		}
	}

	/**
	 * Sets a session variable of an item. The value also goes to the item's status container, so
	 * a tester sees it beside the item.
	 */
	public void addWfItemVar(String wfItemId, String name, Object value) {
		if (name == null) return;
		getSessionVarMap(wfItemId).put(name, value);
		IWorkflowItem item = getWfItemById(wfItemId);
		if (item != null && item.getStatusContainer() != null) {
			item.getStatusContainer().getWfItemVariables().put(name, value);
		}
	}

	public void putSessionVar(String wfItemId, String name, Object value) {
		addWfItemVar(wfItemId, name, value);
	}

	public Object getWfItemVar(String wfItemId, String name) {
		HashMap<String, Object> map;
		synchronized (sessionVarMap) {
			map = sessionVarMap.get(wfItemId == null ? "" : wfItemId);
		}
		Object value = map != null ? map.get(name) : null;
		// an item's variables are also those it keeps in its status container (a variable item's VALUE)
		IWorkflowItem item = value == null ? getWfItemById(wfItemId) : null;
		return item != null && item.getStatusContainer() != null ? item.getStatusContainer().getWfItemVariable(name) : value;
	}

	/**
	 * The field names where the value is looked up: the item's variable, of the run of the called
	 * workflow when the field names one (CALL_WORKFLOW, CALL_WORKFLOW_GROUP).
	 */
	public Object getWfItemVar(String wfItemId, String name, Object field) {
		Map a = field instanceof com.norsalor.bridgegate.Field ? ((com.norsalor.bridgegate.Field) field).getTemplateAttribs() : null;
		if (a != null && a.get("CALL_WORKFLOW") != null && workflow != null) {
			for (CallWorkflow cw : workflow.getAllCallWorkflowItems()) {
				Workflow called = cw.getCalledWf();
				if (called != null && called.getWfSession() != null && String.valueOf(a.get("CALL_WORKFLOW")).equalsIgnoreCase(called.getName())
						&& (a.get("CALL_WORKFLOW_GROUP") == null || "".equals(a.get("CALL_WORKFLOW_GROUP")) || String.valueOf(a.get("CALL_WORKFLOW_GROUP")).equalsIgnoreCase(called.getWorkflowGroupName()))) {
					return called.getWfSession().getWfItemVar(wfItemId, name);
				}
			}
		}
		return getWfItemVar(wfItemId, name);
	}

	public Object getSessionVarByEndsWith(String wfItemId, String name) {
		return getSessionVarByEndsWith(wfItemId, name, false);
	}

	/**
	 * Finds a session variable whose name ends with the given name: first in the item's own
	 * variables, then (when searchAll) in the global variables and every item's variables.
	 */
	public Object getSessionVarByEndsWith(String wfItemId, String name, boolean searchAll) {
		if (name == null) return null;
		Object value = findEndsWith(getWfItemVarMapOrNull(wfItemId), name);
		// an item's variables are also those it keeps in its status container (a variable item's VALUE)
		IWorkflowItem item = value == null ? getWfItemById(wfItemId) : null;
		if (item != null && item.getStatusContainer() != null) value = findEndsWith(item.getStatusContainer().getWfItemVariables(), name);
		if (value != null || !searchAll) return value;
		value = findEndsWith(globalSessVarMap, name);
		if (value != null) return value;
		synchronized (sessionVarMap) {
			for (HashMap<String, Object> map : sessionVarMap.values()) {
				value = findEndsWith(map, name);
				if (value != null) return value;
			}
		}
		return null;
	}

	private HashMap<String, Object> getWfItemVarMapOrNull(String wfItemId) {
		synchronized (sessionVarMap) {
			return sessionVarMap.get(wfItemId == null ? "" : wfItemId);
		}
	}

	private static Object findEndsWith(Map<String, Object> map, String name) {
		if (map == null) return null;
		Object exact = map.get(name);
		if (exact != null) return exact;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (e.getKey() != null && e.getKey().endsWith(name) && e.getValue() != null) return e.getValue();
		}
		return null;
	}

	/**
	 * Replaces each %WF_DATA,ITEMID,NAME%, %ITEMID.NAME% or %NAME% in the text with the session variable of that item
	 * (or the first variable with that name); %TRANSACTION_ID% is the run's transaction id. Unknown names stay as they are.
	 */
	public String expandSessionVars(String wfItemId, String text) {
		if (text == null || text.indexOf('%') < 0) return text;
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int start = text.indexOf('%', i);
			int end = start < 0 ? -1 : text.indexOf('%', start + 1);
			if (start < 0 || end < 0) {
				out.append(text.substring(i));
				break;
			}
			String token = text.substring(start + 1, end);
			Object value = null;
			if (token.length() > 0) {
				int dot = token.indexOf('.');
				String[] wfData = token.split(",", 3);
				if (wfData.length == 3 && "WF_DATA".equals(wfData[0])) {
					// %WF_DATA,itemId,NAME%, the form the Workbench writes (and the workflow verifier checks)
					value = getWfItemVar(wfData[1], wfData[2]);
				} else if (dot > 0) {
					value = getWfItemVar(token.substring(0, dot), token.substring(dot + 1));
					if (value == null) {
						IWorkflowItem byName = workflow != null ? workflow.getWfItemByName(token.substring(0, dot)) : null;
						if (byName != null) value = getWfItemVar(byName.getId(), token.substring(dot + 1));
					}
				}
				if (value == null) value = globalSessVarMap.get(token);
				if (value == null) value = sessionOnlyVariables.get(token);
				if (value == null && wfItemId != null) value = getWfItemVar(wfItemId, token);
				// the run's own id, before the search of every item's variables finds a called workflow's TRANSACTION_ID
				if (value == null && "TRANSACTION_ID".equals(token) && transaction != null) value = transaction.getTransactionId();
				if (value == null) value = getSessionVarByEndsWith("", token, true);
			}
			if (value != null) {
				out.append(text, i, start).append(value);
				i = end + 1;
			} else {
				out.append(text, i, end);
				i = end;
			}
		}
		return out.toString();
	}

	/**
	 * The value of an argument field: its VALUE, else the session variable its MAPNAME names
	 * (of the item WF_ITEM_ID when given), with session variable references filled in. A field
	 * with neither gives "" and an error in the status container.
	 */
	public String getDataForField(com.norsalor.bridgegate.Field field, StatusContainer sc) {
		String v = field.getValue();
		if ((v == null || v.length() == 0) && field.getMapName() != null) {
			Object o = getSessionVarByEndsWith(field.getWfItemId() != null ? field.getWfItemId() : "", field.getMapName(), true);
			v = o != null ? String.valueOf(o) : null;
		}
		if (v == null) {
			if (sc != null) sc.addProcessingError("No data for argument [" + (field.getArgName() != null ? field.getArgName() : field.getMapName()) + "]");
			return "";
		}
		return expandSessionVars(null, v);
	}

	// ---- global and workflow variables

	public HashMap<String, Object> getGlobalSessVarMap() {
		return globalSessVarMap;
	}

	public void putGlobalSessVar(String name, Object value) {
		if (name != null) globalSessVarMap.put(name, value);
	}

	public HashMap getWorkflowVariableMap() {
		return workflowVariableMap;
	}

	public com.norsalor.bridgegate.Variable getWfVariable(String name) {
		return (com.norsalor.bridgegate.Variable) workflowVariableMap.get(name);
	}

	public void addSessionOnlyVariable(String name, String value) {
		sessionOnlyVariables.put(name, value);
	}

	public void addSessionOnlyVariables(Map<String, String> values) {
		if (values != null) sessionOnlyVariables.putAll(values);
	}

	public String getSessionOnlyVariable(String name) {
		return sessionOnlyVariables.get(name);
	}

	// ---- items

	public IWorkflowItem getWfItemById(String wfItemId) {
		if (wfItemId == null || workflow == null) return null;
		return workflow.getWfItemById(wfItemId);
	}

	/** Messages of the run that belong to no item (template tests). */
	public StatusContainer getStatusContainer() {
		return statusContainer;
	}

	/** The status container of the item with the given id, or null. */
	public StatusContainer getStatusContainer(String wfItemId) {
		IWorkflowItem item = getWfItemById(wfItemId);
		return item != null ? item.getStatusContainer() : null;
	}

	/** True when a translation of this run made output for the outbound template of that name. */
	public boolean hasOutboundByName(String outboundName) {
		if (outboundName == null || workflow == null) return false;
		ArrayList flat = new ArrayList();
		Workflow.flatten(workflow.getItemList(), flat);
		for (Object o : flat) {
			if (o instanceof SendData && outboundName.equals(((SendData) o).getOutboundName())) {
				return tmpOutboundFileNames.containsKey(((SendData) o).getOutboundId());
			}
		}
		return false;
	}

	/** The status messages and errors of every item run so far, one per line. */
	public String getAllStatusMessages() {
		StringBuilder sb = new StringBuilder();
		if (workflow == null) return "";
		ArrayList flat = new ArrayList();
		Workflow.flatten(workflow.getItemList(), flat);
		for (Object o : flat) {
			IWorkflowItem item = (IWorkflowItem) o;
			if (item.getStatusContainer() == null) continue;
			for (String msg : item.getStatusContainer().getAllMessages()) {
				sb.append(item.getName()).append(": ").append(msg).append("\n");
			}
		}
		return sb.toString();
	}

	/** Adds an error to the item with the given id, and marks the run as failed. */
	public void appendErrorMessage(String message, String wfItemId) {
		IWorkflowItem item = getWfItemById(wfItemId);
		if (item != null) {
			item.appendErrorMessage(message);
		} else {
			Log.error(workflow != null ? workflow.getWfKey() : null, getClass(), message);
		}
		processingFailure = true;
	}

	public void appendStatusMessage(String message, String wfItemId) {
		IWorkflowItem item = getWfItemById(wfItemId);
		if (item != null) item.appendStatusMessage(message);
	}

	// ---- data streams and files

	public HashMap getInboundDataStreamMap() {
		return inboundDataStreamMap;
	}

	public DataStream getInboundDataStream(String wfItemId) {
		return (DataStream) inboundDataStreamMap.get(wfItemId);
	}

	public void putInboundDataStream(String wfItemId, DataStream ds) {
		inboundDataStreamMap.put(wfItemId, ds);
	}

	public Map<String, List<DataStream>> getTmpOutboundFileNames() {
		return tmpOutboundFileNames;
	}

	/** Keeps the temp output file of the outbound; returns its index in the outbound's list. */
	public int addTmpOutboundFileName(DataStream ds, String outboundId) {
		int idx;
		synchronized (tmpOutboundFileNames) {
			List<DataStream> list = tmpOutboundFileNames.get(outboundId);
			if (list == null) {
				list = new ArrayList<DataStream>();
				tmpOutboundFileNames.put(outboundId, list);
			}
			list.add(ds);
			idx = list.size() - 1;
		}
		if (ds != null && ds.getFile() != null) filesToCleanUp.add(ds.getFile());
		return idx;
	}

	public List<DataStream> getTmpOutboundFiles(String outboundId) {
		List<DataStream> list = tmpOutboundFileNames.get(outboundId);
		return list != null ? list : Collections.<DataStream>emptyList();
	}

	public void setOutboundFileName(String tempFileName, String outboundFileName) {
		outboundFileNames.put(tempFileName, outboundFileName);
	}

	public String getOutboundFileName(String tempFileName) {
		return outboundFileNames.get(tempFileName);
	}

	public void putFileSeq(String outboundId, String seq) {
		fileSeqMap.put(outboundId, seq);
	}

	public String getFileSeq(String outboundId) {
		return fileSeqMap.get(outboundId);
	}

	public String getFileSequence() {
		return fileSequence;
	}

	public void setFileSequence(String fileSequence) {
		this.fileSequence = fileSequence;
	}

	public Object getFileNameOverride() {
		return fileNameOverride;
	}

	public void setFileNameOverride(Object fileNameOverride) {
		this.fileNameOverride = fileNameOverride;
	}

	/** The names of the files an item already processed in this run. */
	public Set getProcessedFiles(String wfItemId) {
		synchronized (processedFiles) {
			Set set = processedFiles.get(wfItemId);
			if (set == null) {
				set = new HashSet();
				processedFiles.put(wfItemId, set);
			}
			return set;
		}
	}

	public void incrementRecTypeCount(String recordType) {
		if (recordType == null) return;
		Integer count = recTypeCounts.get(recordType);
		recTypeCounts.put(recordType, count == null ? 1 : count + 1);
	}

	public int getRecTypeCount(String recordType) {
		Integer count = recTypeCounts.get(recordType);
		return count == null ? 0 : count;
	}

	public void addFileToCleanUp(File file) {
		if (file != null) filesToCleanUp.add(file);
	}

	/** Deletes the temporary files made during the run. */
	public void cleanUpFiles() {
		Iterator<File> itr = filesToCleanUp.iterator();
		while (itr.hasNext()) {
			File f = itr.next();
			if (f.exists() && !f.delete()) {
				Log.debug(getClass(), "Could not delete temporary file " + f);
			}
			itr.remove();
		}
	}

	// ---- adapters and other objects kept for the run

	public HashMap getSyncAdapterMap() {
		return syncAdapterMap;
	}

	public IAdapter getSyncAdapter(String getDataId) {
		return (IAdapter) syncAdapterMap.get(getDataId);
	}

	public HashMap getMiscObjectMap() {
		return miscObjectMap;
	}

	// ---- flags

	public boolean isProcessingFailure() {
		return processingFailure;
	}

	public void setProcessingFailure(boolean processingFailure) {
		this.processingFailure = processingFailure;
	}

	public boolean isStopWorkflow() {
		return stopWorkflow;
	}

	public void setStopWorkflow(boolean stopWorkflow) {
		this.stopWorkflow = stopWorkflow;
	}

	public boolean isTestWorkflow() {
		return testWorkflow;
	}

	public void setTestWorkflow(boolean testWorkflow) {
		this.testWorkflow = testWorkflow;
	}

	public boolean isTestDBAccess() {
		return testDBAccess;
	}

	public void setTestDBAccess(boolean testDBAccess) {
		this.testDBAccess = testDBAccess;
	}

	public boolean isTracingEnabled() {
		return tracingEnabled;
	}

	public void setTracingEnabled(boolean tracingEnabled) {
		this.tracingEnabled = tracingEnabled;
	}

	/** The EDI validation errors kept for the acknowledgement of the current functional group. */
	public synchronized EDIErrorContainer getEdiErrorContainer() {
		if (ediErrorContainer == null) ediErrorContainer = new EDIErrorContainer();
		return ediErrorContainer;
	}

	public synchronized void closeErrorContainer() {
		if (ediErrorContainer != null) ediErrorContainer.close();
	}

	/** The testing (debug) session this run reports its steps to; null outside a test. */
	public TestingSession getTestingSession() {
		return testingSession;
	}

	public void setTestingSession(TestingSession testingSession) {
		this.testingSession = testingSession;
	}

	/** True while a template (not a workflow) is tested. */
	public boolean isTestTemplate() {
		return testTemplate;
	}

	public void setTestTemplate(boolean testTemplate) {
		this.testTemplate = testTemplate;
	}

	public int getHighVolumeTransactionMax() {
		return highVolumeTransactionMax;
	}

	/** A run is logged unless it is a test or the workflow's logging level is 0 (none). */
	public boolean logWorkflow() {
		if (testWorkflow) return false;
		return workflow == null || workflow.getLoggingLevel() != 0;
	}
}
