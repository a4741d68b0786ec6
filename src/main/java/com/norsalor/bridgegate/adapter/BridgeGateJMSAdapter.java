package com.norsalor.bridgegate.adapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The adapter of a workflow started by a JMS message: the listener hands the message text to it.
 */
public class BridgeGateJMSAdapter extends ServiceAdapterBase {

	private static final long serialVersionUID = 1L;

	public String getAdapterType() {
		return "BridgeGateJMS";
	}

	@Override
	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("CTX_FACTORY", "INIT_URL", "CONNECTION_FACTORY_LOOKUP", "QUEUE_OR_TOPIC_NAME",
				"DESTINATION_TYPE", "USERNAME", "PASSWORD", "DURABLE_SUBSCRIPTION_CLIENT_ID"));
	}
}
