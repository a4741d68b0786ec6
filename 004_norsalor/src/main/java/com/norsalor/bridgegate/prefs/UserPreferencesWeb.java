/*
 * Keeps string preferences for one user node. On non-Windows systems, every user shares one JSON
 * file (by default rootDir/.storage/user_prefs.json) holding a map from user node to key/value
 * map, read and written with Gson. Each instance works on its user's inner map and rewrites the
 * whole file on every change. On Windows it uses the java.util.prefs user node directly. The
 * non-Windows constructor first copies the node's entries into JSON, then loads the file and picks
 * this user's map from it.
 */
package com.norsalor.bridgegate.prefs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;

public class UserPreferencesWeb {
    private Map<String, Map<String, Object>> multiUserJsonStore = new HashMap<>();
    private Map<String, Object> userJsonStore = new HashMap<>();
    private java.util.prefs.Preferences prefs;
    private String jsonFilePath;
    private String userNode;

    public UserPreferencesWeb(String userNode, String jsonFilePath) {
        this.userNode = userNode;

        if (jsonFilePath == null || jsonFilePath.isEmpty()) {
            BridgeGateController controller = BridgeGateController.getInstance();
            this.jsonFilePath = controller.getRootDir() + File.separator + ".storage" + File.separator + "user_prefs.json";
        } else {
            this.jsonFilePath = jsonFilePath;
        }

        if (!BridgeGateController.isWindows()) {
            transferPreferencesFromAPI();
            loadJsonData();
            // A user missing from the file gets a new empty map, which is added to the outer map
            // on the first put or clear.
            userJsonStore = multiUserJsonStore.getOrDefault(userNode, new HashMap<>());
        } else {
            prefs = java.util.prefs.Preferences.userRoot().node(userNode);
        }
    }

    /**
     * Entries are copied but not removed from the node, so this runs again on every construction.
     * Nothing is written when the node has no keys.
     */
    private void transferPreferencesFromAPI() {
        prefs = java.util.prefs.Preferences.userRoot().node(userNode);
        try {
            String[] keys = prefs.keys();
            if (keys.length > 0) {
                for (String key : keys) {
                    Object value = prefs.get(key, null);
                    if (value != null) {
                        userJsonStore.put(key, value);
                    }
                }
                multiUserJsonStore.put(userNode, userJsonStore);
                saveJsonData();
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, String value) {
        if (!BridgeGateController.isWindows()) {
            userJsonStore.put(key, value);
            // Re-adding the map registers a user not yet present in the outer map.
            multiUserJsonStore.put(userNode, userJsonStore);
            saveJsonData();
        } else {
            prefs.put(key, value);
        }
    }

    public String get(String key) {
        if (!BridgeGateController.isWindows()) {
            // Returns null when the key is absent; the cast holds because values read from the
            // file are typed as String.
            return (String) userJsonStore.getOrDefault(key, null);
        } else {
            return prefs.get(key, null);
        }
    }

    private void loadJsonData() {
        File file = new File(jsonFilePath);
        Gson gson = new Gson();
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
                // Gson returns null for an empty file, which the check below turns into an empty
                // map.
                multiUserJsonStore = gson.fromJson(reader, type);
                if (multiUserJsonStore == null) {
                    multiUserJsonStore = new HashMap<>();
                }
            } catch (IOException e) {
                multiUserJsonStore = new HashMap<>();
                e.printStackTrace();
            }
        } else {
            multiUserJsonStore = new HashMap<>();
            // Creates the file holding an empty map when it does not exist yet.
            saveJsonData();
        }
    }

    private void saveJsonData() {
        Gson gson = new Gson();
        File file = new File(jsonFilePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Overwrites the whole file with every user map this instance holds.
        try (FileWriter writer = new FileWriter(jsonFilePath)) {
            gson.toJson(multiUserJsonStore, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearPreferences() {
        if (!BridgeGateController.isWindows()) {
            userJsonStore.clear();
            multiUserJsonStore.put(userNode, userJsonStore);
            saveJsonData();
        } else {
            try {
                // clear() removes this node's keys but keeps its child nodes.
                prefs.clear();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }
}
