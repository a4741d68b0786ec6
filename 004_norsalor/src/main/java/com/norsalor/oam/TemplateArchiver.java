package com.norsalor.oam;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.prefs.Preferences;

public class TemplateArchiver
{
	static BridgeGateController bc = BridgeGateController.getInstance();

	static String archiveLocation = bc.templateArchiveZipLocation;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mma"); 

	protected TemplateArchiver()
	{
	} 

	/**
	 * if you need to use a different zip location for the archived templates, set it here.
	 * @param location new archive location; ignored when null or empty
	 */ 
	protected void setArchiveLocation(String location )
	{
		if ( location != null && location.length() > 0 ){
			// This assigns the static field, so the new location applies to every instance.
			archiveLocation = location;		
		}
		
	}

	/**
	 * archive user template
	 * path = {"general/Demo Config Secured"}
	 * data = {"{\"CONFIG_UTIL_SETTINGS\":{}}"}
	 * lastModifiedUser = {"user"}
	 * srvid = "000001"
	 * 
	 * @return always true; failures are only logged
	 */
	protected boolean archiveUserTemplate( String path, String data, String lastModifiedUser, String comment, String srvid )
	{
		try {
			Configuration configuration = Configuration.builder()
					.options(Option.SUPPRESS_EXCEPTIONS)
					.build();
			// Parses only to touch the data. With SUPPRESS_EXCEPTIONS set, malformed JSON is still
			// stored unchanged.
			JsonPath.using(configuration).parse(data);
					

			String revId = srvid;
			// For user templates, the server id is stored as the revision id and the group is
			// always 0.
			Template newRev = new Template(path, data, lastModifiedUser, revId, "", 0, comment);

			AdminPersister.getInstance().addUserRevisionHistory(lastModifiedUser, newRev, true);
		}catch (Exception e) {
			Log.error(getClass(), " archiveTemplate() Unable to write to template archive.", e);
		}
		return true;
	}
	
	/**
	 * 
	 * @param path = {"\\Templates\\SpokeInBound_CSV\\BulkImport_SOAP"}
	 * @param data = {"<TEMPLATE_HEADER>\n<INFO LAST_MODIFIED_DATE="12/11/18 11:12AM" LAST_MODIFIED_USER="admin"/>\n"}
	 * @param lastModifiedUser = {"admin"}
	 * @return always true; failures are only logged
	 */		
	protected boolean archiveTemplate( String path, String data, String lastModifiedUser, String revId, String groupIdStr, String comment )
	{
		long groupId = 0;
		try {
			// A null or non-numeric group id leaves groupId at 0, and the revision is still
			// archived.
			groupId = Long.parseLong(groupIdStr);
		}catch(Exception e) { }
         
		// The format is chosen from the content, not the path: a leading brace means JSON, and a
		// missing <INFO means the data is treated as a workflow or schedule.
		boolean jsonVersion = data.startsWith("{");
		boolean isWorkflowOrSchedule = (data.indexOf("<INFO") == -1);
		if ( jsonVersion ) {
			Log.debug(getClass(), "Logging revision history for JSON Template");
			Configuration configuration = Configuration.builder()
					.options(Option.SUPPRESS_EXCEPTIONS)
					.build();
			DocumentContext parsed = JsonPath.using(configuration).parse(data);
			// The JSON root key picks where the user and revision are written. A plain template
			// writes them even when null, while workflows and schedules skip null values.
			if (data.contains("WORKFLOW_DEFINITION")) {
				if (lastModifiedUser != null) {
					parsed.put("$.WORKFLOW_DEFINITION", "LAST_MODIFIED_USER", lastModifiedUser);
				} if (revId != null) {
					parsed.put("$.WORKFLOW_DEFINITION", "REVISION_ID", ""+revId);
				}
			} else if (data.contains("SCHEDULE_DEFINITION")) {
				if (lastModifiedUser != null) {
					parsed.put("$.SCHEDULE_DEFINITION", "LAST_MODIFIED_USER", lastModifiedUser);
				} if (revId != null) {
					parsed.put("$.SCHEDULE_DEFINITION", "REVISION_ID", ""+revId);
				}
			} else {
				parsed.put("$.TEMPLATE.TEMPLATE_HEADER", "LAST_MODIFIED_USER", lastModifiedUser);
				parsed.put("$.TEMPLATE.TEMPLATE_HEADER", "REVISION_ID", ""+revId);
			}
			// The JSON is re-serialized, so stored revisions keep their content but may differ
			// from the input in whitespace.
			data = JsonFormatter.prettyPrint(parsed.jsonString());
		}
		else if ( !isWorkflowOrSchedule )
		{
			String searchStr = "<INFO LAST_MODIFIED_USER=\"" ;
			if ( data.indexOf(searchStr) != -1 )
			{
				//this is the case where there is already an info tag and it needs changed.
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 1");
				// Keeps everything up to and including the opening quote after LAST_MODIFIED_USER,
				// then skips the old value up to its closing quote, so only the user value is
				// replaced and the rest of the tag stays as it was.
				String pre = data.substring(0, data.indexOf(searchStr)+searchStr.length());
				data = data.substring(data.indexOf(searchStr)+searchStr.length());
				// If the value has no closing quote, indexOf returns -1 and substring throws; this
				// happens outside any try, so the exception reaches the caller instead of being
				// logged.
				String post = data.substring(data.indexOf("\""));
				data = pre + lastModifiedUser + post;
			}
			else
			{
				//this is the case where there is no info tag inside the template header
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 2");
				searchStr = "<TEMPLATE_HEADER>" ;
				// Assumes a <TEMPLATE_HEADER> tag exists; without one, indexOf is -1 and pre
				// becomes the first 16 characters of the data, so the new INFO tag is spliced in
				// at that position.
				String pre = data.substring(0, data.indexOf(searchStr)+searchStr.length());
				data = data.substring(data.indexOf(searchStr)+searchStr.length());
				String post = data;
				data = pre + "<INFO LAST_MODIFIED_USER=\"" + lastModifiedUser+ "\" />" + post;
			}
		}
		else 
		{ 
			//this is the case where there is either a workflow or a schedule, 
			//which has different tags to replace values in
			String searchStr = "LAST_MODIFIED_USER=\"";
			// Fallback for data that has the attribute name with something other than =" right
			// after it. Everything from the name up to the next quote is replaced with =" plus the
			// user.
			String searchStrOld = "LAST_MODIFIED_USER";
			if ( data.indexOf(searchStr) != -1 )
			{
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 3new");
				//replace the existing modified user value
				String pre = data.substring(0, data.indexOf(searchStr)+searchStr.length());
				data = data.substring(data.indexOf(searchStr)+searchStr.length());
				String post = data.substring(data.indexOf("\""));
				data = pre + lastModifiedUser + post;

			}		
			else if ( data.indexOf(searchStrOld) != -1 )
			{
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 3");
				//attribute name not directly followed by =" : rewrite it with the new user
				String pre = data.substring(0, data.indexOf(searchStrOld)+searchStrOld.length());
				data = data.substring(data.indexOf(searchStrOld)+searchStrOld.length());
				String post = data.substring(data.indexOf("\""));
				data = pre +"=\"" + lastModifiedUser+ post;
				
			}		
			else
			{
				//no modified user present: insert it after the definition tag
				boolean isSchedule = data.indexOf("<SCHEDULE") > -1;
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 4");				
				if ( !isSchedule )
					searchStr = "<WORKFLOW_DEFINITION" ;
				else
					searchStr = "<SCHEDULE_DEFINITION";
				// If neither definition tag is present, the user attribute is inserted after the
				// first characters of the data, the same way as the header case above.
				String pre = data.substring(0, data.indexOf(searchStr)+searchStr.length());
				data = data.substring(data.indexOf(searchStr)+searchStr.length());
				String post = data;
				data = pre + " LAST_MODIFIED_USER=\"" + lastModifiedUser + "\" "+post;
			}
		}

		try
		{
			Template newRev = new Template(path, data, lastModifiedUser, revId, "", groupId, comment);

			// Write failures are only logged; callers get true whether or not anything was stored.
			AdminPersister.getInstance().addRevisionHistory(newRev);
		}catch (Exception e) {
			Log.error(getClass(), " archiveTemplate() Unable to write to template archive.", e);
		}
		return true;

	}

	/**
	 * fills missing revision preferences from the latest revision stored in the db.
	 * @param path
	 * @param pref
	 */
	public void updateLatestRevisionHistoryForFile(String path, Preferences pref) {

		Template temp = null;
		String revId = pref.get("REVISION_ID", "0");
		String userName = pref.get("USERNAME", "unknown");
		String revDate = pref.get("DATE", "unknown");
		// The database is queried only when at least one preference still has its default value;
		// preferences that are already set are never overwritten.
		if (revId.equals("0") || userName.equals("unknown") || revDate.equals("unknown")) {
			//some revision info is missing, look it up in the db
			if (!path.toLowerCase().endsWith(".xml") && !path.toLowerCase().endsWith(".html") ) {
				// The path gets .xml unless it already ends in .xml or .html (the check ignores
				// case), for example "a/b" becomes "a/b.xml".
				path += ".xml";//default to the .xml extension
			}
			temp = AdminPersister.getInstance().getLatestRevisionHistory(path);
			if (temp == null) {
				Log.debug(getClass(), "************ updateLatestRevisionHistoryForFile - No revison hist found in db for " + path);
				return;
			}
		}

		if (revId.equals("0")) {
			pref.put("REVISION_ID", temp.getRevisionId());
		}
		if (userName.equals("unknown")) {
			pref.put("USERNAME", temp.getLastModifiedUser());
		}
		if (revDate.equals("unknown")) {
			pref.put("DATE", temp.getLastModifiedDate());
		}
		Log.debug(getClass(), "************ updateLatestRevisionHistoryForFile = " + path);

	}

	/**
	 * 
	 * @param path = {"\\Templates\\SpokeInBound_CSV\\BulkImport_SOAP",}
	 * @return String containing the revision history
	 */
	protected String getRevisionHistoryForFile(String path)
	{
		StringBuffer retVal = new StringBuffer();

		ArrayList<Template> filesFound = AdminPersister.getInstance().getRevisionHistory(path, false);
		for (int i = 0; i < filesFound.size(); ++i)
		{
			Template template = filesFound.get(i);
			path = template.getPath();
			String lastModifiedUser = template.getLastModifiedUser();
			String revisionId = template.getRevisionId();
			String lastModifiedDate = template.getLastModifiedDate();
			String comment = template.getComment();
			// fields are separated by \u001f, records by \u001e
			retVal.append(lastModifiedUser + "\u001f" + lastModifiedDate + "\u001f" + revisionId + "\u001f" + comment + "\u001f");
			long grpSize = template.getRelatedGroup().size();
			retVal.append(""+grpSize);
			if (grpSize > 0) {
				for (int j = 0; j < template.getRelatedGroup().size(); j++) {
					Template grpTemp = (Template) template.getRelatedGroup().get(j);
					retVal.append("\u001f" + grpTemp.getRevisionId() + "\u001f" + grpTemp.getPath());
				}
			}
			retVal.append("\u001e");
		}

		return retVal.toString();
	}

	/**
	 * Retrieves an archived revision and converts XML data to JSON.
	 * 
	 * @param path = {"\\Templates\\SpokeInBound_CSV\\BulkImport_SOAP",}
	 * @param revId = REVISION_ID
	 * @return the archived template, or null if none was found
	 */
	protected Template retrieveFileByRevisionId(String path, String revId)
	{
            
		Template template = AdminPersister.getInstance().getTemplateByRevisionId(path, revId);
		if ( template == null )
		{
			//no revision found
			return null;
		}
		// Only XML revisions are converted to JSON; JSON revisions are returned unchanged. The
		// first matching folder name in the stored path decides which parser is used.
		if (template.getPath().contains("inbound_templates") && template.isXML()) {
			InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
			// The file name is taken after the last forward slash; backslash-separated paths keep
			// the whole string.
			String fileName = path.substring(path.lastIndexOf("/")+1);
			itm.parseTemplateFromXMLData( template.getData(), fileName);
			template.setData(itm.getTemplateJSON(false));
		}
		else if (template.getPath().contains("outbound_templates") && template.isXML()) {
			OutboundTemplateMaintenance itm = new OutboundTemplateMaintenance();
			String fileName = path.substring(path.lastIndexOf("/")+1);
			itm.parseTemplateFromXMLData( template.getData(), fileName);
			template.setData(itm.getTemplateJSON());
		}
		else if (template.getPath().contains("schedules") && template.isXML()) {
			ScheduleTemplateMaintenance itm = new ScheduleTemplateMaintenance();
			String fileName = path.substring(path.lastIndexOf("/")+1);
			Schedule sch = itm.parseTemplateFromXMLData( template.getData(), fileName);
			template.setData(itm.getTemplateJSON(sch));
		} else if (template.isXML()){
			WorkFlowTemplateMaintenance wtm = new WorkFlowTemplateMaintenance();
			String jsonData = wtm.parseWorkflowFromXMLData(path, template.getData());
			template.setData(jsonData);
		}

	    return template;
	}

}
