package com.norsalor.bridgegate.events.consumer;

import com.norsalor.bridgegate.events.BridgeGateEvent;

/**
 * Receives the events of the topics it was added to (on the publishing thread).
 */
public interface BridgeGateLocalEventConsumer {
	void consumeEvent(BridgeGateEvent event);
}
