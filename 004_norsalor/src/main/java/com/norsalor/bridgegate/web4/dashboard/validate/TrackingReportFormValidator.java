/*
 * Validates TrackingReportTab forms; supports returns true for every class and validate adds no
 * errors, so each form it checks passes.
 */
package com.norsalor.bridgegate.web4.dashboard.validate;

import com.norsalor.bridgegate.db.TrackingReportTab;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import org.springframework.validation.Errors;

public class TrackingReportFormValidator extends AbstractMultiActionValidator {

    public void validate(TrackingReportTab form, Errors errors) {

    }

    @Override
    public boolean supports(Class clazz) {
        return true;
    }
}
