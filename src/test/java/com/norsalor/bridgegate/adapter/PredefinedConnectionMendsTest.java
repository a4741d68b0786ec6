package com.norsalor.bridgegate.adapter;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Predefined connections as the console edits and saves them. */
public class PredefinedConnectionMendsTest {

	private static Map<String, String> props(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * The console's save (ServerMgrController.saveDataConnection) keeps only the keys of the edit form (PDCWrapper's key list)
	 * and stores each as the form posts it (arg_KEY, its value shown).
	 */
	@Test
	public void fileWebServiceAndServiceConnectionsSavedOnTheConsoleKeepTheirSettings() {
		Object[][] connections = {
				{ "IN", props("ADAPTER_TYPE", "FILE", "FILE_LOCATION", "/data/in", "FILENAMEMASK", "*.edi", "DELETE", "FALSE") },
				{ "OUT", props("ADAPTER_TYPE", "FILE", "FILE_LOCATION", "/data/out", "FILENAME", "%FILENAME%.out") },
				{ "OUT", props("ADAPTER_TYPE", "Web Service", "CONNECTIONSTRING", "http://partner/ws", "SOAP_ACTION", "order") },
				{ "IN", props("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "7001", "BIND_ADDRESS", "0.0.0.0") },
				{ "IN", props("ADAPTER_TYPE", "BridgeGateJMS", "INIT_URL", "tcp://mq:61616", "QUEUE_OR_TOPIC_NAME", "orders") },
				{ "OUT", props("ADAPTER_TYPE", "BridgeGateMSMQ", "HOST", "mq", "QUEUE_NAME", "orders") },
				{ "IN", props("ADAPTER_TYPE", "BridgeGateWebService", "CONNECTIONSTRING", "/orders") } };
		for (Object[] c : connections) {
			Map<String, String> props = (Map<String, String>) c[1];
			DataConnection dc = new DataConnection("xyz", (String) c[0], new HashMap<>(props));
			PDCWrapper pdcw = new PDCWrapper("1", "acme", "xyz", (String) c[0], dc, props.get("ADAPTER_TYPE"));
			Map<String, String> saved = new HashMap<>(props);
			saved.keySet().removeIf(key -> !pdcw.getPDCAdapterKeyList().contains(key));
			for (String key : pdcw.getPDCAdapterKeyList()) pdcw.setPDCProperty(saved, key, props.get(key), null);
			assertEquals(props, saved);
		}
	}
}
