/*
 * Gathers what one workflow item reports while it runs, kept in separate lists for status messages
 * and for processing, translation and validation errors. It also holds the item's variables, keyed
 * progress messages, and a trading partner and calendar name. The add methods, the
 * progress-message methods and clear synchronize on the container, while the getters read without
 * locking. Some getters hand out the live collections and others give read-only views or copies.
 * clone gives the copy its own collections, so later changes to one do not reach the other.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects what a workflow item reports while it runs: status messages, processing, translation
 * and validation errors, the item's own variables (its session variables) and the runtime
 * progress messages shown while the item is still working.
 */
public class StatusContainer implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each list keeps the order in which entries were added, and getAllMessages joins them in the
	 * order of these four fields.
	 */
	private ArrayList<String> statusMessages = new ArrayList<String>();
	private ArrayList<String> processingErrors = new ArrayList<String>();
	private ArrayList<String> translationErrors = new ArrayList<String>();
	private ArrayList<String> validationErrors = new ArrayList<String>();
	/**
	 * Raw map, so any key and value type can be stored; getSessionVarMap turns both into strings
	 * for display.
	 */
	private HashMap wfItemVariables = new HashMap();
	/**
	 * Insertion order: putting a key that is already present keeps its place, so put a=x, b=y,
	 * then a=z joins as "z y".
	 */
	private LinkedHashMap<String, String> runtimeStatusMessages = new LinkedHashMap<String, String>();
	private TradingPartnerInfo tradingPartnerInfo = null;
	private String calendarName = null;

	/**
	 * A null message is dropped without notice, and the same holds for every add method below.
	 */
	public synchronized void addStatusMessage(String message) {
		if (message != null) statusMessages.add(message);
	}

	public synchronized void addProcessingError(String error) {
		if (error != null) processingErrors.add(error);
	}

	/**
	 * Each non-null element is stored as String.valueOf, so an Integer 5 becomes "5"; a null
	 * collection adds nothing.
	 */
	public synchronized void addProcessingErrors(Collection errors) {
		if (errors == null) return;
		for (Object error : errors) {
			if (error != null) processingErrors.add(String.valueOf(error));
		}
	}

	public synchronized void addTranslationError(String error) {
		if (error != null) translationErrors.add(error);
	}

	public synchronized void addValidationError(String error) {
		if (error != null) validationErrors.add(error);
	}

	/**
	 * Status messages never count as errors.
	 */
	public boolean hasErrors() {
		return !processingErrors.isEmpty() || !translationErrors.isEmpty() || !validationErrors.isEmpty();
	}

	public int getProcessingErrorCount() {
		return processingErrors.size();
	}

	/**
	 * The view is read-only but backed by the live list, so errors added later show up through it.
	 */
	public Iterable<String> getProcessingErrorsIterable() {
		return Collections.unmodifiableList(processingErrors);
	}

	public Iterable<String> getStatusMessagesIterable() {
		return Collections.unmodifiableList(statusMessages);
	}

	/** The status messages as stored, with their localization keys still encoded. */
	public Iterable<String> getStatusMessagesEncodedIterable() {
		return Collections.unmodifiableList(statusMessages);
	}

	/**
	 * Returns the live list; anything added through it skips the null filter of addStatusMessage.
	 */
	public ArrayList getStatusMessages() {
		return statusMessages;
	}

	public ArrayList getProcessingErrors() {
		return processingErrors;
	}

	public ArrayList getTranslationError() {
		return translationErrors;
	}

	public ArrayList getValidationErrors() {
		return validationErrors;
	}

	/** All messages and errors in one list, messages first. */
	public ArrayList<String> getAllMessages() {
		// A fresh list, so the caller can change it without touching the container.
		ArrayList<String> all = new ArrayList<String>(statusMessages);
		all.addAll(processingErrors);
		all.addAll(translationErrors);
		all.addAll(validationErrors);
		return all;
	}

	public HashMap getWfItemVariables() {
		return wfItemVariables;
	}

	public Object getWfItemVariable(String name) {
		return wfItemVariables.get(name);
	}

	/** The item variables as strings, as shown to a tester. */
	public Map<String, String> getSessionVarMap() {
		Map<String, String> varMap = new LinkedHashMap<String, String>();
		Iterator itr = wfItemVariables.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			// A null value shows as "" rather than "null"; the order follows the HashMap's
			// iteration, not the order of insertion.
			varMap.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
		}
		return varMap;
	}

	/**
	 * A null message removes the key, which is how a progress step withdraws its text.
	 */
	public synchronized void setRuntimeStatusMessage(String key, String message) {
		if (message == null) {
			runtimeStatusMessages.remove(key);
		} else {
			runtimeStatusMessages.put(key, message);
		}
	}

	public synchronized String getRuntimeStatusMessages() {
		StringBuilder sb = new StringBuilder();
		for (String message : runtimeStatusMessages.values()) {
			// One space between messages; the result is "" when none are set.
			if (sb.length() > 0) sb.append(" ");
			sb.append(message);
		}
		return sb.toString();
	}

	public synchronized void clearRuntimeStatusMessages() {
		runtimeStatusMessages.clear();
	}

	/** The trading partner a lookup item found. */
	public TradingPartnerInfo getTradingPartnerInfo() {
		return tradingPartnerInfo;
	}

	public void setTradingPartnerInfo(TradingPartnerInfo tradingPartnerInfo) {
		this.tradingPartnerInfo = tradingPartnerInfo;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	/** Empties messages, errors and variables so the item can run again. */
	public synchronized void clear() {
		// The trading partner and calendar name are not reset here.
		statusMessages.clear();
		processingErrors.clear();
		translationErrors.clear();
		validationErrors.clear();
		wfItemVariables.clear();
		runtimeStatusMessages.clear();
	}

	@Override
	public Object clone() {
		try {
			// super.clone shares every field, so the lines below replace each collection with a
			// copy; the stored values and tradingPartnerInfo stay shared.
			StatusContainer sc = (StatusContainer) super.clone();
			sc.statusMessages = new ArrayList<String>(statusMessages);
			sc.processingErrors = new ArrayList<String>(processingErrors);
			sc.translationErrors = new ArrayList<String>(translationErrors);
			sc.validationErrors = new ArrayList<String>(validationErrors);
			sc.wfItemVariables = new HashMap(wfItemVariables);
			sc.runtimeStatusMessages = new LinkedHashMap<String, String>(runtimeStatusMessages);
			return sc;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw this; the catch is
			// there only because the checked exception must be handled.
			throw new IllegalStateException(e);
		}
	}
}
