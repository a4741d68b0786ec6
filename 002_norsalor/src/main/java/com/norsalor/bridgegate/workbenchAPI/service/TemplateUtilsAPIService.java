package com.norsalor.bridgegate.workbenchAPI.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Clause;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FileFilter;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateGenerator;
import com.norsalor.bridgegate.importUtils.dr.builder.in.EDIInTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.out.EDI997OutTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.out.EDIOutTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.csv.InboundCSVTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.csv.OutboundCSVTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessage;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIRelease;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MessageTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIds;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7TemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7Versions;
import com.norsalor.bridgegate.importUtils.dr.json.builder.InboundJsonTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.json.builder.OutboundJsonTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.sef.SEFDocRepAccessor;
import com.norsalor.bridgegate.importUtils.xml.DTDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.DTDToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToOutboundTemplate;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.sql.verifier.SQLBundle;
import com.norsalor.bridgegate.sql.verifier.SQLField;
import com.norsalor.bridgegate.sql.verifier.SQLVerifier;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workbenchAPI.BaseAPI;
import com.norsalor.bridgegate.workbenchAPI.InboundAPI;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.DataFormatUtil;
import com.norsalor.util.EDIUtils;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Calls such as deleteOnServer, copyOnServer, moveOnServer, renameOnServer, removeFromUserSpace
 * and invalidateTemplateCache are unqualified and not declared in this class, so they are
 * inherited through BaseAPI.
 */
public class TemplateUtilsAPIService extends BaseAPI {
    @Override
    public String handleRequest() {
        return "";
    }

    /**
     * Initialization-on-demand holder: the JVM initializes this nested class, and so builds the
     * single instance, the first time getInstance reads its field, and class initialization runs
     * only once even when several threads call getInstance together.
     */
    private static class ResourceHolder {
        public static final TemplateUtilsAPIService instance = new TemplateUtilsAPIService();
    }

    /**
     * Private so that the holder's field is the only instance; all other code goes through
     * getInstance.
     */
    private TemplateUtilsAPIService() {
    }

    /**
     * Marker that turns absolute repository paths into client paths: each listing keeps only the
     * text after the last occurrence of this marker, so <root>/conf/data_formats/EDI/X12 becomes
     * EDI/X12. It is static but not final, so changing it affects every listing built afterwards.
     */
    static String dataFormat = "data_formats" + File.separator;

    /**
     * Every caller gets the same object, so the instance fields below are shared by all callers.
     */
    public static TemplateUtilsAPIService getInstance() {
        return TemplateUtilsAPIService.ResourceHolder.instance;
    }
    /**
     * One DataFormatUtil for the whole service; the portioning, masking and conversion tests all
     * call it.
     */
    DataFormatUtil dataFormatUtil = new DataFormatUtil();
    /**
     * Separator placed between the parts of every sub-instruction string that the
     * getSubInstructionsFor methods build and getPortioningTest hands to
     * DataFormatUtil.getSubString; it is the single character U+001F.
     */
    String fieldSep = "\u001f";

    /**
     * Extensions accepted by uploadTemplate, all lower case because the uploaded name's extension
     * is lower-cased before the lookup. A name without an extension yields an empty extension and
     * is refused, and for a double extension such as backup.json.gz only gz is checked, so it is
     * refused as well.
     */
    private static final Set<String> ALLOWED_EXTENSIONS = new HashSet<>(
            Arrays.asList("png", "jpeg", "jpg", "gif", "html", "xml", "json", "pdf")
    );

    /**
     * Stores an uploaded file under the requesting user's accounts folder. Checks run in order:
     * extension whitelist, JSON syntax for .json files, template type, then path containment; the
     * first failure returns FAILED and nothing is written. The target is
     * accounts/<account>/<wfGroupName>, plus inbound_templates or outbound_templates for those
     * types, then the template name, and Files.write replaces an existing file of that name. A
     * write failure propagates to the caller as an exception instead of a FAILED response.
     */
    public GenericServiceResponse uploadTemplate(String account, String wfGroupName, String templateName,
                                                 String type, byte[] fileData, UserSession userSession)
            throws Exception {

        // Validate file extension
        String extension = FilenameUtils.getExtension(templateName).toLowerCase();
        // For example Logo.PNG passes as png, while notes.txt fails with INVALID_FILE_TYPE.
        if (!ALLOWED_EXTENSIONS.contains(extension)) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("INVALID_FILE_TYPE"),
                    null, ResponseStatus.FAILED);
        }

        // Validate JSON content
        if ("json".equals(extension)) {
            // Only syntax is checked: the bytes are decoded as UTF-8 and parsed into a Jackson
            // tree that is then discarded, so any parse exception yields ERR_INVALID_JSON_FORMAT,
            // and the file written later is the original byte array.
            try {
                String jsonContent = new String(fileData, StandardCharsets.UTF_8);
                ObjectMapper mapper = new ObjectMapper();
                mapper.readTree(jsonContent);
            } catch (Exception e) {
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("ERR_INVALID_JSON_FORMAT"),
                        null, ResponseStatus.FAILED);
            }
        }

        String folder = "";
        // The type is matched case-insensitively, so inbound or Outbound work; WORKFLOW files go
        // straight into the workflow group folder with no template subfolder, and any other value
        // stops the upload before a path is built.
        switch (type.toUpperCase()) {
            case "INBOUND":
                folder = "inbound_templates";
                break;
            case "OUTBOUND":
                folder = "outbound_templates";
                break;
            case "WORKFLOW":
                folder = "";
                break;
            default:
                return new GenericServiceResponse(LocalizedText.getLocalizedString("INVALID_TEMPLATE_TYPE"),
                        null, ResponseStatus.FAILED);
        }

        // Relative part of the destination, built from caller strings; it is checked against the
        // accounts root below before anything is written.
        String path = account + File.separator + wfGroupName;
        if (!folder.isEmpty()) {
            path += File.separator + folder;
        }

        // Per-user root: uploads go into the user's own accounts folder, not the server account
        // root that other methods reach through getAccountRootDir.
        String accountsDir = BridgeGateController.getUserRootDir(userSession.getUser())
                + File.separator + "accounts";
        String userSpaceDir = accountsDir + File.separator + path;

        Path basePath = Paths.get(accountsDir).toAbsolutePath().normalize();
        Path dirPath = Paths.get(userSpaceDir).toAbsolutePath().normalize();
        String filePath = userSpaceDir + File.separator + templateName;
        Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
        // Both paths are made absolute and normalized so dot-dot segments are resolved before
        // comparison. With root /u/accounts, account a, group g, type INBOUND and name
        // ../../../../x.png, the target normalizes to /u/x.png, which lies outside the root and
        // gets ERR_NO_PATH. A target equal to the root itself is refused too, so the accounts
        // folder itself is never a write target.
        if (!dirPath.startsWith(basePath) || !targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_PATH"),
                    null, ResponseStatus.FAILED);
        }

        // mkdirs creates any missing folders and its result is not checked; if the folder still
        // does not exist, Files.write throws and the exception leaves this method.
        new File(userSpaceDir).mkdirs();
        Files.write(targetPath, fileData);

        // Only workflow uploads call invalidateTemplateCache, tagged upload_workflow_template;
        // inbound and outbound uploads leave that cache untouched.
        if ("WORKFLOW".equalsIgnoreCase(type)) {
            invalidateTemplateCache(account, wfGroupName, "upload_workflow_template", templateName);
        }

        // On success the payload is a one-entry map holding template_name exactly as received.
        return new GenericServiceResponse(
                LocalizedText.getLocalizedString("UPLOAD_SUCCESS"),
                Collections.singletonMap("template_name", templateName),
                ResponseStatus.SUCCESS);
    }


    /**
     * Tests an exact-position rule: the rule is encoded into a sub-instruction string and run
     * against testData by the same getSubString call used for every portioning test. Note that
     * noOfChar comes before startPosition here but after it in the built instruction.
     */
    public GenericServiceResponse testExactPortioning(String testData,
                                                      String parse, int noOfChar,int startPosition){

        String subInstr= getSubInstructionsForExactPortioning(parse, startPosition, noOfChar);
        return getPortioningTest(testData, subInstr);
    }

    /**
     * Tests a portion between a start and an end marker; lenient only reaches the instruction when
     * advance is also true.
     */
    public GenericServiceResponse testRelativePortioning(String testData,
                                                         String parse,
                                                         String startValue,
                                                         String endValue,
                                                         int startOccurrence,
                                                         int endOccurrence,
                                                         boolean lenient,
                                                         boolean advance){
       String subInstr= getSubInstructionsForRelativePortioning(parse,startValue, endValue,startOccurrence, endOccurrence, lenient,advance);
        return getPortioningTest(testData, subInstr);
    }

    /**
     * Tests an XPath rule; a null namespace turns into the text null when joined into the
     * instruction.
     */
    public GenericServiceResponse testXPathPortioning(String testData,
                                                      String xPath,
                                                      String nameSpace){
        String subInstr= getSubInstructionsForXPathPortioningAdvance(xPath, nameSpace);
        return getPortioningTest(testData, subInstr);
    }

    /**
     * Tests a JSONPath rule by sending JSON_PATH and the expression as a two-part instruction.
     */
    public GenericServiceResponse testJsonPathPortioning(String testData,
                                                      String jsonPath){
        String subInstr= getSubInstructionsForJSONPathPortioningAdvance(jsonPath);
        return getPortioningTest(testData, subInstr);
    }

    /**
     * Tests a regular expression that arrives URL-encoded; a null expression is treated as empty
     * before decoding.
     */
    public GenericServiceResponse testRegExPortioning(String testData,
                                                      String regEx){
        try {
            // URLDecoder also turns each plus sign into a space, so a client must send a plus as
            // %2B: a raw a+ arrives as a followed by a space, while a%2B decodes to a+.
            regEx = URLDecoder.decode(regEx!=null?regEx:"", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap exists only to
            // satisfy the checked exception.
            throw new RuntimeException(e);
        }
        String subInstr= getSubInstructionsForRegExPortioningAdvance(regEx);
        return getPortioningTest(testData, subInstr);
    }

    /**
     * Returns conf/bridgegate.xml as JSON: Jackson's XmlMapper reads the XML into a tree,
     * ObjectMapper prints it as JSON text, and Gson parses that text into the JsonElement payload.
     * Any failure, including a missing file, returns FAILED with the exception message. The file
     * bytes are decoded with the platform default charset.
     */
    public GenericServiceResponse getBridgeGateConfig(){
        try{
            String xmlContent = new String(Files.readAllBytes(Paths.get(BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "conf" + File.separator + "bridgegate.xml")));
            XmlMapper xmlMapper = new XmlMapper();
            JsonNode node = xmlMapper.readTree(xmlContent.getBytes());
            ObjectMapper jsonMapper = new ObjectMapper();
            String jsonString = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
            JsonElement jsonElement = JsonParser.parseString(jsonString);
            return new GenericServiceResponse("", jsonElement, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            return new GenericServiceResponse(e.getMessage(), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Previews a time zone. The value INBOUND only selects the INBOUND_TIMEZONE_USED text; any
     * other value is taken as a time zone ID, and the current time is shown in the server default
     * zone and in that zone. A null value throws before any check.
     */
    public GenericServiceResponse validateTimeZone(String testingField){

                String result = "";
                String verbage = LocalizedText.getLocalizedString("VAL_HERE_IS_RESULT_OF_TEST");

                if(testingField.equals("INBOUND")) {
                    verbage = LocalizedText.getLocalizedString("INBOUND_TIMEZONE_USED");
                } else {
                    try {
                        // One Date is formatted twice so both readings show the same instant; an
                        // exception from either format call becomes the invalid-format failure.
                        Date testDate = new Date();
                        result = "Current Timezone: " +
                                DateUtil.format(testDate, "yyyy/MM/dd HH:mm:ss", TimeZone.getDefault().getID()) +
                                "\nConverted Timezone: " +
                                DateUtil.format(testDate, "yyyy/MM/dd HH:mm:ss", testingField);
                    } catch (Exception e1) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_FORMAT_ENTERED_ISNT_VALID_TM_DT_FORMAT__CORRECT_IT"), null, ResponseStatus.FAILED );
                    }
                    // For example with the ID UTC, the result holds a Current Timezone reading
                    // with the server time and a Converted Timezone reading with the same instant
                    // in UTC, both as yyyy/MM/dd HH:mm:ss, placed between VAL_TODAYS_DT and
                    // VAL_LIKE_TO_USE_THIS_TIMEZONE after the opening VAL_HERE_IS_RESULT_OF_TEST
                    // text.
                    verbage = verbage + LocalizedText.getLocalizedString("VAL_TODAYS_DT") + result + LocalizedText.getLocalizedString("VAL_LIKE_TO_USE_THIS_TIMEZONE");
                }
        return new GenericServiceResponse(verbage, null, ResponseStatus.SUCCESS );

    }

    /**
     * Runs one sub-instruction against the test data and returns the extracted text as the
     * response message; neither outcome carries a payload.
     */
    @NotNull
    private GenericServiceResponse getPortioningTest(String testData, String subInstr) {
        if(subInstr.equals(null))
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROVIDED_DATA"), null, ResponseStatus.FAILED);

        String encoding = null;
        try {
            // Any exception thrown by getSubString becomes a FAILED response whose message is the
            // exception text, so the client sees the parser's own wording; the encoding argument
            // is passed as null.
            String result = dataFormatUtil.getSubString(testData, subInstr, encoding);
            return new GenericServiceResponse(result,null, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            return new GenericServiceResponse(e.getMessage(),null, ResponseStatus.FAILED);
        }
    }


    /**
     * Returns the masked test data as the message; unlike the other tests there is no catch, so an
     * exception from mask reaches the caller.
     */
    public GenericServiceResponse getMasking(String testData, String masking){
        String result = dataFormatUtil.mask(testData, masking);
        return new GenericServiceResponse(result,null, ResponseStatus.SUCCESS);
    }

    /**
     * Runs one named conversion on the data; any exception is replaced by a single localized
     * error, so the cause is not returned.
     */
    public GenericServiceResponse getConversion(String data, String conversionType){
        try {
            String text = dataFormatUtil.getConversion(data,conversionType);
            return new GenericServiceResponse(text, null, ResponseStatus.SUCCESS);
        } catch (Exception e1) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_TEST_CONVERSION_FUNCTION"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Returns the names of conversion functions, sorted. With includeParamFucntions true the full
     * list from getConversionFunctionList is used, otherwise the template list; Collections.sort
     * orders the raw list in place by natural order, so its elements must be mutually comparable.
     */
    public GenericServiceResponse getConversionTypeList(boolean includeParamFucntions){
        ArrayList data;
        if(includeParamFucntions){
            data = DataFormatUtil.getConversionFunctionList(includeParamFucntions);

        }else {
            data = DataFormatUtil.getTemplateConversionFunctionList();

        }
        Collections.sort(data);
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
    }


    /**
     * Builds the top-level repository tree from the folders under conf/data_formats, filtered for
     * the template type by fileDirToJson, and then relocates the FHIR node beneath HL7.
     */
    public GenericServiceResponse getRepoDir(String templateType){
        String s = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "conf" + File.separator + "data_formats" + File.separator;
        List<JSONObject> list = fileDirToJson(s, templateType);


        JSONObject hl7 = null;
        JSONObject FHIR = null;
        // Finds the HL7 and FHIR nodes by title; every node fileDirToJson returns has a title, and
        // when several share one the last wins.
        for (JSONObject parent : list) {
            if(parent.get("title").equals("FHIR")) {
                FHIR = parent;
            } else {
                if (parent.get("title").equals("HL7")) {
                    hl7 = parent;
                }
            }
        }
        // The FHIR node is appended to the HL7 node's children, which for a crawled HL7 folder
        // already holds the BridgeGate repository node, so FHIR becomes its sibling; it is then
        // removed from the top level. If either node or the children list is missing, the list is
        // returned unchanged.
        if(Objects.nonNull(hl7)){
            List array = (ArrayList)hl7.get("children");
            if(Objects.nonNull(FHIR) && Objects.nonNull(array)) {
                array.add(FHIR);
                list.remove(FHIR);
            }
        }

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);
    }

    /**
     * Lists the message structures of one HL7 message type. title is the type key into the import
     * tree of the release named by releaseKey, and each structure becomes an entry titled
     * structure - description with path <path>/<type>/<structure>. Returns null after filling
     * list, or FAILED with ERR_NO_PATH when the release has no such type, which includes the empty
     * map getHl7DocRepository returns on failure.
     */
    @Nullable
    private GenericServiceResponse getHL7File(String templateType, String path, String releaseKey, String title, List<JSONObject> list) {
        //key is type
        String key = title;
        //value is List<HL7MsgStructIds>
        Map<String, List<HL7MsgStructIds>> types = this.getHl7DocRepository(releaseKey);
        if (types.keySet().contains(key)) {
            List<HL7MsgStructIds> typeStructures = types.get(key);
            for (HL7MsgStructIds typeStructure : typeStructures) {
                JSONObject childObj = new JSONObject();
                if(templateType.equals("INBOUND")) {
                    childObj.put("icon", "INBOUND");
                } else {
                    childObj.put("icon", "OUTBOUND");
                }
                childObj.put("title", typeStructure.getMessageStructure() + " - " + typeStructure.getDescription());
                childObj.put("path", path + File.separator + key + File.separator + typeStructure.getMessageStructure());
                list.add(childObj);
            }
        } else {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_PATH"), null, ResponseStatus.FAILED);
        }
        return null;
    }

    /**
     * Resolves the client path against conf/data_formats and appends the NCPDP entries found
     * there; title is passed on as the message type populateNCPDPXml uses for its schema fallback.
     */
    private void getNCPDPFile(String templateType, String path, String title, List<JSONObject> list) {
        path = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "conf" + File.separator + "data_formats" + File.separator + path;
        list.addAll(populateNCPDPXml(templateType, title, path));
    }

    /**
     * Lists the EDI transaction sets of one release into list. A path ending in .sef is parsed as
     * a SEF file; otherwise the sets come from the EDI document repository for releaseKey, and
     * path only feeds each entry's path. Any exception leaves list with whatever entries were
     * added before it, possibly none, and no error is reported.
     */
    private static void getEDIFile(String templateType, String path, String releaseKey, List<JSONObject> list) {
        List<EDIMessage> messages = new ArrayList<>();

        path = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "conf" + File.separator + "data_formats" + File.separator + path;
        try {
            // Concatenating with an empty string turns a null key into the text null instead of
            // throwing.
            String releaseUID = releaseKey + "";
            if (path != null && path.endsWith(".sef")) {
                messages.addAll(SEFDocRepAccessor.loadSEFSets(path));
            } else {
                IDocRepFactory dfn = DocRepFactory.getEdiFactory();
                EDIDocRepAccessor dr = (EDIDocRepAccessor) dfn.getDocRepository(releaseUID);
                // The repository result replaces the empty list outright, so it must be an
                // ArrayList for this cast to succeed.
                messages = (ArrayList<EDIMessage>) dr.getMessages(releaseUID);
            }
            String finalPath = path;
            messages.forEach(msg -> {
                JSONObject json = new JSONObject();
                json.put("title", msg.getTrxSetID());
                json.put("description", msg.getName());
                // Each entry path is the set ID appended to the full path and then cut after the
                // last data_formats marker; with <root>/conf/data_formats/EDI/x.sef and set S1 it
                // becomes EDI/x.sef/S1.
                json.put("path", finalPath.concat(File.separator + msg.getTrxSetID()).substring(finalPath.lastIndexOf(dataFormat) + dataFormat.length()));
                json.put("icon", templateType.equals("INBOUND")?"INBOUND":"OUTBOUND");
                list.add(json);
            });
        } catch (Exception e) {

        }
    }

    /**
     * Lists the entries below one repository node. repoType selects the lister: HL7, NCPDP and EDI
     * by name, anything else as a plain folder listing. The path is first rewritten to the
     * platform separator. A lister's FAILED response is passed through; otherwise the filled list
     * is returned with SUCCESS.
     */
    public GenericServiceResponse getRepoFiles(String templateType, String path, String repoType, String releaseKey, String title){
        path = resolvePathSeparator(path);
        List<JSONObject> list = new ArrayList<>();
        if(repoType.equals("HL7")) {
            GenericServiceResponse resp =  getHL7File(templateType, path, releaseKey, title, list);
            if(Objects.nonNull(resp) && resp.getResponseStatus().equals(ResponseStatus.FAILED))
                return resp;
        } else if(repoType.equals("NCPDP")) {
            getNCPDPFile(templateType, path, title, list);
        } else if(repoType.equals("EDI")) {
            getEDIFile(templateType, path, title, list);
        } else {
            GenericServiceResponse response = getGeneralFileResponse(templateType, path, list);
            if(Objects.nonNull(response) && response.getResponseStatus().equals(ResponseStatus.FAILED))
                return response;
        }
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);
    }

    /**
     * Rewrites every separator form to the platform separator in a fixed order. On a slash system
     * a\b//c becomes a/b/c: the double slash and the backslash are replaced, the double-backslash
     * step then finds nothing, and slashes stay. On a backslash system single backslashes map to
     * themselves, the third step collapses doubled backslashes, and slashes are converted last. A
     * null path throws.
     */
    @NotNull
    public static String resolvePathSeparator(String path) {
        path = path.replace("//", File.separator);
        path = path.replace("\\", File.separator);
        path = path.replace("\\\\", File.separator);
        path = path.replace("/", File.separator);
        return path;
    }

    /**
     * Lists template files in a plain repository folder. Unless templateType is empty or the path
     * already ends in a template folder, inbound_templates or outbound_templates is appended for
     * the type. A missing folder returns FAILED with the path appended to the message. Each entry
     * not ending in .xml gets its base name as title, its relative path, its extension as
     * file_type and an icon only for INBOUND or OUTBOUND; entries are added sorted by title and
     * null is returned.
     */
    @Nullable
    private static GenericServiceResponse getGeneralFileResponse(String templateType, String path, List<JSONObject> list) {
        String s = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "conf" + File.separator + "data_formats" + File.separator + path;
        if(!StringUtils.isEmpty(templateType) && !path.endsWith("outbound_templates") && !path.endsWith("inbound_templates")) {
            s = s + File.separator + (templateType.equals("INBOUND")?"inbound_templates":"outbound_templates");
        }
        File f = new File(s);
        if(!f.exists())
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_PATH") + path, null, ResponseStatus.FAILED);

        File[] fileIterator = f.listFiles();
        List<JSONObject> finalList = new ArrayList<>();
        Arrays.stream(fileIterator).forEach(file -> {
            if(!FilenameUtils.getExtension(file.getName()).equals("xml")){
                JSONObject obj = new JSONObject();
                // The title is the name up to the first occurrence of a dot plus the extension, so
                // orders.v2.json gives orders.v2.
                obj.put("title", file.getName().substring(0,file.getName().indexOf("."+FilenameUtils.getExtension(file.getName()))));
                obj.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
                obj.put("file_type", FilenameUtils.getExtension(file.getName()));
                if(templateType.equals("INBOUND")){
                    obj.put("icon", "INBOUND");
                }
                if(templateType.equals("OUTBOUND")){
                    obj.put("icon", "OUTBOUND");
                }

                finalList.add(obj);
            }
        });
        // Sorting compares title strings, so the order is case-sensitive: Zeta sorts before alpha.
        list.addAll(finalList.stream().sorted(Comparator.comparing(o -> o.get("title").toString())).collect(Collectors.toList()));
        return null;
    }


    /**
     * Turns the folder tree under path into nested RECORD nodes for the template type, sorted by
     * title at every level. Folders of the other direction and template folders without subfolders
     * are skipped, HL7 and EDI folders go to their crawlers, and an inbound_templates or
     * outbound_templates folder contributes its children directly instead of a node of its own.
     * Plain files are never listed here.
     */
    private List<JSONObject> fileDirToJson(String path, String templateType){
        File f = new File(path);
        File[] fileIterator = f.listFiles();
        List<JSONObject> list = new ArrayList<>();
        Arrays.stream(fileIterator).forEach(file -> {
            if(file.isDirectory()) {
                // Filtering uses contains on the whole path, so any folder below an
                // outbound_templates folder is hidden from an INBOUND listing, and the reverse;
                // for any other type nothing is hidden by these two checks.
                if(templateType.equals("INBOUND") && file.getPath().contains("outbound_templates"))
                    return;
                if(templateType.equals("OUTBOUND") && file.getPath().contains("inbound_templates"))
                    return;
                // A template folder whose entries are all files has nothing to show in this
                // folder-only tree, so it is dropped.
                if(file.getPath().endsWith("outbound_templates") && file.listFiles(File::isDirectory).length <= 0)
                    return;

                if(file.getPath().endsWith("inbound_templates") && file.listFiles(File::isDirectory).length <= 0)
                    return;

                // Matching is by path suffix, so any folder whose name ends in HL7 or EDI is
                // replaced by its crawler's built tree and its real subfolders are not walked.
                if(file.getPath().endsWith("HL7")) {
                    hL7FileCrawler(list, file);
                    return;
                }
                if(file.getPath().endsWith("EDI")){
                    ediFileCrawler(list, file);
                    return;
                }

                JSONObject obj = new JSONObject();
                obj.put("title", file.getName());
                obj.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
                obj.put("icon", "RECORD");
                // Children are computed for every folder; for the two template folder names this
                // node is discarded and the same children are computed again and spliced into the
                // current level, so group/inbound_templates/sub shows sub directly under group.
                obj.put("children", fileDirToJson(file.getPath(), templateType));
                if(obj.get("title").equals("inbound_templates") || obj.get("title").equals("outbound_templates")) {
                    list.addAll(fileDirToJson(file.getPath(), templateType));
                } else {
                    list.add(obj);
                }
            }

        });
        // Sorting the finished level by title keeps the tree order independent of the file
        // system's listing order.
        return list.stream().sorted(Comparator.comparing(o -> o.get("title").toString())).collect(Collectors.toList());
    }

    /**
     * Builds the EDI node: one RECORD child per release parent folder, each holding one RECORD per
     * release version with its release_key and a path cut after the data_formats marker. Releases
     * are grouped in consecutive runs, so equal parent folders must arrive next to each other;
     * parent folders X, X, Y, X yield three group nodes, the last X apart from the first. A group
     * node carries the release key of the first release in its run.
     */
    private static void ediFileCrawler(List<JSONObject> list, File file) {
        JSONObject obj1 = new JSONObject();
        obj1.put("title", file.getName());
        obj1.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));

        obj1.put("icon", "RECORD");
        List<JSONObject> folderList = new ArrayList<>();
        // Both names refer to one list that is already attached to the EDI node, so groups added
        // below appear in the tree without further puts.
        List<JSONObject> ediChildFolderList = folderList;
        obj1.put("children", ediChildFolderList);

        list.add(obj1);
        IDocRepFactory df = DocRepFactory.getEdiFactory();
        ArrayList<EDIRelease> releases =  (ArrayList<EDIRelease>) df.getReleases();
        // Tracks the previous release's parent directory across lambda invocations
        var atomic = new Object(){
            String priorReleaseParentDir = "";
        };
        // Lambdas may only capture effectively final variables, so the current group's child list
        // is swapped through this reference whenever a new parent folder starts.
        AtomicReference<List<JSONObject>> ediChildfileList = new AtomicReference<>(new ArrayList<>());
        releases.forEach(ediRelease -> {
            String releaseKey = ediRelease.getReleaseUID();
            if(!atomic.priorReleaseParentDir.equals(ediRelease.getReleaseParentDir())) {
                JSONObject parentDir = new JSONObject();
                parentDir.put("title", ediRelease.getReleaseParentDir());
                parentDir.put("path", file.getPath().concat(File.separator + ediRelease.getReleaseParentDir()).substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
                parentDir.put("icon", "RECORD");
                parentDir.put("release_key", releaseKey);
                // A fresh list is set before it is attached, so each group keeps its own versions
                // and later releases land in the newest group.
                ediChildfileList.set(new ArrayList<>());
                parentDir.put("children", ediChildfileList.get());
                ediChildFolderList.add(parentDir);
                atomic.priorReleaseParentDir = ediRelease.getReleaseParentDir();
            }
            JSONObject childDir = new JSONObject();
            childDir.put("title", ediRelease.getReleaseVersion());
            // The version path comes from the release itself rather than from the crawled folder,
            // and is cut after its own last data_formats marker.
            childDir.put("path", ediRelease.getPath().substring(ediRelease.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
            childDir.put("icon", "RECORD");
            childDir.put("release_key", releaseKey);
            ediChildfileList.get().add(childDir);
        });
    }

    /**
     * Builds the HL7 node with one BridgeGate repository child, under which each HL7 release
     * becomes a version node and each message type of that release a node with an empty children
     * list. Structures are not listed here; getHL7File lists those for one type.
     */
    private void hL7FileCrawler(List<JSONObject> list, File file) {
        JSONObject parent = new JSONObject();
        parent.put("title", file.getName());
        parent.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
        parent.put("icon", "RECORD");
        List<JSONObject> subParentList = new ArrayList<>();
        parent.put("children", subParentList);

        JSONObject subParent = new JSONObject();
        subParent.put("title", LocalizedText.getLocalizedString("LBL_BRIDGEGATE_REPOSITORY"));

        // The repository child reuses the HL7 folder's own path, so both nodes carry the same
        // path.
        subParent.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
        subParent.put("icon", "RECORD");
        List<JSONObject> hl7ChildFolderList = new ArrayList<>();
        subParent.put("children", hl7ChildFolderList);
        subParentList.add(subParent);
        list.add(parent);
        IDocRepFactory df = DocRepFactory.getHl7Factory();
        ArrayList<HL7Versions> releases =  (ArrayList<HL7Versions>) df.getReleases();
        releases.forEach(hl7R -> {
            String releaseKey = hl7R.getHl7Version();
            /*
             * key is type: String
             * value is List<HL7MsgStructIds>
             * */
            Map<String, List<HL7MsgStructIds>> types = this.getHl7DocRepository(releaseKey);
            JSONObject releaseJson = new JSONObject();
            releaseJson.put("title", LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_" + releaseKey));
            // Version titles and the path segment after the HL7 folder both come from the
            // localized LBL_DATATYPE_VERSION_ text for the release, so these paths depend on the
            // active language, while release_key holds the raw version.
            releaseJson.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()).concat(File.separator +
                    LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_" + releaseKey)));
            releaseJson.put("release_key", releaseKey);


            releaseJson.put("icon", "RECORD");
            List<JSONObject> hl7ChildList = new ArrayList<>();
            releaseJson.put("children", hl7ChildList);
            hl7ChildFolderList.add(releaseJson);
            // A release whose repository lookup fails yields an empty map, so its version node
            // shows no children.
            for (String key : types.keySet()) {
                List<HL7MsgStructIds> typeStructures = types.get(key);

                JSONObject childJson = new JSONObject();
                childJson.put("title", key);
                childJson.put("path", file.getPath().concat(File.separator + LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_" + releaseKey)).concat(File.separator + key)
                        .substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
                childJson.put("icon", "RECORD");
                List<JSONObject> childList = new ArrayList<>();
                childJson.put("children", childList);
                hl7ChildList.add(childJson);
            }
        });
    }

    /**
     * Maps each HL7 message type of the release to its message structures, built by the repository
     * accessor from its type and structure lists. Any exception is swallowed and the empty TreeMap
     * created first is returned, so callers cannot tell a failed lookup from a release with no
     * types.
     */
    private Map<String, List<HL7MsgStructIds>> getHl7DocRepository(String releaseKey) {

        // holds Message Type, List<Message structure>
        Map<String, List<HL7MsgStructIds>> importTree = new TreeMap<>();
        // GetDocRepository
        try {
            String releaseUID = releaseKey + "";
            IDocRepFactory df = DocRepFactory.getHl7Factory();
            HL7DocRepAccessor dr = (HL7DocRepAccessor) df.getDocRepository(releaseUID);
            // Get Message Types
            List<HL7MessageTypes> types = dr.getMessageTypes();
            // Get Message structures ids
            List<HL7MsgStructIds> ids = dr.getMessageStructures();
            importTree = dr.buildMsgTypeImportTree(types, ids);
        } catch (Exception e) {
        }
        return importTree;
    }


    /**
     * Lists NCPDP entries for one folder. It looks for XML files, then JSON files, directly in the
     * folder; with none it looks in the inbound_templates or outbound_templates subfolder for the
     * type; if that is empty too it falls back to the root elements of a matching XSD. File
     * entries are typed COPY with paths relative to data_formats. A path that is not a folder
     * gives an empty list.
     */
    private List<JSONObject> populateNCPDPXml(String templateType, String type, String path) {

        File templateDir = new File(path);
        List<JSONObject> fileJsonList = new ArrayList<>();
        File templateDirXSD = new File(path);
        if (templateDir.isDirectory()) {

            // reqResp marks files sitting directly in the message folder, whose names are split at
            // the first space into title and description; it is false inside template folders and
            // whenever the subfolder fallback is taken.
            boolean reqResp = true;
            if (templateDir.getName().equals("outbound_templates") || templateDir.getName().equals("inbound_templates")) {
                reqResp = false;
            }
            String[] files = templateDir.list(new FileFilter("*.xml"));
            if (files.length == 0) {
                files = templateDir.list(new FileFilter("*.json"));
            }

            File templateFldr = null;
            if (files == null || files.length == 0) {
                reqResp = false;
                // The subfolder is appended only when the path does not already contain one, so a
                // request for an inbound_templates path is not doubled.
                if ("INBOUND".equals(templateType)) {
                    if (!templateDir.getPath().contains("inbound_templates")) {
                        templateDir = new File(templateDir.getAbsolutePath() + File.separator + "inbound_templates");
                    }
                } else {
                    if (!templateDir.getPath().contains("outbound_templates")) {
                        templateDir = new File(templateDir.getAbsolutePath() + File.separator + "outbound_templates");
                    }
                }
                files = templateDir.list(new FileFilter("*.xml"));
                if (files == null || files.length == 0) {
                    files = templateDir.list(new FileFilter("*.json"));
                }
            }


            if (files != null && files.length > 0) {
                Arrays.sort(files);

                for (int j = 0; j < files.length; j++) {
                    JSONObject json = new JSONObject();
                    String string = files[j];
                    // With reqResp, B1 Request Form.xml gives title B1 and description Request
                    // Form; without it, a name with a space uses its whole base name for both; a
                    // name with no space that contains master gets title Master. A name that fits
                    // none of these gets neither key, only icon, file_type and path.
                    if (string.indexOf(" ") > -1 && reqResp == true) {
                        json.put("title",  string.substring(0, string.indexOf(" ")));
                        json.put("description",  string.substring(string.indexOf(" ") + 1, string.lastIndexOf("." + FilenameUtils.getExtension(string))));
                    } else if (string.indexOf(" ") > -1 && reqResp == false) {
                        json.put("title", string.substring(0, string.lastIndexOf("." + FilenameUtils.getExtension(string))));
                        json.put("description", string.substring(0, string.lastIndexOf("." + FilenameUtils.getExtension(string))));
                    } else if(string.contains("master")) {
                        json.put("title", "Master");
                        json.put("description", string.substring(0, string.lastIndexOf("." + FilenameUtils.getExtension(string))));
                    }

                    json.put("icon", templateType.equals("INBOUND")?"INBOUND":"OUTBOUND");
                    json.put("file_type","COPY");
                    // The path is rebuilt from templateDir, which is the template subfolder when
                    // the fallback was taken, cut after the data_formats marker, and then joined
                    // with the file name.
                    json.put("path", templateDir.getAbsolutePath().substring(templateDir.getAbsolutePath().lastIndexOf(dataFormat) + dataFormat.length())+File.separator+string);
                    fileJsonList.add(json);
                }
            } else {
                // The schema fallback drops the first character of type and looks for
                // ncpdp_<rest>.xsd in the originally requested folder, not the template subfolder;
                // type T7 looks for ncpdp_7.xsd. If no such file exists the list stays empty.
                String xsdType = type.substring(1);
                String fileLocation = templateDirXSD.getAbsolutePath()+File.separator+"ncpdp_"+xsdType+".xsd";
                File file = new File(fileLocation);
                if(file.exists()) {
                    fileJsonList = populateNCPDPXsdViaFile(file, templateType);
                }
            }

        }
        return fileJsonList;
    }

    /**
     * Reads an XSD file as text and returns the root entries getRootFromXSD builds for it, with
     * paths taken from the file's location; a FAILED result or any exception gives an empty list.
     */
    private List<JSONObject> populateNCPDPXsd(File file, String type) {

        List<JSONObject> jsonList = new ArrayList<>();
        try {
            String filePath = file.getAbsolutePath();
            String fileData = new String(FileUtil.getBytesFromFile(file));
            GenericServiceResponse resp = this.getRootFromXSD(type, fileData, filePath);
            if (resp.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
                jsonList = (ArrayList) resp.getResponse();
            }

        } catch (Exception e) {

        }
        return jsonList;
    }

    /**
     * Builds the same root entries as getRootFromXSD, but the XSD classes read the schema from the
     * file's path. A type other than INBOUND is treated as outbound, and any exception yields the
     * entries collected so far, possibly none.
     */
    private List<JSONObject> populateNCPDPXsdViaFile(File file, String type) {

        List<JSONObject> jsonList = new ArrayList<>();
        try {
            if (type.equals("INBOUND")) {
                XSDToInboundTemplate xsdIn = new XSDToInboundTemplate(file.getAbsolutePath());

                Collection possibleRoots = xsdIn.getPossibleRootNames();
                if (possibleRoots != null) {
                    Iterator<String> itr = possibleRoots.iterator();
                    while (itr.hasNext()) {
                        JSONObject json = new JSONObject();
                        String root = itr.next();
                        json.put("title", root);
                        json.put("description", root + "Description");
                        json.put("icon", "INBOUND");
                        json.put("file_type","XSD");
                        json.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
                        jsonList.add(json);
                    }
                }
            } else {
                XSDToOutboundTemplate xsdOut = new XSDToOutboundTemplate(file.getAbsolutePath());
                Collection possibleRoots = xsdOut.getPossibleRootNames();
                if (possibleRoots != null) {
                    Iterator<String> itr = possibleRoots.iterator();
                    while (itr.hasNext()) {
                        JSONObject json = new JSONObject();
                        String root = itr.next();
                        json.put("title", root);
                        json.put("description", root + "Description");
                        json.put("icon", "OUTBOUND");
                        json.put("file_type","XSD");
                        json.put("path", file.getPath().substring(file.getPath().lastIndexOf(dataFormat) + dataFormat.length()));
                        jsonList.add(json);
                    }
                }

            }

        } catch (Exception e) {
        }
        return jsonList;
    }

    /**
     * Parses schema text and returns one XSD entry per possible root element, with a path only
     * when filePath is non-empty; a type other than INBOUND uses the outbound parser. Parse errors
     * are logged and returned as FAILED with the localized prefix followed by the exception
     * message.
     */
    public GenericServiceResponse getRootFromXSD(final String type, final String fileData, final String filePath) {
        List<JSONObject> jsonList = new ArrayList<>();
        try {
            if (type.equals("INBOUND")) {
                XSDToInboundTemplate xsdIn = new XSDToInboundTemplate(new StringReader(fileData));

                Collection possibleRoots = xsdIn.getPossibleRootNames();
                if (possibleRoots != null) {
                    Iterator<String> itr = possibleRoots.iterator();
                    while (itr.hasNext()) {
                        String root = itr.next();

                        JSONObject json = new JSONObject();
                        json.put("title", root);
                        // The description is the root name with Description appended, so root
                        // Order gives OrderDescription.
                        json.put("description", root + "Description");
                        json.put("icon", "INBOUND");
                        json.put("file_type","XSD");
                        if(!StringUtils.isEmpty(filePath))
                            json.put("path", filePath.substring(filePath.lastIndexOf(dataFormat) + dataFormat.length()));
                        jsonList.add(json);
                    }
                }
            } else {
                XSDToOutboundTemplate xsdOut = new XSDToOutboundTemplate(new StringReader(fileData));
                Collection possibleRoots = xsdOut.getPossibleRootNames();
                if (possibleRoots != null) {
                    Iterator<String> itr = possibleRoots.iterator();
                    while (itr.hasNext()) {
                        String root = itr.next();

                        JSONObject json = new JSONObject();
                        json.put("title", root);
                        json.put("description", root + "Description");
                        json.put("icon", "OUTBOUND");
                        json.put("file_type","XSD");
                        if(!StringUtils.isEmpty(filePath))
                            json.put("path", filePath.substring(filePath.lastIndexOf(dataFormat) + dataFormat.length()));

                        jsonList.add(json);
                    }
                }

            }
            return new GenericServiceResponse("",jsonList,ResponseStatus.SUCCESS);
        } catch (Exception e) {
            Log.error(getClass(), "Error parsing XSD file: " + e.getMessage(), e);
            String errorMessage = LocalizedText.getLocalizedString("BOX_ERR_PARSING_SCHEMA_DOC_") + e.getMessage();
            return new GenericServiceResponse(errorMessage,null,ResponseStatus.FAILED);
        }
    }


    /**
     * structure of some sub instructions format as below
     * [ExactPortion Type] [fieldSeparator] [Start Position] [fieldSeparator] [N.O Of Character]
     */

    private String getSubInstructionsForExactPortioning(String parse, int startPosition, int noOfChar) {

        // Any value other than LEFT selects RIGHT. With parse LEFT, start position 3 and 5
        // characters the result is LEFT, 3 and 5 joined by fieldSep, start position before count.
        return ((parse.equals("LEFT")? "LEFT" : "RIGHT") + fieldSep + startPosition + fieldSep +noOfChar);
    }


    /**
     * structure of some sub instructions format as below
     * [RelativePortion Type] [fieldSeparator] [Start Occurrence] [fieldSeparator] [Start Value] [fieldSeparator] [End Occurrence] [fieldSeparator] [End Value] [fieldSeparator] [lenient]
     */
    private String getSubInstructionsForRelativePortioning(String parse,
                                                           String startValue,
                                                           String endValue,
                                                           int startOccurrence,
                                                           int endOccurrence,
                                                           boolean lenient,
                                                           boolean advance) {

        // Unlike the exact variant, parse is compared with the localized LEFT label, so a client
        // must send the label text of the active language; anything else selects PARSERIGHT. Start
        // occurrence 1 with value <a> and end occurrence 2 with value </a> give five parts in that
        // order, and a sixth part true is added only when both advance and lenient are set.
        return ((parse.equals(LocalizedText.getLocalizedString("LEFT")) ? "PARSELEFT" : "PARSERIGHT") + fieldSep
                + startOccurrence + fieldSep + startValue + fieldSep + endOccurrence + fieldSep + endValue
                + (advance && lenient?(fieldSep +"true"):""));

    }

    /**
     * structure of some sub instructions format as below
     * [XPathPortion Type] [fieldSeparator] [xPath Expression] [fieldSeparator] [Namespace]
     */
    private String getSubInstructionsForXPathPortioningAdvance(String xpath, String nameSpace) {


        // The expression and namespace are joined as given; a null namespace becomes the text
        // null.
        return ("XPATH" + fieldSep + xpath +fieldSep +nameSpace);
    }

    /**
     * structure of some sub instructions format as below
     * [JSONPathPortion Type] [fieldSeparator] [JSONPath Expression]
     */
    private String getSubInstructionsForJSONPathPortioningAdvance(String jsonPath) {


        // Two parts only, for example JSON_PATH and $.items[0].id.
        return ("JSON_PATH" + fieldSep + jsonPath);
    }

    /**
     * structure of some sub instructions format as below
     * [RegExPortion Type] [fieldSeparator] [Regular Expression]
     **/
    private String getSubInstructionsForRegExPortioningAdvance(String regEx) {

        // The expression follows the type unchanged; testRegExPortioning has already URL-decoded
        // it.
        return ("REGEX"+ fieldSep + regEx);
    }

    /**
     * Returns template JSON for a new template without saving it. EMPTY and JSON_EMPTY give a
     * skeleton with a CSV header and no records, the outbound one adding a SINGLE loop; COPY loads
     * a repository file relative to conf/data_formats, returning .json files verbatim and
     * converting other formats through the maintenance classes.
     */
    public GenericServiceResponse createTemplateFromCopy(String path, String pathToCopy, String templateName, String data_type, String fileType, boolean isInbound)
    {
        try {
            String json = null;
            // Creates an empty CSV or JSON template
            if(fileType.equals("EMPTY") || fileType.equals("JSON_EMPTY")) {
                if(isInbound) {
                    json = "{\n" +
                            "    \"TEMPLATE\": {\n" +
                            "        \"TEMPLATE_HEADER\": {\n" +
                            "            \"DELIMITER\": \"%2C\",\n" +
                            "            \"FILETYPE\": \"CSV\",\n" +
                            "            \"LINEDELIMITER\": \"CRLF\",\n" +
                            "            \"TRIMDATA\": \"FALSE\",\n" +
                            "            \"UNCSV\": \"FALSE\",\n" +
                            "            \"URLDECODE\": \"FALSE\"\n" +
                            "        },\n" +
                            "        \"BODY\": {\n" +
                            "            \"RECORD\": []\n" +
                            "        }\n" +
                            "    }\n" +
                            "}";
                } else {
                    json = "{\n" +
                            "    \"TEMPLATE\": {\n" +
                            "        \"TEMPLATE_HEADER\": {\n" +
                            "            \"DELIMITER\": \"%2C\",\n" +
                            "            \"FILETYPE\": \"CSV\",\n" +
                            "            \"LINEDELIMITER\": \"CRLF\",\n" +
                            "            \"TRIMDATA\": \"FALSE\",\n" +
                            "            \"URLDECODE\": \"FALSE\"\n" +
                            "        },\n" +
                            "        \"BODY\": {\n" +
                            "         \"LOOP\" : \"SINGLE\",\n" +
                            "            \"RECORD\": []\n" +
                            "        }\n" +
                            "    }\n" +
                            "}";
                }
                if(fileType.equals("JSON_EMPTY")){
                    // replaceAll changes every occurrence of CSV in the skeleton text, turning the
                    // FILETYPE value into JSON.
                    json = json.replaceAll("CSV", "JSON");
                }

            } else if(fileType.equals("COPY")) {
                String s = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "conf" + File.separator + "data_formats" + File.separator;
                pathToCopy = s.concat(resolvePathSeparator(pathToCopy));
                File copyFile = new File (pathToCopy);
                if(copyFile.exists()) {
                    String ext = FilenameUtils.getExtension(copyFile.getPath());
                    if(ext.equals("json")) {
                        // JSON copies are returned as stored, decoded with the platform default
                        // charset and not parsed.
                        json = new String(FileUtil.readFileAsBytes(pathToCopy));
                    } else {
                        if (isInbound) {
                            InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
                            // Other formats are parsed by the maintenance class and re-emitted as
                            // JSON; the inbound form passes false to getTemplateJSON, as every
                            // inbound call in this class does.
                            inboundTemplateMaintenance.parseTemplate(pathToCopy, true);
                            json = inboundTemplateMaintenance.getTemplateJSON(false);
                        } else {
                            OutboundTemplateMaintenance outboundTemplateMaintenance = new OutboundTemplateMaintenance();
                            outboundTemplateMaintenance.parseTemplate(pathToCopy, true);
                            json = outboundTemplateMaintenance.getTemplateJSON();
                        }
                    }
                }
            }
            // If json was never set, because fileType matched none of the three values or the copy
            // file does not exist, toString throws and the catch returns the creation error for
            // the direction.
            return new GenericServiceResponse(json.toString(), null, ResponseStatus.SUCCESS );
        } catch (Exception e1) {
            if (isInbound) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_IN_TEM"), null, ResponseStatus.FAILED );
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM"), null, ResponseStatus.FAILED );
        }
    }

    /**
     * Infers a template from an XML sample stream. The inbound branch wraps the maintenance object
     * in an InboundTemplate whose INTERNAL_NEW3 condition names <name>.json; the outbound branch
     * sets the file name to <templatePath>/<name>.json. Only the template JSON is returned.
     */
    public GenericServiceResponse createTemplateFromXMLData(String templatePath, InputStream copyFilePath, String root, String name, boolean isInbound) {

        String result = "";
        try {
            if(isInbound) {
                // Create XMLToInboundTemplate instance and parse template
                XMLToInboundTemplate xmlIn = new XMLToInboundTemplate(copyFilePath);
                String rootElementName = root;

                // The text undefined counts as no root, like null or blank, and the sample
                // document's own root name is used instead.
                if (root == null || root.trim().isEmpty() || "undefined".equals(root)) {
                    rootElementName = xmlIn.getRootName();
                }
                InboundTemplateMaintenance itMaint = xmlIn.createTemplate(rootElementName);
                InboundTemplate it = new InboundTemplate();
                it.setInboundTemplateMaintenance(itMaint);
                it.setTemplateLocation(templatePath);
                ConditionalTemplate ct = new ConditionalTemplate();
                ct.setName("INTERNAL_NEW3");
                itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name + ".json";
                ct.setTemplateName(name + ".json");
                it.addCondition(ct);
                result = itMaint.getTemplateJSON(false);
            } else {
                // Parse XML, create template, and get JSON string
                XMLToOutboundTemplate xmlOut = new XMLToOutboundTemplate(copyFilePath);
                String rootElementName = root;
                if (root == null || root.trim().isEmpty() || "undefined".equals(root)) {
                    rootElementName = xmlOut.getRootName();
                }
                OutboundTemplateMaintenance otMaint = xmlOut.createTemplate(rootElementName);
                otMaint.setFileName(templatePath + File.separator + name + ".json");
                OutboundTemplate ot = new OutboundTemplate();
                ot.setOutboundTemplateMaintenance(otMaint);
                ot.setTemplateLocation(templatePath);
                ot.setTemplateFileName(name + ".json");
                result = otMaint.getTemplateJSON();
            }

            // A null JSON result is reported as a save error rather than returned as an empty
            // success.
            if (result==null) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"), null, ResponseStatus.FAILED );
            }
            return new GenericServiceResponse(result, null, ResponseStatus.SUCCESS );
        } catch (Exception e1) {
            e1.printStackTrace();
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_XML_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage(), null, ResponseStatus.FAILED );
        }
    }

    /**
     * Infers a template from DTD text for the given root element. Inbound results carry an
     * INTERNAL_NEW3 condition naming <name>.json; outbound results take templatePath itself as
     * file name and <name>.xml as template file name. On success the payload slot carries the
     * localized success text rather than data.
     */
    public GenericServiceResponse createTemplateFromDTD(String templatePath, String fileData, String root, String name, boolean isInbound) {
        // Generate template
        try
        {
            // .dtd file was specified and a template name was specified
            String path = templatePath;
            String result = "";

            if (isInbound) {
                // Create DTDToInboundTemplate instance and parse template
                DTDToInboundTemplate dtdit = new DTDToInboundTemplate(new StringReader(fileData));
                InboundTemplateMaintenance itMaint = dtdit.createTemplate(root);
                InboundTemplate it = new InboundTemplate();
                it.setInboundTemplateMaintenance(itMaint);
                it.setTemplateLocation(templatePath);
                ConditionalTemplate ct = new ConditionalTemplate();
                ct.setName("INTERNAL_NEW3");
                itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name + ".json";
                ct.setTemplateName(name + ".json");
                it.addCondition(ct);
                result = itMaint.getTemplateJSON(false);

            } else {
                // Parse DTD, create template, and get JSON string
                DTDToOutboundTemplate dtdOut = new DTDToOutboundTemplate(new StringReader(fileData));
                OutboundTemplateMaintenance otMaint = dtdOut.createTemplate(root);
                otMaint.setFileName(templatePath);
                OutboundTemplate ot = new OutboundTemplate();
                ot.setOutboundTemplateMaintenance(otMaint);
                ot.setTemplateLocation(templatePath);
                ot.setTemplateFileName(name + ".xml");
                result = otMaint.getTemplateJSON();
            }

            if (result==null) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"), null, ResponseStatus.FAILED );
            }
            return new GenericServiceResponse(result, LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_DTD_FILE"), ResponseStatus.SUCCESS );
        }
        catch (Exception e1)
        {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_DTD_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage(), null, ResponseStatus.FAILED );
        }
    }

    /**
     * Infers a CSV template from sample text. Null or empty text fails at once; otherwise the
     * delimiters fall back to comma and newline when safeCast yields no value, a builder for the
     * direction reads the text as UTF-8 bytes, and createTemplate runs it. If createTemplate
     * returns null, getTemplateJSON throws and the catch returns ERR_NO_CSV_DATA_FILE with the
     * exception message.
     */
    public GenericServiceResponse createTemplateFromCSV(String templatePath, String fileData, String fldDelim, String recDelim, String name, boolean isInbound) {
        // Generate template
        ITemplateBuilder builder = null;

        if (!StringUtils.isEmpty(fileData)) {
            try {
                InputStream csvFile = new ByteArrayInputStream(fileData.getBytes("UTF-8"));


                fldDelim = (String) GeneralUtil.safeCast(fldDelim, String.class).getOrElse(",");
                recDelim = (String) GeneralUtil.safeCast(recDelim, String.class).getOrElse("\n");


                // Create CSV template builder and parse template
                builder = isInbound?new InboundCSVTemplateBuilder(csvFile, fldDelim, recDelim):new OutboundCSVTemplateBuilder(csvFile, fldDelim, recDelim);

                String result;
                if(isInbound){
                    InboundTemplateMaintenance itMain = (InboundTemplateMaintenance)createTemplate(builder, templatePath, name);
                    result =  itMain.getTemplateJSON(false);
                } else {
                    OutboundTemplateMaintenance otMain =  (OutboundTemplateMaintenance)createTemplate(builder, templatePath, name);
                    result = otMain.getTemplateJSON();
                }

                return new GenericServiceResponse(result, null, ResponseStatus.SUCCESS );
            } catch (Exception e) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_CSV_DATA_FILE") + e.getMessage(), null, ResponseStatus.FAILED);
            }

        } else {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_CSV_DATA_FILE_OR_RAW_DATA"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Infers a template from an XSD for the given root: with isRepo the schema is read from
     * filePath, otherwise from copyFileReader, and the other source is ignored. Inbound results
     * carry an INTERNAL_NEW3 condition, outbound ones the file name <templatePath>/<name>.json.
     */
    public GenericServiceResponse createTemplateFromXSD(final String templatePath, final String filePath, final Reader copyFileReader, final String root, final String name, final boolean isRepo, boolean isInbound) {
        try {
            String result = "";

            if (isInbound) {
                // Create XSDToInboundTemplate instance and parse template
                XSDToInboundTemplate xsdIn = isRepo ? new XSDToInboundTemplate(filePath) :new XSDToInboundTemplate(copyFileReader);
                InboundTemplateMaintenance itMaint = xsdIn.createTemplate(root);
                InboundTemplate it = new InboundTemplate();
                it.setInboundTemplateMaintenance(itMaint);
                it.setTemplateLocation(templatePath);
                ConditionalTemplate ct = new ConditionalTemplate();
                ct.setName("INTERNAL_NEW3");
                itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + name + ".json";
                ct.setTemplateName(name + ".json");
                it.addCondition(ct);
                result = itMaint.getTemplateJSON(false);

            } else {
                // Parse XSD, create template, and get JSON string
                XSDToOutboundTemplate xsdOut = isRepo ? new XSDToOutboundTemplate(filePath) : new XSDToOutboundTemplate(copyFileReader);
                OutboundTemplateMaintenance otMaint = xsdOut.createTemplate(root);
                otMaint.setFileName(templatePath + File.separator + name + ".json");
                OutboundTemplate ot = new OutboundTemplate();
                ot.setOutboundTemplateMaintenance(otMaint);
                ot.setTemplateLocation(templatePath);
                ot.setTemplateFileName(name + ".json");
                result = otMaint.getTemplateJSON();
            }

            if (result == null) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"), null, ResponseStatus.FAILED);
            }
            return new GenericServiceResponse(result, null, ResponseStatus.SUCCESS);

        } catch (Exception e1) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SCHEMA_DOC__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED") + e1.getMessage(), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Builds an EDI template from a SEF definition, or a 997 template. The name is lower-cased and
     * trimmed first. Without generate997 the main builder runs for the direction, reading fileData
     * when isUpload or the file at copyFilePath otherwise, and its JSON is returned with any
     * warnings. With generate997 on an inbound request only the 997 step runs, and it needs the
     * inbound template <name>.json to exist already.
     */
    public GenericServiceResponse createTemplateFromSEF(String templatePath, String fileData, String copyFilePath, String root, String name, String sefEdiSet, String releaseKey, List<TrackingReport> trackingReports, String user, boolean generate997, boolean isUpload, boolean isInbound) {
        name =name.toLowerCase().trim();
        try {
            TemplateGenerator sef = null;
            // .sef file was specified and a template name was specified
            String pathToSEF = copyFilePath;
            // The set and copyFilePath must both be present in every mode, including uploads that
            // read fileData instead of the path.
            if (sefEdiSet == null || sefEdiSet.isEmpty() || pathToSEF == null || pathToSEF.isEmpty()) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_SEF_FILE_REQUIRED"), null, ResponseStatus.FAILED);
            }
            // A set chosen from a listing may arrive as ID - description; everything from the
            // first space and dash is dropped, so S1 - Sample set becomes S1.
            if (sefEdiSet != null && !sefEdiSet.isEmpty() && sefEdiSet.indexOf(" -") > -1) {
                sefEdiSet = sefEdiSet.substring(0, sefEdiSet.indexOf(" -")).trim();
            }

            String sefVersion = releaseKey;
            if (!generate997) {
                // Create EDI template builder and parse template
                ITemplateBuilder builder = null;
                if (isInbound) {
                    if (isUpload) {
                        builder = new EDIInTemplateBuilder(new BufferedReader(new StringReader(fileData)), sefVersion, sefEdiSet);
                    } else {
                        builder = new EDIInTemplateBuilder(pathToSEF, sefVersion, sefEdiSet);
                    }

                } else {
                    if (isUpload) {
                        builder = new EDIOutTemplateBuilder(new BufferedReader(new StringReader(fileData)), sefVersion, sefEdiSet);
                    } else {
                        builder = new EDIOutTemplateBuilder(pathToSEF, sefVersion, sefEdiSet);
                    }

                    // Each tracking report named editracking, in any letter case, is set as the
                    // builder default; when several match, the last one stays.
                    for (TrackingReport tr : trackingReports) {
                        if ("editracking".equalsIgnoreCase(tr.getName())) {
                            ((EDIOutTemplateBuilder) builder).setDefaultTrackingReport(tr);
                        }
                    }

                }
                sef = new TemplateGenerator(builder);
                sef.generateTemplate(templatePath, name, false, true);
            }
            TemplateGenerator sef997 = null;
            if (isInbound && generate997) {
                // Releases 5010H2 and 5010 map to a 5010 acknowledgment and every other release to
                // 4010.
                ITemplateBuilder builder997 = new EDI997OutTemplateBuilder(releaseKey.equals("5010H2") || releaseKey.equals("5010") ? "5010" : "4010", "997");
                for (TrackingReport tr : trackingReports) {
                    if ("editracking".equalsIgnoreCase(tr.getName())) {
                        ((EDI997OutTemplateBuilder) builder997).setDefaultTrackingReport(tr);
                    }
                }

                // The inbound template is looked up in the user's accounts folder first, then
                // under the server account root; templatePath is rewritten to the absolute folder
                // where it was found, and a template in neither place stops with
                // BOX_ERR_FILE_NOT_FOUND_997.
                File f = new File(BridgeGateController.getUserRootDir(user) + File.separator + "accounts/" + templatePath +
                        File.separator + name + ".json");
                if (f.exists()) {
                    templatePath = BridgeGateController.getUserRootDir(user) + File.separator + "accounts/" + templatePath;
                } else {
                    f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + templatePath +
                            File.separator + name + ".json");
                    if (!f.exists()) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_FILE_NOT_FOUND_997"), null, ResponseStatus.FAILED);
                    }
                    templatePath = BridgeGateController.getInstance().getAccountRootDir() + File.separator + templatePath;
                }
                sef997 = new TemplateGenerator((EDI997OutTemplateBuilder) builder997);
                sef997.generateTemplate(templatePath, name + ".json", false, true);
            }
            String result = null;
            if (sef != null) {
                if (sef.getErrors().size() == 0) {
                    String message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_SEF_FILE");
                    if (sef.getWarnings().size() > 0) {
                        message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                        message += "\n\n";

                        // Warnings are appended until the counter, tested before it increments,
                        // exceeds 15, so at most 17 warnings reach the message.
                        int totalWarningCount = 0;
                        for (String warning : sef.getWarnings()) {
                            message += warning + "\n";
                            if (totalWarningCount++ > 15)
                                break;
                        }
                    }
                    if(isInbound){
                        InboundTemplateMaintenance itMain =  (InboundTemplateMaintenance)sef.getBuilder().getTemplateMaintenance();
                         result = itMain.getTemplateJSON(false);
                    } else {
                        OutboundTemplateMaintenance otMain =  (OutboundTemplateMaintenance)sef.getBuilder().getTemplateMaintenance();
                         result = otMain.getTemplateJSON();
                    }

                    return new GenericServiceResponse(result, message, ResponseStatus.SUCCESS );
                } else {
                    // With errors from the main builder, the 997 template is returned if one was
                    // requested, else the message points at the client error log file.
                    if (generate997) {
                        OutboundTemplateMaintenance otMain997 = (OutboundTemplateMaintenance) sef997.getBuilder().getTemplateMaintenance();
                        result = otMain997.getTemplateJSON();
                        return new GenericServiceResponse(result, null, ResponseStatus.SUCCESS );
                    } else {
                        String logPath = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "client" + File.separator + "BridgeGateClient.err.txt";
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI") + "\n" + logPath, null, ResponseStatus.FAILED );
                    }
                }
            } else {
                // sef is null only when generate997 was requested, so this branch returns the 997
                // template JSON.
                if (generate997) {
                    OutboundTemplateMaintenance otMain997 = (OutboundTemplateMaintenance) sef997.getBuilder().getTemplateMaintenance();
                    result = otMain997.getTemplateJSON();
                    return new GenericServiceResponse(result, null, ResponseStatus.SUCCESS );
                } else {
                    String logPath = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "client" + File.separator + "BridgeGateClient.err.txt";
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI") + "\n" + logPath, null, ResponseStatus.FAILED );
                }
            }
        } catch (Exception e1) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SEF_FILE__POSSIBLE_SEF_MALFORMED_OR_VERSION_INCOMP") + e1.getMessage(), null, ResponseStatus.FAILED );
        }
    }
    /**
     * Builds a template from the built-in EDI repository for releaseKey and set sefEdiSet. Inbound
     * templates are generated as <name>.json in templatePath; outbound ones as <name>.xml in
     * templatePath with outbound_templates appended without a separator, so templatePath must end
     * in one. With generate997 the 997 template is generated after the main one and its JSON
     * replaces the result, while the message still reports the main build.
     */
    public GenericServiceResponse createTemplateFromEDIRepository(String templatePath, String copyFilePath, String root, String name, String sefEdiSet,  String releaseKey,  List<TrackingReport> trackingReports, String user, boolean generate997, boolean isInbound) {
        try {
            TemplateGenerator ediBldr;
            String xmlLocation = templatePath;

            if(isInbound) {
                ediBldr = new TemplateGenerator(new EDIInTemplateBuilder(releaseKey, sefEdiSet));
                ediBldr.generateTemplate(xmlLocation, name + ".json", false , true);
            } else{
                EDIOutTemplateBuilder builder = new EDIOutTemplateBuilder(releaseKey, sefEdiSet);

                // The last tracking report named editracking, in any letter case, becomes the
                // builder default.
                for (TrackingReport tr : trackingReports) {
                    if ("editracking".equalsIgnoreCase(tr.getName())) {
                        builder.setDefaultTrackingReport(tr);
                    }
                }

                ediBldr = new TemplateGenerator(builder);
                xmlLocation += "outbound_templates";
                ediBldr.generateTemplate(xmlLocation, name + ".xml", false , true);
            }
            String message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_EDI_REPOSITORY");
            if (ediBldr.getWarnings().size() > 0) {
                message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                message += "\n\n";

                // As in the SEF path, at most 17 warnings are listed.
                int totalWarningCount = 0;
                for (String warning : ediBldr.getWarnings()) {
                    message += warning + "\n";
                    if (totalWarningCount++ > 15)
                        break;
                }
            }
            String result = null;
            ediBldr.getBuilder().getTemplateMaintenance();

            if (isInbound) {
                InboundTemplateMaintenance itMain =  (InboundTemplateMaintenance)ediBldr.getBuilder().getTemplateMaintenance();
                result =  itMain.getTemplateJSON(false);
            } else {
                OutboundTemplateMaintenance otMain =  (OutboundTemplateMaintenance)ediBldr.getBuilder().getTemplateMaintenance();
                result = otMain.getTemplateJSON();
            }
            if (generate997) {

                // Same release mapping as for SEF: 5010H2 and 5010 give 5010, anything else 4010.
                ITemplateBuilder builder997 = new EDI997OutTemplateBuilder(releaseKey.equals("5010H2") || releaseKey .equals( "5010") ? "5010" : "4010", "997");
                for (TrackingReport tr : trackingReports) {
                    if ("editracking".equalsIgnoreCase(tr.getName())) {
                        ((EDI997OutTemplateBuilder) builder997).setDefaultTrackingReport(tr);
                    }
                }
                // Same lookup as for SEF: the user's accounts folder wins over the server account
                // root, and templatePath becomes the absolute folder where <name>.json was found.
                File f = new File(BridgeGateController.getUserRootDir(user) + File.separator + "accounts/" + templatePath +
                        File.separator + name + ".json");
                if (f.exists()) {
                    templatePath = BridgeGateController.getUserRootDir(user) + File.separator + "accounts/" + templatePath;
                } else {
                    f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + templatePath +
                            File.separator + name + ".json");
                    if (!f.exists()) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_FILE_NOT_FOUND_997"), null, ResponseStatus.FAILED);
                    }
                    templatePath = BridgeGateController.getInstance().getAccountRootDir() + File.separator + templatePath;
                }
                ediBldr = new TemplateGenerator((EDI997OutTemplateBuilder) builder997);
                ediBldr.generateTemplate(templatePath, name + ".json", false , true);
                OutboundTemplateMaintenance otMain =  (OutboundTemplateMaintenance)ediBldr.getBuilder().getTemplateMaintenance();
                result =  otMain.getTemplateJSON();

            }
            return new GenericServiceResponse(result, message, ResponseStatus.SUCCESS );
        } catch (Exception e1) {
            // Failures report the client error log path and the expanded exception message.
            String logPath = BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "client" + File.separator + "BridgeGateClient.err.txt";
            return new GenericServiceResponse(LocalizedText.getLocalizedString(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_FROM_EDI_SDR") + " " + logPath +"\n" +  LocalizedText.expandCoreSubString(e1.getMessage())
            ), null, ResponseStatus.FAILED );
        }
    }

    /**
     * Builds an HL7 template from the repository release releaseKey for the structure named at the
     * start of title. With generateAck it instead builds an ACK template for an existing inbound
     * template and returns at once. Inbound templates are created as <name>.json, outbound ones as
     * <name>.xml, both in templatePath, and at most 17 warnings are added to the success message.
     */
    public GenericServiceResponse createTemplateFromHL7Repo(String templatePath, String name, String title, String releaseKey, boolean generateAck, boolean isInbound, String user) {
        String releaseUID = releaseKey;
        // the repository listing titles a structure "ADT_A01 - description" (getHL7File)
        String typeStructure = (title != null && title.indexOf(" -") > -1) ? title.substring(0, title.indexOf(" -")).trim() : title;
        String path = templatePath;
        if (generateAck) {
            // The ACK goes to the sibling outbound folder: everything up to and including the last
            // separator is kept, so acct/grp/inbound_templates on a slash system gives
            // acct/grp/outbound_templates, and a path with no separator gives just
            // outbound_templates.
            return generateAck(templatePath.substring(0, templatePath.lastIndexOf(File.separator) + 1) + "outbound_templates", templatePath, name, releaseKey, user);
        }
        try {
            HL7TemplateBuilder hl7Bldr = new HL7TemplateBuilder(releaseUID, typeStructure);
            String xmlLocation = templatePath;
            InboundTemplateMaintenance itMain = null;
            OutboundTemplateMaintenance otMain = null;


            if (isInbound) {
                itMain = hl7Bldr.createInbound(xmlLocation, name + ".json", false);
            } else {
                otMain = hl7Bldr.createOutbound(xmlLocation, name + ".xml", false);
            }

            String message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_HL7_REPOSITORY");
            if (hl7Bldr.getWarnings().size() > 0) {
                message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                message += "\n\n";

                int totalWarningCount = 0;
                for (String warning : hl7Bldr.getWarnings()) {
                    message += warning + "\n";
                    if (totalWarningCount++ > 15)
                        break;
                }
            }
            if (isInbound)
                return new GenericServiceResponse(itMain.getTemplateJSON(false), message, ResponseStatus.SUCCESS );
            else {
                return new GenericServiceResponse(otMain.getTemplateJSON(), message, ResponseStatus.SUCCESS );
            }
        } catch (Exception e1) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_HL7") +
                    LocalizedText.expandCoreSubString(e1.getMessage()), null, ResponseStatus.FAILED );
        }
    }


    /**
     * Builds an inbound DATABASE template from a SQL query. Everything before the first SELECT,
     * found case-insensitively, is dropped, such as a leading comment; text with no SELECT fails
     * with BOX_SQL_MUST_BEGIN_WITH_SELECT. Catching Throwable means even errors such as a stack
     * overflow come back as FAILED with the throwable's toString.
     */
    public GenericServiceResponse createTemplateFromSQL(String templatePath, String fileData, String name, boolean isInbound) {
        try
        {
            // Create InboundTemplate instance and parse template
            String xmlLocation = templatePath;

            String sql = fileData;
            if (sql.toUpperCase().indexOf("SELECT") != -1)
                sql = sql.substring(sql.toUpperCase().indexOf("SELECT"));
            else
                sql = "";
            if (sql.length() == 0) {
                throw new Exception(LocalizedText.getLocalizedString("BOX_SQL_MUST_BEGIN_WITH_SELECT"));
            } else {
                // SQLVerifier parses only the text from SELECT onward, and its bundle supplies the
                // fields, select modifiers and column types that createInboundFromSQL turns into a
                // record.
                SQLBundle sqlb = new SQLVerifier().parse(sql);
                System.out.println(sqlb.toFullString());
                InboundTemplateMaintenance itMain = createInboundFromSQL(xmlLocation, name + ".json", sql, sqlb);
                return new GenericServiceResponse(itMain.getTemplateJSON(false), null, ResponseStatus.SUCCESS );
            }
        }
        catch (Throwable t)
        {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SQL_FILE") + t .toString(), null, ResponseStatus.FAILED );
        }
    }
    /**
     * Builds a template from JSON data or, with isSchema, a JSON schema. An empty string fails at
     * once. After generation the builder's errors decide the result: none gives the template JSON
     * with the displayErrors message, any gives FAILED with the error list. Exceptions return
     * ERR_NO_JSON_SCHEMA with their message.
     */
    public GenericServiceResponse createJSONTemplate(String fileData, String path, String templateName, boolean isSchema, boolean isInbound) {
        // Generate template
        ITemplateBuilder builder = null;

        if (!fileData.isEmpty()) {
            try {
                String jsonData = fileData;
                InputStream jsonFile = new ByteArrayInputStream(jsonData.getBytes("UTF-8"));

                // Create JSON template builder and parse template
                builder = isInbound?new InboundJsonTemplateBuilder(jsonFile, isSchema):new OutboundJsonTemplateBuilder(jsonFile, isSchema);
                if(isInbound) {
                    InboundTemplateMaintenance itMain =  (InboundTemplateMaintenance)createTemplate(builder, path, templateName);
                    if(builder.getErrors().isEmpty()) {
                        return new GenericServiceResponse(itMain.getTemplateJSON(false), displayErrors( builder), ResponseStatus.SUCCESS );
                    } else {
                        return new GenericServiceResponse(displayErrors( builder), null,  ResponseStatus.FAILED );
                    }
                } else {
                    OutboundTemplateMaintenance otMain =  (OutboundTemplateMaintenance)createTemplate(builder, path, templateName);
                    if(builder.getErrors().isEmpty()) {
                        return new GenericServiceResponse(otMain.getTemplateJSON(), displayErrors( builder), ResponseStatus.SUCCESS );
                    } else {
                        return new GenericServiceResponse(displayErrors( builder), null, ResponseStatus.FAILED );
                    }
                }
            } catch (Exception e) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_JSON_SCHEMA") + e.getMessage(), null, ResponseStatus.FAILED);
            }
        } else {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_JSON_SCHEMA_FILE_OR_RAW_SCHEMA"), null, ResponseStatus.FAILED);
        }
    }
    /**
     * Builds the result message for a builder. A created template with no errors gets the SEF
     * success text, used here for every builder type, followed by at most 17 warnings. Errors are
     * listed one per row only for the two JSON builders; any other case, including a template not
     * created and without errors, gives an empty string.
     */
    String displayErrors(ITemplateBuilder builder) {
        String message = "";

        if (builder.isTemplateCreated() && builder.getErrors().size()==0) {
            message = LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_SEF_FILE");
            if (builder.getWarnings().size() > 0) {
                message += "\n\n" + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT");
                message += "\n\n";

                int totalWarningCount = 0;
                for (String warning : builder.getWarnings()) {
                    message += warning + "\n";
                    if (totalWarningCount++ > 15)
                        break;
                }
            }

        } else if (!builder.getErrors().isEmpty() && (builder instanceof InboundJsonTemplateBuilder || builder instanceof OutboundJsonTemplateBuilder)) {

            StringBuilder sb = new StringBuilder();
            try {
                for (String error : builder.getErrors()) {

                    sb.append(error).append("\n");
                }
            } catch(Exception ex) {
                Log.debug(getClass(), " Error creating error dialog box: ",ex);
            }
            message = LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_JSON_TEMPLATE") + "\n" + sb;


        }
        return message;
    }

    /**
     * Runs the builder through a TemplateGenerator at templatePath under templateName and returns
     * the builder's maintenance object, inbound or outbound depending on the builder, which
     * callers cast. RepositoryException and IOException make it return null; other exceptions
     * propagate.
     */
    private Object createTemplate(ITemplateBuilder builder, String templatePath, String templateName) {

        TemplateGenerator generator = new TemplateGenerator(builder);
        List<String> errors = new ArrayList<>();
        try {
            generator.generateTemplate(templatePath, templateName, false , true);
            return generator.getBuilder().getTemplateMaintenance();
        } catch (RepositoryException e) {
            errors.add(e.getMessage());
        } catch (IOException e) {
            errors.add(e.getMessage());
        }

        return null;
    }

    /**
     * Reads a whole file as UTF-8 in 1024-character chunks and returns the text from its first
     * SELECT, matched case-insensitively, or an empty string when there is none. The reader is
     * closed in finally, and a close failure is only printed.
     */
    private String getFileContentsAsString(File file) throws Exception {
        String sql = "";
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try
        {
            br = UnicodeSupport.createBufferedReader(file, "UTF-8");
            char[] inChar=new char[1024];
            int size=0;
            while((size=br.read(inChar))>-1) {
                sb.append(inChar,0,size);
            }
            sql = sb.toString();
            if (sql.toUpperCase().indexOf("SELECT") != -1)
                sql = sql.substring(sql.toUpperCase().indexOf("SELECT"));
            else
                sql = "";
        } finally {
            try{if (br != null) br.close();} catch(IOException ex){ex.printStackTrace();}
        }
        return sql;
    }

    /**
     * Builds an inbound template around one record for a parsed SELECT. The template gets a single
     * INTERNAL_NEW condition naming xmlFileName in xmlFileLocation. The header's FILETYPE becomes
     * DATABASE with an empty SUB_TYPE, and conditions are cleared. The record is named with the
     * localized UNNAMED text, has parent NONE and query type SELECT, gets one field per selected
     * column and, when the query has FROM, a clause holding the rest of the query.
     */
    private InboundTemplateMaintenance createInboundFromSQL(String xmlFileLocation, String xmlFileName, String sql, SQLBundle sqlb) throws Exception {
        InboundTemplate it = new InboundTemplate();
        InboundTemplateMaintenance itMaint = null;
        ArrayList records = new ArrayList();
        ConditionalTemplate ct = new ConditionalTemplate();

        ct.setName("INTERNAL_NEW");
        ct.setTemplateName(xmlFileName);
        it.addCondition(ct);
        it.setTemplateLocation(xmlFileLocation);

        // The maintenance object is looked up by the condition name INTERNAL_NEW added just above.
        itMaint = it.getInboundTemplateMaintenance("INTERNAL_NEW");

        Map info = itMaint.getTemplateHeader();
        info.put("SUB_TYPE", "");
        info.put("FILETYPE", "DATABASE");
        itMaint.setRecordList(records);
        itMaint.setConditions(null);

        com.norsalor.bridgegate.Record record = new com.norsalor.bridgegate.Record();
        record.setName(LocalizedText.getLocalizedString("UNNAMED"));
        record.setParent("NONE");
        record.setQueryType("SELECT");
        if (sqlb.getSqlFields() != null) {
            String selMod = sqlb.getSelectModifiers();
            boolean selModApplied = false;
            Iterator iter = sqlb.getSqlFields().iterator();
            while (iter.hasNext()) {
                SQLField fld = (SQLField) iter.next();
                String tab = "";
                if (fld.getTableName() != null)
                    tab = fld.getTableName().trim();
                String col = "";
                if (fld.getColumn() != null)
                    col = fld.getColumn().trim();
                // The select modifier is folded into the first field only: with modifier DISTINCT,
                // table t and column a, that field's column becomes DISTINCT t.a and its table is
                // cleared; later fields keep their own table and column.
                if (!selModApplied && selMod != null && !selMod.trim().equals("")) {
                    if (tab != null && !tab.trim().equals(""))
                        col = selMod.trim() + " " + tab + "." + col;
                    else
                        col = selMod.trim() + " " + col;
                    tab = "";
                    selModApplied = true;
                }
                // The same column text serves as description, field name, map name and column
                // name.
                Field field = new Field();
                field.setDescr(col);
                field.setFieldName(col);
                field.setMapName(col);
                field.setColumnName(col);
                field.setTableName(tab);
                // CHAR maps to ALPHA, any other non-blank type is kept as is, and a missing or
                // blank type defaults to ALPHA.
                if (fld.getColumnType() != null && fld.getColumnType().trim().length() != 0) {
                    field.setFieldType(fld.getColumnType().equals("CHAR") ? "ALPHA" : fld.getColumnType());
                } else {
                    field.setFieldType("ALPHA");
                }
                record.getFieldList().add(field);
            }
            // The clause takes everything from the first FROM, found case-insensitively, to the
            // end: select a from t where x = 1 gives from t where x = 1, stored under the name
            // WHERE.
            int index = sql.toUpperCase().indexOf("FROM");
            if (index != -1) {
                String fromString = sql.substring(index);
                Clause clause = new Clause("WHERE", fromString);
                ArrayList list = new ArrayList();
                list.add(clause);
                record.setClauseList(list);
            }
        }
        records.add(record);
        return itMaint;

    }


    /**
     * Deletes a template from the server, the user space or both, as the flags ask. The file is
     * <account>/<workflowGroupName>/<inbound_templates or outbound_templates>/<templateName> plus
     * the extension, .json unless ext is given, and its unsaved changes are dropped first. User
     * space counts as deleted once removeFromUserSpace returns; the server counts only when
     * deleteOnServer returns true. Any exception returns BOX_MSG_TEMPLATE_DELETE_ERROR filled with
     * the template name.
     */
    public GenericServiceResponse deleteTemplate(String workflowGroupName, String templateName, String account, String user, boolean isInbound, boolean isUserSpace, boolean isServer,UserSession userSession, String ext){
        String extension = ".json";
        if(!StringUtils.isEmpty(ext))
            extension = "."+ext;
        boolean isDeletedFromUserSpace = false, isDeletedFromServer =false;
        String fullPath;
        try {
            String templateTypeFolder = File.separator.concat(isInbound?"inbound_templates":"outbound_templates");
            fullPath = account + File.separator + workflowGroupName + templateTypeFolder +  File.separator + templateName + extension;
            userSession.removeUnsavedChanges(FileUtil.makePathConsistant(fullPath));
            if(isServer)
                isDeletedFromServer = deleteOnServer(fullPath,  account,  user);
            if(isUserSpace){
                removeFromUserSpace(account + File.separator + workflowGroupName + templateTypeFolder, templateName+extension, userSession);
                isDeletedFromUserSpace = true;
            }

            // When neither place was deleted, for example both flags false or a server delete that
            // returned false with no user space request, the BOX_MSG_TEMPLATE_EXISTS text is
            // returned as a failure.
            if (!isDeletedFromUserSpace && !isDeletedFromServer){
                return new GenericServiceResponse("'" + templateName + "' " + LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_EXISTS"), null, ResponseStatus.FAILED);
            }
            if (isDeletedFromUserSpace && isDeletedFromServer){
                userSession.removeUnsavedChanges(FileUtil.makePathConsistant(fullPath));
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_DELETE_SUCCESS"), null, ResponseStatus.SUCCESS);
            }

            if(isDeletedFromUserSpace)
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_DELETE_SUCCESS_USERSPACE"), null, ResponseStatus.SUCCESS);
            else
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_DELETE_SUCCESS_SERVER"), null, ResponseStatus.SUCCESS);

        }catch(Exception e){
            Log.debug(InboundAPI.class,"Delete Template Exception :   "+e.getMessage());
            DynamicText dt=new DynamicText(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_DELETE_ERROR"));
            dt.setNextPlaceHolder(templateName);
            return new GenericServiceResponse(dt.getText(), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Template rename with isWorkflow false.
     */
    public GenericServiceResponse renameTemplate(String wfgName,String oldTemplateName,String newTemplateName,String accountName,String user, boolean isInbound, boolean isUserSpace, boolean isServer, UserSession userSession, HashMap<String,String> requestLocal, String is_overwrite){
        return renameTemplate(wfgName, oldTemplateName, newTemplateName, accountName, user, isInbound, isUserSpace, isServer, userSession, requestLocal, is_overwrite, false);
    }

    /**
     * Renames a template, or with isWorkflow a workflow file, in the server account folder, the
     * user space or both. It collects the existing .json and .xml copies in the requested places,
     * renames each in its own folder through renameOnServer, drops unsaved changes for the old
     * name, moves any lock entry and, for workflows, invalidates the cache. The message reports
     * which places were renamed.
     */
    public GenericServiceResponse renameTemplate(String wfgName,String oldTemplateName,String newTemplateName,String accountName,String user, boolean isInbound, boolean isUserSpace, boolean isServer, UserSession userSession, HashMap<String,String> requestLocal, String is_overwrite, boolean isWorkflow){
        JSONObject msg = new JSONObject();

        BridgeGateController bc = BridgeGateController.getInstance();
        String templateTypeFolder = "";
        if(!isWorkflow)
            templateTypeFolder = File.separator.concat(isInbound?"inbound_templates":"outbound_templates");
        String path         = bc.getAccountRootDir()	+ File.separator + accountName + File.separator +	wfgName + templateTypeFolder;
        String userSpacePath = BridgeGateController.getUserRootDir(user)+ File.separator + "accounts/" + accountName + File.separator +	wfgName + templateTypeFolder;
        // A null or blank is_overwrite is read as NO; any value other than NO, in any letter case,
        // skips validation of the new name.
        if(is_overwrite == null || is_overwrite.trim().equals("")){
            is_overwrite = "NO";
        }
        if(is_overwrite.equalsIgnoreCase("NO")){
            GenericServiceResponse obj;
            if(isWorkflow)
                obj = WorkflowAPIService.getInstance().isValidWorkflowName(wfgName, newTemplateName, accountName, user);
            else
                obj = isValidTemplateName(wfgName, newTemplateName, accountName, user, isInbound);
            if(!obj.getResponseStatus().equals(ResponseStatus.SUCCESS)){
                return obj;
            }
        }

        try{
            // Normalized like the existence check in isValidTemplateName: My   Orders becomes my
            // orders.
            newTemplateName = newTemplateName.toLowerCase().trim().replaceAll("\\s+", " ");
            String extention=".json";

            List<File> paths = new ArrayList<>();

            boolean saveOnServer=false, saveOnUserspace=false;
            File fromLocation = new File(path+File.separator+oldTemplateName+extention);
            // Up to four files are collected: .json and .xml on the server, then .json and .xml in
            // user space, each only when it exists and its place was requested.
            if(fromLocation.exists() && isServer){
                paths.add(fromLocation);
                saveOnServer = true;
            }
            extention=".xml";
            fromLocation = new File(path+File.separator+oldTemplateName+extention);
            if(fromLocation.exists() && isServer) {
                paths.add(fromLocation);
                saveOnServer = true;
            }
            extention=".json";
            fromLocation = new File(userSpacePath+File.separator+oldTemplateName+extention);
            if(fromLocation.exists() && isUserSpace) {
                paths.add(fromLocation);
                saveOnUserspace=true;
            }
            extention=".xml";
            fromLocation = new File(userSpacePath+File.separator+oldTemplateName+extention);
            if(fromLocation.exists() && isUserSpace) {
                paths.add(fromLocation);
                saveOnUserspace = true;
            }

            String finalNewTemplateName = newTemplateName;
            // Nothing found in the requested places fails with a message chosen by which places
            // were asked for.
            if(paths.isEmpty()){
                if(isServer && isUserSpace)
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_EXISTS_SERVER_USERSPACE"), null, ResponseStatus.FAILED);
                else if(isServer)
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_EXISTS_SERVER"), null, ResponseStatus.FAILED);
                else
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_EXISTS_USERSPACE"), null, ResponseStatus.FAILED);
            }
            // each copy is renamed in its own place, the user space's first (renaming writes the copy to
            // every place the request names and drops the old user space copy)
            Collections.reverse(paths);
            paths.forEach(p->{
                // The new file keeps the old one's extension, so an .xml copy stays .xml.
                File toLocation = new File(p.getParentFile()+File.separator+ finalNewTemplateName +"."+FilenameUtils.getExtension(p.getPath()));
                // Each file gets its own copy of the request map with is_userspace and is_server
                // set for the folder it sits in, exactly one of them true.
                HashMap<String,String> inPlace = new HashMap<>(requestLocal);
                boolean inUserSpace = new File(userSpacePath).equals(p.getParentFile());
                inPlace.put("is_userspace", String.valueOf(inUserSpace));
                inPlace.put("is_server", String.valueOf(!inUserSpace));
                try {
                    // An IOException is wrapped so it can leave the lambda; the outer catch turns
                    // it into MSG_UNABLE_TO_RENAME_FILE, and files already renamed stay renamed.
                    renameOnServer(p.getParent(), toLocation.getParent(),  oldTemplateName, finalNewTemplateName, accountName, "", "", userSession, inPlace);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });


            String pathForUserSession = accountName + File.separator + wfgName + templateTypeFolder;
            userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession + File.separator + oldTemplateName));

            // Reached only after every file rename succeeded, since a failure jumps to the catch.
            updateLockCacheForRenamedFile(accountName, wfgName, oldTemplateName, newTemplateName,
                    isWorkflow, isInbound);

            if(isWorkflow) {
                invalidateTemplateCache(accountName, wfgName, "rename_workflow_template", newTemplateName);
            }

            if(isWorkflow)
                msg.put("workflow_name", newTemplateName);
            else
                msg.put("template_name", newTemplateName);
            if(saveOnUserspace && saveOnServer)
                return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_RENAME_COMPLETE_SERVER_USERSPACE"), msg, ResponseStatus.SUCCESS);
            else if(saveOnServer)
                return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_RENAME_COMPLETE_SERVER"), msg, ResponseStatus.SUCCESS);
            else
                return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_RENAME_COMPLETE_USERSPACE"), msg, ResponseStatus.SUCCESS);


        }catch(Exception e){
            Log.debug(InboundAPI.class,"Rename Template Exception :   "+e.getMessage());
            return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UNABLE_TO_RENAME_FILE"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Update lock cache when a template/workflow file is renamed
     */
    private void updateLockCacheForRenamedFile(String accountName, String wfgName,
                                               String oldTemplateName, String newTemplateName,
                                               boolean isWorkflow, boolean isInbound) {
        try {
            // Lock entries live in this preferences node, keyed by the lower-cased
            // account-relative path with forward slashes.
            Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
            if (prefs == null) return;

            String oldLockKey, newLockKey;
            if (isWorkflow) {
                // Workflow file
                oldLockKey = accountName + "/" + wfgName + "/" + oldTemplateName + ".json";
                newLockKey = accountName + "/" + wfgName + "/" + newTemplateName + ".json";
            } else {
                // Template file
                String folderType = isInbound ? "inbound_templates" : "outbound_templates";
                oldLockKey = accountName + "/" + wfgName + "/" + folderType + "/" + oldTemplateName + ".json";
                newLockKey = accountName + "/" + wfgName + "/" + folderType + "/" + newTemplateName + ".json";
            }

            // Check if old file was locked
            String lockValue = prefs.get(oldLockKey.toLowerCase(), "null");
            if (!"null".equals(lockValue) && !lockValue.isEmpty()) {
                // Move lock to new file name (preserves who locked it)
                prefs.put(newLockKey.toLowerCase(), lockValue);
                prefs.remove(oldLockKey.toLowerCase());

                Log.debug(getClass(), "Updated lock cache for renamed file: " +
                        oldLockKey + " -> " + newLockKey + " (locked by: " + lockValue + ")");
            }
        } catch (Exception e) {
            // Failures are only logged, so a rename never fails because of the lock cache.
            Log.error(getClass(), "Error updating lock cache for renamed file: " +
                    oldTemplateName + " -> " + newTemplateName, e);
        }
    }


    /**
     * Template copy or move with isWorkflow false.
     */
    public GenericServiceResponse copyTemplate(String sourceWFGName, String destWFGName, String sourceTemplateName, String destTemplateName, String accountName, String sourceAccount,
                                               String is_overwrite,String user, boolean isInbound, boolean isUserSpace, boolean isServer, boolean move,UserSession userSession, HashMap<String,String> requestLocal){
        return copyTemplate(sourceWFGName, destWFGName, sourceTemplateName, destTemplateName, accountName, sourceAccount, is_overwrite,user, isInbound, isUserSpace, isServer,move, userSession, requestLocal, false);

    }

    /**
     * Copies or, with move, moves one template or workflow file from sourceAccount into
     * destWFGName of accountName under destTemplateName. Destination names are validated under the
     * same is_overwrite rule as renameTemplate. Workflow changes invalidate the template cache
     * with a copy or move tag.
     */
    public GenericServiceResponse copyTemplate(String sourceWFGName, String destWFGName, String sourceTemplateName, String destTemplateName, String accountName, String sourceAccount,
                                               String is_overwrite,String user, boolean isInbound, boolean isUserSpace, boolean isServer, boolean move,UserSession userSession,
                                               HashMap<String,String> requestLocal, boolean isWorkflow){

        JSONObject msg = new JSONObject();
        BridgeGateController bc = BridgeGateController.getInstance();
        if(is_overwrite == null || is_overwrite.trim().equals("")){
            is_overwrite = "NO";
        }
        if(is_overwrite.equalsIgnoreCase("NO")){
            GenericServiceResponse obj;
            if(isWorkflow)
                obj = WorkflowAPIService.getInstance().isValidWorkflowName(destWFGName, destTemplateName, accountName, user);
            else
                obj = isValidTemplateName(destWFGName, destTemplateName, accountName, user, isInbound);
            if(!obj.getResponseStatus().equals(ResponseStatus.SUCCESS)){
                return obj;
            }
        }
        try{
            boolean fromUserSpace=false;
            String extenstion=".json";
            boolean isExist=false;
            destTemplateName = destTemplateName.toLowerCase().trim().replaceAll("\\s+", " ");
            String templateTypeFolder;
            if(!isWorkflow )
                templateTypeFolder = File.separator.concat(isInbound?"inbound_templates":"outbound_templates");
            else{
                templateTypeFolder  = "";
            }
            String userSpaceBase = BridgeGateController.getUserRootDir(user)+ File.separator + "accounts/" +sourceAccount+File.separator;
            String userSpacePath = userSpaceBase + sourceWFGName + templateTypeFolder + File.separator + sourceTemplateName;
            String path         = bc.getAccountRootDir()	+ File.separator + sourceAccount + File.separator +	sourceWFGName + templateTypeFolder + File.separator + sourceTemplateName;
            List<File> pathList = new ArrayList<>();
            // Lookup order is user space .json, server .json, user space .xml, server .xml; the
            // first that exists is the only file copied, so a template present in both places is
            // taken from user space alone.
            File fromPath = new File (userSpacePath+extenstion);
            if(fromPath.exists()){
                pathList.add(fromPath);
                isExist = true;
            } else {
                fromPath = new File(path+extenstion);
                if(fromPath.exists()) {
                    pathList.add(fromPath);
                    isExist = true;
                }
            }
            if(!isExist){
                extenstion=".xml";
                fromPath = new File (userSpacePath+extenstion);
                if(fromPath.exists()) {
                    pathList.add(fromPath);
                } else {
                    fromPath = new File(path+extenstion);
                    if(fromPath.exists())
                        pathList.add(fromPath);
                }
            }
            File finalFromPath = fromPath;
            String finalDestTemplateName = destTemplateName;
            if(pathList.isEmpty())
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_EXISTS"), null, ResponseStatus.FAILED);

            pathList.forEach(p->{
                String localTemplateTypeFolder = templateTypeFolder;
                File toPath;
                try {
                    // A source inside users_space, or a request with isUserSpace, goes to the
                    // user's own accounts folder for the destination account; otherwise it goes
                    // under the server account root. The file keeps its extension under the new
                    // name.
                    if(p.getAbsolutePath().contains("users_space") || isUserSpace) {
                        String destUserSpaceBase = BridgeGateController.getUserRootDir(user) + File.separator + "accounts/" + accountName +File.separator;
                        toPath = new File(destUserSpaceBase + destWFGName + localTemplateTypeFolder + File.separator + finalDestTemplateName +"."+FilenameUtils.getExtension(p.getPath()));
                    } else {
                        toPath = new File(bc.getAccountRootDir() +File.separator + accountName +File.separator+ destWFGName + localTemplateTypeFolder + File.separator + finalDestTemplateName +"."+FilenameUtils.getExtension(p.getPath()));
                    }
                    if(!move) {
                        // copyOnServer returning false is turned into an IOException, which the
                        // outer catch reports as MSG_UNABLE_TO_COPY_FILE.
                        if (!copyOnServer(p.getParent(), toPath.getParent(), sourceTemplateName, finalDestTemplateName ,accountName, "", "", userSession, requestLocal))
                            throw new IOException("Unable to copy " + p);
                    } else {
                        moveOnServer(p.getParent(), toPath.getParent(), sourceTemplateName, finalDestTemplateName, accountName, "", "", userSession, requestLocal);
                    }
                } catch (Exception e1) {
                    throw new RuntimeException(e1);
                }
            });

            if(isWorkflow)
                msg.put("workflow_name", destTemplateName);
            else
                msg.put("template_name", destTemplateName);

            if(isWorkflow) {
                invalidateTemplateCache(accountName, destWFGName,
                        move ? "move_workflow_template" : "copy_workflow_template", destTemplateName);
            }

            if(!move) {
                if(isWorkflow)
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_COPY_WORKFLOW_COMPLETE"), msg, ResponseStatus.SUCCESS);
                else
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_COPY_TEMPLATE_FILE_COMPLETE"), msg, ResponseStatus.SUCCESS);
            }else {
                if(isWorkflow)
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_MOVE_WORKFLOW_COMPLETE"), msg, ResponseStatus.SUCCESS);
                else
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_MOVE_TEMPLATE_FILE_COMPLETE"), msg, ResponseStatus.SUCCESS);
            }
        }catch(Exception e){
            Log.debug(InboundAPI.class,"Copy Template Exception :   "+e.getMessage());
            if(!move)
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UNABLE_TO_COPY_FILE"), null, ResponseStatus.FAILED);
            else
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UNABLE_TO_MOVE_FILE"), null, ResponseStatus.FAILED);

        }
    }

    /**
     * Checks a proposed template name: it must be non-blank, at most 50 characters after
     * whitespace runs are collapsed, accepted by FileUtil.validateFileName, and not already used,
     * in lower case, by a .json file in the server or user space template folder. Success returns
     * the text Valid. An existing .xml file of that name does not count as taken.
     */
    public GenericServiceResponse isValidTemplateName(String workflowGroupName, String templateName,String account,String user, boolean isInbound) {

        JSONObject resp = new JSONObject();
        boolean isValid = true;
        String msg = "";
        if (templateName == null || templateName.trim().length() == 0) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_IN_TEM"), null, ResponseStatus.FAILED);
        }else {
            templateName = templateName.trim().replaceAll("\\s+", " ");
            // The limit applies after collapsing, so a 52-character name with two doubled spaces
            // passes as 50 characters.
            if(templateName.trim().length() > 50){
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_MAX_LENGTH_FOR_NAME_IS"));
                dt.setNextPlaceHolder("50");
                return new GenericServiceResponse(dt.getText(), null, ResponseStatus.FAILED);
            }
            if(!FileUtil.validateFileName(templateName))
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_TEM_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"), null, ResponseStatus.FAILED);

            BridgeGateController bc = BridgeGateController.getInstance();
            String path         = bc.getAccountRootDir()	+ File.separator + account + File.separator +	workflowGroupName + File.separator.concat(isInbound?"inbound_templates":"outbound_templates");
            File inboundFileNameOnServer = new File(path + File.separator + templateName.toLowerCase().trim() + ".json");
            String userSpacePath = BridgeGateController.getUserRootDir(user)+ File.separator + "accounts/" + account + File.separator +	workflowGroupName + File.separator.concat(isInbound?"inbound_templates":"outbound_templates");
            File inboundFileNameOnUserSpace = new File(userSpacePath + File.separator + templateName.toLowerCase().trim() + ".json");
            if (inboundFileNameOnServer.exists() || inboundFileNameOnUserSpace.exists())
                return new GenericServiceResponse("'" + templateName.toLowerCase().trim() + "' " + LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"), null, ResponseStatus.FAILED);
            return new GenericServiceResponse("Valid", null, ResponseStatus.SUCCESS);
        }
    }

    /**
     * Creates the folder path if needed and returns the file <name>.json only when it does not
     * exist yet, or None when it does; the file itself is not created here.
     */
    private Option<File> initializeTemplate(String name, String path)
    {
        File file = new File(path);
        file.mkdirs();


        file = new File(path + File.separator + name + ".json");
        if(file.exists())
            return None.of();
        else
            return Some.of(file);
    }

    /**
     * Lists the transaction sets in uploaded SEF text with their ID, release key and name. An
     * empty set list fails with FAILED_MSGS; parse errors propagate to the caller.
     */
    public GenericServiceResponse getSefSet(String fileData) throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader(fileData));
        List<EDIMessage> list = null;
        list = SEFDocRepAccessor.loadSEFSets(reader);
        List<JSONObject> result = new ArrayList<>();
        list.forEach(msg-> {
            JSONObject json = new JSONObject();
            json.put("title", msg.getTrxSetID());
            json.put("release_key", msg.getReleaseUID());
            json.put("description", msg.getName());
            result.add(json);
        });
        if(result.isEmpty())
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS);
    }

    /**
     * Returns the code list values and descriptions that EDIUtils finds for one data element in
     * its segment and loop context; an empty list fails with FAILED_MSGS and exceptions propagate.
     */
    public GenericServiceResponse getEdiCodelist(String codeListDataElementID, String releaseUIDStr,String txnSetId,
                                      String sequence, String parentPositionNumber, String parentName, String fieldName,String parentSegmentId,String fieldDesc, String fieldArea,
                                      String parentLoopId, String grandParentName, boolean isParentFieldGroup ) throws Exception {

        List<CodeListEntry> entries = EDIUtils.getCodeList(codeListDataElementID, releaseUIDStr, txnSetId, sequence, parentPositionNumber, parentName, fieldName,parentSegmentId,fieldDesc,fieldArea,parentLoopId,grandParentName,isParentFieldGroup);
        List<JSONObject> result = new ArrayList<>();
        for ( CodeListEntry entry : entries) {
            JSONObject json = new JSONObject();
            json.put("value", entry.getValue());
            json.put("description", entry.getDescription());
            result.add(json);
        }

        if(result.isEmpty())
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS);
    }

    /**
     * Builds an HL7 ACK outbound template for an existing inbound template. Release 25 uses the 25
     * ACK definition and every other release the 28 one. The ACK is named ack_, the localized FOR
     * text, an underscore and the inbound name, so with FOR as for and inbound adt_in it is
     * ack_for_adt_in. Success returns its JSON with a message naming it; an ACK the builder did
     * not create, or any exception, returns FAILED.
     */
    private GenericServiceResponse generateAck(String xmlFileLocation, String inFileLocation, String inFileName, String version, String user) {

        try {
            // the inbound template is read from the user's space, else from the server's account folder (as for a 997)
            File inUserSpace = new File(BridgeGateController.getUserRootDir(user) + File.separator + "accounts/" + inFileLocation, inFileName + ".json");
            // The user space folder is used when the file exists there; otherwise the server
            // account root path is used as is.
            inFileLocation = inUserSpace.exists() ? inUserSpace.getParent() : BridgeGateController.getInstance().getAccountRootDir() + File.separator + inFileLocation;

            String ackFileName = "ack_"+LocalizedText.getLocalizedString("FOR")+"_"+inFileName;


            HL7TemplateBuilder hl7ackBldr;
            if (version.equals("25")) {
                hl7ackBldr = new HL7TemplateBuilder("25", "ACK");
            } else {
                hl7ackBldr = new HL7TemplateBuilder("28", "ACK");
            }
            OutboundTemplateMaintenance otMain = hl7ackBldr.createACKForInbound(xmlFileLocation, ackFileName, inFileLocation, inFileName + ".json", false);
            String newName = "ack_"+LocalizedText.getLocalizedString("FOR")+"_"+inFileName;

            if (hl7ackBldr.isAckCreated()) {
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_HL7__ACK_GENERATION_SUCCESSFUL"));
                dt.setNextPlaceHolder(newName);
                return new GenericServiceResponse(otMain.getTemplateJSON(), dt.getText(), ResponseStatus.SUCCESS);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_OUT_TEM") + "\n" + newName + "\n\n" + LocalizedText.getLocalizedString("BOX_ERR_CANNOT_PARSE_INBOUND_HL7_FORMAT"), null, ResponseStatus.FAILED);
            }
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }
}
