/*
 * Turns a JSON outbound template into a header map and three Loop trees (file header, body, file
 * trailer), then runs an OutboundLoopProcessor over relations so the OutDataAggregator writes the
 * output. Construction goes through init, which reads the template via a static byte cache keyed
 * by the normalized template path, copies header flags into the adapter attribute map and builds
 * the aggregator. readTemplate(String) clears the parse state, parses the TEMPLATE_HEADER,
 * FILE_HEADER, BODY and FILE_TRAILER sections, and then resolves every outbound item against the
 * body of the inbound template named in DEPENDENCIES. Before each run, the processing methods hand
 * the shared templateHeader, masterVariableMap, aggregator and session to oblp.
 * setDataAggregatorFileName and changeTempFile choose the temporary file each output file is
 * written to, and structureIndex numbers the parsed items in the order they are parsed.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.aggregator.DataAggregatorFactory;
import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CustomDBField;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.debug.TestingSession;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.sort.LoopSortValue;
import com.norsalor.bridgegate.sort.SortKey;
import com.norsalor.bridgegate.template.OutputTemplateFactory;
import com.norsalor.bridgegate.template.TemplateFileReader;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.RelationUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.TrackingReportItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class OutputTemplateJSONParser extends TemplateParser  {
    /**
     * Counts parsed items from 1. Each Field, Loop, Condition, Variable and similar item takes the
     * current value and the counter then increments. readTemplate(String) resets it to 1, so a
     * re-read numbers the items from the start again. A custom DB field uses two numbers:
     * getCustomDBField assigns one, and its caller in parseBody overwrites that with the next.
     */
    private long structureIndex = 1;

    /**
     * Passed to oblp at the start of every processLoop call, so a change takes effect from the
     * next loop run.
     */
    private boolean largeTranslateOption = false;
    /**
     * Volatile so that other threads reading these counters through their getters see the latest
     * value. Only their setters change them.
     */
    private volatile long  dataHanlderLoadingRecNumber = 0;
    private volatile long  outboundProcessingRecNumber = 0;

    private static final long serialVersionUID = 1L;

    /**
     * Holds the template header keyed by upper-case name, in the order the keys were read. Most
     * values are interned strings. FIELDTYPE, SUBSTITUTEMAP, TRADING_PARTNER,
     * TRADING_PARTNER_FIELDS and CONDITIONLIST hold maps or lists instead. "is997" is added during
     * parsing when a loop description starts with "AK".
     */
    private HashMap templateHeader = new LinkedHashMap();

    /**
     * Replaced by each readTemplate(String) and shallow-copied by clone. Its getter is the only
     * other use shown.
     */
    private HashMap loopMap = new HashMap();

    /**
     * Receives every loop parseBody returns, plus each field parsed from an array. processLoop
     * hands it to oblp so the processor can track loop endings for clearing relations.
     */
    private LoopInfoMap loopInfoMap = new LoopInfoMap();

    /**
     * Variable state shared with oblp on every run. It is replaced on each parse, and each clone
     * gets an empty map.
     */
    private HashMap masterVariableMap = new HashMap();

    /**
     * CUSTOM_TYPE entries from the FIELDTYPE header, keyed by their CUSTOM_NAME attribute and kept
     * apart from the normal field types.
     */
    private HashMap customTypes = new HashMap();

    /**
     * Cache key for this template, built by getCacheKey. Both static caches use the same key.
     */
    private String templateFile = null;

    /**
     * The FILETYPE header value. It is refreshed after each parse because readTemplate(String)
     * replaces the header map.
     */
    private String fileType = null;

    private String outFileName = null;

    /**
     * The last expanded full output path that setDataAggregatorFileName saw. A different path
     * counts as a change of output file.
     */
    private String lastOutFileName = null;

    /**
     * True when the last setDataAggregatorFileName call moved the output to a new file after the
     * first run.
     */
    private boolean outFileNameChanged = false;

    private boolean headerTrailerProcessed = false;

    /**
     * The path of the temporary file most recently created by changeTempFile. It is recorded
     * against the real output path in existingFileNameMap.
     */
    private String lastTempFileName = null;

    /**
     * Maps an expanded full output path to the temporary file created for it. When a later
     * relation targets the same path, the aggregator returns to that temporary file instead of
     * starting a new one.
     */
    private HashMap<String, String> existingFileNameMap = new HashMap<String, String>();

    private boolean ignoreClearInnerRelation = false;

    private String charsetName = null;

    private String inboundCharsetName = null;

    /**
     * The replacement strings are hex text taken from the adapter attributes ENCODE_REPLACE_WITH
     * and ENCODE_REPLACE_WITH_KANJI. They are turned into bytes on first use by the matching
     * getters.
     */
    private  String replaceWith, replaceWithKanji, wfItemId;

    /**
     * Read from SEND_EACH_RELATION in init. It is forced to false when PROCESS_RECORD_REAL_TIME is
     * true, and when true it makes setDataAggregatorFileName start a new temporary file.
     */
    private boolean sendEachRelation = false;

    private boolean processRecordRealTime  = false;

    private boolean outboundDirectMode  = false;

    /**
     * Starts true and changes only when the INCREMENT_RELATION_COUNT header holds a value.
     */
    private boolean incrementRelationCount = true;

    /**
     * When true at init, the aggregator gets a fresh root LoopSortValue before rootLSV is read
     * from it.
     */
    private boolean sortData = false;

    private boolean isStatic = false;
    /**
     * A latch: setOutConditionsPassed only writes while this is false, so once it is true it stays
     * true for the life of the instance.
     */
    private boolean outConditionsPassed= false;
    /**
     * True only while a header or trailer relation is processed. While set,
     * setDataAggregatorFileName neither creates a temporary file nor switches back to an existing
     * one.
     */
    private boolean isHeader_Trailer = false;
    protected boolean hasReportedConditionStatus = false;

    /**
     * Part of every temporary file name, so relations with different sequences get different
     * files.
     */
    private int relationSequence = 0;

    /**
     * Incremented by each changeTempFile call and built into the file name.
     * setDataAggregatorFileName also sends it to the adapter once it is above zero.
     */
    private int tempFileSequence = 0;

    /**
     * Lazily filled caches of the decoded replacement bytes. They stay null while no replacement
     * string is configured.
     */
    private byte[] replaceWithBytes, replaceWithKanjiBytes;

    /**
     * The body loop is replaced by loadFromJSON, while the header and trailer loops are filled in
     * place. readTemplate(String) resets all three before each parse.
     */
    private Loop body = new Loop();

    private Loop fileHeaderLoop =  new Loop();

    private Loop fileFooterLoop = new Loop();

    /**
     * Set once readTemplate(String) returns from loadFromJSON. The processing methods check it and
     * read the template when it is false.
     */
    private boolean docParsed = false;

    private OutDataAggregator outDataAggregator = null;

    private  IAdapter outputAdapter = null;

    private OutboundTemplate outboundTemplate = null;

    private StatusContainer statusContainer = null;

    private WFSession wfSession;

    /**
     * Transient, and built again by init and by clone. It is not reset between header, body and
     * trailer runs, so every entry point sets its collaborators again before use.
     */
    private transient OutboundLoopProcessor oblp = new OutboundLoopProcessor();

    /**
     * Root sort value taken from the aggregator in init and passed to oblp on each processLoop
     * run.
     */
    private LoopSortValue rootLSV = null;
    /**
     * Key passed to Crypt.decrypt whenever a PASSWORD attribute or header value is read.
     */
    private static final String CRYPTKEY = "CRYPT_KEY_PLACEHOLDER";
    private Crypt cryptPlug;

    /**
     * Empty until a parse succeeds, then taken from the outbound template. It is built into
     * temporary file names and used as the key for session-variable expansion and data depot
     * writes.
     */
    private String outboundId = "";

    private boolean has997BodyCompleted = false;
    private boolean isInboundXML = false;
    private boolean isInboundHL7 = false;
    private String inboundFileType = null;
    /**
     * Set by readTemplate(String) from the BUILD header. It makes fixField rebuild field parents
     * from the inbound template.
     */
    private boolean isOldTemplate = false;
    /**
     * Parser of the inbound template named in DEPENDENCIES, or an empty parser when there is none.
     * Its body is the root of every inbound mapping search.
     */
    private InputTemplateJSONParser itp = null;
    /**
     * Set by loadFromJSON before each section is parsed, so nested loops built by parseBody get
     * their header or trailer flag.
     */
    private String currentSection = "BODY";
    /**
     * Set by the first loop whose description starts with "AK". After that, no other loop is
     * tested.
     */
    private boolean is997 = false;
    /**
     * Computed from the header by checkForEDIOutboundValidationUpdates. It switches on the EDI id
     * extraction in both updateEDIProperties overloads.
     */
    private boolean updateForEDIOutboundValidation;
    private Map<String, String> inboundDelimiters = null ;
    private boolean outboundTemplateExists = true;
    private boolean preProcessedHeader = false;

    //New Caches to handle template file and template headers
    private static LoadingCache<String, byte[]> templateFileCache = CacheBuilder.newBuilder()
            .expireAfterWrite(300, TimeUnit.SECONDS)
            .build(new TemplateFileReader());

    /**
     * Holds the header of each template under the same key as the byte cache. Entries expire 300
     * seconds after they are written, and concurrencyLevel(1) keeps a single segment.
     * readTemplate(String) and the loader inside getTemplateHeader both write entries.
     */
    private  static Cache<String, Map<String, String>> templateHeaderCache = CacheBuilder.newBuilder()
            .concurrencyLevel(1)
            .expireAfterWrite(300, TimeUnit.SECONDS)
            .build();

    /**
     * Clears the template byte cache and the factory cache. Header cache entries stay until they
     * expire.
     */
    public static void resetCache() {
        templateFileCache.invalidateAll();
        OutputTemplateFactory.refreshCache();
    }

    /**
     * The key must be in getCacheKey form, or nothing is invalidated.
     */
    public static void removeFromCache(String templateFile){
        templateFileCache.invalidate(templateFile);
    }

    /**
     * Passes an empty work item id and no status container. The template is read during
     * construction through init.
     */
    public OutputTemplateJSONParser(OutboundTemplate outboundTemplate, WFSession sess, boolean loadComments) {
        this("",outboundTemplate, null, sess, loadComments);
    }

    public static OutputTemplateJSONParser getOutputTemplateJSONParser(String wfItemId,
                                                                   OutboundTemplate obt,
                                                                   StatusContainer statusContainer,
                                                                   WFSession sess) {
        OutputTemplateJSONParser outbound = new OutputTemplateJSONParser
                (wfItemId,obt,statusContainer,sess,true);
        return outbound;
    }

    /**
     * Joins location and file name with "/" and lets FileUtil.makePathConsistant normalize the
     * result. For example, location "acct1/out" and file "orders.json" give
     * "acct1/out/orders.json", before any normalization.
     */
    public static String getCacheKey( OutboundTemplate outboundTemplate ){
        return FileUtil.makePathConsistant(outboundTemplate.getTemplateLocation() + "/" +
                outboundTemplate.getTemplateFileName());
    }

    /**
     * On a cache miss, the loader builds a full parser. Building it reads the template, and
     * readTemplate(String) also puts the header under this key. The loader's return value is then
     * stored as well. A loader failure is logged and the method returns null.
     */
    public static Map<String, String> getTemplateHeader(final OutboundTemplate outTemplate ){
        Map<String, String>  header = null;
        try {
            header = templateHeaderCache.get(getCacheKey(outTemplate), new Callable<Map<String, String>>() {
                @Override
                public Map<String, String> call() throws Exception {
                    OutputTemplateJSONParser otp = getOutputTemplateJSONParser(outTemplate);
                    return otp.getTemplateHeader();
                }
            });
        } catch (ExecutionException e) {
            Log.debug(OutputTemplateJSONParser.class, "Could not get header for template " +  getCacheKey(outTemplate));
        }
        return header;
    }

    public static OutputTemplateJSONParser getOutputTemplateJSONParser(OutboundTemplate obt) {
        // A null template yields null rather than a parser.
        if (obt == null ) {
            return null;
        }
        OutputTemplateJSONParser outbound = new OutputTemplateJSONParser(obt, null, true);
        return outbound;
    }

    public Map getInboundTemplateMap() {
        // itp is only set by readTemplate(String), so this returns null until a template has been
        // parsed.
        if ( itp != null) {
            return itp.getTemplateHeader();
        }
        return null;
    }



    public OutputTemplateJSONParser(String wfItemId, OutboundTemplate outboundTemplate, StatusContainer statusContainer,
                                WFSession sess, boolean loadCm){
        // Set before init because parseBody checks loadComments() to decide whether COMMENT nodes
        // are kept. Setting it later would not affect a template read during init.
        setLoadComments(loadCm);
        init(wfItemId, outboundTemplate, statusContainer, sess, true);

    }

    /**
     * @param read whether to read the template file
     */
    public void init(
            String wfItemId,
            OutboundTemplate outboundTemplate,
            StatusContainer statusContainer,
            WFSession sess, boolean read) {

        // Stores the context first, because readTemplate and the aggregator creation below both
        // read these fields.
        this.wfItemId = wfItemId;
        this.wfSession = sess ;
        this.outboundTemplate = outboundTemplate;
        this.statusContainer = statusContainer;
        this.templateFile = getCacheKey(outboundTemplate);
        // Created before the template is read. Both readTemplateHeader and decodeValue decrypt
        // PASSWORD values through it.
        cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());

        // Without the read flag or a file name, templateHeader stays the empty initial map, so
        // every header-driven flag below keeps its default.
        if (read && outboundTemplate.getTemplateFileName() != null &&
                outboundTemplate.getTemplateFileName().length() > 0)
            readTemplate(true);

        fileType = (String)templateHeader.get("FILETYPE");

        String tempSendEach = (String)templateHeader.get("SEND_EACH_RELATION");
        if (tempSendEach!=null) {
            // Boolean.valueOf gives true only for "true" in any letter case. Any other text, such
            // as "yes", gives false.
            sendEachRelation = Boolean.valueOf(tempSendEach).booleanValue();
            // The raw header text is also copied into the adapter attributes, so the adapter sees
            // the same setting as this parser.
            outboundTemplate.getAdapterAttributeMap().put("SEND_EACH_RELATION", tempSendEach);
        }

        String tempbool2 = (String)templateHeader.get("SEND_DATA_IF_EMPTY_BODY");
        if (tempbool2!=null) {
            outboundTemplate.getAdapterAttributeMap().put("SEND_DATA_IF_EMPTY_BODY", tempbool2);
        }

        String tempincr = (String)templateHeader.get("INCREMENT_RELATION_COUNT");
        if (tempincr!=null) {
            incrementRelationCount = Boolean.valueOf(tempincr).booleanValue();
        }

        // A new processor replaces any earlier one on every init. Its link back to this parser and
        // its ids are set just below.
        oblp = new OutboundLoopProcessor();

        oblp.setSendEachRelation(sendEachRelation);
        oblp.setObfp(this);
        oblp.setOutboundName((String)outboundTemplate.getAdapterAttributeMap().get("OUTBOUND_NAME"));
        oblp.setWfItemId(wfItemId);
        oblp.setId((String)outboundTemplate.getAdapterAttributeMap().get("ID") );

        String tempRT = (String)templateHeader.get("PROCESS_RECORD_REAL_TIME");
        if (tempRT!=null) {
            processRecordRealTime = Boolean.valueOf(tempRT).booleanValue();
            // Real-time processing overrides send-each. It runs after oblp received
            // sendEachRelation, so it forces SEND_EACH_RELATION to "FALSE" in the adapter, in oblp
            // and in the field, and marks the file type's data type as real-time.
            if (processRecordRealTime){
                outboundTemplate.getAdapterAttributeMap().put("PROCESS_RECORD_REAL_TIME", "TRUE");
                outboundTemplate.getAdapterAttributeMap().put("SEND_EACH_RELATION", "FALSE");
                IDataType dataType = DataType.getDataType(fileType);
                dataType.setProcessRecordRealTime(true);
                oblp.setSendEachRelation(false);
                sendEachRelation = false;
            }
        }
        HashMap adapterAttribs = outboundTemplate.getAdapterAttributeMap();

        // An ENCODING that is missing or empty falls back to the controller's default encoding.
        charsetName = (String)adapterAttribs.get("ENCODING");
        replaceWith = (String)adapterAttribs.get("ENCODE_REPLACE_WITH");
        replaceWithKanji = (String)adapterAttribs.get("ENCODE_REPLACE_WITH_KANJI");
        if (charsetName ==null || charsetName.length() ==0) {
            charsetName = BridgeGateController.getDefaultEncoding();
        }

        // The aggregator type comes from the FILETYPE read above. A template that was not read
        // gives the data type for a null file type.
        outDataAggregator = DataAggregatorFactory.getInstance().createAggregator(
                DataType.getDataType(getFileType()),
                templateHeader,statusContainer, wfSession, wfItemId,
                charsetName);

        if (sortData) {
            outDataAggregator.setRootLSV(new LoopSortValue());
        }
        // Taken after the sort check, so rootLSV is the fresh LoopSortValue when sortData is set.
        rootLSV = outDataAggregator.getRootLSV();


    }

    /**
     * Rebinds an existing parser, such as a clone, to a new work item without reading the template
     * again. Flags, charset and file type keep the values from the first init, and only the
     * processor ids and a fresh aggregator change.
     */
    public void initCache(String wfItemId, OutboundTemplate outboundTemplate, StatusContainer statusContainer,
                          WFSession sess){

        this.wfItemId = wfItemId;
        this.wfSession = sess;
        this.outboundTemplate = outboundTemplate;
        this.statusContainer = statusContainer;
        oblp.setOutboundName((String)outboundTemplate.getAdapterAttributeMap().get("OUTBOUND_NAME"));
        oblp.setWfItemId(wfItemId);
        oblp.setId((String) outboundTemplate.getAdapterAttributeMap().get("ID"));

        outDataAggregator = DataAggregatorFactory.getInstance().createAggregator(
                DataType.getDataType(getFileType()),
                templateHeader, statusContainer, wfSession, wfItemId,
                charsetName);
    }

    /**
     * Method to clone this object
     * @return a clone of this OutputTemplateJSONParser
     */
    @Override
    public Object clone() {

       OutputTemplateJSONParser outPrsr = null;
        try {
            // super.clone copies references, so the parsed Loop trees, itp and the flags are
            // shared with the original.
            outPrsr = (OutputTemplateJSONParser) super.clone();
            // The header and loop maps are copied one level deep, so top-level puts on the clone
            // (such as delimiter overrides) do not reach the original. Nested maps and lists stay
            // shared.
            outPrsr.templateHeader = (HashMap) outPrsr.templateHeader.clone();
            outPrsr.loopMap = (HashMap) outPrsr.loopMap.clone();
            outPrsr.masterVariableMap = new HashMap();
            outPrsr.customTypes = new HashMap();
            outPrsr.existingFileNameMap = new HashMap<String, String>();
            // Run-time collaborators are cleared. processLoop dereferences wfSession, so a clone
            // must go through initCache or the setters before it processes anything.
            outPrsr.outDataAggregator = null;
            outPrsr.outputAdapter = null;
            outPrsr.outboundTemplate = null;
            outPrsr.statusContainer = null;
            outPrsr.wfSession = null;
            outPrsr.oblp = new OutboundLoopProcessor();
        } catch (CloneNotSupportedException cnse) {
            // On CloneNotSupportedException the method logs and returns null.
            Log.debug(getWfKey(), getClass(),"Error cloning OutputTemplateJSONParser. " + cnse.getMessage());
            cnse.printStackTrace();
        }
        return outPrsr;
    }


    public IAdapter getOutboundAdapter(){
        return outputAdapter;
    }

    public void setOutboundAdapter(IAdapter outAdapter) {
        this.outputAdapter = outAdapter;
    }

    /**
     * Each node defines one field type named by its TYPE attribute. The attribute names are
     * upper-cased and interned so the identity comparisons below can match literals. The value is
     * looked up with the upper-cased name, so a key stored in lower case finds null and is dropped
     * by the null check further down.
     */
    public void fillFieldTypeHashMap(JSONArray nodes, HashMap tempMap) {
        int nodesLength = nodes.size();
        for(int i=0 ;i<nodesLength;i++){
            JSONObject currNode = (JSONObject) nodes.get(i);
            String currNodeName  = (String) currNode.get("TYPE");
            HashMap attribMap = new HashMap();
            Iterator itr1 = currNode.keySet().iterator();
            while (itr1.hasNext()) {
                String attribName = (String) itr1.next();
                attribName= attribName.toUpperCase().intern();
                String attribValue = (String) currNode.get(attribName);
                // Only these attributes are URL-decoded, and a null value decodes as the empty
                // string. For example, "%2C" becomes ",".
                if (attribName == "DELIMITER" || attribName == "FILLCHAR" || attribName == "VALUE" ||
                        attribName == "LINEDELIMITER" ||
                        attribName == "TIMEZONE" || attribName == "SUBSTRING"  ||
                        attribName == "BY_PASS_VALIDATION_ALLOW_VALUES" ||
                        attribName == "SHOULD_ALLOW_BY_PASS" || attribName == "RANGE_VALUES") {
                    try {
                        attribValue= URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
                        if (attribName.equals("SUBSTRING")) {
                            // A SUBSTRING containing no unit separator (U+001F) is passed through
                            // TextUtil.replaceForAttribs. One that already contains it is kept as
                            // decoded.
                            if (attribValue.indexOf('\u001f') == -1) {
                                attribValue = TextUtil.replaceForAttribs(attribValue);
                            }
                        }
                    } catch (Exception e) {
                        // After a decode failure the value is still stored undecoded. The
                        // processing error is recorded, and the session failure flag set, only
                        // when both a status container and a session are present.
                        Log.debug(getWfKey(), getClass(),"Exception decoding key:" + attribName);
                        if (statusContainer != null && wfSession != null) {
                            statusContainer.addProcessingError(LocalizedText.encodeKey("DECODE_VAL_EXCEPTION_")
                                    + attribValue + LocalizedText.encodeKey("_KEY_") + attribName);
                            wfSession.setProcessingFailure(true);
                        }
                        e.printStackTrace();
                    }
                }

                // The TYPE attribute names the entry rather than being stored in it, and null
                // values are left out.
                if (!attribName.equals("TYPE") && attribValue != null)  {
                    attribMap.put(attribName, attribValue.intern());
                }
            }

            if (!StringUtils.isEmpty(currNodeName)) {
                String key = currNodeName.toUpperCase().intern();
                // CUSTOM_TYPE definitions go to customTypes under their CUSTOM_NAME, which may be
                // null. Every other type goes into tempMap under its upper-case name, and a
                // repeated type name replaces the earlier definition.
                if (key == "CUSTOM_TYPE"){
                    String name = (String)attribMap.get("CUSTOM_NAME");
                    customTypes.put(name, attribMap);
                }  else {
                    tempMap.put(key, attribMap);
                }
            }
        }

    }

    /**
     * Groups Substitution objects under the text of RECORD_TYPE followed by MAPNAME. For example,
     * "HDR" and "CODE" give the key "HDRCODE", and a missing RECORD_TYPE with MAPNAME "X" gives
     * "nullX".
     */
    public void fillSubstituteMap(JSONArray currNodes, HashMap tempMap) {
        Iterator<JSONObject> substituteIterator = currNodes.iterator();
        while(substituteIterator.hasNext()){
            JSONObject currNode = substituteIterator.next();
            HashMap<String, Object> attrs = new HashMap<String, Object>(currNode);
            Iterator itr = attrs.entrySet().iterator();
            HashMap attribMap = new HashMap();
            String recType = null;
            String mapName = null;

            while (itr.hasNext()) {
                Map.Entry attr = (Map.Entry)itr.next();
                String name  = (String)attr.getKey();
                // Every attribute value must be a non-null string. The cast fails on any other
                // JSON type, and intern() below needs a non-null value.
                String value = (String)attr.getValue();
                if (name.equals("RECORD_TYPE")) {
                    recType = value;
                }
                if (name.equals("MAPNAME")) {
                    mapName = value;
                }
                // Only VALUE and REPLACEMENT are URL-decoded. A failed decode keeps the raw text
                // and records a processing error when a status container and session exist.
                if (name.equals("VALUE") || name.equals("REPLACEMENT")) {
                    try {
                        value= URLDecoder.decode(value != null ? value : "", "UTF-8");
                    } catch (Exception e) {
                        Log.debug(getWfKey(), getClass(),"Exception decoding substitution value: " + value);
                        if (statusContainer != null && wfSession != null) {
                            statusContainer.addProcessingError(LocalizedText.encodeKey("DECODE_SUBSTITUTE_EXCEPTION_")
                                    + value + ":");
                            wfSession.setProcessingFailure(true);
                        }
                        e.printStackTrace();
                    }

                }
                attribMap.put(name.toUpperCase().intern(), value.intern());

            }

            // The Substitution is built from the upper-cased, interned attribute map assembled
            // above.
            Substitution substitution = new Substitution(attribMap);

            ArrayList subList = (ArrayList) tempMap.get(recType + mapName);
            if (subList == null) {
                subList = new ArrayList();
            }
            subList.add(substitution);
            // The whole group is sorted again after each insert, so it stays in ascending seqOrder
            // bean property order however the nodes arrive.
            Collections.sort(subList, new BeanComparator("seqOrder"));
            tempMap.put((recType + mapName).intern(), subList);
        }

    }

    /**
     * Copies only string values, skips QUERY, upper-cases and interns each key, and passes the
     * value through decodeValue. Nested objects and arrays are left for the caller to handle.
     */
    public HashMap getAttribs(HashMap nodeIn) {
        HashMap attribTable = new HashMap();
        Iterator itr1 = nodeIn.keySet().iterator();
        while (itr1.hasNext()) {
            String key = (String) itr1.next();

            if (nodeIn.get(key) instanceof String &&  !key.equals("QUERY")) {
                String  value = (String)nodeIn.get(key);
                // Interning here is what allows decodeValue to compare keys with ==.
                key= key.toUpperCase().intern();
                value = decodeValue(key,value);
                attribTable.put(key, value.intern());
            }

        }
        return attribTable;
    }

    /**
     * Chosen over the HashMap overload when the argument's static type is JSONObject. The
     * filtering and decoding rules are the same.
     */
    public HashMap getAttribs(JSONObject nodeIn) {
        HashMap attribTable = new HashMap();
        Iterator itr1 = nodeIn.keySet().iterator();
        while (itr1.hasNext()) {
            String key = (String) itr1.next();

            if (!(nodeIn.get(key) instanceof JSONArray) && nodeIn.get(key) instanceof String &&  !key.equals("QUERY")) {
                String  value = (String)nodeIn.get(key);
                key= key.toUpperCase().intern();
                value = decodeValue(key,value);
                attribTable.put(key, value.intern());
            }

        }
        return attribTable;
    }

    /**
     * Decodes a value according to its key. Keys are compared by identity, so the caller must pass
     * an interned key, as both getAttribs overloads do. A null key or value gives the empty
     * string.
     */
    public String decodeValue (String key, String value) {
        if (key == null || value == null) {
            return "";
        }

        if (key == "PARENT"  || key == "SOURCE_PARENT" || key == "PARENT2"  || key == "DELIMITER" ||
                key == "FILLCHAR"  || key == "VALUE"  || key == "RESET_VALUE" || key == "START_VALUE"  ||
                key == "SUBSTRING" || key=="SUB" ||
                key == "REPLACE"  || key == "MASK" || key == "ERROR_TYPE" ||
                key == "PATTERN" || key == "TIMEZONE" ||
                key == "BIT_MAP" || key=="FIELD_NAMES"||key=="COMMENT" || key=="CODES") {
            if (value != null) {
                try {
                    // A value is decoded only when decoding changes it. For example, "%2C" becomes
                    // ",", while "ABC" is left alone. A literal "+" counts as encoded too and
                    // becomes a space.
                    if (isURLEncoded(value)) {
                        value = URLDecoder.decode(value, "UTF-8");
                    }
                    // As in the other decoders, a SUBSTRING without a unit separator is passed
                    // through TextUtil.replaceForAttribs.
                    if (key.equals("SUBSTRING")) {
                        if (value.indexOf('\u001f') == -1)
                            value =  TextUtil.replaceForAttribs(value);
                    }
                } catch (Exception e) {
                    Log.debug(getWfKey(), getClass(),"Exception decoding constant value." + value);
                    if (statusContainer != null  && wfSession != null) {
                        statusContainer.addProcessingError(LocalizedText.encodeKey("DECODE_CONST_EXCEPTION_")
                                + value + ":");
                        wfSession.setProcessingFailure(true);
                    }
                    e.printStackTrace();
                }
            }
        }  else if (key.equals("PASSWORD")) {
            if (value != null && value.length() > 0) {
                // The decrypted text replaces the stored value only when Crypt reports no error
                // messages. Otherwise the stored string is returned unchanged.
                String decrypValue = cryptPlug.decrypt(value, CRYPTKEY);
                if (cryptPlug.getErrorMessages().size() == 0) {
                    value = decrypValue;
                }
            }
        }

        return value;
    }
    public static boolean isURLEncoded(String url) {
        try {
            // A malformed escape such as "%zz" makes URLDecoder throw, so the value counts as not
            // encoded and is kept as it is.
            String decodedURL = URLDecoder.decode(url, StandardCharsets.UTF_8.toString());
            return !decodedURL.equals(url);
        } catch (Exception e) {
            return false;
        }
    }


    public Loop getBody() {
        return this.body;
    }

    public Loop getFileFooterLoop () {
        return this.fileFooterLoop;
    }

    public Loop getFileHeaderLoop () {
        return this.fileHeaderLoop;
    }

    /**
     * Gives the processor the same collaborators as a normal run, then preprocesses the header
     * loop. The debug type is set to "header" only for this step and back to "body" afterwards.
     */
    public  void preprocessHeaderLoop(Relation relation) {
        oblp.setRelationDebugType("header");
        oblp.setMasterVariableMap(masterVariableMap);
        oblp.setTemplateHeader(templateHeader);
        oblp.setStatusContainer(statusContainer);
        oblp.setDataAggregator(outDataAggregator);
        oblp.setWfSession(wfSession);
        oblp.setStatic(isStatic);
        oblp.init();
        // Trading partner info is passed only when the session holds one.
        if (wfSession != null && wfSession.getLastTradingPartnerInfo() != null) {
            oblp.setTpi(wfSession.getLastTradingPartnerInfo());
        }

        oblp.preprocessLoop(relation,fileHeaderLoop);
        oblp.setRelationDebugType("body");

    }

    public void processLast(Relation trailerRelation) throws BridgeGateException {
        if (docParsed)
            readTemplate(false);
        else if (!body.isProcessLast()) {  // No need to re-process
            return;
        } else if (body.getFieldList().isEmpty()) { // nothing to process
            return;
        } else {
            // The aggregate buffer is reset before the run so the output holds only this body's
            // data.
            outDataAggregator.resetAggregateSB();
            oblp.setRelation(trailerRelation);
            oblp.setMasterVariableMap(masterVariableMap);
            oblp.setTemplateHeader(templateHeader);
            oblp.setStatusContainer(statusContainer);
            oblp.setDataAggregator(outDataAggregator);
            oblp.setWfSession(wfSession);
            oblp.setStatic(isStatic);
            oblp.init();
            oblp.processLast(body, true);
        }
    }

    /**
     * Process the File Header
     * @param headerRelation relation to process
     * @param trailerRelation trailer relation made available to the header
     */
    public void processHeaderRelation(
            Relation headerRelation,
            Relation trailerRelation) throws BridgeGateException {
        // When the template is not parsed yet, this call only reads it and writes no header
        // output.
        if (! docParsed) {      // Check of we have already parsed template.
            readTemplate(false);
        } else {
            try {
                // A header loop with no fields means the template has no file header.
                if (fileHeaderLoop.getFieldList().isEmpty()) {
                    // no header to process
                    return;
                } else {
                    // Header mode and isHeader_Trailer are set before processing. isHeader_Trailer
                    // keeps setDataAggregatorFileName from switching files during the header, and
                    // the finally block below clears it.
                    outDataAggregator.resetAggregateSB();
                    outDataAggregator.setHeader(true);
                    isHeader_Trailer = true;
                    String loopFileType = fileHeaderLoop.getFileType();
                    String loopType = fileHeaderLoop.getType();
                    // The header is processed when its relation has data, or when the loop is
                    // STATIC, or when the loop has no type.
                    if (
                            (headerRelation != null && !headerRelation.isEmpty()) ||
                                    (loopFileType != null && loopFileType.equals("STATIC")) ||
                                    loopType == null) {
                        oblp.resetRecordNumbers();
                        // The trailer relation is attached as a child of the header relation under
                        // its own type, so header fields can read trailer values. Any child of the
                        // header's type is first removed from the trailer to avoid a duplicate
                        // relation.
                        if (trailerRelation != null && trailerRelation.getType() != null) {
                            if (trailerRelation.getRelationMap().containsKey(headerRelation.getType())) {
                                // If the trailer relation contains the same relation as the header
                                // clear it so that we don't get an extra relation.
                                trailerRelation.remove(trailerRelation, headerRelation.getType());
                            }
                            ArrayList trailerList = new ArrayList();
                            trailerList.add(trailerRelation);
                            headerRelation.put(trailerRelation.getType(), trailerList);
                        }
                        // For 997 templates, the session's EDI validation errors are attached. A
                        // header without an EDIVALERRS child is detached from its parent and gets
                        // the whole error relation. Otherwise only FNCT_GRP_VAL_ERR is copied into
                        // the existing child.
                        if (templateHeader.get("is997") != null) {
                            if (headerRelation.getChildByTypePatiently("EDIVALERRS") == null) {
                                headerRelation.setParentType("NONE");
                                headerRelation.setParentRelation(null);
                                headerRelation.addRelation(wfSession.getEdiErrorContainer().getRelation(wfSession));
                            } else {
                                Relation headerEDIErrorRelation = headerRelation.getChildByTypeEager("EDIVALERRS");
                                headerEDIErrorRelation.put("FNCT_GRP_VAL_ERR",
                                        wfSession.getEdiErrorContainer().getRelation(wfSession).
                                                getChildByTypeEager("FNCT_GRP_VAL_ERR"));
                            }
                        }
                        processLoop(headerRelation, fileHeaderLoop);
                        // The trailer child is removed again so the header relation returns to its
                        // earlier shape for any later use.
                        if (trailerRelation != null && trailerRelation.getType() != null &&
                                headerRelation.getRelationMap().containsKey(trailerRelation.getType())) {
                            headerRelation.remove(headerRelation, trailerRelation.getType());
                        }
                        // Called after processing, as the trailer path also does.
                        outDataAggregator.getAggregateData();
                    }
                }
            } finally {
                // Cleared even when processing throws, so a failed header does not leave later
                // body runs in header mode.
                isHeader_Trailer = false;
            }

        }
    }

    public HashMap getLoopMap(){
        return this.loopMap;
    }

    public HashMap getMasterVariableMap() {
        return this.masterVariableMap;
    }

    public OutDataAggregator getOutDataAggregator() {
        return this.outDataAggregator;
    }

    /**
     * Fills the given plugin from the node's CLASS and PATH attributes. The IN_ARG and OUT_ARG
     * arrays each become a list of Fields built from their decoded attributes. An exception is
     * printed and the plugin is returned as far as it was filled.
     */
    public Plugin getPluginMap(JSONObject node1,Plugin newPlugin) {
        try {
            HashMap tempAttribs = getAttribs(node1);

            String className = (String) tempAttribs.get("CLASS");
            String pluginPath = (String) tempAttribs.get("PATH");
            ArrayList inFieldList = new ArrayList();
            ArrayList outFieldList = new ArrayList();

            // Each IN_ARG or OUT_ARG element must be a JSON object, or the cast inside the loop
            // fails.
            if (node1.containsKey("IN_ARG")) {
                JSONArray nodes = (JSONArray) node1.get("IN_ARG");
                nodes.forEach(n ->{
                    JSONObject field = (JSONObject) n;
                    HashMap attr = getAttribs(field);
                    inFieldList.add(new com.norsalor.bridgegate.Field(attr));
                });

            }

            if (node1.containsKey("OUT_ARG")) {
                JSONArray nodes = (JSONArray) node1.get("OUT_ARG");
                nodes.forEach(n ->{
                    JSONObject field = (JSONObject) n;
                    HashMap attr = getAttribs(field);
                    outFieldList.add(new com.norsalor.bridgegate.Field(attr));
                });

            }
            newPlugin.setClassName(className);
            newPlugin.setPluginPath(pluginPath);
            newPlugin.setInboundFieldList(inFieldList);
            newPlugin.setOutboundFieldList(outFieldList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newPlugin;
    }



    public CustomDBField getCustomDBField(JSONObject node1) {
        CustomDBField dbField  = new CustomDBField();
        try {
            // Takes an index here. The callers in parseBody then assign another, so the stored
            // index is the caller's.
            dbField.structureIndex = structureIndex++;
            HashMap tempAttribs = getAttribs(node1);
            dbField.setAttribs(tempAttribs);

            ArrayList inFieldList = new ArrayList();
            ArrayList outFieldList = new ArrayList();

            if (node1.containsKey("IN_ARG")) {
                JSONArray nodes = (JSONArray) node1.get("IN_ARG");
                nodes.forEach(n ->{
                    JSONObject field = (JSONObject) n;
                    HashMap attr = getAttribs(field);
                    inFieldList.add(new com.norsalor.bridgegate.Field(attr));
                });

            }

            if (node1.containsKey("OUT_ARG")) {
                JSONArray nodes = (JSONArray) node1.get("OUT_ARG");
                nodes.forEach(n ->{
                    JSONObject field = (JSONObject) n;
                    HashMap attr = getAttribs(field);
                    outFieldList.add(new com.norsalor.bridgegate.Field(attr));
                });

            }

            // CONNECTION is either a string naming a predefined connection, stored as
            // {"PREDEFINED": name}, or an object whose decoded attributes are stored.
            if (node1.containsKey("CONNECTION")) {
                if (node1.get("CONNECTION") instanceof String) {
                    HashMap temp1 = new HashMap();
                    temp1.put("PREDEFINED",(String) node1.get("CONNECTION"));
                    dbField.setConnectionAttribs(temp1);
                } else {
                    HashMap temp1 = getAttribs((JSONObject) node1.get("CONNECTION"));
                    dbField.setConnectionAttribs(temp1);
                }
            }

            if (node1.containsKey("QUERY")) {
                getAttribs((JSONObject) node1.get("QUERY"));
                JSONObject query = (JSONObject) node1.get("QUERY");

                // A CONNECTION inside QUERY replaces one set from the outer node, because it is
                // applied later.
                if (query.containsKey("CONNECTION")) {
                    HashMap temp2 = getAttribs((JSONObject) query.get("CONNECTION"));
                    dbField.setConnectionAttribs(temp2);
                }
                // The query text is taken raw from VALUE, without URL decoding. getAttribs leaves
                // out QUERY, so this branch is the only place the query is read.
                dbField.setQueryString((String) query.get("VALUE"));
            }

            // SEQUENCE must be a JSON object, as the cast requires.
            if (node1.containsKey("SEQUENCE")) {
                HashMap temp1 = getAttribs((JSONObject) node1.get("SEQUENCE"));
                dbField.setSequenceAttribs(temp1);
            }


            dbField.setInboundFieldList(inFieldList);
            dbField.setOutboundFieldList(outFieldList);
        } catch (Exception e) {
            // A malformed node prints the exception, and the field is returned as far as it was
            // filled.
            e.printStackTrace();
        }

        return dbField;
    }

    public HashMap getTemplateHeader() {
        return this.templateHeader;
    }

    public HashMap getCustomTypes() {
        return this.customTypes;
    }

    public void setCustomTypes(HashMap mp) {
        this.customTypes = mp;
    }

    /**
     * Like the header path: an unparsed template is only read, and nothing is written in that
     * call.
     */
    public  void processTrailerRelation(Relation footerRelation) throws BridgeGateException {
        if (! docParsed) {
            readTemplate(false);
        } else {
            try {

                // Returning here still runs the finally block, so the output validator is closed
                // after any trailer call made once the template is parsed.
                if (fileFooterLoop.getFieldList().isEmpty())
                {
                    // no footer to process
                    return;
                } else {

                    String loopFileType = fileFooterLoop.getFileType();
                    ArrayList fieldList = fileFooterLoop.getFieldList();
                    isHeader_Trailer = true;
                    String loopType = fileFooterLoop.getType();

                    // For 997 templates, the EDI error relation is attached to a trailer relation
                    // that lacks EDIVALERRS before it is decided whether to process.
                    if (footerRelation != null && templateHeader.get("is997") != null) {
                        if (footerRelation.getChildByTypePatiently("EDIVALERRS") == null) {
                            footerRelation.setParentType("NONE");
                            footerRelation.setParentRelation(null);
                            footerRelation.addRelation(wfSession.getEdiErrorContainer().getRelation(wfSession));
                        }
                    }

                    // The trailer is processed when it has data and the trailer loop has fields,
                    // or when the loop is STATIC, or when the loop has no type.
                    if (

                            (footerRelation != null &&
                                    !footerRelation.isEmpty() && fieldList != null && fieldList.size() > 0) ||
                                    (loopFileType != null && loopFileType.equals("STATIC")) ||
                                    loopType == null
                            ) {
                        // Process Relation
                        outDataAggregator.resetAggregateSB();
                        // An empty or missing footer relation switches off trading partner error
                        // reporting for this run only, and it is set back to true once processLoop
                        // returns.
                        if (footerRelation == null || footerRelation.isEmpty()) {
                            oblp.setReportTradingPartnerError(false);
                        }
                        Log.debug(getClass(),"Processing footerRelation... " + fileFooterLoop.toString(false));

                        // processLoop resets the processor's collaborators and runs the trailer
                        // loop against the footer relation.
                        processLoop(footerRelation, fileFooterLoop);
                        oblp.setReportTradingPartnerError(true);
                        outDataAggregator.getAggregateData();
                    }
                }
            } finally {
                isHeader_Trailer = false;
                // Runs for every trailer call after parsing, including the early return for an
                // empty trailer.
                oblp.closeOutValidator();
            }
        }
    }

    /**
     * Builds a loop recursively from one JSON object. Its string attributes become the loop
     * attributes, and each key is then dispatched by name: objects for single items, arrays for
     * lists of records, fields, conditions and other entries. The loop is returned after its EDI
     * ids are filled in and it is registered in loopInfoMap.
     */
    public Loop parseBody(JSONObject node1, Loop loop) {
        Iterator<String> nodesItr = node1.keySet().iterator();
        loop.setAttribs(getAttribs(node1));
        while (nodesItr.hasNext()){
            String currNodeName = nodesItr.next();
            JSONObject currNode = null;
            JSONArray currArray = null;
            // Each key's value is either an object, an array, or, for RECORD, a string that sets
            // the single flag. Other values match no branch below.
            if(node1.get(currNodeName) instanceof JSONObject)
                currNode = (JSONObject) node1.get(currNodeName);
            else if (node1.get(currNodeName) instanceof JSONArray)
                currArray  = (JSONArray) node1.get(currNodeName);
            else if (node1.get(currNodeName) instanceof String && currNodeName.equals("RECORD")){
                loop.setIsSingle((String)node1.get(currNodeName));
            }
            // attrs stays empty unless the value is an object, so array-valued keys never reach
            // the FIELD branch.
            HashMap<String,Object> attrs = new HashMap<String,Object>();
            if(Objects.nonNull(currNode))
                attrs = new HashMap<String,Object>((JSONObject) node1.get(currNodeName));
            // Items of ATTRIBUTE_LIST go into the loop's XML attribute list through the array
            // branch below. All other keys add to the field list.
            ArrayList bfl = null;
            if (currNodeName.equals("ATTRIBUTE_LIST"))
                bfl = loop.getXMLAttributeList();
            else
                bfl = loop.getFieldList();
            ArrayList loopAttribs = loop.getXMLAttributeList();
            if (currNodeName.equals("FIELD")) {
                if (!attrs.isEmpty()) {
                    // Field attributes are URL-decoded first, and then any attribute missing from
                    // the field is filled from the FIELDTYPE defaults in the header.
                    HashMap attribTable = decodeAttributes(attrs);
                    applyDefaults(attribTable);
                    Field newField = new Field(attribTable);
                    newField.structureIndex = structureIndex++;
                    newField.setOutboundRecordName(loop.getDescription());
                    String fieldType = newField.getFieldType();
                    // A CONSTANT with repeat 0 and a length takes its repeat from the length. For
                    // example, LENGTH "5" gives setRepeat("5"). Every other field type gets a
                    // repeat of 1.
                    if ("CONSTANT".equals(fieldType)) {
                        int repeat = newField.getRepeat();
                        String length = newField.getLength();
                        if (repeat == 0 && length != null)
                            newField.setRepeat(length);
                    }else {
                        newField.setRepeat(1);
                    }

                    try {
                        // A field that is both reportable and a log field is only reconciled with
                        // data depots, here as in the array path below.
                        if (newField.getReportField() && !newField.isLogField()) {
                            // Reportable fields that are not log fields are migrated. Log fields
                            // are only reconciled with data depots.
                            migrateReportableFields(newField);

                        } else if (newField.isLogField()) {
                            reconcileDataDepots(newField);
                        }
                    } catch (com.norsalor.bridgegate.BridgeGateException e) {
                        e.printStackTrace();
                    }


                    // The parent is set before the field is added, so the loop holds only fields
                    // that already know their parent.
                    newField.setParentLoop(loop);
                    loop.setField(newField);

                }

            } else if (currNodeName.equals("RECORD_DETAILS") || currNodeName.equals("IF_FIELDLIST") ||
                    currNodeName.equals("ELSE_FIELDLIST") || currNodeName.equals("ATTRIBUTE_LIST")) {
                // Every array element is an object, and each of its keys is tested on its own. One
                // element can therefore add several items, in this order: RECORD, FIELD, IF/ELSE,
                // VARIABLE_LIST, TRACKING_REPORT_ITEM, CUSTOM_FIELD, ACTION_ITEM, COMMENT, PLUGIN.
                if(Objects.nonNull(currArray) && !currArray.isEmpty()) {

                    // The lambda needs an effectively final reference, so bfl is copied.
                    ArrayList finalBfl = bfl;
                    currArray.forEach(n ->{
                        JSONObject node = (JSONObject) n;
                        if (node.containsKey("RECORD")) {
                            // The loop is first built from the record's attributes, then filled by
                            // a recursive parseBody call on the same object.
                            Loop newLoop = buildLoop((JSONObject) node.get("RECORD"));
                            newLoop.setParentLoop(loop);
                            // Any error types present right after construction are dropped before
                            // the body is parsed.
                            if (!newLoop.getErrorTypeList().isEmpty())
                                newLoop.getErrorTypeList().clear();
                            newLoop = parseBody((JSONObject) node.get("RECORD"), newLoop);
                            // Computed only after the recursive parse, because child loops exist
                            // only from then on.
                            newLoop.setHasChildLoops(newLoop.hastChildLoopRecursive());
                            // The flag follows the section loadFromJSON is parsing at the time, so
                            // loops nested in FILE_HEADER or FILE_TRAILER carry it too.
                            if (currentSection.equals("HEADER"))
                                newLoop.isHeader = true;
                            else if (currentSection.equals("TRAILER"))
                                newLoop.isTrailer = true;

                            // Check if the template is EDI 997
                            if (!is997 && newLoop.description != null) {
                                // The first description starting with "AK" marks the whole
                                // template as 997. Header and trailer processing then attach EDI
                                // validation errors.
                                if (newLoop.description.startsWith("AK")) {
                                    templateHeader.put("is997", "true");
                                    is997 = true;
                                }
                            }
                            // The nested loop is added to the parent's list only after it is fully
                            // parsed.
                            finalBfl.add(newLoop);
                        }

                        if (node.containsKey("FIELD")) {
                            Field newField = null;
                            // Only string attributes are kept. Their keys are trimmed, upper-cased
                            // and interned before decoding.
                            HashMap<String,Object> attr = new HashMap<String,Object>((JSONObject) node.get("FIELD"));
                            if (!attr.isEmpty()) {
                                HashMap tempAttribTable = new HashMap();
                                attr.forEach((key, value) ->{
                                    if(value instanceof String){
                                        String attribValue = (String) value;
                                        String attribName = key.trim().toUpperCase().intern();
                                        tempAttribTable.put(attribName, attribValue.intern());
                                    }
                                });

                                HashMap attribTable = decodeAttributes(tempAttribTable);
                                // Explicit attributes win, and defaults fill only the keys that
                                // are absent.
                                applyDefaults(attribTable);
                                newField = new Field(attribTable);
                                newField.structureIndex = structureIndex++;

                                newField.setOutboundRecordName(loop.getDescription());
                                newField.setParentLoop(loop);
                                // Element ids are derived from the description only for fields
                                // parsed from arrays, and only for older EDI templates.
                                updateEDIProperties(newField);

                                String fieldType = newField.getFieldType();
                                if ("CONSTANT".equals(fieldType)) {
                                    int repeat = newField.getRepeat();
                                    String length = newField.getLength();
                                    if (repeat == 0 && length != null)
                                        newField.setRepeat(length);
                                }else {
                                    newField.setRepeat(1);
                                }
                            }
                            // An ATTRIBUTE_LIST next to the field becomes that field's XML
                            // attributes. Its items are decoded only when they look URL-encoded.
                            if (node.containsKey("ATTRIBUTE_LIST") && Objects.nonNull(newField) ) {
                                ArrayList fieldAttribs = newField.getAttributeList();
                                JSONArray xmlAttribNodes = (JSONArray) node.get("ATTRIBUTE_LIST");
                                fillAttributeList(loop, xmlAttribNodes, fieldAttribs);
                            }
                            // CODELIST_ADD and CODELIST_REMOVE read a CODES string in the formats
                            // parsed by parseCodeListAddString and parseCodeListRemoveString.
                            if (node.containsKey("CODELIST_ADD")) {
                                HashMap attribs = getAttribs((JSONObject) node.get("CODELIST_ADD"));
                                HashMap addList =
                                        this.parseCodeListAddString((String) attribs.get("CODES"));
                                newField.setCodeListAdditions(addList);
                            }
                            if (node.containsKey("CODELIST_REMOVE")) {
                                HashMap attribs = getAttribs((JSONObject) node.get("CODELIST_REMOVE"));
                                ArrayList delList =
                                        this.parseCodeListRemoveString((String) attribs.get("CODES"));
                                newField.setCodeListDeletions(delList);
                            }

                            // Same reportable and log field handling as for object-valued FIELD
                            // nodes.
                            try {
                                if (newField.getReportField() && !newField.isLogField()) {
                                    migrateReportableFields(newField);
                                } else if (newField.isLogField()) {
                                    reconcileDataDepots(newField);
                                }
                            } catch (com.norsalor.bridgegate.BridgeGateException e) {
                                e.printStackTrace();
                            }
                            // Array-path fields are also registered in loopInfoMap, which the
                            // object-path FIELD branch does not do.
                            finalBfl.add(newField);
                            loopInfoMap.add(newField);
                        }


                        // A ConditionalFields is created for every element but added to the list
                        // only when the element has IF or ELSE.
                        ConditionalFields condFields = new ConditionalFields();

                        Boolean gotFieldList = false;
                        // IF and ELSE fill the same ConditionalFields. gotFieldList becomes true
                        // only when an IF_FIELDLIST was parsed. Each call takes a new index, so
                        // the stored index comes from the last call.
                        if (node.containsKey("IF")) {
                            gotFieldList = fillIfElseCondition(condFields, node, gotFieldList,"IF");
                        }

                        if (node.containsKey("ELSE")) {
                            gotFieldList = fillIfElseCondition(condFields, node, gotFieldList,"ELSE");
                        }


                        if (node.containsKey("IF") || node.containsKey("ELSE")) {
                            // Without a CONDITIONLIST, the node's own attributes form the
                            // condition. A condition built from the full map is captured first. It
                            // is then placed under a reduced condition that keeps only the name,
                            // operators, compare value and compare actions.
                            if (condFields.getCondition() == null) {
                                // Add a "dummy" first condition that wraps the full condition
                                HashMap fullMap = getAttribs(node);
                                HashMap liteMap = new HashMap();
                                liteMap.put("NAME", fullMap.get("NAME"));
                                liteMap.put("OPERATOR", fullMap.get("OPERATOR"));
                                liteMap.put("CHILDOPERATOR", fullMap.get("CHILDOPERATOR"));
                                liteMap.put("COMPARE", fullMap.get("COMPARE"));
                                liteMap.put("COMPARE_ACTION_NOT", fullMap.get("COMPARE_ACTION_NOT"));
                                liteMap.put("COMPARE_ACTION_IGNORECASE", fullMap.get("COMPARE_ACTION_IGNORECASE"));
                                liteMap.put("COMPARE_ACTION_TRIM", fullMap.get("COMPARE_ACTION_TRIM"));
                                condFields.setAttributeMap(fullMap);
                                Condition fullCondition = condFields.getCondition();
                                // The second setAttributeMap replaces the condition, which is why
                                // the full condition had to be captured before this call.
                                condFields.setAttributeMap(liteMap);
                                condFields.getCondition().getConditionList().add(fullCondition);
                            }

                            // Without an IF_FIELDLIST, the whole element is parsed as a body, and
                            // its fields become the conditional field list.
                            if (!gotFieldList) {
                                Loop tempLoop = new Loop();
                                tempLoop.structureIndex = structureIndex++;
                                tempLoop = parseBody(node, tempLoop);
                                condFields.setFieldList(tempLoop.getFieldList());
                            }
                            finalBfl.add(condFields);
                        }
                        // VARIABLE_LIST gets its TYPE, DESCRIPTION and NAME from the decoded
                        // attributes. The variables themselves come from createVariableList.
                        if (node.containsKey("VARIABLE_LIST")) {
                            HashMap fieldMap = getAttribs((JSONObject) node.get("VARIABLE_LIST"));
                            String variableType = (String) fieldMap.get("TYPE");
                            String variableDesc = (String) fieldMap.get("DESCRIPTION");
                            String variableName = (String) fieldMap.get("NAME");
                            VariableList variableList = createVariableList((JSONObject) node.get("VARIABLE_LIST"),variableType);
                            variableList.setDescription(variableDesc);
                            variableList.setName(variableName);
                            finalBfl.add(variableList);
                        }
                        // The tracking item's attributes are read from the decoded map, and its
                        // fields come from createTrackingReportItem.
                        if (node.containsKey("TRACKING_REPORT_ITEM")) {
                            HashMap fieldMap = getAttribs((JSONObject) node.get("TRACKING_REPORT_ITEM"));
                            String triType = (String) fieldMap.get("TYPE");
                            String triDesc = (String) fieldMap.get("DESCRIPTION");
                            String triName = (String) fieldMap.get("NAME");
                            String triStmtType = (String) fieldMap.get("TRI_STMT_TYPE");
                            String triReportName = (String) fieldMap.get("TRI_RPT_NAME");
                            String triFlip = (String) fieldMap.get("ON_STATEMENT_ERROR_FLIP");
                            String triUnique = (String) fieldMap.get("UNIQUE");
                            TrackingReportItem tri = createTrackingReportItem((JSONObject) node.get("TRACKING_REPORT_ITEM"));
                            tri.structureIndex = structureIndex++;
                            tri.setDescr(triDesc);
                            tri.setName(triName);
                            tri.setAction(triType);
                            tri.setReportName(triReportName);
                            tri.setStatementType(triStmtType);
                            tri.setOnStatementErrorInsertUpdate(triFlip);
                            tri.setUnique(triUnique);
                            finalBfl.add(tri);
                        }
                        if (node.containsKey("CUSTOM_FIELD")) {
                            CustomDBField dbField = getCustomDBField((JSONObject) node.get("CUSTOM_FIELD"));
                            // Overwrites the index already set inside getCustomDBField.
                            dbField.structureIndex = structureIndex++;
                            finalBfl.add(dbField);
                        }
                        if (node.containsKey("ACTION_ITEM")) {
                            OutboundActionItem action = new OutboundActionItem();
                            action.structureIndex = structureIndex++;
                            HashMap fieldMap = getAttribs((JSONObject) node.get("ACTION_ITEM"));
                            String type = (String) fieldMap.get("TYPE");
                            String name = (String) fieldMap.get("NAME");
                            String actionName = (String) fieldMap.get("OUTBOUND_ACTION_NAME");
                            // Each attribute is set only when present, so a missing attribute
                            // keeps the action item's own default.
                            if (actionName != null) {
                                action.setActionName(actionName);
                            }
                            if (type != null) {
                                action.setActionType(type);
                            }
                            if (name != null) {
                                action.setName(name);
                            }
                            finalBfl.add(action);
                        }
                        // Comments are kept only when loadComments() is true. Otherwise the
                        // COMMENT key adds nothing.
                        if (node.containsKey("COMMENT") && loadComments()) {
                            HashMap fieldMap = getAttribs(node);
                            Iterator itr1 = node.keySet().iterator();
                            while (itr1.hasNext()) {
                                String key = (String) itr1.next();
                                if (key.equals("COMMENT")) {
                                    JSONObject obj = (JSONObject) node.get(key);
                                    if (obj != null ) {
                                        String attribValue = (String)obj.get("COMMENT");
                                        try {
                                            // The nested COMMENT text is always URL-decoded, with
                                            // null read as empty. It replaces whatever getAttribs
                                            // stored under COMMENT.
                                            attribValue = URLDecoder.decode(attribValue != null ? attribValue : "","UTF-8");
                                            fieldMap.put("COMMENT", attribValue.intern());
                                        } catch (UnsupportedEncodingException e1) {
                                            Log.debug(getClass(), "Exception decoding delimiter.");
                                            e1.printStackTrace();
                                        }
                                    }
                                }

                            }
                            CommentItem comment = new CommentItem (fieldMap);

                            finalBfl.add(comment);
                        }
                        if (node.containsKey("PLUGIN")) {
                            Plugin newPlugin = new Plugin ();
                            newPlugin.structureIndex = structureIndex++;
                            HashMap fieldMap = getAttribs((JSONObject) node.get("PLUGIN"));
                            String pluginDesc = (String) fieldMap.get("DESCRIPTION");
                            String pluginName = (String) fieldMap.get("NAME");
                            // getPluginMap adds class, path and argument lists, and the
                            // description and name are set afterwards.
                            newPlugin = getPluginMap((JSONObject) node.get("PLUGIN"), newPlugin);
                            newPlugin.setDescription(pluginDesc);
                            newPlugin.setName(pluginName);
                            finalBfl.add(newPlugin);
                        }
                    });
                }

            }else if (currNodeName.equals("TRACKING_REPORT_ITEM")) {
                // Object-valued TRACKING_REPORT_ITEM, VARIABLE, VARIABLE_LIST, PLUGIN,
                // CUSTOM_FIELD, ACTION_ITEM and COMMENT keys are handled like their array
                // counterparts, but append to bfl directly.
                HashMap fieldMap = getAttribs(currNode);
                String triType = (String) fieldMap.get("TYPE");
                String triDesc = (String) fieldMap.get("DESCRIPTION");
                String triName = (String) fieldMap.get("NAME");
                String triStmtType = (String) fieldMap.get("TRI_STMT_TYPE");
                String triReportName = (String) fieldMap.get("TRI_RPT_NAME");
                String triFlip = (String) fieldMap.get("ON_STATEMENT_ERROR_FLIP");
                String triUnique = (String) fieldMap.get("UNIQUE");
                TrackingReportItem tri =
                        createTrackingReportItem(currNode);
                tri.structureIndex = structureIndex++;
                tri.setDescr(triDesc);
                tri.setName(triName);
                tri.setAction(triType);
                tri.setReportName(triReportName);
                tri.setStatementType(triStmtType);
                tri.setOnStatementErrorInsertUpdate(triFlip);
                tri.setUnique(triUnique);
                bfl.add(tri);
            } else if (currNodeName.equals("VARIABLE")) {
                HashMap fieldMap = getAttribs(currNode);
                // A single VARIABLE is wrapped in its own VariableList, and the variable shares
                // the list's index.
                VariableList varList = new VariableList();
                varList.structureIndex = structureIndex++;
                Variable variable = Variable.createVariable(fieldMap, "VARIABLE");
                variable.structureIndex = varList.structureIndex;
                varList.add(variable);
                bfl.add(varList);
            } else if (currNodeName.equals("VARIABLE_LIST")) {
                // createVariableList reads the nested VARIABLE array. TYPE "VARIABLE_COLLECTION"
                // marks the list as a collection.
                HashMap fieldMap = getAttribs(currNode);
                String variableType = (String) fieldMap.get("TYPE");
                String variableDesc = (String) fieldMap.get("DESCRIPTION");
                String variableName = (String) fieldMap.get("NAME");
                VariableList variableList = createVariableList(currNode,variableType);
                variableList.setDescription(variableDesc);
                variableList.setName(variableName);
                bfl.add(variableList);
            } else if (currNodeName.equals("PLUGIN")) {
                Plugin newPlugin = new Plugin ();
                newPlugin.structureIndex = structureIndex++;
                HashMap fieldMap = getAttribs(currNode);
                String pluginDesc = (String) fieldMap.get("DESCRIPTION");
                String pluginName = (String) fieldMap.get("NAME");
                newPlugin = getPluginMap(currNode, newPlugin);
                newPlugin.setDescription(pluginDesc);
                newPlugin.setName(pluginName);
                bfl.add(newPlugin);
            }else if (currNodeName.equals("CUSTOM_FIELD")) {
                CustomDBField dbField = getCustomDBField(currNode);
                dbField.structureIndex = structureIndex++;
                bfl.add(dbField);
            } else if (currNodeName.equals("ACTION_ITEM")) {
                OutboundActionItem action = new OutboundActionItem();
                action.structureIndex = structureIndex++;
                HashMap fieldMap = getAttribs(currNode);
                String type = (String) fieldMap.get("TYPE");
                String name = (String) fieldMap.get("NAME");
                String actionName = (String) fieldMap.get("OUTBOUND_ACTION_NAME");
                if (actionName != null) {
                    action.setActionName(actionName);
                }
                if (type != null) {
                    action.setActionType(type);
                }
                if (name != null) {
                    action.setName(name);
                }
                bfl.add(action);
            }else if (currNodeName.equals("COMMENT")) {
                // An object-valued COMMENT is skipped when comments are not loaded.
                if (this.loadComments()) {
                    HashMap fieldMap = getAttribs(currNode);
                    Iterator itr1 = currNode.keySet().iterator();
                    while (itr1.hasNext()) {
                        String key = (String) itr1.next();
                        if (key.equals("COMMENT")) {
                            JSONObject obj = (JSONObject) currNode.get(key);
                            if (obj != null ) {
                                String attribValue = (String)obj.get("COMMENT");
                                try {
                                    attribValue = URLDecoder.decode(attribValue != null ? attribValue : "","UTF-8");
                                    fieldMap.put("COMMENT", attribValue.intern());
                                } catch (UnsupportedEncodingException e1) {
                                    Log.debug(getClass(), "Exception decoding delimiter.");
                                    e1.printStackTrace();
                                }
                            }
                        }

                    }
                    CommentItem comment = new CommentItem (fieldMap);
                    bfl.add(comment);
                }
            }else if (currNodeName.equals("ATTRIBUTE_LIST")) {
                Loop tempLoop = new Loop();
                tempLoop.structureIndex = structureIndex++;
                currNode = new JSONObject();
                currNode.put("ATTRIBUTE_LIST", currArray);
                tempLoop = parseBody(currNode, tempLoop);
                loopAttribs.addAll(tempLoop.getFieldList());
            }else if (currNodeName.equals("SORTKEY")) {
                // The sort key uses the loop's file type. Only NAME, TYPE, DATATYPE and ORDER are
                // read, and other attributes are ignored.
                SortKey sortKey = new SortKey(loop.getFileType());
                attrs.forEach((key,value) ->{

                    if(value instanceof String){
                        String attribValue = (String)value;
                        String attribName = key.trim().toUpperCase().intern();
                        if (attribName == "NAME") {
                            sortKey.setMapName(attribValue);
                        }
                        else if (attribName == "TYPE") {
                            sortKey.setRecordType(attribValue);
                        }
                        else if (attribName == "DATATYPE") {
                            sortKey.setDataType(attribValue);
                        }
                        else if (attribName == "ORDER") {
                            // Integer.decode accepts hex and octal, so "0x10" gives 16 and "010"
                            // gives 8. Text that is not a number throws out of parseBody, and
                            // loadFromJSON catches and logs it.
                            sortKey.setOrder(Integer.decode(attribValue));
                        }
                    }
                });

                // Keys are appended in the order their SORTKEY entries are parsed.
                loop.getSortKeyList().add(sortKey);
            }else if (currNodeName.equals("EDIT_RULE")) {

                // Each EDIT_RULE element must be a JSON object, and it becomes one EditRule built
                // from its decoded attributes.
                if (Objects.nonNull(currArray) && !currArray.isEmpty()) {
                    currArray.forEach(c ->{
                        loop.addRule(new EditRule(getAttribs((JSONObject) c)));
                    });

                }
            }

        }
        // Runs after the children are parsed, so the EDI ids are set on a complete loop before it
        // is registered.
        updateEDIProperties(loop);
        loopInfoMap.add(loop);
        return loop;
    }


    /**
     * Returns a new map of string attributes with trimmed, upper-cased, interned keys. The listed
     * attributes are always URL-decoded. A decode failure is only logged, without a status error,
     * and the raw value is stored.
     */
    public HashMap<String, Object> decodeAttributes(HashMap<String, Object> attrs){
        HashMap<String, Object> attribTable = new HashMap<>();
        attrs.forEach((key,value) ->{
            if(value instanceof String){
                String attribName = key.trim().toUpperCase().intern();
                String attribValue = (String) value;
                attribValue = (String) value;
                // Unlike decodeValue, this list leaves out DELIMITER, RESET_VALUE, START_VALUE,
                // ERROR_TYPE, BIT_MAP, FIELD_NAMES, COMMENT and CODES, and adds the bypass and
                // range attributes.
                if (attribName.equals("PARENT") || attribName.equals("SOURCE_PARENT") || attribName.equals("VALUE") || attribName.equals("FILLCHAR")  || attribName.equals("SUBSTRING") || attribName.equals("SUB")
                        || attribName.equals("REPLACE")|| attribName.equals("MASK") || attribName.equals("PATTERN") ||
                        attribName.equals("TIMEZONE")  || attribName.equals("BY_PASS_VALIDATION_ALLOW_VALUES") ||
                        attribName.equals("SHOULD_ALLOW_BY_PASS") || attribName.equals("RANGE_VALUES")) {
                    try {
                        attribValue = URLDecoder.decode(attribValue != null ? attribValue : "","UTF-8");
                        if (attribName.equals("SUBSTRING")) {
                            if (attribValue.indexOf('\u001f') == -1)
                                attribValue = TextUtil.replaceForAttribs(attribValue);
                        }
                    } catch (Exception e) {
                        Log.debug(getWfKey(), getClass(),"Exception decoding constant value." +  attribValue);
                    }
                }

                // A value that failed to decode is stored as it was.
                attribTable.put(attribName, attribValue.intern());
            }
        });
        return  attribTable;
    }



    /**
     * Only FIELD entries are used. Each becomes a Field holding the decoded attributes and the
     * loop's description as its record name, and it is added to the given field attribute list.
     */
    private void fillAttributeList(Loop loop, JSONArray xmlAttribNodes, ArrayList fieldAttribs) {
        xmlAttribNodes.forEach(atNodeObj ->{
            JSONObject atNode = (JSONObject)atNodeObj;
            if (atNode.containsKey("FIELD")) {
                JSONObject innerNode = (JSONObject) atNode.get("FIELD");
                HashMap<String,Object> xmlattrs = new HashMap<String,Object> ((JSONObject) atNode.get("FIELD"));
                // An empty FIELD object adds nothing.
                if  (xmlattrs.size() > 0){
                    HashMap fieldAttribTable = new HashMap();
                    xmlattrs.forEach((key,value) ->{
                        if(value instanceof String){
                            String attribValue = (String) value;
                            String attribName = key.toUpperCase().intern();
                            if (attribName.equals("PARENT") || attribName.equals("SOURCE_PARENT") || attribName.equals("VALUE") || attribName.equals("FILLCHAR")  || attribName.equals("SUBSTRING") || attribName.equals("SUB")
                                    || attribName.equals("REPLACE")|| attribName.equals("MASK") || attribName.equals("PATTERN") ||
                                    attribName.equals("TIMEZONE") || attribName.equals("BY_PASS_VALIDATION_ALLOW_VALUES") ||
                                    attribName.equals("SHOULD_ALLOW_BY_PASS") || attribName.equals("RANGE_VALUES") ||
                                    attribName.equals("COMMENT")) {
                                try {
                                    // As in decodeValue, a value is decoded only when decoding
                                    // changes it. This list also covers COMMENT.
                                    if (isURLEncoded(attribValue)) {
                                        attribValue = URLDecoder.decode(attribValue != null ? attribValue : "","UTF-8");
                                    }
                                    if (attribName.equals("SUBSTRING")) {
                                        if (attribValue.indexOf('\u001f') == -1)
                                            attribValue =  TextUtil.replaceForAttribs(attribValue);
                                    }
                                } catch (Exception e) {
                                    Log.debug(getWfKey(), getClass(),"Exception decoding constant value." +  attribValue);
                                    // A failure records a processing error but does not set the
                                    // session failure flag, unlike the header decoders.
                                    if (statusContainer != null) {
                                        statusContainer.addProcessingError(LocalizedText.encodeKey("DECODE_CONST_EXCEPTION_")
                                                + attribValue + ":");
                                    }
                                    e.printStackTrace();
                                }
                            }
                            fieldAttribTable.put(attribName, attribValue.intern());
                        }
                    });

                    Field attribField = new Field(fieldAttribTable);
                    attribField.setOutboundRecordName(loop.getDescription());
                    fieldAttribs.add(attribField);

                }
            }
        });

    }




    /**
     * Reads the IF or ELSE object named by type. Values that are neither objects nor arrays are
     * skipped. The returned flag tells the caller whether an IF_FIELDLIST was found, since the
     * Boolean parameter cannot be changed for the caller.
     */
    private boolean fillIfElseCondition(ConditionalFields condFields, JSONObject node, Boolean gotFieldList,String type) {
        // Each call takes a new index, so a node with both IF and ELSE leaves the ELSE index in
        // place.
        condFields.structureIndex = structureIndex++;
        JSONObject obj = (JSONObject) node.get(type);
        ArrayList<String> childNodes = new ArrayList<>(obj.keySet());
        for(String key: childNodes){
            if (!(obj.get(key) instanceof JSONObject) && !(obj.get(key) instanceof JSONArray))
                continue;

            // COMPARE and NAME are read from the IF or ELSE object itself, not from the condition
            // list, and override what parseCondition set.
            if(key.equals("CONDITIONLIST")){
                Condition c = parseCondition((JSONObject) obj.get(key));
                if(obj.containsKey("COMPARE")){
                    c.setCompare((String)obj.get("COMPARE"));
                }

                if(obj.containsKey("NAME")){
                    c.setName((String)obj.get("NAME"));
                }
                condFields.setCondition(c);
            }
            if(key.equals("IF_FIELDLIST")){
                Loop tempLoop = new Loop();
                tempLoop.structureIndex = structureIndex++;
                // The whole IF object is parsed as a loop body, so its IF_FIELDLIST array becomes
                // that loop's field list.
                tempLoop = parseBody(obj, tempLoop);
                condFields.setFieldList(tempLoop.getFieldList());
                gotFieldList = true;
            } else if (key.equals("ELSE_FIELDLIST")) {
                Loop tempLoop = new Loop();
                tempLoop.structureIndex = structureIndex++;
                // As for IF, the ELSE object is parsed as a body, and its ELSE_FIELDLIST supplies
                // the else fields.
                tempLoop = parseBody(obj, tempLoop);
                condFields.setElseFieldList(tempLoop.getFieldList());
                try {
                    // NAME comes from the ELSE object. A non-string NAME makes the cast throw, and
                    // the name becomes empty.
                    condFields.setElseFieldListName((String)obj.get("NAME"));
                } catch (Exception e) {
                    // optional
                    condFields.setElseFieldListName("");
                }
            }

        }

        return gotFieldList;
    }

    /**
     * A FIELD_GROUP attribute with any value yields a FieldGroupLoop, and otherwise a plain Loop.
     * Either way the loop takes exactly one index.
     */
    private Loop buildLoop(JSONObject currNode) {
        Loop loop = null;
        HashMap<String, String> attribs = getAttribs(currNode);
        if (attribs != null) {
            if (attribs.containsKey("FIELD_GROUP")) {
                loop = new FieldGroupLoop(attribs);
                loop.structureIndex = structureIndex++;
            }
        }
        if (loop == null) {
            loop =  new Loop(attribs);
           loop.structureIndex = structureIndex++;
        }

        return loop;
    }

    /**
     * Compatibility logic for older EDI templates: fills in missing EDI element,
     * segment and loop ids of a loop from its description.
     * @param newLoop the loop to update
     */
    public void updateEDIProperties(Loop newLoop) {

        // The derived ids are used only when the header flags an older EDI template. Ids that are
        // already present are never overwritten.
        if (updateForEDIOutboundValidation) {
            // Field groups get only an element id. Other loops get a position number, segment id
            // and loop id, each taken from the description.
            if (newLoop instanceof FieldGroupLoop) {
                FieldGroupLoop fieldGroup = (FieldGroupLoop) newLoop;
                if (fieldGroup.getElementId() == null || fieldGroup.getElementId().isEmpty()) {
                    fieldGroup.setElementId(getElementIdFromString(fieldGroup.getDescription()));
                }
            } else {
                // For example, description "N1 [10] -2000-" gives position "010", segment "N1" and
                // loop id "2000" through the three extractors.
                if (newLoop.getPositionNumber() == null || newLoop.getPositionNumber().length() == 0) {
                    // this is not set yet, so figure it out from the descr.
                    newLoop.setPositionNumber(
                            getPositionNumberFromString(newLoop.getDescription()));
                }

                if (newLoop.getSegmentId() == null || newLoop.getSegmentId().isEmpty()) {
                    newLoop.setSegmentId(getSegmentIdFromString(newLoop.getDescription()));
                }
                if (newLoop.getLoopId() == null || newLoop.getLoopId().isEmpty()) {
                    newLoop.setLoopId(getLoopIdFromString(newLoop.getDescription()));
                }
            }
        }
    }

    /**
     * Compatibility logic for older EDI templates: fills in a missing EDI element id
     * of a field from its description.
     *
     * @param newField The field to update
     */
    private void updateEDIProperties(Field newField) {
        // For example, description "N1-01-Name" gives element id "01".
        if (updateForEDIOutboundValidation) {
            if (newField.getElementID() == null || newField.getElementID().length() == 0) {
                // this is not set yet, so figure it out from the descr.
                newField.setElementID(getElementIdFromString(newField.getDescr()));
            }

        }
    }



    /**
     * Splits a CODES string on the record separator (U+001E). A string without any separator
     * yields an empty list. StringTokenizer skips empty tokens, so "A␞␞B" gives [A, B].
     */
    public static ArrayList  parseCodeListRemoveString(String theString) {
        ArrayList retList = new ArrayList();

        if (theString == null || !theString.contains("\u001e")) {
            return retList;
        }

        StringTokenizer tokenizer = new StringTokenizer(theString, "\u001e");
        while (tokenizer.hasMoreTokens()) {
            String code = tokenizer.nextToken();
            retList.add(code);
        }

        return retList;
    }


    /**
     * Builds a map from code to description. Pairs are split on the record separator (U+001E), and
     * each pair is split at its first unit separator (U+001F). For example, "01␟First␞02" gives
     * {01=First, 02=null}. A repeated code keeps its last description.
     */
    public static HashMap  parseCodeListAddString(String theString) {
        HashMap retMap  = new HashMap();
        if (theString == null) {
            return retMap;
        }

        // a single code, optionally followed by its description
        if (!theString.contains("\u001e")) {
            String code;
            String desc;
            // With no separator the whole string is one entry. For example, "X" gives {X=null} and
            // "X␟Desc" gives {X=Desc}.
            int descPos = theString.indexOf("\u001f");
            if (descPos > -1) {
                code = theString.substring(0, descPos);
                desc = theString.substring(descPos + 1);
            } else {
                code = theString;
                desc = null;
            }
            retMap.put(code, desc);
        } else {
            StringTokenizer tokenizer = new StringTokenizer(theString, "\u001e");
            while (tokenizer.hasMoreTokens()) {
                String codeDescPair = tokenizer.nextToken();
                String code;
                String desc;

                int descPos = codeDescPair.indexOf("\u001f");
                if (descPos > -1) {
                    code = codeDescPair.substring(0, descPos);
                    desc = codeDescPair.substring(descPos + 1);
                } else {
                    code = codeDescPair;
                    desc = null;
                }
                retMap.put(code, desc);
            }
        }


        return retMap;
    }



    /**
     * Builds a condition tree recursively. Each object in the CONDITION array becomes a child
     * condition, and anything else in that array is skipped.
     */
    public Condition parseCondition(JSONObject inCondNode) {
        Condition condition = new Condition(getAttribs(inCondNode));
        condition.structureIndex = structureIndex++;


        if (inCondNode.containsKey("CONDITION")) {
            JSONArray childNodes = (JSONArray) inCondNode.get("CONDITION");
            childNodes.forEach(child ->{
                if(child instanceof  JSONObject)
                    condition.getConditionList().add(parseCondition((JSONObject)child));
            });
        }
        return condition;
    }

    /**
     * High level method that checks if template is loaded and calls
     * processLoop to process all loops.
     * @param relation The relation to process
     * @return Templated Data
     */
    public String parseRelation(Relation relation) throws BridgeGateException {
        String tempString = "";
        // Unlike the header and trailer paths, processing continues in the same call after the
        // template is read.
        if (!docParsed)
            readTemplate(false);
        // Read again because a parse may have replaced templateHeader.
        fileType = (String)templateHeader.get("FILETYPE");

        // A process-last body is left for processLast.
        if (! body.isProcessLast()) {
            tempString = processLoop(relation, body);
        }
        // The data depot record for this transaction and outbound is written even when the body is
        // left for processLast.
        DataDepotPersister.getInstance().writeRecord(wfSession.getTransaction().
                getTransactionId(),false, getOutboundId());
        // Returns "" when the body was skipped, and otherwise the null that processLoop returns.
        // The output itself goes through the aggregator.
        return tempString;


    }

    /**
     * Low Level method to process a loop.
     * @param relation The relation that is being processed
     * @param loop The loop to process
     * @return Template output
     */

    public String processLoop(Relation relation, Loop loop) throws BridgeGateException {

        // A testing session can stop translation before and after each loop run, and
        // BridgeGateException("DEBUG_STOP") ends processing at that point.
        if (wfSession.getTestingSession() != null) {
            if (wfSession.getTestingSession().notify(this,
                    TestingEvent.PRE_TRANSLATE_EXECUTION, "PRE") == TestingSession.STOP) {
                throw new BridgeGateException("DEBUG_STOP");
            }
        }


        // One processor serves header, body and trailer runs, so every call sets its collaborators
        // again instead of relying on an earlier run.
        oblp.setRelation(relation);
        oblp.setMasterVariableMap(masterVariableMap);
        oblp.setTemplateHeader(templateHeader);
        oblp.setStatusContainer(statusContainer);
        oblp.setDataAggregator(outDataAggregator);
        oblp.setWfSession(wfSession);
        oblp.setStatic(isStatic);
        oblp.setLargeTranslateOption(largeTranslateOption);
        loopInfoMap.clearEndedLoopFlagFromLoopInfoForClearingRelation(); // This is done to handle the endLoop for the Root Loop of clearing relation in case the root loop is an object
        oblp.setLoopInfoForClearingRelationContainer(loopInfoMap);
        oblp.init();
        // For HL7, unless inbound delimiters take over, the field delimiter and encoding
        // characters go into the session for lookups. They are appended in the order group
        // separator, repetition, escape, subcomponent. For example, "^", "~", "\", "&" give
        // "^~\&". A missing key appends the text "null".
        if ("HL7".equals(oblp.getDataAggregator().getDataType().getDataTypeString())) {
            if (!"TRUE".equalsIgnoreCase( (String)templateHeader.get("OVERRIDE_WITH_INBOUND_DEL"))) {
                //Set the delimiter value in the session variable for the translation lookups
                wfSession.putSessionVar(wfItemId, "IN_FIELD_DELIMITER", templateHeader.get("DELIMITER"));
                StringBuffer delimString = new StringBuffer().append(templateHeader.get("GROUP_SEPARATOR"))
                        .append(templateHeader.get("REPETITION_DELIMITER"))
                        .append(templateHeader.get("ESCAPE_CHARACTER"))
                        .append(templateHeader.get("SUBCOMPONENT_DELIMITER"));
                wfSession.getSessionVarMap(wfItemId).put("HL7_ENCODING_CHARACTERS", delimString.toString());
            }
        } else if ("EDI".equals(oblp.getDataAggregator().getDataType().getDataTypeString())){
            //Set the EDI version and transaction set in the session variables
            wfSession.putSessionVar(wfItemId, "OUT_EDI_VERSION", templateHeader.get("FILETYPE_VERSION"));
            wfSession.putSessionVar(wfItemId, "OUT_TRANS_SET", templateHeader.get("TXN_SET_TYPE"));
        }

        if (Log.isDebug(getClass()))
            Log.debug(getClass(),() -> "Processing Loop... " + loop.toString(false) + " Outer Relation=" +
                    relation.hashCode());
        // Process Relation

        oblp.processLoop(relation, loop, true, rootLSV);

        try {
            if (Log.isDebug(getClass()))
                Log.debug(
                        getClass(),() -> "Processing Loop...  " + loop.toString(false) + "Exiting Rec Num=" +
                        relation.getRecordNumber());
        } catch (Exception e) {
            Log.debug(getClass(), e.toString());
        }
        // The 997 body is marked complete after any processed loop, including header and trailer
        // loops.
        if (getTemplateHeader().get("is997") != null) {
            setHas997BodyCompleted(true);
        }

        // Custom DB result sets and the outer relation are released so they are not kept between
        // runs.
        oblp.clearCustomDBResultSets();
        oblp.setRelation(null);   // removing the outer relation to decrease the memory consumption

        Log.debug(getWfKey(),getClass() ,() -> "PROCESS " + oblp.getLoopCount() + " LOOPS" );

        if (wfSession.getTestingSession() != null) {
            if (wfSession.getTestingSession().notify(this,
                    TestingEvent.POST_TRANSLATE_EXECUTION, "POST") == TestingSession.STOP) {
                throw new BridgeGateException("DEBUG_STOP");
            }
        }


        // Output is written through the aggregator, so the return value carries nothing.
        return null;
    }

    public  void updateFileContentBuffer(String templateFile) throws IOException {

        try (FileInputStream fs = new FileInputStream(templateFile)) {
            StringBuilder buff = new StringBuilder();
            int n;
            byte[] byteBuffer = new byte[2048];
            while ((n = fs.read(byteBuffer)) != -1) {
                buff.append(new String(byteBuffer, 0, n));
                byteBuffer = new byte[2048];
            }
        }
    }

    /**
     * Reads the template bytes through the cache, which loads them on a miss, and parses them as
     * UTF-8. A missing or empty template is only logged. Any other failure records a processing
     * error and sets the session failure flag when a status container exists.
     */
    public void readTemplate(boolean cache){
        try {
                if(templateFile != null && templateFile.length() > 0 ){
               byte[] templateDataStr = templateFileCache.get(templateFile);
                if (templateDataStr == null || templateDataStr.length == 0){
                    throw new FileNotFoundException("Template file not found: " + templateFile) ;
                }
                   // The cached bytes are decoded as UTF-8 whatever the ENCODING attribute says.
                   readTemplate(new String(templateDataStr, StandardCharsets.UTF_8));
                }
        } catch (FileNotFoundException fe) {
            Log.debug(getWfKey(), getClass(),"Template file not found: " + templateFile,fe);
        } catch (Exception e) {
            Log.debug(getWfKey(), getClass(),"Error in readTemplate.");
            Log.error(getWfKey(), getClass(),e.getMessage(),e);
            String err = "";
            if (e.getMessage() != null) {
                err = e.getMessage();
            }
            if (statusContainer != null) {
                statusContainer.addProcessingError(LocalizedText.encodeKey("ERR_IN_READTEM_")
                        + err);
                wfSession.setProcessingFailure(true);
            }
        }
    }

    /**
     * A blank string throws a RuntimeException, which is not caught here. Otherwise the parse
     * state is reset first, so a second read never adds to the trees from an earlier read. itp and
     * the flags derived from the inbound template are not reset here.
     */
    public void readTemplate(String templateJson) {

        if (templateJson == null || templateJson.trim().isEmpty()) {
            String errorMsg = LocalizedText.getLocalizedString("ERR_TEMPLATE_FILE_NOT_FOUND_OR_EMPTY");
            Log.error(getClass(), errorMsg);
            throw new RuntimeException(errorMsg);
        }
        // structureIndex starts again from 1 with the fresh trees.
        body = new Loop();
        structureIndex = 1;
        templateHeader = new LinkedHashMap();
        fileHeaderLoop = new Loop();
        fileFooterLoop = new Loop();
        masterVariableMap = new HashMap();
        loopMap = new HashMap();

        try {
            JSONObject jsonObject = (JSONObject) new JSONParser().parse(templateJson);
            loadFromJSON((JSONObject)jsonObject.get("TEMPLATE"));
            // loadFromJSON logs and swallows its own exceptions, so reaching this point does not
            // mean every section parsed.
            docParsed = true;
            // our cache expires every 5 min.
            templateHeaderCache.put(templateFile, getTemplateHeader());
            // getOutboundTemplate must be set here, or this line throws into the catch below.
            outboundId = getOutboundTemplate().getOutboundId();


            // A missing BUILD, or the value "######", marks the template as old. Otherwise the
            // build number decides.
            String buildStr = (String) templateHeader.get("BUILD");
            if (buildStr != null && (!buildStr.equals("######"))){
                int buildInt = 0;
                try {
                    // A non-numeric build stays 0. That value is below both limits, so
                    // saveTemplate is set, and the template is old only if BUILD starts with "0".
                    Integer buildValue = Integer.valueOf(buildStr);
                    buildInt = buildValue.intValue();
                } catch (Throwable t) {
                  /* Do nothing if we have a parsing error */
                }
                // For example, "070000" parses to 70000, which is below 70320 and starts with "0",
                // so the template is old and also saved. "120903" only sets saveTemplate.
                if (buildInt < 70320 && buildStr.startsWith("0")) {
                    isOldTemplate = true;
                }
                if (buildInt < 120904) {
                    saveTemplate = true;
                }

            } else {
                isOldTemplate = true;
            }

            // Get the name of the inbound template.
            // The dependencies are always in the same location as the output file
            String inTemplateName = (String) templateHeader.get("DEPENDENCIES");

            // DEPENDENCIES names the inbound template. The file is looked up under the account
            // part of this template's location with a ".json" suffix.
            if (inTemplateName != null) {
                // When any comma sits past index 1, the last character is dropped. For example,
                // "ORDERS_IN," becomes "ORDERS_IN".
                int ix = inTemplateName.lastIndexOf(',');
                if (ix > 1) {
                    inTemplateName = inTemplateName.substring(0, inTemplateName.length() - 1);
                }


                String outLocation = outboundTemplate.getTemplateLocation();
                // For example, location "acct1/out" gives "acct1/ORDERS_IN.json". A location
                // without "/" is used whole, so "acct1" gives "acct1/ORDERS_IN.json".
                int idx1 = outLocation.indexOf("/");
                if (idx1 == -1) {
                    // no account
                    inTemplateName = outLocation + "/" + inTemplateName + ".json";
                } else {
                    String accountName = outLocation.substring(0, idx1);
                    inTemplateName = accountName + "/" + inTemplateName + ".json";
                }
                // An existing inbound parser is reused when getInputTemplateParser returns one,
                // and otherwise a new one reads the inbound template here.
                itp = getInputTemplateParser(inTemplateName);

                Map inTempHdr = null;
                if (itp == null) {
                    // create a new instance since we did not find an existing parser
                    itp = new InputTemplateJSONParser(wfSession);
                    itp.readTemplate(new Record(), new HashMap(),
                            inTemplateName,
                            new HashMap(), new HashMap(), true);

                }

                // The inbound FILETYPE decides whether XML or HL7 handling applies to mapping.
                inTempHdr = itp.getTemplateHeader();
                if (inTempHdr != null) {
                    inboundFileType = (String) inTempHdr.get("FILETYPE");
                    if ("XML" == inboundFileType) {
                        isInboundXML = true;
                    } else if ("HL7" == inboundFileType) {
                        isInboundHL7 = true;
                    }
                }



                // Parents are rewritten before the mapping search below, so the search sees the
                // rewritten parent strings.
                if (isOldTemplate || (isInboundXML && saveTemplate)) {
                    // fix up bad parents from old bad processing
                    fixParents(inTempHdr);
                }

                fileType = (String)templateHeader.get("FILETYPE");

                // Relate all inbound record types to the output records.
                populateInboundMappingRecords(fileHeaderLoop, itp.getBody());
                // Header, body and trailer are each resolved against the inbound body, and the
                // trading partner fields are resolved after them.
                populateInboundMappingRecords(body, itp.getBody());
                populateInboundMappingRecords(fileFooterLoop, itp.getBody());

                populateInboundMappingForTradingPartnerKeys();

            } else {
                // With no dependency, an empty inbound parser is used, so the mapping searches run
                // against its body.
                itp = new InputTemplateJSONParser();

                // Relate all inbound record types to the output records.

                populateInboundMappingRecords(fileHeaderLoop, itp.getBody());
                populateInboundMappingRecords(body, itp.getBody());
                populateInboundMappingRecords(fileFooterLoop, itp.getBody());


                populateInboundMappingForTradingPartnerKeys();

            }



        } catch (Exception e) {
            Log.debug(getWfKey(), getClass(),"Error in readTemplate.");
            Log.error(getWfKey(), getClass(),e.getMessage(),e);
            String err = "";
            if (e.getMessage() != null) {
                err = e.getMessage();
            }
            // Errors are recorded only when a status container exists, and wfSession must then be
            // present too.
            if (statusContainer != null) {
                statusContainer.addProcessingError(LocalizedText.encodeKey("ERR_IN_READTEM_") + err);
                wfSession.setProcessingFailure(true);
            }
        }

        try {
            // saveReportableFields and saveTemplate come from the superclass or from the BUILD
            // check above. When saveTemplate is set, the template is written back to its own
            // location through OutboundTemplateMaintenance.
            if (this.saveReportableFields) this.saveReportableFields();
            if (saveTemplate) {
                OutboundTemplateMaintenance outMaint = new OutboundTemplateMaintenance();

                outMaint.initFromOTJSONParser(this);
                outMaint.setFileName(outboundTemplate.getTemplateLocation() + "/" +
                        outboundTemplate.getTemplateFileName());
                outMaint.saveTemplate();
            }
        } catch (Throwable th) {
            // Any failure while saving is logged and never reaches the caller.
            Log.error(getWfKey(), getClass(), "Unable to save template.");
        }

    }

    /**
     * Resolves each trading partner key field against the inbound body, but only when the header
     * has such fields and the session has an account.
     */
    private void populateInboundMappingForTradingPartnerKeys() {
        ArrayList<?> tpKeyList = (ArrayList) templateHeader.get("TRADING_PARTNER_FIELDS");
        if ( tpKeyList != null && wfSession != null && wfSession.getAccount() != null) {
            Field       field   = null;
            Iterator<?> itr     = tpKeyList.iterator();
            while (itr.hasNext()) {
                field   = (Field) itr.next();
                populateInboundMappingRecordsForField(field, itp.getBody());
            }
        }
    }




    /**
     * This method populates the inner inbound record types and the field inbound records (inboundMappingRecord) for the outbound loop, fields, plugins, variables etc...
     * @param loop
     * @param innerRec
     */
    private void populateInboundMappingRecords(Loop loop, Record innerRec) {
        // Finds the inbound record that matches this loop, trying innerRec first and then the
        // inbound body. The parent list is walked from the loop's parent string and source name,
        // and the walk stops at the first record type that resolves. A repeating field of that
        // type in the previous record also counts as a match.
        String recType = null;
        Record currentInnerRec = innerRec;
        List<Record> recordList = new ArrayList<Record>();
        recordList.add(innerRec);
        // When innerRec is not the inbound body, the body is tried as a second candidate.
        if (innerRec != this.itp.getBody())
            recordList.add(this.itp.getBody());

        Iterator<Record> recIterator = recordList.iterator();

        while (recIterator.hasNext()) {
            Record candidateRec = recIterator.next();
            currentInnerRec = candidateRec;


            Record previousInnerRec = null;
            // The record type list comes from RelationUtil.getParentList for the loop's parent
            // string and source name.
            ArrayList recTypeList = RelationUtil.getParentList(loop.getParentString(), loop.getLoopSourceName());
            // Loops without a source name do no search. They pass over every candidate, so their
            // items end up resolved against the last candidate, the inbound body.
            if (loop.getLoopSourceName() != null && !loop.getLoopSourceName().trim().equals("")) {
                boolean found = false;
                Iterator rTypeItr = recTypeList.iterator();
                while (rTypeItr.hasNext()) {
                    recType = (String) rTypeItr.next();
                    // "NONE" entries in the parent path are skipped rather than looked up.
                    if (recType.equals("NONE")) continue;
                    if (currentInnerRec != null) {
                        previousInnerRec = currentInnerRec;
                        // Each step goes one level deeper, and previousInnerRec keeps the level
                        // that holds the current type.
                        currentInnerRec = currentInnerRec.getRecordByType(recType);
                    } else {
                        continue;
                    }
                    if (currentInnerRec != null) {
                        found = true;
                        break;
                    } else {
                        // When the type is not a record, a repeating field or field group of that
                        // map name in the previous record still counts as the match, and that
                        // record is used.
                        if (checkIfMappingFoundInRepeatingField(previousInnerRec, recType)) {
                            found = true;
                            currentInnerRec = previousInnerRec;
                            break;
                        }
                    }
                }
                // The first candidate that matches wins, and the later ones are not tried.
                if (found) {
                    loop.setInboundMappingRecord(currentInnerRec);
                    break;
                } else {
                    Log.debug(this.getClass(), "Inbound Record Not found for recordType" + " " + recType);
                }
            }

        }
        // With no record found, the loop's items are resolved against the inbound body.
        if (currentInnerRec == null)
            currentInnerRec = itp.getBody();
        // recType is the last type tried in the search above, or null when no search ran.
        populateInboundMappingRecordsForFieldList(loop.getFieldList(), currentInnerRec, recType);
        populateInboundMappingRecordsForFieldList(loop.getAttributeList(), currentInnerRec, recType);

        // A loop's own field is resolved against the same record as its field list.
        if (loop.getField() != null)
            populateInboundMappingRecordsForField(loop.getField(), currentInnerRec);

        populateInboundMappingRecordsForLoopOverValue(loop, currentInnerRec);

    }

    /**
     * A loop of type RECORD_LOOP_CONTROL gets a synthetic field describing its source: parent,
     * work item location, record type and map name. This lets the loop-over value be resolved like
     * any other field.
     */
    private void populateInboundMappingRecordsForLoopOverValue(Loop loop, Record innerRec) {
        if (loop.getType() == "RECORD_LOOP_CONTROL") {
            Field tempField = new Field();
            tempField.setParent(loop.getSourceTypeParent());
            tempField.setWfItemLocation(loop.getWfItemLocation());
            tempField.setParentLoop(loop);
            tempField.setRecordType(loop.getSourceType());
            tempField.setMapName(loop.getLoopSourceName());
            loop.setFieldForLoopOverValue(tempField);

            populateInboundMappingRecordsForField(tempField, innerRec);
        }
    }

    /**
     * previousInnerRec is never null here, because the caller sets it before descending.
     */
    private boolean checkIfMappingFoundInRepeatingField(Record previousInnerRec, String recType) {
        boolean found = false;
        TemplateItem templateItem = previousInnerRec.getChildByMapName(recType);
        if (templateItem == null)
            found = false;
        if (templateItem instanceof Field) {
            found = ((Field) templateItem).isRepeatingField();
        }
        else if (templateItem instanceof FieldGroup) {
            found = ((FieldGroup)templateItem).isRepeatingField();
        }
        return found;
    }

    /**
     * Dispatches each template item to the matching resolver, against the same inbound record.
     * Loops recurse through populateInboundMappingRecords, and conditional fields resolve their
     * condition, then the if list, then the else list.
     */
    private void populateInboundMappingRecordsForFieldList(ArrayList fieldList, Record innerRec,String recType) {
        if (innerRec == null) return;
        if (fieldList != null) {
            Iterator itr = fieldList.iterator();
            while (itr.hasNext()) {
                Object tmpObj = itr.next();
                if (tmpObj instanceof Loop) {
                    populateInboundMappingRecords((Loop) tmpObj, innerRec);
                } else if (tmpObj instanceof ConditionalFields) {
                    ConditionalFields conditionalFields = (ConditionalFields) tmpObj;
                    // Now relate the inbound record type for the condition
                    populateInboundMappingRecordsForField(conditionalFields.getCondition(), innerRec);
                    populateInboundMappingRecordsForFieldList(conditionalFields.getFieldList(), innerRec,recType);
                    populateInboundMappingRecordsForFieldList(conditionalFields.getElseFieldList(), innerRec,recType);

                } else if (tmpObj instanceof Field) {
                    populateInboundMappingRecordsForField((Field) tmpObj, innerRec);
                } else if (tmpObj instanceof TrackingReportItem) {
                    populateInboundMappingRecordsForTrackingReportItem((TrackingReportItem) tmpObj, innerRec);
                } else if (tmpObj instanceof Variable) {
                    populateInboundMappingRecordsForField(((Variable) tmpObj).getField(), innerRec);
                } else if (tmpObj instanceof VariableList) {
                    populateInboundMappingRecordsForVariableList((VariableList) tmpObj, innerRec);
                } else if (tmpObj instanceof  VariableCollection) {
                    populateInboundMappingRecordsForField((VariableCollection) tmpObj, innerRec);

                }else if (tmpObj instanceof Plugin || tmpObj instanceof CustomDBField) {
                    populateInboundMappingRecordsForField((Plugin) tmpObj, innerRec);
                }
            }

        }
    }


    /**
     * Public entry for a condition. It resolves against the inbound body, or null when no inbound
     * parser exists yet.
     */
    public void populateInboundMappingRecordsForField(Condition condition) {
        populateInboundMappingRecordsForField(condition, (this.itp == null) ? null : this.itp.getBody());
    }

    /**
     * Child conditions are resolved first. Then each operand that names a record type other than
     * CONSTANT is resolved against innerRec.
     */
    private void populateInboundMappingRecordsForField(Condition condition, Record innerRec) {
        if (condition != null) {
            if (condition.getConditionList().size() > 0) {
                Iterator itr = condition.getConditionList().iterator();
                while (itr.hasNext()) {
                    Condition nextCondition = (Condition) itr.next();
                    populateInboundMappingRecordsForField(nextCondition, innerRec);
                }
            }

            if (condition.getValueField1() != null && condition.getValueField1().getRecordType() != null && !condition.getValueField1().getRecordType().equals("CONSTANT")) {
                populateInboundMappingRecordsForConditionValueField(condition, condition.getValueField1(), innerRec, 1);
            }
            if (condition.getValueField2() != null && condition.getValueField2().getRecordType() != null && !condition.getValueField2().getRecordType().equals("CONSTANT")) {
                populateInboundMappingRecordsForConditionValueField(condition, condition.getValueField2(), innerRec, 2);
            }

        }
    }

    /**
     * After the operand is resolved, its parent may have changed. The condition's parent string
     * for that operand (the first or the second) is updated to match.
     */
    private void populateInboundMappingRecordsForConditionValueField(Condition condition, Field valueField, Record innerRec, int valueFieldCount) {
        if (valueField != null && valueField.getRecordType() != null && !valueField.getRecordType().equals("CONSTANT")) {
            populateInboundMappingRecordsForField(valueField, innerRec);
            try {
                if (valueFieldCount == 2) {
                    if (valueField.getParent() != null && !valueField.getParent().equals(condition.getParentString2())) {
                        condition.setParentString2(valueField.getParent());
                    }
                } else {
                    if (valueField.getParent() != null && !valueField.getParent().equals(condition.getParentString())) {
                        condition.setParentString(valueField.getParent());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.debug(this.getClass(), "Value Field " + valueFieldCount + " " + valueField.isInboundMappingForFieldFound());
        }
    }
    /**
     * Each field derived from the collection's variables is resolved, and then loses ALL_AS_STRING
     * when its inbound match does not repeat.
     */
    private void populateInboundMappingRecordsForField(VariableCollection vc, Record innerRec) {
        for(Field field : vc.getFieldListFromVariables()) {
            TemplateItem templateItem = populateInboundMappingRecordsForField(field, innerRec);
            removeAllAsStringIfInboundIsNotRepeating(templateItem, field);
        }
    }

    private void populateInboundMappingRecordsForVariableList(VariableList vl, Record innerRec) {
        for(Object obj : vl) {
            if (obj instanceof Variable) {
                populateInboundMappingRecordsForVariable((Variable) obj, innerRec);
            }
        }
    }

    /**
     * The variable's field map gets the field's resolved parent, so the PARENT entry matches the
     * field after resolution.
     */
    private void populateInboundMappingRecordsForVariable(Variable v, Record innerRec) {
        TemplateItem templateItem = populateInboundMappingRecordsForField(v.getField(), innerRec);
        try {
            if (v.getField()!=null && v.getField().getParent() != null && !(v.getFieldMap().containsKey("PARENT") && v.getField().getParent().equals(v.getFieldMap().get("PARENT")))) {
                v.getFieldMap().put("PARENT", v.getField().getParent());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        removeAllAsStringIfInboundIsNotRepeating(templateItem, v.getField());
    }

    /**
     * ALL_AS_STRING is cleared when the matched inbound field does not repeat. For a field inside
     * a field group, it is cleared when the match has a parent field name.
     */
    private void removeAllAsStringIfInboundIsNotRepeating(TemplateItem templateItem, Field field) {
        if (templateItem != null && templateItem instanceof Field) {
            if (templateItem instanceof Field) {
                Field tmpField = (Field) templateItem;
                if (field.getMapRepetitionIndex() != null && field.getMapRepetitionIndex().equals("ALL_AS_STRING")) {

                    if (tmpField.isInFieldGroup()) {
                        if (tmpField.getParentFieldName() != null) {
                            field.setMapRepetitionIndex(null);
                        }
                    } else {
                        if (!tmpField.isRepeatingField()) {
                            field.setMapRepetitionIndex(null);
                        }
                    }
                }

            }
            if (templateItem instanceof FieldGroup) {
                FieldGroup tmpFieldFG = (FieldGroup) templateItem;
                if (field.getMapRepetitionIndex().equals("ALL_AS_STRING") && !tmpFieldFG.isRepeatingField()) {
                    field.setMapRepetitionIndex(null);
                }
            }
        }
    }

    /**
     * Only inbound plugin arguments are resolved. Outbound arguments are left untouched.
     */
    private void populateInboundMappingRecordsForField(Plugin plugin, Record innerRec) {
        Iterator itr = plugin.getInboundFieldList().iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            Log.debug(this.getClass(), "plugin obj ~" + obj.toString());
            if (obj instanceof Field) {
                Log.debug(this.getClass(), "plugin obj ~" + ((Field) obj).getMapName());

                populateInboundMappingRecordsForField((Field) obj, innerRec);
            }
        }
    }


    /**
     * Each tracking report field is resolved and stored back into its TrackingReportField.
     */
    private void populateInboundMappingRecordsForTrackingReportItem(TrackingReportItem tri, Record innerRec) {
        Iterator itr = tri.getTrackingReportFieldList().iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            Log.debug(this.getClass(), "TrackingReportItem obj ~" + obj.toString());
            if (obj instanceof TrackingReportField) {
                Log.debug(this.getClass(), "TrackingReportItem obj ~" + ((TrackingReportField) obj).getField().getMapName());
                Field trfField = ((TrackingReportField) obj).getField();
                populateInboundMappingRecordsForField(trfField, innerRec);
                ((TrackingReportField) obj).setField(trfField);
            }
        }
    }


    /**
     * Resolves one field and returns the matched inbound item, or null. Fields without a record
     * type are skipped, and a missing field type becomes ALPHA. Inbound items are searched in this
     * order: direct in innerRec, direct in the inbound body, deep in innerRec, deep in the inbound
     * body.
     */
    private TemplateItem populateInboundMappingRecordsForField(Field field, Record innerRec) {
        TemplateItem foundTemplateItem = null;
        if (field != null && field.getRecordType() != null) {
            if (field.getFieldType() == null) {
                field.setFieldType("ALPHA");
            }

            if (field.isInboundItem()) {
                foundTemplateItem = findFieldMappingInRecord(field, innerRec);
                if (foundTemplateItem == null)
                    foundTemplateItem = findFieldMappingInRecord(field, itp.getBody());

                if (foundTemplateItem == null) {
                    foundTemplateItem = findFieldMappingInRecordDeep(field, innerRec);
                    if (foundTemplateItem == null) {
                        foundTemplateItem = findFieldMappingInRecordDeep(field, itp.getBody());
                    }
                }

                // set the outbound parent to inbound parent if outbound parent is 'NONE'
                try {
                    // Only a Field match can change the outbound parent. A FieldGroup or Record
                    // match leaves it as it is.
                    if ( foundTemplateItem != null &&  foundTemplateItem instanceof Field ) {
                        String inboundParent = ((Field) foundTemplateItem).getParent();
                        String outboundParent = field.getParent();
                        String newOutboundParent = ((Field) foundTemplateItem).getParentStringSimple();
                        inboundParent = inboundParent == null ? "" : inboundParent;
                        outboundParent = outboundParent == null ? "" : outboundParent;
                        newOutboundParent = newOutboundParent == null ? "": newOutboundParent;


                        // When the parents differ and the outbound parent is "NONE" in non-XML
                        // output, the inbound field's simple parent is used. For example, "NONE"
                        // becomes "HDR␞LINE".
                        if (!inboundParent.equals(outboundParent) &&
                                !outboundParent.equals(newOutboundParent)) {

                            if (outboundParent.equals("NONE") &&
                                    fileType != null &&
                                    !fileType.equals("XML")) {
                                field.setParent(newOutboundParent);
                            }
                        }
                        // A simple parent that equals "NONE␞" plus the outbound parent, ignoring
                        // case, is adopted. For example, outbound "HDR" becomes "NONE␞HDR".
                        if (newOutboundParent.equalsIgnoreCase("NONE\u001e" + outboundParent)) {
                            field.setParent(newOutboundParent);
                        }
                    }
                } catch (Exception e) {
                    Log.debug(this.getClass(), "Error in POpulate Field while trying to fix parent");
                    e.printStackTrace();
                }

            }

            // XML output marks every field with a record type as found, whether or not a match
            // exists.
            if (foundTemplateItem != null) {
                    field.setInboundMappingForFieldFound(true);
            }
            if (fileType != null && fileType.equals("XML")){
                field.setInboundMappingForFieldFound(true);
            }
        }
        return foundTemplateItem;

    }

    /**
     * Looks up the record by type along the field's simple parent path. For XML inbound it falls
     * back to the namespace-trimmed path. A Field or FieldGroup child with the field's map name is
     * returned. For a dynamic inbound field with no such child, the record itself is returned.
     */
    private TemplateItem findFieldMappingInRecord(Field field, Record rec) {
        TemplateItem foundTemplateItem = null;
        if (field.getRecordType() == null)
            return foundTemplateItem;
        Record innerRec = rec.getRecordByTypeWithFieldGroup(field.getRecordType(), field.getParentStringSimple().trim(), true);

        if ( innerRec == null && inboundFileType != null && inboundFileType.equals("XML")) {
            innerRec = findFieldMappingInRecordForXML(field, rec);
        }

        if (innerRec != null) {

            TemplateItem templateItem = innerRec.getChildByMapNameFromRecords(field.getMapName());
            if (templateItem != null) {
                    if (templateItem instanceof Field || templateItem instanceof FieldGroup) {
                        foundTemplateItem = templateItem;
                    }
            } else if (field.isInboundItem() && field.isInboundDynamicField(field.getMapName())) {
                    foundTemplateItem = innerRec;
            }
        }
        return foundTemplateItem;
    }

    /**
     * First the full parent path is tried. Then, if the path has a record separator, the last
     * segment is dropped. For example, "ROOT␞ORDER␞ns" is retried as "ROOT␞ORDER".
     */
    private Record findFieldMappingInRecordForXML(Field field, Record rec) {
        Record innerRec = null;
        String parent = field.getParentStringSimple().trim();
        innerRec =  rec.getRecordByType(field.getRecordType(), parent, true);
        if (innerRec == null && parent.contains("\u001e")) {
            // try to get removing the namespace (last record type in the parent string)
            innerRec = rec.getRecordByType(field.getRecordType(),parent.substring(0,parent.lastIndexOf("\u001e")), true);
        }
        return innerRec;
    }

    //Deep search
    private TemplateItem findFieldMappingInRecordDeep(Field field, Record rec) {
        // Ignores the parent path. It uses the record of that type that getRecordByTypeDeep
        // returns and looks the map name up among that record's direct children.
        TemplateItem foundTemplateItem = null;
        if (field.getRecordType() != null) {
            Record innerRec = rec.getRecordByTypeDeep(rec, field.getRecordType());
            if (innerRec != null) {

                TemplateItem templateItem = innerRec.getChildByMapName(field.getMapName());
                if (templateItem != null) {
                        if (templateItem instanceof Field || templateItem instanceof FieldGroup) {
                            foundTemplateItem = templateItem;
                        }
                }
            }
        }
        Log.debug(this.getClass(), "Getting from Deep " +  field.getMapName() + "~" + field.getParentStringSimple() + "~" +foundTemplateItem );
        return foundTemplateItem;
    }

    /**
     * Runs the parent rewrite over header, body and trailer with the inbound header, which
     * supplies the namespace preservation flag.
     */
    public void fixParents(Map inTempHdr) {
        fixParents(fileHeaderLoop,inTempHdr);
        fixParents(body,inTempHdr);
        fixParents(fileFooterLoop, inTempHdr);
    }

    public void fixParents(Loop loop, Map inTempHdr) {
        if (loop != null) {
            // The loop type loses its namespace prefix, and its parent string is rebuilt from the
            // stripped types.
            String[] splitVal = splitNamespace(loop.getType());
            loop.setType(splitVal[0]);
            loop.setParentString(fixParentStringNameSpaces(loop.getParentString(), loop.getType()));

            Field field = loop.getField();
            if (field != null) {
                fixField(field, inTempHdr);
            }
            if (loop.getFieldList()!= null) {
                fixFields(loop.getFieldList(), inTempHdr);
            }
        }

    }

    /**
     * Walks every kind of item that carries inbound fields and applies fixField to each. Items of
     * any other kind are only logged.
     */
    public void fixFields(ArrayList fieldList, Map inTempHdr) {
        Iterator itr = fieldList.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            if (obj instanceof Loop) {
                fixParents((Loop)obj, inTempHdr);
            } else if (obj instanceof Field) {
                fixField((Field)obj, inTempHdr);
            } else if (obj instanceof CustomDBField) {
                fixFields(((CustomDBField)obj).getInboundFieldList(), inTempHdr);
                fixFields(((CustomDBField)obj).getOutboundFieldList(), inTempHdr);
            } else if (obj instanceof Plugin) {
                fixFields(((Plugin)obj).getInboundFieldList(), inTempHdr);
                fixFields(((Plugin)obj).getOutboundFieldList(), inTempHdr);
            } else if (obj instanceof Variable) {
                fixField(((Variable)obj).getField(), inTempHdr);
            } else if ((obj instanceof VariableList)) {
                VariableList varList = (VariableList) obj;
                Iterator varItr = varList.iterator();
                while (varItr.hasNext()) {
                    Variable tempVariable = (Variable) varItr.next();
                    fixField(tempVariable.getField(), inTempHdr);
                 }
            } else if ((obj instanceof TrackingReportItem)) {
                TrackingReportItem tri = (TrackingReportItem) obj;
                Iterator triItr = tri.getTrackingReportFieldList().iterator();
                while (triItr.hasNext()) {
                    TrackingReportField tempTrf = (TrackingReportField) triItr.next();
                    fixField(tempTrf.getField(), inTempHdr);
                }
            } else if ((obj instanceof ConditionalFields)) {
                ConditionalFields cf = (ConditionalFields)obj;
                fixCondition(cf.getCondition(), inTempHdr);
                fixFields(cf.getFieldList(), inTempHdr);
                fixFields(cf.getElseFieldList(), inTempHdr);
            } else if ((obj instanceof Plugin)) {
                fixFields(((Plugin)obj).getInboundFieldList(), inTempHdr);
                fixFields(((Plugin)obj).getOutboundFieldList(), inTempHdr);
            } else if (obj != null) {
                Log.debug(getWfKey(), getClass(),"Unknown object found in field list:");
                Log.debug(getWfKey(), getClass(), obj.toString());
            }
        }
    }

    public void fixCondition(Condition condition, Map inTempHdr) {
        // Each condition operand is wrapped in a temporary Field so fixField can be reused. The
        // possibly rewritten record type, map name and parent are then copied back.
        Field f1 = new Field();
        f1.setRecordType(condition.getRecordType());
        f1.setMapName(condition.getMapName());
        f1.setParent(condition.getParentString());
        fixField(f1, inTempHdr);

        condition.setRecordType(f1.getRecordType());
        condition.setMapName(f1.getMapName());
        condition.setParentString(f1.getParent());

        Field f2 = new Field();
        f2.setRecordType(condition.getRecordType2());
        f2.setMapName(condition.getMapName2());
        f2.setParent(condition.getParentString2());
        fixField(f2, inTempHdr);
        condition.setRecordType2(f2.getRecordType());
        condition.setMapName2(f2.getMapName());
        condition.setParentString2(f2.getParent());
        // Child conditions are handled the same way, recursively.
        if (condition.getConditionList() != null) {
            Iterator itr = condition.getConditionList().iterator();
            while (itr.hasNext()) {
                Condition newCond = (Condition)itr.next();
                fixCondition(newCond, inTempHdr);
            }
        }
    }

    public void fixField(Field field, Map inTempHdr) {
        // Old templates get their parent rebuilt first. XML inbound then has namespaces removed
        // from the result.
        if (isOldTemplate) {
            fixFieldParent(field);
        }

        if (isInboundXML) {
            fixFieldNamespaces(field, inTempHdr);
        }
    }


    public boolean hasCustomDBField(ArrayList fieldList) {
        boolean retVal = false;
        if ( fieldList != null) {

            Iterator itr = fieldList.iterator();
            while (itr.hasNext()) {
                Object obj = itr.next();
                if (obj instanceof Loop) {
                    hasCustomDBField(((Loop)obj).getFieldList());
                } else if (obj instanceof CustomDBField) {
                    retVal = true;
                    break;
                } else if ((obj instanceof ConditionalFields)) {
                    ConditionalFields cf = (ConditionalFields)obj;
                    hasCustomDBField(cf.getFieldList());
                    hasCustomDBField(cf.getElseFieldList());
                }
            }
        }
        return retVal;

    }

    /**
     * This method takes in a string such as myns:ABD (name space is myns) and returns ABD in the 0 element and ns in the
     * 1 element.  If the string has no name space then the 1 element will be null
     * @param val
     * @return
     */
    private String[] splitNamespace(String val) {
        String[] retVal = new String[2];
        if (val != null) {
            String nameSpace = null;
            String localName = null;
            // Only the first colon splits, so "a:b:c" gives ["b:c", "a"]. A null input gives
            // [null, null].
            int nsIndex = val.indexOf(":");
            if (nsIndex > -1 && nsIndex < val.length()) {
                localName = val.substring(nsIndex + 1);
                nameSpace = val.substring(0, nsIndex);
            }
            if (localName != null) {
                localName = (localName.intern());
            } else {
                localName= (val.intern());
            }
            if (nameSpace != null) {
                nameSpace = (nameSpace.intern());
            }
            retVal[0] = localName;
            retVal[1] = nameSpace;
        }
        return retVal;
    }

    /**
     * Rebuilds a parent string without namespace prefixes. Every entry of
     * RelationUtil.getParentList except the last is kept, joined by record separators. For
     * example, ["ns:ROOT", "ns:ORDER", "ns:LINE"] gives "ROOT␞ORDER". An empty or null parent
     * gives "".
     */
    public String fixParentStringNameSpaces(String parent, String fldRecType) {
        StringBuilder sb = new StringBuilder();
        if (parent != null && parent.length() > 0) {
            String[] splitVal = null;
            ArrayList recTypeList = RelationUtil.getParentList(parent, fldRecType);
            boolean addDelim = false;
            Iterator rTypeItr = recTypeList.iterator();
            while (rTypeItr.hasNext()) {
                String recType = (String) rTypeItr.next();
                splitVal = splitNamespace(recType);
                recType = (splitVal[0]);

                // The hasNext test leaves out the final list entry.
                if (recType != null && rTypeItr.hasNext()) {
                    if (addDelim)
                        sb.append("\u001e");
                    sb.append(splitVal[0]) ;
                    addDelim = true;
                }
            }
        }
        return sb.toString();
    }


    public void fixFieldNamespaces(Field field, Map inTempHdr) {
        // A TRUE PRESERVE_NAMESPACES_WHEN_MAPPING in the inbound header leaves the field
        // untouched.
        if (inTempHdr != null && "TRUE".equals(inTempHdr.get("PRESERVE_NAMESPACES_WHEN_MAPPING"))) {
            return;
        }

        String fldRecType = field.getRecordType();
        String mapName = field.getMapName();
        String[] splitVal = splitNamespace(fldRecType);
        field.setRecordType(splitVal[0]);
        // The record type's namespace is kept on the field as its inbound namespace. The map
        // name's namespace is simply dropped.
        field.setInNameSpace( splitVal[1]);
        splitVal = splitNamespace(mapName);
        field.setMapName(splitVal[0]);


        // The parent is rebuilt with the record type as it was before stripping.
        field.setParent(fixParentStringNameSpaces(field.getParent(), fldRecType));
    }


    /**
     * Rebuilds an old field's parent from the inbound template. Fields without a map name and the
     * listed non-record source types are skipped. The parent path is followed as deep as it
     * resolves and the map name is looked up there. Only when that fails, a lookup by record type
     * and then by map name alone decides the new parent.
     */
    public void fixFieldParent(Field field) {
        String fldRecType = field.getRecordType();
        String mapName = field.getMapName();
        String parent = field.getParent();
        ArrayList recTypeList = RelationUtil.getParentList(parent, fldRecType);
        Record innerRec = itp.getBody();
        Record lastFound = innerRec;
        Field finalField = null;


        if (mapName == null) {
            return;
        }

        if (fldRecType != null && (fldRecType.equals("CUSTOM_DB_FIELD") ||
                fldRecType.equals("PLUGIN") || fldRecType.equals("VARIABLE")  ||
                fldRecType.equals("ACCOUNT_DATA") || fldRecType.equals("SESSION_DATA") ||
                fldRecType.equals("SYSTEM_DATA"))) {
            return;
        }
        Iterator rTypeItr = recTypeList.iterator();
        while (rTypeItr.hasNext()) {
            String recType = (String) rTypeItr.next();
            if (recType.equals("NONE")) {
                continue;
            }
            // The walk stops at the first type that does not resolve, so lastFound is the deepest
            // record reached.
            innerRec = innerRec.getRecordByType(recType);
            if (innerRec != null) {
                lastFound = innerRec;
            } else {
                break;
            }
        }
        if (lastFound != null) {
            finalField = lastFound.getFieldByMapName(mapName);
        }
        // A field found along the original path keeps its parent, and the rebuild below runs only
        // for the fallback lookups.
        if (finalField == null) {
            // Last ditch effort.  We couldn't find the field so search for the field name
            // based on the name alone.
            lastFound = itp.getBody().getRecordByType(fldRecType);
            if (lastFound != null) {
                finalField = lastFound.getFieldByMapName(mapName);
            }
            if (finalField == null) {
                finalField = itp.getBody().getFieldByMapName(mapName);
            }
            if (finalField!= null) {
                StringBuilder sb = new StringBuilder();
                // we have a field but we need to create the parents string
                Record tempRec = (Record)finalField.getParentRecord();
                // Ancestor types are collected from the field's record up to the root, then
                // written from root downward, leaving out index 0, the field's own record. For
                // example, [LINE, ORDER, ROOT] gives "ROOT␞ORDER".
                ArrayList al = new ArrayList();
                while (tempRec != null) {
                    al.add(tempRec.getRecordType());
                    tempRec = tempRec.getParentRecord();
                }
                boolean addDelim = false;
                for (int i = al.size() -1; i > 0; i--) {
                    if (addDelim)
                        sb.append("\u001e");
                    sb.append(al.get(i));
                    addDelim = true;
                }
                field.setParent(sb.toString());
            }
        }
    }



    /**
     * Each TRACKING_REPORT_DETAILS element wraps one TRACKING_REPORT_FIELD object. That object
     * becomes a Field plus a field name and id. Any failure is printed, and the item is returned
     * as far as it was filled.
     */
    public TrackingReportItem createTrackingReportItem(JSONObject node1) {

        TrackingReportItem tri = new TrackingReportItem ();
        try {
            if (node1.containsKey("TRACKING_REPORT_DETAILS")) {
                JSONArray nodes = (JSONArray) node1.get("TRACKING_REPORT_DETAILS");
                nodes.forEach(n ->{
                    JSONObject currNode = (JSONObject) n ;
                    JSONObject map = (JSONObject) currNode.get("TRACKING_REPORT_FIELD");
                    HashMap fieldMap = getAttribs(map);
                    TrackingReportField trf = new TrackingReportField();
                    trf.setField(new Field(fieldMap));
                    // String concatenation turns a missing TRF_FIELD_NAME or TRF_ID into the text
                    // "null".
                    trf.setFieldName("" + fieldMap.get("TRF_FIELD_NAME"));
                    trf.setId("" + fieldMap.get("TRF_ID"));
                    tri.getTrackingReportFieldList().add(trf);
                });

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tri;
    }


    /**
     * Builds a VariableList from the VARIABLE array, with one index for the list and one for each
     * variable.
     */
    public VariableList createVariableList(JSONObject node1, String variableType) {

        VariableList variableList = new VariableList();
        variableList.structureIndex = structureIndex++;
            if ("VARIABLE_COLLECTION".equals(variableType)){
            variableList.setIsVariableCollection(true);
        }
        if (node1.containsKey("VARIABLE")) {
            JSONArray nodes = (JSONArray) node1.get("VARIABLE");
             for(Object n :nodes){
                JSONObject currNode = (JSONObject)n;
                HashMap fieldMap = getAttribs(currNode);
                // A variable with COLLECTION_TYPE LIST marks the whole list as a collection. It
                // also switches the type for itself and for every later variable, but not for
                // earlier ones.
                if ("LIST".equals(fieldMap.get("COLLECTION_TYPE"))){
                    variableList.setIsVariableCollection(true);
                    variableType = "VARIABLE_COLLECTION";
                }

                Variable variable = Variable.createVariable(fieldMap, variableType);
                variable.structureIndex = structureIndex++;
                variableList.add(variable);
            }

        }
        return variableList;
    }

    /**
     * Fills attributes missing from the field with the defaults of its FIELDTYPE from the header.
     * Keys that hold a value are kept. Without a FIELDTYPE header, or for an unknown type, nothing
     * changes.
     */
    public void applyDefaults(HashMap attribs) {
        HashMap ftMap = null;
        HashMap map = (HashMap) templateHeader.get("FIELDTYPE");
        String fieldType = (String) attribs.get("FIELDTYPE");
        if (map != null) {
            ftMap = (HashMap) map.get(fieldType);
        }
        String tempVal = null;
        String fval = null;
        if (ftMap != null) {
            Iterator itr = ftMap.keySet().iterator();
            while (itr.hasNext()) {
                String key =  (String) itr.next();
                fval = (String) attribs.get(key);
                if (fval == null) {
                    tempVal = (String) ftMap.get(key);
                    attribs.put(key, tempVal);
                }
            }
        }
    }

    /**
     * Copies every header key into templateHeader. CONDITION, SUBSTITUTEMAP, TRADING_PARTNER and
     * FIELDTYPE get structured values, and everything else is stored as an interned string. After
     * all keys are read, the EDI validation flag is computed and the JSON delimiter defaults are
     * applied.
     */
    public void readTemplateHeader(JSONObject node1) {

        ArrayList conditionList = new ArrayList();
        // SUB_TYPE is captured here for the FILETYPE mapping below.
        String subType = ""; // used to get subtype -- original way of storing X12 etc
        Iterator<String> iterator = node1.keySet().iterator();
        while (iterator.hasNext()){
            String currNodeName = iterator.next().intern();
            if(currNodeName.equals("CONDITION")) {
                JSONObject node = (JSONObject)node1.get(currNodeName);
                Iterator<String> attrs = node.keySet().iterator();
                Condition condition = new Condition();
                while (attrs.hasNext()) {
                    String attrName = attrs.next();
                    if (attrName.equals("FIELDNUMBER")) {
                        // Number attributes go through Integer.valueOf. A value that is not a
                        // number throws, and loadFromJSON's catch then ends the whole template
                        // load.
                        condition.setFieldNum(Integer.valueOf((String)node.get(attrName)).intValue());
                    } else if (attrName.equals("BEGIN")) {
                        condition.setBegin(Integer.valueOf((String) node.get(attrName)).intValue());
                    } else if (attrName.equals("END")) {
                        condition.setEnd(Integer.valueOf((String)node.get(attrName)).intValue());
                    } else if (attrName.equals("MAPNAME")) {
                        condition.setMapName((String)node.get(attrName));
                    } else if (attrName.equals("COMPARE")) {
                        condition.setCompare((String)node.get(attrName));
                    } else if (attrName.equals("COMPARE_ACTION_IGNORECASE")) {
                        condition.setCompareActionIgnoreCase(isTrue((String)node.get(attrName)));
                    } else if (attrName.equals("COMPARE_ACTION_TRIM")) {
                        condition.setCompareActionTrim(isTrue((String)node.get(attrName)));
                    } else if (attrName.equals("COMPARE_ACTION_NOT")) {
                        condition.setCompareActionNot(isTrue((String)node.get(attrName)));
                    } else if (attrName.equals("VALUE")) {
                        condition.setCompareValue((String)node.get(attrName));
                    } else if (attrName.equals("RECORDTYPE")) {
                        condition.setRecordType((String)node.get(attrName));
                    } else if (attrName.equals("NAME")) {
                        condition.setName((String)node.get(attrName));
                    } else if (attrName.equals("INBOUND_PATTERN_2")) {
                        condition.setInboundDatePattern2((String)node.get(attrName));
                    }

                    conditionList.add(condition);
                }
            } else if (currNodeName.equals("SUBSTITUTEMAP")) {
                // See fillSubstituteMap for how the groups are keyed and ordered.
                HashMap substituteMap = new HashMap();
                JSONArray nodes = (JSONArray)node1.get(currNodeName);
                fillSubstituteMap(nodes,substituteMap);
                templateHeader.put("SUBSTITUTEMAP", substituteMap);

            }   else if (currNodeName.equals("TRADING_PARTNER")) {
                // Each entry is decoded with getAttribs. An entry whose RECORD_TYPE, MAPNAME and
                // VALUE are all empty is dropped.
                JSONArray nodes = (JSONArray)node1.get(currNodeName);
                nodes.forEach(node2 ->{
                    HashMap tradingPartnerMap = getAttribs((HashMap)node2);
                    // Get the record type and mapname to see if we are doing a MapName or a
                    // simple value contains.

                    String rtype = (String) tradingPartnerMap.get("RECORD_TYPE");
                    String mapname = (String) tradingPartnerMap.get("MAPNAME");
                    String value = (String) tradingPartnerMap.get("VALUE");
                    if ((rtype != null && rtype.length() != 0) ||
                            (mapname != null && mapname.length() != 0) ||
                            (value != null && value.length() != 0)) {
                        // Kept entries go both into TRADING_PARTNER as maps and into
                        // TRADING_PARTNER_FIELDS as Fields.
                        // populateInboundMappingForTradingPartnerKeys later resolves those Fields.
                        ArrayList tpList = (ArrayList)templateHeader.get("TRADING_PARTNER");
                        if (tpList == null) {
                            tpList = new ArrayList();
                        }


                        tpList.add(tradingPartnerMap);
                        templateHeader.put("TRADING_PARTNER", tpList);

                        ArrayList tpFieldList = (ArrayList)templateHeader.get(
                                "TRADING_PARTNER_FIELDS");
                        if (tpFieldList == null) {
                            tpFieldList = new ArrayList();
                        }

                        Field field = new Field(tradingPartnerMap);
                        tpFieldList.add(field);
                        templateHeader.put("TRADING_PARTNER_FIELDS", tpFieldList);
                    }
                });



            } else if (currNodeName.equals("FIELDTYPE")) {
                // See fillFieldTypeHashMap. CUSTOM_TYPE entries go to customTypes instead of this
                // map.
                HashMap fieldTypeMap = new HashMap();
                JSONArray nodes = (JSONArray) node1.get(currNodeName);
                fillFieldTypeHashMap(nodes, fieldTypeMap);
                templateHeader.put("FIELDTYPE", fieldTypeMap);
            } else {
                // The remaining keys must hold non-null strings, because of the cast and because
                // intern() is called on the stored value.
                String attribValue = (String)node1.get(currNodeName);
                // Delimiters and other text that may hold special characters are URL-decoded. A
                // failure keeps the raw value and records an error when a status container and
                // session exist.
                if (currNodeName.equals("DELIMITER")
                        || currNodeName.equals("LINEDELIMITER")
                        || currNodeName.equals("GLOBAL_REPLACE")
                        || currNodeName.equals("GLOBAL_DATA_TYPE_REPLACE")
                        || currNodeName.equals("NOTES")
                        || currNodeName.equals("SUBCOMPONENT_DELIMITER")
                        || currNodeName.equals("REPETITION_DELIMITER")
                        || currNodeName.equals("GROUP_SEPARATOR")
                        || currNodeName.equals("ESCAPE_CHARACTER")
                        || currNodeName.equals("SUBSTRING")) {
                    try {
                        attribValue = URLDecoder.decode(attribValue != null ? attribValue : "","UTF-8");
                        if (currNodeName.equals("SUBSTRING")) {
                            if (attribValue.indexOf('\u001f') == -1)
                                attribValue = TextUtil.replaceForAttribs(attribValue);
                        }
                    } catch (Exception e) {
                        Log.debug(getWfKey(), getClass(), "Exception decoding delimiter.");
                        if (statusContainer != null && wfSession != null) {
                            statusContainer.addProcessingError(LocalizedText.encodeKey("DECODE_DELIM_EXCEPTION_")
                                    + attribValue + ":");
                            wfSession.setProcessingFailure(true);
                        }
                        Log.error(getClass(),"Exception decoding delimiter.", e);
                    }
                } else if (currNodeName.equals("SUB_TYPE")) {
                    subType = attribValue ;
                } else if (currNodeName.equals("FILETYPE")) {
                    // get the actual file type if the old  subtype kludge was used

                    if (attribValue.equals("XLS")) {
                        // XLS is stored as EXCEL and SDF as FIXED_LENGTH. DELIMITED becomes EDI
                        // when SUB_TYPE "EDI X12" was read before it.
                        attribValue = "EXCEL";
                    }
                    if (attribValue.equals("SDF")) {
                        attribValue = "FIXED_LENGTH";
                    }
                    if (attribValue.equals("DELIMITED") && "EDI X12".equals(subType)) {
                        attribValue = "EDI";
                    }
                } else if (currNodeName.equals("PASSWORD")) {
                    // As in decodeValue, the decrypted password is kept only when Crypt reports no
                    // errors.
                    if (attribValue != null && attribValue.length() > 0) {
                        String decrypValue = cryptPlug.decrypt(attribValue, CRYPTKEY);
                        if (cryptPlug.getErrorMessages().size() == 0) {
                            attribValue = decrypValue;
                        }
                    }
                }
                templateHeader.put(currNodeName, attribValue.intern());
            }

            // The same list object is stored again after every key, so the header always holds
            // every condition read so far.
            templateHeader.put("CONDITIONLIST", conditionList);
        }

        // Both steps read the complete header, so they run after all keys are in place.
        checkForEDIOutboundValidationUpdates();
        templateHeader = supplyDefaults(templateHeader);
    }

    private HashMap<String, String> supplyDefaults(HashMap<String, String> map) {
        // JSON output gets "," for the field, line and repetition delimiters when the template
        // does not set them.
        if ("JSON".equals(templateHeader.get("FILETYPE"))) {
            GeneralUtil.putIfAbsent(map, "DELIMITER", ",");
            GeneralUtil.putIfAbsent(map, "LINEDELIMITER", ",");
            GeneralUtil.putIfAbsent(map, "REPETITION_DELIMITER", ",");
        }
        return map;
    }

    /**
     * Marks older EDI templates for description-based id extraction. That applies to a numeric
     * VERSION below 5.0, or to version 5.0 with a BUILD that sorts below "101031" as text. For
     * example, "4.1" qualifies, and "5.0" with build "100915" qualifies. A missing BUILD throws a
     * NullPointerException that is caught, and the flag stays false.
     */
    private void checkForEDIOutboundValidationUpdates(){
        setUpdateForEDIOutboundValidation(false);
        try {
            if ("EDI".equals(templateHeader.get("FILETYPE"))) {

                String versionHeader = (String) templateHeader.get("VERSION");
                if (TextUtil.isNumeric(versionHeader)) {
                    // Parsed as a Float, so a version such as "5.00" still compares equal to 5.0.
                    Float version = Float.valueOf(versionHeader);
                    String build = (String) templateHeader.get("BUILD");
                    if (version < 5.0) {
                        setUpdateForEDIOutboundValidation(true);
                    } else if (version == 5.0) {
                        if (build.compareTo("101031") < 0) {  // versions less than this are old
                            setUpdateForEDIOutboundValidation(true);
                        }
                    }
                }

            }
        } catch (NullPointerException npe) {
            Log.debug(getWfKey(), getClass(), "Problem checking for EDI Outbound validation -- do not execute");

        }
    }
    public boolean isTrue(String value) {
        return  (value != null && value.equalsIgnoreCase("TRUE"));
    }




    /**
     * A standalone check: it parses a JSON template file, loads it both into an
     * OutboundTemplateMaintenance and into a parser, and prints the parsed object.
     */
    public static void main(String [] args) {
        OutputTemplateJSONParser ot = new OutputTemplateJSONParser(new OutboundTemplate(), new WFSession(),true);
        String filePath = "D:\\test1.json";
        try {

            FileReader reader = new FileReader(filePath);
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject)jsonParser.parse(reader);

            OutboundTemplateMaintenance itm1 = new OutboundTemplateMaintenance();
            itm1.parseJSONTemplate(filePath,true);

            ot.loadFromJSON((JSONObject)jsonObject.get("TEMPLATE"));

            String jsonNew = itm1.getTemplateJSON();

            System.out.println("Parsed JSON Object: " + jsonObject);
            Log.debug("Generated JSON Object: " + jsonNew);


        } catch (IOException | ParseException e) {
            e.printStackTrace();
        }


    }

    /**
     * Parses whichever sections are present, in the order header, file header, body, file trailer.
     * The file header and trailer are parsed only into loops that have no type yet, while the body
     * is always rebuilt from a new Loop. Any exception is logged, and the sections after it are
     * skipped.
     */
    public void loadFromJSON(JSONObject topnode)  {

        try {
            if(topnode.containsKey("TEMPLATE_HEADER")){
                readTemplateHeader((JSONObject) topnode.get("TEMPLATE_HEADER"));
            }


            // currentSection must be set before each parseBody call, because nested loops read it
            // to mark themselves.
            if(topnode.containsKey("FILE_HEADER") && (fileHeaderLoop.getType() == null || fileHeaderLoop.getType().equals("")) ){
                currentSection = "HEADER";
                fileHeaderLoop = parseBody((JSONObject) topnode.get("FILE_HEADER"), fileHeaderLoop);
                fileHeaderLoop.isHeader = true;
            }

            if(topnode.containsKey("BODY")){
                currentSection = "BODY";
                body = parseBody(((JSONObject) topnode.get("BODY")), new Loop());
            }

            if (topnode.containsKey("FILE_TRAILER") && (fileFooterLoop.getType() == null || fileFooterLoop.getType().equals(""))) {
                currentSection = "TRAILER";
                fileFooterLoop = parseBody((JSONObject) topnode.get("FILE_TRAILER"), fileFooterLoop);
                fileFooterLoop.isTrailer = true;
            }
        } catch (Exception e) {
            Log.exception(getClass(),e);
        }

    }

    /**
     * Decides which temporary file the aggregator writes to before a relation is processed. The
     * adapter must already be set, and its ADAPTER_TYPE must be present. The method expands
     * FILENAME and FILE_LOCATION with session variables and compares the result with the last
     * output path. A new path starts a new temporary file, while a path seen before sends output
     * back to its existing file.
     */
    public void setDataAggregatorFileName(boolean changeName, boolean changeTempFile,
                                          boolean isInitialRun)
            throws BridgeGateException {
        String outboundFileName = null;
        boolean hasNewFileName = false;
        boolean notFileBased = false;


        // The adapter needs the current session to expand session variables below.
        getOutboundAdapter().setSession(wfSession);




        String tempOutFileName = (String)getOutboundAdapter().
                getAdapterAttributeMap().get("FILENAME");
        String tempFullFileName = getOutboundAdapter().
                getAdapterAttributeMap().get("FILE_LOCATION")+ "/" + tempOutFileName;

        // After the first temporary file, the adapter gets the current sequence.
        if (tempFileSequence > 0) {
            getOutboundAdapter().setSendEachRelationSeq("" + tempFileSequence);
        }



        // Any adapter type other than FILE, or one not starting with FTP, counts as not file based
        // and gets a new temporary file on every call that allows it.
        String type = (String)getOutboundAdapter().getAdapterAttributeMap().get("ADAPTER_TYPE");
        if (!"FILE".equals(type) && !type.startsWith("FTP"))  {
            // We have a non file adapter so create temp file based on the file sequence
            notFileBased = true;
        }

          outboundFileName = (String)getOutboundAdapter().expandWithSessionVars(outboundId, tempOutFileName,"FILENAME");

          tempFullFileName = getOutboundAdapter().expandWithSessionVars(outboundId, tempFullFileName,"");

        if (changeName) {
            if (outboundFileName != null) {
                // For example, suppose the first relation expands to "/data/out_1.txt". It is new,
                // so a temporary file is created and recorded. A later relation with the same path
                // changes nothing. "/data/out_2.txt" creates another file. Going back to
                // "/data/out_1.txt" reuses the first temporary file.
                if (!tempFullFileName.equals(lastOutFileName)) {
                    lastOutFileName = tempFullFileName;
                    String existingFileName = (String) existingFileNameMap.get(lastOutFileName);
                    if (existingFileName == null) {
                        // we do not have a file
                        hasNewFileName = true;
                    } else {
                        // we have an existing file name but we need to set that back in the aggregator
                        // for appending header trailer records.  For now we do this unless this is a
                        // header trailer situation

                        if (!isHeader_Trailer) {
                            // Switching back to an existing file is skipped during header or
                            // trailer processing, so header and trailer records stay in the
                            // current file.
                            outDataAggregator.setOutFileName(existingFileName, false, false);
                            outFileName = existingFileName;
                        }
                    }

                }
            }
        }



        if (changeTempFile) {
            // Header and trailer processing never starts a new temporary file, even on a new name.
            if (isInitialRun ||  notFileBased || (hasNewFileName) || (sendEachRelation)) {
                if (!isHeader_Trailer) {
                    changeTempFile(false, isInitialRun);
                }
            }

        }


        if (hasNewFileName) {
            if (!isInitialRun) {

                // Only a change after the first run is reported to the aggregator and flagged.
                outDataAggregator.outputFileChanged();
                outFileNameChanged = true;
            }


            // The temp-to-output mapping is recorded only when no compression is configured. It
            // uses the temporary file just created above, which is why changeTempFile must run
            // first.
            if (changeName && Strings.isNullOrEmpty(getCompressionType())) {
                wfSession.setOutboundFileName(lastTempFileName, outboundFileName);
                existingFileNameMap.put(lastOutFileName, lastTempFileName);
            }
        } else {
            outFileNameChanged = false;
        }

    }


    /**
     * A predefined connection with a known account takes ZIP from the stored data connection. When
     * that lookup finds nothing, or there is no predefined connection, ZIP comes from the adapter
     * attributes. No template or attribute map gives null.
     */
    public String getCompressionType() {
        String compressionType = null;
        if (outboundTemplate != null && outboundTemplate.getAdapterAttributeMap() != null) {
            if (outboundTemplate.getAdapterAttributeMap().get("PREDEFINED") != null && wfSession != null &&
                    wfSession.getAccount() != null &&
                    !Strings.isNullOrEmpty(wfSession.getAccount().getAccountName())) {

                HashMap pdc = BridgegatePersister.getInstance().getDataConnectionByAcctName_ConnName(wfSession.getAccount().getAccountName(),
                        (String)outboundTemplate.getAdapterAttributeMap().get("PREDEFINED"), "OUT");
                if (pdc != null) {
                    compressionType  = (String)pdc.get("ZIP");
                } else {
                    compressionType = (String)outboundTemplate.getAdapterAttributeMap().get("ZIP");
                }

            } else {
                compressionType = (String)outboundTemplate.getAdapterAttributeMap().get("ZIP");
            }
        }

        return compressionType;
    }

    /**
     * Creates the next temporary output file and points the aggregator at it. The name joins the
     * account and workflow group directory, the archive date, the transaction id, the upper-cased
     * account and workflow names, the outbound id, the relation sequence and this sequence. For
     * example, "acct1", "wf", outbound "7", relation 0 and sequence 1 end in
     * ".ACCT1.WF.7.0.1.TRANSLATED.DAT".
     */
    public void changeTempFile(boolean changeNow, boolean isInitialRun) throws BridgeGateException {
        String acctName = wfSession.getTransaction().getAccountName();
        String comGroupName = wfSession.getTransaction().getWorkflowGroupName();
        String wfName = wfSession.getWorkflowName();
        // Incremented before the name is built, so the first file has sequence 1.
        tempFileSequence++;


        outFileName = FileUtil.makeFilePath(acctName + "/" + comGroupName)
                + "/" +  FileUtil.getArchiveDateString(wfSession.getArchiveDate())
                + "/" + wfSession.getTransaction().getTransactionId()
                + "." + acctName.toUpperCase() + "." + wfName.toUpperCase()
                + "." + outboundId + "." + relationSequence + "." + tempFileSequence +  ".TRANSLATED.DAT";
        int idx = wfSession.addTmpOutboundFileName(new DataStream(new File(outFileName)),outboundId);
        // When the session returns -1 for the registration, the session file sequence is set to
        // "0". Otherwise the current sequence is stored for the session and for this processor's
        // id.
        if (idx == -1) {
            wfSession.setFileSequence("0");
        } else {
            wfSession.setFileSequence("" + tempFileSequence);
            wfSession.putFileSeq(oblp.getId(), "" + tempFileSequence);
        }
        // The second and third flags are true only when changeNow is set, and the second also
        // needs sendEachRelation.
        outDataAggregator.setOutFileName(outFileName, sendEachRelation && changeNow, changeNow);
        lastTempFileName = outFileName;
    }

    /**
     * Set the DataAggregator for this object to another OutDataAggregator
     * @param newOutDataAggregator new OutDataAggregator object
     */
    public void setOutDataAggregator(OutDataAggregator newOutDataAggregator) {
        this.outDataAggregator = newOutDataAggregator;
    }

    public OutboundTemplate getOutboundTemplate() {
        return outboundTemplate;
    }


    public void setOutboundTemplate(OutboundTemplate outboundTemplate) {
        this.outboundTemplate = outboundTemplate;
    }

    public boolean processRecordRealTime() {
        return processRecordRealTime;
    }

    public boolean sendEachRelation() {
        return sendEachRelation;
    }

    public void clearDataAggregator() throws BridgeGateException {
        outDataAggregator.clear();
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Sets the account name from the template location, then migrates the reportable field.
     *
     * @param field
     */
    @Override
    public void migrateReportableFields(Field field) throws BridgeGateException {
        // The account name is the part of the template location before the first "/". A location
        // without "/" keeps the previous accountName. Unlike reconcileDataDepots, the location is
        // not normalized first.
        String outLocation = outboundTemplate.getTemplateLocation();
        int idx1 = outLocation.indexOf("/");
        if ((idx1 != -1) ) {
            accountName = outLocation.substring(0, idx1);
        }
        super.migrateReportableFields(field);
    }

    @Override
    public void reconcileDataDepots(Field field) {
        String outLocation = outboundTemplate.getTemplateLocation();
        // The location is normalized before the account part is taken.
        outLocation = FileUtil.makePathConsistant(outLocation);

        int idx1 = outLocation.indexOf("/");
        if ((idx1 != -1) ) {
            accountName = outLocation.substring(0, idx1);
        }

        super.reconcileDataDepots(field);
    }

    public boolean getOutboundDirectMode() {
        return outboundDirectMode;
    }

    public void setOutboundDirectMode(boolean outboundDirectMode) {
        this.outboundDirectMode = outboundDirectMode;
    }

    /**
     * Reads the digits in brackets after the first word and left-pads them with zeros to three
     * characters. For example, "N1 [10]" gives "010" and "REF [1234]" gives "1234". Without a
     * match the result is "".
     */
    public String getPositionNumberFromString(String name) {
        String positionNumber = "";
        if (name != null) {
            Pattern p = Pattern.compile("\\w+\\s*\\[(\\d+)\\]");

            Matcher m = p.matcher(name);

            if (m.find()) {
                positionNumber = m.group(1);
                if (positionNumber == null) {
                    positionNumber = "";
                }
                    if (positionNumber.length() < 3)  {
                    DataFormatter df = new DataFormatter();
                    positionNumber  = df.padString(positionNumber, 3, '0',"LEFT");
                }
            }
        }
        return positionNumber;
    }


    public boolean isUpdateForEDIOutboundValidation() {
        return updateForEDIOutboundValidation;
    }

    public void setUpdateForEDIOutboundValidation(boolean updateForEDIOutboundValidation) {
        this.updateForEDIOutboundValidation = updateForEDIOutboundValidation;
    }

    /**
     * Returns the word before the bracketed number. For example, "N1 [010]" gives "N1". Without a
     * match the result is "".
     */
    public String getSegmentIdFromString(String name) {
        String segmentId = "";
        if (name != null) {
            Pattern p = Pattern.compile("(\\w+)\\s*\\[\\d+\\]");

            Matcher m = p.matcher(name);

            if (m.find()) {
                segmentId = m.group(1);
                if (segmentId == null) {
                    segmentId = "";
                }
            }
        }
        return segmentId;

    }


    /**
     * Returns the digits between dashes after the bracketed number. For example, "HL [010] -2000-"
     * gives "2000". Without a match the result is "".
     */
    public String getLoopIdFromString(String name) {
        String loopId = "";
        if (name != null) {
            Pattern p = Pattern.compile("\\w+\\s*\\[\\d+\\]\\s*\\-(\\d+)\\-");

            Matcher m = p.matcher(name);

            if (m.find()) {
                loopId = m.group(1);
                if (loopId == null) {
                    loopId = "";
                }
            }
        }
        return loopId;
    }

    /**
     * Returns the word between the first pair of dashes that follows a word. For example,
     * "N1-01-Name" gives "01". Without a match the result is "".
     */
    public String getElementIdFromString(String name) {
        String elementId = "";
        if (name != null) {
            Pattern p = Pattern.compile("\\w+\\-(\\w+)\\-");

            Matcher m = p.matcher(name);

            if (m.find()) {
                elementId = m.group(1);
                if (elementId == null) {
                    elementId = "";
                }
            }
        }
        return elementId;

    }
    public WFSession getWfSession() {
        return wfSession;
    }

    public void setWfSession(WFSession wfSession) {
        this.wfSession = wfSession;
    }
    public void setStatusContainer(StatusContainer st) {
        this.statusContainer = st;
    }

    public int getRelationSequence() {
        return relationSequence;
    }

    public void setRelationSequence(int relationSequence) {
        this.relationSequence = relationSequence;
    }

    /**
     * Changes the relation sequence used in the next temporary file name.
     */
    public void incrementRelationSequence() {
        this.relationSequence ++;
    }
    public OutboundLoopProcessor getOblp() {
        return oblp;
    }

    public void setOblp(OutboundLoopProcessor oblp) {
        this.oblp = oblp;
    }

    public void setSendEachRelation(boolean b) {
        sendEachRelation = b;
    }

    public boolean isIncrementRelationCount() {
        return incrementRelationCount;
    }

    public void setIncrementRelationCount(boolean b) {
        incrementRelationCount = b;
    }

    public String getWfItemId() {
        return wfItemId;
    }

    public void setWfItemId(String string) {
        wfItemId = string;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public String getCharsetName() {
        // An empty value, or the marker "DEFAULT_ENCODING", is replaced by the controller's
        // default, and the field keeps that result for later calls.
        if (charsetName == null || charsetName.length() == 0 || "DEFAULT_ENCODING".equals(charsetName)) {
            charsetName = BridgeGateController.getDefaultEncoding();
        }
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public byte[] getReplaceWithBytes() {
        // Decoded from hex once and cached. For example, "3F" gives one byte 0x3F. With no
        // replacement string configured the result is null on every call.
        if (replaceWithBytes == null) {
            if (replaceWith != null) {
                replaceWithBytes = GeneralUtil.EMPTY_BYTES;
                replaceWithBytes = GeneralUtil.getBytesFromHex(replaceWith);
            }
        }
        return replaceWithBytes;
    }

    public byte[] getReplaceWithKanjiBytes() {
        if (replaceWithKanjiBytes == null) {
            if (replaceWithKanji != null) {
                replaceWithKanjiBytes = GeneralUtil.EMPTY_BYTES;
                replaceWithKanjiBytes = GeneralUtil.getBytesFromHex(replaceWithKanji);
            }
        }
        return replaceWithKanjiBytes;
    }

    public String getInboundCharsetName() {
        return inboundCharsetName;
    }

    public void setInboundCharsetName(String inboundCharsetName) {
        this.inboundCharsetName = inboundCharsetName;
    }

    public boolean isOutConditionsPassed() {
        return outConditionsPassed;
    }

    public void processDelimiterOverrides(Map map) {
        // Inbound delimiters override the template only when OVERRIDE_WITH_INBOUND_DEL is "TRUE"
        // in any letter case.
        if (!"TRUE".equalsIgnoreCase( (String)templateHeader.get("OVERRIDE_WITH_INBOUND_DEL"))) {
            return;
        }

        // Each of the six delimiters is replaced only by a non-empty inbound value that differs
        // from the current one. Each replacement adds a localized status message, so
        // statusContainer must be set whenever an override happens.
        String delimValue = (String) map.get("LINEDELIMITER");
        DynamicText dt;
        if (delimValue != null && delimValue.length() > 0 &&
                !delimValue.equals(templateHeader.get("LINEDELIMITER"))) {
            dt = new DynamicText(LocalizedText.getLocalizedString("MSG_IN_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("RECORD_DELIMITER"));
            dt.setNextPlaceHolder(delimValue);
            statusContainer.addStatusMessage(dt.getText());
            templateHeader.put("LINEDELIMITER", delimValue);
        }
        delimValue = (String) map.get("DELIMITER");

        if (delimValue != null && delimValue.length() > 0 &&
                !delimValue.equals(templateHeader.get("DELIMITER"))) {
            dt = new DynamicText(LocalizedText.getLocalizedString("MSG_IN_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_FLD_DELIM"));
            dt.setNextPlaceHolder(delimValue);
            statusContainer.addStatusMessage(dt.getText());

            templateHeader.put("DELIMITER", delimValue);
        }
        delimValue = (String) map.get("SUBCOMPONENT_DELIMITER");
        if (delimValue != null && delimValue.length() > 0 &&
                !delimValue.equals(templateHeader.get("SUBCOMPONENT_DELIMITER"))) {
            dt = new DynamicText(LocalizedText.getLocalizedString("MSG_IN_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_SUB_COMP_DELIM"));
            dt.setNextPlaceHolder(delimValue);
            statusContainer.addStatusMessage(dt.getText());

            templateHeader.put("SUBCOMPONENT_DELIMITER", delimValue);
        }
        delimValue = (String) map.get("REPETITION_DELIMITER");
        if (delimValue != null && delimValue.length() > 0 &&
                !delimValue.equals(templateHeader.get("REPETITION_DELIMITER"))) {
            dt = new DynamicText(LocalizedText.getLocalizedString("MSG_IN_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_REPEAT_DELIM"));
            dt.setNextPlaceHolder(delimValue);
            statusContainer.addStatusMessage(dt.getText());

            templateHeader.put("REPETITION_DELIMITER", delimValue);
        }
        delimValue = (String) map.get("ESCAPE_CHARACTER");
        if (delimValue != null && delimValue.length() > 0 &&
                !delimValue.equals(templateHeader.get("ESCAPE_CHARACTER"))) {
            dt = new DynamicText(LocalizedText.getLocalizedString("MSG_IN_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_ESCAPE_DELIM"));
            dt.setNextPlaceHolder(delimValue);
            statusContainer.addStatusMessage(dt.getText());

            templateHeader.put("ESCAPE_CHARACTER", delimValue);
        }
        delimValue = (String) map.get("GROUP_SEPARATOR");
        if (delimValue != null && delimValue.length() > 0 &&
                !delimValue.equals(templateHeader.get("GROUP_SEPARATOR"))) {
            dt = new DynamicText(LocalizedText.getLocalizedString("MSG_IN_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_COMP_DELIM"));
            dt.setNextPlaceHolder(delimValue);
            statusContainer.addStatusMessage(dt.getText());

            templateHeader.put("GROUP_SEPARATOR", delimValue);
        }
    }

    public void setOutConditionsPassed(boolean val
    ) {
        // Once true, the flag ignores later false values for the rest of this instance's life.
        if (!outConditionsPassed) {
            outConditionsPassed = val;
        }
    }

    public boolean isOutFileNameChanged() {
        return outFileNameChanged;
    }

    public void setOutFileNameChanged(boolean outFileNameChanged) {
        this.outFileNameChanged = outFileNameChanged;
    }

    public boolean isHeaderTrailerProcessed() {
        return headerTrailerProcessed;
    }

    public void setHeaderTrailerProcessed(boolean headerTrailerProcessed) {
        this.headerTrailerProcessed = headerTrailerProcessed;
    }

    public int getTempFileSequence() {
        return this.tempFileSequence ;
    }

    public void setTempFileSequence(int tempFileSequence) {
        this.tempFileSequence = tempFileSequence;
    }

    public String getOutboundId() {
        return outboundId;
    }

    public void setOutboundId(String outboundId) {
        this.outboundId = outboundId;
    }





    public boolean isHeader_Trailer() {
        return isHeader_Trailer;
    }

    public void setHeader_Trailer(boolean isHeader_Trailer) {
        this.isHeader_Trailer = isHeader_Trailer;
    }


    public boolean isHas997BodyCompleted() {
        return has997BodyCompleted;
    }

    public void setHas997BodyCompleted(boolean has997BodyCompleted) {
        this.has997BodyCompleted = has997BodyCompleted;
    }

    public boolean isInboundXML() {
        return isInboundXML;
    }

    public void setInboundXML(boolean isInboundXML) {
        this.isInboundXML = isInboundXML;
    }



    /**
     * This method stores all inbound delimiters to be used when cleaning output fields
     *
     * @param templateHeader
     */
    public void setInboundDelimiters(Map<String, Object> templateHeader) {
        // Only these five delimiter keys are copied, and only when the header holds them. Each
        // call replaces the whole map.
        String[] delimiterTypes = {"DELIMITER", "LINEDELIMITER", "GROUP_SEPARATOR", "REPETITION_DELIMITER", "SUBCOMPONENT_DELIMITER"};
        this.inboundDelimiters = new HashMap<String,String>();
        for(String delim : delimiterTypes) {
            if( templateHeader.containsKey(delim))
                this.inboundDelimiters.put(delim,(String)templateHeader.get(delim));
        }

    }

    /**
     * @return Map<String, String> returns the inbound delimiters map
     */
    public Map<String, String> getInboundDelimiters() {
        return this.inboundDelimiters;
    }

    public String getWfKey() {
        String retVal = "";
        if (wfSession != null) {
            // Without a session the key is the empty string.
            retVal = wfSession.getWorkflow().getWfKey();
        }
        return retVal;
    }

    public boolean isInboundHL7() {
        return isInboundHL7;
    }

    public void setInboundHL7(boolean isInboundHL7) {
        this.isInboundHL7 = isInboundHL7;
    }

    public String getInboundFileType() {
        return inboundFileType;
    }

    public void setInboundFileType(String inboundFileType) {
        this.inboundFileType = inboundFileType;
    }

    public boolean isIgnoreClearInnerRelation() {

        // XML output always reports true. fileType must be set before this is called.
        if (getFileType().equals("XML"))
            return true;
        return ignoreClearInnerRelation;

    }

    public void setIgnoreClearInnerRelation(boolean ignoreClearInnerRelation) {
        this.ignoreClearInnerRelation = ignoreClearInnerRelation;
    }

    public long getDataHanlderLoadingRecNumber() {
        return dataHanlderLoadingRecNumber;
    }

    public void setDataHanlderLoadingRecNumber(long dataHanlderLoadingRecNumber) {
        this.dataHanlderLoadingRecNumber = dataHanlderLoadingRecNumber;
    }

    public long getOutboundProcessingRecNumber() {
        return outboundProcessingRecNumber;
    }

    public void setOutboundProcessingRecNumber(long outboundProcessingRecNumber) {
        this.outboundProcessingRecNumber = outboundProcessingRecNumber;
    }

    public boolean isLargeTranslateOption() {
        return largeTranslateOption;
    }

    public void setLargeTranslateOption(boolean largeTranslateOption) {
        this.largeTranslateOption = largeTranslateOption;
    }

    public boolean isOutboundTemplateExists() {
        return outboundTemplateExists;
    }

    public void setOutboundTemplateExists(boolean outboundTemplateExists) {
        this.outboundTemplateExists = outboundTemplateExists;
    }

    public boolean isPreProcessedHeader() {
        return preProcessedHeader;
    }

    public void setPreProcessedHeader(boolean preProcessedHeader) {
        this.preProcessedHeader = preProcessedHeader;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public boolean isDocParsed() {
        return docParsed;
    }
}
