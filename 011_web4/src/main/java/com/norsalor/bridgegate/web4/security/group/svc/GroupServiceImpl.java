package com.norsalor.bridgegate.web4.security.group.svc;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.GroupHelper;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.email.EmailResponse;
import com.norsalor.email.EmailWriter;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Implementation of the group service: accounts, users, trading partners,
 * permissions and user events.
 */
public class GroupServiceImpl implements IGroupService {

	/*
	 * @getUsrAccountsList
	 * 
	 * @param _currUser: The user that is requesting the data
	 * 
	 * @param reqUsrId: The user id that the updated account is being requested
	 * for.
	 * 
	 * @param locale:
	 * 
	 * @return: An ArrayList that contains Accounts. This list will contain a
	 * list of Accounts that are flagged to determine whether the user for which
	 * the accounts are being pulled has access to the specified account.
	 * 
	 * This method returns the accounts visible to the current user, along with
	 * information on whether the requested user has access to each account and
	 * whether it is that user's default account (these are set on the account
	 * object)
	 */
	@Override
	public ArrayList<Account> getUsrAccountsList(User _currUser, String reqUsrId, String status, boolean restrict,
			Locale locale) throws CommandExecutionException {
		// The result is built in two passes: the first picks which accounts the caller may see,
		// the second marks each one with whether the requested user is linked to it and whether it
		// is that user's default. The flags are set on the same Account objects the persister
		// returned, and those objects are placed in a new list in the same order.
		try {
			ArrayList<Account> newAccountsDim = new ArrayList<Account>();

			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();

			ArrayList<Account> accounts = new ArrayList<Account>();

			// The branches are tried in order and the first matching right wins, so a caller
			// holding both ADMIN_RIGHTS and Account Admin always receives the unfiltered list and
			// the restrict filter is never applied to them. Passing null as the user id asks the
			// persister for accounts of every owner, filtered only by status.
			if (_currUser.hasRight("ADMIN_RIGHTS")) {
				accounts = ap.getAccounts(null, status);
			} else if (_currUser.hasRight("TP_ADMINISTRATOR_RIGHTS")) {
				accounts = ap.getAccounts(_currUser.getId(), status);
			} else if (_currUser.hasRight("Account Admin")) {
				accounts = ap.getAccounts(_currUser.getId(), status);
				// With restrict set, an Account Admin keeps only the accounts GroupHelper confirms
				// they administer, checked against the full linked list. For example, linked to
				// accounts A and B but admin only of A, the result is [A]. The check uses the
				// thread's LocaleContextHolder locale rather than the locale parameter.
				if (restrict) {
					ArrayList<Account> tmpList = accounts;
					accounts = new ArrayList<Account>();
			        GroupHelper grpHelper = new GroupHelper();
					for (Account tmp : tmpList) {
						boolean isAccAdmin = grpHelper.isAccountAdmin(_currUser, tmpList, tmp.getAccountId(), LocaleContextHolder.getLocale());
						if (isAccAdmin)
							accounts.add(tmp);
					}
				}
			} else {
				accounts = ap.getAccounts(_currUser.getId(), status);
			}
			// loop through the list of accounts, adding the user and default
			// account flags to each

			for (int i = 0; i < accounts.size(); i++) {
				Account accountSelect = (Account) accounts.get(i);
				String accountId = accountSelect.getAccountId();

				// A null reqUsrId skips all flagging, so the accounts come back with whatever flag
				// values they already carry. A non-numeric id throws NumberFormatException here,
				// which the outer catch turns into CommandExecutionException. The requested user
				// and that user's accounts are read again on every pass of the outer loop.
				if (reqUsrId != null) {
					
					User usr = ap.getUser(Integer.parseInt(reqUsrId));
					String defAccId = usr.getDefaultAccountId();

					// get all accounts for the user passed in and compare it
					// with
					// the account id under inspection.
					ArrayList usrAccs = ap.getAccounts(reqUsrId, status);
					for (int ii = 0; ii < usrAccs.size(); ii++) {
						Account usrAccount = (Account) usrAccs.get(ii);
						String usrAccountId = usrAccount.getAccountId();

						// if we have a match set the flag to true.
						if (usrAccountId != null && usrAccountId.equals(accountId)) {
							accountSelect.setUsrAccountFlag(true);
						}
						// This check sits inside the loop over the requested user's own accounts,
						// so the default flag is set only when that list has at least one entry.
						// For example, a user whose default id is 12 but who has no accounts with
						// the given status gets no default flag on account 12.
						if(defAccId != null && defAccId.equals(accountId)){
							accountSelect.setDefAccountFlag(true);
						}
					}
				}

				newAccountsDim.add(accountSelect);
			}

			return newAccountsDim;
		} catch (Exception e) {
			// Every failure, including a bad user id or a persister error, ends here and is
			// reported with the retrieve-all-accounts key followed by the raw exception message.
			e.printStackTrace();
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC")
							+ e.getMessage(),
					e);
		}
	}

	/*
	 * @getAccountsList
	 * 
	 * @param _user: The user whose information will be used
	 * 
	 * @param locale
	 * 
	 * @return: The array of accounts
	 * 
	 * @throws CommandExecutionException
	 */
	@Override
	public ArrayList<Account> getAccountsList(final User _user, final String status, final Locale locale)
			throws CommandExecutionException {
		// A null user leaves accounts null, so the caller receives null rather than an empty list;
		// admins get every account with the status, others only their linked ones.
		try {

			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();

			ArrayList<Account> accounts = null;
			if (_user != null && _user.hasRight("ADMIN_RIGHTS")) {
				accounts = ap.getAccounts(null, status);
			} else if (_user != null) {
				accounts = ap.getAccounts(_user.getId(), status);
			}

			return accounts;
		} catch (Exception e) {
			e.printStackTrace();
			// When the cause's message contains the text EXCEPTION_DB_CONN, the exception thrown
			// carries only the localized connection message and no cause; otherwise the generic
			// key is combined with the raw message and the cause is kept.
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			throw new CommandExecutionException(LocalizedText.getLocalizedString(
					"ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
		}
	}

	/*
	 * @getSortUsrAccounts
	 * 
	 * @param _user: The user whose accounts will be flagged
	 * 
	 * @param locale
	 * 
	 * @return: All accounts, sorted by default account flag, user account flag
	 * and account name
	 * 
	 * @throws CommandExecutionException
	 */
	@Override
	public ArrayList getSortUsrAccounts(final User _user, final String status, final Locale locale)
			throws CommandExecutionException {
		// Unlike getUsrAccountsList, the base list is every account with the given status
		// regardless of the caller's rights; only the flags depend on the passed user.
		try {

			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();
			ArrayList<Account> newAccountsDim = new ArrayList<Account>();

			ArrayList accounts = ap.getAccounts(null, status);

			// loop through the list of accounts, adding the user and default
			// account flags to each

			for (int i = 0; i < accounts.size(); i++) {
				Account accountSelect = (Account) accounts.get(i);
				// With a null user id no flags are set, so the chain below orders the accounts by
				// name alone. The user's default is read through getDefaultAccount here and
				// compared against account ids, and the user record plus its account list are
				// loaded again for each account.
				if (_user.getId() != null) {

					String accountId = accountSelect.getAccountId();
					User usr = ap.getUser(Integer.parseInt(_user.getId()));
					String defAccId = usr.getDefaultAccount();

					// get all accounts for the user passed in and compare it
					// with
					// the account id under inspection.
					ArrayList usrAccs = ap.getAccounts(_user.getId(), status);
					for (int ii = 0; ii < usrAccs.size(); ii++) {
						Account usrAccount = (Account) usrAccs.get(ii);
						String usrAccountId = usrAccount.getAccountId();

						// if we have a match set the flag to true.
						if (usrAccountId != null && usrAccountId.equals(accountId)) {
							accountSelect.setUsrAccountFlag(true);
						}
						
						//set the default account flag, for sorting, like above
						if(defAccId != null && defAccId.equals(accountId)){
							accountSelect.setDefAccountFlag(true);
						}
					}

				}
				newAccountsDim.add(accountSelect);
				// The chain sorts by defAccountFlag descending, then usrAccountFlag descending,
				// then accountName ascending. For example, default account Z, linked account M and
				// unlinked accounts B and A end up as Z, M, A, B. The sort runs after each
				// addition, so the order after the last pass is the complete one.
				ComparatorChain chain = new ComparatorChain();
				chain.addComparator(new BeanComparator("defAccountFlag", new ReverseComparator(new ComparableComparator())));
				chain.addComparator(new BeanComparator("usrAccountFlag", new ReverseComparator(new ComparableComparator())));
				chain.addComparator(new BeanComparator("accountName"));
				Collections.sort(newAccountsDim, chain);
				
			}

			return newAccountsDim;

		
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString( "", locale ) +
					e.getMessage(), e);
		}
	}

	/**
	 * The accounts argument has two forms: when non-empty it is treated as a list of account id
	 * strings to load one by one, and when null or empty the accounts are queried by the caller's
	 * rights and arrive as Account objects. Passing Account objects in a non-empty list would fail
	 * on the String cast inside the loop.
	 */
	@Override
	public ArrayList getAccountsWithUsrsList(User _user, ArrayList accounts, final String status,
			Locale locale) throws CommandExecutionException {
		try {
			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();
			boolean fromSession = false;

			if (accounts != null && accounts.size() > 0) {
				fromSession = true;
			}

			if (!fromSession) {
				if (_user.hasRight("ADMIN_RIGHTS")) {
					accounts = ap.getAccounts(null, status);
				} else {
					accounts = ap.getAccounts(_user.getId(), status);
				}
			}

			// create an array list of the users for the account
			ArrayList usersForAccount = new ArrayList();

			// create out the array list of accounts to return
			ArrayList returnList = new ArrayList();
			
			
			// The iterator walks either the ids given in the argument or the freshly loaded
			// Account objects; fromSession decides which kind next() yields.
			Iterator i = accounts.iterator();

			while (i.hasNext()) {
				Account _account;
				if (fromSession) {
					_account = ap.getAccount((String) i.next());
				} else {
					_account = (Account) i.next();
				}
				// ensure the user has rights over this account.
				_user = ap.setAccountAdminForActiveAccount(_user, _account.getAccountId());
				// Users with ADMIN_RIGHTS or Account Admin for this account get its full user list
				// from the store. Anyone else has themselves appended to the usersForAccount
				// variable, which is declared once outside the loop, and that list is attached.
				// When the returned user is null, the account is still added but no list is set on
				// it.
				if (_user != null && (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("Account Admin"))) {
					usersForAccount = ap.getUsersForAccount(_account.getAccountId());
					_account.setUsersList(usersForAccount);
				} else if (_user != null) {
					usersForAccount.add(_user);
					_account.setUsersList(usersForAccount);
				}				

				returnList.add(_account);
			}

			return returnList;
		} catch (Exception e) {
			// append the error with the current locale.
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			throw new CommandExecutionException(LocalizedText.getLocalizedString(
					"ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
		}
	}

	/*
	 * getSinAccWithDependants
	 * 
	 * @param _user: The current user who is requesting access to the account
	 * data
	 * 
	 * @param accountId: The account id that is being requested
	 * 
	 * @param status: The status of the account to retrieve
	 * 
	 * @param locale
	 * 
	 * @throws UserInputValidationException: In the event the input validation
	 * fails
	 * 
	 * @throws CommandExecutionException
	 */
	@Override
	public Account getSinAccWithDependants(User _user, String accountId, final String status, Locale locale)
			throws CommandExecutionException, UserInputValidationException {
		// The inner try turns any failure to load the account, its address or its admin user into
		// a MSG_NO_AUTH validation error, so the caller sees the same message for a missing
		// account and for one it may not view. The outer catches re-create
		// UserInputValidationException from its message alone, keeping it apart from the generic
		// Exception catch that wraps everything else.
		try {
			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();

			// create an array list of the users for the account
			ArrayList<User> usersForAccount = new ArrayList<User>();

			Account _account;
			try {
				_account = ap.getAccount(accountId);
				if (_account == null) {
					// A null account is treated like a lookup failure so that it leaves through
					// the same MSG_NO_AUTH path instead of failing later on a null reference.
					throw new Exception();
				}
				_account.setAccountAddress(ap.getAddress(_account.getAccountAddressId()));
				_account.setAccountAdminUser(ap.getUser(_account.getAccountAdminUserId()));
			} catch (Exception e) {
				Log.debug(this.getClass(), "Failed. Account " + accountId
						+ " cannot be viewed due to being an invalid account for user level."); 
				throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH", locale));
			}
			
			// The assert is only checked when assertions are enabled; otherwise a null user fails
			// on the next line and ends in the generic catch.
			assert _user != null;
			// Three tiers: ADMIN_RIGHTS sees every user of the account, Account Admin sees every
			// user except those holding ADMIN_RIGHTS, and any other caller must pass the
			// GroupHelper viewability check and then sees only themselves. In the first two tiers
			// the internal user is removed afterwards by removeInternalUsers.
			if (_user.hasRight("ADMIN_RIGHTS")) {
				usersForAccount = ap.getUsersForAccount(accountId);
				// set the active account. This is done here because otherwise
				// the account would not be available
				// to provide a reference to the return structure.
				ArrayList<User> newUsersForAcc = new ArrayList<User>();
				for (User anUsersForAccount : usersForAccount) {
					// Each listed user has this account set as active so every entry in the
					// returned structure points back to the account being viewed.
					anUsersForAccount.setActiveAccount(_account);
					newUsersForAcc.add(anUsersForAccount);
				}
				_account.setUsersList(removeInternalUsers(newUsersForAcc));

			} else if (_user.hasRight("Account Admin")) {
				usersForAccount = ap.getUsersForAccount(accountId);
				// set the active account. This is done here because otherwise
				// the account would not be available
				// to provide a reference to the return structure.
				// also, filter out users that have ADMIN_RIGHTS
				ArrayList<User> newUsersForAcc = new ArrayList<User>();
				for (User anUsersForAccount : usersForAccount) {
					// Users with ADMIN_RIGHTS are left out here, so an Account Admin never sees or
					// receives system administrators in the account's user list.
					if (!anUsersForAccount.hasRight("ADMIN_RIGHTS")) {
						anUsersForAccount.setActiveAccount(_account);
						newUsersForAcc.add(anUsersForAccount);
					}
				}
				_account.setUsersList(removeInternalUsers(newUsersForAcc));

			} else {
				// check to make sure the user has been granted access to
				// the account being
				// requested.
                GroupHelper grpHelper = new GroupHelper();
				// The viewability check runs against the caller's own account list held on the
				// User object, not a fresh query, so that list must be loaded before this call.
				if (!grpHelper.isAccViewable(_user, _user.getAccounts(), accountId, locale)) {
					Log.debug(this.getClass(), "Failed. Account " + accountId
							+ " cannot be viewed due to being an invalid account for user level."); 
					throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH", locale));

				}

				_user.setActiveAccount(_account);
				usersForAccount.add(_user);
				_account.setUsersList(usersForAccount);
			}

			return _account;
		} // end of catch block
		catch (UserInputValidationException e) {
			// append the error with the current locale.
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			// append the error with the current locale.
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			throw new CommandExecutionException(LocalizedText.getLocalizedString(
					"ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
		}
	}

	/*
	 * getSinUsrWithAccounts
	 * 
	 * @param userId: The userId that is being requested
	 * 
	 * @param locale
	 * 
	 * @throws UserInputValidationException: If validation fails
	 * 
	 * @throws CommandExecutionException
	 */
	@Override
	public User getSinUsrWithAccounts(final String userId, final String status, Locale locale)
			throws CommandExecutionException, UserInputValidationException {
		// Any failure while loading the user or that user's accounts is reported as MSG_NO_AUTH. A
		// null user from the lookup also lands there, because reading its id throws inside the
		// inner try.
		try {
			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();

			User _user;
			try {
				_user = ap.getUser(userId);
				ArrayList accounts;
				// The accounts are filtered by the given status and replace whatever account list
				// the loaded User carried.
				accounts = ap.getAccounts(_user.getId(), status);
				_user.setAccounts(accounts);

			} catch (Exception e) {
				Log.debug(this.getClass(), "Failed. UserId " + userId + " cannot be requested due to an invalid id."); 
				throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH", locale));
			}

			return _user;
		} catch (UserInputValidationException e) {
			// append the error with the current locale.
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			// append the error with the current locale.
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_GET_") + e.getMessage(), e);
		}
	}
	
	@Override
	public User getSingleUsr(String userId, Locale locale) throws CommandExecutionException, UserInputValidationException {
		// Only exceptions thrown by the lookup are mapped to MSG_NO_AUTH; if the persister returns
		// null instead of throwing, null is returned to the caller unchanged.
		try {
			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();

			User _user;
			try {
				_user = ap.getUser(userId);
			}
			catch (Exception e) {
				Log.debug(this.getClass(), "Failed. UserId " + userId + " cannot be requested due to an invalid id."); 
				throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH", locale));
			}

			return _user;
		} catch (UserInputValidationException e) {
			// append the error with the current locale.
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			// append the error with the current locale.
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_GET_") + e.getMessage(), e);
		}
	}

	/*
	 * @validateAccountAccess
	 * 
	 * @param _user: The User that has a presence
	 * 
	 * @param accountId: The Account id that is being reference
	 * 
	 * @param locale
	 * 
	 * @return: a boolean if the account and the user are a part of the same
	 * unit
	 * 
	 * @throws CommandExecutionException
	 */
	@Override
	public boolean validateAccountAccess(User _user, String accountId, Locale locale)
			throws CommandExecutionException {
		// Authorization has two routes. Callers holding ADMIN_RIGHTS or Account Admin for this
		// account are authorized when the account exists at all; everyone else must find the id
		// among their own ACTIVE accounts. For example, a plain user linked to account 12 while it
		// is inactive gets false.
		try {
			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();

			boolean isAuthorized = false;

			// The rights checked below are those of the returned object, which reflect the given
			// account; a null return leaves isAuthorized false.
			_user = ap.setAccountAdminForActiveAccount(_user, accountId);
			if (_user != null && accountId != null
					&& (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("Account Admin"))) {
				Account _account = ap.getAccount(accountId);

				// set the system to authorized if the user is an administrator
				if (_account != null) {
					isAuthorized = true;
				}
			} else if (_user != null) {
				// The status ACTIVE is fixed here, so links to accounts in any other status never
				// grant access through this branch.
				Account[] _accounts = (Account[]) ap.getAccounts(_user.getId(), "ACTIVE").toArray(new Account[0]);
				// we now need to iterate through all of the accounts in search
				// of a
				// match
				for (int i = 0; i < _accounts.length; i++) {
					assert accountId != null;
					// Comparison is exact and case-sensitive on the id string, and the loop stops
					// at the first match.
					if (accountId.equals(_accounts[i].getAccountId())) {
						isAuthorized = true;

						// break out of the loop.
						break;
					}
				} // end of for loop
			}

			return isAuthorized;
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}

			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("", locale) + e.getMessage(), e);
		}
	}

	/*
	 * getAccTradingPartners @returns: a list of trading partners IDs associated
	 * with this account @throws CommandExecutionException
	 */

	@Override
	public ArrayList getAccTradingPartners(User _user,
			final Account incomingAccount, final String status, final Locale locale) throws CommandExecutionException {
		// Produces a sorted list of distinct trading partner ids for the account. The source
		// depends on rights: a caller lacking all five rights listed gets only partners assigned
		// to them in this account, while any of those rights yields every partner of the account.
		try {
			// retrieve all trading partners
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			AdminPersister ap = AdminPersister.getInstance();
			ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
			ArrayList<String> uniqueTPList = new ArrayList<String>();
			// The user object is replaced by the one returned for this account, so Account Admin
			// is judged per account before the rights test below.
			_user = ap.setAccountAdminForActiveAccount(_user, incomingAccount.getAccountId());
			// if the user has neither system admin, trading partner nor
			// account admin rights, they can only view the trading partners
			// that they have been given rights permission for.
			ArrayList tpList = null;
			if ( (!_user.hasRight("ADMIN_RIGHTS"))&&
					(!_user.hasRight("TRADING_PARTNER_RIGHTS"))&&
					(!_user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")) &&
					(!_user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")) && 
					(!_user.hasRight("Account Admin")) ) {
				tpList = tp
						.getTradingPartnerListForUserId(incomingAccount.getAccountId(),
								_user.getId());
				
				accountTPIList = tpList;
			} else {
				// Partner data is two levels deep: the account's list holds TradingPartnerInfo
				// entries, each carrying its own inner list, and only the inner entries are
				// collected.
				Account _account = tp.getTradingPartnerInfo(incomingAccount);
				ArrayList tps = _account.getTradingPartnerInfoList();

				for (int i = 0; i < tps.size(); i++) {
					TradingPartnerInfo tradingPartner = (TradingPartnerInfo) tps
							.get(i);

					ArrayList innerTPList = tradingPartner
							.getTradingPartnerInfoList();

					accountTPIList.addAll(innerTPList);

				}
			}

			Iterator itr = accountTPIList.iterator();
			while (itr.hasNext()) {
				TradingPartnerInfo tpi = (TradingPartnerInfo)itr.next();
				String tpname = tpi.getTradingPartnerId();
				// Null and empty ids are dropped, and List.contains keeps only the first copy of
				// each id. For example, ids [B, A, B, empty] become [B, A], then [A, B] after
				// sorting.
				if(tpname != null && tpname.length() > 0 && !uniqueTPList.contains(tpname)){
					uniqueTPList.add(tpname);
				}
			}
			
			// String natural order is case-sensitive, so uppercase ids sort before lowercase ones:
			// [b, Z] becomes [Z, b].
			Collections.sort(uniqueTPList);
			return uniqueTPList;
		} catch (Exception e) {
			e.printStackTrace();

			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString( "", locale ) + e.getMessage(), e);
		}
	}
	
	@Override
	public ArrayList getAccTPIList(User _user,
			final Account incomingAccount, final Locale locale) throws CommandExecutionException {
		// retrieve all trading partners
		ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
		// Same rights split as getAccTradingPartners, but the TradingPartnerInfo entries are
		// returned as they are, without de-duplication or sorting, and a null account or null
		// entry is skipped rather than throwing.
		try {
			
			
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			AdminPersister ap = AdminPersister.getInstance();
			_user = ap.setAccountAdminForActiveAccount(_user, incomingAccount.getAccountId());
			// if the user has neither system admin, trading partner nor
			// account admin rights, they can only view the trading partners
			// that they have been given rights permission for.
			ArrayList tpList = null;
			if ( (!_user.hasRight("ADMIN_RIGHTS"))&&
					(!_user.hasRight("TRADING_PARTNER_RIGHTS"))&&
					(!_user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")) &&
					(!_user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")) && 
					(!_user.hasRight("Account Admin")) ) {
				tpList = tp
						.getTradingPartnerListForUserId(incomingAccount.getAccountId(),
								_user.getId());
				accountTPIList = tpList;
			} else {
				Account _account = tp.getTradingPartnerInfo(incomingAccount);
				// A null result for the account leaves the list empty, so privileged callers then
				// receive an empty list.
				if (_account != null)
				{
				    ArrayList tps = _account.getTradingPartnerInfoList();
				    
				    for (int i = 0; i < tps.size(); i++) {
				    	TradingPartnerInfo tradingPartner = (TradingPartnerInfo) tps.get(i);
				    	if (tradingPartner != null)
				    	{
					    	ArrayList innerTPList = tradingPartner
					    			.getTradingPartnerInfoList();
					    	
					    	accountTPIList.addAll(innerTPList);
				    	}
				    	
				    }
				}
			}

			return accountTPIList;
		} catch (Exception e) {
			accountTPIList = new ArrayList<TradingPartnerInfo>();
			
			e.printStackTrace();

			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString( "", locale ) + e.getMessage(), e);
		}
	}
	
	
	@Override
	public ArrayList getDistinctTradingPartnerKeysAndSearchableForAccountName(User _user,
			Account account, final Locale locale) throws CommandExecutionException {
		
		// The result is whatever the persister returns for the account's name; no rights check is
		// made on the passed user.
		ArrayList<HashMap> accountTPKList = new ArrayList<HashMap>();
		try {
			// retrieve the distinct trading partner keys
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();

			
			accountTPKList = tp.getDistinctTradingPartnerKeysAndSeachableForAccountName(account.getAccountName());
			

			return accountTPKList;
		} catch (Exception e) {
			accountTPKList = new ArrayList<HashMap>();
			
			e.printStackTrace();

			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString( "", locale ) + e.getMessage(), e);
		}
		
	}
	

	@Override
	public boolean deleteKeyForAllTradingPartnersInAccount(User _user,
			String reqFieldKey, String accountName, final Locale locale) throws CommandExecutionException {
		
		boolean success = false;
		
		// Returns false without throwing when the caller may not change the account, so callers
		// must check the boolean to know whether anything was deleted.
		try {

			
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			// The account id is looked up from the name only so that canAdminAccount can be asked
			// about it; the delete itself works on the name.
			String accountId = tp.getAccountIdForAccountName(accountName);
			BridgegatePersister.getInstance();
			// Permission rule shared by the trading partner edit methods: ADMIN_RIGHTS or
			// TRADING_PARTNER_RIGHTS allow any account, while Account Admin allows only accounts
			// the user can administer.
			if (_user.hasRight("ADMIN_RIGHTS")
				  || (_user.hasRight("TRADING_PARTNER_RIGHTS"))  
					    || ((_user.hasRight("Account Admin")) && (_user.canAdminAccount(accountId))))
			{
				success = tp.deleteKeyForAllTradingPartnersInAccount(reqFieldKey, accountName);	    
			}
			
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
		
	}
	

	/*
	 * getAccountsFilteredList
	 * 
	 * @Description: Return a map of account id to account name for the
	 * accounts of the incoming user @param _user @param locale @return @throws
	 * CommandExecutionException
	 */
	@Override
	public LinkedHashMap getAccountsFilteredList(final User _user, final String status,
			final Locale locale) throws CommandExecutionException {
		// Builds an id-to-name map in the order the persister returns the accounts; LinkedHashMap
		// keeps that order for display. A repeated id keeps its first position and takes the later
		// name.
		try {

			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();

			ArrayList accounts = null;
			// A null user leaves accounts null, and iterating it below throws, which is reported
			// through the retrieve-accounts error.
			if (_user != null && _user.hasRight("ADMIN_RIGHTS")) {
				accounts = ap.getAccounts(null, status);
			} else if (_user != null) {
				accounts = ap.getAccounts(_user.getId(), status);
			}

			LinkedHashMap<String, String> filteredMap = new LinkedHashMap<String, String>();

			Iterator it = accounts.iterator();
			while (it.hasNext()) {
				Account _account = (Account) it.next();
				filteredMap.put(_account.getAccountId(), _account.getAccountName());
			}

			return filteredMap;
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			throw new CommandExecutionException(LocalizedText.getLocalizedString(
					"ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
		}
	}

	/**
	 * removeInternalUsers
	 * 
	 * @Description: Remove the internal users from the incoming user list
	 *               @param users
	 * @return ArrayList<User>
	 */
	private ArrayList<User> removeInternalUsers(ArrayList<User> users) {
		// Returns a new list in the original order without entries whose user name matches the
		// fixed internal name, ignoring case. StringUtils.equalsIgnoreCase treats a null name as
		// not equal, so users without a name are kept.
		ArrayList<User> retUsers = new ArrayList<User>();
		for (User _user : users) {
			if (!StringUtils.equalsIgnoreCase(_user.getUserName(), "adminoi")) {
				retUsers.add(_user);
			}
		}
		return retUsers;
	}
	
	/**
	 * User lookup without filling in the user permissions.
	 * @param _currUser
	 * @return
	 * @throws CommandExecutionException
	 */
	@Override
	public ArrayList<User> getAllUsersList(User _currUser, String orderBy, final Locale locale) throws CommandExecutionException {
		// Uses false, so the users come back without their permissions filled in.
		return getAllUsersList(_currUser, orderBy, locale, false);
	}
	
	/**
	 * getAllUsersList
	 * 
	 * @Description: get a list of the system users visible to the current
	 *               user. Administrators see all users.
	 * @param _currUser
	 * @param locale
	 * @return ArrayList
	 * @throws CommandExecutionException
	 */
	@Override
	public ArrayList<User> getAllUsersList(User _currUser, String orderBy, final Locale locale, boolean fillinUserPermissions)
			throws CommandExecutionException {
		// Scope depends on the caller: ADMIN_RIGHTS gets the persister's web user list in the
		// requested order; a TP administrator with no accounts to administer gets plain tpusr
		// users of their own accounts; everyone else gets the users of the accounts they
		// administer. Users holding ADMIN_RIGHTS are excluded from both non-admin paths.
		try {
			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();
			ArrayList<User> allUsers = new ArrayList<User>();
            if (_currUser.hasRight("ADMIN_RIGHTS")) {
                Log.debug(this.getClass(), "User is BG Admin=" + _currUser.getUserName());
				// orderBy is passed straight to the persister and is only used on this path; the
				// non-admin paths keep account order and then user order within each account.
				allUsers = ap.getUserListForWeb(orderBy, fillinUserPermissions);
			} else {
			    // The accounts this caller administers decide between the two non-admin paths
			    // below.
			    ArrayList<String> userAdminAccounts = ap.getUserAccountsToAdmin(_currUser.getId());
			    if (_currUser.hasRight("TP_ADMINISTRATOR_RIGHTS") && (userAdminAccounts == null || userAdminAccounts.isEmpty())) {
			        // tp admin without admin accounts: the plain tp users of all accounts it belongs to
                    ArrayList<String> userAccountIds = _currUser.getAccountIDs();
                    for (String accountId : userAccountIds) {
                        // The persister receives the negation of fillinUserPermissions; the same
                        // inverted flag is passed in the other branch.
                        ArrayList<User> usersForAccount = ap.getUsersForAccount(accountId, !fillinUserPermissions);
                        for (User user : usersForAccount) {
                             // Only users of type tpusr (ignoring case) that are not already
                             // collected and do not hold ADMIN_RIGHTS are considered; contains
                             // relies on User.equals to detect the same user arriving from a
                             // second account.
                             if ("tpusr".equalsIgnoreCase(user.getType()) && !allUsers.contains(user) && (!user.hasRight("ADMIN_RIGHTS"))) {
                                 // Account Admin is recorded on the user object from the
                                 // persister's check and then used as the filter, so on this path
                                 // account admins are never listed.
                                 user.setRight("Account Admin", ap.isUserAccountAdmin(user));
                                 if (!user.hasRight("Account Admin") && !user.hasRight("ADMIN_RIGHTS")) {
                                     allUsers.add(user);
                                 }
                            }
                        }
                    }
                }
                else {
    			    // list all users belong to user's admin accounts
                    for (String accountId : userAdminAccounts) {
                        ArrayList<User> usersForAccount = ap.getUsersForAccount(accountId, !fillinUserPermissions);

                        for (User user : usersForAccount) {
                            if (!allUsers.contains(user) && !user.hasRight("ADMIN_RIGHTS")) {
                                // Here account admins are kept, but the Account Admin right is set
                                // on each so the caller can tell them apart.
                                user.setRight("Account Admin", ap.isUserAccountAdmin(user));
                                allUsers.add(user);
                            }

                        }
                    }
                }
            }
			// The internal user is removed from all three paths in one place.
			return this.removeInternalUsers(allUsers);
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}

			throw new CommandExecutionException(
					LocalizedText.getLocalizedString( "", locale ) + e.getMessage(), e);
		}
	}

	@Override
	public List<Account> getAllAccountsWithUserEvents()
			throws CommandExecutionException {
		
    	// Errors are logged at debug level and swallowed, so the caller gets an empty list instead
    	// of an exception even though the method declares one.
    	List<Account> userEventAccounts = new ArrayList<Account>();
		try {
			userEventAccounts = UserEventPersister.getInstance().getAccountsWithEvents();
		} catch (Exception e) {
			Log.debug(this.getClass(), e);
		}
    	return userEventAccounts;
	}
	
	@Override
	public List<User> getAllUserEventUsers()
			throws CommandExecutionException {
		
    	List<User> userEventUsers = new ArrayList<User>();
		try {
			userEventUsers = UserEventPersister.getInstance().getUsersWithEvents();
		} catch (Exception e) {
			Log.debug(this.getClass(), e);
		}
    	return userEventUsers;
	}

	@Override
	public List<String> getAllUserGrp()
			throws CommandExecutionException {
		
		List<String> userGrps = new ArrayList<String>();
		try {
			userGrps = AdminPersister.getInstance().getGroupUserNames();
			
			// Orders group names case-insensitively, and when two names differ only by case the
			// all-lowercase one comes first. For example, [Sales, admin, sales] becomes [admin,
			// sales, Sales].
			Collections.sort(userGrps, new Comparator<String>() {

				@Override
				public int compare(String o1, String o2) {
					// names equal ignoring case: the lower case one comes first
					if (o1.toLowerCase().equals(o2.toLowerCase()) ) {
						if (o1.toLowerCase().equals(o1))
							return -1;
						else
							return 1;
					} else {
						return o1.toLowerCase().compareTo(o2.toLowerCase());
					}
					
				}
			});
			
		} catch (Exception e) {
			// A failing lookup or sort leaves userGrps as it was at that point, so the caller may
			// receive an empty or unsorted list.
			Log.debug(this.getClass(), e);
		}
		return userGrps;
	}
	
	@Override
	public List<String> getAllUserEventTypes()
			throws CommandExecutionException {
		
    	List<String> userEventTypes = new ArrayList<String>();
		try {
			userEventTypes = UserEventPersister.getInstance().getUserEventTypes();
		} catch (Exception e) {
			Log.debug(this.getClass(), e);
		}
    	return userEventTypes;
	}
	/*
	 * getPermissionsList
	 * 
	 * @Description: Create the permissions list for returning for the incoming
	 * user.
	 * 
	 * @param _currUser
	 * 
	 * @param restrict: true means to restrict the list to the user's own permissions
	 * 
	 * @param locale
	 * 
	 * @return returnedMap : map of the permissions, protocols, folder permissions and
	 * the permission groups
	 * 
	 * @throws CommandExecutionException
	 */
	@Override
	public Map getPermissionsList(User _currUser, boolean restrict,
			final Locale locale) throws CommandExecutionException {
		// Splits the full permission map into seven display maps. With restrict the caller's own
		// rights are shown: protocols go to PROTOCOLS, everything else to PERMISSIONS and its
		// groups, subject to the feature flags, and FOLDER_PERMISSIONS stays empty. Without
		// restrict every permission is listed, folder permissions go only to FOLDER_PERMISSIONS,
		// and no feature flags are applied.
		try {
			// selection custom permissions
			AdminPersister ap = AdminPersister.getInstance();
			// LinkedHashMap keeps the persister's order, and each sub-map is filled in that same
			// order.
			LinkedHashMap entireMap = ap.getPermissionsMap();
			LinkedHashMap permMap = new LinkedHashMap();
			LinkedHashMap protMap = new LinkedHashMap();
			LinkedHashMap returnedMap = new LinkedHashMap();
			LinkedHashMap permMapFolder = new LinkedHashMap();
			LinkedHashMap permMapDashboard = new LinkedHashMap();
			LinkedHashMap permMapOperations = new LinkedHashMap();
			LinkedHashMap permMapAdministration = new LinkedHashMap();
			LinkedHashMap permMapSupport = new LinkedHashMap();
			
			// Iterate over the map returned above and sort each permission
			// into the maps returned for display
			for (Iterator i = entireMap.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();

				// Does the user have this permission.
				if (BooleanUtils.isTrue(restrict)) {
					if (_currUser.hasRight((String) entry.getKey())) {

						// skip BAM, cloud drive and connect permissions
						// when that feature is not active.
						if (!User.isProtocol((String) entry.getKey())) {
							// Each of the three clauses reads as "not of this kind, or this
							// feature is active". For example, a BAM permission held by the user
							// while isBAMActive is false is skipped entirely and appears in no
							// map.
							if ((!User.isBAM((String) entry.getKey())
									|| (User.isBAM((String) entry.getKey()) && BridgeGateController.isBAMActive))
								&& ((!User.isCLOUDDRIVE((String) entry.getKey())
										|| (User.isCLOUDDRIVE((String) entry.getKey()) && BridgeGateController.isCloudDriveActive))
								&& ((!User.isCONNECT((String) entry.getKey())
										|| (User.isCONNECT((String) entry.getKey()) && BridgeGateController.isConnectActive)))))
							{
								// A permission can land in several group maps when more than one
								// classifier matches it; the group maps are not exclusive.
								permMap.put(entry.getKey(), entry.getValue());
								if (User.isDashboard((String) entry.getKey())) {
									permMapDashboard.put(entry.getKey(), entry.getValue());
								}								
								if (User.isOperation((String) entry.getKey())) {
									permMapOperations.put(entry.getKey(), entry.getValue());
								}								
								if (User.isAdministration((String) entry.getKey())) {
									permMapAdministration.put(entry.getKey(), entry.getValue());
								}								
								if (User.isSupport((String) entry.getKey())) {
									permMapSupport.put(entry.getKey(), entry.getValue());
								}
							}
						} else {
							protMap.put(entry.getKey(), entry.getValue());
						}
					}
				} else {
							
					if (!User.isProtocol((String) entry.getKey())) {
						// Folder permissions are kept out of PERMISSIONS in the unrestricted
						// listing and appear only in FOLDER_PERMISSIONS below.
						if (!User.isFolder((String) entry.getKey())) {
							permMap.put(entry.getKey(), entry.getValue());
						}
						if (User.isDashboard((String) entry.getKey())) {
							permMapDashboard.put(entry.getKey(), entry.getValue());
						}
						if (User.isOperation((String) entry.getKey())) {
							permMapOperations.put(entry.getKey(), entry.getValue());
						}
						if (User.isAdministration((String) entry.getKey())) {
							permMapAdministration.put(entry.getKey(), entry.getValue());
						}
						if (User.isSupport((String) entry.getKey())) {
							permMapSupport.put(entry.getKey(), entry.getValue());
						}
					
						if (User.isFolder((String) entry.getKey())) {
							permMapFolder.put(entry.getKey(), entry.getValue());
						}						
					}  else {
						protMap.put(entry.getKey(), entry.getValue());
					}
				}

			}

			// These keys form the contract with the view; any rename must be made on both sides.
			returnedMap.put("PERMISSIONS", permMap);
			returnedMap.put("PROTOCOLS", protMap);
			returnedMap.put("FOLDER_PERMISSIONS", permMapFolder);
			returnedMap.put("DASHBOARD_GROUP", permMapDashboard);
			returnedMap.put("OPERATIONS_GROUP", permMapOperations);
			returnedMap.put("ADMINISTRATION_GROUP", permMapAdministration);
			returnedMap.put("SUPPORT_GROUP", permMapSupport);

			return returnedMap;

		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
			}
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString( "", locale ) + e.getMessage(), e);
		}
	}

	@Override
	public void deleteUserPermanent(User _user, User _currUser, Locale locale)
			throws CommandExecutionException, UserInputValidationException {

		// get the admin persister instance.
		AdminPersister ap = AdminPersister.getInstance();
		try {
			// isDeletable with ALL decides whether the user can be removed; when it refuses, the
			// user is told to delete accounts first and nothing is deleted.
			if (!_user.isDeletable(_currUser, "ALL")) {
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_MUST_DEL_ACC_BEFORE_DEL_USR", locale));
			}
			ap.deleteUser(_user);
		} catch (UserInputValidationException e) {
			// append the message to the current validation message.
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			// The message joins the localized key, the user name and the raw exception text
			// without separators.
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("EXCEPTION_USER_DEL_", locale) + _user.getUserName() + e.getMessage(),
					e);
		}

	}

	@Override
	public User storeUser(final User _user, final Locale locale) throws CommandExecutionException,
			UserInputValidationException {
		// Delegates with a null connection, so the persister calls without a connection are used
		// and run outside any caller transaction.
		return this.storeUser(null, _user, locale);
	}
	
	@Override
    public User storeUser(Connection conn, User _user, final Locale locale) throws CommandExecutionException,
		UserInputValidationException {
		
		// get the admin persister instance.
		AdminPersister ap = AdminPersister.getInstance();
		TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
		// The create flag is true unless the default account already has a trading partner whose
		// name equals the account name, ignoring case. For example, account Sales with partners
		// [sales, Ops] gives create false, so no default partner is added again.
		String defaultAccount = _user.getDefaultAccount();
		
		boolean create = true;
		List<String> existingTPList = tp.getTradingPartnerNamesForAccountName(defaultAccount);
		if (existingTPList != null && existingTPList.stream().anyMatch(tPrtnr -> tPrtnr.equalsIgnoreCase(defaultAccount))) {
			create = false;
		}
		// The flag is read before persisting because the object held afterwards may be a different
		// instance; it is copied back near the end.
		boolean isCreateNewTP = _user.isCreateNewTP();

		// modify an existing user using the values provided.
		if (_user.getId() != null && _user.getId().length() != 0) {
			try {
				
				// ensure the user isn't trying to change email to an
				// existing user's email. If that is the case
				// tell the client the email is already in use and cannot be
				// used.
				User userEmailCheck = null;
				// Lookup failures are ignored, so a failed email lookup counts as no conflict.
				try
				{
					if (_user.getEmail() != null && !_user.getEmail().isEmpty() )
					{
						userEmailCheck = ap.getUserWithoutPassword(_user.getEmail());
					}
				}
				catch (Exception e){
				}
				// A match only conflicts when it belongs to a different id, so a user may keep
				// their own email. The message shows the email first and then the name of the user
				// who already has it.
				if(_user.getEmail() != null && !_user.getEmail().isEmpty() && (userEmailCheck != null && !userEmailCheck.getId().equals(_user.getId())) ) {
					DynamicText dt = new DynamicText(
							LocalizedText.getLocalizedString("ERR_USR_EMAIL_EXISTS", locale));
					dt.setNextPlaceHolder(_user.getEmail());
					dt.setNextPlaceHolder(userEmailCheck.getUserName());
					throw new UserInputValidationException(
							dt.getText());
				}

				// A supplied connection keeps the write in the caller's unit of work, as
				// createAccount does with its pooled connection.
				if (conn != null) {
					ap.modifyUser(conn, _user);
				} else {
					ap.modifyUser(_user);
				}
				
				// On update, the default trading partner is created only for the default account
				// id, whereas the create branch below adds one for every account of the user.
				if( create && isCreateNewTP ) {
					tp.setDefaultTradingPartnerInfo(_user.getDefaultAccountId(), _user.getUserName(), _user.getId());
				}
				
			} catch (UserInputValidationException e) {
				// add the message.
				throw new UserInputValidationException(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_USER_MODIFY_") + e.getMessage(), e);
			}
		} else {
			// create a new user under this account.
			try {
				// verify that the username doesn't already exist.
				boolean usedEmailCheck = false;
				// The name is checked first; the email is looked up only when no user has that
				// name and the email is non-empty. A null email throws inside this try and is
				// ignored, so only the name is checked.
				User userCheck = null;
				try {
					userCheck = ap.getUserWithoutPassword(_user.getUserName());
					
					if(userCheck == null && !_user.getEmail().isEmpty()) {
						usedEmailCheck = true;
						userCheck = ap.getUserWithoutPassword(_user.getEmail());
					}
				} catch (Exception e) {
				}

				// if the user name or email has already been used, tell the
				// client.
				if (userCheck != null) {
					// The message and placeholders depend on which lookup found the match: an
					// email conflict shows the email and its owner's name, a name conflict shows
					// only the name.
					DynamicText dt = new DynamicText(
							usedEmailCheck ? LocalizedText.getLocalizedString("ERR_USR_EMAIL_EXISTS", locale) : LocalizedText.getLocalizedString("ERR_USR_NM_EXISTS", locale));
					if(usedEmailCheck)
					{
						dt.setNextPlaceHolder(_user.getEmail());
						dt.setNextPlaceHolder(userCheck.getUserName());
					}
					else
					{
						dt.setNextPlaceHolder(_user.getUserName());
					}
					throw new UserInputValidationException(
							dt.getText());
				}

				if (conn != null) {
					// The object returned by createUser replaces the input, so the id used for the
					// trading partner calls below is the newly assigned one.
					_user = ap.createUser(conn, _user);
				} else {
					_user = ap.createUser(_user);
				}
				
				if( create && isCreateNewTP &&
					_user.getAccounts() != null && _user.getAccounts().size() > 0 ) {	
					// One default trading partner is created per account linked to the new user,
					// each named after the user.
					for( int i=0; i<_user.getAccounts().size(); i++ ) {
						String accountId = ((Account)_user.getAccounts().get(i)).getAccountId();
						tp.setDefaultTradingPartnerInfo(accountId, _user.getUserName(), _user.getId());
					}					
				}
				
				
			} catch (UserInputValidationException e) {
				// add the message.
				throw new UserInputValidationException(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommandExecutionException(
						LocalizedText.getLocalizedString("EXCEPTION_USER_CREATE_", locale) + e.getMessage(), e);
			}
		}

		// Copies the flag captured before persisting onto the object now held, which after
		// creation is the one createUser returned.
		_user.setCreateNewTP(isCreateNewTP);

		// Directory creation runs only when a default account name is set, and its errors are
		// logged inside createFTPDirAcrossCluster, never thrown from here.
		if (_user.getDefaultAccount() != null) {
			this.createFTPDirAcrossCluster(_user);
		}

		return _user;

	}

	/**
	 * Creates each configured sub directory under the given root. Each entry is resolved against
	 * the root and normalized, and it is skipped with a warning unless the result still starts
	 * with the root. For example, with root /ftp/u1, "in/edi" creates /ftp/u1/in/edi and "../u2"
	 * resolves to /ftp/u2 and is skipped. Files.createDirectories also creates missing parents and
	 * leaves existing directories alone.
	 */
	private void createFTPSubDirs( User _user, String fullUserRoot) {
		try {
			// now create specific user dirs if any
			if ( _user.getFtpDirs() != null ) {
				Log.debug(this.getClass(), " createFTPSubDirs() FTP/Cloud sub dirs will be created under+ " + fullUserRoot);
				Path baseDir = Paths.get(fullUserRoot).toAbsolutePath().normalize();
				for( String ftpDir : _user.getFtpDirs()) {
					Path subDir = Paths.get(fullUserRoot, ftpDir).toAbsolutePath().normalize();
					if (!subDir.startsWith(baseDir)) {
						Log.warn(this.getClass(), " createFTPSubDirs() FTP/Cloud sub dir " + ftpDir + " is outside of " + fullUserRoot + ", not created.");
						continue;
					}
					Files.createDirectories(subDir);	
				}
			}
		} catch (Exception e) {
			// An exception stops the remaining entries and is logged only at debug level, so a
			// partly created set of directories can be left behind.
			Log.debug(this.getClass(), () -> " createFTPSubDirs() error creating ftp sub dirs.", e );		
		}
	}
	/**
	 * createFTPDir
	 * @Description: This will create the "ftp" dir for this user
	 * under application's ftp user root dir.
	 * @return
	 */
	private Path createFTPDir( User _user) {
		// Returns the created root path, or null in every other case: an empty start directory, an
		// empty user root, a start directory of "/", the "null" prefix match, or a failed create.
		Path res = null;
		String ftpPathValue = _user.getFtpStartDirectoryWithGroupSetting();
		if (!Strings.isNullOrEmpty(ftpPathValue)) {
			
			try {
				String userRoot = CloudFilePersister.getUserRoot(_user.getUserName());
				if (!Strings.isNullOrEmpty(userRoot)) {
					// if ftpPathValue is "/" then only the sub dirs under the default account are created
					if (ftpPathValue.trim().replace("\\", "/").equals("/")) {
						Log.debug(this.getClass(), () -> " createFTPDir() FTP/Cloud StartDirectoryWithGroupSetting = \"/\", not creating FTP/Cloud start dir."); 
						createFTPSubDirs( _user, Paths.get(BridgeGateController.getInstance().ftpUserRoot, userRoot).toFile().getAbsolutePath() + "/" + _user.getDefaultAccount());
					} else {
					
						// no own dir when the user root is just "null" followed by the start dir
						if (userRoot.equalsIgnoreCase("null" + (ftpPathValue.startsWith("/")?ftpPathValue:"/" + ftpPathValue))) {
							res = null;
						} else {
						
							try {
								// Errors from creating the root are ignored and res stays null;
								// Files.createDirectories throws FileAlreadyExistsException only
								// when the path exists and is not a directory.
								res = Files.createDirectories(Paths.get(BridgeGateController.getInstance().ftpUserRoot, userRoot));
							} catch (FileAlreadyExistsException e) {
								// we should be ok here
							} catch (IOException e) {
								// we should be ok here
							}
						}
						createFTPSubDirs( _user, Paths.get(BridgeGateController.getInstance().ftpUserRoot, userRoot).toFile().getAbsolutePath());
					}
				} else {
					Log.warn(this.getClass(), " createFTPDir() FTP/Cloud UserRoot is null or empty, no FTP/Cloud dirs will be created.");
				}
				
			} catch (Exception e) {
				Log.debug(this.getClass(), () -> " createFTPDir() error creating ftpDir.", e);
			}
		} else {
			Log.warn(this.getClass(), " createFTPDir() FTP/Cloud StartDirectoryWithGroupSetting is null or empty, no FTP/Cloud dirs will be created.");
		}
		return res;
	}

	private Path createFTPDirAcrossCluster( User _user) {
		Path p = null;
		try {
			// Creation is delegated to the system object from SystemManager; any failure is logged
			// at debug and null is returned.
			p = SystemManager.getSystem().createFTPDir(_user);
		} catch (Exception e) {
			Log.debug(this.getClass(), () -> " createFTPDirAcrossCluster() error creating ftpDir.", e);
		}
		return p;
	}

	/**
	 * Builds the user's permission name list and id list from the base permission array plus six
	 * category arrays. Each base name may also be a marker that stands in for a category when that
	 * category's array is null. For example, base [tptemp, X] with a null trading partner array
	 * gives names [tptemp, X, TRADING_PARTNER_RIGHTS] and ids for each name whose lookup returns a
	 * non-empty id.
	 */
	@Override
	public User ExtractUserPermissions(User _user) {
		AdminPersister ap = AdminPersister.getInstance();
		ArrayList permissionsList = new ArrayList();
		ArrayList permissionsIdList = new ArrayList();
		String permissionName = "";
		String permissionId = "";

		// 1. pull the permission array from the user object

		String[] permissions = _user.getUsrPermissions();
		// Marker flags recorded during the first loop and read when each category array is
		// resolved below.
		boolean hasTptemp = false, hasMwtemp = false, hasBAMtemp = false, hasCerttemp = false, hasServertemp = false, hasTrackingtemp = false;
		
		for (int i = 0; i < permissions.length; i++) {
			// 2. obtain each name in the array and then pull the corresponding
			// id from the system.
			permissionName = permissions[i];
			
			// The else-if chain means each name matches at most one marker; markers stay in the
			// name list like any other permission.
			if (permissionName.equals("tptemp")) hasTptemp=true;
			else if (permissionName.equals("mwtemp")) hasMwtemp=true;
			else if (permissionName.equals("bamtemp")) hasBAMtemp=true;
			else if (permissionName.equals("certtemp")) hasCerttemp=true;
			else if (permissionName.equals("servertemp")) hasServertemp=true;
			else if (permissionName.equals("trackingtemp")) hasTrackingtemp=true;
			
			// The name list keeps duplicates and names whose lookup failed, while the id list
			// below holds each id only once.
			permissionsList.add(permissionName);

			try {
				// 3. now obtain the permission items based on the name.
				permissionId = ap.getPermissionIdByName(permissionName);
				// An empty id is skipped; a failed lookup or a null id only prints a stack trace
				// and the loop continues with the next name.
				if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId)) {
					permissionsIdList.add(permissionId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		// temporary controls: when set and no specific permissions were
		// selected, the corresponding general right is used instead
		// tptemp = TRADING_PARTNER_RIGHTS
		// mwtemp = MANAGE_WORKFLOW_RIGHTS
		// bamtemp = BAM_RIGHTS
		// certtemp = CERT_MGR_RIGHTS
		// servertemp = SERVER_CONFIG_RIGHTS
		// trackingtemp = TRACKING_REPORTS_RIGHTS
		
		String[] tpPermissions = _user.getUsrTPPermissions();
		// Substitution happens only when the array is null; an empty array is kept and contributes
		// nothing, even with the marker set.
		if (hasTptemp && tpPermissions == null) {
			String[] permission = { "TRADING_PARTNER_RIGHTS" };
			
			tpPermissions = permission;
		}
		
		if (tpPermissions != null) {
			

			for (int i = 0; i < tpPermissions.length; i++) {
				// 2. obtain each name in the array and then pull the
				// corresponding
				// id from the system.
				permissionName = tpPermissions[i];
				permissionsList.add(permissionName);
				try {
					// 3. now obtain the permission items based on the name.
					permissionId = ap.getPermissionIdByName(permissionName);
					if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId)) {
						permissionsIdList.add(permissionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// check the server permissions, first remap server temp (for display)
		// into real list
		String[] serverPermissions = _user.getUsrServerPermissions();
		if (hasServertemp && serverPermissions == null) {
			String[] permission = { "SERVER_CONFIG_RIGHTS" };
			serverPermissions = permission;
		}
		
		if (serverPermissions != null) {
			for (int i = 0; i < serverPermissions.length; i++) {
				// 2. obtain each name in the array and then pull the
				// corresponding
				// id from the system.
				permissionName = serverPermissions[i];
				permissionsList.add(permissionName);
				try {
					// 3. now obtain the permission items based on the name.
					permissionId = ap.getPermissionIdByName(permissionName);
					if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId)) {
						permissionsIdList.add(permissionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String[] mwPermissions = _user.getUsrMWPermissions();
		if (hasMwtemp && mwPermissions == null) {
			String[] permission = { "MANAGE_WORKFLOW_RIGHTS" };
			mwPermissions = permission;
		}
		
		if (mwPermissions != null) {
			
			for (int i = 0; i < mwPermissions.length; i++) {
				// 2. obtain each name in the array and then pull the
				// corresponding
				// id from the system.
				permissionName = mwPermissions[i];
				permissionsList.add(permissionName);
				try {
					// 3. now obtain the permission items based on the name.
					permissionId = ap.getPermissionIdByName(permissionName);
					if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId)) {
						permissionsIdList.add(permissionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String[] certPermissions = _user.getUsrCertPermissions();
		if (hasCerttemp && certPermissions == null) {
			String[] permission = { "CERT_MGR_RIGHTS" };
			certPermissions = permission;
		}
		
		if (certPermissions != null) {
			
			for (int i = 0; i < certPermissions.length; i++) {
				// 2. obtain each name in the array and then pull the
				// corresponding
				// id from the system.
				permissionName = certPermissions[i];
				permissionsList.add(permissionName);
				try {
					// 3. now obtain the permission items based on the name.
					permissionId = ap.getPermissionIdByName(permissionName);
					if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId)) {
						permissionsIdList.add(permissionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String[] bamPermissions = _user.getUsrBAMPermissions();
		if (hasBAMtemp && bamPermissions == null) {
			String[] permission = { "BAM_RIGHTS" };
			bamPermissions = permission;
		}
		
		if (bamPermissions != null) {			

			for (int i = 0; i < bamPermissions.length; i++) {
				// 2. obtain each name in the array and then pull the
				// corresponding
				// id from the system.
				permissionName = bamPermissions[i];

				permissionsList.add(permissionName);

				try {
					// 3. now obtain the permission items based on the name.
					permissionId = ap.getPermissionIdByName(permissionName);
					if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId)) {
						permissionsIdList.add(permissionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		//tracking
		String[] trackingPermissions = _user.getUsrTrackingPermissions();
		if (hasTrackingtemp && trackingPermissions == null) {
			String[] permission = { "TRACKING_REPORTS_RIGHTS" };
			trackingPermissions = permission;
		}
		
		if (trackingPermissions != null) {			

			for (int i = 0; i < trackingPermissions.length; i++) {
				// 2. obtain each name in the array and then pull the
				// corresponding
				// id from the system.
				permissionName = trackingPermissions[i];

				permissionsList.add(permissionName);

				try {
					// 3. now obtain the permission items based on the name.
					permissionId = ap.getPermissionIdByName(permissionName);
					if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId)) {
						permissionsIdList.add(permissionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// set the permissions in the user details.
		_user.setPermissionIds(permissionsIdList);
		// set the permissions items.
		_user.setUserPermissions(permissionsList);

		return _user;
	}

	/**
	 * Builds the user's account list in the given order and sets the default from the first
	 * account that loads, unless defAcc is given. For example, ids [7, 9] with defAcc 9 set the
	 * default id to 9 and the default account name to account 9's name; with an empty defAcc the
	 * default is 7.
	 */
	@Override
	public User setAccountsForUser(User _user, String[] accountsForUser, String defAcc, Locale locale) {
		// add the accounts to the user list.
		AdminPersister ap = AdminPersister.getInstance();
		ArrayList<Account> accountsForUserList = new ArrayList<Account>();
		String accountId = "";
		Account account = null;

		boolean firstAcc = true;
		// accountsForUser must be non-null; a null array throws from this method.
		for (int i = 0; i < accountsForUser.length; i++) {
			accountId = accountsForUser[i];
			try {
				account = ap.getAccount(accountId);

				// firstAcc is cleared only after the first account loads without error, so when it
				// fails the next account becomes the default candidate.
				if (firstAcc) {
					_user.setSinDefaultAccountId(account.getAccountId());
					firstAcc = false;
					if(defAcc != null && defAcc.length() > 0){
						_user.setSinDefaultAccountId(defAcc);
					}
					// The default name is read from the stored account for the chosen id, so a
					// defAcc that does not load leaves the name unset and prints the error.
					_user.setDefaultAccount(ap.getAccount(_user.getSinDefaultAccountId()).getAccountName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			accountsForUserList.add(account);

		}

		// Add the accounts to the user object.
		_user.setAccounts(accountsForUserList);

		return _user;

	}

	@Override
	public Account createAccount(Account _account, boolean isExistUser,
			boolean isDefault, Locale locale, User trUser) throws CommandExecutionException,
			UserInputValidationException {
		// Steps run in a fixed order: reject a duplicate name, resolve the admin user, store it on
		// the pooled connection, insert the address, create the account, store the user again when
		// this is the default, link users, add a default trading partner and create tracking
		// tables. The last three steps only print failures, and the connection is closed when the
		// try ends.
		try (Connection conn = DBPool.getConnection()) {

			// get the admin persister instance.
			AdminPersister ap = AdminPersister.getInstance();
			BridgegatePersister bg = BridgegatePersister.getInstance();

			// so we need to check to see whether the account
			// name has already been used.
			boolean doesAccountExist = bg.doesAccountExist(_account.getAccountName());

			// Account names must be unique; the message names the rejected account.
			if (doesAccountExist) {
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString("ERR_ACC_NM_EXISTS", locale));
				dt.setNextPlaceHolder(_account.getAccountName());
				throw new UserInputValidationException(dt.getText());

			}

			// need to check thats the user already has been added to the
			// database, otherwise, we need to add the user.
			User _user = _account.getAccountAdminUser();
			
			//get createTPFlag
			boolean isCreateNewTP = _user.isCreateNewTP();
			

			// check the user id to see if its set or not, if it is, its
			// an
			// existing user so we need to pull the user details from the
			// database.
			if (_user.getId() != null && _user.getId().length() > 0) {
				// An existing user is reloaded from storage, so edits made on the incoming object
				// are discarded and isDefault keeps the caller's value; a new user gets its
				// permissions extracted and always takes this account as default.
				_user = this.getSingleUsr(_user.getId(), locale);
			} else {
				// create a new user.
				_user = this.ExtractUserPermissions(_account.getAccountAdminUser());
				isDefault = true;
			}
			
			//re-apply createTPFlag
			_user.setCreateNewTP(isCreateNewTP);

			// store the user
			_user = this.storeUser(conn, _user, locale);

			// so now we need to go ahead and create the account.
			// create an address.
			Address _address = ap.insertAddress(_account.getAddress());

			// insert the account account details.
			_account.setAccountAdminUserId(_user.getId());
			// The account row needs both the admin user id and the address id, so the user and the
			// address must be stored before createAccount.
			_account.setAccountAddressId(_address.getId());

			// insert the account
			_account = ap.createAccount(_account);

			// The second storeUser finds an id and takes the update path, saving the new account
			// as the user's default; it also starts FTP directory creation again.
			if (isDefault) {
				_user.setSinDefaultAccountId(_account.getAccountId());
				_user.setCreateNewTP(isCreateNewTP);
				_user = this.storeUser(conn, _user, locale);
			}
			// once we have the account, we then need to provide the account id
			// to the
			// database which is to be used as the link between account and
			// users.
			try {
				// A failed link is only printed, so the account is kept even when its users are
				// not linked.
				ap.createAccountUserLink(conn, _account);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
				_account.setAccountAdminUser(_user);
				//check if NewTpFlag
				if( _user.isCreateNewTP() ) {
					// Create default trading partner for this new account.
					tp.setDefaultTradingPartnerInfoForNewAccount(_account);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			
			try {
				TrackingReportsPersister trp = TrackingReportsPersister.getInstance();
				// The tracking report record is saved only when the table was created; it is named
				// through TrackingReport.generateTableName and owned by trUser, the acting user,
				// which must be non-null or the step is skipped through the printed exception.
				boolean success = trp.createDefaultEDITrackingReportsTableForAccount(_account.getAccountName());
				if ( !success )
				{
					Log.error(this.getClass(), "Failed to create Default EDI TrackingReports Table For Account");
				}
				else{
					TrackingReport tr = new TrackingReport("editracking");
					tr.setAccountName(_account.getAccountName());
					tr.setUserName(trUser.getUserName());
					String tableName = TrackingReport.generateTableName(tr);
					tr.setTableName(tableName);
					tr = TrackingReport.addDefaultEDIDataFields(tr);
					trp.saveTrackingReport(tr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			

		} // end of try /catch block
		catch (UserInputValidationException e) {
			// append the error with the current locale.
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("ERR_ACC_SAVE_TO_DB", locale) + e.getMessage(), e);
		}

		// The account is returned even when linking, trading partner or tracking steps failed
		// quietly.
		return _account;
	}
	
	/**
	 * The two Account flags reused from the edit form decide the path: usrAccountFlag means keep
	 * an existing user as admin, and defAccountFlag means make the account that user's default.
	 * Unlike createAccount, every step runs without a shared connection and failures in the
	 * new-user path propagate.
	 */
	@Override
	public void modifyAccount(Account _account, Locale locale) throws CommandExecutionException,
			UserInputValidationException {

		try {
			
		//get useExistuser and isDefault from user modification
		boolean isExistingUser = _account != null ? _account.getUsrAccountFlag() : false;
		boolean isDefault = _account != null ? _account.getDefAccountFlag() : false;
		
		//get createTPFlag from the account admin user
		boolean isCreateNewTP = ( _account != null && _account.getAccountAdminUser() != null ) ? 
				_account.getAccountAdminUser().isCreateNewTP() : false;
		
		User prevAccountAdminUser = null;
		// get the admin persister instance.
		AdminPersister ap = AdminPersister.getInstance();
		BridgegatePersister bg = BridgegatePersister.getInstance();

		// Clearing the id forces storeUser to create a new user rather than update the one whose
		// id came with the form.
		if( !isExistingUser ) {	
			_account.getAccountAdminUser().setId(null);
		}

		User _user = _account.getAccountAdminUser();

		// so we need to check to see whether the account
		// exists.
		boolean doesAccountExist = bg.doesAccountExist(_account.getAccountName());

		// The account must already exist by name; otherwise the call ends with ERR_ACC_NM_NO_EXIST
		// and nothing is changed.
		if (!doesAccountExist) {
			DynamicText dt = new DynamicText(
					LocalizedText.getLocalizedString("ERR_ACC_NM_NO_EXIST", locale));
			dt.setNextPlaceHolder(_account.getAccountName());
			throw new UserInputValidationException(dt.getText());

		}
		try {
			// The previous admin is captured only when a non-null new admin id differs from the
			// stored one; lookup failures are logged and leave it null. When the id was cleared
			// above, no previous admin is captured.
			String accountId = ap.getAccountIdForAccountName(_account.getAccountName());
			Account existingAccount = ap.getAccount(accountId); 
			if (_user.getId() != null && !_user.getId().equals(existingAccount.getAccountAdminUserId())) {
				prevAccountAdminUser = ap.getUser(existingAccount.getAccountAdminUserId());
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), " modifyAccount() error getting existing AccountAdmin", ex);
		}

		// Existing-user path: the admin is reloaded from storage, account and address are updated,
		// then the account is taken off the previous admin. For example, a previous admin of [3,
		// 5] changing account 5 keeps [3] and stays an admin; with only [5] the list becomes empty
		// and hasAccountToAdmin becomes false.
		if ( isExistingUser && _user.getId() != null && _user.getId().length() > 0) {
			
			_account.setAccountAdminUser(ap.getUser(_user.getId()));
			_account.setAccountAdminUserId(_user.getId());
			_account.getAccountAdminUser().setCreateNewTP(isCreateNewTP);		

			// update the account and its address.
			ap.modifyAccount(_account);
			ap.modifyAddress(_account.getAddress());

			// ensure the 'previous' account admin user is definitely no longer an admin for the account
			if ( prevAccountAdminUser != null) {
				// done just for safety, ensure the value is set
				prevAccountAdminUser.setCreateNewTP(isCreateNewTP);
			
				try {
					ArrayList accountsToAdmin = prevAccountAdminUser.getAccountsToAdmin();
					if ((accountsToAdmin != null) && (accountsToAdmin.size() > 0) 
							&& accountsToAdmin.contains(_account.getAccountId())) {
						// Removal is by the account id string, so it only matches when the stored
						// list holds ids in the same string form.
						accountsToAdmin.remove(_account.getAccountId());
						prevAccountAdminUser.setAccountsToAdmin(accountsToAdmin);
						prevAccountAdminUser.setHasAccountToAdmin((accountsToAdmin != null) && (accountsToAdmin.size() > 0));
						ap.modifyUser( prevAccountAdminUser );  
					}	
				}
				catch (Exception ex) {
					Log.debug(this.getClass(), " modifyAccount() error modifying previous AccountAdminUser", ex);
				}			
			}
			
		} else {
			// create a new user.
			_user = this.ExtractUserPermissions(_account.getAccountAdminUser());
			isDefault = true;

			//re-apply createTPFlag
			_user.setCreateNewTP(isCreateNewTP);

			// store the user
			_user = this.storeUser(_user, locale);

			// set the new user as the account admin.
			_account.setAccountAdminUserId(_user.getId());

			// update the account and its address
			ap.modifyAccount(_account);
			ap.modifyAddress(_account.getAddress());

			if (isDefault) {
				_user.setSinDefaultAccountId(_account.getAccountId());
				_user.setCreateNewTP(isCreateNewTP);
				_user = this.storeUser(_user, locale);
			}
			// Here the link is created without a connection, and a failure propagates as
			// ERR_ACC_MODIFY instead of being printed.
			ap.createAccountUserLink(_account);

			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			_account.setAccountAdminUser(_user);
			//check if NewTpFlag
			if( _user.isCreateNewTP() ) {
				// Create default trading partner for this new account.
				tp.setDefaultTradingPartnerInfoForNewAccount(_account);		
			}	
		}

		} // end of try /catch block
		catch (UserInputValidationException e) {
			// append the error with the current locale.
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}

	}

	@Override
	public Account getActiveAccount(String accountId, Locale locale) throws CommandExecutionException {
			// Returns the account with its address attached through setAddress; a missing account
			// fails on the address read and is reported with the get-by-id-or-address key.
			try {
				// get the admin persister instance.
				AdminPersister ap = AdminPersister.getInstance();

				// retrieve the account
				Account _account = ap.getAccount(accountId);

				// retrieve address and append it.
				Address _address = ap.getAddress(_account.getAccountAddressId());
				_account.setAddress(_address);

				return _account;
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
					throw new CommandExecutionException(
							LocalizedText.getLocalizedString("EXCEPTION_DB_CONN", locale));
				}
				throw new CommandExecutionException(LocalizedText.getLocalizedString(
						"ERR_ACC_GET_BY_ID_OR_SET_ADDR", locale) + e.getMessage(), e);
			}
	}
	
	
@Override
public void logUserEvent(Account _account, String accOption, final User _user,
						 final String eventType, final Locale locale) throws CommandExecutionException {
	// Delegates with no request, so address and host placeholders show UNKNOWN/UNKNOWN.
	logUserEvent(_account, accOption, _user, eventType, null, locale);
}
	
	@Override
	public void logUserEvent(Account _account, String accOption, final User _user,
							 final String eventType, final HttpServletRequest request, final Locale locale) throws CommandExecutionException {
		// Delegates with no variables; the event types that read variables then fall back to empty
		// text.
		logUserEvent(_account, accOption, _user, eventType, request, locale, null);
	}

	@Override
	public void logUserEvent(Account _account, String accOption, final User _user,
			final String eventType, HttpServletRequest request, final Locale locale,
			final ArrayList variables) throws CommandExecutionException {
	
			// Builds one UserEvent and persists it. A missing account is looked up by accOption
			// when it is set and not ALL. The event type is then matched case-insensitively
			// against a series of independent if blocks, each setting the stored type and a
			// localized description. An unmatched type is still persisted without a type or
			// description. Any exception is logged at debug and swallowed, so callers never see a
			// logging failure.
			try {
			   UserEvent userEvent;
			   if ((_account == null || _account.getAccountId() == null) && accOption != null && !accOption.isEmpty() && !"ALL".equalsIgnoreCase(accOption)) {
				   // look the account up by the account option
				   Account acc = AdminPersister.getInstance().getAccountByName(accOption);
				   if (acc != null) {
					   _account = acc;
				   }
			   }
			   userEvent = new UserEvent();
			   userEvent.setAccountId(_account != null ? _account.getAccountId() : null);
			   // Events from an unknown user are stored under the user id -999.
			   userEvent.setUserId(_user != null && _user.getId() != null ? _user.getId() : "-999");
			   // The description templates share a placeholder order: user name, then remote
			   // address and host joined by a slash, then usually the account name; null values
			   // are shown as UNKNOWN.
			   if( eventType.equalsIgnoreCase("login_history") ) {
				   userEvent.setType("LOGIN_HISTORY_");
				   DynamicText dt = new DynamicText(
					       LocalizedText.getLocalizedString("USR_LOGGED_IN_UNDER_ACC", locale));
					   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
					   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
					   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("LOGOUT_HISTORY") ) {
				   userEvent.setType("LOGOUT_HISTORY_");
				   DynamicText dt = new DynamicText(
					       LocalizedText.getLocalizedString("USR_LOGGED_OUT_UNDER_ACC", locale));
					   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
					   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
					   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("USR_RESET_PASSWORD") ) {
				   userEvent.setType("USR_RESET_PASSWORD_");
				   DynamicText dt = new DynamicText(
					       LocalizedText.getLocalizedString("USR_RESET_PWD", locale));
					   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
					   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   userEvent.setDescription(dt.getText());
			   }		   
			   if( eventType.equalsIgnoreCase("BACKUP_NOW_HISTORY") ) {
				   userEvent.setType("BACKUP_NOW_HISTORY_");
				   DynamicText dt = new DynamicText(
					       LocalizedText.getLocalizedString("FRG_BACKUP_NOW", locale));
					   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
					   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   userEvent.setDescription(dt.getText());
			   }
			   // variables[0] holds the added entry and variables[1] the removed one, each as
			   // [user type, user name, permissions]. A line is written only when its list has at
			   // least two entries. For example, added [tpusr, u1, A,B] with a null removed entry
			   // gives just the added line ending in a newline. With null or empty variables this
			   // whole block is skipped and the event has no description.
			   if( eventType.equalsIgnoreCase("USR_PERM_UPDATE") && variables != null && variables.size() > 0) {
				   userEvent.setType("USR_PERM_UPDATE_");
				   StringBuilder sb = new StringBuilder();

				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_PERM_ADDED_DESCRIPTION_", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   if(variables != null && variables.size() > 0) {
					   List<String> addedVar = (List<String>) variables.get(0);
					   if(addedVar != null && addedVar.size() > 1) {
						   String userType = "";
						   if(addedVar != null && addedVar.size() > 0) {
							   userType = addedVar.get(0);
						   }
						   dt.setNextPlaceHolder(userType);
						   String userName = "";
						   if(addedVar != null && addedVar.size() > 1) {
							   userName = addedVar.get(1);
						   }
						   dt.setNextPlaceHolder(userName);
						   String permissions = "";
						   if(addedVar != null && addedVar.size() > 2) {
							   permissions = addedVar.get(2);
						   }
						   dt.setNextPlaceHolder(permissions);						   
						   sb.append(dt.getText()).append("\n");						   
					   }
				   }

				   // The removed line is appended after the added one, so the description holds up
				   // to two lines in that order.
				   dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_PERM_REMOVED_DESCRIPTION_", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   if(variables != null && variables.size() > 1) {
					   List<String> removedVar = (List<String>) variables.get(1);
					   if(removedVar != null && removedVar.size() > 1) {
						   String userType = "";
						   if(removedVar != null && removedVar.size() > 0) {
							   userType = removedVar.get(0);
						   }
						   dt.setNextPlaceHolder(userType);
						   String userName = "";
						   if(removedVar != null && removedVar.size() > 1) {
							   userName = removedVar.get(1);
						   }
						   dt.setNextPlaceHolder(userName);
						   String permissions = "";
						   if(removedVar != null && removedVar.size() > 2) {
							   permissions = removedVar.get(2);
						   }
						   dt.setNextPlaceHolder(permissions);						   
						   sb.append(dt.getText()).append("\n");
					   }
				   }				   
				   userEvent.setDescription(sb.toString());
			   }	
			   
			   if( eventType.equalsIgnoreCase("LOGIN_FAILURE_HISTORY") ) {
				   userEvent.setType("LOGIN_FAILURE_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_FAILED_LOGIN_UNDER_ACC_FM_PORTAL", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("TRADING_PARTNER_ADDED_HISTORY") ) {
				   userEvent.setType("TRADING_PARTNED_ADDED_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerName = "";
				   // variables[0] holds the trading partner name; when it is absent the
				   // placeholder is filled with an empty string.
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerName = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(tradingPartnerName);
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("TRADING_PARTNER_DELETED_HISTORY") ) {
				   userEvent.setType("TRADING_PARTNED_DELETED_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerName = "";
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerName = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(tradingPartnerName);
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }	
			   if( eventType.equalsIgnoreCase("TRADING_PARTNER_MODIFIED_HISTORY") ) {
				   userEvent.setType("TRADING_PARTNED_MODIFIED_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_UNDER_ACC", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerName = "";
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerName = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(tradingPartnerName);
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
	  		   if( eventType.equalsIgnoreCase("TRADING_PARTNER_KEY_DELETED_HISTORY") ) {
				   userEvent.setType("TRADING_PARTNED_KEY_DELETED_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerKeyName = "";
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerKeyName = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(tradingPartnerKeyName);
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("TRADING_PARTNER_KEY_MODIFIED_HISTORY") ) {
				   userEvent.setType("TRADING_PARTNED_KEY_MODIFIED_HISTORY_");
				   
				   // Layout of variables: 0 key name, 1 change kind, 2 old value, 3 new value, 4
				   // account name, 5 trading partner id. The kind VALUE, UNIQUE or SEARCH picks
				   // the template; any other kind keeps the general one.
				   DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC", locale));
				   String type =null;
				   if(variables != null && variables.size() > 1) {
					   type = (String)variables.get(1);
				   }
				   if( "VALUE".equalsIgnoreCase(type) ) {
					   dt = new DynamicText(
							   LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_VAL", locale));
				   } else if( "UNIQUE".equalsIgnoreCase(type) ) {
					   dt = new DynamicText(
							   LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_UNIQ", locale));
				   } else if( "SEARCH".equalsIgnoreCase(type) ) {
					   dt = new DynamicText(
							   LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_SRCH", locale));					   
				   }
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerKeyName = null;
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerKeyName = (String)variables.get(0);
				   }
				   String oldStr = null;
				   if(variables != null && variables.size() > 2) {
					   oldStr = (String)variables.get(2);
				   }
				   String newStr = null;
				   if(variables != null && variables.size() > 3) {
					   newStr = (String)variables.get(3);
				   }	
				   // An account name in variables[4] takes precedence over the account object.
				   String accountName = null;
				   if(variables != null && variables.size() > 4) {
					   accountName = (String)variables.get(4);
				   } else if( _account != null ) {
					   accountName = _account.getAccountName();
				   }	
				   
				   
				   String tpid = null;
				   if(variables != null && variables.size() > 5) {
					   tpid = (String)variables.get(5);
				   }					   
				   // Placeholders after user and host: VALUE uses partner id, key, old, new,
				   // account; UNIQUE and SEARCH use key, old, new, account; others use old, new,
				   // account. An empty old or new value is shown as two quotes, and a null one is
				   // omitted, shifting later placeholders. For example, VALUE with id TP1, key K1,
				   // old empty and new x fills TP1, K1, two quotes, x, account.
				   if( "VALUE".equalsIgnoreCase(type) ) {
					   dt.setNextPlaceHolder(tpid != null? tpid : "UNKNOWN");
					   dt.setNextPlaceHolder(tradingPartnerKeyName != null? tradingPartnerKeyName : "UNKNOWN");
					   if(oldStr != null) {
						   dt.setNextPlaceHolder(oldStr != null ? oldStr.isEmpty() ? "\"\"" : oldStr : "UNKNOWN");
					   }
					   if(newStr != null) {
						   dt.setNextPlaceHolder(newStr != null ? newStr.isEmpty() ? "\"\"" : newStr : "UNKNOWN");
					   }					   
				   } else if( "UNIQUE".equalsIgnoreCase(type) 
						   || "SEARCH".equalsIgnoreCase(type) ) {
					   dt.setNextPlaceHolder(tradingPartnerKeyName != null? tradingPartnerKeyName : "UNKNOWN");
					   if(oldStr != null) {
						   dt.setNextPlaceHolder(oldStr != null ? oldStr.isEmpty() ? "\"\"" : oldStr : "UNKNOWN");
					   }
					   if(newStr != null) {
						   dt.setNextPlaceHolder(newStr != null ? newStr.isEmpty() ? "\"\"" : newStr : "UNKNOWN");
					   }					   
				   } else {
					   if(oldStr != null) {
						   dt.setNextPlaceHolder(oldStr != null ? oldStr.isEmpty() ? "\"\"" : oldStr : "UNKNOWN");
					   }
					   if(newStr != null) {
						   dt.setNextPlaceHolder(newStr != null ? newStr.isEmpty() ? "\"\"" : newStr : "UNKNOWN");
					   }			   
				   }
				   dt.setNextPlaceHolder(accountName != null && !accountName.isEmpty() ? accountName : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }			   
			   if( eventType.equalsIgnoreCase("account_history") ) {
				   // The four account history events share the stored type ACCOUNT_HISTORY_ and
				   // differ only in their description template.
				   userEvent.setType("ACCOUNT_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("MSG_ACC_CREATED_BY", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("account_history-modified") ) {
				   userEvent.setType("ACCOUNT_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("MSG_ACC_MODIFIED_BY", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("account_history-deleted") ) {
				   userEvent.setType("ACCOUNT_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("MSG_ACC_DEL_BY", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("account_history-reinstated") ) {
				   userEvent.setType("ACCOUNT_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("MSG_ACC_REINST_BY", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }			   
			   if( eventType.equalsIgnoreCase("ACCOUNT_KEY_ADDED") ) {
				   userEvent.setType("ACCOUNT_KEY_ADDED_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_ADDED_ACCOUNT_KEY_UNDER_ACC", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerName = "";
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerName = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(tradingPartnerName);
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }	  
			   if( eventType.equalsIgnoreCase("ACCOUNT_KEY_DELETED") ) {
				   userEvent.setType("ACCOUNT_KEY_DELETED_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_DELETED_ACCOUNT_KEY_UNDER_ACC", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerName = "";
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerName = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(tradingPartnerName);
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("ACCOUNT_KEY_MODIFIED") ) {
				   userEvent.setType("ACCOUNT_KEY_MODIFIED_HISTORY_");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String tradingPartnerName = "";
				   if(variables != null && variables.size() > 0) {
					   tradingPartnerName = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(tradingPartnerName);
				   dt.setNextPlaceHolder(_account != null? _account.getAccountName() : "UNKNOWN");
				   userEvent.setDescription(dt.getText());

			   }	   
			   if( eventType.equalsIgnoreCase("FIREWALL_RULE_ADDED") ) {
				   userEvent.setType("FIREWALL_RULE_ADDED_HISTORY");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_ADDED_FIREWALL_RULE", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String firewallRule = "";
				   if(variables != null && variables.size() > 0) {
					   firewallRule = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(firewallRule);
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("FIREWALL_RULE_DELETED") ) {
				   userEvent.setType("FIREWALL_RULE_DELETED_HISTORY");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_DELETED_FIREWALL_RULE", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String firewallRule = "";
				   if(variables != null && variables.size() > 0) {
					   firewallRule = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(firewallRule);
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("FIREWALL_RULE_MODIFIED") ) {
				   userEvent.setType("FIREWALL_RULE_MODIFIED_HISTORY");
				   DynamicText dt = new DynamicText(
						   LocalizedText.getLocalizedString("USR_MODIFIED_FIREWALL_RULE", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String firewallRule = "";
				   if(variables != null && variables.size() > 0) {
					   firewallRule = (String)variables.get(0);
				   }
				   dt.setNextPlaceHolder(firewallRule);
				   userEvent.setDescription(dt.getText());
			   }
			   if( eventType.equalsIgnoreCase("RESTORE_DOWNLOAD_HISTORY") ) {
				   userEvent.setType("RESTORE_DOWNLOAD_HISTORY_");
				   DynamicText dt = new DynamicText(
				   LocalizedText.getLocalizedString("RESTORE_SQL_DOWNLOADED", locale));
				   dt.setNextPlaceHolder(_user != null? _user.getUserName() : "UNKNOWN");
				   dt.setNextPlaceHolder(request != null?request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN" );
				   String inFileName = "";
				   if(variables != null && variables.size() > 0) {
					   inFileName = (String)variables.get(0);
				   }
				   // The file name is passed through FileUtil.makePathConsistant before it is
				   // shown.
				   inFileName = FileUtil.makePathConsistant(inFileName);
				   dt.setNextPlaceHolder(inFileName);
				   userEvent.setDescription(dt.getText());		   
			   }
			   // Reached for every event type, including unmatched ones; a null eventType fails
			   // earlier and nothing is persisted.
			   UserEventPersister.logEvent(userEvent);
		  } catch (Exception e) {
			  Log.debug(this.getClass(), "error logging userEvent", e);   
		  }	  
	 }
	 
	/*
	 * for resetPassword via administrator 
	 */
	@Override
	public void handleResetPasswordEvent(SessionManager sessionMgr, String viaMethodCalled, final User _user, 
			HttpServletRequest request) throws CommandExecutionException {
		 try
		 {
			 // The session user is used only in the log line; when no one is logged in, the user
			 // whose password changed stands in.
			 User _sessionUser = (User) sessionMgr.getUser(request);
			 if( _sessionUser == null )
			 {
				 _sessionUser = _user;
			 }
		 
			 String accOption = (String)sessionMgr.getAccountOption(request);
			 ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
			 
			 Log.debug(this.getClass(),"handleResetPasswordEvent() handled event for " + viaMethodCalled + 
					 " Logged-in User:" + _sessionUser.getUserName() + "  attemptingreset password for User:" + _user.getUserName());
		
			 try
			 {
				 // use the session account only when there is exactly one
				 Account account = new Account();
				 // The session account is used only when exactly one is held; otherwise an empty
				 // Account lets logUserEvent fall back to the account option.
				 if (_accounts != null && _accounts.size() == 1)
				 {
					 account = (Account) _accounts.get(0);
				 }
				 else
				 {
					 account = new Account();
				 }
				   // The event and the email each sit in their own try, so a logging failure does
				   // not stop the notification, and nothing reaches the caller.
				   logUserEvent(account, accOption, _user,
						   "USR_RESET_PASSWORD", request, LocaleContextHolder
						   .getLocale());	
				   Log.info(this.getClass(), "handleResetPasswordEvent() handled event for " + viaMethodCalled + 
						   " Reset Password. User " + _user.getUserName() + " password successfully reset! ");
			 }
			 catch (Exception e)
			 {
				 Log.info(this.getClass(), "handleResetPasswordEvent() unable to write Reset Password userevent entry. error: " + e.getMessage());
			 }
			 
			 try
			 {
				 // No email is sent when the user has no address.
				 if( _user.getEmail() != null )
					 sendPasswordChangeEmail(_user.getEmail());
				  
				 Log.info(this.getClass(), "handleResetPasswordEvent() handled event for " + viaMethodCalled + 
						 " Reset Password email successfully sent to:" + _user.getEmail());
			 }
			 catch (Exception e)
			 {
				 Log.info(this.getClass(), "handleResetPasswordEvent() unable to send Reset Password email. error: " + e.getMessage());
			 }
								
			
		 }
		 catch (Exception ex)
		 {
			 Log.info(this.getClass(), "handleResetPasswordEvent() error: " + ex.getMessage());
		 }
	}  
	
	
	@Override
	public boolean createAccountTP(User _user,
			 final Account _account, String newTPName, final Locale locale) throws CommandExecutionException {
		
		// Returns false without error when the caller lacks the rights, so a false result does not
		// say whether the persister was called.
		boolean success = false;
		
		try {

			
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			String accountname = _account.getAccountName();
			BridgegatePersister.getInstance();
			if (_user.hasRight("ADMIN_RIGHTS")
				  || (_user.hasRight("TRADING_PARTNER_RIGHTS"))  
					    || ((_user.hasRight("Account Admin")) && (_user.canAdminAccount(_account.getAccountId()))))
			{
				// The acting user's name is passed with the new partner name and the account name.
				success = tp.createNewTradingPartner(newTPName, accountname, _user.getUserName());	    
			}
			
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
		
	}
	

	
	@Override
	public boolean createNewKeyForAllTradingPartnersInAccount(User _user,
			 final Account _account, String newKey, String searchable, 
			 String unique, final Locale locale) throws CommandExecutionException {
		
		// searchable and unique are passed through as strings without validation; the shared
		// rights rule applies.
		boolean success = false;
		
		try {

			
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			String accountname = _account.getAccountName();
			BridgegatePersister.getInstance();
			if (_user.hasRight("ADMIN_RIGHTS")
				  || (_user.hasRight("TRADING_PARTNER_RIGHTS"))  
					    || ((_user.hasRight("Account Admin")) && (_user.canAdminAccount(_account.getAccountId()))))
			{
				success = tp.createNewKeyForAllTradingPartnersInAccount(newKey, accountname, searchable, unique);	    
			}
			
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
		
	}
	
	
	@Override
	public boolean updateValueForSpecificTradingPartnerKey(String fieldKey, String newTPKeyVal, String tradingPartnerId, String accountName, final Locale locale) throws CommandExecutionException {
		
		// No rights check is made here, so callers must check permissions first. The new value is
		// trimmed, for example " 123 " becomes "123"; a null value is passed on as null.
		boolean success = false;
		
		try {
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			BridgegatePersister.getInstance();
			
				// trim white space
 		         if (newTPKeyVal != null)
 		         {
 		        	newTPKeyVal = newTPKeyVal.trim();
 		         }		
				
				// The persister's boolean is returned as is.
				success = tp.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tradingPartnerId, accountName);	    
			
			
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
		
	}
	@Override
	public boolean updateTradingPartnerKeySearchableForAccountName(String fieldKey, String newSearchable,
			String accountName, final Locale locale) throws CommandExecutionException {

		boolean success = false;

		try {
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			BridgegatePersister.getInstance();

			// Delegates to the persister with no rights check and no trimming.
			success = tp.updateSearchableForTradingPartnerKeyInAccount(fieldKey, newSearchable, accountName);

			return success;
		} catch (Exception e) {
			e.printStackTrace();

			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}

	}
	
	@Override
	public boolean updateTradingPartnerKeyUniqueForAccountName(String fieldKey, String newUnique,
			String accountName, final Locale locale) throws CommandExecutionException {

		boolean success = false;

		try {
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			BridgegatePersister.getInstance();

			// Delegates with no rights check; newUnique is passed on unchanged.
			success = tp.updateUniqueForTradingPartnerKeyInAccount(fieldKey, newUnique, accountName);

			return success;
		} catch (Exception e) {
			e.printStackTrace();

			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}

	}
	
	@Override
	public String checkIfUniqueFieldForAccountAllowed(String key, String accountName, String keyValue, String tradingPartner,
			final Locale locale) throws CommandExecutionException {

		// Returns the persister's answer as is; the key value is trimmed first so surrounding
		// spaces do not affect the uniqueness check.
		String retVal = null;

		try {
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();

			// trim white space
 		         if (keyValue != null)
 		         {
 		        	keyValue = keyValue.trim();
 		         }		

			retVal = tp.checkIfUniqueFieldForAccountAllowed(key, accountName, keyValue, tradingPartner);

			return retVal;
		} catch (Exception e) {
			e.printStackTrace();

			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}

	}
	
	@Override
	public boolean updateTradingPartnerKeyForAccountName(String fieldKey, String newTPKey, String accountName, final Locale locale) 
	throws CommandExecutionException {
		
		boolean success = false;
		
		try {
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			BridgegatePersister.getInstance();
			

			// The persister takes the new key name before the current one.
			success = tp.renameKeyForAllTradingPartnersInAccount(newTPKey, fieldKey, accountName);	    
			
			
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
		
	}
	
	
	
	
	@Override
	public void deleteAccountTP(User _user,
			 final Account _account, String selectedTP, final Locale locale) throws CommandExecutionException {
		try {

			
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			BridgegatePersister.getInstance();
			// When the caller lacks the rights the method returns without deleting and without
			// reporting it.
			if (_user.hasRight("ADMIN_RIGHTS")
				  || (_user.hasRight("TRADING_PARTNER_RIGHTS"))  
					    || ((_user.hasRight("Account Admin")) && (_user.canAdminAccount(_account.getAccountId()))))
			{
				tp.deleteTradingPartner(selectedTP, _account.getAccountName());	    
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
	}
	
	@Override
	public boolean renameAccountTP(User _user,
			 final Account _account, String selectedTP, String newTPName, final Locale locale) throws CommandExecutionException {
		
		boolean success = false;
		
		try {

			
			// get the trading partner persister instance.
			TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
			String accountname = _account.getAccountName();
			BridgegatePersister.getInstance();
			// Same rights rule as the other trading partner edits; false is returned without an
			// error when it is not met.
			if (_user.hasRight("ADMIN_RIGHTS")
				  || (_user.hasRight("TRADING_PARTNER_RIGHTS"))  
					    || ((_user.hasRight("Account Admin")) && (_user.canAdminAccount(_account.getAccountId()))))
			{
				success = tp.renameTradingPartner(newTPName, selectedTP, accountname);	    
			}
			
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
		
	}
	
	@Override
	public void modifyAccountTP(User _user,
			 final Account _account, String selectedTP, final Locale locale) throws CommandExecutionException {
		try {

			
			// get the persister instances.
			TradingPartnerPersister.getInstance();
			BridgegatePersister.getInstance();
			
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
		}
	}

	@Override
	public void insertPermissions(User user)
			throws CommandExecutionException {
		// Delegates with a null connection.
		this.insertPermissions(null, user);
	}

	@Override
	public void insertPermissions(Connection conn, User user)
			throws CommandExecutionException {
		
		try {
			AdminPersister ap = AdminPersister.getInstance();
			// The persister is called with the user only; it receives no connection from this
			// method.
			ap.insertAllPermissions(user);
					
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("EXCEPTION_USER_MODIFY_") + e.getMessage(), e);
		}
		
	}

	@Override
	public void assignUserToAllAccounts(User user)
			throws CommandExecutionException {
		// Delegates with a null connection.
		this.assignUserToAllAccounts(null, user);
	}

	@Override
	public void assignUserToAllAccounts(Connection conn, User user)
			throws CommandExecutionException {
		try {
			AdminPersister ap = AdminPersister.getInstance();
			// Assigns every account to the user through the persister; any failure is reported
			// with the user-modify key.
			ap.assignAllAccountsToUser(user);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("EXCEPTION_USER_MODIFY_") + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Sends a notification using the controller's support email model. The body carries the
	 * current time in pattern MM/dd/yyyy hh:mm a, a 12-hour clock with AM/PM marker, formatted
	 * with the JVM default locale and time zone. Failures are logged, never thrown, and exceptions
	 * are logged only when debug is on.
	 */
	public void sendPasswordChangeEmail(final String to)
	{
		try
		{
			// Set-up the e-mail properties.
		    Email emailModel = null;
		    String subject = "BridgeGate Password Change Notification";
	    
		    // Create the message body.
		    StringBuilder body = new StringBuilder("");
		    body.append("\r\nYour BridgeGate password was changed on \r\n");
		    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
		    body.append(formatter.format(new Date()).toString());
		    body.append("\r\n\r\nIf you did not change your password, please contact your BridgeGate Administrator. Please do not reply to this message.");
		    
            emailModel =  BridgeGateController.getBridgeGateSupportEmail();
            emailModel.setSubject(subject);
            emailModel.setBody(body.toString());
            emailModel.setMailTo(to); 
            // Authentication is turned on only when both the system admin user name and password
            // are non-null and non-empty.
            if ( BridgeGateController.sysAdminUsername != null && BridgeGateController.sysAdminPassword != null &&
            	BridgeGateController.sysAdminPassword.length() > 0 && BridgeGateController.sysAdminUsername.length() > 0 )
            {
                emailModel.setUsername(BridgeGateController.sysAdminUsername); 
                emailModel.setPassword(BridgeGateController.sysAdminPassword);
                emailModel.setAuthRequired(true);
            }
            else
            {
                emailModel.setAuthRequired(false);
            }

            // SSL and TLS are set only when true, so a false setting leaves whatever the support
            // email model already holds.
            if ( BridgeGateController.sysAdminSSL)emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
            if ( BridgeGateController.sysAdminTLS)emailModel.setUseTls(BridgeGateController.sysAdminTLS);
            
            // Send the e-mail.
            EmailClient email = new EmailClient();
            EmailWriter emailOut = email.getWriter();
            emailOut.sendEmail(emailModel);  
            
            EmailResponse emailResponse = emailOut.getResponse();
            // A negative server response is logged as an error with recipient, server and reason;
            // the caller is not told.
            if (!emailResponse.isPositiveCompletion() )
            {
            	String errorMsg = LocalizedText.getLocalizedString("FRG_SENDING_MAIL_") + emailModel.getMailTo() + 
            			LocalizedText.getLocalizedString("FRG_SENDING_MAIL_SERVER") + emailModel.getMailServer() + 
            			LocalizedText.getLocalizedString("_REASON_") + emailResponse.getMessage();
            	Log.error(this.getClass(), errorMsg);
            }
            else
            {
            	Log.debug(this.getClass(), "Email has been sent to:" + to + ", subject=" + subject);
            }
            
		}catch (Exception e)
		{
		 	if(Log.isDebug(this.getClass()) )
        	{
			 	Log.debug(this.getClass(), " sendPasswordChangeEmail()", e);
        	}
		}
	}

    /**
     * Returns a status string for display: "Success:" plus the recipient and subject, "Failure:"
     * plus the localized error, or an empty string when an exception was thrown.
     */
    @Override
    public String sendTestEmail(String to) {
        String result = "";
        try {
            // Set-up the e-mail properties.
            Email emailModel = null;
            String subject = "BridgeGate User Email Test";

            StringBuilder body = new StringBuilder("");
            body.append("\r\nThis is a test of the user email address from the New / Edit User via the BridgeGate Portal. \r\n");
            body.append("\r\nPlease do not reply to this message.");

            emailModel = BridgeGateController.getBridgeGateSupportEmail();
            emailModel.setSubject(subject);
            emailModel.setBody(body.toString());
            emailModel.setMailTo(to);
            if ( BridgeGateController.sysAdminUsername != null && BridgeGateController.sysAdminPassword != null &&
                    BridgeGateController.sysAdminPassword.length() > 0 && BridgeGateController.sysAdminUsername.length() > 0 )
            {
                emailModel.setUsername(BridgeGateController.sysAdminUsername);
                emailModel.setPassword(BridgeGateController.sysAdminPassword);
                emailModel.setAuthRequired(true);
            }
            else
            {
                emailModel.setAuthRequired(false);
            }

            if ( BridgeGateController.sysAdminSSL) {
                emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
            }
            if ( BridgeGateController.sysAdminTLS) {
                emailModel.setUseTls(BridgeGateController.sysAdminTLS);
            }

            // Send the e-mail.
            EmailClient email = new EmailClient();
            EmailWriter emailOut = email.getWriter();
            emailOut.sendEmail(emailModel);

            EmailResponse emailResponse = emailOut.getResponse();
            if (!emailResponse.isPositiveCompletion() )
            {
                // The server reason is passed through LocalizedText.expandCoreSubString before it
                // is shown, and spaces separate the parts of this message.
                String errorMsg = LocalizedText.getLocalizedString("FRG_SENDING_MAIL_") + " " + emailModel.getMailTo() +
                        LocalizedText.getLocalizedString("FRG_SENDING_MAIL_SERVER") + " " + emailModel.getMailServer() +
                        LocalizedText.getLocalizedString("_REASON_") + " " + LocalizedText.expandCoreSubString(emailResponse.getMessage());
                result = "Failure:" + errorMsg;
                Log.error(this.getClass(), errorMsg);
            }
            else
            {
                result = "Success:Email has been sent to:" + to + ", subject=" + subject;
                Log.debug(this.getClass(), result);
            }

        }catch (Exception e)
        {
            // Exceptions are logged only when debug logging is on, and result keeps its empty
            // value.
            if(Log.isDebug(this.getClass()) )
            {
                Log.debug(this.getClass(), " sendTestEmail()", e);
            }
        }
        return result;
    }


}
