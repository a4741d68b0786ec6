/*
 * Server-side checks for account-management input: each static method takes the submitted objects,
 * adds one message for every rule that fails and returns the list. Most messages are resolved by
 * key through LocalizedText, while the auth-service check uses fixed English text. Uniqueness
 * checks go to AdminPersister or BridgegatePersister. An exception caught by the outer try blocks
 * is printed, reported through BridgeGateController.notifyBridgeGateSupport and recorded as an
 * error message instead of propagating. The exception is that a failing user lookup during account
 * creation is simply ignored. validateUser runs the account-creation checks and then also requires
 * at least one account.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.FileUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

	/**
	 * basic user attributes validation( like creating a user from account management)
	 * @param currentUserName - this is the current logged user(whenever this information is available, 
	 * i.e. from account management), when the user is being created for the first time, this should be null
	 */
	public static ArrayList validateUserForAccountCreation(ArrayList errors, User user, String currentUserName, String confirmPassword) {
		// A null errors list or user is replaced locally, so callers may pass null for either and
		// still get a list back.
		if (errors == null) {
			errors = new ArrayList();
		}
		if (user == null) {
			user = new User();
		}

		String userName = user.getUserName();
		String password = user.getPassword();

		try {
			AdminPersister bg = AdminPersister.getInstance();
			User userCheck = null;
			// A failing lookup is swallowed and leaves userCheck null, so in that case no
			// duplicate-name error is added.
			try {
				userCheck = bg.getUserWithoutPassword(userName);
			} catch (Exception e) {
			}

			// An existing login is an error only when it differs from currentUserName, which lets
			// the signed-in user keep their own name while editing. When currentUserName is null,
			// any existing name fails.
			if (userCheck != null && !userName.equals(currentUserName)) {
				errors.add(LocalizedText.getLocalizedString("LOGIN_") + userName + LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
			}
		} catch (Exception e) {
			errors.add(LocalizedText.getLocalizedString("EXCEPTION_USER_MODIFIED"));
			e.printStackTrace();
			BridgeGateController.notifyBridgeGateSupport("BridgeGate Portal Exception", e.getMessage());
		}

		// The rules are nested: login length 4 to 50, then a password of at least 10 characters,
		// then a password that does not contain the login, then the character classes. Only the
		// first of the earlier rules to fail is reported, but all missing character classes are
		// reported together.
		if (userName == null || password == null || userName.equals("") || password.equals("")) {
			errors.add(LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL"));
		} else {
			if (userName.length() > 50 || userName.length() < 4) {
				errors.add(LocalizedText.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS"));
			} else {
				if (password.length() < 10) {
					errors.add(LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS"));
				} else if (userName != null && password.contains(userName)) {
					errors.add(LocalizedText.getLocalizedString("ERR_PWRD_CNTN_USERNAME"));
				} else {
					boolean capitalFlag = false;
					boolean lowerCaseFlag = false;
					boolean numberFlag = false;
					boolean specialFlag = false;

					// Each character sets at most one flag, with digits checked first; letters
					// count as upper or lower case by Character's Unicode rules.
					for (int i=0; i < password.length(); i++) {
						char ch = password.charAt(i);

						if (Character.isDigit(ch)) {
							numberFlag = true;
						} else if (Character.isUpperCase(ch)) {
							capitalFlag = true;
						} else if (Character.isLowerCase(ch)) {
							lowerCaseFlag = true;
						}
					}

					try {
						// Only the characters in this class count as special; others, such as '='
						// or a space, set no flag. For example, with login "joe", the password
						// "abcdefghij1" passes the length and containment checks and has a digit
						// and lowercase letters, so it produces exactly the upper-case and
						// special-character errors.
						String strPattern = "[~!@#$%^&*()_+{}\\[\\]:;,.<>/?-]";

						Pattern p = Pattern.compile(strPattern);
						Matcher m = p.matcher(password);

						if (m.find()) {
							specialFlag = true;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}

					if (!capitalFlag) {
						errors.add(LocalizedText.getLocalizedString("ERR_PWRD_UPPER_REQ"));
					}

					if (!lowerCaseFlag) {
						errors.add(LocalizedText.getLocalizedString("ERR_PWRD_LOWER_REQ"));			
					}

					if (!numberFlag) {
						errors.add(LocalizedText.getLocalizedString("ERR_PWRD_NUM_REQ"));
					}

					if (!specialFlag) {
						errors.add(LocalizedText.getLocalizedString("ERR_PWRD_SPECIAL_REQ"));
					}
				}
			}
		}

		// This check runs independently of the rules above, so a login that is too short and also
		// has disallowed characters gets both messages.
		if (userName != null && (!TextUtil.isAllowed(userName))) {
			errors.add(LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS"));
		}

		// The value "NOT_REQUIRED" skips the comparison. Any other confirmPassword must be
		// non-null and must equal the password exactly.
		if (!("NOT_REQUIRED".equals(confirmPassword)) && (!confirmPassword.equals(password))) {
			errors.add(LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH"));
		}

		String ftpStartDir = user.getFTPStartDirectory();
		if (ftpStartDir != null && !FileUtil.validateDirName(ftpStartDir)) {
			errors.add(LocalizedText.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS"));
		}

		int ftpQuota = user.getFtpQuota();
		// The int quota is turned into decimal text so that the string-based numeric check can be
		// reused.
		if (!TextUtil.isPositiveIntegralNumeric("" + ftpQuota)) {
			errors.add(LocalizedText.getLocalizedString("ERR_FTP_QUOTA_INVALID"));
		}

		return errors;
	}//validate ends



	/**
	 * The errors argument is not read; messages go into a fresh list, so callers must use the
	 * returned list. user must be non-null, because its accounts are read after the shared checks.
	 */
	public static ArrayList validateUser(ArrayList errors, User user, String currentUserName, String confirmPassword) {
		ArrayList errList = new ArrayList();		
		errors = validateUserForAccountCreation(errList, user, currentUserName, confirmPassword);

		List<Account> accountsForUser = user.getAccounts();

		if(accountsForUser==null || accountsForUser.size()<1){
			errors.add(LocalizedText.getLocalizedString("ERR_USER_SEL_ATLEAST_ONE_ACC"));
		}
		return errors;
	}


	
	public static ArrayList validateAddress(ArrayList errors, Address address) {
		if (errors == null) {
			errors = new ArrayList();
		}

		if (address == null) {
			address = new Address();
		}

		// Each field is optional: null or empty values are skipped, and each field reports its own
		// message.
		String dayPhone = address.getDayPhone();
		String evPhone = address.getEveningPhone();
		String fax     = address.getFaxPhone();
		String email   = address.getEmail();

		// A non-empty phone or fax value fails only when TextUtil.stripNonNumerical returns null
		// for it.
		if (dayPhone != null && dayPhone.length() > 0 && TextUtil.stripNonNumerical(dayPhone) == null) {
			errors.add(LocalizedText.getLocalizedString("ERR_DAY_PHONE"));
		}

		if (evPhone != null && evPhone.length() > 0  && TextUtil.stripNonNumerical(evPhone) == null) {
			errors.add(LocalizedText.getLocalizedString("ERR_EV_PHONE"));
		}

		if (fax != null && fax.length() > 0  && TextUtil.stripNonNumerical(fax) == null) {
			errors.add(LocalizedText.getLocalizedString("ERR_FAX"));
		}

		if (email != null && email.length() > 0 && !TextUtil.isValidEmail(email)) {
			errors.add(LocalizedText.getLocalizedString("ERR_EMAIL"));
		}
		return errors;
	}



	/**
	 * accountFromRequest holds the submitted name and account holds the stored record. The stored
	 * record's own name is excused from the duplicate check, so saving an account under its
	 * current name passes.
	 */
	public static ArrayList validateAccount(ArrayList errors, Account accountFromRequest, Account account) {
		if (errors == null) {
			errors = new ArrayList();
		}
		if (accountFromRequest == null) {
			accountFromRequest = new Account();
		}

		if (account == null) {
			account = new Account();
		}

		String accountName = accountFromRequest.getAccountName();
		if (accountName == null) {
			errors.add(LocalizedText.getLocalizedString("ERR_ACC_NM_LOGIN_AND_PWRD_NULL"));			
		} else {
			// The bounds are inclusive: a one-character name fails and a 50-character name passes.
			if (accountName.length() > 50 || accountName.length() < 2) {
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS"));
			}
		}
		if (!TextUtil.isAllowed(accountName)) {
			errors.add(LocalizedText.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS"));
		}

		try {
			BridgegatePersister bg = BridgegatePersister.getInstance();
			boolean doesAccountExist = bg.doesAccountExist(accountName);
			if (doesAccountExist && !accountName.equals(account.getAccountName())) {
				errors.add(LocalizedText.getLocalizedString("FRG_ACC_NM_ENTERED_") + accountName + LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			BridgeGateController.notifyBridgeGateSupport("BridgeGate Portal Exception", e.getMessage());
			errors.add(LocalizedText.getLocalizedString("FRG_ACC_NM_ENTERED_") + accountName + LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
		}
		return errors;
	}


	public static ArrayList validateMsgQue(ArrayList errors, String messageQueueType, String messageQueue, Account account) {
		if (errors == null) {
			errors = new ArrayList();
		}

		if (account == null) {
			account = new Account();
		}

		account.getAccountId();
		// The queue rules are checked independently, so one name can collect several messages. For
		// example, "queue/" triggers only the trailing-slash rule, and "BRIDGEGATE" matches the
		// reserved-name rule because that comparison ignores case.
		if (messageQueue == null) {
			errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_NULL"));
		} else {
			if (messageQueue.length() > 200) {
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_LENGTH_GRTR_200_CHARS"));
			}
			if (messageQueue.length() == 0) {
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_BLANK"));
			}
			if (!FileUtil.validateQueueName(messageQueue)) {
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_INVALID_CHARS"));
			}

			if(messageQueue.equalsIgnoreCase("bridgegate")) {
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_NEEDS_MORE_THAN_BG"));
			}

			if(messageQueue.endsWith("/")) {
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_ENDS_WITH_SLASH"));
			}
		}

		// The persister checks run even when the queue name is null or has already failed a rule
		// above. An exception here is reported with the "already exists" message.
		try {
			AdminPersister ap = AdminPersister.getInstance();
			boolean doesMsgQueExist = ap.doesJMSMessageQueueExist(messageQueue, messageQueueType);
			if (doesMsgQueExist) {
				errors.add(LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_") + messageQueue + LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
			}

			boolean isMsgQueWellFormed = ap.isJMSMessageQueueWellFormed(messageQueue);
			if (!isMsgQueWellFormed) {
				errors.add(LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_IS_NOT_WELL_FORMED"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			BridgeGateController.notifyBridgeGateSupport("BridgeGate Portal Exception", e.getMessage());
			errors.add(LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_") + messageQueue + LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
		}

		return errors;
	}	/* validate message end */


	public static ArrayList<String> validateAuthService(AuthService authsvc) {
		ArrayList<String> errors = new ArrayList<String>();
		// authsvc and its parameter table must not be null, because both are read without checks.
		Hashtable<String, String> params = authsvc.getParameters();

		if (authsvc.getName() == null || authsvc.getName().trim().length() == 0) 
			errors.add("Service Name is required.");
		
		// Only the exact value "LDAP" is accepted as a type.
		if (authsvc.getType() == null || !"LDAP".equals(authsvc.getType())) 
			errors.add("Service Type is not selected.");
		
		// Every LDAP and SAML parameter is required whatever the type. Whitespace-only values
		// count as missing, and each missing one adds its own message, so a blank name plus a
		// missing CERT gives two messages.
		if (params.get("LDAP_HOST") == null || params.get("LDAP_HOST").trim().length() == 0)
			errors.add("LDAP Host is required.");
		
		if (params.get("LDAP_BASE_DN") == null || params.get("LDAP_BASE_DN").trim().length() == 0)
			errors.add("LDAP Base DN is required.");
		
		if (params.get("LDAP_UID_ATTRIBUTE") == null || params.get("LDAP_UID_ATTRIBUTE").trim().length() == 0)
			errors.add("LDAP UID Attribute is required.");
		
		if (params.get("LDAP_USER") == null || params.get("LDAP_USER").trim().length() == 0)
			errors.add("LDAP User is required.");
		
		if (params.get("LDAP_PASS") == null || params.get("LDAP_PASS").trim().length() == 0)
			errors.add("LDAP Password is required.");
		
		if (params.get("SAML_URL") == null || params.get("SAML_URL").trim().length() == 0) 
			errors.add("SAML Consumer URL is required.");
		
		if (params.get("ISSUER_ID") == null || params.get("ISSUER_ID").trim().length() == 0) 
			errors.add("SAML Issuer ID is required.");
		
		if (params.get("CERT") == null || params.get("CERT").trim().length() == 0) 
			errors.add("SAML Certificate is required.");
		
		if (params.get("GROUP") == null || params.get("GROUP").trim().length() == 0)
			errors.add("SAML Group is required.");
		
		if (params.get("DESTINATION") == null || params.get("DESTINATION").trim().length() == 0)
			errors.add("SAML Destination is required.");
		
		return errors;
	}

}//Validator ends
