/*
 * Builds the SWT form that edits a GraphQL adapter's connection settings. Most controls read their
 * starting value from the shared attributeMap and write the edited value back to that map when
 * focus is lost or a selection is made. init decodes the screen mask, takes the shell and any data
 * connection dialog from Session, and then builds either the inbound form (createInboundAdapter)
 * or the outbound form (createOutboundAdapter), never both. Both builders chain their rows with
 * FormData attachments and finish by loading certificate aliases into the key alias combo.
 * Zip-related handlers call enableDisablePassword to keep the zip password row consistent with the
 * zip check box and compression type. On the outbound form, request type changes call
 * setDataSourceForHTTP, which adds or removes the form data option on a sibling data source combo.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard2;
import com.norsalor.bridgegate.gui.screen.workflow.SendDataScreen;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * <p>
 * This class is responsible for displaying the graphQL adapter on the workflow
 * screens.
 * </p>
 *
 */
public class GraphQLAdapter extends SSLAdapterBase {

    /**
     * Parent for the information boxes shown when a typed name is corrected. init assigns it from
     * the Session attribute "SHELL", and the builders also pass it to loadX509Aliases.
     */
    Shell shell;
    Composite clientModeComposite;
    Label lblURL, lblKeyAlias, lblTimeout;
    Text txtURL, txtTimeout;
    Combo cmbKeyAlias;
    /**
     * Several of these are created only conditionally: btnURL and btnKeyAlias are built only
     * outside the data connection dialog, and btnSyncronous is built only when the form is not on
     * the error handler screen, so each of them can remain null.
     */
    public Button btnURL, btnSyncronous, btnURLEncode, btnKeyAlias, btnForceHostVerification;
    int leftOffset;
    public Label lblRequestType, lblContentType;
    Combo cmbRequestType, cmbContentType;
    public Button btnHeaderFields;
    Label lblUserName;
    Label lblPassword;
    Text txtUserName;
    Text txtPassword;
    Button btnUserName;
    Button btnPassword;
    /**
     * Screen flags that init decodes once from the mask. isDataConnectionDialog suppresses every
     * "..." wizard button and pulls the fields' right edge in from -40 to -10, because no button
     * follows them.
     */
    boolean isDataConnectionDialog = false;
    boolean isWorkFlowScreen = false;
    boolean isErrorHandlerScreen = false;
    boolean isSendDataScreen = false;
    boolean isGetDataScreen = false;
    /**
     * Assigned only when mask bit 8 is set. The handlers check it for null before setting its
     * dirty flag, so on workflow screens those writes are skipped.
     */
    DataConnectionDialog dialog;
    /**
     * The raw mask handed to init; every screen flag above is derived from it there.
     */
    int mask;
    private Combo cmbSSLType;
    private Label lblSSLType;
    /**
     * The seven localized data source names. setDataSourceForHTTP takes the first sibling combo
     * whose current text equals one of these as the data source type combo. The order matches the
     * full item list that the method builds when form data is allowed.
     */
    String[] comboOptionsFormData = new String[]{LocalizedText.getLocalizedString("TRANSLATED_DATA"), LocalizedText.getLocalizedString("FORWARD_ONLY_DATA"), LocalizedText.getLocalizedString("SESSION_DATA"), LocalizedText.getLocalizedString("CALL_WORKFLOW_DATA"), LocalizedText.getLocalizedString("STATIC_DATA"), LocalizedText.getLocalizedString("LOCAL_FILE_SYSTEM"), LocalizedText.getLocalizedString("FORM_DATA")};


    /**
     * <p>
     * Evaluates the screen mask and creates the inbound or outbound adapter
     * controls on the given composite.
     * </p>
     */
    @Override
    public void init(Composite adapterComposite, HashMap hm, HashMap predDefMap, int mask) {
        // Both maps are stored before any control is created, because every builder reads initial
        // values from attributeMap and the header button caption also reads predefinedAttrMap.
        this.attributeMap = hm;
        this.predefinedAttrMap = predDefMap;
        this.mask = mask;

        // Bit 8 (data connection dialog) takes priority over bit 2 (workflow screen) because of
        // the else-if. Example: for mask 0x2A (32 + 8 + 2), only isDataConnectionDialog becomes
        // true. The dialog is then fetched from Session and the outbound form is built.
        if ((mask & 8) != 0) {
            isDataConnectionDialog = true;
            dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
        } else if ((mask & 2) != 0) {
            isWorkFlowScreen = true;
        }
        // The shell is read for every mask, because message boxes and the alias loader need it
        // whichever form is built.
        shell = (Shell) Session.getAttribute("SHELL");

        // Bit 0x10 selects the inbound form and wins over 0x20. Inside the outbound branch, bit 4
        // marks the error handler screen; otherwise bit 2 marks the send data screen. Example:
        // mask 0x22 sets isWorkFlowScreen and isSendDataScreen and builds the outbound form. Mask
        // 0x26 sets isErrorHandlerScreen instead, so no sync box is created. When neither 0x10 nor
        // 0x20 is set, no controls are built here.
        if ((mask & 0x10) != 0) {
            isGetDataScreen = true;
            createInboundAdapter(adapterComposite);
        } else if ((mask & 0x20) != 0) {
            if ((mask & 4) != 0) {
                isErrorHandlerScreen = true;
            } else if ((mask & 2) != 0) {
                isSendDataScreen = true;
            }

            createOutboundAdapter(adapterComposite);
        }

        // Runs after the controls exist, so the zip password row starts hidden or shown according
        // to the zip state that the builders restored from the map.
        enableDisablePassword();
        enableDisableDecryption();
        Utils.changeStyles(adapterComposite);
    }

    @Override
    public void createOutboundAdapter(Composite comp) {
        // The composite is kept in the shared field because setDataSourceForHTTP later walks up
        // from it to locate the data source combo.
        adapterComposite = comp;

        // URL row. The text starts from CONNECTIONSTRING, or is empty when that key is absent, and
        // is stored unchanged each time the field loses focus.
        lblURL = new Label(adapterComposite, SWT.NONE);
        lblURL.setText(LocalizedText.getLocalizedString("LBL_URL"));

        txtURL = new Text(adapterComposite, SWT.BORDER);
        txtURL.setText((String) attributeMap.get("CONNECTIONSTRING") != null ? (String) attributeMap.get("CONNECTIONSTRING") : "");
        txtURL.setFont(getFontForControl("CONNECTIONSTRING"));
        txtURL.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("CONNECTIONSTRING", txtURL.getText());
                txtURL.setFont(getFontForControl("CONNECTIONSTRING"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        // The "..." button that opens the session variable wizard is only offered outside the data
        // connection dialog; the same guard is repeated for every wizard button below.
        if (!isDataConnectionDialog) {
            btnURL = new Button(adapterComposite, SWT.PUSH);
            btnURL.setText("...");
            btnURL.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtURL);
                        props.put("TYPE", lblURL.getText());

                        // The wizard receives the target control under "TXT_REMOTE" and the row
                        // label under "TYPE". The field is read back as soon as the constructor
                        // returns, so whatever the wizard left in the control is what gets stored.
                        // Any throwable is shown in an ExceptionScreen instead of escaping the SWT
                        // listener.
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("CONNECTIONSTRING", txtURL.getText());
                        txtURL.setFont(getFontForControl("CONNECTIONSTRING"));
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }


        // Key alias row. The combo starts with no items; the alias list is filled at the end of
        // this method by loadX509Aliases, after which the stored KEY_ALIAS is applied again.
        lblKeyAlias = new Label(adapterComposite, SWT.NONE);
        lblKeyAlias.setText(LocalizedText.getLocalizedString("LBL_KEY_ALIAS_TO_USE"));

        // The combo is editable (DROP_DOWN), so an alias can be typed that is not in the loaded
        // list. Focus loss stores whatever text is shown, including an empty string.
        cmbKeyAlias = new Combo(adapterComposite, SWT.DROP_DOWN | SWT.BORDER);
        cmbKeyAlias.setItems(new String[0]);
        cmbKeyAlias.setText((String) Option.of((String) attributeMap.get("KEY_ALIAS")).getOrElse(""));
        cmbKeyAlias.setText((String) attributeMap.get("KEY_ALIAS") != null ? (String) attributeMap.get("KEY_ALIAS") : "");
        cmbKeyAlias.setFont(getFontForControl("KEY_ALIAS"));
        cmbKeyAlias.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("KEY_ALIAS", cmbKeyAlias.getText());
                cmbKeyAlias.setFont(getFontForControl("KEY_ALIAS"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnKeyAlias = new Button(adapterComposite, SWT.PUSH);
            btnKeyAlias.setText("...");
            btnKeyAlias.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", cmbKeyAlias);
                        props.put("TYPE", lblKeyAlias.getText());

                        // Same wizard round trip as the URL button: the combo's text after the
                        // wizard becomes KEY_ALIAS, and the font is re-queried for that key.
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("KEY_ALIAS", cmbKeyAlias.getText());
                        cmbKeyAlias.setFont(getFontForControl("KEY_ALIAS"));
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // User name row. The text is stored exactly as typed, so blank text is kept as an empty
        // USERNAME entry rather than removed, unlike the password below.
        lblUserName = new Label(adapterComposite, SWT.NONE);
        lblUserName.setText(LocalizedText.getLocalizedString("LBL_USERNAME"));

        txtUserName = new Text(adapterComposite, SWT.BORDER);
        txtUserName.setText((String) attributeMap.get("USERNAME") != null ? (String) attributeMap.get("USERNAME") : "");
        txtUserName.setFont(getFontForControl("USERNAME"));
        txtUserName.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("USERNAME", txtUserName.getText());
                txtUserName.setFont(getFontForControl("USERNAME"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnUserName = new Button(adapterComposite, SWT.PUSH);
            btnUserName.setText("...");
            btnUserName.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtUserName);
                        props.put("TYPE", lblUserName.getText());

                        // After the wizard closes, the user name field is read back into USERNAME
                        // and its font is re-queried.
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("USERNAME", txtUserName.getText());
                        txtUserName.setFont(getFontForControl("USERNAME"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        lblPassword = new Label(adapterComposite, SWT.NONE);
        lblPassword.setText(LocalizedText.getLocalizedString("LBL_PASSWORD"));

        // The password field echoes '*' for every character. Its initial text is the stored
        // PASSWORD, or empty when that key is absent.
        txtPassword = new Text(adapterComposite, SWT.BORDER);
        txtPassword.setEchoChar('*');
        txtPassword.setText((String) attributeMap.get("PASSWORD") != null ? (String) attributeMap.get("PASSWORD") : "");
        txtPassword.setFont(getFontForControl("PASSWORD"));
        txtPassword.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    String text = txtPassword.getText();
                    // Whitespace-only text removes PASSWORD from the map, so clearing the field
                    // leaves no key; any other text is stored untrimmed. Example: "  " removes the
                    // key, while " pw " is stored as " pw ".
                    if (text.trim().length() > 0) {
                        attributeMap.put("PASSWORD", text);
                    } else {
                        attributeMap.remove("PASSWORD");
                    }

                    txtPassword.setFont(getFontForControl("PASSWORD"));
                    if (dialog != null) {
                        dialog.dirty = true;
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnPassword = new Button(adapterComposite, SWT.PUSH);
            btnPassword.setText("...");
            btnPassword.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtPassword);
                        props.put("TYPE", lblPassword.getText());

                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        // The wizard path stores the field text directly, without the whitespace
                        // check the focus handler applies, so it can leave an empty PASSWORD
                        // entry.
                        attributeMap.put("PASSWORD", txtPassword.getText());
                        txtPassword.setFont(getFontForControl("PASSWORD"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        lblRequestType = new Label(adapterComposite, SWT.NONE);
        lblRequestType.setText(LocalizedText.getLocalizedString("LBL_REQUEST_TYPE"));

        // The combo is read-only and offers a localized placeholder plus POST and GET.
        cmbRequestType = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
        cmbRequestType.setItems(new String[]{LocalizedText.getLocalizedString("SELECT"), "POST", "GET"});
        // SWT ignores setText on a read-only combo when the string is not one of its items. A
        // stored value outside the list therefore leaves the text empty, and writing getText back
        // at once makes the map match what is shown. With no stored value, "POST" is both shown
        // and stored.
        cmbRequestType.setText((String) attributeMap.get("REQUEST_TYPE") != null ? (String) attributeMap.get("REQUEST_TYPE") : "POST");
        attributeMap.put("REQUEST_TYPE", cmbRequestType.getText());
        cmbRequestType.setFont(getFontForControl("REQUEST_TYPE"));
        cmbRequestType.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                String str = cmbRequestType.getText();

                // The placeholder and the empty-combo text remove REQUEST_TYPE instead of storing
                // a placeholder string.
                if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || str.equals(LocalizedText.getLocalizedString("SELECT"))) {
                    attributeMap.remove("REQUEST_TYPE");
                } else {
                    attributeMap.put("REQUEST_TYPE", str);
                }
                if (dialog != null) {
                    dialog.dirty = true;
                }
                // Every request type selection re-evaluates whether the sibling data source combo
                // may offer form data. After the placeholder is picked, REQUEST_TYPE is absent, so
                // it reads as null there and form data is withdrawn.
                setDataSourceForHTTP(attributeMap);
            }
        });

        lblContentType = new Label(adapterComposite, SWT.NONE);
        lblContentType.setText(LocalizedText.getLocalizedString("LBL_CONTENT_TYPE"));

        // The content type combo is editable and lists three media types. application/json is both
        // the first item and the default.
        cmbContentType = new Combo(adapterComposite, SWT.BORDER);
        cmbContentType.setItems(new String[]{"application/json", "application/x-www-form-urlencoded", "multipart/form-data"});
        // The default is written to the map up front, so an adapter opened without CONTENT_TYPE
        // saves application/json even if the combo is never touched.
        if (attributeMap.get("CONTENT_TYPE") == null) {
            attributeMap.put("CONTENT_TYPE", "application/json");
        }
        cmbContentType.setText(attributeMap.get("CONTENT_TYPE") != null ? (String) attributeMap.get("CONTENT_TYPE") : "application/json");
        cmbContentType.setFont(getFontForControl("CONTENT_TYPE"));
        cmbContentType.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                // The value is committed on focus loss, not on selection, so a choice from the
                // list reaches the map once focus leaves the combo. The placeholder strings remove
                // the key instead.
                String str = cmbContentType.getText();

                if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || str.equals(LocalizedText.getLocalizedString("SELECT"))) {
                    attributeMap.remove("CONTENT_TYPE");
                } else {
                    attributeMap.put("CONTENT_TYPE", str);
                }
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        // The button caption comes from Utils.setCustomHeaderButtonText, applied to both maps.
        // After the HTTP_CustomHeaderFieldDialog constructor returns, the caption and font are
        // recomputed, so they reflect whatever that dialog changed in the maps it was given.
        btnHeaderFields = new Button(adapterComposite, SWT.PUSH);
        btnHeaderFields.setText(Utils.setCustomHeaderButtonText(attributeMap, predefinedAttrMap));
        btnHeaderFields.setFont(getFontForControl("HTTP_CUSTOM_HEADER_FIELDS"));
        btnHeaderFields.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                HTTP_CustomHeaderFieldDialog customHeaderField = new HTTP_CustomHeaderFieldDialog(attributeMap, predefinedAttrMap, isDataConnectionDialog);
                btnHeaderFields.setText(Utils.setCustomHeaderButtonText(attributeMap, predefinedAttrMap));
                btnHeaderFields.setFont(getFontForControl("HTTP_CUSTOM_HEADER_FIELDS"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        lblSSLType = new Label(adapterComposite, SWT.NONE);
        lblSSLType.setText(LocalizedText.getLocalizedString("LBL_SSL_TYPE"));

        // SSL type uses the same read-only pattern as the request type. With no stored SSL_TYPE,
        // "TLSv1" is shown and written to the map immediately. A stored value that is not among
        // the five items leaves the text empty, and that empty text is written back.
        cmbSSLType = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
        cmbSSLType.setItems(new String[]{LocalizedText.getLocalizedString("SELECT"), "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"});
        cmbSSLType.setText((String) attributeMap.get("SSL_TYPE") != null ? (String) attributeMap.get("SSL_TYPE") : "TLSv1");
        attributeMap.put("SSL_TYPE", cmbSSLType.getText());
        cmbSSLType.setFont(getFontForControl("SSL_TYPE"));
        cmbSSLType.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                String str = cmbSSLType.getText();
                // Picking the placeholder removes SSL_TYPE; any protocol name is stored verbatim.
                if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || str.equals(LocalizedText.getLocalizedString("SELECT"))) {
                    attributeMap.remove("SSL_TYPE");
                } else {
                    attributeMap.put("SSL_TYPE", str);
                }
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        // Outbound zip check box, captioned for compression. Checked stores ZIP="ZIP". Unchecked
        // stores an empty string rather than removing the key; the restore code below counts only
        // a non-empty ZIP as on, so "" reads as off.
        btnZip = new Button(adapterComposite, SWT.CHECK);
        btnZip.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_COMPRESS"));
        btnZip.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (btnZip.getSelection()) {
                    attributeMap.put("ZIP", "ZIP");
                    lblZipType.setVisible(true);
                    cmbZipType.setVisible(true);
                    // Checking resets the compression type combo to "ZIP", matching the value just
                    // stored, and reveals the type and inner file name rows.
                    cmbZipType.setText("ZIP");
                    lblZipFileName.setVisible(true);
                    txtZipFileName.setVisible(true);
                    if (!isDataConnectionDialog) {
                        btnZipFileName.setVisible(true);
                    }
                } else {
                    lblZipFileName.setVisible(false);
                    txtZipFileName.setVisible(false);
                    // Unchecking also drops FILE_NAME_WITHIN_ZIP and empties its field, so no
                    // inner file name is saved without compression.
                    attributeMap.put("ZIP", "");
                    attributeMap.remove("FILE_NAME_WITHIN_ZIP");
                    txtZipFileName.setText("");
                    lblZipType.setVisible(false);
                    cmbZipType.setVisible(false);
                    if (!isDataConnectionDialog) {
                        btnZipFileName.setVisible(false);
                    }
                }

                // On the send data screen, the current workflow screen is cast to SendDataScreen
                // to read its data source type and file mask. When the source is the local file
                // system, Utils.containsWildcard finds a wildcard in the mask, and zip is checked,
                // the inner file name row is disabled and cleared and its key removed. Example: a
                // mask of "*.csv" with zip checked triggers this.
                if (isSendDataScreen) {
                    SendDataScreen sds = (SendDataScreen) WorkflowController.currentWfScreenBase;

                    if (LocalizedText.getLocalizedString("LOCAL_FILE_SYSTEM").equals(sds.cmbDataSourceType.getText()) && Utils.containsWildcard(sds.txtSourceFileMask.getText()) && btnZip.getSelection()) {
                        lblZipFileName.setEnabled(false);
                        txtZipFileName.setEnabled(false);
                        txtZipFileName.setText("");
                        attributeMap.remove("FILE_NAME_WITHIN_ZIP");
                        btnZipFileName.setEnabled(false);
                    }
                }
                // The zip password row depends on the new zip state, so it is recomputed after
                // every toggle, followed by the decryption controls.
                enableDisablePassword();
                enableDisableDecryption();
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        // The sync box is not created on the error handler screen. On this outbound form it
        // controls receiving a synchronous response.
        if (!isErrorHandlerScreen) {
            btnSyncronous = new Button(adapterComposite, SWT.CHECK);
            btnSyncronous.setText(LocalizedText.getLocalizedString("BTN_RECEIVE_SYNC_RESPONSE"));
            btnSyncronous.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        // Outside the data connection dialog, a SendData item selected in the
                        // workflow is updated directly, in addition to the SYNCHRONOUS entry in
                        // the map.
                        if (!isDataConnectionDialog) {
                            WorkflowItem wfItem = WorkflowController.selectedWorkflowItem;
                            if (wfItem != null && wfItem instanceof SendData sd) {
                                sd.setReceiveSynchronousResponse(btnSyncronous.getSelection());
                            }
                        }

                        // The map always receives the upper-case strings TRUE or FALSE, which are
                        // the forms the initial-state checks compare against.
                        if (btnSyncronous.getSelection()) {
                            attributeMap.put("SYNCHRONOUS", "TRUE");
                        } else {
                            attributeMap.put("SYNCHRONOUS", "FALSE");
                        }
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });

            // For the initial state, a selected SendData item's own flag wins over the map.
            // Otherwise the box is checked unless SYNCHRONOUS is exactly "FALSE", so a missing key
            // shows as checked.
            WorkflowItem wfItem = WorkflowController.selectedWorkflowItem;
            if (wfItem != null && wfItem instanceof SendData sd) {
                btnSyncronous.setSelection(sd.isReceiveSynchronousResponse());
            } else {
                btnSyncronous.setSelection(!"FALSE".equals(attributeMap.get("SYNCHRONOUS")));
            }
        }

        lblTimeout = new Label(adapterComposite, SWT.NONE);
        lblTimeout.setText(LocalizedText.getLocalizedString("LBL_TIMEOUT"));

        txtTimeout = new Text(adapterComposite, SWT.BORDER);
        // The timeout starts from TIMEOUT or, when that key is absent, from the controller's HTTP
        // timeout turned into text by + "". Focus loss stores the text as typed.
        txtTimeout.setText((String) attributeMap.get("TIMEOUT") != null ? (String) attributeMap.get("TIMEOUT") : BridgeGateController.getInstance().getHttpTimeout() + "");
        txtTimeout.setFont(getFontForControl("TIMEOUT"));
        txtTimeout.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("TIMEOUT", txtTimeout.getText());
                txtTimeout.setFont(getFontForControl("TIMEOUT"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        btnURLEncode = new Button(adapterComposite, SWT.CHECK);
        btnURLEncode.setText(LocalizedText.getLocalizedString("BTN_URLENCODE"));
        // URL encoding defaults to on: only the exact string "FALSE" clears the box, so a missing
        // key or a lower-case "false" shows checked. The handler writes upper-case TRUE or FALSE.
        btnURLEncode.setSelection(!"FALSE".equals(attributeMap.get("URLENCODE")));
        btnURLEncode.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    if (btnURLEncode.getSelection()) {
                        attributeMap.put("URLENCODE", "TRUE");
                    } else {
                        attributeMap.put("URLENCODE", "FALSE");
                    }
                    if (dialog != null) {
                        dialog.dirty = true;
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });


        btnForceHostVerification = new Button(adapterComposite, SWT.CHECK);
        btnForceHostVerification.setText(LocalizedText.getLocalizedString("BTN_FORCE_HOST_VERIFICATION"));
        // Host verification, unlike URL encoding, defaults to off: only the exact string "TRUE"
        // checks the box.
        if (attributeMap.get("FORCE_HOST_VERIFICATION") != null && attributeMap.get("FORCE_HOST_VERIFICATION").equals("TRUE")) {
            btnForceHostVerification.setSelection(true);
        } else {
            btnForceHostVerification.setSelection(false);
        }
        btnForceHostVerification.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    if (btnForceHostVerification.getSelection()) {
                        attributeMap.put("FORCE_HOST_VERIFICATION", "TRUE");
                    } else {
                        attributeMap.put("FORCE_HOST_VERIFICATION", "FALSE");
                    }
                    if (dialog != null) {
                        dialog.dirty = true;
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });

        // The compression type row starts hidden. The zip check box handler and the restore block
        // below are what show it.
        lblZipType = new Label(adapterComposite, SWT.NONE);
        lblZipType.setText(LocalizedText.getLocalizedString("LBL_COMPRESSION_TYPE"));
        lblZipType.setVisible(false);

        cmbZipType = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
        // The choices come from WorkflowController.getCompressionTypes(), and the combo is
        // read-only, so only listed types can be picked.
        cmbZipType.setItems(WorkflowController.getCompressionTypes());
        cmbZipType.setVisible(false);
        cmbZipType.setFont(getFontForControl("ZIP"));
        cmbZipType.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                String zipType = cmbZipType.getText();

                // Picking the placeholder removes ZIP entirely. The check box stays checked on
                // screen, but on reopening, the restore block finds no ZIP and leaves zip
                // unchecked.
                if (LocalizedText.getLocalizedString("SELECT").equals(zipType) || LocalizedText.getLocalizedString("EMPTY_COMBO").equals(zipType)) {
                    attributeMap.remove("ZIP");
                } else {
                    attributeMap.put("ZIP", zipType);
                }

                cmbZipType.setFont(getFontForControl("ZIP"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
                // GZ, TGZ and TAR switch the zip password off in enableDisablePassword, so the
                // password row is recomputed after each type change.
                enableDisablePassword();
                enableDisableDecryption();
            }
        });

        lblZipFileName = new Label(adapterComposite, SWT.NONE);
        lblZipFileName.setText(LocalizedText.getLocalizedString("LBL_ZIP_FILE_NAME"));
        lblZipFileName.setVisible(false);

        // Name of the file inside the archive. It starts from FILE_NAME_WITHIN_ZIP and stays
        // hidden until zip is on.
        txtZipFileName = new Text(adapterComposite, SWT.BORDER);
        txtZipFileName.setText((String) attributeMap.get("FILE_NAME_WITHIN_ZIP") != null ? (String) attributeMap.get("FILE_NAME_WITHIN_ZIP") : "");
        txtZipFileName.setFont(getFontForControl("FILE_NAME_WITHIN_ZIP"));
        txtZipFileName.setVisible(false);
        txtZipFileName.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                String fileName = txtZipFileName.getText();
                // When Utils.validateFileName rejects the text, the result of Utils.fixFileName
                // replaces it in the field, and a message box over the shell reports the
                // conversion. The corrected name, not the typed one, is what gets stored.
                if (!Utils.validateFileName(fileName)) {
                    fileName = Utils.fixFileName(fileName);
                    txtZipFileName.setText(fileName);
                    MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_INVALID_CHARACTER_FOR_FILE_NAME_CONVERTED_TO_UNDERSCORE"));
                    box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                }
                attributeMap.put("FILE_NAME_WITHIN_ZIP", fileName);
                txtZipFileName.setFont(getFontForControl("FILE_NAME_WITHIN_ZIP"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        if (!isDataConnectionDialog) {
            btnZipFileName = new Button(adapterComposite, SWT.PUSH);
            btnZipFileName.setText("...");
            btnZipFileName.setVisible(false);
            btnZipFileName.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtZipFileName);
                        props.put("TYPE", lblZipFileName.getText());
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        // After the wizard, the inner file name is stored as the field shows it,
                        // without the name check the focus handler applies.
                        attributeMap.put("FILE_NAME_WITHIN_ZIP", txtZipFileName.getText());
                        txtZipFileName.setFont(getFontForControl("FILE_NAME_WITHIN_ZIP"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // Restore step: a non-empty ZIP re-checks the box, shows the type and inner file name
        // rows, and selects the stored type. It runs only after every zip control exists, because
        // it touches each of them. Example: ZIP="TGZ" checks zip and shows TGZ as the compression
        // type.
        if (attributeMap.get("ZIP") != null && ((String) attributeMap.get("ZIP")).length() > 0) {
            btnZip.setSelection(true);
            lblZipType.setVisible(true);
            cmbZipType.setVisible(true);
            cmbZipType.setText((String) attributeMap.get("ZIP"));
            lblZipFileName.setVisible(true);
            txtZipFileName.setVisible(true);
            if (!isDataConnectionDialog) {
                btnZipFileName.setVisible(true);
            }
        }

        // On the send data screen, the wildcard rule is also applied at build time. Here it reads
        // the SendData object of the selected tree item instead of the screen's controls, and
        // compares its source type with the key "LOCAL_FILE_SYSTEM" rather than the localized
        // name. The row is disabled and cleared, but the map entry is left in place.
        if (isSendDataScreen) {
            TreeItem treeItem = WorkflowController.selectedWorkflowItemTreeItem;
            SendData sd = null;
            if (treeItem != null && treeItem.getData() instanceof SendData) {
                sd = (SendData) treeItem.getData();
            }
            if (sd != null && "LOCAL_FILE_SYSTEM".equals(sd.getSourceType())) {
                boolean useCompression = false;
                if (attributeMap.get("ZIP") != null && ((String) attributeMap.get("ZIP")).length() > 0) {
                    useCompression = true;
                }
                if (Utils.containsWildcard(sd.getSourceFileMask()) && useCompression) {
                    lblZipFileName.setEnabled(false);
                    txtZipFileName.setEnabled(false);
                    txtZipFileName.setText("");
                    btnZipFileName.setEnabled(false);
                }
            }
        }

        // The zip password check box starts checked only when USE_ZIP_PASSWORD is exactly "TRUE".
        // Toggling stores TRUE or FALSE and then lets enableDisablePassword enable or disable the
        // password field and its button.
        btnUseZipPassword = new Button(adapterComposite, SWT.CHECK);
        btnUseZipPassword.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_PASSWORD") + "     ");
        btnUseZipPassword.setSelection("TRUE".equals(attributeMap.get("USE_ZIP_PASSWORD")));
        btnUseZipPassword.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (btnUseZipPassword.getSelection()) {
                    attributeMap.put("USE_ZIP_PASSWORD", "TRUE");
                } else {
                    attributeMap.put("USE_ZIP_PASSWORD", "FALSE");
                }
                enableDisablePassword();
                enableDisableDecryption();
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        // The zip password text starts hidden and disabled. enableDisablePassword, run at the end
        // of init, sets its final visibility and enabled state.
        txtZipPassword = new Text(adapterComposite, SWT.BORDER);
        txtZipPassword.setEchoChar('*');
        txtZipPassword.setText((String) attributeMap.get("ZIP_PASSWORD") != null ? (String) attributeMap.get("ZIP_PASSWORD") : "");
        txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
        txtZipPassword.setVisible(false);
        txtZipPassword.setEnabled(false);
        txtZipPassword.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // The zip password goes through the same file name check and correction as the
                // inner file name before it is stored, including the message box when characters
                // are replaced.
                String fileName = txtZipPassword.getText();
                if (!Utils.validateFileName(fileName)) {
                    fileName = Utils.fixFileName(fileName);
                    txtZipPassword.setText(fileName);
                    MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_INVALID_CHARACTER_FOR_FILE_NAME_CONVERTED_TO_UNDERSCORE"));
                    box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                }
                attributeMap.put("ZIP_PASSWORD", fileName);
                txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        if (!isDataConnectionDialog) {
            // Like the text field, the button starts hidden and disabled, and
            // enableDisablePassword later gives it the same visibility and enabled state as the
            // field.
            btnZipPasswordEllipse = new Button(adapterComposite, SWT.PUSH);
            btnZipPasswordEllipse.setText("...");
            txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
            btnZipPasswordEllipse.setVisible(false);
            btnZipPasswordEllipse.setEnabled(false);
            btnZipPasswordEllipse.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtZipPassword);
                        props.put("TYPE", txtZipPassword.getText());
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("ZIP_PASSWORD", txtZipPassword.getText());
                        txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // Every row follows one FormLayout pattern. The label sits at x=10. The field runs from
        // x=150 to 40 px short of the right edge, or 10 px in the data connection dialog, where no
        // button follows. The "..." button fills from 1 px after the field to 10 px from the edge,
        // at height 20.
        FormData data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 10);
        lblURL.setLayoutData(data);

        // The URL row is anchored 8 px from the top. Each later row's top attaches 8 px under the
        // previous row's label, so rows chain downward from here.
        data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtURL.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(0, 8);
            data.left = new FormAttachment(txtURL, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnURL.setLayoutData(data);
        }

        // Outbound row order after the URL: request type, content type, key alias, user name,
        // password, timeout, SSL type. Inserting a row means re-pointing the top attachment of the
        // row that follows it.
        data = new FormData();
        data.top = new FormAttachment(lblURL, 8);
        data.left = new FormAttachment(0, 10);
        lblRequestType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblURL, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        cmbRequestType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblRequestType, 8);
        data.left = new FormAttachment(0, 10);
        lblContentType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblRequestType, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        cmbContentType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblContentType, 8);
        data.left = new FormAttachment(0, 10);
        lblKeyAlias.setLayoutData(data);

        // The key alias combo keeps the -40 right margin outside the dialog to leave room for
        // btnKeyAlias, which attaches to its right edge.
        data = new FormData();
        data.top = new FormAttachment(lblContentType, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        cmbKeyAlias.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblContentType, 8);
            data.left = new FormAttachment(cmbKeyAlias, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnKeyAlias.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblKeyAlias, 8);
        data.left = new FormAttachment(0, 10);
        lblUserName.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblKeyAlias, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtUserName.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblKeyAlias, 8);
            data.left = new FormAttachment(txtUserName, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnUserName.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblUserName, 8);
        data.left = new FormAttachment(0, 10);
        lblPassword.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblUserName, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtPassword.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblUserName, 8);
            data.left = new FormAttachment(txtPassword, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnPassword.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblPassword, 8);
        data.left = new FormAttachment(0, 10);
        lblTimeout.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblPassword, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        // The timeout field takes the same right margin as fields that have a button, although no
        // button follows it.
        txtTimeout.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblTimeout, 8);
        data.left = new FormAttachment(0, 10);
        lblSSLType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblTimeout, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        cmbSSLType.setLayoutData(data);

        // Below the SSL type, rows attach to the previous control rather than a label. The header
        // button spans from x=150 to 10 px short of the edge.
        Control nextControl = cmbSSLType;
        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        btnHeaderFields.setLayoutData(data);

        nextControl = btnHeaderFields;

        // Force host verification starts the check box row. When the sync box exists, it is placed
        // 10 px to its right on the same top line.
        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(0, 150);
        btnForceHostVerification.setLayoutData(data);

        // btnSyncronous exists only off the error handler screen, so its layout uses the same
        // guard as its creation.
        if (!isErrorHandlerScreen) {
            data = new FormData();
            data.top = new FormAttachment(nextControl, 8);
            data.left = new FormAttachment(btnForceHostVerification, 10);
            btnSyncronous.setLayoutData(data);
        }

        // The zip and URL encode check boxes share the next row, under the host verification box.
        nextControl = btnForceHostVerification;
        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(0, 150);
        btnZip.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(btnZip, 10);
        btnURLEncode.setLayoutData(data);

        // The compression type and inner file name rows hang under the zip check box and follow
        // the same label and field pattern as the rows above.
        data = new FormData();
        data.top = new FormAttachment(btnZip, 8);
        data.left = new FormAttachment(0, 10);
        lblZipType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(btnZip, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        cmbZipType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblZipType, 8);
        data.left = new FormAttachment(0, 10);
        lblZipFileName.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblZipType, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtZipFileName.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblZipType, 8);
            data.left = new FormAttachment(txtZipFileName, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnZipFileName.setLayoutData(data);
        }

        // The zip password row is placed a fixed 56 px (2 * 28) below the zip check box instead of
        // being chained to the inner file name row.
        data = new FormData();
        data.top = new FormAttachment(btnZip, 2 * 28);
        data.left = new FormAttachment(0, 150);
        btnUseZipPassword.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(btnZip, 2 * 28);
        data.left = new FormAttachment(btnUseZipPassword, 8);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtZipPassword.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(btnZip, 2 * 28);
            data.left = new FormAttachment(txtZipPassword, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnZipPasswordEllipse.setLayoutData(data);
        }

        // Aliases are loaded only after every control exists. KEY_ALIAS is then set again through
        // Option.getOrElse(""), so the stored alias, or empty text, is what shows once the list is
        // filled.
        Combo[] aliasCombos = new Combo[]{cmbKeyAlias};
        loadX509Aliases(shell, aliasCombos, null, null, null, false);
        cmbKeyAlias.setText((String) Option.of((String) attributeMap.get("KEY_ALIAS")).getOrElse(""));
    }

    @Override
    public void createInboundAdapter(Composite comp) {
        // As in the outbound form, the composite is kept for later lookups from this adapter.
        adapterComposite = comp;


        // The inbound URL row behaves like the outbound one: CONNECTIONSTRING in, CONNECTIONSTRING
        // out on focus loss.
        lblURL = new Label(adapterComposite, SWT.NONE);
        lblURL.setText(LocalizedText.getLocalizedString("LBL_URL"));

        txtURL = new Text(adapterComposite, SWT.BORDER);
        txtURL.setText((String) attributeMap.get("CONNECTIONSTRING") != null ? (String) attributeMap.get("CONNECTIONSTRING") : "");
        txtURL.setFont(getFontForControl("CONNECTIONSTRING"));
        txtURL.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("CONNECTIONSTRING", txtURL.getText());
                txtURL.setFont(getFontForControl("CONNECTIONSTRING"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnURL = new Button(adapterComposite, SWT.PUSH);
            btnURL.setText("...");
            btnURL.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtURL);
                        props.put("TYPE", lblURL.getText());

                        // The URL is read back from the field after the wizard returns, and the
                        // dialog's dirty flag is set when a dialog is present.
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("CONNECTIONSTRING", txtURL.getText());
                        txtURL.setFont(getFontForControl("CONNECTIONSTRING"));
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // The inbound key alias uses the LBL_KEY_ALIAS caption and does not set the stored text
        // here; KEY_ALIAS is applied once, after the aliases load at the end of the method.
        lblKeyAlias = new Label(adapterComposite, SWT.NONE);
        lblKeyAlias.setText(LocalizedText.getLocalizedString("LBL_KEY_ALIAS"));

        cmbKeyAlias = new Combo(adapterComposite, SWT.DROP_DOWN | SWT.BORDER);
        cmbKeyAlias.setItems(new String[0]);
        cmbKeyAlias.setFont(getFontForControl("KEY_ALIAS"));
        cmbKeyAlias.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("KEY_ALIAS", cmbKeyAlias.getText());
                cmbKeyAlias.setFont(getFontForControl("KEY_ALIAS"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnKeyAlias = new Button(adapterComposite, SWT.PUSH);
            btnKeyAlias.setText("...");
            btnKeyAlias.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", cmbKeyAlias);
                        props.put("TYPE", lblKeyAlias.getText());

                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("KEY_ALIAS", cmbKeyAlias.getText());
                        cmbKeyAlias.setFont(getFontForControl("KEY_ALIAS"));
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // The inbound user name row matches the outbound one: stored as typed, with an optional
        // wizard button.
        lblUserName = new Label(adapterComposite, SWT.NONE);
        lblUserName.setText(LocalizedText.getLocalizedString("LBL_USERNAME"));

        txtUserName = new Text(adapterComposite, SWT.BORDER);
        txtUserName.setText((String) attributeMap.get("USERNAME") != null ? (String) attributeMap.get("USERNAME") : "");
        txtUserName.setFont(getFontForControl("USERNAME"));
        txtUserName.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("USERNAME", txtUserName.getText());
                txtUserName.setFont(getFontForControl("USERNAME"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        if (!isDataConnectionDialog) {
            btnUserName = new Button(adapterComposite, SWT.PUSH);
            btnUserName.setText("...");
            btnUserName.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtUserName);
                        props.put("TYPE", lblUserName.getText());

                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("USERNAME", txtUserName.getText());
                        txtUserName.setFont(getFontForControl("USERNAME"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // The inbound password follows the outbound rules: whitespace-only text removes PASSWORD,
        // and other text is stored untrimmed.
        lblPassword = new Label(adapterComposite, SWT.NONE);
        lblPassword.setText(LocalizedText.getLocalizedString("LBL_PASSWORD"));

        txtPassword = new Text(adapterComposite, SWT.BORDER);
        txtPassword.setEchoChar('*');
        txtPassword.setText((String) attributeMap.get("PASSWORD") != null ? (String) attributeMap.get("PASSWORD") : "");
        txtPassword.setFont(getFontForControl("PASSWORD"));
        txtPassword.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    String text = txtPassword.getText();
                    if (text.trim().length() > 0) {
                        attributeMap.put("PASSWORD", text);
                    } else {
                        attributeMap.remove("PASSWORD");
                    }

                    txtPassword.setFont(getFontForControl("PASSWORD"));
                    if (dialog != null) {
                        dialog.dirty = true;
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnPassword = new Button(adapterComposite, SWT.PUSH);
            btnPassword.setText("...");
            btnPassword.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtPassword);
                        props.put("TYPE", lblPassword.getText());

                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("PASSWORD", txtPassword.getText());
                        txtPassword.setFont(getFontForControl("PASSWORD"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // The inbound SSL type behaves as on the outbound form: with no stored value, "TLSv1" is
        // shown and written to the map at once.
        lblSSLType = new Label(adapterComposite, SWT.NONE);
        lblSSLType.setText(LocalizedText.getLocalizedString("LBL_SSL_TYPE"));

        cmbSSLType = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
        cmbSSLType.setItems(new String[]{LocalizedText.getLocalizedString("SELECT"), "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"});
        cmbSSLType.setText((String) attributeMap.get("SSL_TYPE") != null ? (String) attributeMap.get("SSL_TYPE") : "TLSv1");
        attributeMap.put("SSL_TYPE", cmbSSLType.getText());
        cmbSSLType.setFont(getFontForControl("SSL_TYPE"));
        cmbSSLType.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                String str = cmbSSLType.getText();
                if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || str.equals(LocalizedText.getLocalizedString("SELECT"))) {
                    attributeMap.remove("SSL_TYPE");
                } else {
                    attributeMap.put("SSL_TYPE", str);
                }
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        // The header button caption is recomputed from both maps after the custom header dialog
        // returns, as on the outbound form.
        btnHeaderFields = new Button(adapterComposite, SWT.PUSH);
        btnHeaderFields.setText(Utils.setCustomHeaderButtonText(attributeMap, predefinedAttrMap));
        btnHeaderFields.setFont(getFontForControl("HTTP_CUSTOM_HEADER_FIELDS"));
        btnHeaderFields.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                HTTP_CustomHeaderFieldDialog customHeaderField = new HTTP_CustomHeaderFieldDialog(attributeMap, predefinedAttrMap, isDataConnectionDialog);
                btnHeaderFields.setText(Utils.setCustomHeaderButtonText(attributeMap, predefinedAttrMap));
                btnHeaderFields.setFont(getFontForControl("HTTP_CUSTOM_HEADER_FIELDS"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        // Inbound zip check box, captioned for decompression, and pre-checked when ZIP is
        // non-empty. Checking stores ZIP="ZIP" and reveals the option to choose a decompression
        // directory.
        btnZip = new Button(adapterComposite, SWT.CHECK);
        btnZip.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_DECOMPRESS"));
        if (attributeMap.get("ZIP") != null && ((String) attributeMap.get("ZIP")).length() > 0) {
            btnZip.setSelection(true);
        }
        btnZip.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (btnZip.getSelection()) {
                    attributeMap.put("ZIP", "ZIP");
                    btnSpecifyDecompressionDir.setVisible(true);
                } else {
                    // Unchecking stores an empty ZIP, clears and hides the whole decompression
                    // directory option, and removes DECOMPRESSION_DIRECTORY, so no directory is
                    // saved without zip.
                    attributeMap.put("ZIP", "");
                    btnSpecifyDecompressionDir.setVisible(false);
                    btnSpecifyDecompressionDir.setSelection(false);
                    lblDecompressToDir.setVisible(false);
                    txtDecompressToDir.setVisible(false);
                    txtDecompressToDir.setText("");
                    attributeMap.remove("DECOMPRESSION_DIRECTORY");
                    if (!isDataConnectionDialog) {
                        btnDecompressToDir.setVisible(false);
                    }
                }

                // The password row is recomputed after the toggle, because its visibility follows
                // the zip check box.
                enableDisablePassword();
                enableDisableDecryption();
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        lblTimeout = new Label(adapterComposite, SWT.NONE);
        lblTimeout.setText(LocalizedText.getLocalizedString("LBL_TIMEOUT"));

        // The inbound timeout has the same default as the outbound one: the controller's HTTP
        // timeout when TIMEOUT is absent, stored as typed.
        txtTimeout = new Text(adapterComposite, SWT.BORDER);
        txtTimeout.setText((String) attributeMap.get("TIMEOUT") != null ? (String) attributeMap.get("TIMEOUT") : BridgeGateController.getInstance().getHttpTimeout() + "");
        txtTimeout.setFont(getFontForControl("TIMEOUT"));
        txtTimeout.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                attributeMap.put("TIMEOUT", txtTimeout.getText());
                txtTimeout.setFont(getFontForControl("TIMEOUT"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        btnURLEncode = new Button(adapterComposite, SWT.CHECK);
        btnURLEncode.setText(LocalizedText.getLocalizedString("BTN_URLENCODE"));
        // The inbound URL encode box also shows checked unless URLENCODE is exactly "FALSE".
        btnURLEncode.setSelection(!"FALSE".equals(attributeMap.get("URLENCODE")));
        btnURLEncode.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    if (btnURLEncode.getSelection()) {
                        attributeMap.put("URLENCODE", "TRUE");
                    } else {
                        attributeMap.put("URLENCODE", "FALSE");
                    }
                    if (dialog != null) {
                        dialog.dirty = true;
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });

        btnForceHostVerification = new Button(adapterComposite, SWT.CHECK);
        btnForceHostVerification.setText(LocalizedText.getLocalizedString("BTN_FORCE_HOST_VERIFICATION"));
        // The inbound host verification box also shows checked only for the exact string "TRUE".
        if (attributeMap.get("FORCE_HOST_VERIFICATION") != null && attributeMap.get("FORCE_HOST_VERIFICATION").equals("TRUE")) {
            btnForceHostVerification.setSelection(true);
        } else {
            btnForceHostVerification.setSelection(false);
        }
        btnForceHostVerification.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                try {
                    if (btnForceHostVerification.getSelection()) {
                        attributeMap.put("FORCE_HOST_VERIFICATION", "TRUE");
                    } else {
                        attributeMap.put("FORCE_HOST_VERIFICATION", "FALSE");
                    }
                    if (dialog != null) {
                        dialog.dirty = true;
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });

        // On the inbound form, the sync box controls sending a synchronous response. Outside the
        // data connection dialog it updates a selected GetData item as well as the map.
        if (!isErrorHandlerScreen) {
            btnSyncronous = new Button(adapterComposite, SWT.CHECK);
            btnSyncronous.setText(LocalizedText.getLocalizedString("BTN_SEND_SYNC_RESPONSE"));
            btnSyncronous.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        if (!isDataConnectionDialog) {
                            WorkflowItem wfItem = WorkflowController.selectedWorkflowItem;
                            if (wfItem != null && wfItem instanceof GetData gd) {
                                gd.setSendSynchronousResponse(btnSyncronous.getSelection());
                            }
                        }

                        if (btnSyncronous.getSelection()) {
                            attributeMap.put("SYNCHRONOUS", "TRUE");
                        } else {
                            attributeMap.put("SYNCHRONOUS", "FALSE");
                        }
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });

            // For the initial state, a selected GetData item's flag wins over the map. Otherwise
            // only SYNCHRONOUS="FALSE" leaves the box unchecked.
            WorkflowItem wfItem = WorkflowController.selectedWorkflowItem;
            if (wfItem != null && wfItem instanceof GetData gd) {
                btnSyncronous.setSelection(gd.isSendSynchronousResponse());
            } else {
                btnSyncronous.setSelection(!"FALSE".equals(attributeMap.get("SYNCHRONOUS")));
            }
        }

        // The directory option starts hidden until zip is on. Its own check state is not stored in
        // the map; on reopening it is derived from whether DECOMPRESSION_DIRECTORY is non-empty.
        btnSpecifyDecompressionDir = new Button(adapterComposite, SWT.CHECK);
        btnSpecifyDecompressionDir.setText(LocalizedText.getLocalizedString("LBL_SPECIFY_DECOMPRESSION_DIRECTORY"));
        btnSpecifyDecompressionDir.setVisible(false);
        btnSpecifyDecompressionDir.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (btnSpecifyDecompressionDir.getSelection()) {
                    lblDecompressToDir.setVisible(true);
                    txtDecompressToDir.setVisible(true);
                    if (!isDataConnectionDialog) {
                        btnDecompressToDir.setVisible(true);
                    }
                } else {
                    // Unticking hides the directory row, empties the text, and removes
                    // DECOMPRESSION_DIRECTORY, so a hidden directory is never kept.
                    lblDecompressToDir.setVisible(false);
                    txtDecompressToDir.setVisible(false);
                    txtDecompressToDir.setText("");
                    if (!isDataConnectionDialog) {
                        btnDecompressToDir.setVisible(false);
                    }
                    attributeMap.remove("DECOMPRESSION_DIRECTORY");
                }
            }
        });

        lblDecompressToDir = new Label(adapterComposite, SWT.NONE);
        lblDecompressToDir.setText(LocalizedText.getLocalizedString("LBL_DECOMPRESS_DIRECTORY"));
        lblDecompressToDir.setVisible(false);

        txtDecompressToDir = new Text(adapterComposite, SWT.BORDER);
        // The stored directory is turned into text by string concatenation. The field stays hidden
        // until the option is ticked.
        txtDecompressToDir.setText((String) attributeMap.get("DECOMPRESSION_DIRECTORY") != null ? "" + attributeMap.get("DECOMPRESSION_DIRECTORY") : "");
        txtDecompressToDir.setFont(getFontForControl("DECOMPRESSION_DIRECTORY"));
        txtDecompressToDir.setVisible(false);
        txtDecompressToDir.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Focus loss stores the directory text as typed, including an empty string.
                attributeMap.put("DECOMPRESSION_DIRECTORY", txtDecompressToDir.getText());
                txtDecompressToDir.setFont(getFontForControl("DECOMPRESSION_DIRECTORY"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        if (!isDataConnectionDialog) {
            btnDecompressToDir = new Button(adapterComposite, SWT.PUSH);
            btnDecompressToDir.setText("...");
            btnDecompressToDir.setVisible(false);
            btnDecompressToDir.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtDecompressToDir);
                        props.put("TYPE", lblDecompressToDir.getText());
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("DECOMPRESSION_DIRECTORY", txtDecompressToDir.getText());
                        txtDecompressToDir.setFont(getFontForControl("DECOMPRESSION_DIRECTORY"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // Restore step for the inbound form: a non-empty ZIP reveals the directory option. The
        // directory row is shown and filled only when DECOMPRESSION_DIRECTORY is also non-empty.
        // Example: ZIP="ZIP" with no directory shows the unticked option only.
        if (attributeMap.get("ZIP") != null && ((String) attributeMap.get("ZIP")).length() > 0) {
            btnZip.setSelection(true);
            btnSpecifyDecompressionDir.setVisible(true);

            if (attributeMap.get("DECOMPRESSION_DIRECTORY") != null && ((String) attributeMap.get("DECOMPRESSION_DIRECTORY")).length() > 0) {
                btnSpecifyDecompressionDir.setSelection(true);
                lblDecompressToDir.setVisible(true);
                txtDecompressToDir.setVisible(true);

                txtDecompressToDir.setText((String) attributeMap.get("DECOMPRESSION_DIRECTORY"));
                if (!isDataConnectionDialog) {
                    btnDecompressToDir.setVisible(true);
                }
            }
        }

        // The inbound zip password check box follows the outbound rules: it starts checked only
        // for "TRUE", and toggling re-runs enableDisablePassword.
        btnUseZipPassword = new Button(adapterComposite, SWT.CHECK);
        btnUseZipPassword.setText(LocalizedText.getLocalizedString("BTN_USE_ZIP_PASSWORD") + "     ");
        btnUseZipPassword.setSelection("TRUE".equals(attributeMap.get("USE_ZIP_PASSWORD")));
        btnUseZipPassword.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if (btnUseZipPassword.getSelection()) {
                    attributeMap.put("USE_ZIP_PASSWORD", "TRUE");
                } else {
                    attributeMap.put("USE_ZIP_PASSWORD", "FALSE");
                }
                enableDisablePassword();
                enableDisableDecryption();
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        // The inbound zip password text also starts hidden and disabled, and uses the same name
        // check and correction on focus loss.
        txtZipPassword = new Text(adapterComposite, SWT.BORDER);
        txtZipPassword.setEchoChar('*');
        txtZipPassword.setText((String) attributeMap.get("ZIP_PASSWORD") != null ? (String) attributeMap.get("ZIP_PASSWORD") : "");
        txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
        txtZipPassword.setVisible(false);
        txtZipPassword.setEnabled(false);
        txtZipPassword.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                String fileName = txtZipPassword.getText();
                if (!Utils.validateFileName(fileName)) {
                    fileName = Utils.fixFileName(fileName);
                    txtZipPassword.setText(fileName);
                    MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                    box.setMessage(LocalizedText.getLocalizedString("BOX_INVALID_CHARACTER_FOR_FILE_NAME_CONVERTED_TO_UNDERSCORE"));
                    box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                }
                attributeMap.put("ZIP_PASSWORD", fileName);
                txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });

        if (!isDataConnectionDialog) {
            btnZipPasswordEllipse = new Button(adapterComposite, SWT.PUSH);
            btnZipPasswordEllipse.setText("...");
            txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
            btnZipPasswordEllipse.setVisible(false);
            btnZipPasswordEllipse.setEnabled(false);
            btnZipPasswordEllipse.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtZipPassword);
                        props.put("TYPE", txtZipPassword.getText());
                        WFSessionVarWizard2 sesVarWizard = new WFSessionVarWizard2(props, true);
                        attributeMap.put("ZIP_PASSWORD", txtZipPassword.getText());
                        txtZipPassword.setFont(getFontForControl("ZIP_PASSWORD"));
                        if (dialog != null) {
                            dialog.dirty = true;
                        }
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // The inbound layout uses the same row pattern. Order: URL, key alias, user name,
        // password, timeout, SSL type, header button, host verification with sync, zip with URL
        // encode, then the decompression option.
        FormData data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 10);
        lblURL.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtURL.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(0, 8);
            data.left = new FormAttachment(txtURL, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnURL.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblURL, 8);
        data.left = new FormAttachment(0, 10);
        lblKeyAlias.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblURL, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        cmbKeyAlias.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblURL, 8);
            data.left = new FormAttachment(cmbKeyAlias, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnKeyAlias.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblKeyAlias, 8);
        data.left = new FormAttachment(0, 10);
        lblUserName.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblKeyAlias, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtUserName.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblKeyAlias, 8);
            data.left = new FormAttachment(txtUserName, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnUserName.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblUserName, 8);
        data.left = new FormAttachment(0, 10);
        lblPassword.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblUserName, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtPassword.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblUserName, 8);
            data.left = new FormAttachment(txtPassword, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnPassword.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblPassword, 8);
        data.left = new FormAttachment(0, 10);
        lblTimeout.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblPassword, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtTimeout.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblTimeout, 8);
        data.left = new FormAttachment(0, 10);
        lblSSLType.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblTimeout, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        cmbSSLType.setLayoutData(data);

        Control nextControl = cmbSSLType;
        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, -10);
        btnHeaderFields.setLayoutData(data);

        nextControl = btnHeaderFields;

        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(0, 150);
        btnForceHostVerification.setLayoutData(data);

        if (!isErrorHandlerScreen) {
            data = new FormData();
            data.top = new FormAttachment(nextControl, 8);
            data.left = new FormAttachment(btnForceHostVerification, 10);
            btnSyncronous.setLayoutData(data);
        }

        nextControl = btnForceHostVerification;
        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(0, 150);
        btnZip.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(nextControl, 8);
        data.left = new FormAttachment(btnZip, 10);
        btnURLEncode.setLayoutData(data);

        // The decompression option spans from x=150 under the zip check box. The directory row is
        // chained 8 px under the option.
        data = new FormData();
        data.top = new FormAttachment(btnZip, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        btnSpecifyDecompressionDir.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(btnSpecifyDecompressionDir, 8);
        data.left = new FormAttachment(0, 10);
        lblDecompressToDir.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(btnSpecifyDecompressionDir, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtDecompressToDir.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(btnSpecifyDecompressionDir, 8);
            data.left = new FormAttachment(txtDecompressToDir, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnDecompressToDir.setLayoutData(data);
        }

        // The zip password row is placed a fixed 32 px (4 * 8) below the decompression option
        // rather than chained to the directory row.
        data = new FormData();
        data.top = new FormAttachment(btnSpecifyDecompressionDir, 4 * 8);
        data.left = new FormAttachment(0, 150);
        btnUseZipPassword.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(btnSpecifyDecompressionDir, 4 * 8);
        data.left = new FormAttachment(btnUseZipPassword, 8);
        data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
        txtZipPassword.setLayoutData(data);

        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(btnSpecifyDecompressionDir, 4 * 8);
            data.left = new FormAttachment(txtZipPassword, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnZipPasswordEllipse.setLayoutData(data);
        }

        // Aliases are loaded with the two-argument loadX509Aliases call. The stored KEY_ALIAS, or
        // empty text, is then shown on top of the loaded list.
        Combo[] aliasCombos = new Combo[]{cmbKeyAlias};
        loadX509Aliases(shell, aliasCombos);
        cmbKeyAlias.setText((String) Option.of((String) attributeMap.get("KEY_ALIAS")).getOrElse(""));
    }

    /**
     * Derives the zip password controls' visibility, check state and enabled state from the zip
     * check box, the compression type combo, and USE_ZIP_PASSWORD. It is called from init and from
     * every zip-related handler, so it must stay tolerant of controls that were never created in
     * the current form.
     */
    private void enableDisablePassword() {
        // A missing zip check box counts as not zipping, which hides the whole password row.
        boolean isZip = btnZip != null ? btnZip.getSelection() : false;

        // treat GZ, TGZ and TAR as non-zip files in terms of handling passwords
        if (isZip && ((cmbZipType != null) && (!cmbZipType.isDisposed()) && ("GZ".equalsIgnoreCase(cmbZipType.getText()) || "TGZ".equalsIgnoreCase(cmbZipType.getText()) || "TAR".equalsIgnoreCase(cmbZipType.getText())))) {
            isZip = false;
        }

        // The check box, the "..." button and the text field all become visible exactly when isZip
        // is true.
        if (btnUseZipPassword != null) {
            btnUseZipPassword.setVisible(isZip);
        }

        if (!(btnZipPasswordEllipse == null || btnZipPasswordEllipse.isDisposed())) {
            btnZipPasswordEllipse.setVisible(isZip);
        }

        if (txtZipPassword != null) {
            txtZipPassword.setVisible(isZip);
        }

        // Boolean.parseBoolean accepts "true" in any letter case and yields false for null or any
        // other text, so a missing key reads as unchecked.
        boolean useZipPassword = Boolean.parseBoolean((String) attributeMap.get("USE_ZIP_PASSWORD"));

        // keep the use password check box checked when the user has checked it
        if (useZipPassword == false && btnUseZipPassword != null && btnUseZipPassword.getSelection()) {
            // Example: zip is checked with type ZIP, USE_ZIP_PASSWORD is absent, and the user has
            // just ticked the box, so it stays ticked. Switching the type to GZ makes isZip false,
            // so the box is unticked and the field and button disabled. Switching back to ZIP
            // re-reads the map: if the last stored value was "TRUE", the box is ticked again.
            useZipPassword = btnUseZipPassword.getSelection();
        }

        // a zip password is only used together with zip compression
        if (isZip == false) {
            useZipPassword = false;
        }

        // The final check state is written only to the check box; the map keeps whatever the check
        // box handler last stored.
        if (btnUseZipPassword != null) {
            btnUseZipPassword.setSelection(useZipPassword);
        }

        if (!(btnZipPasswordEllipse == null || btnZipPasswordEllipse.isDisposed())) {
            // The button and text field are enabled according to the check box's final state,
            // which was just set above.
            btnZipPasswordEllipse.setEnabled(btnUseZipPassword.getSelection());
        }

        if (txtZipPassword != null) {
            txtZipPassword.setEnabled(btnUseZipPassword.getSelection());
        }
    }

    /**
     * Goes through the controls on the data source screen and adds or removes
     * the "Form Data" option of the data source combo box based on whether the
     * adapter type is GraphQL and the request type is POST or PUT
     *
     * @param adapterAttributeMap the data source hash map
     */
    private void setDataSourceForHTTP(HashMap adapterAttributeMap) {
        // Any exception while walking the widget tree is printed and swallowed, so a failed lookup
        // never breaks the request type selection handler that calls this.
        try {
            // A null map gives "", and a map without REQUEST_TYPE gives null. Both fail the
            // POST/PUT test below, so form data is withdrawn.
            String requestType = adapterAttributeMap != null ? (String) adapterAttributeMap.get("REQUEST_TYPE") : "";

            // The expected nesting is the adapter composite inside a ViewForm, whose parent holds
            // the data source controls. Any other nesting, or a disposed grandparent, returns
            // without changing anything.
            if (adapterComposite == null || adapterComposite.getParent() == null || !(adapterComposite.getParent() instanceof ViewForm) || ((ViewForm) adapterComposite.getParent()).getParent() == null || ((ViewForm) adapterComposite.getParent()).getParent().isDisposed()) {
                return;
            }

            // Only the grandparent's direct children are scanned. A combo qualifies when its
            // current text is one of comboOptionsFormData, which singles out the data source type
            // combo among the other combos there.
            for (Control ctrl : ((ViewForm) adapterComposite.getParent()).getParent().getChildren()) {
                if ((ctrl != null) && !ctrl.isDisposed() && ctrl instanceof Combo && Arrays.stream(comboOptionsFormData).anyMatch(s -> s.equals(((Combo) ctrl).getText()))) {// skip items that are not on data source panel
// get the datasource type combo box
                    Combo cmbDataSourceType = (Combo) ctrl;

// add or remove "Form Data" for the data source combo box
                    String sourceType = cmbDataSourceType.getText() != null ? cmbDataSourceType.getText() : LocalizedText.getLocalizedString("TRANSLATED_DATA");
                    // ADAPTER_TYPE must equal "GraphQL" ignoring case; any other adapter type, or
                    // a null map, never gets the form data option.
                    String adapterType = adapterAttributeMap != null ? (String) adapterAttributeMap.get("ADAPTER_TYPE") : "";
                    boolean isAllowFormData = false;
                    // Form data is allowed for GraphQL with a POST or PUT request type. Example:
                    // ADAPTER_TYPE "graphql" with REQUEST_TYPE "POST" allows it, while "GET" or a
                    // missing request type does not.
                    if ((cmbDataSourceType != null) && !cmbDataSourceType.isDisposed() && "GraphQL".equalsIgnoreCase(adapterType) && ("POST".equalsIgnoreCase(requestType) || "PUT".equalsIgnoreCase(requestType))) {
                        isAllowFormData = true;
                    }

                    boolean hasFormData = false;
                    // Presence is tested by an exact match against the localized FORM_DATA name
                    // among the combo's current items.
                    if (Arrays.stream(cmbDataSourceType.getItems()).anyMatch(s -> s.equals(LocalizedText.getLocalizedString("FORM_DATA")))) {
                        hasFormData = true;
                    }

                    // The combo is rebuilt only when the allowed state and the current items
                    // disagree. Example: allowed with form data already listed changes nothing,
                    // and the loop still ends at the break below.
                    if (isAllowFormData == true && hasFormData == false || isAllowFormData == false && hasFormData == true) {
                        if (isAllowFormData == true && hasFormData == false) {
                            // Adding rebuilds the full list with FORM_DATA last, in the same order
                            // as comboOptionsFormData. The current selection text is kept in
                            // sourceType.
                            cmbDataSourceType.setItems(new String[]{LocalizedText.getLocalizedString("TRANSLATED_DATA"),
                                    LocalizedText.getLocalizedString("FORWARD_ONLY_DATA"),
                                    LocalizedText.getLocalizedString("SESSION_DATA"),
                                    LocalizedText.getLocalizedString("CALL_WORKFLOW_DATA"),
                                    LocalizedText.getLocalizedString("STATIC_DATA"),
                                    LocalizedText.getLocalizedString("LOCAL_FILE_SYSTEM"),
                                    LocalizedText.getLocalizedString("FORM_DATA"),});
                        } else {
                            cmbDataSourceType.setItems(new String[]{LocalizedText.getLocalizedString("TRANSLATED_DATA"),
                                    LocalizedText.getLocalizedString("FORWARD_ONLY_DATA"),
                                    LocalizedText.getLocalizedString("SESSION_DATA"),
                                    LocalizedText.getLocalizedString("CALL_WORKFLOW_DATA"),
                                    LocalizedText.getLocalizedString("STATIC_DATA"),
                                    LocalizedText.getLocalizedString("LOCAL_FILE_SYSTEM"),});
                            // When form data is removed while it is the current choice, the
                            // selection falls back to translated data. Example: switching POST to
                            // GET with "Form Data" selected leaves translated data selected.
                            if (LocalizedText.getLocalizedString("FORM_DATA").equals(sourceType)) {
                                sourceType = LocalizedText.getLocalizedString("TRANSLATED_DATA");
                            }
                        }

                        // After the items are replaced, the remembered text is applied again. The
                        // blank Selection event then runs the combo's own listeners, so the
                        // surrounding screen reacts as if the user had made that choice.
                        cmbDataSourceType.setText(sourceType);
                        cmbDataSourceType.notifyListeners(SWT.Selection, new Event());
                    }
                    // Only the first qualifying combo is handled, whether or not its items
                    // changed.
                    break;
                }
            }
        } catch (Exception ex) {
            // The stack trace goes to standard error; the user sees no message and the combo keeps
            // whatever state was reached before the failure.
            ex.printStackTrace();
        }
    }

}
