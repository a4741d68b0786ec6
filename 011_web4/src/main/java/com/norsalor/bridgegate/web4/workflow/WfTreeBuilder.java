/*
 * Builds the JavaScript text that drives a client-side folder tree (gFld/insFld calls) showing a
 * workflow's items. The constructor writes the tree settings and the root folder, loads the master
 * workflow template, and loads the transaction's links. populateWorkflowTree then walks the item
 * lists recursively, and setTreeItemProps appends a folder line and icon lines for each shown
 * item. For call-workflow items, getCalledWorkflowTransId matches the item to a SUBWORKFLOW link,
 * using PARENT links to find the calling item id, or else falls back to a sequence cursor. The
 * link lists, cursor and used-link list are static, so every instance shares them and each
 * constructor resets them.
 */
package com.norsalor.bridgegate.web4.workflow;

import com.google.common.collect.ImmutableList;
import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class WfTreeBuilder {

	/**
	 * Accumulates the whole script; populateWorkflowTree returns its contents.
	 */
	private StringBuffer treeBuffer = new StringBuffer();
	private Workflow wf = null;
	/**
	 * Template copy of the workflow from its group, carrying this run's workflow id, transaction
	 * id and session; CallWorkflow items are looked up in it by id.
	 */
	private Workflow masterWf = null;
	private HttpServletRequest request = null;
	private boolean useAlternateFormat = false;
	/**
	 * createRadioBtns reads this map without a null check, so set it before building the tree in
	 * the alternate format.
	 */
	private Map actionsMap = null;

	/**
	 * Items at this level attach to foldersTree; deeper levels attach to the aux variable one
	 * level up.
	 */
	private static int ROOT_LEVEL = 2;

	/**
	 * Index into calledWorkflowList used by the legacy lookup; reset to 0 by each constructor.
	 */
	private static int calledWorkflowSeq = 0;
	private static String calledWorkflowLastWFID = "";
	private static ArrayList<TransactionLink> calledWorkflowList = null;
	/**
	 * Link ids already given to a call item, so a later call item skips them; a null is added when
	 * no link matched.
	 */
	private static List<String> usedCalledWorkflowLinkIds = new ArrayList<String>(1);
	/**
	 * PARENT-side links of the sub-workflow transactions, searched by getChildWorkflow.
	 */
	private static ArrayList<TransactionLink> parentWorkflowList = null;

	private static boolean showHover = true;

	public WfTreeBuilder(Workflow wf, HttpServletRequest request){
		this(wf, request, false);
	}
	
	public WfTreeBuilder(Workflow wf, HttpServletRequest request, boolean useAlternatet){
		this(wf, request, false, true);
	}
	
	/**
	 * Writes the header settings and the root folder, whose URL opens the transaction detail view
	 * with an encrypted TRANS_ID, or is empty in the alternate format. The master workflow is
	 * loaded before the links, and links are loaded only when the workflow has a session
	 * transaction.
	 */
	public WfTreeBuilder(Workflow wf, HttpServletRequest request, boolean _useAlternate, boolean _showHover) {
		useAlternateFormat = _useAlternate;
		showHover = _showHover;
		
		this.wf = wf;
		this.request = request;
		
		masterWf = getMasterWf(wf);
		// Fresh lists replace any left by an earlier build; populateLinks overwrites them when it
		// finds links.
		calledWorkflowList = new ArrayList<TransactionLink>(1);
		parentWorkflowList = new ArrayList<TransactionLink>(1);
		
		if(wf != null && wf.getWfSession() != null &&
			wf.getWfSession().getTransaction()  != null){
			populateLinks();
		}
		
		calledWorkflowSeq = 0;
		usedCalledWorkflowLinkIds = new ArrayList<String>(1);

		if (showHover) {
			treeBuffer.append("SHOWHOVER = 1" + "\n");
		} else {
			treeBuffer.append("SHOWHOVER = 0" + "\n");
		}
		// The alternate format turns text links off and adds the extra column that holds the radio
		// buttons.
		if (useAlternateFormat) {
			treeBuffer.append("USETEXTLINKS = 0" + "\n");
			treeBuffer.append("USEEXTRACOLUMN = 1" + "\n");
		} else {
			treeBuffer.append("USETEXTLINKS = 1" + "\n");
			treeBuffer.append("USEEXTRACOLUMN = 0" + "\n");
		}
		
		treeBuffer.append("STARTALLOPEN = 0" + "\n");
		treeBuffer.append("USEFRAMES = 0" + "\n");
		treeBuffer.append("USEICONS = 1" + "\n");
		treeBuffer.append("WRAPTEXT = 1" + "\n");
		treeBuffer.append("ICONPATH = '/images/en/4.0/'" + "\n");
		treeBuffer.append("PRESERVESTATE = 1" + "\n");
		// The root label is the localized workflow word plus the HTML-escaped workflow name.
		treeBuffer.append("foldersTree = gFld(");
		treeBuffer.append("\"&nbsp;-&nbsp;<b>");
		treeBuffer.append(LocalizedText.getLocalizedString("WORKFLOW_", LocaleContextHolder.getLocale()));
		treeBuffer.append("&nbsp;-&nbsp;" + StringEscapeUtils.escapeHtml(wf.getName()) + "</b>\"");
		treeBuffer.append(",\"");
		if (!useAlternateFormat) {
			treeBuffer.append("/bridgegate/ops/txn/dtl/view?");
			String eparams = "TRANS_ID=" + wf.getTransactionId();
			treeBuffer.append(QueryCrypt.encrypt(request, eparams));
		}
		treeBuffer.append("\")" + "\n");
	}

	/**
	 * Each call appends the item lines to the same buffer, so calling twice repeats them.
	 */
	public String populateWorkflowTree() {
		if (wf != null) {
			List<IWorkflowItem> wfItemList = wf.getItemList();
			populateWorkflowTreeRecursive(wfItemList, ROOT_LEVEL);
		}
		return treeBuffer.toString();
	}

	/**
	 * Falls back to the workflow key, a slash and the item id, e.g. key "K" and id "7" give "K/7";
	 * the key becomes part of the radio button names.
	 */
	private String getKey(IWorkflowItem wfItem) {
		String itemKey = wfItem.getWorkflowId();
		if (itemKey == null || itemKey.isEmpty()) {
			itemKey = wf.getWfKey() + "/" + wfItem.getId();
		}
		return itemKey;
	}

	/**
	 * displayCounter counts only items shown at this level; with a limit of 50 and 60 shown
	 * siblings, the last 10 and their subtrees are dropped.
	 */
	private void populateWorkflowTreeRecursive(List<IWorkflowItem> itemList, int currentLevel) {
		int displayCounter = 0;
		// Walks a snapshot copy, so sorting or other changes to the underlying list don't disturb
		// this loop; Guava's copyOf rejects null elements.
		for (IWorkflowItem wfItem : ImmutableList.copyOf(itemList)) {
			// Same filter as setTreeItemProps: in the standard format, items with no status, or
			// NOT_EXECUTED items other than an executed else, are skipped and don't count toward
			// the limit.
			if (false == useAlternateFormat && 
					(wfItem.getStatus() == null || 
						IWorkflowStatus.STATUS_NOT_EXECUTED.equals(wfItem.getStatus()) && 
						!(wfItem instanceof ElseItemList && ((ElseItemList) wfItem).isExecuted()))) {
				continue;
			} else {
				displayCounter++;
				if (displayCounter > BridgeGateController.maxDataStreamCallWorkflowsToDisplay) {
					break;
				}
			}
			
			String itemKey = getKey(wfItem);
			setTreeItemProps(wfItem, itemKey, currentLevel);

			// Children go one level deeper; the else branch is drawn as a sibling at the current
			// level, with its own children one level below it.
			if (wfItem instanceof ItemList) {
				ItemList list = (ItemList) wfItem;
				if (list.getItemList().size() > 0) {
					populateWorkflowTreeRecursive(list.getItemList(), currentLevel + 1);
				}
				ElseItemList elseItemList = list.getElseItem();
				if (elseItemList != null && elseItemList.getItemList().size() > 0) {
					setTreeItemProps(elseItemList, getKey(elseItemList), currentLevel);
					populateWorkflowTreeRecursive(elseItemList.getItemList(), currentLevel + 1);
				}
			} else if (wfItem instanceof LoopItem) {
				LoopItem list = (LoopItem) wfItem;
				if (list.getItemList().size() > 0) {
					populateWorkflowTreeRecursive(list.getItemList(), currentLevel + 1);
				}
			} else if (wfItem instanceof SendData) {
				if (((SendData) wfItem).getItemList() == null || ((SendData) wfItem).getItemList().isEmpty()) {
					// nothing
				} else {
					ArrayList list = ((SendData) wfItem).getItemList();
						// Order by the number in the last parentheses of the name, else by begin time
						Collections.sort(list, new Comparator<IWorkflowItem>() {
							@Override
							public int compare(IWorkflowItem first, IWorkflowItem second) {
								IWorkflowItem wfItem1 = first;
								IWorkflowItem wfItem2 = second;
								Long cmpr1 = wfItem1.getBeginWorkFlowTime();
								Long cmpr2 = wfItem2.getBeginWorkFlowTime();		
								// Each name needs a ')' after its last '(' or substring throws;
								// "Send (9)" and "Send (10)" give 9 and 10, so 9 sorts first,
								// unlike string order.
								String tmpCmpr1Str = wfItem1.getName().substring(wfItem1.getName().lastIndexOf("(")+1, wfItem1.getName().lastIndexOf(")"));
								String tmpCmpr2Str = wfItem2.getName().substring(wfItem2.getName().lastIndexOf("(")+1, wfItem2.getName().lastIndexOf(")"));
								// Numbers are used only when both names carry an integer;
								// otherwise the begin times decide.
								if(TextUtil.isIntegralNumeric(tmpCmpr1Str) && TextUtil.isIntegralNumeric(tmpCmpr2Str)){
									cmpr1 = Long.valueOf(tmpCmpr1Str);
									cmpr2 = Long.valueOf(tmpCmpr2Str);
								}
								return cmpr1.compareTo(cmpr2);
							}
						});
					populateWorkflowTreeRecursive(list, currentLevel + 1);
				}
			}
		}
	}

	/*
	 * Unless the alternate format is used, disabled items are not shown, and neither are
	 * 'NOT_EXECUTED' items, except for executed Else items.
	 */
	public void setTreeItemProps(IWorkflowItem wfItem, String wfItemKey, int itemLevel) {
		String action = wfItem.getAction();
		// Level 0 is never drawn; in the standard format the item must be enabled and not
		// DISABLED, while the alternate format draws it either way.
		if (itemLevel != 0 && (wfItem.isEnabled() && !IWorkflowStatus.STATUS_DISABLED.equals(wfItem.getStatus()) || useAlternateFormat)) {
			if (false == useAlternateFormat && 
					(wfItem.getStatus() == null || 
						IWorkflowStatus.STATUS_NOT_EXECUTED.equals(wfItem.getStatus()) && 
						!(wfItem instanceof ElseItemList && ((ElseItemList) wfItem).isExecuted()))) {
				return;
			} else {
				// Level 3 gives "aux3 = insFld(aux2, gFld(", and level 2 attaches to foldersTree,
				// so a parent's line must come before its children's.
				if (itemLevel > 2) {
					int prevLevel = itemLevel - 1;
					treeBuffer.append("aux" + itemLevel + " = insFld(aux" + prevLevel + ", gFld(");
				} else {
					treeBuffer.append("aux" + itemLevel + " = insFld(foldersTree, gFld(");
				}
				treeBuffer.append("\"");
				treeBuffer.append("&nbsp;-&nbsp;");

				// Error and translation-error items get a red, bold label.
				if (IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus()) || IWorkflowStatus.STATUS_TRANSLATION_ERRORS.equals(wfItem.getStatus())) {
					treeBuffer.append("<span style=color:#FF0000;font-weight:bold;>" + StringEscapeUtils.escapeHtml(LocalizedText.expandCoreSubString(wfItem.getName())) + "</span>");
				} else {
					treeBuffer.append(StringEscapeUtils.escapeHtml(LocalizedText.expandCoreSubString(wfItem.getName())));
				}

				boolean buildLink = true;
				// A call item's label gets the called transaction id in parentheses and links to
				// that transaction's detail view. The lookup also runs in the alternate format,
				// where it still marks the link as used.
				if ("CALL_WORKFLOW".equals(action)) {
					String wfItemTransId = getCalledWorkflowTransId(wfItem);
					if (!useAlternateFormat && wfItemTransId != null) {
						treeBuffer.append("(" + wfItemTransId + ")");
					} else {
						treeBuffer.append("( No TransactionLink Found )");
						buildLink = false;
					}
					if (wfItemTransId == null) {
						wfItemTransId = wfItem.getTransactionId();
					} 
	
					treeBuffer.append("\"");
					treeBuffer.append(",\"");
					if (!useAlternateFormat) {
						if (buildLink) {
							treeBuffer.append("/bridgegate/ops/txn/dtl/view?");
							String eparams = "TRANS_ID=" + wfItemTransId;
							treeBuffer.append(QueryCrypt.encrypt(request, eparams));
						} else {
							// Without a found link the entry stays in the tree but does not
							// navigate.
							treeBuffer.append("javascript:void(0)");
						}
					} else {
						treeBuffer.append(createRadioBtns(wfItem, wfItemKey));
					}
					treeBuffer.append("\"))");
					treeBuffer.append("\n");
				} else {
					treeBuffer.append("\"");
					treeBuffer.append(",\"");
					if (!useAlternateFormat) {
						// Opens the item view; the transaction id falls back to the parent item's,
						// e.g. TRANS_ID=5&MODE=WFITEM&WORKFLOW_ITEM_ID=W&ID=3 before encryption.
						treeBuffer.append("/bridgegate/ops/txn/dtl/item?");
						String txnId = wfItem.getTransactionId();
						if (txnId == null && wfItem.getParentItem() != null)
							txnId = wfItem.getParentItem().getTransactionId();
						String eparams = "TRANS_ID=" + txnId + "&MODE=WFITEM" + "&WORKFLOW_ITEM_ID=" + wfItem.getWorkflowId() + "&ID=" + wfItem.getId();
						treeBuffer.append(QueryCrypt.encrypt(request, eparams));
					} else {
						treeBuffer.append(createRadioBtns(wfItem, wfItemKey));
					}
					treeBuffer.append("\"))");
					treeBuffer.append("\n");
				}

				// Set the icons when the item is a WorkflowItem
				WorkflowItem item;
				// The icon lines name aux<level>, so they must follow the insFld line that assigns
				// that variable.
				for (Iterator iterator = GeneralUtil.safeCast(wfItem, WorkflowItem.class).iterator(); iterator.hasNext();) {
					item = (WorkflowItem) iterator.next();
					if (false == useAlternateFormat && 
							(wfItem.getStatus() == null || 
								IWorkflowStatus.STATUS_NOT_EXECUTED.equals(wfItem.getStatus()) && 
								!(wfItem instanceof ElseItemList && ((ElseItemList) wfItem).isExecuted()))) {
						continue;
					}

					// Copies ACTION_TYPE from the item map into the action name when the map
					// exists, before the image path is read.
					if (wfItem instanceof ActionItem) {
						if (((ActionItem) wfItem).getWorkflowItemMap() != null)
							((ActionItem) wfItem).setActionName((String) ((ActionItem) wfItem).getWorkflowItemMap().get("ACTION_TYPE"));
					}
					// Open and closed icons use the same path, prefixed by ICONPATH.
					treeBuffer.append("aux" + itemLevel + ".iconSrc = ICONPATH +");
					if (wfItem instanceof ActionItem) {
						treeBuffer.append("'" + ((ActionItem) wfItem).getImagePath16() + "';\n");
					} else {
						treeBuffer.append("'" + item.getImagePath16() + "';\n");
					}
					treeBuffer.append("aux" + itemLevel + ".iconSrcClosed = ICONPATH +");
					if (wfItem instanceof ActionItem) {
						treeBuffer.append("'" + ((ActionItem) wfItem).getImagePath16() + "';\n");
					} else {
						treeBuffer.append("'" + item.getImagePath16() + "';\n");
					}
				}
			}
		}
	}

	/**
	 * Returns a table cell with two radios that share the name wfisenable plus the key, valued
	 * enable plus the key and disable plus the key. The item's current state is checked, and both
	 * radios are disabled unless the map holds "3_f_1_b". The cell fills the URL slot of gFld.
	 */
	public String createRadioBtns(IWorkflowItem wfItem, String wfItemKey) {
		StringBuffer retVal = new StringBuffer();
		String enableChecked = "";
		String disableChecked = "";
		if (wfItem.isEnabled()) {
			enableChecked = "checked";
		} else {
			disableChecked = "checked";
		}
		String disabled = "";
		if (actionsMap.get("3_f_1_b") == null) {
			disabled = "disabled";
		}

		retVal.append("<td width='50%' style='text-align:left; margin:0px; border:none; white-space:nowrap;'>");
		retVal.append("<input type='radio' id='wfisenable" + wfItemKey + "' name='wfisenable" + wfItemKey + "' value='enable" + wfItemKey + "' " + disabled + " " + enableChecked + ">Enabled&nbsp;&nbsp;");
		retVal.append("<input type='radio' id='wfisenable" + wfItemKey + "' name='wfisenable" + wfItemKey + "' value='disable" + wfItemKey + "' " + disabled + " " + disableChecked + ">Disabled&nbsp;&nbsp;");
		retVal.append("</td>");

		return retVal.toString();
	}

	public Map getActionsMap() {
		return actionsMap;
	}

	public void setActionsMap(Map actionsMap) {
		this.actionsMap = actionsMap;
	}

	/**
	 * Loads the group by account and group name, takes the workflow by name and copies this run's
	 * ids and session into it. A missing group gives null, and any exception is logged at debug
	 * level and also gives null.
	 */
	private Workflow getMasterWf(Workflow wf) {
		Workflow masterWf = null;
		try {
			WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
			WorkflowGroup wfg = wftm.loadWf(wf.getAccountName(), wf.getWorkflowGroupName());
			if (wfg != null) {
				masterWf = wfg.getWorkflow(wf.getName());
				masterWf.setWorkflowId(wf.getWorkflowId());
				masterWf.setTransactionId(wf.getTransactionId());
				masterWf.setWfSession(wf.getWfSession());
			}
		} catch (Exception ex) {
			if (Log.isDebug(getClass())) Log.debug(getClass(), " " + "getMasterWf()" + " " + "Error getting masterWf. ", ex);
		}

		return masterWf;
	}

	/**
	 * Finds the master item with the same id, loading the master workflow and links lazily if
	 * needed. It scans unused SUBWORKFLOW links in ascending link id order and takes the first
	 * whose calling item id, from getChildWorkflow, equals the item id.
	 */
	private String getCalledWorkflowTransId(IWorkflowItem wfItem) {
		String calledWorkflowTransId = null;

		try {
			boolean useOldWay = false;

			if (masterWf == null) {
				masterWf = getMasterWf(wf);
			}

			if (masterWf != null) {
				// Get workflow item from masterWF
				IWorkflowItem masterWfItem = masterWf.getWfItemById(wfItem.getId());

				if (calledWorkflowList == null || calledWorkflowList.isEmpty()) {
					populateLinks();
				}

				// A master CallWorkflow is matched by its own id; otherwise an item under a
				// SendData is matched by casting the item itself.
				if (masterWfItem != null && masterWfItem instanceof CallWorkflow) {
					for (TransactionLink tl : calledWorkflowList) {
						if (!usedCalledWorkflowLinkIds.contains(tl.getTransactionLinkId())) {
							String parentWFItemLinkId = getChildWorkflow(tl);
							if (parentWFItemLinkId != null && !"0".equals(parentWFItemLinkId)) {
								if (((CallWorkflow) masterWfItem).getId().equals(parentWFItemLinkId)) {
									calledWorkflowTransId = tl.getTransactionLinkId();
									break;
								}
							} else {
								// A link without a usable parent item id ("0" or none) enables the
								// sequence fallback, which runs only if nothing matched.
								useOldWay = true;
							}
						}
					}
				} else if (wfItem != null && wfItem.getParentItem() != null && wfItem.getParentItem() instanceof SendData) {
					for (TransactionLink tl : calledWorkflowList) {

						if (!usedCalledWorkflowLinkIds.contains(tl.getTransactionLinkId())) {
							String parentWFItemLinkId = getChildWorkflow(tl);
							if (parentWFItemLinkId != null && !"0".equals(parentWFItemLinkId)) {
								if (((CallWorkflow) wfItem).getId().equals(parentWFItemLinkId)) {

									calledWorkflowTransId = tl.getTransactionLinkId();
									break;
								}
							} else {
								useOldWay = true;
							}
						}
					}
				}
			}

			// Fall back to the sequence-based lookup for links without a parent workflow item id
			if (calledWorkflowTransId == null && useOldWay) {
				calledWorkflowTransId = getCalledWorkflowTransIdLegacyCode(wfItem);
			}

		} catch (Exception ex) {
			if (Log.isDebug(getClass())) Log.debug(getClass(), " " + "getCalledWorkflowTransId()" + " " + "Error getting CalledWorkflow TransId. ", ex);
		}
		// Recorded even when null, so each found link is handed out once per build.
		usedCalledWorkflowLinkIds.add(calledWorkflowTransId);

		return calledWorkflowTransId;
	}

	/**
	 * Takes the link at the cursor and returns its link id, or the item's own transaction id when
	 * the cursor is past the end.
	 */
	private String getCalledWorkflowTransIdLegacyCode(IWorkflowItem wfItem) {
		String calledWorkflowTransId = null;

		try {
			String wfItemTransId = wfItem.getTransactionId();

			if (calledWorkflowList == null || calledWorkflowList.isEmpty()) {
				populateLinks();
			}

			if (calledWorkflowList != null && !calledWorkflowList.isEmpty() && calledWorkflowList.size() > calledWorkflowSeq) {
				TransactionLink tmpTransactionLink = calledWorkflowList.get(calledWorkflowSeq);
				wfItemTransId = tmpTransactionLink.getTransactionLinkId();
				calledWorkflowLastWFID = tmpTransactionLink.getWorkflowLinkId();

				int tmpCalledWorkflowSeq = calledWorkflowSeq;
				boolean foundMatchingWFID = false;

				// The element at the cursor always matches its own workflow link id, so the cursor
				// rises exactly once per call; from 0, a call returns link 0 and leaves the cursor
				// at 1.
				for (int idx = tmpCalledWorkflowSeq; idx < calledWorkflowList.size(); idx++) {
					if (!foundMatchingWFID && calledWorkflowLastWFID.equals(calledWorkflowList.get(idx).getWorkflowLinkId())) {
						foundMatchingWFID = true;
						calledWorkflowSeq++;
					} else if (foundMatchingWFID && !calledWorkflowLastWFID.equals(calledWorkflowList.get(idx).getWorkflowLinkId())) {
						break;
					} else if (!foundMatchingWFID) {
						calledWorkflowSeq++;
					}
				}
			}

			if (wfItemTransId != null) {
				calledWorkflowTransId = wfItemTransId;
			}

		} catch (Exception ex) {
			if (Log.isDebug(getClass())) Log.debug(getClass(), " " + "getCalledWorkflowTransId()" + " " + "Error getting CalledWorkflow TransId. ", ex);
		}

		return calledWorkflowTransId;
	}

	/**
	 * Finds the PARENT link that mirrors the sub-workflow link, with its root and linked ids
	 * swapped, and returns its workflow link id, the id of the calling item. Returns null when
	 * none mirrors it.
	 */
	private String getChildWorkflow(TransactionLink subWorkflowLink) {
		String parentWorkflowItemID = null;
		try {

			for (TransactionLink tl : parentWorkflowList) {
				if (tl != null && TransactionLink.PARENT.equals(tl.getType())) {

					if (tl.getTransactionRootId().equals(subWorkflowLink.getTransactionLinkId()) && tl.getTransactionLinkId().equals(subWorkflowLink.getTransactionRootId())) {
						parentWorkflowItemID = tl.getWorkflowLinkId();
						break;
					}
				}
			}

		} catch (Exception ex) {
			if (Log.isDebug(getClass())) Log.debug(getClass(), " " + "getIncompleteChildWorkflow()" + " " + "Error getting incompletChildWorkflow. ", ex);
		}

		return parentWorkflowItemID;
	}

	/**
	 * Loads links rooted at the session transaction and removes duplicates by equals. It keeps the
	 * SUBWORKFLOW links sorted by numeric link id, then loads the links whose linked id is the
	 * first sub link's root.
	 */
	private void populateLinks() {
		try {
			ArrayList<TransactionLink> links = new ArrayList<TransactionLink>(1);

			try { // Get the links attached to this txn
				ArrayList<TransactionLink> dbTxnLinks = BridgegatePersister.getInstance().getTransactionLinksByRoot(wf.getWfSession().getTransaction().getTransactionId());
				for (TransactionLink lnk : dbTxnLinks) {
					if (!links.contains(lnk))
						links.add(lnk);
				}
			} catch (Exception e) {
				Log.debug(getClass(), () -> " " + "populateLinks()" + " " + "1 Error ", e);
			}

			// No links at all leaves both lists empty and clears the session attribute.
			if (links != null && !links.isEmpty()) // set the Transaction Links
													// List in the session
			{
				calledWorkflowList = getTransactionLinksByType(links, TransactionLink.SUBWORKFLOW);
				if(calledWorkflowList != null && calledWorkflowList.size() > 1)
				{
					Collections.sort(calledWorkflowList, new Comparator<TransactionLink>() {
						@Override
						public int compare(TransactionLink first, TransactionLink second) {
							TransactionLink tl1 = first;
							TransactionLink tl2 = second;
							// Numeric order puts link "9" before "12", whereas string order would
							// not.
							Long cmpr1 = Long.valueOf(tl1.getTransactionLinkId());
							Long cmpr2 = Long.valueOf(tl2.getTransactionLinkId());
							return cmpr1.compareTo(cmpr2);
						}
					});
				}
				if(calledWorkflowList != null && calledWorkflowList.size() > 0)
				{
					try { // Find and set the parent Txn for the SUBWORKFLOW
							// Links
						parentWorkflowList = BridgegatePersister.getInstance().getTransactionLinksByLinkedTransID(calledWorkflowList.get(0).getTransactionRootId());
					} catch (Exception e) {
						Log.debug(getClass(), () -> " " + "populateLinks()" + " " + "3 Error ", e);
					}
					
					// The parent list is stored in the session as TRANSACTIONLINKSLIST only when
					// there are two or more; otherwise the attribute is removed.
					if(parentWorkflowList != null && parentWorkflowList.size() > 1)
					{
						Collections.sort(parentWorkflowList, new Comparator<TransactionLink>() {
							@Override
							public int compare(TransactionLink first, TransactionLink second) {
								TransactionLink tl1 = first;
								TransactionLink tl2 = second;
								Long cmpr1 = Long.valueOf(tl1.getTransactionRootId());
								Long cmpr2 = Long.valueOf(tl2.getTransactionRootId());
								return cmpr1.compareTo(cmpr2);
							}
						});
						
						request.getSession().setAttribute("TRANSACTIONLINKSLIST", parentWorkflowList);
					}
					else
					{
						request.getSession().removeAttribute("TRANSACTIONLINKSLIST");
					}
					
				}
				else
				{
					request.getSession().removeAttribute("TRANSACTIONLINKSLIST");

				}
				
			} else {
				calledWorkflowList = new ArrayList<TransactionLink>(1);
				parentWorkflowList = new ArrayList<TransactionLink>(1);

				request.getSession().removeAttribute("TRANSACTIONLINKSLIST");
			}

		} catch (Exception ex) {
			Log.debug(getClass(), () -> " " + "populateLinks()" + " " + "4 Error ", ex);
		}
	}

	/**
	 * Keeps non-null links whose type equals the given type; an exception on one element is logged
	 * and that element is skipped.
	 */
	private ArrayList<TransactionLink> getTransactionLinksByType(ArrayList<TransactionLink> links, String type) {
		ArrayList<TransactionLink> retList = new ArrayList<TransactionLink>();

		try {
			TransactionLink txnLink;
			Iterator<TransactionLink> i = links.iterator();
			while (i.hasNext()) {
				try {
					txnLink = i.next();
					if (txnLink != null && type.equals(txnLink.getType())) {
						retList.add(txnLink);
					}
				} catch (Exception ex) {
					Log.debug(getClass(), () -> " " + "getTransactionLinksByType()" + " " + "1 Error ", ex);
				}
			}
		} catch (Exception ex) {
			Log.debug(getClass(), () -> " " + "getTransactionLinksByType()" + " " + "2  Error ", ex);
		}
		return retList;
	}
}
