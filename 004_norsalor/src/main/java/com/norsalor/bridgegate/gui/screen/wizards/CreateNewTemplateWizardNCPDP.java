/*
 * Shows a modal SWT wizard step that lists NCPDP templates for a chosen release and lets the user
 * check one of them. Choices go into the props map, which is shared with the screens before and
 * after this one. The constructor builds and lays out the widgets, fills the table through
 * populateTable, then runs its own event loop until the shell is disposed. populateTable first
 * looks for .json files in the release directory, then in an inbound_templates or
 * outbound_templates subfolder, and falls back to root names read from the release XSD through
 * populateTable2. Back and Next dispose this shell and open the neighbouring wizard screen with
 * the same props map.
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

public class CreateNewTemplateWizardNCPDP implements TemplateWizardConstants {

	Shell shell;
	Tree workflowGroupNavigatorTree;
	BridgeGateController bc = BridgeGateController.getInstance();
	ClientController client = ClientController.getInstance();
	/**
	 * The Display comes from the Session attribute "DISPLAY"; the shell and the event loop at the
	 * end of the constructor both use it.
	 */
	Display display = (Display)Session.getAttribute("DISPLAY");
	Table table;
	/**
	 * Stays at -1 until a Template or Description header is clicked, which sets it to 1 or 2; the
	 * KeyDown type-ahead only works once it is above 0.
	 */
	int selectedColumnIdx = -1;
	/**
	 * Shared wizard state: this screen reads SCREEN_TYPE, NCPDP_RELEASE, NCPDP_STANDARD, ROOT and
	 * COPYFILEDIR, and writes COPYFILE, ROOT, TYPE, COPYFILEDIR, TEMPLATETYPE and XSD.
	 */
	Map<String, Object> props;
	boolean isInbound;
	/**
	 * Column index under the last mouse-down in the table, read and reset to -1 by the selection
	 * listener.
	 */
	int cellToFocusOn = -1;

	/**
	 * Does not return until the shell is disposed, because it runs its own readAndDispatch loop; a
	 * screen opened from Back or Next runs its loop nested inside this screen's listener.
	 */
	public CreateNewTemplateWizardNCPDP(Tree tr, Map<String, Object> props) {

		workflowGroupNavigatorTree = tr;
		this.props = props;

		// Any SCREEN_TYPE other than "INBOUND", including a missing one, is treated as outbound
		// here and in every later check.
		if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
			isInbound = true;
		} else {
			isInbound = false;
		}

		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);

		if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
			shell.setText(LocalizedText.getLocalizedString("TIT_NEW_IN_TEM_WIZ")); 
		} else {
			shell.setText(LocalizedText.getLocalizedString("TIT_NEW_OUT_TEM_WIZ")); 
		}

		shell.setSize(495, 495);
		shell.setImage(ImageManager.imgApplicationIcon16);

		// If there is an old rectangle instance, use it bounds to set the bounds of new screen
		if (ClientController.getWizardLocation() != null) {
			Rectangle rect = ClientController.getWizardLocation();
			shell.setBounds(rect);

		} else { // It is the first instance

			Rectangle rect = shell.getBounds();
			int x = XMLEditor.getCenterXofWorkbench(rect.width);
			int y = XMLEditor.getCenterYofWorkbench(rect.height);
			shell.setLocation(x, y);
		}

		// Closing the shell this way stores its bounds, as the Back, Next and Cancel buttons do.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {

				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);
			}
		});

		shell.addListener(SWT.Traverse, new Listener() {

			@Override
			public void handleEvent(Event e) {

				// Escape disposes the shell directly, and dispose() does not fire shellClosed, so
				// the bounds are not stored on this path.
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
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

		table = new Table(shell, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Makes the check boxes act like radio buttons: every row except the clicked one is
		// unchecked. COPYFILE becomes COPYFILEDIR plus a separator plus the row's data; if
		// COPYFILEDIR is absent, it is the row data alone.
		table.addListener(SWT.Selection, new Listener() {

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

					if(item != thisItem) {
						thisItem.setChecked(false);

					} else {
						table.setSelection(thisItem);

						// A click that landed in column 1 or 2 toggles the row's check, so
						// clicking the text works like clicking the box. Example: clicking the
						// Description of an unchecked row sets cellToFocusOn to 2, and this branch
						// checks the row. The reset to -1 makes the toggle happen once per click.
						if(cellToFocusOn > 0) {
							cellToFocusOn = -1;

							if(thisItem.getChecked()) {
								thisItem.setChecked(false);
							} else {
								thisItem.setChecked(true);
							}
						}
					}
				}
			}
		});

		// Type-ahead: selects the first row whose text in the last clicked column starts with the
		// typed character, ignoring case. For example, after clicking the Template header,
		// pressing "m" selects a "Master" row. Only the selection moves; check states are
		// untouched.
		table.addListener(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event event) {
				TableItem[] items = table.getItems();

				String keyDownStr = String.valueOf(event.character).toUpperCase();

				for (int i = 0; i < items.length; i++) {
					TableItem thisItem = items[i];

					if((selectedColumnIdx > 0 && thisItem.getText(selectedColumnIdx) != null && 
							thisItem.getText(selectedColumnIdx).toUpperCase().startsWith(keyDownStr))) {

						table.setSelection(thisItem);
						break;
					}
				}
			}
		});

		// Finds the column under the pointer, walking rows from the top visible one. The walk
		// stops at the first row with no cell intersecting the client area, so rows scrolled out
		// of view below are never tested.
		table.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(Event event) {
				final Rectangle clientArea = table.getClientArea();

				Point pt = new Point(event.x, event.y);

				int index = table.getTopIndex();

				while (index < table.getItemCount()) {
					boolean visible = false;

					TableItem item = table.getItem(index);

					for (int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);

						if (rect.contains(pt)) {
							cellToFocusOn = i;
						}

						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}

					// Leaving early keeps cellToFocusOn at the value found so far.
					if (!visible) return;
					index++;
				}
			}
		});

		// Column 0 has no text and only shows each row's check box; populateTable and
		// populateTable2 fill columns 1 and 2.
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText("");
		column.setWidth(40);

		column = new TableColumn(table, SWT.NONE);
		column.setText("Template");
		column.setWidth(130);
		column.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				selectedColumnIdx = 1;
			}
		});

		column = new TableColumn(table, SWT.NONE);
		column.setText("Description");
		column.setWidth(300);
		column.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				selectedColumnIdx = 2;
			}
		});


		Label lblLine = new Label(shell, SWT.NONE);
		lblLine.setImage(ImageManager.imgLine);

		Button btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK")); 
		btnBack.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {

				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);

				shell.dispose();

				// The previous screen receives the same props map, so values set here, such as
				// COPYFILEDIR, stay in it.
				new CreateNewTemplateWizardMain(workflowGroupNavigatorTree, props);
			}
		});

		Button btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT")); 
		btnNext.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {

				// ROOT takes the Template text of the first checked row; if no row is checked,
				// ROOT keeps its earlier value.
				TableItem[] items = table.getItems();

				for (int i = 0; i < items.length; i++) {
					TableItem thisItem = items[i];

					if(thisItem.getChecked()) {
						props.put("ROOT", thisItem.getText(1));
						break;
					}
				}

				// TYPE is set to NCPDP whether or not a row was checked.
				props.put("TYPE", "NCPDP");
				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);

				shell.dispose();

				new CreateNewTemplateWizardEnterName(workflowGroupNavigatorTree, props);
			}
		});

		Button btnFinish = new Button(shell, SWT.PUSH);
		btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH")); 
		// Finish never becomes enabled on this step, so it gets no listener.
		btnFinish.setEnabled(false);

		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL")); 
		btnCancel.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {

				Rectangle rect = shell.getBounds();
				ClientController.setWizardLocation(rect);

				shell.dispose();
			}
		});

		FormLayout form = new FormLayout();
		shell.setLayout(form);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(100, -47);
		data.height = 40;
		lblBlueSwoosh.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, -47);
		data.height = 20;
		lblTitle.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblTitle, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, -47);
		data.height = 20;
		lblDescription.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblBlueSwoosh, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 5;
		lblBlackLine.setLayoutData(data);

		data = new FormData();
		// The table starts 100 px below the top edge, ends 60 px above the bottom and is inset 30
		// px on each side, which leaves room for the header labels and the button row.
		data.top = new FormAttachment(0, 100);
		data.left = new FormAttachment(0, 30);
		data.right = new FormAttachment(100, -30);
		data.bottom = new FormAttachment(100, -60);
		table.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -45);
		lblLine.setLayoutData(data);

		// Buttons are chained from right to left: Cancel sits 75 px from the right edge, Finish
		// and then Next each sit 4 px to the left of the previous one, and Back touches Next.
		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.left = new FormAttachment(100, -75);
		data.height = 22;
		data.width = 70;
		btnCancel.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.right = new FormAttachment(btnCancel, -4);
		data.width = 70;
		data.height = 22;
		btnFinish.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.right = new FormAttachment(btnFinish, -4);
		data.width = 70;
		data.height = 22;
		btnNext.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -30);
		data.right = new FormAttachment(btnNext, 0);
		data.width = 70;
		data.height = 22;
		btnBack.setLayoutData(data);

		// NCPDP_RELEASE names the release folder, and the NCPDP part of the NCPDP_STANDARD path
		// picks the data_formats subfolder.
		String type = (String)props.get("NCPDP_RELEASE");
		String parentDir = (String)props.get("NCPDP_STANDARD");
		String root = (String)props.get("ROOT");

		// ROOT is passed through so that a root chosen earlier is checked again when the user
		// returns to this screen.
		populateTable(type, parentDir, root);

		// Pressing Enter triggers Next.
		shell.setDefaultButton(btnNext);
		shell.open();
		
		// Styles are changed after open(), once the widgets exist on screen.
		Utils.changeStyles(shell);
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Populates the table with the NCPDP template files of the given release, or with the
	 * possible root elements of the release XSD when no template files exist.
	 * @param type the NCPDP release directory name
	 * @param parentDir the NCPDP standard path
	 * @param selectedRoot the root element to check initially
	 */
	private void populateTable(String type, String parentDir, String selectedRoot) {

		// Takes the text from the last "NCPDP" up to the last separator. Example:
		// "/a/NCPDP/Telecom/file" gives "NCPDP/Telecom". A path without "NCPDP" makes lastIndexOf
		// return -1 and substring throw.
		String ncpdpDir = parentDir.substring(parentDir.lastIndexOf("NCPDP"), parentDir.lastIndexOf(File.separator));
		String fileLocation = bc.getBridgeGateRootDir() + File.separator + "conf" + File.separator + "data_formats" + 
								File.separator + ncpdpDir + File.separator + type;
		File templateDir = new File(fileLocation);
		// When the folder does not exist, the table stays empty and TEMPLATETYPE is not set.
		if(templateDir.isDirectory()) {

			// Set to true only when the files come straight from the release folder; the file-name
			// splitting below depends on it.
			boolean reqResp = true;

			String[] files = null;

			if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
				files = templateDir.list(new FileFilter("*.json"));
			} else {
				files = templateDir.list(new FileFilter("*.json"));
			}

			File templateFldr = null;
			// File.list returns null when the folder is missing, so a missing folder and an empty
			// folder both lead to the direction-specific subfolder.
			if(files == null || files.length == 0) {
				reqResp = false;

				if("INBOUND".equals(props.get("SCREEN_TYPE"))) {
					templateFldr = new File(templateDir.getAbsolutePath() + File.separator + "inbound_templates");
					files = templateFldr.list(new FileFilter("*.json"));
				} else {
					templateFldr = new File(templateDir.getAbsolutePath() + File.separator + "outbound_templates");
					files = templateFldr.list(new FileFilter("*.json"));
				}
			}

			if(files != null && files.length > 0) {

				// COPYFILEDIR points at whichever folder supplied the files; the selection
				// listener puts it in front of the chosen file name.
				if(templateFldr != null) {
					props.put("COPYFILEDIR", templateFldr.getAbsolutePath());
				} else {
					props.put("COPYFILEDIR", templateDir.getAbsolutePath());
				}

				Arrays.sort(files);

				String ext = ".json";

				for (int j = 0; j < files.length; j++) {
					String fileName = files[j];

					TableItem item = new TableItem(table, SWT.NONE);
					// With reqResp, "ABC Some desc.json" gives Template "ABC" and Description
					// "Some desc". For a subfolder file with a space, both columns get the name
					// without ".json". A name with no space that contains "master" gets Template
					// "Master". Any other name gives a row with blank text that still carries its
					// file name.
					if(fileName.indexOf(" ") > -1 && reqResp) {
						item.setText(1, fileName.substring(0, fileName.indexOf(" ")));
						item.setText(2, fileName.substring(fileName.indexOf(" ") + 1, fileName.lastIndexOf(ext))); 

					} else if (fileName.indexOf(" ") > -1 && !reqResp) {
						item.setText(1, fileName.substring(0, fileName.lastIndexOf(ext)));
						item.setText(2, fileName.substring(0, fileName.lastIndexOf(ext))); 

					} else if (fileName.contains("master")) {
						item.setText(1, "Master");
						item.setText(2, fileName.substring(0, fileName.lastIndexOf(ext)));
					}

					// The raw file name is kept as row data so the selection listener can build
					// COPYFILE from it.
					item.setData(fileName);
				}

				props.put("TEMPLATETYPE", "FROMCOPY");

			} else {
				// Drops the first character of the release name; for example, "R10" gives
				// "ncpdp_10.xsd". An empty release name makes substring(1) throw.
				String xsdType = type.substring(1);
				fileLocation = templateDir.getAbsolutePath() + File.separator + "ncpdp_" + xsdType + ".xsd";
				File file = new File(fileLocation);
				// When the XSD is missing as well, the table stays empty and TEMPLATETYPE is not
				// set.
				if(file.exists()) {
					populateTable2(file, type, selectedRoot);
					props.put("TEMPLATETYPE", "FROMXSD");
				}
			}
		}
	}

	/**
	 * Reads the possible root names from the XSD with the converter for the current direction.
	 * Each root gets one row, with the root plus "Description" as its description, and the row
	 * equal to selectedRoot starts checked. These rows carry no data. The converter is stored
	 * under XSD even when it finds no roots. Any exception is shown in an ExceptionScreen and
	 * leaves XSD unset, while the caller still sets TEMPLATETYPE to FROMXSD.
	 */
	private void populateTable2(File file, String type, String selectedRoot) {

		try {

			if(isInbound) {
				XSDToInboundTemplate xsdIn = new XSDToInboundTemplate(file.getAbsolutePath());
				Collection possibleRoots = xsdIn.getPossibleRootNames();
				// A null collection adds no rows, not even the N/A placeholder below.
				if(possibleRoots != null) {
					Iterator itr = possibleRoots.iterator();
					while(itr.hasNext()) {
						String root = (String)itr.next();
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(1, root);
						item.setText(2, root + "Description");

						if(root.equals(selectedRoot)) {
							item.setChecked(true);
						}
					}

					// The table is empty before this method runs, because populateTable only calls
					// it when no JSON rows were added; so a zero count means the XSD listed no
					// roots.
					if(table.getItemCount() == 0) {
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(1, "N/A");
						item.setText(2, LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM")); 
					}
				}

				props.put("XSD", xsdIn);

			} else {

				XSDToOutboundTemplate xsdOut = new XSDToOutboundTemplate(file.getAbsolutePath());

				// Same steps as the inbound branch, using the outbound converter.
				Collection possibleRoots = xsdOut.getPossibleRootNames();
				if(possibleRoots != null) {
					Iterator itr = possibleRoots.iterator();
					while(itr.hasNext()) {
						String root = (String)itr.next();
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(1, root);
						item.setText(2, root + "Description");
						
						if(root.equals(selectedRoot)) {
							item.setChecked(true);
						}
					}

					if(table.getItemCount() == 0) {
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(1, "N/A");
						item.setText(2, LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM")); 
					}
				}

				props.put("XSD", xsdOut);
			}

		} catch (Exception e) {
			new ExceptionScreen(e);
		}
	}
}
