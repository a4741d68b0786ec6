/*
 * Builds the workflow screen as a horizontal sash with three panes. The left pane holds a workflow
 * navigator tree above a tab folder, the centre pane is a content sash, and the right pane holds a
 * workflow item tree above a lower sash. The constructor registers this sash in the Session as
 * CURRENT_SASH, lays out the panes, then calls WorkflowController to show help and load data. Tree
 * events (selection, keys, mouse, hover, drag and drop) are forwarded to WorkflowController,
 * MenubarManager and the copy wizard, and popup menus are rebuilt on demand and placed under the
 * button pressed. The Session attribute CURRENT_WORKFLOW_DISPLAY sets the right-pane split and
 * decides which sash getCenterSash returns. createWorkflowPropertiesComposite needs the tab
 * folder, so it can only be called after the constructor has run.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.ToolbarManager;
import com.norsalor.bridgegate.gui.screen.wizards.CreateNewWorkflowWizard3;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.CommentItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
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

public class WorkflowSash extends ClientSashForm {

	/**
	 * Main window, taken from the Session attribute SHELL; it is the parent of message boxes and
	 * tooltip shells, and its display runs the search and print menus.
	 */
	Shell shell;
	/** left workflow navigator sash */
	public SashForm leftSash;
	/** center widget */
	public SashForm centerSash;
	/** right widget */
	public SashForm rightSash;
	/** upper part of the right sash */
	public SashForm rightSash1;
	/** lower part of the right sash */
	public SashForm rightSash2;
	public ViewForm centerViewForm;
	/** workflow items composite */
	public ViewForm workflowItemTreeViewForm;
	public ViewForm errorHandlerViewForm;
	/** workflow navigator tree */
	public Tree workflowNavigatorTree;
	/**
	 * Multi-selection tree of workflow items in the upper right pane; it starts with one
	 * placeholder item.
	 */
	public Tree workflowItemTree;
	/**
	 * Holds the same Tree object as workflowItemTree, assigned when that tree is built.
	 */
	public Tree topWorkflowItemTree;
	public Browser helpBrowser;
	/**
	 * Rightmost header button of the item tree; its parent composite also serves as the parent of
	 * the search and print menus.
	 */
	public Button btnWFItemMenu;
	public Button btnExpandAll;
	public Button btnCollapseAll;
	public Button btnSearch;
	public Button btnPrint;

	/**
	 * Lower child of the left sash; its tabs are replaced each time
	 * createWorkflowPropertiesComposite runs.
	 */
	TabFolder tabFolder;
	public ErrorHandlerScreen errorHandlerScreen;
	WorkflowPropertiesScreen workflowPropertiesScreen;
	WorkflowDescriptionScreen workflowDescScreen;

	/**
	 * Both trees exchange drag data only as text and allow copy, move and link drops.
	 */
	Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
	int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
	/**
	 * Counts navigator selections that skipped the screen reload; the selection listener resets it
	 * when a reload runs.
	 */
	int handlesCount = 0;

	final int WORKFLOW_SCREEN = 3;

	/**
	 * Precondition: parent must be a ViewForm, since it is cast to one and receives this sash as
	 * its content.
	 */
	public WorkflowSash(Composite parent) {

		super(parent, SWT.HORIZONTAL, 9);

		type = 9;
		// Registered before the controller calls below, so any of them that read CURRENT_SASH
		// reach this instance.
		Session.setAttribute("CURRENT_SASH", this);
		this.shell = (Shell) Session.getAttribute("SHELL");

		this.leftSash = new SashForm(this, SWT.VERTICAL);
		this.leftSash.setLayout(new FillLayout());

		// The tree view form is created before the tab folder, so it is the upper child and
		// receives the first weight below.
		this.createWorkflowTreeViewForm();
		this.tabFolder = new TabFolder(this.leftSash, SWT.TOP);
		tabFolder.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Stores the chosen tab index as a String; for example, selecting the second tab
				// stores "1".
				Session.setAttribute("WFLEFTSASHTAB", String.valueOf(tabFolder.getSelectionIndex()));
			}
		});

		// Weights follow child creation order: 40 parts for the navigator tree and 60 for the tab
		// folder.
		this.leftSash.setWeights(new int[] { 40, 60 });

		this.centerSash = new SashForm(this, SWT.VERTICAL);
		this.centerSash.setLayout(new FillLayout());
		this.rightSash = new SashForm(this, SWT.VERTICAL);
		this.rightSash.setLayout(new FillLayout());

		this.rightSash1 = new SashForm(this.rightSash, SWT.HORIZONTAL);
		this.rightSash1.setLayout(new FillLayout());

		this.rightSash2 = new SashForm(this.rightSash, SWT.VERTICAL);
		this.rightSash2.setLayout(new FillLayout());

		// In VISUAL mode the lower right pane gets 60 parts and is the sash that getCenterSash
		// returns; in any other mode it shrinks to 1 part and the centre sash holds the content.
		String mode = (String) Session.getAttribute("CURRENT_WORKFLOW_DISPLAY");
		if ("VISUAL".equals(mode)) {
			this.rightSash.setWeights(new int[] { 40, 60 });
		} else {
			this.rightSash.setWeights(new int[] { 99, 1 });
		}

		WorkflowController.showHelpScreen();

		this.createWorkflowItemTreeViewForm();
		// The three children, in creation order, are left, centre and right, so the centre gets 44
		// of 100 parts.
		this.setWeights(new int[] { 28, 44, 28 });

		ViewForm viewForm = (ViewForm) parent;
		viewForm.setContent(this);

		ToolbarManager.stripContextualToolBars();
		ToolbarManager.setWorkflowToolbar();

		WorkflowController.initWorkflowData();

		// Styles are applied after every pane exists and the controller's initial data have been
		// loaded.
		Utils.changeStyles(this.centerSash);
		Utils.changeStyles(this.rightSash);
		Utils.changeStyles(this.leftSash);
		Utils.changeStyles(this.shell);

	}

	/**
	 * Builds the upper left view form: an icon and caption header, a drop-down menu button, and
	 * the navigator tree with its selection, key, mouse and drag-and-drop handlers.
	 */
	private void createWorkflowTreeViewForm() {

		ViewForm workflowTreeFormView = new ViewForm(this.leftSash, SWT.NONE);
		Composite leftComposite = new Composite(workflowTreeFormView, SWT.NONE);
		leftComposite.setLayout(new FormLayout());

		Label lblIcon = new Label(leftComposite, SWT.LEFT);
		lblIcon.setImage(ImageManager.imgTemplateViewerIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("TIT_WORKFLOWS"));

		workflowTreeFormView.setTopLeft(leftComposite);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);

		final Button btnMenu = new Button(workflowTreeFormView, SWT.FLAT);
		btnMenu.setImage(ImageManager.imgDownArrowIcon16);
		btnMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				try {
					Menu m = null;

					// Document entries get their own popup menu; a null menu means there is
					// nothing to show, so the handler returns.
					if(WorkflowSash.this.isDocumentFile())
						m = MenubarManager.getDocumentWFPopupMenu(btnMenu.getParent(), WorkflowSash.this.workflowNavigatorTree);
					else
						m = MenubarManager.getWorkflowPopupMenu(btnMenu.getParent(), WorkflowSash.this.workflowNavigatorTree);
					if(m == null) return;

					// The menu opens at the button's bottom-left corner in screen coordinates; for
					// example, bounds x=10, y=0, height=20 give the parent point (10, 20), which
					// is then converted to display coordinates.
					Rectangle b = btnMenu.getBounds();
					Point p = btnMenu.getParent().toDisplay(new Point(b.x, b.y + b.height));
					m.setLocation(p.x, p.y);
					m.setVisible(true);
				} catch(Throwable t) {
					new ExceptionScreen(t);
				}

			}
		});

		workflowTreeFormView.setTopRight(btnMenu);

		this.workflowNavigatorTree = new Tree(workflowTreeFormView, SWT.BORDER);
		// An initial popup is installed here; the mouse listener below replaces it on each right
		// click.
		final Menu m = MenubarManager.getWorkflowPopupMenu(this.workflowNavigatorTree, this.workflowNavigatorTree);
		this.workflowNavigatorTree.setMenu(m);

		this.workflowNavigatorTree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				try {
					// Runs on every selection, before the counter decides whether the heavier
					// reload happens.
					WorkflowController.setWorkflowGroupNavigatorSelection();

					// the screen is only reloaded on every 51st selection
					if(WorkflowSash.this.handlesCount > 50) {
						WorkflowSash.this.handlesCount = 0;
					} else {
						WorkflowSash.this.handlesCount++;
						return;
					}

					if(WorkflowSash.this.workflowNavigatorTree.isDisposed()) return;

					TreeItem[] items = WorkflowSash.this.workflowNavigatorTree.getSelection();
					if(items == null || items.length <= 0) return;
					TreeItem item = items[0];
					// Selecting a group node updates the controller but does not reload the
					// screen.
					if(item.getData() instanceof WorkflowGroup) {
						return;
					}

					SashManager.reloadCurrentScreen();
					// The sash is read back from the Session instead of using this, and is cast,
					// so the current sash must still be a WorkflowSash here.
					ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
					WorkflowSash workflowSash = (WorkflowSash) currentSash;
					workflowSash.workflowNavigatorTree.setFocus();
				} catch(Throwable t) {
					new ExceptionScreen(t);
				}

			}
		});

		this.workflowNavigatorTree.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {}

			public void keyPressed(KeyEvent e) {
				try {
					char c = e.character;

					// Document entries ignore all keyboard shortcuts below.
					if(isDocumentFile()) return;

					// e.character holds the control character, and Ctrl plus a letter gives that
					// letter's position in the alphabet: X is the 24th letter.
					if(c == 24) { // CTRL-x
						Workflow wf = WorkflowController.getSelectedWorkflow();
						if(wf != null)
							WorkflowController.deleteWorkflow();
						else {
							MessageBox mb = new MessageBox(WorkflowSash.this.shell, SWT.ICON_ERROR);
							mb.setMessage(LocalizedText.getLocalizedString("BOX_MUST_SEL_WF"));
							mb.open();
						}
					}

					if(c == 3 || c == 22) { // CTRL-c or CTRL-v
						// copy the selected workflow
						// to another workflow group
						Workflow wf = WorkflowController.getSelectedWorkflow();
						// The action type is set to COPY even when no workflow is selected and the
						// error box is shown instead.
						Session.setAttribute("MENU_POPUP_ACTION_TYPE", "COPY");
						if(wf != null) {
							HashMap props = new HashMap();
							props.put("TYPE", "COPY");
							TreeItem[] items = WorkflowSash.this.workflowNavigatorTree.getSelection();
							if(items.length == 0) {
								MessageBox box = new MessageBox(WorkflowSash.this.shell, SWT.ICON_ERROR | SWT.OK);
								box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_FILE_TO_COPY"));
								box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
								box.open();
								return;
							}
							// props was given TYPE COPY a few lines above, so this branch runs
							// whenever the method gets this far.
							if(props.get("TYPE").toString().equals("COPY")) {
								TreeItem item = items[0];
								TreeItem parentItem = item.getParentItem();
								// A top-level item has no parent item and is reported as a
								// directory, so it cannot be copied.
								if(parentItem == null) {
									MessageBox box = new MessageBox(WorkflowSash.this.shell, SWT.ICON_ERROR | SWT.OK);
									box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_FILE_TO_COPY_") +
										item.getText() +
										LocalizedText.getLocalizedString("_FRG_IS_A_DIR"));
									box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
									box.open();
									return;
								}
								// The wizard receives the parent group text, the item text and the
								// item's data object under these keys.
								props.put("COPYDIR", parentItem.getText());
								props.put("COPYFILE", item.getText());
								props.put("COPYWORKFLOW", item.getData());
							}
							new CreateNewWorkflowWizard3(WorkflowSash.this.workflowNavigatorTree, props);

						} else {
							MessageBox mb = new MessageBox(WorkflowSash.this.shell, SWT.ICON_ERROR);
							mb.setMessage(LocalizedText.getLocalizedString("BOX_MUST_SEL_WF"));
							mb.open();

						}
					}
				} catch(Throwable t) {
					new ExceptionScreen(t);
				}

			}
		});
		// The string tag names the source tree for the drag listener.
		final TreeDragListenerWorkflowNavigatorTree dragListener = new TreeDragListenerWorkflowNavigatorTree(
				this.workflowNavigatorTree, "WORKFLOW_NAVIGATOR_TREE");
		final DragSource dragSource = new DragSource(this.workflowNavigatorTree, this.operations);
		dragSource.setTransfer(this.types);
		dragSource.addDragListener(dragListener);

		final TreeDropListenerWorkflowNavigatorTree dropListener = new TreeDropListenerWorkflowNavigatorTree(
				this.workflowNavigatorTree);
		final DropTarget dropTarget = new DropTarget(this.workflowNavigatorTree, this.operations);
		dropTarget.setTransfer(this.types);
		dropTarget.addDropListener(dropListener);

		this.workflowNavigatorTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {

				Menu m = null;

				// The menu is rebuilt on every mouse press. If none is available, the installed
				// menu is disposed, and only a right click (button 3) installs the new one.
				if(WorkflowSash.this.isDocumentFile()) m =
					MenubarManager.getDocumentWFPopupMenu(WorkflowSash.this.workflowNavigatorTree, WorkflowSash.this.workflowNavigatorTree);
				else m = MenubarManager.getWorkflowPopupMenu(WorkflowSash.this.workflowNavigatorTree, WorkflowSash.this.workflowNavigatorTree);
				if(m == null) {
					WorkflowSash.this.workflowNavigatorTree.getMenu().dispose();
					return;
				}

				int i = e.button;
				if(i == 3) {
					WorkflowSash.this.workflowNavigatorTree.setMenu(m);
				}
			}
		});

		workflowTreeFormView.setContent(this.workflowNavigatorTree);

		Utils.changeStyles(leftComposite);
	}

	/**
	 * Disposes every tab in the left tab folder and adds three new ones: properties, error
	 * handling and description, each backed by its own screen object stored in a field.
	 */
	public void createWorkflowPropertiesComposite() {

		TabItem[] items = this.tabFolder.getItems();
		for(int i = 0; i < items.length; i++)
			items[i].dispose();

		TabItem tabItem1 = new TabItem(this.tabFolder, SWT.NONE);
		tabItem1.setText(LocalizedText.getLocalizedString("LBL_WORKFLOW_PROPERTIES"));
		tabItem1.setImage(ImageManager.imgViewerIcon24x16);
		this.workflowPropertiesScreen = new WorkflowPropertiesScreen(this.tabFolder, tabItem1);

		TabItem tabItem2 = new TabItem(this.tabFolder, SWT.NONE);
		tabItem2.setText(LocalizedText.getLocalizedString("LBL_ERROR_HANDLING_PROPS"));
		tabItem2.setImage(ImageManager.imgViewerIcon24x16);
		this.errorHandlerScreen = new ErrorHandlerScreen(this.tabFolder, tabItem2);

		TabItem tabItem3 = new TabItem(this.tabFolder, SWT.NONE);
		tabItem3.setText(LocalizedText.getLocalizedString("TBL_DESCRIPTION"));
		// A null selected workflow, null comments or empty comments give the plain icon; otherwise
		// the icon marks that a description exists.
		if(WorkflowController.selectedWorkflow == null ||
				WorkflowController.selectedWorkflow.getComments() == null ||
				WorkflowController.selectedWorkflow.getComments().isEmpty())
			tabItem3.setImage(ImageManager.imgViewerIcon24x16);
		else
			tabItem3.setImage(ImageManager.imgViewerIconWithDescr16);

		this.workflowDescScreen = new WorkflowDescriptionScreen(this.tabFolder, tabItem3);
	}

	/**
	 * Does nothing while an item view form exists and is not disposed; otherwise it builds the
	 * header, the buttons and the item tree anew in the upper right sash.
	 */
	public void createWorkflowItemTreeViewForm() {

		if(this.workflowItemTreeViewForm != null && !this.workflowItemTreeViewForm.isDisposed()) return;
		this.workflowItemTreeViewForm = new ViewForm(this.rightSash1, SWT.NONE);
		Composite leftComposite = new Composite(this.workflowItemTreeViewForm, SWT.NONE);
		leftComposite.setLayout(new FormLayout());

		Label lblIcon = new Label(leftComposite, SWT.LEFT);
		lblIcon.setImage(ImageManager.imgNavigatorIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("TIT_WORKFLOW_ITEMS"));

		this.workflowItemTreeViewForm.setTopLeft(leftComposite);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);

		Composite rightComposite = new Composite(this.workflowItemTreeViewForm, SWT.NONE);

		rightComposite.setLayout(new FormLayout());

		this.btnExpandAll = new Button(rightComposite, SWT.FLAT);
		this.btnExpandAll.setImage(ImageManager.imgExpandAll16);
		this.btnExpandAll.setToolTipText(LocalizedText.getLocalizedString("BTN_EXPAND_ALL_ITEMS"));

		this.btnExpandAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Utils.expandTree(WorkflowSash.this.workflowItemTree);
			}
		});
		// Each header button starts disabled.
		this.btnExpandAll.setEnabled(false);

		this.btnCollapseAll = new Button(rightComposite, SWT.FLAT);
		this.btnCollapseAll.setImage(ImageManager.imgCollapseAll16);
		this.btnCollapseAll.setToolTipText(LocalizedText.getLocalizedString("BTN_COLLAPSE_ALL_ITEMS"));
		this.btnCollapseAll.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Utils.collapseTree(WorkflowSash.this.workflowItemTree);
			}
		});
		this.btnCollapseAll.setEnabled(false);

		this.btnSearch = new Button(rightComposite, SWT.FLAT);
		this.btnSearch.setImage(ImageManager.imgMagnifyingGlass16);
		this.btnSearch.setToolTipText(LocalizedText.getLocalizedString("BTN_SEARCH"));
		this.btnSearch.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				// The menu is opened through asyncExec, so it is built and shown on the UI thread
				// after the current selection event returns.
				WorkflowSash.this.shell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							// The menu's parent is the header composite, which is also the parent
							// of btnSearch.
							Menu m = MenubarManager.getWorkflowItemSearchMenu(WorkflowSash.this.btnWFItemMenu.getParent());
							Rectangle b = WorkflowSash.this.btnSearch.getBounds();
							Point p = WorkflowSash.this.btnSearch.getParent()
									.toDisplay(new Point(b.x, b.y + b.height));
							m.setLocation(p.x, p.y);
							m.setVisible(true);
						} catch(Throwable t) {
							new ExceptionScreen(t);
						}
					}
				});
			}
		});
		this.btnSearch.setEnabled(false);

		this.btnPrint = new Button(rightComposite, SWT.FLAT);
		this.btnPrint.setImage(ImageManager.imgPrint16);
		this.btnPrint.setToolTipText(LocalizedText.getLocalizedString("BTN_PRINT_WORKFLOW"));
		this.btnPrint.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				WorkflowSash.this.shell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							Menu m = MenubarManager.getWorkflowItemPrintMenu(WorkflowSash.this.btnWFItemMenu.getParent());
							Rectangle b = WorkflowSash.this.btnPrint.getBounds();
							Point p = WorkflowSash.this.btnPrint.getParent()
									.toDisplay(new Point(b.x, b.y + b.height));
							m.setLocation(p.x, p.y);
							m.setVisible(true);
						} catch(Throwable t) {
							new ExceptionScreen(t);
						}
					}
				});
			}
		});
		this.btnPrint.setEnabled(false);

		this.btnWFItemMenu = new Button(rightComposite, SWT.FLAT);
		this.btnWFItemMenu.setImage(ImageManager.imgDownArrowIcon16);
		this.btnWFItemMenu.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				try {

					Menu m = MenubarManager.getWorkflowItemPopupMenu(WorkflowSash.this.btnWFItemMenu.getParent());
					Rectangle b = WorkflowSash.this.btnWFItemMenu.getBounds();
					Point p = WorkflowSash.this.btnWFItemMenu.getParent()
							.toDisplay(new Point(b.x, b.y + b.height));
					m.setLocation(p.x, p.y);
					m.setVisible(true);
				} catch(Throwable t) {
					new ExceptionScreen(t);
				}

			}
		});
		this.btnWFItemMenu.setEnabled(false);

		// The buttons are chained from the right edge, each 25 by 20 pixels, giving, from left to
		// right: print, search, expand, collapse, menu.
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.width = 25;
		data.height = 20;
		this.btnWFItemMenu.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(this.btnWFItemMenu, 0);
		data.width = 25;
		data.height = 20;
		this.btnCollapseAll.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(this.btnCollapseAll, 0);
		data.width = 25;
		data.height = 20;
		this.btnExpandAll.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(this.btnExpandAll, 0);
		data.width = 25;
		data.height = 20;
		this.btnSearch.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(this.btnSearch, 0);
		data.width = 25;
		data.height = 20;
		this.btnPrint.setLayoutData(data);

		this.workflowItemTreeViewForm.setTopRight(rightComposite);

		Utils.changeStyles(leftComposite);
		Utils.changeStyles(rightComposite);

		// SWT.MULTI allows several items to be selected at once.
		this.workflowItemTree = new Tree(this.workflowItemTreeViewForm, SWT.BORDER | SWT.MULTI);
		this.topWorkflowItemTree = this.workflowItemTree;
		this.workflowItemTree.setMenu(MenubarManager.getWorkflowItemPopupMenu(this.workflowItemTree));

		this.workflowItemTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				try {
					// Mouse-up and key-release both pass the tree selection to the controller with
					// the same two false flags.
					WorkflowController.setWorkflowItemTreeSelection(false, false);
				} catch(Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		this.workflowItemTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				int i = e.button;
				if(i == 3) {
					Menu m1 = MenubarManager.getWorkflowItemPopupMenu(WorkflowSash.this.workflowItemTree);
					WorkflowSash.this.workflowItemTree.setMenu(m1);
				}
			}
		});
		this.workflowItemTree.setToolTipText("");
		// Handles events on the tooltip label. The local shell is the tooltip's own shell, not the
		// main window field. A press sends a selection event to the item tree and falls through to
		// close the tooltip; leaving the label also closes it.
		final Listener labelListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				switch(event.type) {
					case SWT.MouseDown:
						Event e = new Event();
						int i = e.button;
						if(i == 3) {
							Menu m1 = MenubarManager.getWorkflowItemPopupMenu(WorkflowSash.this.workflowItemTree);
							WorkflowSash.this.workflowItemTree.setMenu(m1);
						}
						WorkflowSash.this.workflowItemTree.notifyListeners(SWT.Selection, e);
					// FALL THROUGH
					case SWT.MouseExit:
						shell.dispose();
						break;
				}
			}
		};
		// Keeps at most one tooltip shell: a key press, mouse move or tree disposal closes it, and
		// hovering over an item replaces it.
		Listener treeListener = new Listener() {
			Shell tip = null;
			Label label = null;

			@Override
			public void handleEvent(Event event) {
				switch(event.type) {
					case SWT.Dispose:
					case SWT.KeyDown:
					case SWT.MouseMove: {
						if(this.tip == null) break;
						this.tip.dispose();
						this.tip = null;
						this.label = null;
						break;
					}
					case SWT.MouseHover: {
						Display display = (Display) Session.getAttribute("DISPLAY");
						TreeItem item = WorkflowSash.this.workflowItemTree.getItem(new Point(event.x, event.y));
						if(item != null) {
							if(this.tip != null && !this.tip.isDisposed()) this.tip.dispose();
							// ON_TOP, TOOL and NO_FOCUS make the tip float above the window
							// without taking keyboard focus.
							this.tip = new Shell(WorkflowSash.this.shell, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
							this.tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							FillLayout layout = new FillLayout();
							layout.marginWidth = 2;
							this.tip.setLayout(layout);
							this.label = new Label(this.tip, SWT.NONE);
							this.label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
							this.label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							this.label.setData("_TABLEITEM", item);
							// Comment items show their comment text; other items show their
							// comments field.
							if(item.getData() instanceof CommentItem) {
								if(((CommentItem) item.getData()).getComment() != null &&
										!((CommentItem) item.getData()).getComment().isEmpty())
									this.label.setText(((CommentItem) item.getData()).getComment());
							} else if(((WorkflowItem) item.getData()).getComments() != null &&
									!((WorkflowItem) item.getData()).getComments().isEmpty())
								this.label.setText(((WorkflowItem) item.getData()).getComments());
							// Without text, the tip shell stays hidden in tip and is disposed by
							// the next key, move or hover event.
							if(this.label.getText() == null || this.label.getText().isEmpty()) break;
							this.label.addListener(SWT.MouseExit, labelListener);
							this.label.addListener(SWT.MouseDown, labelListener);
							Point size = this.tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
							Rectangle rect = item.getBounds(0);
							Point pt = WorkflowSash.this.workflowItemTree.toDisplay(rect.x, rect.y);
							// Placed at the item's first column, shifted 50 pixels left; an item
							// at display point (300, 120) gets a tip starting at (250, 120).
							this.tip.setBounds(pt.x - 50, pt.y, size.x, size.y);
							this.tip.setVisible(true);
						}
						break;
					}
					default:
						break;
				}
			}
		};
		this.workflowItemTree.addListener(SWT.Dispose, treeListener);
		this.workflowItemTree.addListener(SWT.KeyDown, treeListener);
		this.workflowItemTree.addListener(SWT.MouseMove, treeListener);
		this.workflowItemTree.addListener(SWT.MouseHover, treeListener);
		this.workflowItemTree.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Only errors from paste are caught here, and they are printed rather than shown
				// in an ExceptionScreen.
				char c = e.character;
				// 127 - delete
				if(c == 127) WorkflowController.deleteWorkflowItem();
				if(c == 3) WorkflowController.copyWorkflowItem();
				try {
					if(c == 22) WorkflowController.pasteWorkflowItem();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}

			public void keyReleased(KeyEvent e) {
				try {
					WorkflowController.setWorkflowItemTreeSelection(false, false);
				} catch(Throwable t) {
					new ExceptionScreen(t);
				}
			}
		});
		// Placeholder shown until items are loaded; no data object is set on it.
		TreeItem iItem = new TreeItem(this.workflowItemTree, SWT.NONE);
		iItem.setText(LocalizedText.getLocalizedString("LBL_NO_WORKFLOW_ITEM_SELECTED"));

		// The string tag names the source tree for the drag listener, as with the navigator tree.
		final TreeDragListenerWorkflowItemTree dragListener = new TreeDragListenerWorkflowItemTree(
				this.workflowItemTree, "WORKFLOW_ITEM_TREE");
		final DragSource source = new DragSource(this.workflowItemTree, this.operations);
		source.setTransfer(this.types);
		source.addDragListener(dragListener);

		final TreeDropListenerWorkflowItemTree dropListener = new TreeDropListenerWorkflowItemTree(
				this.workflowItemTree);
		final DropTarget target = new DropTarget(this.workflowItemTree, this.operations);
		target.setTransfer(this.types);
		target.addDropListener(dropListener);

		this.workflowItemTreeViewForm.setContent(this.workflowItemTree);
	}

	public Tree getWorkflowNavigatorTree() {
		return this.workflowNavigatorTree;
	}

	public void setWorkflowNavigatorTree(Tree workflowNavigatorTree) {
		this.workflowNavigatorTree = workflowNavigatorTree;
	}

	/**
	 * True only when at least one navigator item is selected and the first one's data is the
	 * string DOCUMENT; any exception, such as one from a disposed tree, yields false.
	 */
	public boolean isDocumentFile() {

		try {

			if(
				this.workflowNavigatorTree.getSelectionCount() <= 0 ||
						!"DOCUMENT".equals(this.workflowNavigatorTree.getSelection()[0].getData()))
				return false;

			return true;
		} catch(Exception e) {
			return false;
		}

	}

	public SashForm getCenterSash() {
		return this.getCenterSash(false);
	}

	/**
	 * In VISUAL mode the lower right sash serves as the content area unless forceCenterSash is
	 * true; otherwise, and for any other or missing mode, the centre sash is returned.
	 */
	public SashForm getCenterSash(boolean forceCenterSash) {
		String mode = (String) Session.getAttribute("CURRENT_WORKFLOW_DISPLAY");
		if(!forceCenterSash && "VISUAL".equals(mode))
			return this.rightSash2;
		else
			return this.centerSash;
	}

}
