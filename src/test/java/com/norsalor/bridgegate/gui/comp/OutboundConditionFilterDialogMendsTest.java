package com.norsalor.bridgegate.gui.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound.InboundDataTree;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.TranslationRunner;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The outbound condition filter dialog, driven as the translate screen opens it. */
public class OutboundConditionFilterDialogMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	private static void click(Shell shell, String text) {
		for (Button b : find(shell, Button.class)) {
			if (text.equals(b.getText())) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** A condition on the field picked in the dialog's inbound source (the translate's own inbound template) names its record, so it holds on the server for data that fits it. */
	@Test
	public void conditionOnAPickedInboundFieldHoldsForTheTranslatedData() throws Exception {
		Display display = Display.getDefault();
		Shell mainWindow = XMLEditor.createMainWindow(display);
		File templates = new File(tmp.getRoot(), "acme/sales/inbound_templates");
		templates.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/templates/p5/orders_in.json")) {
			Files.copy(in, new File(templates, "orders_in.json").toPath());
		}
		BridgeGateController.getInstance().setAccountRootDir(tmp.getRoot().getAbsolutePath());
		DataProvider.setOutboundTemplate(null, "acme"); // the outbound screen's template is not the translate's
		HashMap attributes = new HashMap();
		attributes.put("TEMPLATE", "orders_in.json");
		attributes.put("TEMPLATE_LOCATION", "acme/sales/inbound_templates");
		ConditionalTemplate ct = new ConditionalTemplate("acme", attributes);
		OutboundCondition oc = new OutboundCondition(new HashMap<String, String>());
		oc.setOutboundName("orders_out");
		ct.getOutboundConditions().add(oc);
		Translate translate = new Translate();
		translate.getCondTemplateList().add(ct);
		WorkflowController.selectedWorkflowItem = translate;
		try {
			display.asyncExec(() -> {
				Shell shell = null;
				for (Shell s : display.getShells()) {
					if (s != mainWindow && !s.isDisposed() && s.isVisible()) {
						shell = s;
					}
				}
				LocalizedCombo sourceType = find(shell, LocalizedCombo.class).get(0);
				sourceType.selectKey("INBOUND_DATA");
				sourceType.notifyListeners(SWT.Selection, new Event());
				Tree tree = find(shell, InboundDataTree.class).get(0).getTree();
				TreeItem customer = tree.getItem(0).getItem(2);
				tree.setSelection(customer);
				tree.notifyListeners(SWT.Selection, new Event());
				find(shell, Text.class).get(1).setText("ACM");
				click(shell, com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("BTN_ADD"));
				click(shell, "Done");
			});
			new OutboundConditionFilterDialog(oc, null);
		} finally {
			WorkflowController.selectedWorkflowItem = null;
			mainWindow.dispose();
		}

		Condition saved = (Condition) oc.getConditionList().get(0);
		assertEquals("HDR CUSTOMER", saved.getRecordType() + " " + saved.getMapName());
		assertEquals("the outbound screen's template is back", 0, DataProvider.getInboundBody().getRecordList().size());
		Relation root = TranslationRunner.parse("acme/sales/inbound_templates/orders_in.json", new DataStream("H,1001,ACM\r\n"), new WFSession(), new StatusContainer());
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		assertEquals("ACM", olp.valueOf(saved, root));
		assertTrue(oc.evaluateTree(c -> olp.valueOf(c, root)));
	}
}
