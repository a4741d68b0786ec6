package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow reads an order mail from an IMAP box of a local mail server and mails it on over SMTP. */
public class EmailAdapterWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail mail;

	@Before
	public void startMailServer() {
		// Port 0 with dynamicPort() lets each protocol take a free port; the adapters read the
		// ports back through getImap() and getSmtp().
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort(),
				new ServerSetup(0, "127.0.0.1", "imap").dynamicPort() });
		mail.start();
		// The mail address, login and password; USERNAME in forward() uses the login, not the
		// address.
		mail.setUser("orders@localhost", "orders", "secret");
	}

	@After
	public void stopMailServer() {
		mail.stop();
	}

	/**
	 * The password is a parameter so that a test can make the IMAP login fail.
	 */
	private Workflow forward(String password) {
		Workflow wf = new Workflow(attrs("NAME", "mail", "ID", "1"));
		new WorkflowGroup("acme", "mail").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "inbox"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "EMAIL", "MAIL_TYPE", "IMAP", "CONNECTIONSTRING", "127.0.0.1:" + mail.getImap().getPort(),
				"USERNAME", "orders", "PASSWORD", password));
		// INBOUND_ID 2 makes the SendData mail on the data read by item 2.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "mail on", "INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "EMAIL", "CONNECTIONSTRING", "127.0.0.1:" + mail.getSmtp().getPort(),
				"FROM_EMAIL", "bridgegate@localhost", "TO_EMAIL", "office@localhost", "SUBJECT", "order received"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		return wf;
	}

	@Test
	public void orderMailIsReadAndSentOn() throws Exception {
		// Delivered over SMTP into the orders box, from which the GetData then reads it.
		GreenMailUtil.sendTextEmail("orders@localhost", "shop@localhost", "order 7", "ORDER|7", mail.getSmtp().getServerSetup());
		Workflow wf = forward("secret");
		SendData copy = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "copy", "INBOUND_ID", "2"));
		copy.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", tmp.newFolder("copy").getPath(), "FILENAME", "order.txt", "ENCODING", "UTF-16BE"));
		// The copy goes at index 1, between the read and the mail send.
		wf.getItemList().add(1, copy); // its ENCODING holds for its own send only
		wf.execute(null);
		assertEquals(wf.getFirstGetData().getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		// The first mail delivered to office; there is only one unless the send repeated.
		MimeMessage sent = mail.getReceivedMessagesForDomain("office@localhost")[0];
		assertEquals("order received", sent.getSubject());
		assertTrue(GreenMailUtil.getBody(sent).contains("ORDER|7"));
	}

	@Test
	public void wrongPasswordIsReportedAsAConnectFailure() {
		Workflow wf = forward("wrong");
		wf.execute(null);
		GetData gd = wf.getFirstGetData();
		assertEquals(IWorkflowStatus.STATUS_ERROR, gd.getStatus());
		assertTrue(gd.getStatusContainer().getProcessingErrors().toString(), gd.getStatusContainer().getProcessingErrors().toString().contains("127.0.0.1"));
		// The read failed, so nothing is mailed on.
		assertEquals(0, mail.getReceivedMessagesForDomain("office@localhost").length);
	}

	@Test
	public void mailReadWithTheWorkbenchsDeletedChoiceIsRemovedFromTheBox() throws Exception {
		// received long ago: the mail client keeps the received dates of the mails it read, and a mail
		// of another test received in the same second would be taken as read
		mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser("orders")).appendMessage(
				GreenMailUtil.createTextEmail("orders@localhost", "shop@localhost", "order 8", "ORDER|8", mail.getImap().getServerSetup()),
				new Flags(), new Date(0));
		Workflow wf = forward("secret");
		// ALL reads every mail of the box, and DELETED removes each after reading; the box then
		// holds 0 mails and office holds 1.
		wf.getFirstGetData().getAdapterAttribMap().putAll(attrs("GET_EMAIL_TYPE", "ALL", "AFTER_READ_ACTION", "DELETED"));
		wf.execute(null);
		assertEquals(1, mail.getReceivedMessagesForDomain("office@localhost").length);
		assertEquals(0, mail.getReceivedMessagesForDomain("orders@localhost").length);
	}

	@Test
	public void passwordOfAWorkflowSavedByTheWorkbenchLogsInAfterLoading() throws Exception {
		Workflow saved = forward("secret");
		// The workflow makes a round trip through the Workbench's JSON and back before it runs.
		String json = new WorkFlowTemplateMaintenance().saveWorkflow(saved.getWfGroup(), saved, false);
		Workflow wf = new WorkFlowTemplateMaintenance().readTemplateString(saved.getWfGroup(), "mail", json);
		wf.execute(null);
		GetData gd = wf.getFirstGetData();
		// The box is empty in this test, so STATUS_SUCCESS_NO_DATA shows that the login with the
		// reloaded password worked and found nothing to read.
		assertEquals(gd.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS_NO_DATA, gd.getStatus());
	}

	@Test
	public void sentMailsDateIsTheSendItemsEmailDate() throws Exception {
		mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser("orders")).appendMessage(
				GreenMailUtil.createTextEmail("orders@localhost", "shop@localhost", "order 10", "ORDER|10", mail.getImap().getServerSetup()),
				new Flags(), new Date(60000)); // a received time of its own, as above
		Workflow wf = forward("secret");
		WFSession s = wf.execute(null);
		MimeMessage sent = mail.getReceivedMessagesForDomain("office@localhost")[0];
		// The SendData, item 3, stores EMAIL_DATE as an item variable; it must match the Date
		// header of the delivered mail in the same format.
		assertEquals(DateUtil.formatDateMMddyyyyHHmm(sent.getSentDate()), s.getWfItemVar("3", "EMAIL_DATE"));
	}

	@Test
	public void attachmentNameSentAsEncodedWordIsDecoded() throws Exception {
		// The empty text body is replaced below by a multipart holding a single attachment part.
		MimeMessage m = GreenMailUtil.createTextEmail("orders@localhost", "shop@localhost", "order 11", "", mail.getImap().getServerSetup());
		MimeBodyPart att = new MimeBodyPart();
		att.setText("ORDER|11");
		att.setFileName("=?UTF-8?B?QmVzdGVsbHVuZy3DpC5jc3Y=?="); // "Bestellung-\u00e4.csv" as mail clients send it
		m.setContent(new MimeMultipart(att));
		mail.getManagers().getImapHostManager().getInbox(mail.getManagers().getUserManager().getUser("orders")).appendMessage(
				m, new Flags(), new Date(120000)); // a received time of its own, as above
		Workflow wf = forward("secret");
		// SAVE_ATTACHMENTS stores attachments in a folder; GetData's FILENAME and
		// EMAIL_ATTACHMENT_FOLDER item variables then locate the saved file by its decoded name.
		wf.getFirstGetData().getAdapterAttribMap().put("READ_FROM_ATTACHMENT", "SAVE_ATTACHMENTS");
		WFSession s = wf.execute(null);
		assertEquals("Bestellung-\u00e4.csv", s.getWfItemVar("2", "FILENAME"));
		assertTrue(new File((String) s.getWfItemVar("2", "EMAIL_ATTACHMENT_FOLDER"), "Bestellung-\u00e4.csv").exists());
	}
}
