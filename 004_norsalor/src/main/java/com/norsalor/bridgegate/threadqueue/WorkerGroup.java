package com.norsalor.bridgegate.threadqueue;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  A WorkerGroup contains a group of 1 or more worker threads that 
 *  cooperatively execute a set of Workers.
 *  
 *  A Worker is an object that implements the IWorker interface.
 *  You first create WorkerGroup object with the desired number of
 *  worker threads; threads are created on demand by the pool.
 *  Then use addWork() to submit workers to the worker queue.
 *  Once all workers have been submitted, use waitUntilFinished()
 *  to shut the pool down and block until all queued work is done.
 *  
 *  Before the workergroup is destroyed, stop() should be called.
 */
public class WorkerGroup implements Serializable, Cloneable {

	private static final long serialVersionUID = 2L;

	private final BlockingQueue<Runnable> workQueue =  new LinkedBlockingDeque<Runnable>();
	private final transient ThreadPoolExecutor threadPool;
	private boolean moreWork = true;
	private String name = null;

	/**
	 * Create a worker group with the given number of worker threads. The
	 * threads will be named with a generated name "WorkerGroup-UUID-##"
	 * 
	 * @param numOfWorkers
	 * @throws IllegalArgumentException
	 *             if numOfWorkers is less than 1.
	 */
	public WorkerGroup(final int numOfWorkers) {
		this(numOfWorkers, "WorkerGroup-" + UUID.randomUUID().toString());
	}

	public WorkerGroup(final int numOfWorkers, final String threadName) {
		if (numOfWorkers < 1)
			throw new IllegalArgumentException("WorkerGroup must have"
					+ " at least one thread.");
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows past
		// numOfWorkers. Extra work waits in workQueue instead of being rejected.
		threadPool = new ThreadPoolExecutor(numOfWorkers, numOfWorkers, 30L,TimeUnit.SECONDS, workQueue,new ThreadFactory() {
			int count = 0;

			public Thread newThread(Runnable r) {
				// The name is read when each thread is created. setName only affects threads
				// started afterwards, for example "grp-report-0", then "-1" and so on.
				final Thread t = new Thread(r, threadName+ (name == null?"":"-"+name) + "-" + count);
				++count;
				// Daemon threads never keep the JVM alive, so work still queued at exit may be
				// lost unless waitUntilFinished is called.
				t.setDaemon(true);
				return t;
			}
		});
		// Idle workers, core ones included, end after 30 seconds. The pool can drop to zero
		// threads and recreate them on the next submit.
		threadPool.allowCoreThreadTimeOut(true);
	}

	/**
	 * Threads are started on demand by the pool; nothing to do here.
	 */
	public void start() {
		// Deliberately blank.
	}

	/**
	 * Add a worker to the work queue.
	 * 
	 * @throws IllegalStateException
	 *             if moreWork is set to false.
	 */
	public void addWork(final IWorker work) {
		// moreWork is a plain field, so a call racing finishedAddingWork from another thread may
		// still get through.
		if (!moreWork)
			throw new IllegalStateException("WorkerGroup: The producer "
					+ "attempted to add more work after indicating "
					+ "it had finished.");

		threadPool.submit(new Runnable() {
			public void run() { work.execute(); }
		});
	}

	/**
	 * Signals to the workergroup that no more work will be added. Further
	 * calls to addWork() will throw an IllegalStateException.
	 */
	public void finishedAddingWork() {
		moreWork = false;
	}

	/**
	 * Shut the pool down and block until all queued work has been processed
	 * and all worker threads have terminated.
	 */
	public void waitUntilFinished() {
		threadPool.shutdown();
		boolean done=false;
		while (!done){
			try {
				// The loop repeats every 30 seconds until all queued and running tasks have ended.
				// An interrupt does not end the wait, and the interrupt status is not restored.
				done = threadPool.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				done = threadPool.isTerminated();
			}
		}
	}

	public void stop() {
		moreWork = false;
		threadPool.shutdown();
		// Clearing the shared queue drops tasks that were submitted but not started. Tasks already
		// running still finish.
		workQueue.clear();
	}

	/**
	 * Unused; always returns null.
	 */
	public synchronized IWorker getWork() {
		return null;
	}

	/**
	 * Returns the number of threads currently executing work.
	 */
	public int getThreadsLeft() {
		return  threadPool.getActiveCount();
	}

	/**
	 * Returns the maximum number of threads of the workergroup.
	 */
	public int getWorkerCount() {
		return threadPool.getMaximumPoolSize();
	}

	/**
	 * Closes this workergroup.
	 */
	public void close() {
		threadPool.shutdown();
		stop();
	}

	/**
	 * Returns the value of the moreWork field.
	 */
	public boolean getMoreWork() {
		return moreWork;
	}

	/**
	 * Sets the Name of the WorkerGroup.
	 */
	public void setName(String thename) {
		name = thename;
	}

	public int getWorkQueueSize() {
		// This counts only tasks waiting for a thread, not the ones already executing.
		return workQueue.size();
	}

	public boolean hasMoreWork() {
		return this.moreWork;
	}
}
