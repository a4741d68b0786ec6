package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FILE get data and send data run through workflows, as a user sets them up. */
public class FileAdapterWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Workflow workflow(IWorkflowItem... items) {
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		for (IWorkflowItem item : items) wf.addItemToList(item);
		return wf;
	}

	private static GetData get(File dir, String... more) {
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		HashMap a = attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", dir.getPath(), "FILENAMEMASK", "*.txt");
		a.putAll(attrs(more));
		gd.setAdapterAttribMap(a);
		return gd;
	}

	private static SendData send(File dir, String fileName, String... more) {
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "drop off", "INBOUND_ID", "2"));
		HashMap a = attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", dir.getPath(), "FILENAME", fileName);
		a.putAll(attrs(more));
		sd.setAdapterAttribMap(a);
		return sd;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void fileIsLeftInTheFolderWhenDeleteIsFalse() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.write(new File(in, "k.txt").toPath(), "K".getBytes(StandardCharsets.UTF_8));

		workflow(get(in, "DELETE", "FALSE"), send(out, "k.out")).execute(null);

		assertEquals("K", read(new File(out, "k.out")));
		assertTrue(new File(in, "k.txt").exists());
	}

	@Test
	public void sentFileIsNamedAfterTheReadFileAndTheTransaction() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.write(new File(in, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));

		WFSession s = workflow(get(in), send(out, "%WF_DATA,2,FILENAME%_%TRANSACTION_ID%.out")).execute(null);

		assertEquals("A", read(new File(out, "a.txt_" + s.getTransaction().getTransactionId() + ".out")));
	}

	@Test
	public void runFindingNoFileEndsWithoutData() throws Exception {
		WFSession s = workflow(get(tmp.newFolder("in")), send(tmp.newFolder("out"), "x.out")).execute(null);

		assertEquals(IWorkflowStatus.STATUS_SUCCESS_NO_DATA, s.getTransaction().getStatus());
	}
}
