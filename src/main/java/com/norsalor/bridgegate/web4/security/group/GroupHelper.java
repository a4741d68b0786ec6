package com.norsalor.bridgegate.web4.security.group;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;

import java.util.List;
import java.util.Locale;

/**
 * Answers whether a user may administer or view accounts.
 */
public class GroupHelper {

	/**
	 * @param user      the user asking
	 * @param accounts  the accounts to look at
	 * @param accountId the one account asked about, or null for any of them
	 * @param locale    the user's locale
	 * @return true if the user is the administrator of the account (of one of
	 *         the accounts when no account id is given)
	 */
	public boolean isAccountAdmin(User user, List<Account> accounts, String accountId, Locale locale) {
		if (user == null || accounts == null) {
			return false;
		}
		for (Account account : accounts) {
			if (account == null || (accountId != null && !accountId.equals(account.getAccountId()))) {
				continue;
			}
			if ((user.getId() != null && user.getId().equals(account.getAccountAdminUserId()))
					|| user.canAdminAccount(account.getAccountId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the user may see the account: an administrator sees
	 *         every account, other users the accounts they are given
	 */
	public boolean isAccViewable(User user, List<Account> accounts, String accountId, Locale locale) {
		if (user == null) {
			return false;
		}
		if (user.hasRight("ADMIN_RIGHTS")) {
			return true;
		}
		if (accounts == null || accountId == null) {
			return false;
		}
		for (Account account : accounts) {
			if (account != null && accountId.equals(account.getAccountId())) {
				return true;
			}
		}
		return false;
	}
}
