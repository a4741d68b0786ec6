/*
 * Builds the SWT property editor for a GraphQL loop record in the outbound template tree and
 * writes each edit straight back to the selected Loop and its Field objects. The constructor reads
 * the selected Loop and tree item from DataProvider. showRecordProperties then builds a scrolled
 * tab through generateRecordComposite, which calls generateQueryComposite; that in turn calls
 * generateFieldTypeComposite before populateInboundFields fills the variable tree. Selecting a
 * variable runs selectInboundField, which loads its argument name, field type and quote flag and
 * rebuilds the lower panel through saveFieldTypeSelection: a DATE type gets pattern controls,
 * while the other listed types get a data source panel and an advanced properties button. The
 * field and lastSelectedInboundItem fields are shared by most listeners, so they must point at the
 * current variable before those listeners run.
 */
package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.fieldtypes.FieldType;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.AdvancedPropertiesDialog;
import com.norsalor.bridgegate.gui.comp.DatePatternBuilderDialog;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.DataSourceComposite;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingDataGenerator;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound.InboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound.OutboundMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system.SystemMappingData;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Editor screen for one GraphQL Loop. The fields loop, isTopMostLoopRecord,
 * selectedInboundDataTreeItem, savedSourceType, lblDataSource, lblDataSourceSeparator and
 * btnInboundDatePattern are not declared here and are used as state from the superclass.
 */
public class GraphQLLoopScreen extends OutboundLoopScreenBase {

    /**
     * Read from the session under "SHELL" in the constructor.
     */
    Shell shell;
    /**
     * Read once from the session when the screen object is created; a session value of another
     * type would make construction fail with a ClassCastException.
     */
    private final OutboundTemplateMaintenance otMaint = (OutboundTemplateMaintenance) Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");

    /**
     * Tree item of the loop in the outbound tree; its text and image are refreshed after each
     * description, operation type or record type save, so it must be set before any of those saves
     * run.
     */
    TreeItem selectedTreeItem;
    /**
     * Only touched in saveInboundRecordTypeSelection, and only when lblDataValidationUsageMessage
     * is non-null; each row's data is expected to be a Button.
     */
    Table ruleTable;
    ScrolledComposite scroller;
    Label lblOperationType;
    Label lblInArgName;
    Label lblFieldType;
    Label lblFormateOptions;
    Label lblFormatOptionsSeparator;
    Label lblPattern;
    Label lblInboundDatePattern;
    Text txtDescription;
    Text txtInArgName;
    Text txtPattern;
    Text txtInboundDatePattern;
    Combo cmbOperationType;
    Combo cmbFieldType;
    /**
     * The centre sash passed to the constructor; the help pane is added to this same sash beside
     * the editor.
     */
    private final SashForm parent;
    Button btnAllRecords;
    Button btnSpecifyErrors;
    Button btnNoErrors;
    Button btnQuoteData;
    Button btnPattern;
    Button btnAdvancedProperties;
    Label lblDataValidationUsageMessage;
    Composite centerComposite;
    Composite inboundComposite;
    Composite fieldTypeComposite;
    ViewForm fieldTypeViewForm;

    /**
     * Lists one item per Field in inboundFieldList, with the Field stored as the item's data.
     */
    Tree inboundTree;
    /**
     * Item whose Field the argument name, field type, quote and pattern editors write to; stays
     * null until the first call to selectInboundField.
     */
    TreeItem lastSelectedInboundItem;

    /**
     * Current Field shared by the listeners; many of them reassign it from lastSelectedInboundItem
     * before writing, so it tracks the last variable selected or edited.
     */
    Field field;
    /**
     * Inner tab folder holding the variables tab; the constructor uses a local variable of the
     * same name for the outer folder, so this field never refers to the outer one.
     */
    TabFolder tabFolder;
    /**
     * The Loop's own field list object, created and attached to the loop when missing, so changes
     * made through this list are changes to the loop.
     */
    public ArrayList inboundFieldList;

    /**
     * Builds the whole screen for the Loop currently selected in DataProvider. Before the tab is
     * filled it works out isTopMostLoopRecord, because code run from showRecordProperties may
     * depend on it. The help pane is then added to the same sash and the two panes are given
     * weights from a stored position.
     */
    public GraphQLLoopScreen(Tree tree, TreeItem item, SashForm centerSash) {
    	System.out.println("<GraphQLLoopScreen> loading...");
    	shell = (Shell) Session.getAttribute("SHELL");
        parent = centerSash;
		ViewForm childForm = new ViewForm(centerSash, SWT.NONE);
		TabFolder tabFolder = new TabFolder(childForm, SWT.TOP);
        loop = (Loop) DataProvider.getSelectedItem();
        field = loop.getField();
        selectedTreeItem = DataProvider.getSelectedTreeItem();
        // A loop counts as top-most when it has no parent tree item, or when its parent item holds
        // a Loop whose type is null; a parent Loop with any non-null type leaves the flag as it
        // was.
        if(selectedTreeItem.getParentItem() == null){
            isTopMostLoopRecord = true;
        } else {
            Object parentItemData = selectedTreeItem.getParentItem().getData();
            if(parentItemData != null && parentItemData instanceof Loop && ((Loop) parentItemData).getType() == null) {
                isTopMostLoopRecord = true;
            }
        }
		// Fills the outer tab before the ViewForm takes it as content and before the first tab is
		// selected.
		showRecordProperties(tabFolder);
        childForm.setContent(tabFolder);
        tabFolder.setSelection(0);

        String registryKey = "/bridgegate/client/4.0/outbound/GraphQLLoopScreen";
        Utils.createHelpScreen(centerSash, "/Workbench/screens/outbound/graphqlloop.html", registryKey, true);
        // Reads the stored help pane share for this screen, defaulting to 50; the weights split
        // 100 between editor and help, so a stored 30 gives {70, 30} and the default gives {50,
        // 50}.
        int y = Utils.getHelpScreenPosition(registryKey, "50");
        centerSash.setWeights(new int[] { 100 - y, y });
        Utils.changeStyles(centerSash);
    }

    /**
     * Adds the record properties tab at index 0 and fills it. It reads the Loop again and returns
     * with an empty tab when none is selected. It makes sure the loop has a field list before any
     * widget reads inboundFieldList.
     */
    private void showRecordProperties(TabFolder tabFolder) {
    	TabItem tabItem = new TabItem(tabFolder, SWT.NULL, 0);
		tabItem.setText(LocalizedText.getLocalizedString("LBL_GRAPHQL_REC_PROPS"));
		tabItem.setImage(ImageManager.imgViewerIcon16);
        loop = (Loop) DataProvider.getSelectedItem();
        if (loop == null) {
            return;
        }
        inboundFieldList = loop.getFieldList();
        if (inboundFieldList == null) {
            inboundFieldList = new ArrayList();
            loop.setFieldList(inboundFieldList);
        }
        // The scroller keeps the form at least 355 by 695 pixels, so scroll bars appear when the
        // pane is smaller, and a page step moves 200 pixels vertically.
        ScrolledComposite scroller = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        centerComposite = new Composite(scroller, SWT.NONE);
        centerComposite.setLayout(new FormLayout());
        scroller.setContent(centerComposite);
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);
        scroller.setMinWidth(355);
        scroller.setMinHeight(695);
        scroller.getVerticalBar().setPageIncrement(200);

        // Builds every row into centerComposite, including the variable tree and the field type
        // panel, so centerComposite must be created first.
        generateRecordComposite();

        // Runs the record type reset again once the widgets exist, which also refreshes the tree
        // item text and icon.
        saveInboundRecordTypeSelection();
        tabItem.setControl(scroller);
        // Lays out and styles the form only when it still exists, since a failure during building
        // could have disposed it.
        if(centerComposite != null && !centerComposite.isDisposed()) {
            centerComposite.layout(true);
            Utils.changeStyles(centerComposite);
        }
        
    }

    /**
     * Creates the description and operation type rows, both with a 170 pixel left offset for the
     * input column, and loads their values from the loop. It then resets the loop's record source
     * settings and adds the query area below the operation type label.
     */
    protected void generateRecordComposite() {
        Label lblDescription = new Label(centerComposite, SWT.NONE);
        lblDescription.setText(LocalizedText.getLocalizedString("LBL_DESC"));

        this.txtDescription = new Text(centerComposite, SWT.BORDER);
        // The description is saved only when the text box loses focus, not on each keystroke.
        this.txtDescription.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                saveDescriptionSelection();
            }
		});

        lblOperationType = new Label(centerComposite, SWT.NONE);
        lblOperationType.setText(LocalizedText.getLocalizedString("LBL_OPERATION_TYPE"));
        cmbOperationType = new Combo(centerComposite, SWT.BORDER | SWT.READ_ONLY);
        // Items are lower case; loadOperationTypeSelection also sets the combo text in lower case,
        // so a stored "QUERY" matches the "query" item.
        String[] types = {
                "QUERY".toLowerCase(),
                "MUTATION".toLowerCase(),
                "SUBSCRIPTION".toLowerCase()
        };
        cmbOperationType.setItems(types);
        // Each selection is written to the loop at once and updates the tree icon and root label.
        cmbOperationType.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                saveOperationTypeSelection();
            }
        });

        String type = "BODY";

        FormData data = new FormData();
        data.top = new FormAttachment(0, 10);
        data.left = new FormAttachment(0, 10);
        lblDescription.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 10);
        data.left = new FormAttachment(0, 170);
        data.right = new FormAttachment(100, -10);
        this.txtDescription.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblDescription, 10);
        data.left = new FormAttachment(0, 10);
        lblOperationType.setLayoutData(data);
        
		data = new FormData();
		data.top = new FormAttachment(lblDescription, 10);
		data.left = new FormAttachment(0, 170);
		data.right = new FormAttachment(100, -10);
        this.cmbOperationType.setLayoutData(data);

        // Both loads write into the widgets, so they must run after the widgets above are created.
        loadDescriptionSelection();
        loadOperationTypeSelection();

        // Resets the loop's single/source settings and record type each time this screen is built.
        populateInboundRecordTypeCombo();
        generateQueryComposite(centerComposite, lblOperationType);
    }

    /**
     * Builds a 725 pixel high frame 14 pixels below nextTop with a tab for GraphQL variables. The
     * tab holds the variable tree (100 pixels high), the argument name row and the field type row
     * with the quote check box, and below them the field type panel. The editors start disabled
     * and are enabled by selectInboundField.
     */
    protected void generateQueryComposite(Composite comp, Control nextTop) {

        ViewForm vf2 = new ViewForm(comp, SWT.NONE);
        FormData data = new FormData();
        data.top = new FormAttachment(nextTop, 14);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        data.height = 725;
        vf2.setLayoutData(data);

        Composite comp2 = new Composite(vf2, SWT.NONE);
        comp2.setLayout(new FormLayout());
        this.tabFolder = new TabFolder(comp2, 0);
        data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
        tabFolder.setLayoutData(data);
        TabItem treeTab = new TabItem(tabFolder, SWT.NONE);
        treeTab.setText(LocalizedText.getLocalizedString("LBL_GRAPHQL_VAR"));
        Composite tabComposite = new Composite(tabFolder, SWT.NONE);
        tabComposite.setLayout(new FormLayout());

        inboundTree = new Tree(tabComposite, SWT.BORDER);
        // The popup menu is set once here and replaced on each right click below, so the menu is
        // rebuilt each time it is opened.
        inboundTree.setMenu(MenubarManager.getOutboundGraphQLInboundPopupMenu(inboundTree));
        // Any error while loading the selected variable is shown in an ExceptionScreen rather than
        // escaping the SWT event loop.
        inboundTree.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    selectInboundField();
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });

        inboundTree.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
           
            // SWT reports 1 for the left, 2 for the middle and 3 for the right button; only the
            // right button replaces the menu.
            int i = e.button; //1 left, 2 middle, 3 right
            if (i == 3) { //Right Click
            	Menu m1=MenubarManager.getOutboundGraphQLInboundPopupMenu(inboundTree);
                inboundTree.setMenu(m1); 
            }         
          }
		});


        data = new FormData();
        data.top = new FormAttachment(0, 5);
        data.left = new FormAttachment(0, 5);
        data.right = new FormAttachment(100, -5);
        data.height = 100;
        inboundTree.setLayoutData(data);

        lblInArgName = new Label(tabComposite, SWT.NONE);
        lblInArgName.setText(LocalizedText.getLocalizedString("LBL_ARG_NM"));
        lblInArgName.setEnabled(false);
        txtInArgName = new Text(tabComposite, SWT.BORDER);
        txtInArgName.setEnabled(false);
        // On focus loss the typed name is wrapped in percent signs for both the Field and the tree
        // item text; typing id stores and shows "%id%". selectInboundField strips these signs
        // again when the variable is reloaded.
        txtInArgName.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                try {
                    if (lastSelectedInboundItem != null) {
                        field = (Field) lastSelectedInboundItem.getData();
						field.setArgName("%" + txtInArgName.getText() + "%");
                        lastSelectedInboundItem.setText("%"+txtInArgName.getText()+"%");

                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });

        lblFieldType = new Label(tabComposite, SWT.NONE);
        lblFieldType.setText(LocalizedText.getLocalizedString("LBL_FLD_TYPE"));
        lblFieldType.setEnabled(false);
        cmbFieldType = new Combo(tabComposite, SWT.BORDER | SWT.READ_ONLY);
        // Offers every localized field type except CONSTANT, so CONSTANT cannot be picked here
        // even though saveFieldTypeSelection still handles a stored CONSTANT.
        cmbFieldType.setItems(FieldType.getLocalizedFieldTypes());
        cmbFieldType.remove(FieldType.getLocalizedTypeFromFieldType("CONSTANT"));
        cmbFieldType.setEnabled(false);
        // Converts the localized combo text back to the internal type name and stores it. It
        // reloads the combo text, which maps empty and PROPERTY to ALPHA, and then rebuilds the
        // lower panel for the new type.
        cmbFieldType.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    if (lastSelectedInboundItem != null) {
                        field = (Field) lastSelectedInboundItem.getData();
                        String fieldType = cmbFieldType.getText();
                        fieldType = FieldType.getFieldTypeFromLocalizedType(fieldType);
                        field.setFieldType(fieldType);
                        loadFieldTypeSelection();
                        saveFieldTypeSelection();
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });
        // Checked by default until a variable is selected, when it takes that field's quote flag.
        btnQuoteData = new Button(tabComposite, SWT.CHECK);
        btnQuoteData.setText(LocalizedText.getLocalizedString("BTN_QUOTE_DATA"));
        btnQuoteData.setSelection(true);
        btnQuoteData.setEnabled(false);
        // Writes the check state to the field at once; nothing else on the screen depends on it.
        btnQuoteData.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    if (lastSelectedInboundItem != null) {
                        field = (Field) lastSelectedInboundItem.getData();
                        field.setQuoteData(btnQuoteData.getSelection());
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });

        data = new FormData();
        data.top = new FormAttachment(inboundTree, 8);
        data.left = new FormAttachment(0, 10);
        lblInArgName.setLayoutData(data);

        // Input column starts 145 pixels from the left in this tab, against 170 pixels in the
        // record rows above.
        data = new FormData();
        data.top = new FormAttachment(inboundTree, 8);
        data.left = new FormAttachment(0, 145);
        data.right = new FormAttachment(100, -10);
        txtInArgName.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblInArgName, 8);
        data.left = new FormAttachment(0, 10);
        lblFieldType.setLayoutData(data);

        // The combo stops 100 pixels short of the right edge, leaving room for the quote check box
        // attached to its right side.
        data = new FormData();
        data.top = new FormAttachment(lblInArgName, 8);
        data.left = new FormAttachment(0, 145);
        data.right = new FormAttachment(100, -100);
        cmbFieldType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblInArgName, 8);
        data.left = new FormAttachment(cmbFieldType, 1);
        data.right = new FormAttachment(100, -10);
        btnQuoteData.setLayoutData(data);


        treeTab.setControl(tabComposite);

        tabFolder.setSelection(0);
        vf2.setContent(comp2);
        // The field type panel is attached 12 pixels below the field type label.
        nextTop = lblFieldType;
        

        // The field type ViewForm must exist before populateInboundFields runs, because selecting
        // the first variable rebuilds that ViewForm's content.
        generateFieldTypeComposite(tabComposite, nextTop);
        populateInboundFields();
    }

    /**
     * Adds an empty panel filling the rest of the variables tab below nextTop;
     * saveFieldTypeSelection later swaps its content for the panel matching the chosen field type.
     */
    protected void generateFieldTypeComposite(Composite comp, Control nextTop) {
        fieldTypeViewForm = new ViewForm(comp, SWT.NONE);
		FormData fd3 = new FormData();
		fd3.top = new FormAttachment(nextTop, 12);
		fd3.left = new FormAttachment(0, 0);
		fd3.right = new FormAttachment(100, 0);
		fd3.bottom = new FormAttachment(100, 0);
		fieldTypeViewForm.setLayoutData(fd3);
        fieldTypeComposite = new Composite(fieldTypeViewForm, SWT.NONE);
        fieldTypeComposite.setLayout(new FormLayout());
        fieldTypeViewForm.setContent(fieldTypeComposite);
    }

	/**
	 * Resets the loop to SINGLE with no source type or source name, clears the selected inbound
	 * data item and saved source type, and then saves the record type, which refreshes the tree
	 * item.
	 */
	protected void populateInboundRecordTypeCombo() {
        loop.setIsSingle("SINGLE");
        loop.setSourceType(null);
        selectedInboundDataTreeItem = null;
        savedSourceType = "";
        loop.setLoopSourceName(null);
        saveInboundRecordTypeSelection();
    }

    /**
     * When the data validation widgets exist, it turns validation into all records only: it clears
     * the error type list, unticks and disables each rule row and hides the controls. It then
     * clears the loop's type, mapping flag and file type and sets the type to the empty string
     * before refreshing the tree item's icon and text. Errors are shown in an ExceptionScreen.
     */
    private void saveInboundRecordTypeSelection() {
        try {
            String inboundRecordType = "";
                    
            if (lblDataValidationUsageMessage != null) {
                btnNoErrors.setEnabled(false);
                lblDataValidationUsageMessage.setVisible(true);
                btnNoErrors.setSelection(false);
                btnSpecifyErrors.setEnabled(false);
                btnSpecifyErrors.setSelection(false);
                btnAllRecords.setSelection(true);
                this.loop.setErrorTypeList(new ArrayList());

                // Each rule row's data is cast to Button; a row holding anything else throws
                // ClassCastException, which the catch below shows.
                for (int i = 0; i < ruleTable.getItemCount(); i++) {
                    TableItem item = ruleTable.getItem(i);
                    item.setGrayed(true);
                    Button button = (Button) item.getData();
                    button.setSelection(false);
                    button.setEnabled(false);
                }

                ruleTable.setEnabled(false);
                btnNoErrors.setVisible(false);
                btnSpecifyErrors.setVisible(false);
                ruleTable.setVisible(false);
            }
            loop.setType(null);
            loop.hasMapping = false;
            loop.setFileType(null);
            loop.setType(inboundRecordType);

            // The icon depends on whether the outbound controller is in header or trailer mode as
            // well as on the loop itself.
            OutboundController.setIcon(loop, selectedTreeItem, OutboundController.isHeader(),
                    OutboundController.isTrailer());

            selectedTreeItem.setText(loop.toString());
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }

    }

    /**
     * Stores the combo text as the loop's operation and under "OPERATION" in its attribute map,
     * unless the text equals the localized LBL_LOOP_ONLY, which clears the operation instead. It
     * then picks the tree icon and, when the current sash is an OutboundSash, the GraphQL root
     * label; choosing "mutation" gives the GraphQL icon and the LBL_GraphQL_MUTATION label.
     */
    private void saveOperationTypeSelection() {
        try {
            String type = cmbOperationType.getText();

            if (type.equals(LocalizedText.getLocalizedString("LBL_LOOP_ONLY"))) {
                loop.setOperation(null);
            } else {
                loop.setOperation(type);
                loop.getAttribMap().put("OPERATION", type);
            }

            selectedTreeItem.setText(loop.toString());

            // The root label only exists on an OutboundSash, so it is updated only when the
            // session's current sash is one and is not disposed.
            OutboundSash outboundSash = null;
            ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
            if (currentSash != null && !currentSash.isDisposed() && currentSash instanceof OutboundSash) {
                outboundSash = (OutboundSash) currentSash;
            }


            // Each name is matched in upper or lower case, so "QUERY" and "query" behave the same;
            // any other text falls through to the plain loop icon and leaves the root label
            // unchanged.
            if ("QUERY".equals(type) || "QUERY".toLowerCase().equals(type)) {
                selectedTreeItem.setImage(ImageManager.imgGraphQL16);
                if (outboundSash != null) {
                	outboundSash.lblGraphQLRoot.setText(LocalizedText.getLocalizedString("LBL_GraphQL_QUERY"));
                }
            } else if ("MUTATION".equals(type) || "MUTATION".toLowerCase().equals(type)) {
                selectedTreeItem.setImage(ImageManager.imgGraphQL16);
                if (outboundSash != null) {
                	outboundSash.lblGraphQLRoot.setText(LocalizedText.getLocalizedString("LBL_GraphQL_MUTATION"));
                }
            } else if ("SUBSCRIPTION".equals(type) || "SUBSCRIPTION".toLowerCase().equals(type)) {
                selectedTreeItem.setImage(ImageManager.imgGraphQL16);
                if (outboundSash != null) {
                	outboundSash.lblGraphQLRoot.setText(LocalizedText.getLocalizedString("LBL_GraphQL_SUBSCRIPTION"));
                }
            } else {
                selectedTreeItem.setImage(ImageManager.imgLoop24x16);
            }
        } catch (Throwable t) {
            new ExceptionScreen(t);
        }
    }

    /**
     * Copies the text box into the loop and refreshes the tree item so the label shows the new
     * description.
     */
    public void saveDescriptionSelection() {
        loop.setDescription(this.txtDescription.getText());
        selectedTreeItem.setText(loop.toString());
    }

    /**
     * A null description is shown as an empty box.
     */
    private void loadDescriptionSelection() {
        txtDescription.setText((loop.getDescription() != null) ? loop.getDescription() : "");
    }

    /**
     * Shows the loop's operation in lower case so it matches a combo item. A null or empty
     * operation defaults to "QUERY", which is written to the attribute map but not to the loop's
     * operation field. The tree icon and root label are then set by the same rules as
     * saveOperationTypeSelection.
     */
    private void loadOperationTypeSelection() {
        String loopOperation = loop.getOperation();
        if (loopOperation == null || loopOperation.length() == 0) {
            loopOperation = "QUERY";
            loop.getAttribMap().put("OPERATION", loopOperation);
        }
        cmbOperationType.setText(loopOperation.toLowerCase());

        OutboundSash outboundSash = null;
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        if (currentSash != null && !currentSash.isDisposed() && currentSash instanceof OutboundSash) {
            outboundSash = (OutboundSash) currentSash;
        }

        if ("QUERY".equals(loopOperation) || "QUERY".toLowerCase().equals(loopOperation)) {
            selectedTreeItem.setImage(ImageManager.imgGraphQL16);
            if (outboundSash != null) {
                outboundSash.lblGraphQLRoot.setText(LocalizedText.getLocalizedString("LBL_GraphQL_QUERY"));
            }
        } else if ("MUTATION".equals(loopOperation) || "MUTATION".toLowerCase().equals(loopOperation)) {
            selectedTreeItem.setImage(ImageManager.imgGraphQL16);
            if (outboundSash != null) {
                outboundSash.lblGraphQLRoot.setText(LocalizedText.getLocalizedString("LBL_GraphQL_MUTATION"));
            }
        } else if ("SUBSCRIPTION".equals(loopOperation) || "SUBSCRIPTION".toLowerCase().equals(loopOperation)) {
            selectedTreeItem.setImage(ImageManager.imgGraphQL16);
            if (outboundSash != null) {
                outboundSash.lblGraphQLRoot.setText(LocalizedText.getLocalizedString("LBL_GraphQL_SUBSCRIPTION"));
            }
        } else {
            selectedTreeItem.setImage(ImageManager.imgLoop24x16);
        }
    }

    /**
     * Loads the first selected tree item as the current variable and enables its editors. It needs
     * at least one selected item. It makes that item lastSelectedInboundItem and its data the
     * shared field before any editor writes, then fills the argument name, field type and quote
     * flag and rebuilds the lower panel.
     */
    public void selectInboundField() {
        lblInArgName.setEnabled(true);
        txtInArgName.setEnabled(true);
        lblFieldType.setEnabled(true);
        cmbFieldType.setEnabled(true);
        btnQuoteData.setEnabled(true);

        TreeItem[] items = inboundTree.getSelection();
        TreeItem item = items[0];
        lastSelectedInboundItem = item;
        field = (Field) item.getData();

        String argName = (field.getArgName() != null) ? field.getArgName() : "";
        // Removes at most one leading and one trailing percent sign, so "%id%" shows as id and
        // "%%a%%" shows as "%a%"; focus loss then wraps the text again.
        if(argName.startsWith("%")){
            argName = argName.substring(1);
        }
        if(argName.endsWith("%")){
            argName = argName.substring(0, argName.length() - 1);
        }
        txtInArgName.setText(argName);

        // A null type is treated as ALPHA without changing the field, while an empty type is also
        // written back to the field as ALPHA.
        String fieldType = (field.getFieldType() != null) ? field.getFieldType() : "ALPHA";
        if (fieldType.equals("")) {
            fieldType = "ALPHA";
            field.setFieldType(fieldType);
        }

        cmbFieldType.setText(FieldType.getLocalizedTypeFromFieldType(fieldType));
        btnQuoteData.setSelection(field.isQuoteData());

        // Load normalizes the combo text and save converts it back, stores it on the field and
        // rebuilds the lower panel; a PROPERTY field shows the literal text ALPHA and is stored as
        // whatever that text converts to.
        loadFieldTypeSelection();
        saveFieldTypeSelection();

    }

    /**
     * Rebuilds the variable tree from inboundFieldList, one item per Field labelled with its
     * toString text. With at least one field the first is selected and loaded. With none, the
     * editors are disabled and the field type panel is emptied.
     */
    public void populateInboundFields() {
        inboundTree.removeAll();
        TreeItem item;
        Field field = null;

        for (int i = 0; i < inboundFieldList.size(); i++) {
            field = (Field) inboundFieldList.get(i);
            item = new TreeItem(inboundTree, SWT.NULL);
            item.setText(field.toString());
            item.setData(field);
            item.setImage(ImageManager.imgVariable16);
        }
        if (inboundFieldList.size() > 0) {
            TreeItem[] items = inboundTree.getItems();
            inboundTree.setSelection(new TreeItem[] { items[0] });
            selectInboundField();
        } else {
            lblInArgName.setEnabled(false);
            txtInArgName.setEnabled(false);
            lblFieldType.setEnabled(false);
            cmbFieldType.setEnabled(false);
            btnQuoteData.setEnabled(false);

            // Only the children are disposed, so the ViewForm keeps a live content composite that
            // the next field type rebuild can dispose and replace.
            try {
                Composite oldComposite = (Composite) fieldTypeViewForm.getContent();
                if (oldComposite != null && !oldComposite.isDisposed()) {
                    for (Control child : oldComposite.getChildren()) {
                        child.dispose();
                    }
                    oldComposite.layout();
                }
            } catch (Throwable t) {
                new ExceptionScreen(t);
            }
        }
    }

    /**
     * Shows the shared field's type in the combo. An empty or PROPERTY type is shown as the
     * literal text ALPHA rather than a localized name; any other type goes through the
     * localization lookup.
     */
    private void loadFieldTypeSelection() {
        String fieldType = (field.getFieldType() != null) ? field.getFieldType() : "";

        // Ensure field type of PROPERTY is considered to be ALPHA
        if (fieldType.equals("") || fieldType.equals("PROPERTY")) {
            fieldType = "ALPHA";
            cmbFieldType.setText(fieldType);
        } else {
            cmbFieldType.setText(FieldType.getLocalizedTypeFromFieldType(fieldType));
        }
    }

    /**
     * Stores the combo's type on the shared field and rebuilds the lower panel. DATE gets the date
     * panel. ALPHA, INTEGER, FLOAT, CONSTANT, PACKED_INT, ZONED_INT and BIT_FLAG get the general
     * panel. Any other value leaves the panel that was already shown.
     */
    private void saveFieldTypeSelection() {
        String fieldType = FieldType.getFieldTypeFromLocalizedType(cmbFieldType.getText());
        field.setFieldType(fieldType);

        if ("ALPHA".equals(fieldType)) {
            createFieldTypeComposite();
        } else if ("DATE".equals(fieldType)) {
            createFieldTypeDateComposite();
        } else if ("INTEGER".equals(fieldType)) {
            createFieldTypeComposite();
        } else if ("FLOAT".equals(fieldType)) {
            createFieldTypeComposite();
        } else if ("CONSTANT".equals(fieldType)) {
            createFieldTypeComposite();
        } else if ("PACKED_INT".equals(fieldType) || "ZONED_INT".equals(fieldType)) {
            createFieldTypeComposite();
        } else if ("BIT_FLAG".equals(fieldType)) {
            createFieldTypeComposite();
        }
    }

    /**
     * Replaces the lower panel with the non-date layout: a data source section and an advanced
     * properties button. The format options heading, pattern label, pattern text and pattern
     * button are created but kept hidden and get no layout data. Their listeners write to the
     * Field of lastSelectedInboundItem.
     */
    private void createFieldTypeComposite() {
        Composite oldComposite = (Composite) fieldTypeViewForm.getContent();
        if (oldComposite != null && !oldComposite.isDisposed()) {
            oldComposite.dispose();
        }
        fieldTypeComposite = new Composite(fieldTypeViewForm, SWT.NONE);
        fieldTypeComposite.setLayout(new FormLayout());
        DataSourceComposite compositeDataSource;

        FormData data;
        getType();

        lblDataSource = new Label(fieldTypeComposite, SWT.NONE);
        lblDataSource.setText(LocalizedText.getLocalizedString("LBL_DATA_SOURCE"));
        lblDataSourceSeparator = new Label(fieldTypeComposite, SWT.NONE);
        lblDataSourceSeparator.setImage(ImageManager.imgLine);
        lblFormateOptions = new Label(fieldTypeComposite, SWT.NONE);
        lblFormateOptions.setText(LocalizedText.getLocalizedString("LBL_FORMATE_OPTIONS"));
        lblFormateOptions.setVisible(false);
        lblFormatOptionsSeparator = new Label(fieldTypeComposite, SWT.NONE);
        lblFormatOptionsSeparator.setImage(ImageManager.imgLine);
        lblFormatOptionsSeparator.setVisible(false);
        lblPattern = new Label(fieldTypeComposite, SWT.NONE);
        lblPattern.setText(LocalizedText.getLocalizedString("LBL_PATTERN"));
        lblPattern.setVisible(false);

        // The text is cleared before its listeners are attached, so clearing it does not write an
        // empty pattern into the field.
        this.txtPattern = new Text(fieldTypeComposite, SWT.BORDER);
        this.txtPattern.setVisible(false);
        this.txtPattern.setText("");
        this.txtPattern.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                field = (Field) lastSelectedInboundItem.getData();
                field.setPattern(txtPattern.getText());
            };
        });

        // Each edit copies the text into the field's pattern at once; errors are shown in an
        // ExceptionScreen.
        this.txtPattern.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent event) {
                try {
                    field = (Field) lastSelectedInboundItem.getData();
                    field.setPattern(txtPattern.getText());
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }

        });

        this.txtPattern.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                field = (Field) lastSelectedInboundItem.getData();
                field.setPattern(txtPattern.getText());
            };
        });

        this.btnPattern = new Button(fieldTypeComposite, SWT.PUSH);
        this.btnPattern.setText("...");
        this.btnPattern.setVisible(false);
        this.btnPattern.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                field = (Field) lastSelectedInboundItem.getData();
                new DatePatternBuilderDialog(txtPattern, 2, field);
            }
        });

        this.btnAdvancedProperties = new Button(fieldTypeComposite, SWT.PUSH);
        // The button caption is derived from the field's template attributes at build time.
        this.btnAdvancedProperties.setText(Utils.setAdvancedPropertiesButtonText(field.getTemplateAttribs()));
        this.btnAdvancedProperties.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Tags the button with the field's inbound type under "INBOUND_TYPE" just before
                // the dialog opens, using whatever the shared field holds at click time.
                btnAdvancedProperties.setData("INBOUND_TYPE", getInboundType(field));
                new AdvancedPropertiesDialog(SWT.NONE, field, btnAdvancedProperties);
            }
        });

        // Built before the layout data below because the advanced properties button is attached to
        // its bottom edge.
        compositeDataSource = createDataSourceComposite(fieldTypeComposite, lblDataSource);
        
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.left = new FormAttachment(0, 10);
        lblDataSource.setLayoutData(data);
        
		data = new FormData();
		data.top = new FormAttachment(0, 7);
		// With the default denominator of 100 the left edge sits at -17% of the width plus 145
		// pixels, so a 400 pixel wide panel puts it at -68 + 145 = 77 pixels.
		data.left = new FormAttachment(-17, 145);
		data.right = new FormAttachment(100, -10);
		lblDataSourceSeparator.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(compositeDataSource, 12);
        data.left = new FormAttachment(0, 30);
        data.right = new FormAttachment(100, -30);
        btnAdvancedProperties.setLayoutData(data);
        
        fieldTypeViewForm.setContent(fieldTypeComposite);
        fieldTypeComposite.layout(true);
        Utils.changeStyles(fieldTypeComposite);
    }


    /**
     * Replaces the lower panel with the DATE layout: a data source section, then a format options
     * heading with an inbound date pattern row and a pattern row, each with a dialog button. The
     * inbound date pattern row starts disabled and is enabled by enableDisableInboundPattern when
     * the mapping source is not already a date.
     */
    private void createFieldTypeDateComposite() {
        Composite oldComposite = (Composite) fieldTypeViewForm.getContent();
        if (oldComposite != null && !oldComposite.isDisposed()) {
            oldComposite.dispose();
        }
        fieldTypeComposite = new Composite(fieldTypeViewForm, SWT.NONE);
        fieldTypeComposite.setLayout(new FormLayout());
        FormData data;
        getType();

        lblDataSource = new Label(fieldTypeComposite, SWT.NONE);
        lblDataSource.setText(LocalizedText.getLocalizedString("LBL_DATA_SOURCE"));
        lblDataSourceSeparator = new Label(fieldTypeComposite, SWT.NONE);
        lblDataSourceSeparator.setImage(ImageManager.imgLine);
        lblFormateOptions = new Label(fieldTypeComposite, SWT.NONE);
        lblFormateOptions.setText(LocalizedText.getLocalizedString("LBL_FORMATE_OPTIONS"));
        lblFormateOptions.setVisible(true);
        lblFormatOptionsSeparator = new Label(fieldTypeComposite, SWT.NONE);
        lblFormatOptionsSeparator.setImage(ImageManager.imgLine);
        lblFormatOptionsSeparator.setVisible(true);
        lblInboundDatePattern = new Label(fieldTypeComposite, SWT.NONE);
        lblInboundDatePattern.setText(LocalizedText.getLocalizedString("LBL_INBOUND_DATE_PATTERN"));
        lblInboundDatePattern.setEnabled(false);

        txtInboundDatePattern = new Text(fieldTypeComposite, SWT.BORDER);
        txtInboundDatePattern.setEnabled(false);
        // The inbound date pattern is saved to the field only on focus loss.
        txtInboundDatePattern.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                saveInboundDatePatternSelection();
            };
        });

        btnInboundDatePattern = new Button(fieldTypeComposite, SWT.PUSH);
        btnInboundDatePattern.setText("...");
        btnInboundDatePattern.setEnabled(false);
        // Opens the pattern builder on the inbound date pattern box for the field of the last
        // selected item, and does nothing when that item holds no field.
        btnInboundDatePattern.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                Field field = (Field) lastSelectedInboundItem.getData();
                if (field == null) {
                    return;
                }
                new DatePatternBuilderDialog(txtInboundDatePattern, 6, field);
            }
        });

        lblPattern = new Label(fieldTypeComposite, SWT.NONE);
        lblPattern.setText(LocalizedText.getLocalizedString("LBL_PATTERN"));
        lblPattern.setVisible(true);

        this.txtPattern = new Text(fieldTypeComposite, SWT.BORDER);
        this.txtPattern.setVisible(true);
        // Cleared before any listener is attached, so no empty pattern is written;
        // loadPatternSelection fills the real value at the end.
        this.txtPattern.setText("");

        this.txtPattern.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent event) {
                try {
                    field = (Field) lastSelectedInboundItem.getData();
                    field.setPattern(txtPattern.getText());
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }

        });

        this.txtPattern.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                field = (Field) lastSelectedInboundItem.getData();
                field.setPattern(txtPattern.getText());
            };
        });

        this.btnPattern = new Button(fieldTypeComposite, SWT.PUSH);
        this.btnPattern.setText("...");
        this.btnPattern.setVisible(true);
        this.btnPattern.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                field = (Field) lastSelectedInboundItem.getData();
                new DatePatternBuilderDialog(txtPattern, 2, field);
            }
        });

        this.btnAdvancedProperties = new Button(fieldTypeComposite, SWT.PUSH);
        this.btnAdvancedProperties.setText(Utils.setAdvancedPropertiesButtonText(field.getTemplateAttribs()));
        this.btnAdvancedProperties.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                btnAdvancedProperties.setData("INBOUND_TYPE", getInboundType(field));
                new AdvancedPropertiesDialog(SWT.NONE, field, btnAdvancedProperties);
            }
        });

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.left = new FormAttachment(0, 10);
        lblDataSource.setLayoutData(data);
        
		data = new FormData();
		data.top = new FormAttachment(0, 7);
		data.left = new FormAttachment(-17, 145);
		data.right = new FormAttachment(100, -10);
		lblDataSourceSeparator.setLayoutData(data);

        // Created only after the inbound date pattern widgets exist, because
        // createDataSourceComposite calls enableDisableInboundPattern, which returns early unless
        // those widgets are present.
        DataSourceComposite compositeDataSource = createDataSourceComposite(fieldTypeComposite, lblDataSource);

        data = new FormData();
        data.top = new FormAttachment(compositeDataSource, 1);
        data.left = new FormAttachment(0, 10);
        lblFormateOptions.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(compositeDataSource, 7);
		data.left = new FormAttachment(lblFormateOptions, 1);
		data.right = new FormAttachment(100, -8);
		lblFormatOptionsSeparator.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblFormateOptions, 6);
        data.left = new FormAttachment(0, 10);
        lblInboundDatePattern.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblFormateOptions, 6);
        data.left = new FormAttachment(0, 145);
        data.right = new FormAttachment(100, -40);
        txtInboundDatePattern.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblFormateOptions, 6);
        data.left = new FormAttachment(txtInboundDatePattern, 1);
        data.right = new FormAttachment(100, -10);
        data.height = 20;
        btnInboundDatePattern.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblInboundDatePattern, 8);
        data.left = new FormAttachment(0, 10);
        lblPattern.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblInboundDatePattern, 8);
        data.left = new FormAttachment(0, 145);
        data.right = new FormAttachment(100, -40);
        txtPattern.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblInboundDatePattern, 8);
        data.left = new FormAttachment(txtPattern, 1);
        data.right = new FormAttachment(100, -10);
        data.height = 20;
        btnPattern.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(compositeDataSource, 12);
        data.left = new FormAttachment(0, 30);
        data.right = new FormAttachment(100, -30);
        btnAdvancedProperties.setLayoutData(data);

        // Runs after the widgets exist because both loads write into them; the inbound pattern is
        // first refreshed from the field's source.
        loadInboundDatePatternSelection();
        loadPatternSelection();
        fieldTypeViewForm.setContent(fieldTypeComposite);
        fieldTypeComposite.layout(true);
        Utils.changeStyles(fieldTypeComposite);
    }

	/**
	 * Builds the data source section from the mapping that MappingDataGenerator derives for the
	 * shared field. An auto-corrected mapping is saved to the field straight away. The section is
	 * attached 6 pixels below top, and any later change made in it clears the auto-corrected flag,
	 * saves the new mapping and updates the inbound date pattern row.
	 */
	private DataSourceComposite createDataSourceComposite(Composite parent, Control top) {
		Option<MappingData> mapping = MappingDataGenerator.getMappingData(field);
		if (field != null && field.isAutoCorrectedMapping()) {
			saveMapping(mapping);
		}
		// The inbound date pattern row state is set once here from the initial mapping, before any
		// change event can arrive.
		DataSourceComposite compositeDataSource = new DataSourceComposite(parent, mapping, true);
		enableDisableInboundPattern(mapping);
		compositeDataSource.addUpdateListener(new UpdateListener<Option<MappingData>>() {
			@Override
			public void valueChanged(Option<MappingData> oldValue, Option<MappingData> newValue) {
				field.setAutoCorrectedMapping(false);
				saveMapping(newValue);
				enableDisableInboundPattern(newValue);
			}
		});
		FormData data = new FormData();
		data.top = new FormAttachment(top, 6);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		compositeDataSource.setLayoutData(data);

		Utils.changeStyles(compositeDataSource);
		return compositeDataSource;
	}

    /**
     * Clears the field's mapping and then lets each mapping value in the Option map itself onto
     * the field, so an empty Option leaves the field with no mapping.
     */
    private void saveMapping(Option<MappingData> newValue) {
        Log.debug(getClass(), "Received mapping: " + newValue.toString());
        field.removeMapping();
        for (MappingData mapping : newValue) {
            mapping.map(field);

            for (InboundMappingData inbound : GeneralUtil.safeCast(mapping, InboundMappingData.class)) {
                for (Field fieldData : GeneralUtil.safeCast(inbound.getTarget(), Field.class)) {
                }
            }
        }
    }

    /**
     * Returns the record section type: BODY, HEADER or TRAILER.
     */
    private String getType() {
        // Trailer is tested last, so when both header and trailer report true the result is
        // TRAILER.
        String type = "BODY";
        if (OutboundController.isHeader()) {
            type = "HEADER";
        }
        if (OutboundController.isTrailer()) {
            type = "TRAILER";
        }
        return type;
    }

	/**
	 * Refreshes the shared field's inbound pattern from the item it is mapped from. For
	 * SESSION_DATA it follows the workflow key; otherwise it looks up the record by type and
	 * matches the field's map name. A DATE source supplies its pattern; a non-DATE source keeps
	 * the field's own pattern, turning null into an empty string. No match leaves the pattern
	 * unchanged.
	 */
	private void autoLoadInboundPatternFromField() {
		String recType = field.getRecordType();
        String mapName = field.getMapName();
		if ("SESSION_DATA".equals(recType)) {
			String wfKey = field.getWfItemWFKey();
			if (wfKey != null) {
				// The key is split on "/" and needs at least three parts; "a/b/c" passes a, b and
				// c with the map name to the workflow lookup, while "a/b" does nothing.
				String[] splits = wfKey.split("/");
				if (splits != null && splits.length > 2) {
					WorkflowItem item = WorkflowController.getWfItemFromCalledWorkFlow(field.getMapName(), splits[0], splits[1], splits[2]);
					// Only a VariableItem whose first variable carries a Field is used; other
					// workflow items leave the pattern unchanged.
					if (item != null && item instanceof VariableItem var && (var.getVariableList() != null && var.getVariableList().get(0) != null && ((Variable) var.getVariableList().get(0)).getField() != null)) {
						Field f = ((Variable) var.getVariableList().get(0)).getField();
						if ("DATE".equals(f.getFieldType())) {
							field.setInboundPattern(f.getInboundPattern());
						} else {
							field.setInboundPattern(field.getInboundPattern() != null ? field.getInboundPattern() : "");
						}
					}
				}
			}
		} else {
			com.norsalor.bridgegate.Record record = DataProvider.getRecordByType(recType);

			boolean patternSet = false;
			// The record itself is used only when it is also the item selected in the inbound data
			// tree, the inbound dependency is XML and the field's map name equals the record's
			// name.
			if (record != null && selectedInboundDataTreeItem != null && selectedInboundDataTreeItem.getData() instanceof com.norsalor.bridgegate.Record && (((com.norsalor.bridgegate.Record) selectedInboundDataTreeItem.getData()).equals(record))) {
				if (OutboundController.isInboundDependencyXML()) {
					String mapNameToCompareTo = record.getName();			
					
					if (mapName != null && mapName.equals(mapNameToCompareTo)) {
						if ("DATE".equals(record.getFieldType())) {
							field.setInboundPattern(record.getPattern());
						} else {
							field.setInboundPattern(field.getInboundPattern() != null ? field.getInboundPattern() : "");
						}
						patternSet = true;
					}					
				}
			}
			
			// Scans the record's Fields when the record itself did not supply the pattern. With an
			// XML dependency it compares the attribute or element name, otherwise the map name;
			// each match overwrites the pattern, so the last matching Field wins.
			if (record != null && !patternSet) {
				List<TemplateItem> fieldList = record.getFieldList();
				for (int i = 0; i < fieldList.size(); i++) {
					Object obj = fieldList.get(i);
					if (obj instanceof Field f) {
						String mapNameToCompareTo = "";
						if (OutboundController.isInboundDependencyXML()) {
							if (f.isAttribute()) {
								mapNameToCompareTo = f.getAttribName();
							} else {
								mapNameToCompareTo = f.getElementName();
							}
						} else {
							mapNameToCompareTo = f.getMapName();
						}
    
						if (mapName != null && mapName.equals(mapNameToCompareTo)) {
							if ("DATE".equals(f.getFieldType())) {
								field.setInboundPattern(f.getPattern());
							} else {
								field.setInboundPattern(field.getInboundPattern() != null ? field.getInboundPattern() : "");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the inbound date pattern row from the mapping. It returns early unless the DATE panel's
	 * widgets exist and are not disposed. An inbound mapping to a DATE field, or a system source
	 * of TODAY, YESTERDAY or TOMORROW, disables the row. Any other mapping, or no mapping, enables
	 * the row and reloads the field's own inbound pattern.
	 */
	private void enableDisableInboundPattern(Option<MappingData> newValue) {
		if (lblInboundDatePattern == null || lblInboundDatePattern.isDisposed() || txtInboundDatePattern == null || txtInboundDatePattern.isDisposed() || btnInboundDatePattern == null || btnInboundDatePattern.isDisposed() ) {
			return;
		}
		boolean inboundDate = false;
		String inboundPattern = "";
		for (MappingData mapping : newValue) {
			if (mapping instanceof InboundMappingData) {
				TemplateItem source = ((InboundMappingData)mapping).getTarget();
				Field inboundField = source != null && source instanceof Field ? (Field) source : null;
				// Text from a DATE target is shown in the disabled box, with null shown as an
				// empty string.
				if (inboundField != null && "DATE".equalsIgnoreCase(inboundField.getFieldType())) {
					inboundDate = true;
					inboundPattern = inboundField.getPattern() != null ? inboundField.getPattern() : "";
				}
			} else if (mapping instanceof SystemMappingData) {
				String sourceName = ((SystemMappingData)mapping).getSourceName();			
				// Assigned rather than OR-ed, so a later system mapping can clear a flag set
				// earlier in the loop; an outbound mapping leaves the flag as it was.
				inboundDate = sourceName != null && ("TODAY".equalsIgnoreCase(sourceName) || "YESTERDAY".equalsIgnoreCase(sourceName) || "TOMORROW".equalsIgnoreCase(sourceName));
			} else if (mapping instanceof OutboundMappingData) {
				TemplateItem item = ((OutboundMappingData)mapping).getSourceItem(); 
				String sourceName = ((OutboundMappingData)mapping).getSourceName();
			}
		}
		
		if (inboundDate) {
			lblInboundDatePattern.setEnabled(false);
			txtInboundDatePattern.setEnabled(false);
			btnInboundDatePattern.setEnabled(false);
			txtInboundDatePattern.setText(inboundPattern);
		} else {
			lblInboundDatePattern.setEnabled(true);
			txtInboundDatePattern.setEnabled(true);
			btnInboundDatePattern.setEnabled(true);
			loadInboundDatePatternSelection();
		}
	}

	/**
	 * Refreshes the field's inbound pattern from its source first and then shows it, with null
	 * shown as an empty box.
	 */
	private void loadInboundDatePatternSelection() {
		autoLoadInboundPatternFromField();
		if (field == null) {
			return;
		}
		txtInboundDatePattern.setText(field.getInboundPattern() != null
				? field.getInboundPattern()
				: "");
	}
    
	/**
	 * Writes the box to the Field of the last selected item, skipping when that item holds no
	 * field; it also makes that Field the shared field.
	 */
	private void saveInboundDatePatternSelection() {
		field = (Field) lastSelectedInboundItem.getData();
		if (field == null) {
			return;
		}
		field.setInboundPattern(txtInboundDatePattern.getText());
	}

    /**
     * Shows the pattern of the last selected item's Field, with null shown as empty; nothing
     * changes when the item holds no field.
     */
    private void loadPatternSelection() {
        field = (Field) lastSelectedInboundItem.getData();
        if (field == null) {
            return;
        }

        txtPattern.setText(field.getPattern() != null
            ? field.getPattern()
            : "");
    }

    /**
     * Copies the pattern box into the last selected item's Field and makes it the shared field;
     * nothing is written when the item holds no field.
     */
    private void savePatternSelection() {
        field = (Field) lastSelectedInboundItem.getData();
        if (field == null) {
            return;
        }
        field.setPattern(txtPattern.getText());
    }
}
