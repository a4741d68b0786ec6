package com.norsalor.as2;

import com.norsalor.util.log.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A thread that runs the get-data events put into its queue one after another, in the order they
 * came; stops on stopInstance.
 */
public class GetDataEventConsumer extends Thread {
	private static GetDataEventConsumer instance;

	private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
	private volatile boolean running = true;

	private GetDataEventConsumer() {
		super("GetDataEventConsumer");
		setDaemon(true);
	}

	public static synchronized GetDataEventConsumer getInstance() {
		if (instance == null) {
			instance = new GetDataEventConsumer();
			instance.start();
		}
		return instance;
	}

	/** Queues a get-data event for the consumer thread. */
	public void addEvent(Runnable event) {
		events.add(event);
	}

	public void stopInstance() {
		running = false;
		interrupt();
		synchronized (GetDataEventConsumer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				Runnable event = events.poll(1, TimeUnit.SECONDS);
				if (event != null) {
					event.run();
				}
			} catch (InterruptedException e) {
				break;
			} catch (Throwable t) {
				Log.warn(getClass(), "Get-data event failed: " + t.getMessage(), t);
			}
		}
	}
}
