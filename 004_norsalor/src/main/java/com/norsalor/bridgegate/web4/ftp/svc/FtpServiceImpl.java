/*
 * Gathers cluster FTP and SSH server statistics for display. Each list method takes the raw map
 * from SystemManager, merges entries that share a localhost value into one record, and probes each
 * remaining record's host and port to set its active flag. It returns the records sorted by
 * localhost, then by server start time. getFtpStats and getSshStats put those lists into a
 * caller's model under FTP_STATS and SSH_STATS. The two paths differ only in data source and
 * probe: an FTP control connection, or an SSHCommand opened with stored admin credentials.
 */
package com.norsalor.bridgegate.web4.ftp.svc;

import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.SSHCommand;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class FtpServiceImpl implements IFtpService {


    @Override
    public Map<String, Object> getFtpStats(HttpServletRequest request, Map<String, Object> model) {
        try {
            //populate FTP Stats - get unique ip address stats
            model.put("FTP_STATS", uniqueFTPStatsByIpAddress());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return model;
    }

    /**
     * Builds the list in two passes over a HashMap keyed by each entry's ipAddressKey: first
     * merging by localhost, then one active probe per kept entry. A failure in the first pass
     * skips all probes, but whatever was collected is still sorted and returned.
     */
    public List<FtpStats> uniqueFTPStatsByIpAddress() {
        Map<String, FtpStats> uniqueFTPStats = Maps.newHashMap();
        try {
            // The raw map is cast without checks; every value is assumed to be an FtpStats.
            Map<String, FtpStats> ftpStatsMap = (Map) SystemManager.getFtpStats().get();
            for (Map.Entry<String, FtpStats> entry : ftpStatsMap.entrySet()) {
                FtpStats ftpStats = entry.getValue();
                if (!uniqueFTPStats.containsKey(ftpStats.getIpAddressKey())) {
                    boolean addIt = true;
                    for (Map.Entry<String, FtpStats> entry2 : uniqueFTPStats.entrySet()) {
                        FtpStats ftpStats2 = entry2.getValue();
                        // Entries match on localhost, ignoring case. Example: A (localhost h1,
                        // login 10:00) is stored first. B (localhost H1, login 11:00) then adds
                        // its IP to A's alternates, and because B is newer, A is removed, A's IP
                        // goes to B's alternates and B is stored. Had B been older, only A would
                        // remain, holding B's IP as an alternate.
                        if (ftpStats2.getLocalhost().equalsIgnoreCase(ftpStats.getLocalhost())) {
                            addIt = false;
                            //add ipaddress to alternate ip list as duplicate found
                            ftpStats2.addAlternateIPAddress(ftpStats.getIpAddress());
                            //check which has latest login datetime
                            DateFormat df = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
                            // A login string that does not fit the pattern throws ParseException,
                            // which ends the whole merge at the outer catch and skips every active
                            // probe.
                            Date ftpStatsDt = df.parse(ftpStats.getLastLoginDateTime());
                            Date ftpStats2Dt = df.parse(ftpStats2.getLastLoginDateTime());
                            if (ftpStatsDt.getTime() > ftpStats2Dt.getTime()) {
                                //ftpStats has latest login datetime so store it
                                //first remove ftpStats2 from FTPStats as its older
                                uniqueFTPStats.remove(ftpStats2.getIpAddressKey());
                                //now add ftpstats2 to the alt ips list in ftpstats and store ftpstats
                                ftpStats.addAlternateIPAddress(ftpStats2.getIpAddress());
                                // Without the break, the next step of this HashMap iterator would
                                // throw ConcurrentModificationException after the remove and put.
                                uniqueFTPStats.put(ftpStats.getIpAddressKey(), ftpStats);
                                //the map was modified, so stop iterating over it
                                break;
                            }
                        }
                    }
                    // addIt is still true only when no stored entry shared the localhost; a newer
                    // matching entry was already stored by the swap above.
                    if (addIt) {
                        uniqueFTPStats.put(ftpStats.getIpAddressKey(), ftpStats);
                    }
                }
            }

            //now check active status
            try {
                try {
                    for (Map.Entry<String, FtpStats> entry : uniqueFTPStats.entrySet()) {
                        FtpStats ftpStats = entry.getValue();
                        // Entries without a localhost or port are not probed and keep their
                        // existing active flag.
                        if (ftpStats != null && ftpStats.getLocalhost() != null && ftpStats.getPort() != null) {
                            String[] splits = ftpStats.getLocalhost().split("/");
                            ftpStats.setActive(isFTPActive((splits.length > 1) ? splits[1] : splits[0], ftpStats.getPort()));
                        } else {
                            Log.debug(getClass(), () -> " error checking ftp server active, ftpStats Localhost or Port not available. ");
                        }
                    }

                } catch (Exception ex) {
                    // An exception ends probing, so the remaining entries keep their previous
                    // active flag.
                    Log.debug(getClass(), () -> " error pinging ftp server: " + ex.getMessage());
                }

            } catch (Exception ex) {
                Log.debug(getClass(), () -> " error pinging ftp server: " + ex.getMessage());
            }
        } catch (Exception ex) {
            // The sorted copy below is returned even after a failure here, so callers get a
            // possibly partial list instead of an exception.
            ex.printStackTrace();
        }
        //only return 1 entry for each ip address - ideally with the most recent login date and time
        return ftpStatsSort.sortedCopy(uniqueFTPStats.values());
    }

    /**
     * Orders by localhost using case-sensitive compareTo, then by server start time ascending.
     * Both the FTP and SSH lists use it, and a null localhost makes the sort throw outside the try
     * blocks; getFtpStats or getSshStats then catches that.
     */
    private static class FtpStatsOrdering extends Ordering<FtpStats> implements Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(FtpStats left, FtpStats right) {
            int nameSort = left.getLocalhost().compareTo(right.getLocalhost());
            if (nameSort == 0) {

                // Ties on localhost fall back to start time, e.g. two h1 entries started at 100
                // and 200 sort the 100 entry first.
                return Long.compare(left.getServerStartTimeAsLong(), right.getServerStartTimeAsLong());
            }
            return nameSort;
        }
    }

    private static final FtpStatsOrdering ftpStatsSort = new FtpStatsOrdering();

    /**
     * Returns true only when the FTP control connection opens, the greeting reply is a positive
     * completion code (2xx) and the client is still connected. Every failure, a non-numeric port
     * included, yields false.
     */
    private boolean isFTPActive(String serverHost, String serverPort) {
        boolean isFTPActive = false;


        FTPClient ftp = null;


        try {

            ftp = new FTPClient();
            ftp.connect(serverHost, Integer.parseInt(serverPort));

            // After connection attempt, you should check the reply code to verify
            // success.
            int reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
            } else {
        /* A positive completion reply while connected means
        the host is available and normal */
                if (ftp.isConnected()) {
                    isFTPActive = true;
                }

            }


        } catch (NumberFormatException nfe) {
            Log.debug(getClass(), () -> " isFTPActive error: " + nfe.getMessage());
        } catch (FTPConnectionClosedException e) {
            Log.debug(getClass(), () -> " isFTPActive error: " + e.getMessage());
        } catch (IOException ioe) {
            Log.debug(getClass(), () -> " isFTPActive error: " + ioe.getMessage());
        } catch (Exception e) {
            Log.debug(getClass(), () -> " isFTPActive error: " + e.getMessage());
        } finally {
            try {
                if (ftp != null) {
                    // Disconnect runs on every path, even after a failed connect, and its own
                    // errors are only logged.
                    ftp.disconnect();
                }
            } catch (Exception e) {
                Log.debug(getClass(), () -> " isFTPActive ftp.disconnect() error: " + e.getMessage());
            }
        }

        return isFTPActive;
    }

    @Override
    public Map<String, Object> getSshStats(HttpServletRequest request, Map<String, Object> model) {
        try {
            //populate SSH Stats - get unique ip address stats
            model.put("SSH_STATS", uniqueSSHStatsByIpAddress());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return model;
    }

    /**
     * Follows uniqueFTPStatsByIpAddress step for step, with data from SystemManager.getSshStats
     * and an SSH connection as the probe. The same merging, parse-failure and partial-result
     * behaviour applies.
     */
    public List<FtpStats> uniqueSSHStatsByIpAddress() {
        Map<String, FtpStats> uniqueSSHStats = Maps.newHashMap();
        try {
            Map<String, FtpStats> sshStatsMap = (Map) SystemManager.getSshStats().get();
            for (Map.Entry<String, FtpStats> entry : sshStatsMap.entrySet()) {
                FtpStats sshStats = entry.getValue();
                if (!uniqueSSHStats.containsKey(sshStats.getIpAddressKey())) {
                    boolean addIt = true;
                    for (Map.Entry<String, FtpStats> entry2 : uniqueSSHStats.entrySet()) {
                        FtpStats sshStats2 = entry2.getValue();
                        if (sshStats2.getLocalhost().equalsIgnoreCase(sshStats.getLocalhost())) {
                            addIt = false;
                            //add ipaddress to alternate ip list as duplicate found
                            sshStats2.addAlternateIPAddress(sshStats.getIpAddress());
                            //check which has latest login datetime
                            DateFormat df = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
                            Date sshStatsDt = df.parse(sshStats.getLastLoginDateTime());
                            Date sshStats2Dt = df.parse(sshStats2.getLastLoginDateTime());
                            if (sshStatsDt.getTime() > sshStats2Dt.getTime()) {
                                //sshStats has latest login datetime so store it
                                //first remove sshStats2 from SSHStats as its older
                                uniqueSSHStats.remove(sshStats2.getIpAddressKey());
                                //now add sshstats2 to the alt ips list in sshstats and store sshstats
                                sshStats.addAlternateIPAddress(sshStats2.getIpAddress());
                                uniqueSSHStats.put(sshStats.getIpAddressKey(), sshStats);
                                //the map was modified, so stop iterating over it
                                break;
                            }
                        }
                    }
                    if (addIt) {
                        uniqueSSHStats.put(sshStats.getIpAddressKey(), sshStats);
                    }
                }
            }

            //now check active status
            try {
                try {
                    for (Map.Entry<String, FtpStats> entry : uniqueSSHStats.entrySet()) {
                        FtpStats sshStats = entry.getValue();
                        if (sshStats != null && sshStats.getLocalhost() != null && sshStats.getPort() != null) {
                            String[] splits = sshStats.getLocalhost().split("/");
                            // The host is taken as in the FTP pass: the segment after the first
                            // slash if one exists.
                            sshStats.setActive(isSSHActive((splits.length > 1) ? splits[1] : splits[0], sshStats.getPort()));
                        } else {
                            Log.debug(getClass(), () -> " error checking SSH server active, sshStats Localhost or Port not available. ");
                        }
                    }

                } catch (Exception ex) {
                    Log.debug(getClass(), () -> " error pinging SSH server: " + ex.getMessage());
                }

            } catch (Exception ex) {
                Log.debug(getClass(), () -> " error pinging SSH server: " + ex.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //only return 1 entry for each ip address - ideally with the most recent login date and time
        return ftpStatsSort.sortedCopy(uniqueSSHStats.values());
    }

    //username and password used for connection attempt are taken from the adminoi or admin user
    private boolean isSSHActive(String serverHost, String serverPort) {
        boolean isSSHActive = false;


        SSHCommand ssh = null;


        try {

            String username = null;
            String password = null;

            try {

                // adminoi is tried first, then admin. If neither exists or the lookup throws,
                // username and password stay null, and the SSH attempt is still made with them.
                User u = AdminPersister.getInstance().getUserWithoutPassword("adminoi");
                if (u == null) u = AdminPersister.getInstance().getUserWithoutPassword("admin");

                if (u != null) {
                    username = u.getUserName();
                    password = u.getPassword();
                }

            } catch (Exception e) {
                Log.debug(getClass(), () -> " isSSHActive error: " + e.getMessage());
            }

            try {
                // Active means the SSHCommand constructor returned without throwing. A
                // BridgeGateException leaves the result false, and any other exception from it
                // reaches the outer catches.
                ssh = new SSHCommand(serverHost, username, password, Integer.parseInt(serverPort));
                isSSHActive = true;//if successful in establishing connection
            } catch (BridgeGateException e) {
                e.printStackTrace();
            }


        } catch (NumberFormatException nfe) {
            Log.debug(getClass(), () -> " isSSHActive error: " + nfe.getMessage());
        } catch (Exception e) {
            Log.debug(getClass(), () -> " isSSHActive error: " + e.getMessage());
        } finally {
            try {
                if (ssh != null) {
                    // Only a constructed command is disconnected, and a disconnect failure is
                    // printed without changing the returned result.
                    ssh.disconnect();
                }
            } catch (BridgeGateException e) {
                e.printStackTrace();
            }
        }

        return isSSHActive;
    }
}
