/*
 * Runs the difference plugin as workflow item 2 of a workflow in group acme/tests. runDiff writes
 * two temporary files, builds a CALL_PLUGIN item through WorkflowFactory, fills its inbound
 * arguments and executes the workflow. The tests then read item 2's DIFFERENT variable and status
 * from the returned session. A plugin is found by its full class path or, with no path set, by
 * short class name through the controller's plugin map. A plugin class that cannot be found gives
 * one verification error.
 */
package com.norsalor.bridgegate.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow item runs the difference plugin of 015_plugin on two files. */
public class PluginWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WFSession runDiff(String a, String b, File results) throws Exception {
		// The default path is the plugin's full class name.
		return runDiff(a, b, results, "com.plugin.DifferencePlugin");
	}

	private WFSession runDiff(String a, String b, File results, String pluginPath) throws Exception {
		// Each call writes fresh files, so runs share no input; TemporaryFolder removes them after
		// each test.
		File f1 = tmp.newFile();
		File f2 = tmp.newFile();
		Files.write(f1.toPath(), a.getBytes(StandardCharsets.UTF_8));
		Files.write(f2.toPath(), b.getBytes(StandardCharsets.UTF_8));
		// ACTION picks the item type, and ID "2" is the key the tests pass to getWfItemVar and
		// getWfItemById.
		HashMap attrs = new HashMap();
		attrs.put("ACTION", "CALL_PLUGIN");
		attrs.put("ID", "2");
		attrs.put("NAME", "compare");
		CallPlugin cp = (CallPlugin) WorkflowFactory.getWfItem(attrs);
		Plugin p = cp.getPlugin();
		p.setClassName("DifferencePlugin");
		p.setPluginPath(pluginPath);
		p.getInboundArgMap().put("COMPARE_FILE_1", f1.getPath());
		p.getInboundArgMap().put("COMPARE_FILE_2", f2.getPath());
		p.getInboundArgMap().put("RESULTS_FILE", results.getPath());
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "regression");
		Workflow wf = new Workflow(wfAttrs);
		new WorkflowGroup("acme", "tests").addWorkflow(wf);
		wf.addItemToList(cp);
		return wf.execute(null);
	}

	@Test
	public void differencePluginReportsDifferentFiles() throws Exception {
		File results = new File(tmp.getRoot(), "diff.txt");
		WFSession s = runDiff("a\nb\n", "a\nc\n", results);
		assertEquals("TRUE", s.getWfItemVar("2", "DIFFERENT"));
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, s.getWfItemById("2").getStatus());
		// The second file's changed line "c" shows in the results file as "+c".
		assertTrue(new String(Files.readAllBytes(results.toPath()), StandardCharsets.UTF_8).contains("+c"));
	}

	@Test
	public void differencePluginReportsEqualFiles() throws Exception {
		WFSession s = runDiff("same\n", "same\n", new File(tmp.getRoot(), "diff.txt"));
		assertEquals("FALSE", s.getWfItemVar("2", "DIFFERENT"));
	}

	@Test
	public void pluginNamedByItsShortClassNameIsFoundInThePluginList() throws Exception {
		// a workflow read from its JSON has the CLASS only (its PATH is not read)
		HashMap<String, String> plugins = new HashMap<String, String>();
		plugins.put("DifferencePlugin", "com.plugin.DifferencePlugin");
		// The map sits on the shared controller singleton, so the finally block sets it back to
		// null to keep it from other tests in the same JVM.
		BridgeGateController.getInstance().setPluginMap(plugins);
		try {
			WFSession s = runDiff("same\n", "same\n", new File(tmp.getRoot(), "diff.txt"), null);
			assertEquals("FALSE", s.getWfItemVar("2", "DIFFERENT"));
		} finally {
			BridgeGateController.getInstance().setPluginMap(null);
		}
	}

	@Test
	public void missingPluginClassIsAnError() throws Exception {
		Plugin p = new Plugin();
		p.setClassName("NoSuchPlugin");
		p.setVerifyPluginName("compare");
		// verifyPlugin returns a list of problems; an unknown class must give exactly one.
		assertEquals(1, p.verifyPlugin().size());
	}
}
