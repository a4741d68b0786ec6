/*
 * Turns a service pack file name into a UI record. The name is trimmed to start at the
 * bridgegateSP marker, parsed into a VersionInfo, and compared with the running version and build
 * to set the installed and newer flags. Both constructors pass through the four-argument one,
 * which stores the name first because checkInstalled and buildVersion both read it. The static
 * processServicePackList pass parses the running build string as a yyMMdd date once and hands it
 * to processServicePack for each entry, which can only switch isNewer on. Parse failures are
 * logged and leave the defaults in place.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.joda.time.format.DateTimeFormat;

public class ServicePack {
    /**
     * Marker that setName, buildVersion and checkInstalled all look for at the start of a pack
     * name.
     */
    private final static String bgSpStr = "bridgegateSP";
    /**
     * Build string of the running product. The yyMMdd parses below throw unless it has that
     * six-character date form.
     */
    private final static String versionBuildStr = Version.getBuild();
    private final static String versionStr = Version.getVersion();
    /**
     * Endings that a pack for the running build must carry to count as installed.
     */
    private final static String zipStr = versionBuildStr + ".zip";
    private final static String tarStr = versionBuildStr + ".tar";

    private File theFile = null;
    private String name = "";
    private Boolean isDownloaded = true;
    private Boolean currentlyInstalled = false;
    private Boolean isLatest = false;
    private Boolean isNewer = false;
    /**
     * Default version 0.0.0 with no info. buildVersion replaces it only after a name parses
     * completely, so a name that does not parse keeps this value.
     */
    private VersionInfo spVersionInfo = new VersionInfo(Integer.parseInt("0"),Integer.parseInt("0"),Optional.of(Integer.decode("0")),Optional.empty());
    private String spURL = null;

    /**
     * Will attempt to church through the given servicePack file object and generate a friendlier readable object, suitable for the UI.
     * @param _theFile
     */
    public ServicePack(File _theFile) {
        // A pack made from a file counts as downloaded and not latest, with no URL. theFile is set
        // only after the chained constructor has parsed the name.
        this(_theFile.getName(), true, false, null);
        this.theFile = _theFile;
    }

    /**
     * Builds a ServicePack object
     * @param _name name of the servicePack
     * @param _isDownloaded whether we already have the servicePack file downloaded or not
     * @param _isLatest whether or not this is the latest servicePack for this version
     * @param _spURL url to download the servicePack file, real or local
     */
    public ServicePack(String _name, Boolean _isDownloaded, Boolean _isLatest, String _spURL) {
        this.setName(_name);
        this.isDownloaded = _isDownloaded;
        this.isLatest = _isLatest;
        // setName must run before this call and before buildVersion, because both read the trimmed
        // name rather than the raw argument.
        this.currentlyInstalled = checkInstalled(this.name);
        this.spURL = _spURL;
        this.buildVersion();
    }

    private void buildVersion() {
        try {
            // Trace: "bridgegateSP_3.2.1-beta_X.zip" loses the marker, then the underscore, then
            // ".zip", leaving "3.2.1-beta_X". That splits into "3.2.1-beta" and "X", which gives
            // major 3, minor 2, patch 1 and info "beta".
            String tempName = this.name;
            if((tempName != null) && (!tempName.isEmpty())) {
                if (tempName.startsWith(bgSpStr)) {
                    tempName = tempName.substring(bgSpStr.length());
                }
                if(tempName.startsWith("_")) {
                    tempName = tempName.substring(1);
                }
                if (tempName.endsWith(".zip")) {
                    tempName = tempName.substring(0, tempName.lastIndexOf(".zip"));
                }
                // Only the piece before the first underscore is parsed as a version, so any
                // trailing build part is ignored here.
                String[] nameSplits = tempName.split("_");
                String spVersion = null;
                if ((nameSplits != null) & (nameSplits.length > 0)) {
                    spVersion = nameSplits[0];
                    if (spVersion != null) {
                        // The limit of -1 keeps trailing empty pieces, so "3.2." gives an empty
                        // patch. Integer.decode rejects an empty patch, and the default version
                        // stays.
                        String[] spVersionSplits = spVersion.split("\\.", -1);

                        String majorVersion = spVersionSplits.length > 0 ? spVersionSplits[0] : "0";
                        // A major or minor part longer than three characters is read as 0 instead
                        // of being parsed.
                        if (majorVersion.length() > 3) {
                            majorVersion = "0";
                        }
                        String minorVersion = spVersionSplits.length > 1 ? spVersionSplits[1] : "0";
                        if (minorVersion.length() > 3) {
                            minorVersion = "0";
                        }
                        String patch = spVersionSplits.length > 2 ? spVersionSplits[2] : "0";
                        String info = "";
                        // A hyphen splits the patch into a number and an info text, for example
                        // "1-beta" gives patch 1 and info "beta".
                        if (patch.contains("-")) {
                            String[] patchSplits = patch.split("-");
                            patch = patchSplits[0];
                            info = patchSplits[1];
                        }
                        this.spVersionInfo = new VersionInfo(
                                Integer.parseInt(majorVersion),
                                Integer.parseInt(minorVersion),
                                Optional.of(Integer.decode(patch)),
                                "".equals(info) ? Optional.empty() : Optional.of(info));
                    }
                }

            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "checkInstalled() exception: ", ex);
        } finally {
            // Makes sure spVersionInfo is never left null after parsing, whatever happened in the
            // try block.
            if(this.spVersionInfo == null) {
                this.spVersionInfo = new VersionInfo(Integer.parseInt("0"),Integer.parseInt("0"),Optional.of(Integer.decode("0")),Optional.empty());
            }
        }
    }

    /**
     * Accepts a name and compares it to the current version of bridgegate and returns true of false based on the same
     * @param name name to compare with current version of bridgegate to decide whether it can be updated or not
     * @return
     */
    public static Boolean checkInstalled(String name) {
        Boolean _currentlyInstalled = false;
        try {
            if((name != null) && (!name.isEmpty())) {
                // The name must start with the marker, an underscore and the running version, and
                // end with the running build followed by ".zip" or ".tar". Null, empty or any
                // other name gives false.
                if((name.startsWith(bgSpStr+"_"+versionStr)) && ((name.endsWith(zipStr)) || (name.endsWith(tarStr)))) {
                    _currentlyInstalled = true;
                }
            }
        } catch(Exception ex) {
            Log.error(ServicePack.class, "checkInstalled() exception: ", ex);
        }
        return _currentlyInstalled;

    }

    /**
     * Marks each service pack that is newer than the installed version and build.
     * @return
     */
    public static List<ServicePack> processServicePackList(List<ServicePack> servicePacks) {
        try {
            // The build string is parsed once for the whole list. If it fails to parse, the loop
            // is skipped and the list is returned with no entry marked.
            org.joda.time.Instant versionBuildInstant = org.joda.time.Instant.parse(versionBuildStr,DateTimeFormat.forPattern("yyMMdd"));

            for(ServicePack sp : servicePacks) {
                processServicePack(sp, versionBuildInstant);
            }

        } catch(Exception ex) {
            Log.error(ServicePack.class, "processServicePackList() exception: ", ex);
        }
        return servicePacks;

    }
    public static ServicePack processServicePack(ServicePack sp, org.joda.time.Instant versionBuildInstant) {
        try {
            if(sp.getSpVersionInfo() != null) {
                // A higher version counts as newer at once. Only an equal version goes on to the
                // build date comparison.
                if(sp.newerThan(Version.getVersionInfo())) {
                    sp.setNewer(true);
                } else if((sp.getSpVersionInfo() != null) && sp.getSpVersionInfo().equals(Version.getVersionInfo())) {
                    // Takes the six characters just before the last dot, for example XXXXXX from
                    // "..._XXXXXX.zip". A name with no dot, or fewer than six characters before
                    // it, makes substring throw, and the flag stays unchanged.
                    String datePart = sp.getName().substring(sp.getName().lastIndexOf(".") - 6, sp.getName().lastIndexOf("."));
                    if((datePart != null) && (datePart.length() == 6)) {
                        // Only a build date strictly after the running build counts as newer. The
                        // same day does not.
                        if(org.joda.time.Instant.parse(datePart,DateTimeFormat.forPattern("yyMMdd")).isAfter(versionBuildInstant)) {
                            sp.setNewer(true);
                        }
                    }
                }
            }

        } catch(Exception ex) {
            Log.error(ServicePack.class, "processServicePack() exception: ", ex);
        }
        return sp;

    }


    public org.joda.time.Instant getVersionBuildInstant() {
        // Parses again on each call and, unlike the static pass, lets a parse failure reach the
        // caller.
        return org.joda.time.Instant.parse(versionBuildStr,DateTimeFormat.forPattern("yyMMdd"));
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
        // Cuts any prefix before the marker, so "dl/bridgegateSP_x.zip" becomes
        // "bridgegateSP_x.zip". A name without the marker is kept whole.
        if (!name.startsWith(bgSpStr)) {
            if (name.contains(bgSpStr)) {
                name = name.substring(name.indexOf(bgSpStr));
            }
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

    public boolean newerThan(VersionInfo other) {
        boolean retVal = false;
        // Returns false when either side is null. Otherwise the comparison is left to
        // VersionInfo.newerThan.
        if((this.getSpVersionInfo() != null)&&(other != null)) {
            retVal = this.getSpVersionInfo().newerThan(other);
        } else {
            retVal = false;
        }
        return retVal;
    }

}
