/*
 * Builds the SWT settings form for a Google Cloud Storage adapter and keeps a shared attribute map
 * in step with what the user types. init reads bit flags from the mask to choose dialog mode and
 * either the inbound or the outbound form. Both forms show project ID, credentials JSON, bucket
 * name and object name. The inbound form also has a return-data combo. Each field is filled from
 * attributeMap when built and written back on focus loss or after its "..." wizard closes. Outside
 * dialog mode each field gets that "..." button, and in dialog mode edits to three of the plain
 * text fields set the dialog's dirty flag.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard2;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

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
import org.eclipse.swt.widgets.Text;

public class GoogleCloudStorageAdapter extends AdapterBase {
    Composite adapterComposite;
    /**
     * Buttons are created only when isDataConnectionDialog is false, so in dialog mode these
     * fields stay null and every use of them is guarded by the same check.
     */
    Button btnBucketName, btnObjectName, btnCredentialsJson, btnProjectID;
    Label lblBucketName, lblObjectName, lblReturnData, lblCredentialsJson, lblProjectID;
    Text txtBucketName, txtObjectName, txtCredentialsJson, txtProjectID;
    Combo cmbReturnData;

    /**
     * Set only by init when mask bit 8 is on; it decides both whether "..." buttons are built and
     * how far the text fields stretch to the right.
     */
    boolean isDataConnectionDialog = false;
    /**
     * Fetched from the session only in dialog mode, so it is null otherwise; focus listeners test
     * it for null before marking the dialog dirty.
     */
    DataConnectionDialog dialog;
    /**
     * The flags passed to init, kept as given; only bits 8, 0x10 and 0x20 are read in this class.
     */
    int mask;

    // Prefix of the masked credentials text; text starting with it is not stored back
    public static final String MASK_PREFIX = new String(new char[]{(char) 28});

    @Override
    public void init(Composite adapterComposite, HashMap hm, HashMap predDefMap, int mask) {
        attributeMap = hm;
        predefinedAttrMap = predDefMap;
        this.mask = mask;
        // Example: mask 0x18 has bit 8 and bit 0x10 set, so the form is built in dialog mode and
        // the inbound branch below is taken.
        if ((mask & 8) != 0) {
            isDataConnectionDialog = true;
            // The session attribute is cast without a check, so whatever is stored under this key
            // must be a DataConnectionDialog or null.
            dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
        }
        // Inbound is tested first, so a mask with both 0x10 and 0x20 builds only the inbound form;
        // with neither bit no controls are created.
        if ((mask & 0x10) != 0) {
            createInboundAdapter(adapterComposite);
        } else if ((mask & 0x20) != 0) {
            createOutboundAdapter(adapterComposite);
        }
        // Runs after the controls exist so the style change reaches every widget just added to the
        // composite.
        Utils.changeStyles(adapterComposite);
    }

    @Override
    public void createInboundAdapter(Composite comp) {
        // Keeps the composite so layout can be redone at the end; every widget below is a direct
        // child of it and placed with FormData.
        adapterComposite = comp;


        lblProjectID = new Label(adapterComposite, SWT.NONE);
        lblProjectID.setText(LocalizedText.getLocalizedString("LBL_PROJECT_ID"));
        txtProjectID = new Text(adapterComposite, SWT.BORDER);
        // A missing key shows as an empty field instead of failing on the cast; a present value
        // must be a String or the cast throws.
        txtProjectID.setText(attributeMap.get("PROJECT_ID") != null ? (String) attributeMap.get("PROJECT_ID") : "");
        txtProjectID.setFont(getFontForControl("PROJECT_ID"));
        // The map is updated on focus loss, not per keystroke, so text typed but never unfocused
        // is not stored.
        txtProjectID.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The font is refreshed after the put so getFontForControl sees the new value for
                // this key.
                attributeMap.put("PROJECT_ID", txtProjectID.getText());
                txtProjectID.setFont(getFontForControl("PROJECT_ID"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        // The "..." button is only offered outside dialog mode; in dialog mode the field takes
        // typed text alone.
        if (!isDataConnectionDialog) {
            btnProjectID = new Button(adapterComposite, SWT.PUSH);
            btnProjectID.setText("...");
            btnProjectID.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        // The wizard gets the Text control itself under TXT_REMOTE and the visible
                        // label text under TYPE, so it can write its choice straight into the
                        // field.
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtProjectID);
                        props.put("TYPE", lblProjectID.getText());
                        new WFSessionVarWizard2(props, true);
                        // Reads the field again after the wizard constructor returns, so whatever
                        // it wrote into the Text is what ends up in the map.
                        attributeMap.put("PROJECT_ID", txtProjectID.getText());
                        txtProjectID.setFont(getFontForControl("PROJECT_ID"));
                    } catch (Throwable t) {
                        // Any error from the wizard is shown in an ExceptionScreen instead of
                        // escaping the SWT event loop.
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        lblCredentialsJson = new Label(adapterComposite, SWT.NONE);
        lblCredentialsJson.setText(LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"));
        // Multi-line wrapping field with a vertical scrollbar, sized taller than the other rows in
        // the layout below.
        txtCredentialsJson = new Text(adapterComposite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        String text = attributeMap.get("CREDENTIALS_JSON") != null ? (String) attributeMap.get("CREDENTIALS_JSON") : "";
        // The stored JSON is never shown; only its length is kept. Example: a 120-character value
        // is shown as MASK_PREFIX followed by 120 asterisks, and a missing or empty value shows as
        // an empty field.
        String masked = (text != null && !text.isEmpty() ? MASK_PREFIX + "*".repeat(text.length()) : "");
        txtCredentialsJson.setText(masked);
        txtCredentialsJson.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    String text = txtCredentialsJson.getText();
                    // If the text still begins with the prefix the user did not replace the mask,
                    // so the map keeps its stored value; this also holds for a mask the user only
                    // appended to or partly edited.
                    if (!text.startsWith(MASK_PREFIX)) {
                        if (text.equals("")) {
                            // A cleared field is stored as null, not as an empty string, so on the
                            // next build the get returns null and the field shows empty.
                            text = null;
                        }
                        attributeMap.put("CREDENTIALS_JSON", text);
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnCredentialsJson = new Button(adapterComposite, SWT.PUSH);
            btnCredentialsJson.setText("...");
            btnCredentialsJson.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtCredentialsJson);
                        props.put("TYPE", lblCredentialsJson.getText());
                        new WFSessionVarWizard2(props, true);
                        // The wizard result is stored exactly as the field holds it, without the
                        // empty-to-null step used by the focus listener.
                        attributeMap.put("CREDENTIALS_JSON", txtCredentialsJson.getText());
                        btnCredentialsJson.setFont(getFontForControl("CREDENTIALS_JSON"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }


        lblBucketName = new Label(adapterComposite, SWT.NONE);
        lblBucketName.setText(LocalizedText.getLocalizedString("LBL_BUCKET_NAME"));
        txtBucketName = new Text(adapterComposite, SWT.BORDER);
        // Bucket row follows the same load, store-on-focus-loss and wizard pattern as the project
        // ID row.
        txtBucketName.setText(attributeMap.get("BUCKET_NAME") != null ? (String) attributeMap.get("BUCKET_NAME") : "");
        txtBucketName.setFont(getFontForControl("BUCKET_NAME"));
        txtBucketName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                attributeMap.put("BUCKET_NAME", txtBucketName.getText());
                txtBucketName.setFont(getFontForControl("BUCKET_NAME"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnBucketName = new Button(adapterComposite, SWT.PUSH);
            btnBucketName.setText("...");
            btnBucketName.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtBucketName);
                        props.put("TYPE", lblBucketName.getText());
                        new WFSessionVarWizard2(props, true);
                        attributeMap.put("BUCKET_NAME", txtBucketName.getText());
                        txtBucketName.setFont(getFontForControl("BUCKET_NAME"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        lblObjectName = new Label(adapterComposite, SWT.NONE);
        lblObjectName.setText(LocalizedText.getLocalizedString("LBL_OBJECT_NAME"));
        txtObjectName = new Text(adapterComposite, SWT.BORDER);
        // Object name row repeats the same pattern under the OBJECT_NAME key.
        txtObjectName.setText(attributeMap.get("OBJECT_NAME") != null ? (String) attributeMap.get("OBJECT_NAME") : "");
        txtObjectName.setFont(getFontForControl("OBJECT_NAME"));
        txtObjectName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                attributeMap.put("OBJECT_NAME", txtObjectName.getText());
                txtObjectName.setFont(getFontForControl("OBJECT_NAME"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnObjectName = new Button(adapterComposite, SWT.PUSH);
            btnObjectName.setText("...");
            btnObjectName.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtObjectName);
                        props.put("TYPE", lblObjectName.getText());
                        new WFSessionVarWizard2(props, true);
                        attributeMap.put("OBJECT_NAME", txtObjectName.getText());
                        txtObjectName.setFont(getFontForControl("OBJECT_NAME"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        lblReturnData = new Label(adapterComposite, SWT.NONE);
        lblReturnData.setText(LocalizedText.getLocalizedString("LBL_RETURN_DATA"));
        // Read-only, so the text can only be one of the two localized items set below, never free
        // text.
        cmbReturnData = new Combo(adapterComposite, SWT.BORDER | SWT.READ_ONLY);
        cmbReturnData.setItems(new String[]{LocalizedText.getLocalizedString("METADATA"),
                LocalizedText.getLocalizedString("CONTENT")
        });
        cmbReturnData.setFont(getFontForControl("RETURN_DATA"));
        // Defaults to CONTENT when absent, so the cast and equalsIgnoreCase on the next line never
        // see null and the map always holds a value after this form is built.
        if (attributeMap.get("RETURN_DATA") == null) {
            attributeMap.put("RETURN_DATA", "CONTENT");
        }
        // The map keeps the fixed key, not the localized label; any stored value other than
        // CONTENT in any case, such as "metadata", selects the METADATA entry.
        if (((String) attributeMap.get("RETURN_DATA")).equalsIgnoreCase("CONTENT")) {
            cmbReturnData.setText(LocalizedText.getLocalizedString("CONTENT"));
        } else {
            cmbReturnData.setText(LocalizedText.getLocalizedString("METADATA"));
        }
        cmbReturnData.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                String returnData = cmbReturnData.getText();
                // Maps the shown label back to the fixed key by comparing with the localized
                // CONTENT text; any other selection is stored as METADATA.
                if (LocalizedText.getLocalizedString("CONTENT").equalsIgnoreCase(returnData)) {
                    attributeMap.put("RETURN_DATA", "CONTENT");
                } else {
                    attributeMap.put("RETURN_DATA", "METADATA");
                }
            }
        });

        // Every row uses the same scheme: label at x=10, input from x=150, and each row's top 8
        // pixels below the row above.
        FormData data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 10);
        lblProjectID.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 150);
        // Ends the field 40 pixels from the right edge to leave room for the "..." button, or 10
        // pixels in dialog mode where there is no button.
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        txtProjectID.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(0, 8);
            // The button starts 1 pixel after the field and ends 10 pixels from the right, so it
            // fills the 30 pixels the field left free.
            data.left = new FormAttachment(txtProjectID, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnProjectID.setLayoutData(data);
        }

        data = new FormData();
        // Rows are chained by attaching to the label above, so inserting a row means re-pointing
        // the next row's top attachment.
        data.top = new FormAttachment(lblProjectID, 8);
        data.left = new FormAttachment(0, 10);
        lblCredentialsJson.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblProjectID, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        // Fixed 80-pixel height gives the credentials field room for several wrapped lines.
        data.height = 80;
        txtCredentialsJson.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblProjectID, 8);
            data.left = new FormAttachment(txtCredentialsJson, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnCredentialsJson.setLayoutData(data);
        }

        data = new FormData();
        // The bucket row hangs off the credentials text, not its label, because the 80-pixel field
        // is taller than the label and rows would overlap otherwise.
        data.top = new FormAttachment(txtCredentialsJson, 8);
        data.left = new FormAttachment(0, 10);
        lblBucketName.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(txtCredentialsJson, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        txtBucketName.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(txtCredentialsJson, 8);
            data.left = new FormAttachment(txtBucketName, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnBucketName.setLayoutData(data);
        }

        data = new FormData();
        // Back to attaching to the label, since the bucket row is a single line of normal height.
        data.top = new FormAttachment(lblBucketName, 8);
        data.left = new FormAttachment(0, 10);
        lblObjectName.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblBucketName, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        txtObjectName.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblBucketName, 8);
            data.left = new FormAttachment(txtObjectName, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnObjectName.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblObjectName, 8);
        data.left = new FormAttachment(0, 10);
        lblReturnData.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblObjectName, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        // The combo has no "..." button, yet its right edge still follows the same -40 or -10 rule
        // so it lines up with the fields above.
        cmbReturnData.setLayoutData(data);


        // Lays out the composite again now that every control has its FormData; without it the new
        // controls keep no sizes until the next layout pass.
        adapterComposite.layout(true);
    }

    @Override
    public void createOutboundAdapter(Composite comp) {
        adapterComposite = comp;


        lblProjectID = new Label(adapterComposite, SWT.NONE);
        lblProjectID.setText(LocalizedText.getLocalizedString("LBL_PROJECT_ID"));
        txtProjectID = new Text(adapterComposite, SWT.BORDER);
        // Same prefill rule as inbound: a missing PROJECT_ID shows as an empty field.
        txtProjectID.setText(attributeMap.get("PROJECT_ID") != null ? (String) attributeMap.get("PROJECT_ID") : "");
        txtProjectID.setFont(getFontForControl("PROJECT_ID"));
        txtProjectID.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                attributeMap.put("PROJECT_ID", txtProjectID.getText());
                txtProjectID.setFont(getFontForControl("PROJECT_ID"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        // As in the inbound form, the button and its wizard exist only outside dialog mode.
        if (!isDataConnectionDialog) {
            btnProjectID = new Button(adapterComposite, SWT.PUSH);
            btnProjectID.setText("...");
            btnProjectID.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtProjectID);
                        props.put("TYPE", lblProjectID.getText());
                        new WFSessionVarWizard2(props, true);
                        attributeMap.put("PROJECT_ID", txtProjectID.getText());
                        txtProjectID.setFont(getFontForControl("PROJECT_ID"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        lblCredentialsJson = new Label(adapterComposite, SWT.NONE);
        lblCredentialsJson.setText(LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"));
        txtCredentialsJson = new Text(adapterComposite, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        String text = attributeMap.get("CREDENTIALS_JSON") != null ? (String) attributeMap.get("CREDENTIALS_JSON") : "";
        // Same masking as the inbound form: only the length of the stored JSON is visible, behind
        // MASK_PREFIX.
        String masked = (text != null && !text.isEmpty() ? MASK_PREFIX + "*".repeat(text.length()) : "");
        txtCredentialsJson.setText(masked);
        txtCredentialsJson.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    String text = txtCredentialsJson.getText();
                    // Unreplaced mask text is ignored and an emptied field stores null, matching
                    // the inbound listener.
                    if (!text.startsWith(MASK_PREFIX)) {
                        if (text.equals("")) {
                            text = null;
                        }
                        attributeMap.put("CREDENTIALS_JSON", text);
                    }
                } catch (Throwable t) {
                    new ExceptionScreen(t);
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnCredentialsJson = new Button(adapterComposite, SWT.PUSH);
            btnCredentialsJson.setText("...");
            btnCredentialsJson.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtCredentialsJson);
                        props.put("TYPE", lblCredentialsJson.getText());
                        new WFSessionVarWizard2(props, true);
                        // Stores the wizard's text as it stands in the field, with no masking or
                        // null conversion.
                        attributeMap.put("CREDENTIALS_JSON", txtCredentialsJson.getText());
                        btnCredentialsJson.setFont(getFontForControl("CREDENTIALS_JSON"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }


        lblBucketName = new Label(adapterComposite, SWT.NONE);
        lblBucketName.setText(LocalizedText.getLocalizedString("LBL_BUCKET_NAME"));
        txtBucketName = new Text(adapterComposite, SWT.BORDER);
        // Bucket name prefill and write-back follow the same rules as the project ID row.
        txtBucketName.setText(attributeMap.get("BUCKET_NAME") != null ? (String) attributeMap.get("BUCKET_NAME") : "");
        txtBucketName.setFont(getFontForControl("BUCKET_NAME"));
        txtBucketName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                attributeMap.put("BUCKET_NAME", txtBucketName.getText());
                txtBucketName.setFont(getFontForControl("BUCKET_NAME"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnBucketName = new Button(adapterComposite, SWT.PUSH);
            btnBucketName.setText("...");
            btnBucketName.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtBucketName);
                        props.put("TYPE", lblBucketName.getText());
                        new WFSessionVarWizard2(props, true);
                        attributeMap.put("BUCKET_NAME", txtBucketName.getText());
                        txtBucketName.setFont(getFontForControl("BUCKET_NAME"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        lblObjectName = new Label(adapterComposite, SWT.NONE);
        lblObjectName.setText(LocalizedText.getLocalizedString("LBL_OBJECT_NAME"));
        txtObjectName = new Text(adapterComposite, SWT.BORDER);
        // Object name is the last row in this form; nothing is attached below it.
        txtObjectName.setText(attributeMap.get("OBJECT_NAME") != null ? (String) attributeMap.get("OBJECT_NAME") : "");
        txtObjectName.setFont(getFontForControl("OBJECT_NAME"));
        txtObjectName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                attributeMap.put("OBJECT_NAME", txtObjectName.getText());
                txtObjectName.setFont(getFontForControl("OBJECT_NAME"));
                if (dialog != null) {
                    dialog.dirty = true;
                }
            }
        });
        if (!isDataConnectionDialog) {
            btnObjectName = new Button(adapterComposite, SWT.PUSH);
            btnObjectName.setText("...");
            btnObjectName.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    try {
                        HashMap props = new HashMap();
                        props.put("TXT_REMOTE", txtObjectName);
                        props.put("TYPE", lblObjectName.getText());
                        new WFSessionVarWizard2(props, true);
                        attributeMap.put("OBJECT_NAME", txtObjectName.getText());
                        txtObjectName.setFont(getFontForControl("OBJECT_NAME"));
                    } catch (Throwable t) {
                        new ExceptionScreen(t);
                    }
                }
            });
        }

        // Identical coordinates to the inbound layout, so both forms line up the same way.
        FormData data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 10);
        lblProjectID.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(0, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        txtProjectID.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(0, 8);
            data.left = new FormAttachment(txtProjectID, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnProjectID.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblProjectID, 8);
        data.left = new FormAttachment(0, 10);
        lblCredentialsJson.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblProjectID, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        data.height = 80;
        txtCredentialsJson.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblProjectID, 8);
            data.left = new FormAttachment(txtCredentialsJson, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnCredentialsJson.setLayoutData(data);
        }

        data = new FormData();
        // Attached to the credentials text for the same reason as inbound: the 80-pixel field
        // would otherwise overlap this row.
        data.top = new FormAttachment(txtCredentialsJson, 8);
        data.left = new FormAttachment(0, 10);
        lblBucketName.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(txtCredentialsJson, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        txtBucketName.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(txtCredentialsJson, 8);
            data.left = new FormAttachment(txtBucketName, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnBucketName.setLayoutData(data);
        }

        data = new FormData();
        data.top = new FormAttachment(lblBucketName, 8);
        data.left = new FormAttachment(0, 10);
        lblObjectName.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblBucketName, 8);
        data.left = new FormAttachment(0, 150);
        data.right = new FormAttachment(100, (isDataConnectionDialog ? -10 : -40));
        txtObjectName.setLayoutData(data);
        if (!isDataConnectionDialog) {
            data = new FormData();
            data.top = new FormAttachment(lblBucketName, 8);
            data.left = new FormAttachment(txtObjectName, 1);
            data.right = new FormAttachment(100, -10);
            data.height = 20;
            btnObjectName.setLayoutData(data);
        }
        // Final layout pass after all FormData is set, as at the end of the inbound form.
        adapterComposite.layout(true);
    }
}
