/*
 * Runs one background daemon thread that takes queued IArchiveable items and archives each by
 * calling archiveData. Callers get the lazily created, already started thread from getInstance and
 * pass items to addWork, which queues them while the worker still accepts work and otherwise
 * archives them on the caller's own thread. The worker polls once a second. After more than 30
 * empty polls it stops accepting work if the queue is empty, then clears the shared instance so
 * the next getInstance call creates and starts a new thread.
 */
package com.norsalor.oam;

import com.norsalor.util.log.Log;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ArchiveableDataManager extends Thread {

    boolean                       hasMoreWork = true;
    BlockingQueue<IArchiveable> queue       = new LinkedBlockingQueue<IArchiveable>();
    private static volatile ArchiveableDataManager instance;

    public ArchiveableDataManager() {
        super("ArchiveableDataManager " + UUID.randomUUID().toString());
        setDaemon(true);
    }

    /**
     * The second null check inside the lock makes sure only one thread is created and started,
     * even when several callers race here.
     */
    public static ArchiveableDataManager getInstance() {
        if(instance == null) {
            synchronized(ArchiveableDataManager.class) {
                if(instance == null) {
                    instance = new ArchiveableDataManager();
                    instance.start();
                }
            }
        }
        return instance;
    }

    public void run() {
        IArchiveable archiveableItem;
        int                     archiveCounter     = 0;
        int                     shutdownCounter = 0;

        // Once hasMoreWork is false, the loop still runs until the queue is empty, so items
        // already queued are archived.
        while (hasMoreWork || !queue.isEmpty()) {
            archiveableItem = null;
            try {
                archiveableItem = queue.poll(1, TimeUnit.SECONDS);
                if (archiveableItem != null) {
                    archiveCounter = 0;
                    processItem(archiveableItem);
                } else {
                    // shutdownCounter is never reset when an item arrives, so it counts idle polls
                    // in total; the 31st empty poll since start can end the thread.
                    shutdownCounter++;
                    archiveCounter++;

                    if (shutdownCounter > 30) {
                        // addWork puts items while holding the same lock, so no item can be added
                        // between this emptiness check and hasMoreWork becoming false.
                        synchronized (queue) {
                            if (queue.isEmpty()) {
                                hasMoreWork = false;
                                final int counter = shutdownCounter;
                                Log.debug(getClass(), () -> " run() force shutdown - archiveableItem is null " + ArchiveableDataManager.this.getName() + " queue:" + (queue != null ? queue.size() : "0") + " shutdownCounter=" + counter + " hasMoreWork=" + hasMoreWork,
                                           new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
                            }
                        }
                    }
                    // While still accepting work, a debug trace is logged after every 16 empty
                    // polls in a row.
                    if (hasMoreWork && archiveCounter > 15) {
                        final int counter = archiveCounter;
                        Log.debug(getClass(), () -> " run() archiveableItem is null " + ArchiveableDataManager.this.getName() + " queue:" + (queue != null ? queue.size() : "0") + " archiveCounter=" + counter,
                                   new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
                        archiveCounter = 0;
                    }
                }
            } catch(Exception e) {
                Log.error(getClass(), "Exception in Logging thread trying to log item" + (archiveableItem != null ? archiveableItem.toString():""));
                Log.exception(getClass(), e);
            }
        }

        queue = null;
        // shutdown calls close on the current instance and then clears the static instance.
        shutdown();
        Log.debug(getClass(), () -> " run() quitting " + ArchiveableDataManager.this.getName());
    }

    private void processItem(final IArchiveable item) throws Exception {
        if(item != null) {
            // Only ArchiveableData items can be archived here. Their errors are logged and
            // swallowed, so one failing item does not stop the worker loop.
            try {
                ((ArchiveableData) item).archiveData();
            } catch (Exception ex) {
                Log.error(getClass(), "processItem()n error: ", ex);
            }
        }
    }

    public void addWork(final IArchiveable object) {
        try {
            // After the worker stops accepting work, items are archived at once on the calling
            // thread.
            if(hasMoreWork) {
                synchronized(queue) {
                    queue.put(object);
                }
            } else {
                Log.debug(getClass(), () ->  "addWork() called processItem() immediately.");
                processItem(object);
            }
        } catch (Throwable th) {
            Log.error(getClass(), th.getMessage());
        }
    }

    public void close() {
        Log.debug(getClass(),() -> " close() " + getName() + " queue:" + (queue != null ? queue.size() : "0"),
                   new Throwable("NO ACTUAL EXCEPTION THROWN - Just Getting StackTrace"));
        hasMoreWork = false;
    }

    public static void shutdown() {
        try {
            if(instance != null) instance.close();
            Log.info(ArchiveableDataManager.class, "shutdown()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        instance = null;
    }



}
