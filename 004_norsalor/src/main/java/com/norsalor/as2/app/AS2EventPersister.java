/*
 * Persists AS2 server events to disk and reads them back. Producers hand events through addToQueue
 * to a single background thread over an unbounded queue. That thread serializes each event with
 * Java object serialization into a file under the events folder of the AS2 root, named after the
 * event key and type. Static helpers work directly on that folder and on the archive folder:
 * findEvents replays matching event files into AS2Server, removeEvents deletes them, and
 * recoverAS2MDNMessage and recreateAS2MDNEvent rebuild an MDN and its event from archived .mdn
 * files. The shared static isShutdown flag ends the writer thread and stops getInstance from
 * making a new one.
 */
package com.norsalor.as2.app;

import com.norsalor.as2.logging.Level;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.AS2MessageMDN;
import com.norsalor.as2.util.IOUtilOld;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.events.AS2ServerEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class AS2EventPersister extends Thread {
  /**
   * Unbounded, so put in addToQueue never waits for space; the run loop is its only consumer.
   */
  private BlockingQueue<AS2ServerEvent> queue = new LinkedBlockingQueue<>();
  /**
   * Cleared by the shutdown hook through interruptThread; run checks it on every poll cycle.
   */
  private AtomicBoolean keepGoing = new AtomicBoolean(true);
  private static boolean isShutdown = false;
  private static final BridgeGateController bc = BridgeGateController.getInstance();
  private static final Object lockObject = new Object();
  private static AS2EventPersister instance = null;
  /**
   * Resolved once at class load from the controller's AS2 root; every event-file helper in this
   * class reads and writes under it.
   */
  private static String eventPathStr = BridgeGateController.getInstance().AS2Root + File.separator + "events";
  private static final Lock instanceLock = new ReentrantLock();

  private AS2EventPersister() {
    super("AS2EventPersister");
    // Daemon status lets the JVM exit without waiting for the poll loop to notice keepGoing.
    setDaemon(true);
    // The hook only clears keepGoing, so the thread stops after its current poll of at most 500
    // ms.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        interruptThread();
      }
    });
    // Created up front so writeEvent can create files in it without checking the parent folder.
    if (!(new File(eventPathStr)).exists())
      (new File(eventPathStr)).mkdirs();
  }

  /**
   * Events are only queued here and written later on the persister thread, so callers return
   * before the event is on disk. The debug log in finally runs even when put failed.
   */
  public void addToQueue(String key, AS2ServerEvent as2event) {
    try {
      this.queue.put(as2event);
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] addToQueue() error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] addToQueue() event: " + as2event.toString());
    }
  }

  /**
   * Lazily creates and starts the one writer thread. Once isShutdown is set, by shutdown or by run
   * ending, no new instance is made and the old, possibly stopped, thread is returned; null is
   * returned if none was ever made.
   */
  public static synchronized AS2EventPersister getInstance() {
    try {
      if (instance == null && !isShutdown) {
        try {
          instanceLock.lock();
          if (instance == null && !isShutdown) {
            instance = new AS2EventPersister();
            instance.start();
          }
        } finally {
          instanceLock.unlock();
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] getInstance() error: " + ex.getMessage());
    }
    return instance;
  }

  public void interruptThread() {
    AS2Server.write("[" + AS2EventPersister.class + "] interruptThread().");
    this.keepGoing.set(false);
  }

  public void run() {
    try {
      AS2Server.write("[" + AS2EventPersister.class + "] run() starting.");
      while (this.keepGoing.get() && !isShutdown) {
        try {
          // The timed poll lets the loop recheck keepGoing and isShutdown at least every 500 ms
          // instead of blocking forever on an empty queue. An interrupt from shutdown surfaces
          // here as InterruptedException, is logged below, and the loop then sees isShutdown and
          // exits.
          AS2ServerEvent eventToPersist = this.queue.poll(500L, TimeUnit.MILLISECONDS);
          if (eventToPersist != null)
            writeEvent(eventToPersist);
        } catch (Exception ex) {
          AS2Server.write("[" + AS2EventPersister.class + "] run() error1: " + ex.getMessage());
        }
      }
    } catch (Exception | Error e) {
      try {
        StringWriter s = new StringWriter();
        e.printStackTrace(new PrintWriter(s));
        String msg = "";
        msg = s.toString();
        msg = msg + e.getLocalizedMessage();
        AS2Server.write("[" + AS2EventPersister.class + "] run() error2: " + msg);
      } catch (Exception ex) {
        AS2Server.write("[" + AS2EventPersister.class + "] run() error3: " + ex.getMessage());
      }
    } finally {
      this.keepGoing.set(false);
      // Marks the class shut down however the loop ended, so getInstance will not start a
      // replacement thread.
      isShutdown = true;
    }
    AS2Server.write("[" + AS2EventPersister.class + "] AS2EventPersister run() shuttingdown.");
  }

  /**
   * isShutdown is set before interrupting so the woken poll loop leaves on its next check; join
   * waits at most one second and does not report whether the thread actually ended.
   */
  public static void shutdown() {
    if (instance != null) {
      isShutdown = true;
      instance.interrupt();
      try {
        instance.join(1000L);
      } catch (InterruptedException e) {
        AS2Server.write("[" + AS2EventPersister.class + "] shutdown() InterruptedException: " + e.getMessage());
      }
    }
  }

  /**
   * Files are named key-type, for example key "ABC" and type 3 give "ABC-3" after cleanFilename; a
   * later event with the same key and type overwrites the earlier file because FileOutputStream
   * truncates it. Errors are logged, not thrown, so the queue keeps draining.
   */
  public void writeEvent(AS2ServerEvent event) {
    try {
      String fname = (String)event.getData("AS2ServerEvent-Key") + "-" + event.getType();
      String fileName = IOUtilOld.cleanFilename(fname, null);
      File f = new File(eventPathStr + File.separator + fileName);
      // Backslashes become forward slashes so the path has a single separator style on Windows
      // too.
      fileName = f.getAbsolutePath().replace('\\', '/');
      f = new File(fileName);
      if (!f.exists())
        f.createNewFile();
      try (FileOutputStream fos = new FileOutputStream(f);
           ObjectOutputStream objectOut = new ObjectOutputStream(fos)) {
        objectOut.writeObject(event);
        try {
          objectOut.flush();
        } catch (Exception exception) {}
      }
    } catch (Exception e) {
      AS2Server.write("[" + AS2EventPersister.class + "] writeEvent() error: " + e.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] writeEvent() event: " + event.toString());
    }
  }

  /**
   * Returns true once any file name contains the cleaned key, even if loading that file into
   * AS2Server failed. Matching is by substring, so key "A1" also matches files for "A10".
   */
  public static boolean findEvents(String eventKey) {
    long tm = System.currentTimeMillis();
    boolean retval = false;
    try {
      File f = new File(eventPathStr);
      String fileName = f.getAbsolutePath().replace('\\', '/');
      f = new File(fileName);
      Path testPath = Paths.get(f.getAbsolutePath(), new String[0]);
      String eventFileName = IOUtilOld.cleanFilename(eventKey, null);
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(testPath, p -> p.getFileName().toString().contains(eventFileName))) {
        for (Path path : ds) {
          try {
            AS2Server.addEventFromFile(path.toFile());
          } catch (Exception ex) {
            AS2Server.write("[" + AS2EventPersister.class + "] findEvents()2 error: " + ex.getMessage());
          }
          retval = true;
        }
      }
    } catch (Exception e) {
      AS2Server.write("[" + AS2EventPersister.class + "] findEvents()3 error: " + e.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: findEvents: " + (System.currentTimeMillis() - tm));
    }
    return retval;
  }

  public static AS2ServerEvent recreateAS2MDNEvent(String eventKey, boolean isSend) {
    AS2ServerEvent as2Event = null;
    try {
      if (eventKey != null && !eventKey.isEmpty()) {
        // event type differs for sent and received MDNs
        AS2ServerEvent tmpAs2Event = new AS2ServerEvent(isSend ? 536870912 : 1073741824, "", new Date());
        // recoverAS2MDNMessage never returns null; an empty result shows up as getData being null
        // below, and then null is returned.
        AS2MessageMDN msgMdn = recoverAS2MDNMessage(eventKey);
        if (msgMdn != null) {
          tmpAs2Event.setData("IN_FILENAME", msgMdn.getAttribute("IN_FILENAME"));
          tmpAs2Event.setData("MDN_FILENAME", msgMdn.getAttribute("MDN_FILENAME"));
          tmpAs2Event.setData("MDN_FILELOCATION", msgMdn.getAttribute("MDN_FILELOCATION"));
          if (msgMdn != null && msgMdn.getData() != null) {
            tmpAs2Event.setMdn(msgMdn);
            as2Event = tmpAs2Event;
          }
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] recreateAS2MDNEvent()3 error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] recreateAS2MDNEvent() event: " + String.valueOf(as2Event));
    }
    return as2Event;
  }

  /**
   * Scans the archive folder for regular files whose lowercased path contains the cleaned,
   * lowercased key and ends in ".mdn". Every match refills the same retVal, so when several files
   * match, the last one listed wins. With no match the returned MDN has no data attached.
   */
  public static AS2MessageMDN recoverAS2MDNMessage(String eventKey) {
    AS2MessageMDN retVal = new AS2MessageMDN(new AS2Message());
    long tm = System.currentTimeMillis();
    try {
      File archiveDir = new File(BridgeGateController.getInstance().AS2Root + File.separator + "archive");
      if (archiveDir.exists() || archiveDir.mkdirs()) {
        Path archivePath = Paths.get(archiveDir.getAbsolutePath(), new String[0]);
        String tmpEventKey = eventKey;
        try {
          if (eventKey != null && !eventKey.isEmpty())
            tmpEventKey = String.valueOf(eventKey).replaceAll("<", "").replaceAll(">", "");
        } catch (Exception exception) {}
        String eventFileName = IOUtilOld.cleanFilename(tmpEventKey, null);
        DirectoryStream.Filter<Path> filter = p -> {
          String name = p.toString().toLowerCase();
          return (p.toFile().isFile() && name.contains(eventFileName.toLowerCase()) && name.endsWith(".mdn"));
        };
        if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
          AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: recoverAS2MDNMessage after Directory Filter: " + (System.currentTimeMillis() - tm) + " File: " + eventFileName);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(archivePath, filter)) {
          if (ds != null)
            for (Path path : ds) {
              long tm1 = System.currentTimeMillis();
              try {
                MimeBodyPart mbp = new MimeBodyPart();
                String origMessageID = null;
                String rcvdContentMIC = null;
                String disposition = null;
                String mdnFileData = "";
                File file = path.toFile();
                if (file.exists())
                  try (FileInputStream fis = new FileInputStream(file);
                       ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                    IOUtilOld.copy(fis, data, "recover MDN from archive file");
                    data.flush();
                    mdnFileData = data.toString();
                    // pull the header values out of the raw MDN text
                    if (mdnFileData != null) {
                      int startIdx = mdnFileData.indexOf("Original-Message-ID: <");
                      // "Original-Message-ID: <" is 22 characters, so startIdx + 21 lands on the
                      // '<', and the end index is one past '>', so the stored ID keeps its
                      // brackets, e.g. "<id@host>".
                      origMessageID = mdnFileData.substring(startIdx + 21, mdnFileData.indexOf(">", startIdx) + 1);
                      int dispoStartIdx = mdnFileData.indexOf("Disposition: ", startIdx);
                      // "Disposition: " is 13 characters; stopping one before the newline drops
                      // the carriage return of a CRLF line ending. The MIC search starts after the
                      // disposition, so the headers are read in the order message ID, disposition,
                      // MIC.
                      disposition = mdnFileData.substring(dispoStartIdx + 13, mdnFileData.indexOf("\n", dispoStartIdx) - 1);
                      int rcvdContentMICIdx = mdnFileData.indexOf("Received-Content-MIC: ", dispoStartIdx);
                      rcvdContentMIC = mdnFileData.substring(rcvdContentMICIdx + 22, mdnFileData.indexOf("\n", rcvdContentMICIdx) - 1);
                    }

                  }
                mbp.attachFile(file);
                FileDataSource fds = new FileDataSource(file);
                mbp.setDataHandler(new DataHandler(fds));
                mbp.setFileName(MimeUtility.encodeText(file.getName()));
                retVal.setData(mbp);
                if (origMessageID != null) {
                  retVal.setMessageID(origMessageID);
                  retVal.setAttribute("ORIGINAL_MESSAGE_ID", origMessageID);
                }
                if (disposition != null)
                  retVal.setAttribute("DISPOSITION", disposition);
                if (rcvdContentMIC != null)
                  retVal.setAttribute("MIC", rcvdContentMIC);
                retVal.setAttribute("MDN_FILENAME", file.getName());
                // This is the archive directory's own name, not its full path; IN_FILENAME below
                // is the cleaned key, not an input file name. recreateAS2MDNEvent copies these
                // three onto the event.
                retVal.setAttribute("MDN_FILELOCATION", archivePath.toFile().getName());
                retVal.setAttribute("IN_FILENAME", eventFileName);
              } catch (Exception ex) {
                AS2Server.write("[" + AS2EventPersister.class + "] recoverAS2MDNMessage()1 error: " + ex.getMessage());
              } finally {
                if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
                  AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: recoverAS2MDNMessage for Path: " + (System.currentTimeMillis() - tm1));
              }
            }
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] recoverAS2MDNMessage()2 error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: recoverAS2MDNMessage(): " + (System.currentTimeMillis() - tm));
    }
    return retVal;
  }

  /**
   * Deletes every event file whose name contains the cleaned key, with the same substring matching
   * as findEvents. A failed delete is retried once after 100 ms, for instance while another handle
   * still holds the file open.
   */
  public static void removeEvents(String eventKey) {
    long tm = System.currentTimeMillis();
    try {
      File f = new File(eventPathStr);
      String fileName = f.getAbsolutePath().replace('\\', '/');
      f = new File(fileName);
      Path testPath = Paths.get(f.getAbsolutePath(), new String[0]);
      String eventFileName = IOUtilOld.cleanFilename(eventKey, null);
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(testPath, p -> p.getFileName().toString().contains(eventFileName))) {
        if (ds != null)
          for (Path path : ds) {
            try {
              Files.deleteIfExists(path);
            } catch (Exception ex) {
              try {
                Thread.sleep(100L);
                Files.deleteIfExists(path);
              } catch (Exception e) {
                AS2Server.write("[" + AS2EventPersister.class + "] removeEvents()2 error: " + e.getMessage());
              }
            }
          }
      }
    } catch (Exception e) {
      AS2Server.write("[" + AS2EventPersister.class + "] removeEvents()3 error: " + e.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel))
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: removeEvents(): " + (System.currentTimeMillis() - tm));
    }
  }
}
