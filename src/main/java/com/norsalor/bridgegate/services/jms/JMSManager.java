package com.norsalor.bridgegate.services.jms;

import com.norsalor.bridgegate.adapter.jms.SendMessages;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Listens on the JMS queues (or topics) of the services whose workflow starts with a
 * BridgeGateJMS get data: each message starts the workflow through {@link JMSListenerThread}.
 * The get data's attributes name the JNDI context (CTX_FACTORY, INIT_URL), the connection
 * factory (CONNECTION_FACTORY_LOOKUP), the destination (QUEUE_OR_TOPIC_NAME, DESTINATION_TYPE)
 * and the credentials (USERNAME, PASSWORD), its own or of the predefined connection it names.
 */
public class JMSManager {

	private static JMSManager instance = null;

	private final Map<String, Connection> listeners = new ConcurrentHashMap<String, Connection>();

	public static synchronized JMSManager getInstance() {
		if (instance == null) instance = new JMSManager();
		return instance;
	}

	/** Stops all listeners and starts one per JMS service now registered. */
	public synchronized void refreshRealTimeQueues() {
		unregisterAll();
		for (Map.Entry<Service, Workflow> e : RealTimeManager.getInstance().getServiceWorkflows().entrySet()) {
			GetData gd = e.getValue().getFirstGetData();
			if (gd == null || !"BridgeGateJMS".equals(gd.getAdapterType()) || !e.getKey().isEnabled()) continue;
			try {
				register(e.getKey(), new HashMap(ServerSocketManager.attributes(e.getKey(), gd)));
			} catch (Exception ex) {
				Log.error(getClass(), "Cannot listen for service " + e.getKey() + ": " + ex.getMessage(), ex);
			}
		}
	}

	public void refreshRealTimeQueuesAsync() {
		Thread t = new Thread(this::refreshRealTimeQueues, "JMSManager-refresh");
		t.setDaemon(true);
		t.start();
	}

	public void refreshRealTimeQueuesThreaded() {
		refreshRealTimeQueuesAsync();
	}

	/** Starts listening on the destination of the service. */
	public void register(Service svc, HashMap attrs) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		String ctxFactory = (String) attrs.get("CTX_FACTORY");
		String url = (String) attrs.get("INIT_URL");
		if (ctxFactory != null) env.put(Context.INITIAL_CONTEXT_FACTORY, ctxFactory);
		if (url != null) env.put(Context.PROVIDER_URL, url);
		String destName = (String) attrs.get("QUEUE_OR_TOPIC_NAME");
		Context ctx = new InitialContext(env);
		Connection connection;
		try {
			ConnectionFactory cf = (ConnectionFactory) ctx.lookup((String) attrs.get("CONNECTION_FACTORY_LOOKUP"));
			String user = (String) attrs.get("USERNAME");
			connection = (user != null && user.length() > 0) ? cf.createConnection(user, (String) attrs.get("PASSWORD")) : cf.createConnection();
			String clientId = (String) attrs.get("DURABLE_SUBSCRIPTION_CLIENT_ID");
			if (clientId != null && clientId.length() > 0) connection.setClientID(clientId);
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination dest = SendMessages.lookupDestination(ctx, session, destName, (String) attrs.get("DESTINATION_TYPE"));
			MessageConsumer consumer = session.createConsumer(dest);
			consumer.setMessageListener(new JMSListenerThread(destName, svc));
		} finally {
			ctx.close();
		}
		connection.start();
		Connection old = listeners.put(svc.getServiceKey().toString(), connection);
		if (old != null) old.close();
		Log.info(getClass(), "Listening on " + destName + " for service " + svc);
	}

	public synchronized void unregisterAll() {
		for (Connection c : listeners.values()) {
			try {
				c.close();
			} catch (Exception e) {
				Log.debug(getClass(), "Closing JMS connection: " + e);
			}
		}
		listeners.clear();
	}

	/** The keys of the services being listened for. */
	public List<String> getListeningServices() {
		return new java.util.ArrayList<String>(listeners.keySet());
	}
}
