package com.norsalor.bridgegate.adapter.jms;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sends text messages to a JMS queue or topic found through JNDI: the connection factory and the
 * destination are looked up by name (a destination not bound in JNDI is created by name).
 */
public class SendMessages {

	private final String name;
	private final Connection connection;
	private final Session session;
	private final MessageProducer producer;

	/**
	 * @param name                  a name for log lines
	 * @param connectionFactoryName JNDI name of the connection factory
	 * @param destinationName       JNDI name (or plain name) of the queue or topic
	 * @param ctxFactory            JNDI initial context factory class
	 * @param initUrl               JNDI provider URL
	 * @param username              user name for the connection, or null
	 * @param password              password for the connection, or null
	 * @param destinationType       QUEUE (the default) or TOPIC
	 */
	public SendMessages(String name, String connectionFactoryName, String destinationName, String ctxFactory, String initUrl,
			String username, String password, String destinationType) throws NamingException, JMSException {
		this.name = name;
		Hashtable<String, String> env = new Hashtable<String, String>();
		if (ctxFactory != null) env.put(Context.INITIAL_CONTEXT_FACTORY, ctxFactory);
		if (initUrl != null) env.put(Context.PROVIDER_URL, initUrl);
		Context ctx = new InitialContext(env);
		try {
			ConnectionFactory cf = (ConnectionFactory) ctx.lookup(connectionFactoryName);
			connection = (username != null && username.length() > 0) ? cf.createConnection(username, password) : cf.createConnection();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination dest = lookupDestination(ctx, session, destinationName, destinationType);
			producer = session.createProducer(dest);
		} finally {
			ctx.close();
		}
	}

	/** The destination bound in JNDI under the name, else one of that name made by the session. */
	public static Destination lookupDestination(Context ctx, Session session, String destinationName, String destinationType) throws JMSException {
		try {
			Object o = ctx.lookup(destinationName);
			if (o instanceof Destination) return (Destination) o;
		} catch (NamingException e) {
			// not bound: made by name below
		}
		return "TOPIC".equalsIgnoreCase(destinationType) ? session.createTopic(destinationName) : session.createQueue(destinationName);
	}

	public void send(String text, String queueName) throws JMSException {
		producer.send(session.createTextMessage(text));
	}

	public void close(String queueName) throws JMSException {
		try {
			producer.close();
			session.close();
		} finally {
			connection.close();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
