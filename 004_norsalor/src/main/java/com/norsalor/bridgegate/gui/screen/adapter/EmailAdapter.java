/*
 * Builds the SWT form that edits one email adapter's settings and keeps them in attributeMap, a
 * map handed in by the caller and shared by every listener here. init turns the mask bits into
 * context flags and then runs either createInboundAdapter, for reading mail over POP3, IMAP or
 * MS_GRAPH, or createOutboundAdapter, for sending with recipients, subject, body, attachment and
 * optional authentication. Each builder creates its controls from the map's values and attaches
 * listeners that write back on focus loss or selection. It then calls handleAuthType and
 * handleProtocol to set visibility and remove stale keys, and attaches FormData last.
 * enableDisablePassword ties the zip password row to the compression state and runs again after
 * every change that can affect it.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard2;
import com.norsalor.bridgegate.gui.screen.workflow.SendDataScreen;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.SendData;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Extends AdapterBase, from which it inherits attributeMap, predefinedAttrMap, adapterComposite,
 * the zip and decompression widgets, getFontForControl and enableDisableDecryption. The fields
 * below are the email-specific controls; many of them exist on only one of the two forms.
 */
public class EmailAdapter extends AdapterBase {

    /**
     * Parent for the message boxes shown when a file name is rewritten. init reads it from Session
     * under SHELL before either builder runs, so the focus listeners see that value.
     */
    Shell shell;
	
	Label lblMailServer;
	Label lblPassword;
    Label lblEmailAddress;
    Label lblAuthType;
    Label lblCLientId;
    Label lblClentSecret;
    Label lblTenantId;
    Label lblCredentialsJson;
    Label lblRefreshToken;
    
	Text txtEmailAddress;
	Text txtMailServer;
	Text txtPassword;
    Text txtCLientId;
    Text txtCLientSecret;
    Text txtTenantId;
    Text txtCredentialsJson;
    Text txtRefreshToken;
    
	/**
	 * SSL and TLS are independent checkboxes stored as the strings TRUE and FALSE; on the inbound
	 * form the SSL state also chooses the PORT value.
	 */
	Button btnSSL;
	Button btnTLS;
    Button btnCLientId;
    Button btnClentSecret;
    Button btnTenantId;
    Button btnCredentialsJson;
    Button btnRefreshToken;

    /**
     * Offers BASIC_AUTH, GOOGLE_OAUTH2 and OUTLOOK_OAUTH2 as literal, unlocalized items, so its
     * text can be written to AUTH_TYPE unchanged and compared directly in handleAuthType.
     */
    Combo cmbAuthType;
    

	public Label lblProtocol;
	public Label lblReadData;
	public Label lblFolder;
	public Label lblAfterReading;
	
	/**
	 * cmbProtocol exists on both forms, with inbound items POP3, IMAP and MS_GRAPH and outbound
	 * items empty and MS_GRAPH. The folder, read data and after-reading combos are built only by
	 * createInboundAdapter.
	 */
	public Combo  cmbProtocol;
	public Combo  cmbReadData;
	public Combo  cmbFolder;
	public Combo  cmbAfterReading;
	
	Button btnEmailAddress;
	Button btnPassword;

	Label  lblTo;
	Label  lblBody;
	Label  lblFrom;
	Label  lblCC;
	Label  lblBCC;
	Label  lblSubject;
	Label  lblSendData;
	Label  lblAttachmentName;	
	Label  lblSmtpId;
	
	Text   txtTo;
	Text   txtFrom;
	Text   txtCC;
	Text   txtBCC;
	Text   txtSubject;
	Text   txtAttachmentName;
	Text   txtSmtpId;
	
	Combo  cmbSendData;
	
	Button btnBody;
	/**
	 * Outbound only: decides whether the authentication rows appear at all, and handleAuthType
	 * reads its selection on the outbound path before looking at the type.
	 */
	Button btnAuthenticate;
	Button btnAttachmentName;

	Button btnMailServer;
	Button btnTo;
	Button btnFrom;
	Button btnCC;
	Button btnBCC;
	Button btnSubject;
	Button btnSmtpId;

	/**
	 * Context flags set once by init from the mask. isDataConnectionDialog suppresses every "..."
	 * wizard button except the credentials JSON and refresh token ones, so those button fields
	 * stay null in that context.
	 */
	boolean isDataConnectionDialog = false;
	boolean isWorkFlowScreen = false;
	boolean isErrorHandlerScreen = false;

	/**
	 * isSendDataScreen is true only on the outbound form with the workflow bit and without the
	 * error handler bit; it turns on the check of the send step's source file mask against
	 * compression.
	 */
	boolean isSendDataScreen = false;
	boolean isGetDataScreen = false;

	/**
	 * Set only when mask bit 8 is present. Every listener that marks changes tests it for null
	 * first, so outside the dialog nothing is flagged dirty.
	 */
	DataConnectionDialog dialog;
	
	int mask;

	// Prefix of a masked secret shown in a text field; such text is not stored back
	public static final String STATIC_STRING_CHAR28 = new String(new char[]{(char) 28});
	
	/**
	 * Stores both maps and the mask, derives the context flags and builds at most one form. Bit
	 * 0x10 wins over 0x20, so 0x30 builds only the inbound form, and a mask with neither bit
	 * builds nothing. For example 0x18 gives a data connection dialog with the inbound form, and
	 * 0x22 gives the workflow send-data variant of the outbound form. enableDisablePassword runs
	 * afterwards because it reads widgets the builder has just created.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void init(Composite adapterComposite, HashMap hm,HashMap predDefMap ,int mask) {
		this.attributeMap = hm;
		this.predefinedAttrMap = predDefMap;
		this.mask = mask;
		 // Bit 8 is tested before bit 2, so a mask holding both marks only the data connection
		 // dialog and leaves isWorkFlowScreen false. The dialog reference is fetched from Session
		 // only in that case.
		 if ((mask & 8) != 0) { // data connection dialog
			 isDataConnectionDialog = true;
			 dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
		 }
		 else if ((mask & 2) != 0) { // workflow screen
			 isWorkFlowScreen = true;
		 }
		 shell = (Shell) Session.getAttribute("SHELL");
		 
		 if((mask & 0x10) != 0 ) { // data source
			 // Each branch sets all three screen flags explicitly, so at most one of them is true
			 // after init.
			 isGetDataScreen = true;
			 isSendDataScreen = false;
			 isErrorHandlerScreen = false;
			 createInboundAdapter(adapterComposite);	 
		 }
		 else if((mask & 0x20) != 0){ // data destination
			 // Bit 4 is tested before bit 2, so 0x26 marks the error handler screen. 0x20 alone
			 // leaves all three screen flags false but still builds the outbound form.
			 if ((mask & 4) != 0) { // error handler
				 isErrorHandlerScreen = true;
				 isSendDataScreen = false;
				 isGetDataScreen = false;
			 }
			 else if ((mask & 2) != 0) {
				 isSendDataScreen = true;
				 isGetDataScreen = false;
				 isErrorHandlerScreen = false;
			 }
			 createOutboundAdapter(adapterComposite);
		 }
		 enableDisablePassword();
	    // enableDisableDecryption is inherited; here and in every listener that reruns the zip
	    // password logic it is called right after enableDisablePassword.
	    enableDisableDecryption();


        // Called last, when the composite already holds every control of the chosen form.
        Utils.changeStyles(adapterComposite);
	}
	
	/**
	 * Builds the send-side form from top to bottom: server and SSL/TLS, recipients, subject,
	 * message id, send mode, body button, attachment name, authentication and compression
	 * checkboxes, zip type and inner name, credential rows, protocol, password and zip password.
	 * Visibility is then set from the map in this order: zip, send mode, send-data wildcard rule,
	 * authentication. After that both handlers run, and FormData is attached last.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void createOutboundAdapter(Composite comp) {
		// adapterComposite is inherited; assigning it first gives every control below, and the
		// later layout, one shared parent.
		adapterComposite = comp;
		//Mail server
		
		lblMailServer = new Label(adapterComposite, SWT.NONE);
		// handleProtocol, called near the end of this method, overwrites this label text in every
		// outbound branch, so the text set here shows only until then.
		lblMailServer.setText(LocalizedText.getLocalizedString(""));

		txtMailServer = new Text(adapterComposite, SWT.BORDER);
		// A missing key shows an empty field. Nothing is written back until the field loses focus,
		// so an untouched field leaves the key absent.
		txtMailServer.setText(attributeMap.get("CONNECTIONSTRING") != null ? ((String) attributeMap.get("CONNECTIONSTRING")) : "");
		txtMailServer.setFont(getFontForControl("CONNECTIONSTRING"));
		// Stores the text as typed, including the empty string, unlike the secret fields that
		// store null. It then reapplies getFontForControl for the key after the value changes.
		txtMailServer.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("CONNECTIONSTRING", txtMailServer.getText());
				txtMailServer.setFont(getFontForControl("CONNECTIONSTRING"));
			}
		});
		
		// The wizard button exists only outside the data connection dialog. The field's right edge
		// is set to -40 in that case to leave room for the button, and to -10 otherwise.
		if(!isDataConnectionDialog) {
			btnMailServer = new Button(adapterComposite, SWT.PUSH);
			btnMailServer.setText("...");
			btnMailServer.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						// The wizard receives the text field itself under TXT_REMOTE and the label
						// text under TYPE. Once its constructor returns, the field's current text
						// is copied into the map, so whatever the field holds then becomes the
						// stored value.
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtMailServer);
						props.put("TYPE", lblMailServer.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("CONNECTIONSTRING", txtMailServer.getText());
						txtMailServer.setFont(getFontForControl("CONNECTIONSTRING"));
					}
					catch(Throwable t)
					{
						// Any Throwable is shown in an ExceptionScreen instead of leaving the
						// listener, so a failure inside the wizard skips the copy into the map.
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		//SSL
		btnSSL = new Button(adapterComposite, SWT.CHECK);
		btnSSL.setText(LocalizedText.getLocalizedString("BTN_SSL"));
		// Selected only for the exact, case-sensitive string TRUE; an absent key, FALSE or
		// lower-case true all start unchecked.
		btnSSL.setSelection("TRUE".equals(attributeMap.get("SSL")));
		btnSSL.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The checkbox always writes TRUE or FALSE and never removes the key. It marks the
				// data connection dialog dirty when one is open.
				attributeMap.put("SSL", btnSSL.getSelection() ? "TRUE" : "FALSE");
				if(dialog != null) {
					dialog.dirty = true;
				}
			}
		});
		
		
		btnTLS = new Button(adapterComposite, SWT.CHECK);
		btnTLS.setText(LocalizedText.getLocalizedString("BTN_TLS"));
		// TLS is stored under its own key independently of SSL, so both can be TRUE at once; on
		// this form neither affects PORT.
		btnTLS.setSelection("TRUE".equals(attributeMap.get("TLS")));
		btnTLS.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				attributeMap.put("TLS", btnTLS.getSelection() ? "TRUE" : "FALSE");
				if(dialog != null) {
					dialog.dirty = true;
				}
			}
		});
		
		
		//To address
		lblTo = new Label(adapterComposite, SWT.NONE);
		lblTo.setText(LocalizedText.getLocalizedString(""));
		txtTo = new Text(adapterComposite, SWT.BORDER);
		// The recipient rows follow the server-field pattern with their own keys, TO_EMAIL,
		// FROM_EMAIL, CC_EMAIL and BCC_EMAIL. The text is stored as entered, with no address
		// parsing or splitting here.
		txtTo.setText(attributeMap.get("TO_EMAIL") != null ? ((String) attributeMap.get("TO_EMAIL")) : "");
		txtTo.setFont(getFontForControl("TO_EMAIL"));
		txtTo.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("TO_EMAIL", txtTo.getText());
				txtTo.setFont(getFontForControl("TO_EMAIL"));
			}
		});
		
		if(!isDataConnectionDialog) {
			btnTo = new Button(adapterComposite, SWT.PUSH);
			btnTo.setText("...");
			btnTo.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtTo);
						props.put("TYPE", lblTo.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("TO_EMAIL", txtTo.getText());
						txtTo.setFont(getFontForControl("TO_EMAIL"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		lblFrom = new Label(adapterComposite, SWT.NONE);
		lblFrom.setText(LocalizedText.getLocalizedString(""));
		txtFrom = new Text(adapterComposite, SWT.BORDER);
		txtFrom.setText(attributeMap.get("FROM_EMAIL") != null ? ((String) attributeMap.get("FROM_EMAIL")) : "");
		txtFrom.setFont(getFontForControl("FROM_EMAIL"));
		txtFrom.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("FROM_EMAIL", txtFrom.getText());
				txtFrom.setFont(getFontForControl("FROM_EMAIL"));
			}
		});
		
		if(!isDataConnectionDialog) {
			btnFrom = new Button(adapterComposite, SWT.PUSH);
			btnFrom.setText("...");
			btnFrom.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtFrom);
						props.put("TYPE", lblFrom.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("FROM_EMAIL", txtFrom.getText());
						txtFrom.setFont(getFontForControl("FROM_EMAIL"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		
		lblCC = new Label(adapterComposite, SWT.NONE);
		lblCC.setText(LocalizedText.getLocalizedString(""));
		txtCC = new Text(adapterComposite, SWT.BORDER);
		txtCC.setText(attributeMap.get("CC_EMAIL") != null ? ((String) attributeMap.get("CC_EMAIL")) : "");
		txtCC.setFont(getFontForControl("CC_EMAIL"));
		txtCC.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("CC_EMAIL", txtCC.getText());
				txtCC.setFont(getFontForControl("CC_EMAIL"));
			}
		});
		if(!isDataConnectionDialog) {
			btnCC = new Button(adapterComposite, SWT.PUSH);
			btnCC.setText("...");
			btnCC.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtCC);
						props.put("TYPE", lblCC.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("CC_EMAIL", txtCC.getText());
						txtCC.setFont(getFontForControl("CC_EMAIL"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		
		lblBCC = new Label(adapterComposite, SWT.NONE);
		lblBCC.setText(LocalizedText.getLocalizedString(""));
		txtBCC = new Text(adapterComposite, SWT.BORDER);
		txtBCC.setText(attributeMap.get("BCC_EMAIL") != null ? ((String) attributeMap.get("BCC_EMAIL")) : "");
		txtBCC.setFont(getFontForControl("BCC_EMAIL"));
		txtBCC.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("BCC_EMAIL", txtBCC.getText());
				txtBCC.setFont(getFontForControl("BCC_EMAIL"));
			}
		});
		
		if(!isDataConnectionDialog) {
			btnBCC = new Button(adapterComposite, SWT.PUSH);
			btnBCC.setText("...");
			btnBCC.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtBCC);
						props.put("TYPE", lblBCC.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("BCC_EMAIL", txtBCC.getText());
						txtBCC.setFont(getFontForControl("BCC_EMAIL"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}

		//Subject
		lblSubject = new Label(adapterComposite, SWT.NONE);
		lblSubject.setText(LocalizedText.getLocalizedString("LBL_SUBJECT"));
		txtSubject = new Text(adapterComposite, SWT.BORDER);
		txtSubject.setText(attributeMap.get("SUBJECT") != null ? ((String) attributeMap.get("SUBJECT")) : "");
		txtSubject.setFont(getFontForControl("SUBJECT"));
		txtSubject.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("SUBJECT", txtSubject.getText());
				txtSubject.setFont(getFontForControl("SUBJECT"));
			}
		});
		if(!isDataConnectionDialog) {
			btnSubject = new Button(adapterComposite, SWT.PUSH);
			btnSubject.setText("...");
			btnSubject.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtSubject);
						props.put("TYPE", lblSubject.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("SUBJECT", txtSubject.getText());
						txtSubject.setFont(getFontForControl("SUBJECT"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}

		//Message id
		lblSmtpId = new Label(adapterComposite, SWT.NONE);
		lblSmtpId.setText(LocalizedText.getLocalizedString(""));
		txtSmtpId = new Text(adapterComposite, SWT.BORDER);
		// The message id row stores under MESSAGE_ID, although its widgets carry the SmtpId names.
		txtSmtpId.setText(attributeMap.get("MESSAGE_ID") != null ? ((String) attributeMap.get("MESSAGE_ID")) : "");
		txtSmtpId.setFont(getFontForControl("MESSAGE_ID"));
		txtSmtpId.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("MESSAGE_ID", txtSmtpId.getText());
				txtSmtpId.setFont(getFontForControl("MESSAGE_ID"));
			}
		});
		if(!isDataConnectionDialog) {
			btnSmtpId = new Button(adapterComposite, SWT.PUSH);
			btnSmtpId.setText("...");
			btnSmtpId.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtSmtpId);
						props.put("TYPE", lblSmtpId.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("MESSAGE_ID", txtSmtpId.getText());
						txtSmtpId.setFont(getFontForControl("MESSAGE_ID"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		//Send data inside the body or as an attachment
		lblSendData = new Label(adapterComposite, SWT.NONE);
		lblSendData.setText(LocalizedText.getLocalizedString("LBL_SEND_DATA"));
		
		// Read-only combo listing the two localized modes. The map holds TRUE or FALSE under
		// OUTPUT_AS_ATTACHMENT, never the display text, so the listener compares against the same
		// localized strings to decide.
		cmbSendData = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
		cmbSendData.setItems(new String[]{LocalizedText.getLocalizedString("LBL_INSIDE_BODY"), LocalizedText.getLocalizedString("LBL_AS_ATTACHMENT")});
		cmbSendData.setFont(getFontForControl("OUTPUT_AS_ATTACHMENT"));
		// Read before the listener is attached. It is used near the end of this method to set the
		// starting mode once all attachment and zip controls exist.
		String sendAs = (String) attributeMap.get("OUTPUT_AS_ATTACHMENT");
		// Selecting attachment mode shows the attachment name and the compression checkbox.
		// Selecting body mode hides them and removes FILENAME, ZIP and FILE_NAME_WITHIN_ZIP, so no
		// attachment settings stay in the map.
		cmbSendData.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e)
			{
				String sendAs = cmbSendData.getText();
				if(sendAs.equals(LocalizedText.getLocalizedString("LBL_AS_ATTACHMENT")))
				{
					attributeMap.put("OUTPUT_AS_ATTACHMENT", "TRUE");
					cmbSendData.setFont(getFontForControl("OUTPUT_AS_ATTACHMENT"));
					// txtAttachmentName, btnZip and the zip rows are created later in this method.
					// The listener only runs on a user selection, after construction has finished,
					// so they exist by then.
					txtAttachmentName.setVisible(true);
					if(!isDataConnectionDialog) {
						btnAttachmentName.setVisible(true);
					}
					lblAttachmentName.setVisible(true);
					// Only the checkbox is shown; its selection and the zip rows stay as they
					// were.
					btnZip.setVisible(true);
				}
				else if(sendAs.equals(LocalizedText.getLocalizedString("LBL_INSIDE_BODY")))
				{
					attributeMap.put("OUTPUT_AS_ATTACHMENT", "FALSE");
					cmbSendData.setFont(getFontForControl("OUTPUT_AS_ATTACHMENT"));
					attributeMap.remove("FILENAME");
					// Clearing the field as well as the key keeps a later focus loss from writing
					// the old name back.
					txtAttachmentName.setText("");
					txtAttachmentName.setVisible(false);
					if(!isDataConnectionDialog) {
						btnAttachmentName.setVisible(false);
					}
					lblAttachmentName.setVisible(false);
					
					btnZip.setVisible(false);
					// Deselecting zip matters because enableDisablePassword, run at the end of
					// this listener, reads the compression state from btnZip. With it cleared, the
					// zip password row is hidden and unchecked.
					btnZip.setSelection(false);
				
					attributeMap.remove("ZIP");
					lblZipType.setVisible(false);
					cmbZipType.setVisible(false);
					lblZipFileName.setVisible(false);
					txtZipFileName.setVisible(false);
					if(!isDataConnectionDialog) {
						btnZipFileName.setVisible(false);
					}
					txtZipFileName.setText("");
					attributeMap.remove("FILE_NAME_WITHIN_ZIP");
				}
                enableDisablePassword();
                enableDisableDecryption();
			}
		});

        lblBody = new Label(adapterComposite, SWT.NONE);
        lblBody.setText(LocalizedText.getLocalizedString(""));
        btnBody = new Button(adapterComposite, SWT.PUSH);
        btnBody.setText(LocalizedText.getLocalizedString("BTN_ENTER_EMAIL_BODY_HERE"));
        btnBody.addListener(SWT.Selection, new Listener() {
            public void handleEvent(final Event event) {
                // The body has no text control on this form; EmailBodyDialog is handed
                // attributeMap itself.
                new EmailBodyDialog(attributeMap);
            }
        });

		//Attachment name
		lblAttachmentName = new Label(adapterComposite, SWT.NONE);
		lblAttachmentName.setText(LocalizedText.getLocalizedString("LBL_ATTACHMENT_NAME"));
		txtAttachmentName = new Text(adapterComposite, SWT.BORDER);
		txtAttachmentName.setText(attributeMap.get("FILENAME") != null ? ((String) attributeMap.get("FILENAME")) : "");
		txtAttachmentName.setFont(getFontForControl("FILENAME"));
		txtAttachmentName.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				String fileName = txtAttachmentName.getText();

				// An invalid name is replaced by the result of Utils.fixFileName and shown back in
				// the field, and a message box parented to shell tells the user. The possibly
				// rewritten name is then stored under FILENAME.
				if( !Utils.validateFileName( fileName )){
					fileName = Utils.fixFileName( fileName );
					txtAttachmentName.setText( fileName );
					MessageBox box = new MessageBox( shell, SWT.ICON_INFORMATION | SWT.OK );
					box.setMessage( LocalizedText.getLocalizedString("BOX_INVALID_CHARACTER_FOR_FILE_NAME_CONVERTED_TO_UNDERSCORE") );
					box.setText( LocalizedText.getLocalizedString("BOX_ERR") );
					box.open();
				}
				attributeMap.put("FILENAME", fileName);
				attributeMap.put("FILENAME", fileName);
				txtAttachmentName.setFont(getFontForControl("FILENAME"));
			}
		});
		if(!isDataConnectionDialog) {
			btnAttachmentName = new Button(adapterComposite, SWT.PUSH);
			btnAttachmentName.setText("...");
			btnAttachmentName.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event e) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtAttachmentName);
						props.put("TYPE", lblAttachmentName.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("FILENAME", txtAttachmentName.getText());
						txtAttachmentName.setFont(getFontForControl("FILENAME"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		btnAuthenticate = new Button(adapterComposite, SWT.CHECK);
		btnAuthenticate.setText(LocalizedText.getLocalizedString("BTN_USE_AUTHENTICATION"));
        // A missing REQUIRES_AUTHENTICATION is written as FALSE, so the key exists once the form
        // is built even if the user never touches the checkbox. The USERNAME check near the end of
        // this method can still override the selection set next.
        if (attributeMap.get("REQUIRES_AUTHENTICATION") == null) {
            attributeMap.put("REQUIRES_AUTHENTICATION", "FALSE");
        }
		btnAuthenticate.setSelection("TRUE".equals(attributeMap.get("REQUIRES_AUTHENTICATION")));

		// Checking writes TRUE and resets MAIL_TYPE and the protocol combo to the empty default.
		// Unchecking removes REQUIRES_AUTHENTICATION, every credential key and MAIL_TYPE.
		// handleAuthType then shows or hides the credential rows for the new selection, and
		// handleProtocol runs only while the box is checked.
		btnAuthenticate.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if(btnAuthenticate.getSelection()) 
				{	
					lblEmailAddress.setVisible(true);
					txtEmailAddress.setVisible(true);
					attributeMap.put("REQUIRES_AUTHENTICATION", "TRUE");
					attributeMap.put("MAIL_TYPE", "");
					
					// cmbProtocol is created later in this builder, so it is tested for null and
					// disposal before its text is cleared.
					if ( cmbProtocol != null && !cmbProtocol.isDisposed() ) {
						 cmbProtocol.setText("");
					}
				}
				else {
					lblEmailAddress.setVisible(false);
					txtEmailAddress.setVisible(false);
					// The key is removed rather than set to FALSE, but on the next build the
					// default above writes FALSE back.
					attributeMap.remove("REQUIRES_AUTHENTICATION");
					attributeMap.remove("USERNAME");
					attributeMap.remove("PASSWORD");
					attributeMap.remove("CREDENTIALS_JSON");
					attributeMap.remove("REFRESH_TOKEN");
					attributeMap.remove("TENANT_ID");
					attributeMap.remove("CLIENT_ID");
					attributeMap.remove("CLIENT_SECRET");
					attributeMap.remove("MAIL_TYPE");
				}

				// Lays out again so the FormLayout repositions the rows whose visibility just
				// changed.
				btnAuthenticate.getParent().layout();

				String type = cmbAuthType.getText();
				// With the box unchecked, handleAuthType takes its no-authentication path, which
				// also removes AUTH_TYPE, so the combo text only matters when the box is checked.
				handleAuthType(type, false);

				if ( btnAuthenticate.getSelection() ) {

					// In the checked branch MAIL_TYPE was just set to the empty string, so prot is
					// normally empty. handleProtocol then applies the outbound default, with the
					// server field and SSL/TLS enabled.
					String prot = ( attributeMap.containsKey("MAIL_TYPE") ) ? (String)attributeMap.get("MAIL_TYPE") : "";
					handleProtocol(type, prot, false);
				}
			}
		});
		
		
		
		// The compression checkbox starts hidden. Only attachment mode shows it, either through
		// the send mode listener or through the send mode step further down.
		btnZip = new Button(adapterComposite, SWT.CHECK);
		btnZip.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_COMPRESS"));
		btnZip.setVisible(false);
		// Selecting writes ZIP as ZIP and shows the type combo and the inner file name.
		// Deselecting stores ZIP as an empty string rather than removing it; the rest of this
		// class treats that as off, because each check on ZIP requires a non-empty value.
		btnZip.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if(btnZip.getSelection()) 
				{	
					attributeMap.put("ZIP", "ZIP");
					lblZipType.setVisible(true);
					cmbZipType.setVisible(true);
					cmbZipType.setText("ZIP");
					lblZipFileName.setVisible(true);
					txtZipFileName.setVisible(true);
					if(!isDataConnectionDialog) {
						 btnZipFileName.setVisible(true);
					}
				}
				else 
				{
					lblZipFileName.setVisible(false);
					txtZipFileName.setVisible(false);
					attributeMap.put("ZIP", "");	
					attributeMap.remove("FILE_NAME_WITHIN_ZIP");
					txtZipFileName.setText("");
					lblZipType.setVisible(false);
					cmbZipType.setVisible(false);
					if(!isDataConnectionDialog) {
						btnZipFileName.setVisible(false);
					}					
				}
				btnZip.getParent().layout();

				//Send data screen
				if ( isSendDataScreen ){
					// On the send-data screen the current workflow screen is cast to
					// SendDataScreen to read its live source type and file mask. The comparison
					// uses the localized LOCAL_FILE_SYSTEM text because that is what the combo
					// displays.
					SendDataScreen sds = (SendDataScreen)WorkflowController.currentWfScreenBase;
					
					if ( LocalizedText.getLocalizedString("LOCAL_FILE_SYSTEM").equals( sds.cmbDataSourceType.getText() ) ){
						//Source file mask
						if( Utils.containsWildcard( sds.txtSourceFileMask.getText() ) && btnZip.getSelection()  )
						{
							// A source mask that Utils.containsWildcard accepts, with compression
							// on, disables the inner file name row, empties its field and removes
							// FILE_NAME_WITHIN_ZIP.
							lblZipFileName.setEnabled(false);
							txtZipFileName.setEnabled(false);
							txtZipFileName.setText("");
			        		 attributeMap.remove("FILE_NAME_WITHIN_ZIP");
			        		 btnZipFileName.setEnabled(false);
						}
					}
				}
                enableDisablePassword();
                enableDisableDecryption();
				if(dialog != null) {
					dialog.dirty = true;
				}
			}
		});
		
		
		 
		lblZipType = new Label(adapterComposite, SWT.NONE);
		lblZipType.setText(LocalizedText.getLocalizedString("LBL_COMPRESSION_TYPE"));
		lblZipType.setVisible(false);
		
		cmbZipType = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
		cmbZipType.setItems(WorkflowController.getCompressionTypes());
		cmbZipType.setVisible(false);
		cmbZipType.setFont(getFontForControl("ZIP"));
		cmbZipType.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				 String zipType = cmbZipType.getText();
				 // The localized SELECT and EMPTY_COMBO entries count as no choice and remove ZIP.
				 // Any other item text is stored as the ZIP value itself, so the type chosen here
				 // is what the form puts back into the combo on the next build.
				 if(LocalizedText.getLocalizedString("SELECT").equals(zipType) || LocalizedText.getLocalizedString("EMPTY_COMBO").equals(zipType))
				 {
					 attributeMap.remove("ZIP");
				 }
				 else
				 {
					 attributeMap.put("ZIP", zipType);
				 }
				 cmbZipType.setFont(getFontForControl("ZIP"));

				 if(dialog != null) {
					 dialog.dirty = true;
				 }

	                // The zip password row depends on the chosen type as well as the checkbox, so
	                // it is recomputed after every type change.
	                enableDisablePassword();
	                enableDisableDecryption();
			}
		});
		
		
		lblZipFileName = new Label(adapterComposite, SWT.NONE);
		lblZipFileName.setText(LocalizedText.getLocalizedString("LBL_ZIP_FILE_NAME"));
		lblZipFileName.setVisible(false);
		
		txtZipFileName = new Text(adapterComposite, SWT.BORDER);
		// Loaded from FILE_NAME_WITHIN_ZIP and hidden until compression is on.
		txtZipFileName.setText(attributeMap.get("FILE_NAME_WITHIN_ZIP") != null ? ((String) attributeMap.get("FILE_NAME_WITHIN_ZIP")) : "");
		txtZipFileName.setFont(getFontForControl("FILE_NAME_WITHIN_ZIP"));
		txtZipFileName.setVisible(false);
		txtZipFileName.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				String fileName = txtZipFileName.getText();

				 // Same rewrite-and-notify check as the attachment name, with the result stored
				 // under FILE_NAME_WITHIN_ZIP.
				 if( !Utils.validateFileName( fileName ) ){
					 fileName = Utils.fixFileName( fileName );
					 txtZipFileName.setText( fileName );
					 MessageBox box = new MessageBox( shell, SWT.ICON_INFORMATION | SWT.OK );
					 box.setMessage( LocalizedText.getLocalizedString("BOX_INVALID_CHARACTER_FOR_FILE_NAME_CONVERTED_TO_UNDERSCORE") );
					 box.setText( LocalizedText.getLocalizedString("BOX_ERR") );
					 box.open();
				 }
				 attributeMap.put("FILE_NAME_WITHIN_ZIP", fileName);
				 txtZipFileName.setFont(getFontForControl("FILE_NAME_WITHIN_ZIP"));
			}
		});
		if(!isDataConnectionDialog) {
			btnZipFileName = new Button(adapterComposite, SWT.PUSH);
			btnZipFileName.setText("...");
			btnZipFileName.setVisible(false);
			btnZipFileName.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtZipFileName);
						props.put("TYPE", lblZipFileName.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("FILE_NAME_WITHIN_ZIP", txtZipFileName.getText());
						txtZipFileName.setFont(getFontForControl("FILE_NAME_WITHIN_ZIP"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		// Sets compression from the map. A non-empty ZIP such as ZIP selects the checkbox, shows
		// its rows and puts the stored value in the type combo; an empty or absent ZIP leaves them
		// hidden. The send mode step below can still undo this when the data is sent inside the
		// body.
		if ( attributeMap.get("ZIP") != null && ((String)attributeMap.get("ZIP")).length() > 0 )
		{
			btnZip.setSelection(true);
			lblZipType.setVisible(true);
			cmbZipType.setVisible(true);
			cmbZipType.setText((String) attributeMap.get("ZIP"));
			lblZipFileName.setVisible(true);
			txtZipFileName.setVisible(true);
			if(!isDataConnectionDialog) {
				btnZipFileName.setVisible(true);
			}
		}
		   
		//Email Address
		lblEmailAddress = new Label(adapterComposite, SWT.NONE);
		lblEmailAddress.setText(LocalizedText.getLocalizedString("LBL_USR_EMAIL_ADDR"));
		// Hidden until the authentication state is decided near the end of this method.
		lblEmailAddress.setVisible(false);
		
		txtEmailAddress = new Text(adapterComposite, SWT.BORDER);
		txtEmailAddress.setText(attributeMap.get("USERNAME") != null ? ((String) attributeMap.get("USERNAME")) : "");
		txtEmailAddress.setFont(getFontForControl("USERNAME"));
		txtEmailAddress.setVisible(false);
		txtEmailAddress.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("USERNAME", txtEmailAddress.getText());
				txtEmailAddress.setFont(getFontForControl("USERNAME"));
			}
		});

		lblAuthType = new Label( adapterComposite, SWT.NONE );
    	lblAuthType.setText(LocalizedText.getLocalizedString("LBL_AUTH_TYPE"));
		
    	cmbAuthType = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
    	cmbAuthType.setItems(new String[]{"BASIC_AUTH","GOOGLE_OAUTH2","OUTLOOK_OAUTH2"});
    	cmbAuthType.setFont(getFontForControl("AUTH_TYPE"));
		
		// An absent AUTH_TYPE defaults to BASIC_AUTH. Matching is case-insensitive, so basic_auth
		// selects BASIC_AUTH. A value matching none of the three leaves the combo text empty,
		// which the outbound handleAuthType treats as an unknown type and answers by hiding every
		// credential row.
		if ( attributeMap.get("AUTH_TYPE") == null ) {
			attributeMap.put("AUTH_TYPE", "BASIC_AUTH");
		}
		if(((String)attributeMap.get("AUTH_TYPE")).equalsIgnoreCase("BASIC_AUTH"))
		{
			cmbAuthType.setText("BASIC_AUTH");
		}
		else if(((String)attributeMap.get("AUTH_TYPE")).equalsIgnoreCase("GOOGLE_OAUTH2"))
		{
			cmbAuthType.setText("GOOGLE_OAUTH2");
		}
		else if(((String)attributeMap.get("AUTH_TYPE")).equalsIgnoreCase("OUTLOOK_OAUTH2"))
		{
			cmbAuthType.setText("OUTLOOK_OAUTH2");
		}
    	// A type change reapplies both handlers with isInbound false. handleAuthType swaps the
    	// credential rows and removes the keys of the other types, and handleProtocol re-evaluates
    	// the current protocol before the parent is laid out again.
    	cmbAuthType.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				String type = cmbAuthType.getText();
				handleAuthType(type, false);
				String prot = cmbProtocol.getText();
				handleProtocol(type, prot, false);
				
				cmbAuthType.getParent().layout();
			}
		});
    	
    	lblCredentialsJson = new Label(adapterComposite, SWT.NONE);
    	lblCredentialsJson.setText(LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"));
    	
    	// Multi-line wrapping field. Its layout height of 80 makes it the tallest row on the form,
    	// and it pushes the refresh token row down.
    	txtCredentialsJson = new Text(adapterComposite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL );
    	txtCredentialsJson.setVisible(false);
    	{
		String text=attributeMap.get("CREDENTIALS_JSON") != null ? ((String) attributeMap.get("CREDENTIALS_JSON")) : "";
		// The stored secret is never placed in the field. A non-empty value shows as the marker
		// prefix followed by one asterisk per character, so a 12-character value appears as the
		// prefix plus 12 asterisks; an absent or empty value shows nothing.
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtCredentialsJson.setText( masked); 
		}
		txtCredentialsJson.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtCredentialsJson.getText();
					// Text that still starts with the marker prefix means the masked display was
					// not replaced, so the stored value is kept. Any other text becomes the new
					// value, and an emptied field stores null under the key rather than removing
					// it. Deleting only some of the asterisks keeps the prefix and so changes
					// nothing.
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("CREDENTIALS_JSON", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
    	
		// Created in every context, unlike the tenant, client id and secret buttons, so its layout
		// below is attached without a condition.
		btnCredentialsJson = new Button(adapterComposite, SWT.PUSH);
		btnCredentialsJson.setText("...");
		btnCredentialsJson.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				try
				{
					HashMap props = new HashMap();
					props.put("TXT_REMOTE", txtCredentialsJson);
					props.put("TYPE", lblCredentialsJson.getText());
					new WFSessionVarWizard2(props, true);
					attributeMap.put("CREDENTIALS_JSON", txtCredentialsJson.getText());
					btnCredentialsJson.setFont(getFontForControl("CREDENTIALS_JSON"));
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
		
		lblRefreshToken = new Label(adapterComposite, SWT.NONE);
		lblRefreshToken.setText(LocalizedText.getLocalizedString("LBL_REFRESH_TOKEN"));
    	
    	txtRefreshToken = new Text(adapterComposite, SWT.BORDER);
    	txtRefreshToken.setVisible(false);
    	{
		String text=attributeMap.get("REFRESH_TOKEN") != null ? ((String) attributeMap.get("REFRESH_TOKEN")) : "";
		// The refresh token, tenant id, client id and client secret fields all use the same
		// masking and prefix rule as the credentials JSON field.
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtRefreshToken.setText( masked); 
		}
		txtRefreshToken.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtRefreshToken.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("REFRESH_TOKEN", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
    	
		btnRefreshToken = new Button(adapterComposite, SWT.PUSH);
		btnRefreshToken.setText("...");
		btnRefreshToken.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				try
				{
					HashMap props = new HashMap();
					props.put("TXT_REMOTE", txtRefreshToken);
					props.put("TYPE", lblRefreshToken.getText());
					new WFSessionVarWizard2(props, true);
					attributeMap.put("REFRESH_TOKEN", txtRefreshToken.getText());
					btnRefreshToken.setFont(getFontForControl("REFRESH_TOKEN"));
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
    	
    	lblTenantId = new Label(adapterComposite, SWT.NONE);
		lblTenantId.setText(LocalizedText.getLocalizedString("LBL_TENANT_ID"));
		
    	txtTenantId = new Text(adapterComposite, SWT.BORDER);
    	txtTenantId.setVisible(false);
    	{
		String text=attributeMap.get("TENANT_ID") != null ? ((String) attributeMap.get("TENANT_ID")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtTenantId.setText( masked); 
		}
		txtTenantId.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtTenantId.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					
					attributeMap.put("TENANT_ID", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		// The tenant, client id and client secret wizard buttons exist only outside the data
		// connection dialog; handleAuthType null-checks them before changing their visibility.
		if(!isDataConnectionDialog) {
			btnTenantId = new Button(adapterComposite, SWT.PUSH);
			btnTenantId.setText("...");
			btnTenantId.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtTenantId);
						props.put("TYPE", lblTenantId.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("TENANT_ID", txtTenantId.getText());
						btnTenantId.setFont(getFontForControl("TENANT_ID"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		lblCLientId = new Label(adapterComposite, SWT.NONE);
		lblCLientId.setText(LocalizedText.getLocalizedString("LBL_CLIENT_ID"));
		
    	txtCLientId = new Text(adapterComposite, SWT.BORDER);
    	txtCLientId.setVisible(false);
    	{
		String text=attributeMap.get("CLIENT_ID") != null ? ((String) attributeMap.get("CLIENT_ID")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtCLientId.setText( masked); 
		}
		txtCLientId.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtCLientId.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("CLIENT_ID", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		if(!isDataConnectionDialog) {
			btnCLientId = new Button(adapterComposite, SWT.PUSH);
			btnCLientId.setText("...");
			btnCLientId.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtCLientId);
						props.put("TYPE", lblCLientId.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("CLIENT_ID", txtCLientId.getText());
						btnCLientId.setFont(getFontForControl("CLIENT_ID"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		lblClentSecret = new Label(adapterComposite, SWT.NONE);
		lblClentSecret.setText(LocalizedText.getLocalizedString("LBL_CLIENT_SECRET"));
		
    	txtCLientSecret = new Text(adapterComposite, SWT.BORDER);
    	txtCLientSecret.setVisible(false);
    	{
		String text=attributeMap.get("CLIENT_SECRET") != null ? ((String) attributeMap.get("CLIENT_SECRET")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtCLientSecret.setText( masked); 
		}
		txtCLientSecret.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtCLientSecret.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("CLIENT_SECRET", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		if(!isDataConnectionDialog) {
			btnClentSecret = new Button(adapterComposite, SWT.PUSH);
			btnClentSecret.setText("...");
			btnClentSecret.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtCLientSecret);
						props.put("TYPE", lblClentSecret.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("CLIENT_SECRET", txtCLientSecret.getText());
						btnClentSecret.setFont(getFontForControl("CLIENT_SECRET"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		//Protocol: "" (default) or "MS_GRAPH"
		lblProtocol = new Label(adapterComposite, SWT.NONE);
		lblProtocol.setText(LocalizedText.getLocalizedString("LBL_PROTOCOL"));
		
		cmbProtocol = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
		// Outbound offers only the empty default and MS_GRAPH. Any stored MAIL_TYPE other than
		// MS_GRAPH, compared case-insensitively, shows as the empty default.
		cmbProtocol.setItems(new String[]{ "", "MS_GRAPH" });
		cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
		// An absent MAIL_TYPE is written as the empty string before the comparison, so the cast
		// and equalsIgnoreCase below always see a value.
		if ( attributeMap.get("MAIL_TYPE") == null ){
			attributeMap.put("MAIL_TYPE", "");
		}
		if ( ((String)attributeMap.get("MAIL_TYPE")).equalsIgnoreCase("MS_GRAPH") ){
			cmbProtocol.setText( "MS_GRAPH" );
		}
		else{
			cmbProtocol.setText( "" );
		}
		
		cmbProtocol.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				String prot = cmbProtocol.getText();
				String type = cmbAuthType != null && !cmbAuthType.isDisposed() ?  cmbAuthType.getText() : "BASIC_AUTH";
				handleProtocol(type, prot, false);
			}
		});
		
		//Password
		lblPassword = new Label(adapterComposite, SWT.NONE);
		lblPassword.setText(LocalizedText.getLocalizedString("LBL_PASSWORD"));
		lblPassword.setVisible(false);
		// Unlike the OAuth fields, the password is loaded unmasked and hidden only by the echo
		// character, and an emptied field stores null. This builder never assigns btnPassword, so
		// handleAuthType skips it through its null check.
		txtPassword = new Text(adapterComposite, SWT.BORDER);
		txtPassword.setVisible(false);
		txtPassword.setEchoChar('*');
		txtPassword.setText(attributeMap.get("PASSWORD") != null ? ((String) attributeMap.get("PASSWORD")) : "");
		txtPassword.setFont(getFontForControl("PASSWORD"));
		txtPassword.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtPassword.getText();
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("PASSWORD", text);
					txtPassword.setFont(getFontForControl("PASSWORD"));
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
		
		//handle visibility for enabled/disabled
		if(sendAs != null && sendAs.equals("TRUE")) 
		{
			// Only the exact string TRUE selects attachment mode. Any other value, including an
			// absent key, selects body mode and also removes ZIP and FILE_NAME_WITHIN_ZIP, so a
			// stored compression setting is dropped from the map whenever OUTPUT_AS_ATTACHMENT is
			// not TRUE.
			cmbSendData.setText(LocalizedText.getLocalizedString("LBL_AS_ATTACHMENT"));
			txtAttachmentName.setVisible(true);
			if(!isDataConnectionDialog) {
				btnAttachmentName.setVisible(true);
			}
			lblAttachmentName.setVisible(true);
			
			btnZip.setVisible(true);
		}
		else
		{
			cmbSendData.setText(LocalizedText.getLocalizedString("LBL_INSIDE_BODY"));
			txtAttachmentName.setVisible(false);
			if(!isDataConnectionDialog) {
				btnAttachmentName.setVisible(false);
			}
			lblAttachmentName.setVisible(false);
			
			btnZip.setVisible(false);
			btnZip.setSelection(false);
			attributeMap.remove("ZIP");
			lblZipType.setVisible(false);
			cmbZipType.setVisible(false);
			lblZipFileName.setVisible(false);
			txtZipFileName.setVisible(false);
			if(!isDataConnectionDialog) {
				btnZipFileName.setVisible(false);
			}
			txtZipFileName.setText("");	
			attributeMap.remove("FILE_NAME_WITHIN_ZIP");
		}
		
		
		//Send data screen
		if ( isSendDataScreen ){			
			// Unlike the zip listener, this step reads the workflow model: the selected tree
			// item's SendData, compared with the unlocalized LOCAL_FILE_SYSTEM key. No selection,
			// or an item holding another type, yields null and skips the check.
			TreeItem treeItem = WorkflowController.selectedWorkflowItemTreeItem;
			SendData sd = ( treeItem != null && treeItem.getData( ) instanceof SendData ) ?
			(SendData)treeItem.getData( ) : null;
						
			if ( sd != null && "LOCAL_FILE_SYSTEM".equals( sd.getSourceType() ) ){
				boolean useCompression = false;				
				//Compression
				if ( attributeMap.get("ZIP") != null && ((String)attributeMap.get("ZIP")).length() > 0 )
				{
					useCompression = true;
				}
				//Source file mask
				if( Utils.containsWildcard( sd.getSourceFileMask() ) && useCompression )
				{
					// When Utils.containsWildcard accepts the step's source mask and ZIP is
					// non-empty, the inner name label, field and button are disabled and the field
					// is emptied.
					lblZipFileName.setEnabled(false);
					txtZipFileName.setEnabled(false);
					txtZipFileName.setText("");
	        		 btnZipFileName.setEnabled(false);
				}
			}
		}
		
		//Use Zip Password checkbox
		
		btnUseZipPassword = new Button(adapterComposite, SWT.CHECK);
        // The trailing spaces widen the checkbox, and the password field is attached to its right
        // edge. The listener stores TRUE or FALSE under USE_ZIP_PASSWORD, then leaves visibility
        // and enablement to enableDisablePassword.
        btnUseZipPassword.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_PASSWORD")+ "     ");
        btnUseZipPassword.setSelection("TRUE".equals(attributeMap.get("USE_ZIP_PASSWORD")));
        btnUseZipPassword.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
            if(btnUseZipPassword.getSelection())
            {
                attributeMap.put("USE_ZIP_PASSWORD", "TRUE");
            }
            else
            {
                attributeMap.put("USE_ZIP_PASSWORD", "FALSE");
            }
            enableDisablePassword();
            enableDisableDecryption();
            if(dialog != null) {
                dialog.dirty = true;
            }

        }
    });
    
    
    //Zip password
    
    
    txtZipPassword = new Text(adapterComposite, SWT.BORDER);
    // Starts hidden and disabled. enableDisablePassword shows it when compression is on and
    // enables it while the use-password box is checked. Each focus loss passes the text through
    // the same Utils.validateFileName check as the name fields, stores it and marks the dialog
    // dirty.
    txtZipPassword.setEchoChar('*');
    txtZipPassword.setText(attributeMap.get("ZIP_PASSWORD") != null ? ((String) attributeMap.get("ZIP_PASSWORD")) : "");
    txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
    txtZipPassword.setVisible( false );
    txtZipPassword.setEnabled( false );
    txtZipPassword.addFocusListener(new FocusAdapter() {
        public void focusLost(final FocusEvent e) {
            String fileName = txtZipPassword.getText();

            if( !Utils.validateFileName( fileName )){
                fileName = Utils.fixFileName( fileName );
                txtZipPassword.setText( fileName );
                MessageBox box = new MessageBox( shell, SWT.ICON_INFORMATION | SWT.OK );
                box.setMessage( LocalizedText.getLocalizedString("BOX_INVALID_CHARACTER_FOR_FILE_NAME_CONVERTED_TO_UNDERSCORE") );
                box.setText( LocalizedText.getLocalizedString("BOX_ERR") );
                box.open();
            }
            attributeMap.put("ZIP_PASSWORD", fileName);
            txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
            if(dialog != null) {
                dialog.dirty = true;
            }

        }
    });
    if(!isDataConnectionDialog) {
        // The zip password wizard button matches the field: hidden and disabled at creation, and
        // changed after that only by enableDisablePassword.
        btnZipPasswordEllipse = new Button(adapterComposite, SWT.PUSH);
        btnZipPasswordEllipse.setText("...");
        txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
        btnZipPasswordEllipse.setVisible( false );
        btnZipPasswordEllipse.setEnabled( false );
        btnZipPasswordEllipse.addListener(SWT.Selection, new Listener() {
            public void handleEvent(final Event e) {
                try
                {
                    HashMap props = new HashMap();
                    props.put("TXT_REMOTE", txtZipPassword);
                    props.put("TYPE",  txtZipPassword.getText());
                    new WFSessionVarWizard2(props, true);
                    attributeMap.put("ZIP_PASSWORD", txtZipPassword.getText());
                    txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
                    if(dialog != null) {
                        dialog.dirty = true;
                    }
                }
                catch(Throwable t)
                {
                    new ExceptionScreen(t);
                }
            }
        });
    }
    
    // With no USERNAME and the box unchecked, the authentication rows stay hidden; otherwise the
    // box is checked and the rows shown. setSelection does not fire the Selection listener, so a
    // stored USERNAME with REQUIRES_AUTHENTICATION set to FALSE checks the box without rewriting
    // the map.
    if ( attributeMap.get("USERNAME") == null && !btnAuthenticate.getSelection() ) {
		btnAuthenticate.setSelection(false);
		lblAuthType.setVisible(false);
		cmbAuthType.setVisible(false);
		lblEmailAddress.setVisible(false);
		txtEmailAddress.setVisible(false);
	}
	else {
		btnAuthenticate.setSelection(true);
		lblAuthType.setVisible(true);
		cmbAuthType.setVisible(true);
		lblEmailAddress.setVisible(true);
		txtEmailAddress.setVisible(true);
	}
	
	// Must follow the step above, because handleAuthType reads btnAuthenticate, and must follow
	// the creation of cmbProtocol, because handleProtocol sets its font.
	String type = cmbAuthType.getText();
	handleAuthType(type, false);
	String prot = cmbProtocol.getText();
	handleProtocol(type, prot, false);
	
		// FormData works with a FormLayout on the parent. Labels sit 10 px from the left and
		// inputs start at 150 px. An input ends 40 px from the right edge when a 20 px-high wizard
		// button follows it, and 10 px otherwise. Each row sits 8 px below a control of the row
		// above.
		FormData data = null;
		
		// Mail server
		data = new FormData();
		data.top = new FormAttachment(0, 8);
		data.left = new FormAttachment(0, 10);
		lblMailServer.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtMailServer.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(0, 8);
			data.left = new FormAttachment(txtMailServer, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnMailServer.setLayoutData(data);
		}
		
		// SSL / TLS
		data = new FormData();
		// SSL is aligned with SWT.LEFT to the left edge of the server field, so the checkboxes
		// start at 150 px like the inputs; TLS follows 10 px to its right.
		data.top = new FormAttachment(txtMailServer, 8);
		data.left = new FormAttachment(txtMailServer, 0 , SWT.LEFT);
		btnSSL.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(txtMailServer, 8);
		data.left = new FormAttachment(btnSSL, 10);
		btnTLS.setLayoutData(data);
		
		// To
		data = new FormData();
		data.top = new FormAttachment(btnSSL, 8);
		data.left = new FormAttachment(0, 10);
		lblTo.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnSSL, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtTo.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(btnSSL, 8);
			data.left = new FormAttachment(txtTo, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnTo.setLayoutData(data);
		}
		
		// From
		data = new FormData();
		// From here each row is attached to the previous label rather than its field, so every
		// row's top depends on the one above. Removing a row means reattaching the next row's
		// FormData.
		data.top = new FormAttachment(lblTo, 8);
		data.left = new FormAttachment(0, 10);
		lblFrom.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTo, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtFrom.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblTo, 8);
			data.left = new FormAttachment(txtFrom, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnFrom.setLayoutData(data);
		}
		
		
		// CC
		data = new FormData();
		data.top = new FormAttachment(lblFrom, 8);
		data.left = new FormAttachment(0, 10);
		lblCC.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblFrom, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtCC.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblFrom, 8);
			data.left = new FormAttachment(txtCC, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnCC.setLayoutData(data);
		}
		
		// BCC
		data = new FormData();
		data.top = new FormAttachment(lblCC, 8);
		data.left = new FormAttachment(0, 10);
		lblBCC.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblCC, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtBCC.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblCC, 8);
			data.left = new FormAttachment(txtBCC, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnBCC.setLayoutData(data);
		}
		
		
		// Subject
		data = new FormData();
		data.top = new FormAttachment(lblBCC, 8);
		data.left = new FormAttachment(0, 10);
		lblSubject.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblBCC, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtSubject.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblBCC, 8);
			data.left = new FormAttachment(txtSubject, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnSubject.setLayoutData(data);
		}
		
		// Message id
		data = new FormData();
		data.top = new FormAttachment(lblSubject, 8);
		data.left = new FormAttachment(0, 10);
		lblSmtpId.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblSubject, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtSmtpId.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblSubject, 8);
			data.left = new FormAttachment(txtSmtpId, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnSmtpId.setLayoutData(data);
		}
		
		// Send data
		data = new FormData();
		data.top = new FormAttachment(lblSmtpId, 8);
		data.left = new FormAttachment(0, 10);
		lblSendData.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblSmtpId, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		// The send mode combo has no wizard button and ends at -10 in every context.
		cmbSendData.setLayoutData(data);
		
		
		// Body
		data = new FormData();
        data.top = new FormAttachment(lblSendData, 8);
        data.left = new FormAttachment(0, 10);
        lblBody.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblSendData, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        data.height = 20;
        btnBody.setLayoutData(data);

		
		// Attachment name
		data = new FormData();
		// setVisible does not change FormData, so a hidden attachment row keeps its place. The
		// checkboxes below are attached to txtAttachmentName and do not move when it is hidden.
		data.top = new FormAttachment(lblBody, 8);
		data.left = new FormAttachment(0, 10);
		lblAttachmentName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblBody, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtAttachmentName.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblBody, 8);
			data.left = new FormAttachment(txtAttachmentName, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnAttachmentName.setLayoutData(data);
		}
		
		// Authentication
		data = new FormData();
		data.top = new FormAttachment(txtAttachmentName, 8);
		data.left = new FormAttachment(0, 10);
		btnAuthenticate.setLayoutData(data);
		
		// Compression
		data = new FormData();
		data.top = new FormAttachment(txtAttachmentName, 8);
		// The compression checkbox shares the authentication row, 10 px to the right of
		// btnAuthenticate.
		data.left = new FormAttachment(btnAuthenticate, 10);
		btnZip.setLayoutData(data);

		// Compression type
		data = new FormData();
		data.top = new FormAttachment(btnZip, 8);
		data.left = new FormAttachment(0, 10);
		lblZipType.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(btnZip, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbZipType.setLayoutData(data);
		
		// Zip file name
		data = new FormData();
		data.top = new FormAttachment(lblZipType, 10);
		data.left = new FormAttachment(0, 10);

		lblZipFileName.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblZipType, 10);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtZipFileName.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblZipType, 8);
			data.left = new FormAttachment(txtZipFileName, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnZipFileName.setLayoutData(data);
		}
		
		// Use zip password
		data = new FormData();
		// The zip password row starts at 150 px under the inner file name row, with its text field
		// attached to the right of the checkbox.
		data.top = new FormAttachment(lblZipFileName, 8);
		data.left = new FormAttachment(0, 150);
		btnUseZipPassword.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblZipFileName, 8);
		data.left = new FormAttachment(btnUseZipPassword, 8);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtZipPassword.setLayoutData(data);
		
		if(!isDataConnectionDialog) {
		    data = new FormData();
		    data.top = new FormAttachment(lblZipFileName, 8);
		    data.left = new FormAttachment(txtZipPassword, 1);
		    data.right = new FormAttachment(100, -10);
		    data.height = 20;	
		    btnZipPasswordEllipse.setLayoutData(data);
		}
                   
		// Email address
		data = new FormData();
		// The 32 px gap below the inner file name row leaves space for the zip password row, which
		// is attached to the same label 8 px down.
		data.top = new FormAttachment(lblZipFileName, 32);
		data.left = new FormAttachment(0, 10);
		lblEmailAddress.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblZipFileName, 32);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		txtEmailAddress.setLayoutData(data);
		
		// Auth type
		data = new FormData();
		data.top = new FormAttachment(lblEmailAddress, 8);
		data.left = new FormAttachment(0, 10);
		lblAuthType.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblEmailAddress, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbAuthType.setLayoutData(data);
		
		// Password
		data = new FormData();
		// The password, credentials JSON and tenant id rows are all attached to lblAuthType with
		// the same offset, so they share one position; handleAuthType keeps at most one of those
		// groups visible.
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 10);
		lblPassword.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtPassword.setLayoutData(data);
		
		// Credentials JSON
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 10);
		lblCredentialsJson.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		data.height = 80;
		txtCredentialsJson.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(txtCredentialsJson, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 20;	
		btnCredentialsJson.setLayoutData(data);
		
		// Refresh token
		data = new FormData();
		// Refresh token sits below the 80 px credentials field, while client id and secret chain
		// below tenant id, so the two OAuth layouts stack independently.
		data.top = new FormAttachment(txtCredentialsJson, 8);
		data.left = new FormAttachment(0, 10);
		lblRefreshToken.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(txtCredentialsJson, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtRefreshToken.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(txtCredentialsJson, 8);
		data.left = new FormAttachment(txtRefreshToken, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 20;	
		btnRefreshToken.setLayoutData(data);
		
		// Tenant id
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 10);
		lblTenantId.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtTenantId.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblAuthType, 8);
			data.left = new FormAttachment(txtTenantId, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnTenantId.setLayoutData(data);
		}
		
		// Client id
		data = new FormData();
		data.top = new FormAttachment(lblTenantId, 8);
		data.left = new FormAttachment(0, 10);
		lblCLientId.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTenantId, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtCLientId.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblTenantId, 8);
			data.left = new FormAttachment(txtCLientId, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnCLientId.setLayoutData(data);
		}
		
		// Client secret
		data = new FormData();
		data.top = new FormAttachment(lblCLientId, 8);
		data.left = new FormAttachment(0, 10);
		lblClentSecret.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblCLientId, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtCLientSecret.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblCLientId, 8);
			data.left = new FormAttachment(txtCLientSecret, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnClentSecret.setLayoutData(data);
		}
		
		// Protocol
		data = new FormData();
		// The protocol row is attached below the client secret field, which handleAuthType shows
		// only for OUTLOOK_OAUTH2, the one outbound type that also shows the protocol row.
		data.top = new FormAttachment(txtCLientSecret, 8);
		data.left = new FormAttachment(0, 10);
		lblProtocol.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(txtCLientSecret, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbProtocol.setLayoutData(data);
		
	}

	/**
	 * Builds the receive-side form: server and SSL/TLS, user address, auth type and its credential
	 * rows, password, protocol, IMAP folder and after-reading choices, read data mode,
	 * decompression and zip password. There is no authentication checkbox and the address row is
	 * always visible. Both handlers run with isInbound true at the end, before the FormData chain
	 * is attached.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void createInboundAdapter(Composite comp) {
		adapterComposite = comp;
		//Mail server
		
		lblMailServer = new Label(adapterComposite, SWT.NONE);
		// Unlike on the outbound form, this label keeps its text, because the inbound branch of
		// handleProtocol never changes it.
		lblMailServer.setText(LocalizedText.getLocalizedString("LBL_MAIL_SERV"));

		txtMailServer = new Text(adapterComposite, SWT.BORDER);
		txtMailServer.setText(attributeMap.get("CONNECTIONSTRING") != null ? ((String) attributeMap.get("CONNECTIONSTRING")) : "");
		txtMailServer.setFont(getFontForControl("CONNECTIONSTRING"));
		txtMailServer.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("CONNECTIONSTRING", txtMailServer.getText());
				txtMailServer.setFont(getFontForControl("CONNECTIONSTRING"));
			}
		});
		
		if(!isDataConnectionDialog) {
			btnMailServer = new Button(adapterComposite, SWT.PUSH);
			btnMailServer.setText("...");
			btnMailServer.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtMailServer);
						props.put("TYPE", lblMailServer.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("CONNECTIONSTRING", txtMailServer.getText());
						txtMailServer.setFont(getFontForControl("CONNECTIONSTRING"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		//SSL
		btnSSL = new Button(adapterComposite, SWT.CHECK);
		btnSSL.setText(LocalizedText.getLocalizedString("BTN_SSL"));
		btnSSL.setSelection("TRUE".equals(attributeMap.get("SSL")));
		btnSSL.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Also stores PORT from the current protocol. POP3 gives 995 with SSL and 110
				// without, IMAP gives 993 or 143, and any other protocol, such as MS_GRAPH, stores
				// a null PORT. handleProtocol sets the same POP3 and IMAP ports when the protocol
				// changes.
				attributeMap.put("SSL", btnSSL.getSelection() ? "TRUE" : "FALSE");
				String type = cmbProtocol.getText();
				if ( type.equalsIgnoreCase("POP3") ) {
					attributeMap.put("PORT", btnSSL.getSelection() ? "995" : "110");
				}
				else if ( type.equalsIgnoreCase("IMAP") ) {
					attributeMap.put("PORT", btnSSL.getSelection() ? "993" : "143");
				}
				else {
					attributeMap.put("PORT", null);	
				}
				if(dialog != null) {
					dialog.dirty = true;
				}
			}
		});
		
		
		btnTLS = new Button(adapterComposite, SWT.CHECK);
		btnTLS.setText(LocalizedText.getLocalizedString("BTN_TLS"));
		btnTLS.setSelection("TRUE".equals(attributeMap.get("TLS")));
		btnTLS.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				attributeMap.put("TLS", btnTLS.getSelection() ? "TRUE" : "FALSE");
				if(dialog != null) {
					dialog.dirty = true;
				}
			}
		});
		
		
		
		//Email Address
		lblEmailAddress = new Label(adapterComposite, SWT.NONE);
		lblEmailAddress.setText(LocalizedText.getLocalizedString("LBL_USR_EMAIL_ADDR"));
		// The address row is always shown on this form and, outside the data connection dialog,
		// has its own wizard button.
		txtEmailAddress = new Text(adapterComposite, SWT.BORDER);
		txtEmailAddress.setText(attributeMap.get("USERNAME") != null ? ((String) attributeMap.get("USERNAME")) : "" );
		txtEmailAddress.setFont(getFontForControl("USERNAME"));
		txtEmailAddress.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				attributeMap.put("USERNAME", txtEmailAddress.getText());
				txtEmailAddress.setFont(getFontForControl("USERNAME"));
			}
		});
		if(!isDataConnectionDialog) {
			btnEmailAddress = new Button(adapterComposite, SWT.PUSH);
			btnEmailAddress.setText("...");
			btnEmailAddress.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtEmailAddress);
						props.put("TYPE", lblEmailAddress.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("USERNAME", txtEmailAddress.getText());
						txtEmailAddress.setFont(getFontForControl("USERNAME"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		//Auth Type
		lblAuthType = new Label( adapterComposite, SWT.NONE );
    	lblAuthType.setText(LocalizedText.getLocalizedString("LBL_AUTH_TYPE"));
		
    	cmbAuthType = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
    	cmbAuthType.setItems(new String[]{"BASIC_AUTH","GOOGLE_OAUTH2","OUTLOOK_OAUTH2"});
    	cmbAuthType.setFont(getFontForControl("AUTH_TYPE"));
		
		if(attributeMap.get("AUTH_TYPE") == null)
		{
			attributeMap.put("AUTH_TYPE", "BASIC_AUTH");
		}
		if(((String)attributeMap.get("AUTH_TYPE")).equalsIgnoreCase("BASIC_AUTH"))
		{
			cmbAuthType.setText("BASIC_AUTH");
		}
		else if(((String)attributeMap.get("AUTH_TYPE")).equalsIgnoreCase("GOOGLE_OAUTH2"))
		{
			cmbAuthType.setText("GOOGLE_OAUTH2");
		}
		else if(((String)attributeMap.get("AUTH_TYPE")).equalsIgnoreCase("OUTLOOK_OAUTH2"))
		{
			cmbAuthType.setText("OUTLOOK_OAUTH2");
		}
    	cmbAuthType.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				String type = cmbAuthType.getText();
				// The inbound path of handleAuthType has no authentication checkbox to consult and
				// switches on the type alone.
				handleAuthType(type, true);
				String prot = cmbProtocol.getText();
				handleProtocol(type, prot, true);
				
				cmbAuthType.getParent().layout();
			}
		});
    	
    	lblCredentialsJson = new Label(adapterComposite, SWT.NONE);
    	lblCredentialsJson.setText(LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"));
    	
    	txtCredentialsJson = new Text(adapterComposite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL );
    	txtCredentialsJson.setVisible(false);
    	{
		String text=attributeMap.get("CREDENTIALS_JSON") != null ? ((String) attributeMap.get("CREDENTIALS_JSON")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtCredentialsJson.setText( masked); 
		}
		txtCredentialsJson.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtCredentialsJson.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("CREDENTIALS_JSON", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
    	
		btnCredentialsJson = new Button(adapterComposite, SWT.PUSH);
		btnCredentialsJson.setText("...");
		btnCredentialsJson.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				try
				{
					HashMap props = new HashMap();
					props.put("TXT_REMOTE", txtCredentialsJson);
					props.put("TYPE", lblCredentialsJson.getText());
					new WFSessionVarWizard2(props, true);
					attributeMap.put("CREDENTIALS_JSON", txtCredentialsJson.getText());
					btnCredentialsJson.setFont(getFontForControl("CREDENTIALS_JSON"));
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
		
		lblRefreshToken = new Label(adapterComposite, SWT.NONE);
		lblRefreshToken.setText(LocalizedText.getLocalizedString("LBL_REFRESH_TOKEN"));
    	
    	txtRefreshToken = new Text(adapterComposite, SWT.BORDER);
    	txtRefreshToken.setVisible(false);
    	{
		String text=attributeMap.get("REFRESH_TOKEN") != null ? ((String) attributeMap.get("REFRESH_TOKEN")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtRefreshToken.setText( masked); 
		}
		txtRefreshToken.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtRefreshToken.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					
					attributeMap.put("REFRESH_TOKEN", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
    	
		btnRefreshToken = new Button(adapterComposite, SWT.PUSH);
		btnRefreshToken.setText("...");
		btnRefreshToken.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				try
				{
					HashMap props = new HashMap();
					props.put("TXT_REMOTE", txtRefreshToken);
					props.put("TYPE", lblRefreshToken.getText());
					new WFSessionVarWizard2(props, true);
					attributeMap.put("REFRESH_TOKEN", txtRefreshToken.getText());
					btnRefreshToken.setFont(getFontForControl("REFRESH_TOKEN"));
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
    	
    	lblTenantId = new Label(adapterComposite, SWT.NONE);
		lblTenantId.setText(LocalizedText.getLocalizedString("LBL_TENANT_ID"));
		
    	txtTenantId = new Text(adapterComposite, SWT.BORDER);
    	txtTenantId.setVisible(false);
    	{
		String text=attributeMap.get("TENANT_ID") != null ? ((String) attributeMap.get("TENANT_ID")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtTenantId.setText( masked); 
		}
		txtTenantId.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtTenantId.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					
					attributeMap.put("TENANT_ID", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		if(!isDataConnectionDialog) {
			btnTenantId = new Button(adapterComposite, SWT.PUSH);
			btnTenantId.setText("...");
			btnTenantId.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtTenantId);
						props.put("TYPE", lblTenantId.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("TENANT_ID", txtTenantId.getText());
						btnTenantId.setFont(getFontForControl("TENANT_ID"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		lblCLientId = new Label(adapterComposite, SWT.NONE);
		lblCLientId.setText(LocalizedText.getLocalizedString("LBL_CLIENT_ID"));
		
    	txtCLientId = new Text(adapterComposite, SWT.BORDER);
    	txtCLientId.setVisible(false);
    	{
		String text=attributeMap.get("CLIENT_ID") != null ? ((String) attributeMap.get("CLIENT_ID")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtCLientId.setText( masked); 
		}
		txtCLientId.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtCLientId.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					
					attributeMap.put("CLIENT_ID", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		if(!isDataConnectionDialog) {
			btnCLientId = new Button(adapterComposite, SWT.PUSH);
			btnCLientId.setText("...");
			btnCLientId.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtCLientId);
						props.put("TYPE", lblCLientId.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("CLIENT_ID", txtCLientId.getText());
						btnCLientId.setFont(getFontForControl("CLIENT_ID"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		lblClentSecret = new Label(adapterComposite, SWT.NONE);
		lblClentSecret.setText(LocalizedText.getLocalizedString("LBL_CLIENT_SECRET"));
		
    	txtCLientSecret = new Text(adapterComposite, SWT.BORDER);
    	txtCLientSecret.setVisible(false);
    	{
		String text=attributeMap.get("CLIENT_SECRET") != null ? ((String) attributeMap.get("CLIENT_SECRET")) : "";
		String masked = (text == null || text.isEmpty()) ?  "" : STATIC_STRING_CHAR28 + "*".repeat(text.length());
		txtCLientSecret.setText( masked); 
		}
		txtCLientSecret.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtCLientSecret.getText();
					if (!text.startsWith(STATIC_STRING_CHAR28)) {
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("CLIENT_SECRET", text);
					}
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});

		if(!isDataConnectionDialog) {
			btnClentSecret = new Button(adapterComposite, SWT.PUSH);
			btnClentSecret.setText("...");
			btnClentSecret.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtCLientSecret);
						props.put("TYPE", lblClentSecret.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("CLIENT_SECRET", txtCLientSecret.getText());
						btnClentSecret.setFont(getFontForControl("CLIENT_SECRET"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		//Password
		lblPassword = new Label(adapterComposite, SWT.NONE);
		lblPassword.setText(LocalizedText.getLocalizedString("LBL_PASSWORD"));
		txtPassword = new Text(adapterComposite, SWT.BORDER);
		txtPassword.setEchoChar('*');
		txtPassword.setText(attributeMap.get("PASSWORD") != null ? ((String) attributeMap.get("PASSWORD")) : "");
		txtPassword.setFont(getFontForControl("PASSWORD"));
		txtPassword.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				try
				{
					String text = txtPassword.getText();
					if (text.equals("")) {
						  text = null;
					}
					attributeMap.put("PASSWORD", text);
					txtPassword.setFont(getFontForControl("PASSWORD"));
				}
				catch(Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
		// Only the inbound form gives the password a wizard button, so outside the data connection
		// dialog this is the one context where btnPassword is non-null.
		if(!isDataConnectionDialog) {	
			btnPassword = new Button(adapterComposite, SWT.PUSH);
			btnPassword.setText("...");
			btnPassword.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					try
					{
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtPassword);
						props.put("TYPE", lblPassword.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("PASSWORD", txtPassword.getText());
						txtPassword.setFont(getFontForControl("PASSWORD"));
					}
					catch(Throwable t)
					{
						new ExceptionScreen(t);
					}
				}
			});
		}
		
		//Protocol
		lblProtocol = new Label(adapterComposite, SWT.NONE);
		lblProtocol.setText(LocalizedText.getLocalizedString("LBL_PROTOCOL"));
		
		cmbProtocol = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
		// An absent MAIL_TYPE becomes POP3. Any stored value other than POP3 or MS_GRAPH shows
		// IMAP, so a stored SMTP, for example, appears as IMAP, and the final handleProtocol call
		// writes IMAP back to the map.
		cmbProtocol.setItems(new String[]{ "POP3", "IMAP", "MS_GRAPH" });
		cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
		if ( attributeMap.get("MAIL_TYPE") == null ){
			attributeMap.put("MAIL_TYPE", "POP3");
		}
		if ( ((String)attributeMap.get("MAIL_TYPE")).equalsIgnoreCase("POP3") ){
			cmbProtocol.setText( "POP3" );
		}
		else if ( ((String)attributeMap.get("MAIL_TYPE")).equalsIgnoreCase("MS_GRAPH") ){
			cmbProtocol.setText( "MS_GRAPH" );
		}
		else{
			cmbProtocol.setText( "IMAP" );
		}
		
		cmbProtocol.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				String prot = cmbProtocol.getText();
				
				String type = cmbAuthType != null && !cmbAuthType.isDisposed() ?  cmbAuthType.getText() : "BASIC_AUTH";
				handleProtocol(type, prot, true);
			}
		});
		
		
		//IMAP folder type
		lblFolder = new Label(adapterComposite, SWT.NONE);
		lblFolder.setText(LocalizedText.getLocalizedString("LBL_EMAIL_FOLDER"));
		// The folder and after-reading choices start disabled. They are enabled only for IMAP,
		// here from the stored MAIL_TYPE and later by handleProtocol.
		lblFolder.setEnabled( false );
		
		cmbFolder = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
		// The display items are localized while the map holds the untranslated key. The default is
		// ALL, the combo shows LocalizedText.getLocalizedString of the stored key, and the
		// listener converts back with LocalizedText.getGUIKey.
		cmbFolder.setItems(new String[]{LocalizedText.getLocalizedString("ALL"), LocalizedText.getLocalizedString("SEEN"),LocalizedText.getLocalizedString("RECENT")});
		cmbFolder.setFont(getFontForControl("GET_EMAIL_TYPE"));
		if ( attributeMap.get("GET_EMAIL_TYPE") == null ){
			attributeMap.put("GET_EMAIL_TYPE", "ALL");
		}
		cmbFolder.setText( LocalizedText.getLocalizedString( (String)attributeMap.get("GET_EMAIL_TYPE") ) );
		cmbFolder.setEnabled( false );
		cmbFolder.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event e)
			{
				attributeMap.put("GET_EMAIL_TYPE", LocalizedText.getGUIKey( cmbFolder.getText() ) );
				cmbFolder.setFont(getFontForControl("GET_EMAIL_TYPE"));
			}
		});
		
		//IMAP action after reading
		lblAfterReading = new Label(adapterComposite, SWT.NONE);
		lblAfterReading.setText(LocalizedText.getLocalizedString("LBL_AFTER_READING"));
		lblAfterReading.setEnabled( false );
		
		cmbAfterReading = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
		cmbAfterReading.setItems(new String[]{LocalizedText.getLocalizedString("DELETED"), LocalizedText.getLocalizedString("SEEN")});
		cmbAfterReading.setFont(getFontForControl("AFTER_READ_ACTION"));
		// After-reading defaults to DELETED, with the same key-to-display conversion as the folder
		// combo.
		if ( attributeMap.get("AFTER_READ_ACTION") == null ){
			attributeMap.put("AFTER_READ_ACTION", "DELETED");
		}
		cmbAfterReading.setText( LocalizedText.getLocalizedString( (String)attributeMap.get("AFTER_READ_ACTION") ) );
		cmbAfterReading.setEnabled( false );
		cmbAfterReading.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event e)
			{
				attributeMap.put("AFTER_READ_ACTION", LocalizedText.getGUIKey( cmbAfterReading.getText() ) );
				cmbAfterReading.setFont(getFontForControl("AFTER_READ_ACTION"));
			}
		});
		if ( "IMAP".equalsIgnoreCase( (String)attributeMap.get("MAIL_TYPE") ) ){
			//IMAP
			lblFolder.setEnabled( true );
			cmbFolder.setEnabled( true );
			lblAfterReading.setEnabled( true );
			cmbAfterReading.setEnabled( true );
		}
		
		//Read data
		lblReadData = new Label(adapterComposite, SWT.NONE);
		lblReadData.setText(LocalizedText.getLocalizedString("LBL_READ_DATA"));
		
		cmbReadData = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
		// The three modes map to READ_FROM_ATTACHMENT values: body to FROM_EMAIL, first attachment
		// to FROM_FIRST_ATTACHMENT and writing attachments to SAVE_ATTACHMENTS. The
		// first-attachment branch shows the decompression checkbox, and the body branch hides it
		// along with every decompression setting.
		cmbReadData.setItems(new String[]{LocalizedText.getLocalizedString("LBL_FROM_BODY"), LocalizedText.getLocalizedString("LBL_FROM_ATTACHMENT"),LocalizedText.getLocalizedString("LBL_WRITE_ATTACHMENTS")});
		// Read before the listener exists and used once btnZip is built to set the starting mode.
		String readAs = (String) attributeMap.get("READ_FROM_ATTACHMENT");
		cmbReadData.setFont(getFontForControl("READ_FROM_ATTACHMENT"));
		cmbReadData.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e)
			{
				String readAs = cmbReadData.getText();
				if(readAs.equals(LocalizedText.getLocalizedString("LBL_WRITE_ATTACHMENTS")))
				{	
					attributeMap.put("READ_FROM_ATTACHMENT", "SAVE_ATTACHMENTS");
				}
				else if(readAs.equals(LocalizedText.getLocalizedString("LBL_FROM_ATTACHMENT")))
				{
					attributeMap.put("READ_FROM_ATTACHMENT", "FROM_FIRST_ATTACHMENT");
					cmbReadData.setFont(getFontForControl("READ_FROM_ATTACHMENT"));
					btnZip.setVisible(true);
					if ( btnZip.getSelection() ){
						// btnSpecifyDecompressionDir is created after this listener is registered,
						// but it exists by the time any selection event arrives.
						btnSpecifyDecompressionDir.setVisible(true);
					}
				}
				else if(readAs.equals(LocalizedText.getLocalizedString("LBL_FROM_BODY")))
				{
					attributeMap.put("READ_FROM_ATTACHMENT", "FROM_EMAIL");
					cmbReadData.setFont(getFontForControl("READ_FROM_ATTACHMENT"));
					btnZip.setVisible(false);
					btnSpecifyDecompressionDir.setVisible(false);
					btnSpecifyDecompressionDir.setSelection(false);
					lblDecompressToDir.setVisible(false);
					txtDecompressToDir.setVisible(false);
					txtDecompressToDir.setText("");
					attributeMap.remove("DECOMPRESSION_DIRECTORY");
					if(!isDataConnectionDialog) {
						btnDecompressToDir.setVisible(false);
					}
				}
			}
		});
		
		
		// Decompression checkbox, hidden until the read mode allows it; a non-empty ZIP preselects
		// it.
		btnZip = new Button(adapterComposite, SWT.CHECK);
		btnZip.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_DECOMPRESS"));
		btnZip.setVisible(false);
		if ( attributeMap.get("ZIP") != null && ((String)attributeMap.get("ZIP")).length() > 0 )
		{
			btnZip.setSelection(true);
		}
		btnZip.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Selecting writes ZIP as ZIP and shows the decompression directory checkbox.
				// Deselecting stores ZIP as an empty string and clears the directory checkbox, the
				// directory field and DECOMPRESSION_DIRECTORY.
				if(btnZip.getSelection()) 
				{
					attributeMap.put("ZIP", "ZIP");
					btnSpecifyDecompressionDir.setVisible(true);
				}
				else 
			 	{
					attributeMap.put("ZIP", "");
					btnSpecifyDecompressionDir.setVisible(false);
					btnSpecifyDecompressionDir.setSelection(false);
					lblDecompressToDir.setVisible(false);
					txtDecompressToDir.setVisible(false);
					txtDecompressToDir.setText("");
					attributeMap.remove("DECOMPRESSION_DIRECTORY");
					if(!isDataConnectionDialog) {
					 btnDecompressToDir.setVisible(false);
					}
	 
				}

                enableDisablePassword();
                enableDisableDecryption();
			}
		});
		
		
		// TRUE or FROM_FIRST_ATTACHMENT selects the first-attachment mode and leaves the stored
		// value as it is. An absent value, FALSE or FROM_EMAIL selects the body mode, rewrites the
		// key as FROM_EMAIL and removes ZIP. SAVE_ATTACHMENTS selects writing attachments and also
		// removes ZIP. Any other value matches no branch and leaves the combo empty.
		if(readAs != null && ("TRUE".equals(readAs) || readAs.equalsIgnoreCase("FROM_FIRST_ATTACHMENT")))
		{
			cmbReadData.setText(LocalizedText.getLocalizedString("LBL_FROM_ATTACHMENT"));
			btnZip.setVisible(true);
		}
		else if(readAs == null || "FALSE".equals(readAs) || readAs.equalsIgnoreCase("FROM_EMAIL"))
		{
			cmbReadData.setText(LocalizedText.getLocalizedString("LBL_FROM_BODY"));
			btnZip.setVisible(false);
			attributeMap.put("READ_FROM_ATTACHMENT", "FROM_EMAIL");
			attributeMap.remove("ZIP");
		}
		else if(readAs.equalsIgnoreCase("SAVE_ATTACHMENTS"))
		{
			cmbReadData.setText(LocalizedText.getLocalizedString("LBL_WRITE_ATTACHMENTS"));
			btnZip.setVisible(false);
			attributeMap.put("READ_FROM_ATTACHMENT", "SAVE_ATTACHMENTS");
			attributeMap.remove("ZIP");
		}
		
				//decompress to dir
				btnSpecifyDecompressionDir = new Button(adapterComposite, SWT.CHECK);
				// Selecting it only shows the directory row and writes nothing to the map;
				// deselecting it removes DECOMPRESSION_DIRECTORY.
				btnSpecifyDecompressionDir.setText(LocalizedText.getLocalizedString("LBL_SPECIFY_DECOMPRESSION_DIRECTORY"));
				btnSpecifyDecompressionDir.setVisible(false);
				btnSpecifyDecompressionDir.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						if(btnSpecifyDecompressionDir.getSelection()) 
						{
							lblDecompressToDir.setVisible(true);
							txtDecompressToDir.setVisible(true);
							if(!isDataConnectionDialog) {
									btnDecompressToDir.setVisible(true);
							}
						}
						else 
					 	{
							lblDecompressToDir.setVisible(false);
							txtDecompressToDir.setVisible(false);
							txtDecompressToDir.setText("");
							if(!isDataConnectionDialog) {
								 btnDecompressToDir.setVisible(false);
							}
							attributeMap.remove("DECOMPRESSION_DIRECTORY");
			 
						}
					}
				});
		
				//Decompression directory
				lblDecompressToDir = new Label(adapterComposite, SWT.NONE);
				lblDecompressToDir .setText(LocalizedText.getLocalizedString("LBL_DECOMPRESS_DIRECTORY"));
				lblDecompressToDir .setVisible(false);
				txtDecompressToDir = new Text(adapterComposite, SWT.BORDER);
				// Concatenating with an empty string turns any stored value into text, while the
				// step below casts the value to String instead.
				txtDecompressToDir.setText(attributeMap.get("DECOMPRESSION_DIRECTORY") != null ? ("" + attributeMap.get("DECOMPRESSION_DIRECTORY")) : "");
				txtDecompressToDir.setFont(getFontForControl("DECOMPRESSION_DIRECTORY"));
				txtDecompressToDir.setVisible(false);
				txtDecompressToDir.addFocusListener(new FocusAdapter() {
					public void focusLost(final FocusEvent e) {
						attributeMap.put("DECOMPRESSION_DIRECTORY", txtDecompressToDir.getText());
						txtDecompressToDir.setFont(getFontForControl("DECOMPRESSION_DIRECTORY"));
					}
				});
				
				if(!isDataConnectionDialog) {
				 btnDecompressToDir = new Button(adapterComposite, SWT.PUSH);
				 btnDecompressToDir.setText("...");
				 btnDecompressToDir.setVisible(false);
				 btnDecompressToDir.addListener(SWT.Selection, new Listener() {
						public void handleEvent(final Event event) {
							try
							{
								HashMap props = new HashMap();
								props.put("TXT_REMOTE", txtDecompressToDir);
								props.put("TYPE", lblDecompressToDir.getText());
								new WFSessionVarWizard2(props, true);
								attributeMap.put("DECOMPRESSION_DIRECTORY", txtDecompressToDir.getText());
								txtDecompressToDir.setFont(getFontForControl("DECOMPRESSION_DIRECTORY"));
							}
							catch(Throwable t)
							{
								new ExceptionScreen(t);
							}
						}
					});
				}
				// A non-empty ZIP selects the checkbox and shows the directory checkbox; a
				// non-empty DECOMPRESSION_DIRECTORY also selects that and shows the directory row.
				// The body and save modes removed ZIP above, so this block is skipped for them.
				if ( attributeMap.get("ZIP") != null && ((String)attributeMap.get("ZIP")).length() > 0 )
				{
					btnZip.setSelection(true);
					
					btnSpecifyDecompressionDir.setVisible(true);
					if ( attributeMap.get("DECOMPRESSION_DIRECTORY") != null && ((String)attributeMap.get("DECOMPRESSION_DIRECTORY")).length() > 0 )
					{
						btnSpecifyDecompressionDir.setSelection(true);
						lblDecompressToDir.setVisible(true);
						txtDecompressToDir.setVisible(true);
						txtDecompressToDir.setText(((String)attributeMap.get("DECOMPRESSION_DIRECTORY")));
						if(!isDataConnectionDialog) {
							btnDecompressToDir.setVisible(true);
						}
					}
				}
						
		//Use Zip Password checkbox
		
		btnUseZipPassword = new Button(adapterComposite, SWT.CHECK);
        // Same zip password checkbox, field and wizard button as on the outbound form; here the
        // compression state comes from the decompression checkbox alone.
        btnUseZipPassword.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_PASSWORD")+ "     ");
        btnUseZipPassword.setSelection("TRUE".equals(attributeMap.get("USE_ZIP_PASSWORD")));
        btnUseZipPassword.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
            if(btnUseZipPassword.getSelection())
            {
                attributeMap.put("USE_ZIP_PASSWORD", "TRUE");
            }
            else
            {
                attributeMap.put("USE_ZIP_PASSWORD", "FALSE");
            }
            enableDisablePassword();
            enableDisableDecryption();
            if(dialog != null) {
                dialog.dirty = true;
            }

        }
    });
    
    
    //Zip password
    
    
    txtZipPassword = new Text(adapterComposite, SWT.BORDER);
    txtZipPassword.setEchoChar('*');
    txtZipPassword.setText(attributeMap.get("ZIP_PASSWORD") != null ? ((String) attributeMap.get("ZIP_PASSWORD")) : "");
    txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
    txtZipPassword.setVisible( false );
    txtZipPassword.setEnabled( false );
    txtZipPassword.addFocusListener(new FocusAdapter() {
        public void focusLost(final FocusEvent e) {
            String fileName = txtZipPassword.getText();

            if( !Utils.validateFileName( fileName )){
                fileName = Utils.fixFileName( fileName );
                txtZipPassword.setText( fileName );
                MessageBox box = new MessageBox( shell, SWT.ICON_INFORMATION | SWT.OK );
                box.setMessage( LocalizedText.getLocalizedString("BOX_INVALID_CHARACTER_FOR_FILE_NAME_CONVERTED_TO_UNDERSCORE") );
                box.setText( LocalizedText.getLocalizedString("BOX_ERR") );
                box.open();
            }
            attributeMap.put("ZIP_PASSWORD", fileName);
            txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
            if(dialog != null) {
                dialog.dirty = true;
            }

        }
    });
    if(!isDataConnectionDialog) {
        btnZipPasswordEllipse = new Button(adapterComposite, SWT.PUSH);
        btnZipPasswordEllipse.setText("...");
        txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
        btnZipPasswordEllipse.setVisible( false );
        btnZipPasswordEllipse.setEnabled( false );
        btnZipPasswordEllipse.addListener(SWT.Selection, new Listener() {
            public void handleEvent(final Event e) {
                try
                {
                    HashMap props = new HashMap();
                    props.put("TXT_REMOTE", txtZipPassword);
                    props.put("TYPE",  txtZipPassword.getText());
                    new WFSessionVarWizard2(props, true);
                    attributeMap.put("ZIP_PASSWORD", txtZipPassword.getText());
                    txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
                    if(dialog != null) {
                        dialog.dirty = true;
                    }
                }
                catch(Throwable t)
                {
                    new ExceptionScreen(t);
                }
            }
        });
    }

		// Both handlers run last so that MAIL_TYPE, PORT and the IMAP keys in the map match the
		// combos as built. For example, a stored IMAP with SSL selected ends with PORT 993,
		// whatever PORT held before.
		String type = cmbAuthType.getText();
		handleAuthType(type, true);
		String prot = cmbProtocol.getText();
		handleProtocol(type, prot, true);
		
		// Same column scheme as the outbound form, with the address row directly under the SSL/TLS
		// checkboxes.
		FormData data = null;
		// Mail server
		data = new FormData();
		data.top = new FormAttachment(0, 8);
		data.left = new FormAttachment(0, 10);
		lblMailServer.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(0, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtMailServer.setLayoutData(data);
		if(!isDataConnectionDialog) { 
			data = new FormData();
			data.top = new FormAttachment(0, 8);
			data.left = new FormAttachment(txtMailServer, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnMailServer.setLayoutData(data);
		}
		
		// SSL / TLS
		data = new FormData();
		data.top = new FormAttachment(txtMailServer, 8);
		data.left = new FormAttachment(txtMailServer, 0 , SWT.LEFT);
		btnSSL.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(txtMailServer, 8);
		data.left = new FormAttachment(btnSSL, 10);
		btnTLS.setLayoutData(data);
		
		
		// Email address
		data = new FormData();
		data.top = new FormAttachment(btnSSL, 8);
		data.left = new FormAttachment(0, 10);
		lblEmailAddress.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnSSL, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtEmailAddress.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(btnSSL, 8);
			data.left = new FormAttachment(txtEmailAddress, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnEmailAddress.setLayoutData(data);
		}
		
		// Auth type
		data = new FormData();
		data.top = new FormAttachment(lblEmailAddress, 8);
		data.left = new FormAttachment(0, 10);
		lblAuthType.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblEmailAddress, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbAuthType.setLayoutData(data);
		
		// Password
		data = new FormData();
		// As on the outbound form, the password, credentials JSON and tenant id rows share one
		// position under the auth type row.
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 10);
		lblPassword.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtPassword.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblAuthType, 8);
			data.left = new FormAttachment(txtPassword, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnPassword.setLayoutData(data);
		}
		
		// Credentials JSON
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 10);
		lblCredentialsJson.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		data.height = 80;
		txtCredentialsJson.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(txtCredentialsJson, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 20;	
		btnCredentialsJson.setLayoutData(data);
		
		// Refresh token
		data = new FormData();
		data.top = new FormAttachment(txtCredentialsJson, 8);
		data.left = new FormAttachment(0, 10);
		lblRefreshToken.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(txtCredentialsJson, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtRefreshToken.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(txtCredentialsJson, 8);
		data.left = new FormAttachment(txtRefreshToken, 1);
		data.right = new FormAttachment(100, -10);
		data.height = 20;	
		btnRefreshToken.setLayoutData(data);
		
		// Tenant id
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 10);
		lblTenantId.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAuthType, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtTenantId.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblAuthType, 8);
			data.left = new FormAttachment(txtTenantId, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnTenantId.setLayoutData(data);
		}
		
		// Client id
		data = new FormData();
		data.top = new FormAttachment(lblTenantId, 8);
		data.left = new FormAttachment(0, 10);
		lblCLientId.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblTenantId, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtCLientId.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblTenantId, 8);
			data.left = new FormAttachment(txtCLientId, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnCLientId.setLayoutData(data);
		}
		
		// Client secret
		data = new FormData();
		data.top = new FormAttachment(lblCLientId, 8);
		data.left = new FormAttachment(0, 10);
		lblClentSecret.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblCLientId, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtCLientSecret.setLayoutData(data);
		if(!isDataConnectionDialog) {
			data = new FormData();
			data.top = new FormAttachment(lblCLientId, 8);
			data.left = new FormAttachment(txtCLientSecret, 1);
			data.right = new FormAttachment(100, -10);
			data.height = 20;	
			btnClentSecret.setLayoutData(data);
		}
		
		// Protocol
		data = new FormData();
		// The protocol row is attached below the refresh token label, which is below the 80 px
		// credentials field. The row therefore keeps this position for every auth type, and under
		// BASIC_AUTH the hidden OAuth rows leave space above it.
		data.top = new FormAttachment(lblRefreshToken, 8);
		data.left = new FormAttachment(0, 10);
		lblProtocol.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblRefreshToken, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbProtocol.setLayoutData(data);
		
		//Folder type
		data = new FormData();
		data.top = new FormAttachment(lblProtocol, 8);
		data.left = new FormAttachment(0, 10);
		lblFolder.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblProtocol, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbFolder.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(lblFolder, 8);
		data.left = new FormAttachment(0, 10);
		lblAfterReading.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblFolder, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbAfterReading.setLayoutData(data);
		
		
		
		// Read data
		data = new FormData();
		data.top = new FormAttachment(lblAfterReading, 8);
		data.left = new FormAttachment(0, 10);
		lblReadData.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(lblAfterReading, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, -10);
		cmbReadData.setLayoutData(data);
		
	
		// Decompression
		data = new FormData();
		// Attached 4 px under the read data combo and indented to the input column.
		data.top = new FormAttachment(cmbReadData, 4);
		data.left = new FormAttachment(0, 150);
		btnZip.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(btnZip, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		btnSpecifyDecompressionDir.setLayoutData(data);
		
		// Decompression directory
		data = new FormData();
		data.top = new FormAttachment(btnSpecifyDecompressionDir, 8);
		data.left = new FormAttachment(0, 10);

		lblDecompressToDir.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(btnSpecifyDecompressionDir, 8);
		data.left = new FormAttachment(0, 150);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtDecompressToDir.setLayoutData(data);

		if(!isDataConnectionDialog) {		
				data = new FormData();
				data.top = new FormAttachment(btnSpecifyDecompressionDir, 8);
				data.left = new FormAttachment(txtDecompressToDir, 1);
				data.right = new FormAttachment(100, -10);
				data.height = 20;	
				btnDecompressToDir.setLayoutData(data);
		}
		
		
		// Use zip password
		data = new FormData();
		// The 32 px gap leaves room for the decompression directory row, which sits 8 px under the
		// same checkbox.
		data.top = new FormAttachment(btnSpecifyDecompressionDir, 32);
		data.left = new FormAttachment(0, 150);
		btnUseZipPassword.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(btnSpecifyDecompressionDir, 32);
		data.left = new FormAttachment(btnUseZipPassword, 8);
		data.right = new FormAttachment(100, !isDataConnectionDialog ? -40 : -10);
		txtZipPassword.setLayoutData(data);
		 
		if(!isDataConnectionDialog) {
		    data = new FormData();
		    data.top = new FormAttachment(btnSpecifyDecompressionDir, 32);
		    data.left = new FormAttachment(txtZipPassword, 1);
		    data.right = new FormAttachment(100, -10);
		    data.height = 20;	
		    btnZipPasswordEllipse.setLayoutData(data);
		}
	}
    
    /**
     * Derives the zip password row from the compression state and writes no map keys. Compression
     * counts as on only when btnZip is selected and, where a type combo exists, its text is
     * non-empty. With compression off, the use-password box is hidden and unchecked and the field
     * and button are hidden. With it on they are shown, and the field and button are enabled only
     * while the box is checked.
     */
    private void enableDisablePassword()
    {
        // A null btnZip, as when no builder has run, counts as no compression.
        boolean isZip = (btnZip != null) ? btnZip.getSelection() : false;
        // don't enable the password fields if no compression type is selected
        if( isZip && cmbZipType != null && !cmbZipType.isDisposed() ){
            // cmbZipType is created only by the outbound builder in this class, so on the inbound
            // form the guard above skips this test and the checkbox alone decides.
            if( "".equalsIgnoreCase( cmbZipType.getText() ) ||
                "".equalsIgnoreCase( cmbZipType.getText() ) ||
                "".equalsIgnoreCase( cmbZipType.getText() )  ){
                isZip = false;
            }
        }

        if ( btnUseZipPassword != null ) {
            btnUseZipPassword.setVisible( isZip );
        }

        if( btnZipPasswordEllipse != null && !btnZipPasswordEllipse.isDisposed() ){
            btnZipPasswordEllipse.setVisible( isZip );
        }
        if( txtZipPassword != null ){
            txtZipPassword.setVisible( isZip );
        }
        
        // Parses the stored USE_ZIP_PASSWORD case-insensitively; when that is not true, a checked
        // box still counts. Example: with ZIP off and USE_ZIP_PASSWORD TRUE the box is left
        // unchecked and hidden while the map keeps TRUE, so turning compression back on checks it
        // again.
        boolean useZipPassword = Boolean.parseBoolean( (String) attributeMap.get("USE_ZIP_PASSWORD") );
        if( !useZipPassword && btnUseZipPassword != null && btnUseZipPassword.getSelection() ){
            useZipPassword = btnUseZipPassword.getSelection();
        }
        
        // btnUseZipPassword is unselected when there is no compression
        if( !isZip ){
            useZipPassword = false;
        }
        
        if ( btnUseZipPassword != null ) {
            btnUseZipPassword.setSelection( useZipPassword );
        }

        if( null != btnZipPasswordEllipse && ! btnZipPasswordEllipse.isDisposed()){
            // btnUseZipPassword is read here without a null check. Both builders create it before
            // the wizard button and the field, so whenever those exist it does too.
            btnZipPasswordEllipse.setEnabled( btnUseZipPassword.getSelection() );
        }
        if( null != txtZipPassword ){
            txtZipPassword.setEnabled( btnUseZipPassword.getSelection() );
        }
    }
    
    /**
     * Shows the credential rows that belong to the given type and removes the map keys of the
     * other types. The inbound path switches on the type alone; the outbound path first checks
     * btnAuthenticate and also controls the auth type and protocol rows. Any Throwable, such as a
     * NullPointerException from a null type, is reported through ExceptionScreen instead of
     * propagating.
     */
    private void handleAuthType(String type,boolean isInbound)
    {
    	try
        {
    	if (isInbound) {
            // Inbound BASIC_AUTH keeps PASSWORD and removes the OAuth keys, GOOGLE_OAUTH2 keeps
            // CREDENTIALS_JSON and REFRESH_TOKEN, and OUTLOOK_OAUTH2 keeps TENANT_ID, CLIENT_ID
            // and CLIENT_SECRET. Switching type therefore discards the values entered for the
            // previous one. A type matching none of the three changes nothing on this path.
            if(type.equalsIgnoreCase("BASIC_AUTH"))
    		{
    			attributeMap.put("AUTH_TYPE", "BASIC_AUTH");
    			attributeMap.remove("TENANT_ID");
    			attributeMap.remove("CLIENT_ID");
    			attributeMap.remove("CLIENT_SECRET");
    			attributeMap.remove("CREDENTIALS_JSON");
    			attributeMap.remove("REFRESH_TOKEN");
    			
    			lblPassword.setVisible(true);
    			txtPassword.setVisible(true);
    			// Wizard buttons can be absent in the data connection dialog, so each is checked
    			// for null and disposal, while both builders always create the labels and fields.
    			if(btnPassword != null && !btnPassword.isDisposed()) {
    				btnPassword.setVisible(true);
    			}
    			
    			lblCredentialsJson.setVisible(false);
    			txtCredentialsJson.setVisible(false);
    			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
    				btnCredentialsJson.setVisible(false);
    			}
    			
    			lblRefreshToken.setVisible(false);
    			txtRefreshToken.setVisible(false);
    			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
    				btnRefreshToken.setVisible(false);
    			}
    			
    			lblTenantId.setVisible(false);
    			txtTenantId.setVisible(false);
    			if(btnTenantId != null && !btnTenantId.isDisposed()) {
    				btnTenantId.setVisible(false);
    			}
    			
    			lblCLientId.setVisible(false);
    			txtCLientId.setVisible(false);
    			if(btnCLientId != null && !btnCLientId.isDisposed()) {
    				btnCLientId.setVisible(false);
    			}
    			
    			lblClentSecret.setVisible(false);
    			txtCLientSecret.setVisible(false);
    			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
    				btnClentSecret.setVisible(false);
    			}
    			
    		}
    		else if(type.equalsIgnoreCase("GOOGLE_OAUTH2"))
    		{
    			attributeMap.put("AUTH_TYPE", "GOOGLE_OAUTH2");
    			attributeMap.remove("TENANT_ID");
    			attributeMap.remove("CLIENT_ID");
    			attributeMap.remove("CLIENT_SECRET");
    			attributeMap.remove("PASSWORD");
    			
    			lblPassword.setVisible(false);
    			txtPassword.setVisible(false);
    			if(btnPassword != null && !btnPassword.isDisposed()) {
    				btnPassword.setVisible(false);
    			}
    	
    			attributeMap.remove("TENANT_ID");
    			lblTenantId.setVisible(false);
    			txtTenantId.setVisible(false);
    			if(btnTenantId != null && !btnTenantId.isDisposed()) {
    				btnTenantId.setVisible(false);
    			}
    			
    			attributeMap.remove("CLIENT_ID");
    			lblCLientId.setVisible(false);
    			txtCLientId.setVisible(false);
    			if(btnCLientId != null && !btnCLientId.isDisposed()) {
    				btnCLientId.setVisible(false);
    			}
    			
    			attributeMap.remove("CLIENT_SECRET");
    			lblClentSecret.setVisible(false);
    			txtCLientSecret.setVisible(false);
    			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
    				btnClentSecret.setVisible(false);
    			}
    			
    			lblCredentialsJson.setVisible(true);
    			txtCredentialsJson.setVisible(true);
    			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
    				btnCredentialsJson.setVisible(true);
    			}
    			
    			lblRefreshToken.setVisible(true);
    			txtRefreshToken.setVisible(true);
    			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
    				btnRefreshToken.setVisible(true);
    			}
    		}
    		else if(type.equalsIgnoreCase("OUTLOOK_OAUTH2"))
    		{
    			attributeMap.put("AUTH_TYPE", "OUTLOOK_OAUTH2");
    			attributeMap.remove("PASSWORD");
    			attributeMap.remove("CREDENTIALS_JSON");
    			attributeMap.remove("REFRESH_TOKEN");
    			
    			lblPassword.setVisible(false);
    			txtPassword.setVisible(false);
    			if(btnPassword != null && !btnPassword.isDisposed()) {
    				btnPassword.setVisible(false);
    			}
    	
    			lblCredentialsJson.setVisible(false);
    			txtCredentialsJson.setVisible(false);
    			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
    				btnCredentialsJson.setVisible(false);
    			}
    			
    			lblRefreshToken.setVisible(false);
    			txtRefreshToken.setVisible(false);
    			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
    				btnRefreshToken.setVisible(false);
    			}
    			
    			lblTenantId.setVisible(true);
    			txtTenantId.setVisible(true);
    			if(btnTenantId != null && !btnTenantId.isDisposed()) {
    				btnTenantId.setVisible(true);
    			}
    			
    			lblCLientId.setVisible(true);
    			txtCLientId.setVisible(true);
    			if(btnCLientId != null && !btnCLientId.isDisposed()) {
    				btnCLientId.setVisible(true);
    			}
    			
    			lblClentSecret.setVisible(true);
    			txtCLientSecret.setVisible(true);
    			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
    				btnClentSecret.setVisible(true);
    			}
    		}
    	}else {
    		//output
    		boolean isAuth = false;
    		// Outbound: without authentication, every credential key, AUTH_TYPE and MAIL_TYPE is
    		// removed and all auth rows, protocol included, are hidden. The labeled block is then
    		// left with break, so none of the type branches below run.
    		if (btnAuthenticate != null && !btnAuthenticate.isDisposed()) {
    			isAuth = btnAuthenticate.getSelection();
    		}
    		fileloop:
    		{
    			if ( !isAuth ) {
    				
    				attributeMap.remove("AUTH_TYPE");
	    			attributeMap.remove("TENANT_ID");
	    			attributeMap.remove("CLIENT_ID");
	    			attributeMap.remove("CLIENT_SECRET");
	    			attributeMap.remove("PASSWORD");
	    			attributeMap.remove("CREDENTIALS_JSON");
	    			attributeMap.remove("REFRESH_TOKEN");
	    			attributeMap.remove("MAIL_TYPE");
    				
	    			lblAuthType.setVisible(false);
	    			cmbAuthType.setVisible(false);
	    			
	    			lblPassword.setVisible(false);
	    			txtPassword.setVisible(false);
	    			if(btnPassword != null && !btnPassword.isDisposed()) {
	    				btnPassword.setVisible(false);
	    			}
	    			
	    			lblCredentialsJson.setVisible(false);
	    			txtCredentialsJson.setVisible(false);
	    			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
	    				btnCredentialsJson.setVisible(false);
	    			}
	    			
	    			lblRefreshToken.setVisible(false);
	    			txtRefreshToken.setVisible(false);
	    			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
	    				btnRefreshToken.setVisible(false);
	    			}
	    			
	    			lblTenantId.setVisible(false);
	    			txtTenantId.setVisible(false);
	    			if(btnTenantId != null && !btnTenantId.isDisposed()) {
	    				btnTenantId.setVisible(false);
	    			}
	    			
	    			lblCLientId.setVisible(false);
	    			txtCLientId.setVisible(false);
	    			if(btnCLientId != null && !btnCLientId.isDisposed()) {
	    				btnCLientId.setVisible(false);
	    			}
	    			
	    			lblClentSecret.setVisible(false);
	    			txtCLientSecret.setVisible(false);
	    			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
	    				btnClentSecret.setVisible(false);
	    			}
	    			
	    			lblProtocol.setVisible(false);
	    			cmbProtocol.setVisible(false);
    				
    				break fileloop;
    			}
    			
    			// With authentication the auth type row is shown and the type decides the rest.
    			// OUTLOOK_OAUTH2 is the only outbound type that shows the protocol row;
    			// BASIC_AUTH, GOOGLE_OAUTH2 and unknown types hide it.
    			lblAuthType.setVisible(true);
    			cmbAuthType.setVisible(true);
    			if(type.equalsIgnoreCase("BASIC_AUTH"))
        		{
        			attributeMap.put("AUTH_TYPE", "BASIC_AUTH");
        			attributeMap.remove("TENANT_ID");
        			attributeMap.remove("CLIENT_ID");
        			attributeMap.remove("CLIENT_SECRET");
        			attributeMap.remove("CREDENTIALS_JSON");
        			attributeMap.remove("REFRESH_TOKEN");
        			
        			lblPassword.setVisible(true);
        			txtPassword.setVisible(true);
        			if(btnPassword != null && !btnPassword.isDisposed()) {
        				btnPassword.setVisible(true);
        			}
        			
        			lblCredentialsJson.setVisible(false);
        			txtCredentialsJson.setVisible(false);
        			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
        				btnCredentialsJson.setVisible(false);
        			}
        			
        			lblRefreshToken.setVisible(false);
        			txtRefreshToken.setVisible(false);
        			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
        				btnRefreshToken.setVisible(false);
        			}
        			
        			lblTenantId.setVisible(false);
        			txtTenantId.setVisible(false);
        			if(btnTenantId != null && !btnTenantId.isDisposed()) {
        				btnTenantId.setVisible(false);
        			}
        			
        			lblCLientId.setVisible(false);
        			txtCLientId.setVisible(false);
        			if(btnCLientId != null && !btnCLientId.isDisposed()) {
        				btnCLientId.setVisible(false);
        			}
        			
        			lblClentSecret.setVisible(false);
        			txtCLientSecret.setVisible(false);
        			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
        				btnClentSecret.setVisible(false);
        			}
        			
        			lblProtocol.setVisible(false);
        			cmbProtocol.setVisible(false);
        			
        		}
        		else if(type.equalsIgnoreCase("GOOGLE_OAUTH2"))
        		{
        			attributeMap.put("AUTH_TYPE", "GOOGLE_OAUTH2");
        			// Outbound GOOGLE_OAUTH2 removes PASSWORD and the Outlook keys but keeps
        			// CREDENTIALS_JSON and REFRESH_TOKEN, the two rows it shows.
        			attributeMap.remove("PASSWORD");
        			
        			lblPassword.setVisible(false);
        			txtPassword.setVisible(false);
        			if(btnPassword != null && !btnPassword.isDisposed()) {
        				btnPassword.setVisible(false);
        			}
        	
        			attributeMap.remove("TENANT_ID");
        			lblTenantId.setVisible(false);
        			txtTenantId.setVisible(false);
        			if(btnTenantId != null && !btnTenantId.isDisposed()) {
        				btnTenantId.setVisible(false);
        			}
        			
        			attributeMap.remove("CLIENT_ID");
        			lblCLientId.setVisible(false);
        			txtCLientId.setVisible(false);
        			if(btnCLientId != null && !btnCLientId.isDisposed()) {
        				btnCLientId.setVisible(false);
        			}
        			
        			attributeMap.remove("CLIENT_SECRET");
        			lblClentSecret.setVisible(false);
        			txtCLientSecret.setVisible(false);
        			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
        				btnClentSecret.setVisible(false);
        			}
        			
        			lblCredentialsJson.setVisible(true);
        			txtCredentialsJson.setVisible(true);
        			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
        				btnCredentialsJson.setVisible(true);
        			}
        			
        			lblRefreshToken.setVisible(true);
        			txtRefreshToken.setVisible(true);
        			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
        				btnRefreshToken.setVisible(true);
        			}
        			
        			lblProtocol.setVisible(false);
        			cmbProtocol.setVisible(false);
        		}
        		else if(type.equalsIgnoreCase("OUTLOOK_OAUTH2"))
        		{
        			attributeMap.put("AUTH_TYPE", "OUTLOOK_OAUTH2");
        			attributeMap.remove("PASSWORD");
        			attributeMap.remove("CREDENTIALS_JSON");
        			attributeMap.remove("REFRESH_TOKEN");
        			
        			lblPassword.setVisible(false);
        			txtPassword.setVisible(false);
        			if(btnPassword != null && !btnPassword.isDisposed()) {
        				btnPassword.setVisible(false);
        			}
        	
        			lblCredentialsJson.setVisible(false);
        			txtCredentialsJson.setVisible(false);
        			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
        				btnCredentialsJson.setVisible(false);
        			}
        			
        			lblRefreshToken.setVisible(false);
        			txtRefreshToken.setVisible(false);
        			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
        				btnRefreshToken.setVisible(false);
        			}
        			
        			lblTenantId.setVisible(true);
        			txtTenantId.setVisible(true);
        			if(btnTenantId != null && !btnTenantId.isDisposed()) {
        				btnTenantId.setVisible(true);
        			}
        			
        			lblCLientId.setVisible(true);
        			txtCLientId.setVisible(true);
        			if(btnCLientId != null && !btnCLientId.isDisposed()) {
        				btnCLientId.setVisible(true);
        			}
        			
        			lblClentSecret.setVisible(true);
        			txtCLientSecret.setVisible(true);
        			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
        				btnClentSecret.setVisible(true);
        			}
        			
        			lblProtocol.setVisible(true);
        			cmbProtocol.setVisible(true);
        		}
        		else
        		{
        			// An unrecognized type hides every credential row and the protocol row but
        			// leaves AUTH_TYPE and every other key as they are.
        			lblPassword.setVisible(false);
        			txtPassword.setVisible(false);
        			if(btnPassword != null && !btnPassword.isDisposed()) {
        				btnPassword.setVisible(false);
        			}
        			
        			lblCredentialsJson.setVisible(false);
        			txtCredentialsJson.setVisible(false);
        			if(btnCredentialsJson != null && !btnCredentialsJson.isDisposed()) {
        				btnCredentialsJson.setVisible(false);
        			}
        			
        			lblRefreshToken.setVisible(false);
        			txtRefreshToken.setVisible(false);
        			if(btnRefreshToken != null && !btnRefreshToken.isDisposed()) {
        				btnRefreshToken.setVisible(false);
        			}
        			
        			lblTenantId.setVisible(false);
        			txtTenantId.setVisible(false);
        			if(btnTenantId != null && !btnTenantId.isDisposed()) {
        				btnTenantId.setVisible(false);
        			}
        			
        			lblCLientId.setVisible(false);
        			txtCLientId.setVisible(false);
        			if(btnCLientId != null && !btnCLientId.isDisposed()) {
        				btnCLientId.setVisible(false);
        			}
        			
        			lblClentSecret.setVisible(false);
        			txtCLientSecret.setVisible(false);
        			if(btnClentSecret != null && !btnClentSecret.isDisposed()) {
        				btnClentSecret.setVisible(false);
        			}
        			
        			lblProtocol.setVisible(false);
        			cmbProtocol.setVisible(false);
        		}
    		}
    	}
        }
        catch(Throwable t)
        {
        	new ExceptionScreen(t);
        }
    }
    
    /**
     * Applies a protocol choice to the map and to the server-related controls. A null or empty
     * protocol becomes POP3 on the inbound form and stays empty on the outbound form. As in
     * handleAuthType, failures are reported through ExceptionScreen.
     */
    private void handleProtocol(String authType, String protocol,boolean isInbound)
    {
    	try
        {
    	//Set defaults, if necessary    
			if ( protocol == null  || protocol.isEmpty() ){
				if ( isInbound ){
					protocol = "POP3";
				}else{
					protocol = "";
				}
			}
    	// Inbound POP3 and IMAP enable the server field and SSL/TLS and write PORT from the SSL
    	// checkbox, while MS_GRAPH disables them. An inbound value matching none of the three
    	// changes nothing.
    	if ( isInbound ){  //inbound adapter
    		if ( protocol.equalsIgnoreCase("POP3") ){
    			attributeMap.put("MAIL_TYPE", "POP3");
    			cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
				// Example: SSL checked gives 995 and unchecked gives 110, the same values the SSL
				// listener writes when the box is toggled later.
				attributeMap.put("PORT", btnSSL.getSelection() ? "995" : "110");
				// POP3 drops the IMAP-only keys and resets the disabled folder and after-reading
				// combos to ALL and DELETED, so a later switch to IMAP starts from those choices.
				attributeMap.remove("GET_EMAIL_TYPE");
				attributeMap.remove("AFTER_READ_ACTION");
				lblFolder.setEnabled( false );
				cmbFolder.setEnabled( false );
				lblAfterReading.setEnabled( false );
				cmbAfterReading.setEnabled( false );
				cmbFolder.setText( LocalizedText.getLocalizedString("ALL" ) );
				cmbAfterReading.setText( LocalizedText.getLocalizedString("DELETED") );
				
				txtMailServer.setEnabled( true );
				if(btnMailServer != null && !btnMailServer.isDisposed()) {
					btnMailServer.setEnabled( true );
				}
				btnSSL.setEnabled( true );
				btnTLS.setEnabled( true );
    		}
    		else if ( protocol.equalsIgnoreCase("IMAP") ){
				attributeMap.put("MAIL_TYPE", "IMAP");
				cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
				attributeMap.put("PORT", btnSSL.getSelection() ? "993" : "143");
				lblFolder.setEnabled( true );
				cmbFolder.setEnabled( true );
				lblAfterReading.setEnabled( true );
				cmbAfterReading.setEnabled( true );
				// IMAP writes the folder and after-reading keys from whatever the combos show,
				// turned from display text back into keys with getGUIKey.
				attributeMap.put("GET_EMAIL_TYPE", LocalizedText.getGUIKey(  cmbFolder.getText() ) );
				attributeMap.put("AFTER_READ_ACTION", LocalizedText.getGUIKey(  cmbAfterReading.getText() ) );
				
				txtMailServer.setEnabled( true );
				if(btnMailServer != null && !btnMailServer.isDisposed()) {
					btnMailServer.setEnabled( true );
				}
				btnSSL.setEnabled( true );
				btnTLS.setEnabled( true );
    		}
    		// MS Graph does not use the mail server and SSL/TLS settings
    		else if ( protocol.equalsIgnoreCase("MS_GRAPH") ){
				// MS_GRAPH removes the IMAP keys but leaves PORT as it was.
				attributeMap.put("MAIL_TYPE", "MS_GRAPH");
				cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
				attributeMap.remove("GET_EMAIL_TYPE");
				attributeMap.remove("AFTER_READ_ACTION");
				lblFolder.setEnabled( false );
				cmbFolder.setEnabled( false );
				lblAfterReading.setEnabled( false );
				cmbAfterReading.setEnabled( false );
				cmbFolder.setText( LocalizedText.getLocalizedString("ALL") );
				cmbAfterReading.setText( LocalizedText.getLocalizedString("DELETED") );
				
				txtMailServer.setEnabled( false );
				if(btnMailServer != null && !btnMailServer.isDisposed()) {
					btnMailServer.setEnabled( false );
				}
				btnSSL.setEnabled( false );
				btnTLS.setEnabled( false );
    		}
    	}
    	else {  //outbound adapter
    		// Outbound: the empty protocol and any unrecognized value both store MAIL_TYPE as
    		// empty and enable the server field and SSL/TLS, so POP3 passed here, for example, is
    		// stored as empty. MS_GRAPH stores MS_GRAPH, disables those controls and sets the
    		// server label to the LBL_MAIL_SERV text.
    		if ( protocol.equalsIgnoreCase("") ){
    			
				attributeMap.put("MAIL_TYPE", "");
				cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
				
				lblMailServer.setText( LocalizedText.getLocalizedString("") );
				txtMailServer.setEnabled( true );
				if(btnMailServer != null && !btnMailServer.isDisposed()) {
					btnMailServer.setEnabled( true );
				}
				btnSSL.setEnabled( true );
				btnTLS.setEnabled( true );
				
    		}
    		else if ( protocol.equalsIgnoreCase("MS_GRAPH") ){
    			
				attributeMap.put("MAIL_TYPE", "MS_GRAPH");
				cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
				
				lblMailServer.setText( LocalizedText.getLocalizedString("LBL_MAIL_SERV") );
				txtMailServer.setEnabled( false );
				if(btnMailServer != null && !btnMailServer.isDisposed()) {
					btnMailServer.setEnabled( false );
				}
				btnSSL.setEnabled( false );
				btnTLS.setEnabled( false );
				
    		}
    		else{
				attributeMap.put("MAIL_TYPE", "");
				cmbProtocol.setFont(getFontForControl("MAIL_TYPE"));
				
				lblMailServer.setText( LocalizedText.getLocalizedString("") );
				txtMailServer.setEnabled( true );
				if(btnMailServer != null && !btnMailServer.isDisposed()) {
					btnMailServer.setEnabled( true );
				}
				btnSSL.setEnabled( true );
				btnTLS.setEnabled( true );
    		}
    	}
    	
        }
        catch(Throwable t)
        {
        	new ExceptionScreen(t);
        }
    }
}
