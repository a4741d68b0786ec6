/*
 * Builds and drives the property editor for one translate workflow item: a properties tab holds
 * the item settings and a tree of inbound conditions, each with its outbound conditions as
 * children, and a description tab holds free-text comments. Nearly every widget listener writes
 * straight into the Translate object or the selected Condition, so the model is edited in place as
 * the user works. Selecting a tree node rebuilds the lower panel as either the inbound or the
 * outbound condition editor, and the shared button fields are pointed at the new widgets. Template
 * choices are stored on the condition as a location of the form account/group/inbound_templates or
 * outbound_templates plus a name ending in ".json". Template type lookups through
 * Utils.getAllTemplateInfo decide which validation check boxes can be used. Unchecking a
 * validation box also removes the matching key from the template header and saves the template,
 * through a per-screen cache of template maintenance objects.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.InboundConditionFilterDialog;
import com.norsalor.bridgegate.gui.comp.OutboundConditionFilterDialog;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Holds one Translate item for the life of the screen plus the current tree selection. The fields
 * selectedCondition and selectedConditionTreeItem are written together by
 * setTemplateConditionTreeItemSelection and the two move methods, and each condition listener
 * casts selectedCondition to the type of the panel that is currently showing.
 */
public class TranslateScreen extends WorkflowScreenBase {

	/**
	 * The workflow item being edited; listeners write into it as soon as a widget changes, with no
	 * separate apply step.
	 */
	Translate translate;
	/**
	 * Data object of the selected tree node: a ConditionalTemplate for a top-level node or an
	 * OutboundCondition for a child node. It stays null until the first selection, and an empty
	 * selection does not clear it.
	 */
	Condition selectedCondition;
	InboundConditionFilterDialog inboundCondFilterDialog;
	OutboundConditionFilterDialog outboundCondFilterDialog;
	Shell shell;
	/**
	 * Its content is swapped for a newly built inbound or outbound composite on every tree
	 * selection, so the inbound and outbound button fields only refer to widgets of the panel
	 * built most recently.
	 */
	ViewForm conditionPropertiesViewForm;
	Composite translatePropertiesComposite;
	Composite inboundConditionComposite;
	Composite outboundConditionComposite;
	Label lblTranslationConditions;
	Tree translateConditionTree;
	/**
	 * Tree node whose data is selectedCondition; the move buttons use its parent to tell an
	 * inbound node (no parent) from an outbound node.
	 */
	TreeItem selectedConditionTreeItem;
	Combo cmbGetDataItem;
	Text txtTranslateName;
	Button btnRunConcurrent;
	Button btnDisableWorkflowItem;
	Button btnEncodingConversion;
	Button btnLogNoWfItemDetails;
	Combo cmbInboundTemplateGroup;
	Combo cmbInboundTemplate;
	Button btnDefault;
	Button btnValidateInbound;
	Button btnStopTranslatingInbound;
	Button btnInConditionProps;
	Button btnViewInboundTemplate;
	Button btnViewOutboundTemplate;
	Button btnElementValidation, btnSegmentValidation, btnTransactionSetValidation, btnFunctionalGroupValidation,
			btnOBElementValidation, btnOBSegmentValidation, btnOBTransactionSetValidation,
			btnOBFunctionalGroupValidation;
	Button btnIgnoreInboundMappingError;
	Text txtInboundConditionName;
	Combo cmbOutboundTemplate;
	Text txtOutboundConditionName;
	Button btnOutConditionProps;
	Button btnValidateOutbound;
	Button btnStopTranslatingOutbound;
	BridgeGateController bc = BridgeGateController.getInstance();
	Label lblDesc;
	Label lblWfItemId;
	Label lblGetDataId;
	Label lblGetDataIDMissing;
	TabItem tabItem2;
	TabItem tabItem1;

	// template maintenance caches keyed by folder/template name
	HashMap<String, InboundTemplateMaintenance> inCondCache = new HashMap<>();
	/**
	 * Each key is loaded at most once per screen and then reused, so successive header edits for
	 * one template act on the same maintenance object before every save.
	 */
	HashMap<String, OutboundTemplateMaintenance> outCondCache = new HashMap<>();

	/**
	 * Builds the properties tab folder first, so it becomes the first child of the sash, and then
	 * adds the help screen as the second child. The sash weights are then split between those two
	 * children.
	 */
	public TranslateScreen(SashForm centerSash, Translate translateItem) {

		System.out.println("<TranslateScreen> loading...");
		shell = (Shell) Session.getAttribute("SHELL");
		translate = translateItem;
		createPropertiesTabFolder(centerSash);
		String registryKey = "/bridgegate/client/11.0/workflow/TranslateScreen";
		Utils.createHelpScreen(centerSash, "/Workbench/screens/workflow/translate.html", registryKey, true);
		// The stored help-pane share is read with "30" as the default. For y = 30 the weights are
		// {70, 30}, which gives the tab folder 70 percent of the sash.
		int y = Utils.getHelpScreenPosition(registryKey, "30");
		centerSash.setWeights(new int[] { 100 - y, y });
		Utils.changeStyles(centerSash);

	}

	private void createPropertiesTabFolder(SashForm centerSash) {

		// Clears the inherited mainComposite field; this screen places all of its controls inside
		// the tab folder built below.
		mainComposite = null;
		TabFolder tabFolder = new TabFolder(centerSash, SWT.TOP);
		// Properties
		tabItem1 = new TabItem(tabFolder, SWT.NONE);
		tabItem1.setText(LocalizedText.getLocalizedString("LBL_TRANSLATE_PROP"));
		tabItem1.setImage(ImageManager.imgViewerIcon24x16);

		// Order matters here. The widgets must exist before populateItemProperties fills them and
		// selects a tree node. showCustomCharMappingsOption runs last because it reads the inbound
		// id that populateItemProperties may just have written into the translate item.
		createItemPropertiesComposite(tabFolder, tabItem1);
		populateItemProperties();
		showCustomCharMappingsOption();

		// Description
		tabItem2 = new TabItem(tabFolder, SWT.NONE);
		tabItem2.setText(LocalizedText.getLocalizedString("TBL_DESCRIPTION"));
		// The description tab icon is chosen from the comments on
		// WorkflowController.selectedWorkflowItem, not from the translate field. It shows the
		// with-description icon only when those comments are non-null and non-empty.
		if (WorkflowController.selectedWorkflowItem != null
				&& WorkflowController.selectedWorkflowItem.getComments() != null
				&& !WorkflowController.selectedWorkflowItem.getComments().isEmpty()) {
			tabItem2.setImage(ImageManager.imgViewerIconWithDescr16);
		} else {
			tabItem2.setImage(ImageManager.imgViewerIcon24x16);
		}

		createItemDescriptionComposite(tabFolder, tabItem2);
		tabFolder.setSelection(0);

	}

	protected void createItemPropertiesComposite(TabFolder tabFolder, TabItem tabItem) {

		// With a minimum content size of 520 by 900, scroll bars appear once the tab is smaller
		// than that; a vertical page step moves 200 pixels.
		ScrolledComposite scroller = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		Composite translatePropertiesComposite = new Composite(scroller, SWT.NONE);
		translatePropertiesComposite.setLayout(new FormLayout());
		scroller.setContent(translatePropertiesComposite);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		scroller.setMinWidth(520);
		scroller.setMinHeight(900);
		scroller.getVerticalBar().setPageIncrement(200);

		// Widgets
		Label lblName = new Label(translatePropertiesComposite, SWT.NONE);
		lblName.setText(LocalizedText.getLocalizedString("LBL_NAME"));
		txtTranslateName = new Text(translatePropertiesComposite, SWT.BORDER);
		// The name is applied on focus loss only when isUniqueItemName accepts it. That method
		// restores the old text itself in every rejected case. The description tab heading is then
		// refreshed from the new name, limited to 50 by setDescriptionTabName.
		txtTranslateName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					if (isUniqueItemName()) {
						setTranslateName(txtTranslateName.getText());
						lblDesc.setText(WorkflowController.setDescriptionTabName(translate.getName(), 50));
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		lblWfItemId = new Label(translatePropertiesComposite, SWT.NONE);
		lblWfItemId.setText(LocalizedText.getLocalizedString("LBL_WFITEMID")
				+ (translate != null ? translate.getId() : ""));
		btnRunConcurrent = new Button(translatePropertiesComposite, SWT.CHECK);
		btnRunConcurrent.setText(LocalizedText.getLocalizedString("LBL_RUN_CONCURRENTLY"));
		// The box is created disabled, so the user cannot toggle it while it stays that way. Its
		// checked state is still loaded from translate.isConcurrent() in populateItemProperties,
		// and the listener mirrors any change into the translate item.
		btnRunConcurrent.setEnabled(false);
		btnRunConcurrent.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					translate.setConcurrent((btnRunConcurrent).getSelection());

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnDisableWorkflowItem = new Button(translatePropertiesComposite, SWT.CHECK);
		btnDisableWorkflowItem.setText(LocalizedText.getLocalizedString("LBL_DISABLE_WFITEM"));
		btnDisableWorkflowItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					// The box is the inverse of the model flag: checked means
					// translate.setEnabled(false). The helper below then recolors the item's node
					// in the workflow tree.
					translate.setEnabled(!btnDisableWorkflowItem.getSelection());
					btnDisableWorkflowItem();

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}

			}

			// A disabled item's node is drawn gray. Re-enabling paints it black and also resets
			// its icon from ImageManager.imageMap using the item's 24x16 image path.
			private void btnDisableWorkflowItem() {
				if (btnDisableWorkflowItem.getSelection()) {
					WorkflowController.selectedWorkflowItemTreeItem
							.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				} else {
					WorkflowController.selectedWorkflowItemTreeItem
							.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
					WorkflowController.selectedWorkflowItemTreeItem
							.setImage(ImageManager.imageMap.get(translate.getImagePath24x16()));
				}
			}
		});
		btnLogNoWfItemDetails = new Button(translatePropertiesComposite, SWT.CHECK);
		btnLogNoWfItemDetails.setText(LocalizedText.getLocalizedString("LBL_LOG_NO_WFITEM_DETAILS"));
		// This box is also inverted: checked means the item's details are not logged, so the
		// stored flag is the negation of the selection.
		btnLogNoWfItemDetails.setSelection(!translate.isLogWfItemDetails());
		btnLogNoWfItemDetails.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					translate.setLogWfItemDetails(!btnLogNoWfItemDetails.getSelection());

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		Label lblGetDataItem = new Label(translatePropertiesComposite, SWT.NONE);
		lblGetDataItem.setText(LocalizedText.getLocalizedString("LBL_GET_DATA_TO_USE"));
		cmbGetDataItem = new Combo(translatePropertiesComposite, SWT.READ_ONLY | SWT.BORDER);
		// The Get Data choices come from WorkflowController.getAvailableGetDataItems(false).
		// populateItemProperties reloads the same list before it picks the current entry.
		cmbGetDataItem.setItems(WorkflowController.getAvailableGetDataItems(false));
		cmbGetDataItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					// The condition tree and the condition panel are disabled before the name is
					// applied. setInboundName enables them again only when the chosen name
					// resolves to a workflow item, so picking a placeholder entry leaves them
					// disabled.
					lblTranslationConditions.setEnabled(false);
					translateConditionTree.setEnabled(false);
					Utils.enableComposite(conditionPropertiesViewForm, false);
					String getDataName = cmbGetDataItem.getText();
					setInboundName(getDataName);
					// Re-evaluated after every change because the encoding option depends on the
					// Get Data item that the new inbound id points to.
					showCustomCharMappingsOption();
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}

			}

		});

		lblGetDataId = new Label(translatePropertiesComposite, SWT.NONE);
		lblGetDataId.setText(LocalizedText.getLocalizedString("LBL_WFITEMID")
				+ (translate != null ? translate.getInboundId() : ""));

		lblGetDataIDMissing = new Label(translatePropertiesComposite, SWT.NONE);

		// The warning is set when the stored inbound id maps to no Get Data name, or to a name
		// other than the stored inbound name. When there is no inbound id at all,
		// inboundMappedProperly returns true and the label is left empty.
		if (!inboundMappedProperly()) {
			lblGetDataIDMissing.setText("Get Data ID:" + (translate != null ? translate.getInboundId() : "")
					+ "\ndoes not exist");
		} else {
			lblGetDataIDMissing.setText("");
		}
		lblGetDataIDMissing.setFont(Session.getDefaultStatusbarFont());
		btnEncodingConversion = new Button(translatePropertiesComposite, SWT.CHECK);
		btnEncodingConversion.setText(LocalizedText.getLocalizedString("LBL_USE_ENCODING_CONVERSION"));
		// The flag is kept as the strings "TRUE" and "FALSE" in customCharMappingName. A null
		// value or "FALSE" starts the box unchecked, and any other stored value starts it checked.
		if (translate.getCustomCharMappingName() == null || "FALSE".equals(translate.getCustomCharMappingName())) {
			btnEncodingConversion.setSelection(false);
		} else {
			btnEncodingConversion.setSelection(true);
		}
		btnEncodingConversion.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (btnEncodingConversion.getSelection()) {
					translate.setCustomCharMappingName("TRUE");
				} else {
					translate.setCustomCharMappingName("FALSE");
				}

			}
		});
		lblTranslationConditions = new Label(translatePropertiesComposite, SWT.NONE);
		lblTranslationConditions.setText(LocalizedText.getLocalizedString("LBL_TEM_CONDITIONS"));
		translateConditionTree = new Tree(translatePropertiesComposite, SWT.BORDER);
		translateConditionTree.setMenu(MenubarManager.getTranslateConditionMenu(translateConditionTree));
		// Each selection change rebuilds the lower panel for the selected node, so unsaved
		// focus-based edits should be committed by focus loss before the panel is replaced.
		translateConditionTree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					setTemplateConditionTreeItemSelection();
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}

			}

		});

		// Moves the selected node one place up among its siblings. Top-level nodes move within the
		// tree root, and outbound nodes move only within their own inbound parent, never to
		// another one.
		Button btnMoveUp = new Button(translatePropertiesComposite, SWT.PUSH);
		btnMoveUp.setImage(ImageManager.imgUpArrowIcon16);
		btnMoveUp.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (selectedConditionTreeItem != null) {
					TreeItem parentItem = selectedConditionTreeItem.getParentItem();
					if (parentItem == null) {
						// dealing with an inbound cond
						TreeItem[] allInboundTranslateConditionTreeItems = translateConditionTree.getItems();
						if (allInboundTranslateConditionTreeItems != null) {
							if (allInboundTranslateConditionTreeItems.length > 0) {

								// get the first and check to see if it is the selected
								TreeItem firstTranslateConditionTreeItem = allInboundTranslateConditionTreeItems[0];
								// The first sibling cannot move up, so the handler returns without
								// touching the tree or the model.
								if (firstTranslateConditionTreeItem == selectedConditionTreeItem) {

									return;

								}
								// Example: with top-level nodes A, B, C and C selected, the index
								// is 2 and C is reinserted at index 1, giving A, C, B in both the
								// tree and the condition list.
								int index = getConditionTreeIndex(allInboundTranslateConditionTreeItems,
										selectedConditionTreeItem);
								moveSelectedInboundCondition(index - 1);

							}
						}
					} else {
						// dealing with an outbound cond
						TreeItem[] allOutboundConditionTreeItems = parentItem.getItems();
						if (allOutboundConditionTreeItems != null) {
							if (allOutboundConditionTreeItems.length > 0) {

								// get the first and check to see if it is the selected
								TreeItem firstTranslateConditionTreeItem = allOutboundConditionTreeItems[0];
								if (firstTranslateConditionTreeItem == selectedConditionTreeItem) {

									return;

								}
								int index = getConditionTreeIndex(allOutboundConditionTreeItems,
										selectedConditionTreeItem);
								moveSelectedOutboundCondition(index - 1, parentItem);

							}
						}

					}
				}
			}
		});

		Button btnMoveDown = new Button(translatePropertiesComposite, SWT.PUSH);
		btnMoveDown.setImage(ImageManager.imgDownArrowIcon16);
		btnMoveDown.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (selectedConditionTreeItem != null) {
					TreeItem parentItem = selectedConditionTreeItem.getParentItem();
					if (parentItem == null) {
						// dealing with an inbound cond
						TreeItem[] allInboundTranslateConditionTreeItems = translateConditionTree.getItems();
						if (allInboundTranslateConditionTreeItems != null) {
							if (allInboundTranslateConditionTreeItems.length > 0) {

								// get the last and check to see if it is the selected
								TreeItem lastTranslateConditionTreeItem = allInboundTranslateConditionTreeItems[allInboundTranslateConditionTreeItems.length
										- 1];
								// The last sibling cannot move down, so nothing happens.
								if (lastTranslateConditionTreeItem == selectedConditionTreeItem) {

									return;

								}

								// Example: with A, B, C and A selected, the index is 0 and the new
								// index is 1. After A is disposed the tree holds B, C, and
								// inserting at 1 gives B, A, C, which matches the model list after
								// its remove and add at 1.
								int index = getConditionTreeIndex(allInboundTranslateConditionTreeItems,
										selectedConditionTreeItem);
								moveSelectedInboundCondition(index + 1);

							}
						}
					} else {
						// dealing with an outbound cond
						TreeItem[] allOutboundConditionTreeItems = parentItem.getItems();
						if (allOutboundConditionTreeItems != null) {
							if (allOutboundConditionTreeItems.length > 0) {

								// get the last and check to see if it is the selected
								TreeItem lastTranslateConditionTreeItem = allOutboundConditionTreeItems[allOutboundConditionTreeItems.length
										- 1];
								if (lastTranslateConditionTreeItem == selectedConditionTreeItem) {

									return;

								}
								int index = getConditionTreeIndex(allOutboundConditionTreeItems,
										selectedConditionTreeItem);
								moveSelectedOutboundCondition(index + 1, parentItem);

							}
						}

					}
				}
			}
		});

		// The inbound panel is built at once so the inbound button fields exist before
		// populateItemProperties selects a node and rebuilds the panel for it.
		conditionPropertiesViewForm = new ViewForm(translatePropertiesComposite, SWT.NONE);
		createInboundConditionComposite();

		// Form Layout
		FormData data = new FormData();
		// Labels sit 10 pixels from the left edge and inputs start at x = 160. Fields stop 80
		// pixels from the right, which leaves room for the id labels placed to their right.
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		lblName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -80);
		txtTranslateName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(txtTranslateName, 10);
		lblWfItemId.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(txtTranslateName, 4);
		data.left = new FormAttachment(0, 160);
		btnLogNoWfItemDetails.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnLogNoWfItemDetails, 0);
		data.left = new FormAttachment(0, 160);
		data.width = 125;
		btnRunConcurrent.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnRunConcurrent, 0);
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -10);
		btnDisableWorkflowItem.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnDisableWorkflowItem, 8);
		data.left = new FormAttachment(0, 10);
		lblGetDataItem.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnDisableWorkflowItem, 8);
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -80);
		cmbGetDataItem.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnDisableWorkflowItem, 8);
		data.left = new FormAttachment(cmbGetDataItem, 10);
		lblGetDataId.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblGetDataItem, 1);
		data.left = new FormAttachment(0, 12);
		data.height = 30;
		lblGetDataIDMissing.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(cmbGetDataItem, 4);
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -10);
		btnEncodingConversion.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnEncodingConversion, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -6);
		lblTranslationConditions.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTranslationConditions, 8);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -50);
		data.height = 150;
		translateConditionTree.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTranslationConditions, 8);
		data.left = new FormAttachment(translateConditionTree, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 34;
		// The move buttons stack to the right of the tree. Up starts 8 pixels below the conditions
		// label with a height of 34, and Down starts at 43, which is 8 + 34 + 1, leaving a
		// one-pixel gap.
		btnMoveUp.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTranslationConditions, 43);
		data.left = new FormAttachment(translateConditionTree, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 34;
		btnMoveDown.setLayoutData(data);
		data = new FormData();
		// The condition panel fills from the bottom of the 150-pixel tree down to the bottom of
		// the scrolled content.
		data.top = new FormAttachment(translateConditionTree, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		conditionPropertiesViewForm.setLayoutData(data);

		tabItem.setControl(scroller);
		translatePropertiesComposite.layout(true);
		Utils.changeStyles(translatePropertiesComposite);
	}

	private void createInboundConditionComposite() {

		// A new composite is built on every call, and each inbound widget field is reassigned to
		// the new widget. Listeners therefore always act on the panel that the ViewForm currently
		// shows.
		inboundConditionComposite = new Composite(conditionPropertiesViewForm, SWT.NONE);
		inboundConditionComposite.setLayout(new FormLayout());

		// Widgets
		Label lblConditionName = new Label(inboundConditionComposite, SWT.NONE);
		lblConditionName.setText(LocalizedText.getLocalizedString("LBL_IN_CONDITION_NAME"));
		txtInboundConditionName = new Text(inboundConditionComposite, SWT.BORDER);
		txtInboundConditionName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				try {
					String name = txtInboundConditionName.getText();
					// An empty name shows the localized UNNAMED text on the tree node but stores a
					// null name on the condition.
					if (name.equals("")) {
						selectedConditionTreeItem.setText(LocalizedText.getLocalizedString("UNNAMED"));
						selectedCondition.setName(null);
					} else {
						selectedConditionTreeItem.setText(name);
						selectedCondition.setName(name);
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});

		btnDefault = new Button(inboundConditionComposite, SWT.CHECK);
		btnDefault.setText(LocalizedText.getLocalizedString("BTN_SET_AS_DEFAULT_IN_CONDITION"));
		btnDefault.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					boolean defaultStatus = btnDefault.getSelection();
					// Checking the box first clears the default flag on every top-level condition
					// and then sets it on the selected one. Unchecking clears only the selected
					// one. Through this box at most one inbound condition is ever left marked as
					// default.
					if (defaultStatus) {
						// set all other conditions as not default
						int conditionCount = translateConditionTree.getItems().length;
						for (int condition = 0; condition < conditionCount; condition++) {
							TreeItem conditionitem = translateConditionTree.getItem(condition);
							ConditionalTemplate cond = (ConditionalTemplate) conditionitem.getData();
							cond.setDefault(false);
						}
					}
					((ConditionalTemplate) selectedCondition).setDefault(defaultStatus);

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});

		Label lblTemplateToUse = new Label(inboundConditionComposite, SWT.NONE);
		lblTemplateToUse.setText(LocalizedText.getLocalizedString("LBL_SEL_IN_TEMP_TO_USE"));
		Label lblTemplateGroup = new Label(inboundConditionComposite, SWT.NONE);
		lblTemplateGroup.setText(LocalizedText.getLocalizedString("LBL_TEMP_GROUP"));
		cmbInboundTemplateGroup = new Combo(inboundConditionComposite, SWT.READ_ONLY | SWT.BORDER);
		cmbInboundTemplateGroup.setItems(Utils.getWorkflowGroupNamesForCombo());
		cmbInboundTemplateGroup.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					// A group change drops the condition's template name and location before
					// anything else. A placeholder group therefore leaves the condition with no
					// template, and a real group gets its location again from
					// setInboundTemplateGroupSelection.
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;
					ct.setTemplateName(null);
					ct.setTemplateLocation(null);
					btnInConditionProps.setEnabled(false);
					btnViewInboundTemplate.setEnabled(false);
					cmbInboundTemplate.removeAll();
					String group = cmbInboundTemplateGroup.getText();
					// For the placeholder group the template combo holds only the placeholder
					// entry, and both the general and EDI validation flags are cleared on the
					// condition as well as in the boxes.
					if (group.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))
							|| group.equals(LocalizedText.getLocalizedString("SELECT"))) {
						cmbInboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
						cmbInboundTemplate.setText(cmbInboundTemplate.getItem(0));
						disableInboundValidationButtons(ct);
						disableEDIValidationButtons(ct);
						return;
					}
					setInboundTemplateGroupSelection(group);

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		Label lblTemplate = new Label(inboundConditionComposite, SWT.NONE);
		lblTemplate.setText(LocalizedText.getLocalizedString("LBL_TEMP"));
		cmbInboundTemplate = new Combo(inboundConditionComposite, SWT.READ_ONLY | SWT.BORDER);
		cmbInboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		cmbInboundTemplate.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					// The template name is cleared first, so choosing a placeholder leaves the
					// condition with no template at all.
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;
					ct.setTemplateName(null);
					String inbound = cmbInboundTemplate.getText();

					if (inbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))
							|| inbound.equals(LocalizedText.getLocalizedString("SELECT"))) {
						btnInConditionProps.setEnabled(false);
						btnViewInboundTemplate.setEnabled(false);
						disableInboundValidationButtons(ct);
						disableEDIValidationButtons(ct);
						return;
					}
					// The stored name gets the ".json" suffix, for example "orders" becomes
					// "orders.json". The validation and type checks below look up the same name.
					ct.setTemplateName(inbound + ".json");
					// The validate boxes become usable only when
					// determineIfInboundValidationEnabled allows it for this template. The four
					// EDI sub-level boxes are loaded from the condition only when the template is
					// EDI and validation is already checked; otherwise they are disabled and
					// cleared.
					if (determineIfInboundValidationEnabled()) {
						btnValidateInbound.setEnabled(true);
						btnValidateInbound.setSelection(ct.isValidateData());
						btnIgnoreInboundMappingError.setEnabled(true);
						btnIgnoreInboundMappingError.setSelection(ct.isIgnoreInboundMappingError());
						if (isInboundEDI() && btnValidateInbound.getSelection()) {
							enableEDIValidationButtons(ct);
							btnElementValidation.setSelection(ct.isElementValidateData());
							btnFunctionalGroupValidation.setSelection(ct.isFunctionalGroupValidateData());
							btnTransactionSetValidation.setSelection(ct.isTransactionSetValidateData());
							btnSegmentValidation.setSelection(ct.isSegmentValidateData());
						} else {
							disableEDIValidationButtons(ct);
						}
					} else {
						disableInboundValidationButtons(ct);
						disableEDIValidationButtons(ct);
					}
					// The filter dialog button follows determineIfInboundConditionsEnabled, which
					// refuses placeholder choices and database templates. The view button is
					// enabled for any real template.
					btnInConditionProps.setEnabled(determineIfInboundConditionsEnabled());
					btnViewInboundTemplate.setEnabled(true);
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnViewInboundTemplate = new Button(inboundConditionComposite, SWT.PUSH);
		btnViewInboundTemplate.setText(LocalizedText.getLocalizedString("MNU_VIEW"));
		btnViewInboundTemplate.setEnabled(false);
		btnViewInboundTemplate.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					// The inbound screen's page opens on the template and group of the user's
					// inbound preferences (InboundSash.createVisualComposite reads them).
					Preferences prefs = Preferences.of("/bridgegate/workbench/" + Session.getAttribute("LOGIN_NAME") + "/inbound");
					prefs.put("INBOUND_TEMPLATE", cmbInboundTemplate.getText());
					prefs.put("WORKFLOW_GROUP", cmbInboundTemplateGroup.getText());

					SashManager.showInboundTemplateScreen();

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnIgnoreInboundMappingError = new Button(inboundConditionComposite, SWT.CHECK);
		btnIgnoreInboundMappingError.setText(LocalizedText.getLocalizedString("LBL_IGNORE_IN_DATA_MAPPING_ERR"));
		btnIgnoreInboundMappingError.setEnabled(false);
		btnIgnoreInboundMappingError.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The labeled block lets a null selection exit without a cast failure. Any
				// exception thrown here is dropped without showing an ExceptionScreen.
				crunch: try {
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;
					if (ct == null)
						break crunch; // prevent NPE
					ct.setIgnoreInboundMappingError(btnIgnoreInboundMappingError.getSelection());
				} catch (Exception e) {
				}
			}
		});

		btnValidateInbound = new Button(inboundConditionComposite, SWT.CHECK);
		btnValidateInbound.setText(LocalizedText.getLocalizedString("LBL_VAL_IN_DATA"));
		btnValidateInbound.setEnabled(false);
		btnValidateInbound.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;
					if (ct != null) {
						// The stop-on-error box is only usable while validation is on. Unchecking
						// validation also clears the stop flag, so the condition never keeps it
						// set without validation.
						ct.setValidateData(btnValidateInbound.getSelection());
						if (btnValidateInbound.getSelection()) {
							btnStopTranslatingInbound.setEnabled(true);
							ct.setValidateData(true);

						} else {
							btnStopTranslatingInbound.setEnabled(false);
							btnStopTranslatingInbound.setSelection(false);
							ct.setStopTranslatingOnError(false);
							ct.setValidateData(false);

							// also drop the flag from the template header
							try {
								String inbound = cmbInboundTemplate.getText();

								// The header cleanup goes through the cached maintenance object.
								// For group "grp" and template "orders" the cache key is
								// ACCOUNT_NAME + "/grp/inbound_templates/orders.json". Removing
								// VALIDATE_DATA and calling saveTemplateJSON writes the template,
								// and a failure here is only printed, so the condition change
								// still stands.
								InboundTemplateMaintenance itMaint = checkInboundTemplate(
										Session.getAttribute("ACCOUNT_NAME") + "/"
												+ cmbInboundTemplateGroup.getText() + "/inbound_templates",
										inbound + ".json");
								Map hm = itMaint.getTemplateHeader();
								hm.remove("VALIDATE_DATA");
								itMaint.saveTemplateJSON();

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						// Turning validation on for an EDI template checks all four sub-levels and
						// sets them on the condition. In every other case the sub-level boxes are
						// disabled and their flags cleared.
						if (isInboundEDI() && btnValidateInbound.getSelection()) {
							enableEDIValidationButtons(ct);
							btnElementValidation.setSelection(true);
							btnSegmentValidation.setSelection(true);
							btnTransactionSetValidation.setSelection(true);
							btnFunctionalGroupValidation.setSelection(true);

							ct.setElementValidateData(true);
							ct.setSegmentValidateData(true);
							ct.setTransactionValidateData(true);
							ct.setFunctionalGroupValidateData(true);
						} else {
							disableEDIValidationButtons(ct);
						}
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});

		btnElementValidation = new Button(inboundConditionComposite, SWT.CHECK);
		btnElementValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_ELEMENT"));
		btnElementValidation.setEnabled(false);
		btnElementValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;

					if (ct != null) {
						ct.setElementValidateData(btnElementValidation.getSelection());
					}
					// Checking only updates the condition. Unchecking also removes
					// ELEMENT_VALIDATE_DATA from the template header and saves it. This is outside
					// an inner try, so a lookup or save failure reaches the ExceptionScreen.
					if (!btnElementValidation.getSelection()) {

						// also drop the flag from the template header
						String inbound = cmbInboundTemplate.getText();

						InboundTemplateMaintenance itMaint = checkInboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ cmbInboundTemplateGroup.getText() + "/inbound_templates",
								inbound + ".json");
						Map hm = itMaint.getTemplateHeader();
						hm.remove("ELEMENT_VALIDATE_DATA");
						itMaint.saveTemplateJSON();
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}

		});
		btnSegmentValidation = new Button(inboundConditionComposite, SWT.CHECK);
		btnSegmentValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_SEGMENT"));
		btnSegmentValidation.setEnabled(false);
		btnSegmentValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;

					if (ct != null) {
						ct.setSegmentValidateData(btnSegmentValidation.getSelection());
					}
					// Same pattern as the element box, using the SEGMENT_VALIDATE_DATA header key.
					if (!btnSegmentValidation.getSelection()) {

						// also drop the flag from the template header
						String inbound = cmbInboundTemplate.getText();

						InboundTemplateMaintenance itMaint = checkInboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ cmbInboundTemplateGroup.getText() + "/inbound_templates",
										inbound + ".json");
						Map hm = itMaint.getTemplateHeader();
						hm.remove("SEGMENT_VALIDATE_DATA");
						itMaint.saveTemplateJSON();
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnTransactionSetValidation = new Button(inboundConditionComposite, SWT.CHECK);
		btnTransactionSetValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_TRANSACTIONSET"));
		btnTransactionSetValidation.setEnabled(false);
		btnTransactionSetValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;

					if (ct != null) {
						ct.setTransactionValidateData(btnTransactionSetValidation.getSelection());
					}
					// Same pattern, using the TRANSACTIONSET_VALIDATE_DATA header key; the
					// condition setter is setTransactionValidateData.
					if (!btnTransactionSetValidation.getSelection()) {

						// also drop the flag from the template header
						String inbound = cmbInboundTemplate.getText();

						InboundTemplateMaintenance itMaint = checkInboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ cmbInboundTemplateGroup.getText() + "/inbound_templates",
										inbound + ".json");
						Map hm = itMaint.getTemplateHeader();
						hm.remove("TRANSACTIONSET_VALIDATE_DATA");
						itMaint.saveTemplateJSON();
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});

		btnFunctionalGroupValidation = new Button(inboundConditionComposite, SWT.CHECK);
		btnFunctionalGroupValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_FUNCTIONAL_GROUP"));
		btnFunctionalGroupValidation.setEnabled(false);
		btnFunctionalGroupValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;

					if (ct != null) {
						ct.setFunctionalGroupValidateData(btnFunctionalGroupValidation.getSelection());
					}
					// Same pattern, using the FUNCTIONAL_GROUP_VALIDATE_DATA header key.
					if (!btnFunctionalGroupValidation.getSelection()) {

						// also drop the flag from the template header
						String inbound = cmbInboundTemplate.getText();

						InboundTemplateMaintenance itMaint = checkInboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ cmbInboundTemplateGroup.getText() + "/inbound_templates",
										inbound + ".json");
						Map hm = itMaint.getTemplateHeader();
						hm.remove("FUNCTIONAL_GROUP_VALIDATE_DATA");
						itMaint.saveTemplateJSON();
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnStopTranslatingInbound = new Button(inboundConditionComposite, SWT.CHECK);
		btnStopTranslatingInbound.setText(LocalizedText.getLocalizedString("LBL_STOP_TRANSLATING_ON_ERROR"));
		btnStopTranslatingInbound.setEnabled(false);
		btnStopTranslatingInbound.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;
					if (ct != null) {
						// Only the condition flag changes here. Whether the box can be used is
						// controlled by the validate listener and by
						// populateInboundConditionProperties.
						ct.setStopTranslatingOnError(btnStopTranslatingInbound.getSelection());
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnInConditionProps = new Button(inboundConditionComposite, SWT.PUSH);
		// The button text gets a "(SET)" suffix when the selected condition's attribute map
		// contains RECORD_TYPE. When the panel is first built selectedCondition is still null, so
		// the plain text is used.
		ConditionalTemplate template = (ConditionalTemplate) selectedCondition;
		if (null != template && template.getAttributeMap().containsKey("RECORD_TYPE")) {
			String text = LocalizedText.getLocalizedString("BTN_IN_COND_PROPS") + " ("
					+ LocalizedText.getLocalizedString("SET") + ")";
			btnInConditionProps.setText(text);
		} else
			btnInConditionProps.setText(LocalizedText.getLocalizedString("BTN_IN_COND_PROPS"));

		// Disabled until a template is chosen. The template listeners and
		// populateInboundConditionProperties enable it through
		// determineIfInboundConditionsEnabled.
		btnInConditionProps.setEnabled(false);
		btnInConditionProps.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					// The dialog is given the selected condition and this button, and the latest
					// dialog is kept in inboundCondFilterDialog.
					inboundCondFilterDialog = new InboundConditionFilterDialog(((ConditionalTemplate) selectedCondition),
							btnInConditionProps);
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}

			}
		});

		// Form Layout
		FormData data = new FormData();
		data.top = new FormAttachment(0, 8);
		data.left = new FormAttachment(0, 10);
		lblConditionName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 5);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		txtInboundConditionName.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(txtInboundConditionName, 4);
		data.left = new FormAttachment(0, 150);
		btnDefault.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(btnDefault, 15);
		data.left = new FormAttachment(0, 10);
		lblTemplateToUse.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTemplateToUse, 8);
		data.left = new FormAttachment(0, 30);
		lblTemplateGroup.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTemplateToUse, 5);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbInboundTemplateGroup.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblTemplateGroup, 8);
		data.left = new FormAttachment(0, 30);
		lblTemplate.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTemplateGroup, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -50);
		cmbInboundTemplate.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTemplateGroup, 8);
		data.left = new FormAttachment(cmbInboundTemplate, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 20;
		btnViewInboundTemplate.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(cmbInboundTemplate, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);

		btnIgnoreInboundMappingError.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnIgnoreInboundMappingError, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		btnValidateInbound.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnValidateInbound, 2);
		data.left = new FormAttachment(0, 170);
		btnElementValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnValidateInbound, 2);
		data.left = new FormAttachment(0, 360);
		data.right = new FormAttachment(100, -10);
		btnSegmentValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnElementValidation, 2);
		data.left = new FormAttachment(0, 170);
		btnTransactionSetValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnElementValidation, 2);
		data.left = new FormAttachment(0, 360);
		data.right = new FormAttachment(100, -10);
		btnFunctionalGroupValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnFunctionalGroupValidation, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		btnStopTranslatingInbound.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnStopTranslatingInbound, 10);
		data.left = new FormAttachment(0, 75);
		data.right = new FormAttachment(100, -75);
		btnInConditionProps.setLayoutData(data);

		conditionPropertiesViewForm.setContent(inboundConditionComposite);
		Utils.changeStyles(inboundConditionComposite);
	}

	// Checks whether any condition property of the inbound condition differs from its default
	private boolean checkSessionVariablesChanged(ConditionalTemplate inboundCondition) {
		boolean isFieldValueChanged = false;

		// Check for the value of condition1
		if (null != inboundCondition.getWfItemName1())
			isFieldValueChanged = true;
		if (null != inboundCondition.getLevel() && !inboundCondition.getLevel().equalsIgnoreCase("record"))
			isFieldValueChanged = true;
		if (null != inboundCondition.getWfItemId1())
			isFieldValueChanged = true;
		if (null != inboundCondition.getLineDelimiter())
			isFieldValueChanged = true;

		// Check for the value of condition 2
		if (null != inboundCondition.getOutboundName1())
			isFieldValueChanged = true;
		if (null != inboundCondition.getElementName())
			isFieldValueChanged = true;
		if (null != inboundCondition.getMapName())
			isFieldValueChanged = true;
		if (null != inboundCondition.getRecordType() && !inboundCondition.getRecordType().equalsIgnoreCase("INBOUND_DATA"))
			isFieldValueChanged = true;
		if (null != inboundCondition.getRecordType2() && !inboundCondition.getRecordType2().equalsIgnoreCase("SESSION_DATA"))
			isFieldValueChanged = true;
		if (inboundCondition.getRecordNumber() != 0)
			isFieldValueChanged = true;
		if (null != inboundCondition.getMapName2())
			isFieldValueChanged = true;
		if (null != inboundCondition.getWfItemName2() && !inboundCondition.getWfItemName2().equalsIgnoreCase("Translate Data"))
			isFieldValueChanged = true;

		// Check the value for comparison
		if (null != inboundCondition.getCompare() && !inboundCondition.getCompare().equalsIgnoreCase("EQUALS"))
			isFieldValueChanged = true;
		if (inboundCondition.getCompareActionNot() || inboundCondition.getCompareActionTrim()
				|| inboundCondition.getCompareActionIgnoreCase())
			isFieldValueChanged = true;
		if (null != inboundCondition.getSubstring() || null != inboundCondition.getCompareValue())
			isFieldValueChanged = true;
		if (inboundCondition.getBegin() != 0 || inboundCondition.getEnd() != 0)
			isFieldValueChanged = true;

		return isFieldValueChanged;
	}

	private void createOutboundConditionComposite() {

		// Built the same way as the inbound panel: a new composite on every outbound selection,
		// with the outbound widget fields reassigned to it.
		outboundConditionComposite = new Composite(conditionPropertiesViewForm, SWT.NONE);
		outboundConditionComposite.setLayout(new FormLayout());

		// Widgets
		Label lblConditionName = new Label(outboundConditionComposite, SWT.NONE);
		lblConditionName.setText(LocalizedText.getLocalizedString("LBL_OUT_COND_NAME"));
		txtOutboundConditionName = new Text(outboundConditionComposite, SWT.BORDER);
		txtOutboundConditionName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					String name = txtOutboundConditionName.getText();

					// An empty name stores a null outbound name and shows UNNAMED, leaving the
					// condition's general name as it was. A non-empty name sets both names and,
					// when the condition has an outbound id, passes the name to
					// WorkflowController.updateAllTranslateSendDatas for the Send Data items tied
					// to that id.
					if (name.equals("")) {
						selectedConditionTreeItem.setText(LocalizedText.getLocalizedString("UNNAMED"));
						oc.setOutboundName(null);
					} else {
						oc.setOutboundName(name);
						selectedConditionTreeItem.setText(name);
						selectedCondition.setName(name);
						if (oc.getOutboundId() != null) {
							WorkflowController.updateAllTranslateSendDatas(name, oc.getOutboundId());
						}

					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		Label lblTemplateToUse = new Label(outboundConditionComposite, SWT.NONE);
		lblTemplateToUse.setText(LocalizedText.getLocalizedString("LBL_SEL_OUT_TEMP_TO_USE"));
		Label lblTemplate = new Label(outboundConditionComposite, SWT.NONE);
		lblTemplate.setText(LocalizedText.getLocalizedString("LBL_TEMP"));
		cmbOutboundTemplate = new Combo(outboundConditionComposite, SWT.READ_ONLY | SWT.BORDER);
		cmbOutboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		cmbOutboundTemplate.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					String outbound = cmbOutboundTemplate.getText();
					// The template is stored on the condition first, so the location and name are
					// already current, or cleared for a placeholder, before the validation boxes
					// are set up.
					setOutboundTemplateSelection(outbound);
					if (outbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))
							|| outbound.equals(LocalizedText.getLocalizedString("SELECT"))) {
						btnViewOutboundTemplate.setEnabled(false);
						disableOutboundValidationButtons(oc);
						disableOutboundEDIValidationButtons(oc);
						return;
					}

					// Whether outbound validation can be used is decided by
					// determineIfOutboundConditionsEnabled, which looks at the template type. EDI
					// sub-levels are loaded from the condition only when validation is already on.
					if (determineIfOutboundConditionsEnabled()) {
						btnValidateOutbound.setEnabled(true);
						btnValidateOutbound.setSelection(oc.isValidateData());
						if (isOutboundEDI() && btnValidateOutbound.getSelection()) {
							enableOutboundEDIValidationButtons(oc);
							btnOBElementValidation.setSelection(oc.isElementValidateData());
							btnOBFunctionalGroupValidation.setSelection(oc.isFunctionalGroupValidateData());
							btnOBTransactionSetValidation.setSelection(oc.isTransactionSetValidateData());
							btnOBSegmentValidation.setSelection(oc.isSegmentValidateData());
						} else {
							disableOutboundEDIValidationButtons(oc);
						}
					} else {

						disableOutboundValidationButtons(oc);
						disableOutboundEDIValidationButtons(oc);
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnViewOutboundTemplate = new Button(outboundConditionComposite, SWT.PUSH);
		btnViewOutboundTemplate.setText(LocalizedText.getLocalizedString("MNU_VIEW"));
		btnViewOutboundTemplate.setEnabled(false);
		btnViewOutboundTemplate.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					String ot = cmbOutboundTemplate.getText();
					// The combo text must have the form group/template, for example "grp/orders"
					// gives group "grp" and template "orders". Both values are written to the
					// outbound screen's preferences before it is shown, and text without a slash
					// does nothing.
					if (ot == null || ot.indexOf("/") == -1) {
						return;
					}

					String group = ot.substring(0, ot.indexOf("/"));
					String template = ot.substring(ot.indexOf("/") + 1);

					Preferences prefs = Preferences.of("/bridgegate/client/11.0/OutboundSash");
					prefs.put("OUTBOUND_TEMPLATE", template);
					prefs.put("WORKFLOW_GROUP", group);
					SashManager.showOutboundTemplateScreen();

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnValidateOutbound = new Button(outboundConditionComposite, SWT.CHECK);
		btnValidateOutbound.setText(LocalizedText.getLocalizedString("LBL_VAL_OUT_DATA"));
		btnValidateOutbound.setEnabled(false);
		btnValidateOutbound.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					if (oc != null) {
						oc.setValidateData(btnValidateOutbound.getSelection());
						if (btnValidateOutbound.getSelection()) {
							btnStopTranslatingOutbound.setEnabled(true);
							oc.setValidateData(true);

						} else {
							btnStopTranslatingOutbound.setEnabled(false);
							btnStopTranslatingOutbound.setSelection(false);
							oc.setStopTranslatingOnError(false);
							oc.setValidateData(false);

							// also drop the flag from the template header
							try {
								String outbound = cmbOutboundTemplate.getText();

								// The outbound combo text is "group/template".
								OutboundTemplateMaintenance otMaint = checkOutboundTemplate(
										Session.getAttribute("ACCOUNT_NAME") + "/"
												+ outbound.substring(0, outbound.indexOf("/")) + "/outbound_templates",
										outbound.substring(outbound.indexOf("/") + 1) + ".json");
								// For "grp/orders" the maintenance object is looked up with
								// ACCOUNT_NAME + "/grp/outbound_templates" and "orders.json".
								// VALIDATE_DATA is removed from its header, and saveTemplate(true)
								// writes it, with failures only printed.
								HashMap hm = otMaint.getTemplateHeader();
								hm.remove("VALIDATE_DATA");
								otMaint.saveTemplate(true);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (isOutboundEDI() && btnValidateOutbound.getSelection()) {
							enableOutboundEDIValidationButtons(oc);

							btnOBElementValidation.setSelection(true);
							btnOBSegmentValidation.setSelection(true);
							btnOBTransactionSetValidation.setSelection(true);
							btnOBFunctionalGroupValidation.setSelection(true);

							oc.setElementValidateData(true);
							oc.setSegmentValidateData(true);
							oc.setTransactionSetValidateData(true);
							oc.setFunctionalGroupValidateData(true);

						} else {
							disableOutboundEDIValidationButtons(oc);
						}

					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnOBElementValidation = new Button(outboundConditionComposite, SWT.CHECK);
		btnOBElementValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_ELEMENT"));
		btnOBElementValidation.setEnabled(false);
		btnOBElementValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					if (oc != null) {
						oc.setElementValidateData(btnOBElementValidation.getSelection());
					}
					// Unchecking removes ELEMENT_VALIDATE_DATA from the outbound template header
					// and saves it; checking only updates the condition.
					if (!btnOBElementValidation.getSelection()) {

						// also drop the flag from the template header
						String outbound = cmbOutboundTemplate.getText();

						OutboundTemplateMaintenance otMaint = checkOutboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ outbound.substring(0, outbound.indexOf("/")) + "/outbound_templates",
										outbound.substring(outbound.indexOf("/") + 1) + ".json");
						HashMap hm = otMaint.getTemplateHeader();
						hm.remove("ELEMENT_VALIDATE_DATA");
						otMaint.saveTemplate(true);
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnOBSegmentValidation = new Button(outboundConditionComposite, SWT.CHECK);
		btnOBSegmentValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_SEGMENT"));
		btnOBSegmentValidation.setEnabled(false);
		btnOBSegmentValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					if (oc != null) {
						oc.setSegmentValidateData(btnOBSegmentValidation.getSelection());
					}
					// Same pattern, using the SEGMENT_VALIDATE_DATA header key.
					if (!btnOBSegmentValidation.getSelection()) {

						// also drop the flag from the template header
						String outbound = cmbOutboundTemplate.getText();

						OutboundTemplateMaintenance otMaint = checkOutboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ outbound.substring(0, outbound.indexOf("/")) + "/outbound_templates",
										outbound.substring(outbound.indexOf("/") + 1) + ".json");
						HashMap hm = otMaint.getTemplateHeader();
						hm.remove("SEGMENT_VALIDATE_DATA");
						otMaint.saveTemplate(true);
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});

		btnOBTransactionSetValidation = new Button(outboundConditionComposite, SWT.CHECK);
		btnOBTransactionSetValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_TRANSACTIONSET"));
		btnOBTransactionSetValidation.setEnabled(false);
		btnOBTransactionSetValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					if (oc != null) {
						oc.setTransactionSetValidateData(btnOBTransactionSetValidation.getSelection());
					}
					// Same pattern, using the TRANSACTIONSET_VALIDATE_DATA header key.
					if (!btnOBTransactionSetValidation.getSelection()) {

						// also drop the flag from the template header
						String outbound = cmbOutboundTemplate.getText();

						OutboundTemplateMaintenance otMaint = checkOutboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ outbound.substring(0, outbound.indexOf("/")) + "/outbound_templates",
										outbound.substring(outbound.indexOf("/") + 1) + ".json");
						HashMap hm = otMaint.getTemplateHeader();
						hm.remove("TRANSACTIONSET_VALIDATE_DATA");
						otMaint.saveTemplate(true);
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnOBFunctionalGroupValidation = new Button(outboundConditionComposite, SWT.CHECK);
		btnOBFunctionalGroupValidation.setText(LocalizedText.getLocalizedString("LBL_VAL_FUNCTIONAL_GROUP"));
		btnOBFunctionalGroupValidation.setEnabled(false);
		btnOBFunctionalGroupValidation.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					if (oc != null) {
						oc.setFunctionalGroupValidateData(btnOBFunctionalGroupValidation.getSelection());
					}
					// Same pattern, using the FUNCTIONAL_GROUP_VALIDATE_DATA header key.
					if (!btnOBFunctionalGroupValidation.getSelection()) {
						// also drop the flag from the template header
						String outbound = cmbOutboundTemplate.getText();

						OutboundTemplateMaintenance otMaint = checkOutboundTemplate(
								Session.getAttribute("ACCOUNT_NAME") + "/"
										+ outbound.substring(0, outbound.indexOf("/")) + "/outbound_templates",
										outbound.substring(outbound.indexOf("/") + 1) + ".json");
						HashMap hm = otMaint.getTemplateHeader();
						hm.remove("FUNCTIONAL_GROUP_VALIDATE_DATA");
						otMaint.saveTemplate(true);
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		btnStopTranslatingOutbound = new Button(outboundConditionComposite, SWT.CHECK);
		btnStopTranslatingOutbound.setText(LocalizedText.getLocalizedString("LBL_STOP_TRANSLATING_ON_ERROR"));
		btnStopTranslatingOutbound.setEnabled(false);
		btnStopTranslatingOutbound.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					OutboundCondition oc = (OutboundCondition) selectedCondition;
					if (oc != null) {
						oc.setStopTranslatingOnError(btnStopTranslatingOutbound.getSelection());
					}
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}

		});
		btnOutConditionProps = new Button(outboundConditionComposite, SWT.PUSH);
		// Requires selectedCondition to be a non-null OutboundCondition. This panel is built only
		// from the non-inbound branch of setTemplateConditionTreeItemSelection, after the field
		// has been set from the tree node. "(SET)" is shown when the condition list is not empty.
		if (((OutboundCondition) selectedCondition).getConditionList().size() > 0) {
			String text = LocalizedText.getLocalizedString("BTN_OUT_COND_PROPS") + " ("
					+ LocalizedText.getLocalizedString("SET") + ")";
			btnOutConditionProps.setText(text);
		} else
			btnOutConditionProps.setText(LocalizedText.getLocalizedString("BTN_OUT_COND_PROPS"));
		btnOutConditionProps.setEnabled(false);
		btnOutConditionProps.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					outboundCondFilterDialog = new OutboundConditionFilterDialog(
							((OutboundCondition) selectedCondition), btnOutConditionProps);
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});

		// Form Layout
		FormData data = new FormData();
		data.top = new FormAttachment(0, 8);
		data.left = new FormAttachment(0, 10);
		lblConditionName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 5);
		// The outbound panel uses the same left column of 160 pixels as the item properties, while
		// the inbound panel uses 150.
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -10);
		txtOutboundConditionName.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblConditionName, 15);
		data.left = new FormAttachment(0, 10);
		lblTemplateToUse.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTemplateToUse, 8);
		data.left = new FormAttachment(0, 30);
		lblTemplate.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTemplateToUse, 8);
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -50);
		cmbOutboundTemplate.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTemplateToUse, 8);
		data.left = new FormAttachment(cmbOutboundTemplate, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 20;
		btnViewOutboundTemplate.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(cmbOutboundTemplate, 8);
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -10);
		btnValidateOutbound.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(btnValidateOutbound, 2);
		data.left = new FormAttachment(0, 170);
		btnOBElementValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnValidateOutbound, 2);
		data.left = new FormAttachment(0, 360);
		data.right = new FormAttachment(100, -10);
		btnOBSegmentValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnOBElementValidation, 2);
		data.left = new FormAttachment(0, 170);
		btnOBTransactionSetValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnOBElementValidation, 2);
		data.left = new FormAttachment(0, 360);
		data.right = new FormAttachment(100, -10);
		btnOBFunctionalGroupValidation.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnOBFunctionalGroupValidation, 8);
		data.left = new FormAttachment(0, 160);
		data.right = new FormAttachment(100, -10);
		btnStopTranslatingOutbound.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnStopTranslatingOutbound, 10);
		data.left = new FormAttachment(0, 75);
		data.right = new FormAttachment(100, -75);
		btnOutConditionProps.setLayoutData(data);

		conditionPropertiesViewForm.setContent(outboundConditionComposite);
		Utils.changeStyles(outboundConditionComposite);
	}

	public void setTemplateConditionTreeItemSelection() {

		// Drives the lower panel: it reads the tree selection, records the node and its condition,
		// and rebuilds either the inbound or the outbound editor before filling it from the model.
		TreeItem[] items = translateConditionTree.getSelection();
		if (items.length == 0) {
			selectedConditionTreeItem = null;
			// With nothing selected, a fresh inbound panel is built and then disabled, so no
			// listener can act on a stale node.
			createInboundConditionComposite(); // restore default properties
			Utils.enableComposite(conditionPropertiesViewForm, false);
			return;
		}

		Utils.enableComposite(conditionPropertiesViewForm, true);
		selectedConditionTreeItem = items[0];
		Menu condMenu = translateConditionTree.getMenu();
		// Item 3 of the tree's context menu is enabled once a node is selected.
		condMenu.getItem(3).setEnabled(true);
		selectedCondition = (Condition) selectedConditionTreeItem.getData();
		// The node's data type chooses the editor: ConditionalTemplate nodes get the inbound
		// panel, and every other node gets the outbound panel.
		if (selectedCondition instanceof ConditionalTemplate) {

			createInboundConditionComposite();
			populateInboundConditionProperties();
		} else {
			createOutboundConditionComposite();
			populateOutboundConditionProperties();
		}

	}

	private void setTranslateName(String name) {

		// The old name is captured before the rename so
		// updateAllTranslateSendDataSourceWfItemNames can replace references to it with the new
		// name.
		String oldName = translate.getName();
		translate.setName(name);
		WorkflowController.selectedWorkflowItemTreeItem.setText(name);
		WorkflowController.updateAllTranslateSendDataSourceWfItemNames(oldName, name, translate);

	}

	private boolean inboundMappedProperly() {
		// Starts as true, so a missing translate item or a null inbound id counts as mapped. It
		// becomes false only when the id resolves to no name or to a different name, compared
		// ignoring case. A lookup exception is printed and leaves the result true.
		boolean inboundMappedProperly = true;
		try {
			if (translate != null && translate.getInboundId() != null) {
				String inboundName = WorkflowController.getInboundNameById(translate.getInboundId());
				if (inboundName == null || !inboundName.equalsIgnoreCase(translate.getInboundName())) {
					inboundMappedProperly = false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inboundMappedProperly;
	}

	private void setInboundName(String getData) {

		// Resolves the chosen Get Data name to a workflow item. A name that resolves to nothing,
		// such as a placeholder entry, resets the combo to its first entry and clears both the
		// inbound name and the inbound id.
		WorkflowItem wfItem = WorkflowController.getWfItemByName(getData);
		if (wfItem == null) {
			cmbGetDataItem.setText(cmbGetDataItem.getItem(0));
			translate.setInboundName(null);
			translate.setInboundId(null);
		} else {
			translate.setInboundName(getData);
			translate.setInboundId(WorkflowController.getInboundIdByName(getData));

			lblTranslationConditions.setEnabled(true);
			translateConditionTree.setEnabled(true);
			// When conditions already exist the top one is selected. Otherwise an unnamed inbound
			// condition with one unnamed outbound child is created. Either way the panel is then
			// rebuilt for the selection.
			if (translateConditionTree.getItemCount() > 0) {
				translateConditionTree.setSelection(new TreeItem[] { translateConditionTree.getTopItem() });
			} else {
				createDefaultConditionalTemplate();
			}
			setTemplateConditionTreeItemSelection();
		}
		// the labels may already be disposed
		if (lblGetDataId != null && !lblGetDataId.isDisposed()) {
			lblGetDataId.setText(
					LocalizedText.getLocalizedString("LBL_WFITEMID") + (translate != null ? translate.getInboundId() : ""));
		}
		if (lblGetDataIDMissing != null && !lblGetDataIDMissing.isDisposed()) {
			if (!inboundMappedProperly()) {
				lblGetDataIDMissing.setText("Get Data ID:" + (translate != null ? translate.getInboundId() : "")
						+ "\ndoes not exist");
			} else {
				lblGetDataIDMissing.setText("");
			}
		}

	}

	private void setInboundTemplateGroupSelection(String group) {

		ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;
		// The location is built as ACCOUNT_NAME/group/inbound_templates, for example ACCOUNT_NAME
		// + "/grp/inbound_templates".
		String location = Session.getAttribute("ACCOUNT_NAME") + "/" + group + "/inbound_templates";
		ct.setTemplateLocation(location);

		cmbInboundTemplate.setItems(Utils.getTemplateListForWorkflowGroup("inbound_templates", group));
		String inbound = cmbInboundTemplate.getItem(0);
		cmbInboundTemplate.setText(inbound);
		// The template is chosen automatically only when the group holds exactly one entry and
		// that entry is not the placeholder. With several entries the user must choose, and the
		// validation flags are cleared in the meantime. A lone placeholder entry leaves everything
		// as it is.
		if (cmbInboundTemplate.getItemCount() == 1) {
			if (!inbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
				btnInConditionProps.setEnabled(determineIfInboundConditionsEnabled());
				btnViewInboundTemplate.setEnabled(true);
				ct.setTemplateName(inbound + ".json");
				if (isInboundEDI() && btnValidateInbound.getSelection()) {
					enableEDIValidationButtons(ct);
				} else {
					disableEDIValidationButtons(ct);
				}
			}
		} else {
			disableInboundValidationButtons(ct);
			disableEDIValidationButtons(ct);
		}

	}

	/**
	 * Splits a group/template string at its first slash and stores both parts on the outbound
	 * condition, then enables the properties and view buttons. Unlike setOutboundTemplateSelection
	 * it does not look up the template type. Empty text or text without a slash clears the
	 * template and turns validation off.
	 */
	private void setOutboundTemplateGroupSelection(String aggregateTemplateName) {

		btnOutConditionProps.setEnabled(false);
		btnViewOutboundTemplate.setEnabled(false);
		OutboundCondition oc = (OutboundCondition) selectedCondition;
		if (aggregateTemplateName.length() == 0 || aggregateTemplateName.indexOf("/") == -1) {
			oc.setTemplateLocation(null);
			oc.setTemplate(null);
			disableOutboundValidationButtons(oc);
			return;
		}

		String group = aggregateTemplateName.substring(0, aggregateTemplateName.indexOf("/"));
		String template = aggregateTemplateName.substring(aggregateTemplateName.indexOf("/") + 1);

		String tempLocation = null;
		if (!group.equals("")) {
			tempLocation = Session.getAttribute("ACCOUNT_NAME") + "/" + group + "/outbound_templates";
		}
		oc.setTemplateLocation(tempLocation);
		if (!template.equals("")) {
			template = template + ".json";
		}
		oc.setTemplate(template);

		btnOutConditionProps.setEnabled(true);
		btnViewOutboundTemplate.setEnabled(true);

	}

	private void setOutboundTemplateSelection(String aggregateTemplateName) {

		btnOutConditionProps.setEnabled(false);
		btnViewOutboundTemplate.setEnabled(false);
		OutboundCondition oc = (OutboundCondition) selectedCondition;

		// Blank text falls back to the combo's first entry. An empty combo first receives the
		// placeholder entry so there is always an item 0 to read.
		if (aggregateTemplateName == null || aggregateTemplateName.trim().isEmpty()) {
			if (cmbOutboundTemplate.getItemCount() == 0) {
				cmbOutboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
				cmbOutboundTemplate.setText(cmbOutboundTemplate.getItem(0));
			}
			cmbOutboundTemplate.setText(cmbOutboundTemplate.getItem(0));
			aggregateTemplateName = cmbOutboundTemplate.getText();
		}

		// A placeholder entry, or text without a slash, clears the condition's template location
		// and name and turns validation off.
		if (aggregateTemplateName.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))
				|| aggregateTemplateName.equals(LocalizedText.getLocalizedString("SELECT"))
				|| aggregateTemplateName.indexOf("/") == -1) {
			oc.setTemplateLocation(null);
			oc.setTemplate(null);
			disableOutboundValidationButtons(oc);
			return;
		}

		// Example: "grp/orders" gives location ACCOUNT_NAME + "/grp/outbound_templates" and
		// template "orders.json". "/orders" gives a null location, and "grp/" keeps an empty
		// template name without the ".json" suffix.
		String group = aggregateTemplateName.substring(0, aggregateTemplateName.indexOf("/"));
		String template = aggregateTemplateName.substring(aggregateTemplateName.indexOf("/") + 1);

		String tempLocation = null;
		if (!group.equals("")) {
			tempLocation = Session.getAttribute("ACCOUNT_NAME") + "/" + group + "/outbound_templates";
		}
		oc.setTemplateLocation(tempLocation);
		if (!template.equals("")) {
			template = template + ".json";
		}
		oc.setTemplate(template);

		btnOutConditionProps.setEnabled(true);
		btnViewOutboundTemplate.setEnabled(true);

		// A DATABASE template has validation turned off and cleared, and any other type makes the
		// validate box usable. The box's checked state is set by the caller.
		Map thInfo = Utils.getAllTemplateInfo(group, "outbound_templates", template);
		if ("DATABASE".equals(thInfo.get("FILETYPE"))) {
			disableOutboundValidationButtons(oc);
		} else {
			btnValidateOutbound.setEnabled(true);
		}

	}

	protected void populateItemProperties() {

		// Fills the properties tab from the translate item and then builds the condition tree. It
		// ends by selecting the top node, which rebuilds the condition panel.
		txtTranslateName.setText(translate.getName() != null ? translate.getName() : "");
		btnRunConcurrent.setSelection(translate.isConcurrent());
		btnDisableWorkflowItem.setSelection(!translate.isEnabled());
		cmbGetDataItem.setItems(WorkflowController.getAvailableGetDataItems(false));
		String getData = translate.getInboundName();
		// When the stored Get Data name is null or no longer offered, the first entry is shown. It
		// is written back to the translate item with its id unless it equals the localized EMPTY
		// or SELECT text, and a lookup failure is only printed.
		if (getData == null || cmbGetDataItem.indexOf(getData) == -1) {
			getData = cmbGetDataItem.getItem(0);
			cmbGetDataItem.setText(getData);
			if (!getData.equals(LocalizedText.getLocalizedString("EMPTY"))
					&& !getData.equals(LocalizedText.getLocalizedString("SELECT"))) {
				try {
					translate.setInboundName(getData);
					translate.setInboundId(WorkflowController.getInboundIdByName(getData));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			cmbGetDataItem.setText(getData);
		}
		if (lblGetDataId != null && !lblGetDataId.isDisposed()) {
			lblGetDataId.setText(
					LocalizedText.getLocalizedString("LBL_WFITEMID") + (translate != null ? translate.getInboundId() : ""));
		}
		if (lblGetDataIDMissing != null && !lblGetDataIDMissing.isDisposed()) {
			if (!inboundMappedProperly()) {
				lblGetDataIDMissing.setText("Get Data ID:" + (translate != null ? translate.getInboundId() : "")
						+ "\ndoes not exist");
			} else {
				lblGetDataIDMissing.setText("");
			}
		}

		// Each inbound condition becomes a top-level node and each of its outbound conditions
		// becomes a child node. A node shows "name (Group:g/Template:t)", with the
		// missing-template message appended and the node grayed when templateExists() is false.
		List condTemps = translate.getCondTemplateList();
		for (int i = 0; i < condTemps.size(); i++) {
			ConditionalTemplate condTemp = (ConditionalTemplate) condTemps.get(i);
			String name = condTemp.getName();
			// Unnamed inbound conditions get the localized UNNAMED text written back into the
			// model, not just into the tree.
			if (name == null) {
				name = LocalizedText.getLocalizedString("UNNAMED");
				condTemp.setName(name);
			}
			TreeItem itItem = new TreeItem(translateConditionTree, SWT.NONE);

			if (!condTemp.templateExists()) {
				String errMsg = LocalizedText.getLocalizedString("LBL_SEL_TEMPLATE_MISSING");

				itItem.setText(name + " (Group:" + condTemp.getGroupName() + "/Template:"
						+ condTemp.getTemplateTrimmed() + ")" + errMsg);

				itItem.setGrayed(true);
			} else {
				itItem.setText(name + " (Group:" + condTemp.getGroupName() + "/Template:"
						+ condTemp.getTemplateTrimmed() + ")");
				itItem.setGrayed(false);
			}

			itItem.setData(condTemp);
			itItem.setImage(ImageManager.imgInboundTemplate16);
			ArrayList outboundConditions = condTemp.getOutboundConditions();
			for (int j = 0; j < outboundConditions.size(); j++) {
				OutboundCondition outboundCondition = (OutboundCondition) outboundConditions.get(j);
				String outCondName = outboundCondition.getOutboundName();
				// A null outbound name is shown as UNNAMED and stored through setName, so the
				// outbound name itself stays null.
				if (outCondName == null) {
					outCondName = LocalizedText.getLocalizedString("UNNAMED");
					outboundCondition.setName(outCondName);
				}
				TreeItem otItem = new TreeItem(itItem, SWT.NONE);

				if (!outboundCondition.templateExists()) {
					String errMsg = LocalizedText.getLocalizedString("LBL_SEL_TEMPLATE_MISSING");

					otItem.setText(outCondName + " (Group:" + outboundCondition.getGroupName() + "/Template:"
							+ outboundCondition.getTemplateTrimmed() + ")" + errMsg);

					otItem.setGrayed(true);
				} else {
					otItem.setText(outCondName + " (Group:" + outboundCondition.getGroupName() + "/Template:"
							+ outboundCondition.getTemplateTrimmed() + ")");
					otItem.setGrayed(false);
				}

				otItem.setData(outboundCondition);
				otItem.setImage(ImageManager.imgOutboundTemplate16);
			}
			itItem.setExpanded(true);

		}
		// With at least one condition the top node is selected. With none the selection is empty,
		// and setTemplateConditionTreeItemSelection leaves a disabled inbound panel.
		if (translateConditionTree.getItemCount() > 0) {
			translateConditionTree.setSelection(new TreeItem[] { translateConditionTree.getTopItem() });
		}
		setTemplateConditionTreeItemSelection();
	}

	private void populateInboundConditionProperties() {

		// Fills the inbound panel from the selected condition. The view and filter buttons start
		// disabled and are enabled only on the paths that settle on a real template.
		btnInConditionProps.setEnabled(false);
		btnViewInboundTemplate.setEnabled(false);

		ConditionalTemplate ct = (ConditionalTemplate) selectedCondition;
		if (ct == null) {
			return;
		}
		String name = ct.getName();
		if (name == null) {
			selectedConditionTreeItem.setText(LocalizedText.getLocalizedString("UNNAMED"));
			name = "";
		}
		txtInboundConditionName.setText(name);
		btnDefault.setSelection(ct.isDefault());
		btnValidateInbound.setSelection(ct.isValidateData());
		btnIgnoreInboundMappingError.setSelection(ct.isIgnoreInboundMappingError());
		btnStopTranslatingInbound.setEnabled(ct.isValidateData());
		btnStopTranslatingInbound.setSelection(ct.isStopTranslatingOnError());

		List condTemps = translate.getCondTemplateList();
		// When the translate item has a single inbound condition it is forced to non-default, and
		// the default box is unchecked and disabled.
		if (condTemps.size() == 1) {

			ct.setDefault(false);
			btnDefault.setSelection(false);
			btnDefault.setEnabled(false);
		}

		String group = null;
		String inboundTemplateLocation = ct.getTemplateLocation();
		// The group is taken from the stored location. For ACCOUNT_NAME +
		// "/grp/inbound_templates", cutting at "inbound_templates" leaves ".../grp/", the trailing
		// slash is dropped, and the text after the last slash gives "grp", which is then
		// lower-cased.
		if (inboundTemplateLocation != null && inboundTemplateLocation.indexOf("/") != -1
				&& inboundTemplateLocation.endsWith("inbound_templates")) {
			inboundTemplateLocation = inboundTemplateLocation.substring(0,
					inboundTemplateLocation.indexOf("inbound_templates"));
			if (inboundTemplateLocation.endsWith("/")) {
				inboundTemplateLocation = inboundTemplateLocation.substring(0, inboundTemplateLocation.length() - 1);
			}
			if (inboundTemplateLocation.indexOf("/") != -1) {
				group = inboundTemplateLocation.substring(inboundTemplateLocation.lastIndexOf("/") + 1);
			}
		}
		if (group != null) {
			group = group.toLowerCase();
		}
		// If the group is unknown or absent, the first group entry is shown. When that is the only
		// real group, setInboundTemplateGroupSelection takes over and the method returns, skipping
		// the EDI setup at the end.
		if (group == null || cmbInboundTemplateGroup.indexOf(group) == -1) {
			String grp = cmbInboundTemplateGroup.getItem(0);
			cmbInboundTemplateGroup.setText(grp);
			if (cmbInboundTemplateGroup.getItemCount() == 1
					&& !grp.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
				setInboundTemplateGroupSelection(grp);
				return;
			}

			cmbInboundTemplate.setText(cmbInboundTemplate.getItem(0));
		} else {

			cmbInboundTemplateGroup.setText(group);

			cmbInboundTemplate.setItems(Utils.getTemplateListForWorkflowGroup("inbound_templates", group));
			String template = ct.getTemplateName();
			if (template == null) {
				template = cmbInboundTemplate.getItem(0);
				cmbInboundTemplate.setText(template);
				if (cmbInboundTemplate.getItemCount() == 1) {
					if (!template.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
						btnInConditionProps.setEnabled(determineIfInboundConditionsEnabled());
						btnViewInboundTemplate.setEnabled(true);
						ct.setTemplateName(template + ".json");

					}
				} else {
					disableInboundValidationButtons(ct);
					disableEDIValidationButtons(ct);
				}

			} else {
				// A stored name such as "Orders.json" becomes "orders", matching the lower-case
				// combo entries. A name without ".json" falls back to the first template entry and
				// returns early, skipping the EDI setup at the end.
				int xmlIndex = template.indexOf(".json");
				if (xmlIndex != -1) {
					template = template.substring(0, xmlIndex).toLowerCase();
				} else {
					if (template.indexOf(".json") != -1) {
						xmlIndex = template.indexOf(".json");
						template = template.substring(0, xmlIndex).toLowerCase();
					} else {
						template = cmbInboundTemplate.getItem(0);
						cmbInboundTemplate.setText(template);
						if (cmbInboundTemplate.getItemCount() == 1) {
							if (!template.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
								btnInConditionProps.setEnabled(determineIfInboundConditionsEnabled());
								btnViewInboundTemplate.setEnabled(true);
								ct.setTemplateName(template + ".json");

							}
						} else {
							disableInboundValidationButtons(ct);
							disableEDIValidationButtons(ct);
						}

						return;
					}
				}
				// now make sure template exists
				if (cmbInboundTemplate.indexOf(template) == -1) {
					template = cmbInboundTemplate.getItem(0);
					cmbInboundTemplate.setText(template);
					if (cmbInboundTemplate.getItemCount() == 1) {
						if (!template.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
							btnInConditionProps.setEnabled(determineIfInboundConditionsEnabled());
							btnViewInboundTemplate.setEnabled(true);
							ct.setTemplateName(template + ".json");

						}
					} else {
						disableInboundValidationButtons(ct);
						disableEDIValidationButtons(ct);
					}
				} else {
					// A stored template that the group still lists is selected. The validate and
					// ignore-error boxes are enabled only for template types that allow
					// validation, and the filter button follows the template type.
					cmbInboundTemplate.setText(template);
					btnViewInboundTemplate.setEnabled(true);

					if (determineIfInboundValidationEnabled()) {
						btnValidateInbound.setEnabled(true);
						btnIgnoreInboundMappingError.setEnabled(true);
					} else {
						disableInboundValidationButtons(ct);
					}

					btnInConditionProps.setEnabled(determineIfInboundConditionsEnabled());
				}

			}
		}

		// The EDI sub-level boxes are shown from the condition only for an EDI template with
		// validation checked; otherwise they are disabled and their flags cleared.
		if (isInboundEDI() && btnValidateInbound.getSelection()) {
			enableEDIValidationButtons(ct);
			btnElementValidation.setSelection(ct.isElementValidateData());
			btnFunctionalGroupValidation.setSelection(ct.isFunctionalGroupValidateData());
			btnTransactionSetValidation.setSelection(ct.isTransactionSetValidateData());
			btnSegmentValidation.setSelection(ct.isSegmentValidateData());
		} else {
			disableEDIValidationButtons(ct);
		}

	}

	private void populateOutboundConditionProperties() {
		btnOutConditionProps.setEnabled(false);
		btnViewOutboundTemplate.setEnabled(false);
		// Fills the outbound panel. The outbound template list depends on the parent inbound
		// condition's group and template, so the parent must be resolved first.
		OutboundCondition oc = (OutboundCondition) selectedCondition;
		String name = oc.getOutboundName();
		if (name == null) {
			selectedConditionTreeItem.setText(LocalizedText.getLocalizedString("UNNAMED"));
			name = "";
		}
		txtOutboundConditionName.setText(name);
		btnValidateOutbound.setSelection(oc.isValidateData());
		btnStopTranslatingOutbound.setEnabled(oc.isValidateData());
		btnStopTranslatingOutbound.setSelection(oc.isStopTranslatingOnError());

		// The parent node's data is the inbound condition, and its location and template name are
		// passed to Utils.getDependentOutboundTemplates to build the outbound combo list.
		TreeItem parentItem = selectedConditionTreeItem.getParentItem();
		ConditionalTemplate ct = (ConditionalTemplate) parentItem.getData();
		String inGroup = null;
		String inboundTemplateLocation = ct.getTemplateLocation(); // MAY BE NULL
		if (inboundTemplateLocation != null && inboundTemplateLocation.indexOf("/") != -1
				&& inboundTemplateLocation.endsWith("inbound_templates")) {
			inboundTemplateLocation = inboundTemplateLocation.substring(0,
					inboundTemplateLocation.indexOf("inbound_templates"));
			if (inboundTemplateLocation.endsWith("/")) {
				inboundTemplateLocation = inboundTemplateLocation.substring(0, inboundTemplateLocation.length() - 1);
			}
			if (inboundTemplateLocation.indexOf("/") != -1) {
				inGroup = inboundTemplateLocation.substring(inboundTemplateLocation.indexOf("/") + 1);
			}
		}
		String inTemplate = ct.getTemplateName();
		// Without an inbound group or template name the combo keeps its single placeholder entry
		// and the method returns, leaving the validation boxes as they were set above.
		if (inGroup == null || inTemplate == null || inTemplate.equals("")) {
			cmbOutboundTemplate.setText(cmbOutboundTemplate.getItem(0));
			return;
		}
		int xmlIndex = inTemplate.indexOf(".json");
		if (xmlIndex == -1) {
			cmbOutboundTemplate.setText(cmbOutboundTemplate.getItem(0));
			return;
		}
		inTemplate = inTemplate.substring(0, xmlIndex).toLowerCase();
		cmbOutboundTemplate.setItems(Utils.getDependentOutboundTemplates(inGroup, inTemplate));

		String outGroup = null;
		// The outbound group is found the same way as the inbound one, for example ACCOUNT_NAME +
		// "/grp/outbound_templates" gives "grp".
		String outboundTemplateLocation = oc.getTemplateLocation(); // MAY BE NULL
		if (outboundTemplateLocation != null && outboundTemplateLocation.indexOf("/") != -1
				&& outboundTemplateLocation.endsWith("outbound_templates")) {
			outboundTemplateLocation = outboundTemplateLocation.substring(0,
					outboundTemplateLocation.indexOf("outbound_templates"));
			if (outboundTemplateLocation.endsWith("/")) {
				outboundTemplateLocation = outboundTemplateLocation.substring(0, outboundTemplateLocation.length() - 1);
			}
			if (outboundTemplateLocation.indexOf("/") != -1) {
				outGroup = outboundTemplateLocation.substring(outboundTemplateLocation.lastIndexOf("/") + 1);
			}
		}
		// With no stored outbound group the first entry is shown, and it is applied automatically
		// only when it is the single real template.
		if (outGroup == null) {

			String outbound = cmbOutboundTemplate.getItem(0);
			cmbOutboundTemplate.setText(outbound);
			if (cmbOutboundTemplate.getItemCount() == 1 && !outbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
				setOutboundTemplateSelection(outbound);
			}
		} else {
			// A stored group without a template name shows the first entry and turns validation
			// off.
			String outTemplate = oc.getTemplate();
			if (outTemplate == null) {
				cmbOutboundTemplate.setText(cmbOutboundTemplate.getItem(0));
				disableOutboundValidationButtons(oc);
				return;
			}
			outGroup = outGroup.toLowerCase();
			outTemplate = outTemplate.toLowerCase();
			// Group "GRP" with template "Orders.json" becomes the combo text "grp/orders", which
			// setOutboundTemplateSelection then stores back on the condition.
			xmlIndex = outTemplate.indexOf(".json");
			if (xmlIndex != -1) {
				outTemplate = outTemplate.substring(0, xmlIndex).toLowerCase();

				cmbOutboundTemplate.setText(outGroup + "/" + outTemplate);
				setOutboundTemplateSelection(cmbOutboundTemplate.getText());
			} else {

				// A stored name without ".json" falls back to the first entry and, when it is the
				// only real one, stores it through setOutboundTemplateGroupSelection without a
				// type lookup.
				String outGroupTemplate = cmbOutboundTemplate.getItem(0);
				cmbOutboundTemplate.setText(outGroupTemplate);
				if (cmbOutboundTemplate.getItemCount() == 1
						&& !outGroupTemplate.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))) {
					setOutboundTemplateGroupSelection(outGroupTemplate);
				}

			}

		}
		// The EDI sub-level boxes are loaded from the condition only for an EDI template with
		// validation checked; otherwise they are cleared.
		if (isOutboundEDI() && btnValidateOutbound.getSelection()) {
			enableOutboundEDIValidationButtons(oc);
			btnOBElementValidation.setSelection(oc.isElementValidateData());
			btnOBFunctionalGroupValidation.setSelection(oc.isFunctionalGroupValidateData());
			btnOBTransactionSetValidation.setSelection(oc.isTransactionSetValidateData());
			btnOBSegmentValidation.setSelection(oc.isSegmentValidateData());
		} else {
			disableOutboundEDIValidationButtons(oc);
		}

	}

	private void createDefaultConditionalTemplate() {

		// Adds an unnamed inbound condition with one unnamed outbound child to both the model and
		// the tree, creating either list when it is null.
		ConditionalTemplate ct = new ConditionalTemplate();
		ct.setName(LocalizedText.getLocalizedString("UNNAMED"));
		ArrayList condTemps = translate.getCondTemplateList();
		if (condTemps == null) {
			condTemps = new ArrayList();
			translate.setCondTemplateList(condTemps);
		}
		condTemps.add(ct);
		// The condition becomes the default only when it is the first entry in the list.
		if (condTemps.size() == 1) {
			ct.setDefault(true);
		}
		TreeItem ctItem = new TreeItem(translateConditionTree, SWT.NONE);
		ctItem.setText(LocalizedText.getLocalizedString("UNNAMED"));
		ctItem.setData(ct);
		ctItem.setImage(ImageManager.imgInboundTemplate16);

		// The outbound condition starts from an empty attribute map and is inserted as child 0 of
		// the new node.
		OutboundCondition oc = new OutboundCondition(new HashMap<>());
		oc.setOutboundName(LocalizedText.getLocalizedString("UNNAMED"));
		ArrayList outboundConditions = ct.getOutboundConditions();
		if (outboundConditions == null) {
			outboundConditions = new ArrayList();
			ct.setOutboundConditions(outboundConditions);
		}
		outboundConditions.add(oc);
		TreeItem ocItem = new TreeItem(ctItem, SWT.NONE, 0);
		ocItem.setText(LocalizedText.getLocalizedString("UNNAMED"));
		ocItem.setData(oc);
		ocItem.setImage(ImageManager.imgOutboundTemplate16);

		// The new node is selected and expanded; the caller then rebuilds the panel for it.
		translateConditionTree.setSelection(new TreeItem[] { ctItem });
		ctItem.setExpanded(true);

	}

	/**
	 * Returns false when the group or template combo shows a placeholder, or when the template's
	 * FILETYPE is DATABASE. Any exception leaves the result true.
	 */
	private boolean determineIfInboundConditionsEnabled() {
		boolean retVal = true;
		try {

			if (((LocalizedText.getLocalizedString("SELECT")).equals(cmbInboundTemplateGroup.getText()))
					|| ((LocalizedText.getLocalizedString("EMPTY_COMBO")).equals(cmbInboundTemplateGroup.getText()))
					|| ((LocalizedText.getLocalizedString("SELECT")).equals(cmbInboundTemplate.getText()))
					|| (((LocalizedText.getLocalizedString("EMPTY_COMBO")).equals(cmbInboundTemplate.getText())))) {
				retVal = false;
			} else {
				Map thInfo = Utils.getAllTemplateInfo(cmbInboundTemplateGroup.getText(), "inbound_templates",
						cmbInboundTemplate.getText() + ".json");
				if ("DATABASE".equals(thInfo.get("FILETYPE"))) {
					retVal = false;
				}

			}

		} catch (Exception e) {
		}

		return retVal;
	}

	private boolean determineIfInboundValidationEnabled() {
		// Starts as true. DATABASE templates give false. XML templates give true only when
		// VALIDATION_TYPE is present and not "NONE", so an XML template with VALIDATION_TYPE
		// "NONE" gives false. Other file types stay true, and an exception also leaves true.
		boolean retVal = true;
		try {
			Map thInfo = Utils.getAllTemplateInfo(cmbInboundTemplateGroup.getText(), "inbound_templates",
					cmbInboundTemplate.getText() + ".json");
			if ("DATABASE".equals(thInfo.get("FILETYPE"))) {
				retVal = false;
			} else if ("XML".equals(thInfo.get("FILETYPE"))) {
				if (thInfo.get("VALIDATION_TYPE") != null && !"NONE".equals(thInfo.get("VALIDATION_TYPE"))) {
					retVal = true;
				} else {
					retVal = false;
				}
			}

		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * Gates the outbound validate box. Placeholders give false, DATABASE gives false, and XML
	 * follows VALIDATION_TYPE the same way as the inbound check.
	 */
	private boolean determineIfOutboundConditionsEnabled() {
		boolean retVal = true;
		try {

			if (((LocalizedText.getLocalizedString("SELECT")).equals(cmbOutboundTemplate.getText()))
					|| ((LocalizedText.getLocalizedString("EMPTY_COMBO")).equals(cmbOutboundTemplate.getText()))) {
				retVal = false;
			} else {
				// Splits at the last slash, so "a/b/c" gives group "a/b" and template "c.json".
				// Text without a slash throws inside the try, and the result stays true.
				String wfgroup = cmbOutboundTemplate.getText()
						.substring(0, cmbOutboundTemplate.getText().lastIndexOf("/"));
				String templateName = cmbOutboundTemplate.getText()
						.substring(cmbOutboundTemplate.getText().lastIndexOf("/") + 1);
				Map thInfo = Utils.getAllTemplateInfo(wfgroup, "outbound_templates", templateName + ".json");

				if ("DATABASE".equals(thInfo.get("FILETYPE"))) {
					retVal = false;
				} else if ("XML".equals(thInfo.get("FILETYPE"))) {
					if (thInfo.get("VALIDATION_TYPE") != null && !"NONE".equals(thInfo.get("VALIDATION_TYPE"))) {
						retVal = true;
					} else {
						retVal = false;
					}
				}

			}

		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * Clears both the boxes and the condition's flags, so the model never keeps validation on for
	 * a template whose boxes are unusable.
	 */
	private void disableInboundValidationButtons(ConditionalTemplate ct) {
		btnValidateInbound.setEnabled(false);
		btnIgnoreInboundMappingError.setEnabled(false);
		btnStopTranslatingInbound.setEnabled(false);
		btnValidateInbound.setSelection(false);
		btnIgnoreInboundMappingError.setSelection(false);
		btnStopTranslatingInbound.setSelection(false);

		ct.setIgnoreInboundMappingError(false);
		ct.setValidateData(false);
		ct.setStopTranslatingOnError(false);

	}

	/**
	 * Outbound counterpart; outbound conditions have no ignore-mapping-error flag to clear.
	 */
	private void disableOutboundValidationButtons(OutboundCondition oc) {
		btnValidateOutbound.setEnabled(false);
		btnStopTranslatingOutbound.setEnabled(false);
		btnValidateOutbound.setSelection(false);
		btnStopTranslatingOutbound.setSelection(false);
		oc.setValidateData(false);
		oc.setStopTranslatingOnError(false);

	}

	/**
	 * Only enables the four sub-level boxes, since callers set their checked state. When the
	 * condition validates and isBuildPre997 returns true, all four sub-level flags are also
	 * switched on in the model.
	 */
	private void enableEDIValidationButtons(ConditionalTemplate ct) {
		btnElementValidation.setEnabled(true);
		btnSegmentValidation.setEnabled(true);
		btnTransactionSetValidation.setEnabled(true);
		btnFunctionalGroupValidation.setEnabled(true);

		if (ct.isValidateData() && isBuildPre997())
		{
			ct.setElementValidateData(true);
			ct.setSegmentValidateData(true);
			ct.setFunctionalGroupValidateData(true);
			ct.setTransactionValidateData(true);
		}

	}

	/**
	 * Outbound counterpart. Its model flags are forced on only when the condition validates and
	 * isBuildPreEDIPhase2 returns true.
	 */
	private void enableOutboundEDIValidationButtons(OutboundCondition oc) {
		btnOBElementValidation.setEnabled(true);
		btnOBSegmentValidation.setEnabled(true);
		btnOBTransactionSetValidation.setEnabled(true);
		btnOBFunctionalGroupValidation.setEnabled(true);

		if (oc.isValidateData() && isBuildPreEDIPhase2())
		{
			oc.setElementValidateData(true);
			oc.setSegmentValidateData(true);
			oc.setFunctionalGroupValidateData(true);
			oc.setTransactionSetValidateData(true);
		}

	}

	/**
	 * Disables, unchecks and clears all four outbound sub-level flags together, so the boxes and
	 * the model stay in step.
	 */
	private void disableOutboundEDIValidationButtons(OutboundCondition oc) {
		btnOBElementValidation.setEnabled(false);
		btnOBSegmentValidation.setEnabled(false);
		btnOBTransactionSetValidation.setEnabled(false);
		btnOBFunctionalGroupValidation.setEnabled(false);

		btnOBElementValidation.setSelection(false);
		btnOBSegmentValidation.setSelection(false);
		btnOBTransactionSetValidation.setSelection(false);
		btnOBFunctionalGroupValidation.setSelection(false);

		oc.setElementValidateData(false);
		oc.setSegmentValidateData(false);
		oc.setTransactionSetValidateData(false);
		oc.setFunctionalGroupValidateData(false);

	}

	/**
	 * Inbound counterpart, clearing the same four flags on the inbound condition.
	 */
	private void disableEDIValidationButtons(ConditionalTemplate ct) {
		btnElementValidation.setEnabled(false);
		btnSegmentValidation.setEnabled(false);
		btnTransactionSetValidation.setEnabled(false);
		btnFunctionalGroupValidation.setEnabled(false);

		btnElementValidation.setSelection(false);
		btnSegmentValidation.setSelection(false);
		btnTransactionSetValidation.setSelection(false);
		btnFunctionalGroupValidation.setSelection(false);

		ct.setElementValidateData(false);
		ct.setSegmentValidateData(false);
		ct.setTransactionValidateData(false);
		ct.setFunctionalGroupValidateData(false);

	}

	/**
	 * True only when both combos hold real choices and the template's FILETYPE is "EDI".
	 * Placeholders, other types and exceptions all give false.
	 */
	private boolean isInboundEDI() {
		boolean retVal = false;
		try {

			if (((LocalizedText.getLocalizedString("SELECT")).equals(cmbInboundTemplateGroup.getText()))
					|| ((LocalizedText.getLocalizedString("EMPTY_COMBO")).equals(cmbInboundTemplateGroup.getText()))
					|| ((LocalizedText.getLocalizedString("SELECT")).equals(cmbInboundTemplate.getText()))
					|| (((LocalizedText.getLocalizedString("EMPTY_COMBO")).equals(cmbInboundTemplate.getText())))) {
			} else {
				Map thInfo = Utils.getAllTemplateInfo(cmbInboundTemplateGroup.getText(), "inbound_templates",
						cmbInboundTemplate.getText() + ".json");
				if ("EDI".equals(thInfo.get("FILETYPE"))) {
					retVal = true;
				}

			}

		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * Outbound version, splitting the group/template text at its last slash the same way as
	 * determineIfOutboundConditionsEnabled.
	 */
	private boolean isOutboundEDI() {
		boolean retVal = false;
		try {
			if (((LocalizedText.getLocalizedString("SELECT")).equals(cmbOutboundTemplate.getText()))
					|| ((LocalizedText.getLocalizedString("EMPTY_COMBO")).equals(cmbOutboundTemplate.getText()))) {
			} else {
				String wfgroup = cmbOutboundTemplate.getText()
						.substring(0, cmbOutboundTemplate.getText().lastIndexOf("/"));
				String templateName = cmbOutboundTemplate.getText()
						.substring(cmbOutboundTemplate.getText().lastIndexOf("/") + 1);
				Map thInfo = Utils.getAllTemplateInfo(wfgroup, "outbound_templates", templateName + ".json");
				if ("EDI".equals(thInfo.get("FILETYPE"))) {
					retVal = true;
				}
			}

		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * Decides from the parent workflow's build value. The placeholder value gives false. A
	 * positive integral value gives the result of comparing it with the fixed cutoff passed to
	 * DateUtil. Any other value, including null, gives true, and an exception gives true. A
	 * translate item without a Workflow parent gives false.
	 */
	private boolean isBuildPre997() {
		boolean retVal = false; // assume new stuff
		try {
			if (translate != null && translate.getParentItem() != null
					&& translate.getParentItem() instanceof Workflow) {
				String buildValue = ((Workflow) translate.getParentItem()).getBuildNumber();
				if ("######".equals(buildValue))
					retVal = false;
				else if (buildValue != null && TextUtil.isPositiveIntegralNumeric(buildValue)) {
					// After the comparison, the workflow's build number is overwritten with
					// Version.getBuild(), so later calls compare that value instead of the
					// original one.
					retVal = DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "081208");
					((Workflow) translate.getParentItem()).setBuildNumber(Version.getBuild());
				} else
					retVal = true;
			}
		} catch (Exception e) {
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Same decision table as isBuildPre997, with its own cutoff. It accepts any integral value,
	 * including 0, where isBuildPre997 requires a positive one. The workflow's build number is
	 * likewise replaced after a numeric comparison.
	 */
	private boolean isBuildPreEDIPhase2() {
		boolean retVal = false; // assume new stuff
		try {
			if (translate != null && translate.getParentItem() != null
					&& translate.getParentItem() instanceof Workflow) {
				String buildValue = ((Workflow) translate.getParentItem()).getBuildNumber();
				if ("######".equals(buildValue))
					retVal = false;
				else if (buildValue != null && TextUtil.isIntegralNumeric(buildValue)) { // allow 0 here
					retVal = DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "101104");
					((Workflow) translate.getParentItem()).setBuildNumber(Version.getBuild());
				} else
					retVal = true;
			}
		} catch (Exception e) {
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Enables the encoding conversion box when the source Get Data item, or any Send Data item
	 * linked to one of this item's outbound conditions, uses one of the three encoding names
	 * listed below.
	 */
	private void showCustomCharMappingsOption() {
		boolean showIt = false;
		String inboundId = translate.getInboundId();
		if (inboundId != null) {
			WorkflowItem wfItem = WorkflowController.getWfItemById(inboundId);
			if (wfItem != null && wfItem instanceof GetData getData) {
				String srcEnc = getData.getEncoding();
				if (srcEnc != null && (srcEnc.equals("Cp1047") || srcEnc.equals("IBM-JAPAN")
						|| srcEnc.equals("FUJITSU-JAPAN"))) {
					showIt = true;
				}
			}
		}
		if (!showIt) {
			List condTemps = translate.getCondTemplateList();
			List sendDatas = WorkflowController.getAllWfItemsByType(SendData.class, false);
			if (condTemps != null) {
				// Every outbound condition's id is compared with the outbound id of every Send
				// Data item, and the labeled break ends the whole search at the first match.
				outer: for (int j = 0; j < condTemps.size(); j++) {
					ConditionalTemplate ct = (ConditionalTemplate) condTemps.get(j);
					ArrayList outList = ct.getOutboundConditions();
					for (int k = 0; k < outList.size(); k++) {
						OutboundCondition oc = (OutboundCondition) outList.get(k);
						String outboundId = oc.getOutboundId();
						if (outboundId != null) {
							for (int i = 0; i < sendDatas.size(); i++) {
								SendData sendData = (SendData) sendDatas.get(i);
								if (outboundId.equals(sendData.getOutboundId())) {
									String destEnc = sendData.getEncoding();
									if (destEnc != null && (destEnc.equals("Cp1047")
											|| destEnc.equals("IBM-JAPAN") || destEnc.equals("FUJITSU-JAPAN"))) {
										showIt = true;
										break outer;
									}
								}
							}

						}
					}
				}
			}
		}
		btnEncodingConversion.setEnabled(showIt);
	}

	/**
	 * Builds the description tab: a heading label made from the item name and a multi-line
	 * comments field that fills the rest of the tab.
	 */
	protected void createItemDescriptionComposite(TabFolder tabFolder, TabItem tabItem) {

		ScrolledComposite scroller = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		Composite descriptionComposite = new Composite(scroller, SWT.NONE);
		descriptionComposite.setLayout(new FormLayout());

		scroller.setContent(descriptionComposite);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);

		scroller.setMinWidth(300);
		scroller.setMinHeight(50);
		scroller.getVerticalBar().setPageIncrement(200);

		lblDesc = new Label(descriptionComposite, SWT.NONE);
		lblDesc.setText(WorkflowController.setDescriptionTabName(translate.getName(), 50));
		Text txtComments = new Text(descriptionComposite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);

		// Comments are saved on focus loss. An empty text restores the plain tab icon and workflow
		// tree icon, and any text switches both to their with-description variants.
		txtComments.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					translate.setComments(txtComments.getText());
					if (txtComments.getText() == null || txtComments.getText().isEmpty()) {
						tabItem2.setImage(ImageManager.imgViewerIcon24x16);
						WorkflowController.selectedWorkflowItemTreeItem
								.setImage(ImageManager.imageMap.get(translate.getImagePath24x16()));
					} else {
						tabItem2.setImage(ImageManager.imgViewerIconWithDescr16);
						WorkflowController.selectedWorkflowItemTreeItem
								.setImage(ImageManager.imageMap.get(translate.getWithDescrImagePath16()));
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		txtComments.setText(translate.getComments() != null ? translate.getComments() : "");

		// Form Layout
		FormData data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		data.width = 500;
		lblDesc.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblDesc, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.bottom = new FormAttachment(100, -10);
		data.height = 100;
		txtComments.setLayoutData(data);

		descriptionComposite.layout(true);

		tabItem.setControl(scroller);
	}

	/**
	 * Returns true only for a non-blank, changed name that no workflow item uses yet, after
	 * writing the trimmed form back into the field.
	 */
	private boolean isUniqueItemName() {
		String newName = txtTranslateName.getText().trim();
		String oldName = translate.getName().trim();
		// A blank or unchanged name restores the trimmed old name and returns false, without a
		// message.
		if (newName == null || newName.length() == 0 || newName.equals(oldName)) {
			txtTranslateName.setText(oldName);
			return false;
		}
		// A name already used by a workflow item shows an error box, restores the old name and
		// returns false.
		if (WorkflowController.doesWfItemExistByName(newName)) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_WFITEM_NAMES_MUST_BE_UNIQUE"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			txtTranslateName.setText(oldName);
			return false;
		} else {
			txtTranslateName.setText(newName);
		}
		return true;
	}

	// cached lookup of the template maintenance objects

	private InboundTemplateMaintenance checkInboundTemplate(String acctGroupFolder, String templateName) {

		// The cache key joins folder and file name, for example ACCOUNT_NAME +
		// "/grp/inbound_templates/orders.json". A null result is stored too, and because get then
		// returns null again, the next call loads it once more.
		InboundTemplateMaintenance itMaint = null;
		itMaint = inCondCache.get(acctGroupFolder + "/" + templateName);
		if (itMaint == null) {
			itMaint = Session.getInboundTemplate(acctGroupFolder, templateName, 3, false);
			inCondCache.put(acctGroupFolder + "/" + templateName, itMaint);
		}
		return itMaint;
	}

	private OutboundTemplateMaintenance checkOutboundTemplate(String acctGroupFolder, String templateName) {

		OutboundTemplateMaintenance otMaint = null;
		// Same caching as the inbound lookup, keyed by folder and file name and filled through
		// Session.getOutboundTemplate.
		otMaint = outCondCache.get(acctGroupFolder + "/" + templateName);
		if (otMaint == null) {
			otMaint = Session.getOutboundTemplate(acctGroupFolder, templateName, false);
			outCondCache.put(acctGroupFolder + "/" + templateName, otMaint);
		}
		return otMaint;
	}

	/**
	 * Finds the node by identity among the given siblings. It returns 0 when the node is not
	 * found, which is also the index of the first sibling.
	 */
	private int getConditionTreeIndex(TreeItem[] conditionTreeItems, TreeItem conditionTreeItem) {
		int index = 0;
		for (int i = 0; i < conditionTreeItems.length; i++) {
			TreeItem thisVariableActionTreeItem = conditionTreeItems[i];
			if (thisVariableActionTreeItem == conditionTreeItem) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Moves the selected inbound node to newIndex by disposing it and recreating it together with
	 * its children, then repeats the move in the translate item's condition list so the tree and
	 * the list keep the same order.
	 */
	private void moveSelectedInboundCondition(int newIndex) {
		// collect the outbound conditions under the selected inbound cond
		TreeItem[] allChildItems = selectedConditionTreeItem.getItems();
		List<List> allChildItemInfo = new ArrayList<>();
		for (int i = 0; i < allChildItems.length; i++) {
			List<Object> childItemInfoList = new ArrayList<>();
			childItemInfoList.add(allChildItems[i].getText());
			childItemInfoList.add((Condition) allChildItems[i].getData());
			allChildItemInfo.add(childItemInfoList);
		}

		// now create it's new location in the tree and re-add in the same order
		String iText = selectedConditionTreeItem.getText();
		Condition iCondition = (Condition) selectedConditionTreeItem.getData();
		selectedConditionTreeItem.dispose();
		// newIndex is applied after the disposal, so it counts positions among the remaining
		// siblings.
		TreeItem inItem = new TreeItem(translateConditionTree, SWT.NONE, newIndex);
		inItem.setText(iText);
		inItem.setData(iCondition);
		inItem.setImage(ImageManager.imgInboundTemplate16);
		// we have to add based on the index of the list
		for (int i = 0; i < allChildItemInfo.size(); i++) {
			List<Object> childItemInfo = allChildItemInfo.get(i);
			TreeItem oItem = new TreeItem(inItem, SWT.NONE, i);
			oItem.setText((String) childItemInfo.get(0));
			oItem.setData((Condition) childItemInfo.get(1));
			oItem.setImage(ImageManager.imgOutboundTemplate16);
		}
		allChildItemInfo = null; // help GC
		// now set the selection
		selectedConditionTreeItem = inItem;
		translateConditionTree.setSelection(new TreeItem[] { selectedConditionTreeItem });
		selectedConditionTreeItem.setExpanded(true);

		// now go set the actual listing of data objects associated with
		// the translate item
		List condList = translate.getCondTemplateList();
		// The condition is removed by object and added back at newIndex. Both the tree and the
		// list drop the item before inserting it, so their indexes stay aligned.
		condList.remove((Condition) inItem.getData());
		condList.add(newIndex, (Condition) inItem.getData());

	}

	/**
	 * Moves the selected outbound node within its parent by disposing it and recreating it at
	 * newIndex, then reorders the parent condition's outbound list the same way.
	 */
	private void moveSelectedOutboundCondition(int newIndex, TreeItem parentItem) {

		String oText = selectedConditionTreeItem.getText();
		Condition oCondition = (Condition) selectedConditionTreeItem.getData();
		selectedConditionTreeItem.dispose();
		TreeItem outItem = new TreeItem(parentItem, SWT.NONE, newIndex);
		outItem.setText(oText);
		outItem.setData(oCondition);
		outItem.setImage(ImageManager.imgOutboundTemplate16);
		selectedConditionTreeItem = outItem;
		translateConditionTree.setSelection(new TreeItem[] { selectedConditionTreeItem });
		selectedConditionTreeItem.setExpanded(false);
		// now go set the actual listing of data objects associated with
		// the translate item
		List<OutboundCondition> outConds = ((ConditionalTemplate) parentItem.getData()).getOutboundConditions();
		outConds.remove((OutboundCondition) outItem.getData());
		outConds.add(newIndex, (OutboundCondition) outItem.getData());

	}

}
