/*
 * Compares two files with Diff and reports whether they differ in DIFFERENT, with collected
 * problems in ERRORS. When the defaults are chosen, execute uses the previous SendData workflow
 * item's output file for COMPARE_FILE_1 and a GOLDEN_TEST copy beside it for COMPARE_FILE_2, and a
 * fixed regression-diff.txt path for the results file. It appends a workflow heading to the
 * results file, checks that both inputs exist, and runs the diff only when no error was collected.
 * Exceptions are folded into ERRORS rather than thrown, and any errors are also appended to the
 * results file.
 */
package com.plugin;

import com.norsalor.ant.Diff;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class DifferencePlugin extends PluginBase {
	private static final long serialVersionUID = 1L;

	@Override
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("DIFF_PLUGIN_DESC");
	}

	@Override
	public HashMap execute(HashMap args) throws BridgeGateException {
		HashMap retVal = new HashMap();
		// DIFFERENT starts as TRUE but is overwritten at the end of the try. When errors were
		// collected, the diff is skipped, tf stays false and FALSE is reported, so TRUE survives
		// only if an exception occurs before that assignment.
		retVal.put("DIFFERENT", "TRUE"); // assume difference
		retVal.put("ERRORS", "");  
		StringBuilder errors = new StringBuilder();
		String results = "";
		try {
			String file1 = (String) args.get("COMPARE_FILE_1");
			file1 = (file1 != null) ? FileUtil.makePathConsistant(file1) : file1;
			String file2 = (String) args.get("COMPARE_FILE_2");
			file2 = (file2 != null) ? FileUtil.makePathConsistant(file2) : file2;
			results = (String) args.get("RESULTS_FILE");
			
			// Missing or empty arguments fall back to the same sentinel strings that
			// getInboundArgumentNames offers as choices, and the branches below recognise them.
			if (file1 == null || file1.length() == 0) file1 = "Previous SendData";
			if (file2 == null || file2.length() == 0) file2 = "Golden File";
			if (results == null || results.length() == 0) results = "Regression Test";
			// An empty or default RESULTS_FILE therefore ends up as
			// ../build_scripts/regression-diff.txt, relative to the working directory.
			if ("Regression Test".equals(results)) results = "../build_scripts/regression-diff.txt";

			String excludeStr = (String) args.get("EXCLUDE_STRING");
			if (excludeStr != null && excludeStr.length()>0)
				appendStatusMessage("EXCLUDE_STRING="+excludeStr);
			
			if ("Previous SendData".equals(file1)) {
				WorkflowItem sd = wfSession.getWorkflow().getPreviousSendDataOrErrorHandler(wfItemId);
				if (sd == null)
					errors.append("Unable to locate Previous SendData ");
				else {
					// A SendData that produced no data or failed has no file to compare, so this
					// is recorded as an error instead of building a path.
					if (sd.getStatus() == IWorkflowStatus.STATUS_SUCCESS_NO_DATA
							|| sd.getStatus() == IWorkflowStatus.STATUS_ERROR)
						errors.append("No SendData File Created. Workflow Status=" + sd.getStatusAsString());
					else {
						// The compared file is the SendData item's FILE_LOCATION and FILENAME
						// variables joined by a slash.
						file1 = sd.getStatusContainer().getWfItemVariable("FILE_LOCATION") + "/"
								+ sd.getStatusContainer().getWfItemVariable("FILENAME");
						file1 = (file1 != null) ? FileUtil.makePathConsistant(file1) : file1;
					}
				}
				appendStatusMessage("Previous SendData - COMPARE_FILE_1=" + file1);
			}
			else
				appendStatusMessage("COMPARE_FILE_1=" + file1);
			
			if ("Golden File".equals(file2) || file2.length() == 0) {
				// golden file lives in GOLDEN_TEST beside the previous SendData's "out" directory
				WorkflowItem sd = wfSession.getWorkflow().getPreviousSendDataOrErrorHandler(wfItemId);
				if (sd == null)
					errors.append("Unable to locate Previous SendData ");
				else {
					if (sd.getStatus() == IWorkflowStatus.STATUS_SUCCESS_NO_DATA
							|| sd.getStatus() == IWorkflowStatus.STATUS_ERROR)
						errors.append("No SendData File Created. Workflow Status=" + sd.getStatusAsString());
					else {
						// Example: FILE_LOCATION /data/wf/out/ loses its trailing slash and then
						// its trailing out, leaving /data/wf/, and FILENAME a.txt gives
						// /data/wf//GOLDEN_TEST/a.txt before makePathConsistant is applied. The
						// parent is taken this way only when the location ends in out.
						String s = FileUtil.makePathConsistant((String) sd.getStatusContainer().getWfItemVariable("FILE_LOCATION"));
						if (s != null && s.endsWith("/")) s = s.substring(0,s.length()-1);
						if (s != null && s.endsWith("out")) file2 = s.substring(0,s.lastIndexOf("out"));
						file2 = file2 + "/GOLDEN_TEST/" + sd.getStatusContainer().getWfItemVariable("FILENAME");
						file2 = (file2 != null) ? FileUtil.makePathConsistant(file2) : file2;
					}
				}
				appendStatusMessage("Golden File - COMPARE_FILE_2=" + file2);
			}
			else {
				appendStatusMessage("COMPARE_FILE_2=" + file2);
			}
			
			// A heading of the form CRLF group/workflow-name: is appended to the results file so
			// that the following diff output follows its workflow name. Any write failure is
			// ignored.
			if (wfSession.getWorkflow() != null && wfSession.getWorkflow().getName() != null) {
				try {
					String wfG = (wfSession.getWorkflow().getWfGroup() != null) ? wfSession.getWorkflow().getWfGroup().getName() : "";
					try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(results), true), "UTF-8"))) {
						bw.write("\r\n"+wfG+"/"+wfSession.getWorkflow().getName()+": ");
					}
				} catch (Exception e) {
				}
			}
			appendStatusMessage("RESULTS_FILE=" + results);

			if (!(new File(file1)).exists())
				errors.append("Unable to locate COMPARE_FILE_1 " + file1);
			if (!(new File(file2)).exists())
				errors.append("Unable to locate COMPARE_FILE_2 " + file2);
			
			boolean tf = false;
			// The diff runs only when no errors were collected, and the results file's parent
			// directories are created first.
			if (errors.length() == 0) {
				Diff diff = new Diff();
				diff.setFile1(file1);
				diff.setFile2(file2);
				File parentDir = new File(results).getParentFile();
				if (parentDir != null) parentDir.mkdirs();   //make sure parent directories exist
				// Diff.execute receives the results path and the optional exclude string, and its
				// boolean return becomes DIFFERENT as TRUE or FALSE.
				tf = diff.execute(results,excludeStr);
			}
			retVal.put("DIFFERENT", (tf+"").toUpperCase());
		} catch (Exception e) {
			// The error text combines the workflow key when available, the exception message and
			// the full stack trace.
			StringBuffer msg = new StringBuffer();
			msg.append("ERROR IN DifferencePlugin. ");
			if (wfSession != null && wfSession.getWorkflow() != null && wfSession.getWorkflow().getWfKey() != null) {
				msg.append(" While Executing Workflow : " + wfSession.getWorkflow().getWfKey());
			}
			msg.append("\r\n"+e.getMessage());
			try {
				StringWriter s = new StringWriter();
				e.printStackTrace(new PrintWriter(s));
				msg.append("\r\n"+s.toString());
			} catch (Throwable e1) {
			}
			errors.append(msg.toString());
		}
		// Collected errors go both to the plugin's error messages and, prefixed by ERROR:, onto
		// the end of the results file.
		if (errors.length() > 0) {
		  appendErrorMessage(errors.toString());
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(results), true), "UTF-8"))) {
				bw.write("ERROR:" + errors.toString() +"\r\n");
			} catch (Exception e) {
			}
		}
		retVal.put("ERRORS", errors.toString());
		return retVal;
	}

	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("DIFFERENT");
		outboundMapNames.add("ERRORS");
		return outboundMapNames;
	}

	/**
	 * Each PluginInboundArg offers its sentinel default as a choice that execute turns into a
	 * derived path; EXCLUDE_STRING is a plain name.
	 */
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add(new PluginInboundArg("COMPARE_FILE_1",new String[] {"Previous SendData"}));
		inboundArgumentNames.add(new PluginInboundArg("COMPARE_FILE_2",new String[] {"Golden File"}));
		inboundArgumentNames.add(new PluginInboundArg("RESULTS_FILE",new String[] {"Regression Test"}));
		inboundArgumentNames.add("EXCLUDE_STRING");  //is optional
		return inboundArgumentNames;
	}
}
