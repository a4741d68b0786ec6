/*
 * Builds the three panes of the outbound template screen left to right and registers itself in the
 * session as CURRENT_SASH, where the static methods of OutboundController look it up. Control does
 * not stay here: the selection listeners hand each click to the controller. A navigator selection
 * opens a template, and a target tree selection or a tab change shows the item's screen. The
 * constructor keeps an order: it registers first, builds all widgets, fills the navigator and only
 * then reselects the template named in the preferences.
 */
package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The outbound template screen: the navigator of workflow groups and their outbound templates on
 * the left over the field level substitutions of the template opened, the screen of the selected item in the center, and the template's header, body and
 * trailer (the target trees) on the right.
 */
public class OutboundSash extends ClientSashForm
{
	/**
	 * Workflow groups are top-level items and their templates are children; the controller tags
	 * them with the data "WORKFLOW_GROUP" or "TEMPLATE".
	 */
	public Tree workflowNavigatorTree;
	/**
	 * The controller builds the selected item's screen into this form and disposes every child
	 * except its Sash controls before the next one.
	 */
	public SashForm centerSash;
	/**
	 * Tab index 0 is the header, 1 the body and 2 the trailer, following the order of the
	 * createTargetTree calls below; getCurrentTargetTree, isHeader and isTrailer depend on that
	 * order.
	 */
	public TabFolder tabFolder;
	public Tree headerTree;
	public Tree bodyTree;
	public Tree trailerTree;
	/** The kind of root of a GraphQL template (query, mutation, subscription) over the trees. */
	public Label lblGraphQLRoot;
	public SashForm leftSash;
	public TabFolder tempPropertiesTabFolder;
	public FieldLevelSubstitutionsScreen fieldLevelSubstitutionsScreen;
	/**
	 * The inbound records behind the entries of the last record type combo filled (null for an
	 * entry that is no inbound record).
	 */
	public ArrayList inboundRecordModel = new ArrayList();

	public OutboundSash(Composite parent)
	{
		// Children are laid out left to right in creation order (leftSash, centerSash, then
		// recTreeViewForm), which the three weights set later follow.
		super(parent, SWT.HORIZONTAL, SashManager.OUTBOUND_SCREEN);
		// Must come before initOutboundSashData and the preference reselection: both reach this
		// screen through getSash, which returns null without this attribute.
		Session.setAttribute("CURRENT_SASH", this);

		leftSash = new SashForm(this, SWT.VERTICAL);
		leftSash.setLayout(new FillLayout());
		ViewForm tempTreeViewForm = new ViewForm(leftSash, SWT.NONE);
		tempTreeViewForm.setTopLeft(createCaption(tempTreeViewForm, ImageManager.imgTemplateViewerIcon16, "LBL_OUT_TEMPLATES"));
		workflowNavigatorTree = new Tree(tempTreeViewForm, SWT.BORDER | SWT.SINGLE);
		workflowNavigatorTree.addListener(SWT.Selection, event -> OutboundController.setWorkflowGroupNavigatorSelection());
		tempTreeViewForm.setContent(workflowNavigatorTree);
		tempPropertiesTabFolder = new TabFolder(leftSash, SWT.NONE);
		TabItem substitutionsTab = new TabItem(tempPropertiesTabFolder, SWT.NONE);
		substitutionsTab.setText(LocalizedText.getLocalizedString("TAB_FIELD_SUBSTITUTIONS"));
		substitutionsTab.setImage(ImageManager.imgGlobalSubstitution16);
		fieldLevelSubstitutionsScreen = new FieldLevelSubstitutionsScreen(tempPropertiesTabFolder, substitutionsTab);
		// Weights follow the creation order of the children: the navigator's view form gets 40 and
		// the substitutions tab folder gets 60.
		leftSash.setWeights(new int[] { 40, 60 });

		centerSash = new SashForm(this, SWT.VERTICAL);
		centerSash.setLayout(new FillLayout());

		ViewForm recTreeViewForm = new ViewForm(this, SWT.NONE);
		Composite caption = createCaption(recTreeViewForm, ImageManager.imgNavigatorIcon16, "LBL_RECORDS");
		lblGraphQLRoot = new Label(caption, SWT.LEFT);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 4);
		// The caption label is the second child that createCaption adds (after the icon), so the
		// GraphQL root label sits 10 pixels right of the caption text.
		data.left = new FormAttachment(caption.getChildren()[1], 10);
		lblGraphQLRoot.setLayoutData(data);
		recTreeViewForm.setTopLeft(caption);

		Composite buttons = new Composite(recTreeViewForm, SWT.NONE);
		buttons.setLayout(new FillLayout());
		Button btnExpandAll = new Button(buttons, SWT.FLAT);
		btnExpandAll.setImage(ImageManager.imgExpandAll16);
		btnExpandAll.setToolTipText(LocalizedText.getLocalizedString("BTN_EXPAND_ALL_ITEMS"));
		btnExpandAll.addListener(SWT.Selection, event -> Utils.expandTree(OutboundController.getCurrentTargetTree()));
		Button btnCollapseAll = new Button(buttons, SWT.FLAT);
		btnCollapseAll.setImage(ImageManager.imgCollapseAll16);
		btnCollapseAll.setToolTipText(LocalizedText.getLocalizedString("BTN_COLLAPSE_ALL_ITEMS"));
		btnCollapseAll.addListener(SWT.Selection, event -> Utils.collapseTree(OutboundController.getCurrentTargetTree()));
		recTreeViewForm.setTopRight(buttons);

		// Created before the createTargetTree calls, which add their tabs to this field.
		tabFolder = new TabFolder(recTreeViewForm, SWT.BORDER | SWT.TOP);
		headerTree = createTargetTree("TAB_HEADER");
		bodyTree = createTargetTree("TAB_BODY");
		trailerTree = createTargetTree("TAB_TRAILER");
		// A tab change shows the screen of the item selected in the tree that just became visible.
		tabFolder.addListener(SWT.Selection, event -> OutboundController.showTreeItem());
		recTreeViewForm.setContent(tabFolder);

		// Left, center and right panes, in creation order.
		setWeights(new int[] { 28, 44, 28 });
		Utils.changeStyles(this);
		// Runs before the loop below, which walks the navigator items this fills.
		OutboundController.initOutboundSashData();
		// the template the translate screen's View button names (TranslateScreen writes these preferences)
		Preferences prefs = Preferences.of("/bridgegate/client/11.0/OutboundSash");
		for (TreeItem group : workflowNavigatorTree.getItems())
		{
			for (TreeItem item : group.getItems())
			{
				// A missing preference gives null, so equals is false and nothing is selected; a
				// match both selects the item and opens its template.
				if (group.getText().equals(prefs.get("WORKFLOW_GROUP", null)) && item.getText().equals(prefs.get("OUTBOUND_TEMPLATE", null)))
				{
					workflowNavigatorTree.setSelection(item);
					OutboundController.setWorkflowGroupNavigatorSelection();
				}
			}
		}
	}

	/**
	 * Places the icon at offset 2,2 and the text 5 pixels right of it at top 4; the child order
	 * (icon, then text) is what the GraphQL label's attachment relies on.
	 */
	private Composite createCaption(ViewForm viewForm, org.eclipse.swt.graphics.Image image, String key)
	{
		Composite composite = new Composite(viewForm, SWT.NONE);
		composite.setLayout(new FormLayout());
		Label lblIcon = new Label(composite, SWT.LEFT);
		lblIcon.setImage(image);
		Label lblCaption = new Label(composite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString(key));
		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);
		return composite;
	}

	private Tree createTargetTree(String key)
	{
		TabItem tab = new TabItem(tabFolder, SWT.NONE);
		tab.setText(LocalizedText.getLocalizedString(key));
		Tree tree = new Tree(tabFolder, SWT.BORDER | SWT.SINGLE);
		tree.addListener(SWT.Selection, event -> OutboundController.showTreeItem());
		tab.setControl(tree);
		return tree;
	}
}
