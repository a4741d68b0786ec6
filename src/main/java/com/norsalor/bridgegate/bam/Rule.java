package com.norsalor.bridgegate.bam;

import com.norsalor.bridgegate.scheduler.Schedule;

import java.util.ArrayList;

/**
 * A BAM (business activity monitoring) rule: a schedule that watches the workflows of an
 * account for a kind of event (its rule type) and alerts by e-mail or through a partner data
 * connection. Rules saved together share a group id; each row of a group names one monitored
 * workflow.
 */
public class Rule extends Schedule {

	private static final long serialVersionUID = 1L;

	private int id = 0;
	private int group_id = 0;
	private String description;
	private String rule_type;
	private String icon;
	private String status = "Active";
	private boolean recurrence = false;

	// the monitored workflow of this row
	private String monitor_account;
	private String monitor_wf_group;
	private String monitor_workflow;

	// alert target: "EMAIL" or "PDC", for errors and for warnings
	private String emailpdc;
	private String email;
	private String rule_pdc;
	private String emailpdcwarn;
	private String emailwarn;
	private String rule_pdc_warn;
	private String wf_err_type;

	private String currentPDCDetail;
	private String portalUserEventActionType;

	public Rule() {
		super();
	}

	/** Empties the monitored workflow keys before they are rebuilt from the form. */
	public void clearWorkflows() {
		setWorkflows(new ArrayList<>());
	}

	/** Empties the calendar names before they are rebuilt from the form. */
	public void clearCalendarNames() {
		setCalendarNames(new ArrayList<String>());
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRule_type() {
		return rule_type;
	}

	public void setRule_type(String rule_type) {
		this.rule_type = rule_type;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isRecurrence() {
		return recurrence;
	}

	public void setRecurrence(boolean recurrence) {
		this.recurrence = recurrence;
	}

	public String getMonitor_account() {
		return monitor_account;
	}

	public void setMonitor_account(String monitor_account) {
		this.monitor_account = monitor_account;
	}

	public String getMonitor_wf_group() {
		return monitor_wf_group;
	}

	public void setMonitor_wf_group(String monitor_wf_group) {
		this.monitor_wf_group = monitor_wf_group;
	}

	public String getMonitor_workflow() {
		return monitor_workflow;
	}

	public void setMonitor_workflow(String monitor_workflow) {
		this.monitor_workflow = monitor_workflow;
	}

	public String getEmailpdc() {
		return emailpdc;
	}

	public void setEmailpdc(String emailpdc) {
		this.emailpdc = emailpdc;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRule_pdc() {
		return rule_pdc;
	}

	public void setRule_pdc(String rule_pdc) {
		this.rule_pdc = rule_pdc;
	}

	public String getEmailpdcwarn() {
		return emailpdcwarn;
	}

	public void setEmailpdcwarn(String emailpdcwarn) {
		this.emailpdcwarn = emailpdcwarn;
	}

	public String getEmailwarn() {
		return emailwarn;
	}

	public void setEmailwarn(String emailwarn) {
		this.emailwarn = emailwarn;
	}

	public String getRule_pdc_warn() {
		return rule_pdc_warn;
	}

	public void setRule_pdc_warn(String rule_pdc_warn) {
		this.rule_pdc_warn = rule_pdc_warn;
	}

	public String getWf_err_type() {
		return wf_err_type;
	}

	public void setWf_err_type(String wf_err_type) {
		this.wf_err_type = wf_err_type;
	}

	public String getCurrentPDCDetail() {
		return currentPDCDetail;
	}

	public void setCurrentPDCDetail(String currentPDCDetail) {
		this.currentPDCDetail = currentPDCDetail;
	}

	public String getPortalUserEventActionType() {
		return portalUserEventActionType;
	}

	public void setPortalUserEventActionType(String portalUserEventActionType) {
		this.portalUserEventActionType = portalUserEventActionType;
	}
}
