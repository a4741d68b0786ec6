/*
 * Forwards each JMS text message to a queue of the same name on the server named by the
 * controller's JMS_URL, looked up through the JNP naming context factory. A URL beginning with
 * "localhost" counts as the proxy not being set: the message is then dropped, and an error is
 * logged and emailed to the system administrator. A new sender is opened for every message and
 * closed after one send. Messages that are not text are logged and skipped, and any error is
 * logged rather than thrown.
 */
package com.norsalor.bridgegate.services.jms;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.adapter.jms.SendMessages;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class JMSProxyListenerThread implements MessageListener {

	public JMSProxyListenerThread(String queueName) {
		super();
		this.queueName = queueName;
		Log.debug(getClass(), "Starting thread for destination: " + queueName);
	}
	String queueName;
	@Override
	public void onMessage(Message message) {
		TextMessage msg = null;
		try {
	         if (message instanceof TextMessage) {
		        Log.debug(getClass(), "Processing JMS Message");
	        	 msg = (TextMessage) message;
	        	 String connectionFactoryName = "ConnectionFactory", CTX_FACTORY = "org.jnp.interfaces.NamingContextFactory";
	        	 String INIT_URL = BridgeGateController.getInstance().JMS_URL;
	        	 if(INIT_URL.startsWith("localhost")) {
	        			Log.error(getClass(), LocalizedText.getLocalizedString("ERR_JMS_PROXY_NOT_SET"));

		        		BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_JMS_PROXY_NOT_SET"), LocalizedText.getLocalizedString("ERR_JMS_PROXY_NOT_SET"));
		        		return;
	        	 }
	        	 // The destination queue name is passed as both the first and third arguments; the
	        	 // last three arguments are null.
	        	 SendMessages sender = new SendMessages(queueName, connectionFactoryName, queueName, CTX_FACTORY, INIT_URL, null, null, null);
				
				sender.send(msg.getText(), queueName);
				sender.close(queueName);

				Log.debug(getClass(), "MESSAGE RECEIVED FOR " + queueName + ".  Message: " + msg.getText());
	         } else {
	        	 Log.debug(getClass(), "Message is not a TextMessage, cannot use.");
	         }
		}
		catch (Throwable t) {
			Log.error(getClass(), LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q") + 
					LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q") , t);
		}
		
		

	}

}
