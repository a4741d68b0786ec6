package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A plugin a workflow can call: it takes named string arguments and returns named string
 * results, which become session variables of the calling item.
 */
public interface Iplugin {

	public String getPluginDescription();

	public void setWfSession(WFSession wfSession);

	public void setWfItemId(String wfItemId);

	public ArrayList getInboundArgumentNames(Plugin plugin);

	public ArrayList getOutboundMapNames(Plugin plugin);

	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException;

	/** Status messages and errors the plugin reported while executing. */
	public ArrayList<String> getStatusMessages();

	public ArrayList<String> getErrorMessages();
}
