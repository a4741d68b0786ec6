/*
 * Shows a modal SWT dialog that lists the server revisions of the template selected in the
 * transfer screen's server tree. From it the user can restore one revision, or chosen associated
 * files, into the local account directory, or compare two revisions on a diff page. The
 * constructor fetches the history with a "_RRH" request and builds the widgets. It then calls
 * populateTable, which fills the top table and groupInfo, and runs an event loop until the shell
 * is disposed. Each button hands off to retrieveFile, retrieveGroupFile or displayDiffWindow, and
 * each of these fetches content with "_RSR". The session attribute "TemplateRevisionHistoryDialog"
 * holds the open instance, so a second construction only refocuses it.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.screen.schedule.ScheduleController;
import com.norsalor.bridgegate.gui.screen.schedule.ScheduleSash;
import com.norsalor.bridgegate.gui.screen.transfer.TransferController;
import com.norsalor.bridgegate.gui.screen.transfer.TransferSash;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.oam.Template;
import com.norsalor.util.GeneralUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TemplateRevisionHistoryDialog {
    Shell shell;
    Table table;
    Table assocTable;
    /**
     * Account-relative server path of the template, built as account + "/" + tree path.
     * retrieveFile lowercases it in place, and retrieveGroupFile replaces it with each file path
     * it handles.
     */
    String selectedTemplate;
    String account;
    /**
     * Maps a revision id from column 0 of the top table to a flat list holding four strings per
     * associated file: revision id, user, date and server path. populateTable writes it and the
     * selection listener reads it four entries at a time.
     */
    HashMap<String, ArrayList<String>> groupInfo = new HashMap<String, ArrayList<String>>();
    /**
     * Shared controller, used here for the account root directory and for reloading the workflow
     * group map after a restore.
     */
    BridgeGateController bc = BridgeGateController.getInstance();

    /**
     * Nothing is built unless exactly one server tree item is selected. In that case the fields
     * stay null and no shell exists. When the dialog is shown, the constructor does not return
     * until the shell is disposed, because it runs its own event loop.
     */
    public TemplateRevisionHistoryDialog() {
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        // Requires the current sash to be a TransferSash. Any other ClientSashForm subtype makes
        // this cast throw ClassCastException.
        TransferSash sash = (TransferSash) currentSash;
        Tree serverTree = sash.serverTree;
        TreeItem[] items = serverTree.getSelection();
        if (items != null && items.length == 1) {
            account = (String) Session.getAttribute("ACCOUNT_NAME");
            selectedTemplate = account + "/" + TransferController.constructPathForTreeItem(items[0]);
            // Collapses the doubled slash left when the tree path begins with one. For example,
            // "acme" + "/" + "/inbound_templates/orders" gives "acme//inbound_templates/orders",
            // which becomes "acme/inbound_templates/orders".
            selectedTemplate = GeneralUtil.replace(selectedTemplate, "//", "/");
            String templateData = null;
            try {
                ArrayList params = new ArrayList();
                params.add(selectedTemplate);

                ArrayList portalReturnValues = GUIServletConnection.sendRequest("_RRH", params);

                // Set only after sendRequest returns. If the request throws, templateData stays
                // null and populateTable adds no rows.
                templateData = "";
                // Joins only the even-index entries of the reply. For the reply [a, x, b, y] the
                // result is "ab". The same loop is used for every request in this class.
                for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                    templateData = templateData + (String) portalReturnValues.get(i);
                }
            } catch (Exception e) {
                new ExceptionScreen(e);
            }

            // If an instance is already registered, that dialog is focused and this construction
            // returns before any shell is created. The history request above has already been sent
            // by then.
            if (Session.getAttribute("TemplateRevisionHistoryDialog") != null) {
                try {
                    TemplateRevisionHistoryDialog cvd = (TemplateRevisionHistoryDialog) Session.getAttribute("TemplateRevisionHistoryDialog");
                    cvd.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            Display display = (Display) Session.getAttribute("DISPLAY");
            // Registered before the shell is built, so that any later construction during this
            // dialog's lifetime finds it and only refocuses it.
            Session.setAttribute("TemplateRevisionHistoryDialog", this);

            // APPLICATION_MODAL blocks input to the application's other shells while the dialog is
            // open.
            shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
            if ("CLEARSENSE".equals(ClientController.getProductBrand())) {
                shell.setText(LocalizedText.getLocalizedString("LBL_BG_CLIENT_CS"));
            } else {
                shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
            }
            shell.setSize(750, 600);
            shell.setImage(ImageManager.imgApplicationIcon16);

            // The bounds are read after setSize, so the workbench centring uses the 750 x 600
            // size.
            Rectangle rect = shell.getBounds();
            int x = XMLEditor.getCenterXofWorkbench(rect.width);
            int y = XMLEditor.getCenterYofWorkbench(rect.height);

            shell.setLocation(x, y);
            // Clears the session entry when the user closes the window from its trim. A
            // programmatic shell.dispose() does not send the Close event, so the other close paths
            // clear the attribute themselves.
            shell.addShellListener(new ShellAdapter() {
                public void shellClosed(ShellEvent e) {
                    Session.setAttribute("TemplateRevisionHistoryDialog", null);
                }
            });


            // Escape disposes the dialog directly instead of leaving the default traversal
            // behaviour to close it.
            shell.addListener(SWT.Traverse, new Listener() {
                public void handleEvent(Event e) {
                    switch (e.detail) {
                        case SWT.TRAVERSE_ESCAPE:
                            Session.setAttribute("TemplateRevisionHistoryDialog", null);
                            shell.dispose();
                            break;
                    }
                }
            });

            Label lblTitle = new Label(shell, SWT.NONE);
            lblTitle.setBackground(Session.getWhite());
            lblTitle.setFont(Session.getDialogTitleFont());
            lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_REVISION_HISTORY_TIT"));

            Label lblDescription = new Label(shell, SWT.NONE);
            lblDescription.setBackground(Session.getWhite());
            lblDescription.setFont(Session.getDialogDescriptionFont());
            lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_REVISION_HISTORY_DESC"));

            Label lblAssocTableTitle = new Label(shell, SWT.NONE);
            lblAssocTableTitle.setText("   " + LocalizedText.getLocalizedString("DIAG_REVISION_HISTORY_TIT_2") + selectedTemplate);

            Label lblBlackLine = new Label(shell, SWT.NONE);
            lblBlackLine.setImage(ImageManager.imgBlackLine);

            Label lblBlackLine2 = new Label(shell, SWT.NONE);
            lblBlackLine2.setImage(ImageManager.imgBlackLine);

            Label lblBlueSwoosh = new Label(shell, SWT.NONE);
            lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

            Label lblHint = new Label(shell, SWT.NONE);
            lblHint.setBackground(Session.getLightGray());
            lblHint.setFont(Session.getDefaultSystemFontSmall());
            lblHint.setText("   " + LocalizedText.getLocalizedString("DIAG_COMMENT_HINT"));

            // Five columns: revision id, user, date, comment and a count text. The revision id in
            // column 0 is both the groupInfo key and the revision sent in "_RSR" requests.
            table = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
            table.setLinesVisible(true);
            table.setHeaderVisible(true);

            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText("Revision Id");
            column.setWidth(75);

            column = new TableColumn(table, SWT.NONE);
            column.setText("User");
            column.setWidth(150);

            column = new TableColumn(table, SWT.NONE);
            column.setText("Date");
            column.setWidth(150);

            column = new TableColumn(table, SWT.NONE);
            column.setText("Comment");
            column.setWidth(200);

            column = new TableColumn(table, SWT.NONE);
            column.setText("Associated Files");
            column.setWidth(200);

            // Fills the bottom table with the associated files of the first selected row, even
            // when several rows are selected.
            table.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    int idx = 0;
                    // clearAll only blanks the item contents, while setItemCount(0) removes the
                    // items, so the bottom table starts empty.
                    assocTable.clearAll();
                    assocTable.setTopIndex(0);
                    assocTable.setItemCount(0);
                    TableItem[] selection = table.getSelection();
                    if(selection.length > 0) {
                        TableItem ti = selection[0];

                        // Every row was added by populateTable, which also put its revision id
                        // into groupInfo. If two records share a revision id, the later list
                        // overwrites the earlier one, so both rows show the later record's files.
                        ArrayList lst = groupInfo.get(ti.getText(0));
                        // Each list holds a multiple of four entries, so the four reads per pass
                        // stay inside the list.
                        while(lst.size() > idx) {
                            TableItem itemA = new TableItem(assocTable, SWT.NONE);
                            itemA.setImage(0, ImageManager.imgRevisionHistory16);
                            itemA.setText(0, (String)lst.get(idx++));
                            itemA.setText(1, (String)lst.get(idx++));
                            itemA.setText(2, (String)lst.get(idx++));
                            itemA.setText(3, (String)lst.get(idx++));
                        }
                    }
                }
            });

            // Double-clicking shows the revision id, user, date and comment of the first selected
            // row in a message box. The button pressed to close it is ignored.
            table.addListener(SWT.MouseDoubleClick, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    String string = "";
                    TableItem[] selection = table.getSelection();

                    if(selection.length > 0) {
                            MessageBox box = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ABORT);
                            TableItem ti = selection[0];

                            box.setText("Revision: " + ti.getText(0));
                            String msg = "Revision: " + ti.getText(0) + "\n";
                            msg = msg + "User: " + ti.getText(1) + "\n";
                            msg = msg + "Date: " + ti.getText(2) + "\n";
                            msg = msg + "Comment: " + ti.getText(3) + "\n";
                            box.setMessage(msg);
                            box.open();
                    }
                }
            });

            // Its four columns match the four entries per file in groupInfo. Column 3 holds the
            // server path that retrieveGroupFile fetches and writes.
            assocTable = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
            assocTable.setLinesVisible(true);
            assocTable.setHeaderVisible(true);

            column = new TableColumn(assocTable, SWT.NONE);
            column.setText("Revision Id");
            column.setWidth(75);

            column = new TableColumn(assocTable, SWT.NONE);
            column.setText("User");
            column.setWidth(150);

            column = new TableColumn(assocTable, SWT.NONE);
            column.setText("Date");
            column.setWidth(150);

            column = new TableColumn(assocTable, SWT.NONE);
            column.setText("File");
            column.setWidth(350);

            final Button btnCancel = new Button(shell, SWT.PUSH);
            btnCancel.setText(LocalizedText.getLocalizedString("BTN_CLOSE"));
            btnCancel.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // dispose() does not fire shellClosed, so the session entry is cleared here
                    // first.
                    Session.setAttribute("TemplateRevisionHistoryDialog", null);
                    shell.dispose();
                }

            });

            final Button btnRetrieve = new Button(shell, SWT.PUSH);
            btnRetrieve.setText(LocalizedText.getLocalizedString("BTN_RETRIEVE"));
            btnRetrieve.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // Restoring needs exactly one revision. The dialog closes only when
                    // retrieveFile reports true and stays open otherwise.
                    if (table.getSelectionCount() != 1) {
                        MessageBox box = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ABORT);
                        box.setText("Select a file");
                        box.setMessage("You must select ONE revision from the top revision history table.");
                        box.open();
                    } else {
                        if (retrieveFile()) {
                            Session.setAttribute("TemplateRevisionHistoryDialog", null);
                            shell.dispose();
                        }
                    }
                }
            });

            final Button btnRetrieveGroup = new Button(shell, SWT.PUSH);
            btnRetrieveGroup.setText(LocalizedText.getLocalizedString("BTN_RETRIEVE"));
            btnRetrieveGroup.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // At least one associated file must be selected. The dialog closes only when
                    // retrieveGroupFile reports true.
                    if (assocTable.getSelectionCount() == 0) {
                        MessageBox box = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ABORT);
                        box.setText("Select a file");
                        box.setMessage("You must select one or more files from the Associated File table (Bottom table).");
                        box.open();
                    } else {
                        if (retrieveGroupFile()) {
                            Session.setAttribute("TemplateRevisionHistoryDialog", null);
                            shell.dispose();
                        }
                    }
                }
            });


            final Button btnDiff = new Button(shell, SWT.PUSH);
            btnDiff.setText(LocalizedText.getLocalizedString("BTN_COMPARE"));
            // The check for exactly two selected rows happens inside displayDiffWindow.
            btnDiff.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    displayDiffWindow();
                }
            });

            FormLayout form = new FormLayout();
            shell.setLayout(form);
            // Reserves a 47-pixel strip at the top right for the swoosh image. The title and
            // description stop at the left edge of that strip.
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
            // The black line is attached below the 40-pixel swoosh, so it sits under the two
            // 20-pixel header labels.
            data = new FormData();
            data.top = new FormAttachment(lblBlueSwoosh, 0);
            data.left = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, 0);
            data.height = 5;
            lblBlackLine.setLayoutData(data);
            data = new FormData();
            data.top = new FormAttachment(lblBlackLine, 10);
            data.left = new FormAttachment(0, 10);
            data.right = new FormAttachment(100, -10);
            data.height = 200;
            table.setLayoutData(data);
            // Compare is placed at the right and Retrieve is attached to its left, both 10 pixels
            // below the fixed 200-pixel top table.
            data = new FormData();
            data.top = new FormAttachment(table, 10);
            data.right = new FormAttachment(100, -10);
            data.height = 22;
            data.width = 100;
            btnDiff.setLayoutData(data);
            data = new FormData();
            data.top = new FormAttachment(table, 10);
            data.right = new FormAttachment(btnDiff, -10);
            data.height = 22;
            data.width = 100;
            btnRetrieve.setLayoutData(data);
            data = new FormData();
            data.top = new FormAttachment(btnRetrieve, 4);
            data.left = new FormAttachment(0, 4);
            data.right = new FormAttachment(100, -4);
            data.height = 1;
            lblBlackLine2.setLayoutData(data);
            data = new FormData();
            data.top = new FormAttachment(btnRetrieve, 10);
            data.left = new FormAttachment(0, 0);
            data.height = 18;
            lblAssocTableTitle.setLayoutData(data);
            // Only the bottom table stretches. Its bottom edge sits at 95% of the shell height
            // minus 25 pixels, which leaves room below it for the Close and group Retrieve buttons
            // and the hint.
            data = new FormData();
            data.top = new FormAttachment(lblAssocTableTitle, 5);
            data.left = new FormAttachment(0, 10);
            data.right = new FormAttachment(100, -10);
            data.bottom = new FormAttachment(95, -25);
            assocTable.setLayoutData(data);
            data = new FormData();
            data.top = new FormAttachment(assocTable, 10);
            data.right = new FormAttachment(100, -10);
            data.height = 22;
            data.width = 100;
            btnCancel.setLayoutData(data);
            data = new FormData();
            data.top = new FormAttachment(assocTable, 10);
            data.right = new FormAttachment(btnCancel, -10);
            data.height = 22;
            data.width = 100;
            btnRetrieveGroup.setLayoutData(data);
            data = new FormData();
            data.top = new FormAttachment(btnCancel, 10);
            data.left = new FormAttachment(0, 0);
            data.height = 22;
            lblHint.setLayoutData(data);

            // Rows are added before open, so the first paint already shows the history. Making
            // Close the default button lets Enter close the dialog.
            populateTable(templateData);
            shell.setDefaultButton(btnCancel);
            shell.open();

            Utils.changeStyles(shell);

            // Standard SWT loop that keeps the constructor blocked until the shell is disposed.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        }
    }


    /**
     * Restores the selected top-table revision. It fetches the content with "_RSR" and converts
     * template XML to JSON. It then writes the result to the account root plus selectedTemplate
     * plus ".json" and drops the matching entry from the session save cache. Finally it stores the
     * revision id and time in Preferences and rebuilds the local tree. It returns true once one of
     * the type branches has run. An exception raised before a branch runs leaves it false and
     * opens an ExceptionScreen.
     */
    private boolean retrieveFile() {
        boolean retVal = false;

        // The sash is null when the current screen is not the transfer screen, and the log lines
        // to it are then skipped.
        TransferSash sash = null;
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        if (currentSash instanceof TransferSash) {
            sash = (TransferSash) currentSash;
        }

        // Every file written here gets this suffix, whether or not the fetched data was converted.
        String ext = ".json";
        StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING"));
        TableItem[] items = table.getSelection();

        if (items != null && items.length > 0) {
            TableItem item = items[0];
            String revId = item.getText(0);
            if (sash != null) {
                sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING") + selectedTemplate + " : Revision = " + revId);
            }

            try {
                ArrayList params = new ArrayList();
                params.add(selectedTemplate);
                params.add(revId);
                String fileData = "";

                ArrayList portalReturnValues = GUIServletConnection.sendRequest("_RSR", params);
                for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                    fileData = fileData + (String) portalReturnValues.get(i);
                }

                String absolutePathForFile = bc.getAccountRootDir() + File.separator + selectedTemplate;
                // Only data beginning with "<" is converted, and only when the path names inbound
                // or outbound templates. Other content is written as received.
                if (fileData.startsWith("<")) {
                    if (absolutePathForFile.indexOf("inbound_templates") != -1) {
                        InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
                        itm.parseTemplateFromXMLData(fileData, absolutePathForFile);
                        fileData = itm.getTemplateJSON(false);
                    } else if (absolutePathForFile.indexOf("outbound_templates") != -1) {
                        OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
                        otm.parseTemplateFromXMLData(fileData, absolutePathForFile);
                        fileData = otm.getTemplateJSON();
                    }
                }

                // For example, root + separator + "acme/inbound_templates/orders" becomes
                // ".../acme/inbound_templates/orders.json".
                absolutePathForFile = absolutePathForFile + ext;
                BufferedWriter out = UnicodeSupport.createBufferWriter(new File(absolutePathForFile), "UTF-8");
                out.write(fileData);
                out.flush();
                out.close();

                // selectedTemplate always contains a slash, because the constructor inserts one
                // after the account. For example, "acme/inbound_templates/orders" splits into the
                // name "orders" and the path "acme/inbound_templates".
                String templateName = selectedTemplate.substring(selectedTemplate.lastIndexOf("/") + 1);
                String path = selectedTemplate.substring(0, selectedTemplate.lastIndexOf("/"));

                // The first matching substring decides the type, so a path containing both
                // "inbound_templates" and "schedules" is handled as an inbound template. Any path
                // that matches none of the three is treated as a workflow.
                if (path.indexOf("inbound_templates") != -1) {
                    // The entry is looked up by its ".json" name, to match the file just written,
                    // and removed from the save cache.
                    InboundTemplateMaintenance itMaint = Session.getInboundTemplate(path, templateName + ext, 1);
                    Session.removeFromSaveCache(itMaint, true);
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                } else if (path.indexOf("outbound_templates") != -1) {
                    OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(path, templateName + ext, true);
                    Session.removeFromSaveCache(otMaint, true);
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                } else if (path.indexOf("schedules") != -1) {
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                    // If the schedule screen is showing it is reloaded. Otherwise the group is the
                    // parent of the last path segment. For example, "acme/grp1/schedules" drops
                    // "schedules" and keeps "grp1".
                    if (Session.getAttribute("CURRENT_SASH") instanceof ScheduleSash) {
                        ScheduleController.reloadSchedule(false);
                    } else {
                        String wfGroup = GeneralUtil.replace(path, "//", "/");
                        wfGroup = wfGroup.substring(0, wfGroup.lastIndexOf("/"));
                        wfGroup = wfGroup.substring(wfGroup.lastIndexOf("/") + 1);
                        Schedule schedule = Session.getScheduleFromCache(templateName, wfGroup, account);
                        Session.removeFromSaveCache(schedule, true);
                        BridgeGateController.getInstance().loadWfGroupMap();
                    }
                } else {
                    retVal = true;
                    // this is a workflow
                    if (Session.getAttribute("CURRENT_SASH") instanceof WorkflowSash) {
                        WorkflowController.reloadWorkflow(false);
                    } else {
                        // The workflow group is the last path segment. For example, "acme/grp1"
                        // gives "grp1".
                        String wfGroup = GeneralUtil.replace(path, "//", "/");
                        wfGroup = wfGroup.substring(wfGroup.lastIndexOf("/") + 1);
                        Workflow workflow = Session.getWorkflowFromCache(templateName, wfGroup, account);
                        Session.removeFromSaveCache(workflow, true);
                        bc.refreshWfGroupMap();
                        bc.loadWfGroupMap();
                    }
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                }

                // Builds the Preferences node from the lowercased path with forward slashes and
                // ".json". For example, "Acme/Inbound_Templates/Orders" gives
                // "/bridgegate/acme/inbound_templates/orders.json". The field is changed in place,
                // so later uses see the lowercased form.
                selectedTemplate = selectedTemplate.toLowerCase();
                selectedTemplate = selectedTemplate.replace('\\', '/');
                selectedTemplate = GeneralUtil.replace(selectedTemplate, "//", "/");
                String node = selectedTemplate + ext;
                if (node.startsWith("/")) {
                    node = "/bridgegate" + node;
                } else {
                    node = "/bridgegate/" + node;
                }
                Preferences prefs = Preferences.of(node.toLowerCase());
                String oldRevisionId = prefs.get("REVISION_ID", "?");
                prefs.put("REVISION_ID", "" + revId);
                System.out.println("<TransferManager> Updating revision id from: " + oldRevisionId + " to : " + revId + " for node: " + node);
                // The date is stored with a 12-hour clock and an AM/PM marker, formatted in the
                // default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
                prefs.put("DATE", dateFormat.format(new Date()));
                // Runs only when the write, the cache update and the preference update all
                // succeed, because any exception jumps to the catch.
                TransferController.createLocalTree();
            } catch (Exception e) {
                StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                if (sash != null) {
                    sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                }
                new ExceptionScreen(e);
            }
        }
        return retVal;
    }


    /**
     * Restores every selected row of the bottom table. Each file is fetched with "_RSR" for its
     * own revision id and path from columns 0 and 3, and written unchanged under the account root
     * after ensureInsideRoot. Then its cache entry and its Preferences revision id and date are
     * updated. Each file has its own try, so one failure shows an ExceptionScreen and the loop
     * moves on. It returns true if any file reached a type branch.
     */
    private boolean retrieveGroupFile() {
        boolean retVal = false;

        TransferSash sash = null;
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        if (currentSash instanceof TransferSash) {
            sash = (TransferSash) currentSash;
        }

        StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING"));
        TableItem[] items = assocTable.getSelection();

        int idx = 0;
        while (items != null && (idx < items.length)) {
            TableItem item = items[idx++];
            String revId = item.getText(0);
            String fullpath = item.getText(3);

            // For example, "acme/inbound_templates/orders.json" gives the name "orders" and the
            // path "acme/inbound_templates". The suffix is stripped only for the cache lookup, not
            // for the file that is written.
            String templateName = fullpath.substring(fullpath.lastIndexOf("/")+1);
            if(templateName.endsWith(".xml")) {
                templateName = templateName.substring(0, templateName.length()-4);
            }
            if(templateName.endsWith(".json")) {
                templateName = templateName.substring(0, templateName.length()-5);
            }
            // Requires fullpath to contain a slash. This line is outside the try, so an exception
            // here leaves the method without rebuilding the local tree.
            String path = fullpath.substring(0, fullpath.lastIndexOf("/"));

            if (sash != null) {
                sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING") + fullpath + " : Revision = " + revId);
            }

            try {
                ArrayList params = new ArrayList();
                params.add(fullpath);
                params.add(revId);
                String fileData = "";

                ArrayList portalReturnValues = GUIServletConnection.sendRequest("_RSR", params);
                for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                    fileData = fileData + (String) portalReturnValues.get(i);
                }

                String accountRoot = bc.getAccountRootDir();
                String absolutePathForFile = accountRoot + File.separator + fullpath;
                // Throws IOException when the resolved target falls outside the account root. The
                // catch below then reports it and writes nothing for this entry.
                ensureInsideRoot(accountRoot, absolutePathForFile);
                BufferedWriter out = UnicodeSupport.createBufferWriter(new File(absolutePathForFile), "UTF-8");
                out.write(fileData);
                out.flush();
                out.close();

                // Uses the same type order as retrieveFile. The cache lookup always uses the
                // ".json" name, whatever extension the written file has.
                if (path.indexOf("inbound_templates") != -1) {
                    InboundTemplateMaintenance itMaint = Session.getInboundTemplate(path, templateName + ".json", 1);
                    Session.removeFromSaveCache(itMaint, true);
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                } else if (path.indexOf("outbound_templates") != -1) {
                    OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(path, templateName + ".json", true);
                    Session.removeFromSaveCache(otMaint, true);
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                }else if (path.indexOf("schedules") != -1) {
                    retVal = true;
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                    if (Session.getAttribute("CURRENT_SASH") instanceof ScheduleSash) {
                        ScheduleController.reloadSchedule(false);
                    } else {
                        String wfGroup = GeneralUtil.replace(path, "//", "/");
                        wfGroup = wfGroup.substring(0, wfGroup.lastIndexOf("/"));
                        wfGroup = wfGroup.substring(wfGroup.lastIndexOf("/") + 1);
                        Schedule schedule = Session.getScheduleFromCache(templateName, wfGroup, account);
                        Session.removeFromSaveCache(schedule, true);
                        BridgeGateController.getInstance().loadWfGroupMap();
                    }
                } else {
                    retVal = true;
                    // this is a workflow
                    if (Session.getAttribute("CURRENT_SASH") instanceof WorkflowSash) {
                        WorkflowController.reloadWorkflow(false);
                    } else {
                        String wfGroup = GeneralUtil.replace(path, "//", "/");
                        wfGroup = wfGroup.substring(wfGroup.lastIndexOf("/") + 1);
                        Workflow workflow = Session.getWorkflowFromCache(templateName, wfGroup, account);
                        Session.removeFromSaveCache(workflow, true);
                        bc.refreshWfGroupMap();
                        bc.loadWfGroupMap();
                    }
                    StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    if (sash != null) {
                        sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_COMPLETE"));
                    }
                }

                selectedTemplate = fullpath.toLowerCase();
                selectedTemplate = selectedTemplate.replace('\\', '/');
                selectedTemplate = GeneralUtil.replace(fullpath, "//", "/");
                // fullpath already carries its extension, so nothing is appended. For example,
                // "acme/inbound_templates/orders.json" becomes
                // "/bridgegate/acme/inbound_templates/orders.json" after the lowercasing below.
                String node = selectedTemplate;
                if (node.startsWith("/")) {
                    node = "/bridgegate" + node;
                } else {
                    node = "/bridgegate/" + node;
                }
                Preferences prefs = Preferences.of(node.toLowerCase());
                String oldRevisionId = prefs.get("REVISION_ID", "?");
                prefs.put("REVISION_ID", "" + revId);
                System.out.println("<TransferManager> Updating revision id from: " + oldRevisionId + " to : " + revId + " for node: " + node);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
                prefs.put("DATE", dateFormat.format(new Date()));
            } catch (Exception e) {
                StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                if (sash != null) {
                    sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                }
                new ExceptionScreen(e);
            }
        }

        // Runs once after the loop, even when every file failed.
        TransferController.createLocalTree();
        return retVal;
    }



    /**
     * Parses the "_RRH" history text. Records are split on U+001E and fields on U+001F. Missing
     * fields default to empty strings and a count of "0". StringTokenizer skips empty records, and
     * String.split drops trailing empty fields, so short records get those defaults. Each record
     * adds one row to the top table and one groupInfo entry.
     */
    private void populateTable(String templateData) {
        if (templateData != null) {
            StringTokenizer tokenizer = new StringTokenizer(templateData, "\u001e");

            // Each record: User, Date, RevId, Comment, file count, then a RevId/path pair per associated file
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                String[] splits = token.split("\u001F");

                String thisUser = "";
                String thisDate = "";
                String thisRevId = "";
                String thisComment = "";
                String thisGrp = "0";
                if(splits.length > 0) {
                    thisUser = splits[0];
                }
                if(splits.length > 1) {
                    thisDate = splits[1];
                }
                if(splits.length > 2) {
                    thisRevId = splits[2];
                }
                if(splits.length > 3) {
                    thisComment = splits[3];
                }
                if(splits.length > 4) {
                    thisGrp = splits[4];
                }

                TableItem item = new TableItem(table, SWT.NONE);
                item.setImage(0, ImageManager.imgRevisionHistory16);
                item.setText(0, thisRevId);
                item.setText(1, thisUser);
                item.setText(2, thisDate);
                item.setText(3, thisComment);
                // The count field is only displayed. It does not limit how many associated files
                // are read below.
                item.setText(4, thisGrp + " files uploaded with this file.");

                // Pairs start at field 5 and a pass needs two fields left, so an unpaired trailing
                // field is ignored. For fields [u, d, 7, c, 1, 3, a/b.json], the list becomes [3,
                // u, d, a/b.json], with the user and date taken from the parent record.
                int idx = 5;
                ArrayList lst = new ArrayList();
                while((idx+2) <= splits.length) {
                    String grpRevId = splits[idx++];
                    lst.add(grpRevId);
                    lst.add(thisUser);
                    lst.add(thisDate);
                    String grpPath = splits[idx++];
                    lst.add(grpPath);
                }
                // A repeated revision id replaces the earlier list.
                groupInfo.put(thisRevId, lst);
            }
        }
    }

    /**
     * Called by a second construction to bring this already open dialog forward.
     */
    public void requestFocus() {
        shell.setFocus();
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." and any symbolic links, before
     * comparing them. Path.startsWith compares whole name elements, so "/root/acme2/x" is not
     * inside "/root/acme". The separator appended to root is dropped by canonicalization.
     */
    private static void ensureInsideRoot(String root, String absolutePath) throws IOException {
        File base = new File(root + File.separator).getCanonicalFile();
        File target = new File(absolutePath).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("File path is outside the account root directory: " + absolutePath);
        }
    }


    /**
     * Compares two selected revisions of selectedTemplate. It fetches both with "_RSR" and wraps
     * each in a Template. It fills the placeholders of the diff.html pattern and writes the result
     * to diff_template.html in the same directory, then opens a DiffDialog on that file. The
     * status line and sash log are updated before the two-row check, so they change even when the
     * error box follows.
     */
    private void displayDiffWindow() {
        boolean retVal = false;

        TransferSash sash = null;
        ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
        if (currentSash instanceof TransferSash) {
            sash = (TransferSash) currentSash;
        }

        StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING"));
        if (sash != null) {
            sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING") + selectedTemplate);
        }

        TableItem[] items = table.getSelection();
        // Exactly two rows must be selected. The first item returned by getSelection becomes the
        // new side and the second becomes the base.
        if (items != null && items.length == 2) {
            TableItem item = items[0];
            TableItem item2 = items[1];

            String revId = item.getText(0);
            // Column 1 holds the user, and that text goes into the diff labels.
            String localId = item.getText(1);
            String revIdPrev = item2.getText(0);
            String localIdPrev = item2.getText(1);

            try {
                ArrayList params = new ArrayList();
                params.add(selectedTemplate);
                params.add(revId);
                String fileData = "";
                ArrayList portalReturnValues = GUIServletConnection.sendRequest("_RSR", params);
                for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                    fileData = fileData + (String) portalReturnValues.get(i);
                }
                Template template = new Template(selectedTemplate, fileData, "", revId);

                params = new ArrayList();
                params.add(selectedTemplate);
                params.add(revIdPrev);
                fileData = "";
                portalReturnValues = GUIServletConnection.sendRequest("_RSR", params);
                for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                    fileData = fileData + (String) portalReturnValues.get(i);
                }

                Template templatePrev = new Template(selectedTemplate, fileData, "", revIdPrev);

                // The filled-in page is written next to the pattern, so both files share a
                // directory.
                String diffPathTemplate = Utils.getClientWebFile("../workbench_js/src/html/diff.html");//this is the diff code pattern
                // filled-in copy of the pattern shown by the diff dialog
                String diffUpdateTemplate = new File(new File(diffPathTemplate).getParentFile(), "diff_template.html").getPath();

                new File(diffPathTemplate);

                StringBuffer sb = new StringBuffer();
                BufferedReader br = null;
                // Reads the whole pattern line by line and ends every line with "\n". A failure
                // while closing the reader is only printed.
                try {
                    br = new BufferedReader(new FileReader(diffPathTemplate));
                    String line = br.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append("\n");
                        line = br.readLine();
                    }
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Any earlier output is deleted before the new page is written.
                File f = new File(diffUpdateTemplate);
                f.delete();
                BufferedWriter out = new BufferedWriter(new FileWriter(diffUpdateTemplate));
                // The two revision texts are substituted last, so any %TITLE%, %BASE_NAME% or
                // %NEW_NAME% inside the revision data is not replaced.
                String temp = sb.toString().replace("%TITLE%", selectedTemplate);
                temp = TextUtil.replaceString(temp, "%BASE_NAME%", "Server Revision: " + revIdPrev + " Updated by: " + localIdPrev);
                temp = TextUtil.replaceString(temp, "%NEW_NAME%", "Server Revision: " + revId + " Update by: " + localId);
                temp = TextUtil.replaceString(temp, "%BASE_TEXT%", templatePrev.getDataForDiff());
                temp = TextUtil.replaceString(temp, "%NEW_TEXT%", template.getDataForDiff());
                out.write(temp);
                out.close();
                new DiffDialog(diffUpdateTemplate);
            } catch (Throwable e) {
                StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                if (sash != null) {
                    sash.append(LocalizedText.getLocalizedString("LBL_RETRIEVING_ERROR"));
                }
                new ExceptionScreen(e);
            }
        } else {
            // Shown when fewer or more than two revisions are selected.
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_REV"));
            box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
            box.open();
        }
        return;
    }
}
