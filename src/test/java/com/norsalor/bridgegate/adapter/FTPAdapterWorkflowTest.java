package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow picks up a file from a local FTP server and uploads it back under a name made from a session variable. */
public class FTPAdapterWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private File root;
	private int port;

	@Before
	public void startServer() throws Exception {
		root = tmp.newFolder("ftproot");
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress("127.0.0.1");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		Listener listener = lf.createListener();
		sf.addListener("default", listener);
		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		umf.setFile(tmp.newFile("users.properties"));
		UserManager um = umf.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("bg");
		user.setPassword("secret");
		user.setHomeDirectory(root.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(user);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
		port = listener.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void getDataReadsAndDeletesTheMaskedFileAndSendDataUploadsIt() throws Exception {
		File in = new File(root, "in");
		File out = new File(root, "out");
		assertTrue(in.mkdir() && out.mkdir());
		Files.write(new File(in, "order.txt").toPath(), "ORDER|42\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(in, "notes.csv").toPath(), "skip".getBytes(StandardCharsets.UTF_8));
		Workflow wf = new Workflow(attrs("NAME", "ftp", "ID", "1"));
		new WorkflowGroup("acme", "ftp").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FTP", "CONNECTIONSTRING", "127.0.0.1", "PORT", "" + port,
				"USERNAME", "bg", "PASSWORD", "secret", "FILE_LOCATION", "/in", "FILENAMEMASK", "*.txt"));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "upload", "INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FTP", "CONNECTIONSTRING", "127.0.0.1", "PORT", "" + port,
				"USERNAME", "bg", "PASSWORD", "secret", "FILE_LOCATION", "/out", "FILENAME", "copy_%WF_DATA,2,FILENAME%"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		wf.execute(null);
		assertEquals(gd.getStatusContainer().getAllMessages() + " " + sd.getStatusContainer().getAllMessages(),
				IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("ORDER|42\n", new String(Files.readAllBytes(new File(out, "copy_order.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(in, "order.txt").exists());
		assertTrue(new File(in, "notes.csv").exists());
	}

	@Test
	public void fileIsLeftOnTheServerWhenDeleteIsFalse() throws Exception {
		File in = new File(root, "in");
		assertTrue(in.mkdir());
		Files.write(new File(in, "order.txt").toPath(), "ORDER|7\n".getBytes(StandardCharsets.UTF_8));
		Workflow wf = new Workflow(attrs("NAME", "ftp", "ID", "1"));
		new WorkflowGroup("acme", "ftp").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FTP", "CONNECTIONSTRING", "127.0.0.1", "PORT", "" + port,
				"USERNAME", "bg", "PASSWORD", "secret", "FILE_LOCATION", "/in", "FILENAMEMASK", "*.txt", "DELETE", "FALSE"));
		wf.addItemToList(gd);
		wf.execute(null);
		assertEquals(gd.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertTrue(new File(in, "order.txt").exists());
	}
}
