package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.util.FileUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Handles the client transfer commands over data streams and also records user events for audit
 * history.
 */
public class GUIServlet extends MultiActionController {

    /*
     * Sends each of the workflow files in each workflow group to the client. Also, includes any inbound and
     * outbound templates and schedule files if present.
     */
    private void doWfGroupList(
            DataInputStream in,
            DataOutputStream out,
            String extType,
            VersionInfo clientVersionInfo)
    {
        try {
            // Lock entries are keyed by the lower-cased account path with ".xml" appended. When no
            // lock exists the literal text "null" is sent, not an empty field.
            Preferences locks = getUserPreference("/bridgegate/client/transfer/locks");
            String accountName = in.readUTF();
            StringBuffer retVal = new StringBuffer();
            StringBuffer workflowLocks = new StringBuffer();
            StringBuffer workflowRevisionIds = new StringBuffer();
            StringBuffer workflowUserNames = new StringBuffer();
            StringBuffer workflowDates = new StringBuffer();
            List wfGroups = BridgeGateController.getInstance().getWfGroupsByAccount(accountName);

            if (wfGroups != null) {
                // Groups are sorted so that every client sees the same order. The five parallel
                // strings depend on being built in a single pass in that order.
                Collections.sort(wfGroups);
                System.out.println(
                        "************ Getting Workflow list");
                Iterator iter = wfGroups.iterator();

                while (iter.hasNext()) {
                    WorkflowGroup wfGroup = (WorkflowGroup) iter.next();
                    String wfGroupName = wfGroup.getName();
                    // The group name is the first entry of its group and has no leading char 30.
                    // Its lock, revision, user and date come first in each parallel string.
                    retVal.append(wfGroupName);
                    String locker = locks.get(
                            accountName.toLowerCase() + "/"
                                    + wfGroupName.toLowerCase() + ".xml", "null");
                    workflowLocks.append(locker);
                    Preferences wfPrefs
                            = getUserPreference(
                            "/bridgegate/" + accountName.toLowerCase() + "/" + wfGroupName.toLowerCase() + ".xml");
                    // For the group entry a missing revision shows as "?", while a missing
                    // workflow revision below shows as "0".
                    workflowRevisionIds.append(wfPrefs.get("REVISION_ID", "?"));
                    workflowUserNames.append(wfPrefs.get("USERNAME", "unknown"));
                    workflowDates.append(wfPrefs.get("DATE", "unknown"));
                    String wfGroupDir = accountName + "/" + wfGroupName;
                    Map wfMap;

                    // Any extension type other than empty or ".xml" selects the full workflow map
                    // instead of the plain one.
                    if (extType != null && !extType.isEmpty() && !extType.equalsIgnoreCase(".xml")) {
                        wfMap = wfGroup.getFullWorkFlowMap();
                    } else {
                        wfMap = wfGroup.getWorkFlowMap();
                    }

                    if (wfMap != null) {
                        List wfNames = new ArrayList(wfMap.keySet());
                        Collections.sort(wfNames);
                        Iterator wfNamesIter = wfNames.iterator();

                        while (wfNamesIter.hasNext()) {
                            String wfName = (String) wfNamesIter.next();

                            // Names of HTML files already carry their own extension, so ".xml" is
                            // added only to names that are not HTML.
                            if (!FileUtil.isHTML(wfName)) {
                                retVal.append(
                                        (char) 30 + "WF/" + wfName + ".xml");
                            } else {
                                // This block deals with HTML files
                                retVal.append(
                                        (char) 30 + "WF/" + wfName);
                            }

                            String wfLocker = locks.get(
                                    wfGroupDir.toLowerCase() + "/"
                                            + wfName.toLowerCase() + ".xml", "null");
                            workflowLocks.append((char) 30 + wfLocker);
                            wfPrefs
                                    = getUserPreference(
                                    "/bridgegate/" + wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase() + ".xml");
                            workflowRevisionIds.append((char) 30 + wfPrefs.get("REVISION_ID", "0"));
                            String usrName = wfPrefs.get("USERNAME", "unknown");

                            if ("unknown".equals(usrName)) {
                                com
                                        .norsalor
                                        .util
                                        .log
                                        .Log
                                        .debug(
                                                getClass(),
                                                "************ Unknown user for "
                                                        + "/bridgegate/"
                                                        + wfGroupDir.toLowerCase()
                                                        + "/"
                                                        + wfName.toLowerCase()
                                                        + ".xml");
                            }

                            workflowUserNames.append((char) 30 + usrName);

                            // For HTML files the date is the file's last-modified time, not the
                            // stored preference.
                            if (!FileUtil.isHTML(wfName)) {
                                workflowDates.append((char) 30 + wfPrefs.get("DATE", "unknown"));
                            } else {
                                // HTML files report the file's last modification date
                                String fullFileName
                                        = BridgeGateController.getInstance().getAccountRootDir()
                                        + File.separator + wfGroupDir.toLowerCase() + File.separator + wfName.toLowerCase();
                                workflowDates.append((char) 30 + getFileLastModDate(fullFileName));
                            }
                        }
                    }

                    // Template and schedule files are added after the workflows, under the
                    // prefixes "IBT/", "OBT/" and "SCH/". They go into the same five buffers so
                    // all five stay aligned.
                    getFilesForWFGroup(wfGroupDir + "/inbound_templates", "IBT/", retVal, workflowLocks, workflowRevisionIds, workflowUserNames, workflowDates, extType);
                    getFilesForWFGroup(wfGroupDir + "/outbound_templates", "OBT/", retVal, workflowLocks, workflowRevisionIds, workflowUserNames, workflowDates, extType);
                    getFilesForWFGroup(wfGroupDir + "/schedules", "SCH/", retVal, workflowLocks, workflowRevisionIds, workflowUserNames, workflowDates, extType);
                    retVal.append((char) 29);
                    workflowLocks.append((char) 29);
                    workflowRevisionIds.append((char) 29);
                    workflowUserNames.append((char) 29);
                    workflowDates.append((char) 29);
                }
            } else {
                retVal.append((char) 29);
                workflowLocks.append((char) 29);
                workflowRevisionIds.append((char) 29);
                workflowUserNames.append((char) 29);
                workflowDates.append((char) 29);
            }

            // This is version 10.0.26, the first version compared for the chunked "DONE"/"MORE"
            // protocol.
            final VersionInfo changeImplVersionInfo
                    = new VersionInfo(10, 0, Optional.of(Integer.decode("26")), Optional.empty());

            // Clients newer than 10.0.26 expect the workflow list as a sequence of writeUTF
            // strings ending in "DONE", with "MORE" after each partial chunk. Older clients read
            // exactly one string with no marker. Changing this threshold changes which protocol a
            // client is sent.
            if (clientVersionInfo.newerThan(changeImplVersionInfo)) {
                if (retVal != null && retVal.length() <= 10000) {
                    out.writeUTF(retVal.toString());
                    // This is to let the client know we are done sending data.
                    out.writeUTF("DONE");
                } else if (retVal != null) {
                    StringBuffer buffer = new StringBuffer(retVal);

                    // writeUTF encodes the length of its modified UTF-8 form in two bytes, so one
                    // string cannot go past 65535 encoded bytes. Cutting the list into chunks of
                    // at most 9999 chars keeps each write under that limit even when every char
                    // takes three bytes. For example, 25000 chars go out as 9999 + "MORE", 9999 +
                    // "MORE", then 5002 + "DONE".
                    while (buffer.toString().length() > 10000) {
                        // substring(0, 9999) takes 9999 chars, not 10000, so chunk lengths differ
                        // by one from the loop bound. A buffer of exactly 10000 chars is still
                        // sent as a single final chunk.
                        String chunk = buffer.substring(0, 9999);
                        buffer.delete(0, 9999);
                        out.writeUTF(chunk);
                        // This is to let the client know there is more data to send.
                        out.writeUTF("MORE");
                    }

                    out.writeUTF(buffer.toString());
                    // This is to let the client know we are done sending extra large data.
                    out.writeUTF("DONE");
                }
            } else {
                // Older clients get the whole list in one writeUTF, which throws
                // UTFDataFormatException once the encoded form goes past 65535 bytes. The catch
                // below then sends an error string in place of the list.
                out.writeUTF(retVal.toString());
            }

            // These four strings always follow the list, in this order, and are never chunked.
            // Each one has the same layout of 30 and 29 separators as the list, so a client lines
            // them up entry by entry.
            out.writeUTF(workflowLocks.toString());
            out.writeUTF(workflowRevisionIds.toString());
            out.writeUTF(workflowUserNames.toString());
            out.writeUTF(workflowDates.toString());
        } catch (Exception e) {
            com.norsalor.util.log.Log.debug(getClass(), () -> " WorkflowGroupList Command Error", e);

            try {
                out.writeUTF(
                        LocalizedText.getLocalizedString("ERROR_")
                                + e);
            } catch (IOException e1) {
                // ignore
            }
        }
    }


    /**
     * Replaces every non-overlapping occurrence of sFind, scanning from left to right. For
     * example, replace("aaa", "aa", "b") gives "ba". An empty sFind would never advance the scan
     * position.
     */
    private static String replace(String sIn, String sFind, String sReplace) {
        int iFindLength = sFind.length();
        StringBuffer sbNew = new StringBuffer();
        int iStart = 0;
        int iNext = 0;

        while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
            sbNew.append(sIn.substring(iStart, iNext) + sReplace);
            iStart = iNext + iFindLength;
        }

        sbNew.append(sIn.substring(iStart));
        return sbNew.toString();
    }


    /**
     * Returns a date such as "Mar 05, 2021 02:30PM" in the default locale. File.lastModified
     * returns 0 for a missing file, so a missing file gives the epoch date rather than "unknown".
     */
    private String getFileLastModDate(String fullFileName) {
        String result = "unknown";

        try {
            File file = new File(fullFileName);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mma");
            result = sdf.format(new Date(file.lastModified()));
        } catch (Exception e) {
            // keep "unknown"
        }

        return result;
    }

    /**
     * Records one audit event. The file name, when given, decides the event type from its path and
     * takes precedence over action. Any failure is printed and swallowed, so calls never fail
     * because of logging.
     */
    public void logUserEvent(String action, String usrName, String accName, String fileName, Preferences prefs, HttpServletRequest request, HashMap params) throws CommandExecutionException {
        try {
            String eventType = "";

            // The order matters: a path containing more than one of these folder names takes the
            // first match. Any other non-null file name counts as a workflow transfer.
            if (fileName != null && fileName.contains("inbound_templates")) {
                eventType = "INBOUND_TEMPLATE_TRANSFER_HISTORY_";
            } else if (fileName != null && fileName.contains("outbound_templates")) {
                eventType = "OUTBOUND_TEMPLATE_TRANSFER_HISTORY_";
            } else if (fileName != null && fileName.contains("schedules")) {
                eventType = "SCHEDULE_TRANSFER_HISTORY_";
            } else if (fileName != null) {
                eventType = "WORKFLOW_TEMPLATE_TRANSFER_HISTORY_";
            } else {
                eventType = action;
            }

            String type = null;
            boolean isXferType = false;
            DynamicText dt = null;

            if ("INBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_INBOUND_TEMPLATE_XFER_HIST"));
            } else if ("OUTBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_OUTBOUND_TEMPLATE_XFER_HIST"));
            } else if ("WORKFLOW_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_WORKFLOW_TEMPLATE_XFER_HIST"));
            } else if ("SCHEDULE_TRANSFER_HISTORY_".equals(eventType)) {
                isXferType = true;
                dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_SCHEDULE_XFER_HIST"));
            } else if ("TRADING_PARTNED_ADDED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC"));
            } else if ("TRADING_PARTNED_DELETED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC"));
            } else if ("TRADING_PARTNED_MODIFIED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_UNDER_ACC"));
            } else if ("TRADING_PARTNED_KEY_DELETED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC"));
            } else if ("TRADING_PARTNED_KEY_MODIFIED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC"));
                type = null;

                if (params != null && params.get("TYPE") != null) {
                    type = (String) params.get("TYPE");
                }

                if ("VALUE".equalsIgnoreCase(type)) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_VAL"));
                } else if ("UNIQUE".equalsIgnoreCase(type)) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_UNIQ"));
                } else if ("SEARCH".equalsIgnoreCase(type)) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_SRCH"));
                }
            } else if ("ACCOUNT_KEY_ADDED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_ACCOUNT_KEY_UNDER_ACC"));
            } else if ("ACCOUNT_KEY_DELETED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_ACCOUNT_KEY_UNDER_ACC"));
            } else if ("ACCOUNT_KEY_MODIFIED_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC"));
            } else if ("LOGIN_FAILURE_HISTORY_".equals(eventType)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_FAILED_LOGIN_UNDER_ACC_FM_WORKBENCH"));
            }

            // Event types with no matching text leave dt null, and then nothing is logged.
            if (dt != null) {
                // Look the user up by group name when one is given
                String groupName = "NA";
                if (null != params && null != params.get("groupName") && !((String) params.get("groupName")).equalsIgnoreCase("NA")) {
                    groupName = (String) params.get("groupName");
                }
                User _user = getUser(usrName, groupName);

                Account _account = new Account();

                if (accName != null) {
                    _account.setAccountName(accName);
                } else if (fileName != null) {
                    // Take the account name from the first path component, in lower case
                    String stdFileName = fileName.replace('\\', '/');

                    // The account is taken from the first path component only for ".xml" paths
                    // that have at least three components, e.g. "/Acme/grp/wf.xml" gives "acme".
                    if (stdFileName.endsWith(".xml")) {
                        stdFileName = stdFileName.toLowerCase();

                        if (stdFileName.startsWith("/")) {
                            stdFileName = stdFileName.substring(1);
                        }

                        String[] pathComps = stdFileName.split("\\/+");

                        if (pathComps.length > 2) {
                            accName = pathComps[0];
                            _account.setAccountName(accName);
                        }
                    }
                }

                String localizedAction = action;

                if (isXferType) {
                    //  Localize the action
                    if (localizedAction != null) {
                        try {
                            localizedAction = LocalizedText.getLocalizedString(action);
                        } catch (Exception e) {
                            // Keep the unlocalized action
                            localizedAction = action;
                        }
                    }
                }

                UserEvent userEvent
                        = new UserEvent(
                        null,
                        null,
                        null,
                        eventType,
                        null,
                        null,
                        _user,
                        _account);
                // Placeholders are filled strictly in order, so the sequence of setNextPlaceHolder
                // calls must match the order of slots in each text.
                dt.setNextPlaceHolder(_user.getUserName());

                if (isXferType) {
                    dt.setNextPlaceHolder(_user.getIpAddressAction());
                    dt.setNextPlaceHolder(localizedAction);
                    dt.setNextPlaceHolder(fileName);
                    // prefs is read only for transfer events and must not be null for them.
                    dt.setNextPlaceHolder(prefs.get("REVISION_ID", "0"));
                } else {
                    if (type != null && eventType.equalsIgnoreCase("TRADING_PARTNED_KEY_MODIFIED_HISTORY_")) {
                        dt.setNextPlaceHolder(
                                request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()) : "UNKNOWN/UNKNOWN");
                        String tradingPartnerKeyName = null;

                        if (params != null && params.get("TPINFO") != null) {
                            tradingPartnerKeyName = (String) params.get("TPINFO");
                        }

                        String oldStr = null;

                        if (params != null && params.get("OLD") != null) {
                            oldStr = (String) params.get("OLD");
                        }

                        String newStr = null;

                        if (params != null && params.get("NEW") != null) {
                            newStr = (String) params.get("NEW");
                        }

                        String accountName = null;

                        if (params != null && params.get("ACCOUNT") != null) {
                            accountName = (String) params.get("ACCOUNT");
                        } else if (accName != null) {
                            accountName = accName;
                        }

                        String tpid = null;

                        if (params != null && params.get("TPID") != null) {
                            tpid = (String) params.get("TPID");
                        }

                        if ("VALUE".equalsIgnoreCase(type)) {
                            dt.setNextPlaceHolder(tpid != null ? tpid : "UNKNOWN");
                            dt.setNextPlaceHolder(
                                    tradingPartnerKeyName != null ? tradingPartnerKeyName : "UNKNOWN");

                            // The old and new values fill a slot only when they are present; an
                            // empty value is shown as "". The localized text for each type must
                            // allow for a slot being skipped this way.
                            if (oldStr != null) {
                                dt.setNextPlaceHolder(oldStr != null ? (oldStr.isEmpty() ? "\"\"" : oldStr) : "UNKNOWN");
                            }

                            if (newStr != null) {
                                dt.setNextPlaceHolder(newStr != null ? (newStr.isEmpty() ? "\"\"" : newStr) : "UNKNOWN");
                            }
                        } else if ("UNIQUE".equalsIgnoreCase(type) || "SEARCH".equalsIgnoreCase(type)) {
                            dt.setNextPlaceHolder(
                                    tradingPartnerKeyName != null ? tradingPartnerKeyName : "UNKNOWN");

                            if (oldStr != null) {
                                dt.setNextPlaceHolder(oldStr != null ? (oldStr.isEmpty() ? "\"\"" : oldStr) : "UNKNOWN");
                            }

                            if (newStr != null) {
                                dt.setNextPlaceHolder(newStr != null ? (newStr.isEmpty() ? "\"\"" : newStr) : "UNKNOWN");
                            }
                        } else {
                            if (oldStr != null) {
                                dt.setNextPlaceHolder(oldStr != null ? (oldStr.isEmpty() ? "\"\"" : oldStr) : "UNKNOWN");
                            }

                            if (newStr != null) {
                                dt.setNextPlaceHolder(newStr != null ? (newStr.isEmpty() ? "\"\"" : newStr) : "UNKNOWN");
                            }
                        }

                        dt.setNextPlaceHolder(
                                accountName != null && !accountName.isEmpty() ? accountName : "UNKNOWN");
                    } else {
                        dt.setNextPlaceHolder(
                                request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()) : "UNKNOWN/UNKNOWN");
                        String dtField2 = "";

                        if (params != null && params.get("TPINFO") != null) {
                            dtField2 = (String) params.get("TPINFO");
                        } else if (params != null && params.get("AKINFO") != null) {
                            dtField2 = (String) params.get("AKINFO");
                        }

                        dt.setNextPlaceHolder(dtField2);
                        dt.setNextPlaceHolder(
                                (_account != null && _account.getAccountName() != null) ? _account.getAccountName() : "");
                    }
                }

                userEvent.setDescription(dt.getText());
                UserEventPersister.getInstance().logEvent(userEvent, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end of logUserEvent

    /**
     * A name of the form "user@address" is split so that the part after "@" becomes the IP address
     * of the action. When the group is not "NA" the user is looked up by group name instead. A
     * null user name returns an empty User.
     */
    private User getUser(String userName, String groupName) {
        User _user = new User();

        String tempUsername = userName;

        if (tempUsername != null) {
            // Strip off IP address if present
            String[] userNameComps = tempUsername.split("@");

            if (userNameComps.length > 1) {
                tempUsername = userNameComps[0];
            }

            if (null != groupName && !groupName.equalsIgnoreCase("NA")) {
                _user = AdminPersister.getInstance().getUserOrGroupUserWithoutPassword(groupName);
            } else if (tempUsername != null) {
                _user = getUserWithoutPassword(tempUsername);
                // If user was not found, set the user name
                if (_user == null) {
                    _user = new User();
                    _user.setUserName(tempUsername);
                }
            }
            // A failed group lookup falls back to a bare User carrying the stripped name, so
            // callers always get a non-null user.
            if (_user == null) {
                _user = new User();
                _user.setUserName(tempUsername);
            }

            if (userNameComps.length > 1) {
                _user.setIpAddressAction(userNameComps[1]);
            }
        }

        return _user;
    } //end of getUser()


    /**
     * Test whether a GET_DATA workflow item in the file has an inbound connection string
     * ending with the given service name.
     * If an error occurs when reading from the file, ignore it.
     *
     * @param fileName to check
     * @param serviceName to check against (if found in file)
     * @return true if found
     */
    public static boolean doesServiceNameExistInXmlFile(
            String fileName, String serviceName) throws XMLStreamException, FileNotFoundException {
        boolean foundIt = false;

        try {
            File file = new File(fileName);

            if (file.exists()) {
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                // External entities are turned off so that parsing reads only this file.
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                FileInputStream fileInputStream = new FileInputStream(file);
                XMLStreamReader xmlStreamReader
                        = xmlInputFactory.createXMLStreamReader(fileInputStream);

                try {
                    StAXOMBuilder staxOMBuilder = new StAXOMBuilder(xmlStreamReader);
                    OMElement doc = staxOMBuilder.getDocumentElement();
                    QName outerQName = new QName("", "WORKFLOW");
                    OMElement workflowElem = doc.getFirstChildWithName(outerQName);
                    QName wfItemQName = new QName("", "WF_ITEM");
                    Iterator wfItemElementsIter = workflowElem.getChildrenWithName(wfItemQName);

                    while (wfItemElementsIter.hasNext()) {
                        // Get a WF_ITEM element
                        OMElement wfItemElem = (OMElement) wfItemElementsIter.next();
                        QName actionQName = new QName("", "ACTION");
                        OMAttribute actionAttrib = wfItemElem.getAttribute(actionQName);

                        // Only WF_ITEM elements whose ACTION is GET_DATA are checked. The first
                        // connection string ending with serviceName stops the scan.
                        if ("GET_DATA".equals(actionAttrib.getAttributeValue())) {
                            QName inboundQName = new QName("", "INBOUND");
                            OMElement inboundElem
                                    = wfItemElem.getFirstChildWithName(inboundQName);

                            if (inboundElem != null) {
                                QName connectionStringQName = new QName("", "CONNECTIONSTRING");
                                OMAttribute connectionStringAttrib
                                        = inboundElem.getAttribute(connectionStringQName);

                                if (connectionStringAttrib != null) {
                                    if ((serviceName != null)
                                            && connectionStringAttrib.getAttributeValue().endsWith(
                                            serviceName)) {
                                        foundIt = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    if (xmlStreamReader != null) {
                        xmlStreamReader.close();
                    } // if
                    // The file stream is closed separately because closing the stream reader does
                    // not close the stream underneath it.
                    fileInputStream.close();
                } // finally
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return foundIt;
    }
}
