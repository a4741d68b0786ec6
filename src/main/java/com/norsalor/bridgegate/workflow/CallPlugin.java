package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginClassLoader;
import com.norsalor.util.log.Log;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs a plugin: loads the plugin class, passes it the argument values (session variable
 * references filled in) and stores each returned value as a session variable of this item.
 */
public class CallPlugin extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	public Plugin plugin = new Plugin();

	public CallPlugin() {
		setAction("CALL_PLUGIN");
		setType("CALL_PLUGIN");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		Iplugin instance;
		try {
			instance = loadPlugin(plugin);
		} catch (Exception e) {
			appendErrorMessage("Cannot load plugin " + plugin.getClassName() + ": " + e);
			endExecution();
			return wfS;
		}
		HashMap<String, String> args = new HashMap<String, String>();
		for (Object o : plugin.getInboundFieldList()) {
			if (!(o instanceof Field)) continue;
			Field f = (Field) o;
			if (f.getArgName() == null) continue;
			String value = f.getValue();
			if ((value == null || value.length() == 0) && f.getMapName() != null) {
				Object v = wfS.getSessionVarByEndsWith(f.getWfItemId() != null ? f.getWfItemId() : "", f.getMapName(), true);
				value = v != null ? String.valueOf(v) : null;
			}
			args.put(f.getArgName(), wfS.expandSessionVars(getId(), value));
		}
		Iterator itr = plugin.getInboundArgMap().entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry e = (Map.Entry) itr.next();
			if (!args.containsKey(String.valueOf(e.getKey())) && e.getValue() != null) {
				args.put(String.valueOf(e.getKey()), wfS.expandSessionVars(getId(), String.valueOf(e.getValue())));
			}
		}
		instance.setWfSession(wfS);
		instance.setWfItemId(getId());
		try {
			HashMap<String, String> result = instance.execute(args);
			if (result != null) {
				for (Map.Entry<String, String> e : result.entrySet()) {
					wfS.addWfItemVar(getId(), e.getKey(), e.getValue());
				}
			}
		} catch (Exception e) {
			Log.error(wfS.getWorkflow() != null ? wfS.getWorkflow().getWfKey() : null, getClass(), "Plugin " + plugin.getClassName() + " failed", e);
			appendErrorMessage(plugin.getClassName() + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
		endExecution();
		return wfS;
	}

	/**
	 * Loads the plugin class. The plugin path is either the full class name or a jar file that
	 * holds the class named by the class name; without either, the class name is looked up in the
	 * server's plugin list.
	 */
	public static Iplugin loadPlugin(Plugin plugin) throws Exception {
		String path = plugin.getPluginPath();
		String className = plugin.getClassName();
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null) parent = CallPlugin.class.getClassLoader();
		Class<?> c = null;
		if (path != null && path.toLowerCase().endsWith(".jar") && new File(path).isFile()) {
			URLClassLoader loader = new URLClassLoader(new URL[] { new File(path).toURI().toURL() }, parent);
			c = loader.loadClass(className);
		} else {
			for (String name : new String[] { path, className }) {
				if (name == null || name.length() == 0) continue;
				try {
					c = Class.forName(name, true, parent);
					break;
				} catch (ClassNotFoundException e) {
					Log.debug(CallPlugin.class, "Plugin class not found as " + name);
				}
			}
		}
		if (c == null && className != null) {
			// a workflow saved by the Workbench names the plugin by its short class name (CLASS)
			// only; the plugin list of the server's plugin jars gives its full name
			String fullName = null;
			try {
				fullName = new PluginClassLoader().getPluginList().get(className);
			} catch (Exception e) {
				Log.debug(CallPlugin.class, "Plugin list not read: " + e.getMessage());
			}
			if (fullName != null) c = Class.forName(fullName, true, CallPlugin.class.getClassLoader());
		}
		if (c == null) throw new ClassNotFoundException(className);
		if (!Iplugin.class.isAssignableFrom(c)) throw new ClassCastException(c.getName() + " is not a plugin");
		return (Iplugin) c.getDeclaredConstructor().newInstance();
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public void setPlugin(Plugin plugin) {
		this.plugin = plugin != null ? plugin : new Plugin();
	}

	@Override
	public Object clone() {
		CallPlugin copy = (CallPlugin) super.clone();
		copy.plugin = (Plugin) plugin.clone();
		return copy;
	}

	@Override
	public String getImagePath16() {
		return "workflow/plugin16.png";
	}
}
