/*
 * Periodically deletes aged files under a fixed set of folders below the AS2 root. One background
 * thread, started by getInstance, runs cleanupAS2Files and then sleeps AS2CleanupPd seconds,
 * repeating until shutdown sets the static isShutdown flag and interrupts the sleep. Each pass
 * walks every existing listed folder recursively and removes files last modified at or before an
 * age cutoff, using AS2EventsAge for the events folder and AS2ArchiveAge for all others.
 */
package com.norsalor.as2.app;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class AS2FileCleanupUtil extends Thread {
  private static boolean isShutdown = false;
  /**
   * Paths are relative to AS2Root; entries missing on disk are skipped on each pass.
   */
  private static final List<String> AS2ArchiveDirectories = Lists.newArrayList(new String[] { "inbox/msgheaders", "inbox/error", "outbox/error", "error", "archive", "mdn", "temp", "events" });

  private static final BridgeGateController bc = BridgeGateController.getInstance();
  private static final Object lockObject = new Object();
  private static AS2FileCleanupUtil instance = null;

  private AS2FileCleanupUtil() {}

  /**
   * After shutdown has run, this returns the old stopped thread instead of creating a new one, or
   * null if none was ever made.
   */
  public static synchronized AS2FileCleanupUtil getInstance() {
    if (instance == null && !isShutdown)
      synchronized (lockObject) {
        if (instance == null && !isShutdown) {
          instance = new AS2FileCleanupUtil();
          instance.start();
        }
      }
    return instance;
  }

  private static void cleanupAS2Files() {
    try {
      if (!isShutdown && BridgeGateController.isAS2FileCleanup) {
        AS2ArchiveDirectories.stream()
                .map(path -> new File(bc.AS2Root, path))
                .map(File::getAbsolutePath)
                .forEach(dirName -> {
                  File dirObj = new File(dirName);
                  if (dirObj.exists() && dirObj.isDirectory()) {
                    List<File> filesToArchive = Lists.newArrayList();
                    // With AS2EventsAge 3600 and now at 12:00, the cutoff is 11:00, so an event
                    // file last modified at 10:59 or exactly 11:00 is deleted.
                    if ("events".equalsIgnoreCase(dirObj.getName())) {
                      filesToArchive = getFilesToArchive(dirObj, new ArrayList<>(), LocalDateTime.now().minusSeconds(BridgeGateController.AS2EventsAge));
                    } else {
                      filesToArchive = getFilesToArchive(dirObj, new ArrayList<>(), LocalDateTime.now().minusSeconds(BridgeGateController.AS2ArchiveAge));
                    }
                    for (File file : filesToArchive ) {
                      // A file that cannot be deleted now is registered for deletion at JVM exit;
                      // since it stays old, the next pass will also try again.
                      if (file != null && !file.delete())
                        file.deleteOnExit();
                    }
                  }
                });
      }
    } catch (Exception | Error e) {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
        e.printStackTrace();
    }
  }

  /**
   * Recurses into subfolders and collects into the shared list; directories themselves are never
   * added, so empty subfolders remain.
   */
  private static List<File> getFilesToArchive(File dirObj, List<File> filesToArchive, LocalDateTime limit) {
    File[] fileList = dirObj.listFiles();
    if (fileList != null) {
      for (File file : fileList) {
        if (file.isDirectory()) {
          getFilesToArchive(file, filesToArchive, limit);
        } else if (file.isFile()) {
          try {
            long fileTime = file.lastModified();
            if (isInDateRange(fileTime, limit))
              filesToArchive.add(file);
          } catch (Exception | Error e) {
            if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
              e.printStackTrace();
          }
        }
      }
    }
    return filesToArchive;
  }

  private static boolean isInDateRange(long filedate, LocalDateTime limit) {
    // Uses the system default zone, the same one LocalDateTime.now used for the cutoff, so both
    // sides of the comparison agree.
    LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(filedate), ZoneId.systemDefault());
    return (date.isBefore(limit) || date.equals(limit));
  }

  public void run() {
    try {
      while (!isShutdown) {
        try {
          if (BridgeGateController.isAS2FileCleanup)
            cleanupAS2Files();
        } catch (Exception e) {
          if ("DEBUG".equalsIgnoreCase(bc.AS2LogLevel))
            AS2Server.write("[" + getClass() + "] AS2FileCleanup run() error calling cleanupAS2Files(): " + e.getMessage());
        }
        try {
          // An interrupt from shutdown ends this sleep early; the loop then sees isShutdown and
          // exits instead of waiting a full period.
          Thread.sleep(BridgeGateController.AS2CleanupPd * 1000L);
        } catch (InterruptedException e) {
          if ("DEBUG".equalsIgnoreCase(bc.AS2LogLevel))
            AS2Server.write("[" + getClass() + "] AS2FileCleanup run() Sleep interrupted: " + e.getMessage());
        }
      }
      try {
        if ("DEBUG".equalsIgnoreCase(bc.AS2LogLevel))
          AS2Server.write("[" + getClass() + "] AS2FileCleanup run() has stopped.");
      } catch (Exception exception) {}
    } catch (Exception | Error e) {
      try {
        StringWriter s = new StringWriter();
        e.printStackTrace(new PrintWriter(s));
        String msg = "";
        msg = s.toString();
        msg = msg + e.getLocalizedMessage();
        AS2Server.write("[" + getClass() + "] AS2FileCleanup run() error" + msg);
      } catch (Exception exception) {}
    }
  }

  /**
   * join waits at most one second; a pass already running is not stopped by the interrupt and may
   * still be deleting files after this returns.
   */
  public static void shutdown() {
    if (instance != null) {
      isShutdown = true;
      instance.interrupt();
      try {
        instance.join(1000L);
      } catch (InterruptedException e) {
        if ("DEBUG".equalsIgnoreCase(bc.AS2LogLevel))
          AS2Server.write("[" + AS2FileCleanupUtil.class + "] Timeout shutting down AS2FileCleanupUtil.");
      }
    }
  }
}
