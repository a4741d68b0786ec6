package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings of a plugin call as stored in a workflow or template: which plugin class (and
 * jar) to run, its argument fields and values, and the names of its results.
 */
public class Plugin implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** Running number used when the plugin is written out for the debugger. */
	public long structureIndex = 0;

	private String name;
	private String description;
	private String className;
	private String pluginPath;
	private ArrayList inboundFieldList = new ArrayList();
	private ArrayList outboundFieldList = new ArrayList();
	private HashMap inboundArgMap = new HashMap();
	private HashMap<String, Object> outboundArgMap = new HashMap<String, Object>();
	private transient WFSession wfSession;
	private String verifyPluginName;
	private int verifyType = 2;
	private String verifyForName;
	private String verifyGroupName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getPluginPath() {
		return pluginPath;
	}

	public void setPluginPath(String pluginPath) {
		this.pluginPath = pluginPath;
	}

	public ArrayList getInboundFieldList() {
		return inboundFieldList;
	}

	public void setInboundFieldList(ArrayList inboundFieldList) {
		this.inboundFieldList = inboundFieldList != null ? inboundFieldList : new ArrayList();
	}

	public ArrayList getOutboundFieldList() {
		return outboundFieldList;
	}

	public void setOutboundFieldList(ArrayList outboundFieldList) {
		this.outboundFieldList = outboundFieldList != null ? outboundFieldList : new ArrayList();
	}

	/** Argument name to value. */
	public HashMap getInboundArgMap() {
		return inboundArgMap;
	}

	public void setInboundArgMap(HashMap inboundArgMap) {
		this.inboundArgMap = inboundArgMap != null ? inboundArgMap : new HashMap();
	}

	public HashMap<String, Object> getOutboundArgMap() {
		return outboundArgMap;
	}

	public void setOutboundArgMap(HashMap<String, Object> outboundArgMap) {
		this.outboundArgMap = outboundArgMap != null ? outboundArgMap : new HashMap<String, Object>();
	}

	public WFSession getWfSession() {
		return wfSession;
	}

	public void setWfSession(WFSession wfSession) {
		this.wfSession = wfSession;
	}

	@Override
	public Object clone() {
		try {
			Plugin p = (Plugin) super.clone();
			p.inboundFieldList = new ArrayList(inboundFieldList);
			p.outboundFieldList = new ArrayList(outboundFieldList);
			p.inboundArgMap = new HashMap(inboundArgMap);
			p.outboundArgMap = new HashMap<String, Object>(outboundArgMap);
			return p;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The name of the item that calls the plugin, for the warnings of {@link #verifyPlugin()}. */
	public void setVerifyPluginName(String verifyPluginName) {
		this.verifyPluginName = verifyPluginName;
	}

	/** The severity of the warnings of {@link #verifyPlugin()}. */
	public void setVerifyType(int verifyType) {
		this.verifyType = verifyType;
	}

	/** The workflow (or template) being checked. */
	public void setVerifyForName(String verifyForName) {
		this.verifyForName = verifyForName;
	}

	public void setVerifyGroupName(String verifyGroupName) {
		this.verifyGroupName = verifyGroupName;
	}

	/** Checks that the plugin class can be loaded; warning 3082 names the item and the class when not. */
	public ArrayList<Warning> verifyPlugin() {
		ArrayList<Warning> warnings = new ArrayList<Warning>();
		try {
			CallPlugin.loadPlugin(this);
		} catch (Exception e) {
			Warning w = new WarningFactory().createWarning(3082, verifyType, verifyForName, verifyGroupName);
			w.setNextPlaceHolder(verifyPluginName);
			w.setNextPlaceHolder(className);
			warnings.add(w);
		}
		return warnings;
	}
}
