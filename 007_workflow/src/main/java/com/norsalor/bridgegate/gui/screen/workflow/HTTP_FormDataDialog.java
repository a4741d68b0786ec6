/*
 * Provides a modal editor for a list of HTTP form-data fields, each a key, a value and a File or
 * Text type, kept in the attribute map as one delimited string under "FORM_DATA". The constructor
 * builds the shell and the single tab, then fills the table from the map (or the predefined map,
 * or one placeholder row). While the dialog is open, each selection rebuilds the in-place editors
 * that write edits back into the selected row. Done serialises the rows back into the map, hands
 * the map to the workflow controller and closes the dialog. The constructor runs its own event
 * loop, so it returns only after the shell is disposed.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard2;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to configure HTTP form data fields
 */
public class HTTP_FormDataDialog {
	Shell shell;
	/**
	 * attributeMap is both read and written under the "FORM_DATA" key; predefinedAttrMap is
	 * consulted only when attributeMap has no non-empty value there.
	 */
	HashMap attributeMap, predefinedAttrMap;
	boolean isDataConnectionDialog;
	
	Table table;
	/**
	 * One editor per editable column (key 1, value 2, wizard button 3, type 4); they are reused
	 * for whichever row is selected, and their controls are recreated on each selection.
	 */
	TableEditor editorValue, editorKey, editorButton, editorType;
	TabFolder tabFolder;

	/**
	 * Blocks until the dialog closes, because the event loop at the end keeps dispatching until
	 * the shell is disposed.
	 */
	public HTTP_FormDataDialog(HashMap attributes, HashMap predefinedAttributes, boolean isDataConnection) {
		this.attributeMap = attributes;
		this.predefinedAttrMap = predefinedAttributes;
		this.isDataConnectionDialog = isDataConnection;
		Display display = (Display)Session.getAttribute("DISPLAY");
		this.shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// The brand check only chooses which localized title the window shows.
		if ("CLEARSENSE".equals(ClientController.getProductBrand())) {
			shell.setText(LocalizedText.getLocalizedString("LBL_BG_CLIENT_CS"));
		} else {
			shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		}
		shell.setSize(550, 550);
		shell.setMinimumSize(550, 550);
		shell.setImage(ImageManager.imgApplicationIcon16);
		// Escape closes the window without calling saveFormDataFields, so attributeMap keeps
		// whatever it held before the dialog opened.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					shell.dispose();
				}
			}
		});
		// The bounds are read after setSize so the centring helpers get the final 550 by 550 size.
		Rectangle rect = shell.getBounds();
		int x = XMLEditor.getCenterXofWorkbench(rect.width);
		int y = XMLEditor.getCenterYofWorkbench(rect.height);
		shell.setLocation(x, y);

		tabFolder = new TabFolder(shell, SWT.NONE);

		// FORM DATA FIELDS
		TabItem tabItem1 = new TabItem(tabFolder, SWT.TOP);
		tabItem1.setText(LocalizedText.getLocalizedString("DIAG_FORM_DATA_TAB"));
		createFormDataFieldsTab(tabItem1);
		// Must follow createFormDataFieldsTab, since populating needs the table and the four
		// editors to exist.
		populateFormDataFields();
		
		Button btnDone = new Button(shell, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("BTN_DONE"));
		btnDone.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Rows are serialised first so the map handed to the controller already holds the
				// new "FORM_DATA" string.
				saveFormDataFields();
				WorkflowController.updateAdapterAtributeMap(attributeMap);
				shell.dispose();
			}
		});
		
		FormLayout form = new FormLayout();
		shell.setLayout(form);
		
		FormData data = new FormData();
		data.top = new FormAttachment(0, 5);
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		// The 35-pixel bottom margin leaves space for the Done button, which is attached 30 pixels
		// above the bottom edge.
		data.bottom = new FormAttachment(100, -35);
		tabFolder.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.right = new FormAttachment(100, -5);
		data.width = 100;
		btnDone.setLayoutData(data);

		shell.open();
		Utils.changeStyles(shell);
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Add form data fields controls to the tab item
	 * @param tabItem
	 */
	private void createFormDataFieldsTab(TabItem tabItem) {

		// Builds the tab body: a header of title, description and decorative images, the
		// five-column table and the Add and Delete buttons, all placed with form attachments.
		Composite comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new FormLayout());

		Label lblTitle = new Label(comp, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
	    lblTitle.setText(" "+LocalizedText.getLocalizedString("DIAG_FORM_DATA_TIT"));
		
		Label lblDescription = new Label(comp, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
	    lblDescription.setText("   "+LocalizedText.getLocalizedString("DIAG_FORM_DATA_DESC"));

		Label lblBlackLine = new Label(comp, SWT.NONE);
		lblBlackLine.setImage(ImageManager.imgBlackLine);
		
		Label lblBlueSwoosh = new Label(comp, SWT.NONE);
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		// Create the table
		table = new Table (comp, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible (true);
		table.setHeaderVisible (true);
		editorKey = new TableEditor(table);
		editorValue = new TableEditor(table);
		editorButton = new TableEditor(table);
		editorType = new TableEditor(table);
		
		// Clicking a row moves the overlaid editors onto it.
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)  {
				setSelectedRow();
			}
		});

		// Columns: 0 holds the row marker image, 1 the key, 2 the value, 3 the wizard button, 4
		// the type. The widths 20+205+205+28+50 add up to 508, which fits inside the 550-pixel
		// shell.
		TableColumn column0 = new TableColumn (table, SWT.NONE);
		column0.setText(""); 
		column0.setWidth(20);
		column0.setResizable(false);

		TableColumn column1 = new TableColumn (table, SWT.NONE);
		column1.setText(LocalizedText.getLocalizedString("COL_KEY_NAME")); 
		column1.setWidth(205);
		column1.setResizable(false);

		TableColumn column2 = new TableColumn (table, SWT.NONE);
		column2.setText(LocalizedText.getLocalizedString("COL_KEY_VAL")); 
		column2.setWidth(205);
		column2.setResizable(false);

		TableColumn column3 = new TableColumn (table, SWT.NONE);
		column3.setText(""); 
		column3.setWidth(28);
		column3.setResizable(false);

		TableColumn column4 = new TableColumn (table, SWT.NONE);
		column4.setText(LocalizedText.getLocalizedString("COL_TYPE")); 
		column4.setWidth(50);
		column4.setResizable(false);

		Button btnAdd = new Button(comp, SWT.PUSH);
		btnAdd.setText(LocalizedText.getLocalizedString("BTN_ADD"));
		btnAdd.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// A new row starts with the localized key-column heading as its key;
				// saveFormDataFields skips rows whose key still equals that text, so an unedited
				// new row is not saved.
				TableItem item = new TableItem (table, SWT.NONE);
				item.setImage(0, ImageManager.imgTableRowCurrent16);
				item.setText(1, LocalizedText.getLocalizedString("COL_KEY_NAME"));
				item.setText(2, "");
				item.setText(3, "...");
				item.setText(4, "File");

				table.setSelection(new TableItem[] {item});					
				setSelectedRow();
			}
		});
		
		Button btnDelete = new Button(comp, SWT.PUSH);
		btnDelete.setText(LocalizedText.getLocalizedString("MNU_DEL"));
		btnDelete.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TableItem[] items = table.getSelection();
				if(items.length > 0) {
					TableItem item = items[0];
					// Disposing the item removes it from the table, so getItems below returns the
					// remaining rows.
					item.dispose();
					items = table.getItems();
					if(items.length > 0) {
						// When rows remain, the first row is selected and the editors are rebuilt
						// on it.
						table.setSelection(0);
						setSelectedRow();
					} else {
						// When no rows remain, the editors are disposed directly so no leftover
						// controls stay over the empty table.
						Control oldEditor = editorKey.getEditor ();
						if (oldEditor != null) oldEditor.dispose();
						oldEditor = editorValue.getEditor ();
						if (oldEditor != null) oldEditor.dispose();
						oldEditor = editorButton.getEditor ();
						if (oldEditor != null) oldEditor.dispose();
						oldEditor = editorType.getEditor ();
						if (oldEditor != null) oldEditor.dispose();						
					}
				} else {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR| SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_ITEM_TO_DEL"));
					box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					box.open();				
				}
			}
		});
		
		FormData data = new FormData();
		data.top= new FormAttachment(0, 0);
		// The swoosh image is pinned 47 pixels from the right edge; the title and description stop
		// at that same offset so they do not overlap it.
		data.left = new FormAttachment(100,-47);
		data.height= 40;
		lblBlueSwoosh.setLayoutData(data);

		data = new FormData();
		data.top= new FormAttachment(0, 0);
		data.left = new FormAttachment(0,0); 
		data.right = new FormAttachment(100,-47);
		data.height = 20;
		lblTitle.setLayoutData(data);
		
		data = new FormData();
		data.top= new FormAttachment(lblTitle, 0);
		data.left = new FormAttachment(0, 0); 
		data.right = new FormAttachment(100,-47);
		data.height= 20;
		lblDescription.setLayoutData(data);
		
		data = new FormData();
		data.top= new FormAttachment(lblBlueSwoosh, 0);
		data.left = new FormAttachment(0, 0); 
		data.right = new FormAttachment(100, 0);
		data.height= 5;
		lblBlackLine.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(lblBlackLine, 0);
		data.left =  new FormAttachment(0, 0); 
		data.right =  new FormAttachment(100, 0);
		// Stops 35 pixels above the bottom so the Add and Delete buttons fit beneath the table.
		data.bottom = new FormAttachment(100, -35);
		table.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(table, 5);
		data.left =  new FormAttachment(0, 10); 
		data.width = 100;
		btnAdd.setLayoutData(data);	
		
		data = new FormData();
		data.top = new FormAttachment(table, 5);
		data.left =  new FormAttachment(btnAdd, 10); 
		data.width = 100;
		btnDelete.setLayoutData(data);	
		
		Utils.changeStyles(comp);
		tabItem.setControl(comp);
	}

	/**
	 * Set controls for selected row
	 */
	private void setSelectedRow() {
		// Clean prior table editor controls, if any
		Control oldEditor = editorKey.getEditor ();
		if (oldEditor != null) oldEditor.dispose();
		oldEditor = editorValue.getEditor ();
		if (oldEditor != null) oldEditor.dispose();
		oldEditor = editorButton.getEditor ();
		if (oldEditor != null) oldEditor.dispose();
		oldEditor = editorType.getEditor ();
		if (oldEditor != null) oldEditor.dispose();

		TableItem[] items = table.getItems();
   		for (int i = 0; i < items.length; i++) {
			TableItem item = items[i];
			item.setImage(0, ImageManager.imgTableRowBlank16);
		}

   		int index = table.getSelectionIndex();
   		// With no selection (for example an empty table), only the clean-up above takes effect.
   		if(index == -1) {
   			return;
   		}			
		final TableItem item = table.getItem(index);
		item.setImage(0, ImageManager.imgTableRowCurrent16);

		// Create Key field
		final Text txtKey = new Text(table, SWT.BORDER);
		txtKey.setText (item.getText (1));
		txtKey.selectAll ();
		// Typed text reaches the row only when the field loses focus, and saveFormDataFields reads
		// the row texts, not the Text controls.
		txtKey.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				// The row may already be disposed (for example after Delete) by the time focus is
				// lost, so the write is guarded.
				if (!item.isDisposed()) {
					item.setText (1, txtKey.getText ());					
				}
			}
		});
		// Up and down arrows in either text field move the selection one row.
		txtKey.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e){
				determineIfDirectionalTableMovement(e.keyCode);
			}			
		});		

		// Create Value field
		final Text txtValue = new Text(table, SWT.BORDER);
		txtValue.setText (item.getText (2));
		txtValue.selectAll ();
		txtValue.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				if (!item.isDisposed()) {
					item.setText (2, txtValue.getText ());					
				}
			}
		});
		txtValue.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e){
				determineIfDirectionalTableMovement(e.keyCode);
			}			
		});		

		// Create button that opens the session variable wizard
		final Button btnDialog = new Button(table, SWT.PUSH);
		btnDialog.setText(item.getText (3));
		btnDialog.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// The wizard receives the value Text control itself under "TXT_REMOTE" and the
					// current key text under "TYPE".
					HashMap props = new HashMap();
					props.put("TXT_REMOTE", txtValue);
					props.put("TYPE", txtKey.getText());
					new WFSessionVarWizard2(props, true);
					// Copies whatever the value field holds after the wizard call into the row,
					// without waiting for a focus change.
					if (!item.isDisposed()) {
						item.setText (2, txtValue.getText ());					
					}

				} catch (Throwable t) {
					new ExceptionScreen(t);
				}			
			}
		});		
			
		// Create field type drop-down
		final Combo cmbType = new Combo(table, SWT.READ_ONLY);
		cmbType.setItems(new String[] {"File", "Text"});
		// Selecting index 0 first makes "File" the shown choice before the row's own type text is
		// applied.
		cmbType.select(0);
		cmbType.setText(item.getText(4));
		cmbType.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (!item.isDisposed()) {
					item.setText (4, cmbType.getText ());					
				}
			}
		});		
		
		editorKey.horizontalAlignment = SWT.LEFT;
		editorKey.grabHorizontal = true;
		editorKey.minimumWidth = 50;
		editorValue.horizontalAlignment = SWT.LEFT;
		editorValue.grabHorizontal = true;
		editorValue.minimumWidth = 50;
		// The button and combo do not stretch, so they keep their minimum widths inside the narrow
		// columns 3 and 4.
		editorButton.horizontalAlignment = SWT.LEFT;
		editorButton.grabHorizontal = false;
		editorButton.minimumWidth = 25;
		editorType.horizontalAlignment = SWT.LEFT;
		editorType.grabHorizontal = false;
		editorType.minimumWidth = 50;
		
		editorKey.setEditor(txtKey, item, 1);
		editorValue.setEditor(txtValue, item, 2);
		editorButton.setEditor(btnDialog, item, 3);
		editorType.setEditor(cmbType, item, 4);
		txtKey.setFocus();
	}

	/**
	 * Arrow up moves only when the row is below the first; arrow down moves only when it is above
	 * the last. Example: with 3 rows and row 2 selected, down does nothing because 2 is not less
	 * than 2. Other keys are ignored.
	 */
	private void determineIfDirectionalTableMovement(int keyCode) {
		if(keyCode == SWT.ARROW_UP) {
			int idx = table.getSelectionIndex();
			if(idx > 0) {
				table.setSelection(idx-1);
				setSelectedRow();
			}
		} else if(keyCode == SWT.ARROW_DOWN) {
			int idx = table.getSelectionIndex();
			if(idx < table.getItemCount()-1) {
				table.setSelection(idx+1);
				setSelectedRow();
			}
		}
	}
	
	/**
	 * Fill the form data fields from Map object
	 */
	private void populateFormDataFields() {
		// An empty string in attributeMap counts as missing, so the predefined value is used in
		// that case too.
		String values = (String)attributeMap.get("FORM_DATA");
		if((values == null || values.length() == 0) && predefinedAttrMap.containsKey("FORM_DATA")) {
			values = (String)predefinedAttrMap.get("FORM_DATA");
		}

		if(values == null || values.length() == 0) {
	   		// With no stored data, the table starts with a single placeholder row already selected
	   		// and showing its editors.
	   		TableItem item = new TableItem (table, SWT.NONE);
			item.setImage(0, ImageManager.imgTableRowCurrent16);
			item.setText(1, LocalizedText.getLocalizedString("COL_KEY_NAME"));
			item.setText(2, "");
			item.setText(3, "...");
			item.setText(4, "File");

			table.setSelection(new TableItem[] {item});					
			setSelectedRow();
			return;
		}

		// Rows are separated by control character 30 and fields by character 31, matching
		// saveFormDataFields. Example: "user"+31+"bob"+31+"Text"+30 splits into one row (the
		// trailing empty piece is dropped by split) holding the three fields user, bob and Text.
		String[] pairs = values.split(new String(new char[] {(char)30}));
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			String[] thisPair = pair.split(new String(new char[] {(char)31}));
			// Missing value or type fields fall back to "" and "File" below.
			if(thisPair.length == 0) continue;
			String key = thisPair[0];
			String value = "";
			if(thisPair.length > 1) {
				value = thisPair[1];
			}
			String type = "File";
			if(thisPair.length > 2) {
				type = thisPair[2];
			}
	   		TableItem item = new TableItem (this.table, SWT.NONE);
			item.setImage(0, ImageManager.imgTableRowCurrent16);
			item.setText(1, key);
			item.setText(2, value);
			item.setText(3, "...");
			item.setText(4, type);

			// Selecting each row as it is added leaves the last row selected, with the editors on
			// it, once the loop ends.
			table.setSelection(new TableItem[] {item});					
			setSelectedRow();
		}		
	}

	/**
	 * Save the form data fields to the attribute map
	 */
	private void saveFormDataFields() {
		// Builds the string in the same layout that populateFormDataFields reads: key, 31, value,
		// 31, type, 30 for each kept row. For example, rows (a,1,File) and (b,2,Text) give a 31 1
		// 31 File 30 b 31 2 31 Text 30.
		String appValues = "";
   		TableItem[] items = this.table.getItems();
   		for (int i=0; i<items.length; i++) {
			TableItem item = items[i]; 
			String key = item.getText(1);
			String value = item.getText(2);
			String type = item.getText(4);
			// Rows whose key still equals the localized key heading, or whose value equals the
			// localized value heading, are left out.
			if(key.equals(LocalizedText.getLocalizedString("COL_KEY_NAME"))
					|| value.equals(LocalizedText.getLocalizedString("COL_KEY_VAL")) ) continue;
			appValues += key + (char)31 + value + (char)31 + type + (char)30;
		}
		// With no rows, or with every row skipped, an empty string is stored; the next populate
		// then treats it as missing and falls back to the predefined map.
		attributeMap.put("FORM_DATA", appValues);
	}
}
