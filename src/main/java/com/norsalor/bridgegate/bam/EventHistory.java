/*
 * Carries one BAM event as a serializable bean whose accessors store and return values unchanged,
 * with no checks and no copies of the Date objects. Beside rule_id, the event holds the rule's
 * name, type and monitored account, workflow group and workflow as plain texts of its own. The
 * resolution fields stay null until a caller sets them.
 */
package com.norsalor.bridgegate.bam;

import java.io.Serializable;
import java.util.Date;

/**
 * One event a BAM rule raised (bg_bam_event_history): which rule, about which workflow, its
 * status (ALERT, WARN, or RESOLVED once a user resolved it), its message and when it happened;
 * for a resolved event, who resolved it and the note.
 */
public class EventHistory implements Serializable {

	/**
	 * Kept fixed so Java serialization can read instances written with the same value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both id and rule_id start at 0 until set; nothing here checks that rule_id names an existing
	 * Rule.
	 */
	private int id = 0;
	private int rule_id = 0;
	private String ruleName;
	private String ruleType;
	private String ruleMonitorAccount;
	private String ruleMonitorWfGroup;
	private String ruleMonitorWorkflow;
	/**
	 * Free text: nothing here limits it to ALERT, WARN or RESOLVED, or fills the resolution fields
	 * when it changes.
	 */
	private String status;
	private String message;
	/**
	 * Held as text and never parsed or checked here.
	 */
	private String transactionId;
	/**
	 * When the event happened, apart from resolvedTime; both Date objects are kept by reference.
	 */
	private Date origEventTime;
	/**
	 * The resolution notes, resolver and resolvedTime each have their own setter, so a caller
	 * resolving an event must set each one itself.
	 */
	private String resolution_notes;
	private String resolved_by;
	private Date resolvedTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRule_id() {
		return rule_id;
	}

	public void setRule_id(int rule_id) {
		this.rule_id = rule_id;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getRuleMonitorAccount() {
		return ruleMonitorAccount;
	}

	public void setRuleMonitorAccount(String ruleMonitorAccount) {
		this.ruleMonitorAccount = ruleMonitorAccount;
	}

	public String getRuleMonitorWfGroup() {
		return ruleMonitorWfGroup;
	}

	public void setRuleMonitorWfGroup(String ruleMonitorWfGroup) {
		this.ruleMonitorWfGroup = ruleMonitorWfGroup;
	}

	public String getRuleMonitorWorkflow() {
		return ruleMonitorWorkflow;
	}

	public void setRuleMonitorWorkflow(String ruleMonitorWorkflow) {
		this.ruleMonitorWorkflow = ruleMonitorWorkflow;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Date getOrigEventTime() {
		return origEventTime;
	}

	public void setOrigEventTime(Date origEventTime) {
		this.origEventTime = origEventTime;
	}

	public String getResolution_notes() {
		return resolution_notes;
	}

	public void setResolution_notes(String resolution_notes) {
		this.resolution_notes = resolution_notes;
	}

	public String getResolved_by() {
		return resolved_by;
	}

	public void setResolved_by(String resolved_by) {
		this.resolved_by = resolved_by;
	}

	public Date getResolvedTime() {
		return resolvedTime;
	}

	public void setResolvedTime(Date resolvedTime) {
		this.resolvedTime = resolvedTime;
	}
}
