package com.norsalor.bridgegate.workbenchAPI.service;

import com.google.gson.Gson;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.HtmlDiffGenerator;
import com.norsalor.oam.Template;
import com.norsalor.oam.TemplateArchiveManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Read-only views over template revisions for the workbench: history lists, single revisions and
 * HTML diffs.
 */
public class RevisionHistoryAPIService {

	/**
	 * Static inner class holding the instance
	 */
	private static class ResourceHolder {
		/**
		 * The JVM creates this lazily on first use, and class initialisation makes it thread-safe
		 * without locking.
		 */
		public static final RevisionHistoryAPIService instance = new RevisionHistoryAPIService();
	}

	/**
	 * private constructor prevents instantiation from other classes
	 */
	private RevisionHistoryAPIService() {
	}

	/**
	 * Returns an instance of this class
	 * 
	 * @return the instance
	 */
	public static RevisionHistoryAPIService getInstance() {
		return ResourceHolder.instance;
	}
	

	/**
	 * Retrieves the revision history of a template by path
	 * @param path the path of the template
	 * @return a generic service response containing the list of simplified template objects
	 */
	public GenericServiceResponse getServiceRevisionHistory(String path) {
	    // Get an instance of the AdminPersister
	    AdminPersister adminPersister = AdminPersister.getInstance();

	    // Get the revision history of the template by path
	    ArrayList<Template> tlist = adminPersister.getServerRevisionHistory(path, true);

	    // Create a list to hold the simplified template objects
	    ArrayList<HashMap<String, Object>> simplifiedList = new ArrayList<>();

	    // Iterate through the list of templates and create simplified template objects
	    for (Template template : tlist) {
	        // Only these display fields are copied, which keeps the full template data out of the
	        // history list.
	        HashMap<String, Object> simplified = new HashMap<>();
	        simplified.put("path", template.getPath());
	        simplified.put("revisionId", template.getRevisionId());
	        simplified.put("lastModifiedUser", template.getLastModifiedUser());
	        simplified.put("lastModifiedDate" ,template.getLastModifiedDate());
	        simplified.put("comment", template.getComment());
	        simplified.put("groupId", template.getGroupId());

	        // Check if the template has a related group
	        if (template.getRelatedGroup() != null && !template.getRelatedGroup().isEmpty()) {
	            // Related templates carry no groupId and no nested relatedGroup, so the output is
	            // always exactly one level deep.
	            ArrayList<HashMap<String, Object>> relatedGroupSimplified = new ArrayList<>();
	            // Iterate through the related group list and create simplified objects for each related template
	            for (Template relatedTemplate : template.getRelatedGroup()) {
	                HashMap<String, Object> related = new HashMap<>();
	                related.put("path", relatedTemplate.getPath());
	                related.put("revisionId", relatedTemplate.getRevisionId());
	                related.put("lastModifiedUser", relatedTemplate.getLastModifiedUser());
	                related.put("lastModifiedDate", relatedTemplate.getLastModifiedDate());
	                related.put("comment", relatedTemplate.getComment());
	                relatedGroupSimplified.add(related);
	            }
	            simplified.put("relatedGroup", relatedGroupSimplified);
	        } else {
	            // An empty list is always present in place of null, so clients can iterate
	            // relatedGroup without checking.
	            simplified.put("relatedGroup", new ArrayList<>());
	        }

	        // Add the simplified template object to the list
	        simplifiedList.add(simplified);
	    }

	    // Return a successful response with the simplified template list
	    return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"),
	            simplifiedList, ResponseStatus.SUCCESS);
	}
	
	/**
	 * Retrieves the server template by its path and revision ID.
	 * @param path The path of the template.
	 * @param revId The revision ID of the template.
	 * @return A GenericServiceResponse containing the retrieved template or an error message.
	 * @throws ParseException If there is an error parsing the JSON.
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse getServerTemplateById(String path, String revId) throws ParseException {
		TemplateArchiveManager templateArchiveManager = TemplateArchiveManager.getInstance();
		Template temp = templateArchiveManager.retrieveFileByRevisionId(path, revId);

		// A missing revision returns FAILED instead of throwing, unlike a parse error below.
		if (temp == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
					null, ResponseStatus.FAILED);
		}

		JSONParser parser = new JSONParser();
		// The template is serialized with Gson and parsed back so the response holds a JSONObject
		// tree rather than the Template object.
		JSONObject jsonObj = (JSONObject) parser.parse(new Gson().toJson(temp));
		return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), jsonObj,
				ResponseStatus.SUCCESS);
	}
	
	/**
	 * Retrieves the HTML diff of two server templates by their path, revision IDs, and user information.
	 * @param user The user's username.
	 * @param path The path of the template.
	 * @param revId1 The revision ID of the first template.
	 * @param revId2 The revision ID of the second template.
	 * @param refId1 The reference ID of the first template.
	 * @param refId2 The reference ID of the second template.
	 * @param userspace Whether the templates are taken from the user space or not.
	 * @return A GenericServiceResponse containing the HTML diff or an error message.
	 * @throws ParseException If there is an error parsing the JSON.
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse getServerDiffHtml(String user, String path, String revId1,String revId2,
			String refId1,String refId2, boolean userspace) throws ParseException {
		TemplateArchiveManager templateArchiveManager = TemplateArchiveManager.getInstance();
		Template originalTemplate;
		Template currentTemplate;
		String header1 = null;
		String header2 = null;

		// User-space lookup runs only when refId1 is given. refId2 is not checked here and is
		// passed on as it is.
		if (refId1 != null && userspace) {
			AdminPersister adminPersister = AdminPersister.getInstance();
			// User-space template paths carry a ".json" suffix, for example "a/b" becomes
			// "a/b.json".
			if (!path.endsWith(".json")) {
				path += ".json";
			}
			originalTemplate = adminPersister.getUserTemplateByRevisionId(user, path, refId1, revId1);
			currentTemplate = adminPersister.getUserTemplateByRevisionId(user, path, refId2, revId2);

			if(originalTemplate == null || currentTemplate == null) {
				return new GenericServiceResponse(
						LocalizedText.getLocalizedString("FAILED_MSGS"),
						null, ResponseStatus.FAILED);
			}
			// The headers show both server and local revision ids, because user-space revisions
			// are identified by the pair.
			header1 = "Server Rev ID " + refId1 + " Local Rev ID " + revId1;
			header2 = "Server Rev ID " + refId2 + " Local Rev ID " + revId2;
		}else {
			if (path.endsWith(".json")) {
				// Archive paths have no suffix. For example, "a/b.json" (length 8) becomes "a/b"
				// by dropping the last 5 characters.
				path = path.substring(0, path.length()-5);
			}
			originalTemplate = templateArchiveManager.retrieveFileByRevisionId(path, revId1);
			currentTemplate = templateArchiveManager.retrieveFileByRevisionId(path, revId2);

			if(originalTemplate == null || currentTemplate == null) {
				return new GenericServiceResponse(
						LocalizedText.getLocalizedString("FAILED_MSGS"),
						null, ResponseStatus.FAILED);
			}
			// Archive headers name the last modifier, since only a server revision id is
			// available.
			header1 = "Server Rev ID " + revId1 + " Update by: " + originalTemplate.getLastModifiedUser();
			header2 = "Server Rev ID " + revId2 + " Update by: " + currentTemplate.getLastModifiedUser();
		}
		
		String orginalTemplateString = originalTemplate.getData();
		String currentTemplateString = currentTemplate.getData();
		
		String diffHtml = HtmlDiffGenerator.generateHtmlDiff(orginalTemplateString, currentTemplateString, header1, header2, true);
		// The message is null on success and the payload is the diff HTML string.
		return new GenericServiceResponse(null, diffHtml, ResponseStatus.SUCCESS);
	}

}
