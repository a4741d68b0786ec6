/*
 * Shows a modal SWT dialog for editing a number pattern, a precision and a rounding flag on behalf
 * of a requesting screen. The constructor copies the requestor's controls into its own fields,
 * lays out the shell and then runs its own event loop, so the caller resumes only after the dialog
 * is closed. The Test button runs testIt, which formats sample input with DataFormatter. OK copies
 * the values back to the requestor controls and then writes them to a target chosen by the dialog
 * type. Escape and Cancel close the dialog without writing anything.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NumberPatternBuilderDialog
{
	Shell shell;
	Text txtNumberFormat;
	Text txtPrecision;
	Text txtTestData;
	Text txtTestResults;
	Button btnTest;
	Button btnUseRoundingForFloats;
	/**
	 * These three hold the caller's controls, which receive the edited values on OK. The precision
	 * and rounding entries stay null when the controls array is too short or holds another widget
	 * type.
	 */
	Text txtPattern_REQUESTOR;
	Text txtPrecision_REQUESTOR;
	Button btnUseRoundingForFloats_REQUESTOR;
	/**
	 * Holds one of the constants below; the OK handler uses it to decide how the target object is
	 * cast and updated.
	 */
	int type = 0;
	/**
	 * Cast by type on OK: a Field for OUTBOUND_FIELD and INBOUND_DATABASE_QUERY_FIELD, a HashMap
	 * for OUTBOUND_VARIABLE, and not read for the other types.
	 */
	Object object;

	public static final int OUTBOUND_FIELD = 0;
	public static final int OUTBOUND_DEFAULT_INT_FIELD_TYPE = 1;
	public static final int OUTBOUND_DEFAULT_FLOAT_FIELD_TYPE = 2;
	public static final int INBOUND_DATABASE_QUERY_FIELD = 3;
	public static final int OUTBOUND_VARIABLE = 4;
	/**
	 * Has no branch in the OK handler, so only the requestor controls are updated for this type.
	 */
	public static final int QUICK_ADD_DIALOG = 5;

	public NumberPatternBuilderDialog(Control[] controls, int dialogType, Object target)
	{

		try
		{
			txtPattern_REQUESTOR = (Text) controls[0];
		}
		catch (Exception e)
		{
			// The failure is shown but construction continues; the pattern control is read again
			// later when the text field is filled.
			new ExceptionScreen(e);
		}
		// the precision and rounding controls are optional
		try
		{
			// A missing array element or a wrong widget type is swallowed here, which leaves the
			// field null; every later use of it sits inside its own try block.
			txtPrecision_REQUESTOR = (Text) controls[1];
		}
		catch (Exception e)
		{
		}
		try
		{
			btnUseRoundingForFloats_REQUESTOR = (Button) controls[2];
		}
		catch (Exception e)
		{
		}

		type = dialogType;
		object = target;

		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		if ("CLEARSENSE".equals(ClientController.getProductBrand()))
		{
			shell.setText(LocalizedText.getLocalizedString("LBL_BG_CLIENT_CS"));
		}
		else
		{
			shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		}
		shell.setSize(650,400);
		shell.setImage(ImageManager.imgApplicationIcon16);
		display.getBounds();
		// The workbench centring uses the shell's bounds, so setSize must run before this for the
		// size of 650 by 400 to be taken into account.
		Rectangle rect = shell.getBounds();
		int x = XMLEditor.getCenterXofWorkbench( rect.width );
		int y = XMLEditor.getCenterYofWorkbench( rect.height );
		shell.setLocation (x, y);


		shell.addListener (SWT.Traverse, new Listener () {
			public void handleEvent (Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) shell.dispose ();
			}
		});


		
		
		
		
		
	    
	    

				
		Label lblTitle = new Label(shell, 0);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_NUMBER_PATTERN_BUILDER_TIT"));
		
		Label lblDescription = new Label(shell, 0);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		lblDescription.setText( "   " + LocalizedText.getLocalizedString("DIAG_NUMBER_PATTERN_BUILDER_DESC") );
		
		Label lblBlackLine = new Label(shell, 0);
		lblBlackLine.setImage(ImageManager.imgBlackLine);
		Label lblBlueSwoosh = new Label(shell, 0);
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);
		
		java.io.File file = new java.io.File(".");
		// The help page path is resolved against the process working directory plus the
		// RESOURCE_PATH session attribute.
		String url = file.getAbsolutePath() + "/../docs/" + String.valueOf(Session.getAttribute("RESOURCE_PATH")) + "/Workbench/dialogs/NumberFormatter.html";
		Browser browser = Session.createHelpScreen(shell, url);

		
		Label lblNumberFormat = new Label(shell, 0);
		lblNumberFormat.setText(LocalizedText.getLocalizedString("LBL_ENTER_NUM_FORMAT_HERE"));
		txtNumberFormat = new Text(shell, SWT.BORDER);
		txtNumberFormat.setText(txtPattern_REQUESTOR.getText());
		txtNumberFormat.setFocus();

		Label lblPrecision = new Label(shell, 0);
		lblPrecision.setText(LocalizedText.getLocalizedString("LBL_PRECISION"));
		txtPrecision = new Text(shell, SWT.BORDER);
		try
		{
			// With no precision control, the null dereference is caught and the field stays empty.
			txtPrecision.setText(txtPrecision_REQUESTOR.getText());
		}
		catch (Exception e)
		{
		}

		btnUseRoundingForFloats = new Button(shell, SWT.CHECK);
		btnUseRoundingForFloats.setText(LocalizedText.getLocalizedString("BTN_ALLOW_ROUNDING_FOR_FLOAT"));
		try
		{
			btnUseRoundingForFloats.setSelection(btnUseRoundingForFloats_REQUESTOR.getSelection());
		}
		catch (Exception e)
		{
			// Rounding defaults to checked when the caller supplied no rounding control.
			btnUseRoundingForFloats.setSelection(true);
		}


		Label lblTestData = new Label(shell, 0);
		lblTestData.setText(LocalizedText.getLocalizedString("LBL_TEST_DATA"));
		txtTestData = new Text(shell, SWT.BORDER);

		btnTest = new Button(shell, SWT.PUSH);
		btnTest.setText(LocalizedText.getLocalizedString("BTN_TEST_IT"));
		btnTest.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e){
				testIt();
			}
		});

		Label lblTestResults = new Label(shell, 0);
		lblTestResults.setText(LocalizedText.getLocalizedString("LBL_TEST_RESULTS"));
		txtTestResults = new Text(shell, SWT.BORDER);

		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(LocalizedText.getLocalizedString("BTN_OK"));
		okButton.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event){

				// The requestor controls are updated before the type-specific target, so they
				// change even for types that have no target branch.
				txtPattern_REQUESTOR.setText(txtNumberFormat.getText());
				txtPattern_REQUESTOR.setFocus();

				try
				{
					txtPrecision_REQUESTOR.setText(txtPrecision.getText());
				}
				catch (Exception e)
				{
				}

				try
				{
					btnUseRoundingForFloats_REQUESTOR.setSelection(btnUseRoundingForFloats.getSelection());
				}
				catch (Exception e)
				{
				}


				// Both Field-based types store the same three values; the precision is passed as
				// the raw text, so an empty or non-numeric entry is stored unchecked.
				if (type == INBOUND_DATABASE_QUERY_FIELD)
				{
					Field field = (Field) object;
					field.setPattern(txtNumberFormat.getText());
					field.setPrecision(txtPrecision.getText());
					field.setRound(btnUseRoundingForFloats.getSelection());
				}
				else if (type == OUTBOUND_FIELD)
				{
					Field field = (Field) object;
					field.setPattern(txtNumberFormat.getText());
					field.setPrecision(txtPrecision.getText());
					field.setRound(btnUseRoundingForFloats.getSelection());
				}
				else if (type == OUTBOUND_DEFAULT_INT_FIELD_TYPE)
				{
					// Edits the default number settings of the template stored in the session: the
					// INTEGER entry of its field-type map is changed in place, and the flag is
					// stored as the string TRUE or FALSE rather than a Boolean.
					OutboundTemplateMaintenance otMaint = (OutboundTemplateMaintenance) Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");
					HashMap fieldTypes = otMaint.getFieldTypeMap();	
					HashMap intMap = (HashMap) fieldTypes.get("INTEGER");
					intMap.put("PATTERN",txtNumberFormat.getText());
					intMap.put("PRECISION",txtPrecision.getText());
					intMap.put("ROUND", ( (btnUseRoundingForFloats.getSelection()) ? "TRUE" : "FALSE") );
				}
				else if (type == OUTBOUND_DEFAULT_FLOAT_FIELD_TYPE)
				{
					OutboundTemplateMaintenance otMaint = (OutboundTemplateMaintenance) Session.getAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE");
					HashMap fieldTypes = otMaint.getFieldTypeMap();		
					// Same as the integer branch, but writes into the FLOAT entry of the
					// field-type map.
					HashMap floatMap = (HashMap) fieldTypes.get("FLOAT");
					floatMap.put("PATTERN",txtNumberFormat.getText());
					floatMap.put("PRECISION",txtPrecision.getText());
					floatMap.put("ROUND", ( (btnUseRoundingForFloats.getSelection()) ? "TRUE" : "FALSE") );
				}
				else if (type == OUTBOUND_VARIABLE)
				{
					// For a variable the target is the settings map itself, filled under the same
					// PATTERN, PRECISION and ROUND keys.
					HashMap hm = (HashMap) object;
					hm.put("PATTERN",txtNumberFormat.getText());
					hm.put("PRECISION",txtPrecision.getText());
					hm.put("ROUND", ( (btnUseRoundingForFloats.getSelection()) ? "TRUE" : "FALSE") );
				}

				// Disposing the shell ends the event loop at the bottom of the constructor, which
				// returns control to the caller.
				shell.dispose();
			}
	     });

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancelButton.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event){
				shell.dispose();
			}
	     });

		// manage the title area layout
		FormLayout form = new FormLayout();
		shell.setLayout(form);
		FormData data = new FormData();
		data.top = new FormAttachment(0,0);
		// An offset of -47 from the 100 percent edge reserves the rightmost 47 pixels for the
		// swoosh image. The title and description use the same offset so they stop just where it
		// begins.
		data.left = new FormAttachment(100,-47);
		data.height = 40;
		lblBlueSwoosh.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,-47);
		data.height = 20;
		lblTitle.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTitle,0);
		data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,-47);
		data.height = 20;
		lblDescription.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblBlueSwoosh, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 5;
		lblBlackLine.setLayoutData(data);

		data = new FormData();
		// The title and description take 20 pixels each and the swoosh 40 plus the 5-pixel line,
		// so the help browser at 60 pixels starts just below the header band.
		data.top = new FormAttachment(0, 60);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.height = 200;
		browser.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(browser, 10);
		data.left = new FormAttachment(0, 10);
		lblNumberFormat.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(browser, 10);
		// All labels sit at x=10 and every input sits at x=200, which lines the inputs up in one
		// column whatever the length of the localized label text.
		data.left = new FormAttachment(0, 200);
		data.width = 200;
		txtNumberFormat.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblNumberFormat, 8);
		data.left = new FormAttachment(0, 10);
		lblPrecision.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblNumberFormat, 8);
		data.left = new FormAttachment(0, 200);
		data.width = 50;
		txtPrecision.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblNumberFormat, 8);
		data.left = new FormAttachment(txtPrecision, 10);
		btnUseRoundingForFloats.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblPrecision, 8);
		data.left = new FormAttachment(0, 10);
		lblTestData.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblPrecision, 8);
		data.left = new FormAttachment(0, 200);
		data.width = 150;
		txtTestData.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblPrecision, 8);
		// The Test button is attached 1 pixel to the right of the test-data field, so it moves
		// whenever that field's width of 150 changes.
		data.left = new FormAttachment(txtTestData, 1);
		data.width = 50;
		data.height = 20;
		btnTest.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblTestData, 8);
		data.left = new FormAttachment(0, 10);
		lblTestResults.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTestData, 8);
		data.left = new FormAttachment(0, 200);
		data.width = 200;
		txtTestResults.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(100,-25);
		// The Cancel button is 70 wide with its left edge 75 pixels from the right, which leaves a
		// 5-pixel margin; OK is placed 4 pixels to its left.
		data.left = new FormAttachment(100,-75);
	    data.height = 22; 
	    data.width = 70; 
	    cancelButton.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(100,-25);
		data.right = new FormAttachment(cancelButton,-4);
		data.height = 22; 
	    data.width = 70; 
	    okButton.setLayoutData(data);
	    // Pressing Enter anywhere in the dialog runs the OK handler and therefore saves.
	    shell.setDefaultButton(okButton);
	    
	    shell.open();
	    Utils.changeStyles(shell);
	    // Standard SWT modal loop: it dispatches events and sleeps when idle until OK, Cancel or
	    // Escape disposes the shell.
	    while (!shell.isDisposed()) 
	    {
	    	if (!display.readAndDispatch()) 
	    		display.sleep();
	    }
	}

	/**
	 * Checks the inputs in a fixed order: test data, then pattern, then precision. Empty test data
	 * therefore reports the test-data error even when the pattern is also empty. On success the
	 * formatted text replaces the results field; every failure shows a message box and leaves the
	 * results unchanged.
	 */
	void testIt()
	{
		try
		{
			// The parsed value is discarded; this call only checks the input, and the original
			// text is what gets formatted below.
			Double.parseDouble(txtTestData.getText());
		}
		catch (NumberFormatException e)
		{
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_ENTER_A_VALID_NUMBER_FOR_TEST_DATA"));
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			return;
		}

		if (txtNumberFormat.getText().length() > 0)
		{
			try
			{
				DataFormatter formatter = new DataFormatter();
				boolean round = btnUseRoundingForFloats.getSelection();
				int precision = 0;

				try
				{
					// The precision is trimmed first, so " 2 " parses as 2. An empty field fails,
					// and the reset to "0" below means the next click tests with precision 0.
					precision = Integer.parseInt(txtPrecision.getText().trim());
				}
				catch (NumberFormatException e)
				{
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(LocalizedText.getLocalizedString("BOX_ENTER_VALID_NUMBER_FOR_PRECISION"));
					box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					box.open();
					txtPrecision.setText("0");
					return;
				}
				// The raw test text, the pattern, the precision and the rounding flag are passed;
				// the other arguments are fixed at -1, null, null and false.
				String result = formatter.formatFloat(txtTestData.getText(), -1, null, null, txtNumberFormat.getText(), false, precision, round);
				txtTestResults.setText( result );
			}
			catch (Exception e)
			{
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(LocalizedText.getLocalizedString("BOX_FORMAT_ENTERED_ISNT_VALID_FORMAT__CORRECT_IT"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return;
			}
		}
		else
		{
			// With an empty pattern the test is skipped and a warning is shown instead of an
			// error.
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(LocalizedText.getLocalizedString("BOX_NO_FORMAT_WAS_SPECIFIED__SEL_CANCEL_TO_CLS_DIALOG_AND_RET_TO_MAIN_SCREEN"));
			box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
			box.open();
			return;
		}

	}	
	
}
