package com.norsalor.bridgegate.prefs;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;

import java.util.prefs.BackingStoreException;

/**
 * Layers the user-root node over a read-only system-root node: each read tries the user node, then
 * the system node, then the caller's default.
 */
public class ClientPreferences extends AbstractPreferences {

    final Option<java.util.prefs.Preferences> systemPrefs;

    public ClientPreferences(final String name) {
        super(java.util.prefs.Preferences.userRoot(), name);
        final Option<java.util.prefs.Preferences> tmpPrefs;
        try {
            // The system node is opened only if it already exists, so this class never creates
            // system-wide nodes.
            if (java.util.prefs.Preferences.systemRoot().nodeExists(name)) {
                tmpPrefs = Some.of(java.util.prefs.Preferences.systemRoot().node(name));
            } else {
                tmpPrefs = None.of();
            }
        } catch (final BackingStoreException e) {
            systemPrefs = None.of();
            return;
        }
        systemPrefs = tmpPrefs;
    }

    /**
     * Returns the value for the given key from the user root or, if not
     * present there, from the system root, falling back to defaultValue.
     */
    public String get(final String key, final String defaultValue) {
        // The system lookup is always evaluated, even when the user node has the key, because its
        // result is passed as the default.
        return super.get(key, systemPrefs.isSome() ? systemPrefs.get().get(key, defaultValue) : defaultValue);
    }

    /**
     * Returns a float value for the given key from the user root or, if not
     * present there, from the system root, falling back to defaultValue.
     */
    public float getFloat(final String key, final float defaultValue) {
        return super.getFloat(key, systemPrefs.isSome() ? systemPrefs.get().getFloat(key, defaultValue) : defaultValue);
    }

    /**
     * @see #getFloat(String, float)
     */
    public double getDouble(final String key, final double defaultValue) {
        return super.getDouble(key, systemPrefs.isSome() ? systemPrefs.get().getDouble(key, defaultValue) : defaultValue);
    }

    /**
     * @see #getFloat(String, float)
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return super.getBoolean(key, systemPrefs.isSome() ? systemPrefs.get().getBoolean(key, defaultValue) : defaultValue);
    }

    /**
     * @see #getFloat(String, float)
     */
    public int getInt(final String key, final int defaultValue) {
        return super.getInt(key, systemPrefs.isSome() ? systemPrefs.get().getInt(key, defaultValue) : defaultValue);
    }

    /**
     * @see #getFloat(String, float)
     */
    public long getLong(final String key, final long defaultValue) {
        return super.getLong(key, systemPrefs.isSome() ? systemPrefs.get().getLong(key, defaultValue) : defaultValue);
    }

    /**
     * @see #getFloat(String, float)
     */
    public byte[] getBytes(final String key, final byte[] defaultValue) {
        return super.getBytes(key, systemPrefs.isSome() ? systemPrefs.get().getByteArray(key, defaultValue) : defaultValue);
    }
}
