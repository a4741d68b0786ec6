/*
 * Builds a modal SWT dialog that lists the JSON template files for an XML data format and lets the
 * user tick one of them before moving to the next wizard step. The constructor reads the screen
 * type and paths from the shared props map, fills the table through populateTable, and then runs
 * its own event loop until the shell is disposed, so it does not return while the dialog is open.
 * Selecting a row writes the file's path into props under COPYFILE, Next writes the checked row's
 * name under ROOT and opens the name step, and Back reopens the main step with the same map. Back,
 * Next, Cancel and the window's close event store the shell bounds in ClientController so the
 * following step opens in the same place.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileFilter;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;
import com.norsalor.bridgegate.importUtils.xml.XSDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToOutboundTemplate;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;

/**
 * Wizard step 1 for xml
 */
public class CreateNewTemplateWizardXML implements TemplateWizardConstants {
	Shell shell;
	Tree workflowGroupNavigatorTree;
	BridgeGateController bc = BridgeGateController.getInstance();
	ClientController client = ClientController.getInstance();
	Display display = (Display)Session.getAttribute("DISPLAY");
	Table table;
	/**
	 * Stays -1 until the Template column header is clicked, which sets it to 1; keyboard
	 * type-ahead only runs once it is above 0.
	 */
	int selectedColumnIdx = -1;
	Map<String, Object> props;
	boolean isInbound;
	
	/**
	 * Column index of the cell under the last mouse press, written by the MouseDown listener and
	 * read and reset to -1 by the Selection listener.
	 */
	int cellToFocusOn = -1;

	public CreateNewTemplateWizardXML(Tree tr, Map<String, Object> props) { 
		workflowGroupNavigatorTree = tr;
		this.props = props;
		// A missing SCREEN_TYPE or any value other than "INBOUND" makes this an outbound wizard.
		if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
			isInbound = true;
		} else {
			isInbound = false;
		}
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
		if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
			shell.setText(LocalizedText.getLocalizedString("TIT_NEW_IN_TEM_WIZ"));
		} else {
			shell.setText(LocalizedText.getLocalizedString("TIT_NEW_OUT_TEM_WIZ"));
		}
		shell.setSize(495, 495);
		shell.setImage(ImageManager.imgApplicationIcon16);
		// Reuses the bounds stored by the previous wizard step if there are any; otherwise the
		// 495x495 shell is centred on the workbench.
		if (ClientController.getWizardLocation() != null) {
			Rectangle rect =ClientController.getWizardLocation();
			shell.setBounds(rect);
		} else {
			Rectangle rect = shell.getBounds();
			int x = XMLEditor.getCenterXofWorkbench(rect.width);
			int y = XMLEditor.getCenterYofWorkbench(rect.height);
			shell.setLocation(x, y);
		}
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);
			}
		});
		// Escape disposes the shell directly, without storing its bounds as Cancel does.
		shell.addListener(SWT.Traverse, new Listener(){
			public void handleEvent(Event e){
				switch(e.detail){
					case SWT.TRAVERSE_ESCAPE:
						shell.dispose();
				}
			}
		});

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
			lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD1_TIT"));
		} else {
			lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_OUTBOUND_WIZARD1_TIT"));
		}
		Label lblDescription = new Label(shell, SWT.NONE); 
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
			lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD1_DESC"));
		} else {
			lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_OUTBOUND_WIZARD1_DESC"));
		}
		Label lblBlackLine = new Label(shell, SWT.NONE); 
		lblBlackLine.setImage(ImageManager.imgBlackLine);
		Label lblBlueSwoosh = new Label(shell, SWT.NONE); 
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		table = new Table (shell, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
	    table.setHeaderVisible(true);
	    table.setLinesVisible(true);
	    // Builds COPYFILE as COPYFILEDIR plus a separator plus the file name kept in the row's
	    // data; with no COPYFILEDIR only the bare name is stored. Every other row is unchecked, so
	    // at most one row stays ticked. If the press landed in column 1 or higher, the check state
	    // is also flipped, so clicking the name toggles the box as well; a press in the check
	    // column leaves cellToFocusOn at 0 and nothing extra is flipped.
	    table.addListener(SWT.Selection, new Listener(){
			@Override
			public void handleEvent(Event event) {
				TableItem item = (TableItem)event.item;
				String fileDir = "";
				if(props.get("COPYFILEDIR") != null) {
					fileDir = props.get("COPYFILEDIR") + File.separator;
				}
				props.put("COPYFILE", fileDir + item.getData());
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					TableItem thisItem = items[i];
					if(item != thisItem){
						thisItem.setChecked(false);
					} else {
						table.setSelection(thisItem);
						// Resetting to -1 first means a later selection made without a new mouse
						// press, such as from the keyboard, does not toggle the box again.
						if(cellToFocusOn > 0) {
							cellToFocusOn = -1;
							if(thisItem.getChecked()){
								thisItem.setChecked(false);
							} else {
								thisItem.setChecked(true);
							}
						}
					}
				} 
			}
		});

		// Upper-cases the typed character and selects the first row whose text in the chosen
		// column starts with it, so typing "o" selects the first template name beginning with "O"
		// or "o".
		table.addListener(SWT.KeyDown, new Listener(){
			@Override
			public void handleEvent(Event event) {
				TableItem[] items = table.getItems();
				String keyDownStr = String.valueOf(event.character).toUpperCase();
				for (int i = 0; i < items.length; i++) {
					TableItem thisItem = items[i];
					if (selectedColumnIdx > 0 && thisItem.getText(selectedColumnIdx) != null && thisItem.getText(selectedColumnIdx).toUpperCase().startsWith(keyDownStr)) {
						table.setSelection(thisItem);
						break;
				}
			}
		}
	  });

	  // Walks the rows from the top visible one and records the column of any cell containing the
	  // click point. The walk stops at the first row with no cell intersecting the client area, so
	  // only visible rows are tested; a click on the name of any visible row sets cellToFocusOn to
	  // 1.
	  table.addListener(SWT.MouseDown, new Listener () {
			public void handleEvent (Event event) {
				Rectangle clientArea = table.getClientArea ();
				Point pt = new Point (event.x, event.y);
				int index = table.getTopIndex ();
				while (index < table.getItemCount ()) {
					boolean visible = false;
					TableItem item = table.getItem (index);
					for (int i=0; i<table.getColumnCount (); i++) {
						Rectangle rect = item.getBounds (i);
						if(rect.contains(pt)){
							cellToFocusOn = i; 
						}
						if (!visible && rect.intersects (clientArea)) {
							visible = true;
						}
					}
					if (!visible) return;
					index++;
				}
			}
		});
	  // Column 0 holds only the check box, with an empty 40-pixel header; column 1 shows each
	  // template's base name.
	  TableColumn column = new TableColumn (table, SWT.NONE);
	  column.setText("");
	  column.setWidth(40);
	  column = new TableColumn (table, SWT.NONE);
	  column.setText("Template");
	  column.setWidth(430);
	  column.addListener(SWT.Selection, new Listener() {
		public void handleEvent(Event event) {
			selectedColumnIdx = 1;					
		}
	});

		Label lblLine = new Label(shell, SWT.NONE); 
		lblLine.setImage(ImageManager.imgLine);
		Button btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
		btnBack.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				Rectangle rect = shell.getBounds(); 
				ClientController.setWizardLocation(rect);
				shell.dispose();
				new CreateNewTemplateWizardMain(workflowGroupNavigatorTree,props);
			}
		});
		Button btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
		// Takes the name text of the first checked row; if none is checked, ROOT keeps whatever
		// value props already held. The step is closed before the name step is built, and that
		// step's constructor runs inside this shell's event loop.
		btnNext.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {

				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					TableItem thisItem = items[i];
					if(thisItem.getChecked()){
						props.put("ROOT", thisItem.getText(1));
						break;
					}
				}
				Rectangle rect = shell.getBounds(); 
				ClientController.setWizardLocation(rect);
				shell.dispose();
				new CreateNewTemplateWizardEnterName(workflowGroupNavigatorTree,props);
							
			}
		});
		Button btnFinish = new Button(shell, SWT.PUSH);
		btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
		// Finish is shown but disabled in this step.
		btnFinish.setEnabled(false); 

		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = shell.getBounds(); 
				ClientController.setWizardLocation(rect);
				shell.dispose();
			}
		});
		// The swoosh image is pinned 47 pixels from the right edge, with the title and description
		// filling the width to its left and the black line beneath it. The table sits 100 pixels
		// from the top and 60 from the bottom with 30-pixel side margins. The bottom row runs
		// right to left as Cancel, Finish, Next and Back, each 70x22 and 30 pixels above the
		// bottom edge, with 4-pixel gaps except between Back and Next.
		FormLayout form = new FormLayout();
		shell.setLayout(form);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(100, - 47);
		data.height = 40;
		lblBlueSwoosh.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, - 47);
		data.height = 20;
		lblTitle.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTitle, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, - 47);
		data.height = 20;
		lblDescription.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblBlueSwoosh, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 5;
		lblBlackLine.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 100);
		data.left = new FormAttachment(0, 30);
		data.right = new FormAttachment(100, -30);
		data.bottom = new FormAttachment(100, - 60);
		table.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(100, - 45);		
		lblLine.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(100, - 30);
		data.left = new FormAttachment(100, - 75);
		data.height = 22;
		data.width = 70;
		btnCancel.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(100, - 30);
		data.right = new FormAttachment(btnCancel, -4);
		data.width = 70;
		data.height = 22;
		btnFinish.setLayoutData(data);		
		data = new FormData();
		data.top = new FormAttachment(100, - 30);
		data.right = new FormAttachment(btnFinish, -4);
		data.width = 70;
		data.height = 22;
		btnNext.setLayoutData(data);		
		data = new FormData();
		data.top = new FormAttachment(100, - 30);		
		data.right = new FormAttachment(btnNext, 0);
		data.width = 70;
		data.height = 22;
		btnBack.setLayoutData(data);		
		
		String type = (String)props.get("XML_TEMPLATE");
		String parentDir = (String)props.get("XML_DATA");
		String root = (String)props.get("root");
		// XML_DATA must be a path containing "data_formats" and "XML" joined by the platform
		// separator, as populateTable cuts the directory out of it.
		populateTable(type, parentDir, root);
		shell.setDefaultButton(btnNext);
		shell.open();
		Utils.changeStyles(shell);
		// Keeps dispatching events until a handler disposes the shell, so the constructor blocks
		// for the whole life of this step.
		while(!shell.isDisposed()){
			if(!display.readAndDispatch()){
				display.sleep();
			}
		}
	}
	/**
	 * The directory is cut from the last "data_formats<sep>XML" in parentDir up to the last
	 * separator, so ".../data_formats/XML/orders/a.xsd" gives "data_formats/XML/orders", and
	 * templates are read from <root>/conf/data_formats/XML/orders/<type>. If parentDir lacks that
	 * segment, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	private void populateTable(String type, String parentDir, String selectedRoot) {
		String xmlDir = parentDir.substring(parentDir.lastIndexOf("data_formats" + File.separator + "XML"), parentDir.lastIndexOf(File.separator));
		String fileLocation = bc.getBridgeGateRootDir() + File.separator + "conf" + File.separator + xmlDir + File.separator + type;
		File templateDir = new File(fileLocation);
		if (templateDir.isDirectory()) {
			boolean reqResp = true;
			String[] files = templateDir.list(new FileFilter("*.json"));
			File templateFldr = null;
			// With no JSON files directly in the type folder, the inbound_templates or
			// outbound_templates subfolder is listed instead, chosen by SCREEN_TYPE.
			if(files == null || files.length == 0){
				reqResp = false;
				if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
					templateFldr = new File(templateDir.getAbsolutePath() + File.separator + "inbound_templates");
					files = templateFldr.list(new FileFilter("*.json"));
				} else {
					templateFldr = new File(templateDir.getAbsolutePath() + File.separator + "outbound_templates");
					files = templateFldr.list(new FileFilter("*.json"));
				}
			}
			
			// COPYFILEDIR records the folder that was actually listed, so the Selection listener
			// can rebuild a full path from a row's file name. Rows are sorted by file name, column
			// 1 shows the name without its extension and the row data keeps the full name. If the
			// folder is missing or holds no JSON files, the table stays empty and neither
			// COPYFILEDIR nor TEMPLATETYPE is set.
			if (files != null && files.length > 0) {
				if(templateFldr != null){
					props.put("COPYFILEDIR", templateFldr.getAbsolutePath());
				} else {
					props.put("COPYFILEDIR", templateDir.getAbsolutePath());
				}
				Arrays.sort(files);
				for (int j = 0; j < files.length; j++) {
					String fileName = files[j];
					TableItem item = new TableItem (table, SWT.NONE);
					item.setText (1, FilenameUtils.getBaseName(fileName));
					item.setData(fileName);
				}  
				props.put("TEMPLATETYPE", "FROMCOPY");
			}
		}
	}

	@SuppressWarnings("unused")
	private void populateTable2(File file, String type, String selectedRoot) {
		try {
			if(isInbound){
				XSDToInboundTemplate xsdIn = new XSDToInboundTemplate(file.getAbsolutePath());
				Collection possibleRoots = xsdIn.getPossibleRootNames();
				if(possibleRoots != null){
					Iterator itr = possibleRoots.iterator();
					while(itr.hasNext()){
						String root = (String)itr.next();
						TableItem item = new TableItem (table, SWT.NONE);
						item.setText (1, root);
						if(root.equals(selectedRoot)) {
							item.setChecked(true);
						}
					}
					if(table.getItemCount() == 0) {
						TableItem item = new TableItem (table, SWT.NONE);
						item.setText (1, "N/A");
					}
				}
				props.put("XSD", xsdIn);
			} else {
				XSDToOutboundTemplate xsdOut = new XSDToOutboundTemplate(file.getAbsolutePath());
				Collection possibleRoots = xsdOut.getPossibleRootNames();
				if(possibleRoots != null){
					Iterator itr = possibleRoots.iterator();
					while(itr.hasNext()){
						String root = (String)itr.next();
						TableItem item = new TableItem (table, SWT.NONE);
						item.setText (1, root);
						if(root.equals(selectedRoot)) {
							item.setChecked(true);
						}
					}
					if(table.getItemCount() == 0) {
						TableItem item = new TableItem (table, SWT.NONE);
						item.setText (1, "N/A");
					}
				}
				props.put("XSD", xsdOut);
			}
		} catch (Exception e) {
			new ExceptionScreen(e);
		}
	}
}
