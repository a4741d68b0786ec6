/*
 * Wraps one data connection of an account, with its adapter type, direction and owning user, and
 * turns the adapter's argument list into property keys and property edits. Each argument-based
 * method looks up the adapter from the stored adapter type and asks it for arguments by the
 * connection's own direction. If the adapter, connection or direction is missing, these methods
 * fall back to minimal results. Argument ids carry an "arg_" prefix that property keys omit, so
 * getPDCAdapterKeyList strips the prefix and getPDCArgumentForKey adds it back.
 */
package com.norsalor.bridgegate.web4.repository;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.AdapterArg;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.db.DataConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PDCWrapper implements Serializable {
	
	static final long serialVersionUID = -2431381343825982148L;
	
	private String accountId = null;
	
	private String accountName = null;
	
	private String connName = null;
	
	private String direction = null;
	
	private DataConnection dataConnection = null;
	
	private String adapterType = null;
	
	private User activeUser = null;
	
	public String getAccountId() {
		return accountId;
	}
	public String getAccountName() {
		return accountName;
	}
	public String getConnName() {
		return connName;
	}
	public String getDirection() {
		return direction;
	}
	public DataConnection getDataConnection() {
		return dataConnection;
	}
	public String getAdapterType() {
		return adapterType;
	}
	public User getActiveUser() {
		return activeUser;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public void setConnName(String connName) {
		this.connName = connName;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public void setDataConnection(DataConnection dataConnection) {
		this.dataConnection = dataConnection;
	}
	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
	public void setActiveUser(User activeUser) {
		this.activeUser = activeUser;
	}
	
	/**
	 * Returns a fresh list, empty when no user is set, so callers can change it without altering
	 * the user's own collection.
	 */
	public List<String> getUserAccounts() {
		List<String> retVal = new ArrayList<String>();
		if(this.getActiveUser() != null) {
			retVal.addAll(this.getActiveUser().getAccountNames());
		}
		return retVal;
	}
	
	public PDCWrapper() {
	}
	
	public PDCWrapper(String accountId, String accountName, String connName, String direction, DataConnection dataConnection, String adapterType) {
		this.accountId = accountId;
		this.accountName = accountName;
		this.connName = connName;
		this.direction = direction;
		this.dataConnection = dataConnection;
		this.adapterType = adapterType;
	}
	
	/**
	 * Asks AdapterFactory on every call rather than keeping the adapter, and the methods below
	 * call this once to test for null and again to use the result.
	 */
	public IAdapter getAdapter() {
		return AdapterFactory.getAdapter(this.getAdapterType());
	}
	
	/**
	 * The list always begins with "ADAPTER_TYPE". For example, argument ids "arg_host" and "port"
	 * yield ["ADAPTER_TYPE", "host", "port"], and null ids are dropped.
	 */
	public List<String> getPDCAdapterKeyList() {
		List<String> retVal = new ArrayList<String>();
		retVal.add("ADAPTER_TYPE");
		List<AdapterArg> argsList = null;
		if(this.getAdapter() != null && this.getDataConnection() != null && this.getDataConnection().getDirection() != null) {
			argsList = this.getAdapter().getArgumentNames(this.getDataConnection().getDirection());
			if(argsList != null) {
				String idName = null;
				for(AdapterArg arg : argsList) {
					idName = arg.getIdName();
					// keys are the argument ids without their "arg_" prefix
					if(idName != null && idName.startsWith("arg_")) {
						idName = idName.substring("arg_".length());
					}
					if(idName != null) {
						retVal.add(idName);
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the first argument whose id equals "arg_" plus the key, so key "host" matches
	 * "arg_host". Returns null if nothing matches or if the adapter, connection or direction is
	 * missing.
	 */
	public AdapterArg getPDCArgumentForKey(String Key) {
		AdapterArg retVal = null;
		List<AdapterArg> argsList = null;
		if(this.getAdapter() != null && this.getDataConnection() != null && this.getDataConnection().getDirection() != null) {
			argsList = this.getAdapter().getArgumentNames(this.getDataConnection().getDirection());
			if(argsList != null) {
				String idName = null;
				for(AdapterArg arg : argsList) {
					idName = arg.getIdName();
					if(idName != null && idName.equals("arg_" + Key)) {
						retVal = arg; 
						break;
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * TEXT, SELECT, PASSWORD and TEXTAREA arguments are stored directly: a non-empty value is put,
	 * and a null or empty value removes the key. KEYVALUE arguments leave props unchanged. Any
	 * other type, or a key with no matching argument, is passed to the adapter, and the adapter's
	 * returned map replaces props.
	 */
	public Map<String, String> setPDCProperty(Map<String, String> props, String key, String value, HttpServletRequest request) {
		AdapterArg arg = this.getPDCArgumentForKey(key);
		if(arg != null && 
			( "TEXT".equals(arg.getType()) || "SELECT".equals(arg.getType())
					|| "PASSWORD".equals(arg.getType()) || "TEXTAREA".equals(arg.getType())
			)
		) {
			if(key != null && value != null && !value.isEmpty()) {
				props.put(key, value);
			} else if(value == null || value.isEmpty()) {
				props.remove(key);
			}
		} else if(arg == null || !"KEYVALUE".equals(arg.getType())) {
			// other argument types are handled by the adapter itself
			if(this.getAdapter() != null && this.getDataConnection() != null && this.getDataConnection().getDirection() != null) {
				props = this.getAdapter().setPDCProperty(props, this.getDataConnection().getDirection(), key, value, request);
			}
		}
		return props;
	}
	
	/**
	 * Free-form text carried with the wrapper, which nothing in this class reads.
	 */
	private String details = null;
	
	public String getDetails() {
		return details;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}
	
	/**
	 * Collects the arguments whose type is KEYVALUE, ignoring case, and returns an empty list when
	 * the adapter, connection or direction is missing. Any exception while reading the arguments
	 * is printed, and the items gathered so far are returned.
	 */
	public List<AdapterArg>	getKeyValueArgs() {
		List<AdapterArg> retVal = new ArrayList<AdapterArg>(0);
		try {
			List<AdapterArg> argsList = null;
			if(this.getAdapter() != null && this.getDataConnection() != null && this.getDataConnection().getDirection() != null) {
				argsList = this.getAdapter().getArgumentNames(this.getDataConnection().getDirection());
				if(argsList != null) {
					for(AdapterArg longArg : argsList) {
						String longType = longArg.getType();
						if("KEYVALUE".equalsIgnoreCase(longType)) {
							if(retVal == null) {
								retVal = new ArrayList<AdapterArg>(1);
							}
							retVal.add(longArg);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
}
