/*
 * Archives each JMS text message received for one workflow service as a file and hands that file's
 * path to the real-time event manager. The service given to the constructor fixes the archive
 * subdirectory and is passed on with each event. Messages that are not text are logged and
 * dropped. Any error is logged, not thrown to the JMS provider.
 */
package com.norsalor.bridgegate.services.jms;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class JMSListenerThread implements MessageListener {

	public JMSListenerThread(String queueName, Service svc) {
		super();
		this.queueName = queueName;
		this.service = svc;
		Log.debug(getClass(), "Starting thread for destination: " + queueName);
	}
	Service service;
	String queueName;
	@Override
	public void onMessage(Message message) {
		TextMessage msg = null;
		String serviceName = "";
		try
		{
			
			// Builds the relative path account/group/workflow/service; with values "acct", "g1",
			// "wf" and "s" it is acct/g1/wf/s under the archive root.
			serviceName = this.service.getAccountName() + File.separator + 
					service.getWFGroup() + File.separator + 
					service.getContainingWorkflow() + File.separator + 
					service.getName();
	         if (message instanceof TextMessage) {
	        	 	Log.debug(getClass(), "Processing JMS Message");
	        	 	msg = (TextMessage) message;
	        	 	
	        	 	//put message in local directory
	        	 	File file = new File(BridgeGateController.getInstance().getDataArchiveRootDir(), serviceName);
	        	 	
	        	 	// Creates the directory and any missing parents.
	        	 	file.mkdirs();
	        	 	
					// JMS message IDs contain colons, which some file systems reject, so
					// "ID:abc:1" is stored as "ID_abc_1.jms".
					String messageId = msg.getJMSMessageID().replace(':', '_');
	        	 	
	        	 	file = new File(file.getAbsoluteFile() + File.separator + messageId + ".jms");
	        	 
	        	 	// The stream is closed before processEvent runs, so the handler sees the whole
	        	 	// file; the text is encoded with the platform default charset.
	        	 	try(FileOutputStream fo = new FileOutputStream(file))
	        	 	{
	        	 		fo.write(msg.getText().getBytes());
	        	 	}
	        		//classify message
	        	 	RealTimeManager rt = RealTimeManager.getInstance();
	        	 	rt.processEvent("BridgeGateJMS", file.getAbsolutePath(), service);
					Log.debug(getClass(), "MESSAGE RECEIVED FOR " + queueName + ".  Message: " + msg.getText());
	         } else {
	        	 Log.debug(getClass(), "Message is not a TextMessage, cannot use.");
	         }
		}
		catch (Throwable t)
		{
			Log.error(getClass(), LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q") + 
					LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q") + "Service=" + serviceName, t);
		}
		
		

	}

}
