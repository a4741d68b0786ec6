package com.norsalor.email;

import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageMoveRequestBuilder;
import com.microsoft.graph.requests.MessageRequestBuilder;
import com.mirrorworlds.lifestreams.mail.tnef.JTnef;
import com.mirrorworlds.lifestreams.mail.tnef.TnefAttachment;
import com.mirrorworlds.lifestreams.mail.tnef.TnefMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import okhttp3.Request;

public class EmailReader implements Serializable {

    private static final long serialVersionUID = 1L;

    private Message msg;

    private Folder inbox;

    private ArrayList attachmentParts = new ArrayList();

    private ArrayList plainBodyParts = new ArrayList();

    private ArrayList htmlBodyParts = new ArrayList();

    private ArrayList unknownParts = new ArrayList();

    private String textBody;

    private String htmlBody;

    private boolean isForwarded;

    private boolean hasMoreAttachments = false;

    private int plainIndex;

    private int htmlIndex;

    private int attachmentIndex;

    private int unknownIndex;

    private com.microsoft.graph.models.Message msGraphMsg = null;

    private GraphServiceClient<Request> graphClient = null;

    private static String userID = null;

    /**
     * Constructor. Process the given message.
     */
    public EmailReader(Message msg, Folder inbox) {
        this.msg = msg;
        this.inbox = inbox;
        processMessage(this.msg);
    }

    public EmailReader(com.microsoft.graph.models.Message _msGraphMsg, GraphServiceClient<Request> _graphClient,
            String _userID) {
        this.msGraphMsg = _msGraphMsg;
        this.graphClient = _graphClient;
        // userID is static, so every instance shares it, and the most recently constructed Graph
        // reader sets the user for all of them.
        this.userID = _userID;
        processMessage(this.msGraphMsg);
    }

    public Message getMessage() {
        return msg;
    }

    public com.microsoft.graph.models.Message getMsGraphMsg() {
        return msGraphMsg;
    }

    public GraphServiceClient<Request> getGraphClient() {
        return graphClient;
    }

    public static String getUserID() {
        return userID;
    }

    /**
     * Return all parts that were recognized to be attachments.
     */
    public ArrayList getAllAttachments() {
        return attachmentParts;
    }

    /**
     * Returns the next part that has the mime type 'text/plain'. Null is
     * returned when no more parts with that type are available.
     */
    public String getNextPlainBodyPart() {
        // The index only moves forward and is never reset, so each part is handed out once. After
        // the last one, every later call returns null.
        if (plainIndex == plainBodyParts.size()) {
            return null;
        }

        String s = (String) plainBodyParts.get(plainIndex);
        plainIndex++;
        return s;
    }

    /**
     * Returns the next part that has the mime type 'text/html'. Null is returned
     * when no more parts with that type are available.
     */
    public String getNextHTMLBodyPart() {
        // This is a one-pass cursor, like the plain text one. Equality with the size marks the
        // end.
        if (htmlIndex == htmlBodyParts.size()) {
            return null;
        }

        String s = (String) htmlBodyParts.get(htmlIndex);
        htmlIndex++;
        return s;
    }

    /**
     * Returns the next part that cannot be mapped to another type like 'text/plain',
     * 'text/html', or 'attachment'. Null is returned when no more parts with that
     * type are available.
     */
    public Part getNextUnknownBodyPart() {
        // This is a one-pass cursor over parts that were kept as unknown.
        if (unknownIndex == unknownParts.size()) {
            return null;
        }

        Part p = (Part) unknownParts.get(unknownIndex);
        unknownIndex++;
        return p;
    }

    /**
     * Processes a given message. Different types are distinguished and handled.
     */
    private void processMessage(Message m) {
        try {
            String from = m.getFrom().toString();

            // if it is of type "multipart/*" we must cycle through the single parts
            if (m.isMimeType("multipart/*")) {
                // For "real" multiparts we analyze the single parts and determine if
                // they represent body parts or attachments:
                Multipart mp = (Multipart) m.getContent();
                int size = mp.getCount();

                for (int j = 0; j < size; j++) {
                    BodyPart bp = mp.getBodyPart(j);
                    processBodyPart(bp);
                } // end-for(size)

            } else {
                // We have reached a simple body part. Analyze it and determine if it is plain text or
                // html text. If it is neither we treat it as unknown part.

                // If the content type of the body part is application/octet-stream we handle it as attachment:
                String contentType = m.getContentType();
                ContentType ct = new ContentType(contentType);
                Message p = m;

                // ContentType.match compares the primary and sub type without regard to case, so
                // this upper-case literal matches the usual lower-case header.
                if (ct.match("APPLICATION/OCTET-STREAM")) {
                    attachmentParts.add(p);
                } else {
                    // Determine the type of the body part.
                    contentType = p.getContentType();
                    contentType = contentType.toLowerCase();
                    int ind = contentType.indexOf("text/plain");
                    if (ind != -1) {

                        plainBodyParts.add(p.getContent());
                    } else {
                        ind = contentType.indexOf("text/html");
                        if (ind != -1) {

                            htmlBodyParts.add(p.getContent());
                        } else {
                            unknownParts.add(p);

                        } // end-else
                    } // end-else
                } // end-else
            } // end-else
        } catch (Exception e) {
            // Any failure stops processing of the remaining parts, but lists already filled keep
            // their entries.
            Log.debug(getClass(), LocalizedText.getLocalizedString("PROCESS_MSG_EXCEPTION_") + e.getMessage());
        }

    } // end-processMessage

    /**
     * Graph messages are only logged here. None of the part lists are filled, so for a Graph
     * reader every getNext... method returns null at once and getAllAttachments is empty.
     */
    private void processMessage(com.microsoft.graph.models.Message m) {
        try {
            Log.info(getClass(),
                    "Message  <ID:" + m.id + " Subject:" + m.subject + " Body:" + m.body + " From:" + m.from);

            String from = m.from.toString();

        } catch (Exception e) {
            Log.debug(getClass(), LocalizedText.getLocalizedString("PROCESS_MSG_EXCEPTION_") + e.getMessage());

            e.printStackTrace();
        }

    } // end-processMessage

    /**
     * This sorts one part into the plain, html, attachment or unknown lists. Its cases are tested
     * in order, so an earlier content type match wins over a later one.
     */
    private void processBodyPart(BodyPart bp) throws Exception {
        // Check how the bodypart has to be handled:
        String ct = bp.getContentType();
        ct = ct.toLowerCase();

        int k;

        // The content type is lowercased before these substring tests, so matching ignores case.
        if (ct.indexOf("multipart/alternative") != -1) {
            // deeper analysis of the body content of parts
            // which have contentType 'multipart/alternative'
            // (it's probably a multiply inline document in html format):
            MimePart part = (MimePart) bp;

            Object content = part.getContent();
            // Only a MimeMultipart is recursed into. Nested alternative parts are handled again by
            // this same method.
            if (content instanceof MimeMultipart) {
                MimeMultipart multi = (MimeMultipart) part.getContent();

                for (k = 0; k < multi.getCount(); k++) {
                    BodyPart thisPart = multi.getBodyPart(k);
                    processBodyPart(thisPart);
                } // end-for(k): multiparts
            } else {
                // some emails only contain one part that can not be analyzed
                // correctly by this code (e.g. .ics calendar move notifications)
                unknownParts.add(part);
            }
        } else if (ct.indexOf("application/ms-tnef") != -1) {
            // special case: attachments sent as this content type
            // we need to extract the separate message/attachments with JTnef
            // however JTnef needs a file, so we need to save the file to disk first
            if (ct.indexOf("name=") != -1) {
                // once more check if we have a name so the "file" really is an attachment

                // Open the file
                byte b[] = new byte[1024];
                int byteCount;
                // JTnef reads from a file path, so the part is first copied to "winmail.dat" in
                // the working directory. The try-with-resources closes and flushes the streams
                // before the file is parsed below.
                try (BufferedInputStream bis = new BufferedInputStream(bp.getInputStream());
                        FileOutputStream fos = new FileOutputStream("winmail.dat");
                        BufferedOutputStream bos = new BufferedOutputStream(fos);) {

                    // Write the contents
                    while ((byteCount = bis.read(b, 0, 1024)) > -1) {
                        bos.write(b, 0, byteCount);
                    } // end-while(count)
                }

                try {
                    // This must be the same fixed name written above. Each TNEF part overwrites
                    // the file from any earlier part.
                    String filename = "winmail.dat";
                    TnefMessage msg = JTnef.createTnefMessage(filename);
                    msg.printInfo(); // prints out some info, could be considered log or debug information
                    // now we can list all attachments
                    int count = msg.getCount();
                    for (int i = 0; i < count; i++) {
                        TnefAttachment attachment = msg.getAttachmentAt(i);

                        //ToDo: find a way to obtain the mime type of the attachment

                        Log.debug(getClass(), "   -- ");
                        attachment.printInfo(); // prints out some info, could be considered log or debug information
                    } // end-for(i) - tnef attachments

                } catch (Exception e) {
                    Log.debug(getClass(), LocalizedText.getLocalizedString("_EXCEPTION_") + e.getMessage());
                    e.printStackTrace();
                } // end-try-catch(TNEF)

            }

        } else if (ct.indexOf("message/rfc822") != -1) {
            // a forwarded message, embedded in this one

            if (bp instanceof MimePart) {
                MimePart part = (MimePart) bp;

                // check if it is an attachment (e.g. an attached .eml file without a name set)
                String disposition = part.getHeader("Content-Disposition", ",");
                // Only a header exactly equal to "attachment" counts. A disposition with
                // parameters, such as a filename, falls through to parsing.
                if (disposition != null && disposition.equals(Part.ATTACHMENT)) {
                    // we add it as an attachment no matter what, can't be parsed correctly
                    attachmentParts.add(part);
                } else {
                    // is not an attachment so we can process it
                    Object content = part.getContent();
                    if (content instanceof MimeMessage) {
                        MimeMessage msg = (MimeMessage) part.getContent();
                        // The embedded message goes through the top-level handler, so its parts
                        // land in this reader's own lists alongside the outer message's parts.
                        processMessage(msg);
                    } else {
                        // not a MimeMessage so we don't know, we just add it to unknown parts
                        unknownParts.add(part);
                    }
                } // end-else - not attachment

            } else {
                // not a MimePart so we don't know, we just add it to unknown parts
                unknownParts.add(bp);
            }
        } else if (ct.indexOf("name=") != -1) {
            // Add the body part to the attachments
            attachmentParts.add(bp);
        } else {
            // Unspecific treatment...
            // Add plainBodyParts and htmlBodyParts which are of mime type "text/*"
            int ind = ct.indexOf("text/plain");
            // Text parts that are neither plain nor html are dropped here rather than kept as
            // unknown.
            if (ind != -1) {
                plainBodyParts.add(bp.getContent());
            } else {
                ind = ct.indexOf("text/html");
                if (ind != -1) {
                    htmlBodyParts.add(bp.getContent());
                }
            } // end-else(plain)
              // We don't use unknown parts here because we process every part so we don't
              // know what is part of parts we care about...
        }
    } // end-processBodyPart

    public void deleteMessage() throws Exception {
        // Graph messages are deleted via the API, others are flagged as deleted and expunged on close
        if (graphClient != null && msGraphMsg != null) {
            try {
                // The message is addressed under the well-known "Inbox" folder by its Graph ID,
                // for the shared user ID.
                MessageRequestBuilder messageRequest = graphClient.users(userID).mailFolders()
                        .byId("Inbox").messages(msGraphMsg.id);
                messageRequest.buildRequest().delete();
                Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_DEL_"));
            } catch (Exception e) {
                if (e != null) {
                    Log.debug(getClass(),
                            LocalizedText.getLocalizedString("FRG_SET_FLG_") + Flags.Flag.DELETED);
                    Log.debug(getClass(), LocalizedText.getLocalizedString("PROCESS_MSG_EXCEPTION_") + e.getMessage());
                } // end-if
            } // end-try-catch
        } else {

            try {
                msg.setFlag(Flags.Flag.DELETED, true);
                Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_DEL_"));
                // Closing with true expunges, which removes every message in the folder flagged as
                // deleted, not only this one.
                inbox.close(true);
            } catch (Exception e) {
                if (e != null) {
                    Log.debug(getClass(),
                            LocalizedText.getLocalizedString("FRG_SET_FLG_") + Flags.Flag.DELETED);
                    Log.debug(getClass(), LocalizedText.getLocalizedString("PROCESS_MSG_EXCEPTION_") + e.getMessage());
                } // end-if
            } // end-try-catch
        }

    }

    public void setFlag(Flags.Flag fg, boolean flag) throws Exception {
        // Only SEEN goes through Graph, and it always marks the message read, whatever the flag
        // argument says. Every other flag, and every call on a javax.mail reader, goes to msg.
        if (Flags.Flag.SEEN.equals(fg) && graphClient != null && msGraphMsg != null) {
            try {
                // Create the message update object
                com.microsoft.graph.models.Message message = new com.microsoft.graph.models.Message();
                message.isRead = true; // Set isRead to true (SEEN)

                // Send the update request to update the message
                graphClient.users(userID).messages(msGraphMsg.id).buildRequest().patch(message);

                System.out.println("Email flag set to SEEN (READ) successfully.");
            } catch (Exception e) {
                System.err.println("Error setting email flag as SEEN: " + e.getMessage());
            }
        } else {
            // For a Graph reader msg is null, so flags other than SEEN reach this line with no
            // message to set them on.
            this.msg.setFlag(fg, flag);
            Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_SET_FLG_") + fg);
        }
    }

    public void archiveMessage() {
        try {
            if (graphClient != null && msGraphMsg != null) {
                try {
                    String archiveFolderID = null;
                    try {
                        // Get the folder ID of the "Archive" folder
                        MailFolder archiveFolder = graphClient.users(userID).mailFolders().byId("Archive")
                                .buildRequest().get();
                        String archiveFolderId = archiveFolder.id;

                        Log.debug(getClass(), () -> "Archive Folder ID: " + archiveFolderId);

                        archiveFolderID = archiveFolder.id;

                    } catch (Exception e) {
                        Log.debug(getClass(), () -> "Error getting Archive folder: " + e.getMessage(), e);

                    } finally {
                        // The move runs in the finally block, so it is attempted only when the
                        // folder lookup above produced an ID. A lookup failure leaves the ID null
                        // and ends in the "not found" log instead.
                        if (archiveFolderID != null) {

                            MessageMoveParameterSet moveParams = MessageMoveParameterSet.newBuilder()
                                    .withDestinationId(archiveFolderID).build();

                            // Build the message move request
                            MessageMoveRequestBuilder messageMoveRequestBuilder = graphClient.users(userID).messages(
                                    msGraphMsg.id)
                                    .move(moveParams);

                            // Send the move request
                            messageMoveRequestBuilder.buildRequest().postAsync().get();

                            Log.debug(getClass(), () -> "Moved message: " + msGraphMsg.id);
                        } else {
                            Log.debug(getClass(), () -> "Archive folder not found.");
                        }

                    }

                } catch (Exception e) {
                    Log.debug(getClass(), () -> "Error moving email to archive folder: " + e.getMessage(), e);

                }
            }
        } catch (Exception e) {
            Log.debug(getClass(), () -> "Error: " + e.getMessage());
        }

    }

} // end-EmailReader
