/*
 * Runs a queue of transfer items between the local account directory and the server, one item at a
 * time under an activeThreads guard. push() fills the list, and start() or startdownload() reads
 * the progress dialog from the session and dispatches the first item. Each finished item lowers
 * the counter and dispatches the next through queueNotify or queueNotifyDownload. importFile,
 * exportFile and deleteFile each start a new thread that hands its work to the SWT display thread
 * with syncExec, so their server requests, message boxes and tree lookups run on the UI thread.
 * Exports compare the revision ids shown in the client and server trees, may prompt, rewrite
 * REVISION_ID in the local file and collect findings into list fields. When pop() finds the queue
 * empty, it rebuilds the trees, reports those findings in message boxes and disposes the progress
 * dialog.
 */
package com.norsalor.bridgegate.gui.screen.transfer;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.ant.Diff;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.InputTemplateXMLParser;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.OutputTemplateXMLParser;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.Template;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.gui.comp.CustomMessageBox1;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.WorkflowUtils;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * One instance holds a batch of queued transfers, together with the prompt answer, counters and
 * export findings that all of them share.
 */
public class TransferQueue {

	/**
	 * Display taken from the session; every worker thread hands its work to it with syncExec, so
	 * the work itself runs on the UI thread.
	 */
	Display display;
	/**
	 * Parent shell for every message box this class opens.
	 */
	Shell shell;
	/**
	 * The current sash only when it is a TransferSash, else null; progress lines, revision lookups
	 * and tree updates are skipped when it is null, and the completion runnables in pop() also
	 * skip a disposed sash.
	 */
	TransferSash sash;

	/**
	 * Progress dialog and bar are read from the session by start() or startdownload(). pop()
	 * advances the bar once per item and disposes the dialog when the queue runs dry, so one of
	 * those two methods must be called before pop().
	 */
	Shell progressShell;
	ProgressBar bar;

	String serverUrl;
	/**
	 * Login name read once at construction; it is joined with the local IP address as "name@ip" in
	 * every delete, import and export request.
	 */
	String userName = (String) Session.getAttribute("LOGIN_NAME");

	/**
	 * Counts the item currently being worked on; both dispatchers pop a new item only while this
	 * is below 1, which keeps the queue to one item at a time.
	 */
	int activeThreads = 0;

	/**
	 * Answer carried from one item to the next. Values 1 and 2 let a transfer go ahead, and 4
	 * makes every later import, download or export be logged as aborted without a prompt. Value 5
	 * clears the queue after the current import or download, and any other value aborts just the
	 * current item. Once it is 2 it is never reset to 1, so later items go ahead without
	 * prompting.
	 */
	int promptDecision;

	/**
	 * Set when an item of each kind is dispatched; pop() reads them once the queue is empty to
	 * choose which completion work to run, then resets them.
	 */
	boolean hasExport;
	boolean hasImport;
	boolean hasDelete;

	/**
	 * Pending TransferItem objects, taken from the front; push() adds to the end without checking
	 * for duplicates.
	 */
	public ArrayList queue = new ArrayList(1);

	/**
	 * Findings collected during every export of this queue; pop() reports them together once the
	 * queue is empty and drops repeated entries as it goes.
	 */
	ArrayList predefinedConnectionsFound = new ArrayList(1);
	List<String> errorHandlerOBTFound = new ArrayList(1);
	List<String> bgWebSvcWorkflowsFound = new ArrayList(1);
	List<String> bgSocketWorkflowsFound = new ArrayList(1);
	List<String> windowsPathsFound = new ArrayList(1);
	List<String> keystoreAliasesFound = new ArrayList(1);
	List<String> trackingReportItemsFound = new ArrayList(1);
	/**
	 * Timestamp format for the date sent with each request and for the DATE value stored in
	 * Preferences.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");

	BridgeGateController bc = BridgeGateController.getInstance();

	/**
	 * Sorted alias names fetched once in the constructor; pop() lists each exported keystore alias
	 * that is not in this list.
	 */
	List<String> serverKeystoreAliases;

	/**
	 * Asks the server for its keystore aliases before anything else, so building a queue costs one
	 * server round trip; the display, shell and sash then come from session attributes.
	 */
	public TransferQueue(String serverUrl) {
		this.serverKeystoreAliases = this.getServerKeyAliases();

		this.serverUrl = serverUrl;
		display = (Display) Session.getAttribute("DISPLAY");
		shell = (Shell) Session.getAttribute("SHELL");
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		if (currentSash instanceof TransferSash) {
			sash = (TransferSash) currentSash;
		} else {
			sash = null;
		}
	}

	/**
	 * Only queues the item; nothing runs until start() or startdownload().
	 */
	public void push(TransferItem ti) {
		queue.add(ti);
	}

	/**
	 * One queueNotify() call is enough to drive the whole queue, because every finished item calls
	 * the dispatcher again.
	 */
	public void start() {
		progressShell = (Shell) Session.getAttribute("TRANSFER_PROGRESS_BAR_DIALOG");
		bar = (ProgressBar) Session.getAttribute("TRANSFER_PROGRESS_BAR");

		// The loop body runs exactly once, so only one item is put in flight.
		for (int i = 0; i < 1; i++) {
			queueNotify();
		}
	}

	/**
	 * True while items remain queued. The item being worked on has already been removed, so this
	 * turns false as soon as the last one is popped.
	 */
	public boolean working() {
		return queue.size() > 0;
	}

	/**
	 * Returns the next item, or null once the queue is empty. The empty case is also where
	 * completion happens: the save cache entry is cleared, the server view is refreshed after
	 * exports or deletes, completion runnables are started and the progress dialog is disposed.
	 */
	public Object pop() {
		if (queue.size() == 0) {
			// no more items, we're done, so remove cache..
			Session.setAttribute("LAST_SAVED_ITEMS", null);

			// Called here on the caller's thread; the delete runnable below calls refreshServer()
			// again before it rebuilds the remote tree.
			if (hasExport || hasDelete) {
				TransferController.refreshServer();
			}

			if (hasExport) {
				// When pop() is reached from one of the worker runnables, which run on the display
				// thread, this thread's syncExec waits until the display thread is free. The
				// reports below therefore run only after the current item's runnable has returned.
				Thread thread = new Thread() {
					public void run() {
						display.syncExec(new Runnable() {
							public void run() {
								if (sash != null && !sash.isDisposed()) {
									// Both trees are rebuilt before any report is shown.
									TransferController.createRemoteTree(true);
									TransferController.createLocalTree();
									sash.append(LocalizedText.getLocalizedString("FRG_EXPORT_COMP"));
									// Each report below has its own try/catch, so a failure in one
									// is logged and the later reports still run.
									try {
										if (predefinedConnectionsFound.size() > 0) {
											// HashMap keys drop repeated connection names; the
											// report then lists names in map order, not in export
											// order.
											HashMap removeDuplicates = new HashMap();
											for (int i = 0; i < predefinedConnectionsFound.size(); i += 1) {
												removeDuplicates.put(predefinedConnectionsFound.get(i), predefinedConnectionsFound.get(i));
											}
											// With no DATA_CONNECTIONS attribute the list is
											// empty, and every collected name is reported missing.
											ArrayList conns = (ArrayList) Session.getAttribute("DATA_CONNECTIONS");

											if (conns == null) {
												conns = new ArrayList();
											}
											String predefs = "";
											Iterator it = removeDuplicates.keySet().iterator();
											while (it.hasNext()) {
												String predefName = (String) it.next();

												boolean found = false;

												for (int i = 0; i < conns.size(); i++) {
													DataConnection dc = (DataConnection) conns.get(i);
													if (dc.getName() != null) {
														String thisName = dc.getName();
														if (thisName.equals(predefName)) {
															found = true;
															break;
														} else if (!Strings.isNullOrEmpty(predefName) && predefName.contains("%")) {
															found = true;
															break;
														}
													}
												}
												if (!found) {
													// Each missing name starts on a new line, so the
													// message reads as the label followed by one name
													// per line.
													predefs += "\n" + predefName;
												}
											}

											if (predefs.length() > 0) {
												MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
												box.setMessage(LocalizedText.getLocalizedString("LBL_TRANSFER_PREDEFS_MISSING") + predefs);
												box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
												box.open();
											}
										}
									} catch (Exception ex) {
										Log.error(TransferQueue.class, ex);
									}

									try {
										if (trackingReportItemsFound.size() > 0) {
											Map<String, String> removeDuplicates = Maps.newHashMap();
											for (int i = 0; i < trackingReportItemsFound.size(); i++) {
												removeDuplicates.put(trackingReportItemsFound.get(i), trackingReportItemsFound.get(i));
											}
											List<String> tempTrackingReportList = new ArrayList<String>();

											if (removeDuplicates != null && !removeDuplicates.isEmpty()) {
												tempTrackingReportList = new ArrayList<String>();
												// The session's tracking report list is refreshed
												// before TRACKING_REPORT is read, so the comparison
												// uses the list as it stands now. If the attribute
												// is null, the loop throws and the catch below logs
												// it without a message box.
												Session.refreshTrackingReports();
												List<TrackingReport> trkrpts = (List<TrackingReport>) Session.getAttribute("TRACKING_REPORT");
												for (TrackingReport tr : trkrpts) {
													tempTrackingReportList.add(tr.getName());
												}
											}

											String trkrpts = "";
											for (String trkrptName : removeDuplicates.values()) {
												boolean found = false;
												for (String trName : tempTrackingReportList) {
													if (trName != null && trName.equals(trkrptName)) {
														found = true;
														break;
													}
												}
												if (!found) {
													trkrpts += "\n" + trkrptName;
												}
											}

											if (trkrpts.length() > 0) {
												MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
												box.setMessage(LocalizedText.getLocalizedString("LBL_TRANSFER_TRKRPTITEMS_MISSING") + trkrpts);
												box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
												box.open();
											}
										}
									} catch (Exception ex) {
										Log.error(TransferQueue.class, ex);
									}

									// WEBSERVICE ACCOUNT WORKFLOWS DUPLICATES CHECK
									try {
										// Distinct names are joined in first-seen order, each
										// followed by "~~~", and sent in one _DUPE_BGWEB request.
										// For ["a","b","a"] the parameter is "a~~~b~~~".
										if (bgWebSvcWorkflowsFound.size() > 0) {
											final StringBuilder sb = new StringBuilder();

											List<String> removeDuplicates = new ArrayList<String>();

											for (int i = 0; i < bgWebSvcWorkflowsFound.size(); i++) {
												if (!removeDuplicates.contains(bgWebSvcWorkflowsFound.get(i))) {
													removeDuplicates.add(bgWebSvcWorkflowsFound.get(i));
													sb.append(bgWebSvcWorkflowsFound.get(i)).append("~~~");
												}
											}

											ArrayList params = new ArrayList();
											params.add(sb.toString());

											ArrayList portalReturnValues = GUIServletConnection.sendRequest("_DUPE_BGWEB", params);
											// A null or _X0 status means the second reply entry is
											// shown as is. _X2 means that entry holds "acct~wf"
											// pairs separated by "~~~", and each pair becomes a
											// warning 4009 message. Any other status shows
											// nothing.
											String success = (String) portalReturnValues.get(0);

											String dupeBGWeb = null;
											if (success == null || success.equals("_X0")) {
												if (portalReturnValues != null && portalReturnValues.size() > 1) {
													dupeBGWeb = (String) portalReturnValues.get(1);
												}
											} else if (success.equals("_X2")) {
												WarningFactory wf = new WarningFactory();
												// need to check the returnValues for warning information
												if (portalReturnValues != null && portalReturnValues.size() > 1) {
													StringBuilder warningsSB = new StringBuilder();
													String tmpWarnings = (String) portalReturnValues.get(1);

													// For "acme~wf1~~~acme~wf2" this yields two entries
													// and two warning lines; an entry with fewer than
													// two "~"-parts is skipped.
													String[] splits = tmpWarnings.split("~~~");
													for (String split : splits) {
														String[] wfSplits = split.split("~");
														if (wfSplits != null && wfSplits.length > 1) {
															Warning warning = wf.createWarning(4009, 2, "", "");
															warning.setNextPlaceHolder(wfSplits[0]);	// acctName 
															warning.setNextPlaceHolder(wfSplits[1]);	// wfName
															warningsSB.append(warning.getMessage()).append("\n");
														}
													}
													if (warningsSB != null && warningsSB.length() > 0) {
														dupeBGWeb = warningsSB.toString();
													}
												}
											}

											// show the warning
											if (dupeBGWeb != null && dupeBGWeb.length() > 0) {
												MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
												box.setMessage(dupeBGWeb);
												box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
												box.open();
											}
										}
									} catch (Exception ex) {
										Log.error(TransferQueue.class, ex);
									}

									// ERRORHANDLER 
									try {
										// Same dedupe and "~~~" joining as the web service check,
										// sent as _EH_OBT_CHECK.
										if (errorHandlerOBTFound.size() > 0) {
											final StringBuilder sb = new StringBuilder();

											List<String> removeDuplicates = new ArrayList<String>();
											for (int i = 0; i < errorHandlerOBTFound.size(); i++) {
												if (!removeDuplicates.contains(errorHandlerOBTFound.get(i))) {
													removeDuplicates.add(errorHandlerOBTFound.get(i));
													sb.append(errorHandlerOBTFound.get(i)).append("~~~");
												}
											}

											ArrayList<String> params = new ArrayList<String>();
											params.add(sb.toString());

											ArrayList portalReturnValues = GUIServletConnection.sendRequest("_EH_OBT_CHECK", params);
											String success = (String) portalReturnValues.get(0);

											String missingEhObt = null;
											if (success == null || success.equals("_X0")) {
												if (portalReturnValues != null && portalReturnValues.size() > 1) {
													missingEhObt = (String) portalReturnValues.get(1);
												}
											} else if (success.equals("_X2")) {
												WarningFactory wf = new WarningFactory();
												if (portalReturnValues != null && portalReturnValues.size() > 1) {
													StringBuilder warningsSB = new StringBuilder();
													String tmpWarnings = (String) portalReturnValues.get(1);
													// With _X2 the entries are shown verbatim, one per
													// line, with empty ones dropped, under the
													// WRN_TRANSFER_EH_OBT_MISSING label.
													String[] splits = tmpWarnings.split("~~~");
													for (String split : splits) {
														if (split != null && !split.isEmpty()) {
															warningsSB.append(split).append("\n");
														}
													}
													if (warningsSB != null && warningsSB.length() > 0) {
														missingEhObt = warningsSB.toString();
													}
												}
											}

											// show the warning
											if (missingEhObt != null && missingEhObt.length() > 0) {
												MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
												box.setMessage(LocalizedText.getLocalizedString("WRN_TRANSFER_EH_OBT_MISSING") + "\n" + missingEhObt);
												box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
												box.open();
											}
										}
									} catch (Exception ex) {
										Log.error(TransferQueue.class, ex);
									}

									// bgSocket duplicate checks
									try {
										// Same dedupe and "~~~" joining as above, sent as
										// _DUPE_BGSCKT.
										if (bgSocketWorkflowsFound.size() > 0) {
											final StringBuilder sb = new StringBuilder();

											List<String> removeDuplicates = new ArrayList<String>();
											for (int i = 0; i < bgSocketWorkflowsFound.size(); i++) {
												if (!removeDuplicates.contains(bgSocketWorkflowsFound.get(i))) {
													removeDuplicates.add(bgSocketWorkflowsFound.get(i));
													sb.append(bgSocketWorkflowsFound.get(i)).append("~~~");
												}
											}

											final ArrayList params = new ArrayList();
											params.add(sb.toString());
											final ArrayList portalReturnValues = GUIServletConnection.sendRequest("_DUPE_BGSCKT", params);
											String success = (String) portalReturnValues.get(0);

											String dupeSocket = null;
											if (success == null || success.equals("_X0")) {
												if (portalReturnValues != null && portalReturnValues.size() > 1) {
													dupeSocket = (String) portalReturnValues.get(1);
												}
											} else if (success.equals("_X2")) {
												WarningFactory wf = new WarningFactory();
												// need to check the returnValues for warning information
												if (portalReturnValues != null && portalReturnValues.size() > 1) {
													StringBuilder warningsSB = new StringBuilder();
													String tmpWarnings = (String) portalReturnValues.get(1);

													// With _X2 each "~~~" entry is split on "~" into
													// account, workflow and port and becomes a warning
													// 4026 line. For "acme~wf1~9000" the three
													// placeholders get those three values in order.
													String[] splits = tmpWarnings.split("~~~");
													for (String split : splits) {
														String[] wfSplits = split.split("~");
														// should be acctName, wfName, and portName; anything shorter is skipped
														if (wfSplits != null && wfSplits.length > 2) {
															Warning warning = wf.createWarning(4026, 2, "", "");
															warning.setNextPlaceHolder(wfSplits[0]);	// acctName 
															warning.setNextPlaceHolder(wfSplits[1]);	// wfName
															warning.setNextPlaceHolder(wfSplits[2]);	// portName 
															warningsSB.append(warning.getMessage()).append("\n");
														}
													}
													if (warningsSB != null && warningsSB.length() > 0) {
														dupeSocket = warningsSB.toString();
													}
												}
											}

											if (dupeSocket != null && dupeSocket.length() > 0) {
												MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
												// The list of duplicates is framed by the PRE and
												// POST texts, with blank lines between them.
												StringBuilder dupeSocketMsgSB = new StringBuilder(LocalizedText.getLocalizedString("WRN_BG_SOCKET_DUPE_PRE"));
												dupeSocketMsgSB.append("\n").append("\n").append(dupeSocket);
												dupeSocketMsgSB.append("\n").append(LocalizedText.getLocalizedString("WRN_BG_SOCKET_DUPE_POST")).append("\n");
												box.setMessage(dupeSocketMsgSB.toString());
												box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
												box.open();
											}
										}
									} catch (Exception ex) {
										Log.error(TransferQueue.class, ex);
									}

									// Windows drive letter paths
									try {
										// Only the part of each path after the account root
										// directory is listed; a path not under that root is left
										// out of the message.
										if (windowsPathsFound.size() > 0) {
											HashMap<String, String> removeDuplicates = new HashMap<String, String>();
											for (int i = 0; i < windowsPathsFound.size(); i++) {
												removeDuplicates.put(windowsPathsFound.get(i), windowsPathsFound.get(i));
											}

											if (!removeDuplicates.isEmpty()) {
												MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
												StringBuilder sb = new StringBuilder();
												try {
													for (String s : removeDuplicates.values()) {
														// Both the path and the root are passed through
														// makePathConsistant and lower-cased before
														// matching, so case differences do not hide a match.
														// If makePathConsistant leaves them as they are, a
														// root of /data/acct and a path of
														// /data/acct/a/g/w.xml list /a/g/w.xml.
														s = FileUtil.makePathConsistant(s).toLowerCase();
														String accountRootDir = FileUtil.makePathConsistant(BridgeGateController.getInstance().getAccountRootDir()).toLowerCase();
														int idx = s.indexOf(FileUtil.makePathConsistant(accountRootDir));
														if (idx != -1) {
															sb.append(s.substring(idx + accountRootDir.length())).append("\r\n");
														}
													}
												} catch (Exception ex) {
													Log.error(TransferQueue.class, ex);
												}
												box.setMessage(LocalizedText.getLocalizedString("LBL_TRANSFER_DRIVE_LETTER_FOUND") + sb.toString());
												box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
												box.open();
											}
										}
									} catch (Exception ex) {
										Log.error(TransferQueue.class, ex);
									}

									// Key Aliases Missing 
									try {
										// Exported aliases are compared with the list fetched in
										// the constructor, not with a fresh one.
										if (keystoreAliasesFound.size() > 0) {
											HashMap<String, String> removeDuplicates = new HashMap<String, String>();
											for (int i = 0; i < keystoreAliasesFound.size(); i++) {
												removeDuplicates.put(keystoreAliasesFound.get(i), keystoreAliasesFound.get(i));
											}
											if (!removeDuplicates.isEmpty()) {
												MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
												StringBuilder sb = new StringBuilder();
												try {
													for (String s : removeDuplicates.values()) {
														// Only aliases the server list lacks are listed; an
														// empty server list makes every found alias appear.
														if (!serverKeystoreAliases.contains(s)) {
															sb.append(s).append("\r\n");
														}
													}
												} catch (Exception ex) {
													Log.error(TransferQueue.class, ex);
												}
												box.setMessage(LocalizedText.getLocalizedString("LBL_TRANSFER_MISSING_KEY_ALIAS_FOUND") + sb.toString());
												box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
												box.open();
											}
										}
									} catch (Exception ex) {
										Log.error(TransferQueue.class, ex);
									}

								}
							}
						});
					}
				};
				// The flag is cleared right after the thread starts; the runnable does not read
				// it, so clearing it cannot change what is reported.
				thread.start();
				hasExport = false;
			}
			// Import completion writes its message and then rebuilds only the local tree.
			if (hasImport) {
				Thread thread = new Thread("TransferQueue hasImport") {
					public void run() {
						display.syncExec(new Runnable() {
							public void run() {
								if (sash != null && !sash.isDisposed()) {
									sash.append(LocalizedText.getLocalizedString("FRG_IMPORT_COMP"));
									TransferController.createLocalTree();
								}
							}
						});
					}
				};
				thread.start();
				hasImport = false;
			}
			// Delete completion refreshes the server view again before rebuilding the remote tree
			// from it.
			if (hasDelete) {
				Thread thread = new Thread("TransferQueue hasDelete") {
					public void run() {
						display.syncExec(new Runnable() {
							public void run() {
								TransferController.refreshServer();
								if (sash != null && !sash.isDisposed()) {
									TransferController.createRemoteTree(true);
									sash.append(LocalizedText.getLocalizedString("FRG_DEL_COMP"));
								}
							}
						});
					}
				};
				thread.start();
				hasDelete = false;
			}
			progressShell.dispose();
			// Returning null tells the dispatcher that there is nothing left to start.
			return null;
		}

		// The bar advances one step for each item taken from the queue, before that item starts.
		bar.setSelection(bar.getSelection() + 1);
		// Items come out in push order.
		return queue.remove(0);
	}

	/**
	 * Takes the next item only when nothing is running: type 1 is exported, 0 imported and 4
	 * deleted. The counter is raised before the worker starts, and each worker lowers it and calls
	 * back here when done, which chains the whole queue. A null item means the queue was empty and
	 * pop() has already run the completion work.
	 */
	private void queueNotify() {
		if (activeThreads < 1) {
			TransferItem item = (TransferItem) pop();
			if (item == null) {
				return;
			} else if (item.type == 1) {
				activeThreads++;
				hasExport = true;
				exportFile(item.fileName, item.groupId, item.comment);
			} else if (item.type == 0) {
				hasImport = true;
				activeThreads++;
				importFile(item.fileName);
			} else if (item.type == 4) {
				hasDelete = true;
				activeThreads++;
				deleteFile(item.fileName);
			}
		}
	}

	/**
	 * Drops cached state for a file after it was written. Template paths clear the parser cache
	 * and, when asked, the session save cache. Other .xml or .json paths are read as
	 * acct/group/name or acct/group/schedules/name and reload that entry of the group map. Any
	 * exception, including an index past the end of the path parts, is logged at debug level and
	 * not rethrown.
	 */
	private void clearFileFromCache(final String file, final boolean removeFromCache) {
		try {
			// Lower-cased with forward slashes, so different spellings of one path give the same
			// cache key.
			String stdFileName = FileUtil.makePathConsistant(file.toLowerCase().replace('\\', '/'));
			if (stdFileName.indexOf("inbound_templates") > -1) {
				InputTemplateXMLParser.removeFromCache(stdFileName);

				if (removeFromCache) {
					//get the template name
					String[] pathComps = stdFileName.split("\\/+");
					// The last path part is the template name, and everything before the slash
					// that precedes it is its folder. For "/r/acme/g/inbound_templates/in1.xml"
					// this gives "in1.xml" in "/r/acme/g/inbound_templates".
					String templateName = pathComps[pathComps.length - 1];
					String path = stdFileName.substring(0, stdFileName.lastIndexOf(templateName) - 1);
					InboundTemplateMaintenance itMaint = Session.getInboundTemplate(path, templateName, 1);
					Session.removeFromSaveCache(itMaint, true);
				}
			} else if (stdFileName.indexOf("outbound_templates") > -1) {
				OutputTemplateXMLParser.removeFromCache(stdFileName);

				if (removeFromCache) {
					//get the template name
					String[] pathComps = stdFileName.split("\\/+");
					String templateName = pathComps[pathComps.length - 1];
					String path = stdFileName.substring(0, stdFileName.lastIndexOf(templateName) - 1);
					OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(path, templateName, true);
					Session.removeFromSaveCache(otMaint, true);
				}
			} else {

				String acctName = null;
				String wfGroup = null;
				String name = null;
				boolean isSchedule = false;

				if (stdFileName.endsWith(".xml") || stdFileName.endsWith(".json")) {
					// A leading slash is dropped so that the account name is the first part.
					if (stdFileName.startsWith("/")) {
						stdFileName = stdFileName.substring(1);
					}
					String[] pathComps = stdFileName.split("\\/+");
					// For "acme/orders/schedules/nightly.json" this gives account acme, group
					// orders and schedule nightly; for "acme/orders/wf1.xml" it gives workflow
					// wf1.
					if (pathComps.length >= 3) {
						acctName = pathComps[0];
						wfGroup = pathComps[1];
						if (pathComps[2].equals("schedules")) {
							isSchedule = true;
							name = pathComps[3];
						} else {
							name = pathComps[2];
						}

						if (name != null && name.endsWith(".xml")) {
							// The extension is cut by length: 4 characters for ".xml", 5 for
							// ".json".
							name = name.substring(0, name.length() - 4);
						} else if (name != null && name.endsWith(".json")) {
							name = name.substring(0, name.length() - 5);
						}
					}
					if (acctName != null && wfGroup != null) {
						BridgeGateController bc = BridgeGateController.getInstance();
						// The group map entry is reloaded whether or not the save cache is also
						// cleared.
						bc.reloadWfGroupMapByFile(acctName, wfGroup, name, isSchedule);

						if (removeFromCache) {
							if (isSchedule) {
								if (Session.isScheduleInSaveCache(name, wfGroup, acctName)) {
									Schedule schedule = Session.getScheduleFromCache(name, wfGroup, acctName);
									Session.removeFromSaveCache(schedule, true);
								}
							} else {
								// The workflow is looked up under the session's ACCOUNT_NAME, not
								// under the account part taken from the path.
								Workflow workflow = Session.getWorkflowFromCache(name, wfGroup, (String) Session.getAttribute("ACCOUNT_NAME"));
								if (workflow != null) {
									Session.removeFromSaveCache(workflow, true);
								}
							}
						}
					}
				}
			}
		} catch (Throwable th) {
			// cache cleanup failures are only logged
			Log.debug(getClass(), " clearFileFromCache() file=" + file, th);
		}

	}

	/**
	 * Sends one _D request with the lower-cased path, "name@ip" and a timestamp. A null or _X0
	 * status means the server did not delete the file, and a note is shown. An exception shows a
	 * warning and is logged.
	 */
	private void deleteFile(final String file) {
		Thread thread = new Thread("TransferQueue deleteFile") {
			public void run() {
				display.syncExec(new Runnable() {
					public void run() {
						try {
							if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_DELETING") + " " + file.toLowerCase());

							ArrayList params = new ArrayList();
							params.add(file.toLowerCase());
							params.add(userName + "@" + Session.getLocalIPAddress());
							params.add(dateFormat.format(new Date()));

							ArrayList portalReturnValues = GUIServletConnection.sendRequest("_D", params);
							String success = (String) portalReturnValues.get(0);
							if (success == null || success.equals("_X0")) {
								if (sash != null) {
									sash.append(LocalizedText.getLocalizedString("FRG_UNABLE_DEL_FILE_") + " "
											+ file + " " + LocalizedText.getLocalizedString("FRG_MAY_BE_IN_USE"));
								}
							}
						} catch (Exception e) {
							if (sash != null) {
								sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_DEL_") + " "
										+ file.toLowerCase() + " " + LocalizedText.getLocalizedString("FRG_MAY_BE_IN_USE"));
							}
							System.out.println("<TransferManager> Exception: " + e.getMessage());
							Log.error(TransferQueue.class, e);
						}
						// This runs after success, failure and exception.
						activeThreads--;
						queueNotify();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Downloads one text file with a _W request and writes it under the account root. Binary
	 * extensions go to importFileBinary, and a client revision newer than the server's asks the
	 * user first. Workflow files with legacy schedules are refused both before and after the
	 * download. On success the revision id found in the content is stored in Preferences and the
	 * cache entry is cleared.
	 */
	private void importFile(final String file) {


		Thread thread = new Thread("TransferQueue importFile") {


			public void run() {
				display.syncExec(new Runnable() {
					public void run() {
						// servers older than 4.0 only take .class transfers
						if (ClientController.getLastLoginServerVersionFloat() < 4.0f && !file.toLowerCase().endsWith(".class")) {
							if (sash != null) {
								String errMsg = LocalizedText.getLocalizedString("ERR_OLD_SERVER_TRANSFER");
								sash.append(errMsg);
							}
							queue.clear();
							activeThreads--;
							queueNotify();
							return;
						}

						// With decision 4, every remaining import is logged as aborted without
						// contacting the server.
						if (promptDecision != 4) {
							// binary files use different import process

							if (file.toLowerCase().endsWith(".class") ||
									file.toLowerCase().endsWith(".pdf") ||
									file.toLowerCase().endsWith(".png") ||
									file.toLowerCase().endsWith(".gif") ||
									file.toLowerCase().endsWith(".jpg") ||
									file.toLowerCase().endsWith(".jpeg")) {
								// importFileBinary starts its own thread and returns at once, so
								// the counter is lowered and the next item dispatched without
								// waiting for the binary download.
								importFileBinary(file);
								activeThreads--;
								queueNotify();
								return;
							}

							if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_IMPORTING_") + " " + file.toLowerCase());
							try {
								int serverRevisionId = 0;
								int clientRevisionId = 0;
								// The relative part is lower-cased here, so tree lookups use the
								// lower-case path while the file written later keeps the original
								// case.
								String localAbsolutePath = (bc.getAccountRootDir() + "/" + file.toLowerCase()).replace('\\', '/');

								if (sash != null) {
									Tree serverTree = sash.serverTree;
									Tree clientTree = sash.clientTree;

									// Both ids come from column 1 of the matching tree item and
									// are 0 when there is no sash or no matching item.
									serverRevisionId = getTreeItemRevisionId(localAbsolutePath, serverTree);
									clientRevisionId = getTreeItemRevisionId(localAbsolutePath, clientTree);
								}

								// Only a local copy with a higher revision than the server's
								// triggers the prompt; an equal or lower revision goes ahead as
								// decision 1 unless 2 is already set.
								if (clientRevisionId > serverRevisionId) {

									if (promptDecision != 2 && promptDecision != 4) {
										String accountRoot = bc.getAccountRootDir().replace('\\', '/');
										String accountName = (String) Session.getAttribute("ACCOUNT_NAME");

										// Cuts off the account root and then everything up to the
										// end of the account name. With root /data, account acme
										// and path /data/acme/g/wf.xml, the prompt shows
										// /g/wf.xml.
										String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
										localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());

										CustomMessageBox1 box = new CustomMessageBox1(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO, ImageManager.imgMessageBoxErrorIcon32);
										DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_MESSAGE"));
										text.setNextPlaceHolder(localRelativePath);

										box.setMessageCaption(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_CAPTION"));
										box.setMessage(text.getText());
										box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
										promptDecision = box.open();
									}
								} else {
									if (promptDecision != 2) {
										promptDecision = 1;
									}
								}

								// Any answer other than 1 or 2 aborts only this file; the queue
								// goes on.
								if (promptDecision != 2 && promptDecision != 1) {
									if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + file.toLowerCase());
								} else {
									// LOCAL CHECKS FOR UNSUPPORTED WORKFLOW CONTENTS
									boolean isWFFile = false;
									String acctName = null;
									String wfGroup = null;
									String wfName = null;
									String stdFileName = file.toLowerCase().replace('\\', '/');
									if (stdFileName.endsWith(".xml")) {
										if (stdFileName.startsWith("/")) {
											stdFileName = stdFileName.substring(1);
										}
										String[] pathComps = stdFileName.split("\\/+");
										if (pathComps.length == 3) {
											isWFFile = true;
											acctName = pathComps[0];
											wfGroup = pathComps[1];
											wfName = pathComps[2].substring(0, pathComps[2].length() - 4);
										}
									} else if (stdFileName.endsWith(".json")) {
										if (stdFileName.startsWith("/")) {
											stdFileName = stdFileName.substring(1);
										}
										String[] pathComps = stdFileName.split("\\/+");
										if (pathComps.length == 3) {
											isWFFile = true;
											acctName = pathComps[0];
											wfGroup = pathComps[1];
											wfName = pathComps[2].substring(0, pathComps[2].length() - 5);
										}
									}
									if (isWFFile) {
										// A local workflow with legacy schedules is not
										// overwritten; the exception carries a localized message
										// that the catch shows through expandCoreSubString.
										Workflow localWF = bc.getWorkflowByName(acctName, wfGroup, wfName, false);

										if (localWF != null && localWF.hasLegacySchedules()) {
											String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_WRITE");
											String msg = MessageFormat.format(msgPattern, file);
											throw new BridgeGateException(msg);
										}
									}

									ArrayList params = new ArrayList();
									String groupName = "NA";
									if (null != Session.getAttribute("groupName")) {
										groupName = (String) Session.getAttribute("groupName");
									}
									// Servers reporting version "9.0.8" take the group name first,
									// and all others take it last. For those others the list is
									// [path, name@ip, date, "UNKNOWN", group].
									if ("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())) {
										params.add(groupName);
									}
									params.add(file.toLowerCase());
									params.add(userName + "@" + Session.getLocalIPAddress());
									params.add(dateFormat.format(new Date()));

									params.add("UNKNOWN");
									if (!"9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())) {
										params.add(groupName);
									}

									ArrayList portalReturnValues = GUIServletConnection.sendRequest("_W", params);

									String fileData = "";
									// The file text is in the even-indexed reply entries, joined
									// in order; for a reply [c0, x, c1, y] the content is c0 + c1.
									for (int i = 0; i < portalReturnValues.size(); i += 2) {
										fileData += ((String) portalReturnValues.get(i));
									}

									if (fileData == null) {
										throw (new Exception("fileData received was null"));
									}

									// now do a final legacy schedules check of the contained WF
									if (isWFFile) {
										WorkflowGroup dummyWFGroup = new WorkflowGroup();
										dummyWFGroup.setAccountName(acctName);
										dummyWFGroup.setName(wfGroup);
										WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
										Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);

										if (tempWF != null && tempWF.hasLegacySchedules()) {
											String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
											String msg = MessageFormat.format(msgPattern, file);
											throw new BridgeGateException(msg);
										}
									}

									// This path keeps the case of the requested name, unlike the
									// lower-cased path used for tree lookups.
									String fileName = (bc.getAccountRootDir() + "/" + file).replace('\\', '/');

									String fullPath = "";
									// Creates each missing parent folder one level at a time and
									// stops before the last token, the file name. For
									// "/data/acme/g/wf.xml" there are four tokens, and /data,
									// /data/acme and /data/acme/g are created.
									StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
									int total = tokenizer.countTokens();
									int count = 0;

									while (tokenizer.hasMoreTokens()) {
										if (++count == total) {
											break; // this counts the times around the loop to
											// prevent an extra unnecessary mkdir cycle
										}
										fullPath = fullPath + "/" + tokenizer.nextToken();
										File _file = new File(fullPath);
										if (!_file.exists()) {
											_file.mkdir();
										}
									}
									// The downloaded text is written as UTF-8.
									BufferedWriter out = UnicodeSupport.createBufferWriter(new File(fileName), "UTF-8");
									out.write(fileData);
									out.flush();
									out.close();

									// The id is the first quoted value after the first
									// REVISION_ID; for JSON the parser first skips to the colon.
									// From "REVISION_ID":"7" or REVISION_ID="7" the id is "7";
									// without the key it stays "0".
									String revisionId = "0";
									if (fileData.indexOf("REVISION_ID") != -1) {
										if (fileName != null && fileName.endsWith(".json")) {
											//JSON File
											String str = fileData.substring(fileData.indexOf("REVISION_ID") + "REVISION_ID".length());
											str = str.substring(str.indexOf(":") + 1);
											str = str.substring(str.indexOf("\"") + 1);
											revisionId = str.substring(0, str.indexOf("\""));
										} else {
											//XML File
											String str = fileData.substring(fileData.indexOf("REVISION_ID") + "REVISION_ID".length());
											str = str.substring(str.indexOf("\"") + 1);
											revisionId = str.substring(0, str.indexOf("\""));
										}
									}

									// The Preferences node is the path below the account root,
									// lower-cased, prefixed with /bridgegate and with double
									// slashes collapsed; /data/acme/g/wf.xml under root /data
									// gives /bridgegate/acme/g/wf.xml.
									File tempfile = new File(fileName);
									String tempfileAbsolutePath = tempfile.getAbsolutePath().toLowerCase().replace('\\', '/');
									String accountRoot = BridgeGateController.getInstance().getAccountRootDir().toLowerCase().replace('\\', '/');
									String node = tempfileAbsolutePath.substring(tempfileAbsolutePath.indexOf(accountRoot) + accountRoot.length());
									node = node.replace('\\', '/');
									if (node.startsWith("/")) {
										node = "/bridgegate" + node;
									} else {
										node = "/bridgegate/" + node;
									}

									node = GeneralUtil.replace(node, "//", "/");

									Preferences prefs = Preferences.of(node.toLowerCase());
									String oldRevisionId = prefs.get("REVISION_ID", "?");
									// The previous value is read only for the log line; the
									// downloaded id replaces it regardless.
									prefs.put("REVISION_ID", "" + revisionId);
									if (node != null && (node.endsWith(".xml") || node.endsWith(".json"))) {
										System.out.println("<TransferManager> Updating revision id from: " + oldRevisionId + " to : " + revisionId + " for node: " + node);
									}
									prefs.put("DATE", dateFormat.format(new Date()));

									// Only .xml and .json files have cache entries to clear.
									if (file != null && (file.endsWith(".xml") || file.endsWith(".json"))) {
										clearFileFromCache(file, true);
									}
								}
							} catch (Exception e) {
								System.out.println("<TransferManager> Exception: " + e.getMessage());
								if (sash != null) {
									// BridgeGateException messages, such as the legacy-schedule
									// refusals above, are shown after expandCoreSubString; other
									// failures get a generic try-again message.
									if (e instanceof BridgeGateException) {
										sash.append(LocalizedText.expandCoreSubString(e.getMessage()));
									} else {
										sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " "
												+ file.toLowerCase() + " " + LocalizedText.getLocalizedString("FRG_TRY_AGAIN")
												+ LocalizedText.getLocalizedString("FRG_READ_ONLY"));
									}
								}
								Log.error(TransferQueue.class, e);
							}
						} else {
							if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + file.toLowerCase());
						}

						// Decision 5 drops the rest of the queue; the dispatch below then finds it
						// empty and runs the completion work.
						if (promptDecision == 5) {
							queue.clear();
						}

						// Reached after every outcome of this runnable except the early returns
						// above, which do their own decrement and dispatch.
						activeThreads--;
						queueNotify();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Downloads one binary file over a raw HTTP post and writes it under the account root. The
	 * body is three writeUTF strings: the auth header, "_Wbin" and the path. The reply is a long
	 * length followed by that many bytes. Content identical to the local file is not written.
	 */
	private void importFileBinary(final String file) {
		Thread thread = new Thread("TransferQueue importFileBinary") {

			public void run() {
				display.syncExec(new Runnable() {
					public void run() {

						if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_IMPORTING_") + " " + file.toLowerCase());

						try {
							// This changes the shared serverUrl field, so the prefix is added once
							// and kept.
							if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
								serverUrl = "http://" + serverUrl;
							}
							// The body is built in memory first so that Content-length can be set
							// to its exact size before sending.
							ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

							DataOutputStream out = new DataOutputStream(byteOut);

							URL url = new URL(serverUrl);
							URLConnection con = url.openConnection();
							con.setUseCaches(false);
							con.setDoOutput(true);
							con.setDoInput(true);

							out.writeUTF(GUIServletConnection.buildAuthHeader(SessionBase.getLastLoginUserName(), SessionBase.getLastLoginPassword(), Version.getVersion()));
							out.writeUTF("_Wbin");
							out.writeUTF(file);

							// GET THE BINARY FILE ITSELF
							out.flush();
							byte[] buf = byteOut.toByteArray();

							con.setRequestProperty("Content-type", "application/octet-stream");
							con.setRequestProperty("Content-length", "" + buf.length);

							DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
							dataOut.write(buf);
							dataOut.flush();
							dataOut.close();

							DataInputStream in = new DataInputStream(con.getInputStream());
							// readBytes rejects a negative or oversized length before any reading.
							long length = in.readLong();
							byte[] fileData = readBytes(in, length);
							// An empty file is treated as a failed import. This return, and the
							// one for identical content, skip the counter decrement and dispatch
							// at the end of this runnable; importFile has already done both.
							if (length == 0 || (fileData.length == 0)) {
								if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " " + file + " " + LocalizedText.getLocalizedString("FRG_TRY_AGAIN"));
								return;
							}

							boolean abortImportDueToDiff = false;
							try {
								if (fileData != null && fileData.length > 0) {
									String localAbsolutePath = (bc.getAccountRootDir() + "/" + file.toLowerCase()).replace('\\', '/');
									String localRelativeFilePath2 = file.toLowerCase().replace('\\', '/');

									String _tempS = localRelativeFilePath2.substring(localRelativeFilePath2.lastIndexOf("/") + 1);
									// The server copy is written to a temporary file in the
									// working directory, named after the file plus the current
									// time in milliseconds, only so it can be compared.
									File _tempFile = new File(_tempS + "." + System.currentTimeMillis());
									System.out.println("server version found, using " + _tempFile.getAbsolutePath());
									_tempFile.createNewFile();

									FileOutputStream fos = new FileOutputStream(_tempFile);
									fos.write(fileData);
									fos.flush();
									fos.close();

									try {
										Path p = Paths.get(localAbsolutePath);
										// A file that does not exist locally has nothing to
										// compare against and is written.
										if (!Files.exists(p)) {
											// new local file, nothing to compare
										} else {
											// Identical content aborts the import with a "by
											// system" note; compare errors are logged and the
											// import goes on.
											if (!Diff.isDifferent(localAbsolutePath, _tempFile.getAbsolutePath())) {
												System.out.println("they are identical, abort export");
												if (sash != null)
													sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_SYSTEM") + ": " + localRelativeFilePath2.toLowerCase());
												abortImportDueToDiff = true;
											} else {
												System.out.println("they are NOT identical, export it");
											}
										}
									} catch (Exception e) {
										Log.error(TransferQueue.class, e);
									} finally {
										// The temporary file is removed now, or at JVM exit if
										// deletion fails.
										if (!_tempFile.delete()) {
											_tempFile.deleteOnExit();
										}
									}
								}
							} catch (Exception e) {
								Log.error(TransferQueue.class, e);
							}

							if (abortImportDueToDiff) {
								return;
							}

							// Written with the case of the requested name, after parent folders
							// are created the same way as in importFile.
							String fileName = (bc.getAccountRootDir() + "/" + file).replace('\\', '/');

							String fullPath = "";
							StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
							int total = tokenizer.countTokens();
							int count = 0;

							while (tokenizer.hasMoreTokens()) {
								if (++count == total) {
									break; // this counts the times around the loop to
									// prevent an extra unnecessary mkdir cycle
								}
								fullPath = fullPath + "/" + tokenizer.nextToken();
								File _file = new File(fullPath);
								if (!_file.exists()) {
									_file.mkdir();
								}
							}

							// Overwrites the local file with the raw bytes.
							File file = new File(fileName);
							FileOutputStream fos = new FileOutputStream(file);
							fos.write(fileData);
							fos.flush();
							fos.close();
						} catch (Exception e) {
							System.out.println("<TransferManager> Exception: " + e.getMessage());
							if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " "
									+ file + " " + LocalizedText.getLocalizedString("FRG_TRY_AGAIN"));
							Log.error(TransferQueue.class, e);
						}

						activeThreads--;
						queueNotify();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Same request as importFileBinary. Returns the reply's declared length and bytes, or null
	 * after any failure, which is logged.
	 */
	private Tuple2<Long, byte[]> getRemoteBinaryFile(String fileName) {
		Tuple2<Long, byte[]> retval = null;
		try {
			if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
				serverUrl = "http://" + serverUrl;
			}
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(byteOut);

			URL url = new URL(serverUrl);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);

			out.writeUTF(GUIServletConnection.buildAuthHeader(SessionBase.getLastLoginUserName(), SessionBase.getLastLoginPassword(), Version.getVersion()));
			out.writeUTF("_Wbin");
			out.writeUTF(fileName);

			// GET THE BINARY FILE ITSELF
			out.flush();
			byte[] buf = byteOut.toByteArray();

			con.setRequestProperty("Content-type", "application/octet-stream");
			con.setRequestProperty("Content-length", "" + buf.length);

			DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
			dataOut.write(buf);
			dataOut.flush();
			dataOut.close();

			DataInputStream in = new DataInputStream(con.getInputStream());
			long length = in.readLong();
			byte[] fileData = readBytes(in, length);
			retval = new Tuple2<Long, byte[]>(length, fileData);

		} catch (Exception e) {
			Log.error(TransferQueue.class, e);
		}
		return retval;
	}

	/**
	 * Reads exactly length bytes, in chunks of at most 8192, and fails with EOFException if the
	 * stream ends first. Lengths below 0 or above Integer.MAX_VALUE - 8 are refused before
	 * allocating, and the buffer starts at no more than 8192, so a large claimed length reserves
	 * nothing up front. For 20000, three full reads take 8192, 8192 and 3616 bytes; 0 returns an
	 * empty array.
	 */
	private static byte[] readBytes(DataInputStream in, long length) throws IOException {
		if (length < 0 || length > Integer.MAX_VALUE - 8) {
			throw new IOException("Invalid data length: " + length);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream((int) Math.min(length, 8192L));
		byte[] chunk = new byte[8192];
		long remaining = length;
		while (remaining > 0) {
			// A read may return fewer bytes than asked for, so the loop is driven by remaining
			// rather than by the read count.
			int n = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			data.write(chunk, 0, n);
			remaining -= n;
		}
		return data.toByteArray();
	}

	/**
	 * Sends one local file to the server on a new thread whose work runs on the display thread.
	 * Binary extensions go through exportFileBinary. Text files go through doTheExport, which
	 * diffs against the server copy, settles and writes the revision id, collects findings for
	 * pop() and posts the content with _A.
	 */
	private void exportFile(final String fileName, final long groupId, final String comment) {

		final String localRelativeFilePath = fileName;

		Thread thread = new Thread("TransferQueue exportFile") {
			public void run() {
				display.syncExec(new Runnable() {
					public void run() {

						// servers older than 4.0 only take .class transfers
						if (ClientController.getLastLoginServerVersionFloat() < 4.0f && !localRelativeFilePath.toLowerCase().endsWith(".class")) {
							if (sash != null) {
								String errMsg = LocalizedText.getLocalizedString("ERR_OLD_SERVER_TRANSFER");
								sash.append(errMsg);
							}
							queue.clear();
							activeThreads--;
							queueNotify();
							return;
						}

						if (promptDecision != 4) {

							// binary files use different export process
							if (localRelativeFilePath.toLowerCase().endsWith(".class") ||
									localRelativeFilePath.toLowerCase().endsWith(".pdf") ||
									localRelativeFilePath.toLowerCase().endsWith(".png") ||
									localRelativeFilePath.toLowerCase().endsWith(".gif") ||
									localRelativeFilePath.toLowerCase().endsWith(".jpg") ||
									localRelativeFilePath.toLowerCase().endsWith(".jpeg")) {

								// exportFileBinary runs to completion on this thread before the
								// counter is lowered, unlike the binary import path.
								exportFileBinary(localRelativeFilePath);
								activeThreads--;
								queueNotify();
								return;
							}

							if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_EXPORTING_") + ": " + localRelativeFilePath.toLowerCase());
							// Called with false; the flag turns true only after the user was
							// prompted or the server answered _X2.
							doTheExport(false);
						} else {
							if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + localRelativeFilePath.toLowerCase());
						}

						// Reached after doTheExport returns, including after its early returns and
						// its handled failures.
						activeThreads--;
						queueNotify();
					}

					@SuppressWarnings("deprecation")
					private void doTheExport(boolean serverHasReturnedWarning) {
						ArrayList portalReturnValues = new ArrayList();
						try {
							String localAbsolutePath = bc.getAccountRootDir() + "/";

							// .xml and .json paths are lower-cased; other files keep their case.
							if (localRelativeFilePath.toLowerCase().endsWith(".xml")) {
								localAbsolutePath += localRelativeFilePath.toLowerCase().replace('\\', '/');
							} else if (localRelativeFilePath.toLowerCase().endsWith(".json")) {
								localAbsolutePath += localRelativeFilePath.toLowerCase().replace('\\', '/');
							} else {
								localAbsolutePath += localRelativeFilePath.replace('\\', '/');
							}

							// Collapses double slashes in one left-to-right pass.
							localAbsolutePath = replace(localAbsolutePath, "//", "/");

							int serverRevisionId = 0;
							int clientRevisionId = 0;

							if (sash != null) {
								Tree serverTree = sash.serverTree;
								Tree clientTree = sash.clientTree;

								serverRevisionId = getTreeItemRevisionId(localAbsolutePath, serverTree);
								clientRevisionId = getTreeItemRevisionId(localAbsolutePath, clientTree);
							}

							System.out.println("Starting diff for " + localAbsolutePath);

							boolean abortExportDueToDiff = false;

							ArrayList _pms = new ArrayList();
							String groupName = "NA";
							if (null != Session.getAttribute("groupName")) {
								groupName = (String) Session.getAttribute("groupName");
							}
							// Same group-name placement rule as importFile, with "IMPORTFORDIFF"
							// where import sends "UNKNOWN".
							if ("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())) {
								_pms.add(groupName);
							}
							_pms.add(localRelativeFilePath);
							_pms.add(userName + "@" + Session.getLocalIPAddress());
							_pms.add(dateFormat.format(new Date()));
							_pms.add("IMPORTFORDIFF");
							if (!"9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())) {
								_pms.add(groupName);
							}
							// The server copy is joined from the even reply entries, the same way
							// as in importFile.
							ArrayList _al = GUIServletConnection.sendRequest("_W", _pms);
							String fileData = "";
							for (int i = 0; i < _al.size(); i += 2) {
								fileData += ((String) _al.get(i));
							}

							boolean isEXPORTNEW = false;
							// An empty server copy means the file is new there, and the later post
							// carries USEREVENT_ACTION_EXPORTNEW.
							if (null != fileData && fileData.length() > 0) {
								String _tempS = localRelativeFilePath.substring(localRelativeFilePath.lastIndexOf("/") + 1);
								File file = new File(_tempS + "." + System.currentTimeMillis());
								System.out.println("server version found, using " + file.getAbsolutePath());
								file.createNewFile();

								BufferedWriter out = UnicodeSupport.createBufferWriter(file, "UTF-8");
								out.write(fileData);
								out.flush();
								out.close();

								// When the local file matches the server copy, nothing is sent and
								// no revision changes.
								if (!Diff.isDifferent(localAbsolutePath, file.getAbsolutePath())) {
									System.out.println("they are identical, abort export");
									if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_SYSTEM") + ": " + localRelativeFilePath.toLowerCase());
									abortExportDueToDiff = true;
								} else {
									System.out.println("they are NOT identical, export it");
								}

								if (!file.delete()) {
									file.deleteOnExit();
								}
							} else {
								isEXPORTNEW = true;
								System.out.println("server version NOT found, possibly first time transfer to server for this file");
							}

							if (abortExportDueToDiff) {
								return;
							}

							// The prompt appears only when the server holds a higher revision than
							// the client; once prompted, the post carries "TRUE".
							if (clientRevisionId < serverRevisionId) {
								if (promptDecision != 2 && promptDecision != 4) {
									String accountRoot = bc.getAccountRootDir();
									String accountName = (String) Session.getAttribute("ACCOUNT_NAME");

									String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
									localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());

									CustomMessageBox1 box = new CustomMessageBox1(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO, ImageManager.imgMessageBoxErrorIcon32);
									DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_SERVER_MESSAGE"));
									text.setNextPlaceHolder(localRelativePath);
									box.setMessageCaption(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_SERVER_CAPTION"));
									box.setMessage(text.getText());
									box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
									promptDecision = box.open();
									serverHasReturnedWarning = true;
								}
							} else {
								// Same rule as import: a file that was not prompted counts as
								// decision 1 unless 2 is already set.
								if (promptDecision != 2) {
									promptDecision = 1;
								}
							}

							if (promptDecision != 2 && promptDecision != 1) {
								if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + localRelativeFilePath.toLowerCase());
							} else {
								BufferedReader br = null;
								StringBuffer buffer = new StringBuffer();
								String str = "";
								boolean revisionIdFound = false;

								if (localAbsolutePath.endsWith(".json")) {
									// For JSON the id is set to the server's plus one through
									// Template, and the file is read back so the posted text has
									// the new id.
									Template.updateAndSaveJSONTemplateInfo(new File(localAbsolutePath), "" + (serverRevisionId + 1), null);
									revisionIdFound = true;
									buffer = UnicodeSupport.readFromFile(new File(localAbsolutePath), "UTF-8");
								} else {
									br = UnicodeSupport.createBufferedReader(new File(localAbsolutePath), "UTF-8");

									// Every line holding REVISION_ID has its first quoted value
									// replaced by serverRevisionId + 1 when the client is not
									// ahead. With server 5 and client 3, <INFO REVISION_ID="3" />
									// becomes <INFO REVISION_ID="6" />. A client that is ahead
									// keeps its own value, and lines are rejoined with \r\n.
									while ((str = br.readLine()) != null) {
										if (str.indexOf("REVISION_ID") != -1) {
											if (clientRevisionId <= serverRevisionId) {
												String pre = str.substring(0, str.indexOf("REVISION_ID") + "REVISION_ID".length());
												str = str.substring(str.indexOf("REVISION_ID") + "REVISION_ID".length());
												str = str.substring(str.indexOf("\"") + 1);
												str = str.substring(str.indexOf("\"") + 1);
												str = pre + "=\"" + (serverRevisionId + 1) + "\"" + str;
												if (localAbsolutePath.indexOf("inbound_templates") == -1 &&
														localAbsolutePath.indexOf("outbound_templates") == -1 &&
														localAbsolutePath.indexOf("schedules") == -1) {
													// A changed workflow file, one outside the template
													// and schedule folders, clears the controller's
													// group map.
													bc.setWfGroupMap(null);
												}
											}
											revisionIdFound = true;
										}
										buffer.append(str + "\r\n");
									}
									br.close();
								}

								// A file without REVISION_ID gets one inserted with the client's
								// id after the first marker found, in this order:
								// <TEMPLATE_HEADER> gets an <INFO REVISION_ID="n" /> element,
								// while <WORKFLOW_DEFINITION and the schedule tag get an
								// attribute. With none of them the buffer is unchanged.
								if (!revisionIdFound) {
									String templateHeaderTxt = "<TEMPLATE_HEADER>";
									String workflowTxt = "<WORKFLOW_DEFINITION";
									String schedTxt = "<" + ScheduleTemplateMaintenance.SCHEDULE + " ";
									int insertIdx = -1;
									// For a client id of 0 this turns <WORKFLOW_DEFINITION
									// NAME=...> into <WORKFLOW_DEFINITION REVISION_ID="0"
									// NAME=...>, with a space on each side of the attribute.
									String revIdTxt = " REVISION_ID=\"" + clientRevisionId + "\" ";

									if (buffer.indexOf(templateHeaderTxt) != -1) {
										insertIdx = buffer.indexOf(templateHeaderTxt) + templateHeaderTxt.length();
										revIdTxt = "<INFO REVISION_ID=\"" + clientRevisionId + "\" />";
									} else if (buffer.indexOf(workflowTxt) != -1) {
										insertIdx = buffer.indexOf(workflowTxt) + workflowTxt.length();
									} else if (buffer.indexOf(schedTxt) != -1) {
										insertIdx = buffer.indexOf(schedTxt) + schedTxt.length();
									}

									if (insertIdx >= 0) {
										String pre = buffer.substring(0, insertIdx);
										String post = buffer.substring(insertIdx);

										String newTemplate = pre + revIdTxt + post;
										buffer.setLength(0);
										buffer.append(newTemplate);
									}
								}

								BufferedWriter bw = null;
								try {
									// A read-only local file only adds a note; the in-memory
									// content is still scanned and posted.
									bw = UnicodeSupport.createBufferWriter(new File(localAbsolutePath), "UTF-8");
									bw.write(buffer.toString());
									bw.flush();
									bw.close();

									if (localRelativeFilePath != null && (localRelativeFilePath.endsWith(".xml") || localRelativeFilePath.endsWith(".json"))) {
										clearFileFromCache(localRelativeFilePath, true);
									}
								} catch (IOException e) {
									if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_REVISION_ID_ON_LOCAL_TEMPLATE_READ_ONLY") + ": " + localRelativeFilePath.toLowerCase());
								}

								if (localAbsolutePath.endsWith(".json")) {
									// collectors for the findings in the JSON template
									Map<String, List<String>> resultsMap = new HashMap<String, List<String>>(7);
									resultsMap.put("predefinedConnectionsFound", new ArrayList<String>(1));
									resultsMap.put("errorHandlerOBTFound", new ArrayList<String>(1));
									resultsMap.put("bgWebSvcWorkflowsFound", new ArrayList<String>(1));
									resultsMap.put("bgSocketWorkflowsFound", new ArrayList<String>(1));
									resultsMap.put("windowsPathsFound", new ArrayList<String>(1));
									resultsMap.put("keystoreAliasesFound", new ArrayList<String>(1));
									resultsMap.put("trackingReportItemsFound", new ArrayList<String>(1));

									WorkflowUtils.processJsonForWarnings("", localAbsolutePath, buffer.toString(), resultsMap);

									// now deposit the findings onto the member variables
									predefinedConnectionsFound.addAll((ArrayList) resultsMap.get("predefinedConnectionsFound"));
									errorHandlerOBTFound.addAll(resultsMap.get("errorHandlerOBTFound"));
									bgWebSvcWorkflowsFound.addAll(resultsMap.get("bgWebSvcWorkflowsFound"));
									bgSocketWorkflowsFound.addAll(resultsMap.get("bgSocketWorkflowsFound"));
									windowsPathsFound.addAll(resultsMap.get("windowsPathsFound"));
									keystoreAliasesFound.addAll(resultsMap.get("keystoreAliasesFound"));
									trackingReportItemsFound.addAll(resultsMap.get("trackingReportItemsFound"));
								} else if (localAbsolutePath.endsWith(".xml")) {
									// Web service adapters and keystore aliases have no try of
									// their own, so a failure there ends this export through the
									// outer catch; the other discoveries only log.
									bgWebSvcWorkflowsFound.addAll(WorkflowUtils.discoverBGWebSvcAdapters(localAbsolutePath, buffer.toString()));

									try {
										predefinedConnectionsFound.addAll(WorkflowUtils.discoverPredefinedConnections(buffer.toString()));
									} catch (Exception | Error e2) {
										Log.debug(getClass(), "Error getting predefined connections in the templates: ", e2);
									}

									try {
										errorHandlerOBTFound.addAll(WorkflowUtils.discoverErrorHandlerOBTs(buffer.toString()));
									} catch (Exception | Error e2) {
										Log.debug(getClass(), "Error getting ErrorHandler OBTs: ", e2);
									}

									try {
										trackingReportItemsFound.addAll(WorkflowUtils.discoverTrackingReportItems(buffer.toString()));
									} catch (Exception | Error e2) {
										Log.debug(getClass(), "Error getting TrackingReport Items: ", e2);
									}

									try {
										// The bgSocket and Windows path checks read the file again
										// from disk, in the platform default encoding with "\n"
										// line ends, instead of using the buffer.
										String tempFileData = FileUtil.getFileAsFormattedString(localAbsolutePath, "\n", System.getProperty("file.encoding"));
										bgSocketWorkflowsFound.addAll(WorkflowUtils.discoverBGSocketAdapters(localAbsolutePath, tempFileData));
									} catch (Exception | Error e2) {
										Log.debug(getClass(), "Error getting bgSocket Workflows: ", e2);
									}

									// keystore aliases
									keystoreAliasesFound.addAll(WorkflowUtils.discoverKeystoreAliases(buffer.toString()));

									// Drive Letters
									try {
										try {
											// A failed _OSTYPE request leaves portalReturnValues
											// as the empty list it was created as, so the
											// drive-letter scan is skipped.
											portalReturnValues = GUIServletConnection.sendRequest("_OSTYPE", new ArrayList());
										} catch (IOException ioe) {
											Log.debug(getClass(), "Error getting OS Type: ", ioe);
										}
										if (!portalReturnValues.isEmpty()) {
											String osType = (String) portalReturnValues.get(0);
											// Windows drive-letter paths are looked for only when
											// the server reports "NIX".
											if ("NIX".equalsIgnoreCase(osType)) {
												String tempFileData = FileUtil.getFileAsFormattedString(localAbsolutePath, "\n", System.getProperty("file.encoding"));
												windowsPathsFound.addAll(WorkflowUtils.discoverWindowsPaths(localAbsolutePath, tempFileData));
											}
										}
									} catch (Exception | Error e2) {
										Log.debug(getClass(), "Error getting bgSocket Workflows: ", e2);
									}
								}

								ArrayList params = new ArrayList();

								// For 25000 characters the parameters are a 9999-character chunk,
								// MORE, another 9999-character chunk, MORE and the last 5002
								// characters. The chunks are cut off the buffer, so afterwards it
								// holds only the final piece.
								if (buffer.toString().length() <= 10000) {
									// small contents go in one piece
									params.add(buffer.toString());
								} else {
									// larger contents go as 9999-char chunks, each followed by a "MORE" marker
									while (buffer.toString().length() > 10000) {
										String chunk = buffer.substring(0, 9999);
										buffer.delete(0, 9999);
										params.add(chunk);
										params.add("MORE");
									}
									// add last part of buffer in as final
									params.add(buffer.toString());
								}

								// xml and json paths are sent lower-cased
								if (localRelativeFilePath.toLowerCase().endsWith(".xml")) {
									params.add(localRelativeFilePath.toLowerCase());
								} else if (localRelativeFilePath.toLowerCase().endsWith(".json")) {
									params.add(localRelativeFilePath.toLowerCase());
								} else {
									params.add(localRelativeFilePath);
								}

								// After the content come the path, the warning flag, name@ip, the
								// timestamp, the action, the comment and the group id, in that
								// order.
								params.add(serverHasReturnedWarning ? "TRUE" : "FALSE");
								params.add(userName + "@" + Session.getLocalIPAddress());
								params.add(dateFormat.format(new Date()));

								if (isEXPORTNEW) {
									params.add("USEREVENT_ACTION_EXPORTNEW");
								} else {
									params.add("USEREVENT_ACTION_MODIFY");
								}

								params.add(comment);
								params.add("" + groupId);

								portalReturnValues = GUIServletConnection.sendRequest("_A", params);
								// A null or _X0 status is a refusal, _X2 means the server holds a
								// newer revision, and any other status counts as success.
								String success = (String) portalReturnValues.get(0);
								if (success == null || success.equals("_X0")) {

									// The server answered _X0. If the revision id in the file was
									// raised earlier, it is now set back to clientRevisionId and
									// the file is written again. The exception thrown after this
									// sends control to the error report, which shows the second
									// reply entry if there is one.
									if (localAbsolutePath.endsWith(".json")) {
										Template.updateAndSaveJSONTemplateInfo(new File(localAbsolutePath), "" + clientRevisionId, null);
									} else if (clientRevisionId <= serverRevisionId && buffer.length() > 0) {
										String pre = buffer.substring(0, buffer.indexOf("REVISION_ID") + "REVISION_ID".length());
										String post = buffer.substring(buffer.indexOf("REVISION_ID") + "REVISION_ID".length());
										post = post.substring(post.indexOf("\"") + 1);
										post = post.substring(post.indexOf("\"") + 1);
										String newTemplate = pre + "=\"" + clientRevisionId + "\"" + post;
										buffer.setLength(0);
										buffer.append(newTemplate);
										bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localAbsolutePath), "UTF-8"));
										bw.write(buffer.toString());
										bw.flush();
										bw.close();
									}
									throw (new Exception("_X0 was returned by BridgeGate Server"));
								} else if (success.equals("_X2")) {
									// The second entry is the server's newer revision. It is
									// written into the server tree, and the whole export runs
									// again with the flag set, so the diff and prompt see the new
									// id. This repeats for as long as the server answers _X2.
									String newRevisionId = (String) portalReturnValues.get(1);
									System.out.println("<Transfer Manager> Newer file detected on server: " + newRevisionId);
									if (sash != null) setTreeItemRevisionId(localAbsolutePath, sash.serverTree, newRevisionId);
									doTheExport(true);
								} else {
									File tempfile = new File(localAbsolutePath);
									String tempfileAbsolutePath = tempfile.getAbsolutePath().toLowerCase().replace('\\', '/');
									String accountRoot = BridgeGateController.getInstance().getAccountRootDir().toLowerCase().replace('\\', '/');
									String node = tempfileAbsolutePath.substring(tempfileAbsolutePath.indexOf(accountRoot) + accountRoot.length());
									node = node.replace('\\', '/');

									if (node.startsWith("/")) {
										node = "/bridgegate" + node;
									} else {
										node = "/bridgegate/" + node;
									}

									node = GeneralUtil.replace(node, "//", "/");

									Preferences prefs = Preferences.of(node.toLowerCase());
									// The stored id is the larger of server+1 and the client's id:
									// server 5 with client 3 stores 6, and with client 7 stores 7.
									int newRevId = serverRevisionId + 1;
									if (clientRevisionId > newRevId) newRevId = clientRevisionId;

									prefs.put("REVISION_ID", "" + newRevId);
									prefs.put("DATE", dateFormat.format(new Date()));
									if (localAbsolutePath != null && (localAbsolutePath.endsWith(".xml") || localAbsolutePath.endsWith(".json"))) {
										// Called with the absolute path, not the relative one used
										// after the write above.
										clearFileFromCache(localAbsolutePath, true);
									}

									if (node != null && (node.endsWith(".xml") || node.endsWith(".json"))) {
										System.out.println("<TransferManager> Updating revision id from: " + clientRevisionId + " to : " + newRevId + " for node: " + node);
									}

									// The client tree shows the stored id without a rebuild.
									if (sash != null) setTreeItemRevisionId(localAbsolutePath, sash.clientTree, "" + newRevId);
								}
							}
						} catch (Exception e) {
							System.out.println("<TransferManager> Exception: " + e.getMessage());
							// When the reply has a second entry, it is taken as the server's
							// message and shown with the exception text; otherwise a generic send
							// failure is shown.
							if (null != portalReturnValues && portalReturnValues.size() > 1) {
								if (sash != null) {
									String errMsg = (String) portalReturnValues.get(1);
									errMsg = LocalizedText.expandCoreSubString(errMsg);
									sash.append(errMsg + "\n" + e.getLocalizedMessage());
								}
							} else {
								if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_UNABLE_SND_FILE_TO_SERV") + " " + LocalizedText.getLocalizedString("FRG_READ_ONLY"));
							}
							Log.error(TransferQueue.class, e);
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Replaces every occurrence of a substring within the provided string
	 * with a new substring.
	 * @param sIn
	 * @param sFind
	 * @param sReplace
	 * @return the resulting string.
	 */
	private static String replace(String sIn, String sFind, String sReplace) {
		int iFindLength = sFind.length();
		StringBuffer sbNew = new StringBuffer();
		int iStart = 0;
		int iNext = 0;
		// Matches are taken left to right without overlap, and the result is not scanned again:
		// "a///b" with "//" replaced by "/" gives "a//b". sFind must not be empty, because indexOf
		// of "" never returns -1 and the loop would not end.
		while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
			sbNew.append(sIn.substring(iStart, iNext) + sReplace);
			iStart = iNext + iFindLength;
		}
		sbNew.append(sIn.substring(iStart));
		return sbNew.toString();
	}

	/**
	 * Sends one binary file with an _Abin request on the caller's thread. The server copy is
	 * fetched first, and an identical one stops the export. Any failure, including in the diff
	 * step, is logged at debug level and the queue moves on.
	 */
	private void exportFileBinary(String fileName) {

		try {
			if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_EXPORTING_") + " " + fileName);

			String localAbsolutePath = bc.getAccountRootDir() + "/" + fileName;

			if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
				serverUrl = "http://" + serverUrl;
			}

			boolean abortExportDueToDiff = false;
			try {
				Tuple2<Long, byte[]> tpl = getRemoteBinaryFile(fileName);
				// A null tuple or empty content means there is no server copy, and the file is
				// sent without a diff.
				if (tpl != null) {
					long length = tpl.getFirst();
					byte[] fileData = tpl.getSecond();
					if (fileData != null && fileData.length > 0) {
						String localFilePath = (bc.getAccountRootDir() + "/" + fileName.toLowerCase()).replace('\\', '/');
						String localRelativeFilePath2 = fileName.toLowerCase().replace('\\', '/');

						String _tempS = localRelativeFilePath2.substring(localRelativeFilePath2.lastIndexOf("/") + 1);
						File _tempFile = new File(_tempS + "." + System.currentTimeMillis());
						System.out.println("server version found, using " + _tempFile.getAbsolutePath());
						_tempFile.createNewFile();

						FileOutputStream fos = new FileOutputStream(_tempFile);
						fos.write(fileData);
						fos.flush();
						fos.close();

						// The local file is compared under its given case, while the temporary
						// copy is named from the lower-cased path.
						if (!Diff.isDifferent(localAbsolutePath, _tempFile.getAbsolutePath())) {
							System.out.println("they are identical, abort export");
							if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_SYSTEM") + ": " + localRelativeFilePath2.toLowerCase());
							abortExportDueToDiff = true;
						} else {
							System.out.println("they are NOT identical, export it");
						}

						if (!_tempFile.delete()) {
							_tempFile.deleteOnExit();
						}
					}
				}
			} catch (Exception e) {
				Log.debug(TransferQueue.class, () -> e);
			}

			if (abortExportDueToDiff) {
				return;
			}

			ArrayList portalReturnValues = GUIServletConnection.sendRequest(serverUrl, "_Abin", localAbsolutePath, fileName, SessionBase.getLastLoginUserName(), SessionBase.getLastLoginPassword(), Version.getVersion(), true);

			// A missing or empty reply counts as _X0 and shows the send-failure note.
			String success = (null != portalReturnValues && portalReturnValues.size() > 0) ? (String) portalReturnValues.get(0) : "_X0";
			if (success == null || success.equals("_X0")) {
				if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_UNABLE_SND_FILE_TO_SERV"));
				return;
			}
		} catch (Exception e) {
			System.out.println("<TransferManager> Exception: " + e.getMessage());
			Log.debug(TransferQueue.class, () -> e);
		}
	}

	/**
	 * Finds the revision id shown for a file in one of the transfer trees. The path is cut to the
	 * part after the account root and account name, then walked as group, folder and file. Groups
	 * are matched case-insensitively under the first root item, folders by the localized label of
	 * the next segment, and files by name without .xml or .json. Column 1 of the first matching
	 * file is parsed; anything missing or non-numeric gives 0.
	 */
	private int getTreeItemRevisionId(String localAbsolutePath, Tree tree) {
		String accountRoot = bc.getAccountRootDir().replace('\\', '/');
		accountRoot = replace(accountRoot, "//", "/");
		String accountName = ((String) Session.getAttribute("ACCOUNT_NAME")).toLowerCase();

		localAbsolutePath = localAbsolutePath.replace('\\', '/');
		localAbsolutePath = replace(localAbsolutePath, "//", "/");

		String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
		// With root /data, account acme and path /data/acme/orders/inbound_templates/in1.xml, the
		// relative path is orders/inbound_templates/in1.xml once the leading slashes are stripped.
		localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());

		if (localRelativePath.startsWith("//")) {
			localRelativePath = localRelativePath.substring(2);
		}

		if (localRelativePath.startsWith("/")) {
			localRelativePath = localRelativePath.substring(1);
		}

		TreeItem[] items = tree.getItems();
		if (items.length > 0) {
			TreeItem item = items[0];

			// The relative path must contain a "/", otherwise substring is given -1 and throws.
			String nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
			localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);

			TreeItem[] wfGroupItems = item.getItems();
			if (wfGroupItems.length > 0) {
				for (int i = 0; i < wfGroupItems.length; i++) {
					TreeItem wfGroupItem = wfGroupItems[i];

					if (wfGroupItem.getText().toLowerCase().equals(nextPart.toLowerCase())) {

						if (localRelativePath.indexOf("/") != -1) {
							nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
						} else {
							nextPart = localRelativePath;
						}
						// With no further "/", indexOf gives -1 and the whole remainder stays; for
						// orders/wf1.json both nextPart and the remainder are wf1.json.
						localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);

						// Any segment other than the three named folders is treated as a workflow
						// file, which sits in the Workflows folder.
						String innerFolderNameLocalized = "";
						if (nextPart.equals("inbound_templates")) {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_IN_TEMPLATES");
						} else if (nextPart.equals("outbound_templates")) {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_OUT_TEMPLATES");
						} else if (nextPart.equals("schedules")) {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_SCHEDULES");
						} else {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_WORKFLOWS");
						}

						TreeItem[] innerFolders = wfGroupItem.getItems();
						if (innerFolders.length > 0) {
							for (int j = 0; j < innerFolders.length; j++) {
								TreeItem innerFolder = innerFolders[j];

								if (innerFolder.getText().equals(innerFolderNameLocalized)) {

									// For the three named folders, the file name is the rest of
									// the path; for workflows, nextPart already holds it.
									if (nextPart.equals("inbound_templates")) {
										nextPart = localRelativePath;
									} else if (nextPart.equals("outbound_templates")) {
										nextPart = localRelativePath;
									} else if (nextPart.equals("schedules")) {
										nextPart = localRelativePath;
									}

									if (nextPart.toLowerCase().endsWith(".xml")) {
										nextPart = nextPart.substring(0, nextPart.toLowerCase().lastIndexOf(".xml"));
									}

									if (nextPart.toLowerCase().endsWith(".json")) {
										nextPart = nextPart.substring(0, nextPart.toLowerCase().lastIndexOf(".json"));
									}

									TreeItem[] fileItems = innerFolder.getItems();
									if (fileItems.length > 0) {
										for (int k = 0; k < fileItems.length; k++) {
											TreeItem fileItem = fileItems[k];
											String fileItemName = fileItem.getText(0);

											// Display text may carry a suffix starting with " [",
											// which is cut off before comparing.
											if (fileItemName.indexOf(" [") != -1) {
												fileItemName = fileItemName.substring(0, fileItemName.indexOf(" ["));
											}
											fileItemName = fileItemName.trim();

											String revisionId = fileItem.getText(1);
											if (fileItemName.toLowerCase().equalsIgnoreCase(nextPart.toLowerCase())) {
												try {
													// A value that does not parse gives 0.
													int id = Integer.parseInt(revisionId);
													return id;
												} catch (NumberFormatException e) {
													return 0;
												}
											}
										}
									}

								}
							}
						}
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Walks the tree the same way as getTreeItemRevisionId, but lower-cases the root and path
	 * first, and writes newRevisionId into column 1 of every matching file item rather than
	 * stopping at the first.
	 */
	private void setTreeItemRevisionId(String localAbsolutePath, Tree tree, String newRevisionId) {
		String accountRoot = bc.getAccountRootDir().toLowerCase().replace('\\', '/');
		accountRoot = replace(accountRoot, "//", "/");
		String accountName = ((String) Session.getAttribute("ACCOUNT_NAME")).toLowerCase();

		localAbsolutePath = localAbsolutePath.toLowerCase().replace('\\', '/');
		localAbsolutePath = replace(localAbsolutePath, "//", "/");

		String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
		localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());

		if (localRelativePath.startsWith("//")) {
			localRelativePath = localRelativePath.substring(2);
		}

		if (localRelativePath.startsWith("/")) {
			localRelativePath = localRelativePath.substring(1);
		}

		TreeItem[] items = tree.getItems();
		if (items.length > 0) {
			TreeItem item = items[0];

			String nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
			localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);

			TreeItem[] wfGroupItems = item.getItems();
			if (wfGroupItems.length > 0) {
				for (int i = 0; i < wfGroupItems.length; i++) {
					TreeItem wfGroupItem = wfGroupItems[i];

					if (wfGroupItem.getText().toLowerCase().equals(nextPart.toLowerCase())) {
						if (localRelativePath.indexOf("/") != -1) {
							nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
						} else {
							nextPart = localRelativePath;
						}
						localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);

						String innerFolderNameLocalized = "";
						if (nextPart.equals("inbound_templates")) {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_IN_TEMPLATES");
						} else if (nextPart.equals("outbound_templates")) {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_OUT_TEMPLATES");
						} else if (nextPart.equals("schedules")) {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_SCHEDULES");
						} else {
							innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_WORKFLOWS");
						}

						TreeItem[] innerFolders = wfGroupItem.getItems();
						if (innerFolders.length > 0) {
							for (int j = 0; j < innerFolders.length; j++) {
								TreeItem innerFolder = innerFolders[j];

								if (innerFolder.getText().equals(innerFolderNameLocalized)) {
									if (nextPart.equals("inbound_templates")) {
										nextPart = localRelativePath;
									} else if (nextPart.equals("outbound_templates")) {
										nextPart = localRelativePath;
									} else if (nextPart.equals("schedules")) {
										nextPart = localRelativePath;
									}

									if (nextPart.toLowerCase().endsWith(".xml")) {
										nextPart = nextPart.substring(0, nextPart.toLowerCase().lastIndexOf(".xml"));
									}

									if (nextPart.toLowerCase().endsWith(".json")) {
										nextPart = nextPart.substring(0, nextPart.toLowerCase().lastIndexOf(".json"));
									}

									TreeItem[] fileItems = innerFolder.getItems();
									if (fileItems.length > 0) {
										for (int k = 0; k < fileItems.length; k++) {
											TreeItem fileItem = fileItems[k];
											String fileItemName = fileItem.getText(0);

											if (fileItemName.indexOf(" [") != -1) {
												fileItemName = fileItemName.substring(0, fileItemName.indexOf(" ["));
											}
											fileItemName = fileItemName.trim();

											String revisionId = fileItem.getText(1);
											if (fileItemName.toLowerCase().equalsIgnoreCase(nextPart.toLowerCase())) {
												fileItem.setText(1, newRevisionId);
												System.out.println("<TransferManager> updated tree " + newRevisionId);
											}
										}
									}

								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same setup as start(), but imports go through downloadFileFromServer.
	 */
	public void startdownload() {
		progressShell = (Shell) Session.getAttribute("TRANSFER_PROGRESS_BAR_DIALOG");
		bar = (ProgressBar) Session.getAttribute("TRANSFER_PROGRESS_BAR");

		for (int i = 0; i < 1; i++) {
			queueNotifyDownload();
		}
	}

	/**
	 * Exports and deletes end by calling queueNotify, not this method, so once one of them
	 * finishes, later imports are handled by importFile rather than downloadFileFromServer.
	 */
	private void queueNotifyDownload() {
		if (activeThreads < 1) {
			TransferItem item = (TransferItem) pop();
			if (item == null) {
				return;
			} else if (item.type == 1) {
				activeThreads++;
				hasExport = true;
				exportFile(item.fileName, item.groupId, item.comment);
			} else if (item.type == 0) {
				hasImport = true;
				activeThreads++;
				// Runs the download directly on the calling thread, with no worker thread or
				// syncExec.
				downloadFileFromServer(item.fileName);
			} else if (item.type == 4) {
				hasDelete = true;
				activeThreads++;
				deleteFile(item.fileName);
			}
		}
	}

	/**
	 * Like importFile but synchronous, and the file is written under server_data in the account
	 * root with the whole path lower-cased. Each download ends by calling queueNotifyDownload, so
	 * a run of downloads nests one call deeper per item.
	 */
	private void downloadFileFromServer(final String file) {

		// servers older than 4.0 only take .class transfers
		if (ClientController.getLastLoginServerVersionFloat() < 4.0f && !file.toLowerCase().endsWith(".class")) {
			if (sash != null) {
				String errMsg = LocalizedText.getLocalizedString("ERR_OLD_SERVER_TRANSFER");
				sash.append(errMsg);
			}
			queue.clear();
			activeThreads--;
			queueNotifyDownload();
			return;
		}

		if (promptDecision != 4) {
			// binary files use different import process
			if (file.toLowerCase().endsWith(".class")) {
				// Only .class counts as binary here; importFileBinary writes to the account root
				// itself, not under server_data.
				importFileBinary(file);
				activeThreads--;
				queueNotifyDownload();
				return;
			}
			if (sash != null) sash.append(LocalizedText.getLocalizedString("FRG_IMPORTING_") + " " + file);
			try {
				int serverRevisionId = 0;
				int clientRevisionId = 0;
				// Lower-cased, with double slashes collapsed, before the tree lookups.
				String localAbsolutePath = (bc.getAccountRootDir() + "/" + file).toLowerCase().replace('\\', '/');
				localAbsolutePath = replace(localAbsolutePath, "//", "/");

				if (sash != null) {
					Tree serverTree = sash.serverTree;
					Tree clientTree = sash.clientTree;

					serverRevisionId = getTreeItemRevisionId(localAbsolutePath, serverTree);
					clientRevisionId = getTreeItemRevisionId(localAbsolutePath, clientTree);
				}

				if (clientRevisionId > serverRevisionId) {

					// Same prompt and decision handling as importFile.
					if (promptDecision != 2 && promptDecision != 4) {
						String accountRoot = bc.getAccountRootDir().toLowerCase().replace('\\', '/');
						accountRoot = replace(accountRoot, "//", "/");
						String accountName = (String) Session.getAttribute("ACCOUNT_NAME");

						String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
						localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());

						CustomMessageBox1 box = new CustomMessageBox1(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO, ImageManager.imgMessageBoxErrorIcon32);
						DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_MESSAGE"));
						text.setNextPlaceHolder(localRelativePath);

						box.setMessageCaption(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_CAPTION"));
						box.setMessage(text.getText());
						box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
						promptDecision = box.open();
					}
				} else {
					if (promptDecision != 2) {
						promptDecision = 1;
					}
				}

				if (promptDecision != 2 && promptDecision != 1) {
					if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + file.toLowerCase());
				} else {
					// LOCAL CHECKS FOR UNSUPPORTED WORKFLOW CONTENTS
					boolean isWFFile = false;
					String acctName = null;
					String wfGroup = null;
					String wfName = null;
					String stdFileName = file.toLowerCase().replace('\\', '/');
					stdFileName = replace(stdFileName, "//", "/");
					if (stdFileName.endsWith(".xml")) {
						if (stdFileName.startsWith("/")) {
							stdFileName = stdFileName.substring(1);
						}
						String[] pathComps = stdFileName.split("\\/+");
						// Same three-part workflow rule as importFile.
						if (pathComps.length == 3) {
							isWFFile = true;
							acctName = pathComps[0];
							wfGroup = pathComps[1];
							wfName = pathComps[2].substring(0, pathComps[2].length() - 4);
						}
					} else if (stdFileName.endsWith(".json")) {
						if (stdFileName.startsWith("/")) {
							stdFileName = stdFileName.substring(1);
						}
						String[] pathComps = stdFileName.split("\\/+");
						if (pathComps.length == 3) {
							isWFFile = true;
							acctName = pathComps[0];
							wfGroup = pathComps[1];
							wfName = pathComps[2].substring(0, pathComps[2].length() - 5);
						}
					}
					if (isWFFile) {
						Workflow localWF = bc.getWorkflowByName(acctName, wfGroup, wfName, false);

						if (localWF != null && localWF.hasLegacySchedules()) {
							String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_WRITE");
							String msg = MessageFormat.format(msgPattern, file);
							throw new BridgeGateException(msg);
						}
					}

					ArrayList params = new ArrayList();
					String groupName = "NA";
					if (null != Session.getAttribute("groupName")) {
						groupName = (String) Session.getAttribute("groupName");
					}
					// Same parameter order as importFile.
					if ("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())) {
						params.add(groupName);
					}
					params.add(file.toLowerCase());
					params.add(userName + "@" + Session.getLocalIPAddress());
					params.add(dateFormat.format(new Date()));

					params.add("UNKNOWN");
					if (!"9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())) {
						params.add(groupName);
					}

					ArrayList portalReturnValues = GUIServletConnection.sendRequest("_W", params);

					String fileData = "";
					for (int i = 0; i < portalReturnValues.size(); i += 2) {
						fileData += ((String) portalReturnValues.get(i));
					}

					if (fileData == null) {
						throw (new Exception("fileData received was null"));
					}

					// now do a final legacy schedules check of the contained WF
					if (isWFFile) {
						WorkflowGroup dummyWFGroup = new WorkflowGroup();
						dummyWFGroup.setAccountName(acctName);
						dummyWFGroup.setName(wfGroup);
						WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
						Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);

						if (tempWF != null && tempWF.hasLegacySchedules()) {
							String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
							String msg = MessageFormat.format(msgPattern, file);
							throw new BridgeGateException(msg);
						}
					}
					// downloaded files are stored under server_data
					String fileName = (bc.getAccountRootDir() + "/server_data/" + file).toLowerCase().replace('\\', '/');
					fileName = replace(fileName, "//", "/");
					String fullPath = "";
					StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
					int total = tokenizer.countTokens();
					int count = 0;

					while (tokenizer.hasMoreTokens()) {
						if (++count == total) {
							break; // this counts the times around the loop to
							// prevent an extra unnecessary mkdir cycle
						}
						fullPath = fullPath + "/" + tokenizer.nextToken();
						File _file = new File(fullPath);
						if (!_file.exists()) {
							_file.mkdir();
						}
					}
					BufferedWriter out = UnicodeSupport.createBufferWriter(new File(fileName), "UTF-8");
					out.write(fileData);
					out.flush();
					out.close();

					String revisionId = "0";
					// Same REVISION_ID extraction as importFile.
					if (fileData.indexOf("REVISION_ID") != -1) {
						if (fileName != null && fileName.endsWith(".json")) {
							//JSON File
							String str = fileData.substring(fileData.indexOf("REVISION_ID") + "REVISION_ID".length());
							str = str.substring(str.indexOf(":") + 1);
							str = str.substring(str.indexOf("\"") + 1);
							revisionId = str.substring(0, str.indexOf("\""));
						} else {
							//XML File
							String str = fileData.substring(fileData.indexOf("REVISION_ID") + "REVISION_ID".length());
							str = str.substring(str.indexOf("\"") + 1);
							revisionId = str.substring(0, str.indexOf("\""));
						}
					}

					File tempfile = new File(fileName);
					String tempfileAbsolutePath = tempfile.getAbsolutePath().toLowerCase().replace('\\', '/');
					String accountRoot = BridgeGateController.getInstance().getAccountRootDir().toLowerCase().replace('\\', '/');
					// The node is taken from the server_data path, so it starts with
					// /bridgegate/server_data/.
					String node = tempfileAbsolutePath.substring(tempfileAbsolutePath.indexOf(accountRoot) + accountRoot.length());
					node = node.replace('\\', '/');
					if (node.startsWith("/")) {
						node = "/bridgegate" + node;
					} else {
						node = "/bridgegate/" + node;
					}

					node = GeneralUtil.replace(node, "//", "/");

					Preferences prefs = Preferences.of(node.toLowerCase());
					String oldRevisionId = prefs.get("REVISION_ID", "?");
					prefs.put("REVISION_ID", "" + revisionId);
					if (node != null && (node.endsWith(".xml") || node.endsWith(".json"))) {
						System.out.println("<TransferManager> Updating revision id from: " + oldRevisionId + " to : " + revisionId + " for node: " + node);
					}
					prefs.put("DATE", dateFormat.format(new Date()));

					// The server tree item is looked up by the account-root path, not the
					// server_data one, and gets the downloaded revision; the local tree is then
					// rebuilt.
					if (sash != null && sash.serverTree != null) setTreeItemRevisionId(localAbsolutePath, sash.serverTree, revisionId);
					TransferController.createLocalTree();
				}
			} catch (Exception e) {
				System.out.println("<TransferManager> Exception: " + e.getMessage());
				if (sash != null) {
					if (e instanceof BridgeGateException) {
						sash.append(LocalizedText.expandCoreSubString(e.getMessage()));
					} else {
						sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " " + file.toLowerCase() + " " + LocalizedText.getLocalizedString("FRG_TRY_AGAIN") + " " + LocalizedText.getLocalizedString("FRG_READ_ONLY"));
					}
				}
				// Failures here are logged only at debug level.
				Log.debug(TransferQueue.class, () -> e);
			}
		} else {
			if (sash != null) sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + file.toLowerCase());
		}

		// Same queue-clearing rule as importFile.
		if (promptDecision == 5) {
			queue.clear();
		}

		activeThreads--;
		queueNotifyDownload();
	}

	/**
	 * Fetches the server's key aliases with a _PK_ALIAS request. Any failure is logged and leaves
	 * the list empty, and then pop() lists every exported alias as missing.
	 */
	private List<String> getServerKeyAliases() {
		List<String> aliases = new java.util.ArrayList<String>();
		try {
			GUIServletConnection servletConnection = new GUIServletConnection();
			try {
				// Called through a new GUIServletConnection instance; the reply's first entry is
				// the status and the rest are alias names.
				ArrayList response = servletConnection.sendRequest("_PK_ALIAS", new ArrayList());
				// Aliases are taken only when the status is _X0 and there is at least one name.
				// They come back sorted. Otherwise the list is empty.
				if (response.size() > 1 && "_X0".equals(response.get(0))) {
					// The entries after the status are sorted into a new list.
					aliases = Ordering.natural().sortedCopy(response.subList(1, response.size()));
				}
			} catch (Exception e) {
				Log.error(TransferQueue.class, e);
			}
		} catch (Exception e) {
			Log.error(TransferQueue.class, e);
		}

		return aliases;
	}

}
