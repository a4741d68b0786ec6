/*
 * Builds a jar holding com/plugin/DifferencePlugin.class in a temporary webapp/WEB-INF/lib folder.
 * A separate URLClassLoader stands in for the web container, and through it the
 * BridgeGateController is pointed at that web root. PluginClassLoader must then list the plugin by
 * its short class name. The found path is used in a CALL_PLUGIN workflow item that compares a file
 * with itself. The controller and PluginClassLoader are reached by reflection because WebAppLoader
 * defines its own copies of them.
 */
package com.norsalor.bridgegate.plugin;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A plugin jar of 015_plugin in the web app's lib folder is found by PluginClassLoader, and the found plugin runs. */
public class PluginClassLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Like the web container's loader, it takes further jars (ClassPathAppender calls addClassPath). */
	public static class WebAppLoader extends URLClassLoader {
		public WebAppLoader() throws Exception {
			// The parent is the platform loader, not the application loader, so every class on the
			// test class path is defined again here. Their statics, such as the controller
			// instance, are therefore separate from the test's own.
			super(new URL[0], ClassLoader.getPlatformClassLoader());
			for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) addURL(new File(p).toURI().toURL());
		}

		/**
		 * Takes the jar as a URL string and adds it to the searched URLs.
		 */
		public void addClassPath(String url) throws Exception {
			addURL(new URL(url));
		}
	}

	@Test
	public void pluginInTheLibFolderIsFoundAndRun() throws Exception {
		File lib = tmp.newFolder("webapp", "WEB-INF", "lib");
		// The class file is read from the test class path and stored under its package path, so
		// the jar entry name matches the class name.
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(new File(lib, "bg_plugins_samples.jar").toPath()));
				InputStream in = getClass().getResourceAsStream("/com/plugin/DifferencePlugin.class")) {
			((JarOutputStream) out).putNextEntry(new ZipEntry("com/plugin/DifferencePlugin.class"));
			in.transferTo(out);
		}
		try (WebAppLoader web = new WebAppLoader()) {
			Class<?> bgc = web.loadClass("com.norsalor.bridgegate.BridgeGateController");
			Object controller = bgc.getMethod("getInstance").invoke(null);
			bgc.getMethod("setBridgeGateWebRoot", String.class).invoke(controller, new File(tmp.getRoot(), "webapp").getPath());
			Object pcl = web.loadClass(PluginClassLoader.class.getName()).getConstructor().newInstance();
			// The map is raw because its type comes through reflection; its text must show exactly
			// one entry, short name to full class name.
			Map found = (Map) pcl.getClass().getMethod("getPluginList").invoke(pcl);
			assertEquals("{DifferencePlugin=com.plugin.DifferencePlugin}", found.toString());

			File f = tmp.newFile();
			Files.write(f.toPath(), "same\n".getBytes());
			HashMap attrs = new HashMap();
			attrs.put("ACTION", "CALL_PLUGIN");
			attrs.put("ID", "2");
			attrs.put("NAME", "compare");
			// The workflow classes here are the test's own; only the plugin path found through
			// WebAppLoader is carried over.
			CallPlugin cp = (CallPlugin) WorkflowFactory.getWfItem(attrs);
			cp.getPlugin().setClassName("DifferencePlugin");
			cp.getPlugin().setPluginPath((String) found.get("DifferencePlugin"));
			cp.getPlugin().getInboundArgMap().put("COMPARE_FILE_1", f.getPath());
			cp.getPlugin().getInboundArgMap().put("COMPARE_FILE_2", f.getPath());
			Workflow wf = new Workflow(new HashMap());
			wf.setName("regression");
			new WorkflowGroup("acme", "tests").addWorkflow(wf);
			wf.addItemToList(cp);
			WFSession s = wf.execute(null);
			// Both inbound files are the same file, so item 2's DIFFERENT variable is FALSE.
			assertEquals("FALSE", s.getWfItemVar("2", "DIFFERENT"));
		}
	}
}
