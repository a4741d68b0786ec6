/*
 * Keeps named preference values either in the platform Preferences API, on Windows, or elsewhere
 * in one JSON object shared by all instances, keyed as "name.key" and kept in a file under the
 * root directory's .storage folder. The first non-Windows instance repairs the file from its
 * backup if needed, loads it, moves that node's existing Preferences entries into the JSON map,
 * prunes stale template entries and starts a daemon saver thread. Writers only raise a static
 * flag, and the thread rewrites the whole file within about a second. All access to the JSON map
 * is guarded by the class monitor.
 */
package com.norsalor.bridgegate.prefs;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ClientPreferencesManager extends AbstractPreferences {
	private final String preferencesName;
	/**
	 * Shared by every instance; stays null until the first instance is built on a non-Windows
	 * system.
	 */
	private static JSONObject jsonPreferences;
	
	/**
	 * Resolves to <root>/.storage/all_prefs.json; the backup path below differs only in its file
	 * name.
	 */
	private static String getJsonFilePath() {
	    BridgeGateController.getInstance();
	    return BridgeGateController.getRootDir() +
	           File.separator + ".storage" +
	           File.separator + "all_prefs.json";
	}
	
    private static String getJsonBackupFilePath() {
        BridgeGateController.getInstance();
		return BridgeGateController.getRootDir() +
           File.separator + ".storage" +
           File.separator + "all_prefs.bk.json";
    }
    
	/**
	 * Raised by every JSON write and cleared by the saver thread after it writes, so several puts
	 * within one second are written together.
	 */
	private static boolean savePreferencesToJson = false;
	/**
	 * True only on non-Windows systems; it picks the JSON path or the Preferences API in every
	 * accessor.
	 */
	private boolean useJson=false;
	public ClientPreferencesManager(String name) {
		super(Preferences.userRoot(),name);
        this.preferencesName =  name;
		if(!BridgeGateController.isWindows()) {
		    useJson=true;
		    // The null check runs under the class lock, so porting and the saver thread happen
		    // once per JVM. Instances built later for other names skip porting, and their old
		    // Preferences values are moved only when get reads them.
		    synchronized(ClientPreferencesManager.class) {
			if(jsonPreferences==null) {
			    jsonPreferences = new JSONObject();			    
	            Log.debug(this.getClass(), "Porting preferences data to JSON-based storage..." );
			    portPreferencesToJson(name);
			    startSaveBackgroundThread();
			}
		    }
        }
	}
	
	/**
	 * Recovers the file after an interrupted save. If the main file parses, any backup is stale
	 * and is deleted. If it fails to parse, it is deleted. A surviving backup is then moved into
	 * place and parsed again, and deleted if it is also unreadable. Example: a crash after the
	 * move in savePreferencesToStore but before the write leaves only the backup, which is
	 * restored here.
	 */
	private void checkPreferenceAtStartUp() {
	    synchronized(ClientPreferencesManager.class) {
		try {
		    File file = new File(getJsonFilePath());
		    File bkFile = new File(getJsonBackupFilePath());
		    if (!file.exists()) {
				// Creating .storage lets the later FileWriter create the file.
				file.getParentFile().mkdirs();
		    }
		    if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    new JSONObject(new JSONTokener(reader));
                    if(bkFile.exists())
                        bkFile.delete();
                }
                catch (final Exception e) {
                    file.delete();
                }
		    }
		    if(bkFile.exists()) {
				try {
				    Files.move(Paths.get(getJsonBackupFilePath()), Paths.get(getJsonFilePath()), StandardCopyOption.REPLACE_EXISTING);
		            try (FileReader reader = new FileReader(file)) {
		                    new JSONObject(new JSONTokener(reader));
		            }
		            catch (final Exception e) {
		                file.delete();
		            }
				}
				catch(Exception e) {
				    Log.error(this.getClass(),e);
				}
		    }
		}
		catch(Exception e2) {
		    Log.debug(this.getClass(),"Preferences API not working correctly: " + e2.getMessage());
		}
	    }
	}


	
	/**
	 * The order matters. The file is repaired and loaded first, because loading clears the map,
	 * and the Preferences values are merged afterwards, so they override JSON entries with the
	 * same key. Example: node "app", key "theme" becomes "app.theme" and is removed from the
	 * Preferences store.
	 */
	private void portPreferencesToJson(String name) {
	    try {
		Preferences prefs = Preferences.userRoot().node(name);
		String[] keys = prefs.keys();
		checkPreferenceAtStartUp();
		loadPreferencesFromJson();
		for (String key : keys) {
		    String value = prefs.get(key, null);  
		    if (value != null) {
				jsonPreferences.put(preferencesName+"."+key, value);
				prefs.remove(key);
		    }
		}
        // System-node keys are stored under "system." whatever the node name is.
        Preferences sysPrefs =  Preferences.systemRoot().node(name);
        if( sysPrefs != null)
        {
    		keys = sysPrefs.keys();
    		for (String key : keys) {
    		    String value = sysPrefs.get(key, null);   
    		    if (value != null) {
    				jsonPreferences.put("system."+key, value);
    				sysPrefs.remove(key);
    		    }
    		}
        }
		// This only raises the flag; the write happens once the constructor starts the saver
		// thread.
		savePreferencesToJson();
	    } catch (BackingStoreException e) {
	        Log.error(this.getClass(),e);
	    }


	}
	
	private void loadPreferencesFromJson() {
	    File file = new File(getJsonFilePath());
	    if (file.exists()) {
	        try (FileReader reader = new FileReader(file)) {
        		// The map is cleared before parsing, so after a successful load it holds exactly
        		// the file's entries.
        		jsonPreferences.clear();
        	    JSONObject loadedPreferences = new JSONObject(new JSONTokener(reader));
        	    for (String key :loadedPreferences.keySet()) {
        	    	jsonPreferences.put(key, loadedPreferences.get(key));
        	    }
        	    
        	    // Clean up stale template preferences at startup
        	    cleanupStaleTemplatePreferences();
	    	}
	        catch (IOException e) {
	            Log.error(this.getClass(),e);
	        }
	    }
	}
    
    /**
     * Removes preferences for templates that no longer exist on the server or in users_space.
     * This ensures preferences stay synchronized with actual file existence on disk.
     */
    private void cleanupStaleTemplatePreferences() {
        try {
            BridgeGateController.getInstance();
            final String rootDir = BridgeGateController.getRootDir();
            int removedCount = 0;
            int checkedCount = 0;
            
            // Collect keys to remove (avoid concurrent modification)
            List<String> keysToRemove = new ArrayList<>();
            
            for (String key : jsonPreferences.keySet()) {
                // Process REVISION_ID and DATE preferences
                if ((key.endsWith(".REVISION_ID") || key.endsWith(".DATE")) && key.startsWith("/bridgegate/")) {
                    // Example: "/bridgegate/acme/report.xml.REVISION_ID" gives prefKey
                    // "/bridgegate/acme/report.xml" and filePath "acme/report.xml". That path is
                    // checked under <root>/accounts and then under each directory of
                    // <root>/users_space.
                    checkedCount++;
                    
                    // Extract the base preference key (without .REVISION_ID or .DATE)
                    String prefKey = key;
                    if (key.endsWith(".REVISION_ID")) {
                        prefKey = key.substring(0, key.length() - ".REVISION_ID".length());
                    } else if (key.endsWith(".DATE")) {
                        prefKey = key.substring(0, key.length() - ".DATE".length());
                    }
                    
                    // Extract the file path from the preference key
                    String filePath = prefKey.replace("/bridgegate/", "");
                    
                    // Check if file exists at server side (accounts directory)
                    File serverTemplateFile = new File(rootDir + File.separator + "accounts" + File.separator + filePath);
                    boolean fileExists = serverTemplateFile.exists();
                    
                    // If not on server, check user spaces
                    if (!fileExists) {
                        File usersSpaceDir = new File(rootDir + File.separator + "users_space");
                        if (usersSpaceDir.exists() && usersSpaceDir.isDirectory()) {
                            File[] userDirs = usersSpaceDir.listFiles(File::isDirectory);
                            if (userDirs != null) {
                                for (File userDir : userDirs) {
                                    File userTemplateFile = new File(userDir.getAbsolutePath() + File.separator + filePath);
                                    if (userTemplateFile.exists()) {
                                        fileExists = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    // If file doesn't exist anywhere, mark both REVISION_ID and DATE for removal
                    if (!fileExists) {
                        // The partner key is added as well, so when both keys are seen the list
                        // can hold duplicates. removedCount counts each entry in the list,
                        // including partners that were never stored.
                        keysToRemove.add(key);
                        // Also remove the corresponding key
                        if (key.endsWith(".REVISION_ID")) {
                            keysToRemove.add(prefKey + ".DATE");
                        } else if (key.endsWith(".DATE")) {
                            keysToRemove.add(prefKey + ".REVISION_ID");
                        }
                    }
                }
            }
            
            // Remove stale preferences
            for (String keyToRemove : keysToRemove) {
                jsonPreferences.remove(keyToRemove);
                removedCount++;
            }
            
            if (removedCount > 0) {
                Log.info(this.getClass(), "Cleaned up " + removedCount + " stale preference entries (checked " + checkedCount + " template preferences)");
                // On startup this only raises the flag, and the saver thread writes the pruned
                // map.
                savePreferencesToJson();
            } else {
                Log.debug(this.getClass(), "No stale preferences found (checked " + checkedCount + " template preferences)");
            }
        } catch (Exception e) {
            Log.error(this.getClass(), "Error during preference cleanup: " + e.getMessage(), e);
        }
    }


    
    private void savePreferencesToJson() {	
    	savePreferencesToJson=true;
    }

    /**
     * The current file is moved to the backup name first, then the whole map is written with
     * four-space indentation, and then the backup is deleted. If writing fails, the backup
     * remains, and checkPreferenceAtStartUp restores it on the next start.
     */
    private void savePreferencesToStore() {
        File file = new File(getJsonFilePath());
        File bkFile = new File(getJsonBackupFilePath());
        synchronized(ClientPreferencesManager.class) {
		    try {
				if(file.exists()) {
				    Files.move(Paths.get(getJsonFilePath()), Paths.get(getJsonBackupFilePath()), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (Exception e1) {
			    Log.error(this.getClass(),e1);
			}
		    try (FileWriter writer = new FileWriter(file)) {
				writer.write(jsonPreferences.toString(4));	
				try {
				    bkFile.delete();
				} catch(Exception e2) {
				    Log.error(this.getClass(),e2);
				}
		    } catch (IOException e) {
				Log.error(this.getClass(),"Unable to create Preference storage file: ",e);
		    }	   	    	    
        }
    }

	@Override
	public String get(String key, String defaultValue) {
	    if(useJson) {
		    synchronized(ClientPreferencesManager.class) {	
				// A value still held in this.prefs is moved into the JSON map before the lookup.
				// optString returns the default when the key is absent.
				if( this.prefs.get(key, null) != null) {
					ClientPreferencesManager.jsonPreferences.put(preferencesName+"."+key, this.prefs.get(key, null));
					this.prefs.remove(key);
				}
	        	return ClientPreferencesManager.jsonPreferences.optString(preferencesName+"."+key, defaultValue);
	        } 
	    }
	    else
			return Preferences.userRoot().node(preferencesName).get(key, defaultValue);
	}
	
	@Override
	public void put(String key, String value) {
	    if(useJson) {
			synchronized(ClientPreferencesManager.class) {
    	        // Values are always stored as strings under the "name.key" form.
    	        ClientPreferencesManager.jsonPreferences.put(preferencesName+"."+key, value);
    	    }
	        savePreferencesToJson();
	    }
	    else {
	    	Preferences.userRoot().node(preferencesName).put(key, value);
	    }
	}
	
	@Override
	public void remove(String key) throws BackingStoreException  {
	    if(useJson) {
			synchronized(ClientPreferencesManager.class) {
				ClientPreferencesManager.jsonPreferences.remove(preferencesName+"."+key);
			}
	        savePreferencesToJson();
	    }
	    else {
	    	Preferences.userRoot().node(preferencesName).remove(key);
	    }
	}
	
	@Override
	public String[] keys() throws BackingStoreException {
	    if(useJson) {
		    synchronized(ClientPreferencesManager.class) {
				// Only entries prefixed with this node's name and a dot are returned, with the
				// prefix removed. Example: "app.theme" becomes "theme"; "application.x" is
				// excluded because of the dot.
				return ClientPreferencesManager.jsonPreferences.keySet().stream()
						    .filter(key -> key.startsWith(preferencesName + "."))
						    .map(key -> key.substring(preferencesName.length() + 1))
						    .toArray(String[]::new);
		    }
	    }
	    else {
	    	return Preferences.userRoot().node(preferencesName).keys();
	    }
	}

	@Override
	public int getInt(String key, int defaultValue) {
	    if(useJson) {
		    synchronized(ClientPreferencesManager.class) {
   	            // put stores strings, so this relies on optInt to parse them; it returns the
   	            // default when the key is absent or the value is not numeric.
   	            return ClientPreferencesManager.jsonPreferences.optInt(preferencesName+"."+key, defaultValue);
		    }
	    }
	    else {
	    	return Preferences.userRoot().node(preferencesName).getInt(key, defaultValue);
        }
	}
	
	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
	    if(useJson) {
    		synchronized(ClientPreferencesManager.class) {
	            return ClientPreferencesManager.jsonPreferences.optBoolean(preferencesName+"."+key, defaultValue);
	        }
	    }
	    else {
	    	return Preferences.userRoot().node(preferencesName).getBoolean(key, defaultValue);
	    }
	}
	
	@Override
	public float getFloat(String key, float defaultValue) {
	    if(useJson) {
    		synchronized(ClientPreferencesManager.class) {
	            // The double from optDouble is narrowed to float, so very precise values lose
	            // digits.
	            return (float) ClientPreferencesManager.jsonPreferences.optDouble(preferencesName+"."+key, defaultValue);
	        }
	    }
	    else {
	    	return Preferences.userRoot().node(preferencesName).getFloat(key, defaultValue);
	    }
	}
	
	@Override
	public double getDouble(String key, double defaultValue) {
	    if(useJson) {
    		synchronized(ClientPreferencesManager.class) {
	            return ClientPreferencesManager.jsonPreferences.optDouble(preferencesName+"."+key, defaultValue);
	        }
	    }
	    else {
	    	return Preferences.userRoot().node(preferencesName).getDouble(key, defaultValue);
	    }
	}
	
	@Override
	public long getLong(String key, long defaultValue) {
	    if(useJson) {
    		synchronized(ClientPreferencesManager.class) {
	            return ClientPreferencesManager.jsonPreferences.optLong(preferencesName+"."+key, defaultValue);
	        }
	    }
	    else {
	    	return Preferences.userRoot().node(preferencesName).getLong(key, defaultValue);
	    }
	}

	@Override
	public byte[] getBytes(String key, byte[] defaultValue) {
	    if(useJson) {
    		synchronized(ClientPreferencesManager.class) {		
	            // The stored text is read as Base64; an absent key returns defaultValue, but text
	            // that is not valid Base64 makes decode throw IllegalArgumentException.
	            String base64String = ClientPreferencesManager.jsonPreferences.optString(preferencesName+"."+key, null);
	            if (base64String != null) {
	                return Base64.getDecoder().decode(base64String);
	            }
	            return defaultValue;
    		}
	    }
	    else {
	    	return Preferences.userRoot().node(preferencesName).getByteArray(key, defaultValue);
	    }
	}
    /**
     * Checks the flag once a second and clears it only after savePreferencesToStore returns. Any
     * throwable, including interruption during sleep, ends the loop, after which flagged changes
     * are no longer written.
     */
    private void startSaveBackgroundThread() {
		try {
		    Thread theThread = new Thread(new Runnable() {
		            public void run() {
		                try {
		                    while(true) {
		                	if(savePreferencesToJson) {
		                	    savePreferencesToStore();
		                	    savePreferencesToJson=false;
		                	}
		                	Thread.sleep(1000);
		                    }
		                }
		                catch(Throwable e) {
		                	Log.debug(this.getClass(), () -> " ClientPreferencesManager error: " + e.getMessage());
		                }
		            }
		        }, "ClientPreferencesManager-thread");
		    // As a daemon thread it does not keep the JVM running.
		    theThread.setDaemon(true);
		    theThread.start();
		}
		catch( Exception e) {
	    	Log.debug(this.getClass(), () -> "ClientPreferencesManager error:" + e.getMessage());
		}
    }


}
