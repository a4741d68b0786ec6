/*
 * Builds the three-pane inbound screen: a left pane with the template tree above the properties
 * and description tabs, a center pane, and a right pane with header, body and trailer record
 * trees. The constructor registers the sash in Session, then reinitialize creates the panes in
 * order, puts the sash into the parent ViewForm, attaches the tree listeners and asks
 * InboundController to load data. The static jxBrowser, jsSashForm and currentAccount fields cache
 * an embedded browser view. createVisualComposite reuses that view until the account or engine
 * changes, and reloadCurrentScreen closes it so the next call rebuilds it. Tree mouse, key and
 * hover events go to InboundController, MenubarManager and a comment tooltip.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.SearchDialog;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.ToolbarManager;
import com.norsalor.bridgegate.gui.httpserver.GUIHttpServer;
import com.norsalor.bridgegate.gui.screen.wizards.CreateNewInboundWizard4;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workbenchRequest.WorkbenchRequestHandler;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.view.swt.BrowserView;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class InboundSash extends ClientSashForm
{
	/**
	 * Singleton controller, kept for the whole life of the sash.
	 */
	BridgeGateController bc = BridgeGateController.getInstance();
	/**
	 * Main application shell, read from Session in reinitialize; it is the owner of the hover
	 * tooltip shells.
	 */
	Shell shell;
	/**
	 * Must be a ViewForm, because reinitialize and createVisualComposite cast it to one and set
	 * their content on it.
	 */
	Composite parent;

	SashForm leftSash;
	SashForm centerSash;
	SashForm rightSash;

	ViewForm tempTreeViewForm;
	ViewForm recTreeViewForm;
	Button btnCollapseAll;
	Button btnExpandAll;
	Button btnRecordMenu;
    Button btnSearch;

	TabFolder tabFolder;
	TabFolder tempPropertiesTabFolder;
	TabItem headerTab;
	TabItem bodyTab;
	TabItem trailerTab;
    ScrolledComposite templatePropertiesScroller;

	public Tree workflowNavigatorTree;
	public Tree headerTree;
	public Tree bodyTree;
	public Tree trailerTree;

	public TemplatePropertiesScreen templatePropertiesScreen;
	public TrackingReportsScreen trackingReportsScreen;
	public InboundDescriptionScreen inboundDescScreen;
	TabItem tabItem1;
	/**
	 * Shared by every instance: the embedded browser whose page is shown in jsSashForm, closed and
	 * replaced by createVisualComposite and reloadCurrentScreen.
	 */
	public static Browser jxBrowser = null;
	/**
	 * Account the cached browser page was built for; a different ACCOUNT_NAME in Session forces
	 * createVisualComposite to build the view again.
	 */
	static String currentAccount = null;
	public static SashForm jsSashForm = null;
	public ViewForm jsForm = null;

	/**
	 * Passed to SearchDialog so the search opens in inbound mode.
	 */
	final int INBOUND_SCREEN = 1;

    /**
     * Drag and drop on every tree here carries plain text only.
     */
    Transfer[] types = new Transfer [] {TextTransfer.getInstance()};
	/**
	 * Copy, move and link are all allowed for each drag source and drop target created below.
	 */
	int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;

	/**
	 * Builds a horizontal three-part sash inside a ViewForm and fills it at once through
	 * reinitialize.
	 */
	public InboundSash (Composite parent)
	{
		super (parent, SWT.HORIZONTAL, 3);
		this.parent = parent;
		type = 3;

		// The sash is registered before reinitialize runs, so it is already in Session when the
		// controller calls at the end of reinitialize execute.
		Session.setAttribute("CURRENT_SASH", this);
		reinitialize();
	}

	/**
	 * Creates the left, center and right panes in order, shows the sash in the parent ViewForm,
	 * then attaches listeners and loads the data; the listeners need the trees created by the
	 * earlier steps.
	 */
	public void reinitialize()
	{
		shell = (Shell) Session.getAttribute("SHELL");
		Utils.changeStyles(shell);

		leftSash = new SashForm(this, SWT.VERTICAL);
		leftSash.setLayout(new FillLayout());
		Utils.changeStyles(leftSash);
		createTemplateTreeViewForm();
		createTemplatePropertiesTabFolder();
		// SWT requires one weight per child, so this call comes only after both left children
		// exist: 40 percent template tree, 60 percent properties tabs.
		leftSash.setWeights(new int[] {40, 60});

		centerSash = new SashForm(this, SWT.VERTICAL);
		centerSash.setLayout(new FillLayout());
		Utils.changeStyles(centerSash);
		// Called after the center sash is created and before the right pane is added.
		InboundController.showHelpScreen();

		rightSash = new SashForm(this, SWT.VERTICAL);
		rightSash.setLayout(new FillLayout());
		Utils.changeStyles(rightSash);
		createRecordTreeViewForm();
		// Three weights for the three sashes: 28 + 44 + 28 = 100, so the center pane gets the
		// widest share.
		setWeights(new int[] {28, 44, 28});

		// Throws ClassCastException if the constructor was given a parent that is not a ViewForm.
		ViewForm viewForm = (ViewForm)parent;
		viewForm.setContent(this);
		ToolbarManager.stripContextualToolBars();
		setTreeListeners();
		// Runs last, when every tree, tab and screen field has been assigned.
		InboundController.initInboundSashData();
	}

	/**
	 * Closes and clears the shared browser, so the next createVisualComposite call fails its reuse
	 * test and builds a new page; errors on close are only printed.
	 */
	public void reloadCurrentScreen()
	{
		try
		{
			if (jxBrowser != null)
			{
				jxBrowser.close();
			}
			jxBrowser = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the content of the parent ViewForm with the browser-based view and rebuilds that
	 * view only when the reuse test fails.
	 */
	protected void createVisualComposite()
	{
		jsForm = (ViewForm) parent;
		// Rebuilds when the sash form is missing or disposed, the browser or the ClientController
		// engine is missing or closed, or the account differs from the one the page was built for;
		// otherwise the cached view is laid out again.
		if (jsSashForm == null || jsSashForm.isDisposed() || jxBrowser == null || jxBrowser.isClosed()
			|| ClientController.engine == null || ClientController.engine.isClosed()
			|| currentAccount == null || !currentAccount.equals((String) Session.getAttribute("ACCOUNT_NAME")))
		{
			jsSashForm = new SashForm(jsForm, SWT.HORIZONTAL);

			// Reads the last workflow group and template from a preferences node keyed by the
			// login name.
			Preferences prefs = Preferences.of("/bridgegate/workbench/" + Session.getAttribute("LOGIN_NAME") + "/inbound");
			String wfGroupName = prefs.get("WORKFLOW_GROUP", null);
			String template = prefs.get("INBOUND_TEMPLATE", null);

			// Reads the user preference map for this login and stores it back through the same
			// handler before the page is loaded.
			HashMap<String, String> usr = WorkbenchRequestHandler.getUserPreferenceMap((String)Session.getAttribute("LOGIN_NAME"));
			WorkbenchRequestHandler.setUserPreferenceMap((String)Session.getAttribute("LOGIN_NAME"), usr);
			StringBuffer val = new StringBuffer();

			StringBuffer url = new StringBuffer("http://localhost:" + GUIHttpServer.httpPort + "/workbench_react/build/index.html?page=inbound"
				+ "&account=" + Session.getAttribute("ACCOUNT_NAME") + "&user=" + Session.getAttribute("LOGIN_NAME")
				+ "&base_url=http://localhost:" + GUIHttpServer.httpPort);
			// The group and template parameters are added only when non-empty; an empty string
			// from the preferences is left out just like null.
			if (wfGroupName != null && wfGroupName.length() > 0)
				url.append("&workflow_group_name=" + wfGroupName);
			if (template != null && template.length() > 0)
				url.append("&template=" + template);

			url.append(val);
			System.out.println("Inbound Template URL: " + url);
			// Recorded before loading, so a later call with the same account reuses this page.
			currentAccount = (String) Session.getAttribute("ACCOUNT_NAME");

			// The old browser is closed before a new one replaces it in the shared field.
			if (jxBrowser != null)
			{
				jxBrowser.close();
			}
			jxBrowser = ClientController.getNewBrowser();
			jxBrowser.navigation().loadUrl(url.toString());
			BrowserView.newInstance(jsSashForm, jxBrowser);
		}
		// Runs in both paths, so a reused view is laid out again and put back as the ViewForm
		// content.
		jsSashForm.layout(true);
		jsForm.setContent(jsSashForm);
	}

	/**
	 * Builds the template navigator: a captioned title bar, a drop-down menu button, the tree with
	 * its context menu, selection memory, keyboard shortcuts and text drag and drop.
	 */
	private void createTemplateTreeViewForm()
	{
		tempTreeViewForm = new ViewForm(leftSash, SWT.NONE);
		Composite leftComposite = new Composite(tempTreeViewForm, SWT.NONE);
		leftComposite.setLayout(new FormLayout());
		Label lblIcon = new Label(leftComposite, SWT.LEFT);

		lblIcon.setImage(ImageManager.imgTemplateViewerIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("LBL_IN_TEMPLATES"));
		// Icon and caption sit in a FormLayout composite; the caption is 5 pixels right of the
		// icon and 2 pixels lower than it.
		tempTreeViewForm.setTopLeft(leftComposite);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);
		Utils.changeStyles(leftComposite);

		final Button btnMenu = new Button(tempTreeViewForm, SWT.FLAT);
		btnMenu.setImage(ImageManager.imgDownArrowIcon16);

		// Picks the document menu or the template menu from the current selection and opens it
		// just below the button; when MenubarManager returns null nothing is shown.
		btnMenu.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				try
				{
					Menu m = null;
					if (isDocumentFile()) 
					{
						m = MenubarManager.getDocumentIBTempPopupMenu(btnMenu.getParent(), workflowNavigatorTree);
					}
					else
					{
						m = MenubarManager.getInboundTemplatePopupMenu(btnMenu.getParent(), workflowNavigatorTree);
					}
					
					if (m == null)
					{
						return;
					}
					Rectangle b = btnMenu.getBounds();
					// The menu location is in display coordinates, so the button's bottom-left
					// corner is converted from its parent's coordinates.
					Point p = btnMenu.getParent().toDisplay(new Point(b.x, b.y + b.height));
					m.setLocation(p.x, p.y);
					m.setVisible(true);
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		tempTreeViewForm.setTopRight(btnMenu);
		workflowNavigatorTree = new Tree(tempTreeViewForm, SWT.BORDER);

		// Initial context menu, set before any click so the tree has a menu from the start.
		Menu m = MenubarManager.getInboundTemplatePopupMenu(workflowNavigatorTree, workflowNavigatorTree);
		workflowNavigatorTree.setMenu(m);
		workflowNavigatorTree.addMouseListener (new MouseAdapter()
		{
			// On every press the menu is rebuilt for the current selection; a null menu disposes
			// the tree's current menu and stops here.
			public void mouseDown(MouseEvent e)
			{
				Menu m = null;
				if (isDocumentFile()) 
				{
					m = MenubarManager.getDocumentIBTempPopupMenu(workflowNavigatorTree, workflowNavigatorTree);
				}
				else
				{
					m = MenubarManager.getInboundTemplatePopupMenu(workflowNavigatorTree, workflowNavigatorTree);
				}
				if(m == null)
				{
					workflowNavigatorTree.getMenu().dispose();
					return;
				}

				int i = e.button;
				// SWT numbers the right mouse button 3, so only a right click installs the new
				// menu as the tree's context menu.
				if (i == 3)
				{
					workflowNavigatorTree.setMenu(m);
				}

				try
				{
					TreeItem[] items = workflowNavigatorTree.getSelection();
					if (items.length > 0)
					{
						TreeItem selectedItem = items[0];
						// Only items whose data is the string TEMPLATE are remembered: the
						// template name, the name of its parent item as the workflow group, and
						// the current account are written to preferences.
						if (selectedItem != null && "TEMPLATE".equals(selectedItem.getData()))
						{
							String outboundTemplate = selectedItem.getText();
							TreeItem parentItem = selectedItem.getParentItem();

							Preferences prefs = Preferences.of("/bridgegate/client/11.0/InboundSash");
							prefs.put("INBOUND_TEMPLATE", outboundTemplate);
							prefs.put("WORKFLOW_GROUP", parentItem.getText());
							prefs.put("ACCOUNT", (String)Session.getAttribute("ACCOUNT_NAME"));
						}
					}
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		// Keyboard shortcuts on the template tree; nothing happens while a document item is
		// selected.
		workflowNavigatorTree.addKeyListener(new KeyListener()
		{
			public void keyReleased(org.eclipse.swt.events.KeyEvent e)
			{
			}
	
			@Override
			public void keyPressed(org.eclipse.swt.events.KeyEvent e)
			{
				try
				{
					char c = e.character;
					if (isDocumentFile()) return;
					// Ctrl+X delivers character 24 and deletes the selected template through
					// InboundController.
					if (c == 24)
					{
						InboundController.deleteInboundTemplate();
					}
					else if (c == 3 || c == 22)
					{
		
						Session.setAttribute("MENU_POPUP_ACTION_TYPE", "COPY");
		
						BridgeGateController bc = BridgeGateController.getInstance();
						String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
						Tree inboundTree = workflowNavigatorTree;
						// With no items at all there is nothing to copy, and the user is told to
						// create a workflow group first.
						if (inboundTree.getItemCount() == 0)
						{
							MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
							mb.setMessage(LocalizedText.getLocalizedString("BOX_MUST_CREATE_WF_GROUP"));
							mb.open();
							return;
						}
						// The selection array is read here, before the top item is selected, so an
						// empty selection still reaches the error box below.
						TreeItem[] items = inboundTree.getSelection();
				
					    if(items.length == 0) {
					    	TreeItem selectedItem=(TreeItem)inboundTree.getTopItem();
					    	inboundTree.setSelection(new TreeItem[] {selectedItem});
					    }
						HashMap props = new HashMap();
						props.put("TYPE", "COPY");
			
						String template;
						if (items.length == 0)
						{
							MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
							box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_FILE_TO_COPY"));
							box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
							box.open();
							return;
						}
						else if (props.get("TYPE").toString().equals("COPY"))
						{
							String account = accountName;
							String fullPath = bc.getAccountRootDir() + "/" + account + "/";
							TreeItem template1 = items[0];
							TreeItem comGroup = template1.getParentItem();
							// A top-level item has no parent and is treated as a directory, which
							// cannot be copied.
							if (comGroup == null)
							{
								MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
								box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_FILE_TO_COPY_") + template1.getText() + LocalizedText.getLocalizedString("_FRG_IS_A_DIR"));
								box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
								box.open();
								return;
							}
							template = template1.getText();
							fullPath = fullPath + comGroup.getText() + "/inbound_templates/" + template;

							// COPYDIR carries the workflow group name and COPYFILE the full path
							// of the template file for CreateNewInboundWizard4.
							props.put("COPYDIR", comGroup.getText());
							props.put("COPYFILE", fullPath);
						}

						new CreateNewInboundWizard4(inboundTree, props);
					}
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		// The drag listener is tagged WORKFLOW_NAVIGATOR_TREE, which tells it apart from the
		// record trees tagged TARGET_TREE.
		TreeDragListenerWorkflowNavigatorTree dragListener = new TreeDragListenerWorkflowNavigatorTree(workflowNavigatorTree, "WORKFLOW_NAVIGATOR_TREE");
		DragSource dragSource = new DragSource(workflowNavigatorTree, operations);
		dragSource.setTransfer(types);
		dragSource.addDragListener(dragListener);

		TreeDropListenerWorkflowNavigatorTree dropListener = new TreeDropListenerWorkflowNavigatorTree(workflowNavigatorTree);
		DropTarget dropTarget = new DropTarget(workflowNavigatorTree, operations);
		dropTarget.setTransfer(types);
		dropTarget.addDropListener(dropListener);
		tempTreeViewForm.setContent(workflowNavigatorTree);
	}

	/**
	 * Builds the left-bottom tab folder with Template Properties at index 0 and Description at
	 * index 1; the selection listener below depends on that order.
	 */
	private void createTemplatePropertiesTabFolder()
	{
		tempPropertiesTabFolder = new TabFolder(leftSash, SWT.NONE);
		tempPropertiesTabFolder.addListener(SWT.Selection, new Listener()
		{  
			public void handleEvent(Event e)
			{
				try
				{
					// Index 0 needs no refresh; choosing index 1 fills the description screen from
					// the selected template.
					int tab = tempPropertiesTabFolder.getSelectionIndex();
					if (tab == 0)
					{
						return;
					}
					else if (tab == 1)
					{
						inboundDescScreen.populateTemplateProperties();
					}
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}  
		});      

		TabItem tabItem0 = new TabItem(tempPropertiesTabFolder, SWT.NONE);
		tabItem0.setText(LocalizedText.getLocalizedString("LBL_TEM_PROP"));
		tabItem0.setImage(ImageManager.imgViewerIcon24x16);
		templatePropertiesScreen = new TemplatePropertiesScreen(tempPropertiesTabFolder, tabItem0);

		tabItem1 = new TabItem(tempPropertiesTabFolder, SWT.NONE);
		tabItem1.setText(LocalizedText.getLocalizedString("TBL_DESCRIPTION"));
		tabItem1.setImage(ImageManager.imgViewerIcon24x16);
		inboundDescScreen = new InboundDescriptionScreen(tempPropertiesTabFolder, tabItem1);

		Utils.changeStyles(tempPropertiesTabFolder);
	}

	/**
	 * Builds the right pane: a Records caption, a row of title-bar buttons, and a tab folder
	 * holding the header, body and trailer trees.
	 */
	private void createRecordTreeViewForm()
	{
		recTreeViewForm = new ViewForm(rightSash, SWT.NONE);
		Composite leftComposite = new Composite(recTreeViewForm, SWT.NONE);
		leftComposite.setLayout(new FormLayout());
		Label lblIcon = new Label(leftComposite, SWT.LEFT);

		lblIcon.setImage(ImageManager.imgNavigatorIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("LBL_RECORDS"));
		recTreeViewForm.setTopLeft(leftComposite);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);

		Composite rightComposite = new Composite(recTreeViewForm, SWT.NONE);
		rightComposite.setLayout(new FormLayout());
		btnExpandAll = new Button(rightComposite, SWT.FLAT);
	
		btnExpandAll.setImage(ImageManager.imgExpandAll16);
		btnExpandAll.setToolTipText(LocalizedText.getLocalizedString("BTN_EXPAND_ALL_ITEMS"));
		
		btnExpandAll.addListener(SWT.Selection, new Listener ()
		{
			public void handleEvent(Event event)
			{
				Utils.expandTree(InboundController.getCurrentTree());
			}
		});
		// Expand and collapse start disabled;
		// InboundController.enableRecordNavigatorTitleBarOptions is what switches them on later.
		btnExpandAll.setEnabled(false);
		btnCollapseAll = new Button(rightComposite, SWT.FLAT);
		btnCollapseAll.setImage(ImageManager.imgCollapseAll16);
		btnCollapseAll.setToolTipText(LocalizedText.getLocalizedString("BTN_COLLAPSE_ALL_ITEMS"));
		btnCollapseAll.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				Utils.collapseTree(InboundController.getCurrentTree());
			}
		});
		btnCollapseAll.setEnabled(false);

		btnRecordMenu = new Button(rightComposite, SWT.FLAT);
	
		btnRecordMenu.setImage(ImageManager.imgDownArrowIcon16);
		btnRecordMenu.addListener(SWT.Selection, new Listener ()
		{
			public void handleEvent(Event event)
			{
				try
				{
					// Opens the item menu just below the button, converted to display coordinates
					// as for the template menu.
					Menu m = MenubarManager.getInboundItemPopupMenu(btnRecordMenu.getParent());
					Rectangle b = btnRecordMenu.getBounds();
					Point p = btnRecordMenu.getParent().toDisplay(new Point(b.x, b.y + b.height));
					m.setLocation(p.x, p.y);
					m.setVisible(true);
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
   
        btnSearch = new Button(rightComposite, SWT.FLAT);
        btnSearch.setImage(ImageManager.imgMagnifyingGlass16);
        btnSearch.setToolTipText(LocalizedText.getLocalizedString("BTN_SEARCH"));
        btnSearch.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                try
                {
                    new SearchDialog(INBOUND_SCREEN);
                }
                catch (Throwable t)
                {
                    new ExceptionScreen(t);
                }
            }
        });
        // The buttons are chained from right to left, each 25 by 20 pixels: the record menu at the
        // right edge, then collapse, expand and search, each attached to the left side of the one
        // before.
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.width  = 25;
        data.height  = 20;
        btnRecordMenu.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(btnRecordMenu, 0);
        data.width  = 25;
        data.height  = 20;
        btnCollapseAll.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(btnCollapseAll, 0);
        data.width  = 25;
        data.height  = 20;
        btnExpandAll.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(btnExpandAll, 0);
        data.width  = 25;
        data.height  = 20;
        btnSearch.setLayoutData(data);

		Utils.changeStyles(leftComposite);
		recTreeViewForm.setTopRight(rightComposite);
		Utils.changeStyles(recTreeViewForm);
		tabFolder = new TabFolder(recTreeViewForm, SWT.BORDER | SWT.TOP);

		// Switching tabs moves focus to the account combo when it exists, shows the tree item, and
		// then sets the title-bar options.
		tabFolder.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				if ((ToolbarManager.cmbAccounts != null) && !ToolbarManager.cmbAccounts.isDisposed())
				{
					ToolbarManager.cmbAccounts.setFocus();
				}
				InboundController.showTreeItem(true);
				// For XML or DATABASE data, the header tab (0) and the trailer tab (2) disable the
				// title-bar options and the body tab enables them; every other data type enables
				// them on every tab.
				if ("XML".equals(DataProvider.getDataType()) || "DATABASE".equals(DataProvider.getDataType()))
				{
					if (tabFolder.getSelectionIndex() == 0 || tabFolder.getSelectionIndex() == 2)
					{
						InboundController.enableRecordNavigatorTitleBarOptions(false);
					}
					else
					{
						InboundController.enableRecordNavigatorTitleBarOptions(true);
					}
				}
				else
				{
					InboundController.enableRecordNavigatorTitleBarOptions(true);
				}
			}
		});

		headerTab = new TabItem (tabFolder, SWT.BORDER | SWT.TOP);
		headerTab.setText(LocalizedText.getLocalizedString("TAB_HEADER"));
		bodyTab = new TabItem (tabFolder, SWT.BORDER | SWT.TOP);
		bodyTab.setText(LocalizedText.getLocalizedString("TAB_BODY"));
		trailerTab = new TabItem (tabFolder, SWT.BORDER | SWT.TOP);
		trailerTab.setText(LocalizedText.getLocalizedString("TAB_TRAILER"));

		// Each record tree starts with a single placeholder item saying that no inbound template
		// is selected.
		headerTree = new Tree(tabFolder, SWT.BORDER | SWT.MULTI);
		TreeItem iItem = new TreeItem(headerTree, SWT.NONE);
		iItem.setText(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"));
		headerTab.setControl(headerTree);
		// All three record trees use the same drag tag, TARGET_TREE, and each gets its own drop
		// target.
		TreeDragListenerRecordTree headerDragListener = new TreeDragListenerRecordTree(headerTree,"TARGET_TREE");
		DragSource headerSource = new DragSource(headerTree, operations);
		headerSource.setTransfer(types);
		headerSource.addDragListener(headerDragListener);

		TreeDropListenerRecordTree headerDropListener = new TreeDropListenerRecordTree(headerTree);
		DropTarget headerTarget = new DropTarget(headerTree, operations);
		headerTarget.setTransfer(types);
		headerTarget.addDropListener(headerDropListener);

		bodyTree = new Tree(tabFolder, SWT.BORDER | SWT.MULTI);
		iItem = new TreeItem(bodyTree, SWT.NONE);
		iItem.setText(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"));
		bodyTab.setControl(bodyTree);

		TreeDragListenerRecordTree bodyDragListener = new TreeDragListenerRecordTree(bodyTree, "TARGET_TREE");
		DragSource bodySource = new DragSource(bodyTree, operations);
		bodySource.setTransfer(types);
		bodySource.addDragListener(bodyDragListener);

		TreeDropListenerRecordTree bodyDropListener = new TreeDropListenerRecordTree(bodyTree);
		DropTarget bodyTarget = new DropTarget(bodyTree, operations);
		bodyTarget.setTransfer(types);
		bodyTarget.addDropListener(bodyDropListener);

		trailerTree = new Tree(tabFolder, SWT.BORDER | SWT.MULTI);
		iItem = new TreeItem(trailerTree, SWT.NONE);
		iItem.setText(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"));
		trailerTab.setControl(trailerTree);

		TreeDragListenerRecordTree trailerDragListener = new TreeDragListenerRecordTree(trailerTree, "TARGET_TREE");
		DragSource trailerSource = new DragSource(trailerTree, operations);
		trailerSource.setTransfer(types);
		trailerSource.addDragListener(trailerDragListener);

		TreeDropListenerRecordTree trailerDropListener = new TreeDropListenerRecordTree(trailerTree);
		DropTarget trailerTarget = new DropTarget(trailerTree, operations);
		trailerTarget.setTransfer(types);
		trailerTarget.addDropListener(trailerDropListener);
		recTreeViewForm.setContent(tabFolder);
		Utils.changeStyles(tabFolder);
	}

	/**
	 * Attaches listeners after all trees exist. The template tree's selection updates the
	 * controller and the description tab. Each record tree gets the same handlers: show the item
	 * on mouse-up and key-up, a context menu on right click, comment tooltips, and delete, copy
	 * and paste keys.
	 */
	private void setTreeListeners() {

		workflowNavigatorTree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				InboundController.setWorkflowGroupNavigatorSelection();
				// The description is filled on every selection, even while the Template Properties
				// tab is showing.
				inboundDescScreen.populateTemplateProperties();
			}
		});

		headerTree.addMouseListener (new MouseAdapter()
		{
			public void mouseUp(MouseEvent e)
			{
				InboundController.showTreeItem(false);
			}
		});

		headerTree.addMouseListener (new MouseAdapter()
		{
			public void mouseDown(MouseEvent e)
			{
				// Right button (3): a new item menu is built and installed before SWT shows the
				// context menu.
				int i = e.button;
				if (i == 3)
				{
					Menu m1 = MenubarManager.getInboundItemPopupMenu(headerTree);
					headerTree.setMenu(m1);
				}
			}
		});
		addListenersForComment(headerTree);

		headerTree.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(org.eclipse.swt.events.KeyEvent e) {
				// DEL is 127, Ctrl+C is 3 and Ctrl+V is 22; the characters are tested one by one,
				// and each calls its own controller action.
				char c = e.character;
				if (c == 127)
					InboundController.deleteItem();
				if (c == 3)
					InboundController.copyItem();
				if (c == 22)
					InboundController.pasteItem();
			}

			@Override
			public void keyReleased(org.eclipse.swt.events.KeyEvent e) {
				InboundController.showTreeItem(false);
			}
		});

		bodyTree.addMouseListener (new MouseAdapter()
		{
			public void mouseUp(MouseEvent e)
			{
				InboundController.showTreeItem(false);
			}
		});
		
		bodyTree.addMouseListener (new MouseAdapter()
		{
			public void mouseDown(MouseEvent e)
			{
				int i = e.button;
				if (i == 3)
				{
					Menu m1 = MenubarManager.getInboundItemPopupMenu(bodyTree);
					bodyTree.setMenu(m1);
				}
			}
		});
		addListenersForComment(bodyTree);

		bodyTree.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(org.eclipse.swt.events.KeyEvent e) {
				char c = e.character;
				if (c == 127)
					InboundController.deleteItem();
				if (c == 3)
					InboundController.copyItem();
				if (c == 22)
					InboundController.pasteItem();
			}

			@Override
			public void keyReleased(org.eclipse.swt.events.KeyEvent e) {
				InboundController.showTreeItem(false);
			}
		});

		trailerTree.addMouseListener (new MouseAdapter()
		{
			public void mouseUp(MouseEvent e)
			{
				InboundController.showTreeItem(false);
			}
		});

		trailerTree.addMouseListener (new MouseAdapter()
		{
			public void mouseDown(MouseEvent e)
			{
				int i = e.button;
				if (i == 3)
				{
					Menu m1 = MenubarManager.getInboundItemPopupMenu(trailerTree);
					trailerTree.setMenu(m1);
				}
			}
		});
		addListenersForComment(trailerTree);

		trailerTree.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(org.eclipse.swt.events.KeyEvent e) {
				char c = e.character;
				if (c == 127)
					InboundController.deleteItem();
				if (c == 3)
					InboundController.copyItem();
				if (c == 22)
					InboundController.pasteItem();
			}

			@Override
			public void keyReleased(org.eclipse.swt.events.KeyEvent e) {
				InboundController.showTreeItem(false);
			}
		});
	}

	/**
	 * Shows an item's comment in a small borderless shell while the mouse hovers over a tree item;
	 * moving, typing or disposing the tree closes it.
	 */
	private void addListenersForComment(Tree theTree)
	{
		// The tree's own tooltip text is cleared; the comments appear in the custom shell built
		// below.
		theTree.setToolTipText("");
		final Listener labelListener = new Listener()
		{
			public void handleEvent(Event event)
			{
				Label label = (Label) event.widget;
				// This is the tooltip label's own shell, not the main shell field, so disposing it
				// closes only the tooltip.
				Shell shell = label.getShell();
				switch (event.type)
				{
					case SWT.MouseDown:
					{
						// A fresh Event is sent to the tree as a Selection notification;
						// afterwards the case falls through so the tooltip closes on the same
						// click.
						Event e = new Event();
						int i = e.button;
						if (i == 3)
						{
							Menu m1 = MenubarManager.getInboundItemPopupMenu(theTree);
							theTree.setMenu(m1);
						}
						theTree.notifyListeners(SWT.Selection, e);
						// fall through
					}
					case SWT.MouseExit:
						shell.dispose();
						break;
				}
			}
		};

		Listener treeListener = new Listener()
		{
			// The current tooltip shell and its label are kept per tree, so at most one tooltip is
			// open for each tree.
			Shell tip = null;
			Label label = null;

			@Override
			public void handleEvent(Event event)
			{
				switch (event.type)
				{
					case SWT.Dispose:
					case SWT.KeyDown:
					case SWT.MouseMove:
					{
						// Hides any open tooltip and clears both references; with no tooltip open,
						// nothing happens.
						if (tip == null)
							break;
						tip.dispose();
						tip = null;
						label = null;
						break;
					}
					
					case SWT.MouseHover:
					{
						Display display = (Display)Session.getAttribute("DISPLAY"); 
						TreeItem item = theTree.getItem(new Point(event.x, event.y));
						// Hovering over empty space leaves any open tooltip alone; hovering over
						// an item first disposes the old tooltip and then builds a new one.
						if (item != null)
						{
							if (tip != null && !tip.isDisposed())
								tip.dispose();
								
							// ON_TOP, NO_FOCUS and TOOL keep the tooltip above the main shell
							// without taking keyboard focus from the tree.
							tip = new Shell(shell, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
							tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							FillLayout layout = new FillLayout();
							layout.marginWidth = 2;
							tip.setLayout(layout);
							label = new Label(tip, SWT.NONE);
							label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
							label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							
							label.setData("_TABLEITEM", item);
							// Only a CommentItem with a non-empty comment gives the label text;
							// any other item leaves it empty.
							if (item.getData() instanceof CommentItem && ((CommentItem)item.getData()).getComment() != null 
									&& !((CommentItem)item.getData()).getComment().isEmpty())
							{
								label.setText(((CommentItem)item.getData()).getComment());
							}
							// An empty label leaves the new shell hidden but still stored in tip,
							// so the next move or key press disposes it.
							if (label.getText() != null && !label.getText().isEmpty())
							{
								label.addListener(SWT.MouseExit, labelListener);
								label.addListener(SWT.MouseDown, labelListener);
								Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
								Rectangle rect = item.getBounds(0);
								Point pt = theTree.toDisplay(rect.x, rect.y);
								// The tooltip is placed at the item's first column, moved 50
								// pixels left and sized to fit the comment.
								tip.setBounds(pt.x - 50, pt.y, size.x, size.y);
								tip.setVisible(true);
							}
						}
						break;
					}
				}
			}
		};
		theTree.addListener(SWT.Dispose, treeListener);
		theTree.addListener(SWT.KeyDown, treeListener);
		theTree.addListener(SWT.MouseMove, treeListener);
		theTree.addListener(SWT.MouseHover, treeListener);
	}

	/**
	 * True only when at least one item is selected and the first selected item's data is the
	 * string DOCUMENT; no selection, other data or any exception gives false.
	 */
	public boolean isDocumentFile()
	{
		try
		{
			if (workflowNavigatorTree.getSelectionCount() <= 0)
			{
				return false;
			}
			else if (!"DOCUMENT".equals(workflowNavigatorTree.getSelection()[0].getData()))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
