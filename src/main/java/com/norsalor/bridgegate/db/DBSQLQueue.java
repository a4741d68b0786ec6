package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SQL updates the engine does not wait for (statistics, logs): they are queued and run in order
 * by one background thread on the server's database. At shutdown the queue is emptied before the
 * database pools close.
 */
public final class DBSQLQueue {
	private static final BlockingQueue<ManagedStatement> queue = new LinkedBlockingQueue<ManagedStatement>();
	private static volatile Thread worker;
	private static volatile boolean running = false;

	private DBSQLQueue() {
	}

	/** Starts the thread that runs the queued statements (once). */
	public static synchronized void startupQueue() {
		if (running) {
			return;
		}
		running = true;
		worker = new Thread(DBSQLQueue::drain, "DBSQLQueue");
		worker.setDaemon(true);
		worker.start();
		Log.info(DBSQLQueue.class, "DBSQLQueue started");
	}

	/** Queues an update; false when the queue is not running. */
	public static boolean add(ManagedStatement statement) {
		return running && queue.offer(statement);
	}

	public static int size() {
		return queue.size();
	}

	private static void drain() {
		while (running || !queue.isEmpty()) {
			try {
				ManagedStatement st = queue.poll(500, TimeUnit.MILLISECONDS);
				if (st != null) {
					run(st);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	private static void run(ManagedStatement st) {
		try (Connection conn = DBPool.getConnection()) {
			st.executeUpdate(conn);
		} catch (SQLException e) {
			Log.warn(DBSQLQueue.class, "Queued SQL failed: " + st + ": " + e.getMessage());
		}
	}

	/** Stops taking statements, runs those still queued (at most 30 s) and ends the thread. */
	public static synchronized void shutdown() {
		if (!running) {
			return;
		}
		running = false;
		Thread t = worker;
		if (t != null) {
			try {
				t.join(30000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!queue.isEmpty()) {
			Log.warn(DBSQLQueue.class, queue.size() + " queued SQL statements not run at shutdown");
			queue.clear();
		}
		worker = null;
		Log.info(DBSQLQueue.class, "DBSQLQueue stopped");
	}
}
