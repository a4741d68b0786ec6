package com.norsalor.bridgegate.prefs;

import com.norsalor.bridgegate.util.TextUtil;

import java.util.prefs.BackingStoreException;

public abstract class Preferences {

    public static int MAX_PREFIX_LENGTH=48;

    public static String getFilePath(final String filePath) {
        String path = "";
        if (filePath.contains("/")) {
            path = filePath.substring(0, filePath.lastIndexOf("/"));
            // Returns the first parent path no longer than MAX_PREFIX_LENGTH; an input without "/"
            // gives "".
            if (path.length() <= MAX_PREFIX_LENGTH) {
                return path;
            }
            // The result of this recursive call is discarded, so a parent still longer than the
            // limit is returned unshortened.
            getFilePath(path);
        }
        return path;
    }

    /**
     * Returns the preferences node for the given name. Names longer than
     * 80 characters are replaced by a shortened path prefix followed by
     * the MD5 hash of the full name.
     */
    public static Preferences of(String name) {
        if (name.length() > 80) {
            // Assumes the name contains "/"; without one, lastIndexOf returns -1 and substring
            // throws.
            String filePath = name.substring(0, name.lastIndexOf("/"));
            if (filePath.length() > MAX_PREFIX_LENGTH) {
                filePath = getFilePath(filePath);
            }
            // fileName is computed but the hash covers the full name instead.
            String fileName = name.substring(name.lastIndexOf("/") + 1);
            String encodedName = TextUtil.generateMD5(name.getBytes());
            name = filePath + "/" + encodedName;
        }
        // Always returns a ClientPreferencesManager; ClientPreferences is never created here.
        return new ClientPreferencesManager(name);
    }

    protected Preferences() {
    }

    /**
     * Returns all of the keys stored in this persistent preference node.
     * @return An array of the keys contained in this node
     * @throws BackingStoreException if the persistent store isn't available
     */
    public abstract String[] keys() throws BackingStoreException;

    /**
     * Returns the value for the given key.
     *
     * @param key the name of the value requested
     * @return the value of the given key
     */
    public abstract String get(final String key, final String defaultValue );

    /**
     * Returns the float value for the given key.
     *
     * @param key the name of the value requested
     * @return the value of the given key
     */
    public abstract float getFloat(final String key, final float defaultvalue );

    /**
     * Returns the double value for the given key.
     *
     * @param key the name of the value requested
     * @return the value of the given key
     */
    public abstract double getDouble(final String key, final double defaultValue);

    /**
     * Returns the boolean value for the given key.
     *
     * @param key the name of the value requested
     * @return the value of the given key
     */
    public abstract boolean getBoolean(final String key, final boolean defaultValue);

    /**
     * Returns the integer value for the given key.
     *
     * @param key the name of the value requested
     * @return the value of the given key
     */
    public abstract int getInt( final String key, final int defaultValue);

    /**
     * Returns the long value for the given key.
     *
     * @param key the name of the value requested
     * @return the value of the given key
     */
    public abstract long getLong(final String key, final long defaultValue);

    /**
     * Returns a byte array for the given key.
     *
     * @param key the name of the value requested
     * @return the value of the given key
     */
    public abstract byte[] getBytes(final String key, final byte[] defaultValue);

    /**
     * Associates the specified value with the specified key in this
     * preference node.
     * @param key the key to use to lookup this value pair
     * @param value the value to store in the preferences file
     */
    public abstract void put(final String key, final String value );

    /**
     * Associates the specified float value with the specified key in this
     * preference node.
     * @param key the key to use to lookup this value pair
     * @param value the value to store in the preferences file
     */
    public abstract void put(final String key, final float value );

    /**
     * Associates the specified double value with the specified key in this
     * preference node.
     * @param key the key to use to lookup this value pair
     * @param value the value to store in the preferences file
     */
    public abstract void put(final String key, final double value );

    /**
     * Associates the specified boolean value with the specified key in this
     * preference node.
     * @param key the key to use to lookup this value pair
     * @param value the value to store in the preferences file
     */
    public abstract void put(final String key, final boolean value );

    /**
     * Associates the specified int value with the specified key in this
     * preference node.
     * @param key the key to use to lookup this value pair
     * @param value the value to store in the preferences file
     */
    public abstract void put(final String key, final int value );

    /**
     * Associates the specified long value with the specified key in this
     * preference node.
     * @param key the key to use to lookup this value pair
     * @param value the value to store in the preferences file
     */
    public abstract void put(final String key, final long value );

    /**
     * Associates the specified byte from array value with the specified key in
     * this preference node.
     * @param key the key to use to lookup this value pair
     * @param value the value to store in the preferences file
     */
    public abstract void put(final String key, final byte[] value );

    /**
     * Removes this preferences node and all of its descendants from the
     * preferences tree.
     */
    public abstract void remove( ) throws BackingStoreException;

    /**
     * Removes the key and its value from the persistent preferences store
     * @param prefKey The preference to remove
     * @throws BackingStoreException If the preferences store isn't available
     */
    public abstract void remove(final String prefKey) throws BackingStoreException;
}
