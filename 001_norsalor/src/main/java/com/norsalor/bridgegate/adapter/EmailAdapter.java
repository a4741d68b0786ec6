/*
 * Reads and sends mail for workflow items. A read connects over POP3, IMAP or Microsoft Graph only
 * when the shared EmailClient is not yet connected, and caches its settings in fields. It then
 * takes the next message whose subject-and-header key is new to the session's processed set, turns
 * its body or attachments into a DataStream, and publishes sender, recipients, date and counts as
 * workflow variables before deleting, flagging or archiving the message. A write builds an Email
 * from expanded attributes and sends it through the client's writer. Static helpers fetch Google
 * and Outlook OAuth tokens, and the remaining methods supply the configuration screens.
 */
package com.norsalor.bridgegate.adapter;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.FileAttachmentStreamRequestBuilder;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.email.EmailReader;
import com.norsalor.email.EmailResponse;
import com.norsalor.email.EmailWriter;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class EmailAdapter extends AdapterBase implements IAdapter {

    private static final long serialVersionUID = 1L;
    /**
     * Set by processBody or getAttachmentToProcess and returned by readDataFromAdapter; nothing in
     * this class resets it to null between reads.
     */
    private transient DataStream dataStream = null;        // This is the stream to be returned back.
    /**
     * Created lazily by readDataFromAdapter and writeDataToAdapter whenever it is null, which is
     * also its state after deserialization because the field is transient; whether it is connected
     * decides if a read runs the whole setup block again.
     */
    private transient EmailClient emailClient;            // This is the EmailClient used to get or send emails
    /**
     * Holds the message picked by the current read; the attachment, body, delete, flag and archive
     * calls all go through it, so it must be set before any of those steps.
     */
    private transient EmailReader emailReader;            // Email object used to store email information
    private transient EmailWriter emailOut;                // This is the place outgoing emails get sent
    private transient EmailResponse emailResponse;        // This is the response passed back from the mail server
                                                            // after a command.
    private boolean asAttachment = false;
    /**
     * Connection settings filled from the expanded adapter attributes only when a read has to
     * connect; later reads on the same connected client reuse them, notably protocol,
     * afterReadAction and emailStatusType.
     */
    private String protocol;
    private String mailServer;
    private String userName;
    private String pwd;
    private String afterReadAction;
    private String emailStatusType;
    private transient ArrayList dataStreamList = null;
    /**
     * Authentication settings read together with the connection settings; the accessors at the end
     * of the class expose four of them.
     */
    private String authType;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private java.util.List<String> scopes = Arrays.asList("https://graph.microsoft.com/.default");
    private String credentialJson;
    private String refreshToken;
    /**
     * One lenient Gson factory shared by every Google call to parse client-secret and
     * service-account JSON, so slightly relaxed JSON syntax in the pasted credentials is still
     * accepted.
     */
    private static final JsonFactory JSON_FACTORY = GsonFactory.builder().setReadLeniency(true).build();
    /**
     * Relative directory where the interactive Google flow stores its tokens; it is resolved
     * against the process working directory.
     */
    private static final String TOKENS_DIRECTORY_PATH = "tokens";

    @Override
    public String getAdapterType() {
        return "EMAIL";
    }

    /**
      A list of messages that needs to be read.
    */
    private ArrayList messageList = null;

    /**
    This method returns the inbound localized session vars
    @return ArrayList
    */
	public ArrayList getInboundLocalizedSessionVars(){
	  // Each entry is the localized label of a variable that a read can set;
	  // getInboundCoreSessionVar maps these labels back to core names, and the list grows past its
	  // initial capacity as entries are added.
	  ArrayList list = new ArrayList(3);		
	  list.add(LocalizedText.getLocalizedString("FILENAME"));	
	  list.add(LocalizedText.getLocalizedString("TO_EMAIL"));
	  list.add(LocalizedText.getLocalizedString("FROM_EMAIL"));
	  list.add(LocalizedText.getLocalizedString("CC_DISPLAY_EMAIL"));
	  list.add(LocalizedText.getLocalizedString("FROM_DISPLAY_EMAIL"));
      list.add(LocalizedText.getLocalizedString("CC_EMAIL"));
      list.add(LocalizedText.getLocalizedString("SUBJECT"));
      list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
      list.add(LocalizedText.getLocalizedString("EMAIL_DATE"));
      list.add(LocalizedText.getLocalizedString("REMAINING_FILES"));
      list.add(LocalizedText.getLocalizedString("FILE_TYPE"));
      list.add(LocalizedText.getLocalizedString("MESSAGE_ID"));
      list.add(LocalizedText.getLocalizedString("EMAIL_ATTACHMENT_FOLDER"));
      
	  return list;
	}
	/**
    This method returns the outbound localized session vars
    @return ArrayList
    */
	public ArrayList getOutboundLocalizedSessionVars(){
	  // Labels for the variables that writeDataToAdapter sets before sending;
	  // getOutboundCoreSessionVar turns them back into core names.
	  ArrayList list = new ArrayList(3);		
	  list.add(LocalizedText.getLocalizedString("FILENAME"));	
	  list.add(LocalizedText.getLocalizedString("TO_EMAIL"));
	  list.add(LocalizedText.getLocalizedString("FROM_EMAIL"));	  
      list.add(LocalizedText.getLocalizedString("CC_EMAIL"));
      list.add(LocalizedText.getLocalizedString("BCC_EMAIL"));
      list.add(LocalizedText.getLocalizedString("DATA_SIZE"));	 
      
	  return list;
	}
    /**
       This method returns map containing the default values for the session variables
     *
     * @return HashMap   This is a map of localized key with default session value
     */
    public HashMap getDefaultSessionVarValues() {
        // Keys are core, not localized, names; the two counters default to the text 0 so anything
        // that reads them as numbers gets a number before the first read.
        HashMap map = new HashMap();
        map.put("FILENAME", "");
        map.put("TO_EMAIL", "");
        map.put("CC_EMAIL", "");
        map.put("FROM_DISPLAY_EMAIL", "");
        map.put("CC_DISPLAY_EMAIL", "");
        map.put("FROM_EMAIL", "");
        map.put("BCC_EMAIL", "");
        map.put("EMAIL_DATE", "");
        map.put("SUBJECT", "");
        map.put("DATA_SIZE", "0");
        map.put("REMAINING_FILES", "0");
        map.put("FILE_TYPE", "");
        map.put("MESSAGE_ID", "");

        return map;
    }

    /**
     * Compares the label with each localized inbound name in turn and returns the first matching
     * core name; a label that matches none, such as a core name whose localization differs, comes
     * back unchanged.
     */
    public String getInboundCoreSessionVar(String varName) {
      String coreVal = varName;
      if(varName.equals(LocalizedText.getLocalizedString("FILENAME"))) coreVal = "FILENAME";
      else if(varName.equals(LocalizedText.getLocalizedString("TO_EMAIL"))) coreVal = "TO_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("FROM_EMAIL"))) coreVal = "FROM_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("CC_EMAIL"))) coreVal = "CC_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("FROM_DISPLAY_EMAIL"))) coreVal = "FROM_DISPLAY_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("CC_DISPLAY_EMAIL"))) coreVal = "CC_DISPLAY_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("EMAIL_DATE"))) coreVal = "EMAIL_DATE";
      else if(varName.equals(LocalizedText.getLocalizedString("SUBJECT"))) coreVal = "SUBJECT";
      else if(varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) coreVal = "DATA_SIZE";
      else if(varName.equals(LocalizedText.getLocalizedString("REMAINING_FILES"))) coreVal = "REMAINING_FILES";
      else if(varName.equals(LocalizedText.getLocalizedString("FILE_TYPE"))) coreVal = "FILE_TYPE";
      else if(varName.equals(LocalizedText.getLocalizedString("EMAIL_ATTACHMENT_FOLDER"))) coreVal = "EMAIL_ATTACHMENT_FOLDER";
      return coreVal;
    }

    /**
     * Outbound reverse lookup that also knows BCC_EMAIL and MESSAGE_ID; unmatched labels are
     * returned as given.
     */
    public String getOutboundCoreSessionVar(String varName) {
      String coreVal = varName;
      if(varName.equals(LocalizedText.getLocalizedString("FILENAME"))) coreVal = "FILENAME";
      else if(varName.equals(LocalizedText.getLocalizedString("TO_EMAIL"))) coreVal = "TO_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("FROM_EMAIL"))) coreVal = "FROM_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("CC_EMAIL"))) coreVal = "CC_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("BCC_EMAIL"))) coreVal = "BCC_EMAIL";
      else if(varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) coreVal = "DATA_SIZE";
      else if(varName.equals(LocalizedText.getLocalizedString("MESSAGE_ID"))) coreVal = "MESSAGE_ID";
      return coreVal;
    }
    
    /**
     * Maps a core name to its localized label for the inbound set; names outside that set, such as
     * BCC_EMAIL, are returned unchanged.
     */
    public String getInboundLocalizedSessionVar(String varName){
      String locVal = varName;
      if(varName.equals("FILENAME")) locVal = LocalizedText.getLocalizedString("FILENAME");
      else if(varName.equals("TO_EMAIL")) locVal = LocalizedText.getLocalizedString("TO_EMAIL");
      else if(varName.equals("FROM_DISPLAY_EMAIL")) locVal = LocalizedText.getLocalizedString("FROM_DISPLAY_EMAIL");
      else if(varName.equals("CC_DISPLAY_EMAIL")) locVal = LocalizedText.getLocalizedString("CC_DISPLAY_EMAIL");
      else if(varName.equals("FROM_EMAIL")) locVal = LocalizedText.getLocalizedString("FROM_EMAIL");
      else if(varName.equals("CC_EMAIL")) locVal = LocalizedText.getLocalizedString("CC_EMAIL");
      else if(varName.equals("SUBJECT")) locVal = LocalizedText.getLocalizedString("SUBJECT");
      else if(varName.equals("EMAIL_DATE")) locVal = LocalizedText.getLocalizedString("EMAIL_DATE");
      else if(varName.equals("DATA_SIZE")) locVal = LocalizedText.getLocalizedString("DATA_SIZE");
      else if(varName.equals("REMAINING_FILES")) locVal = LocalizedText.getLocalizedString("REMAINING_FILES");
      else if(varName.equals("FILE_TYPE")) locVal = LocalizedText.getLocalizedString("FILE_TYPE");
      else if(varName.equals("EMAIL_ATTACHMENT_FOLDER")) locVal = LocalizedText.getLocalizedString("EMAIL_ATTACHMENT_FOLDER");

      return locVal;
    }

    /**
     * Outbound counterpart; names that only reads set, such as REMAINING_FILES, are returned
     * unchanged.
     */
    public String getOutboundLocalizedSessionVar(String varName){
      String locVal = varName;
      if(varName.equals("FILENAME")) locVal = LocalizedText.getLocalizedString("FILENAME");
      else if(varName.equals("TO_EMAIL")) locVal = LocalizedText.getLocalizedString("TO_EMAIL");
      else if(varName.equals("FROM_EMAIL")) locVal = LocalizedText.getLocalizedString("FROM_EMAIL");
      else if(varName.equals("CC_EMAIL")) locVal = LocalizedText.getLocalizedString("CC_EMAIL");
      else if(varName.equals("BCC_EMAIL")) locVal = LocalizedText.getLocalizedString("BCC_EMAIL");
      else if(varName.equals("DATA_SIZE")) locVal = LocalizedText.getLocalizedString("DATA_SIZE");
      else if(varName.equals("MESSAGE_ID")) locVal = LocalizedText.getLocalizedString("MESSAGE_ID");
      return locVal;
    }
    
    /**
    This method is called by base abstract class to initialize the adapter for read operations.
    */
    protected void initAdapterForRead() {
    }

    /**
    This method is called by base abstract class to initialize the adapter for write operations.
    */
    protected void initAdapterForWrite() {
    }

	/**
	 * Read modes: the body only; the first attachment as the data; or all attachments saved to
	 * disk with the body still returned as the data. getReadType picks one from the
	 * READ_FROM_ATTACHMENT attribute.
	 */
	public enum Action { FROM_BODY, FROM_FIRST_ATTACHMENT, SAVE_ATTACHMENTS };
    
    /**
     * Current read mode. It is reassigned only when a read connects, so it keeps its value for as
     * long as the client stays connected.
     */
    public Action readAs = Action.FROM_BODY;
    
    /**
    This method reads the next unprocessed email and returns its data.
    @return DataStream
    */
    public DataStream readDataFromAdapter()
      throws Exception {

      // Works in three stages. It connects if needed and reports the outcome, picks the next
      // message not yet processed in this session, then extracts data according to readAs and
      // publishes message details as workflow variables before applying the after-read action. It
      // returns the DataStream field, or null when no unprocessed message remains, and in that
      // case clears hasMoreData.
      Date receivedDate = null;
    	
      Log.debug(getWfKey(), getClass(), "<EmailAdapter> Getting next Data Stream");
      try {
        Message message = null;	
        com.microsoft.graph.models.Message msGraphMessage = null;
        
        // Reset first, so a call that finds nothing or reuses an existing connection reports zero
        // outstanding messages unless the connect step below sets a count.
        setNumOfOutstandingFiles(0);

        // The session keeps this set per workflow item across reads; a key for each accepted
        // message is added below, which is how repeated polls skip mail they have already handed
        // on.
        Set processedFiles = (Set)wfSession.getProcessedFiles(wfItemId);

        // Kept in the field, so a later read reuses its connection and skips the setup block.
        if (emailClient == null) {
          emailClient = new EmailClient();
        }
        
        // Starts each read at zero, so a message that yields no data does not show the previous
        // message's size.
        wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "0");
        int messageCount = 0;
        
        // Setup runs only when the client is not connected; every setting it reads is cached in
        // fields for later reads on the same connection.
        if (!emailClient.isConnected()) {
          String id = wfItem.getId();

          // MAIL_TYPE is taken as stored, without session-variable expansion, unlike the server
          // and credential attributes.
          protocol = (String) getAdapterAttributeMap().get("MAIL_TYPE");
          mailServer = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CONNECTIONSTRING"), "CONNECTIONSTRING");
          userName = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("USERNAME") ,"USERNAME");
          pwd = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("PASSWORD") ,"PASSWORD");
          String readType = (String)getAdapterAttributeMap().get("READ_FROM_ATTACHMENT");
          
          // Sets readAs from the attribute; because this sits inside the connect block, a mode
          // change takes effect only on the next connect.
          getReadType(readType);
          
          authType = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("AUTH_TYPE"), "AUTH_TYPE");
          tenantId = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("TENANT_ID"), "TENANT_ID");
          clientId = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CLIENT_ID"), "CLIENT_ID");
          clientSecret = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CLIENT_SECRET"), "CLIENT_SECRET");
          credentialJson = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CREDENTIALS_JSON"), "CREDENTIALS_JSON");
          refreshToken = expandWithSessionVars(id, (String) getAdapterAttributeMap().get("REFRESH_TOKEN"), "REFRESH_TOKEN");

          // With OUTLOOK_OAUTH2 on Graph, the client gets the tenant, client id and secret in this
          // map and authenticates itself. For the other protocols an access token is fetched here
          // and passed to connect instead; BASIC_AUTH fetches nothing.
          Map<String, String> msGraphProps = new HashMap<>();
          String authToken = null;
          try {            
            if("OUTLOOK_OAUTH2".equals(authType)){
        	  
        	  if("MS_GRAPH".equals(protocol)){
        		msGraphProps.put("TENANT_ID", tenantId);
        		msGraphProps.put("CLIENT_ID", clientId);
        		msGraphProps.put("CLIENT_SECRET", clientSecret);
        		        		
        	  }else {
        		authToken = getAuthTokenOutlook(tenantId, clientId, clientSecret);
        	  }
            }else if("GOOGLE_OAUTH2".equals(authType)){
              authToken = getAuthTokenGoogle(wfItem, credentialJson, refreshToken);
            }
          }catch(Exception e) {          
            e.printStackTrace();
          }

          // The stored action goes through getLocalizedString before being compared with the plain
          // keys SEEN and DELETED below.
          afterReadAction = LocalizedText.getLocalizedString((String) getAdapterAttributeMap().get("AFTER_READ_ACTION"));
          // Any action whose first four characters are SEEN collapses to exactly SEEN, so for
          // example SEENX becomes SEEN and the later equality checks match it.
          if(StringUtils.substring(afterReadAction, 0, 4).equals("SEEN")) afterReadAction = StringUtils.substring(afterReadAction, 0, 4);

          emailStatusType  = LocalizedText.getLocalizedString((String) getAdapterAttributeMap().get("GET_EMAIL_TYPE"));
          
	      // A missing or empty folder type is derived from the after-read action: with SEEN only
	      // RECENT mail is read, otherwise ALL mail.
	      if((emailStatusType == null) || (emailStatusType != null && emailStatusType.length() == 0)) {
	    	if("SEEN".equals(afterReadAction)) emailStatusType  = "RECENT";
	    	else emailStatusType = "ALL";
	      }

	      if(readAs.equals("TRUE")){
	        asAttachment = true;
	      }

	      // The status line shows protocol, server and user but not the password; when any of
	      // those three is null it shows the not-set key instead, and connect is still attempted.
	      StringBuffer connectionBuffer = new StringBuffer();
	      if (protocol != null && mailServer != null && userName != null) {
	        connectionBuffer.append(LocalizedText.encodeKey("FRG_CONNECTING_"));
	        connectionBuffer.append(protocol);
	        connectionBuffer.append(LocalizedText.encodeKey("_SERVER_"));
	        connectionBuffer.append(mailServer);
	        connectionBuffer.append(" " + LocalizedText.encodeKey("USERNAME"));
	        connectionBuffer.append(" "+userName);
	      }
	      else connectionBuffer.append(LocalizedText.encodeKey("ERR_EMAIL_NOT_SET"));
	      getWorkFlowItem().appendStatusMessage(connectionBuffer.toString());

	      // Only the text TRUE, in any letter case, turns SSL or TLS on; a missing attribute means
	      // off.
	      boolean useSsl = "TRUE".equalsIgnoreCase((String) getAdapterAttributeMap().get("SSL"));
	      boolean useTls = "TRUE".equalsIgnoreCase((String) getAdapterAttributeMap().get("TLS"));

	      // After connect, both the response and the message count come from the client; the count
	      // feeds REMAINING_FILES below.
	      emailClient.connect(protocol, mailServer, userName, pwd, useSsl, useTls, authType, authToken, msGraphProps);        	  
	      emailResponse = emailClient.getResponse();
          messageCount = emailClient.getMessageCount();
          setNumOfOutstandingFiles(messageCount);

	      // A missing or non-positive response ends the read and marks no more data. A null server
	      // or a null reason gives the not-set error; otherwise the server and reason are
	      // reported, with an address-and-port hint added when the reason mentions connect or
	      // timed.
	      if (emailResponse == null || !emailResponse.isPositiveCompletion()) {
            String status = "";
            if (emailResponse != null) status = emailResponse.getMessage();
            setHasMoreData(false);
            if (mailServer == null || status == null) throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_NOT_SET"));
            else {
              if (status.toLowerCase().indexOf("connect") != -1 || status.toLowerCase().indexOf("timed") != -1) {
                status = status + "\n\n" + LocalizedText.encodeKey("ERR_CHK_EMAIL_ADDRPORT");
              }
              throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_UNABLE_TO_CONNECT_") +" "+
		                                        mailServer+
		                                        "\n"+
		                                        LocalizedText.encodeKey("_REASON_")+
		                                        " "+
		                                        status);
            }
          }
        }        
        
        // Loops until a message whose key is new to processedFiles turns up; messages already seen
        // are skipped with continue.
        boolean checkNextEmail = true;
        int checkedEmailCount = 0;
        while (checkNextEmail) {
          // POP3 fetches without a status filter; every other protocol passes emailStatusType, and
          // the Graph and general branches make the same call.
          if ("POP3".equalsIgnoreCase(protocol)) {        	
            emailReader = emailClient.getNextMessage();   
          }else if ("MS_GRAPH".equalsIgnoreCase(protocol)) {        	  
            emailReader = emailClient.getNextMessage(emailStatusType);             
          }else {        	  
            emailReader = emailClient.getNextMessage(emailStatusType);          	 
          }

          // Ends the read when the client has no more messages or the skip counter passes 10000.
          // The counter is tested before it is incremented, so after 10001 skipped messages the
          // next fetched one is not examined.
          if(emailReader == null || checkedEmailCount > 10000){
            Log.debug(getWfKey(), getClass(), LocalizedText.encodeKey("MSG_EMAIL_NO_MSG"));
            setHasMoreData(false);
            setNumOfOutstandingFiles(0);
            return null;
          }
          
  		  // messageCount is non-zero only when this call connected, so the reported remainder is
  		  // the server count minus the message now being read: 5 waiting gives 4. On a reused
  		  // connection it stays at the zero set above.
  		  if(messageCount > 0) setNumOfOutstandingFiles(messageCount -1);

          checkedEmailCount++;
          
		  // For Graph the key is the subject, the message id and every header value joined
		  // together. Each header is also copied into the workflow variables under its own name,
		  // even when the message is then skipped as a duplicate.
		  if ("MS_GRAPH".equalsIgnoreCase(protocol)) {
        	msGraphMessage = emailReader.getMsGraphMsg(); 
        	StringBuilder sb = new StringBuilder();    	  
      	    if(msGraphMessage != null) {
    		  sb.append(msGraphMessage.subject).append(msGraphMessage.id);
    		  if(msGraphMessage.internetMessageHeaders != null) {
    			for(InternetMessageHeader hdr : msGraphMessage.internetMessageHeaders) {    			  
    			  sb.append(hdr.value);                
                  wfSession.addWfItemVar(wfItem.getId(), hdr.name, hdr.value);
    			}      		  
      		  }
      	    }

            // skip messages that were already processed
            if(!processedFiles.add(sb.toString())) continue;
            // Reached only when add returned true, which happens for a key not already in the set;
            // the first new message ends the loop.
            checkNextEmail = false;
		  }else {
        	// For POP3 and IMAP the key is the subject followed by every header value in order;
        	// headers are copied to workflow variables as they are read, before the duplicate
        	// check.
        	message = emailReader.getMessage();
            Enumeration headers = message.getAllHeaders();

            StringBuilder sb = new StringBuilder();
            sb.append(message.getSubject());
            while (headers.hasMoreElements()) {
              Object obj = (Object)headers.nextElement();
              if (obj != null && obj instanceof javax.mail.Header) {
                Header h = (Header)obj;
                sb.append(h.getValue());
                //add headers to wf session variables
                wfSession.addWfItemVar(wfItem.getId(), h.getName(), h.getValue());
              }
            }
            // Same duplicate rule as the Graph branch: a key already in the set skips to the next
            // message.
            if(!processedFiles.add(sb.toString())) continue;
            checkNextEmail = false;
		  }
        }

        // Stays empty unless a body is read below.
        String body = "";
        // Getting the attachments of the e-mail
        if (readAs == Action.FROM_FIRST_ATTACHMENT || readAs == Action.SAVE_ATTACHMENTS) {         	

          // Both attachment modes save every attachment to disk. FROM_FIRST_ATTACHMENT also turns
          // the first saved file into the data, while SAVE_ATTACHMENTS only records DATA_FOUND.
          if ("MS_GRAPH".equalsIgnoreCase(protocol)) {        	
        	Log.debug(getWfKey(), getClass(), "Message  <Subject:" + msGraphMessage.subject + " Body:" + msGraphMessage.body + " From:" + msGraphMessage.from);

            // Graph signals attachments through the hasAttachments flag and the expanded
            // attachment page; a flagged message whose page is missing or empty saves nothing and
            // sets no attachment variables.
            if(msGraphMessage.hasAttachments){
              AttachmentCollectionPage attachments = msGraphMessage.attachments;
          	  if(attachments != null && !attachments.getCurrentPage().isEmpty()) {
                Log.debug(getWfKey(), getClass(), "Attachments in message " + msGraphMessage.id + ":");
                // read attachments
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_EMAIL_SEARCH_ATTACH"));

                Log.debug(getWfKey(), getClass(), LocalizedText.encodeKey("_FRG_EMAIL_PROCESS_ATTACH"));
                // Downloads every page of file attachments for this message id into the
                // transaction's attachment directory and returns the saved files in page order.
                List tempInFiles = processMSGraphAttachments(attachments, emailReader, msGraphMessage.id);

                if(readAs == Action.FROM_FIRST_ATTACHMENT)  dataStream = getAttachmentToProcess(tempInFiles); // this will make dataStream if data found
                else {
                  // In SAVE_ATTACHMENTS mode this DATA_FOUND reflects only whether any file was
                  // saved; it is overwritten later from the body's DataStream size once the body
                  // has been read.
                  if(tempInFiles.size() > 0)
                    wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "TRUE");
                  else wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
                }          	  
          	 }
             
          	} else {          	
              Log.debug(getWfKey(), getClass(), "No attachments found in message: " + msGraphMessage.id);
          	}
      	  
        }else {

        	// For POP3 and IMAP every attachment part comes from the reader, and the search status
        	// is logged even when the list turns out empty.
        	ArrayList attachments = emailReader.getAllAttachments();
        	// read attachments
        	getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_EMAIL_SEARCH_ATTACH"));
        	
        	Log.debug(getWfKey(), getClass(), LocalizedText.encodeKey("_FRG_EMAIL_PROCESS_ATTACH"));
            List tempInFiles = processAttachments(attachments);
            if(readAs == Action.FROM_FIRST_ATTACHMENT)  dataStream = getAttachmentToProcess(tempInFiles); // this will make dataStream if data found
            else {
              if(tempInFiles.size() > 0)
                wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "TRUE");
              else 
            	  wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
            }          	  
        }
      }
      
      // The body is read for FROM_BODY and also for SAVE_ATTACHMENTS, so in the latter mode the
      // returned data is the body while the attachments stay on disk.
      if (readAs == Action.FROM_BODY || readAs == Action.SAVE_ATTACHMENTS) {
    	//read body
    	
    	if ("MS_GRAPH".equalsIgnoreCase(protocol)) {
       	  if(Log.isDebug(getClass())) {      	  
            Log.debug(getClass(), "Message  <Subject:" + msGraphMessage.subject + " Body:" + msGraphMessage.body + " From:" + msGraphMessage.from);
          }
          // read body
       	  getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_EMAIL_SEARCH_PROCESS"));
       	  // Graph supplies a single body, whose content may be text or HTML depending on the
       	  // message; it is written out as received.
       	  body = msGraphMessage.body.content;
	      // Attachments are not read in this mode; the first page is only counted so the status
	      // shows a warning.
	      if (msGraphMessage.hasAttachments) {
	        if(msGraphMessage.attachments != null && !msGraphMessage.attachments.getCurrentPage().isEmpty()) {
	          getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("WRN_EXTRA_ATTACHMENTS")+" = ("+msGraphMessage.attachments.getCurrentPage().size()+")");
	        }	      
	      } else {
	        if(Log.isDebug(getClass())) Log.debug(getWfKey(), getClass(), "No attachments found in message: " + msGraphMessage.id);	      
	      }
	      // processBody writes the text to a temporary file and sets dataStream; a null body
	      // leaves dataStream as it was.
	      if (body != null) processBody(body);

    	}else {
    	
    	  if(Log.isDebug(getClass())) {
            Log.debug(getWfKey(), getClass(), "MSG_EMAIL_FROM_BODY");
          }
    	
    	
    	// read body
    	getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_EMAIL_SEARCH_PROCESS"));
        // Plain text is preferred and the HTML part is used only when no plain part exists; a
        // message with neither leaves body null, which processBody ignores.
        body = emailReader.getNextPlainBodyPart();
        	
        // Attachments are only counted here, to warn that they are not part of the data.
        ArrayList attachments = emailReader.getAllAttachments();
        if (attachments!=null && attachments.size()>0) {
          getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("WRN_EXTRA_ATTACHMENTS")+" = ("+attachments.size()+")");
        }
        // if no plain text body part was found, look for HTML body part
        if (body == null) {
          body = emailReader.getNextHTMLBodyPart();
        }
        
        processBody(body);
      }
    }         
      
      // Publishes message details for Graph. The values come from the emailAddress name field, so
      // FROM_EMAIL, FROM_DISPLAY_EMAIL and TO_EMAIL all hold display names rather than mailbox
      // addresses.
      if ("MS_GRAPH".equalsIgnoreCase(protocol)) {
    	EmailAddress addressFromArr = msGraphMessage.from.emailAddress;
        List<Recipient> addressToArr = msGraphMessage.toRecipients;
     	  
        List<Recipient> addressCCArr = msGraphMessage.ccRecipients;

        // Add remaining files to workflow session vars
	    wfSession.addWfItemVar(wfItem.getId(), "REMAINING_FILES", "" + getNumOfOutstandingFiles());
        // Add email date to workflow session vars
	    if (msGraphMessage.receivedDateTime != null) {
		  // The offset timestamp is converted through epoch milliseconds into a Date; when
		  // receivedDateTime is missing, receivedDate remains null.
		  long epochMilli = msGraphMessage.receivedDateTime.toInstant().toEpochMilli();
          // Convert epochMilli to a Date object
          receivedDate = new Date(epochMilli);  
	    }
	        
	    wfSession.addWfItemVar(wfItem.getId(), "SUBJECT", msGraphMessage.subject);
	    wfSession.addWfItemVar(wfItem.getId(), "EMAIL_DATE", DateUtil.formatDateMMddyyyyHHmm(receivedDate));
	    wfSession.addWfItemVar(wfItem.getId(), "FROM_EMAIL", addressFromArr.name);
	    wfSession.addWfItemVar(wfItem.getId(), "FROM_DISPLAY_EMAIL", addressFromArr.name);
        // Recipient names are joined with commas, so names Ann and Bob give Ann,Bob. The outer
        // String.join has a single element and returns that text unchanged, and a null name
        // appears as the text null through String.valueOf.
        String toEmails = String.join(",", addressToArr.stream()
                .map(r -> String.valueOf(r.emailAddress.name))  // Recipient's name
                .collect(Collectors.joining(",")));
              
        wfSession.addWfItemVar(wfItem.getId(), "TO_EMAIL", toEmails);     

        // The identifier is the sender name, a comma, then the recipient list; any failure is only
        // logged at debug level, so the read continues.
        try {
          if (wfItem != null) {
            wfItem.setIdentifier(addressFromArr.name + "," + addressToArr.stream()
                    .map(r -> String.valueOf(r.emailAddress.name))
                    .collect(Collectors.joining(",")));
          }
        }catch (Exception ex) {
          if(Log.isDebug(getClass())){
            Log.debug(getClass(), "getConnection() calling wfItem.setIdentifier() error: ", ex);
          }
        }	        
	            
        // BCC_EMAIL is removed directly from the item's variable map, so a value left there, for
        // example by an earlier send, is not reported with a received message.
        StatusContainer sc = wfItem.getStatusContainer();
        Map hm = sc.getWfItemVariables();
        hm.remove("BCC_EMAIL");
        // CC variables are written only when CC recipients exist; otherwise this read does not
        // touch them.
        if (addressCCArr!=null && !addressCCArr.isEmpty()) {
          wfSession.addWfItemVar(wfItem.getId(), "CC_EMAIL", String.join(",", addressCCArr.stream()
                  .map(r -> String.valueOf(r.emailAddress.name))  // Recipient's name
                  .collect(Collectors.joining(","))));
          wfSession.addWfItemVar(wfItem.getId(), "CC_DISPLAY_EMAIL", String.join(",", addressCCArr.stream()
                  .map(r -> String.valueOf(r.emailAddress.name))  // Recipient's name
                  .collect(Collectors.joining(","))));
        }
	            
	    //Action to be taken on the messages
	    if("DELETED".equals(afterReadAction) || afterReadAction == null || (afterReadAction != null && afterReadAction.length() == 0)){
	      // A null, empty or DELETED action deletes the message. SEEN sets the seen flag, and any
	      // other action archives the message on Graph.
	      emailReader.deleteMessage();
        }else if("SEEN".equals(afterReadAction)){
          try {
            emailReader.setFlag(Flags.Flag.SEEN, true);
          }
          catch (Exception e) {
            // A flag failure aborts the read; the message's key is already in processedFiles by
            // this point, so later reads in the session skip it.
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_SET_FLAG"), e);
          }
        }else if("MS_GRAPH".equalsIgnoreCase(protocol)){
          try {
    	    // Archiving is the Graph-only fallback for actions that are neither delete nor SEEN.
    	    emailReader.archiveMessage();
    	  }
    	  catch (Exception e) {
    	    throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_ARCHIVE"), e);
    	  }
        }
	            
	    // DATA_SIZE and DATA_FOUND are taken from the final DataStream, overriding values set
	    // while saving attachments; DATA_FOUND is TRUE only for a size above zero.
	    if(dataStream != null){
	      long dataSize = dataStream.getDataStreamSize();
	      if (wfItem != null){
	        wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dataSize);
	        if(dataSize > 0){
	          wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "TRUE");
	        }
	        else wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
	      }
	    }
      	
      }else {
          // POP3 and IMAP branch: JavaMail returns Address arrays, which the two helpers turn into
          // comma lists of bare addresses and of display names.
          Address[] addressFromArr = message.getFrom();
	        Address[] addressToArr = message.getRecipients(Message.RecipientType.TO);
	        Address[] addressCCArr = message.getRecipients(Message.RecipientType.CC);
	        
	        // Add remaining files to workflow session vars
	        wfSession.addWfItemVar(wfItem.getId(), "REMAINING_FILES", "" + getNumOfOutstandingFiles());
	        // Add email date to workflow session vars
	        receivedDate = message.getReceivedDate();
	        // A message without a received date, as POP3 messages in JavaMail usually are, gets
	        // the current time, so EMAIL_DATE is always filled in this branch.
	        if(receivedDate == null) receivedDate = new Date();
	        wfSession.addWfItemVar(wfItem.getId(), "SUBJECT", message.getSubject());
	        wfSession.addWfItemVar(wfItem.getId(), "EMAIL_DATE", DateUtil.formatDateMMddyyyyHHmm(receivedDate));
	        wfSession.addWfItemVar(wfItem.getId(), "FROM_EMAIL", createEmailStringFromAddressArray(addressFromArr));
	        wfSession.addWfItemVar(wfItem.getId(), "FROM_DISPLAY_EMAIL", createDisplayEmailStringFromAddressArray(addressFromArr));
	        wfSession.addWfItemVar(wfItem.getId(), "TO_EMAIL", createEmailStringFromAddressArray(addressToArr));        
	        try {
	          if (wfItem != null) {
	            // Here the identifier is built from bare addresses rather than the display names
	            // used on Graph.
	            wfItem.setIdentifier(createEmailStringFromAddressArray(addressFromArr) + "," + createEmailStringFromAddressArray(addressToArr));
	          }
	        }
	        catch (Exception ex) {
	          if(Log.isDebug(getClass())) Log.debug(getClass(), "getConnection() calling wfItem.setIdentifier() error: ", ex);
	        }
	        
	        StatusContainer sc = wfItem.getStatusContainer();
	        Map hm = sc.getWfItemVariables();
	        // Same BCC removal and CC rule as the Graph branch.
	        hm.remove("BCC_EMAIL");
	        if (addressCCArr!=null && addressCCArr.length>0) {
	          wfSession.addWfItemVar(wfItem.getId(), "CC_EMAIL", createEmailStringFromAddressArray(addressCCArr));
	          wfSession.addWfItemVar(wfItem.getId(), "CC_DISPLAY_EMAIL", createDisplayEmailStringFromAddressArray(addressCCArr));
	        }
	        
	        //Action to be taken on the messages
	        if("DELETED".equals(afterReadAction) || afterReadAction == null || (afterReadAction != null && afterReadAction.length() == 0)){
                // Same after-read rule as Graph except that there is no archive step, so an
                // unrecognised action leaves the message on the server unchanged.
                emailReader.deleteMessage();
            }
	        else{
	          if("SEEN".equals(afterReadAction)){
	          try {
	        	emailReader.setFlag(Flags.Flag.SEEN, true);
	          }
	          catch (Exception e) {
	            throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_SET_FLAG"), e);
	          }
	        }
	      }	            

	      // Same DATA_SIZE and DATA_FOUND rule as the Graph branch, applied to whichever stream
	      // the chosen mode produced.
	      if(dataStream != null){
	        long dataSize = dataStream.getDataStreamSize();
	        if (wfItem != null){
	          wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dataSize);
	          if(dataSize > 0){
	            wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "TRUE");
	          }
	          else wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
	        }
	      }
      }      
    }
    catch (BridgeGateException be) {
      // Adapter errors are logged and rethrown unchanged, and hasMoreData is cleared so this read
      // is reported as the last.
      Log.error(getWfKey(), getClass(), be.getMessage(), be);
      setHasMoreData(false);
      throw be;
    }
    catch (Exception e) {
      // Any other exception is wrapped. The prefix key is followed by the server name, or the
      // not-set key when no server was configured, then the original message: server X and message
      // Y give the prefix followed by X Y.
      Log.error(getWfKey(), getClass(), e.getMessage(), e);
      setHasMoreData(false);
      
      String mailMsg1 = mailServer;
      if (mailMsg1 == null) mailMsg1 = LocalizedText.encodeKey("ERR_EMAIL_NOT_SET");

      if (e.getMessage() != null) mailMsg1 = mailMsg1 + " " + e.getMessage();
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_PREP_TRANSLATE_")+ mailMsg1, e);
    }    
    
    // May be null when the chosen mode produced no data, and the field can still hold a stream set
    // by an earlier read, since it is not cleared here.
    return ( dataStream );

  }

  /**
   * Maps READ_FROM_ATTACHMENT to readAs, ignoring letter case. Null or FROM_EMAIL gives FROM_BODY;
   * FROM_FIRST_ATTACHMENT or TRUE gives the first-attachment mode; SAVE_ATTACHMENTS saves all;
   * FALSE gives the body. Any other value leaves readAs as it was.
   */
  private void getReadType(String readType) {
    if(readType != null && !readType.equalsIgnoreCase("FROM_EMAIL"))  {
      if(readType.equalsIgnoreCase("FROM_FIRST_ATTACHMENT"))  readAs = Action.FROM_FIRST_ATTACHMENT;
      else if(readType.equalsIgnoreCase("SAVE_ATTACHMENTS"))  readAs = Action.SAVE_ATTACHMENTS;
      else if(readType.equalsIgnoreCase("TRUE")) readAs = Action.FROM_FIRST_ATTACHMENT;    
      else if(readType.equalsIgnoreCase("FALSE")) readAs = Action.FROM_BODY;
    }
    else readAs = Action.FROM_BODY;
  }

  /**
   * Saves each FileAttachment of the message to disk, fetching the raw bytes of each one and
   * following next-page links until none remain; other attachment kinds are only logged. It
   * returns the saved files, records the folder and the number downloaded, and wraps any failure
   * in a BridgeGateException.
   */
  private List processMSGraphAttachments(AttachmentCollectionPage attachments, EmailReader emailReader, String messageId) throws Exception {
    
	List fileList = new ArrayList();

	String attachmentDirectory = null;
    int attachNum = 0;

    try{
      if (attachments != null && !attachments.getCurrentPage().isEmpty()) {

        if (attachmentDirectory == null) {
          // The directory is account, workflow group, archive date string, attachments, then
          // transaction id, joined with slashes and passed to FileUtil.makeFilePath; every
          // attachment of the transaction lands in that one folder.
          Transaction trans = wfSession.getTransaction();
          StringBuilder path = new StringBuilder();
          path.append(trans.getAccountName()).append("/").append(trans.getWorkflowGroupName()).append("/")
                  .append(FileUtil.getArchiveDateString(wfSession.getArchiveDate())).append("/attachments/")
                  .append(trans.getTransactionId());

          attachmentDirectory = FileUtil.makeFilePath(path.toString());
        }

        // walk through all pages of attachments
        while (attachments != null) {
            // An empty page is skipped, but its next-page link is still followed.
            if (attachments.getCurrentPage() != null && !attachments.getCurrentPage().isEmpty()) {
            for (Attachment attachment : attachments.getCurrentPage()) {
                if(Log.isDebug(getClass())) {
	  	          Log.debug(getClass(), "  Attachment Name: " + attachment.name);
	  	          Log.debug(getClass(), "  Attachment ID: " + attachment.id);
	  	          Log.debug(getClass(), "  Attachment Content Type: " + attachment.contentType);
                }

              // Only FileAttachment items carry file content in Graph; item and reference
              // attachments fall through to the else branch and are not saved.
              if (attachment != null && attachment instanceof FileAttachment){

            	FileAttachment fileAttachment = (FileAttachment) attachment;               
                // Builds the attachment's request URL and appends /$value, which in Graph returns
                // the raw attachment bytes instead of JSON metadata, then streams the result with
                // the reader's client.
                InputStream attachmentContent = new FileAttachmentStreamRequestBuilder(emailReader.getGraphClient().users(EmailReader.getUserID()).messages(messageId).attachments(attachment.id).buildRequest().getRequestUrl().toString()+"/$value", emailReader.getGraphClient(), null).buildRequest().get();           
                if (attachmentContent != null) {
                  if(Log.isDebug(getClass())) {
                    Log.debug(getClass(), "⬇ Downloading File: " + fileAttachment.name);
                  }
                  // Save file
                  if(++attachNum == 1){
                	// attachNum counts only attachments that returned content, so FILENAME is the
                	// original name, before path stripping, of the first attachment actually
                	// downloaded.
                	String sentFileName = attachment.name;
                	wfSession.addWfItemVar(wfItem.getId(), "FILENAME", sentFileName);                 
                  }

		          // Path parts in the name are stripped so the file lands directly in the
		          // attachment directory, and the full path is then expanded with session
		          // variables.
		          String fileName = attachmentFileName(attachment.name);                  
                  
		          String attachmentPath = attachmentDirectory + "/" + fileName;                  
                  fileName = expandWithSessionVars(wfItemId, attachmentPath, "FILENAME");

                  FileUtil.checkDirectoryPath(fileName);
                  File file = new File(fileName);
                  fileList.add(file);

                  // Copies byte by byte through buffered streams. Try-with-resources closes both
                  // streams, including the network stream, even when the copy fails, and a file
                  // already at that path is overwritten.
                  try (BufferedInputStream partStream = new BufferedInputStream(attachmentContent);
                		  BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file));) {                    

                      int dataByte;

                      while ((dataByte = partStream.read()) != -1) {
                        fileOut.write((byte) dataByte);
                      }

                      fileOut.flush();
                  }
                }                
              } else {
            	if(Log.isDebug(getClass())) {
                  Log.debug(getClass(), "📄 Non-file attachment detected: " + attachment.name);
            	}
              }
            }
          }

          // getNextPage returns a request builder when the server reported more attachments, and
          // null ends the walk.
          if(attachments.getNextPage() != null) {
              attachments = attachments.getNextPage().buildRequest().get();
          } else {
              attachments = null;
          }
        }
      }
    }catch (Exception e) {
        e.printStackTrace();
        throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_PROCESS_ATTACH"), e);
    }

    // The folder variable is empty when the first page held no attachments, because the directory
    // is built only after that check.
    if (attachmentDirectory != null && !attachmentDirectory.isEmpty()) {
      wfSession.addWfItemVar(wfItem.getId(), "EMAIL_ATTACHMENT_FOLDER", attachmentDirectory);
    }
    else wfSession.addWfItemVar(wfItem.getId(), "EMAIL_ATTACHMENT_FOLDER", "");

    // Counts downloaded file attachments only, so skipped non-file attachments are not included.
    wfSession.addWfItemVar(wfItem.getId(), "EMAIL_NUMBER_OF_ATTACHMENTS", attachNum);

    return fileList;
  }
  
  /**
   * POP3 and IMAP counterpart: writes each MIME part to the transaction's attachment directory and
   * returns the files in order. Here the count includes every part, whether or not it has a file
   * name.
   */
  private List processAttachments(ArrayList attachments) throws Exception {
    // Write each attachment to the attachment directory
	
	List fileList = new ArrayList();

    String attachmentDirectory = null;
    int attachNum = 0;
    try {
      Iterator itr = attachments.iterator();
      while (itr.hasNext()) {
        ++attachNum;
        Part part = (Part) itr.next();
        // Part names may be MIME encoded-words, so MimeUtility decodes them into readable text
        // first; a part without a name keeps null.
        String partFileName = part.getFileName() == null ? null : MimeUtility.decodeText(part.getFileName());

        if(attachNum == 1){
        	String sentFileName = partFileName;
        	// only the first attachment's name is shown in the outputs
        	wfSession.addWfItemVar(wfItem.getId(), "FILENAME", sentFileName);
        }
        // attachments are written to local disk
        if (attachmentDirectory == null) {
          // The directory is computed once, on the first part, and then reused; with no parts it
          // stays null and the folder variable is set empty.
          Transaction trans = wfSession.getTransaction();
          StringBuilder path = new StringBuilder();
          path.append(trans.getAccountName()).append("/")
                  .append(trans.getWorkflowGroupName()).append("/")
                  .append(FileUtil.getArchiveDateString(wfSession.getArchiveDate()))
                  .append("/attachments/")
                  .append(trans.getTransactionId());
          attachmentDirectory = FileUtil.makeFilePath(path.toString());
        }

        String fileName = attachmentFileName(partFileName);
        String attachmentPath = attachmentDirectory +"/" + fileName;
        // Expansion runs on the full path, so variable markers in either the directory or the part
        // name are substituted.
        fileName = expandWithSessionVars(wfItemId, attachmentPath, "FILENAME");
        FileUtil.checkDirectoryPath(fileName);
        File file = new File(fileName);
        fileList.add(file);
        //writes the attachment to its file
        try (BufferedInputStream partStream = new BufferedInputStream(part.getInputStream());
        		BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file));) {
            int dataByte;
            // read one byte at a time from the partStream into the buffer
            while ((dataByte = partStream.read()) != -1) {
              String ascii = "" + (char) dataByte;
              
              fileOut.write((byte)dataByte);
            }
            fileOut.flush();
        }

      }
    }
    catch (Exception e) {
      // Any failure, including an I/O error on a single part, aborts the whole set; files already
      // written stay on disk.
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMAIL_PROCESS_ATTACH"), e);
    }

    if (attachmentDirectory != null && !attachmentDirectory.isEmpty()) {
      wfSession.addWfItemVar(wfItem.getId(), "EMAIL_ATTACHMENT_FOLDER", attachmentDirectory);
    }
    else wfSession.addWfItemVar(wfItem.getId(), "EMAIL_ATTACHMENT_FOLDER", "");

    wfSession.addWfItemVar(wfItem.getId(), "EMAIL_NUMBER_OF_ATTACHMENTS", attachNum);

    return fileList;
  }

  /**
   * Keeps only the text after the last slash or backslash, so names lose their folders whichever
   * separator they use: dir/sub\report.csv has separators at positions 3 and 7 and gives
   * report.csv. A name with no separator is returned whole, and null stays null.
   */
  private static String attachmentFileName(String name) {
    if (name == null) return null;
    int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return sep >= 0 ? name.substring(sep + 1) : name;
  }

  /**
   * Uses the first saved file as the data and records its length as DATA_SIZE; any further file
   * only triggers the extra-attachments warning. With an empty list the field keeps whatever it
   * already held, and that is what is returned.
   */
  private DataStream getAttachmentToProcess(List fileList) {
    if (fileList.size() > 0) {
      // use the first file as the attachment to process
      File file = (File) fileList.get(0);
      dataStream = new DataStream(file);
      wfSession.addWfItemVar(wfItemId, "DATA_SIZE", "" + file.length());
    }
    if (fileList.size() > 1) {
      // reporting there was more than one attachment
      wfSession.appendStatusMessage(LocalizedText.encodeKey("WRN_EXTRA_ATTACHMENTS"), wfItemId);
    }
    return dataStream;
  }
  
  /**
   * Writes the body text to a new file in the transaction's temporary I/O directory in the session
   * encoding and makes that file the DataStream. It returns false after logging when anything
   * fails, and true otherwise, including for a null body, which writes nothing.
   */
  private boolean processBody(String body){
    try {
      if (body != null) {
        //Create the filename
        SimpleDateFormat sdformatter = new SimpleDateFormat("yyyyMMddHHmmssss");
        // The pattern gives year, month, day, hour and minute, then seconds padded to four digits,
        // sixteen digits in all, so the name changes only once per second.
        String unftime = sdformatter.format(new Date()).toString();
        String fileName = unftime + ".txt";
        // Expansion here uses the adapter's ID attribute as the item key, while the attachment
        // paths use wfItemId.
        String id = (String) getAdapterAttributeMap().get("ID");
        fileName = expandWithSessionVars(id, FileUtil.getComGroupIOTemp(wfSession.getTransaction())+"/"+fileName, "FILENAME");            

        //Create the file that needs to be written out.	  
        File file = new File(fileName);
        // The writer uses the session encoding, the same setting writeDataToAdapter uses to decode
        // data for an inline body.
        BufferedWriter fo = UnicodeSupport.createBufferWriter(file, wfSession.getEncoding());

        Log.debug(getWfKey(), getClass(), LocalizedText.encodeKey("_FILE_") + file.getAbsolutePath() + LocalizedText.encodeKey("_BODY_") + body);
        fo.write(body);
        fo.flush();
        fo.close();
            
        // Create the datastream to be returned
        this.dataStream = new DataStream(file);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      Log.debug(getWfKey(), getClass(), LocalizedText.encodeKey("_EXCEPTION_") + e.getMessage());
      Log.debug(getWfKey(), getClass(), LocalizedText.encodeKey("ERR_EMAIL_UNABLE_TO_CONNECT_") + e.getMessage());
      return false;
    }
    return true;
  }

	/**
	 * Does nothing; the client and its connection stay in emailClient for the next read.
	 */
	public void closeDataCollector(boolean status){
	}

	/**
	This method sends the data as an email, in the body or as an attachment.
	@return boolean
	@param dc DataStream
	*/
	public boolean writeDataToAdapter(DataStream dc) throws Exception {
		// Builds one Email from the expanded adapter attributes and sends it. A From address and
		// at least one of To, CC or BCC are required; otherwise an error is appended unless one is
		// already predefined, and false is returned. The data goes inline after the body or as a
		// named attachment, a server rejection throws, and a successful send returns true.
		boolean success;
		Email emailModel = new Email();
	  
        //Create the emailClient.
	    if (emailClient == null) {
		  emailClient = new EmailClient();
	}
	    //Get the emailWrite from the client
	    emailOut = emailClient.getWriter();
	    String id = (String) attributeMap.get("ID");
        if(id == null) id = wfItem.getId(); // If it is null, use the item id as it is used when there is no id for doing variable expansion.

        //All of the variable values that might need expansion must get expanded
        emailModel.setMailServer(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CONNECTIONSTRING"), ""));
        // Address fields are expanded with an empty variable name and published before any check,
        // so a send that later fails validation still records them.
        emailModel.setMailTo(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("TO_EMAIL") ,""));
      	emailModel.setMailFrom(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("FROM_EMAIL") ,""));
      	emailModel.setMailCC(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CC_EMAIL"), ""));
      	emailModel.setMailBCC(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("BCC_EMAIL") ,""));
	    emailModel.setSubject(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("SUBJECT") ,""));
	    emailModel.setMessageIdOverride(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("MESSAGE_ID") ,""));

	    wfSession.addWfItemVar(wfItem.getId(), "TO_EMAIL", emailModel.getMailTo() );
	    wfSession.addWfItemVar(wfItem.getId(), "CC_EMAIL", emailModel.getMailCC() );
	    wfSession.addWfItemVar(wfItem.getId(), "BCC_EMAIL", emailModel.getMailBCC() );
	    wfSession.addWfItemVar(wfItem.getId(), "FROM_EMAIL", emailModel.getMailFrom() );
	    wfSession.addWfItemVar(wfItem.getId(), "SUBJECT", emailModel.getSubject() );

		try {
			// The sender and To list form the item identifier; a failure is only logged, at debug
			// level.
			if ( wfItem != null )
			{wfItem.setIdentifier(emailModel.getMailFrom() + "," + emailModel.getMailTo());
			}
		}
		catch(Exception ex) {
			if(Log.isDebug(getClass())){
			Log.debug(getClass(), "getConnection() calling wfItem.setIdentifier() error: ", ex);
			}
		}

	    // A missing flag means inline data, both for the model flag here and for the branch choice
	    // below.
	    String attFlag = (String) getAdapterAttributeMap().get("OUTPUT_AS_ATTACHMENT");

	    // The charset follows the session encoding, which is also used to decode the data for an
	    // inline body.
	    emailModel.setCharsetName(wfSession.getEncoding());

	    if("TRUE".equalsIgnoreCase(attFlag)){
	      emailModel.setAsAttachment(true);
	    }

	    // The raw attachment name is expanded only after the address checks pass.
	    String tempFileName = (String)getAdapterAttributeMap().get("FILENAME");

	    String sReqAuth = (String) getAdapterAttributeMap().get("REQUIRES_AUTHENTICATION");
	    if("TRUE".equalsIgnoreCase(sReqAuth)){
	      emailModel.setAuthRequired(true);
	    }
	    
	    String useSsl = (String) getAdapterAttributeMap().get("SSL");
	    if("TRUE".equalsIgnoreCase(useSsl)){
	      emailModel.setUseSsl(true);
	    }
	    
	    String useTls = (String) getAdapterAttributeMap().get("TLS");
	    if("TRUE".equalsIgnoreCase(useTls)){
	      emailModel.setUseTls(true);
	    }

	    emailModel.setUsername(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("USERNAME"), "USERNAME"));
	    emailModel.setPassword(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("PASSWORD"), "PASSWORD"));
	    // AUTH_TYPE is passed as stored, without expansion, while the OAuth fields are expanded
	    // like the other credentials.
	    emailModel.setAuthType((String) getAdapterAttributeMap().get("AUTH_TYPE"));
	    emailModel.setCredentials_json(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CREDENTIALS_JSON"), "CREDENTIALS_JSON"));
	    emailModel.setRefreshToken(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("REFRESH_TOKEN"), "REFRESH_TOKEN"));
	    emailModel.setClientId(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CLIENT_ID"), "CLIENT_ID"));
	    emailModel.setClientSecret(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("CLIENT_SECRET"), "CLIENT_SECRET"));
	    emailModel.setTenantId(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("TENANT_ID"), "TENANT_ID"));
	    emailModel.setProtocol(expandWithSessionVars(id, (String) getAdapterAttributeMap().get("MAIL_TYPE"), "MAIL_TYPE"));

	    String htmlContent = (String) getAdapterAttributeMap().get("HTML_CONTENT");
	    if("TRUE".equalsIgnoreCase(htmlContent)){
	      emailModel.setHtmlContent(true);
	    }
	    
	    // An empty or missing From stops the send with the missing-sender error; hasPredefError
	    // suppresses the message but not the false result.
	    if(emailModel.getMailFrom() == null || emailModel.getMailFrom().length() == 0){
	      if(!hasPredefError) wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_REQ_FROM_ADDR"));
	    	success = false;
	    }
	    else{
	      // Any one of To, CC or BCC being non-empty is enough to send, so a message with only BCC
	      // filled still goes out.
	      if((emailModel.getMailTo() != null && !emailModel.getMailTo().isEmpty()) || 
	    		  (emailModel.getMailCC() != null && !emailModel.getMailCC().isEmpty()) || 
	    		  (emailModel.getMailBCC() != null && !emailModel.getMailBCC().isEmpty())) {
	      // this check just goes through and expands the BridgeGate variables in the name
	      // as needed.
	        fileName = expandWithSessionVars(id, tempFileName, "FILENAME");
	        // A missing or empty expanded attachment name falls back to attachment.txt.
	        if(fileName == null || fileName.isEmpty()) fileName = "attachment.txt";
	          // To and the subject go through a second expansion before sending, and the published
	          // SUBJECT is refreshed with the result.
	          emailModel.setMailTo(expandWithSessionVars(id, emailModel.getMailTo() , "TO_EMAIL"));
	          wfSession.addWfItemVar(wfItem.getId(), "FILENAME", fileName );
	          emailModel.setSubject(expandWithSessionVars(id, emailModel.getSubject(), "" ));
	          wfSession.addWfItemVar(wfItem.getId(), "SUBJECT", emailModel.getSubject() );

	          // A missing or empty flag becomes FALSE, so the inline branch below is taken.
	          if(attFlag == null || attFlag.length() == 0){
	            attFlag = "FALSE";
	          }

	          // BODY may be held as a StringBuffer or a String, and a missing body becomes empty
	          // text.
	          Object tempObj = getAdapterAttributeMap().get("BODY");
	          StringBuffer body = null;

	          if(tempObj instanceof StringBuffer) body = (StringBuffer)tempObj;
	          else if(tempObj != null) body = new StringBuffer((String)tempObj);
	          else body = new StringBuffer("");

	          // Expanded into a fresh buffer, so appending the data below does not change the
	          // stored attribute object.
	          body= new StringBuffer(expandWithSessionVars(id, body.toString(), ""));

	          // Inline mode appends two newlines and then the whole DataStream decoded in the
	          // session encoding: body Hi and data ABC give Hi, a blank line, then ABC.
	          if("FALSE".equals(attFlag)){
	            body.append("\n\n" + dc.getAsString(wfSession.getEncoding()));
	          }
	          else{
	        	//Create a new hashmap and put file name and DataStream as pair.
	          	HashMap attachmentMap = new HashMap();
	          	// The single attachment is keyed by its expanded name; FILENAME and BODY are then
	          	// written back into the map returned by getAdapterAttributeMap with their expanded
	          	// values.
	          	attachmentMap.put(fileName, dc);
	          	emailModel.setAttachmentMap(attachmentMap);
	            getAdapterAttributeMap().put("FILENAME", fileName);
	            getAdapterAttributeMap().put("BODY", body.toString());
	          }
	          //Set body within the Email class
	          emailModel.setBody(body.toString());
	          Log.debug(getWfKey(), getClass(), "<EmailAdapter> Sending mail to " + emailModel.getMailTo() + " using " + emailModel.getMailServer());

	          // The status line names recipients and server, and adds the user name only when
	          // authentication is required.
	          StringBuffer connectionBuffer = new StringBuffer();
	          connectionBuffer.append(LocalizedText.encodeKey("FRG_SENDING_MAIL_TO"));
	          connectionBuffer.append(emailModel.getMailTo());
	          connectionBuffer.append(LocalizedText.encodeKey("FRG_SENDING_MAIL_SERVER"));
	          connectionBuffer.append(emailModel.getMailServer());
	          if (emailModel.isAuthRequired()) {
	            connectionBuffer.append(" " + LocalizedText.encodeKey("USERNAME"));
	            connectionBuffer.append(" "+emailModel.getUsername());
	          }
	          connectionBuffer.append(".<br>");

	          getWorkFlowItem().appendStatusMessage(connectionBuffer.toString());
	          // send the email to the mail server
	          emailOut.sendEmail(emailModel);

	          Log.debug(getWfKey(), getClass(), "Getting email date");
	          // Read after sendEmail, from the sent date held on the model.
	          wfSession.addWfItemVar(wfItem.getId(), "EMAIL_DATE", DateUtil.formatDateMMddyyyyHHmm(emailModel.getSentDate()));

	          Log.debug(getWfKey(), getClass(), "Set email date to " + wfSession.getWfItemVar(wfItem.getId(), "EMAIL_DATE"));

	          // Inline DATA_SIZE is the character length of the final body, so Hi plus two
	          // newlines plus ABC gives 7; attached mode uses the stream's size instead.
	          if("FALSE".equals(attFlag)){
	            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + body.length());
	          }
	          else{
	            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dc.getDataStreamSize());
	            emailModel.setCharsetName(wfSession.getEncoding());
	          }

	          // The writer's response decides the outcome; a non-positive one becomes a
	          // BridgeGateException naming recipient, server and reason.
	          emailResponse = emailOut.getResponse();
	          wfSession.addWfItemVar(wfItem.getId(), "MESSAGE_ID", emailModel.getSubject());

	          if (!emailResponse.isPositiveCompletion()) {
	            String errorMsg = LocalizedText.encodeKey("FRG_SENDING_MAIL_")+emailModel.getMailTo()+
	                LocalizedText.encodeKey("FRG_SENDING_MAIL_SERVER")+emailModel.getMailServer()+
	                LocalizedText.encodeKey("_REASON_")+emailResponse.getMessage();
	            Log.debug(getWfKey(), getClass(), errorMsg);
	            throw new BridgeGateException(errorMsg);
	          }
	            else {
	              Log.debug(getWfKey(), getClass(), "Email has been sent.");
	              success = true;
	            }

	        }
	        else {
	          // No recipient in any field: returns false with the recipient error, again unless a
	          // predefined error exists.
	          success = false;
	          if(!hasPredefError) wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_REQ_RECIPIENT_ADDR"));
	        }
	    }

	    return ( success );

	}

	/**
	This method creates a string for multiple email addresses in the provided array.
	@return String
	@param addressArr Address[]
	*/
	private static String createEmailStringFromAddressArray(Address[] addressArr) {
		// Joins the entries with commas, so two entries give first,second. An InternetAddress
		// contributes only its bare address; any other Address type falls back to toString because
		// the failing cast is caught. A null array gives an empty string.
		StringBuffer emailStringBuffer = new StringBuffer();
		if(addressArr != null){
			for(int i=0; i< addressArr.length; i++){
				if(emailStringBuffer.length() > 0)
					emailStringBuffer.append(",");
				
				Address address = addressArr[i];
				InternetAddress ia = null;
				String emailAdd = address.toString();
				// Sometimes the address is actually an instance of InternetAddress which
				// is why it might need to be cast to it to access the needed methods
				try {
					emailAdd = ((InternetAddress)address).getAddress();
				}
				catch(Exception e) {
				}
				emailStringBuffer.append(emailAdd);
			}
		}
		return emailStringBuffer.toString();
	}
	
	/**
	This method creates a string for multiple email addresses in the provided array 
	for display only.
	@return String
	@param addressArr Address[]
	*/
	private static String createDisplayEmailStringFromAddressArray(Address[] addressArr) {
		// Same joining, but takes the personal name; when an entry has none, its toString, which
		// includes the address, is used instead.
		StringBuffer emailStringBuffer = new StringBuffer();
		if(addressArr != null){
			for(int i=0; i< addressArr.length; i++){
				if(emailStringBuffer.length() > 0)
					emailStringBuffer.append(",");
				
				Address address = addressArr[i];
				InternetAddress ia = null;
				String emailAdd = address.toString();
				// Sometimes the address is actually an instance of InternetAddress which
				// is why it might need to be cast to it to access the needed methods
				try {
					emailAdd = ((InternetAddress)address).getPersonal();
					if ( emailAdd == null ) {
						emailAdd = address.toString();
					}
				}
				catch(Exception e) {
				}
				emailStringBuffer.append(emailAdd);
			}
		}
		return emailStringBuffer.toString();
	}
	
	
	/**
	Sends a test email using the settings in emailTest.properties.
	@param args java.lang.String[]
	*/
	public static void main(String[] args) throws Exception {
		// Loads emailTest.properties from the classpath root and sends one test message with those
		// settings, without any workflow session.
		InputStream propsStream = EmailAdapter.class.getResourceAsStream("/emailTest.properties");		
		Properties props = new Properties();
		props.load(propsStream);
        propsStream.close();
		
		testSend(props);
	}
	
	private static void testGet(Properties props) throws Exception {
	}
	
	private static void testSend(Properties props) throws Exception {
		// Follows the outbound path of writeDataToAdapter using plain properties, with no variable
		// expansion, address checks or workflow variables.
		Email emailModel = new Email();

		//Get email client to be able to send
		EmailClient emailClient = new EmailClient();
		EmailWriter emailOut = emailClient.getWriter();
		emailModel.setMailServer(props.getProperty("CONNECTIONSTRING", ""));
		emailModel.setMailTo(props.getProperty("TO_EMAIL", ""));
		emailModel.setMailFrom(props.getProperty("FROM_EMAIL", ""));

      	emailModel.setMailCC(props.getProperty("CC_EMAIL", ""));
      	emailModel.setMailBCC(props.getProperty("BCC_EMAIL", ""));
	    emailModel.setSubject(props.getProperty("SUBJECT", ""));
	    emailModel.setCharsetName(props.getProperty("ENCODING"));

	    String attFlag = props.getProperty("OUTPUT_AS_ATTACHMENT");
	    emailModel.setAsAttachment("TRUE".equalsIgnoreCase(attFlag));

	    String fileName = props.getProperty("FILENAME");
	    String sReqAuth = props.getProperty("REQUIRES_AUTHENTICATION");
	    emailModel.setAuthRequired("TRUE".equalsIgnoreCase(sReqAuth));

	    emailModel.setUsername(props.getProperty("USERNAME"));
	    emailModel.setPassword(props.getProperty("PASSWORD"));

	    String htmlContent = props.getProperty("HTML_CONTENT");
	    emailModel.setHtmlContent("TRUE".equalsIgnoreCase(htmlContent));

	    // Set message body
	    StringBuffer body = new StringBuffer(props.getProperty("BODY", ""));
	    // FILENAME must name a readable file; its content is either appended to the body using the
	    // ENCODING charset or attached under the file's own name.
	    File dataFile = new File(fileName);
	    if(!emailModel.isAsAttachment()){
	      body.append("\n\n" + UnicodeSupport.readFromFile(dataFile, emailModel.getCharsetName()));
	    }
	    else {
	      //create a new hashmap and put filename and data stream as pair
	      HashMap attachmentMap = new HashMap();

	      //Create the datastream
	      DataStream dc = new DataStream();
	      dc.setFile(dataFile);

	      attachmentMap.put( dataFile.getName() , dc);
	      emailModel.setAttachmentMap(attachmentMap);
	    }

	    //set Body within the email class
	    emailModel.setBody(body.toString());

	    // send the email to the mail server
	    emailOut.sendEmail(emailModel);
	      
	    //get the response
	    EmailResponse emailResponse = emailOut.getResponse();
	    // The result is printed to standard output instead of being thrown.
	    if (!emailResponse.isPositiveCompletion()) {
            String errorMsg = LocalizedText.getLocalizedString("FRG_SENDING_MAIL_")+emailModel.getMailTo()+
                                                         LocalizedText.getLocalizedString("FRG_SENDING_MAIL_SERVER")+emailModel.getMailServer()+
                                                         LocalizedText.getLocalizedString("_REASON_")+emailResponse.getMessage();
            System.out.println(errorMsg);
	    } else {
	        System.out.println("Email has been sent.");
	    }
	}

  /**
  This method is used to get the Inbound specific keys.
  @return ArrayList
  */
  public ArrayList getInboundSpecificKeys(){
    // Attribute keys for reading, including READ_FROM_ATTACHMENT, which getReadType interprets,
    // and the two status keys that are localized at connect time.
    ArrayList retVal  = new ArrayList();
    retVal.add("CONNECTIONSTRING");
    retVal.add("USERNAME");
    retVal.add("PASSWORD");
    retVal.add("MAIL_TYPE");
    retVal.add("GET_EMAIL_TYPE");
    retVal.add("AFTER_READ_ACTION");
    retVal.add("ZIP");
    retVal.add("READ_FROM_ATTACHMENT");    
    
    return retVal;
  }

  /**
  This method is used to get the Outbound specific keys.
  @return ArrayList
  */
  public ArrayList getOutboundSpecificKeys(){
    // Outbound keys include the address, body and attachment-name attributes that
    // writeDataToAdapter expands.
    ArrayList retVal  = new ArrayList();
    retVal.add("CONNECTIONSTRING");
    retVal.add("TO_EMAIL");
    retVal.add("FROM_EMAIL");
    retVal.add("CC_EMAIL");
    retVal.add("BCC_EMAIL");
    retVal.add("SUBJECT");
    retVal.add("OUTPUT_AS_ATTACHMENT");
    retVal.add("BODY");
    retVal.add("FILENAME");
    retVal.add("REQUIRES_AUTHENTICATION");
    retVal.add("USERNAME");
    retVal.add("PASSWORD");
    retVal.add("ZIP");
    retVal.add("FILE_NAME_WITHIN_ZIP"); 
    retVal.add("EMAIL_ATTACHMENT_FOLDER");
    return retVal;
  }
  
  /**
  This method is called by the base class to commit the adapter actions.
  @return boolean
  */
  public boolean commit(){
    // Returns false without doing anything; rollback and finalizeAction below behave the same way.
    return false;
  }

  /**
  This method is called by the base class to roll back the adapter actions.
  @return boolean
  */
  public boolean rollback(){
    return false;
   }

  /**
  This method is called by the base class to finalise the adapter actions.
  @return boolean
  */
  public boolean finalizeAction(){
    return false;
   }		
  
  /**
   * Builds the inbound form in display order, one AdapterArg per control. Each pairs a control
   * type and localized label with the attribute key it stores, and some carry a JavaScript handler
   * that the page uses to enable or disable dependent fields.
   */
  public List<AdapterArg> getInboundArgumentNames()
  {
    //This list does not contain FILENAMES
    List<AdapterArg> inboundArgumentNames = new ArrayList<AdapterArg>();
    AdapterArg argData ;
    
    //Getting Connection String for the adapter
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_MAIL_SERV"), "CONNECTIONSTRING", new String[] { "CONNECTIONSTRING" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);
    
    //Check box for SSL
    argData = new AdapterArg("CHECKBOX", 
    		LocalizedText.getLocalizedString("BTN_SSL"), 
    		"SSL", 
    		new String[] { "SSL" }, 
    		new String[] { "TRUE" }, 
    		"","");
    inboundArgumentNames.add(argData);
    
    //Check box for TLS
    argData = new AdapterArg("CHECKBOX", 
    		LocalizedText.getLocalizedString("BTN_TLS"), 
    		"TLS", new String[] { "TLS" }, 
    		new String[] { "TRUE" }, 
    		"","");
    inboundArgumentNames.add(argData);

    //Getting user email address for the adapter
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USR_EMAIL_ADDR"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);
    
    //Getting Authentication Type
    argData = new AdapterArg("SELECT", 
    		LocalizedText.getLocalizedString("LBL_AUTH_TYPE"), 
    		"AUTH_TYPE",
    		new String[] { "BASIC_AUTH", "GOOGLE_OAUTH2", "OUTLOOK_OAUTH2" },
    		new String[] { "AUTH_TYPE" }, new String[] { "" }, "",
    		" onchange='enableDisableForEmailAuthType();' ");
      // AUTH_TYPE offers BASIC_AUTH, GOOGLE_OAUTH2 and OUTLOOK_OAUTH2; readDataFromAdapter acts
      // only on the two OAuth values.
      inboundArgumentNames.add(argData);
    
    //Getting Password for the adapter
    argData = new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);

    //Getting credentials json file contents for the adapter
    argData = new AdapterArg("TEXTAREA", LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"), "CREDENTIALS_JSON", new String[] { "CREDENTIALS_JSON" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);

    //Getting refresh token for the adapter
    argData = new AdapterArg("TEXTAREA", LocalizedText.getLocalizedString("LBL_REFRESH_TOKEN"), "REFRESH_TOKEN", new String[] { "REFRESH_TOKEN" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);
    
    //Getting Tenant ID for the adapter
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TENANT_ID"), "TENANT_ID", new String[] { "TENANT_ID" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);
    
    //Getting Client ID for the adapter
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CLIENT_ID"), "CLIENT_ID", new String[] { "CLIENT_ID" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);
    
    //Getting Client Secret for the adapter
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CLIENT_SECRET"), "CLIENT_SECRET", new String[] { "CLIENT_SECRET" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);
    
    //Getting Mail Type
    argData = new AdapterArg("SELECT",
    		LocalizedText.getLocalizedString("LBL_PROTOCOL"),
    		"MAIL_TYPE",
    		new String[] { "POP3", "IMAP", "MS_GRAPH"},
    		new String[] { "MAIL_TYPE" }, new String[] { "" }, "",
    		" onchange='enableDisableForEmailAuthType();' ");
      // readDataFromAdapter names POP3 and MS_GRAPH explicitly, so IMAP takes its general branch.
      inboundArgumentNames.add(argData);

    //Getting Email Folder
    argData = new AdapterArg("SELECT",
		LocalizedText.getLocalizedString("LBL_EMAIL_FOLDER"),
		"GET_EMAIL_TYPE",
		new String[] { LocalizedText.getLocalizedString("ALL"), LocalizedText.getLocalizedString("SEEN"), LocalizedText.getLocalizedString("RECENT")},
		new String[] { "GET_EMAIL_TYPE" }, new String[] { "" }, "","");
    // The folder and after-read options are localized texts; the read side passes the stored value
    // through getLocalizedString before comparing it with the plain keys.
    inboundArgumentNames.add(argData);

    //Getting After Reading
    argData = new AdapterArg("SELECT",
              LocalizedText.getLocalizedString("LBL_AFTER_READING"),
              "AFTER_READ_ACTION",
              new String[] { LocalizedText.getLocalizedString("DELETED"), LocalizedText.getLocalizedString("SEEN")},
              new String[] { "AFTER_READ_ACTION" }, new String[] { "" }, "","");
    inboundArgumentNames.add(argData);

    //** Show Read Data radio button group **//
    argData = new AdapterArg("SELECT",
        LocalizedText.getLocalizedString("LBL_READ_DATA"),
        "READ_FROM_ATTACHMENT",
		new String[] { LocalizedText.getLocalizedString("LBL_FROM_BODY"), LocalizedText.getLocalizedString("LBL_FROM_ATTACHMENT"), LocalizedText.getLocalizedString("LBL_WRITE_ATTACHMENTS")},
        new AdapterArg.OptionArg[] {
              new AdapterArg().new OptionArg(LocalizedText.getLocalizedString("LBL_FROM_BODY"), new String[] { "READ_FROM_ATTACHMENT" },
                             new String[] { "FROM_EMAIL" }),
              new AdapterArg().new OptionArg(LocalizedText.getLocalizedString("LBL_FROM_ATTACHMENT"), new String[] { "READ_FROM_ATTACHMENT" }
                             ,new String[] { "FROM_FIRST_ATTACHMENT" }),
              new AdapterArg().new OptionArg(LocalizedText.getLocalizedString("LBL_WRITE_ATTACHMENTS"), new String[] { "READ_FROM_ATTACHMENT" }
                             ,new String[] { "SAVE_ATTACHMENTS" }),
          },
          "", " onclick='enableDisableAllCompressionOptions();' ");

    // Option values FROM_EMAIL, FROM_FIRST_ATTACHMENT and SAVE_ATTACHMENTS are exactly the strings
    // that getReadType matches.
    inboundArgumentNames.add(argData);

    //Zip compression options
    //UI Group for decompression options
    argData = new AdapterArg("CHECKBOX",
                       LocalizedText.getLocalizedString("BTN_USE_ZIP_DECOMPRESS"),
                       "ZIP_CB",
                       new String[] { "ZIP" },
                       new String[] { LocalizedText.getLocalizedString("ZIP"),
                                      LocalizedText.getLocalizedString("RAR") },
                       "",
                       " onclick='enableDisableCompressionType();' ");
    // The decompression check box stores into ZIP; setPDCProperty replaces the posted value with
    // the chosen type, or clears it together with the directory.
    inboundArgumentNames.add(argData);

    argData = new AdapterArg("CHECKBOX",
                             LocalizedText.getLocalizedString("LBL_SPECIFY_DECOMPRESSION_DIRECTORY"),
                             "DECOMPRESSION_DIRECTORY_CB",
                             new String[] { "DECOMPRESSION_DIRECTORY" },
                             new String[] { "NOTNULL" }, "", "");
    inboundArgumentNames.add(argData);

    argData = new AdapterArg("TEXT",
                             LocalizedText.getLocalizedString("LBL_DECOMPRESS_DIRECTORY"),
                             "DECOMPRESSION_DIRECTORY",
                             new String[] { "DECOMPRESSION_DIRECTORY" },
                             new String[] { "" }, "", "");
    inboundArgumentNames.add(argData);

    argData = new AdapterArg("CHECKBOX",
                             LocalizedText.getLocalizedString("LBL_USE_ZIP_PASSWORD"),
                             "USE_ZIP_PASSWORD_CB",
                             new String[] {"USE_ZIP_PASSWORD"},
                             new String[] {"TRUE"}, "",
                             " onclick='enableDisableZipPassword();' ");
    inboundArgumentNames.add(argData);

    argData = new AdapterArg("PASSWORD",
                              LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD"),
                              "ZIP_PASSWORD",
                              new String[] { "ZIP_PASSWORD" },
                              new String[] { "" }, "","");
    inboundArgumentNames.add(argData);

    return inboundArgumentNames;
}

  /**
   * Builds the outbound form in display order. Compared with the inbound form it adds addresses,
   * subject, message id override, body, HTML and attachment choices, and its MAIL_TYPE offers SMTP
   * and MS_GRAPH.
   */
  public List<AdapterArg> getOutboundArgumentNames()
  {
    //This list does not contain FILENAMES
    List<AdapterArg> outboundArgumentNames = new ArrayList<AdapterArg>();
    AdapterArg argData;

    //Email Server
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_SMTP_MAIL_SERV"), "CONNECTIONSTRING", new String[] { "CONNECTIONSTRING" }, new String[] { "" }, "","");
    outboundArgumentNames.add(argData);

    //Check box for SSL
    argData = new AdapterArg("CHECKBOX", 
    		LocalizedText.getLocalizedString("BTN_SSL"), 
    		"SSL", 
    		new String[] { "SSL" }, 
    		new String[] { "TRUE" }, 
    		"","");
    outboundArgumentNames.add(argData);

    //Check box for TLS
    argData = new AdapterArg("CHECKBOX", 
    		LocalizedText.getLocalizedString("BTN_TLS"), 
    		"TLS", new String[] { "TLS" }, 
    		new String[] { "TRUE" }, 
    		"","");
    outboundArgumentNames.add(argData);

    //To
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TO"), "TO_EMAIL", new String[] { "TO_EMAIL" }, new String[] { "" }, "","");
    outboundArgumentNames.add(argData);

    // From
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_FROM"), "FROM_EMAIL", new String[] { "FROM_EMAIL" }, new String[] { "" }, "","");
    outboundArgumentNames.add(argData);

    // CC
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CC"), "CC_EMAIL", new String[] { "CC_EMAIL" }, new String[] { "" }, "","");
    outboundArgumentNames.add(argData);

    // BCC
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_BCC"), "BCC_EMAIL", new String[] { "BCC_EMAIL" }, new String[] { "" }, "","");
    outboundArgumentNames.add(argData);

    //Subject
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_SUBJECT"), "SUBJECT", new String[] { "SUBJECT" }, new String[] { "" }, "","");
    outboundArgumentNames.add(argData);

    //Message ID Override
    argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_SMTP_ID"), "MESSAGE_ID", new String[] { "MESSAGE_ID" }, new String[] { "" }, "","");
    outboundArgumentNames.add(argData);

    //** Send Data radio button group **//
    // Selects whether the data is sent inside the body or as an attachment.
    argData = new AdapterArg("SELECT",
        LocalizedText.getLocalizedString("LBL_SEND_DATA"),
        "OUTPUT_AS_ATTACHMENT",
        new String[] { LocalizedText.getLocalizedString("LBL_INSIDE_BODY"), LocalizedText.getLocalizedString("LBL_AS_ATTACHMENT") },
        new AdapterArg.OptionArg[] {
              new AdapterArg().new OptionArg(LocalizedText.getLocalizedString("LBL_INSIDE_BODY"), new String[] { "OUTPUT_AS_ATTACHMENT" },
                             new String[] { "FALSE" }),
              new AdapterArg().new OptionArg(LocalizedText.getLocalizedString("LBL_AS_ATTACHMENT"), new String[] { "OUTPUT_AS_ATTACHMENT" }
                             ,new String[] { "TRUE" })
        },
        "", " onclick='enableDisableAllCompressionOptions();' ");

   // Option values FALSE and TRUE are what writeDataToAdapter tests to choose between inline and
   // attached data.
   outboundArgumentNames.add(argData);

   //Textarea with the text to send in the body
   argData = new AdapterArg("TEXTAREA", LocalizedText.getLocalizedString("LBL_BODY"), "BODY", new String[] { "BODY" },new String[] { "" },"","");
   outboundArgumentNames.add(argData);

   //HTML Content
   argData = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_HTML_TO_FORMAT_EMAIL_BODY"), "HTML_CONTENT", new String[] { "HTML_CONTENT" }, new String[] { "TRUE" },"","");
   outboundArgumentNames.add(argData);

   // Attachment Name
   argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_ATTACHMENT_NAME"), "FILENAME", new String[] { "FILENAME" }, new String[] { "" },"","");
   outboundArgumentNames.add(argData);

   // Requires Authentication ?
   argData = new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_AUTHENTICATION"), "REQUIRES_AUTHENTICATION", new String[] { "REQUIRES_AUTHENTICATION" }, new String[] { "TRUE" },"","");
   outboundArgumentNames.add(argData);

   // UI Group for Compression options
   argData = new AdapterArg("CHECKBOX",
                       LocalizedText.getLocalizedString("BTN_USE_ZIP_COMPRESS"),
                       "ZIP_CB",
                       new String[] { "ZIP" },
                       new String[] { LocalizedText.getLocalizedString("ZIP"),
                                      LocalizedText.getLocalizedString("RAR") },
                       "",
                       " onclick='enableDisableCompressionType();' ");
   outboundArgumentNames.add(argData);

   argData = new AdapterArg("SELECT",
                       LocalizedText.getLocalizedString("LBL_COMPRESSION_TYPE"),
                       "ZIP",
                       new String[] { LocalizedText.getLocalizedString("ZIP"),
                                      LocalizedText.getLocalizedString("RAR") },
                       new String[] { "ZIP" },
                       new String[] { "" }, "", "");
   // The compression-type select writes ZIP directly, and setPDCProperty reads it from the arg_ZIP
   // request parameter when the box is ticked.
   outboundArgumentNames.add(argData);

   argData = new AdapterArg("TEXT",
              LocalizedText.getLocalizedString("LBL_ZIP_FILE_NAME"),
              "FILE_NAME_WITHIN_ZIP",
              new String[] { "FILE_NAME_WITHIN_ZIP" },
              new String[] { "" }, "","");
   outboundArgumentNames.add(argData);

   argData = new AdapterArg("CHECKBOX",
                            LocalizedText.getLocalizedString("LBL_USE_ZIP_PASSWORD"),
                            "USE_ZIP_PASSWORD_CB",
                            new String[] {"USE_ZIP_PASSWORD"},
                            new String[] {"TRUE"}, "",
                            " onclick='enableDisableZipPassword();' ");
   outboundArgumentNames.add(argData);

   argData = new AdapterArg("PASSWORD",
                             LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD"),
                             "ZIP_PASSWORD",
                             new String[] { "ZIP_PASSWORD" },
                             new String[] { "" }, "","");
   outboundArgumentNames.add(argData);

   //Username for Server
   argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USR_EMAIL_ADDR"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "","");
   outboundArgumentNames.add(argData);

   //Getting Authentication Type
    argData = new AdapterArg("SELECT", 
    		LocalizedText.getLocalizedString("LBL_AUTH_TYPE"), 
    		"AUTH_TYPE",
    		new String[] { "BASIC_AUTH", "GOOGLE_OAUTH2", "OUTLOOK_OAUTH2" },
    		new String[] { "AUTH_TYPE" }, new String[] { "" }, "",
    		" onchange='enableDisableForEmailAuthType();' ");
      outboundArgumentNames.add(argData);
    
   //Password for Server
   argData = new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "","");
   outboundArgumentNames.add(argData);
   
   //Getting credentials json file contents for the adapter
   argData = new AdapterArg("TEXTAREA", LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"), "CREDENTIALS_JSON", new String[] { "CREDENTIALS_JSON" }, new String[] { "" }, "","");
   outboundArgumentNames.add(argData);

   //Getting refresh token for the adapter
   argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_REFRESH_TOKEN"), "REFRESH_TOKEN", new String[] { "REFRESH_TOKEN" }, new String[] { "" }, "","");
   outboundArgumentNames.add(argData);
   
   //Getting Tenant ID for the adapter
   argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TENANT_ID"), "TENANT_ID", new String[] { "TENANT_ID" }, new String[] { "" }, "","");
   outboundArgumentNames.add(argData);
   
   //Getting Client ID for the adapter
   argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CLIENT_ID"), "CLIENT_ID", new String[] { "CLIENT_ID" }, new String[] { "" }, "","");
   outboundArgumentNames.add(argData);
   
   //Getting Client Secret for the adapter
   argData = new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_CLIENT_SECRET"), "CLIENT_SECRET", new String[] { "CLIENT_SECRET" }, new String[] { "" }, "","");
   outboundArgumentNames.add(argData);
   
   //Getting Mail Type
   argData = new AdapterArg("SELECT",
		    LocalizedText.getLocalizedString("LBL_PROTOCOL"),
    		"MAIL_TYPE",
    		new String[] { "SMTP", "MS_GRAPH"},
    		new String[] { "MAIL_TYPE" }, new String[] { "" }, "",
    		" onchange='enableDisableForEmailAuthType();' ");
      outboundArgumentNames.add(argData);

   return outboundArgumentNames;
  }
  
  /**
   * Turns posted form values into stored properties for keys that need more than a copy. An
   * unticked check box posts nothing, so a null formValue stores FALSE and a non-null one stores
   * TRUE. Direction IN uses the inbound rules, any other direction including null uses the
   * outbound rules, other keys leave props unchanged, and the same map is returned.
   */
  public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {
	  
	  if ( (direction != null) && "IN".equals(direction) )
	  {
		//Boolean Values
		if ("SSL".equals(formKey) ) {
			 if (formValue != null)
			 {
				 props.put("SSL","TRUE");
			 }
			 else
			 {
				 props.put("SSL","FALSE");
			 }
		}
		else if ("TLS".equals(formKey)) {
			if (formValue != null) {
				props.put("TLS","TRUE");
			}
			else {
				props.put("TLS","FALSE");
			}
		}
		
		else if ("ZIP_CB".equals(formKey) ) {
            if ( formValue != null)           {
              // When the box is ticked, the type comes from the arg_ZIP request parameter and
              // defaults to ZIP; unticking stores an empty type and drops the decompression
              // directory.
              String zipType = request.getParameter("arg_ZIP");
              props.put("ZIP", zipType != null ? zipType : "ZIP");
            }
            else {
              props.put("ZIP", "");
              props.remove("DECOMPRESSION_DIRECTORY");
            }
          }
          else if ("DECOMPRESSION_DIRECTORY_CB".equals(formKey) ) {
            // Unticking removes the directory, while ticking keeps whatever the text field stored.
            if ( formValue == null) {
              props.remove("DECOMPRESSION_DIRECTORY");
            }
          }
          else if ("USE_ZIP_PASSWORD_CB".equals(formKey) ) {
            if ( formValue != null) {
              props.put("USE_ZIP_PASSWORD", "TRUE");
            }
            else {
              props.put("USE_ZIP_PASSWORD", "FALSE");
            }
          
          }
      }
	  else {
    	  
		  if ( "SSL".equals(formKey) ) {
	    		 if (formValue != null)
	    		 {
	    			 props.put("SSL","TRUE");
	    		 }
	    		 else
	    		 {
	    			 props.put("SSL","FALSE");
	    		 }
	    	}
		  else if ("TLS".equals(formKey)) {
			  if (formValue != null)
		        {
		          props.put("TLS","TRUE");
		        }
		        else
		        {
		          props.put("TLS","FALSE");
		        }
    	  	}
	      else if ( "HTML_CONTENT".equals(formKey) ) {
	        if ( formValue != null) {
	          props.put("HTML_CONTENT","TRUE");
	        }
	        else {
	          props.put("HTML_CONTENT","FALSE");
	        }
	      }
	
	      else if ( "REQUIRES_AUTHENTICATION".equals(formKey) ) {
	        if ( formValue != null) {
	          props.put("REQUIRES_AUTHENTICATION","TRUE");
	        }
		
	        else {
	          props.put("REQUIRES_AUTHENTICATION","FALSE");
	        }
	      }
	      else if ("ZIP_CB".equals(formKey) ) {
	        if ( formValue != null) {
	          // On the outbound side, unticking drops the file name inside the archive rather than
	          // a directory.
	          String zipType = request.getParameter("arg_ZIP");
	          props.put("ZIP", zipType != null ? zipType : "ZIP");
	        }
	        else {
	          props.put("ZIP", "");
	          props.remove("FILE_NAME_WITHIN_ZIP");
	        }
	      }
	      else if ("USE_ZIP_PASSWORD_CB".equals(formKey) ) {
	        if ( formValue != null) {
	          props.put("USE_ZIP_PASSWORD", "TRUE");
	        }
	        else {
	          props.put("USE_ZIP_PASSWORD", "FALSE");
	        }

	  	  }
      }
	  return props;
  }
  
	/**
	 * Authorizes the OAuth code flow through a local server receiver.
	 */
  static class AuthorizationCodeInstalled {
		/**
		 * Runs the installed-app flow: starts a local HTTP receiver for the redirect, has the user
		 * approve in a browser and returns the credential stored under the id user, so a token
		 * already in the data store is reused without a prompt.
		 */
		public Credential authorize(GoogleAuthorizationCodeFlow flow)
				throws Exception {
			LocalServerReceiver receiver = new LocalServerReceiver();
			return new AuthorizationCodeInstalledApp(flow, receiver)
					.authorize("user");
		}
	}
  
    /**
     * Interactive variant: parses the client secrets and builds an offline-access flow with full
     * mail scope whose tokens persist in the tokens directory. It returns the access token, or
     * null when authorization fails, since errors are only printed.
     */
    public String getAuthTokenGoogle(String credentials_json) {
        
    	String retVal = null;
    	
    	try {
	       GoogleClientSecrets clientSecrets =
	       	GoogleClientSecrets.load(JSON_FACTORY, new StringReader(credentials_json.trim())); 	
	      
	       final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	       GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder
	           (HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, 
	        		   Collections.singletonList("https://mail.google.com/"))
	               .setDataStoreFactory
	               (new FileDataStoreFactory(new File(TOKENS_DIRECTORY_PATH)))
	               .setAccessType("offline")
	               .setApprovalPrompt("auto").build();
	
	       Credential credential = new AuthorizationCodeInstalled().authorize(flow);
	       final String ACCESS_TOKEN = credential.getAccessToken();
	       final String REFRESH_TOKEN = credential.getRefreshToken();    	
	    	         
			if(ACCESS_TOKEN!=null) {
	             retVal = ACCESS_TOKEN;
	    	}	
	    	
	}	catch(Exception ex) {
			String msg = ex!=null?ex.getMessage():"null";
			
		    if (msg.toLowerCase().contains("expired")){
		    }
			ex.printStackTrace();
		}
    	
    	return retVal;
    }
    
	/**
	 * Chooses the grant from the JSON text. Text containing service_account is loaded as a
	 * service-account key, scoped to mail and refreshed; anything else is read as OAuth client
	 * secrets and exchanged together with refreshToken. It returns null on failure and appends the
	 * token-expired error to the item when the message mentions expired.
	 */
	public static String getAuthTokenGoogle(IWorkflowItem wfItem, String credentials_json, String refreshToken )
			 {

		String retVal = null;
        
		try {
			String accessToken = null;
	        // Check if it's a service account by searching for "service_account"
	        if (credentials_json != null && credentials_json.contains("service_account")) {
	            // Handle as a service account
	        	try (InputStream inputStream = new ByteArrayInputStream(credentials_json.getBytes(StandardCharsets.UTF_8))) {	
	        		
	                GoogleCredential credentials = GoogleCredential.fromStream(inputStream, GoogleNetHttpTransport.newTrustedTransport(), JSON_FACTORY);
	                credentials = (GoogleCredential) credentials.createScoped(Collections.singletonList("https://mail.google.com/"));
	                credentials.refreshToken();
	                // Get the access token
	                accessToken = credentials.getAccessToken();       	
    	        }
	        }else {
	        	GoogleClientSecrets clientSecrets =
	    	       	       GoogleClientSecrets.load(JSON_FACTORY, new StringReader(credentials_json.trim()));  
		        // String.valueOf turns a missing id or secret into the text null instead of
		        // failing at this point.
		        String client_id = String.valueOf(clientSecrets.getDetails().getClientId());
                String client_secret = String.valueOf(clientSecrets.getDetails().getClientSecret());	        
                
                accessToken = refreshGoogleAccessToken(client_id, client_secret, refreshToken);
	        }
	          
	    	if(accessToken!=null) {
	             retVal = accessToken;
	    	}	
	    	
	}	catch(Exception ex) {
			String msg = ex!=null?ex.getMessage():"null";
			
		    if (msg.toLowerCase().contains("expired") && wfItem != null){
		    	wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_GOOGLE_TOKEN_EXP"));
		    }
			ex.printStackTrace();
		}
    	
    	return retVal;
	}

    // Gets a new Google access token using the refresh token
    private static String refreshGoogleAccessToken(String clientId, String clientSecret, String refreshToken) throws Exception {        
    	// Builds a credential holding only the client id, secret and refresh token; refreshToken
    	// then exchanges it at Google's token endpoint for a new access token. Errors are rethrown
    	// so the caller can report them.
    	String retVal = null;
    	try {
	    	GoogleCredential credential = 
		        new GoogleCredential.Builder()
		            .setClientSecrets(clientId, clientSecret)
		            .setTransport(GoogleNetHttpTransport.newTrustedTransport())
		            .setJsonFactory(JSON_FACTORY)
		            .build()		            
		            .setRefreshToken(refreshToken);
 
	    	credential.refreshToken();          
            final String accessToken = credential.getAccessToken();
            final String newRefreshToken = credential.getRefreshToken();  	         
			if(accessToken!=null) {
	             retVal = accessToken;
	    	}
		}catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
    	return retVal;
    }
    
    /**
     * Gets an Outlook access token with the client credentials flow
     * @return the access token, or null on failure
     */
    public static String getAuthTokenOutlook(String tenantId, String clientId, String clientSecret) {
    	// Client-credentials flow through MSAL: the authority is built from the tenant id and the
    	// scope requests the default Outlook permissions. future.get blocks until the token
    	// arrives, and any failure, such as a wrong tenant or secret, is printed and yields null.
    	String retVal = null;
    	try {
    		String authority = "https://login.microsoftonline.com/" + tenantId + "/oauth2/v2.0/token";
    		String scope = "https://outlook.office365.com/.default";
            // Authenticate and get tokens
            ConfidentialClientApplication app = ConfidentialClientApplication.builder(
           	clientId, ClientCredentialFactory.createFromSecret(clientSecret)).authority(authority)
            .build();
            
            ClientCredentialParameters clientCredentialParam = ClientCredentialParameters.builder(
                    Collections.singleton(scope))
                    .build();

            CompletableFuture<IAuthenticationResult> future = app.acquireToken(clientCredentialParam);
            IAuthenticationResult result = future.get();
	    	final String ACCESS_TOKEN = result.accessToken();
	    	
			if(ACCESS_TOKEN!=null) {
	             retVal = ACCESS_TOKEN;
	    	}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
    	return retVal;
    }

	/**
	 * Accessors for the cached authentication settings; a read that connects overwrites them from
	 * the attributes.
	 */
	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}  
  
}
