/*
 * Each test starts from a rule that passes validation, changes one or two fields, and passes the
 * rule with a Spring BeanPropertyBindingResult to the validator's create or modify check. It then
 * counts the errors recorded. The validator also changes the rule it checks, and the tests assert
 * those changes: an e-mail alert loses its connection target, the wfIds text becomes workflow
 * keys, and a recurring rule gets an interval unit.
 */
package com.norsalor.bridgegate.web4.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.web4.bam.validate.BamFormValidator;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import org.junit.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;

/** The BAM rule form's checks, as the rule form submits a rule to its validator. */
public class BamFormValidatorTest {

	/**
	 * The test for complete rules expects wfIds "x/ACC/GROUP/WF1~" to produce exactly one key,
	 * with group GROUP and workflow WF1.
	 */
	private static Rule completeRule() {
		Rule rule = new Rule();
		rule.setName("late-orders");
		rule.setDescription("orders late");
		rule.setRule_type("BAM_WORKFLOW_ERRORS");
		rule.setWf_err_type("ANY");
		rule.setIcon("red");
		rule.setEmailpdc("EMAIL");
		rule.setEmail("ops@example.com");
		rule.setRule_pdc("someConnection");
		rule.setWfIds("x/ACC/GROUP/WF1~");
		return rule;
	}

	@Test
	public void ruleWithoutNameOrEmailIsRefused() {
		Rule rule = completeRule();
		// A name of only a space is treated as missing, the same as the empty e-mail, so exactly
		// two errors are expected.
		rule.setName(" ");
		rule.setEmail("");
		Errors errors = new BeanPropertyBindingResult(rule, "command");
		new BamFormValidator().createRuleValidate(rule, errors);
		assertEquals(2, errors.getErrorCount());
	}

	@Test
	public void completeRuleIsTakenAndNormalised() {
		Rule rule = completeRule();
		Errors errors = new BeanPropertyBindingResult(rule, "command");
		new BamFormValidator().createRuleValidate(rule, errors);
		assertFalse(errors.getAllErrors().toString(), errors.hasErrors());
		// an e-mail alert drops the connection target; the selected workflow becomes a key
		assertNull(rule.getRule_pdc());
		assertEquals(1, rule.getWorkflows().size());
		WorkflowKey key = rule.getWorkflows().get(0);
		assertEquals("GROUP", key.getWorkflowGroup());
		assertEquals("WF1", key.getWorkflowName());
	}

	@Test
	public void workflowErrorsRuleWithAnEmptiedErrorTypeIsRefused() {
		Rule rule = completeRule();
		rule.setWf_err_type(""); // the form's text field sends an empty value
		Errors errors = new BeanPropertyBindingResult(rule, "command");
		new BamFormValidator().createRuleValidate(rule, errors);
		// Every other field is still valid, so the emptied error type is the only error.
		assertEquals(1, errors.getErrorCount());
	}

	@Test
	public void recurringRuleNeedsAValidCronExpression() {
		Rule rule = completeRule();
		// Turning recurrence on makes the cron builder's fields count. Its seconds field gets text
		// that is not a cron value, so modifyRuleValidate is expected to switch the interval unit
		// to ADVANCED and report one error.
		rule.setRecurrence(true);
		rule.getCronExprBuilder().setSeconds("not-a-cron");
		Errors errors = new BeanPropertyBindingResult(rule, "command");
		new BamFormValidator().modifyRuleValidate(rule, errors);
		assertEquals("ADVANCED", rule.getIntervalUnit());
		assertEquals(1, errors.getErrorCount());
	}
}
