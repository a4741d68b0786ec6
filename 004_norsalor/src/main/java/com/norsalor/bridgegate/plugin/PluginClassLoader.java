/*
 * Discovers plugin classes in jar files whose names match bg_plugins*.jar, loads them through the
 * class loader that loaded this class, and reports the ones that implement Iplugin. getPluginList
 * scans the web root's WEB-INF/lib, maps each plugin's simple class name to its fully qualified
 * name, and stores that map in the BridgeGateController, reusing it while it is non-empty.
 * getPlugInDetails looks a plugin up in that map, builds an instance and gathers its name,
 * description, inbound names and outbound names. Before asking for outbound names it may build SQL
 * text from a template's or workflow's variable list and put it in the plugin's inbound argument
 * map under SQL_FROM_VAR.
 */
package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.VariableList;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.WorkflowVerifier;
import com.norsalor.bridgegate.util.ClassPathAppender;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.Workflow;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Acts as a ClassLoader only through findClass; every plugin lookup here goes through the loader
 * that loaded this class.
 */
public class PluginClassLoader extends ClassLoader {
    /**
     * Holds the class name, taken from a .class file's base name, together with the raw bytes that
     * findClass hands to defineClass.
     */
    private static class ClassData {
        public final String name;
        public final byte[] data;

        public ClassData(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        System.out.println(LocalizedText.getLocalizedString("FRG_FND_CLASS_") + name);

        if (name.toLowerCase().endsWith(".class") == false) {
            Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_LOADING_ACTUAL_CLASS"));

            Class<?> c = getClass().getClassLoader().loadClass(name);
            return c;
        } else {
            Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_USING_PLUGIN_CLASS_LOADER_LOGIC"));
        }

        ClassData data = loadClassData(name);
        try {
            // Any failure in defineClass, such as malformed bytes or a duplicate definition, is
            // reported as ClassNotFoundException so callers see the usual loader contract.
            return defineClass(data.name, data.data, 0, data.data.length);
        } catch (Exception e) {
            throw new ClassNotFoundException(data.name + LocalizedText.encodeKey("ERR_NOT_FOUND"));
        }
    }

    @SuppressWarnings({"rawtypes"})
    public List<FileProperties> getClassFilesInZip() throws IOException {
        List<FileProperties> list = new ArrayList<FileProperties>();
        List<String> fileList;
        Iplugin instance;
        Class<? extends Object> potentialPlugin;

        String libDir = FileUtil.makePathConsistant(BridgeGateController.getInstance().getBridgeGateRootDir() + "/lib");
        String[] files = getPlugInJars(libDir);

        for (int i = 0; i < files.length; i++) {
            try {

                // The jar is put on the class path before its entries are loaded, so that
                // loadClass below can resolve them.
                ClassPathAppender.addFile(BridgeGateController.getInstance().getBridgeGateRootDir() + "/lib/" + files[i]);

                fileList = ZipUtil.getFilesInZip(FileUtil.makePathConsistant(libDir + "/" + files[i]));

                for (String className : fileList) {

                    FileProperties fp = new FileProperties();
                    try {
                        fp.setFileName(className);                        
                        instance = null;
                        try {
                            // Each entry name that ZipUtil returns is passed to loadClass as a
                            // class name.
                            potentialPlugin = (Class<? extends Object>) getClass().getClassLoader().loadClass(className);
                            if (Iplugin.class.isAssignableFrom(potentialPlugin)) {
                                instance = (Iplugin) potentialPlugin.newInstance();
                            }
                        } catch (InstantiationException ie2) {
                            continue;
                        } catch (Throwable e) {
                            ClassPathAppender.addFile(FileUtil.makePathConsistant(libDir + "/" + files[i]));
                            try {
                                instance = (Iplugin) getClass().getClassLoader().loadClass(className).newInstance();
                            } catch (Throwable e3) {
                                e3.printStackTrace();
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
                // A failure inside one jar is logged and the scan continues with the next jar, so
                // a single bad jar does not empty the result.
                ex.printStackTrace();
            }
        }
        return list;
    }


	@SuppressWarnings({"unchecked", "rawtypes"})
	public HashMap<String, String> getPluginList() throws IOException {
		HashMap<String, String> pluginMap = new HashMap<String, String>();

		if (BridgeGateController.getInstance().getPluginMap().isEmpty()) {
			String libDir = FileUtil.makePathConsistant(
					BridgeGateController.getInstance().getBridgeGateWebRootLocation() + "/WEB-INF/lib");
			Log.debug(PluginClassLoader.class, " lib Dir :  " + libDir);

			String[] files = getPlugInJars(libDir);
			Log.debug("PlugInJar's count  : " + files.length);

			for (int i = 0; i < files.length; i++) {
				// Each jar joins the class path before its entries are loaded, so classes in that
				// jar can be resolved by the parent loader.
				ClassPathAppender.addFile(libDir + "/" + files[i]);

				List<String> fileList = ZipUtil.getFilesInZip(FileUtil.makePathConsistant(libDir + "/" + files[i]));

				for (String className : fileList) {
					try {
						Iplugin instance = null;

						// Entries that fail to load or instantiate are logged and skipped, so one
						// broken class does not stop the scan of the jar.
						Class potentialPlugin2 = getClass().getClassLoader().loadClass(className);
						if (Iplugin.class.isAssignableFrom(potentialPlugin2)) {
							instance = (Iplugin) potentialPlugin2.newInstance();
						}

						if (instance != null) {
							// The key is the text after the last dot, so "com.x.CsvPlugin" is
							// stored as "CsvPlugin"; two plugins with the same simple name leave
							// only the one put last.
							pluginMap.put(StringUtils.substringAfterLast(className, "."), className);
						}

					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}

			BridgeGateController.getInstance().setPluginMap(pluginMap);
			Log.debug("PluginMap size : " + pluginMap.size());

		} else {
			pluginMap = BridgeGateController.getInstance().getPluginMap();
		}
		return pluginMap;
	}

	/**
	 * Uses Ant's DirectoryScanner with case-insensitive matching, so "BG_Plugins-core.JAR" is
	 * found as well.
	 */
	private String[] getPlugInJars(String libDir) {
		DirectoryScanner recScan = new DirectoryScanner();

		String[] fileMaskList = new String[2];
		fileMaskList[0] = "bg_plugins*.jar";
		fileMaskList[1] = "";
		recScan.setIncludes(fileMaskList);

		recScan.setBasedir(libDir);
		recScan.setCaseSensitive(false);
		recScan.scan();

		// The returned paths are relative to libDir, which is why every caller prefixes libDir
		// before using them.
		String jars[] = recScan.getIncludedFiles();
		return jars;
	}
    
    /**
     * Returns an empty map when the name is unknown or the plugin cannot be built; otherwise it
     * holds the keys Name, Description, InValues and OutValues. The location argument is later
     * mapped by getType to a template section.
     */
    public HashMap <String,Object> getPlugInDetails (String pluginName, Plugin plugin, String location, String templateFileLocation, String user, UserSession userSession) 
    {
       HashMap<String,Object>  plugInDetails = new HashMap<>();
       Iplugin instance;
       HashMap<String, String> pluginMap = BridgeGateController.getInstance().getPluginMap();
       if(pluginMap == null || pluginMap.isEmpty()) {
           try {               
                getPluginList();
           }catch (Exception ex) {
               Log.debug(getClass(), "getPlugInDetails()  error: " + ex.getMessage());
           } finally {
               // Re-reading the map in finally picks up whatever getPluginList stored, even when
               // the scan threw partway through.
               pluginMap = BridgeGateController.getInstance().getPluginMap();
           }
       }
       
        if(pluginMap.containsKey(pluginName))  {            
            try {
                instance = null;
                // The map value is the fully qualified class name, so the class is loaded by that
                // name through the parent loader.
                Class potentialPlugin = getClass().getClassLoader().loadClass(pluginMap.get(pluginName));
                if (Iplugin.class.isAssignableFrom(potentialPlugin)) {
                    instance = (Iplugin) potentialPlugin.newInstance();
                }

                if (instance != null) {
                    plugInDetails.put("Name", pluginName);
                    plugInDetails.put("Description", LocalizedText.expandCoreSubString(instance.getPluginDescription()));
                    // The workflow session is copied to the new instance before it is asked for
                    // argument names, since those calls may depend on it.
                    if (plugin != null && plugin.getWfSession() != null) {
                      instance.setWfSession(plugin.getWfSession());  
                    }
                   
                    plugInDetails.put("InValues", instance.getInboundArgumentNames(plugin));
                    // Outbound names are gathered last because that step may first add
                    // SQL_FROM_VAR to the plugin's inbound argument map.
                    plugInDetails.put("OutValues", getPluginOutboundMapNames(plugin.getInboundFieldList(), instance, plugin, location, templateFileLocation, user, userSession));

                    }
            }catch (Exception ee) {
                ee.printStackTrace();
            }

        }
        return plugInDetails;
    }

    /**
     * Returns null when the file is missing or cannot be read; otherwise the name is the file name
     * without its last extension, so "Foo.class" gives "Foo".
     */
    private ClassData loadClassData(String fileName) {
        try {
            Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_LOADCLASSDATA_") + fileName);

            File file = new File(fileName);
            if (file.exists() == false) {
                Log.debug(this.getClass(), fileName + LocalizedText.getLocalizedString("ERR_DOESNT_EXIST"));
                return null;
            }
            String className = file.getName().substring(0, file.getName().lastIndexOf("."));
            long fileLength = file.length();
            // The buffer is sized from the file length cast to int, which assumes the class file
            // is smaller than 2 GB.
            byte data[] = new byte[(int) fileLength];

            try (FileInputStream fis = new FileInputStream(fileName);
                    BufferedInputStream bis = new BufferedInputStream(fis);) {
                bis.read(data, 0, (int) fileLength);
            }
            return new ClassData(className, data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Standalone entry point that prints the plugin list found under the root lib directory.
     */
    public static void main(String[] args) {
        PluginClassLoader loader = new PluginClassLoader();        
        try {
            System.out.println(loader.getClassFilesInZip());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first inbound Field whose argument name is "SQL", in any case, is handled; the
     * break after it ends the search. Whether or not SQL text is built, the result always comes
     * from the instance's getOutboundMapNames.
     */
    private ArrayList getPluginOutboundMapNames(ArrayList inboundFieldList, Iplugin instance, Plugin plugin, String type, String templateFileLocation,String user, UserSession userSession) {
         try {
           StringBuilder sqlFromVar = new StringBuilder();
            Field f;
            Variable var;
            VariableList vl;
            String tbuf;
            String jsonTemplateFile;
            String json = null;
            // A template path that does not contain "outbound_templates" is treated as a workflow,
            // so its SQL comes from workflow variables instead of an outbound template section.
            boolean isWorkflow = (templateFileLocation != null && !templateFileLocation.contains("outbound_templates"));
            
             for (Object obj : inboundFieldList) {
                 if (obj instanceof Field && "SQL".equalsIgnoreCase(((Field)obj).getArgName())) {
                     Field sqlField = (Field)obj;
                     // A path with neither extension gets ".json", so "acct/grp/wf" becomes
                     // "acct/grp/wf.json"; an ".xml" path keeps its extension.
                     jsonTemplateFile = templateFileLocation;
                     if (!jsonTemplateFile.endsWith(".json") && !jsonTemplateFile.endsWith(".xml")) {
                         jsonTemplateFile += ".json";
                     }
                     
                     // Unsaved changes in the user's session, keyed by the path without the added
                     // suffix, take precedence over any file on disk.
                     json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(templateFileLocation));
                     if (json == null) {
                        File userSpaceFile = new File(BridgeGateController.getInstance().getUserRootDir(user) + File.separator + "accounts" + File.separator +
                        jsonTemplateFile);
                        File userAccountsDir = new File(BridgeGateController.getInstance().getUserRootDir(user) + File.separator + "accounts");
                        // The canonical-path check keeps the resolved file under the user's
                        // accounts directory, so a name such as "../other/x.json" is not read.
                        if (isInsideDir(userAccountsDir, userSpaceFile) && (userSpaceFile.exists()) && (userSpaceFile.canRead()) && (userSpaceFile.isFile())) {
                            try {
                                Path path = Paths.get(userSpaceFile.toString());
                                json = Files.readString(path, StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                Log.exception(this.getClass(), e);
                            }
                        }

                        // Content shorter than 10 characters counts as missing, and the account
                        // root is tried next; XML templates are never read from there.
                        if ((json == null) || (json.length() < 10)) {
                            File f4 = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator
                                                + jsonTemplateFile);
                            File accountRootDir = new File(BridgeGateController.getInstance().getAccountRootDir());
                            if (isInsideDir(accountRootDir, f4) && (f4.exists()) && (f4.canRead()) && (f4.isFile()) && (!jsonTemplateFile.endsWith(".xml"))) {
                                try {
                                    Path path = Paths.get(f4.toString());
                                    json = Files.readString(path, StandardCharsets.UTF_8);
                                } catch (Exception e) {
                                    Log.exception(this.getClass(), e);
                                }
                            }
                        }
                     }
                     
                     // The workflow branch needs at least 10 characters of content; with less, no
                     // SQL is built and SQL_FROM_VAR is not set.
                     if (isWorkflow && json != null && json.length() >= 10) {
                        sqlFromVar = getSqlFromWorkflowVariables(sqlField, json, jsonTemplateFile);
                     } else if (!isWorkflow) { 
                       // For outbound templates the section, BODY, HEADER or TRAILER, comes from
                       // the location argument; json may still be null here.
                       List<Object> wfItems = PluginClassLoader.getOutboundTemplateItem(sqlField, getType(type), jsonTemplateFile, true, json, plugin);
                       if (wfItems != null) {
                           for (Object wfitemObj : wfItems) {
                                if (wfitemObj instanceof VariableList) {
                                    vl = (VariableList)wfitemObj;
                                    for (int i = 0; i < vl.size(); i++) {
                                        var = (Variable)vl.get(i);
                                         // SET or RESET starts the text again, so for SET "a", ADD
                                         // "b" the result is "a b", but SET "a", ADD "b", RESET
                                         // "c" gives "c".
                                         if (("SET".equalsIgnoreCase(var.getAction())) || ("RESET".equalsIgnoreCase(var.getAction())))
                                        {
                                          sqlFromVar = new StringBuilder();
                                        }
                                        f = var.getField();
                                                                        
                                        if (sqlFromVar.length() > 0) {
                                            sqlFromVar.append(" ");
                                        }
                                       // String.valueOf turns a null field value into the text
                                       // "null".
                                       tbuf = String.valueOf(f.getValue());
                                       sqlFromVar.append(tbuf);
                                    }
                                 }
                            }
                       }
                     }
                      break;
                 }
             }
            // SQL_FROM_VAR is set only when some text was built, so an existing value is not
            // replaced by an empty one.
            if (sqlFromVar.length() > 0) {
                plugin.getInboundArgMap().put("SQL_FROM_VAR", sqlFromVar.toString());
            }
         } catch(Exception e){
            e.printStackTrace();   
         }
        return instance.getOutboundMapNames(plugin);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; Path.startsWith
     * matches whole name elements, so "/a/bc" does not count as inside "/a/b". An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            Path basePath = baseDir.getCanonicalFile().toPath();
            return file.getCanonicalFile().toPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns an empty builder when the field has no workflow item location, when the path has
     * fewer than three parts, when the workflow fails to parse, or when no variable matches.
     */
    private StringBuilder getSqlFromWorkflowVariables(Field field, String workflowJson, String jsonTemplateFile) {
        StringBuilder sqlFromVar = new StringBuilder();
        String wfItemLocation = (field != null ? field.getWfItemLocation() : null);
        if (wfItemLocation == null || wfItemLocation.isEmpty()) {
            return sqlFromVar;
        }

        try {
            // Parse jsonTemplateFile to extract accountName, wfGroupName, and workflowName
            // Expected format: "accountName/wfGroupName/workflowName"
            String normalizedPath = jsonTemplateFile.replace("\\", "/");
            // For "acct/grp/sub/wf.json" the parts give account "acct", group "grp" and workflow
            // "wf.json"; any middle parts are ignored.
            String[] parts = normalizedPath.split("/");

            String accountName = null;
            String wfGroupName = null;
            String workflowName = null;

            if (parts.length >= 3) {
                // Full path: accountName/wfGroupName/workflowName
                accountName = parts[0];
                wfGroupName = parts[1];
                workflowName = parts[parts.length - 1];
            } else {
                // Cannot determine workflow location from path
                return sqlFromVar;
            }

            // Remove extension from workflowName if present
            if (workflowName.endsWith(".json")) {
                // Strips the five characters of ".json", so "wf.json" becomes "wf"; the ".xml"
                // branch strips four.
                workflowName = workflowName.substring(0, workflowName.length() - 5);
            } else if (workflowName.endsWith(".xml")) {
                workflowName = workflowName.substring(0, workflowName.length() - 4);
            }

            // Create WorkflowGroup
            WorkflowGroup wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(wfGroupName);

            // Load workflow from content string
            WorkFlowTemplateMaintenance wtm = new WorkFlowTemplateMaintenance();            
            // The workflow is built from the JSON string already loaded, not read again from disk.
            Workflow workflow = wtm.readTemplateString(wfGroup, workflowName, workflowJson);

            if (workflow == null) {
                return sqlFromVar;
            }

            // Collects the workflow's VariableItems, which are searched in the order this call
            // returns them.
            ArrayList variableItems = WorkflowVerifier.getAllWfItemsByType(workflow, VariableItem.class);
            if (variableItems == null) {
                return sqlFromVar;
            }

            for (Object obj : variableItems) {
                if (obj instanceof VariableItem) {
                    VariableItem vi = (VariableItem) obj;
                    VariableList vl = vi.getVariableList();
                    if (vl == null) {
                        continue;
                    }

                    for (int i = 0; i < vl.size(); i++) {
                        Variable var = (Variable) vl.get(i);
                        HashMap mp = var.getFieldMap();
                        String name = GeneralUtil.getOrElse((String) mp.get("NAME"), "");
                        // Once a variable's NAME matches the location, the whole variable list
                        // containing it is turned into SQL, not only the matching variable, and
                        // the method returns right away.
                        if (name.equalsIgnoreCase(wfItemLocation)) {
                            for (int j = 0; j < vl.size(); j++) {
                                Variable v = (Variable) vl.get(j);
                                if (("SET".equalsIgnoreCase(v.getAction()))
                                        || ("RESET".equalsIgnoreCase(v.getAction()))) {
                                    // As in the outbound template case, SET or RESET discards the
                                    // text built so far.
                                    sqlFromVar = new StringBuilder();
                                }
                                Field f = v.getField();
                                // Variables without a field are skipped, so they add neither text
                                // nor a separating space.
                                if (f != null) {
                                    if (sqlFromVar.length() > 0) {
                                        sqlFromVar.append(" ");
                                    }
                                    String tbuf = String.valueOf(f.getValue());
                                    sqlFromVar.append(tbuf);
                                }
                            }
                            return sqlFromVar;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.exception(this.getClass(), e);
        }

        return sqlFromVar;
    }

    /**
     * Maps "header" and "trailer", in any case, to HEADER and TRAILER; every other value,
     * including "footer", falls back to BODY.
     */
    private String getType(String t) {
        String type = "BODY";
        if (t.equalsIgnoreCase("header")) {
            type = "HEADER";
        }
        if (t.equalsIgnoreCase("trailer")) {
            type = "TRAILER";
        }
        return type;
    }
    
    /**
     * Splits the template path into its file name and parent directory, parses the given JSON with
     * the plugin's workflow session, and then searches the one section that location names.
     * Returns null when that section is absent or no variable matches.
     */
    public static List<Object> getOutboundTemplateItem(Field field, String location, String outTemplateLocation, boolean loadComments, String json, Plugin plugin)
	{
        List<Object> templateItems = null;
  
        OutboundTemplate ot = new OutboundTemplate();
        String fileName = outTemplateLocation;
        ot.setTemplateFileName(new File(fileName).getName());
        ot.setTemplateLocation(new File(fileName).getParent());
        
        // Whether comments are loaded is passed both to the constructor and to the setter, so the
        // parser uses the caller's choice either way.
        OutputTemplateJSONParser otParser = new OutputTemplateJSONParser(ot, plugin.getWfSession(), loadComments);
        otParser.setLoadComments(loadComments);
        otParser.readTemplate(json);
               
        otParser.getBody();
        
        // Because templateItems starts null and location can name only one section, at most one of
        // these three searches runs.
        if ((templateItems == null) && ("BODY".equalsIgnoreCase(location)) && (otParser.getBody() != null)) {
            templateItems = getTemplateItems(field, otParser.getBody().getFieldList());
        }
        
        if ((templateItems == null) && ("HEADER".equalsIgnoreCase(location)) && (otParser.getFileHeaderLoop() != null)) {
            templateItems = getTemplateItems(field, otParser.getFileHeaderLoop().getFieldList());
        }
        
        if ((templateItems == null) && ("TRAILER".equalsIgnoreCase(location)) && (otParser.getFileFooterLoop() != null)) {
            templateItems = getTemplateItems(field, otParser.getFileFooterLoop().getFieldList());
        }
      
	  return templateItems;
	}
    
    /**
     * Returns every VariableList in fieldList that holds a variable whose NAME equals the field's
     * map name, ignoring case; entries of other types are ignored. Returns null rather than an
     * empty list when nothing matches, which callers check.
     */
    public static List<Object> getTemplateItems(Field field, List<Object> fieldList){
        List<Object> templateItems = null;
        VariableList vl;
        Variable var;
        HashMap mp;        
        String wfItemId = "";
	String wfItemLocation = "";
	String recordType = "";
        String name = "";
        
         for (Object obj : fieldList)
	     {
	       if (obj instanceof VariableList)
	       {
	         vl = (VariableList)obj;

	         for (int i = 0; i < vl.size(); i++)
	         {
	           var = (Variable)vl.get(i);
	           mp = var.getFieldMap();
                   // A variable without a NAME entry is compared as the empty string.
                   name = GeneralUtil.getOrElse((String)mp.get("NAME"), "");   
                   if (name.equalsIgnoreCase(field.getMapName())) {
                       if (templateItems == null) {
                            templateItems = new ArrayList<>(1);
                        }
                        templateItems.add((Object)obj);
                        // The break stops after the first match, so each VariableList is added at
                        // most once even when several of its variables match.
                        break;
                   }
                }
            } 
        }
        return templateItems;
    }
 }
