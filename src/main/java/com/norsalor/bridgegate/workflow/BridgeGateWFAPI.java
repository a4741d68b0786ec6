package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.EDITemplateOptions;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Relation;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Runs workflows and template tests for the tester (debug sessions): a workflow in a prepared
 * session, or a translation of test data with an inbound and an outbound template.
 */
public class BridgeGateWFAPI {

	private final WFSession wfSession = new WFSession();

	public WFSession getWfSession() {
		return wfSession;
	}

	/** Runs the workflow in the session. */
	public WFSession runWf(Workflow wf, WFSession session) {
		wf.setWfSession(session);
		session.setWorkflow(wf);
		return wf.execute(session);
	}

	/**
	 * Translates the test data (dataDir/dataFile) with the inbound template into the outbound
	 * template (outTemplateFolder/outTemplate, both relative to the account root), writes the
	 * output to dataDir/outFile and returns it. Errors go to the session's status messages and
	 * give "".
	 */
	public String testTemplates(String accountName, String accountId, String wfGroupName, String inTemplate, String outTemplateFolder,
			String outTemplate, String dataDir, String dataFile, String inEncoding, String outEncoding, boolean cache,
			EDITemplateOptions inboundOptions, EDITemplateOptions outboundOptions, String outFile) throws Exception {
		wfSession.setEncoding(inEncoding);
		Relation root = TranslationRunner.parse(inTemplate, new DataStream(new File(dataDir, dataFile)), wfSession, statusContainer());
		if (root == null) return "";
		return writeOutput(root, accountName, outTemplateFolder, outTemplate, dataDir, outEncoding, outFile);
	}

	/** Writes the outbound template without inbound data (only its constants and variables). */
	public String testStaticTemplate(String accountName, String accountId, String wfGroupName, String outTemplateFolder, String outTemplate,
			String dataDir, String dataFile, String inEncoding, String outEncoding, boolean cache, String outFile) throws Exception {
		return writeOutput(new Relation(), accountName, outTemplateFolder, outTemplate, dataDir, outEncoding, outFile);
	}

	private String writeOutput(Relation root, String accountName, String outTemplateFolder, String outTemplate, String dataDir,
			String outEncoding, String outFile) throws Exception {
		HashMap attrs = new HashMap();
		attrs.put("TEMPLATE", outTemplate);
		attrs.put("TEMPLATE_LOCATION", outTemplateFolder);
		String output = TranslationRunner.write(root, new OutboundTemplate(accountName, attrs), wfSession, statusContainer());
		if (output == null) return "";
		Charset cs = outEncoding != null && outEncoding.length() > 0 ? Charset.forName(outEncoding) : Charset.defaultCharset();
		File out = new File(dataDir, outFile);
		Files.write(out.toPath(), output.getBytes(cs));
		wfSession.addTmpOutboundFileName(new DataStream(out), outTemplate);
		return output;
	}

	/** The status container the test run reports to: the tested item's, else the session's own. */
	private StatusContainer statusContainer() {
		IWorkflowItem item = wfSession.getCurrentItem();
		return item != null ? item.getStatusContainer() : wfSession.getStatusContainer();
	}
}
