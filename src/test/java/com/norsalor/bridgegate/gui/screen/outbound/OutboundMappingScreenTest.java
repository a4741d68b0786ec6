/*
 * Tests the outbound template screen against a temporary account root. Each test calls
 * openTemplate, which resets the held template and the save cache, copies the p5 orders_in inbound
 * template, writes a small outbound template of the chosen file type that depends on it, and
 * selects it in the navigator. The tests then fire Selection or FocusOut events on the screen's
 * combos, trees and text fields and check the Loop, Field and Substitution objects, the template
 * JSON, the saved file, the preferences or the Session save cache. All screens are children of one
 * main window shared by the class, and find locates widgets that no field exposes.
 */
package com.norsalor.bridgegate.gui.screen.outbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound.InboundDataTree;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingDataGenerator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The outbound template screen opens a template of the account with the inbound template it
 * depends on, and maps what a loop loops over from that inbound data as the user picks it.
 */
public class OutboundMappingScreenTest {

	/**
	 * A new folder for each test, so openTemplate writes its files anew every time.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Created once and disposed after all tests; screens and composites of every test stay its
	 * children, which is why openTemplate clears held state first.
	 */
	private static Shell mainWindow;

	@BeforeClass
	public static void start() {
		mainWindow = XMLEditor.createMainWindow(Display.getDefault());
	}

	@AfterClass
	public static void stop() {
		mainWindow.dispose();
	}

	/**
	 * setSelection sends no event, so Selection is fired by hand with event.item set, as a click
	 * would set it.
	 */
	private static void select(Tree tree, TreeItem item) {
		tree.setSelection(item);
		Event event = new Event();
		event.item = item;
		tree.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Depth-first in child order: a matching child is returned before its own children are
	 * searched, and null comes back when nothing matches; callers rely on the first match, such as
	 * the first LocalizedCombo, being the one they want.
	 */
	private static <T> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private OutboundSash openTemplate() throws Exception {
		return openTemplate("JSON");
	}

	/** Opens the outbound template screen on a template of the given file type mapping from orders_in. */
	private OutboundSash openTemplate(String fileType) throws Exception {
		return openTemplate(fileType, "");
	}

	/** As openTemplate(fileType), with more items (JSON, each after a comma) after the loop. */
	private OutboundSash openTemplate(String fileType, String moreItems) throws Exception {
		// Points the controller and session at acme under this test's folder before any screen
		// reads the account.
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		DataProvider.setOutboundTemplate(null, null); // the template another test changed is not kept
		Session.saveCache.clear();
		File inbound = new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json");
		inbound.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/templates/p5/orders_in.json")) {
			Files.copy(in, inbound.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// One file per variant: ("GRAPHQL", "") gives orders_graphql, while ("JSON", ", {...}")
		// gives orders_json_more.
		String name = "orders_" + fileType.toLowerCase() + (moreItems.isEmpty() ? "" : "_more"); // read anew, not as another test left it
		File outbound = new File(root.getRoot(), "acme/sales/outbound_templates/" + name + ".json");
		outbound.getParentFile().mkdirs();
		// The header sets FILETYPE and depends on orders_in; the body holds one HDR record ITEMS
		// with one field order mapped from ORDER_NO; moreItems is placed after that record inside
		// RECORD_DETAILS, so it must start with a comma.
		Files.write(outbound.toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"" + fileType + "\","
				+ " \"DEPENDENCIES\": \"sales/inbound_templates/orders_in\"},"
				+ " \"BODY\": {\"DESCRIPTION\": \"BODY\", \"RECORD_DETAILS\": ["
				+ " {\"RECORD\": {\"DESCRIPTION\": \"ITEMS\", \"TYPE\": \"HDR\", \"RECORD_DETAILS\": ["
				+ " {\"FIELD\": {\"NAME\": \"order\", \"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}]}}" + moreItems + "]}}}")
				.getBytes(StandardCharsets.UTF_8));

		OutboundSash sash = (OutboundSash) SashManager.showScreen(SashManager.OUTBOUND_SCREEN);
		// The navigator's first group must be sales and its first entry the template just written;
		// selecting it opens the template on the screen.
		TreeItem group = sash.workflowNavigatorTree.getItem(0);
		assertEquals("sales", group.getText());
		assertEquals(name, group.getItem(0).getText());
		select(sash.workflowNavigatorTree, group.getItem(0));
		return sash;
	}

	@Test
	public void loopOfJsonTemplateLoopsOverInboundFieldPickedInTheScreen() throws Exception {
		OutboundSash sash = openTemplate();

		// the field's mapping is read against the inbound template the outbound one depends on
		TreeItem loopItem = sash.bodyTree.getItem(0);
		Field field = (Field) loopItem.getItem(0).getData();
		// The mapping is resolved through the inbound template named in DEPENDENCIES, giving
		// ORDER_NO as the source.
		assertEquals("ORDER_NO", MappingDataGenerator.getMappingData(field).get().getSourceName());

		select(sash.bodyTree, loopItem);
		// Selecting the loop item of a JSON template makes a JSONLoopScreen the current screen;
		// its record type combo starts at the loop's HDR.
		JSONLoopScreen screen = (JSONLoopScreen) OutboundController.currentScreen;
		Loop loop = (Loop) loopItem.getData();
		assertEquals("HDR", screen.cmbInboundRecordType.getKey());

		// loop over a value: the value is the inbound field ITEM of the LINE records
		screen.cmbInboundRecordType.selectKey(LoopScreen.LOOP_OVER_VALUE);
		screen.cmbInboundRecordType.notifyListeners(SWT.Selection, new Event());
		// Choosing loop-over-value sets the loop's type and leaves no source name until an inbound
		// field is picked.
		assertEquals(LoopScreen.LOOP_OVER_VALUE, loop.getType());
		assertNull(loop.getLoopSourceName());
		InboundDataTree inboundTree = find(screen.getLoopTypeComposite(), InboundDataTree.class);
		// Under the inbound tree's first item, child 3 is the LINE record and its child 1 the
		// field ITEM.
		TreeItem line = inboundTree.getTree().getItem(0).getItem(3);
		assertEquals("LINE", line.getText());
		select(inboundTree.getTree(), line.getItem(1));

		// Picking the field sets the source record LINE, the name ITEM and the parent HDR, with no
		// repetition index.
		assertEquals("LINE", loop.getSourceType());
		assertEquals("ITEM", loop.getLoopSourceName());
		assertEquals("HDR", loop.getSourceTypeParent());
		assertNull(loop.getLoopSourceRepetitionIndex());
		// The pick marks the tree item DIRTY and puts the template in the save cache, so the Save
		// dialog will offer it.
		assertTrue(Boolean.TRUE.equals(loopItem.getData("DIRTY")));
		assertTrue(Session.isOutboundTemplateInSaveCache("sales", "orders_json.json"));
	}

	/** Only a suppress box ticked on the JSON loop screen: the Save dialog of File > Exit writes it with the template. */
	@Test
	public void suppressBoxTickedAloneIsSavedByTheSaveDialog() throws Exception {
		OutboundSash sash = openTemplate();
		select(sash.bodyTree, sash.bodyTree.getItem(0));
		// Finds the suppress box by its localized label and ticks it; nothing else on the template
		// changes.
		for (Control box : ((JSONLoopScreen) OutboundController.currentScreen).getRecordComposite().getChildren()) {
			if (box instanceof org.eclipse.swt.widgets.Button && com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("LBL_SUPPRESS_ARRAY").equals(((org.eclipse.swt.widgets.Button) box).getText())) {
				((org.eclipse.swt.widgets.Button) box).setSelection(true);
				box.notifyListeners(SWT.Selection, new Event());
			}
		}
		// Queued before the dialog opens and run by its event loop: it skips the main window and
		// searches the third child of any other shell for the button labelled Save, casting every
		// child there to Button.
		Display.getDefault().asyncExec(() -> { // presses Save in the dialog, when it shows
			for (Shell shell : Display.getDefault().getShells()) {
				for (Control button : shell == mainWindow ? new Control[0] : ((Composite) shell.getChildren()[2]).getChildren()) {
					if (com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("BTN_SAVE").equals(((org.eclipse.swt.widgets.Button) button).getText())) {
						button.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		});
		// Constructing the dialog runs it; the queued runnable presses Save, and the file is read
		// only after the constructor returns.
		new com.norsalor.bridgegate.gui.screen.save.SaveDialog(false);
		String saved = new String(Files.readAllBytes(new File(root.getRoot(), "acme/sales/outbound_templates/orders_json.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("SUPPRESS_ARRAY"));
	}

	/** The translate screen's View button names the template in the preferences the outbound screen opens it from. */
	@Test
	public void templateNamedByTheTranslateScreenIsOpened() throws Exception {
		openTemplate();
		// With no template held, showScreen has to open the one the preferences name.
		DataProvider.setOutboundTemplate(null, null);
		com.norsalor.bridgegate.prefs.Preferences prefs = com.norsalor.bridgegate.prefs.Preferences.of("/bridgegate/client/11.0/OutboundSash");
		prefs.put("OUTBOUND_TEMPLATE", "orders_json");
		prefs.put("WORKFLOW_GROUP", "sales");
		try {
			SashManager.showScreen(SashManager.OUTBOUND_SCREEN);
			assertEquals("sales/orders_json", DataProvider.getOutboundTemplateMaintenance().getTemplateGroupAndName());
		} finally {
			// Removed in finally so later tests do not open this template from the preferences.
			prefs.remove();
		}
	}

	@Test
	public void loopOfGraphQLTemplatePickedAgainShowsItsScreenAgain() throws Exception {
		OutboundSash sash = openTemplate("GRAPHQL");
		select(sash.bodyTree, sash.bodyTree.getItem(0));
		// Selecting the same loop a second time must still leave a GraphQLLoopScreen as the
		// current screen.
		select(sash.bodyTree, sash.bodyTree.getItem(0));
		assertTrue(OutboundController.currentScreen instanceof GraphQLLoopScreen);
	}

	/** The operation picked for a GraphQL loop is written with the template, so it is read back. */
	@Test
	public void operationPickedForGraphQLLoopIsSaved() throws Exception {
		OutboundSash sash = openTemplate("GRAPHQL");
		select(sash.bodyTree, sash.bodyTree.getItem(0));
		Combo operations = ((GraphQLLoopScreen) OutboundController.currentScreen).cmbOperationType;
		operations.select(operations.indexOf("mutation"));
		operations.notifyListeners(SWT.Selection, new Event());
		String json = DataProvider.getOutboundTemplateMaintenance().getTemplateJSON();
		// (?s) lets .* span the line breaks of formatted JSON, and \s* allows any spacing around
		// the colon.
		assertTrue(json, json.matches("(?s).*\"OPERATION\"\\s*:\\s*\"mutation\".*"));
	}

	/** A session-data date field of a GraphQL template takes the inbound pattern of the variable item of its name in the workflow it calls. */
	@Test
	public void sessionDataDateFieldTakesThePatternOfTheCalledWorkflowsVariable() throws Exception {
		// The added SHIPMENT record is the body's second item, holding one SESSION_DATA date field
		// that calls the workflow dates of group sales.
		OutboundSash sash = openTemplate("GRAPHQL", ", {\"RECORD\": {\"DESCRIPTION\": \"SHIPMENT\", \"RECORD_DETAILS\": [{\"FIELD\": {\"NAME\": \"shipped\","
				+ " \"MAPNAME\": \"shipped\", \"RECORD_TYPE\": \"SESSION_DATA\", \"FIELDTYPE\": \"DATE\", \"CALL_WORKFLOW_GROUP\": \"sales\", \"CALL_WORKFLOW\": \"dates\"}}]}}");
		// Map.of gives immutable maps, so each is copied into a HashMap before being handed over.
		com.norsalor.bridgegate.workflow.Workflow wf = new com.norsalor.bridgegate.workflow.Workflow(new java.util.HashMap(java.util.Map.of("NAME", "dates", "ID", "1")));
		new com.norsalor.bridgegate.WorkflowGroup("acme", "sales").addWorkflow(wf);
		com.norsalor.bridgegate.workflow.VariableItem shipped = (com.norsalor.bridgegate.workflow.VariableItem) com.norsalor.bridgegate.workflow.WorkflowFactory
				.getWfItem(new java.util.HashMap(java.util.Map.of("ACTION", "VARIABLE_ITEM", "ID", "2", "NAME", "shipped")));
		shipped.getVariableList().add(com.norsalor.bridgegate.Variable.createVariable(new java.util.HashMap(java.util.Map.of("NAME", "shipped", "FIELDTYPE", "DATE", "INBOUND_PATTERN", "yyyyMMdd")), "VARIABLE"));
		wf.addItemToList(shipped);
		// No workflow file is written; the workflow exists only in its group and in the save
		// cache.
		Session.addToSaveCache(wf);
		select(sash.bodyTree, sash.bodyTree.getItem(1));
		assertTrue(OutboundController.currentScreen instanceof GraphQLLoopScreen);
		// Selecting SHIPMENT gives its field the inbound pattern yyyyMMdd of the variable shipped
		// in the workflow dates.
		assertEquals("yyyyMMdd", ((Field) sash.bodyTree.getItem(1).getItem(0).getData()).getInboundPattern());
	}

	/** A substitution added from the screen's menu, on the field CUSTOMER of record HDR. */
	private static com.norsalor.bridgegate.Substitution substitutionOnCustomer(FieldLevelSubstitutionsScreen screen) {
		// Menu item 0 adds a substitution; record type HDR and then map name CUSTOMER are picked,
		// each with its Selection event, and the new substitution is read from the first tree
		// item.
		com.norsalor.bridgegate.gui.control.MenubarManager.getOutboundFieldSubstitutionsMenu(screen.fieldSubTree).getItem(0)
				.notifyListeners(SWT.Selection, new Event());
		screen.cmbFldLevelRecordType.select(screen.cmbFldLevelRecordType.indexOf("HDR"));
		screen.cmbFldLevelRecordType.notifyListeners(SWT.Selection, new Event());
		screen.cmbFldLevelMapName.select(screen.cmbFldLevelMapName.indexOf("CUSTOMER"));
		screen.cmbFldLevelMapName.notifyListeners(SWT.Selection, new Event());
		return (com.norsalor.bridgegate.Substitution) screen.fieldSubTree.getItem(0).getData();
	}

	@Test
	public void fieldLevelSubstitutionAddedFromTheMenuIsSetAndSaved() throws Exception {
		OutboundSash sash = openTemplate();
		FieldLevelSubstitutionsScreen screen = sash.fieldLevelSubstitutionsScreen;
		com.norsalor.bridgegate.Substitution sub = substitutionOnCustomer(screen);
		screen.txtFldLevelValueToReplace.setText("ACME");
		// The compare and replacement values are stored on FocusOut, the way leaving each field
		// would store them.
		screen.txtFldLevelValueToReplace.notifyListeners(SWT.FocusOut, new Event());
		screen.txtFldLevelReplacementValue.setText("Acme Corp");
		screen.txtFldLevelReplacementValue.notifyListeners(SWT.FocusOut, new Event());

		assertEquals("HDR", sub.getRecordType());
		assertEquals("CUSTOMER", sub.getMapName());
		assertEquals("ACME", sub.getCompareValue());
		assertEquals("Acme Corp", sub.getReplacementValue());
		String json = DataProvider.getOutboundTemplateMaintenance().getTemplateJSON();
		// The replacement is written encoded, so Acme Corp appears in the JSON as Acme+Corp.
		assertTrue(json, json.contains("SUBSTITUTEMAP") && json.contains("CUSTOMER") && json.contains("Acme+Corp"));
	}

	/** A substitution set on the screen is there still when the template is opened again (it is kept in the save cache). */
	@Test
	public void substitutionSetIsKeptWhenTheTemplateIsOpenedAgain() throws Exception {
		// DELIMITED gets a file of its own, orders_delimited, apart from the JSON tests.
		OutboundSash sash = openTemplate("DELIMITED");
		FieldLevelSubstitutionsScreen screen = sash.fieldLevelSubstitutionsScreen;
		substitutionOnCustomer(screen);
		screen.txtFldLevelValueToReplace.setText("ACME");
		screen.txtFldLevelValueToReplace.notifyListeners(SWT.FocusOut, new Event());

		// Selecting the same template again reopens it; the substitution must come back from the
		// save cache with its compare value.
		select(sash.workflowNavigatorTree, sash.workflowNavigatorTree.getItem(0).getItem(0));
		assertTrue(Session.isOutboundTemplateInSaveCache("sales", "orders_delimited.json"));
		assertEquals(1, screen.fieldSubTree.getItemCount());
		assertEquals("ACME", ((com.norsalor.bridgegate.Substitution) screen.fieldSubTree.getItem(0).getData()).getCompareValue());
	}

	/** Clearing the map name or picking the record type again sets the comparison back to EQUALS, which the translate applies. */
	@Test
	public void recordTypePickedAgainSetsTheSubstitutionsOperatorBackToEquals() throws Exception {
		OutboundSash sash = openTemplate();
		FieldLevelSubstitutionsScreen screen = sash.fieldLevelSubstitutionsScreen;
		com.norsalor.bridgegate.Substitution sub = substitutionOnCustomer(screen);
		// The combo shows localized texts, while the substitution keeps the key CONTAINS.
		screen.cmbFldLevelOperator.select(screen.cmbFldLevelOperator.indexOf(com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("CONTAINS")));
		screen.cmbFldLevelOperator.notifyListeners(SWT.Selection, new Event());
		screen.cmbFldLevelMapName.setText("");
		screen.cmbFldLevelMapName.notifyListeners(SWT.Selection, new Event());
		assertEquals("EQUALS", sub.getCompare()); // the map name cleared sets it back too
		screen.cmbFldLevelMapName.select(screen.cmbFldLevelMapName.indexOf("CUSTOMER"));
		screen.cmbFldLevelMapName.notifyListeners(SWT.Selection, new Event());
		screen.cmbFldLevelOperator.select(screen.cmbFldLevelOperator.indexOf(com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("CONTAINS")));
		screen.cmbFldLevelOperator.notifyListeners(SWT.Selection, new Event());
		assertEquals("CONTAINS", sub.getCompare());

		// A Selection on the record type without changing it sets the operator back to EQUALS; the
		// map name and value are then entered again.
		screen.cmbFldLevelRecordType.notifyListeners(SWT.Selection, new Event());
		screen.cmbFldLevelMapName.select(screen.cmbFldLevelMapName.indexOf("CUSTOMER"));
		screen.cmbFldLevelMapName.notifyListeners(SWT.Selection, new Event());
		screen.txtFldLevelValueToReplace.setText("ACME");
		screen.txtFldLevelValueToReplace.notifyListeners(SWT.FocusOut, new Event());

		assertEquals("EQUALS", sub.getCompare());
		// Under EQUALS "ACME Ltd" must not match and "ACME" must; under CONTAINS both would.
		assertTrue(!sub.evaluate("ACME Ltd") && sub.evaluate("ACME"));
	}

	@Test
	public void fieldMappedFromInboundDataIsRemappedFromSystemData() throws Exception {
		OutboundSash sash = openTemplate();
		Field field = (Field) sash.bodyTree.getItem(0).getItem(0).getData();
		com.norsalor.bridgegate.gui.screen.outbound.datasource.DataSourceComposite source =
				new com.norsalor.bridgegate.gui.screen.outbound.datasource.DataSourceComposite(mainWindow,
						MappingDataGenerator.getMappingData(field), true);
		// Maps each new MappingData onto the field, so a source picked in the composite changes
		// the field itself.
		source.addUpdateListener((oldValue, newValue) -> {
			for (com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData mapping : newValue) {
				mapping.map(field);
			}
		});
		// The first LocalizedCombo found is the kind of source, starting at INBOUND_DATA for a
		// field mapped from inbound data.
		com.norsalor.bridgegate.gui.widgets.LocalizedCombo kinds = find(source, com.norsalor.bridgegate.gui.widgets.LocalizedCombo.class);
		assertEquals("INBOUND_DATA", kinds.getKey());

		kinds.selectKey("SYSTEM_DATA");
		kinds.notifyListeners(SWT.Selection, new Event());
		// After switching to SYSTEM_DATA, child 3 of the source composite is the combo of system
		// names; WORKFLOW_NAME must be listed after the first entry.
		org.eclipse.swt.widgets.Combo names = (org.eclipse.swt.widgets.Combo) source.getSourceComposite().getChildren()[3];
		assertTrue(names.indexOf("WORKFLOW_NAME") > 0);
		names.select(names.indexOf("TODAY"));
		names.notifyListeners(SWT.Selection, new Event());

		assertEquals("SYSTEM_DATA", field.getRecordType());
		assertEquals("TODAY", field.getMapName());
		// Remapping to TODAY sets record type SYSTEM_DATA and map name TODAY and drops the PARENT
		// attribute from the inbound mapping.
		assertNull(field.getTemplateAttribs().get("PARENT"));
		// The composite is a child of the shared window, so it is disposed here rather than left
		// for later tests.
		source.dispose();
	}

	@Test
	public void pluginTheTemplateDeclaresIsOfferedWithItsOutArgsAsSource() throws Exception {
		// The added PLUGIN item, lookup, declares one out arg mapped to RESULT.
		OutboundSash sash = openTemplate("JSON", ", {\"PLUGIN\": {\"NAME\": \"lookup\", \"CLASS\": \"com.plugin.DifferencePlugin\","
				+ " \"OUT_ARG\": [{\"NAME\": \"out\", \"MAPNAME\": \"RESULT\", \"RECORD_TYPE\": \"PLUGIN\"}]}}");
		Field field = (Field) sash.bodyTree.getItem(0).getItem(0).getData();
		com.norsalor.bridgegate.gui.screen.outbound.datasource.DataSourceComposite source =
				new com.norsalor.bridgegate.gui.screen.outbound.datasource.DataSourceComposite(mainWindow,
						MappingDataGenerator.getMappingData(field), true);
		com.norsalor.bridgegate.gui.widgets.LocalizedCombo kinds = find(source, com.norsalor.bridgegate.gui.widgets.LocalizedCombo.class);
		// OUTBOUND_ITEM opens the outbound item source, whose own first LocalizedCombo selects the
		// item type PLUGIN.
		kinds.selectKey("OUTBOUND_ITEM");
		kinds.notifyListeners(SWT.Selection, new Event());
		com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound.OutboundDataSourceComposite items =
				find(source, com.norsalor.bridgegate.gui.screen.outbound.datasource.outbound.OutboundDataSourceComposite.class);
		com.norsalor.bridgegate.gui.widgets.LocalizedCombo types = find(items, com.norsalor.bridgegate.gui.widgets.LocalizedCombo.class);
		types.selectKey("PLUGIN");
		types.notifyListeners(SWT.Selection, new Event());

		// In the item source, child 1 lists the plugins and child 3 the chosen plugin's out args;
		// RESULT must be listed after the first entry.
		Control[] plugin = items.getItemSource().getChildren();
		org.eclipse.swt.widgets.Combo plugins = (org.eclipse.swt.widgets.Combo) plugin[1];
		plugins.select(plugins.indexOf("lookup"));
		plugins.notifyListeners(SWT.Selection, new Event());
		assertTrue(((org.eclipse.swt.widgets.Combo) plugin[3]).indexOf("RESULT") > 0);
		source.dispose();
	}
}
