/*
 * Validates account, trading-partner, user/group and password-reset forms before they are acted
 * on. Each public action method reads fields from the form it is given. For every rule that fails,
 * it adds a global error through errors.reject(null, message), with the message looked up in
 * LocalizedText for the locale held by LocaleContextHolder. No check stops the others, so one
 * submission can collect many messages. createAccountValidate and modifyAccountValidate both
 * delegate the admin-user rules to validateAccountAdminUser. modifyUserValidate and resetValidate
 * also load the stored user through AdminPersister so that an unchanged password can skip the
 * strength checks.
 */
package com.norsalor.bridgegate.web4.security.group.validate;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

/**
 * Has no fields; each check reads only its form argument, the current locale and, in two methods,
 * the stored user record.
 */
public class GroupFormValidator extends AbstractMultiActionValidator {

    public GroupFormValidator()  {
    }

    /**
     * No common validation; the action-specific methods do the checks.
     * @param errors the current Errors object.
     */
    public void validate(Account form, Errors errors) {
    }



    /**
     * Runs the account name, admin user, FTP start directory and address checks in that order,
     * adding one error per failed rule. getAccountAdminUser() and getAddress() are dereferenced
     * without null checks, so the form must carry both objects.
     */
    public void createAccountValidate(Account form, Errors errors) {

        // ----  Validate Account Settings

        // account name validation.
        if (StringUtils.isBlank(form.getAccountName()) || form.getAccountName().length() > 50 || form.getAccountName().length() < 2) {
            // Reached for a blank name or a length outside 2..50. For example, "A" has length 1
            // and fails. The character checks sit in the else branch, so a bad-length name gets
            // only this one message.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS", LocaleContextHolder.getLocale()));
        } else {
            // account name only allowed letters & Numbers  no spaces.
            if (!TextUtil.isAllowed(form.getAccountName())) {
                // Which characters pass is decided by TextUtil.isAllowed; a rejected name gets
                // only this message because the whitespace test below is an else-if.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
            } else if (form.getAccountName().matches(".*\\s.*")) {    // Contains a space.
                // The regex matches any whitespace character anywhere in the name, including tabs.
                // It reports the same message key as the character check above.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
            }
        }

        // Adds its errors to the same Errors object and returns nothing, so the FTP directory and
        // address checks below still run when the admin user is invalid.
        validateAccountAdminUser(form, errors);

        // Runs for both a new admin and a selected existing admin, because getAccountAdminUser()
        // is read regardless of getUsrAccountFlag().
        if (!FileUtil.validateDirName(form.getAccountAdminUser().getFTPStartDirectory()))  {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
        }

        // verify address-related stuff
        if (!StringUtils.isEmpty(form.getAddress().getCountry()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCountry())) {
            // The template message gets the offending value inserted at its next placeholder, and
            // the filled text is passed through getLocalizedString again. For example, a country
            // of "U.S." fails because '.' is neither a letter, digit nor space, while "United
            // States" passes. A null or empty value skips the check because isEmpty is true.
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCountry());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getStateProvince()) && !StringUtils.isAlphanumericSpace(form.getAddress().getStateProvince())) {
            // Same rule and message as the country check, applied to the state/province value.
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getStateProvince());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getCity()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCity())) {
            // Same rule and message as the country check, applied to the city value.
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCity());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getDayPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getDayPhone())) {
            // Each phone field is optional; when present it must satisfy TextUtil.isAllowedPhone,
            // and each field gets its own message key.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_DAY_PHONE", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getDayPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getDayPhoneExt())) {
            // Extensions accept only digits and spaces, so "12 34" passes and "x12" fails. The day
            // and evening extensions share the ERR_EXT message, and the fax number has no
            // extension check.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getEveningPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getEveningPhone())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EV_PHONE", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getEveningPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getEveningPhoneExt())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getFaxPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getFaxPhone())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FAX", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getEmail()) && !TextUtil.isValidEmail(form.getAddress().getEmail())) {
            // The account email is optional and is only format-checked when non-empty.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EMAIL", LocaleContextHolder.getLocale()));
        }

        if (errors.hasErrors()) {
            return;
        }
    }
    
    
    /**
     * Chooses between two modes from getUsrAccountFlag(). BooleanUtils.isFalse is true only for
     * Boolean.FALSE, so a false flag validates a new admin built from the form fields. A true or
     * null flag falls to the else-if, which requires an existing admin id.
     */
    public void validateAccountAdminUser(Account form, Errors errors) {
        if (BooleanUtils.isFalse(form.getUsrAccountFlag())) { // this is a new admin account
            // Both passwords are HTML-unescaped before any length or equality test, so for example
            // "&amp;" is measured and compared as the single character "&".
            String formPassword = StringEscapeUtils.unescapeHtml(form.getAccountAdminUser().getPassword());
            String formCPassword = StringEscapeUtils.unescapeHtml(form.getAccountAdminUser().getCpassword());
            if (StringUtils.isBlank(form.getAccountAdminUser().getUserName()) || StringUtils.isBlank(formPassword)) {
                // A blank user name or blank password gives one combined message; only when both
                // are present is the user name's character set checked.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
            } else {
                // account admin user name only allowed letters & Numbers  no spaces.
                if (!TextUtil.isAllowed(form.getAccountAdminUser().getUserName())) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS", LocaleContextHolder.getLocale()));
                }
            }

             // This sits outside the blank check, so a user name of "" gets both the missing-login
             // message above and this length message. Valid lengths are 4..50.
             if (form.getAccountAdminUser().getUserName().length() > 50 || form.getAccountAdminUser().getUserName().length() < 4) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
            if (formPassword.length() < 10) {
                // The minimum is 10 characters after unescaping. The confirmation is compared only
                // when the length passes, so a short password yields just the length error.
                // StringUtils.equals treats two nulls as equal.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            } else if (!StringUtils.equals(formCPassword, formPassword)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
            }
            // The admin user's email is optional; a non-blank value must pass
            // TextUtil.isValidEmail.
            if (!StringUtils.isBlank(form.getAccountAdminUser().getEmail())
                    && !TextUtil.isValidEmail(form.getAccountAdminUser().getEmail())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_USER_EMAIL_FORMAT", LocaleContextHolder.getLocale()));
            }
        } else if (StringUtils.isBlank(form.getAccountAdminUser().getId())) { // an existing admin user must be selected
            // The flag is true or null here, so instead of the field rules an existing admin user
            // must be identified by a non-blank id.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_NO_ACC_ADMIN", LocaleContextHolder.getLocale()));
        }
    }
    
    
    
    /**
     * The form's own field key picks the mode. A null key or the literal "NEW_TP_KEY_NEW_TP_KEY"
     * validates the list of trading-partner entries. Any other key validates the single trading
     * partner id on the form itself.
     */
    public void createAccountTPValidate(TradingPartnerInfo form, Errors errors) {
        if ((form == null)
            || form.getFieldKey() == null
            || form.getFieldKey().equals("NEW_TP_KEY_NEW_TP_KEY")) {
            // This request is for the Account, and NOT the Trading Partner!
            ArrayList newTPIList = form.getTradingPartnerInfoList();
            TradingPartnerInfo tpi;
            if (newTPIList == null) {
                // A missing list is reported with the key-required message. An empty list produces
                // no error, because the loop below does nothing.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_KEY_REQUIRED", LocaleContextHolder.getLocale()));
            } else {
                Iterator itr = newTPIList.iterator();
                while (itr.hasNext()) {
                    tpi = (TradingPartnerInfo) itr.next();
                    // Each entry's key must be non-blank and at most 200 characters. For example,
                    // "   " fails isBlank and a 201-character key fails the length test. Errors
                    // are added per entry, so two bad keys give two identical messages.
                    if (StringUtils.isBlank(tpi.getFieldKey()) || tpi.getFieldKey().length() > 200 || tpi.getFieldKey().length() < 1) {
                        errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_KEY_LENGTH_BETWEEN_1_AND_30_CHARS", LocaleContextHolder.getLocale()));
                    } else { 
                        if (!FileUtil.validateDirName(tpi.getFieldKey())) {
                            // Reuses the key-required message for a key that
                            // FileUtil.validateDirName rejects, so the user sees the same text as
                            // for a missing list.
                            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_KEY_REQUIRED", LocaleContextHolder.getLocale()));  // <-- these Key IDs double as ID for subdirectory, so this needs to be valid for a subdir
                        }
                    }
                }
            }
        } else {
            if (StringUtils.isBlank(form.getTradingPartnerId()) || form.getTradingPartnerId().length() > 30 || form.getTradingPartnerId().length() < 1) {
                // The trading partner id must be non-blank and 1..30 characters long. Only then is
                // it tested as a directory name, so an over-long id gets only the length message.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_NM_LENGTH_BETWEEN_1_AND_30_CHARS", LocaleContextHolder.getLocale()));
            } else { 
                if (!FileUtil.validateDirName(form.getTradingPartnerId())) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_NM_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
                }
            }
		}
        
        if (errors.hasErrors()) {
            return;
        }
	}

    
    
    
    /**
     * Applies the same account name, admin user and address rules as createAccountValidate, in the
     * same order. The one difference is that the admin user's FTP start directory is not checked.
     * Changes to either method's rules may need to be repeated in the other.
     */
    public void modifyAccountValidate(Account form, Errors errors) {
        // first validate the Account.
        // account name validation.
        if (StringUtils.isBlank(form.getAccountName()) || form.getAccountName().length() > 50 || form.getAccountName().length() < 2) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS", LocaleContextHolder.getLocale()));
        } else {
            // account name only allowed letters & Numbers  no spaces.
            if (!TextUtil.isAllowed(form.getAccountName())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
            } else if (form.getAccountName().matches(".*\\s.*")) {    // Contains a space.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
            }
        }

        validateAccountAdminUser(form, errors);

        // verify address-related stuff
        if (!StringUtils.isEmpty(form.getAddress().getCountry()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCountry())) {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCountry());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getStateProvince()) && !StringUtils.isAlphanumericSpace(form.getAddress().getStateProvince())) {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getStateProvince());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getCity()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCity())) {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCity());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getDayPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getDayPhone())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_DAY_PHONE", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getDayPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getDayPhoneExt())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getEveningPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getEveningPhone())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EV_PHONE", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getEveningPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getEveningPhoneExt())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getFaxPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getFaxPhone())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FAX", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isEmpty(form.getAddress().getEmail()) && !TextUtil.isValidEmail(form.getAddress().getEmail())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EMAIL", LocaleContextHolder.getLocale()));
        }

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Deletion checks only the name length (2..50), not its characters, then requires confirmation
     * and, when needed, an admin id.
     */
    public void deleteAccountValidate(Account form, Errors errors) {
        // account name validation.
        if (StringUtils.isBlank(form.getAccountName()) || form.getAccountName().length() > 50 || form.getAccountName().length() < 2) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS", LocaleContextHolder.getLocale()));
        }

        if (BooleanUtils.isFalse(form.isConfirm())) {
			// An error is added when isConfirm() is false, so a delete goes through only with
			// explicit confirmation.
			errors.reject(null, LocalizedText.getLocalizedString("ERR_MUST_CONFIRM", LocaleContextHolder.getLocale()));
    	}
        
        if (BooleanUtils.isTrue(form.getUsrAccountFlag())) {
        	// The admin id is required only when the flag is exactly true. A null flag skips this,
        	// whereas validateAccountAdminUser treats null as requiring an id.
        	if (StringUtils.isBlank(form.getAccountAdminUser().getId())) {
               errors.reject(null, LocalizedText.getLocalizedString("ERR_NO_ACC_ADMIN", LocaleContextHolder.getLocale()));
        	}
        }
        
        if (errors.hasErrors()) {
            return;
        }

    }



    /**
     * The type "group" switches rule sets. A non-group user needs a user name, a password when the
     * auth service id is 0, and an allowed character set. A group instead needs a quota, a valid
     * start directory and at least one account. Both have user name length limits and optional
     * email checks.
     */
    public void createUserValidate(User form, Errors errors) {
        if (!"group".equals(form.getType())) {
            // The password is required only when getAuthService().getId() is 0. For example, a
            // user with auth service id 5 and a blank password passes this check.
            if (StringUtils.isBlank(form.getUserName()) || (form.getAuthService().getId() == 0 && StringUtils.isBlank(form.getPassword()))) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
            } else {
                // User Name only allowed alphanumeric characters
                if (!TextUtil.isAllowed(form.getUserName())) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS", LocaleContextHolder.getLocale()));
                }
            }
        }
        // User Name length
        if ("group".equals(form.getType())) {
        	// Groups accept 1..50 characters and users 4..50, so "abc" is a valid group name but a
        	// rejected user name. getUserName() is read without a null check in both branches.
        	if (form.getUserName().length() > 50 || form.getUserName().length() < 1) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_GROUP_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
        } else {
        	if (form.getUserName().length() > 50 || form.getUserName().length() < 4) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }        	
        }

        String formPassword = StringEscapeUtils.unescapeHtml(form.getPassword());
        String formCPassword = StringEscapeUtils.unescapeHtml(form.getCpassword());
        // Length and confirmation are checked only when the auth service id is 0 and a password
        // was entered. A group with a blank password therefore passes, since the earlier
        // required-password test skips groups.
        if (form.getAuthService().getId() == 0 && StringUtils.isNotBlank(form.getPassword())) {
            if (form.getPassword().length() < 10) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            } else if (!StringUtils.equals(formCPassword, formPassword)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
            }
        }

        if ("group".equals(form.getType()) && form.hasPermission("CLOUDDRIVE_RIGHTS") && !form.isFtpQuotaUnlimited() && form.getFtpQuota() <= 0) {
            // A group with CLOUDDRIVE_RIGHTS and a limited quota must have a quota above 0. For
            // example, a quota of 0 fails here, but the same value passes when the quota is marked
            // unlimited.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_CLOUD_DRIVE_QUOTA_INVALID", LocaleContextHolder.getLocale()));
        }

        if ("group".equals(form.getType()) && !FileUtil.validateDirName(form.getFTPStartDirectory()))  {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
        }
        // Concatenating with "" turns the numeric quota into its decimal string for
        // TextUtil.isPositiveIntegralNumeric. This test applies to every group, whether or not it
        // has cloud-drive rights or an unlimited quota.
        if ("group".equals(form.getType()) && !TextUtil.isPositiveIntegralNumeric("" + form.getFtpQuota())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_QUOTA_INVALID", LocaleContextHolder.getLocale()));
        }
        if ("group".equals(form.getType()) && (form.getUsrAccounts() == null || form.getUsrAccounts().length == 0)) {
            // A null array and an empty array are treated the same; a group must be linked to at
            // least one account.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_SEL_ATLEAST_ONE_ACC", LocaleContextHolder.getLocale()));
        }

        // The email format is skipped when the email is blank, or when the form is a group whose
        // auth service id is non-zero. For example, a user with auth service id 5 and a malformed
        // email is still rejected.
        if ((form.getAuthService().getId() != 0 && "group".equals(form.getType())) || StringUtils.isBlank(form.getEmail())) {
            // do nothing.
        } else  if (!TextUtil.isValidEmail(form.getEmail())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_EMAIL_FORMAT", LocaleContextHolder.getLocale()));
        }
        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Uses the same rules as createUserValidate, except for passwords: a submitted password equal
     * to the stored one is exempt from the length and confirmation checks.
     */
    public void modifyUserValidate(User form, Errors errors) {
        if (!"group".equals(form.getType())) {
            if (StringUtils.isBlank(form.getUserName()) || (form.getAuthService().getId() == 0 && StringUtils.isBlank(form.getPassword()))) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
            } else {
                // User Name only allowed alphanumeric characters
                if (!TextUtil.isAllowed(form.getUserName())) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS", LocaleContextHolder.getLocale()));
                }
            }
        }
        // User Name length
        if ("group".equals(form.getType())) {
            if (form.getUserName().length() > 50 || form.getUserName().length() < 1) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_GROUP_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
        } else {
            if (form.getUserName().length() > 50 || form.getUserName().length() < 4) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
        }

        if (form.getAuthService().getId() == 0 && StringUtils.isNotBlank(form.getPassword())) {
            User userCheck = null;
            try {
                // Any exception from the lookup leaves userCheck null. The code below then treats
                // the password as changed and applies the full rules.
                userCheck = AdminPersister.getInstance().getUser(form.getId(), true);
            } catch (Exception e) {
                // NO ERROR!
            }
            String formPassword = StringEscapeUtils.unescapeHtml(form.getPassword());
            String formCPassword = StringEscapeUtils.unescapeHtml(form.getCpassword());
            // For example, if the stored password is "short" and the form resubmits "short", both
            // checks are skipped. Any other value must be at least 10 characters and match the
            // unescaped confirmation.
            if (userCheck == null || !userCheck.getPassword().equals(formPassword)) {
                if (formPassword.length() < 10) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
                } else if (!StringUtils.equals(formCPassword, formPassword)) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
                }
            }  
        }

        if ("group".equals(form.getType()) && form.hasPermission("CLOUDDRIVE_RIGHTS") && !form.isFtpQuotaUnlimited() && form.getFtpQuota() <= 0) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_CLOUD_DRIVE_QUOTA_INVALID", LocaleContextHolder.getLocale()));
        }

        if ("group".equals(form.getType()) && !FileUtil.validateDirName(form.getFTPStartDirectory()))  {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
        }

        if ("group".equals(form.getType()) && !TextUtil.isPositiveIntegralNumeric("" + form.getFtpQuota())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_QUOTA_INVALID", LocaleContextHolder.getLocale()));
        }
        if ("group".equals(form.getType()) && (form.getUsrAccounts() == null || form.getUsrAccounts().length == 0)) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_SEL_ATLEAST_ONE_ACC", LocaleContextHolder.getLocale()));
        }

        if ((form.getAuthService().getId() != 0 && "group".equals(form.getType())) || StringUtils.isBlank(form.getEmail())) {
            // do nothing.
        } else  if (!TextUtil.isValidEmail(form.getEmail())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_EMAIL_FORMAT", LocaleContextHolder.getLocale()));
        }
        if (errors.hasErrors()) {
            return;
        }
    }




    /**
     * Group forms get no checks at all. Other users need a user name, a password when the auth
     * service id is 0, and explicit confirmation.
     */
    public void deleteUserValidate(User form, Errors errors) {
        if (!"group".equals(form.getType())) {
            if (StringUtils.isBlank(form.getUserName()) || (form.getAuthService().getId() == 0 && StringUtils.isBlank(form.getPassword()))) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
            }            
            if (BooleanUtils.isFalse(form.isConfirm())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_MUST_CONFIRM", LocaleContextHolder.getLocale()));
            }
        }
        if (errors.hasErrors()) {
            return;
        }
    }
    // End of "User" actions.

    public void resetValidate(User form, Errors errors) {
        // Only accounts with auth service id 0 are checked; any other auth service id passes with
        // no errors.
        if (form.getAuthService().getId() == 0) {
            if (StringUtils.isBlank(form.getOpassword()) ||
                StringUtils.isBlank(form.getPassword()) || StringUtils.isBlank(form.getCpassword())) {
                // The old, new and confirmation passwords share one missing-value message. The old
                // password is only tested for blankness here and is not compared with the stored
                // value.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_NULL", LocaleContextHolder.getLocale()));
            }
            // The character-set test uses the raw submitted password, before HTML unescaping. It
            // runs even when the password is blank, so an empty form can also get this message.
            if (!TextUtil.isAllowed(form.getPassword())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
            }

            User userCheck = null;
            try {
                // As in modifyUserValidate, a failed lookup is swallowed and leaves userCheck
                // null, which forces the length and confirmation checks.
                userCheck = AdminPersister.getInstance().getUser(form.getId(), true);
            } catch (Exception ie) {
                // NO ERROR!
            }

            String formPassword = StringEscapeUtils.unescapeHtml(form.getPassword());
            String formCPassword = StringEscapeUtils.unescapeHtml(form.getCpassword());
            if (userCheck == null || !userCheck.getPassword().equals(formPassword)) {   // <-- user not found or password changed.
                // For example, a new password "abc123" (6 characters) that differs from the stored
                // one gets the length error. A password of 10 or more characters goes on to the
                // confirmation comparison.
                if (formPassword.length() < 10) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
                } else if (!StringUtils.equals(formCPassword, formPassword)) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
                }
            }
        }
        
        if (errors.hasErrors()) {
            return;
        }
    }



    /**
     * Returns true for every class, so this validator accepts any target object it is offered.
     */
    @Override
    public boolean supports(Class clazz) {
        return true;
    }
}
