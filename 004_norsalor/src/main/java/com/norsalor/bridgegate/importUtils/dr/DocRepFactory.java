/*
 * Finds the data_formats folder, indexes the repository files in its subfolders into a static
 * key-to-path map, and builds HSQLDB connection settings for one repository. The synchronized
 * loadDrRepositories fills the map once, and the constructor calls it. A subclass can then call
 * setupPool, which forms the same kind of key from a prefix and version, adds shared driver and
 * pool settings, and hands them to DBPool.createInstance.
 */
package com.norsalor.bridgegate.importUtils.dr;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepFactory;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tools.ant.DirectoryScanner;

public abstract class DocRepFactory {

    protected static final String DRIVER = "org.hsqldb.jdbcDriver";
    protected static final String MAXCONN = "300";
    protected static final String TEST_QUERY = "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
    protected static final String CHECKOUTTIME = "600";
    protected static final String IDLETIME = "120";
    protected static final String JDBC_PREFIX = "jdbc:hsqldb:";
    protected static final String USERNAME = "sa";
    protected static final String PASSWORD = null;
    protected static final String DATABASE_TYPE = "HSQLDB";
    protected static final String READ_ONLY_MODE = "TRUE";
    /**
     * Ant include patterns for .data and .sef files at any depth; the scan matches them
     * case-insensitively.
     */
    protected static final String[] incDrFiles = {"**"+File.separator+"*.data", "**"+File.separator+"*.sef"};
    static Map<String, Object> drFactories;
    /**
     * Shared across calls: getGeneralProps rewrites the same entries into this one map and returns
     * it, so setupPool copies it.
     */
    private static Map<String, String> genPropsMap = new HashMap<>();
    /**
     * Null until the first loadDrRepositories call; after that the cached map is returned without
     * a rescan.
     */
    protected static Map<String, String> docRepositories = null;

    /**
     * Tries conf/data_formats under the controller root, then under the working directory, then
     * under the BRIDGEGATE_ROOT system property, and returns the first that exists, or null.
     */
    public static String getValidDocRepPath() {
        String path1 = BridgeGateController.getRootDir() + File.separator + "conf" + File.separator + "data_formats";
        String path2 = System.getProperty("user.dir") + File.separator + "conf" + File.separator + "data_formats";
        String path3 = System.getProperty("BRIDGEGATE_ROOT") + File.separator + "conf" + File.separator + "data_formats";

        File f = new File(path1);
        if (f.exists()) {
            Log.debug(DocRepFactory.class, "using path1 for dr access: " + f.getPath());
            return path1;
        }

        f = new File(path2);
        if (f.exists()) {
            Log.debug(DocRepFactory.class, "using path2 for dr access: " + f.getPath());
            return path2;
        }

        f = new File(path3);
        if (f.exists()) {
            Log.debug(DocRepFactory.class, "using path3 for dr access: " + f.getPath());
            return path3;
        }
        return null;
    }

    /**
     * When no folder is found, an empty map is cached, and later calls return it without looking
     * again.
     */
    public static synchronized Map<String, String> loadDrRepositories()
    {
        /*
         * Load document repositories in data_formats folder
         */
        if (docRepositories == null && getValidDocRepPath() == null) docRepositories = new LinkedHashMap<String, String>();
        if (docRepositories == null) {
            docRepositories = new LinkedHashMap<String, String>();

            Log.debug(DocRepFactory.class, "scanning " + getValidDocRepPath() + " file sys directory for document repositories");
            org.apache.tools.ant.DirectoryScanner ds = new DirectoryScanner();
            ds.setIncludes(incDrFiles);
            ds.setBasedir(getValidDocRepPath());
            ds.setCaseSensitive(false);
            ds.scan();
            String[] files = ds.getIncludedFiles();
            for(int i = 0; i < files.length; i++) {

                /*
                 * check to see that the files are not in the base directory
                 */
                if (files[i].contains(File.separator)) {
                    // Removing .data gives the base path form HSQLDB uses for a file database.
                    String dsn = ds.getBasedir()+File.separator+files[i].replace(".data", "");
                    String fileName = files[i];
                    fileName = fileName.substring(fileName.lastIndexOf(File.separator)+1) ;
                    // Example: X12/x12-v-4010.data splits into x12, v, 4010 and data, giving the
                    // key x12_4010 and the path basedir/X12/x12-v-4010.
                    String[] keys = fileName.split("\\p{Punct}");

                    try {
                        // A name with fewer than three punctuation-separated parts throws here;
                        // the error is logged and the scan moves to the next file. A repeated key
                        // replaces the earlier path.
                        String key = keys[0]+"_"+keys[2];
                        docRepositories.put(key, dsn);
                        Log.debug(DocRepFactory.class, "adding " + dsn + " to the document repository map");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.error(DocRepFactory.class, "One or more document repositories could not be loaded due to improper naming conventions");
                    }
                }
            }
        }
        return docRepositories;
    }

    /**
     * Ensures docRepositories is set before a subclass calls setupPool.
     */
    public DocRepFactory(){
        loadDrRepositories();
    }

    public static IDocRepFactory getEdiFactory(){
        return EDIDocRepFactory.getInstance();
    }

    public static IDocRepFactory getHl7Factory(){
        return HL7DocRepFactory.getInstance();
    }

    protected static Map<String, String> getGeneralProps(){
        genPropsMap.put("DRIVER", DRIVER);
        genPropsMap.put("DATABASE_TYPE", DATABASE_TYPE);

        genPropsMap.put("MAXCONN", MAXCONN);
        genPropsMap.put("IDLETIME", IDLETIME);
        genPropsMap.put("CHECKOUTTIME", CHECKOUTTIME);
        genPropsMap.put("USERNAME", USERNAME);
        genPropsMap.put("PASSWORD", PASSWORD);
        genPropsMap.put("READ_ONLY_MODE", READ_ONLY_MODE);
        return genPropsMap;
    }

    /**
     * Looks up the path under prefix_version, which matches the keys built in loadDrRepositories.
     * It then copies the general properties, adds the JDBC URL, and creates the pool from the map
     * it returns.
     */
    protected Map<String, String> setupPool(String version, String prefix) throws Exception{
        String drPath = docRepositories.get(prefix + "_" + version);
        String jdbcURL = JDBC_PREFIX + drPath;
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(getGeneralProps());
        map.put("JDBCURL", jdbcURL);
        DBPool.createInstance(map);
        return map;
    }

}
