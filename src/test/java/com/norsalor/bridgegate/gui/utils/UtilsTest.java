/*
 * Builds a small account tree in a temporary folder and checks the utilities behind the template
 * and workflow screens: listing groups and templates, reading a template header, finding outbound
 * templates that depend on an inbound one, and rewriting references in workflows and templates
 * when a template or workflow moves. A last test covers file-name checks. Each file test first
 * sets the controller's account root and, where listing or moving, the session's account name,
 * since the utilities resolve paths through them.
 */
package com.norsalor.bridgegate.gui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The template lists the translate screen offers come from the account's folder: the templates
 * of a workflow group, and the outbound templates made for an inbound template.
 */
public class UtilsTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Writes a minimal template whose header holds FILETYPE EDI and, when given, a DEPENDENCIES
	 * entry naming an inbound template as group/folder/name without account or extension.
	 */
	private void template(String path, String dependencies) throws Exception {
		File file = new File(root.getRoot(), path);
		file.getParentFile().mkdirs();
		// With "sales/inbound_templates/orders" the header becomes
		// {"FILETYPE":"EDI","DEPENDENCIES":"sales/inbound_templates/orders"}; with null only
		// FILETYPE is written.
		String header = "{\"FILETYPE\":\"EDI\"" + (dependencies != null ? ",\"DEPENDENCIES\":\"" + dependencies + "\"" : "") + "}";
		Files.write(file.toPath(), ("{\"TEMPLATE\":{\"TEMPLATE_HEADER\":" + header + "}}").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void templatesOfAGroupAndOutboundTemplatesOfAnInboundTemplate() throws Exception {
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		template("acme/sales/inbound_templates/orders.json", null);
		template("acme/sales/inbound_templates/invoices.json", null);
		template("acme/sales/outbound_templates/orderout.json", "sales/inbound_templates/orders");
		// This mixed-case entry is still listed for orders while orders_lines is not, so the match
		// ignores case but needs the whole name; invoiceout depends on invoices and is left out.
		template("acme/billing/outbound_templates/ordercopy.json", "Sales/inbound_templates/Orders");
		template("acme/billing/outbound_templates/invoiceout.json", "sales/inbound_templates/invoices");
		template("acme/billing/outbound_templates/orderlineout.json", "sales/inbound_templates/orders_lines");
		// The empty group has no template folders, so its list is the single localized EMPTY_COMBO
		// entry rather than an empty array.
		new File(root.getRoot(), "acme/empty").mkdirs();

		// Group names come back sorted, including the group without templates.
		assertArrayEquals(new String[] { "billing", "empty", "sales" }, Utils.getWorkflowGroupNamesForCombo());
		assertArrayEquals(new String[] { "invoices", "orders" }, Utils.getTemplateListForWorkflowGroup("inbound_templates", "sales"));
		assertArrayEquals(new String[] { LocalizedText.getLocalizedString("EMPTY_COMBO") },
				Utils.getTemplateListForWorkflowGroup("inbound_templates", "empty"));
		assertEquals("EDI", Utils.getAllTemplateInfo("sales", "inbound_templates", "orders.json").get("FILETYPE"));
		// A missing template file gives an empty map rather than an exception.
		assertTrue(Utils.getAllTemplateInfo("sales", "inbound_templates", "missing.json").isEmpty());
		// Dependents are given as group/name without extension, sorted, and are found in other
		// groups as well as the inbound template's own.
		assertArrayEquals(new String[] { "billing/ordercopy", "sales/orderout" },
				Utils.getDependentOutboundTemplates("sales", "orders"));
	}

	@Test
	public void movedTemplateOrWorkflowIsRenamedInTheWorkflowsUsingIt() throws Exception {
		String wf = "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"WF_ITEM\":[{\"ACTION\":\"TRANSLATE\",\"CONDITIONAL_TEMPLATE\":"
				+ "[{\"TEMPLATE_LOCATION\":\"acme/sales/inbound_templates\",\"TEMPLATE\":\"orders.json\"}]}]}}}";
		// Moving orders.json to billing rewrites the TEMPLATE_LOCATION of the matching conditional
		// template; spaces are stripped before the check because the rewritten JSON may be
		// formatted with them.
		String moved = TemplateUtils.updateJSONWorkflow(wf, "CONDITIONAL_TEMPLATE", "acme/sales/inbound_templates/orders.json", "acme/billing/inbound_templates/orders.json");
		assertTrue(moved, moved.replace(" ", "").contains("\"TEMPLATE_LOCATION\":\"acme/billing/inbound_templates\""));

		// a called workflow is written with the group key the move reads
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		// A call to sales/orders is saved inside the billing workflow invoice, so the file exists
		// at acme/billing/invoice.json for the rename below.
		WorkflowGroup billing = new WorkflowGroup("acme", "billing");
		Workflow invoice = new Workflow();
		invoice.setName("invoice");
		invoice.setWfGroup(billing);
		CallWorkflow call = new CallWorkflow();
		call.setId("2");
		call.setWfGroupName("sales");
		call.setWfName("orders");
		call.setParentItem(invoice);
		invoice.addItemToList(call);
		new WorkFlowTemplateMaintenance().saveWorkflow(billing, invoice);
		String json = new String(Files.readAllBytes(new File(root.getRoot(), "acme/billing/invoice.json").toPath()), StandardCharsets.UTF_8);
		// Renaming "sales/orders" to "east/orders" under the WF4WF key only shows up as group east
		// if the saved file carries the called group where that rename looks.
		Workflow read = new WorkFlowTemplateMaintenance().readTemplate(TemplateUtils.updateJSONWorkflow(json, "WF4WF", "sales/orders", "east/orders"), billing);
		assertEquals("east", ((CallWorkflow) read.getItemList().get(0)).getWfGroupName());
	}

	@Test
	public void templatesMovedToAnotherGroupAreRenamedInUnsavedWorkflowsAndOutboundTemplatesOfOtherGroups() throws Exception {
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		template("acme/sales/inbound_templates/orders.json", null);
		template("acme/sales/outbound_templates/orderout.json", null);
		template("acme/billing/outbound_templates/ordercopy.json", "sales/inbound_templates/orders");
		// ordercopy depends on sales orders; caching it as an unsaved edit means the move must
		// update the cached object, not only its file.
		OutboundTemplateMaintenance ordercopy = Session.getOutboundTemplate("acme/billing/outbound_templates", "ordercopy.json", true);
		Session.addToSaveCache(ordercopy);
		new File(root.getRoot(), "acme/archive/inbound_templates").mkdirs();
		new File(root.getRoot(), "acme/archive/outbound_templates").mkdirs();
		WorkflowGroup billing = new WorkflowGroup("acme", "billing");
		Workflow invoice = new Workflow();
		invoice.setName("invoice");
		invoice.setWfGroup(billing);
		Translate translate = new Translate();
		translate.setId("3");
		translate.setParentItem(invoice);
		HashMap<String, String> in = new HashMap<String, String>();
		in.put("TEMPLATE", "orders.json");
		in.put("TEMPLATE_LOCATION", "acme/sales/inbound_templates");
		// The translate step points its conditional template at sales inbound orders.json and its
		// outbound condition at sales outbound orderout.json, the two files moved below.
		ConditionalTemplate ct = new ConditionalTemplate("acme", in);
		HashMap<String, String> out = new HashMap<String, String>();
		out.put("TEMPLATE", "orderout.json");
		out.put("TEMPLATE_LOCATION", "acme/sales/outbound_templates");
		OutboundCondition oc = new OutboundCondition(out);
		ct.getOutboundConditions().add(oc);
		translate.getCondTemplateList().add(ct);
		invoice.addItemToList(translate);
		// The workflow is both saved and cached, so the moves have to reach the in-memory
		// condition objects and the file on disk.
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(billing, invoice)));
		Session.addToSaveCache(invoice);

		ArrayList affected = new ArrayList();
		assertFalse(TemplateUtils.moveInboundTemplate("acme/sales/inbound_templates/orders.json", "acme/archive/inbound_templates/orders.json", new StringBuffer(), affected, true));
		assertFalse(TemplateUtils.moveOutboundTemplate("acme/sales/outbound_templates/orderout.json", "acme/archive/outbound_templates/orderout.json", new StringBuffer(), affected, true));
		Session.removeFromSaveCache(invoice, true);
		Session.removeFromSaveCache(ordercopy, true);
		// ordercopy's dependency now names the archive group in the same group/folder/name form.
		assertEquals("archive/inbound_templates/orders", ordercopy.getTemplateHeader().get("DEPENDENCIES"));
		assertEquals("acme/archive/inbound_templates", ct.getTemplateLocation());
		assertEquals("acme/archive/outbound_templates", oc.getTemplateLocation());
		// ordercopy.json is listed for its dependency and invoice.json once for each moved
		// template it names, so a workflow touched twice appears twice.
		assertEquals(Arrays.asList("acme/billing/outbound_templates/ordercopy.json", "acme/billing/invoice.json", "acme/billing/invoice.json"), affected);
		// Reading the saved file back shows the outbound location change reached disk as well as
		// the cached objects.
		Workflow read = new WorkFlowTemplateMaintenance().readTemplate(billing, new File(root.getRoot(), "acme/billing/invoice.json").getAbsolutePath());
		ConditionalTemplate readCt = (ConditionalTemplate) ((Translate) read.getItemList().get(0)).getCondTemplateList().get(0);
		assertEquals("acme/archive/outbound_templates", ((OutboundCondition) readCt.getOutboundConditions().get(0)).getTemplateLocation());
	}

	@Test
	public void fileNamesAreCheckedAndFixed() {
		// Spaces and digits are accepted, while "/" and ":" are rejected; fixFileName turns each
		// of them into "_", so "a/b:c" becomes "a_b_c".
		assertTrue(Utils.validateFileName("orders 2024.json"));
		assertFalse(Utils.validateFileName("a/b:c"));
		assertEquals("a_b_c", Utils.fixFileName("a/b:c"));
		assertTrue(Utils.containsWildcard("*.edi"));
		assertFalse(Utils.containsWildcard("orders.edi"));
	}
}
