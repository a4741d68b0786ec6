/*
 * Looks up a trading partner of the workflow's account by building a key-to-value map from the
 * lookup fields. It then scans every partner of the account and keeps the first one whose stored
 * key values equal all the wanted values, while still counting every match. The result is
 * published as this item's session variables and as the session's last trading partner.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.db.TradingPartnerPersister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks up the trading partner of the workflow's account whose keys have the values of the
 * lookup fields (ARGNAME is the key; VALUE, or the session variable MAPNAME, the value). The
 * partner found becomes the session's last trading partner; its name and keys become session
 * variables of this item.
 */
public class TradingPartnerItem extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field gives one lookup key and its wanted value.
	 */
	private List<Field> tpLookUpFields = new ArrayList<Field>();

	public TradingPartnerItem() {
		setAction("TRADING_PARTNER_LOOKUP");
		setType("TRADING_PARTNER_LOOKUP");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		Workflow wf = wfS.getWorkflow();
		String accountName = wf != null ? wf.getAccountName() : null;
		Map<String, String> wanted = new HashMap<String, String>();
		for (Field f : tpLookUpFields) {
			// ARGNAME wins over the field name, and a field with neither is skipped.
			String key = f.getArgName() != null ? f.getArgName() : f.getName();
			if (key == null) continue;
			String value = f.getValue();
			// An empty VALUE falls back to a search for MAPNAME across all session variables,
			// matched by name ending.
			if ((value == null || value.length() == 0) && f.getMapName() != null) {
				Object v = wfS.getSessionVarByEndsWith(f.getWfItemId() != null ? f.getWfItemId() : "", f.getMapName(), true);
				value = v != null ? String.valueOf(v) : null;
			}
			// %...% references are expanded; when two fields share a key, the later one overwrites
			// the earlier.
			wanted.put(key, wfS.expandSessionVars(getId(), value));
		}
		try {
			TradingPartnerPersister db = TradingPartnerPersister.getInstance();
			String found = null;
			int matches = 0;
			HashMap<String, String> foundValues = null;
			for (String tp : db.getTradingPartnerNamesForAccountName(accountName)) {
				HashMap<String, String> values = db.getKeyValuesForSpecificTradingPartner(tp, accountName);
				boolean all = true;
				for (Map.Entry<String, String> e : wanted.entrySet()) {
					// A null wanted value never matches. With no lookup fields the inner loop
					// never runs, so every partner matches and the first one is chosen.
					if (values == null || e.getValue() == null || !e.getValue().equals(values.get(e.getKey()))) {
						all = false;
						break;
					}
				}
				if (all) {
					matches++;
					// Only the first match in the persister's order is kept, but matches counts
					// them all, e.g. 3 matches with the first one's keys.
					if (found == null) {
						found = tp;
						foundValues = values;
					}
				}
			}
			// Set before the branch so both outcomes report it; an exception thrown earlier leaves
			// the defaults in place.
			wfS.addWfItemVar(getId(), "TRADING_PARTNER_FOUND", found != null ? "TRUE" : "FALSE");
			wfS.addWfItemVar(getId(), "NUMBER_OF_TRADING_PARTNERS_FOUND", String.valueOf(matches));
			if (found != null) {
				String accountId = db.getAccountIdForAccountName(accountName);
				TradingPartnerInfo tpi = new TradingPartnerInfo();
				tpi.setAccountName(accountName);
				tpi.setAccountId(accountId);
				tpi.setNumberOfTPThatMatchLookup(matches);
				for (Map.Entry<String, String> e : foundValues.entrySet()) {
					// Each key of the found partner becomes a session variable of this item under
					// its own name.
					tpi.addTradingPartnerInfo(new TradingPartnerInfo(accountId, e.getKey(), e.getValue(), found, false, false));
					wfS.addWfItemVar(getId(), e.getKey(), e.getValue());
				}
				wfS.addWfItemVar(getId(), "TRADING_PARTNER_NAME", found);
				wfS.setLastTradingPartnerInfo(tpi);
				statusContainer.setTradingPartnerInfo(tpi);
				appendStatusMessage("Trading partner [" + found + "] found");
			} else {
				appendStatusMessage("No trading partner matches " + wanted);
				// No match counts as success without data, not as an error.
				setStatus(STATUS_SUCCESS_NO_DATA);
			}
		} catch (Exception e) {
			appendErrorMessage("Trading partner lookup failed: " + e.getMessage());
		}
		endExecution();
		return wfS;
	}

	public List<Field> getTpLookUpFields() {
		return tpLookUpFields;
	}

	public void setTpLookUpFields(List<Field> tpLookUpFields) {
		this.tpLookUpFields = tpLookUpFields != null ? tpLookUpFields : new ArrayList<Field>();
	}

	@Override
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
		// Defaults so references to these variables resolve before the item has run.
		if (sc == null) return;
		sc.getWfItemVariables().put("TRADING_PARTNER_FOUND", "FALSE");
		sc.getWfItemVariables().put("TRADING_PARTNER_NAME", "");
	}
}
