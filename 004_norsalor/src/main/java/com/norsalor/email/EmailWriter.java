/*
 * Sends an Email object through Microsoft Graph when its protocol is "MS_GRAPH", and otherwise
 * through SMTP with JavaMail, then records the outcome as an EmailResponse held on the writer. The
 * Graph path builds a client-secret credential, a Graph client and a Graph Message with recipients
 * and attachments, and posts it as the sender's sendMail. The SMTP path builds session properties
 * from the server string, the TLS/SSL flags and the auth type, then sends a multipart message with
 * Transport.send. Each sendEmail call overwrites the stored response, so callers read getResponse
 * after sending. getErrMsg maps known failure texts to localized keys.
 */
package com.norsalor.email;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentCollectionResponse;
import com.microsoft.graph.requests.GraphServiceClient;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import okhttp3.Request;

/**
 * This class is used to send emails using the information provided in the email
 * object. This supports plain text emails, HTML content emails, attachments,
 * etc. It uses the JavaMail API, or Microsoft Graph for the MS_GRAPH protocol.
 */
@SuppressWarnings("deprecation")
public class EmailWriter implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The charset name chosen in sendEmail is appended to this prefix or the plain one to form the
	 * body part's content type.
	 */
	private static final String HTML_TYPE = "text/html; charset=";
	private static final String PLAIN_TYPE = "text/plain; charset=";
	/**
	 * Replaces a missing or windows-1252 body charset on the SMTP path; the Charset object allows
	 * alias names to match as well.
	 */
	private static final String ISO_LATIN_1 = "ISO-8859-1";
	private static final Charset WIN_LATIN_1 = Charset.forName("windows-1252");
	/**
	 * Shared writer created lazily by getInstance.
	 */
	private static EmailWriter writer;
	/**
	 * Holds the result of the most recent sendEmail call; before any send it is a default
	 * EmailResponse.
	 */
	private EmailResponse thisResponse = new EmailResponse();

	/**
	 * The first call creates the writer; later calls return that same object, so its stored
	 * response is shared by all callers.
	 */
	public static EmailWriter getInstance() {
		if (writer == null) {
			writer = new EmailWriter();
		}
		return writer;
	}

	public EmailResponse getResponse() {
		return thisResponse;
	}

	/**
	 * Both paths end by replacing thisResponse: success gives (true, "Success", "200") and
	 * failures give false with code "500".
	 */
	public void sendEmail(Email email) {
		if (email != null && "MS_GRAPH".equals(email.getProtocol())) {
			GraphServiceClient<Request> graphClient = null;

			boolean invalidFileNameFound = false;
			String fileName = "";

			try {

				String clientId = email.getClientId();
				String clientSecret = email.getClientSecret();
				String tenantId = email.getTenantId();

				// Client-credential flow: the application authenticates with its own id and secret
				// in the given tenant, not as a signed-in user.
				ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder().clientId(clientId)
						.clientSecret(clientSecret).tenantId(tenantId).build();

				// The ".default" scope asks for every application permission already granted to
				// this client in the tenant.
				final List<String> SCOPES = Arrays.asList("https://graph.microsoft.com/.default");
				TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(SCOPES,
						clientSecretCredential);
				Log.info(getClass(), "MS_GRAPH sendEmail - TokenCredentialAuthProvider created. ");

				// The Graph SDK's own logging follows this class's debug setting, so it stays at
				// ERROR unless debug logging is on.
				DefaultLogger logger = new DefaultLogger();
				if (Log.isDebug(getClass())) {
					logger.setLoggingLevel(LoggerLevel.DEBUG);
				} else {
					logger.setLoggingLevel(LoggerLevel.ERROR);
				}
				graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
						.logger(logger).buildClient();
				Log.info(getClass(), "MS_GRAPH sendEmail - GraphServiceClient created. ");

				// The from address must correspond to a valid mailbox for the
				// user
				// making the request
				String senderEmail = email.getMailFrom();
				String toEmail = email.getMailTo();

				String subject = email.getSubject();
				String bodyContent = email.getBody();

				Message message = new Message();
				message.subject = subject;

				ItemBody body = new ItemBody();
				// The Graph body type comes from the same HTML flag the SMTP path uses to pick its
				// content type.
				body.contentType = (email.isHtmlContent()) ? BodyType.HTML : BodyType.TEXT;
				body.content = bodyContent;
				message.body = body;

				// Graph takes custom headers on the message, so the Message-ID override goes into
				// an X-Internet-Message-Id header, and only when it is non-empty.
				if (email != null && email.getMessageIdOverride() != null && !email.getMessageIdOverride().isEmpty()) {
					InternetMessageHeader header = new InternetMessageHeader();
					header.name = "X-Internet-Message-Id";
					header.value = email.getMessageIdOverride();
					message.internetMessageHeaders = Arrays.asList(header);
				}
				LinkedList<Recipient> toRecipientsList = new LinkedList<Recipient>();

				if (email.getMailTo() != null && !email.getMailTo().isEmpty()) {
					InternetAddress tos[] = InternetAddress.parse(email.getMailTo());
					for (InternetAddress ia : tos) {
						Recipient toRecipients = new Recipient();
						EmailAddress emailAddress = new EmailAddress();
						emailAddress.address = ia.getAddress();
						toRecipients.emailAddress = emailAddress;
						toRecipientsList.add(toRecipients);
					}
				}
				// The To list is set even when it is empty, while CC and BCC below are set only
				// when their strings are non-empty.
				message.toRecipients = toRecipientsList;

				if (email.getMailCC() != null && email.getMailCC().length() > 0) {
					LinkedList<Recipient> ccRecipientsList = new LinkedList<Recipient>();

					InternetAddress ccs[] = InternetAddress.parse(email.getMailCC());
					for (InternetAddress ia : ccs) {
						Recipient ccRecipients = new Recipient();
						EmailAddress emailAddress = new EmailAddress();
						emailAddress.address = ia.getAddress();
						ccRecipients.emailAddress = emailAddress;
						ccRecipientsList.add(ccRecipients);
					}
					message.ccRecipients = ccRecipientsList;
				}
				if (email.getMailBCC() != null && email.getMailBCC().length() > 0) {
					LinkedList<Recipient> bccRecipientsList = new LinkedList<Recipient>();

					InternetAddress bccs[] = InternetAddress.parse(email.getMailBCC());
					for (InternetAddress ia : bccs) {
						Recipient bccRecipients = new Recipient();
						EmailAddress emailAddress = new EmailAddress();
						emailAddress.address = ia.getAddress();
						bccRecipients.emailAddress = emailAddress;
						bccRecipientsList.add(bccRecipients);
					}
					message.bccRecipients = bccRecipientsList;
				}

				// Attachment map keys are file names; values may be a DataStream or a File, and
				// any other value leaves an empty DataStream.
				if (email.isAsAttachment()) {
					LinkedList<Attachment> attachmentsList = new LinkedList<Attachment>();
					Iterator itr = email.getAttachmentMap().keySet().iterator();
					while (itr.hasNext()) {
						fileName = (String) itr.next();
						if (fileName == null || fileName.length() == 0) {
							fileName = "attachment.txt";
						}
						if (!FileUtil.validateFileName(fileName)) {
							invalidFileNameFound = true;
						}
						DataStream dc = new DataStream();
						Object attachedObject = email.getAttachmentMap().get(fileName);
						if (attachedObject instanceof DataStream) {
							dc = (DataStream) attachedObject;
						} else if (attachedObject instanceof File) {
							dc = new DataStream((File) attachedObject);
						}
						Log.debug(getClass(), "Attached file [ " + fileName + " ]");

						FileAttachment attachment = new FileAttachment();
						attachment.oDataType = "#microsoft.graph.fileAttachment";
						attachment.name = fileName;
						// The extension check ignores case, so "Report.PDF" is sent as
						// application/pdf; every other name is sent as application/octet-stream.
						if (fileName != null && fileName.toLowerCase().endsWith(".pdf")) {
							attachment.contentType = "application/pdf";
						} else {
							attachment.contentType = "application/octet-stream";
						}
						attachment.contentBytes = dc.getAsByteArray();
						attachmentsList.add(attachment);
					}

					// The attachments are wrapped in a single collection page with no next-page
					// request, so the whole list goes out in one message.
					AttachmentCollectionResponse attachmentCollectionResponse = new AttachmentCollectionResponse();
					attachmentCollectionResponse.value = attachmentsList;

					AttachmentCollectionPage attachmentCollectionPage = new AttachmentCollectionPage(
							attachmentCollectionResponse, null);
					message.attachments = attachmentCollectionPage;
				}

				// The request runs under the sender's mailbox, so mailFrom must name a mailbox
				// this application may send from; post() blocks until Graph answers.
				graphClient.users(senderEmail)
						.sendMail(UserSendMailParameterSet.newBuilder().withMessage(message)
								// Save a copy of the sent mail in the sender's
								// Sent Items folder.
								.withSaveToSentItems(true).build())
						.buildRequest().post();

				Log.info(getClass(), "Email sent successfully!");
				thisResponse = new EmailResponse(true, "Success", "200");
			} catch (Exception ex) {
				// Any failure while building or posting, including address parsing, gives a 500
				// response whose text passes through getErrMsg.
				thisResponse = new EmailResponse(false, getErrMsg(ex.getMessage()), "500");
				ex.printStackTrace();
				Log.info(getClass(), "Error sending emails: " + ex.getMessage());
			}
		} else {
			// System properties act as defaults, so values put here win while other JVM-wide mail
			// settings stay visible to the session.
			Properties props = new Properties(System.getProperties());

			String server = email.getMailServer();
			String port = "";
			// A server of "mailhost:587" splits at the first colon into host "mailhost" and port
			// "587"; with no colon the port stays empty and JavaMail's default port is used. A
			// colon at index 0 is not treated as a separator.
			String tmpServer = server;
			if (tmpServer.indexOf(":") > 0) {
				port = tmpServer.substring(tmpServer.indexOf(":") + 1);
				tmpServer = tmpServer.substring(0, tmpServer.indexOf(":"));
			}
			props.put("mail.smtp.host", tmpServer);
			Session mailSession = null;
			if (port != null && port.length() > 0) {
				props.put("mail.smtp.port", port);
			}

			if (email.useTls()) {
				// STARTTLS allows an unsecured connection to be upgraded to a
				// secure connection using SSL/TLS.
				props.put("mail.smtp.starttls.enable", "true");
				try {
					// Failing to read the configured TLS protocols is printed and ignored, and
					// STARTTLS stays enabled.
					String protocols[] = BridgeGateController.getInstance().getTlsProtocols();
					if (protocols != null && protocols.length > 0) {
						props.put("mail.smtp.ssl.protocols", protocols);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (email.useSsl()) {
				props.put("mail.smtp.ssl.enable", "true");
			}
			props.put("mail.smtp.timeout", BridgeGateController.getMailSmtpTimeout());
			if (Log.isDebug(getClass())) {
				props.put("mail.debug", "true");
			}

			// For both OAuth2 types the XOAUTH2 mechanism is forced and the access token is handed
			// over in the password slot; any other auth type uses a username and password.
			if (email.isAuthRequired()) {
				props.put("mail.smtp.auth", "true");
				if ("GOOGLE_OAUTH2".equals(email.getAuthType())) {
					props.put("mail.smtp.auth.mechanisms", "XOAUTH2");

					if (Log.isDebug(getClass())) {
						props.put("mail.debug.auth", "true");
					}
					OAuth2Authenticator authenticator = new OAuth2Authenticator(email.getUsername(),
							email.getAccessToken());
					mailSession = Session.getInstance(props, authenticator);
				} else if ("OUTLOOK_OAUTH2".equals(email.getAuthType())) {
					// for MS Exchange (Outlook.com and Microsoft 365/Office
					// 365):
					props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
					if (Log.isDebug(getClass())) {
						props.put("mail.debug.auth", "true");
					}
					OAuth2Authenticator authenticator = new OAuth2Authenticator(email.getUsername(),
							email.getAccessTokenOutlook());
					mailSession = Session.getInstance(props, authenticator);
				} else {
					SMTPAuthenticator authenticator = new SMTPAuthenticator(email.getUsername(), email.getPassword());
					mailSession = Session.getInstance(props, authenticator);
				}
			} else {
				mailSession = Session.getInstance(props, null);
			}
			if (Log.isDebug(getClass())) {
				mailSession.setDebug(true);
			}
			// The override is kept in the message so updateMessageID can apply it when the message
			// is saved during sending.
			BGMimeMessage msg = new BGMimeMessage(mailSession, email.getMessageIdOverride());

			try {
				if (Log.isDebug(getClass())) {
					Log.debug(getClass(), () -> " EmailWriter Properties:\r\n ");
					// Properties.forEach visits only entries put here, not the system-property
					// defaults, so the log shows just this method's settings.
					props.forEach((key, value) -> Log.debug(getClass(), key + ": " + value));
				}
			} catch (Exception ex) {
				Log.debug(getClass(), () -> " Error: ", ex);
			}

			boolean invalidFileNameFound = false;
			String fileName = "";
			try {
				msg.setFrom(new InternetAddress(email.getMailFrom()));
				InternetAddress tos[] = InternetAddress.parse(email.getMailTo());
				msg.addRecipients(javax.mail.Message.RecipientType.TO, tos);

				if (email.getMailCC() != null && email.getMailCC().length() > 0) {
					InternetAddress ccs[] = InternetAddress.parse(email.getMailCC());
					msg.addRecipients(javax.mail.Message.RecipientType.CC, ccs);
				}

				if (email.getMailBCC() != null && email.getMailBCC().length() > 0) {
					InternetAddress bccs[] = InternetAddress.parse(email.getMailBCC());
					msg.addRecipients(javax.mail.Message.RecipientType.BCC, bccs);
				}

				// The subject is encoded as UTF-8 whatever charset the body uses.
				msg.setSubject(email.getSubject(), "UTF-8");

				msg.setSentDate(new Date());
				// The sent date is copied back onto the Email so the caller can read the timestamp
				// used in the message.
				email.setSentDate(msg.getSentDate());

				MimeMultipart multipart = new MimeMultipart();
				BodyPart bodypart = new MimeBodyPart();

				//Check if there is a charset specified to be used in the body of the email
				//If none is defined, or it is windows-1252, use ISO-8859-1.
				String charsetName = email.getCharsetName();
				// For example, "Cp1252" resolves to the windows-1252 charset and is replaced by
				// ISO-8859-1. An unknown name makes Charset.forName throw, which reaches the
				// generic catch and gives ERR_SENDING_EMAIL.
				if (charsetName == null || WIN_LATIN_1.equals(Charset.forName(charsetName))) {
					charsetName = ISO_LATIN_1;
				}
				// An HTML body with charset "UTF-8" yields "text/html; charset=UTF-8".
				String TYPE = ((email.isHtmlContent()) ? HTML_TYPE : PLAIN_TYPE) + charsetName;
				bodypart.setContent(email.getBody(), TYPE);

				multipart.addBodyPart(bodypart);

				// Each attachment becomes an octet-stream part whose disposition and file name
				// carry the map key, or "attachment.txt" when the key is empty.
				if (email.isAsAttachment()) {
					Iterator itr = email.getAttachmentMap().keySet().iterator();
					while (itr.hasNext()) {
						fileName = (String) itr.next();
						MimeBodyPart attach = null;
						if (fileName == null || fileName.length() == 0) {
							fileName = "attachment.txt";
						}
						if (!FileUtil.validateFileName(fileName)) {
							invalidFileNameFound = true;
						}
						DataStream dc = new DataStream();
						Object attachedObject = email.getAttachmentMap().get(fileName);
						if (attachedObject instanceof DataStream) {
							dc = (DataStream) attachedObject;
						} else if (attachedObject instanceof File) {
							dc = new DataStream((File) attachedObject);
						}
						Log.debug(getClass(), "Attached file [ " + fileName + " ]");
						attach = new MimeBodyPart();
						DataSource ds = null;
						try {
							ds = new ByteArrayDataSource(dc.getAsByteArray(), "application/octet-stream");
						} catch (Exception e) {
							// A failure reading the attachment bytes is rethrown as a
							// MessagingException so it reaches the handler that reports invalid
							// file names.
							throw new MessagingException(e.getMessage());
						}

						attach.setDataHandler(new DataHandler(ds));

						attach.setDisposition("attachment; filename=\"" + fileName + "\"");
						attach.setFileName(fileName);
						multipart.addBodyPart(attach);
					}
				}
				msg.setContent(multipart);

				Transport.send(msg);
				thisResponse = new EmailResponse(true, "Success", "200");
			} catch (AddressException ae) {
				thisResponse = new EmailResponse(false, getErrMsg(ae.getMessage()), "500");
			} catch (MessagingException ae) {
				// When any name failed validation, the message names fileName, which holds the
				// last attachment name reached before the failure.
				if (invalidFileNameFound) {
					DynamicText dynamicText = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_NAME_DYNAMIC"));
					dynamicText.setNextPlaceHolder(fileName);
					thisResponse = new EmailResponse(false,
							dynamicText.getText() + " " + LocalizedText.getLocalizedString("ERR_FILE_NAME"), "500");
				} else {
					thisResponse = new EmailResponse(false, getErrMsg(ae.toString()), "500");
				}
			} catch (Exception ex) {
				thisResponse = new EmailResponse(false, LocalizedText.encodeKey("ERR_SENDING_EMAIL"), "500");
			} finally {
				if (mailSession != null) {
					try {
						mailSession = null;
					} catch (Exception ex) {
						// just clearing memory
					}
				}
			}
		}
	}

	/**
	 * Appends a localized key plus "<br> " and the original text for each known phrase found, so
	 * several matches repeat the original text. "Relaying denied" gives " " + ERR_RELAY_DENIED key
	 * + "<br> Relaying denied". Input with no known phrase comes back unchanged, and null gives
	 * "".
	 */
	public String getErrMsg(String inMsg) {
		String retVal = "";
		if (inMsg != null) {
			if (inMsg.indexOf("Unknown SMTP host") > -1) {
				retVal += LocalizedText.encodeKey("ERR_UNREACH_HOST_") + "<br> " + inMsg;
			}
			if (inMsg.indexOf("Invalid Address") > -1) {
				retVal += " " + LocalizedText.encodeKey("ERR_INVALID_ADDR_") + "<br> " + inMsg;
			}
			if (inMsg.indexOf("list of allowed rcpthosts") > -1) {
				retVal += " " + LocalizedText.encodeKey("ERR_DOMAIN_NOT_ALLOWED") + "<br> " + inMsg;
			}
			if (inMsg.indexOf("Relaying denied") > -1) {
				retVal += " " + LocalizedText.encodeKey("ERR_RELAY_DENIED") + "<br> " + inMsg;
			}
			if (retVal.length() == 0) {
				retVal = inMsg;
			}
		}
		return retVal;
	}

	// Custom mimemessage so the message-id can be overridden
	class BGMimeMessage extends MimeMessage {
		private String overrideMessageId = "";

		public BGMimeMessage(Session s, String override) {
			super(s);
			overrideMessageId = override;
		}

		/**
		 * MimeMessage calls this from saveChanges, which Transport.send triggers; the override
		 * replaces the generated Message-ID, and with no override this method sets no Message-ID
		 * header.
		 */
		protected void updateMessageID() throws MessagingException {
			if (overrideMessageId != null && overrideMessageId.length() > 0) {
				setHeader("Message-ID", overrideMessageId);
			}
		}
	}

	/**
	 * Supplies the username and password when the session asks for credentials during SMTP AUTH.
	 */
	class SMTPAuthenticator extends Authenticator {
		String userName, password;

		public SMTPAuthenticator(String user, String pass) {
			userName = user;
			password = pass;
		}

		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(userName, password);
		}
	}

	/**
	 * JavaMail's XOAUTH2 mechanism sends the password field as the bearer token, which is why the
	 * access token is passed there.
	 */
	class OAuth2Authenticator extends Authenticator {
		private final String userName;
		private final String accessToken;

		public OAuth2Authenticator(String _userName, String _accessToken) {
			this.userName = _userName;
			this.accessToken = _accessToken;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(userName, accessToken);
		}
	}

}
