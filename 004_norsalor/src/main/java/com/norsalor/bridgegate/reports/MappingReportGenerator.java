/*
 * Writes an HTML mapping report for an integration template into mapping_report.html under the
 * mapping_reports folder of the root directory. An XML template is passed through one of three
 * XSLT stylesheets chosen by report type in transform; a JSON template is rendered by generate,
 * which builds the page by hand and nests the JSON as lists through generateHtmlFromJson. main
 * picks between the two by file extension. The stylesheet File fields are static and filled by the
 * constructor; generate is static and uses none of them. Each run replaces the same output file.
 */
package com.norsalor.bridgegate.reports;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class MappingReportGenerator {
	/**
	 * Resolved once, when the class loads; every path below is built from the root directory read
	 * here.
	 */
	private static BridgeGateController bc = BridgeGateController.getInstance();
	private static String bgRoot = bc.getBridgeGateRootDir();

	public static final String INBOUND_REPORT = "INBOUND_REPORT";
	public static final String OUTBOUND_REPORT = "OUTBOUND_REPORT";
	public static final String WORKFLOW_REPORT = "WORKFLOW_REPORT";

	/**
	 * Example: a root of /opt/bg gives /opt/bg/mapping_reports/ here and
	 * /opt/bg/mapping_reports/inbound_template.xsl for the inbound stylesheet.
	 */
	public static final String MAPPING_REPORT_PATH = bgRoot+"/mapping_reports/";
	public static final String INBOUND_XSL_TEMPLATE_PATH_EN_US = MAPPING_REPORT_PATH+"inbound_template.xsl";
	public static final String OUTBOUND_XSL_TEMPLATE_PATH_EN_US = MAPPING_REPORT_PATH+"outbound_template.xsl";
	public static final String WORKFLOW_XSL_PATH_EN_US = MAPPING_REPORT_PATH+"workflow.xsl";

	/**
	 * Static, so each construction overwrites them for all instances; they stay null until the
	 * first constructor call.
	 */
	private static File inboundXSLTemplate;
	private static File outboundXSLTemplate;
	private static File workflowXSLTemplate;

/**
 * Constructor.
 *
 */
public MappingReportGenerator() {

	inboundXSLTemplate = new File(INBOUND_XSL_TEMPLATE_PATH_EN_US);
	outboundXSLTemplate = new File(OUTBOUND_XSL_TEMPLATE_PATH_EN_US);
	workflowXSLTemplate = new File(WORKFLOW_XSL_PATH_EN_US);     
		
}


/**
 * Constructor that takes a locale string; the locale is currently ignored.
 *
 */
public MappingReportGenerator(String locale) {

	this();
}



/**
 * This method generates the BridgeGate Template Report.
 * @param pathToTemplate - this is the absolute path to the BridgeGate Template XML file
 * @param type - this is the type of report to generate INBOUND, OUTBOUND or WORKFLOW
 * @throws BridgeGateException 
 */
public  void transform(String pathToTemplate, String type) throws BridgeGateException {

	//Check that the report type is valid
	if (!INBOUND_REPORT.equals(type) && !OUTBOUND_REPORT.equals(type) && !WORKFLOW_REPORT.equals(type)) {
		// Any type other than the three constants is rejected before any file is touched.
		throw new IllegalArgumentException("");    
	}
	// Only the stylesheet matching the type is checked, so a missing inbound file does not block
	// an outbound report.
	if (INBOUND_REPORT.equals(type) && (inboundXSLTemplate == null || (!inboundXSLTemplate.exists()))) {
		throw new BridgeGateException("The Template Report could not be created.  The Inbound XSLT file at "+
				INBOUND_XSL_TEMPLATE_PATH_EN_US+" could not be located or opened.  Please make sure the XSLT file exists at the specified path and " +
				"that the BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");   
	}
	if (OUTBOUND_REPORT.equals(type) && (outboundXSLTemplate == null || (!outboundXSLTemplate.exists()))) {
		throw new BridgeGateException("The Template Report could not be created.  The Outbound XSLT file at "+
				OUTBOUND_XSL_TEMPLATE_PATH_EN_US+" could not be located or opened.  Please make sure the XSLT file exists at the specified path and " +
				"that the BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");   
	}
	if (WORKFLOW_REPORT.equals(type) && (workflowXSLTemplate == null || (!workflowXSLTemplate.exists()))) {
		throw new BridgeGateException("The Template Report could not be created.  The WORKFLOW XSLT file at "+
				WORKFLOW_XSL_PATH_EN_US+" could not be located or opened.  Please make sure the XSLT file exists at the specified path and " +
				"that the BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");   
	}
	File bridgegateTemplate = new File(pathToTemplate);
	if (bridgegateTemplate == null || (!bridgegateTemplate.exists())) {
		throw new BridgeGateException("The Template Report could not be created.  The BridgeGate Template at "
			+pathToTemplate+" could not be located or opened.  Please make sure the Template exists at the specified path and " +
			"that the BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");   
	}

	//Create report via xsl transformation
	TransformerFactory tFactory = TransformerFactory.newInstance();
	try {
		Transformer transformer = null;
		// The three checks are exclusive after the validation above, so exactly one stylesheet is
		// compiled.
		if (INBOUND_REPORT.equals(type))
			transformer = tFactory.newTransformer(new StreamSource(inboundXSLTemplate));
		if (OUTBOUND_REPORT.equals(type))
			transformer = tFactory.newTransformer(new StreamSource(outboundXSLTemplate));
		if (WORKFLOW_REPORT.equals(type))
			transformer = tFactory.newTransformer(new StreamSource(workflowXSLTemplate));
		
		File reportFile = new File(MAPPING_REPORT_PATH+"mapping_report.html");
		// createNewFile returns false when the report already exists; the result is ignored and
		// the existence check below decides, so an old report is overwritten by the transform.
		reportFile.createNewFile();
		if (reportFile == null || (!reportFile.exists())) {
			throw new BridgeGateException("The Template Report could not be created at "+MAPPING_REPORT_PATH+"mapping_report.html.  Please make sure " +
					"the directory exists and that it has write permissions.  If the directory does not exist please contact BridgeGate Support for a " +
					"software update.");   
		} else {
			// The XML template is the source document, and the stylesheet's output is written to
			// the report file's canonical path.
			transformer.transform(new StreamSource(bridgegateTemplate), new StreamResult(reportFile.getCanonicalPath()));
		}
	} catch (TransformerConfigurationException tce) {
		// Configuration errors come from compiling the stylesheet, transformer errors from running
		// it; both are wrapped with their message.
		throw new BridgeGateException("An error has occurred configuring the Template Report. "+tce.getMessage());
	} catch (TransformerException te) {
		throw new BridgeGateException("An error has occurred generating the Template Report. Details: "+te.getMessage());
	} catch (IOException ioe) {
		// An IOException here comes from createNewFile or getCanonicalPath, so it is reported as a
		// write failure on the report path.
		throw new BridgeGateException("The Template Report could not be created at "+MAPPING_REPORT_PATH+"mapping_report.html.  Please make sure " +
				"the directory exists and that it has write permissions.  If the directory does not exist please contact BridgeGate Support for a " +
				"software update.");   
	} 
  
}

/**
 * This method generates the BridgeGate Template Report.
 * @param pathToTemplate - this is the absolute path to the BridgeGate Template JSON file
 * @param type - this is the type of report to generate INBOUND, OUTBOUND or WORKFLOW
 * @throws BridgeGateException 
 */
public static void generate(String pathToTemplate, String type) {

	// Unlike transform, the type is not validated; an unknown type keeps a head without title,
	// button text "Print Report" and header "Report".
	File bridgegateTemplate = new File(pathToTemplate);
	if (bridgegateTemplate == null || (!bridgegateTemplate.exists())) {
		throw new BridgeGateException("The Template Report could not be created.  The BridgeGate Template at "
			+pathToTemplate+" could not be located or opened.  Please make sure the Template exists at the specified path and " +
			"that the BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");   
	}

	String jsonString = null;
	try {
		// Bytes are decoded with the platform default charset.
		jsonString = new String(Files.readAllBytes(bridgegateTemplate.toPath()));
	} catch(Exception ex) {
		// A read failure is only printed and leaves jsonString null, which the next check turns
		// into a silent return.
		ex.printStackTrace();
	}

	if (jsonString == null || jsonString.isEmpty()) {
		// An empty or unreadable template writes no report and throws nothing.
		return;
	}


    // Convert JSON string to JSONObject
    JSONObject jsonObject = new JSONObject(jsonString);
	
	String buttontext = "Print Report";
	String headertext = "Report";
	StringBuilder html = new StringBuilder();
	html.append("<html>\n");
	html.append("<head>\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<meta content=\"text-html; charset=utf-8\" http-equiv=\"content-type\">\n");
	if (INBOUND_REPORT.equals(type)) {
		html.append("<title>BridgeGate - Inbound Template Report</title>\n");
		// Button text comes from the localized string table; the header stays fixed English text.
		buttontext = LocalizedText.getLocalizedString("BTN_PRINT_INBOUND_REPORT");
		headertext = "Inbound Template Report";
	}
	if (OUTBOUND_REPORT.equals(type)) {
		html.append("<title>BridgeGate - Outbound Template Report</title>\n");
		buttontext = LocalizedText.getLocalizedString("BTN_PRINT_OUTBOUND_REPORT");
		headertext = "Outbound Template Report";
	}
	if (WORKFLOW_REPORT.equals(type)) {
		html.append("<title>BridgeGate - Workflow Report</title>\n");
		buttontext = LocalizedText.getLocalizedString("BTN_PRINT_WORKFLOW_REPORT");
		headertext = "Workflow Report";
	}
	// Fixed style block plus a printit function; the print button built below calls it through
	// onClick.
	html.append("\n<style type=\"text/css\">\n\t\t\ta {  font-family:  Arial, Helvetica, sans-serif; font-weight: bold; color: #00007B; text-decoration: underline}\n\t\t\th1 {  font-family:  Arial, Helvetica, sans-serif; font-size: 17px; font-weight: bold; color: #000066; text-decoration: underline}\n\t\t\th2 {  font-family:  Arial, Helvetica, sans-serif; font-size: 15px; font-weight: bold; color: #000066; text-decoration: none}\n\t\t\tBODY { background-color: white; }\n\t\t\ttd {  font-family:  Arial, Helvetica, sans-serif; font-size: 10px; color: #333333}\n\t\t\t.columnHeader { font-family:  Arial, Helvetica, sans-serif; font-weight: bold; font-size: 10px; color: #333333 }\n\t\t\t.info { font-family:  Arial, Helvetica, sans-serif; font-weight: normal; font-size: 10px; color: #333333 }\n\t\t</style>\n<SCRIPT Language=\"Javascript\">\n\t\tfunction printit(){  \n\t\t\tif (window.print) {\n\t\t\t    window.print() ;  \n\t\t\t} else {\n\t\t\t    var WebBrowser = '<OBJECT CLASSID=\"CLSID:8856F961-340A-11D0-A96B-00C04FD705A2\" HEIGHT=\"0\" WIDTH=\"0\" ID=\"WebBrowser1\"></OBJECT>';\n\t\t\tdocument.body.insertAdjacentHTML('beforeEnd', WebBrowser);\n\t\t\t    WebBrowser1.ExecWB(6, 2);//Use a 1 vs. a 2 for a prompting dialog box    WebBrowser1.outerHTML = \"\";  \n\t\t\t}\n\t\t}\n\t\t</SCRIPT>\n</head>");

	html.append("<body marginheight=\"0\" marginwidth=\"0\" leftmargin=\"0\" topmargin=\"0\">");

	// Header table with logo, the type's heading and the print button.
	html.append("\n<table cellpadding=\"1\" cellspacing=\"1\" bordercolor=\"#CCCCCC\" border=\"0\" width=\"99%\">\n" +
			"<tr>\n" +
			"<td width=\"200\"><img border=\"0\" height=\"60\" width=\"171\" src=\"images/bg_logo.gif\"></td>\n" +
			"</tr>\n" +
			"<tr>\n" +
			"<td>\n" +
			"<h1>\n" +
			"\t\t\t\t\t\t\t\t" + headertext + "\n" +
			"\t\t\t\t\t\t\t</h1>\n" +
			"<input type=\"button\" value=\"" + buttontext + "\" onClick=\"printit();\">\n" +
			"<br>\n" +
			"<br>\n" +
			"</td>\n" +
			"</tr>\n" +
			"</table>");
	
		// Generate HTML from JSON object
		generateHtmlFromJson(jsonObject, html);
	
	html.append("</body>\n</html>");

	
	// Same fixed output path as transform, so either method replaces the other's report.
	File reportFile = new File(MAPPING_REPORT_PATH+"mapping_report.html");
	try {
		reportFile.createNewFile();
	} catch (IOException e) {
		// A failed create is only printed; the existence check below then throws if the file is
		// still absent.
		e.printStackTrace();
	}
	if (reportFile == null || (!reportFile.exists())) {
		throw new BridgeGateException("The Template Report could not be created at "+MAPPING_REPORT_PATH+"mapping_report.html.  Please make sure " +
				"the directory exists and that it has write permissions.  If the directory does not exist please contact BridgeGate Support for a " +
				"software update.");   
	}

	Path filePath = reportFile.toPath();
	try {
		// TRUNCATE_EXISTING clears a longer earlier report so no old tail remains; a write failure
		// is printed, not thrown, and the method returns normally.
		Files.write(filePath, html.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
	} catch (IOException e) {
		e.printStackTrace();
	}

	return;
  
}

// Helper method to generate HTML from JSON object
private static void generateHtmlFromJson(Object json, StringBuilder html) {
	// Recursively renders JSON: objects become lists of bold key labels with their values, arrays
	// become unlabelled lists, anything else is appended through toString. Example: {"a":[1,2]}
	// yields <ul><li><strong>a:</strong> <ul><li>1</li><li>2</li></ul></li></ul>, with a newline
	// after each opening ul and each closing tag.
	if (json instanceof JSONObject) {
		JSONObject jsonObject = (JSONObject) json;
		html.append("<ul>\n");
		for (String key : jsonObject.keySet()) {
		html.append("<li>").append("<strong>").append(key).append(":</strong> ");
		generateHtmlFromJson(jsonObject.get(key), html);
		html.append("</li>\n");
		}
		html.append("</ul>\n");
	} else if (json instanceof JSONArray) {
		JSONArray jsonArray = (JSONArray) json;
		html.append("<ul>\n");
		for (int i = 0; i < jsonArray.length(); i++) {
		html.append("<li>");
		generateHtmlFromJson(jsonArray.get(i), html);
		html.append("</li>\n");
		}
		html.append("</ul>\n");
	} else {
		// Scalars are appended by toString as they are; JSONObject.NULL prints as null.
		html.append(json.toString());
	}
}

/**
 * This method is invoked from the command line with arguments.
 * 
 * Argument 1: The absolute path to a BridgeGate Inbound or Outbound Template
 * Argument 2: The type of report to generate (INBOUND_REPORT or OUTBOUND_REPORT)
 */
	public static void main(String[] args) {
		// Check if args input parameter is populated
		if (args.length < 2) {
			System.out.println("Required arguments are not present.  \n"
							+ "Argument 1: The absolute path to a BridgeGate Inbound or Outbound Template. \n"
							+ "Argument 2: The type of report to generate (INBOUND_REPORT or OUTBOUND_REPORT)");
			// Too few arguments prints the usage and exits with status 0, as does an invalid type
			// below.
			System.exit(0);
		}
		String pathToTemplate = args[0];
		String type = args[1];

		// Checked here as well, so transform's IllegalArgumentException is not reached from the
		// command line.
		if (!INBOUND_REPORT.equals(type) && !OUTBOUND_REPORT.equals(type) && !WORKFLOW_REPORT.equals(type)) {
			System.out
					.println("The second argument must be OUTBOUND_REPORT or INBOUND_REPORT or WORKFLOW_REPORT based on the type of report you would like to generate.");
			System.exit(0);
		}

		// Construction fills the static stylesheet Files that transform checks.
		MappingReportGenerator gen = new MappingReportGenerator();
		// The extension test ignores case, so TEMPLATE.JSON goes to generate; every other path is
		// treated as XML for transform.
		try {
			// a JSON template (as the server keeps them since the migration) is reported by generate
			if (pathToTemplate.toLowerCase().endsWith(".json")) generate(pathToTemplate, type);
			else gen.transform(pathToTemplate, type);
		} catch (BridgeGateException be) {
			// Only BridgeGateException is caught; most of generate's own failures are printed
			// inside it instead.
			System.out.println("An error occurred generating the Template Report: " + be.getMessage());
		}
	}

}
