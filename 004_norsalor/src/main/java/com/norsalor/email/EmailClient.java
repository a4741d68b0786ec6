package com.norsalor.email;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageCollectionPage;
import com.microsoft.graph.requests.MessageCollectionRequest;
import com.microsoft.graph.requests.MessageCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageRequestBuilder;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import okhttp3.Request;

/**
 * Mail client that reads inbox messages over POP3, IMAP or Microsoft Graph.
 */
public class EmailClient implements Serializable {
	private static final long serialVersionUID = 1L;
	private Folder inbox;
	private Store store;
	private int messageCount;
	private boolean isConnected;
	private EmailResponse thisResponse = new EmailResponse();
	/**
	 * This is static and shared across instances. It holds the received dates of messages that
	 * carried the RECENT flag, and entries are consumed one at a time by getNextRecentEmailType.
	 */
	private static ArrayList<Date>recentMsgReceivedDates;
	/**
	 * This is static and shared across instances. Messages are identified only by their received
	 * date, so two messages with the same date count as one. Once the second has been processed,
	 * both are skipped.
	 */
	private static ArrayList<Date>processedAllOrSeenMessagesList;
	private String protocol = "";	
	private GraphServiceClient<Request> graphClient = null;
	private List<Message> msGraphMessages = null;
	/**
	 * This is static, so the processed Graph message ids are shared by every EmailClient in the
	 * JVM. The constructor resets it to null, so creating any new client also clears the record
	 * for the existing ones.
	 */
	private static ArrayList<String> processedMSGraphMessagesList = null;
	private static String userID = null;

	public EmailClient() {
		// graph API variables
		graphClient = null;
		msGraphMessages = null;
		processedMSGraphMessagesList = null;

	}

	/**
	 *     Connect to an existing Email account and login.
	 *
	 * @param protocol
	 *            	- String POP3 or IMAP
	 * @param server
	 *            - String name of server which you are checking mail
	 * @param id
	 *            - String user account name on server
	 * @param password
	 *            - String password attached to user account
	 * @param useSsl
	 *            - boolean True if SSL is used, False if it is not.
	 * @param useTls
	 *            - boolean True if TLS protocol is used, False if it is not TLS.
	 */
	public void connect(String protocol, String server, String id, String password, boolean useSsl, boolean useTls) {
		connect(protocol, server, id, password, useSsl, useTls, "BASIC_AUTH", null, null);
	}

	/**
	 * @param protocol
	 * 				String POP3, IMAP, MS_GRAPH
	 * @param server
	 * 				String Email Server IP/Name and PORT if required.
	 * @param id
	 * 				String Email user
	 * @param password
	 * 				String user password
	 * @param useSsl
	 * 				boolean use SSL
	 * @param useTls
	 * 				boolean use TLS
	 * @param authType
	 * 				String BASIC_AUTH, OUTLOOK_OAUTH2, GOOGLE_OAUTH2
	 * @param authToken
	 * 				String Oauth2.0 token
	 * @param msGraphProps
	 *				Map<String, String> required properties with values.
	 * 				CLIENT_ID, CLIENT_SECRET, TENANT_ID.
	 */
	public void connect(String protocol, String server, String id, String password, boolean useSsl, boolean useTls, String authType, String authToken, Map<String, String> msGraphProps) {
		try {
			// The system properties are passed as defaults, so values set here override them
			// without changing them JVM-wide.
			Properties props = new Properties(System.getProperties());
			int port = 0;

			// An empty or null protocol defaults to POP3, and an empty authType defaults to
			// BASIC_AUTH.
			if(protocol == null || protocol.equals("")) {
				protocol = "POP3";
			}

			if(authType == null || authType.equals("")) {
				authType = "BASIC_AUTH";
			}

			setProtocol(protocol);

			if ("MS_GRAPH".equalsIgnoreCase(protocol)) {
				if (msGraphProps != null && !msGraphProps.isEmpty()
						&& msGraphProps.containsKey("CLIENT_ID")
						&& msGraphProps.containsKey("CLIENT_SECRET")
						&& msGraphProps.containsKey("TENANT_ID")) {
					// Oauth params - Assign the MSGraph props to local variables
					String clientId = msGraphProps.get("CLIENT_ID");
					String clientSecret = msGraphProps.get("CLIENT_SECRET");
					String tenantId = msGraphProps.get("TENANT_ID");
					// Validate the Oauth Params
					if (clientId != null && !clientId.isEmpty() && clientSecret != null && !clientSecret.isEmpty() && tenantId != null && !tenantId.isEmpty()) {
						// Time to Authorise and Connect ...
						// Authorize and get Graph Client
						graphClient = getGraphClient(tenantId, clientId, clientSecret);
						/**
						 * Retrieve Messages
						 */
						try {
							// Initialise the message list
							if (msGraphMessages == null) {
								msGraphMessages = new ArrayList<>();
							}
							// Query Options
							LinkedList<Option> requestOptions = new LinkedList<>();
							// Messages are requested newest first. getNextMessage(String) then
							// hands them out in this order.
							requestOptions.add(new QueryOption("$orderby", "receivedDateTime desc"));
							// This is stored statically so that getNextMessage can pass the
							// mailbox user to EmailReader.
							userID = id;
							// The "inbox" well-known folder name is used, so only the inbox is
							// read, not other folders.
							MessageCollectionRequest messageRequest = ((MailFolderRequestBuilder) graphClient.users(id).mailFolders().byId("inbox")).messages().buildRequest(requestOptions);
							MessageCollectionPage messagesPage = messageRequest.get();
							if (messagesPage != null && messagesPage.getCurrentPage().size() > 0) {
								MessageRequestBuilder messageRequestBuilder = null;
								AttachmentCollectionPage attachments = null;
								// Every page is followed to the end, so the whole inbox is loaded
								// into memory at connect time. A failure on any page aborts the
								// load with ERR_RET_INBOX_MSG.
								while (messagesPage != null) {
									try {
										for (Message msg : messagesPage.getCurrentPage()) {
											if (msg != null) {
												// Attachment
												try {
													// Attachment and header fetches are each
													// best-effort. A failure is logged at debug level
													// and the message is still added without that data.
													messageRequestBuilder = graphClient.users(id).messages(msg.id);
													try {
														attachments = messageRequestBuilder.attachments().buildRequest().get();
														if (attachments != null && !attachments.getCurrentPage().isEmpty()) {
															msg.attachments = attachments;
														}
													} catch (Exception e) {
														Log.debug(this.getClass(), () -> e.getMessage(), e);
													}
													// Set Internet Message Headers
													try {
														requestOptions = new LinkedList<>();
														// The internet headers are fetched by a separate
														// $select request and copied onto the listed
														// message.
														requestOptions.add(new QueryOption("$select", "internetMessageHeaders"));
														Message message = messageRequestBuilder.buildRequest(requestOptions).get();
														if (message != null && message.internetMessageHeaders != null) {
															msg.internetMessageHeaders = message.internetMessageHeaders;
														}
													} catch (Exception e) {
														Log.debug(this.getClass(), () -> e.getMessage(), e);
													}
												} catch (Exception e) {
													Log.debug(this.getClass(), () -> e.getMessage(), e);
												}
												// update the message list
												msGraphMessages.add(msg);
											}
										}
										if(messagesPage.getNextPage() != null){
											messagesPage = ((MessageCollectionRequestBuilder) messagesPage.getNextPage()).buildRequest().get();
										}else{
											messagesPage = null;
										}
									} catch (Exception e) {
										throw new BridgeGateException(LocalizedText.encodeKey("ERR_RET_INBOX_MSG")); // error retrieving messages
									}
								}
							}
							// messageCount is the total loaded across all pages, not just the
							// first page.
							messageCount = msGraphMessages.size();
							setMessageCount(messageCount);

						} catch (Exception me) {
							throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_INBOX_OPEN_PERM_") + LocalizedText.encodeKey("MSG_AVOID_DUP_PROCESS") + "<br>" + LocalizedText.encodeKey("_TENANT_ID_") + tenantId);
						}

						Log.debug(this.getClass(), messageCount +  LocalizedText.getLocalizedString("_FRG_MSGS_FOUND"));

						thisResponse = new EmailResponse(true, "Success", "200");
						isConnected = true;
					} else{
						thisResponse = new EmailResponse(false, "Missing properties, (tenantId, clientId or clientSecret)", "500");
					}
				} else {
					thisResponse = new EmailResponse(false, "Missing properties, (tenantId, clientId or clientSecret)", "500");
				}
			} else {
				if ("POP3".equalsIgnoreCase(getProtocol())) {
					props.put("mail.pop3.connectiontimeout", "60000");
					props.put("mail.pop3.timeout", "60000");

				} else if ("IMAP".equalsIgnoreCase(getProtocol())) {
					props.put("mail.imap.connectiontimeout", "60000");
					props.put("mail.imap.timeout", "60000");
				}

				// check if server was set with port number
				try {
					// An optional ":port" suffix is split off the server name. An index greater
					// than 0 means a leading ":" is ignored. For example, "mail.host:995" gives
					// server "mail.host" and port 995. A non-numeric port throws before server is
					// cut, so server is left unchanged and port stays 0, which then selects the
					// default.
					if (server.indexOf(":") > 0) {
						String portstr = server.substring(server.indexOf(":") + 1);
						port = Integer.parseInt(portstr);
						server = server.substring(0, server.indexOf(":"));
					}
				} catch (Exception e) {
				}

				if ("POP3".equalsIgnoreCase(protocol)) {
					// Port 0 means none was given. POP3 defaults to 110, or 995 when useSsl is
					// set.
					if (port == 0) {
						if (!useSsl) {
							port = 110;
						} else {
							port = 995;
						}
					}
					props.put("mail.pop3.connectiontimeout", "60000");
					props.put("mail.pop3.timeout", "60000");
					props.put("mail.pop3.port", port);
					props.put("mail.pop3.server", server);

					if (useTls) {
						props.put("mail.pop3.starttls.enable", "true");
						// Force TLS Protocol
						try {
							String[] protocols = BridgeGateController.getInstance().getTlsProtocols();
							if (protocols != null && protocols.length > 0) {
								props.put("mail.pop3.ssl.protocols", protocols);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (useSsl) {
						props.put("mail.pop3.ssl.enable", "true");
					}
					// Set XOAUTH2 Properties ..
					if ("OUTLOOK_OAUTH2".equals(authType) || "GOOGLE_OAUTH2".equals(authType)) {
						props.put("mail.pop3.auth.mechanisms", "XOAUTH2");
						props.put("mail.pop3.auth.login.disable", "true");
						props.put("mail.pop3.auth.plain.disable", "true");
						props.put("mail.pop3.auth.xoauth2.disable", "false");
						props.put("mail.pop3.auth.xoauth2.two.line.authentication.format", "true");
						if (Log.isDebug(this.getClass()))
							props.put("mail.debug", "true");
					}

				} else if ("IMAP".equalsIgnoreCase(protocol)) {
					// IMAP defaults to 143, or 993 when useSsl is set.
					if (port == 0) {
						if (!useSsl) {
							port = 143;
						} else {
							port = 993;
						}
					}

					props.put("mail.imap.connectiontimeout", "60000");
					props.put("mail.imap.timeout", "60000");
					props.put("mail.imap.host", server);
					props.put("mail.imap.port", port);

					if (useTls) {
						props.put("mail.imap.starttls.enable", "true");
						// Force TLS Protocol
						try {
							String[] protocols = BridgeGateController.getInstance().getTlsProtocols();
							if (protocols != null && protocols.length > 0) {
								props.put("mail.imap.ssl.protocols", protocols);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (useSsl) {
						props.put("mail.imap.ssl.enable", "true");
					}

					// Properties for XOAUTH2 Header
					if ("OUTLOOK_OAUTH2".equals(authType) || "GOOGLE_OAUTH2".equals(authType)) {
						props.put("mail.imap.auth.mechanisms", "XOAUTH2");
						props.put("mail.imap.auth.login.disable", "true");
						props.put("mail.imap.auth.plain.disable", "true");
						props.put("mail.imap.auth.ntlm.disable", "true");
						props.put("mail.imap.auth.xoauth2.disable", "false");
						if (Log.isDebug(this.getClass())) {
							props.put("mail.debug", "true");
							props.put("mail.debug.auth", "true");
						}
					}
				}

				// The SMTP settings are added for both POP3 and IMAP sessions. They have no effect
				// on how the store connects.
				if (useTls) {
					props.put("mail.smtp.starttls.enable", "true");
					// Force TLS Protocol
					try {
						String[] protocols = BridgeGateController.getInstance().getTlsProtocols();
						if (protocols != null && protocols.length > 0) {
							props.put("mail.smtp.ssl.protocols", protocols);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (useSsl) {
					props.put("mail.smtp.ssl.enable", "true");
				}

				Session session = Session.getInstance(props, null);
				if (Log.isDebug(this.getClass())) {
					session.setDebug(true);
				}

				// For the OAuth2 auth types the token goes in the password slot of the URL, and
				// the XOAUTH2 mechanism set above sends it as the bearer token.
				if ("OUTLOOK_OAUTH2".equals(authType) || "GOOGLE_OAUTH2".equals(authType)) {
					store = session.getStore(new URLName(getProtocol().toLowerCase(), server, port, "", id, authToken));
					store.connect();
				} else {
					store = session.getStore(new URLName(getProtocol().toLowerCase(), server, port, "", id, password));
					store.connect();
				}

				try {
					if (getProtocol().equalsIgnoreCase("IMAP")) {
						inbox = store.getFolder("INBOX");
						// The folder is opened READ_WRITE in both branches, so EmailReader can
						// change flags on the messages.
						inbox.open(Folder.READ_WRITE);
					} else {
						inbox = store.getFolder("INBOX");
						inbox.open(Folder.READ_WRITE);
					}
					messageCount = inbox.getMessageCount();
					setMessageCount(messageCount);

				} catch (Exception me) {
					throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_INBOX_OPEN_PERM_") + LocalizedText.encodeKey("MSG_AVOID_DUP_PROCESS") + "<br>" + LocalizedText.encodeKey("_SERVER_") + server);
				}

				Log.debug(this.getClass(), messageCount +  LocalizedText.getLocalizedString("_FRG_MSGS_FOUND"));

				thisResponse = new EmailResponse(true, "Success", "200");
				isConnected = true;
			}

		} catch (NoSuchProviderException nspe) {
			thisResponse = new EmailResponse(false, nspe.getMessage(), "555");
		} catch (MessagingException me) {
			thisResponse = new EmailResponse(false, me.getMessage(), "500");
		} catch (Exception e) {
			thisResponse = new EmailResponse(false, e.getMessage(), "500");
		}
	}

	/**
	 * getNextMessage will obtain an Email object of the message type defined
	 * @param flagFilter
	 * 		   filter to be applied to the Inbox Mail request query. 
	 *            RECENT; 
	 *            SEEN_FLAG; 
	 *            ALL;
	 * @return EmailReader object that contains the email read back from the store
	 *         on success; null if there is no message
	 * @throws Exception
	 */
	public EmailReader getNextMessage(String flagFilter) throws Exception {

		if (flagFilter == null) {
			flagFilter = "";
		}

		// MS Graph
		if ("MS_GRAPH".equalsIgnoreCase(protocol)) {
			try {
				if (msGraphMessages != null && !msGraphMessages.isEmpty()) {
					messageCount = msGraphMessages.size();
					if (processedMSGraphMessagesList == null) {
						processedMSGraphMessagesList = new ArrayList<>();
					}
					EmailReader emailReader = null;
					// Only the first message not yet recorded in processedMSGraphMessagesList is
					// taken. The break right after msGraphMessages.remove(msg) is what keeps the
					// for-each loop from throwing ConcurrentModificationException; removing
					// without breaking out would fail on the next iteration.
					for (Message msg : msGraphMessages) {
						// check against msgId that has been processed
						if (processedMSGraphMessagesList.contains(msg.id)) continue;
						// Create Email reader Object
						emailReader = new EmailReader(msg, graphClient, userID);
						// Remember the processed message id
						processedMSGraphMessagesList.add(msg.id);
						// Remove this msg from the list
						msGraphMessages.remove(msg);
						break;
					}
					return emailReader;
				} else {
					messageCount = 0;
				}

			} catch (Exception e) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_RET_INBOX_MSG")); // error retrieving messages
			}
		} else {
			javax.mail.Message messages[] = null;

			try {
				// All messages are fetched on each call, and messageCount is refreshed from the
				// current folder.
				messages = inbox.getMessages();
				messageCount = messages.length;

				if (flagFilter.equals("RECENT")) {
					return getNextRecentEmailType(messages);
				} else {
					return getNextSeenOrAllEmailType(flagFilter, messages);
				}
			} catch (Exception e) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_RET_INBOX_MSG")); // error retrieving messages
			}
		}

		// This is reached only for MS_GRAPH when no messages remain.
		return null;
	}

	/**
	 * getNextMessage will obtain the first message in the inbox
	 * 
	 * @return EmailReader object that contains the email read back from the store
	 *         on success; null if there is no message
	 * @throws Exception
	 */
	public EmailReader getNextMessage() throws Exception {
		javax.mail.Message msgArr[] = new javax.mail.Message[0];
		javax.mail.Message msg = null;
		
		try {
			// This relies on messageCount from connect, and always reads message number 1. It does
			// not track which messages have been processed, so repeated calls return the same
			// message unless it is removed.
			if(getMessageCount() <= 0) return null;

			msgArr = inbox.getMessages(1,1);
			if(msgArr.length > 0) msg = msgArr[0];
			if(msg == null) return null;
			return new EmailReader(msg, inbox);
		} catch (Exception e) {
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_RET_INBOX_MSG")); // error retrieving messages
		}
	}
	
	/**
	 * getNextRecentEmailType will obtain an Email object of RECENT type
	 * 
	 * @param messages
	 *            array containing the mail messages in the store
	 * @return EmailReader object that contains the email read back from the store
	 *         on success; null if there is no message
	 * @throws Exception
	 */
	public EmailReader getNextRecentEmailType(javax.mail.Message[] messages)
			throws Exception {
		EmailReader emailReader = null;

		// The RECENT date list is built only when it is null or empty. After every recent message
		// has been consumed it becomes empty and is rebuilt from the current inbox on the next
		// call.
		if (recentMsgReceivedDates == null || recentMsgReceivedDates.size() == 0) {
			recentMsgReceivedDates = new ArrayList<Date>();
			try {
				// getReceivedDates appends to the static recentMsgReceivedDates and returns that
				// same list, so it must be initialised before this call or the add inside would
				// fail.
				recentMsgReceivedDates = getReceivedDates(messages);
			} catch (Exception e) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_RET_FLG_FILTERED_") + "(RECENT)" + LocalizedText.encodeKey("_FRG_INBOX_MSG"));
			}
		}

		// This loop uses messageCount, which getNextMessage(String) sets to messages.length just
		// before. If it is called with a different array, the bound may not match the array.
		for (int m = 0; m < messageCount; m++) {
			if (recentMsgReceivedDates.contains(messages[m].getReceivedDate())) {
				emailReader = new EmailReader(messages[m], inbox);
				removeReceivedDate(messages[m].getReceivedDate());
				break;
			}
		}

		return emailReader;
	}

	/**
	 * getNextSeenOrAllEmailType will obtain an Email object of either SEEN or
	 * ALL mail type
	 * 
	 * @param flagFilter
	 *            the mail type
	 * @param messages
	 *            array containing the mail messages in the store
	 * @return EmailReader object that contains the email read back from the store
	 *         on success; null if there is no message
	 * @throws Exception
	 */
	public EmailReader getNextSeenOrAllEmailType(String flagFilter,
			javax.mail.Message[] messages) throws Exception {
		EmailReader emailReader = null;

		if (processedAllOrSeenMessagesList == null) {
			processedAllOrSeenMessagesList = new ArrayList<Date>();
		}

		try {
			for (int m = 0; m < messageCount; m++) {
				if (processedAllOrSeenMessagesList.contains(messages[m]
						.getReceivedDate())) {
					continue;
				}

				if (flagFilter.equals("ALL")) {
					emailReader = new EmailReader(messages[m], inbox);
					addProcessedAllOrSeenMessageToList(messages[m]
							.getReceivedDate());
					return emailReader;
				} else {
					javax.mail.Flags.Flag[] sflags = messages[m].getFlags()
							.getSystemFlags();
					int numFlgs = sflags.length;
					for (int idx = 0; idx < numFlgs; idx++) {
						if (sflags[idx] != null) {
							// A message matches SEEN_FLAG if it carries either ANSWERED or SEEN.
							// With any other non-ALL filter value, nothing matches and the method
							// returns null.
							if ( (sflags[idx].equals(Flags.Flag.ANSWERED) || sflags[idx].equals(Flags.Flag.SEEN)) && flagFilter.equals("SEEN_FLAG")) {
								emailReader = new EmailReader( messages[m], inbox);
								addProcessedAllOrSeenMessageToList(messages[m].getReceivedDate());
								return emailReader;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_RET_FLG_FILTERED_") + "(" + flagFilter + ")" + LocalizedText.encodeKey("_FRG_INBOX_MSG"));
		}

		// When no unprocessed message matches, the list is cleared. A later call then starts over
		// and returns already-processed messages again.
		processedAllOrSeenMessagesList = null; // free up memory
		return null;
	}

	/**
	 * Read back received dates based on whether a message contains a RECENT
	 * flag
	 * 
	 * @param message
	 *            array that contains the mail messages from the store
	 * @return list of received dates
	 * @throws MessagingException
	 */
	private ArrayList<Date> getReceivedDates(javax.mail.Message message[])
			throws MessagingException {
		System.out.println("<EMAILCLIENT> No of messages in array: " + message.length);
		boolean rflag = false;
		// rflag is reset after each recorded message, so one RECENT flag adds exactly one date.
		// Messages whose dates repeat add duplicate entries.
		for (int m = 0; m < message.length; m++) {
			javax.mail.Flags.Flag[] sflags = message[m].getFlags()
					.getSystemFlags();
			int numFlgs = sflags.length;
			for (int idx = 0; idx < numFlgs; idx++) {
				if (sflags[idx] != null) {
					if (sflags[idx].equals(Flags.Flag.RECENT)) {
						rflag = true;
					}
				}
			}
			if (rflag) {
				recentMsgReceivedDates.add(message[m].getReceivedDate());
				rflag = false;
			}
		}
		return recentMsgReceivedDates;
	}

	/**
	 * Remove passed in Received date obtained from MSGs
	 * 
	 * @param date
	 *            the date to remove
	 */
	private void removeReceivedDate(Date date) {
		// The contains check makes this a no-op for a date that is not present. Only the first
		// equal entry is removed.
		if (recentMsgReceivedDates.contains(date)) {
			recentMsgReceivedDates.remove(date);
			recentMsgReceivedDates.trimToSize();
		}
	}

	/**
	 * Add received dates obtained from seen or all mail type MSGs
	 */
	private void addProcessedAllOrSeenMessageToList(Date receivedDate) {
		if (processedAllOrSeenMessagesList == null)
			processedAllOrSeenMessagesList = new ArrayList<Date>();

		processedAllOrSeenMessagesList.add(receivedDate);
	}

	/**
	 * @return true if connected false if not connected
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * @return EmailWriter an instance of the EmailWriter
	 */
	public EmailWriter getWriter() {
		return EmailWriter.getInstance();
	}

	/**
	 * Close the open store
	 */
	public void close() {
		try {
			if (store != null)
				store.close();
		} catch (MessagingException me) {
		}
	}

	/**
	 * @return EmailResponse mail response (error/success) object
	 */
	public EmailResponse getResponse() {
		return thisResponse;
	}

	/**
	 * @return int message count of messages in the mail store
	 */
	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int count) {
		this.messageCount = count;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public GraphServiceClient<Request> getGraphClient() {
		return graphClient;
	}

	public void setGraphClient(GraphServiceClient<Request> graphClient) {
		this.graphClient = graphClient;
	}

	private GraphServiceClient getGraphClient(String tenantId, String clientId, String clientSecret) {
		GraphServiceClient<Request> returnGraphClient = null;
		// The existing client is reused when one is set, so new credentials passed in later are
		// ignored for this instance.
		if (this.getGraphClient() != null) {
			returnGraphClient = this.getGraphClient();
		} else {
			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(clientId)
					.clientSecret(clientSecret)
					.tenantId(tenantId)
					.build();

			// The .default scope requests the application permissions already granted to the app
			// registration, as the client-credentials flow requires.
			List<String> SCOPES = Arrays.asList("https://graph.microsoft.com/.default");
			final TokenCredentialAuthProvider tokenCredAuthProvider =
					new TokenCredentialAuthProvider(SCOPES, clientSecretCredential);
			Log.info(this.getClass(), "getGraphClient() MS_GRAPH - TokenCredentialAuthProvider created. ");

			DefaultLogger logger = new DefaultLogger();
			// The Graph SDK logging follows this class's debug setting; otherwise only errors are
			// logged.
			if (Log.isDebug(this.getClass())) {
				logger.setLoggingLevel(LoggerLevel.DEBUG);
			}else {
				logger.setLoggingLevel(LoggerLevel.ERROR);
			}

			returnGraphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider).logger(logger).buildClient();
			Log.info(this.getClass(), "getGraphClient() MS_GRAPH - GraphServiceClient created. ");
			this.setGraphClient(returnGraphClient);
		}
		return returnGraphClient;
	}

}
