/*
 * Finds plugin classes in jars named bg_plugins*.jar under the product's lib directories and
 * describes them for callers. While the controller's cached map is empty, getPluginList scans the
 * web application's lib folder, instantiates each class implementing Iplugin, and stores a
 * simple-name-to-class-name map on the controller. getPlugInDetails relies on that map to
 * instantiate one plugin and report its name, description, inbound argument names and outbound map
 * names. Before the outbound names are requested, the template behind an inbound SQL field is read
 * and its variable values are joined into SQL_FROM_VAR. findClass can also define a class straight
 * from a .class file on disk.
 */
package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.VariableList;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ClassPathAppender;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.DirectoryScanner;

/**
 * ClassLoader subclass that loads classes from class files.
 */
public class PluginClassLoader
        extends ClassLoader {
    /**
     * Name and bytes of a class read from a class file, passed on to
     * defineClass().
     */
    private static class ClassData {
        public final String name;
        public final byte[] data;

        public ClassData(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Loads a class.
     *
     * @param name the name of the class. A name ending in ".class" is treated as
     *             the path of a class file; any other name is delegated to this
     *             class's own class loader.
     * @return the class if it could be loaded
     * @throws ClassNotFoundException if the class file could not be found
     */
    @Override
    public Class<?> findClass(String name)
            throws ClassNotFoundException {
        System.out.println(LocalizedText.getLocalizedString("FRG_FND_CLASS_") + name);

        // Only names ending in .class, in any letter case, are treated as file paths; any other
        // name goes to the loader that loaded this class, so ordinary class names never reach the
        // file reading below.
        if (!name.toLowerCase().endsWith(".class")) {
            // This is the actual class
            Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_LOADING_ACTUAL_CLASS"));
            Class<?> c = getClass().getClassLoader().loadClass(name);
            return c;
        }

        Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_USING_PLUGIN_CLASS_LOADER_LOGIC"));
        // The name handed to defineClass is the file name without its extension, e.g.
        // /tmp/Foo.class defines Foo.
        final ClassData data = loadClassData(name);
        try {
            return defineClass(data.name, data.data, 0, data.data.length);
        } catch (Exception e) {
            // Any failure while defining the class surfaces as ClassNotFoundException, carrying
            // the class name when the file was read and the requested path otherwise.
            throw new ClassNotFoundException((data == null ? name : data.name) + LocalizedText.encodeKey("ERR_NOT_FOUND"));
        }
    }


    /**
     * Returns one FileProperties, holding the class name and expanded description, for each class
     * in the plugin jars under the root lib directory that implements Iplugin and can be
     * instantiated. A failure on one entry or one jar is printed and skipped, so the list holds
     * only the plugins that loaded.
     */
    public List<FileProperties> getClassFilesInZip() throws IOException {
        List<FileProperties> list = new ArrayList<FileProperties>();
        String libDir = FileUtil.makePathConsistant(BridgeGateController.getInstance().getBridgeGateRootDir() + "/lib");
        String[] files = getPlugInJars(libDir);
        for (int i = 0; i < files.length; i++) {
            try {
                // The jar is added to the class path first so the loader below can resolve the
                // entry names listed from that same jar.
                ClassPathAppender.addFile(BridgeGateController.getInstance().getBridgeGateRootDir() + "/lib/" + files[i]);
                for (String className : ZipUtil.getFilesInZip(FileUtil.makePathConsistant(libDir + "/" + files[i]))) {
                    FileProperties fp = new FileProperties();
                    try {
                        fp.setFileName(className);
                        Iplugin instance = null;
                        try {
                            @SuppressWarnings("unchecked")
                            Class<? extends Object> potentialPlugin = (Class<? extends Object>) getClass().getClassLoader().loadClass(className);
                            if (Iplugin.class.isAssignableFrom(potentialPlugin)) {
                                instance = (Iplugin) potentialPlugin.newInstance();
                            }
                        } catch (java.lang.InstantiationException ie) {
                            // A class that cannot be instantiated, such as an abstract one, is
                            // skipped without a retry.
                            continue;
                        } catch (Throwable cnfe) {
                            // Any other failure re-adds the jar by its normalized path and tries
                            // once more; the retry casts without the Iplugin check, so a class
                            // that is not a plugin fails there and is skipped after its stack
                            // trace is printed.
                            ClassPathAppender.addFile(FileUtil.makePathConsistant(libDir + "/" + files[i]));
                            try {
                                instance = (Iplugin) getClass().getClassLoader().loadClass(className).newInstance();
                            } catch (Throwable cnfe1) {
                                cnfe1.printStackTrace();
                                continue;
                            }
                        }
                        if (instance != null) {
                            fp.setDescription(LocalizedText.expandCoreSubString(instance.getPluginDescription()));
                            list.add(fp);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Builds the plugin map only while the controller's map is empty; otherwise the controller's
     * map itself is returned. Keys are the simple name after the last dot and values the full
     * name, e.g. a.b.CsvPlugin is stored under CsvPlugin; two plugins sharing a simple name keep
     * only the last one scanned. When the scan finds no plugins the stored map stays empty, so the
     * next call scans again.
     */
    public HashMap<String, String> getPluginList() throws IOException {
        HashMap<String, String> pluginMap = new HashMap<>();
        if (BridgeGateController.getInstance().getPluginMap().isEmpty()) {
            String libDir = FileUtil.makePathConsistant(BridgeGateController.getInstance().getBridgeGateWebRootLocation() + "/WEB-INF/lib");
            Log.debug(PluginClassLoader.class, " lib Dir :  " + libDir);
            String[] files = getPlugInJars(libDir);
            Log.debug("PlugInJar's count  : " + files.length);
            for (int i = 0; i < files.length; i++) {
                ClassPathAppender.addFile(libDir + files[i]);
                for (String className : ZipUtil.getFilesInZip(FileUtil.makePathConsistant(libDir + "/" + files[i]))) {
                    try {
                        Iplugin instance = null;
                        @SuppressWarnings("unchecked")
                        Class<? extends Object> potentialPlugin = (Class<? extends Object>) getClass().getClassLoader().loadClass(className);
                        if (Iplugin.class.isAssignableFrom(potentialPlugin)) {
                            instance = (Iplugin) potentialPlugin.newInstance();
                        }
                        if (instance != null) {
                            // add to list of available classes to load
                            pluginMap.put(StringUtils.substringAfterLast(className, "."), className);
                        }
                    } catch (Exception ee) {
                        // A class that fails to load or instantiate is printed and left out; the
                        // scan carries on with the next entry.
                        ee.printStackTrace();
                    }
                }
            }
            // Storing the map on the controller lets getPlugInDetails and later calls reuse it
            // without rescanning.
            BridgeGateController.getInstance().setPluginMap(pluginMap);
            Log.debug("PluginMap size : " + pluginMap.size());
        } else {
            pluginMap = BridgeGateController.getInstance().getPluginMap();
        }

        return pluginMap;
    }

    /**
     * Matches bg_plugins*.jar in any letter case; the scanner returns names relative to libDir,
     * which is why callers join them with the directory again.
     */
    private String[] getPlugInJars(String libDir) {
        DirectoryScanner recScan = new DirectoryScanner();
        String[] fileMaskList = new String[]{"bg_plugins*.jar", ""};
        recScan.setIncludes(fileMaskList);
        recScan.setBasedir(libDir);
        recScan.setCaseSensitive(false);
        recScan.scan();
        String[] jars = recScan.getIncludedFiles();
        return jars;
    }

    /**
     * Returns a map with Name, Description, InValues and OutValues for the plugin stored under
     * pluginName, or an empty map when that name is not in the plugin map or the plugin fails to
     * load. If the controller holds no map, one is built first; any error there is only logged.
     */
    public HashMap<String, Object> getPlugInDetails(String pluginName, Plugin plugin, String location, String templateFileLocation, String user, UserSession userSession) {
        HashMap<String, Object> plugInDetails = new HashMap<>();
        HashMap<String, String> pluginMap = BridgeGateController.getInstance().getPluginMap();
        if (pluginMap == null || pluginMap.isEmpty()) {
            try {
                getPluginList();
            } catch (Exception ex) {
                Log.debug(getClass(), "getPlugInDetails()  error: " + ex.getMessage());
            } finally {
                // Rereading in finally picks up whatever map getPluginList managed to store, even
                // after an error.
                pluginMap = BridgeGateController.getInstance().getPluginMap();
            }
        }
        if (pluginMap.containsKey(pluginName)) {
            try {
                Iplugin instance = null;
                @SuppressWarnings("unchecked")
                Class<? extends Object> potentialPlugin = (Class<? extends Object>) getClass().getClassLoader().loadClass(pluginMap.get(pluginName));
                if (Iplugin.class.isAssignableFrom(potentialPlugin)) {
                    instance = (Iplugin) potentialPlugin.newInstance();
                }
                if (instance != null) {
                    plugInDetails.put("Name", pluginName);
                    plugInDetails.put("Description", LocalizedText.expandCoreSubString(instance.getPluginDescription()));
                    // The caller's workflow session is handed to the fresh instance before its
                    // argument names are requested.
                    if (plugin != null && plugin.getWfSession() != null) {
                        instance.setWfSession(plugin.getWfSession());
                    }

                    plugInDetails.put("InValues", instance.getInboundArgumentNames(plugin));
                    // location is turned into BODY, HEADER or TRAILER by getType inside
                    // getPluginOutboundMapNames.
                    plugInDetails.put("OutValues", getPluginOutboundMapNames(plugin.getInboundFieldList(), instance, plugin, location, templateFileLocation, user, userSession));
                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return plugInDetails;
    }

    /**
     * Loads a class from a file. The file is assumed to be in the local file
     * system.
     *
     * @param fileName the name of the file that contains the class data, including
     *                 the path to the file and the extension.
     * @return the class name and bytes, or null if the file is missing or could
     *         not be read
     */
    private ClassData loadClassData(String fileName) {
        try {
            Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_LOADCLASSDATA_") + fileName);
            // make sure the file exists
            File file = new File(fileName);
            if (!file.exists()) {
                Log.debug(getClass(), fileName + LocalizedText.getLocalizedString("ERR_DOESNT_EXIST"));
                return null;
            }

            // The class name is the file name before its last dot, e.g. Foo.class gives Foo; no
            // package is derived from the path.
            String className = file.getName().substring(0, file.getName().lastIndexOf("."));

            // read the contents into a byte array
            long fileLength = file.length();
            byte[] data = new byte[(int) fileLength];
            try (FileInputStream fisx = new FileInputStream(fileName); BufferedInputStream bisx = new BufferedInputStream(fisx)) {
                bisx.read(data, 0, (int) fileLength);
            }

            // return the ClassData object.
            return new ClassData(className, data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prints the list built by getClassFilesInZip for the controller's root lib directory.
     */
    public static void main(String args[]) {
        PluginClassLoader zu = new PluginClassLoader();
        try {
            System.out.println(zu.getClassFilesInZip());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first inbound Field whose argument name is SQL is handled, as the loop breaks after
     * it. Its template text comes from the session's unsaved changes, else from the user's
     * accounts directory, else from the account root directory. Variable values from the matching
     * template items are joined into SQL_FROM_VAR on the plugin's inbound arguments. Any failure
     * there is printed and the plugin is still asked for its outbound map names.
     */
    private ArrayList getPluginOutboundMapNames(ArrayList _inboundFieldList, Iplugin _instance, Plugin _plugin, String type, String templateFileLocation, String user, UserSession userSession) {
        try {
            StringBuilder sqlFromVar = new StringBuilder();
            String json = null;
            for (Object obj : _inboundFieldList) {
                if (obj instanceof Field && "SQL".equalsIgnoreCase(((Field) obj).getArgName())) {
                    String jsonTemplateFile = templateFileLocation;
                    // A name without a .json or .xml ending gets .json appended, e.g. orders
                    // becomes orders.json; the unsaved-changes lookup still uses the name as
                    // given.
                    if (!jsonTemplateFile.endsWith(".json") && !jsonTemplateFile.endsWith(".xml")) {
                        jsonTemplateFile = jsonTemplateFile + ".json";
                    }
                    json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(templateFileLocation));
                    if (json == null) {
                        BridgeGateController.getInstance();
						String userAccountsDir = BridgeGateController.getUserRootDir(user) + File.separator + "accounts";
						File userSpaceFile = new File(userAccountsDir  + File.separator +  jsonTemplateFile);
						// isWithinDir keeps the resolved file inside the user's accounts
						// directory, so a name such as ../x cannot lead the read elsewhere.
						if (isWithinDir(userAccountsDir, userSpaceFile) && userSpaceFile.exists() && userSpaceFile.canRead() && userSpaceFile.isFile()) {
							try {
								json = Files.readString(Paths.get(userSpaceFile.toString()), StandardCharsets.UTF_8);
							} catch (Exception e) {
								Log.exception(getClass(), e);
							}
						}
                        // Text shorter than 10 characters counts as no usable template, so the
                        // account root is tried next; .xml templates are never read from there.
                        if (json == null || json.length() < 10) {
                            String accountDir = BridgeGateController.getInstance().getAccountRootDir() + File.separator;
                            File f = new File(accountDir + jsonTemplateFile);
                            if (isWithinDir(accountDir, f) && f.exists() && f.canRead() && f.isFile() && !jsonTemplateFile.endsWith(".xml")) {
                                try {
                                    json = Files.readString(Paths.get(f.toString()), StandardCharsets.UTF_8);
                                } catch (Exception e) {
                                    Log.exception(getClass(), e);
                                }
                            }

                        }
                    }
                    List<Object> wfItems = getOutboundTemplateItem((Field) obj, getType(type), jsonTemplateFile, true, json, _plugin);
                    if (wfItems != null) {
                        for (Object wfitemObj : wfItems) {
                            if (wfitemObj instanceof VariableList) {
                                for (int i = 0; i < ((VariableList) wfitemObj).size(); i++) {
                                    Variable var = ((VariableList) wfitemObj).get(i);
                                    // A SET or RESET action starts the text over before its own
                                    // value is added, so only values from the last such variable
                                    // on are kept; e.g. A, then SET B, then C yields "B C".
                                    if ("SET".equalsIgnoreCase(var.getAction()) || "RESET".equalsIgnoreCase(var.getAction())) {
                                        sqlFromVar = new StringBuilder();
                                    }
                                    Field f = var.getField();
                                    if (sqlFromVar.length() > 0) {
                                        sqlFromVar.append(" ");
                                    }
                                    sqlFromVar.append(String.valueOf(f.getValue()));
                                }
                            }
                        }
                    }
                    break;
                }
            }
            // SQL_FROM_VAR is set only when some value was collected; otherwise any earlier entry
            // stays as it was.
            if (sqlFromVar.length() > 0) {
                _plugin.getInboundArgMap().put("SQL_FROM_VAR", sqlFromVar.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _instance.getOutboundMapNames(_plugin);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test; the trailing separator keeps a sibling such as /data/accounts2 from matching
     * /data/accounts. An I/O error counts as outside.
     */
    private static boolean isWithinDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * header and trailer, in any letter case, map to HEADER and TRAILER; any other value, known or
     * not, becomes BODY.
     */
    private String getType(String t) {
        String type = "BODY";
        if (t.equalsIgnoreCase("header")) type = "HEADER";
        if (t.equalsIgnoreCase("trailer")) type = "TRAILER";
        return type;
    }

    /**
     * Parses json as an outbound template and searches the section named by location for variable
     * lists that refer to field; returns null when that section is absent or nothing matches. The
     * template's file name and parent folder come from outTemplateLocation, and the parser
     * receives the plugin's workflow session.
     */
    public static List<Object> getOutboundTemplateItem(Field field, String location, String outTemplateLocation, boolean loadComments, String json, Plugin plugin) {
        List<Object> templateItems = null;
        OutboundTemplate ot = new OutboundTemplate();
        String fileName = outTemplateLocation;
        ot.setTemplateFileName(new File(fileName).getName());
        ot.setTemplateLocation(new File(fileName).getParent());
        OutputTemplateJSONParser otParser = new OutputTemplateJSONParser(ot, plugin.getWfSession(), loadComments);
        otParser.setLoadComments(loadComments);
        otParser.readTemplate(json);
        otParser.getBody();
        if (templateItems == null && "BODY".equalsIgnoreCase(location) && otParser.getBody() != null) {
            templateItems = getTemplateItems(field, otParser.getBody().getFieldList());
        }
        if (templateItems == null && "HEADER".equalsIgnoreCase(location) && otParser.getFileHeaderLoop() != null) {
            templateItems = getTemplateItems(field, otParser.getFileHeaderLoop().getFieldList());
        }
        if (templateItems == null && "TRAILER".equalsIgnoreCase(location) && otParser.getFileFooterLoop() != null) {
            templateItems = getTemplateItems(field, otParser.getFileFooterLoop().getFieldList());
        }

        return templateItems;
    }

    /**
     * Collects each VariableList in fieldList holding a variable whose NAME entry equals the
     * field's map name, ignoring case; the break adds a list once even when several of its
     * variables match. Returns null, not an empty list, when nothing matches.
     */
    public static List<Object> getTemplateItems(Field field, List<Object> fieldList) {
        List<Object> templateItems = null;
        Variable var;
        HashMap mp;
        String wfItemId = "";
        String wfItemLocation = "";
        String recordType = "";
        String name = "";
        for (Object obj : fieldList) {
            if (obj instanceof VariableList) {
                for (int i = 0; i < ((VariableList) obj).size(); i++) {
                    var = ((VariableList) obj).get(i);
                    mp = var.getFieldMap();
                    name = GeneralUtil.getOrElse((String) mp.get("NAME"), "");
                    if (name.equalsIgnoreCase(field.getMapName())) {
                        if (templateItems == null) {
                            templateItems = new ArrayList<>(1);
                        }
                        templateItems.add(obj);
                        break;
                    }
                }
            }
        }
        return templateItems;
    }
}
