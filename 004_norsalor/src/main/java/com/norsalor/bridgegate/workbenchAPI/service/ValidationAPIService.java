/*
 * Validates user input for data depots, number formats and DTD files, and returns each outcome as
 * a GenericServiceResponse with a localized message and a ResponseStatus. Depot and field names
 * are checked against local rules first, such as allowed characters, length and reserved names.
 * Only then are they compared with names already stored for the account, read through the shared
 * persister. DTD validation reports its verdict, message and sorted root names inside a JSON
 * object, while the response status itself stays SUCCESS.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class ValidationAPIService {

    // Initialization on Demand Holder pattern
    private static class ResourceHolder {
        /**
         * The holder class is loaded only on the first getInstance call, so the singleton is built
         * lazily, and JVM class initialization makes that single creation thread-safe.
         */
        public static final ValidationAPIService instance = new ValidationAPIService();
    }

    private ValidationAPIService() {}

    public static ValidationAPIService getInstance() {
        return ResourceHolder.instance;
    }

    /**
     * Set once when the singleton is constructed; every name lookup in this service goes through
     * it.
     */
    private DataDepotPersister dataDepotPersister = DataDepotPersister.getInstance();

    public GenericServiceResponse validateDataDepotName(String account, String dataDepotName) {

        // Check the name is a valid depot name (alpha numeric, no spaces etc.)
        if (!isValidDepotName(dataDepotName)) {
            // The character check runs first, so null and blank names stop here and the later
            // trim() and lookup never see them.
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_INVALID_DD_NAME"), null, ResponseStatus.FAILED);
        }

        //Data Depot name is limited to 45 chars
        if (dataDepotName.trim().length() > 45) {
            // Measured after trimming; for example, a name of 46 letters fails here even though
            // its characters are valid.
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_DD_NAME_EXCEED_LIMIT"), null, ResponseStatus.FAILED);
        }

        // Check the depot name has not already been used in the account
        DataDepot dataDepot = dataDepotPersister.getDataDepotByName(account, dataDepotName, false);
        // Any depot returned for this account and name counts as a duplicate.
        if (Objects.nonNull(dataDepot)) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_DUPLICATE_DD_NAME"), null, ResponseStatus.FAILED);
        }

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);

    }

    /**
     * Checks run in order: null or empty, then reserved names, then duplicates among the depot's
     * existing fields. Both the reserved-name and the duplicate comparisons ignore case, so
     * "trans_id" is rejected and "Amount" collides with an existing "AMOUNT".
     */
    public GenericServiceResponse validateDataDepotFieldName(String account, String dataDepotName, String dataDepotFieldName) {
        String name = dataDepotFieldName;

        if (name == null || name.length() <= 0) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_EMPTY_DD_FIELD_NAME"), null, ResponseStatus.FAILED);
        } else if ("BG_TIMESTAMP".equalsIgnoreCase(name) || "TRANS_ID".equalsIgnoreCase(name) ) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_RESERVED_DD_FIELD_NAME"), null, ResponseStatus.FAILED);
        } else {
            List<DataDepotField> dataDepotFieldList = dataDepotPersister.getDataDepotFields(account, dataDepotName);
            if (dataDepotFieldList.stream().anyMatch(d -> d.getFieldName().equalsIgnoreCase(dataDepotFieldName))) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_DUPLICATE_DD_FIELD_NAME"), null, ResponseStatus.FAILED);
            }

        }

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);

    }

    /**
     * Accepts only non-blank names made entirely of letters, digits (by Character.isLetterOrDigit,
     * so non-ASCII letters count) and underscores. For example, "my_depot1" passes, while "my
     * depot" and "a-b" fail.
     */
    private boolean isValidDepotName(String name) {
        boolean valid = true;
        if (name != null && name.trim().length() > 0) {
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_')
                    valid = false;
            }
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * The checks run in a fixed order: the test data must parse as a double, then a pattern must
     * be given, then the precision must parse as an int. For example, ("12.5", pattern, "abc",
     * "no") returns the precision message, not a format error.
     */
    public GenericServiceResponse numberFormatter(String dataString, String pattern, String precisionValue, String checkbox){
        try{
            // The parsed value is discarded; this call only rejects non-numeric test data before
            // any formatting.
            Double.parseDouble(dataString);
            if (pattern != null && pattern.length() > 0) {
                try {
                    DataFormatter formatter = new DataFormatter();
                    boolean round = false;
                    // Rounding is on only when the flag equals "yes", ignoring case; any other
                    // value leaves it off.
                    if(checkbox.equalsIgnoreCase("yes")){
                        round = true;
                    }

                    int precision = 0;
                    try{
                        precision = Integer.parseInt(precisionValue);
                        String result = formatter.formatFloat(dataString, -1, null, null, pattern, false, precision, round);
                        return new GenericServiceResponse(result, null, ResponseStatus.SUCCESS);
                    }catch (NumberFormatException e){
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ENTER_VALID_NUMBER_FOR_PRECISION"), null, ResponseStatus.FAILED);
                    }
                } catch (Exception e1) {
                    // Any other failure raised while building or running the formatter is reported
                    // as an invalid format.
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_FORMAT_ENTERED_ISNT_VALID_FORMAT__CORRECT_IT"), null, ResponseStatus.FAILED);
                }
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_NO_FORMAT_WAS_SPECIFIED__SEL_CANCEL_TO_CLS_DIALOG_AND_RET_TO_MAIN_SCREEN"), null, ResponseStatus.FAILED);
            }
        }catch (NumberFormatException e){
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ENTER_A_VALID_NUMBER_FOR_TEST_DATA"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Strict parsing with parse(true) is tried first and lenient parse(false) only if that throws.
     * The file is marked invalid only when both attempts fail, and the message then carries the
     * second error's text.
     */
    @SuppressWarnings("rawtypes")
    public GenericServiceResponse validateDTD(String fileData){
        JSONObject obj = new JSONObject();
        boolean isValid = true;
        String msg = "";

        DTD dtd = null;
        DTDParser parser = null;

        try {
            parser = new DTDParser(new StringReader(fileData), false);
            try {
                dtd = parser.parse(true);
            } catch (Exception e) {
                try {
                    dtd = parser.parse(false);
                } catch (Exception e2) {
                    isValid = false;
                    msg = LocalizedText.getLocalizedString("BOX_ERR_PARSING_DTD_") + e2.getMessage();
                }
            }
            if (dtd != null) {
                // Every DTDElement found among the DTDContainer items becomes a candidate root
                // name.
                Collection rootElements = dtd.getItemsByType(DTDContainer.class);
                ArrayList rootNames = new ArrayList();
                if ((rootElements != null) && (!rootElements.isEmpty())) {
                    for (Object element : rootElements) {
                        if ((element instanceof DTDElement)) {
                            rootNames.add(((DTDElement) element).getName());
                        }
                    }
                }
                // Falls back to the parser's own rootElement only when no container elements were
                // found.
                if ((rootNames.isEmpty()) && (dtd.rootElement != null) && (dtd.rootElement.getName() != null)) {
                    rootNames.add(dtd.rootElement.getName());
                }
                if (!rootNames.isEmpty()) {
                    // Case-insensitive ordering turns ["b","A","c"] into ["A","b","c"].
                    Collections.sort(rootNames, String.CASE_INSENSITIVE_ORDER);
                    obj.put("roots", new JSONArray(rootNames));
                } else {
                    obj.put("roots", new JSONArray());
                    if (isValid) {
                        // A DTD that parses but yields no root keeps isValidDTDFile true; only the
                        // message tells the caller to type the root element.
                        msg = LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM");
                    }
                }
            } else {
                obj.put("roots", new JSONArray());
                if (isValid) {
                    // Reached when no DTD object exists; a failed parse has already set the flag
                    // and message, so this covers a parse that returned null without throwing.
                    isValid = false;
                    msg = LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM");
                }
            }
        } catch (Exception e) {
            // Catches failures outside the parse attempts, for example a null fileData, which
            // StringReader rejects.
            msg = LocalizedText.getLocalizedString("BOX_ERR_PARSING_DTD_") + LocalizedText.getLocalizedString("ERR_PARSING_DTD") + e.getMessage();
            isValid = false;
            obj.put("roots", new JSONArray());
        }

        if (isValid) {
            obj.put("isValidDTDFile", true);
            obj.put("message", msg);
        } else {
            obj.put("isValidDTDFile", false);
            obj.put("message", msg);
        }

        // The response is SUCCESS even for a bad file, so callers must read isValidDTDFile and
        // message from the payload.
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);

    }
}
