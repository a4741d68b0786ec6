package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A connection a workflow reads data from (get data) or writes data to (send data). The
 * workflow item sets the adapter up with {@link #init}, then calls
 * {@link #readDataFromAdapter()} while {@link #hasMoreData()}, or
 * {@link #writeDataToAdapter(DataStream)}, and ends with {@link #closeDataCollector(boolean)}.
 */
public interface IAdapter {

	public String getAdapterType();

	public void init(IWorkflowItem wfItem, HashMap attributeMap, WFSession wfSession);

	public HashMap getAdapterAttributeMap();

	public void setAdapterAttributeMap(HashMap attributeMap);

	public void setSession(WFSession wfSession);

	public String expandWithSessionVars(String wfItemId, String value, String key);

	public void setSendEachRelationSeq(String seq);

	public DataStream readDataFromAdapter() throws Exception;

	public boolean hasMoreData();

	public boolean writeDataToAdapter(DataStream dataStream) throws Exception;

	public void closeDataCollector(boolean status);

	public boolean commit();

	public boolean rollback();

	public boolean finalizeAction();

	public ArrayList getInboundSpecificKeys();

	public ArrayList getOutboundSpecificKeys();

	public ArrayList getInboundLocalizedSessionVars();

	public ArrayList getOutboundLocalizedSessionVars();

	public HashMap getDefaultSessionVarValues();

	public String getInboundCoreSessionVar(String varName);

	public String getOutboundCoreSessionVar(String varName);

	public String getInboundLocalizedSessionVar(String varName);

	public String getOutboundLocalizedSessionVar(String varName);

	/** The settings a predefined connection of this type offers for reading. */
	public List<AdapterArg> getInboundArgumentNames();

	/** The settings a predefined connection of this type offers for writing. */
	public List<AdapterArg> getOutboundArgumentNames();

	/** The settings a predefined connection of this type offers for its direction (IN reads, OUT writes). */
	public default List<AdapterArg> getArgumentNames(String direction) {
		return "IN".equalsIgnoreCase(direction) ? getInboundArgumentNames() : getOutboundArgumentNames();
	}

	public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request);
}
