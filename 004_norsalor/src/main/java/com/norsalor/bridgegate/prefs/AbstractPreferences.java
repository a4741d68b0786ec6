/*
 * Exposes the project's Preferences API on top of one java.util.prefs node, opened once in the
 * constructor and kept in prefs. Every typed getter and put forwards to that node with the same
 * key and default. Getters reach the node through getDelegate(), while puts, keys() and both
 * removals use the field directly, so a subclass overriding getDelegate() redirects reads only.
 */
package com.norsalor.bridgegate.prefs;

import java.util.prefs.BackingStoreException;

abstract class AbstractPreferences extends Preferences{

    final java.util.prefs.Preferences prefs;

    AbstractPreferences(java.util.prefs.Preferences root, String name) {
        // node() creates the node if it is missing; a name starting with "/" is absolute, any
        // other name is resolved relative to root.
        prefs = root.node(name);
    }

    java.util.prefs.Preferences getDelegate() { return prefs; }

    @Override
    public String get(String key, String defaultValue){
        return getDelegate().get(key,defaultValue);
    }

    @Override
    public float getFloat(final String key, final float defaultvalue) {
        return (float) getDelegate().getFloat(key,defaultvalue);
    }

    @Override
    public double getDouble(final String key, final double defaultValue) {
        return getDelegate().getDouble(key,defaultValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return getDelegate().getBoolean(key,defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return getDelegate().getInt(key,defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return getDelegate().getLong(key,defaultValue);
    }

    @Override
    public byte[] getBytes(String key, byte[] defaultValue) {
        // The node stores byte arrays as Base64 text, and getByteArray returns defaultValue when
        // the stored text is not valid Base64.
        return getDelegate().getByteArray(key,defaultValue);
    }

    @Override
    public void put(String key, String value){
        prefs.put(key,value);
    }

    @Override
    public void put(String key, float value){
        prefs.putFloat(key,value);
    }

    @Override
    public void put(String key, double value){
        prefs.putDouble(key,value);
    }

    @Override
    public void put(final String key, final long value) {
        prefs.putLong(key,value);
    }

    @Override
    public void put(final String key, final int value) {
        prefs.putInt(key,value);
    }

    @Override
    public void put(final String key, final boolean value) {
        prefs.putBoolean(key,value);
    }

    @Override
    public void put(final String key, final byte[] value) {
        prefs.putByteArray(key,value);
    }

    @Override
    public String[] keys() throws BackingStoreException
    {
        // Lists only the keys of this node, not those of its child nodes.
        return prefs.keys();
    }

    @Override
    public void remove() throws BackingStoreException{
        // Deletes the node and all its descendants; afterwards, calls on prefs throw
        // IllegalStateException.
        prefs.removeNode();
    }

    @Override
    public void remove(String prefKey) throws BackingStoreException {
        prefs.remove(prefKey);
    }
}
