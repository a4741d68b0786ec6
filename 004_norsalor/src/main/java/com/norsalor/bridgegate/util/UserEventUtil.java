/*
 * Builds one audit record for a user action and stores it. The single static method looks up the
 * account by name and fills a UserEvent with the account id and user id. It then tests the event
 * type string, ignoring case, against a series of independent if blocks. The names tested are all
 * distinct, so at most one block matches; that block sets a stored type code and a description
 * made by filling a localized DynamicText template, one placeholder at a time and in order. The
 * finished event goes to UserEventPersister.logEvent. Any exception on this path is caught and
 * logged, so a failed recording does not reach the caller.
 */
package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class UserEventUtil {
	/**
	 * Every argument except eventType may be null, and each use of one substitutes "UNKNOWN" or an
	 * empty value. The raw variables list carries event-specific extras by position, as described
	 * in each branch. If eventType is null, the first equalsIgnoreCase throws, the catch below
	 * absorbs it, and nothing is stored. If eventType matches no branch, the event is still
	 * persisted, with only the account id and user id set.
	 */
	public static void logUserEvent(String accountName, User user, String eventType,HttpServletRequest request, Locale locale,ArrayList variables)
			throws Exception {
		try {
			// A null result from the account lookup is tolerated: the account id becomes null and
			// every account-name placeholder below falls back to another value.
			Account account = AdminPersister.getInstance().getAccountByName(
					accountName);
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId()
					: null);

			// A null user, or a user whose getId returns null, is recorded under the fixed id -999
			// instead of null.
			userEvent.setUserId(user != null && user.getId() != null ? user
					.getId() : "-999");
			// The lowercase literal still matches "LOGIN_HISTORY" because the comparison ignores
			// case. Placeholders are supplied in a fixed order: the user name, then the client,
			// then the account name.
			if (eventType.equalsIgnoreCase("login_history")) {
				userEvent.setType("LOGIN_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_LOGGED_IN_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				// The client is the remote address and remote host joined by a slash. Without a
				// request it reads UNKNOWN/UNKNOWN, which keeps the same slash-separated shape.
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}

			// Logout uses the same three placeholders as login, in the same order, with its own
			// template and type code.
			if (eventType.equalsIgnoreCase("LOGOUT_HISTORY")) {
				userEvent.setType("LOGOUT_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_LOGGED_OUT_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Unlike login and logout, this branch supplies only two values, the user name and the
			// client, and no account name.
			if (eventType.equalsIgnoreCase("USR_RESET_PASSWORD")) {
				userEvent.setType("USR_RESET_PASSWORD_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_RESET_PWD", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				
				userEvent.setDescription(dt.getText());
			}
			// The backup branch uses the same two-value layout as the password reset: user name,
			// then client.
			if (eventType.equalsIgnoreCase("BACKUP_NOW_HISTORY")) {
				userEvent.setType("BACKUP_NOW_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"FRG_BACKUP_NOW", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				
				userEvent.setDescription(dt.getText());
			}
			// The branch runs only when variables is non-empty. With a null or empty list, this
			// event type matches nothing and the record is stored without a type or description.
			// Element 0 holds the added entry and element 1 the removed entry, each a List of
			// strings.
			if (eventType.equalsIgnoreCase("USR_PERM_UPDATE") && variables != null
					&& variables.size() > 0) {
				userEvent.setType("USR_PERM_UPDATE_");
				// Collects the added sentence and the removed sentence, one per line. If neither
				// entry qualifies, the description ends up as an empty string.
				StringBuilder sb =new StringBuilder();
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_PERM_ADDED_DESCRIPTION_", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//if added then variables contains added object
				if(variables !=null && variables.size()>0){
					// Raw cast: an element that is not a List throws ClassCastException, which the
					// catch at the bottom absorbs, so no event is stored.
					List<String> addedVar = (List)variables.get(0);
					// An entry needs at least two items, the user type and the user name, to
					// produce a sentence; permissions default to empty when absent. For example,
					// ["X","Y"] fills the placeholders with user, client, "X", "Y" and "".
					if(addedVar!=null && addedVar.size()>1){
						//get the added Data 0,1,2 consists UserType,UserName,Permissions
						String userType="";
						if(addedVar!=null && addedVar.size()>0)
							userType = addedVar.get(0);
						dt.setNextPlaceHolder(userType);
						String userName = "";
						if(addedVar!=null && addedVar.size()>1)
							userName = addedVar.get(1);
						dt.setNextPlaceHolder(userName);
						String permissions = "";
						if(addedVar!=null && addedVar.size()>2)
							permissions = addedVar.get(2);
						dt.setNextPlaceHolder(permissions);
						
						sb.append(dt.getText()).append("\n");
						
					}
				}
				
				//now add removed permissions to description
				 dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_PERM_REMOVED_DESCRIPTION_", locale));
				// The removed sentence reuses the dt variable with a fresh template. That template
				// is filled with user and client even when no removed entry follows, but it only
				// reaches sb inside the check below.
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				
				//if removed then variables.get(1) contains removed object
				if(variables !=null && variables.size()>1){
					List<String> removedVar = (List)variables.get(1);
					if(removedVar!=null && removedVar.size()>1){
						//get the removed Data 0,1,2 consists UserType,UserName,Permissions
						String userType="";
						if(removedVar!=null && removedVar.size()>0)
							userType = removedVar.get(0);
						dt.setNextPlaceHolder(userType);
						String userName = "";
						if(removedVar!=null && removedVar.size()>1)
							userName = removedVar.get(1);
						dt.setNextPlaceHolder(userName);
						String permissions = "";
						if(removedVar!=null && removedVar.size()>2)
							permissions = removedVar.get(2);
						dt.setNextPlaceHolder(permissions);
						
						sb.append(dt.getText()).append("\n");
						
					}
				}
				// The description here comes from sb, not dt, so it holds zero, one or two lines,
				// each ending in a newline.
				userEvent.setDescription(sb.toString());
			}
			
			if (eventType.equalsIgnoreCase("LOGIN_FAILURE_HISTORY")) {
				userEvent.setType("LOGIN_FAILURE_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_FAILED_LOGIN_UNDER_ACC_FM_PORTAL", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				// When the lookup found no account, the user's default account is used instead,
				// and UNKNOWN only when user is null too. A non-null user with no default account
				// passes that null value through.
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : user != null ? user.getDefaultAccount():"UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Trading partner add, delete and modify share one layout: user, client, partner name
			// from element 0 (empty when absent), then account name. Element 0 is cast to String,
			// so a non-string value throws and the catch absorbs it.
			if (eventType.equalsIgnoreCase("TRADING_PARTNER_ADDED_HISTORY")) {
				userEvent.setType("TRADING_PARTNED_ADDED_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_ADDED_TRADING_PARTNER_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//added trading partner name is the first value
				String tradingPartnerName="";
				if(variables!=null && variables.size()>0)
					tradingPartnerName= (String)variables.get(0);
				dt.setNextPlaceHolder(tradingPartnerName);
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			if (eventType.equalsIgnoreCase("TRADING_PARTNER_DELETED_HISTORY")) {
				userEvent.setType("TRADING_PARTNED_DELETED_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_DELETED_TRADING_PARTNER_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//deleted trading partner name is first value
				String tradingPartnerName="";
				if(variables!=null && variables.size()>0)
					tradingPartnerName= (String)variables.get(0);
				dt.setNextPlaceHolder(tradingPartnerName);
				
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			if (eventType.equalsIgnoreCase("TRADING_PARTNER_MODIFIED_HISTORY")) {
				userEvent.setType("TRADING_PARTNED_MODIFIED_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_MODIFIED_TRADING_PARTNER_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//modified tradingPartnerName is first  value
				String tradingPartnerName="";
				if(variables!=null && variables.size()>0)
					tradingPartnerName= (String)variables.get(0);
				dt.setNextPlaceHolder(tradingPartnerName);
				
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Key deletion follows the same layout, with the key name taken from element 0.
			if (eventType.equalsIgnoreCase("TRADING_PARTNER_KEY_DELETED_HISTORY")) {
				userEvent.setType("TRADING_PARTNED_KEY_DELETED_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				
				//deleted trading Partner Key Name is first value
				String tradingPartnerKeyName="";
				if(variables!=null && variables.size()>0)
					tradingPartnerKeyName= (String)variables.get(0);
				dt.setNextPlaceHolder(tradingPartnerKeyName);
				
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Variables by position: 0 key name, 1 change kind, 2 old text, 3 new text, 4 account
			// name, 5 partner id. The change kind VALUE, UNIQUE or SEARCH selects a more specific
			// template. Any other kind, including a missing one, keeps the generic template built
			// just below.
			if (eventType.equalsIgnoreCase("TRADING_PARTNER_KEY_MODIFIED_HISTORY")) {
				userEvent.setType("TRADING_PARTNED_KEY_MODIFIED_HISTORY_");
				
				
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC", locale));
				
				String type = null;
				if(variables!=null && variables.size()>1)
					type = (String)variables.get(1);
				// equalsIgnoreCase is called on the literal, so a null type fails each test
				// quietly instead of throwing.
				if("VALUE".equalsIgnoreCase(type)) {
					dt = new DynamicText(
							LocalizedText.getLocalizedString(
									"USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_VAL", locale));
				} else if("UNIQUE".equalsIgnoreCase(type)) {
					dt = new DynamicText(
							LocalizedText.getLocalizedString(
									"USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_UNIQ", locale));
				} else if("SEARCH".equalsIgnoreCase(type)) {
					dt = new DynamicText(
							LocalizedText.getLocalizedString(
									"USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_SRCH", locale));
				}
				
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				
				//modified trading Partner Key Name is first value
				String tradingPartnerKeyName=null;
				if(variables!=null && variables.size()>0)
					tradingPartnerKeyName= (String)variables.get(0);
				
				//modified old str is third value 
				String oldStr=null;
				if(variables!=null && variables.size()>2)
					oldStr= (String)variables.get(2);
				
				
				//modified new str is fourth value 
				String newStr=null;
				if(variables!=null && variables.size()>3)
					newStr= (String)variables.get(3);
				
				//account name is fifth value, otherwise taken from the account
				String acctName = null;
				// An account name passed in element 4 wins over the looked-up account, even when
				// it is empty. An empty or null result is shown as UNKNOWN in the last slot.
				if (variables!=null && variables.size()>4)
					acctName=(String)variables.get(4);
				else if (account != null)
					acctName=account.getAccountName();
				
				//tpid is sixth value
				String tpid=null;
				if(variables!=null && variables.size()>5)
					tpid= (String)variables.get(5);
				
				// The placeholder sequence follows the chosen template. VALUE gets partner id, key
				// name, old, new and account. UNIQUE and SEARCH drop the partner id. The generic
				// template gets only old, new and account. In every case these come after the user
				// and client already supplied.
				if("VALUE".equalsIgnoreCase(type)) {
					dt.setNextPlaceHolder(tpid!=null?tpid:"UNKNOWN");
					dt.setNextPlaceHolder(tradingPartnerKeyName!=null?tradingPartnerKeyName:"UNKNOWN");
					// A null old or new value skips its placeholder entirely, so later values move
					// up one slot. For example, VALUE with a null old value and new value "abc"
					// fills the slots with id, key, "abc", account. An empty value is written as
					// two double-quote characters so the blank stays visible in the text.
					if (oldStr != null)
						dt.setNextPlaceHolder(oldStr!=null?(oldStr.isEmpty()?"\"\"":oldStr):"UNKNOWN");
					if (newStr != null)
						dt.setNextPlaceHolder(newStr!=null?(newStr.isEmpty()?"\"\"":newStr):"UNKNOWN");
				} else if("UNIQUE".equalsIgnoreCase(type) || "SEARCH".equalsIgnoreCase(type)) {
					dt.setNextPlaceHolder(tradingPartnerKeyName!=null?tradingPartnerKeyName:"UNKNOWN");
					if (oldStr != null)
						dt.setNextPlaceHolder(oldStr!=null?(oldStr.isEmpty()?"\"\"":oldStr):"UNKNOWN");
					if (newStr != null)
						dt.setNextPlaceHolder(newStr!=null?(newStr.isEmpty()?"\"\"":newStr):"UNKNOWN");
				} else {
					// For the generic template, only the old and new texts precede the account
					// name.
					if (oldStr != null)
						dt.setNextPlaceHolder(oldStr!=null?(oldStr.isEmpty()?"\"\"":oldStr):"UNKNOWN");
					if (newStr != null)
						dt.setNextPlaceHolder(newStr!=null?(newStr.isEmpty()?"\"\"":newStr):"UNKNOWN");
				}
				
				// The account name always fills the final slot of this branch, whichever template
				// was chosen.
				dt.setNextPlaceHolder(acctName!=null && !acctName.isEmpty()?acctName:"UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// The four account_history variants share the stored type ACCOUNT_HISTORY_ and differ
			// only in their template. Each supplies the user name and then the account name, with
			// no client address.
			if (eventType.equalsIgnoreCase("account_history")) {
				userEvent.setType("ACCOUNT_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"MSG_ACC_CREATED_BY", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Modification uses the same two-value layout as creation.
			if (eventType.equalsIgnoreCase("account_history-modified")) {
				userEvent.setType("ACCOUNT_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"MSG_ACC_MODIFIED_BY", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Deletion uses the same two-value layout as creation.
			if (eventType.equalsIgnoreCase("account_history-deleted")) {
				userEvent.setType("ACCOUNT_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"MSG_ACC_DEL_BY", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Reinstatement uses the same two-value layout as creation.
			if (eventType.equalsIgnoreCase("account_history-reinstated")) {
				userEvent.setType("ACCOUNT_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"MSG_ACC_REINST_BY", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Account key events use the trading partner layout: user, client, key name from
			// element 0, then account name.
			if (eventType.equalsIgnoreCase("ACCOUNT_KEY_ADDED")) {
				userEvent.setType("ACCOUNT_KEY_ADDED_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_ADDED_ACCOUNT_KEY_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//added account key name is first value
				String tradingPartnerName="";
				if(variables!=null && variables.size()>0)
					tradingPartnerName= (String)variables.get(0);
				dt.setNextPlaceHolder(tradingPartnerName);
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Account key deletion fills the same four slots, with element 0 as the key name.
			if (eventType.equalsIgnoreCase("ACCOUNT_KEY_DELETED")) {
				userEvent.setType("ACCOUNT_KEY_DELETED_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_DELETED_ACCOUNT_KEY_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//deleted account key name is first value
				String tradingPartnerName="";
				if(variables!=null && variables.size()>0)
					tradingPartnerName= (String)variables.get(0);
				dt.setNextPlaceHolder(tradingPartnerName);
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Account key modification fills the same four slots as addition and deletion.
			if (eventType.equalsIgnoreCase("ACCOUNT_KEY_MODIFIED")) {
				userEvent.setType("ACCOUNT_KEY_MODIFIED_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//modified account key name is first value
				String tradingPartnerName="";
				if(variables!=null && variables.size()>0)
					tradingPartnerName= (String)variables.get(0);
				dt.setNextPlaceHolder(tradingPartnerName);
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : "UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Firewall rule events supply the user, the client and the rule name from element 0,
			// with no account name.
			if (eventType.equalsIgnoreCase("FIREWALL_RULE_ADDED")) {
				userEvent.setType("FIREWALL_RULE_ADDED_HISTORY");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString("USR_ADDED_FIREWALL_RULE", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//added firewall rule name is first value
				String firewallRule="";
				if(variables!=null && variables.size()>0)
					firewallRule= (String)variables.get(0);
				dt.setNextPlaceHolder(firewallRule);
				userEvent.setDescription(dt.getText());
			}
			// Firewall rule deletion fills the same three slots as addition.
			if (eventType.equalsIgnoreCase("FIREWALL_RULE_DELETED")) {
				userEvent.setType("FIREWALL_RULE_DELETED_HISTORY");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString("USR_DELETED_FIREWALL_RULE", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//deleted firewall rule name is first value
				String firewallRule="";
				if(variables!=null && variables.size()>0)
					firewallRule= (String)variables.get(0);
				dt.setNextPlaceHolder(firewallRule);
				userEvent.setDescription(dt.getText());
			}
			// Firewall rule modification fills the same three slots as addition.
			if (eventType.equalsIgnoreCase("FIREWALL_RULE_MODIFIED")) {
				userEvent.setType("FIREWALL_RULE_MODIFIED_HISTORY");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString("USR_MODIFIED_FIREWALL_RULE", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//modified firewall rule name is first value
				String firewallRule="";
				if(variables!=null && variables.size()>0)
					firewallRule= (String)variables.get(0);
				dt.setNextPlaceHolder(firewallRule);
				userEvent.setDescription(dt.getText());
			}
			
			// The restore download branch supplies user, client and a file name taken from element
			// 0.
			if (eventType.equalsIgnoreCase("RESTORE_DOWNLOAD_HISTORY")) {
				userEvent.setType("RESTORE_DOWNLOAD_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString(
								"RESTORE_SQL_DOWNLOADED", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				//restore sql file name is first value
				String inFileName="";
				if(variables!=null && variables.size()>0)
					inFileName= (String)variables.get(0);
				// The file name passes through FileUtil.makePathConsistant before it fills the
				// third slot. This happens even for the empty default when no variables are given.
				inFileName = FileUtil.makePathConsistant(inFileName);
				dt.setNextPlaceHolder(inFileName);
				userEvent.setDescription(dt.getText());
			}
			
			// Too many login attempts are stored under the same type code as ordinary logins. The
			// account slot uses the same default-account fallback as failed logins.
			if (eventType.equalsIgnoreCase("USR_EXCEEDED_LOGIN_ATTEMPTS_UNDER_ACC")) {
				userEvent.setType("LOGIN_HISTORY_");
				DynamicText dt = new DynamicText(
						LocalizedText.getLocalizedString("USR_EXCEEDED_LOGIN_ATTEMPTS_UNDER_ACC", locale));
				dt.setNextPlaceHolder(user != null ? user.getUserName()
						: "UNKNOWN");
				dt.setNextPlaceHolder(request != null ? request.getRemoteAddr()+"/"+request.getRemoteHost():"UNKNOWN/UNKNOWN");
				dt.setNextPlaceHolder(account != null ? account
						.getAccountName() : user != null ? user.getDefaultAccount():"UNKNOWN");
				userEvent.setDescription(dt.getText());
			}
			// Persisted once, after whichever branch ran. An exception thrown earlier, from the
			// lookup, a template or a cast, skips this call.
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			// The exception is logged at debug level and not rethrown. Callers therefore never
			// receive the Exception this method declares, and they cannot tell whether the event
			// was stored.
			Log.debug(UserEventUtil.class, "error logging userEvent", e);
		}
	}

}
