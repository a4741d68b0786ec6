package com.norsalor.bridgegate.adapter;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AS2 exchange as the console and the Workbench set it up. */
public class AS2MendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The AS2 server the Installer lays in the server's AS2Server folder stores what a partner sends in its inbox
	 * (AS2InstallationWizard: %home%/inbox/sender-receiver-messageid); an AS2 get data of a server without an AS2_ROOT setting reads it.
	 */
	@Test
	public void aMessageTheInstalledAS2ServerReceivedIsReadByTheAS2GetData() throws Exception {
		BridgeGateController.createInstance(tmp.getRoot().getPath());
		File inbox = new File(tmp.getRoot(), "AS2Server" + File.separator + "inbox");
		inbox.mkdirs();
		Files.write(new File(inbox, "XYZWidgetAS2-BridgeGateAS2-_1@xyz_").toPath(), "ISA*00*PO~".getBytes(StandardCharsets.UTF_8));
		AS2Adapter a = new AS2Adapter();
		HashMap attrs = new HashMap();
		attrs.put("AS2_ID", "XYZWidgetAS2");
		attrs.put("SENDER_AS2_ID", "BridgeGateAS2");
		a.init(null, attrs, null);
		assertEquals("ISA*00*PO~", new String(a.readDataFromAdapter().getAsByteArray(), StandardCharsets.UTF_8));
	}
}
