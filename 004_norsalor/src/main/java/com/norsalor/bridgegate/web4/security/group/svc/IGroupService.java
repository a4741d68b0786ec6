/*
 * Declares the contract for a service over accounts, users, permissions, user-event logs and
 * per-account trading-partner keys. Most methods take a Locale and declare
 * CommandExecutionException, and every method that declares UserInputValidationException also
 * declares CommandExecutionException. Several operations come as overload pairs, where one form
 * takes a java.sql.Connection so a caller can run storeUser, insertPermissions and
 * assignUserToAllAccounts on a connection it already holds. The user report code in this package
 * calls getAllUsersList with noCache set to true, and also calls getAllUserGrp.
 */
package com.norsalor.bridgegate.web4.security.group.svc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IGroupService {
	/**
	 * The LinkedHashMap return type keeps insertion order, so callers can rely on the order in
	 * which an implementation added entries.
	 */
	public LinkedHashMap<String, String> getAccountsFilteredList(User sessionUser, String comCentreAccName, Locale locale) throws CommandExecutionException;
	public Account getActiveAccount(String accName, Locale locale) throws CommandExecutionException;
	public boolean validateAccountAccess(User loggedInUser, String accName, Locale locale) throws CommandExecutionException;
	public Account createAccount(Account userAccount, boolean requestPassword, boolean isModifyBySysAdmin, Locale locale, User sessionUser) throws CommandExecutionException, UserInputValidationException;
	public void logUserEvent(Account account, String eventType, User user, String desc, Locale locale) throws CommandExecutionException;
	public void logUserEvent(Account account, String eventType, User user, String desc, HttpServletRequest request, Locale locale) throws CommandExecutionException;
	/**
	 * Details is a raw ArrayList, so the compiler does not check its element type; the other two
	 * overloads drop Details, and the first also drops the request.
	 */
	public void logUserEvent(Account account, String eventType, User user, String desc, HttpServletRequest request,Locale locale,ArrayList Details) throws CommandExecutionException;
	public User getSinUsrWithAccounts(String login, String accName, Locale locale) throws CommandExecutionException,UserInputValidationException ;
	public ArrayList getSortUsrAccounts(User userFilter, String accName, Locale locale) throws CommandExecutionException ;
	public User storeUser(User user, Locale locale) throws CommandExecutionException, UserInputValidationException;
	/**
	 * Same as the overload above, but with a Connection first so the store can share a connection
	 * with the Connection forms of insertPermissions and assignUserToAllAccounts.
	 */
	public User storeUser(Connection conn, User user, Locale locale) throws CommandExecutionException, UserInputValidationException;
	public Account getSinAccWithDependants(User loggedInUser, String parentAccName, String accName, Locale locale) throws  CommandExecutionException,UserInputValidationException ;
	/**
	 * Unlike the lookups around it, this method takes no Locale and declares no checked exception,
	 * so callers need no try block.
	 */
	public User ExtractUserPermissions(User UserProfile);
	public User getSingleUsr(String login, Locale locale) throws CommandExecutionException,UserInputValidationException ;
	public void modifyAccount(Account account, Locale locale) throws CommandExecutionException,UserInputValidationException ;
	public ArrayList getAccountsWithUsrsList(User UserProfile, ArrayList alUsrRestrictions, String accNameFilter, Locale locale) throws CommandExecutionException;
	/**
	 * Accounts arrive as a String array and administrableUsers as a single String; like
	 * ExtractUserPermissions, it declares no checked exception.
	 */
	public User setAccountsForUser(User UserProfile, String[] accounts, String administrableUsers, Locale locale);
	public void deleteUserPermanent(User loggedInUser, User User, Locale locale) throws CommandExecutionException,UserInputValidationException ;
	public ArrayList<Account> getAccountsList(User userFilter, String accName, Locale locale) throws CommandExecutionException ;
	public ArrayList<User> getAllUsersList(User userFilter, String accountName, Locale locale) throws CommandExecutionException;
	/**
	 * Only this overload takes the noCache flag; the three-argument form above has none.
	 */
	public ArrayList<User> getAllUsersList(User userFilter, String accountName, Locale locale, boolean noCache) throws CommandExecutionException;
	/**
	 * The raw Map return leaves key and value types unchecked, so callers must cast what they
	 * read.
	 */
	public Map getPermissionsList(User loggedInUser, boolean isAdminUsr, Locale locale) throws CommandExecutionException;
	public ArrayList<Account> getUsrAccountsList(User userFilter, String accName, String userName, boolean isAdminUsr, Locale locale) throws CommandExecutionException;
	/**
	 * This method and the three below take no filter user and no Locale, and return plain Lists
	 * rather than ArrayLists.
	 */
	public List<Account> getAllAccountsWithUserEvents() throws  CommandExecutionException;
	public List<User> getAllUserEventUsers() throws  CommandExecutionException;
	public List<String> getAllUserEventTypes() throws CommandExecutionException;
	public List<String> getAllUserGrp() throws CommandExecutionException;

	public void insertPermissions(User loggedInUser) throws CommandExecutionException ;
	public void insertPermissions(Connection conn, User loggedInUser) throws CommandExecutionException;
	public void assignUserToAllAccounts(User loggedInUser) throws CommandExecutionException ;
	public void assignUserToAllAccounts(Connection conn, User loggedInUser) throws CommandExecutionException ;
	/**
	 * Interface methods are implicitly public, so leaving out the modifier here changes nothing.
	 */
	void handleResetPasswordEvent(SessionManager sessionManager, String eventRegistryName, User loggedInUser,
			HttpServletRequest request) throws CommandExecutionException;
	public String sendTestEmail(String toAddress)  throws CommandExecutionException;
	/**
	 * This method and the next return raw ArrayLists, so element types are unchecked for callers.
	 */
	public ArrayList getAccTradingPartners(User userFilter, Account account, String tpNameFilter,Locale locale) throws CommandExecutionException;
	public ArrayList getAccTPIList(User userFilter, Account account, Locale locale) throws CommandExecutionException;
	/**
	 * The trading-partner methods from here to renameAccountTP take an Account object and the
	 * acting user; most report their outcome as a boolean.
	 */
	public boolean createAccountTP(User loggedInUser, Account account, String tpName,  Locale locale) throws CommandExecutionException;
	public boolean createNewKeyForAllTradingPartnersInAccount(User loggedInUser, Account account, String keyName, String defaultValue, String isSearchable, Locale locale) throws CommandExecutionException;
	/**
	 * Unlike its neighbours, this check returns a String rather than a boolean.
	 */
	public String checkIfUniqueFieldForAccountAllowed(String accName, String fieldName, String fieldValue, String currentTpName, Locale locale) throws CommandExecutionException;
	public void deleteAccountTP(User loggedInUser, Account account, String oldTpName,  Locale locale) throws CommandExecutionException;
	public void modifyAccountTP(User loggedInUser, Account account, String tpName,  Locale locale) throws CommandExecutionException;
	public boolean renameAccountTP(User loggedInUser, Account account, String oldTpName,  String newTpName, Locale locale) throws CommandExecutionException;
	/**
	 * This method and the three below identify the account by its name String instead of an
	 * Account object, and take no acting user.
	 */
	public boolean updateValueForSpecificTradingPartnerKey(String tpName, String keyName, String newValue, String accountName, Locale locale) throws CommandExecutionException;
	public boolean updateTradingPartnerKeyForAccountName(String accountName, String tpkName, String newTpkName, Locale locale) throws CommandExecutionException;
	public boolean updateTradingPartnerKeySearchableForAccountName(String accountName, String tpkName, String newTpkName, Locale locale) throws CommandExecutionException;
	public boolean updateTradingPartnerKeyUniqueForAccountName(String accountName, String tpkName, String newTpkName, Locale locale) throws CommandExecutionException;
	public ArrayList getDistinctTradingPartnerKeysAndSearchableForAccountName(User loggedInUser, Account account,Locale locale) throws CommandExecutionException ;
	/**
	 * Only this delete returns a boolean; deleteAccountTP above returns void.
	 */
	public boolean deleteKeyForAllTradingPartnersInAccount(User loggedInUser, String keyNameToDelete, String accountName, Locale locale) throws CommandExecutionException ;

}
