/*
 * Moves one object between a workflow and a Google Cloud Storage bucket. readDataFromAdapter
 * resolves bucket, object, project and key JSON from the attribute map, expanding session
 * variables. It returns either the object's bytes or an indented JSON summary of its metadata as a
 * DataStream, and publishes DATA_SIZE, DATA_TYPE and DATA_FOUND as item variables.
 * writeDataToAdapter resolves the same settings, picks a content type (configured, detected by
 * Tika, or a binary default) and uploads the stream's bytes. The other methods describe the
 * settings form and session-variable names, and helpers obtain OAuth access tokens from
 * service-account or client-secret JSON.
 */
package com.norsalor.bridgegate.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Acl;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.tika.Tika;

/**
 * Each call to readDataFromAdapter or writeDataToAdapter reloads its settings from attributeMap,
 * so the only instance state kept between calls is the last resolved credentials JSON and refresh
 * token.
 */
public class GoogleCloudStorageAdapter extends AdapterBase implements IAdapter {
	private static final long serialVersionUID = 1L;
	/**
	 * Key JSON for the storage client, overwritten by every read and write after session-variable
	 * expansion and trimming.
	 */
	private String credentialsJson = null;
	private String refreshToken = null;
	/**
	 * Shared by the token helpers; lenient reading lets the Gson parser accept JSON that strict
	 * mode rejects, such as unquoted names.
	 */
	private static final JsonFactory JSON_FACTORY = GsonFactory.builder().setReadLeniency(true).build();
	/**
	 * Relative directory given to FileDataStoreFactory, so credentials from the interactive flow
	 * are stored under the process's working directory and reused on later calls.
	 */
	private static final String TOKENS_DIRECTORY_PATH = "tokens";
	private static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ISO_INSTANT; // always UTC with 'Z'

	public String getAdapterType() {
	    return "Google Cloud Storage";
	}

	/**
	 * Localized labels of the three variables a read understands; the mapping methods below
	 * translate between these labels and the core names.
	 */
	public ArrayList getInboundLocalizedSessionVars() {
		ArrayList list = new ArrayList();
        list.add(LocalizedText.getLocalizedString("BUCKET_NAME"));
        list.add(LocalizedText.getLocalizedString("OBJECT_NAME"));
        list.add(LocalizedText.getLocalizedString("RETURN_DATA"));
		return list;
	}
	
	/**
	 * Writes use only bucket and object; RETURN_DATA applies to reads.
	 */
	public ArrayList getOutboundLocalizedSessionVars() {
		ArrayList list = new ArrayList();
        list.add(LocalizedText.getLocalizedString("BUCKET_NAME"));
        list.add(LocalizedText.getLocalizedString("OBJECT_NAME"));
		return list;
	}

	/**
	 * Each core name starts as an empty string, keyed by the unlocalized name.
	 */
	public HashMap getDefaultSessionVarValues() {
		HashMap map = new HashMap();
		map.put("BUCKET_NAME", "");
		map.put("OBJECT_NAME", "");
		map.put("RETURN_DATA", "");
		return map;
	}
	
	/**
	 * Maps a localized label back to its core name; a name matching none of the three labels is
	 * returned unchanged, e.g. an unknown 'FOO' stays 'FOO'.
	 */
	public String getInboundCoreSessionVar(String varName) {
	    String coreVal = varName;
	    if (varName.equals(LocalizedText.getLocalizedString("BUCKET_NAME"))) {
	    	coreVal = "BUCKET_NAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("OBJECT_NAME"))) {
        	coreVal = "OBJECT_NAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("RETURN_DATA"))) {
        	coreVal = "RETURN_DATA";
	    }
	    return coreVal;
	}
	
	/**
	 * Same mapping as the inbound variant, including RETURN_DATA even though the outbound label
	 * list omits it.
	 */
	public String getOutboundCoreSessionVar(String varName) {
	    String coreVal = varName;
	    if (varName.equals(LocalizedText.getLocalizedString("BUCKET_NAME"))) {
	    	coreVal = "BUCKET_NAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("OBJECT_NAME"))) {
        	coreVal = "OBJECT_NAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("RETURN_DATA"))) {
        	coreVal = "RETURN_DATA";
	    }
	    return coreVal;
	}
	
    /**
     * Reverse of getInboundCoreSessionVar: core name in, localized label out, anything else passes
     * through.
     */
    public String getInboundLocalizedSessionVar(String varName) {
    	String locVal = varName;
    	if (varName.equals("BUCKET_NAME")) {
    		locVal = LocalizedText.getLocalizedString("BUCKET_NAME");
    	} else if (varName.equals("OBJECT_NAME")) {
    		locVal = LocalizedText.getLocalizedString("OBJECT_NAME");
        } else if (varName.equals("RETURN_DATA")) {
        	locVal = LocalizedText.getLocalizedString("RETURN_DATA");
    	}
		return locVal;
    }
    
    // gets a localized version of a attribute name that we expect to export
    public String getOutboundLocalizedSessionVar(String varName) {
    	String locVal = varName;
    	if (varName.equals("BUCKET_NAME")) {
    		locVal = LocalizedText.getLocalizedString("BUCKET_NAME");
    	} else if (varName.equals("OBJECT_NAME")) {
    		locVal = LocalizedText.getLocalizedString("OBJECT_NAME");
        } else if (varName.equals("RETURN_DATA")) {
        	locVal = LocalizedText.getLocalizedString("RETURN_DATA");
    	}
		return locVal;
    }
    
	/**
	 * Reads either the content or the metadata of the configured object.
	 * NOTE: in metadata mode the metadata is also appended to the status message
	 */
	public DataStream readDataFromAdapter() throws Exception {
		DataStream dataStream = null;
		String id = wfItem.getId();
		// DATA_SIZE is reset to 0 first, so if any later step throws, the item reports no data
		// rather than a value from an earlier run.
		wfSession.addWfItemVar(id, "DATA_SIZE", "0");
		long remainingCount = 0L;
		// Settings come from the adapter's attribute map; only PROJECT_ID is marked optional.
		credentialsJson = (String)attributeMap.get("CREDENTIALS_JSON");
		refreshToken = (String)attributeMap.get("REFRESH_TOKEN");
		String bucketName = (String)attributeMap.get("BUCKET_NAME");
		String objectName = (String)attributeMap.get("OBJECT_NAME");
		String returnData = (String)attributeMap.get("RETURN_DATA");
		String projectId = (String)attributeMap.get("PROJECT_ID"); // optional

		// resolve the workflow values for the ones that can be set dynamically 
		
		credentialsJson = expandWithSessionVars(id, credentialsJson, "CREDENTIALS_JSON");
		// Trimming removes stray whitespace around the key JSON and names, so a bucket typed as '
		// logs ' is looked up as 'logs'.
		credentialsJson = credentialsJson.trim();
		refreshToken = expandWithSessionVars(id, refreshToken, "REFRESH_TOKEN");
		refreshToken = refreshToken.trim();
		bucketName = expandWithSessionVars(id, bucketName, "BUCKET_NAME");
		bucketName = bucketName.trim();
		objectName = expandWithSessionVars(id, objectName, "OBJECT_NAME");
		objectName = objectName.trim();
		// RETURN_DATA is not trimmed, so the mode tests below need an exact case-insensitive
		// match: ' CONTENT' with a leading space selects neither branch.
		returnData = expandWithSessionVars(id, returnData, "RETURN_DATA");
		projectId = expandWithSessionVars(id, projectId, "PROJECT_ID");
		projectId = projectId.trim();
        // The resolved values are written back as item variables so later workflow steps can see
        // which object was read.
        wfSession.addWfItemVar(wfItemId, "PROJECT_ID", projectId);
        wfSession.addWfItemVar(wfItemId, "BUCKET_NAME", bucketName);
        wfSession.addWfItemVar(wfItemId, "OBJECT_NAME", objectName);
        wfSession.addWfItemVar(wfItemId, "RETURN_DATA", returnData);
		
	    // size of data in bytes
	    int dataSize = 0;

	    Blob blob = null;
        // fetch the object
        try (InputStream inputStream = new ByteArrayInputStream(credentialsJson.getBytes(StandardCharsets.UTF_8))) {
            // The key JSON is parsed from memory, and a new storage client is built for each call
            // from these credentials and the optional project id.
            GoogleCredentials credentials = GoogleCredentials.fromStream(inputStream);
            Storage storage = StorageOptions.newBuilder().setProjectId(projectId).setCredentials(credentials).build().getService();
            // CONTENT fetches the object with default fields; METADATA requests every BlobField so
            // values such as ACL and owner are filled in. Storage.get returns null when the object
            // does not exist.
            if ("CONTENT".equalsIgnoreCase(returnData)) {
            	blob = storage.get(BlobId.of(bucketName, objectName));
            } else if ("METADATA".equalsIgnoreCase(returnData)) {
            	blob = storage.get(BlobId.of(bucketName, objectName), Storage.BlobGetOption.fields(Storage.BlobField.values()));
            }
        }
	    
	    // blob stays null both when the object is missing and when RETURN_DATA is neither CONTENT
	    // nor METADATA, and both cases end here with an exception.
	    if (blob == null) {
	    	// throw error and exit
	    	throw new IllegalStateException("Object not found");
	    }
        
        // The type is the object's stored content type and may be null.
        wfSession.addWfItemVar(id, "DATA_TYPE", blob.getContentType());

		if ("CONTENT".equalsIgnoreCase(returnData)) {
			// getContent downloads the whole object into memory and it is decoded as UTF-8;
			// dataSize then counts characters of that text, e.g. an object holding 'hello' gives
			// 5.
			String content = new String(blob.getContent(), StandardCharsets.UTF_8);
	        // convert the object content into the dataStream
	        dataSize = content.length();
			// The stream wraps a buffer holding the re-encoded bytes; the DataStream is created
			// here because dataStream starts as null.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(content.getBytes(StandardCharsets.UTF_8));
			if (dataStream == null) {
				dataStream = new DataStream();
			}
			dataStream.setMStream(baos);
		} else if ("METADATA".equalsIgnoreCase(returnData)) {
			// collect all the metadata
			Map<String, Object> metadata = new LinkedHashMap<String, Object>();
	        // Metadata is gathered in three independent try blocks into an insertion-ordered map,
	        // so a failure in one group keeps the keys already added and the later groups still
	        // run. Missing values are stored as the string 'null' rather than omitted, so each key
	        // still appears in the output.
	        try {
	            metadata.put("bucket", blob.getBucket() != null ? blob.getBucket() : "null");
	            metadata.put("name", blob.getName() != null ? blob.getName() : "null");
	            metadata.put("generation", blob.getGeneration() != null ? blob.getGeneration() : "null");
	            metadata.put("metageneration", blob.getMetageneration() != null ? blob.getMetageneration() : "null");
	            metadata.put("size", blob.getSize() != null ? blob.getSize() : "null");
	            metadata.put("contentType", blob.getContentType() != null ? blob.getContentType() : "null");
	            // Blob times are Long epoch milliseconds, unboxed into formatDateTime to become
	            // ISO-8601 UTC text.
	            metadata.put("timeCreated", blob.getCreateTime() != null ? formatDateTime(blob.getCreateTime()) : "null");
	            metadata.put("updateTime", blob.getUpdateTime() != null ? formatDateTime(blob.getUpdateTime()) : "null");
	            metadata.put("selfLink", blob.getSelfLink() != null ? blob.getSelfLink() : "null");
	            metadata.put("mediaLink", blob.getMediaLink() != null ? blob.getMediaLink() : "null");
	            metadata.put("crc32c", blob.getCrc32c() != null ? blob.getCrc32c() : "null");
	            metadata.put("md5", blob.getMd5() != null ? blob.getMd5() : "null");
	            metadata.put("etag", blob.getEtag() != null ? blob.getEtag() : "null");
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	        }

	        // Metadata - Encoding/Custom
	        try {
	            metadata.put("contentEncoding", blob.getContentEncoding() != null ? blob.getContentEncoding() : "null");
	            metadata.put("contentDisposition", blob.getContentDisposition() != null ? blob.getContentDisposition() : "null");
	            metadata.put("contentLanguage", blob.getContentLanguage() != null ? blob.getContentLanguage() : "null");
	            metadata.put("customTime", blob.getCustomTime() != null ? formatDateTime(blob.getCustomTime()) : "null");
	            metadata.put("retentionExpirationTime", blob.getRetentionExpirationTime() != null ? formatDateTime(blob.getRetentionExpirationTime()) : "null");
	            metadata.put("eventBasedHold", blob.getEventBasedHold() != null ? blob.getEventBasedHold() : "null");
	            metadata.put("temporaryHold", blob.getTemporaryHold() != null ? blob.getTemporaryHold() : "null");
	            metadata.put("kmsKeyName", blob.getKmsKeyName() != null ? blob.getKmsKeyName() : "null");
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        
	        // Metadata - Access
            try {
                // Storage class and owner are stored through toString, so the JSON holds their
                // text form rather than nested objects.
                if (blob.getStorageClass() != null) {
                    metadata.put("storageClass", blob.getStorageClass().toString());
                } else {
                    metadata.put("storageClass", "null");
                }
                if (blob.getOwner() != null) {
                    metadata.put("owner", blob.getOwner().toString());
                } else {
                    metadata.put("owner", "null");
                }
                if (blob.getAcl() != null) {
                    // Each ACL entry becomes a small map of entity text and role name, e.g. a
                    // READER role is stored as 'READER', giving a JSON array of objects.
                    List<Map<String, Object>> aclList = new ArrayList<>();
                    for (Acl acl : blob.getAcl()) {
                        Map<String, Object> aclEntry = new LinkedHashMap<>();
                        aclEntry.put("entity", acl.getEntity().toString());
                        aclEntry.put("role", acl.getRole().name());
                        aclList.add(aclEntry);
                    }
                    metadata.put("acl", aclList);
                } else {
                    metadata.put("acl", "null");
                }
                if (blob.getMetadata() != null) {
                    // User metadata is copied into a new LinkedHashMap so it serializes as a
                    // nested JSON object.
                    metadata.put("userMetadata", new LinkedHashMap<>(blob.getMetadata()));
                } else {
                    metadata.put("userMetadata", "null");
                }
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        
	        try {
	            if (metadata != null) {
	                // add metadata to the wfItemVar table
	                metadata.forEach((key, value) -> {
	                	// Every collected key also becomes an item variable with its raw value,
	                	// including the list and map stored for acl and userMetadata.
	                	wfSession.addWfItemVar(wfItem.getId(), key, value);
	                });
	                
                    // Build a customized metadata string
	                String metadataStr = metadata.keySet().stream()
	                    .map(key -> key + "=" + metadata.get(key))
	                    .collect(Collectors.joining(", ", "{", "}"));

	                // The status text joins key=value pairs with ', ' inside braces, e.g. bucket
	                // 'b' and name 'o' make it start 'Metadata={bucket=b, name=o, '.
	                wfItem.appendStatusMessage("Metadata="+metadataStr);
	            }
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	        }


	        // Jackson serializes the same map as indented JSON for the returned stream; even an
	        // empty map gives non-empty text, so DATA_FOUND is TRUE whenever this branch runs.
	        String json = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(metadata);
	        dataSize = json.length();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(json.getBytes(StandardCharsets.UTF_8));
			if (dataStream == null) {
				dataStream = new DataStream();
			}
			dataStream.setMStream(baos);
		}

		if (wfItem != null && wfSession != null) {
			// DATA_FOUND follows dataSize: an empty object read as CONTENT gives 0 and FALSE.
			wfSession.addWfItemVar(id, "DATA_SIZE", "" + dataSize);
			if (dataSize > 0) {
				wfSession.addWfItemVar(id, "DATA_FOUND", "TRUE");
			} else {
				wfSession.addWfItemVar(id, "DATA_FOUND", "FALSE");
			}
		}

		if (remainingCount > 0) {
			setHasMoreData(true);
            wfSession.addWfItemVar(wfItem.getId(), "REMAINING_FILES", ""+remainingCount);
		} else {
			setHasMoreData(false);
			// A single-object read has no listing to page through, so the listing is cleared and
			// REMAINING_FILES is set to 0.
			setFileListing(ImmutableList.of()); // clear it
            wfSession.addWfItemVar(wfItem.getId(), "REMAINING_FILES", "0");
		}
		// The stream is non-null here, since a mode matching neither branch already failed with
		// the exception above.
		return dataStream;
	}

	/**
	 * @param ds - the data to upload as the configured object
	 */
	public boolean writeDataToAdapter(DataStream ds) throws Exception {
		// An explicit ID attribute takes precedence over the workflow item's id when expanding
		// session variables and publishing DATA_SIZE and DATA_TYPE.
		String id = (String)attributeMap.get("ID");
		if (id == null) {
			id = wfItem.getId();
		}
		String encodingToSendWith = (String)attributeMap.get("ENCODING");
		encodingToSendWith = BridgeGateController.getDefaultEncoding(encodingToSendWith);
		// The type comes from CONTENT_TYPE after expansion; when that gives nothing, Tika inspects
		// the payload bytes, e.g. data starting with '%PDF-' is detected as application/pdf.
		String contentType = (String)attributeMap.get("CONTENT_TYPE");
		contentType = expandWithSessionVars(id, contentType, "");
		if (contentType==null || contentType.length()==0) {
			if (ds != null) {
				byte[] content = ds.getAsByteArray();
		        Tika tika = new Tika();
		        String typeFromStream;
		        // Detect the type using the stream
		        try (ByteArrayInputStream is = new ByteArrayInputStream(content)) {
		            typeFromStream = tika.detect(is);
		            System.out.println("Detected Type: " + typeFromStream);
		            contentType = typeFromStream;
		        }
		        catch (Exception e) {
		            // A detection error is printed and leaves contentType empty, which the
		            // fallback below then replaces.
		            e.printStackTrace();
		        }
			}
        }
		// Reached with an empty type when ds is null or detection produced nothing, so the upload
		// always carries some content type.
		if (contentType==null || contentType.length()==0) {
			// best last guess
			contentType = "application/octet-stream";
		}
		
		// DATA_SIZE is reset before the settings are resolved, so a failure further on leaves it
		// at 0.
		wfSession.addWfItemVar(id, "DATA_SIZE", "0");
		
		credentialsJson = (String)attributeMap.get("CREDENTIALS_JSON");
		refreshToken = (String)attributeMap.get("REFRESH_TOKEN");
		String bucketName = (String)attributeMap.get("BUCKET_NAME");
		String objectName = (String)attributeMap.get("OBJECT_NAME");
		String projectId = (String)attributeMap.get("PROJECT_ID"); // optional

		// resolve the workflow values for the ones that can be set dynamically 
		
		credentialsJson = expandWithSessionVars(id, credentialsJson, "CREDENTIALS_JSON");
		credentialsJson = credentialsJson.trim();
		refreshToken = expandWithSessionVars(id, refreshToken, "REFRESH_TOKEN");
		refreshToken = refreshToken.trim();
		bucketName = expandWithSessionVars(id, bucketName, "BUCKET_NAME");
		bucketName = bucketName.trim();
		objectName = expandWithSessionVars(id, objectName, "OBJECT_NAME");
		objectName = objectName.trim();
		projectId = expandWithSessionVars(id, projectId, "PROJECT_ID");
		projectId = projectId.trim();
        wfSession.addWfItemVar(wfItemId, "PROJECT_ID", projectId);
        wfSession.addWfItemVar(wfItemId, "BUCKET_NAME", bucketName);
        wfSession.addWfItemVar(wfItemId, "OBJECT_NAME", objectName);

        // With a null stream nothing is uploaded and the method still returns true.
        if (ds != null) {
    		try {
    			// Here DATA_SIZE comes from the stream's own size, not from a decoded string
    			// length.
    			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ""+ds.getDataStreamSize());

    			wfSession.addWfItemVar(id, "DATA_TYPE", contentType);
    			
    	        try (InputStream inputStream = new ByteArrayInputStream(credentialsJson.getBytes(StandardCharsets.UTF_8))) {
    	            GoogleCredentials credentials = GoogleCredentials.fromStream(inputStream);
    	            Storage storage = StorageOptions.newBuilder().setProjectId(projectId).setCredentials(credentials).build().getService();
    	            BlobId blobId = BlobId.of(bucketName, objectName);
    	            BlobInfo blobInfo = BlobInfo.newBuilder(blobId).setContentType(contentType).build();
    	            // create sends the whole byte array in one request with the chosen content
    	            // type; with no precondition given, an existing object of the same name is
    	            // replaced.
    	            storage.create(blobInfo, ds.getAsByteArray());
    	        }
    			
    		} catch (Exception e){
    			// Upload failures are not rethrown: the message is appended to the workflow item's
    			// errors and logged, and the method still returns true, so callers must check the
    			// item's errors to detect a failed upload.
    			String msg = "Unable to Send to GoogleCloudStorage error:" + e.getMessage();
    			getWorkFlowItem().appendErrorMessage(msg);
    			Log.error(getClass(), msg, e);
    		} 
        }
		return true;
	}

	/**
	 * Nothing to release, since each call builds its own storage client and keeps no reference to
	 * it.
	 */
	public void closeDataCollector(boolean status) {
	}

	/**
	 * Both directions advertise the same two keys, STATUS_CODE and DATA_SIZE.
	 */
	public ArrayList getInboundSpecificKeys() { // any inbound data that this IAdapter knows how to get will set these keys
		ArrayList retVal = new ArrayList();

        retVal.add("STATUS_CODE");
        retVal.add("DATA_SIZE");

		return retVal;
	}
	
	public ArrayList getOutboundSpecificKeys() { // any outbound data that this IAdapter knows how to get will set these keys
		ArrayList retVal = new ArrayList();

        retVal.add("STATUS_CODE");
        retVal.add("DATA_SIZE");

		return retVal;
	}

	/**
	 * No transactional step exists: commit, rollback and finalizeAction each report false.
	 */
	public boolean commit() {
		return false;
	}
	
	public boolean rollback() {
		return false;
	}
	
	public boolean finalizeAction() {
		return false;
	}
	
	/**
	 * Builds the read form in display order: project id, credentials JSON as a text area, bucket,
	 * object, and a select for the return mode.
	 */
	public List<com.norsalor.bridgegate.adapter.AdapterArg> getInboundArgumentNames() {
		List<com.norsalor.bridgegate.adapter.AdapterArg> inboundArgumentNames =
			new ArrayList<com.norsalor.bridgegate.adapter.AdapterArg>();
		inboundArgumentNames.add(
				new com.norsalor.bridgegate.adapter.AdapterArg(
						"TEXT", 
						LocalizedText.getLocalizedString("LBL_PROJECT_ID"),
					    "PROJECT_ID",
						new String[]{"PROJECT_ID"},
						new String[]{""},
			    		"", 
			    		""
						));

		inboundArgumentNames.add(
			new com.norsalor.bridgegate.adapter.AdapterArg(
				"TEXTAREA", 
				LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"), 
				"CREDENTIALS_JSON", 
				new String[]{"CREDENTIALS_JSON"}, 
				new String[]{""},
	    		"", 
	    		""
				));
		inboundArgumentNames.add(
				new com.norsalor.bridgegate.adapter.AdapterArg(
						"TEXT", 
						LocalizedText.getLocalizedString("LBL_BUCKET_NAME"),
					    "BUCKET_NAME",
						new String[]{"BUCKET_NAME"},
						new String[]{""},
			    		"", 
			    		""
						));
		inboundArgumentNames.add(
				new com.norsalor.bridgegate.adapter.AdapterArg(
						"TEXT", 
						LocalizedText.getLocalizedString("LBL_OBJECT_NAME"), 
						"OBJECT_NAME", 
						new String[]{"OBJECT_NAME"},
						new String[]{""},
			    		"", 
			    		""
						));
	
		// The select offers the localized CONTENT and METADATA labels, the two modes
		// readDataFromAdapter handles.
		inboundArgumentNames.add(
				new com.norsalor.bridgegate.adapter.AdapterArg(
					"SELECT", 
					LocalizedText.getLocalizedString("LBL_RETURN_DATA"), 
					"RETURN_DATA", 
					new String[]{
							LocalizedText.getLocalizedString("CONTENT"),
							LocalizedText.getLocalizedString("METADATA")
							},
					new String[]{"RETURN_DATA"},
					new String[]{""},
		    		"", 
		    		""
					));

		return inboundArgumentNames;
	}

	/**
	 * The write form is the read form without the RETURN_DATA select.
	 */
	public List<com.norsalor.bridgegate.adapter.AdapterArg> getOutboundArgumentNames() {
		List<com.norsalor.bridgegate.adapter.AdapterArg> outboundArgumentNames = new ArrayList<com.norsalor.bridgegate.adapter.AdapterArg>();

		outboundArgumentNames.add(
				new com.norsalor.bridgegate.adapter.AdapterArg(
						"TEXT", 
						LocalizedText.getLocalizedString("LBL_PROJECT_ID"),
					    "PROJECT_ID",
						new String[]{"PROJECT_ID"},
						new String[]{""},
			    		"", 
			    		""
						));

		outboundArgumentNames.add(
			new com.norsalor.bridgegate.adapter.AdapterArg(
				"TEXTAREA", 
				LocalizedText.getLocalizedString("LBL_CREDENTIALS_JSON"), 
				"CREDENTIALS_JSON", 
				new String[]{"CREDENTIALS_JSON"}, 
				new String[]{""},
	    		"", 
	    		""
				));
		outboundArgumentNames.add(
				new com.norsalor.bridgegate.adapter.AdapterArg(
						"TEXT", 
						LocalizedText.getLocalizedString("LBL_BUCKET_NAME"),
					    "BUCKET_NAME",
						new String[]{"BUCKET_NAME"},
						new String[]{""},
			    		"", 
			    		""
						));
		outboundArgumentNames.add(
				new com.norsalor.bridgegate.adapter.AdapterArg(
						"TEXT", 
						LocalizedText.getLocalizedString("LBL_OBJECT_NAME"), 
						"OBJECT_NAME", 
						new String[]{"OBJECT_NAME"},
						new String[]{""},
			    		"", 
			    		""
						));

		return outboundArgumentNames;
	}

	/**
	 * Returns props unchanged; this adapter has no form properties to process.
	 */
	public Map<String, String> setPDCProperty(
			Map<String, String> props
			, String direction
			, String formKey
			, String formValue
			, HttpServletRequest request) {
		// nothing for now
		return props;
	}
	
    /**
     * Builds a lowercase key of bucket|object|mode from the merged attribute map, e.g. 'Logs',
     * 'Day1.csv', 'CONTENT' give 'logs|day1.csv|content'; a missing value appends the text 'null'.
     */
    public String getUniqueSvcKey(HashMap getDataAdapterAttributeMap) {
        StringBuffer retVal = new StringBuffer();
        try {
            HashMap adapterAttributeMap = getAdapterAttributeMap();
            if (adapterAttributeMap==null) {
                adapterAttributeMap = new HashMap();
            }
            // The map passed in is used only when this adapter's own map is empty.
            if (adapterAttributeMap.isEmpty() && getDataAdapterAttributeMap!=null && !getDataAdapterAttributeMap.isEmpty()) {
                adapterAttributeMap = getDataAdapterAttributeMap;
            }
            HashMap mergedMap = AdapterFactory.getMergedMap(adapterAttributeMap);
            retVal.append((String)mergedMap.get("BUCKET_NAME"));
            retVal.append("|");
            retVal.append((String)mergedMap.get("OBJECT_NAME"));
            retVal.append("|");
            retVal.append((String)mergedMap.get("RETURN_DATA"));
        } catch (Throwable th) {
            // Any error is logged and the key built so far is returned, possibly empty.
            Log.warn(getWfKey(), this.getClass(), " getUniqueSvcKey() - error creating uniqueSvcKey:\n", th);
        }
        return retVal.toString().toLowerCase();
    }

    /**
     * Runs the installed-app OAuth flow: LocalServerReceiver starts a local HTTP listener for the
     * browser redirect, and authorize first looks up a stored credential for the user id 'user'
     * before starting a new authorization.
     */
    static class AuthorizationCodeInstalled {
        public Credential authorize(GoogleAuthorizationCodeFlow flow) throws Exception {
            LocalServerReceiver receiver = new LocalServerReceiver();
            return new AuthorizationCodeInstalledApp(flow, receiver).authorize("user");
        }
    }

    /**
     * Interactive token lookup: loads client secrets from the JSON, builds a flow with offline
     * access whose credentials persist under TOKENS_DIRECTORY_PATH, and returns the current access
     * token, or null on any failure.
     */
    public String getAuthTokenGoogle(String credentials_json) {
        String retVal = null;
        try {
            // Load client secrets.
            GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new StringReader(credentials_json.trim()));
            // Build flow and trigger user authorization request.
            NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                    HTTP_TRANSPORT, JSON_FACTORY, clientSecrets,
                    Collections.singletonList("https://mail.google.com/"))
                    .setDataStoreFactory(new FileDataStoreFactory(new File(TOKENS_DIRECTORY_PATH)))
                    .setAccessType("offline")
                    .setApprovalPrompt("auto")
            		.build();

            Credential credential = new EmailAdapter.AuthorizationCodeInstalled().authorize(flow);
            String accessToken = credential.getAccessToken(); // short term token
            credential.getRefreshToken();
            if (accessToken != null) {
                retVal = accessToken;
            }
        } catch (Exception ex) {
            String msg = ex!=null ? ex.getMessage() : "null";
            if (msg.toLowerCase().contains("expired")) {
            }
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Non-interactive token lookup: JSON containing 'service_account' is loaded as a
     * service-account credential and refreshed to obtain a token; any other JSON is read as client
     * secrets whose id and secret are exchanged together with the given refresh token. Returns
     * null on failure.
     */
    public static String getAuthTokenGoogle(IWorkflowItem wfItem, String credentials_json, String refreshToken) {
        String retVal = null;
        try {
            String accessToken = null;
            if (credentials_json!=null && credentials_json.contains("service_account")) {
                // If credentials_json is a service account
    	        try (InputStream inputStream = new ByteArrayInputStream(credentials_json.getBytes(StandardCharsets.UTF_8))) {
    	            GoogleCredential credentials = GoogleCredential.fromStream(inputStream, GoogleNetHttpTransport.newTrustedTransport(), JSON_FACTORY);
    	            // createScoped returns a new credential, so the result must be reassigned
    	            // before refreshToken fetches a token for that scope.
    	            credentials = credentials.createScoped(Collections.singletonList("https://mail.google.com/"));
    	            credentials.refreshToken();

    	            accessToken = credentials.getAccessToken();
    	        }
            }
            else {
                // If credentials_json is for a client secret
                GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new StringReader(credentials_json.trim()));
                // String.valueOf turns a missing id or secret into the text 'null' rather than
                // passing a null argument.
                String clientID = String.valueOf(clientSecrets.getDetails().getClientId());
                String clientSecret = String.valueOf(clientSecrets.getDetails().getClientSecret());
    		    accessToken = refreshGoogleAccessToken(clientID, clientSecret, refreshToken);
            }
            if (accessToken != null) {
                retVal = accessToken;
            }
        } catch (Exception ex) {
            String msg = ex!=null ? ex.getMessage() : "null";
            // When the failure message mentions expiry, a localized token-expired key is added to
            // the item's errors so the workflow shows why no token was produced.
            if (msg.toLowerCase().contains("expired")) {
                if (wfItem!=null) {
                    wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_GOOGLE_TOKEN_EXP"));
                }
            }
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Builds a credential from client id and secret, sets the refresh token, and calls
     * refreshToken to exchange it at the token endpoint for a short-lived access token; failures
     * are printed and rethrown to the caller.
     */
    private static String refreshGoogleAccessToken(String clientID, String clientSecret, String refreshToken) throws Exception {
        String retVal = null;
        try {
        	GoogleCredential credential = new GoogleCredential.Builder()
    	        .setClientSecrets(clientID, clientSecret)
    	        .setTransport(GoogleNetHttpTransport.newTrustedTransport())
    	        .setJsonFactory(JSON_FACTORY)
    	        .build().setRefreshToken(refreshToken);

            credential.refreshToken();
            
    		String accessToken = credential.getAccessToken(); // short term token
            credential.getRefreshToken();
            if (accessToken != null) {
                retVal = accessToken;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return retVal;
    }
    
    
    /*
     * Date time formatter helper - formats epoch millis as an ISO-8601 UTC instant
     *  ending in 'Z', e.g. 2020-01-01T10:15:30.123Z
     */
    public static String formatDateTime(long updateMillis) {
        try {
            // ISO_INSTANT drops a zero fraction, so 0 gives 1970-01-01T00:00:00Z while 1500 gives
            // 1970-01-01T00:00:01.500Z; any formatting error yields the text 'null', matching how
            // missing metadata fields are shown.
            return ISO_UTC.format(Instant.ofEpochMilli(updateMillis));
        }
        catch (Exception ex) {}
        return "null";
    }
}
