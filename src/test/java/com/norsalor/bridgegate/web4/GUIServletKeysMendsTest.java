package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.web4.servlet.GUIServlet;
import com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the Workbench client sends to /portal/gui, as the server keeps and reads it. */
public class GUIServletKeysMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void inactive() {
		BridgeGateController.setServerActive(false);
	}

	private static DataInputStream send(String... values) throws Exception {
		ServletFakes f = new ServletFakes("POST", "/portal/gui");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		data.writeUTF("AUTH_DATA: un=alice&pwd=x&cv=11.0.0");
		for (String s : values) {
			data.writeUTF(s);
		}
		f.body = body.toByteArray();
		new GUIServlet().service(f.request(), f.response());
		return new DataInputStream(new ByteArrayInputStream(f.out.toByteArray()));
	}

	/** A file the client marks held ("_MT") stays held in its folder listing ("_Q0") after the web Workbench looked at its lock. */
	@Test
	public void fileMarkedHeldStaysHeldAfterTheWebWorkbenchReadItsLock() throws Exception {
		File root = tmp.newFolder("bg");
		BridgeGateController.createInstance(root.getPath()).setAccountRootDir(root.getPath());
		new File(root, "acme/wg1/inbound_templates").mkdirs();
		new File(root, "acme/wg1/inbound_templates/orders_in.json").createNewFile();
		BridgeGateController.setServerActive(true);
		try {
			send("_MT", "acme/wg1/inbound_templates/orders_in.json", "alice");
			assertEquals("alice", CommonAPIService.getInstance().getLockedByUser("acme/wg1/inbound_templates/orders_in.json"));

			DataInputStream listing = send("_Q0", "acme/wg1/inbound_templates", ".json");
			assertEquals("orders_in.json\u001E", listing.readUTF());
			assertEquals("alice\u001E", listing.readUTF());
		} finally {
			com.norsalor.bridgegate.prefs.Preferences.of("/bridgegate/client/transfer/locks").remove("acme/wg1/inbound_templates/orders_in.json");
		}
	}
}
