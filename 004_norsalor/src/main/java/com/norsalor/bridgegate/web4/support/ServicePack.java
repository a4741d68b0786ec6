/*
 * Represents a service pack archive, known by name and optionally by file and download URL. From
 * the name it works out the pack's version, whether it is the installed build, and whether it is
 * newer than the running release. The constructor normalizes the name first, since checkInstalled
 * and buildVersion both read it. processServicePackList later marks packs newer by comparing
 * versions, and for equal versions, the six-digit build date in the name against the running
 * build's date.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class ServicePack implements Serializable {
    private static final String bgSpStr = "bridgegateSP";
    private static final String versionBuildStr = Version.getBuild();
    private static final String versionStr = Version.getVersion();
    /**
     * Installed pack names must end with the running build string followed by ".zip" or ".tar".
     */
    private static final String zipStr = versionBuildStr + ".zip";
    private static final String tarStr = versionBuildStr + ".tar";

    private File theFile = null;
    private String name = "";
    private Boolean isDownloaded = true;
    private Boolean currentlyInstalled = false;
    private Boolean isLatest = false;
    private Boolean isNewer = false;
    /**
     * Starts as version 0.0.0 with no extra info, which remains if the name cannot be parsed.
     */
    private VersionInfo spVersionInfo = new VersionInfo(Integer.parseInt("0"), Integer.parseInt("0"),
                                                        Optional.of(Integer.decode("0")), Optional.empty());
    private String spURL = null;

    /**
     * A local file counts as downloaded but not latest, and has no URL.
     */
    public ServicePack(File _theFile) {
        this(_theFile.getName(), Boolean.valueOf(true), Boolean.valueOf(false), null);
        this.theFile = _theFile;
    }

    public ServicePack(String _name, Boolean _isDownloaded, Boolean _isLatest, String _spURL) {
        setName(_name);
        isDownloaded = _isDownloaded;
        isLatest = _isLatest;
        currentlyInstalled = checkInstalled(name);
        spURL = _spURL;
        buildVersion();
    }

    /**
     * Parses the version from a name such as "bridgegateSP_3.2.1-beta_abc.zip". The prefix, the
     * leading underscore and ".zip" are removed. The first underscore field, "3.2.1-beta", is
     * split on dots into major 3, minor 2 and patch "1-beta". The part after the hyphen becomes
     * the info "beta".
     */
    private void buildVersion() {
        try {
            String tempName = name;
            if ((tempName != null) && (!tempName.isEmpty())) {

                if (tempName.startsWith(bgSpStr)) {
                    tempName = tempName.substring(bgSpStr.length());
                }
                if (tempName.startsWith("_")) {
                    tempName = tempName.substring(1);
                }
                if (tempName.endsWith(".zip")) {
                    tempName = tempName.substring(0, tempName.lastIndexOf(".zip"));
                }
                String[] nameSplits = tempName.split("_");
                String spVersion = null;
                if (nameSplits != null & nameSplits.length > 0) {
                    spVersion = nameSplits[0];
                    if (spVersion != null) {
                        String[] spVersionSplits = spVersion.split("\\.", -1);

                        String majorVersion = spVersionSplits.length > 0 ? spVersionSplits[0] : "0";
                        // A major or minor part longer than three characters is replaced by "0";
                        // missing parts also default to "0".
                        if (majorVersion.length() > 3) {
                            majorVersion = "0";
                        }
                        String minorVersion = spVersionSplits.length > 1 ? spVersionSplits[1] : "0";
                        if (minorVersion.length() > 3) {
                            minorVersion = "0";
                        }
                        String patch = spVersionSplits.length > 2 ? spVersionSplits[2] : "0";
                        String info = "";
                        if (patch.contains("-")) {
                            String[] patchSplits = patch.split("-");
                            patch = patchSplits[0];
                            info = patchSplits[1];
                        }
                        // A non-numeric part makes parseInt or decode throw; the catch logs it and
                        // the previous version info is kept.
                        spVersionInfo = new VersionInfo(Integer.parseInt(majorVersion), Integer.parseInt(minorVersion),
                                                        Optional.of(Integer.decode(patch)),
                                                        "".equals(info) ? Optional.empty() : Optional.of(info));
                    }
                }

            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "checkInstalled() exception: ", ex);
        } finally {
            if (spVersionInfo == null) {
                spVersionInfo = new VersionInfo(Integer.parseInt("0"), Integer.parseInt("0"),
                                                Optional.of(Integer.decode("0")), Optional.empty());
            }
        }
    }

    public static Boolean checkInstalled(String name) {
        Boolean _currentlyInstalled = false;
        try {
            if ((name != null) && (!name.isEmpty())) {
                // Matches only names starting with "bridgegateSP_" plus the running version; any
                // exception yields false.
                if (name.startsWith(bgSpStr + "_" + versionStr)) {
                    if (name.endsWith(zipStr) || name.endsWith(tarStr)) {
                        _currentlyInstalled = true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "checkInstalled() exception: ", ex);
        }

        return _currentlyInstalled;
    }

    public static List<ServicePack> processServicePackList(List<ServicePack> servicePacks) {
        try {

            // The running build string is read as a yyMMdd date. If it does not parse, no pack in
            // the list is processed.
            Instant versionBuildInstant = Instant.parse(versionBuildStr, DateTimeFormat.forPattern("yyMMdd"));

            // Packs are updated in place and the same list is returned.
            for (ServicePack sp : servicePacks) {
                processServicePack(sp, versionBuildInstant);
            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "processServicePackList() exception: ", ex);
        }
        return servicePacks;
    }

    /**
     * Flags the pack as newer when its version is above the running one. It also flags it when the
     * versions are equal and the six characters before the last dot of its name form a yyMMdd date
     * after the build date. The flag is only ever set, never cleared. A name too short for the
     * date slice throws, and the exception is logged.
     */
    public static ServicePack processServicePack(ServicePack sp, Instant versionBuildInstant) {

        try {
            if (sp.getSpVersionInfo() != null) {
                if (sp.newerThan(Version.getVersionInfo())) {
                    sp.setNewer(true);
                } else {
                    if (sp.getSpVersionInfo() != null && sp.getSpVersionInfo().equals(Version.getVersionInfo())) {
                        String datePart = sp.getName()
                                            .substring(sp.getName().lastIndexOf(".") - 6, sp.getName().lastIndexOf("."));

                        if (datePart != null && datePart.length() == 6 &&
                            Instant.parse(datePart, DateTimeFormat.forPattern("yyMMdd"))
                                   .isAfter(versionBuildInstant)) {
                            sp.setNewer(true);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "processServicePack() exception: ", ex);
        }
        return sp;

    }

    /**
     * Parses the build string on every call, so an unparsable build string throws here rather than
     * being caught.
     */
    public Instant getVersionBuildInstant() {
        return Instant.parse(versionBuildStr, DateTimeFormat.forPattern("yyMMdd"));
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
        // Drops any text before the first "bridgegateSP", so "dl/bridgegateSP_1.zip" becomes
        // "bridgegateSP_1.zip". A null name throws here.
        if (!name.startsWith(bgSpStr) && name.contains(bgSpStr)) {
            name = name.substring(name.indexOf(bgSpStr));
        }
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

    public Boolean getLatest() {
        return isLatest;
    }

    public void setLatest(Boolean latest) {
        isLatest = latest;
    }

    public Boolean getNewer() {
        return isNewer;
    }

    public void setNewer(Boolean newer) {
        isNewer = newer;
    }

    public VersionInfo getSpVersionInfo() {
        return spVersionInfo;
    }

    public void setSpVersionInfo(VersionInfo spVersionInfo) {
        this.spVersionInfo = spVersionInfo;
    }

    public String getSpURL() {
        return spURL;
    }

    public void setSpURL(String theURL) {
        this.spURL = theURL;
    }

    /**
     * Delegates to VersionInfo.newerThan and returns false when either version is null.
     */
    public boolean newerThan(VersionInfo other) {
        boolean retVal = false;
        if (this.getSpVersionInfo() != null && other != null) {
            retVal = this.getSpVersionInfo().newerThan(other);
        } else {
            retVal = false;
        }
        return(retVal);
    }

}
