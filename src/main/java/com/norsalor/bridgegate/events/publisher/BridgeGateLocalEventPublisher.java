package com.norsalor.bridgegate.events.publisher;

import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateLocalEventConsumer;
import com.norsalor.util.log.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events to the consumers of their topic within this server, in the publishing thread (a
 * consumer may hold the publisher back, as a paused debug session does).
 */
public final class BridgeGateLocalEventPublisher {
	private static final BridgeGateLocalEventPublisher instance = new BridgeGateLocalEventPublisher();

	private final Map<String, List<BridgeGateLocalEventConsumer>> consumers = new ConcurrentHashMap<String, List<BridgeGateLocalEventConsumer>>();

	private BridgeGateLocalEventPublisher() {
	}

	public static BridgeGateLocalEventPublisher getInstance() {
		return instance;
	}

	public void addEventConsumer(BridgeGateLocalEventConsumer consumer, String topic) {
		List<BridgeGateLocalEventConsumer> l = consumers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<BridgeGateLocalEventConsumer>());
		if (!l.contains(consumer)) {
			l.add(consumer);
		}
	}

	public void removeEventConsumer(BridgeGateLocalEventConsumer consumer, String topic) {
		List<BridgeGateLocalEventConsumer> l = consumers.get(topic);
		if (l != null) {
			l.remove(consumer);
		}
	}

	/** Gives the event to each consumer of the topic; a failing consumer does not stop the others. */
	public void publishEvent(BridgeGateEvent event, String topic) {
		List<BridgeGateLocalEventConsumer> l = consumers.get(topic);
		if (l == null) {
			return;
		}
		for (BridgeGateLocalEventConsumer c : l) {
			try {
				c.consumeEvent(event);
			} catch (RuntimeException e) {
				Log.warn(getClass(), "Event consumer " + c + " failed on " + event + ": " + e.getMessage());
			}
		}
	}
}
