/*
 * Shows a modal step of the rename-workflow-group wizard that lists the files depending on the
 * renamed group and, on Next, rewrites each one through Utils.updateDependentFile. It also drops
 * stale objects from the session save cache. The constructor builds the widgets and fills the
 * read-only text with paths made relative to the account root. It records those paths in props
 * under AFFECTED_TEMPLATES and then runs its own event loop until the shell is disposed. The Next
 * handler calls saveDependentFiles, opens or focuses a save dialog, calls cleanupSaveCache,
 * reloads the workflow group map and opens RenameWorkflowGroupWizard2 with the same tree and
 * props. Both file methods classify each path by its parent folder and read the original and new
 * group and workflow names from props.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.ToolbarManager;
import com.norsalor.bridgegate.gui.screen.save.SaveDialog;
import com.norsalor.bridgegate.gui.screen.save.WarningsDialog;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class RenameWorkflowGroupWizard1a{
    /**
     * Display stored in the session under "DISPLAY". It is used both to create the shell and to
     * drive the blocking event loop at the end of the constructor.
     */
    Display display = (Display) Session.getAttribute("DISPLAY");
    Shell shell;
    Text txtStatusMessages;
    Tree workflowGroupNavigatorTree;
    Button btnBack;
    Button btnNext;
    Button btnCancel;
    Button btnFinish;
    Label lblStatus;
    BridgeGateController bc = BridgeGateController.getInstance();
    /**
     * Map shared across the wizard steps. This step reads ALL_DEPENDENT_FILES and the ORIG_ and
     * NEW_ name keys, writes AFFECTED_TEMPLATES, and hands the same map to the next wizard.
     */
    HashMap props;
    String originalName;

    /**
     * Builds, lays out and opens the dialog, then does not return until the shell is disposed by
     * Next, Cancel, Escape or the window close.
     */
    public RenameWorkflowGroupWizard1a(Tree tree, HashMap _props) {
        workflowGroupNavigatorTree = tree;
        this.props = _props;
        this.shell = new Shell(this.display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
        if ("CLEARSENSE".equals(ClientController.getProductBrand())) {
            this.shell.setText(LocalizedText.getLocalizedString("LBL_BG_CLIENT_CS"));
        } else {
            this.shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
        }
        this.shell.setSize(495, 495);
        this.shell.setImage(ImageManager.imgApplicationIcon16);
        // A saved wizard rectangle replaces the whole bounds, so both the position and the 495x495
        // size set above are overwritten. Only when none is saved is the dialog centred over the
        // workbench.
        if (ClientController.getWizardLocation() != null) {
            Rectangle rect = ClientController.getWizardLocation();
            this.shell.setBounds(rect);
        } else {
            Rectangle rect = this.shell.getBounds();
            int x = XMLEditor.getCenterXofWorkbench(rect.width);
            int y = XMLEditor.getCenterYofWorkbench(rect.height);
            this.shell.setLocation(x, y);
        }
        this.shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {
                // Saving the bounds on close lets the next wizard step open at the same place and
                // size.
                Rectangle rect = RenameWorkflowGroupWizard1a.this.shell.getBounds();
                ClientController.setWizardLocation(rect);
            }
        });
        this.shell.addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event e) {
                // Escape traversal closes the dialog
                if (e.detail == 2) {
                    RenameWorkflowGroupWizard1a.this.shell.dispose();
                }
            }
        });
        // Title
        Label lblTitle = new Label(this.shell, SWT.NONE);
        lblTitle.setBackground(Session.getWhite());
        lblTitle.setFont(Session.getDialogTitleFont());
        lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_TIT"));
        // Description
        Label lblDescription = new Label(this.shell, SWT.NONE);
        lblDescription.setBackground(Session.getWhite());
        lblDescription.setFont(Session.getDialogDescriptionFont());
        lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_RENAME_WFGROUP_SAVE_DEPENDNT_DESC"));
        // Black line
        Label lblBlackLine = new Label(this.shell, SWT.NONE);
        lblBlackLine.setImage(ImageManager.imgBlackLine);
        // Blue swoosh
        Label lblBlueSwoosh = new Label(this.shell, SWT.NONE);
        lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);
        // Main description
        Label lblMessage = new Label(this.shell, SWT.WRAP);
        lblMessage.setText(LocalizedText.getLocalizedString("WIZ_RENAME_WFGROUP_SAVE_DEPENDNT_MESSAGE"));
        // Dependent files list
        this.txtStatusMessages = new Text(this.shell, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP
                | SWT.V_SCROLL);
        this.txtStatusMessages.setBackground(Session.getWhite());
        // status label
        this.lblStatus = new Label(this.shell, SWT.NONE);
        this.lblStatus.setText("");
        // Line
        Label lblLine = new Label(this.shell, SWT.NONE);
        lblLine.setImage(ImageManager.imgLine);
        // Buttons --Back, Next, Finish, Cancel
        this.btnBack = new Button(this.shell, SWT.PUSH);
        this.btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
        this.btnBack.setEnabled(false);
        this.btnNext = new Button(this.shell, SWT.PUSH);
        this.btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
        this.btnNext.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The bounds are stored before this shell is disposed, so the following wizard can
                // reuse them.
                Rectangle rect = RenameWorkflowGroupWizard1a.this.shell.getBounds();
                ClientController.setWizardLocation(rect);
                // Next and Cancel stay disabled while the dependent files are rewritten. They are
                // re-enabled only in the else branch below, which keeps the dialog open for
                // another try or a cancel.
                RenameWorkflowGroupWizard1a.this.btnNext.setEnabled(false);
                RenameWorkflowGroupWizard1a.this.btnCancel.setEnabled(false);
                boolean hasErrors = saveDependentFiles();
                if (!hasErrors) {
                    RenameWorkflowGroupWizard1a.this.shell.dispose();
                    try {
                        // An already visible save or warning dialog registered in the session is
                        // only brought to front. Only when neither exists are preferences saved
                        // and a new SaveDialog opened.
                        if (Session.getAttribute("SAVE_DIALOG_VISIBLE") != null) {
                            SaveDialog sd = (SaveDialog) Session.getAttribute("SAVE_DIALOG_VISIBLE");
                            sd.setFocus();
                        } else if (Session.getAttribute("WARNING_DIALOG_VISIBLE") != null) {
                            WarningsDialog wd = (WarningsDialog) Session.getAttribute("WARNING_DIALOG_VISIBLE");
                            wd.setFocus();
                        } else {
                            ToolbarManager.savePreferences();
                            new SaveDialog(false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Each follow-up step has its own try block, so a failure in the save dialog
                    // or in cache cleanup still lets the group map reload and the next wizard
                    // open.
                    try {
                        cleanupSaveCache();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // The workflow group map is refreshed and then reloaded for the account in
                        // the session, with the other two arguments passed as null.
                        BridgeGateController.getInstance().refreshWfGroupMap();
                        BridgeGateController.getInstance().loadWfGroupMap(
                                (String) Session.getAttribute("ACCOUNT_NAME"), null, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The next wizard receives the same props map, including the
                    // AFFECTED_TEMPLATES list filled in this constructor.
                    new RenameWorkflowGroupWizard2(RenameWorkflowGroupWizard1a.this.workflowGroupNavigatorTree, props);
                } else {
                    RenameWorkflowGroupWizard1a.this.btnNext.setEnabled(true);
                    RenameWorkflowGroupWizard1a.this.btnCancel.setEnabled(true);
                }
            }
        });
        this.btnFinish = new Button(this.shell, SWT.PUSH);
        this.btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
        this.btnFinish.setEnabled(false);
        this.btnCancel = new Button(this.shell, SWT.PUSH);
        this.btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
        this.btnCancel.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Cancel also records the bounds before disposing, then opens
                // RenameWorkflowWizard2 with the same tree and props. Any exception from that
                // constructor is printed.
                Rectangle rect = RenameWorkflowGroupWizard1a.this.shell.getBounds();
                ClientController.setWizardLocation(rect);
                RenameWorkflowGroupWizard1a.this.shell.dispose();
                try {
                    new RenameWorkflowWizard2(RenameWorkflowGroupWizard1a.this.workflowGroupNavigatorTree, props);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Set up the form layout
        FormLayout form = new FormLayout();
        this.shell.setLayout(form);
        // Blue Swoosh
        FormData data = new FormData();
        data.top = new FormAttachment(0, 0);
        // The swoosh is pinned 47 pixels in from the right edge. The title and description use the
        // same -47 offset on their right side, so their text ends where the swoosh begins.
        data.left = new FormAttachment(100, -47);
        data.height = 40;
        lblBlueSwoosh.setLayoutData(data);
        // Title
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, -47);
        data.height = 20;
        lblTitle.setLayoutData(data);
        // Description
        data = new FormData();
        data.top = new FormAttachment(lblTitle, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, -47);
        data.height = 20;
        lblDescription.setLayoutData(data);
        // Black line
        data = new FormData();
        // The black line sits directly under the 40-pixel swoosh and spans the full width.
        data.top = new FormAttachment(lblBlueSwoosh, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.height = 5;
        lblBlackLine.setLayoutData(data);
        // Main description
        data = new FormData();
        // The message starts 20 pixels below the swoosh, with 10-pixel margins on both sides. Its
        // 80-pixel height leaves room for wrapped text.
        data.top = new FormAttachment(lblBlueSwoosh, 20);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        data.height = 80;
        lblMessage.setLayoutData(data);
        // Dependent files list
        data = new FormData();
        // The file list hangs 4 pixels under the message and is 150 pixels tall. Longer lists
        // scroll vertically.
        data.top = new FormAttachment(lblMessage, 4);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        data.height = 150;
        this.txtStatusMessages.setLayoutData(data);
        // save status label
        data = new FormData();
        // The status label, the separator line and the buttons are placed from the bottom edge, at
        // 65, 45 and 30 pixels up. They stay in place whatever the dialog height.
        data.top = new FormAttachment(100, -65);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        this.lblStatus.setLayoutData(data);
        // Line
        data = new FormData();
        data.top = new FormAttachment(100, -45);
        lblLine.setLayoutData(data);
        // Buttons
        // Cancel
        data = new FormData();
        // Buttons are chained right to left from Cancel. With a client width W, Cancel spans W-75
        // to W-5, Finish W-149 to W-79 and Next W-223 to W-153. Back then touches Next with no
        // gap, at W-293 to W-223.
        data.top = new FormAttachment(100, -30);
        data.left = new FormAttachment(100, -75);
        data.height = 22;
        data.width = 70;
        this.btnCancel.setLayoutData(data);
        // Finish
        data = new FormData();
        data.top = new FormAttachment(100, -30);
        data.right = new FormAttachment(this.btnCancel, -4);
        data.width = 70;
        data.height = 22;
        this.btnFinish.setLayoutData(data);
        // Next
        data = new FormData();
        data.top = new FormAttachment(100, -30);
        data.right = new FormAttachment(this.btnFinish, -4);
        data.width = 70;
        data.height = 22;
        this.btnNext.setLayoutData(data);
        // Back
        data = new FormData();
        data.top = new FormAttachment(100, -30);
        data.right = new FormAttachment(this.btnNext, 0);
        data.width = 70;
        data.height = 22;
        this.btnBack.setLayoutData(data);
        // Pressing Enter in the dialog triggers Next as the default button.
        this.shell.setDefaultButton(this.btnNext);
        // A missing or empty list leaves the text blank and does not put AFFECTED_TEMPLATES into
        // props.
        List<String> allDependentFiles = (ArrayList<String>) props.get("ALL_DEPENDENT_FILES");
        String files = "";
        if ((allDependentFiles != null) && (allDependentFiles.size() > 0)) {
            // A new list is stored in props before it is filled. Later steps therefore see exactly
            // the relative paths displayed here.
            ArrayList affectedTemplates = new ArrayList();
            props.put("AFFECTED_TEMPLATES",affectedTemplates);
            for (int i = 0; i < allDependentFiles.size(); i++) {
                String path = allDependentFiles.get(i);
                // make the path consistent (on Windows, \ is changed to /)
                path = FileUtil.makePathConsistant(path);
                // show the path relative to the account root
                String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
                accountRoot = FileUtil.makePathConsistant(accountRoot);
                // The path is cut just after the account root. For example, with root "C:/bg/acct"
                // the path "C:/bg/acct/GroupA/schedules/daily.xml" becomes
                // "/GroupA/schedules/daily.xml".
                path = path.substring(path.indexOf(accountRoot) + accountRoot.length());
                // Each relative path goes on its own line, separated by CRLF in the read-only
                // text.
                files += path + "\r\n";
                affectedTemplates.add(path);
            }
        }
        this.txtStatusMessages.setText(files);
        this.shell.open();
        Utils.changeStyles(this.shell);
        // Run the event loop until the dialog is closed
        while (!this.shell.isDisposed()){
            if (!this.display.readAndDispatch()){
                this.display.sleep();
            }
        }
    }

    /**
     * Rewrites every dependent file for the rename, choosing the update kind from the file's
     * parent folder. When the group name really changes, it also removes matching schedules and
     * workflows from the save cache. Any exception is printed and stops processing of the
     * remaining files. The method returns its success local.
     */
    protected boolean saveDependentFiles() {
        boolean success = false;
        try {
            List<String> allDependentFiles = (ArrayList<String>) props.get("ALL_DEPENDENT_FILES");
            if ((allDependentFiles != null) && (allDependentFiles.size() > 0)) {
                String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
                String origWorkflowWFGroup = (String) props.get("ORIG_WFGROUPNAME");
                String origWorkflowName = (String) props.get("ORIG_WFNAME");
                String newWorkflowWFGroup = (String) props.get("NEW_WFGROUPNAME");
                String newWorkflowName = (String) props.get("NEW_WFNAME");
                for (int i = 0; i < allDependentFiles.size(); i++) {
                    String filePath = allDependentFiles.get(i);
                    // make the path consistent (on Windows, \ is changed to /)
                    filePath = FileUtil.makePathConsistant(filePath);
                    // For example, "root/GroupA/schedules/daily.xml" splits into four parts,
                    // giving type "schedules" and file name "daily.xml", which becomes "daily"
                    // once the extension is stripped.
                    String[] filePathSplits = filePath.split("/");
                    // With fewer than three segments, type and file name are both empty. Such a
                    // path matches none of the named folders and falls through to the WORKFLOW
                    // branch.
                    String type = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 2] : "";
                    String fileName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 1] : "";
                    // Only a trailing ".xml" or ".json" is removed, so the cache lookups below use
                    // the bare name.
                    if (fileName.endsWith(".xml")){
                        fileName = fileName.substring(0,fileName.lastIndexOf(".xml"));
                    }else if (fileName.endsWith(".json")){
                        fileName = fileName.substring(0,fileName.lastIndexOf(".json"));
                    }
                    // Schedules are updated with the kind "SCHEDULE", while template folders pass
                    // their folder name as the kind.
                    if ("schedules".equals(type)) {
                        Utils
                                .updateDependentFile("SCHEDULE", accountName, filePath, origWorkflowWFGroup,
                                        origWorkflowName, newWorkflowWFGroup, newWorkflowName, fileName);
                        // The comparison ignores case, so a rename that only changes letter case
                        // leaves cached objects in place. A null original or new group name skips
                        // the cache step entirely.
                        if ((origWorkflowWFGroup != null) && (newWorkflowWFGroup != null)
                                && !origWorkflowWFGroup.equalsIgnoreCase(newWorkflowWFGroup)) {
                            // The cached schedule is looked up under the original group name and
                            // the account in the session, then removed with false as the second
                            // argument.
                            if (Session.isScheduleInSaveCache(fileName, origWorkflowWFGroup,
                                    (String) Session.getAttribute("ACCOUNT_NAME"))) {
                                // Get the schedule object from the schedule cache using the original file name:
                                Schedule schedule = Session.getScheduleFromCache(fileName,
                                        origWorkflowWFGroup, (String) Session.getAttribute("ACCOUNT_NAME"));
                                // remove it from the save cache
                                Session.removeFromSaveCache(schedule, false);
                            }
                        }
                    } else if ("inbound_templates".equals(type)) {
                        // Inbound templates are rewritten but left in the save cache here.
                        // cleanupSaveCache removes them later.
                        Utils.updateDependentFile("inbound_templates", accountName, filePath, origWorkflowWFGroup,
                                origWorkflowName, newWorkflowWFGroup, newWorkflowName, fileName);
                    } else if ("outbound_templates".equals(type)) {
                        Utils.updateDependentFile("outbound_templates", accountName, filePath, origWorkflowWFGroup,
                                origWorkflowName, newWorkflowWFGroup, newWorkflowName, fileName);
                    } else if ("recycle_bin".equals(type) || "GOLDEN_TEST".equals(type) || "out".equals(type) ||
                                    "testdata".equals(type)) {
                        // files in these folders are not updated
                    } else {
                        // Any other parent folder is treated as a workflow file and updated with
                        // the kind "WORKFLOW".
                        Utils
                                .updateDependentFile("WORKFLOW", accountName, filePath, origWorkflowWFGroup,
                                        origWorkflowName, newWorkflowWFGroup, newWorkflowName, fileName);
                        // The same case-insensitive group check as for schedules guards the
                        // workflow cache removal.
                        if ((origWorkflowWFGroup != null) && (newWorkflowWFGroup != null)
                                    && !origWorkflowWFGroup.equalsIgnoreCase(newWorkflowWFGroup)) {
                            if (Session.isWorkflowInSaveCache(fileName, origWorkflowWFGroup,
                                    (String) Session.getAttribute("ACCOUNT_NAME"))) {
                                // Get the workflow object from the workflow cache using the original file name and location:
                                Workflow workflow = Session.getWorkflowFromCache(fileName, origWorkflowWFGroup,
                                        (String) Session.getAttribute("ACCOUNT_NAME"));
                                // remove it from the save cache
                                Session.removeFromSaveCache(workflow, false);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Runs after the save dialog step and only removes cached objects; it rewrites no files. It
     * acts only when both group names are present and differ ignoring case. Besides schedules and
     * workflows, it also clears inbound and outbound templates, which saveDependentFiles leaves
     * cached. Exceptions are printed and stop the loop.
     */
    protected boolean cleanupSaveCache() {
        boolean success = false;
        try {
            List<String> allDependentFiles = (ArrayList<String>) props.get("ALL_DEPENDENT_FILES");
            if ((allDependentFiles != null) && (allDependentFiles.size() > 0)) {
                String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
                String origWorkflowWFGroup = (String) props.get("ORIG_WFGROUPNAME");
                String origWorkflowName = (String) props.get("ORIG_WFNAME");
                String newWorkflowWFGroup = (String) props.get("NEW_WFGROUPNAME");
                String newWorkflowName = (String) props.get("NEW_WFNAME");
                // The group check wraps the whole loop here, so with an unchanged group no path is
                // examined at all.
                if ((origWorkflowWFGroup != null) && (newWorkflowWFGroup != null)
                            && !origWorkflowWFGroup.equalsIgnoreCase(newWorkflowWFGroup)) {
                    for (int i = 0; i < allDependentFiles.size(); i++) {
                        String filePath = allDependentFiles.get(i);
                        // make the path consistent (on Windows, \ is changed to /)
                        filePath = FileUtil.makePathConsistant(filePath);
                        // The folder type and bare file name are derived exactly as in
                        // saveDependentFiles, so both methods classify each path the same way.
                        String[] filePathSplits = filePath.split("/");
                        String type = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 2] : "";
                        String fileName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 1] : "";
                        if (fileName.endsWith(".xml")){
                            fileName = fileName.substring(0,fileName.lastIndexOf(".xml"));
                        }else if (fileName.endsWith(".json")){
                            fileName = fileName.substring(0,fileName.lastIndexOf(".json"));
                        }
                        if ("schedules".equals(type)) {
                            if (Session.isScheduleInSaveCache(fileName, origWorkflowWFGroup,
                                    (String) Session.getAttribute("ACCOUNT_NAME"))) {
                                // Get the schedule object from the schedule cache using the original file name:
                                Schedule schedule = Session.getScheduleFromCache(fileName, origWorkflowWFGroup,
                                        (String) Session.getAttribute("ACCOUNT_NAME"));
                                // remove it from the save cache
                                Session.removeFromSaveCache(schedule, false);
                            }
                        } else if ("inbound_templates".equals(type)) {
                            InboundTemplateMaintenance itMaint = null;
                            // The stripped name is looked up again with ".json" appended. A
                            // template that was listed as .xml is therefore searched under a .json
                            // name in the original group.
                            if (Session.isInboundTemplateInSaveCache(origWorkflowWFGroup, fileName + ".json")){
                                // The template is fetched from
                                // accountName/origGroup/inbound_templates, i.e. its location
                                // before the rename.
                                String templatePath = accountName + "/" + origWorkflowWFGroup + "/inbound_templates";
                                itMaint = Session.getInboundTemplate(templatePath, fileName + ".json",3,false);
                                // Only a template actually returned by the lookup is removed; a
                                // null result leaves the cache as it is.
                                if(itMaint != null) { Session.removeFromSaveCache(itMaint, false); }
                            }
                        } else if ("outbound_templates".equals(type)) {
                            OutboundTemplateMaintenance otMaint = null;
                            // Outbound templates follow the same pattern, using the
                            // outbound_templates folder of the original group and no numeric
                            // argument.
                            if (Session.isOutboundTemplateInSaveCache(origWorkflowWFGroup, fileName + ".json")) {
                                String templatePath = accountName + "/" + origWorkflowWFGroup + "/outbound_templates";
                                otMaint = Session.getOutboundTemplate(templatePath, fileName + ".json", false);
                                if(otMaint != null) { Session.removeFromSaveCache(otMaint, false); }
                            }
                        } else if ("recycle_bin".equals(type) || "GOLDEN_TEST".equals(type) || "out".equals(type) ||
                                        "testdata".equals(type)) {
                            // files in these folders are not cached
                        } else {
                            // All other folders are handled as workflows and removed if cached
                            // under the original group for the account in the session.
                            if (Session.isWorkflowInSaveCache(fileName, origWorkflowWFGroup,
                                (String) Session.getAttribute("ACCOUNT_NAME"))) {
                                // Get the workflow object from the workflow cache using the original file name and location:
                                Workflow workflow = Session.getWorkflowFromCache(fileName, origWorkflowWFGroup,
                                    (String) Session.getAttribute("ACCOUNT_NAME"));
                                // remove it from the save cache
                                Session.removeFromSaveCache(workflow, false);
                            }
                        }
                    }
                  }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }
}
