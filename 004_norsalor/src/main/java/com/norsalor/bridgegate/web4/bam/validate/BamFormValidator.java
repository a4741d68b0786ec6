/*
 * Validates a BAM rule submitted from a form and normalizes it in place. Each problem is added as
 * a global error with a localized message, and checking continues so every message can be shown.
 * Along the way it clears the notification target that was not chosen and rebuilds the workflow
 * and calendar selections from '~'-separated id strings. It also shrinks the matching "available"
 * lists, drops the workflow error type when it does not apply, forces ADVANCED scheduling for
 * recurring rules and parses the cron expression. modifyRuleValidate runs the same checks and
 * rewriting as createRuleValidate.
 */
package com.norsalor.bridgegate.web4.bam.validate;

import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class BamFormValidator extends AbstractMultiActionValidator{

	/**
	 * Performs no checks; all rule checks are in createRuleValidate.
	 */
	public void validate(Rule bm, Errors error){
		
	}

	/**
	 * Every failure calls reject with a null code and a message for the request's locale, so
	 * errors are global rather than tied to a field; the rule object is also modified.
	 */
	public void createRuleValidate(Rule bam, Errors error) {
		
		if (StringUtils.isBlank(bam.getName())){
			error.reject(null,  LocalizedText.getLocalizedString("ERR_BAMRULE_NAME", LocaleContextHolder.getLocale()));
		}
		if (StringUtils.isBlank(bam.getDescription())){
			error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_DESCRIPTION", LocaleContextHolder.getLocale()));
		}
		// The unused target is cleared before the blank checks, so only the chosen one is judged;
		// e.g. emailpdc "pdc" nulls email and then requires rule_pdc.
		if ("EMAIL".equalsIgnoreCase(bam.getEmailpdc())){
			bam.setRule_pdc(null);
		}else if ("PDC".equalsIgnoreCase(bam.getEmailpdc())){
			bam.setEmail(null);
		}
		if ("EMAIL".equalsIgnoreCase(bam.getEmailpdc()) && StringUtils.isBlank(bam.getEmail())){
			error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_EMAIL", LocaleContextHolder.getLocale()));
		}
		if ("PDC".equalsIgnoreCase(bam.getEmailpdc()) && StringUtils.isBlank(bam.getRule_pdc())){
			error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_PDC", LocaleContextHolder.getLocale()));
		}
		
		// Warning targets are checked only when the rule type does not contain "_AS2_"; a null
		// rule type contains nothing, so it is checked too.
		if (!StringUtils.contains(bam.getRule_type(), "_AS2_")) {
			if ("EMAIL".equalsIgnoreCase(bam.getEmailpdcwarn()) && StringUtils.isBlank(bam.getEmailwarn())){
				error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_EMAIL", LocaleContextHolder.getLocale()));
			}
			if ("PDC".equalsIgnoreCase(bam.getEmailpdcwarn()) && StringUtils.isBlank(bam.getRule_pdc_warn())){
				error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_PDC", LocaleContextHolder.getLocale()));
			}
		}
		
		
		// "SELECT" is matched case-sensitively, unlike the other keyword comparisons here.
		if (StringUtils.isBlank(bam.getRule_type()) || "SELECT".equals(bam.getRule_type())){
			error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_RULETYPE", LocaleContextHolder.getLocale()));
		}
		
		if (StringUtils.isBlank(bam.getIcon()) || "SELECT".equals(bam.getIcon())){
			error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_ICON", LocaleContextHolder.getLocale()));
		}
		
		// Each '~' entry is split on '/' and needs at least four segments; segments 1 to 3 form
		// the WorkflowKey, e.g. "x/a/b/c" gives (a, b, c). Available workflows named c in group b
		// are then removed. Shorter entries are skipped, and an exception in one entry is logged
		// at debug level so the loop can go on.
		if (!StringUtils.isBlank(bam.getWfIds())) {
			String[] wfArr = bam.getWfIds().split("~");
			bam.clearWorkflows();
			List<Workflow> wfsAvail = bam.getWfsAvailListTot();
			// Removal happens on this copy while the loop iterates over wfsAvail, so the list
			// being iterated is never modified.
			List<Workflow> newWfsAvail = new ArrayList<Workflow>();
			newWfsAvail.addAll(wfsAvail);
			for (String wfItem : wfArr) {
				try {
					if (!StringUtils.isBlank(wfItem)) {
						String[] splits = wfItem.split("/");
						if (splits.length > 3) {
							bam.addWorkflow(new WorkflowKey(splits[1], splits[2], splits[3]));
							for (Workflow awf : wfsAvail)
								if (StringUtils.equals(awf.getName(), splits[3]) && StringUtils.equals(awf.getWfGroup().getName(), splits[2]))
									newWfsAvail.remove(awf);
						}
						bam.setWfsAvailList(newWfsAvail);
					}
				} catch (Exception ex) {
					Log.debug(this.getClass(), " cleaning up wfs error: ", ex);
				}
			}
		} else {
			// With no workflows selected, only these three AS2 rule types pass. Every other type
			// gets the workflow error; both paths reset the selection and restore the full
			// available list.
			if ("BAM_AS2_UNKNOWN_PARTNERSHIP".equalsIgnoreCase(bam.getRule_type()) ||
					"BAM_AS2_RECEIVE_MESSAGE_ERRORS".equalsIgnoreCase(bam.getRule_type())||
					"BAM_AS2_SEND_MESSAGE_ERRORS".equalsIgnoreCase(bam.getRule_type())) {
				bam.clearWorkflows();
				bam.setWfsAvailList(bam.getWfsAvailListTot());
			} else {
				bam.clearWorkflows();
				bam.setWfsAvailList(bam.getWfsAvailListTot());
				error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_WF_NAME", LocaleContextHolder.getLocale()));
			}
		}
		
		// wf_err_type is kept only for BAM_WORKFLOW_ERRORS and is required there; for any other
		// type it is nulled.
		if ("BAM_WORKFLOW_ERRORS".equalsIgnoreCase(bam.getRule_type())){
			if (StringUtils.isBlank(bam.getWf_err_type())) {
				error.reject(null, LocalizedText.getLocalizedString("ERR_BAMRULE_WF_ERR_TYPE", LocaleContextHolder.getLocale()));
			}
		}else{
			bam.setWf_err_type(null);
		}
		
		// The calendar name is segment 2 of each '/'-split entry, e.g. "p/q/Holidays" adds
		// "Holidays" and removes calendars of that name from the available copy.
		if (!StringUtils.isBlank(bam.getCalIds())) {
			String[] arr = bam.getCalIds().split("~");
			bam.clearCalendarNames();
			List<ScheduleCalendar> calsAvail = bam.getCalsAvailListTot();
			List<ScheduleCalendar> newList = new ArrayList<>();
			newList.addAll(calsAvail);
			for (String item : arr) {
				if (!StringUtils.isBlank(item)) {
					bam.addCalendarName(item.split("/")[2]);

					for (ScheduleCalendar sc : calsAvail)
						if (StringUtils.equals(sc.getCalendarName(), item.split("/")[2]))
							newList.remove(sc);

					bam.setCalsAvailList(newList);
				}

			}
		}
		else{
			bam.clearCalendarNames();
			bam.setCalsAvailList(bam.getCalsAvailListTot());
		}
		
		// Forcing ADVANCED means the cron check below runs for every recurring rule.
		if (bam.isRecurrence()){
			bam.setIntervalUnit("ADVANCED");
		}
		
		/*******************
		 * Advanced Option
		 *******************/
		// check to see if it's valid cron expression
		boolean advErr = false;
		if(bam.isRecurrence() && StringUtils.equalsIgnoreCase(bam.getIntervalUnit(), "ADVANCED")){
			// Quartz's CronExpression constructor throws on invalid syntax; only that check
			// matters, and the parsed object is not used.
			String cronStr = bam.getCronExprBuilder().toString();
			try{
				CronExpression cronExpr = new CronExpression(cronStr);
				//will throw exception if expression has parsing error
			} catch (Exception e){
				// The parser's message is added after a line break unless "Exception" appears in
				// it past the first character; in that case only the localized text is shown.
				String msg = "<br>" + e.getMessage();
				if(msg.indexOf("Exception") > 0 )
					msg = "";
				error.reject(null, LocalizedText.getLocalizedString("ERR_INVALID_ADV_ACT_PARAM_OPT", LocaleContextHolder.getLocale()) + msg);
		    	advErr = true;
			}
		}

		if(error.hasErrors())
			return;
	}
	
	/**
	 * Performs the same checks and the same rewriting of the rule as createRuleValidate.
	 */
	public void modifyRuleValidate(Rule bam, Errors error)
	{
		createRuleValidate(bam, error);
		
		if(error.hasErrors())
			return;
		
	}

	
	@Override
	public boolean supports(Class clazz) {
		return true;
	}

}
