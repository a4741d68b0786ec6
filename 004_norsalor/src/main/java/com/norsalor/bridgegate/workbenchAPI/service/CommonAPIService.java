/*
 * Backs the workbench API controllers with one lazily created shared instance whose public methods
 * mostly wrap their results in a GenericServiceResponse with localized status text. HL7 lookups go
 * through DocRepFactory repositories, option lists come from BridgeGateController, and replacement
 * or strip tests rebuild a comma-separated description for DataFormatUtil. Quick-add settings live
 * in a caller-supplied Preferences object as pair strings that prefsStringToHashMap parses; the
 * initial-screen method seeds defaults and the saved-screen method writes edits back under the
 * same keys. Other methods list keystore aliases, apply AES with Base64, read template files kept
 * inside two base directories, and look up permissions and file locks.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.google.common.primitives.Chars;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Constants;
import com.norsalor.bridgegate.Replace;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DataStructureComponents;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DataTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIdSegments;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.DataFormatUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

// This service class contains methods which are common to different controllers
public class CommonAPIService {
    // lazy initialisation holder for the singleton instance
    private static class ResourceHolder {
        public static final CommonAPIService instance = new CommonAPIService();
    }

    /**
     * Key text for the one-argument encryptBase64 and decryptBase64; its bytes become the AES key
     * directly, so its byte length must be a valid AES key size (16, 24 or 32) or every call
     * through those two methods returns null.
     */
    String SALT = "ilovebridgegate!";

    /**
     * {@value} TEXT_JPEG - to set fileType to image/jpeg
     */
    private static final String TEXT_JPEG = "image/jpeg";

    /**
     * {@value} TEXT_PNG - to set fileType to image/png
     */
    private static final String TEXT_PNG = "image/png";

    /**
     * Returns the single shared instance of {@link CommonAPIService}, held by
     * {@link ResourceHolder}.
     * <p>
     * Used Lazy initialization to provide singleton instance with no synchronization
     */
    public static CommonAPIService getInstance() {
        return ResourceHolder.instance;
    }

    /**
     * Asks the HL7 factory for the repository of the requested version and returns only the data
     * type codes, in the order the repository list gives them. Nothing here catches exceptions, so
     * a repository that is not an HL7DocRepAccessor, or a failing lookup, reaches the caller
     * instead of producing a FAILED response.
     */
    @SuppressWarnings("rawtypes")
    public GenericServiceResponse retrieveHL7DataTypes(String hl7Version) {

        ArrayList<String> response = new ArrayList<String>();
        IDocRepFactory df = DocRepFactory.getHl7Factory();
        HL7DocRepAccessor dr =
                (HL7DocRepAccessor) df.getDocRepository(hl7Version);
        List<HL7DataTypes> dataTypesList = dr.getDataTypes();

        dataTypesList.forEach(dataTypeObj -> {
            response.add(dataTypeObj.getDataTypeCode());
        });

        return new GenericServiceResponse(
                LocalizedText.getLocalizedString("SUCCESS"), response, ResponseStatus.SUCCESS);
    }

    /**
     * Builds the segment-code list for a combo box from the repository of the given version,
     * without segment groups. The raw cast requires the repository to return a concrete ArrayList;
     * any other List type throws ClassCastException, which this method does not catch.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public GenericServiceResponse getHL7SegmentIdComboValues(String hl7Version) {

        IDocRepFactory df = DocRepFactory.getHl7Factory();
        HL7DocRepAccessor dr =
                (HL7DocRepAccessor) df.getDocRepository(hl7Version);

        ArrayList<HL7MsgStructIdSegments> segmentsList = (ArrayList) dr.getAllAvailSegmentsNoGroups();

        ArrayList<String> list = new ArrayList<>();

        segmentsList.forEach(dataTypeObj -> {
            list.add(dataTypeObj.getSegCode());
        });
        return new GenericServiceResponse(
                LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);
    }

    /**
     * Characters that regexEscape prefixes with a backslash, because the delimiter it returns is
     * handed to String.split, which reads its argument as a regular expression.
     */
    private static final char[] escapeChars = {};

    /**
     * Strips byte-order or other non-printable lead characters from the first record before it is
     * split into field names. Null and empty input are returned unchanged; any exception is
     * swallowed, and because the parameter is reassigned inside the try, the value trimmed so far
     * is what gets returned.
     */
    private String cleanUpBOM(String _string) {
        try {
            if (_string == null || _string.isEmpty()) {
                return _string;
            }

            _string = _string.trim();

            _string = StringUtils.replace(_string, "", "");

            int i = 0;

            // drop up to three leading non-printable characters
            while (i < 3 && !StringUtils.isAsciiPrintable(_string.subSequence(0, 1))) {
                _string = _string.substring(1);
                i++;
            }
        } catch (final Exception e) {
        }

        return _string;
    }

    /**
     * try to clean up quotes
     *
     * @param _string
     */
    private String cleanUpQuotes(String _string) {
        // Removes at most one quote of each kind at each end, double before single: the text "'x'"
        // wrapped in double quotes loses the outer double quote at the end, then the single quote,
        // then the leading double and single quotes, leaving x. Null input throws at trim.
        _string = _string.trim();
        _string = StringUtils.removeEnd(_string, "\"");
        _string = StringUtils.removeEnd(_string, "'");
        _string = StringUtils.removeStart(_string, "\"");
        _string = StringUtils.removeStart(_string, "'");

        return _string;
    }

    /**
     * Normalizes the first record in a fixed order: trim, drop a trailing CR or LF, clean lead
     * characters, then outer quotes. Lead-character cleanup has to come before quote removal,
     * otherwise a non-printable first character would hide an opening quote from removeStart.
     */
    private String cleanUpLine(String _line) {
        _line = _line.trim();
        _line = StringUtils.removeEnd(_line, "\r");
        _line = StringUtils.removeEnd(_line, "\n");

        _line = cleanUpBOM(_line);
        _line = cleanUpQuotes(_line);

        return _line;
    }

    /**
     * escape regex characters to prevent exceptions
     *
     * @param character
     */
    private static String regexEscape(String character) {
        // Only the first character is tested, so the argument must be non-empty (charAt(0) throws
        // otherwise) and a multi-character delimiter can be escaped only at its start. A character
        // not in escapeChars comes back unchanged and is then read by split as regex syntax.
        if (Chars.contains(escapeChars, character.charAt(0))) {
            return "\\" + character;
        }

        return String.valueOf(character);
    }

    /**
     * Infers quick-add field names from the first record of pasted file content: the record is cut
     * with recDelim, cleaned, and split on fldDelim, and each non-empty, unquoted piece becomes a
     * field name typed ALPHA. Names and types are joined with recDelim and returned under
     * Field_Name and Field_Type; null or empty content, or an empty first record, still yields
     * SUCCESS with an empty map.
     */
    public GenericServiceResponse quickAddField(String fldDelim, String recDelim, String fileContent) {
        HashMap<String, Object> map = new HashMap<>();
        if (fileContent != null && !fileContent.isEmpty()) {
            String line = null;
            // Scanner treats recDelim as a regular expression and only the first token is read, so
            // field names come solely from the header record; later records are ignored.
            try (Scanner lineScanner = new Scanner(fileContent);) {
                lineScanner.useDelimiter(recDelim);
                if (lineScanner.hasNext()) {
                    line = lineScanner.next();
                }

            } catch (final Exception ex) {
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
            }

            if (line != null && !line.isEmpty()) {
                line = cleanUpLine(line);
                // Runs outside any try, so an empty fldDelim makes regexEscape throw straight to
                // the caller. String.split with no limit drops trailing empty strings, so a record
                // ending in delimiters produces no extra empty pieces.
                String[] splits = line.split(regexEscape(fldDelim));
                if (splits != null && splits.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sbFldTypes = new StringBuilder();
                    // Every inferred field gets the same ALPHA type; the type string grows in step
                    // with the name string, so both hold the same number of entries.
                    String fldType = "ALPHA";
                    try {
                        for (int i = 0; i < splits.length; ++i) {
                            try {
                                String key = cleanUpQuotes(splits[i]);
                                // Empty names are skipped together with their type, e.g. the
                                // record a,,b with fldDelim "," yields only a and b.
                                if (key != null && !key.isEmpty()) {
                                    // Separators are added only between entries, so a single field
                                    // produces no delimiter at all.
                                    if (sb.length() > 0) {
                                        sb.append(recDelim);
                                    }
                                    sb.append(key);

                                    if (sbFldTypes.length() > 0) {
                                        sbFldTypes.append(recDelim);
                                    }

                                    sbFldTypes.append(fldType);
                                }
                            } catch (final Exception ex) {
                                return new GenericServiceResponse(
                                        LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
                            }

                        }
                    } catch (final Exception ex) {
                        return new GenericServiceResponse(
                                LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
                    }
                    // When recDelim is the escaped pipe (backslash then bar), the joined text
                    // contains that two-character sequence, so it is turned into a bare bar: with
                    // fldDelim "," and content a,b|c,d, the first record is a,b and the results
                    // are a|b and ALPHA|ALPHA.
                    if (recDelim.equals("\\|")) {
                        map.put("Field_Name", (sb.toString()).replace("\\|", "|"));
                        map.put("Field_Type", (sbFldTypes.toString()).replace("\\|", "|"));
                    } else {
                        // In this branch the StringBuilder objects themselves are put in the map
                        // rather than their string values, so the response serializer receives
                        // builders joined with the raw recDelim.
                        map.put("Field_Name", (sb));
                        map.put("Field_Type", (sbFldTypes));
                    }
                }
            }
        }

        return new GenericServiceResponse(
                LocalizedText.getLocalizedString("SUCCESS"), map, ResponseStatus.SUCCESS);
    }

    /**
     * Tests replacement rules against sample data: the display-form rule list is rebuilt by
     * recreateReplacements, parsed by Replace.getReplaceListFromString and applied by
     * DataFormatUtil. An empty result counts as a failure only when the raw rule text mentions
     * JSON or XPath, in which case the collected format errors are concatenated into the FAILED
     * payload.
     */
    public GenericServiceResponse globalSubstitution(String testData, String replacement) {
        try {
            String replacements = recreateReplacements(replacement);
            DataFormatUtil format = new DataFormatUtil();
            String result = format.replace(testData,
                    Replace.getReplaceListFromString(replacements));
            // For other rule kinds an empty result is a valid outcome (for example, everything was
            // replaced with nothing), so it is returned as SUCCESS.
            if ((StringUtils.isEmpty(result))
                    && (replacement.contains("JSON") || replacement
                    .contains("XPath"))) {
                ArrayList error = format.getErrors();
                StringBuilder errStr = new StringBuilder();
                for (int i = 0; i < error.size(); i++) {
                    errStr.append(error.get(i));
                }
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("FAILED_MSGS"), errStr.toString(), ResponseStatus.FAILED);
            }
            return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS);

        } catch (Exception e) {
            // Exceptions, including those from malformed rule text in recreateReplacements, become
            // a FAILED response whose payload is the localized error heading followed by the
            // message, with the standard "For input string:" phrase of number parsing swapped for
            // localized text unless the index test excludes it.
            String message = e.getMessage();
            if ((message != null)
                    && (!(message.indexOf("For input string:") == 1))) {
                message = GeneralUtil.replace(message, "For input string:",
                        LocalizedText.getLocalizedString("FOR_INPUT_STRING"));
            }
            String result = LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_TEST_REPL") + message;
            return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("FAILED_MSGS"), result, ResponseStatus.FAILED);
        }
    }

    /**
     * Converts the comma-separated display list of replacement rules into the single string format
     * that Replace.getReplaceListFromString parses. For each entry it takes the text after a
     * localized leading label as the search part, the text after a localized separator as the
     * replacement part, and picks the output form from the first type tag found.
     */
    public String recreateReplacements(String replacement) {
        // Entries are split on every comma, so a comma inside a search or replacement value breaks
        // that entry into pieces that are parsed separately.
        String items[] = replacement.split(",");
        String replacements = "";

        for (int i = 0; i < items.length; i++) {
            String data = items[i];
            // The label is removed by length only, without checking that the entry really starts
            // with it; an entry shorter than the label throws StringIndexOutOfBoundsException,
            // which surfaces through the caller's catch.
            String replace = data.substring(LocalizedText.getLocalizedString("FRG_REPLACE_").length());
            replace = replace.substring(0, replace.indexOf(" " + LocalizedText.getLocalizedString("")));
            String with = data.substring(data.indexOf(LocalizedText.getLocalizedString("")) + LocalizedText.getLocalizedString("").length());
            // Tags are checked in the order VERBATIM, REG_EX, XPATH, JSONPATH and the first one
            // present wins; an entry carrying none of them adds nothing. Each branch cuts the
            // replacement text before a space followed by the tag, so a tag without that space
            // makes indexOf return -1 and substring throw.
            if (data.indexOf(LocalizedText.getLocalizedString("[VERBATIM]")) != -1) {
                with = with.substring(0, with.indexOf(" " + LocalizedText.getLocalizedString("[VERBATIM]")));
                replacements += replace + "" + with + "";
            } else if (data.indexOf(LocalizedText.getLocalizedString("[REG_EX]")) != -1) {
                with = with.substring(0, with.indexOf(" " + LocalizedText.getLocalizedString("[REG_EX]")));
                replacements += "" + replace + "" + with + "";
            } else if (data.indexOf(LocalizedText.getLocalizedString("[XPATH]")) != -1) {
                with = with.substring(0, with.indexOf(" " + LocalizedText.getLocalizedString("[XPATH]")));
                replacements += "" + replace + "" + with + "";
            } else if (data.indexOf(LocalizedText.getLocalizedString("[JSONPATH]")) != -1) {
                with = with.substring(0, with.indexOf(" " + LocalizedText.getLocalizedString("[JSONPATH]")));
                replacements += "" + replace + "" + with + "";
            }
        }
        return replacements;
    }

    /**
     * Tests strip rules against sample data the same way globalSubstitution tests replacements,
     * using recreateStrips to rebuild the rule string. Unlike globalSubstitution, any collected
     * format error makes the call report the errors, whatever the result text was.
     */
    public GenericServiceResponse stripping(String testData, String strip) {
        try {
            String strips = recreateStrips(strip);
            DataFormatUtil format = new DataFormatUtil();
            String result = format.replace(testData, Replace.getReplaceListFromString(strips));

            ArrayList error = format.getErrors();
            // Both this error path and the exception path below carry ResponseStatus.SUCCESS
            // together with the failure message text, so a caller has to read the message, not the
            // status, to tell a failed strip test apart.
            if (error.size() > 0) {
                StringBuilder errStr = new StringBuilder();
                for (int i = 0; i < error.size(); i++) {
                    errStr.append(error.get(i));
                }
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("FAILED_MSGS"), errStr.toString(), ResponseStatus.SUCCESS);
            }
            return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            String message = e.getMessage();

            if ((message != null)
                    && (!(message.indexOf("For input string:") == 1))) {
                message = GeneralUtil.replace(message, "For input string:",
                        LocalizedText.getLocalizedString("FOR_INPUT_STRING"));
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
                    LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_TEST_REPL") + message, ResponseStatus.SUCCESS);
        }
    }

    /**
     * Rebuilds the comma-separated display list of strip rules into the parse format. Each entry
     * keeps only the text before a space followed by its type tag; the tag order and the dropping
     * of untagged entries match recreateReplacements.
     */
    public String recreateStrips(String Strips) {
        String items[] = Strips.split(",");
        String strips = "";

        for (int i = 0; i < items.length; i++) {
            String data = items[i];
            // For an entry like abc followed by a space and the localized VERBATIM tag, the strip
            // text is abc; a tag not preceded by a space gives indexOf -1 and substring throws.
            if (data.indexOf(LocalizedText.getLocalizedString("[VERBATIM]")) != -1) {
                String strip = data.substring(0, data.indexOf(" " + LocalizedText.getLocalizedString("[VERBATIM]")));
                strips += strip + "";
            } else if (data.indexOf(LocalizedText.getLocalizedString("[REG_EX]")) != -1) {
                String strip = data.substring(0, data.indexOf(" " + LocalizedText.getLocalizedString("[REG_EX]")));
                strips += "" + strip + "";
            } else if (data.indexOf(LocalizedText.getLocalizedString("[XPATH]")) != -1) {
                String strip = data.substring(0, data.indexOf(" " + LocalizedText.getLocalizedString("[XPATH]")));
                strips += "" + strip + "";
            } else if (data.indexOf(LocalizedText.getLocalizedString("[JSONPATH]")) != -1) {
                String strip = data.substring(0, data.indexOf(" " + LocalizedText.getLocalizedString("[JSONPATH]")));
                strips += "" + strip + "";
            }
        }
        return strips;
    }



    /**
     * Serves named option lists for the UI by switching on type; each case reads from
     * BridgeGateController or AdapterFactory and returns SUCCESS. An unknown type gives FAILED
     * with a null payload, and any exception, including a null type that makes the string switch
     * throw, is turned into the same FAILED response by the outer catch.
     */
    public GenericServiceResponse getCoreApis(String type, String direction,
                                              UserSession userSession) {
        try {
            BridgeGateController bc = BridgeGateController.getInstance();
            GenericServiceResponse response;
            switch (type) {
                case "get_server_cluster_common_name_list":
                    // Arrays.sort works on the array object the controller holds, so that shared
                    // array is itself left sorted after this call; a null array is returned as a
                    // null payload with SUCCESS.
                    String[] result = bc.commonNameList;
                    if (result != null) {
                        Arrays.sort(result);
                    }
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS);
                case "get_encryption_list":
                    // Copying into a TreeMap gives the UI keys in natural sorted order and leaves
                    // the controller's own map untouched.
                    TreeMap encryptionMap =
                            new TreeMap(bc.getEncryptionMap());

                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), encryptionMap, ResponseStatus.SUCCESS);

                case "get_encryption_list_pdc":
                    // used in Quick add
                    List list = new LinkedList();
                    list.add(LocalizedText.getLocalizedString(""));
                    list.add(LocalizedText.getLocalizedString("AES128-CBC"));
                    list.add(LocalizedText.getLocalizedString("AES256-CBC"));
                    list.add(LocalizedText.getLocalizedString("AES128-GCM"));
                    list.add(LocalizedText.getLocalizedString("AES256-GCM"));
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

                case "get_compression_list":
                    TreeMap compressionMap =
                            new TreeMap(bc.getCompressionMap());
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), compressionMap, ResponseStatus.SUCCESS);

                case "get_as2_ids":
                    // Without a session the account stays null and getAS2SenderIds is asked with
                    // null, leaving the filtering decision to the controller.
                    String currentAccount = null;
                    if (userSession != null) {
                        currentAccount = userSession.getAccountName();
                    }

                    List<String> restrictedAS2Ids = bc.getAS2SenderIds(currentAccount);
                    // Each id maps to itself so the UI combo gets identical label and value; the
                    // TreeMap sorts ids and folds duplicates into one entry.
                    TreeMap<String, String> aS2BridgeGateAS2IdMap =
                            new TreeMap<>();
                    for (String as2Id : restrictedAS2Ids) {
                        aS2BridgeGateAS2IdMap.put(as2Id, as2Id);
                    }
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), aS2BridgeGateAS2IdMap, ResponseStatus.SUCCESS);

                case "get_adapter_list":
                    TreeMap adapterNameMap =
                            new TreeMap(bc.getAdapterNameMap());

                    // The first branch removes three localized adapter names; the other removes
                    // SESSION_DATA plus six literal adapter names. Removing a name that is not
                    // present just returns null from TreeMap, so missing names change nothing; a
                    // null direction throws here and ends in the outer catch.
                    if (direction.equalsIgnoreCase("")) {
                        try {
                            adapterNameMap.remove(LocalizedText.getLocalizedString("SESSION_DATA"));
                            adapterNameMap.remove(LocalizedText.getLocalizedString("BridgeGateHTTP"));
                            adapterNameMap.remove(LocalizedText.getLocalizedString("DATA_STREAM"));
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            adapterNameMap.remove(LocalizedText.getLocalizedString("SESSION_DATA"));
                            adapterNameMap.remove("BridgeGateSocket");
                            adapterNameMap.remove("BridgeGateWebService");
                            adapterNameMap.remove("BridgeGateHTTP");
                            adapterNameMap.remove("BridgeGateJMS");
                            adapterNameMap.remove("BridgeGateMQSeries");
                            adapterNameMap.remove("BridgeGateMSMQ");
                        } catch (Exception e) {
                        }
                    }
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), adapterNameMap, ResponseStatus.SUCCESS);

                case "get_database_driver_list":
                    TreeMap databaseDrivers =
                            new TreeMap(bc.getDatabaseDrivers());
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), databaseDrivers, ResponseStatus.SUCCESS);
                case "get_data_driver_list":
                    // The same localized data type array feeds this case and
                    // send_data_driver_list; this case returns it whole.
                    String[] getDataDriverList = AdapterFactory.getLocalizedDataTypes();
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), getDataDriverList, ResponseStatus.SUCCESS);
                case "send_data_driver_list":
                    String[] sendDataDriverArray = AdapterFactory.getLocalizedDataTypes();

                    ArrayList<String> sendDataDriverArrayList;
                    // Arrays.asList gives a fixed-size list whose remove throws
                    // UnsupportedOperationException, so the names are copied into an ArrayList
                    // before filtering.
                    sendDataDriverArrayList = new ArrayList<String>(Arrays.asList(sendDataDriverArray));
                    try {
                        // List.remove(Object) deletes only the first equal element; some names are
                        // removed by localized text and others by literal name, so a name present
                        // only in one form survives.
                        sendDataDriverArrayList.remove(LocalizedText.getLocalizedString("BridgeGateSocket"));
                        sendDataDriverArrayList.remove(LocalizedText.getLocalizedString("SESSION_DATA"));
                        sendDataDriverArrayList.remove(LocalizedText.getLocalizedString("BridgeGateWebService"));
                        sendDataDriverArrayList.remove(LocalizedText.getLocalizedString("BridgeGateHTTP"));
                        sendDataDriverArrayList.remove(LocalizedText.getLocalizedString("BridgeGateJMS"));
                        sendDataDriverArrayList.remove("BridgeGateMSMQ");
                        sendDataDriverArrayList.remove("BridgeGateMQSeries");

                    } catch (Exception e) {
                    }
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("SUCCESS"), sendDataDriverArrayList, ResponseStatus.SUCCESS);

                default:
                    response = new GenericServiceResponse(
                            LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);

            }
            return response;
        } catch (Exception e) {
            return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }



    /**
     * Prepares the quick-add customize screen: for each setting (date formats, constants, required
     * flags, field types, delimiters, available columns) it reads the stored pair string from
     * prefs, writes a default string when none is stored, parses it, and puts a list or map into
     * the response. The keys read here are the same ones quickAddSavedCustomizeScreen writes.
     */
    public GenericServiceResponse quickAddInitialCustomizeScreen(String templateType, String HL7_dataType,
                                                                 Preferences prefs) {
        HashMap map = new HashMap();

        try {
            // To set the default values to the dates comboboox for Customize screen
            String dates = prefs.get("DATE_FORMATS", null);
            if (dates == null) {
                dates = "";
                dates += "";
                dates += "";
                dates += "";
                dates += "";
                dates += "";
                dates += "";
                dates += "";
                dates += "";
                prefs.put("DATE_FORMATS", dates);
            }
            // The list order follows HashMap iteration, not the order of pairs in the stored
            // string, so the UI cannot rely on entry order.
            HashMap<String, String> dateFormats = prefsStringToHashMap(dates);
            ArrayList<HashMap> patternList = new ArrayList<>();
            for (Map.Entry<String, String> entry : dateFormats.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("pattern", entry.getValue());
                patternList.add(node);
            }
            map.put("pattern", patternList);

            // To set the default values to the Constant fixed values datebox fro Customize screen
            String constants = prefs.get("CONSTANT_VALUES", null);
            if (constants == null) {
                constants = "";
                prefs.put("CONSTANT_VALUES", constants);
            }
            HashMap<String, String> constantValues = prefsStringToHashMap(constants);
            ArrayList<HashMap> cvList = new ArrayList<>();
            for (Map.Entry<String, String> entry : constantValues.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("constVal", entry.getValue());
                cvList.add(node);
            }

            map.put("constVal", cvList);

            // required formats for the customize screen for checkboxRenderer
            String required = prefs.get("REQUIRED_FORMATS", null);
            if (required == null) {
                required = "";
                required += "";
                required += "";
                required += "";
                prefs.put("REQUIRED_FORMATS", required);
            }
            HashMap<String, String> requiredCheckboxValues = prefsStringToHashMap(required);
            ArrayList<HashMap> reqList = new ArrayList<>();
            for (Map.Entry<String, String> entry : requiredCheckboxValues.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("", entry.getValue());
                reqList.add(node);
            }
            map.put("required", reqList);

            // FieldType formats for the customize screen
            String fTypes = prefs.get("FIELD_TYPES", null);
            if (fTypes == null) {
                // The default field-type string is assembled from localized type names, so the
                // stored defaults depend on the locale active when this first runs.
                fTypes = ""
                        + LocalizedText.getLocalizedString("DATE")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("DATE")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("FLOAT")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("INTEGER")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("INTEGER")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("DATE")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("INTEGER")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("ALPHA")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("INTEGER")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("ALPHA") + "";

            }

            // FIELD_TYPES is written back even when it was already stored, and again below after
            // the extra checks, so prefs always ends with the string this response is parsed from.
            prefs.put("FIELD_TYPES", fTypes);
            HashMap<String, String> fieldTypes = prefsStringToHashMap(fTypes);

            // Each check appends default pairs when the parsed map has no value for the tested
            // key, letting a string stored earlier gain entries added later. Appended text only
            // parses correctly if the stored string ends with the pair terminator; the string is
            // then stored and reparsed so the returned list includes the new entries.
            if (fieldTypes.get("") == null) {
                fTypes += ""
                        + LocalizedText.getLocalizedString("DATE")
                        + "";
            }

            if (fieldTypes.get("") == null) {
                fTypes += ""
                        + LocalizedText.getLocalizedString("INTEGER")
                        + "";
            }

            if (fieldTypes.get("") == null) {
                fTypes += ""
                        + LocalizedText.getLocalizedString("ALPHA")
                        + "";
            }

            if (fieldTypes.get("9") == null) {
                fTypes += ""
                        + LocalizedText.getLocalizedString("INTEGER")
                        + "";
                fTypes += ""
                        + LocalizedText.getLocalizedString("ALPHA")
                        + "";
            }

            prefs.put("FIELD_TYPES", fTypes);
            fieldTypes = prefsStringToHashMap(fTypes);

            ArrayList<HashMap> ftList = new ArrayList<>();
            for (Map.Entry<String, String> entry : fieldTypes.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("fieldType", entry.getValue());
                ftList.add(node);
            }
            map.put("fieldType", ftList);


            // The DELIMTER key is spelled as stored; renaming it here without changing the
            // saved-screen method would split reading and writing across two keys.
            String delim = prefs.get("DELIMTER", null);
            if (delim == null) {
                delim = "";
                delim += "";
                prefs.put("DELIMTER", delim);
            }
            HashMap delimeter = prefsStringToHashMap(delim);
            map.put("delimiter", delimeter);



            // The template type decides between two column sets: a short set of seven column
            // properties and a long set that adds case conversion, padding, fill character,
            // quoting, trimming, URL encoding, delimiter suppression and the workflow-session
            // flag.
            if (templateType.equalsIgnoreCase("")) {
                String availableColumnsStr = prefs.get("AVAILABLE_COLUMN",
                        null);

                if (availableColumnsStr == null) {
                    availableColumnsStr = "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";

                    prefs.put("AVAILABLE_COLUMN", availableColumnsStr);


                }

                HashMap availableColumns =
                        prefsStringToHashMap(availableColumnsStr);

                // For the tested HL7 data type the stored columns are rebuilt from their current
                // values by key; a missing key concatenates as the text null, which is then
                // stored, so a lost key persists as a literal null value.
                if (HL7_dataType.equalsIgnoreCase("")) {
                    String tempStr = "" + availableColumns.get("precision")
                            + "";
                    tempStr += ""
                            + availableColumns.get("pattern") + "";
                    tempStr += ""
                            + availableColumns.get("constVal") + "";
                    tempStr += ""
                            + availableColumns.get("length") + "";
                    tempStr += "" + availableColumns.get("req")
                            + "";
                    tempStr += ""
                            + availableColumns.get("minLength") + "";
                    tempStr += ""
                            + availableColumns.get("maxLength") + "";
                    tempStr += "";

                    // This overwrites the stored AVAILABLE_COLUMN, so later calls start from the
                    // rebuilt string rather than the original default.
                    prefs.put("AVAILABLE_COLUMN", tempStr);

                    HashMap tempAvailableColumns =
                            prefsStringToHashMap(tempStr);

                    map.put("availableColumns", tempAvailableColumns);
                } else {
                    map.put("availableColumns", availableColumns);

                }

            } else {
                String availableColumnsStr = prefs.get("AVAILABLE_COLUMN",
                        null);

                // The default for the long column set is written only when nothing is stored; a
                // string stored for the short set stays in place and is parsed as is.
                if (availableColumnsStr == null) {
                    availableColumnsStr = "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";
                    availableColumnsStr += "";

                    prefs.put("AVAILABLE_COLUMN", availableColumnsStr);
                }
                HashMap availableColumns =
                        prefsStringToHashMap(availableColumnsStr);

                // Same rebuild as the short branch, but over the long key list, so switching
                // template type can add columns that were missing, with the text null as their
                // value.
                if (HL7_dataType.equalsIgnoreCase("")) {
                    String tempStr = "" + availableColumns.get("precision")
                            + "";
                    tempStr += ""
                            + availableColumns.get("pattern") + "";
                    tempStr += ""
                            + availableColumns.get("constVal") + "";
                    tempStr += ""
                            + availableColumns.get("length") + "";
                    tempStr += "" + availableColumns.get("req")
                            + "";
                    tempStr += ""
                            + availableColumns.get("minLength") + "";
                    tempStr += ""
                            + availableColumns.get("maxLength") + "";
                    tempStr += ""
                            + availableColumns.get("convertCase") + "";
                    tempStr += ""
                            + availableColumns.get("paddingDirection") + "";
                    tempStr += ""
                            + availableColumns.get("fillCharacter") + "";
                    tempStr += ""
                            + availableColumns.get("quoteData") + "";
                    tempStr += ""
                            + availableColumns.get("trimData") + "";
                    tempStr += ""
                            + availableColumns.get("urlEncodeData") + "";

                    tempStr += ""
                            + availableColumns
                            .get("suppressFieldDelimiter") + "";
                    tempStr += ""
                            + availableColumns
                            .get("addToWorkflowSession") + "";

                    tempStr += "";

                    prefs.put("AVAILABLE_COLUMN", tempStr);

                    HashMap tempAvailableColumns =
                            prefsStringToHashMap(tempStr);

                    map.put("availableColumns", tempAvailableColumns);
                } else {
                    map.put("availableColumns", availableColumns);

                }
            }


        } catch (Exception e) {
            // Any failure is only printed, and the method still returns SUCCESS with whichever
            // sections were put in the map before the exception, since sections are added one
            // after another.
            System.out.println(e);
        }
        return new GenericServiceResponse(LocalizedText.
                getLocalizedString("SUCCESS"), map, ResponseStatus.SUCCESS);
    }



    /**
     * Persists the customize screen as edited in the UI and returns it in the same shape
     * quickAddInitialCustomizeScreen produces: each section of the JSON request is serialized back
     * into a pair string, stored in prefs under the matching key, reparsed, and put in the
     * response. Sections are processed in order, so a failure leaves the later ones unsaved and
     * absent from the response, while the call still reports SUCCESS.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public GenericServiceResponse quickAddSavedCustomizeScreen(String templateType, JSONObject jsonObj,
                                                               String dataType, Preferences prefs) {
        HashMap map = new HashMap();

        try {

            HashMap avalCol;
            // The casts rely on json-simple, whose JSONObject extends HashMap and JSONArray
            // extends ArrayList; a section sent as some other JSON type throws ClassCastException,
            // which the catch below swallows.
            HashMap availableColumns = (HashMap) jsonObj.get("availableColumns");
            String availableColumnsStr = "";
            // The column set is chosen by template type exactly as in the initial-screen method,
            // so the two methods agree on which keys belong to each set.
            if (templateType.equalsIgnoreCase("")) {

                availableColumnsStr = "" + availableColumns.get("precision")
                        + "";
                availableColumnsStr += ""
                        + availableColumns.get("pattern") + "";
                availableColumnsStr += ""
                        + availableColumns.get("constVal") + "";
                availableColumnsStr += ""
                        + availableColumns.get("length") + "";
                availableColumnsStr += "" + availableColumns.get("req")
                        + "";
                availableColumnsStr += ""
                        + availableColumns.get("minLength") + "";
                availableColumnsStr += ""
                        + availableColumns.get("maxLength") + "";


            } else {

                availableColumnsStr = "" + availableColumns.get("precision")
                        + "";
                availableColumnsStr += ""
                        + availableColumns.get("pattern") + "";
                availableColumnsStr += ""
                        + availableColumns.get("constVal") + "";
                availableColumnsStr += ""
                        + availableColumns.get("length") + "";
                availableColumnsStr += "" + availableColumns.get("req")
                        + "";
                availableColumnsStr += ""
                        + availableColumns.get("minLength") + "";
                availableColumnsStr += ""
                        + availableColumns.get("maxLength") + "";
                availableColumnsStr += ""
                        + availableColumns.get("convertCase") + "";
                availableColumnsStr += ""
                        + availableColumns.get("paddingDirection") + "";
                availableColumnsStr += ""
                        + availableColumns.get("fillCharacter") + "";
                availableColumnsStr += ""
                        + availableColumns.get("quoteData") + "";
                availableColumnsStr += ""
                        + availableColumns.get("trimData") + "";
                availableColumnsStr += ""
                        + availableColumns.get("urlEncodeData") + "";

                availableColumnsStr += ""
                        + availableColumns.get("suppressFieldDelimiter")
                        + "";
                availableColumnsStr += ""
                        + availableColumns.get("addToWorkflowSession")
                        + "";


            }

            // Depending on the data type, either the HL7 data type column from the request or a
            // fixed column entry is appended, so the stored string always ends with one of the
            // two.
            if (dataType.equalsIgnoreCase("")) {
                availableColumnsStr += ""
                        + availableColumns.get("hl7DataType") + "";
            } else {
                availableColumnsStr += "";
            }

            // Storing before parsing means the response shows the values as they will be read back
            // on the next initial-screen call; any missing request key is stored as the text null.
            prefs.put("AVAILABLE_COLUMN", availableColumnsStr);
            avalCol = prefsStringToHashMap(availableColumnsStr);
            map.put("availableColumns", avalCol);

            HashMap delimiter = (HashMap) jsonObj.get("delimiter");

            // The record delimiter is read under the request key recordDelimter, spelled as the
            // client sends it; a different spelling would yield null, stored as text.
            String delimiterStr = "" + delimiter.get("recordDelimter")
                    + "";
            delimiterStr += "" + delimiter.get("fieldDelimiter")
                    + "";

            prefs.put("DELIMTER", delimiterStr);
            HashMap delim = prefsStringToHashMap(delimiterStr);

            map.put("delimiter", delim);

            ArrayList fieldType = (ArrayList) jsonObj.get("fieldType");
            // ftStr starts as null and the first entry initializes it; an empty list leaves it
            // null, so the parse below throws at the latest, the catch prints it, and the
            // remaining sections are skipped. A non-string value field throws ClassCastException
            // at the cast.
            String ftStr = null;
            for (int i = 0; i < fieldType.size(); i++) {
                HashMap ft = (HashMap) fieldType.get(i);
                if (i == 0) {

                    ftStr = (String) ft.get("value") + "" + ft.get("fieldType") + "";

                } else {
                    ftStr += (String) ft.get("value") + "" + ft.get("fieldType") + "";
                }
            }
            prefs.put("FIELD_TYPES", ftStr);
            HashMap<String, String> ftMap = prefsStringToHashMap(ftStr);
            ArrayList<HashMap> ftList = new ArrayList<>();
            for (Map.Entry<String, String> entry : ftMap.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("fieldType", entry.getValue());
                ftList.add(node);
            }
            map.put("fieldType", ftList);

            // Date patterns are serialized with the same first-entry pattern as field types and
            // stored under DATE_FORMATS, the key the initial-screen method reads.
            ArrayList pattern = (ArrayList) jsonObj.get("pattern");
            String patternStr = null;
            for (int i = 0; i < pattern.size(); i++) {
                HashMap pt = (HashMap) pattern.get(i);
                if (i == 0) {
                    patternStr = (String) pt.get("value") + "" + pt.get("pattern") + "";
                } else {
                    patternStr += (String) pt.get("value") + "" + pt.get("pattern") + "";
                }
            }
            prefs.put("DATE_FORMATS", patternStr);
            HashMap<String, String> patternMap = prefsStringToHashMap(patternStr);
            ArrayList<HashMap> patternList = new ArrayList<HashMap>();
            for (Map.Entry<String, String> entry : patternMap.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("pattern", entry.getValue());
                patternList.add(node);
            }
            map.put("pattern", patternList);

            // Constant values follow the same pattern and are stored under CONSTANT_VALUES.
            ArrayList constVal = (ArrayList) jsonObj.get("constVal");
            String constValStr = null;
            for (int i = 0; i < constVal.size(); i++) {
                HashMap cv = (HashMap) constVal.get(i);
                if (i == 0) {
                    constValStr = (String) cv.get("value") + "" + cv.get("constVal") + "";
                } else {
                    constValStr += (String) cv.get("value") + "" + cv.get("constVal") + "";
                }
            }
            prefs.put("CONSTANT_VALUES", constValStr);
            HashMap<String, String> cvMap = prefsStringToHashMap(constValStr);
            ArrayList<HashMap> cvList = new ArrayList<HashMap>();
            for (Map.Entry<String, String> entry : cvMap.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("constVal", entry.getValue());
                cvList.add(node);
            }
            map.put("constVal", cvList);

            // Required flags are read from the request under the same second key the
            // initial-screen method used when building these nodes, so the two methods must keep
            // that key in step.
            ArrayList required = (ArrayList) jsonObj.get("required");
            String requiredStr = null;
            for (int i = 0; i < required.size(); i++) {
                HashMap req = (HashMap) required.get(i);
                if (i == 0) {
                    requiredStr = (String) req.get("value") + "" + req.get("") + "";
                } else {
                    requiredStr += (String) req.get("value") + "" + req.get("") + "";
                }
            }
            prefs.put("REQUIRED_FORMATS", requiredStr);
            HashMap<String, String> reqMap = prefsStringToHashMap(requiredStr);
            ArrayList<HashMap> reqList = new ArrayList<HashMap>();
            for (Map.Entry<String, String> entry : reqMap.entrySet()) {
                HashMap node = new HashMap();
                node.put("value", entry.getKey());
                node.put("", entry.getValue());
                reqList.add(node);
            }
            map.put("required", reqList);


        } catch (Exception e) {
            // As in the initial-screen method, the exception is only printed and SUCCESS is still
            // returned with whatever sections were completed.
            System.out.println(e);
        }
        return new GenericServiceResponse(
                LocalizedText.getLocalizedString("SUCCESS"), map, ResponseStatus.SUCCESS);
    }

    /**
     * Parses a preference string of pairs into a HashMap: pairs end with control character 31
     * (ASCII unit separator) and each pair splits at its first character 30 (record separator).
     * For example, key a, char 30, 1, char 31, key b, char 30, 2 gives a=1 and b=2; a later
     * duplicate key overwrites an earlier one. An empty string gives an empty map, and null
     * throws.
     */
    private static HashMap prefsStringToHashMap(String s) {
        HashMap retVal = new HashMap();

        do {
            // With no terminator left, the rest is treated as one final pair, which covers strings
            // whose last pair has no trailing terminator; an empty rest adds nothing.
            if (s.indexOf((char) 31) == -1) {
                if (s.length() != 0) {
                    String pair = s;
                    // A pair lacking character 30 makes indexOf return -1 and substring throw
                    // StringIndexOutOfBoundsException; only the first character 30 splits, so
                    // later ones stay inside the value.
                    String key = pair.substring(0, pair.indexOf((char) 30));
                    String value = pair.substring(pair.indexOf((char) 30) + 1);
                    retVal.put(key, value);
                }
                break;
            }
            String pair = s.substring(0, s.indexOf((char) 31));
            // After a trailing terminator the rest becomes empty and the loop condition ends the
            // loop, so a string ending in character 31 yields no empty pair.
            s = s.substring(s.indexOf((char) 31) + 1);

            String key = pair.substring(0, pair.indexOf((char) 30));
            String value = pair.substring(pair.indexOf((char) 30) + 1);
            retVal.put(key, value);
        }
        while ((!(s.length() == 0)) && (!(s.equals(""))));

        return retVal;
    }

    /**
     * Returns one of two constant SSL version lists: the Kafka list when adapterType equals the
     * one type tested, otherwise the general list, including for null.
     */
    public GenericServiceResponse getSSLVersions(String adapterType) {
        if (adapterType != null && adapterType.equals("")) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), Constants.SSL_VERSION_LIST_KAFKA, ResponseStatus.SUCCESS);
        }
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), Constants.SSL_VERSION_LIST, ResponseStatus.SUCCESS);
    }

    /**
     * Lists aliases from the server keystore configured on BridgeGateController, by default only
     * those holding private keys. Keystore path and password must both be non-empty; otherwise
     * FAILED is returned with the path appended to the message. Aliases are sorted
     * case-insensitively.
     */
    public GenericServiceResponse getSSLPrivateAliases(Boolean privateKeyOnly) {
        BridgeGateController bc = BridgeGateController.getInstance();
        ArrayList<String> keyAliases = new ArrayList<String>();

        String jks = (String) GeneralUtil.getOrElse(null, bc.X509PathToKeyStore);
        String pwd = (String) GeneralUtil.getOrElse(null, bc.X509KeyStorePass);
        String ksType = (String) (GeneralUtil.getOrElse(null, ""));
        boolean privateKeyOnlyFlag = (boolean) GeneralUtil.getOrElse(privateKeyOnly, true);

        if ((jks != null)
                && (pwd != null)
                && (jks.length() != 0)
                && (pwd.length() != 0)) {
            try {
                // KeyStore.getInstance throws KeyStoreException for an unsupported type; that, a
                // wrong password or a missing file all land in the Throwable catch and become a
                // FAILED response with the exception message.
                KeyStore ks = KeyStore.getInstance(ksType);
                // A path that does not exist as given is retried under the BridgeGate root
                // directory by plain concatenation, with no separator inserted, so the configured
                // relative path must supply its own leading separator if the root does not end
                // with one.
                if (!new File(jks).exists()) {
                    jks = bc.getBridgeGateRootDir() + jks;
                }
                FileInputStream in = new FileInputStream(jks);
                ks.load(in, pwd.toCharArray());
                in.close();
                Enumeration aliases = ks.aliases();

                while (aliases.hasMoreElements()) {
                    String keyAlias = (String) aliases.nextElement();
                    if (keyAlias != null && keyAlias.length() > 0) {
                        // With the flag set, only key entries (private keys, possibly with chains)
                        // are kept; certificate-only entries are skipped. With it cleared, every
                        // non-empty alias is kept.
                        if (!privateKeyOnlyFlag || (privateKeyOnlyFlag && ks.isKeyEntry(keyAlias))) {
                            keyAliases.add(keyAlias);
                        }
                    }
                }

                keyAliases.sort(String.CASE_INSENSITIVE_ORDER);

            } catch (Throwable e) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS") + e.getMessage(), null, ResponseStatus.FAILED);
            }
        } else {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS") + jks, null, ResponseStatus.FAILED);
        }

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), keyAliases, ResponseStatus.SUCCESS);
    }

    /**
     * Lists aliases from a keystore named in a WS-Security setting; the path is looked up in
     * several candidate locations. Missing path or password, no file in any candidate location,
     * and load failures each return FAILED with its own localized message; found aliases are
     * filtered by privateKeyOnly as in getSSLPrivateAliases and sorted case-insensitively.
     */
    public GenericServiceResponse getWSSecurityKeyAliases(String keystorePath, String keystoreType,
                                                          String keystorePassword, Boolean privateKeyOnly, String account, String workflowGroup, String user) {
        ArrayList<String> keyAliases = new ArrayList<String>();

        String ksType = (String) (GeneralUtil.getOrElse(keystoreType, ""));
        boolean privateKeyOnlyFlag = (boolean) GeneralUtil.getOrElse(privateKeyOnly, true);

        if ((keystorePath != null)
                && (keystorePassword != null)
                && (keystorePath.length() != 0)
                && (keystorePassword.length() != 0)) {
            try {
                KeyStore ks = KeyStore.getInstance(ksType);

                // First, try the path as-is
                File keystoreFile = null;
                // Candidates are tried in this order and the first existing regular file wins.
                // With account acct1, user u and no workflow group, the candidates checked are the
                // path as given, the BridgeGate root, the user's legacy account folder and the
                // server's legacy account folder; the two workflow-group paths are null and
                // skipped.
                String[] possiblePaths = {
                        keystorePath, // As absolute path
                        BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + keystorePath, // BridgeGate root
                        (account != null && workflowGroup != null && user != null)
                                ? (BridgeGateController.getUserRootDir(user) + File.separator + "accounts"
                                + File.separator + account + File.separator + workflowGroup + File.separator + keystorePath)
                                : null, // User's account root (new path)
                        (account != null && workflowGroup != null) ? (BridgeGateController.getInstance().getAccountRootDir() + File.separator + account + File.separator + workflowGroup + File.separator + keystorePath) : null, // Server's account root
                        (account != null && user != null) ? (BridgeGateController.getUserRootDir(user) + File.separator + "accounts"
                                + File.separator + account + File.separator + keystorePath)
                                : null, // User's account root (legacy path)
                        (account != null) ? (BridgeGateController.getInstance().getAccountRootDir() + File.separator + account + File.separator + keystorePath) : null
                        // Server's account root (legacy path)
                };

                // Try each possible path until we find the file
                for (String path : possiblePaths) {
                    if (path == null) continue;
                    File testFile = new File(path);
                    // Requiring isFile keeps a directory that happens to match a candidate from
                    // stopping the search.
                    if (testFile.exists() && testFile.isFile()) {
                        keystoreFile = testFile;
                        break;
                    }
                }

                // If we found the file, try to load it
                if (keystoreFile != null && keystoreFile.exists()) {
                    // Try-with-resources closes the stream even when load throws, for example on a
                    // wrong password.
                    try (FileInputStream in = new FileInputStream(keystoreFile)) {
                        ks.load(in, keystorePassword.toCharArray());
                    }

                    Enumeration<String> aliases = ks.aliases();
                    while (aliases.hasMoreElements()) {
                        String keyAlias =  aliases.nextElement();
                        if (keyAlias != null && keyAlias.length() > 0) {
                            if (!privateKeyOnlyFlag || (privateKeyOnlyFlag && ks.isKeyEntry(keyAlias))) {
                                keyAliases.add(keyAlias);
                            }
                        }
                    }
                    keyAliases.sort(String.CASE_INSENSITIVE_ORDER);
                } else {
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_KEYSTORE_FILE_NOT_FOUND") + ": " + keystorePath, null, ResponseStatus.FAILED);
                }
            } catch (Throwable e) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_KEYSTORE_ACCESS_FAILED") + ": " + e.getMessage(), null, ResponseStatus.FAILED);
            }
        } else {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MISSING_KEYSTORE_INFO"), null, ResponseStatus.FAILED);
        }

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), keyAliases, ResponseStatus.SUCCESS);
    }


    /**
     * Returns the stored column order of the quick-add grid as a list of maps with colId and
     * width, in stored order, under column_order. When nothing is stored the payload is an empty
     * string rather than an empty list, so the UI must handle both shapes.
     */
    public GenericServiceResponse quickAddColumnOrder(Preferences prefs){
        String column_order = prefs.get("COLUMN_ORDER", null);
        if (column_order == null) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"),"", ResponseStatus.SUCCESS);
        }

        HashMap retmap = new HashMap();
        ArrayList retval = new ArrayList();
        do {
            // A LinkedHashMap per entry keeps colId before width when serialized.
            LinkedHashMap map = new LinkedHashMap();
            if (column_order.indexOf((char) 31) == -1) {
                if (column_order.length() != 0) {
                    String pair = column_order;
                    // The string written by the save variant, for example name, char 30, 120, char
                    // 31, parses to one entry with colId name and width 120; the trailing
                    // terminator leaves an empty rest that ends the loop.
                    String key = pair.substring(0, pair.indexOf((char) 30));
                    String value = pair.substring(pair.indexOf((char) 30) + 1);
                    map.put("colId",key);
                    map.put("width",value);
                    retval.add(map);
                }
                break;
            }
            String pair = column_order.substring(0, column_order.indexOf((char) 31));
            column_order = column_order.substring(column_order.indexOf((char) 31) + 1);

            String key = pair.substring(0, pair.indexOf((char) 30));
            String value = pair.substring(pair.indexOf((char) 30) + 1);
            map.put("colId",key);
            map.put("width",value);
            retval.add(map);
        }
        while ((!(column_order.length() == 0)) && (!(column_order.equals(""))));
        retmap.put("column_order",retval);
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), retmap, ResponseStatus.SUCCESS);
    }
    /**
     * Saves the column order sent by the UI in the format the load variant parses: each entry
     * becomes colId, character 30, width, character 31, the last one included. The colId cast
     * throws ClassCastException for a non-string id, and a missing width is written as the text
     * null.
     */
    @SuppressWarnings("rawtypes")
    public GenericServiceResponse quickAddColumnOrder(JSONObject jsonObj,Preferences prefs) {
        StringBuilder columnOrderStr = new StringBuilder();
        ArrayList column_order = (ArrayList) jsonObj.get("column_order");
        for (int i = 0; i < column_order.size(); i++) {
            HashMap map = (HashMap) column_order.get(i);
            columnOrderStr.append(((String) map.get("colId")) + (char) 30 + map.get("width") + (char) 31);
        }
        prefs.put("COLUMN_ORDER", columnOrderStr.toString());
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"),"", ResponseStatus.SUCCESS);
    }


    /**
     * Uses the SALT field as the AES key, so values decrypt here only if encrypted with the same
     * key text.
     */
    public String decryptBase64(String encryptedPassword) throws Exception {
       return decryptBase64(encryptedPassword,SALT);
    }

    public String encryptBase64(String encryptedPassword) throws Exception {
        return encryptBase64(encryptedPassword,SALT);
    }

    /**
     * Decrypts Base64 text with AES in ECB mode with PKCS5 padding, using the bytes of salt in the
     * platform default charset as the key. A key that is not 16, 24 or 32 bytes, invalid Base64 or
     * a wrong key all end in the catch, which prints the stack trace and returns null. The
     * plaintext bytes are also decoded with the platform default charset.
     */
    public static String decryptBase64 (String encryptedPassword, String salt){
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedPassword));
            return new String(decryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mirror of decryptBase64: ECB has no IV, so equal plaintext and key always give the same
     * Base64 output. Failures print the stack trace and return null, and a null plainData throws
     * inside the try and yields null too.
     */
    public String encryptBase64(String plainData, String salt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] encryptedBytes = cipher.doFinal(plainData.getBytes());
            return Base64.getEncoder().encodeToString(encryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a template file by relative path, first under the user's accounts directory, then
     * under the server account root; the first candidate that stays inside its base, exists, is
     * readable and is a regular file is returned. Nothing found gives the localized not-found text
     * as an ordinary string, and exceptions return handleException's message, which can be null.
     */
    public String getTemplateFileData(String path, String user) {
        try {
            BridgeGateController.getInstance();
            String userSpaceBase = BridgeGateController.getUserRootDir(user) + File.separator + "accounts";
            File userSpaceFile = new File(userSpaceBase + File.separator + path);
            // The containment test runs on normalized paths, so a path such as ../other/file that
            // climbs out of the base is rejected for that base before any file access.
            if (isInsideDir(userSpaceBase, userSpaceFile)
                    && userSpaceFile.exists() && userSpaceFile.canRead() && userSpaceFile.isFile()) {
                return readFileBasedOnType(userSpaceFile);
            }

            String accountBase = BridgeGateController.getInstance().getAccountRootDir();
            File accountFile = new File(accountBase + File.separator + path);
            if (isInsideDir(accountBase, accountFile)
                    && accountFile.exists() && accountFile.canRead() && accountFile.isFile()) {
                return readFileBasedOnType(accountFile);
            }

            return LocalizedText.getLocalizedString("FILE_NOT_FOUND");
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Both paths are made absolute and normalized, which removes . and .. segments lexically, then
     * compared element by element: a base /data/acc contains /data/acc/x but not /data/accounts/x,
     * since Path.startsWith matches whole name elements rather than characters.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        Path base = new File(String.valueOf(baseDir)).toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    /**
     * The lowercased file name picks the encoding, so extensions match in any case. PDF bytes come
     * back as bare Base64, PNG, JPEG and GIF as data URLs with their MIME type, and anything else
     * as UTF-8 text; each branch reads the whole file into memory.
     */
    private String readFileBasedOnType(File file) throws IOException {
        String fileName = file.getName().toLowerCase();

        if (fileName.endsWith(".pdf")) {
            byte[] pdfBytes = Files.readAllBytes(file.toPath());
            return Base64.getEncoder().encodeToString(pdfBytes);
        } else if (fileName.endsWith(".png")) {
            byte[] pngBytes = Files.readAllBytes(file.toPath());
            String base64Data = Base64.getEncoder().encodeToString(pngBytes);
            return "data:" + TEXT_PNG + ";base64," + base64Data;
        } else if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg")) {
            byte[] jpegBytes = Files.readAllBytes(file.toPath());
            String base64Data = Base64.getEncoder().encodeToString(jpegBytes);
            return "data:" + TEXT_JPEG + ";base64," + base64Data;
        } else if (fileName.endsWith(".gif")) {
            byte[] jpegBytes = Files.readAllBytes(file.toPath());
            String base64Data = Base64.getEncoder().encodeToString(jpegBytes);
            return "data:" + "image/gif" + ";base64," + base64Data;
        } else {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the exception message with the number-parsing phrase localized; a null message is
     * returned as null.
     */
    private String handleException(Exception e) {
        String message = e.getMessage();
        if (message != null && message.contains("For input string:")) {
            message = GeneralUtil.replace(message, "For input string:",
                    LocalizedText.getLocalizedString("FOR_INPUT_STRING"));
        }
        return message;
    }

    /**
     * Returns the permission names of a user, taken from the session when its user has exactly
     * that name, otherwise loaded from AdminPersister with permissions filled in. A user found in
     * neither place gives FAILED with the localized not-found message.
     */
    public GenericServiceResponse getUserPermission(String userName, UserSession userSession) {
        User userObj = null;
        
        // First try to get the user from the current user session
        if (userSession != null && userSession.getUserObject() != null && 
            userSession.getUserObject().getUserName().equals(userName)) {
            // The session's user object already carries its permissions, so no database call is
            // made on this path.
            userObj = userSession.getUserObject();
            Log.debug(this.getClass(), "Retrieved user from session for: " + userName);
        } else {
            // Fallback to database if not found in session
            AdminPersister ap = AdminPersister.getInstance();
            userObj = ap.getUserByUserName(userName);
            if (userObj != null) {
                // The persister's permission lookup returns the user object used from here on; a
                // null scope argument is passed as is.
                userObj = ap.getUserPermissions(userObj, null);
                Log.debug(this.getClass(), "Retrieved user from database for: " + userName);
            }
        }

        if (userObj == null) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED);
        }

        // Get permission names from the user object
        ArrayList permissionNames = userObj.getPermissionNames();

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), permissionNames, ResponseStatus.SUCCESS);
    }

    /**
     * Get the username of the user who has locked a specific file.
     * 
     * @param filePath The file path to check for locks
     * @param account The account context (optional, can be null)
     * @return The username who locked the file, or null if not locked
     */
    public String getLockedByUser(String filePath, String account) {
        // The lock key is the path with .json appended unless it already ends in .json or .xml (in
        // any case), then lowercased: flows/Order becomes flows/order.json, and Flows/A.XML stays
        // flows/a.xml.
        try { 
            // Re-construct the filename as used when locking; paths without
            // a .json or .xml extension get .json appended
            String lockKey = filePath;
            if (lockKey != null && !lockKey.toLowerCase().endsWith(".json") && !lockKey.toLowerCase().endsWith(".xml")) {                 
                lockKey = lockKey + ".json";
            }
                    
            // Check Java Preferences for lock status
            Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
            if (prefs == null) return null;
            // The default is the text null, so a missing key, a stored literal null or an empty
            // value all mean not locked; any other stored value is returned as the locking user's
            // name.
            String lockStatus  = prefs.get(lockKey.toLowerCase(), "null");
            if ("null".equals(lockStatus) || lockStatus.isEmpty()) {
                return null;
            }
            // If lockStatus has a value, it's the lockedBy user, return directly
            return lockStatus;
             
        } catch (Exception e) {
            // A null filePath skips the extension check but then throws at toLowerCase, so it ends
            // here, is logged, and yields null like an unlocked file.
            Log.error(this.getClass(), "Error getting lock status: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Same as {@link #getLockedByUser(String, String)} without an account
     */
    public String getLockedByUser(String filePath) {
        // Delegates with a null account; the lookup key is built from the path alone.
        return getLockedByUser(filePath, null);
    }
    
    /**
     * Get components of a specific HL7 datatype
     * 
     * @param datatype The HL7 datatype code (e.g., "ST", "XPN")
     * @return GenericServiceResponse containing the datatype components
     */
    public GenericServiceResponse getHL7DatatypeComponents(String datatype) {
        // Uses the fixed repository key 25 rather than a caller-chosen version, unlike
        // retrieveHL7DataTypes. The requested code is compared case-sensitively with each known
        // data type; an unknown code returns SUCCESS with an empty list rather than an error.
        try {
            IDocRepFactory df = DocRepFactory.getHl7Factory();
            HL7DocRepAccessor hl7Accessor =
                    (HL7DocRepAccessor) df.getDocRepository("25");
            
            // Always retrieve the actual datatypes from the database
            List<HL7DataTypes> allDataTypes = hl7Accessor.getDataTypes();
            Log.debug(this.getClass(), "Retrieved " + allDataTypes.size() + " HL7 datatypes from database");
            
            // Check if the requested datatype exists in the database
            boolean datatypeExists = false;
            for (HL7DataTypes dt : allDataTypes) {
                if (datatype.equals(dt.getDataTypeCode())) {
                    datatypeExists = true;
                    break;
                }
            }
            
            if (!datatypeExists) {
                Log.debug(this.getClass(), "Datatype " + datatype + " not found in HL7 datatypes");
                // Return empty list - no hardcoded data
                return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("SUCCESS"), new ArrayList<>(), ResponseStatus.SUCCESS);
            }
            
            // Get the field components for the datatype
            List<HL7DataStructureComponents> components = hl7Accessor.getFieldComponents(datatype);
            // A null element from the repository makes the map building below throw, which the
            // catch turns into FAILED with the exception message.
            HL7DataStructureComponents element = hl7Accessor.getDataElement(datatype);
            
            // Convert to a simpler format for the UI
            List<Map<String, Object>> result = new ArrayList<>();
            // The result list holds exactly one top-level map in both branches; for composite
            // types that map gets a components list whose entries carry their own subComponents
            // when hasChildren is true.
            if (components != null && !components.isEmpty()) {
                // For complex datatypes, create a parent element first with sub-components
                Map<String, Object> parentElement = new HashMap<>();
                parentElement.put("seqNo", 0);
                parentElement.put("dataTypeCode", element.getComponent().getDataTypeCode());
                parentElement.put("description", element.getComponent().getDescription());
                parentElement.put("length", element.getLength());
                parentElement.put("reqOpt", element.getReqOpt());
                parentElement.put("hasChildren", true);
                
                result.add(parentElement);
                
                List<Map<String, Object>> comps = new ArrayList<>();
                for (HL7DataStructureComponents component : components) {
                    Map<String, Object> compMap = new HashMap<>();
                    compMap.put("seqNo", component.getSeqNo());
                    compMap.put("dataTypeCode", component.getComponent().getDataTypeCode());
                    compMap.put("description", component.getComponent().getDescription());
                    compMap.put("length", component.getLength());
                    compMap.put("reqOpt", component.getReqOpt());
                    compMap.put("hasChildren", component.hasChildren());
                    
                    // If this component has sub-components, add them recursively
                    if (component.hasChildren()) {
                        // Nested levels go through processSubComponentsRecursively, so arbitrarily
                        // deep structures become nested maps with the same keys at every level.
                        compMap.put("subComponents", processSubComponentsRecursively(component.getSubComponents()));
                    }
                    
                    comps.add(compMap);
                }
                
                parentElement.put("components", comps);
            } else {
                // If no components found, this might be a primitive datatype
                // In this case, we'll return the datatype itself as a single item
                Map<String, Object> primitiveElement = new HashMap<>();
                // A type with no components is reported as a single leaf with seqNo 0 and
                // hasChildren false, the same shape as the composite parent minus components.
                primitiveElement.put("seqNo", 0);
                primitiveElement.put("dataTypeCode", element.getComponent().getDataTypeCode());
                primitiveElement.put("description", element.getComponent().getDescription());
                primitiveElement.put("length", element.getLength());
                primitiveElement.put("reqOpt", element.getReqOpt());
                primitiveElement.put("hasChildren", false);
                
                result.add(primitiveElement);
            }
            
            return new GenericServiceResponse(
                LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS);
                
        } catch (Exception e) {
                // Any failure, including the repository lookup, is logged at debug level and
                // returned as FAILED with the localized prefix, a colon and the exception message.
                Log.debug(this.getClass(), "Error getting HL7 datatype components for " + datatype + ": " + e.getMessage());
            return new GenericServiceResponse(
                LocalizedText.getLocalizedString("FAILED_MSGS") + ": " + e.getMessage(), null, ResponseStatus.FAILED);
        }
    }
    
    /**
     * Helper method to process sub-components recursively
     * 
     * @param subComponents List of sub-components
     * @return List of processed sub-components
     */
    private List<Map<String, Object>> processSubComponentsRecursively(List<HL7DataStructureComponents> subComponents) {
        // Maps each sub-component to seqNo, code, description, length, requirement flag and
        // children, recursing into its own sub-components. A null list yields an empty list.
        List<Map<String, Object>> subComponentsList = new ArrayList<>();
        if (subComponents == null) {
            return subComponentsList;
        }
        // Collections.reverse works in place, so the list object passed in is left reversed and
        // the output lists the sub-components in the reverse of the received order.
        Collections.reverse(subComponents);
        for (HL7DataStructureComponents subComponent : subComponents) {
            // Fall back to "UNNAMED" when the component has no description
            String elementComponentDescription = "UNNAMED"; // Reset for each component
            if (subComponent != null && subComponent.getComponent() != null) {
                if (subComponent.getComponent().getDescription() != null) {
                    elementComponentDescription = subComponent.getComponent().getDescription();
                }
            }
            
            Map<String, Object> subCompMap = new HashMap<>();
            subCompMap.put("seqNo", subComponent.getSeqNo());
            subCompMap.put("dataTypeCode", subComponent.getComponent().getDataTypeCode());
            subCompMap.put("description", elementComponentDescription);
            subCompMap.put("length", subComponent.getLength());
            subCompMap.put("reqOpt", subComponent.getReqOpt());
            subCompMap.put("hasChildren", subComponent.hasChildren());
            
            // Recursively process nested sub-components
            if (subComponent.hasChildren()) {
                subCompMap.put("subComponents", processSubComponentsRecursively(subComponent.getSubComponents()));
            }
            
            subComponentsList.add(subCompMap);
        }
        
        return subComponentsList;
    }
    
    /**
     * Get field length for a specific field within an HL7 datatype
     * 
     * @param datatype The HL7 datatype code (e.g., "ST", "XPN")
     * @param fieldName The field name within the datatype
     * @return GenericServiceResponse containing the field length information
     */
    public GenericServiceResponse getHL7DatatypeFieldLength(String datatype, String fieldName) {
        // Reports the length and related data of one component of an HL7 data type, using the same
        // fixed repository key 25 and case-sensitive existence check as getHL7DatatypeComponents;
        // an unknown type gives SUCCESS with an empty map.
        try {
            IDocRepFactory df = DocRepFactory.getHl7Factory();
            HL7DocRepAccessor hl7Accessor =
                    (HL7DocRepAccessor) df.getDocRepository("25");
            
            // Always retrieve the actual datatypes from the database
            List<HL7DataTypes> allDataTypes = hl7Accessor.getDataTypes();
            Log.debug(this.getClass(), "Retrieved " + allDataTypes.size() + " HL7 datatypes from database");
            
            // Check if the requested datatype exists in the database
            boolean datatypeExists = false;
            for (HL7DataTypes dt : allDataTypes) {
                if (datatype.equals(dt.getDataTypeCode())) {
                    datatypeExists = true;
                    break;
                }
            }
            
            if (!datatypeExists) {
                Log.debug(this.getClass(), "Datatype " + datatype + " not found in HL7 datatypes");
                // Return empty map - no hardcoded data
                return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("SUCCESS"), new HashMap<>(), ResponseStatus.SUCCESS);
            }
            
            // Get the field components for the datatype
            List<HL7DataStructureComponents> components = hl7Accessor.getFieldComponents(datatype);
            
            // Find the specific field
            Map<String, Object> fieldInfo = new HashMap<>();
            fieldInfo.put("datatype", datatype);
            fieldInfo.put("fieldName", fieldName);
            
            // Look for the field in the components
            for (HL7DataStructureComponents component : components) {
                // The first component whose description or data type code equals fieldName wins; a
                // null fieldName matches the first component. With no match the map holds only
                // datatype and fieldName, and a null components list throws into the catch below.
                if (fieldName == null || fieldName.equals(component.getComponent().getDescription()) 
                    || fieldName.equals(component.getComponent().getDataTypeCode())) {
                    fieldInfo.put("length", component.getLength());
                    fieldInfo.put("reqOpt", component.getReqOpt());
                    fieldInfo.put("description", component.getComponent().getDescription());
                    fieldInfo.put("dataTypeCode", component.getComponent().getDataTypeCode());
                    fieldInfo.put("seqNo", component.getSeqNo());
                    break;
                }
            }
            
            return new GenericServiceResponse(
                LocalizedText.getLocalizedString("SUCCESS"), fieldInfo, ResponseStatus.SUCCESS);
                
        } catch (Exception e) {
            // Failures are logged with both arguments at debug level and returned as FAILED with
            // the exception message appended to the localized prefix.
            Log.debug(this.getClass(), "Error getting HL7 datatype field length for " + datatype + "/" + fieldName + ": " + e.getMessage());
            return new GenericServiceResponse(
                LocalizedText.getLocalizedString("FAILED_MSGS") + ": " + e.getMessage(), null, ResponseStatus.FAILED);
        }
    }
}
