package com.norsalor.bridgegate.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the account caches of this server, by account name (case ignored).
 */
public class CacheManager {

	private static final CacheManager instance = new CacheManager();

	private final Map<String, AccountCache> caches = new ConcurrentHashMap<String, AccountCache>();

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return instance;
	}

	private static String key(String accountName) {
		return accountName == null ? "" : accountName.toLowerCase();
	}

	/** The cache of the account; a new, empty one when it has none yet. */
	public AccountCache getAccountCache(String accountName) {
		return caches.computeIfAbsent(key(accountName), k -> new AccountCache(accountName));
	}

	public void setAccountCache(AccountCache cache) {
		caches.put(key(cache.getAccountName()), cache);
	}

	/** Drops the account's cache, so the next use starts empty. */
	public void resetCacheForAccount(String accountName) {
		caches.remove(key(accountName));
	}
}
