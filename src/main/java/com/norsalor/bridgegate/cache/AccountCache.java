package com.norsalor.bridgegate.cache;

import java.util.HashMap;

/**
 * The cached values of one account: a name maps to a text or to a map of texts.
 */
public class AccountCache {

	private final String accountName;
	private final HashMap<String, Object> cache = new HashMap<String, Object>();

	public AccountCache(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}

	public HashMap<String, Object> getCache() {
		return cache;
	}
}
