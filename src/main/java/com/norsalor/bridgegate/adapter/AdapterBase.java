package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What every adapter shares: the attributes of the workflow item that uses it, the item and its
 * session, the argument field lists, and the read loop state (more data, files still waiting).
 */
public abstract class AdapterBase implements IAdapter, Serializable {

	private static final long serialVersionUID = 1L;

	protected HashMap attributeMap = new HashMap();
	protected HashMap predefinedAttrMap = null;
	protected transient IWorkflowItem wfItem = null;
	protected String wfItemId = null;
	protected transient WFSession wfSession = null;
	protected ArrayList inboundFieldList = new ArrayList();
	protected ArrayList outboundFieldList = new ArrayList();
	/** The file name the adapter last read or wrote, after session variables were filled in. */
	protected String fileName = null;
	/** Set when the predefined connection already reported an error, so it is not reported twice. */
	protected boolean hasPredefError = false;
	private boolean hasMoreData = false;
	private int numOfOutstandingFiles = 0;
	private String sendEachRelationSeq = null;
	private List<?> fileListing = Collections.emptyList();
	private List<WorkflowGroup> wfGroups = new ArrayList<WorkflowGroup>();

	/**
	 * Sets the adapter up for one item of a running workflow. An item that names a predefined
	 * connection (PREDEFINED, of account PDC_ACCOUNT or else of its workflow's account) gets the
	 * connection's settings merged in (see {@link AdapterFactory#getMergedMap}): a get data those
	 * of direction IN, others OUT.
	 */
	public void init(IWorkflowItem wfItem, HashMap attributeMap, WFSession wfSession) {
		this.wfItem = wfItem;
		this.wfItemId = wfItem != null ? wfItem.getId() : null;
		this.wfSession = wfSession;
		this.attributeMap = attributeMap != null ? attributeMap : new HashMap();
		Object pdc = this.attributeMap.get("PREDEFINED");
		String pdcAccount = getPdcAccountName();
		if (pdc != null && String.valueOf(pdc).length() > 0 && !this.attributeMap.containsKey("PREDEFINED_ATTR_MAP") && pdcAccount != null) {
			HashMap m = new HashMap(this.attributeMap);
			m.put("PREDEFINED_ATTR_MAP", BridgegatePersister.getInstance().getDataConnectionByAcctName_ConnName(pdcAccount, String.valueOf(pdc), wfItem instanceof GetData ? "IN" : "OUT"));
			this.attributeMap = AdapterFactory.getMergedMap(m);
		}
		this.hasMoreData = false;
		this.numOfOutstandingFiles = 0;
	}

	public HashMap getAdapterAttributeMap() {
		return attributeMap;
	}

	public void setAdapterAttributeMap(HashMap attributeMap) {
		this.attributeMap = attributeMap;
	}

	public HashMap getPredefinedAttrMap() {
		return predefinedAttrMap;
	}

	public void setPredefinedAttrMap(HashMap predefinedAttrMap) {
		this.predefinedAttrMap = predefinedAttrMap;
	}

	public IWorkflowItem getWorkFlowItem() {
		return wfItem;
	}

	public void setWorkFlowItem(IWorkflowItem wfItem) {
		this.wfItem = wfItem;
		this.wfItemId = wfItem != null ? wfItem.getId() : null;
	}

	public WFSession getWfSession() {
		return wfSession;
	}

	public void setSession(WFSession wfSession) {
		this.wfSession = wfSession;
	}

	public ArrayList getInboundFieldList() {
		return inboundFieldList;
	}

	public void setInboundFieldList(ArrayList inboundFieldList) {
		this.inboundFieldList = inboundFieldList;
	}

	public ArrayList getOutboundFieldList() {
		return outboundFieldList;
	}

	public void setOutboundFieldList(ArrayList outboundFieldList) {
		this.outboundFieldList = outboundFieldList;
	}

	/** The name of the workflow item using the adapter. */
	public String getName() {
		return wfItem != null ? wfItem.getName() : getAdapterType();
	}

	/** The account of the item's predefined connection: PDC_ACCOUNT when set, else the workflow's. */
	private String getPdcAccountName() {
		Object a = attributeMap.get("PDC_ACCOUNT");
		if (a != null && String.valueOf(a).length() > 0) return String.valueOf(a);
		Workflow wf = wfSession != null ? wfSession.getWorkflow() : null;
		return wf != null ? wf.getAccountName() : null;
	}

	/** The key of the running workflow, used to tag log lines. */
	public String getWfKey() {
		Workflow wf = wfSession != null ? wfSession.getWorkflow() : null;
		return wf != null ? wf.getWfKey() : null;
	}

	/**
	 * Replaces the session variable references (%NAME% or %ITEM.NAME%) in an attribute value.
	 * Without a session the value is returned as it is; an attribute that is not set reads as ""
	 * (the adapters trim optional attributes such as PROJECT_ID without a null check).
	 */
	public String expandWithSessionVars(String wfItemId, String value, String key) {
		if (value == null) return "";
		if (wfSession == null) return value;
		return wfSession.expandSessionVars(wfItemId, value);
	}

	public boolean hasMoreData() {
		return hasMoreData;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
	}

	public int getNumOfOutstandingFiles() {
		return numOfOutstandingFiles;
	}

	public void setNumOfOutstandingFiles(int numOfOutstandingFiles) {
		this.numOfOutstandingFiles = numOfOutstandingFiles;
	}

	public String getSendEachRelationSeq() {
		return sendEachRelationSeq;
	}

	public void setSendEachRelationSeq(String seq) {
		this.sendEachRelationSeq = seq;
	}

	public List<?> getFileListing() {
		return fileListing;
	}

	public void setFileListing(List<?> fileListing) {
		this.fileListing = fileListing != null ? fileListing : Collections.emptyList();
	}

	public List<WorkflowGroup> getWfGroups() {
		return wfGroups;
	}

	public void setWfGroups(List<WorkflowGroup> wfGroups) {
		this.wfGroups = wfGroups;
	}

	/** Drops what a run left: the item, its session and the read state. */
	public void clear() {
		wfItem = null;
		wfItemId = null;
		wfSession = null;
		hasMoreData = false;
		numOfOutstandingFiles = 0;
	}

	/** The settings of a predefined connection (the console's edit form keeps these keys): the inbound specific keys as text fields. */
	public List<AdapterArg> getInboundArgumentNames() {
		return textArgs(getInboundSpecificKeys());
	}

	/** The outbound specific keys as text fields, as getInboundArgumentNames. */
	public List<AdapterArg> getOutboundArgumentNames() {
		return textArgs(getOutboundSpecificKeys());
	}

	/** Stores a setting of a predefined connection from the console's edit form; a value left out (an unticked box) removes it. */
	public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {
		if (formKey != null) {
			if (formValue != null) props.put(formKey, formValue); else props.remove(formKey);
		}
		return props;
	}

	private static List<AdapterArg> textArgs(List<String> keys) {
		List<AdapterArg> args = new ArrayList<AdapterArg>();
		for (String k : keys) args.add(new AdapterArg("TEXT", k, k, new String[] { k }, new String[] { "" }, "", ""));
		return args;
	}

	/** A boolean attribute: TRUE (any case) is true, anything else false. */
	protected boolean isAttributeTrue(String key) {
		Object v = attributeMap != null ? attributeMap.get(key) : null;
		return v != null && "TRUE".equalsIgnoreCase(String.valueOf(v));
	}
}
