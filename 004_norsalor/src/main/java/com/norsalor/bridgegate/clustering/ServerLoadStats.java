/*
 * Holds one cluster node's identity and load snapshot: memory, CPU, thread and transaction counts,
 * data sizes, scheduler state, version, library-bundle version and license details. An instance is
 * built by the constructor and then refreshed field by field through setters or in bulk through
 * update, which copy also relies on. Equality, hashing and compareTo depend on the IP address
 * alone, so two snapshots with the same address count as the same node in collections.
 * hasExceedMaxSetting checks the live counters against the per-node limits, and the static
 * isServer predicate picks out active nodes that have none of the failover, proxy or portal roles.
 * pingServer asks a remote node, on a background daemon thread, to rejoin the cluster.
 */
package com.norsalor.bridgegate.clustering;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.concurrent.DaemonThreadFactory;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

public class ServerLoadStats implements Serializable, Comparable<ServerLoadStats> {

    private static final long serialVersionUID                 = 1L;

    private String            name;
    private String            commonName;
    private int               port;
    private int               clusterPort;
    private String            ipAddress;
    /**
     * update replaces this reference with the source's own AtomicLong, so after update (and so
     * after copy) both instances read and write one shared counter; setThreadCount instead makes a
     * fresh one.
     */
    private AtomicLong        threadCount                      = new AtomicLong( 0 );
    private boolean           active                           = true;
    /**
     * Set at construction; setLastTime keeps the old value when given zero or a negative time.
     */
    private long              lastTimeCalled                   = 0;
    private long              totalMemory                      = 0;
    private long              freeMemory                       = 0;
    private double            cpuPercentage                    = 0;
    private String            os;
    private long              serverStartTime                  = 0;
    private long              transCount                       = 0;
    private long              inboundDataSize                  = 0;
    private long              outboundDataSize                 = 0;
    private boolean           schedulerRunning                 = false;
    private long              schedulerThreadCount             = 0;
    private long              serverUpTime                     = 0;
	/**
	 * Default only; the constructor always overwrites it with the weight argument.
	 */
	private double			  serverWeight						= 1;

    private boolean           failOverServer                   = false;
    private boolean           bgProxyServer                    = false;
    private boolean           bgPortalServer                   = false;
    private boolean           preferredPrimary                 = false;
    private String            version                          = "";
    private String            build                            = "";
    /**
     * The constructor overwrites this with maxMem whatever its sign, unlike
     * maxConcurrentTransactions, which keeps 9999 unless given a positive value.
     */
    private long              maxMemoryUseAllowed              = 140000000;
    private long              maxConcurrentTransactions        = 9999;

    private String            licensesType                     = "";
    /**
     * The three license counts stay -1 and licensesType stays empty until updateLicensesInfo runs.
     */
    private int               liceneseNumTemplates             = -1;
    private int               liceneseNumWorkflows             = -1;
    private int               liceneseNumTemplatesAndWorkflows = -1;
    /**
     * Zero while active; setActive stamps the current time on an active-to-inactive change, and
     * downTime measures from here, so while it is zero downTime returns the full current epoch
     * millisecond value.
     */
    private long              timeSetInactive                  = 0;
    private Date              licenseExpireDate                = null;
    /**
     * The "unknown" value, together with null or empty, is what makes updateJarsVersion look the
     * version up; once another value is stored the lookup is skipped.
     */
    private String            jarsVersion                      = "unknown";
    private String            requiredJarsVersion              = "unknown";

    public ServerLoadStats(String name, String _commonName, int port, int clusterPort, String ipAddress, long threadCount, double weight, boolean failOverSvr, boolean _bgProxyServer, boolean _preferredPrimary, long maxMem, long maxConTrx, boolean _bgPortalServer) {
        super();
        // The name is trimmed only when given; a null name stays null.
        if (name != null) {
            this.name = name.trim();
        }
        // A null common name falls back to the controller's own common name, so a snapshot built
        // locally without one carries this node's name.
        if (_commonName != null)
            this.commonName = _commonName.trim();
        else
            this.commonName = BridgeGateController.getInstance().getCommonName();
        this.port = port;
        this.clusterPort = clusterPort;
        this.ipAddress = ipAddress;
        this.threadCount = new AtomicLong( threadCount );
        serverStartTime = System.currentTimeMillis();
        lastTimeCalled = System.currentTimeMillis();
        this.serverWeight = weight;
        this.failOverServer = failOverSvr;
        this.bgProxyServer = _bgProxyServer;
        this.preferredPrimary = _preferredPrimary;
        // Version and build always come from the running code's Version class, not from arguments;
        // update later overwrites them with a remote node's values.
        this.version = Version.getVersion();
        this.build = Version.getBuild();
        // Zero or negative keeps the default of 9999, so hasExceedMaxSetting never compares
        // against a non-positive transaction limit.
        if ( maxConTrx > 0 )
            maxConcurrentTransactions = maxConTrx;
        maxMemoryUseAllowed = maxMem;
        this.bgPortalServer = _bgPortalServer;
    }


    public ServerLoadStats copy() {
        // The constructor sets the configured fields, then update carries over the runtime values;
        // active, cpuPercentage and the license fields are not carried, so the copy starts active,
        // with CPU 0 and the license defaults.
        ServerLoadStats copy = new ServerLoadStats( name, commonName, port, clusterPort, ipAddress, getThreadCount(), serverWeight, failOverServer, bgProxyServer, preferredPrimary, maxMemoryUseAllowed, maxConcurrentTransactions, bgPortalServer );
        copy.update( this );

        return copy;
    }


    /**
     * Updates the licenses info.
     */
    public void updateLicensesInfo() {
        // A demo license is reported as LIC_EVAL and any other license as LIC_PROD.
        licensesType = ( Ldtr.getCurrentLicenseIsDemo() ? "LIC_EVAL" : "LIC_PROD" );
        liceneseNumTemplates = Ldtr.getCurrentLicenseNumTemplates();
        liceneseNumWorkflows = Ldtr.getCurrentLicenseNumWorkflows();
        liceneseNumTemplatesAndWorkflows = Ldtr.getCurrentLicenseNumTemplatesAndWorkflows();
        licenseExpireDate = Ldtr.getCurrentLicenseExpireDate();
    }


    /**
     * Updates jars version.
     */
    public void updateJarsVersion() {
        try {
            // Runs only while the installed version is unresolved, so a successful lookup is done
            // once per instance.
            if ( jarsVersion == null || jarsVersion.isEmpty() || "unknown".equals( jarsVersion ) ) {
                File extLib = getExtLibDir();
                Path extLibPath = Paths.get( extLib.getAbsolutePath() );
                // Matches regular files whose lowercased full path contains "external" and ends
                // with ".zip.txt".
                DirectoryStream.Filter<Path> filter = ( Path p ) -> {
                    String name = p.toString().toLowerCase();
                    return p.toFile().isFile() && name.contains( "external" ) && name.endsWith( ".zip.txt" );
                };

                try ( DirectoryStream<Path> ds = Files.newDirectoryStream( extLibPath, filter ) ) {
                    // Every matching file overwrites jarsVersion, so with several matches the last
                    // one listed wins, and the listing order is not defined.
                    if ( ds != null ) {
                        for ( Path path : ds ) {
                            String ver = path.getFileName().toString();
                            // Takes the text between "external-" and ".zip.txt" in the file name,
                            // for example "external-4.1.zip.txt" gives "4.1"; a name matched only
                            // case-insensitively makes indexOf return -1, and the resulting
                            // substring exception is caught by the outer catch.
                            this.jarsVersion = ver.substring( ver.indexOf( "external-" ) + "external-".length(), ver.indexOf( ".zip.txt" ) );
                        }
                    }
                } catch ( IOException ioe ) {
                    Log.debug( ServerLoadStats.class, () -> "updateJarsVersion() error: ", ioe );
                }
            }

            if ( requiredJarsVersion == null || requiredJarsVersion.isEmpty() || "unknown".equals( requiredJarsVersion ) ) {
                try {
                    // Resolves the root directory to canonical form before building the conf path.
                    Path path = new File( BridgeGateController.getRootDir() ).getCanonicalFile().toPath();
                    Properties props = new Properties();
                    try ( FileInputStream fis = new FileInputStream( FileUtil.makePathConsistant( path.toString() + "/conf/external_pin.txt" ) ) ) {
                        props.load( fis );
                    }
                    String extLibName = props.getProperty( "externallibs.filename" );
                    // Takes the text between "external-" and ".zip" in the pinned file name, for
                    // example "external-4.1.zip" gives "4.1"; a missing property causes a
                    // NullPointerException that the outer catch absorbs, leaving "unknown".
                    requiredJarsVersion = extLibName.substring( extLibName.indexOf( "external-" ) + "external-".length(), extLibName.indexOf( ".zip" ) );
                } catch ( IOException ioe ) {
                    Log.debug( ServerLoadStats.class, () -> "getExtLibDir() error: ", ioe );
                }
            }
        } catch ( Exception ex ) {
            Log.debug( ServerLoadStats.class, () -> "updateJarsVersion() error: ", ex );
        }
    }


    /**
     * Returns root/ext/lib in canonical form, or as built if canonicalisation fails; the directory
     * is not checked for existence.
     */
    public static File getExtLibDir() {
        File extLibDir = new File( BridgeGateController.getRootDir(), "ext/lib" );
        try {
            extLibDir = extLibDir.getCanonicalFile();
        } catch ( IOException ioe ) {
            Log.debug( ServerLoadStats.class, () -> "getExtLibDir() error: ", ioe );
        }
        return extLibDir;
    }


    public String getJarsVersion() {
        return jarsVersion;
    }


    public String getRequiredJarsVersion() {
        return requiredJarsVersion;
    }


    public Date getLicenseExpireDate() {
        return licenseExpireDate;
    }


    public String getLicensesType() {
        return licensesType;
    }


    public int getLiceneseNumTemplates() {
        return liceneseNumTemplates;
    }


    public int getLiceneseNumWorkflows() {
        return liceneseNumWorkflows;
    }


    public int getLiceneseNumTemplatesAndWorkflows() {
        return liceneseNumTemplatesAndWorkflows;
    }


    public String getName() {
        return name;
    }


    public String getCommonName() {
        return commonName;
    }


    public long getTotalMemory() {
        return totalMemory;
    }


    public long getFreeMemory() {
        return freeMemory;
    }


    /**
     * Derived from the last reported totals, for example 800 total and 300 free give 500 used.
     */
    public long getMemoryUsed() {
        return totalMemory - freeMemory;
    }


    public long getMaxMemoryUseAllowed() {
        return maxMemoryUseAllowed;
    }


    public long getMaxConcurrentTransactions() {
        return maxConcurrentTransactions;
    }


    /**
     * True if either limit is reached; >= means equality counts, for example 9999 running threads
     * against the default limit of 9999 returns true.
     */
    public boolean hasExceedMaxSetting() {
        boolean has = false;

        if ( threadCount.longValue() >= maxConcurrentTransactions )
            has = true;
        if ( getMemoryUsed() >= maxMemoryUseAllowed )
            has = true;

        return has;

    }


    public String getURL() {
        // Gives "address:port" with the port in decimal; pingServer uses this as the remote
        // authority.
        return String.format( "%s:%d", getIpAddress(), getPort() );
    }


    public String getIpAddress() {
        return ipAddress;
    }


    public void setIpAddress(String string) {
        this.ipAddress = string;
    }


    public long getServerUpTime() {
        return serverUpTime;
    }


    public long getServerStartTime() {
        return serverStartTime;
    }


    public void updateServerUpTime() {
        // serverUpTime changes only here or through update, so getServerUpTime returns the last
        // computed value and can be stale.
        serverUpTime = System.currentTimeMillis() - serverStartTime;
    }


    /**
     * @return the transCount
     */
    public long getTranslationCount() {
        return transCount;
    }


    public String getFormattedTranslationCount() {
        // Uses the default locale's grouping separator, for example 1234567 becomes "1,234,567" in
        // an English locale.
        return String.format( "%,d", transCount );
    }


    public long getInboundTotalSize() {
        return inboundDataSize;
    }


    public long getOutboundTotalSize() {
        return outboundDataSize;
    }


    public long getSchedulerThreadCount() {
        // A negative stored count is reported as 0; the field itself keeps the negative value.
        if ( schedulerThreadCount < 0 ) {
            return 0;
        }
        return schedulerThreadCount;
    }


    /**
     * @return the serverWeight
     */
    public double getServerWeight() {
        return serverWeight;
    }


    public boolean isFailOverServer() {
        return failOverServer;
    }


    public boolean isBGProxyServer() {
        return bgProxyServer;
    }


    public boolean isBGPortalServer() {
        return bgPortalServer;
    }


    public boolean isPreferredPrimary() {
        return preferredPrimary;
    }


    public void setSchedulerThreadCount(long tc) {
        schedulerThreadCount = tc;
    }


    public boolean isSchedulerRunning() {
        return schedulerRunning;
    }


    public void setSchedulerRunning(boolean srun) {
        this.schedulerRunning = srun;
    }


    public String getOperationSystem() {
        return os;
    }


    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }


    /**
     * @return the build
     */
    public String getBuild() {
        return build;
    }


    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }


    /**
     * @param bol the active state to set
     */
    public void setActive(boolean bol) {
        // The inactive timestamp resets only on a real inactive-to-active change and is stamped
        // only on a real active-to-inactive change, so setting the same state again leaves it as
        // it was.
        if ( !active && bol ) {
            this.timeSetInactive = 0;
        } else if ( bol == false && active )
            this.timeSetInactive = System.currentTimeMillis();

        this.active = bol;
        // Deactivating always clears the scheduler flag; activating does not turn it back on.
        if ( !this.active )
            setSchedulerRunning( false );
    }


    public void setTotalMemory(long totMem) {
        this.totalMemory = totMem;
    }


    public void setFreeMemory(long freemem) {
        this.freeMemory = freemem;
    }


    public double getCpuPercentage() {
        return cpuPercentage;
    }


    public double getCpuPercentageDecimal() {
        // BigDecimal takes the exact binary value of the double and rounds it half-up to two
        // places, for example 37.456 becomes 37.46.
        BigDecimal bd = new BigDecimal( cpuPercentage ).setScale( 2, RoundingMode.HALF_UP );
        double formattedValue = bd.doubleValue();

        return formattedValue;
    }


    public void setCpuPercentage( double _cpuPerc ) {
        cpuPercentage = _cpuPerc;
    }


    public long getLastTime() {
        return lastTimeCalled;
    }


    public void setLastTime( long _lastTimeCalled ) {
        // Non-positive times are ignored, so a missing timestamp cannot reset the last-seen time
        // to zero.
        lastTimeCalled = _lastTimeCalled > 0 ? _lastTimeCalled : lastTimeCalled;
    }


    public long getThreadCount() {
        return threadCount.longValue();
    }


    public void setThreadCount( AtomicLong threadCount ) {
        // Copies only the current value into a new counter, so later changes to the argument are
        // not seen here.
        this.threadCount = new AtomicLong( threadCount.longValue() );
    }


    public void setOperationSystem( String os ) {
        this.os = os;
    }


    public void setInboundTotalSize( long inboundDataSize ) {
        this.inboundDataSize = inboundDataSize;
    }


    public void setOutboundTotalSize( long outboundDataSize ) {
        this.outboundDataSize = outboundDataSize;
    }


    public void setTransactionCount( long transCount2 ) {
        transCount = transCount2;
    }


    /**
     * Determines whether this server is the same as the one passed in.
     *
     * @param inet The passed in InetAddress to test against.
     * @return true if the InetAddress matches this one in the getIpAddress, false otherwise.
     */
    public boolean isServer( InetAddress inet ) {
        // Matches when the stored address equals either the textual address or the host name;
        // getHostName may trigger a reverse name lookup.
        return getIpAddress().equals( inet.getHostAddress() ) || getIpAddress().equals( inet.getHostName() );
    }


    /**
     * Copies the runtime fields from another snapshot of the same node; name, common name, ports,
     * weight, role flags, active state, CPU, the license fields and maxConcurrentTransactions are
     * kept.
     */
    public void update( ServerLoadStats newSt ) {
        threadCount = newSt.threadCount;
        freeMemory = newSt.getFreeMemory();
        totalMemory = newSt.getTotalMemory();
        os = newSt.os;
        transCount = newSt.transCount;
        serverStartTime = newSt.serverStartTime;
        outboundDataSize = newSt.outboundDataSize;
        ipAddress = newSt.ipAddress;
        inboundDataSize = newSt.inboundDataSize;
        // Goes through the setter rather than assigning the field, unlike the neighbouring fields.
        setSchedulerRunning( newSt.schedulerRunning );
        schedulerThreadCount = newSt.schedulerThreadCount;
        lastTimeCalled = newSt.lastTimeCalled;
        serverUpTime = newSt.serverUpTime;
        version = newSt.version;
        build = newSt.build;
        maxMemoryUseAllowed = newSt.maxMemoryUseAllowed;
        this.jarsVersion = newSt.jarsVersion;
        this.requiredJarsVersion = newSt.requiredJarsVersion;
        this.timeSetInactive = newSt.timeSetInactive;
    }


    public long downTime() {
        // Meaningful only while the node is inactive, since timeSetInactive is zero otherwise.
        return System.currentTimeMillis() - timeSetInactive;
    }


    /**
     * Drops the last five characters of the URL, for example a 12-character string returns its
     * first 7; null or a string shorter than five characters returns an empty string.
     */
    public static String getIpAddressFromEjbURL( String ejbUrl ) {
        if ( ejbUrl == null ) {
            return "";
        }

        final int length = ejbUrl.length();
        String returnString = "";

        try {
            returnString = ejbUrl.substring( 0, ( length - 5 ) );

            return returnString;

        } catch ( Exception e ) {
            return "";
        }

    }


    @Override
    public String toString() {

        return "ServerLoadStats\n" + "\tname=" + name + "\n"
                + "\tport=" + port + "\n"
                + "\tipAddress=" + ipAddress + "\n"
                + "\tactive=" + active + "\n"
                + "\tthreadCount=" + threadCount + "\n"
                + "\tfreeMemory=" + getFreeMemory() + "\n"
                + "\tusedMemory=" + getMemoryUsed() + "\n"
                + "\ttotalMemory=" + getTotalMemory() + "\n"
                + "\tmaxMemoryAllowed=" + getMaxMemoryUseAllowed() + "\n"
                + "\tmaxConcurrentTrans=" + getMaxConcurrentTransactions() + "\n"
                + "\toperSystem=" + getOperationSystem() + "\n"
                + "\tserverUpTime=" + getServerUpTime() + "\n"
                + "\tscheduler running=" + isSchedulerRunning() + "\n"
                + "\tscheduler thread cnt=" + schedulerThreadCount + "\n"
                + "\tlastCaled=" + lastTimeCalled + "\n"
                + "\tinbound cnt=" + inboundDataSize + "\n"
                + "\toutbound cnt=" + outboundDataSize + "\n"
                + "\ttransCount=" + getTranslationCount() + "\n"
                + "\tfailOver=" + failOverServer + "\n"
                + "\tbgProxy=" + bgProxyServer + "\n"
                + "\tpreferredPrimary=" + preferredPrimary + "\n"
                + "\tweight=" + serverWeight + "\n"
                + "\tversion=" + getVersion() + "\n"
                + "\tbgPortal=" + bgPortalServer + "\n";

    }


    @Override
    public int compareTo( ServerLoadStats obj ) {
        // Reports only whether the addresses match: 0 for equal addresses and -1 otherwise, in
        // either direction, so it never returns a positive value.
        int results = -1;

        if ( getIpAddress().compareTo( obj.getIpAddress() ) == 0 ) {
            results = 0;
        }

        return results;
    }


    @Override
    public boolean equals( Object object ) {
        boolean results = false;

        if ( object != null ) {
            // Equality uses the IP address only, matching hashCode, so snapshots of one node with
            // different load values are equal.
            if ( ( object instanceof ServerLoadStats ) && getIpAddress().equals( ( (ServerLoadStats) object ).getIpAddress() ) ) {
                results = true;
            }
        }

        return results;
    }


    @Override
    public int hashCode() {

        // Consistent with equals, since both use the IP address.
        return getIpAddress().hashCode();
    }


    /**
     * Selects nodes that are active and are not failover, proxy or portal servers, for use with
     * Guava filtering.
     */
    public static final Predicate<ServerLoadStats> isServer = new Predicate<ServerLoadStats>() {

        @Override
        public boolean apply(@Nullable ServerLoadStats input) {
            return input.isActive() && !input.isFailOverServer() && !input.isBGProxyServer() && !input.isBGPortalServer();
        }

    };


    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }


    /**
     * @param port the port to set
     */
    public void setPort( int port ) {
        this.port = port;
    }


    /**
     * @return the clusterPort
     */
    public int getClusterPort() {
        return clusterPort;
    }


    /**
     * @param clusterPort the clusterPort to set
     */
    public void setClusterPort( int clusterPort ) {
        this.clusterPort = clusterPort;
    }


    /**
     * Return a format of ipaddress:clusterport.
     *
     * @return a format of ipaddress:clusterport.
     */
    public String getClusterURL() {
        final String colon = ":";
        // Same form as getURL but with the cluster port.
        return String.format( "%s" + colon + "%d", getIpAddress(), getClusterPort() );
    }


    public void setFailOverServer( boolean failover ) {

        this.failOverServer = failover;
    }


    public void setBGPortalServer( boolean _bgPortalServer ) {
        this.bgPortalServer = _bgPortalServer;
    }


    public void setBGProxyServer( boolean _bgProxyServer ) {
        this.bgProxyServer = _bgProxyServer;
    }


    public void setPreferredPrimary( boolean _preferredPrimary ) {
        this.preferredPrimary = _preferredPrimary;
    }


    public void setServerStartTime( long _serverStartTime ) {
        this.serverStartTime = _serverStartTime;

    }


    /**
     * Pings server to get added back in cluster.
     */
    public void pingServer() {
        try {
            // Does nothing unless forced rejoin is allowed by the controller.
            if ( BridgeGateController.isAllowForceClusterRejoin ) {
                // Each call creates its own single-thread daemon executor, so the ping never
                // blocks the caller.
                ExecutorService executor = Executors.newSingleThreadExecutor( new DaemonThreadFactory( "ServerLoadStats.pingServer" ) );

                executor.submit( () -> {
                    try {
                        ArrayList<String> params = Lists.newArrayList();
                        params.add( "REJOIN_CLUSTER" );
                        String serverUrl = BridgeGateController.getInstance().serverUrl;
                        String statsUrl = this.getURL();
                        // Keeps the scheme of this node's own server URL up to "://" and replaces
                        // the rest with the target's address and port, then appends the portal GUI
                        // path.
                        serverUrl = serverUrl.substring( 0, serverUrl.indexOf( "://" ) + 3 ) + statsUrl;
                        serverUrl += ( ( serverUrl.endsWith( "/" ) ) ? "portal/gui" : "/portal/gui" );
                        // Sends an anonymous _PING request whose only parameter is REJOIN_CLUSTER.
                        GUIServletConnection.sendAnonymousRequest( serverUrl, "_PING", params );

                        executor.shutdown();
                        executor.awaitTermination( 5, TimeUnit.SECONDS );
                    } catch ( IOException ioe ) {
                        Log.debug( getClass(), () -> " _PING error: " + ioe.getMessage(), ioe );
                    } catch ( InterruptedException ex ) {
                        Log.debug( getClass(), () -> " _PING error: " + ex.getMessage(), ex );
                    } finally {
                        if ( !executor.isTerminated() ) {
                            Log.debug( getClass(), () -> " _PING executor is not terminated()." );
                        }

                        // Runs whether the ping succeeded or failed, so the per-call executor's
                        // thread is always released.
                        executor.shutdownNow();

                        Log.debug( getClass(), () -> " _PING calling executor shutdownNow()." );
                    }
                } );
            }
        } catch ( Exception e ) {
            Log.debug( getClass(), () -> " _PING error: " + e.getMessage() );
        }
    }
}
