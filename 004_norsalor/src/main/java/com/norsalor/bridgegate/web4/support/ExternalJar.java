/*
 * Describes an external library archive and flags whether its name matches two versions: the one
 * found installed in the external library directory and the one pinned in the configuration. Both
 * versions are looked up again by updateStatuses, which the constructor calls once the name has
 * been set. updateStatuses only ever sets the two flags to true, never back to false.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class ExternalJar implements Serializable {
    private File theFile = null;
    private String name = "";
    private Boolean isDownloaded = true;
    private Boolean currentlyInstalled = false;
    private Boolean isRequired = false;

    /**
     * Wraps a file on disk. The name comes from the file name and the jar counts as downloaded.
     * The file reference is stored only after the status check has already run.
     */
    public ExternalJar(File _theFile) {
        this(_theFile.getName(), Boolean.valueOf(true));
        this.theFile = _theFile;
    }

    public ExternalJar(String _name, Boolean _isDownloaded) {
        setName(_name);
        this.isDownloaded = _isDownloaded;
        updateStatuses(name);
    }

    public void updateStatuses(String name) {
        String jarsVersion = "unknown";
        String requiredJarsVersion = "unknown";

        try {
            // Both versions start as "unknown", so each lookup always runs. If a lookup fails, the
            // name is later tested against the literal "unknown".
            if (jarsVersion == null || jarsVersion.isEmpty() || "unknown".equals(jarsVersion)) {
                File extLib = ServerLoadStats.getExtLibDir();
                Path extLibPath = Paths.get(extLib.getAbsolutePath());

                // Only regular files whose lower-cased path contains "external" and ends in
                // ".zip.txt" are considered.
                DirectoryStream.Filter<Path> filter = p -> {
                    String pName = p.toString().toLowerCase();
                    return p.toFile().isFile() &&
                            pName.contains("external") &&
                            pName.endsWith(".zip.txt");
                };
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(extLibPath, filter)) {

                    if (ds != null) {
                        for (Path path : ds) {
                            String ver = path.getFileName().toString();
                            // The version is the text between "external-" (9 characters, hence +9)
                            // and ".zip.txt", so "external-4.1.zip.txt" gives "4.1". With several
                            // matching files, the last one iterated wins.
                            jarsVersion = ver.substring(ver.indexOf("external-") +9, ver.indexOf(".zip.txt"));
                        }
                    }
                } catch (IOException ioe) {
                    Log.debug(ServerLoadStats.class, () -> "checkInstalled() error: ", ioe);
                }
            }
            if (requiredJarsVersion == null || requiredJarsVersion.isEmpty() || "unknown".equals(requiredJarsVersion)) {
                try {
                    // The pinned version comes from the externallibs.filename property of
                    // conf/external_pin.txt under the canonical root directory.
                    Path path = new File(BridgeGateController.getRootDir()).getCanonicalFile().toPath();

                    Properties props = new Properties();
                    try (FileInputStream fis =
                                 new FileInputStream(FileUtil.makePathConsistant(path.toString() + "/conf/external_pin.txt"))) {
                        props.load(fis);
                    }

                    String extLibName = props.getProperty("externallibs.filename");
                    // Same extraction, but ending at ".zip". If the property is missing, the null
                    // value throws, the outer catch logs it, and the version stays "unknown".
                    requiredJarsVersion = extLibName.substring(extLibName.indexOf("external-") +9, extLibName.indexOf(".zip"));

                } catch (IOException ioe) {
                    Log.debug(ServerLoadStats.class, () -> "checkInstalled() error: ", ioe);
                }
            }
        } catch (Exception ex) {
            Log.debug(ServerLoadStats.class, () -> "checkInstalled() error: ", ex);
        } finally {
            // Runs even after a failed lookup, so the flags are set by substring containment of
            // whatever version strings were found. A null name leaves both flags unchanged.
            if (name != null) {
                if (name.contains(jarsVersion)) {
                    this.setCurrentlyInstalled(true);
                }
            }
            if (name != null) {
                if (name.contains(requiredJarsVersion)) {
                    this.setRequired(true);
                }
            }
        }
    }

    public File getTheFile() {
        return theFile;
    }

    public void setTheFile(File theFile) {
        this.theFile = theFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        isDownloaded = downloaded;
    }

    public Boolean getCurrentlyInstalled() {
        return currentlyInstalled;
    }

    public void setCurrentlyInstalled(Boolean currentlyInstalled) {
        this.currentlyInstalled = currentlyInstalled;
    }

    public Boolean getRequired() {
        return isRequired;
    }

    public void setRequired(Boolean required) {
        isRequired = required;
    }
}
