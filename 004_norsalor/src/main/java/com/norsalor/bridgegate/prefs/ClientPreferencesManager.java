/*
 * Stores preferences either in a java.util.prefs user node (on Windows) or, on other systems, in
 * one JSON object shared by every instance, whose keys are each node name followed by a dot and
 * the key. The first non-Windows instance creates that object, validates or restores the file from
 * its backup, loads it, moves existing java.util.prefs entries into it, and starts a daemon thread
 * that writes the file once a second when a dirty flag is set. Writes only set the flag, and
 * save() writes at once. Every access to the shared object locks on the class.
 */
package com.norsalor.bridgegate.prefs;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.BackingStoreException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ClientPreferencesManager extends AbstractPreferences{

    /**
     * Node name for the java.util.prefs node, and the prefix (name plus ".") of this instance's
     * keys in the shared JSON object.
     */
    private final String preferencesName;
    /**
     * Shared by all instances whatever their name; it stays null until the first non-Windows
     * instance is built and is guarded by the class lock.
     */
    private static JSONObject jsonPreferences;
    /**
     * Dirty flag: writes set it, and the background thread writes the file and clears it.
     */
    private static boolean savePreferencesToJson = false;
    /**
     * True on non-Windows systems; it selects the JSON branch in every overridden method.
     */
    private boolean useJson = false;

    /**
     * For a root dir "/opt/app" with "/" as separator this gives
     * "/opt/app/.storage/all_prefs.json".
     */
    private static String getJsonFilePath() {
        final String rootDir = BridgeGateController.getInstance().getRootDir();
        return rootDir + File.separator + ".storage" + File.separator + "all_prefs.json";
    }

    /**
     * The previous file is moved here during a write and deleted once the new file is written, so
     * finding it at startup means the last write may not have completed.
     */
    private static String getJsonBackupFilePath() {
        final String rootDir = BridgeGateController.getInstance().getRootDir();
        return rootDir + File.separator + ".storage" + File.separator + "all_prefs.bk.json";
    }

    public ClientPreferencesManager(final String name) {
        // The java.util.prefs user node is opened in both modes, because JSON mode still reads and
        // removes leftover entries through prefs.
        super(java.util.prefs.Preferences.userRoot(), name);
        preferencesName = name;
        if (!BridgeGateController.isWindows()) {
            useJson = true;
            synchronized (ClientPreferencesManager.class) {
                // Only the first instance ports entries and starts the saver thread; later
                // instances, even with other names, reuse the object, and their leftover node
                // entries are moved key by key in get(String).
                if (jsonPreferences == null) {
                    jsonPreferences = new JSONObject();
                    Log.debug(getClass(), "Porting preferences data to JSON-based storage...");
                    portPreferencesToJson(name);
                    startSaveBackgroundThread();
                }
            }
        }
    }

    /**
     * Makes sure that at most one readable file is left at the main path before loading. If the
     * main file parses, the backup is deleted. If it does not parse, it is deleted, and a backup,
     * if present, is moved into its place and checked the same way.
     */
    private void checkPreferenceAtStartUp() {
        synchronized (ClientPreferencesManager.class) {
            try {
                final File file = new File(getJsonFilePath());
                final File bkFile = new File(getJsonBackupFilePath());
                if (!file.exists()) {
                    // Creates the .storage directory so later writes can create the file.
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    // Parse only to verify the file is valid JSON
                    try (FileReader reader = new FileReader(file)) {
                        new JSONObject(new JSONTokener(reader));
                        if (bkFile.exists()) {
                            bkFile.delete();
                        }
                    } catch (Exception e) {
                        // An unreadable main file is dropped so the backup check below can replace
                        // it.
                        file.delete();
                    }
                }
                if (bkFile.exists()) {
                    try {
                        // Runs only when no valid main file was found; for example, a corrupt main
                        // file plus a valid backup ends with the backup's content at the main
                        // path.
                        Files.move(Paths.get(getJsonBackupFilePath()), Paths.get(getJsonFilePath()), new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
                        try (FileReader reader = new FileReader(file)) {
                            new JSONObject(new JSONTokener(reader));
                        } catch(Exception e) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        Log.error(getClass(), e);
                    }
                }
            } catch (Exception e) {
                Log.debug(getClass(), "Preferences API not working correctly: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the node's key list first, then checks and loads the file, then copies the node's
     * entries so they overwrite file values with the same key, and removes each copied entry from
     * the node. System-root entries are stored as "system." plus the key, without the node name,
     * so keys() lists them only for an instance named "system".
     */
    private void portPreferencesToJson(String name) {
        try {
            java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(name);
            String[] keys = prefs.keys();
            checkPreferenceAtStartUp();
            // This must come before the copy loop, because loading clears the shared object and
            // would drop the values ported so far.
            loadPreferencesFromJson();
            for (String key : keys) {
                String value = prefs.get(key, null);
                if (value != null) {
                    jsonPreferences.put(preferencesName + "." + key, value);
                    prefs.remove(key);
                }
            }
            java.util.prefs.Preferences sysPrefs = java.util.prefs.Preferences.systemRoot().node(name);
            if (sysPrefs != null) {
                keys = sysPrefs.keys();
                for (String key : keys) {
                    String value = sysPrefs.get(key, null);
                    if (value != null) {
                        jsonPreferences.put("system." + key, value);
                        sysPrefs.remove(key);
                    }
                }
            }
            // Only sets the flag; the thread started right after this in the constructor does the
            // write.
            savePreferencesToJson();
        } catch (BackingStoreException e) {
            Log.error(getClass(), e);
        }
    }

    /**
     * Leaves the object empty when the file is absent. Otherwise it replaces the object's content
     * with the file's, copying key by key into the same object rather than swapping the reference,
     * then prunes template entries.
     */
    private void loadPreferencesFromJson() {
        File file = new File(getJsonFilePath());
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                // Replace in-memory data with the file's contents
                jsonPreferences.clear();
                JSONObject loadedPreferences = new JSONObject(new JSONTokener(reader));
                for (String key : loadedPreferences.keySet()) {
                    jsonPreferences.put(key, loadedPreferences.get(key));
                }
                // Cleanup stale preferences after loading
                cleanupStaleTemplatePreferences();
            } catch (IOException e) {
                Log.error(getClass(), e);
            }
        }
    }

    /**
     * Removes /bridgegate/ template preferences ending in .REVISION_ID or .DATE
     * whose file no longer exists under accounts/ or any users_space directory.
     */
    private void cleanupStaleTemplatePreferences() {
        // Keys are only collected during the loop and removed after it, so the key set is not
        // changed while it is being iterated.
        try {
            BridgeGateController controller = BridgeGateController.getInstance();
            String rootDir = controller.getRootDir();
            int removedCount = 0;
            int checkedCount = 0;
            List<String> keysToRemove = new ArrayList<>();

            // Iterate through all preference keys
            for (String key : jsonPreferences.keySet()) {
                // Check if this is a REVISION_ID or DATE preference
                boolean isRevisionId = key.endsWith(".REVISION_ID");
                boolean isDate = key.endsWith(".DATE");

                if (!isRevisionId && !isDate) {
                    continue;
                }

                // Check if this is a template preference pattern: /bridgegate/accounts/... or /bridgegate/...
                if (!key.startsWith("/bridgegate/")) {
                    continue;
                }

                checkedCount++;

                // Extract the key without the suffix to get the full preference key
                String keyWithoutSuffix = key;
                if (isRevisionId) {
                    // Example: "/bridgegate/tpl/a.xml.REVISION_ID" becomes
                    // "/bridgegate/tpl/a.xml", giving the relative path "tpl/a.xml", which is
                    // checked first as rootDir/accounts/tpl/a.xml and then under each
                    // rootDir/users_space/<dir>/tpl/a.xml.
                    keyWithoutSuffix = key.substring(0, key.length() - ".REVISION_ID".length());
                } else if (isDate) {
                    keyWithoutSuffix = key.substring(0, key.length() - ".DATE".length());
                }

                // Extract relative path from the key (remove /bridgegate/ prefix)
                String relativePath = keyWithoutSuffix.replace("/bridgegate/", "");

                boolean fileExists = false;

                // Check server account directory (accounts/)
                File serverTemplateFile = new File(rootDir + File.separator + "accounts" + File.separator + relativePath);
                if (serverTemplateFile.exists()) {
                    fileExists = true;
                } else {
                    // Also check users_space directories (for user-specific templates)
                    File usersSpaceDir = new File(rootDir + File.separator + "users_space");
                    if (usersSpaceDir.exists() && usersSpaceDir.isDirectory()) {
                        // listFiles returns null if the directory cannot be read, which the check
                        // below treats as no match.
                        File[] userDirs = usersSpaceDir.listFiles(File::isDirectory);
                        if (userDirs != null) {
                            for (File userDir : userDirs) {
                                File userTemplateFile = new File(userDir.getAbsolutePath() + File.separator + relativePath);
                                if (userTemplateFile.exists()) {
                                    fileExists = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // If file doesn't exist, mark preference keys for removal
                if (!fileExists) {
                    // Remove both REVISION_ID and DATE keys if they exist
                    keysToRemove.add(key);
                    // The partner key is added whether or not it exists, and a pair seen from both
                    // suffixes is added twice. So removedCount counts list entries, not actual
                    // removals: a stale pair with both keys present counts 4.
                    if (isRevisionId) {
                        String dateKey = keyWithoutSuffix + ".DATE";
                        keysToRemove.add(dateKey);
                    } else if (isDate) {
                        String revisionIdKey = keyWithoutSuffix + ".REVISION_ID";
                        keysToRemove.add(revisionIdKey);
                    }
                }
            }

            // Remove stale preferences
            for (String keyToRemove : keysToRemove) {
                jsonPreferences.remove(keyToRemove);
                removedCount++;
            }

            if (removedCount > 0) {
                Log.info(getClass(), "Cleaned up " + removedCount + " stale preference entries (checked " + checkedCount + " template preferences)");
                // At startup this write happens once the saver thread starts.
                savePreferencesToJson();
            } else {
                Log.debug(getClass(), "No stale preferences found (checked " + checkedCount + " template preferences)");
            }
        } catch (Exception e) {
            Log.error(getClass(), "Error during preference cleanup: " + e.getMessage(), e);
        }
    }

    /**
     * Deferred write: the file is updated within about a second by the background thread.
     */
    private void savePreferencesToJson() {
        savePreferencesToJson = true;
    }

    /** Writes the store now, for another process (the Updater) that reads it before the saver thread would. */
    public void save() {
        if (useJson) savePreferencesToStore();
    }

    /**
     * Writes in three steps: move the current file to the backup, write the whole object indented
     * by 4, then delete the backup. If the write throws, the backup stays and the startup check
     * restores it.
     */
    private void savePreferencesToStore() {
        final File file = new File(getJsonFilePath());
        final File bkFile = new File(getJsonBackupFilePath());
        synchronized (ClientPreferencesManager.class) {
            try {
                if (file.exists()) {
                    // REPLACE_EXISTING overwrites any older backup left by an earlier incomplete
                    // write.
                    Files.move(Paths.get(getJsonFilePath()), Paths.get(getJsonBackupFilePath()), new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
                }
            } catch (Exception e) {
                Log.error(getClass(), e);
            }
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(jsonPreferences.toString(4));
                try {
                    // Runs only after write() returned without an exception.
                    bkFile.delete();
                }catch (Exception x) { Log.error(getClass(),x); }
            } catch (IOException e) {
                Log.error(getClass(), "Unable to create Preference storage file: ", e);
            }
        }
    }

    public String get(final String key, final String defaultValue) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                // Any value for this key still in the java.util.prefs node, for example one stored
                // by an inherited typed put, is moved into the JSON object before the read, so the
                // node value wins over the JSON one.
                if (prefs.get(key, null) != null) {
                    jsonPreferences.put(preferencesName + "." + key, prefs.get(key, null));
                    prefs.remove(key);
                }
                // optString returns defaultValue when the key is absent, and the value's text form
                // when it is stored as a non-string.
                return jsonPreferences.optString(preferencesName + "." + key, defaultValue);
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).get(key, defaultValue);
        }
    }

    /**
     * Only the String put is redirected to JSON; the other typed puts are inherited and write to
     * the java.util.prefs node.
     */
    @Override
    public void put(final String key, final String value) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                jsonPreferences.put(preferencesName + "." + key, value);
            }
            // Setting the flag outside the lock is enough, because the thread writes the whole
            // object under the lock.
            savePreferencesToJson();
        } else {
            java.util.prefs.Preferences.userRoot().node(preferencesName).put(key, value);
        }
    }

    public void remove(final String key) throws BackingStoreException {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                jsonPreferences.remove(preferencesName + "." + key);
            }
            savePreferencesToJson();
        } else {
            java.util.prefs.Preferences.userRoot().node(preferencesName).remove(key);
        }
    }

    /**
     * Deletes this instance's prefixed JSON entries, then, in both modes, the java.util.prefs
     * node. After that, anything touching prefs, including get(String) in JSON mode, throws
     * IllegalStateException.
     */
    @Override
    public void remove() throws BackingStoreException {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                for (String key : keys()) {
                    jsonPreferences.remove(preferencesName + "." + key);
                }
            }
            savePreferencesToJson();
        }
        super.remove();
    }

    @Override
    public String[] keys() throws BackingStoreException {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                // Example: for name "ui", the keys "ui.width" and "uix.a" yield only "width". A
                // key "ui.tab.x" stored by a node named "ui.tab" is also listed here, as "tab.x".
                return jsonPreferences.keySet().stream().filter(key -> key.startsWith(preferencesName + ".")).map(key -> key.substring(preferencesName.length() + 1)).toArray(String[]::new);
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).keys();
        }
    }

    public int getInt(final String key, final int defaultValue) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                // Returns defaultValue when the key is absent or its value cannot be converted to
                // an int.
                return jsonPreferences.optInt(preferencesName + "." + key, defaultValue);
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).getInt(key, defaultValue);
        }
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                return jsonPreferences.optBoolean(preferencesName + "." + key, defaultValue);
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).getBoolean(key, defaultValue);
        }
    }

    public float getFloat(final String key, final float defaultValue) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                // Read as a double and narrowed to float, so the result has float precision.
                return (float) jsonPreferences.optDouble(preferencesName + "." + key, defaultValue);
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).getFloat(key, defaultValue);
        }
    }

    public double getDouble(final String key, final double defaultValue) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class)
            {
                return jsonPreferences.optDouble(preferencesName + "." + key, defaultValue);
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).getDouble(key, defaultValue);
        }
    }

    public long getLong(final String key, final long defaultValue) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                return jsonPreferences.optLong(preferencesName + "." + key, defaultValue);
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).getLong(key, defaultValue);
        }
    }

    public byte[] getBytes(final String key, final byte[] defaultValue) {
        if (useJson) {
            synchronized (ClientPreferencesManager.class) {
                String base64String = jsonPreferences.optString(preferencesName + "." + key, null);
                // The default is used only when the key is absent. A present value must be Base64,
                // or decode throws IllegalArgumentException.
                return base64String != null ? Base64.getDecoder().decode(base64String) : defaultValue;
            }
        } else {
            return java.util.prefs.Preferences.userRoot().node(preferencesName).getByteArray(key, defaultValue);
        }
    }

    /**
     * Polls the dirty flag every 1000 ms. The thread is a daemon, so it does not keep the JVM
     * alive, and changes made in the last second before exit are written only if save() is called.
     * Any Throwable ends the loop, and no further deferred writes happen after that.
     */
    private void startSaveBackgroundThread() {
        try {
            final Thread theThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            while (true) {
                                if (savePreferencesToJson == true) {
                                    savePreferencesToStore();
                                    savePreferencesToJson = false;
                                }
                                Thread.sleep(1000);
                            }
                        }
                        catch(final Throwable e) {
                            Log.debug(getClass(),  () -> " ClientPreferencesManager error: " + e.getMessage());
                        }
                    }
                },
                "ClientPreferencesManager-thread");
            theThread.setDaemon(true);
            theThread.start();
        } catch(final Exception e) {
            Log.debug(getClass(), () -> "ClientPreferencesManager error:" + e.getMessage());
        }
    }
}
