/*
 * Service layer behind the workbench repository API, run as one lazily created instance. It covers
 * data depots and their fields, per-account key/value data, trading partners and their keys,
 * tracking reports, adapter connection tests, CSV export and import of trading partner values, and
 * tracking report field automapping. Most public methods fetch a persister singleton, do the work,
 * and wrap the outcome in a GenericServiceResponse carrying a localized message, optional data and
 * a ResponseStatus. A BridgeGateException's own localized message is usually passed through, while
 * other exceptions become the generic FAILED_MSGS text. Depot field changes persist field
 * metadata, alter the physical table and refresh the persister's cached column list. Methods on
 * the same persister are called in a set order.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.TrackingReportFieldList;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.AdapterArg;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.DBAdapter;
import com.norsalor.bridgegate.adapter.FTPAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BGSQL;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UserEventUtil;
import com.norsalor.bridgegate.workbenchAPI.OutboundAPI;
import com.norsalor.bridgegate.workbenchAPI.RepositoryAPI;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.log.Log;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Holds no per-request state; the only instance field is the depot persister reference, so every
 * call works from its arguments and the persister singletons.
 */
public class RepositoryAPIService {

    /**
     * Initialization-on-demand holder: the JVM initializes this nested class, and so builds the
     * single instance, only when getInstance first reads its field, and class initialization runs
     * once.
     */
    private static class ResourceHolder  {
        public static final RepositoryAPIService instance = new RepositoryAPIService();
    }

    /**
     * Private so that the holder is the only place an instance is created.
     */
    private RepositoryAPIService() {
    }

    /**
     * Get the singleton instance of the RepositoryAPIService class.
     * <p>
     * This method returns the one and only instance of the RepositoryAPIService class that
     * is managed by the ResourceHolder class.
     *
     * @return An instance of RepositoryAPIService.
     */
    public static RepositoryAPIService getInstance() {
        return ResourceHolder.instance;
    }

    /**
     * Captured once when the singleton is built and used by the depot create, delete and field
     * methods; copyDataDepot and the depot list and field readers call
     * DataDepotPersister.getInstance() directly instead.
     */
    private DataDepotPersister dataDepotPersister = DataDepotPersister.getInstance();


    /**
     * Builds an in-memory depot with the given name and account and hands it to the persister to
     * store. A BridgeGateException's message goes back to the caller as is; any other error gives
     * the generic failure text.
     */
    public GenericServiceResponse createDataDepot(String account, String depotName) {

        DataDepot dataDepot = new DataDepot(depotName);
        dataDepot.setAccountName(account);
        try {
            // The account's cache is dropped before the create call, so it is cleared even when
            // createDataDepot then throws.
            dataDepotPersister.clearCache(account);
            dataDepotPersister.createDataDepot(dataDepot);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * The lookup sits outside the try block, so an exception raised by getDataDepotByName reaches
     * the caller instead of becoming a FAILED response; only the delete itself is wrapped.
     */
    public GenericServiceResponse deleteDataDepot(String account, String depotName) {

        DataDepot dupeCheck = dataDepotPersister.getDataDepotByName(account, depotName, false);
        try {
            dataDepotPersister.deleteDataDepot(dupeCheck);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Copies a depot's structure, not its rows: the target depot is created empty, then each
     * source field is recreated on it by name and data type. For example, copying "Orders" with
     * fields ID and QTY into "Orders2" makes "Orders2" and then calls createDataDepotField twice,
     * once for each column.
     */
    public GenericServiceResponse copyDataDepot(String account, String depotName, String copyName) {

        // The source must be found by one of the two lookup variants; the false variant is tried
        // only when the true one returns null, and FAILED comes back only when both do.
        DataDepot dupeCheck = dataDepotPersister.getDataDepotByName(account, depotName, true);
        if (Objects.isNull(dupeCheck)) {
            dupeCheck = dataDepotPersister.getDataDepotByName(account, depotName, false);
            if (Objects.isNull(dupeCheck)) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
            }
        }

        // Creation reuses createDataDepot, which also clears the account cache. If it does not
        // return SUCCESS, its message is discarded and the generic failure at the end is returned.
        GenericServiceResponse resp = createDataDepot(account, copyName);
        if (resp.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
            try {
                // Fields are read by the source depot's name, so the copy gets them in the order
                // getDataDepotFields returns them.
                List<DataDepotField> dataDepotFields = DataDepotPersister.getInstance().getDataDepotFields(account, depotName);
                // forEach takes a Consumer, which cannot throw checked exceptions, so any
                // exception is wrapped in a RuntimeException. That exception escapes the loop and
                // reaches the outer catch, which returns FAILED. The per-field response itself is
                // not inspected.
                dataDepotFields.forEach(field -> {
                    try {
                        createDataDepotField(account, copyName, field.getFieldName(), field.getDataType());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            } catch (Exception e) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
            }

        }
        return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
    }

    /**
     * Adds one column to a depot. Which path runs depends on which lookup finds the depot. Found
     * by the true variant: the field is saved as metadata and the column is added to the existing
     * table. Found only by the false variant: the field is appended to the depot's field list and
     * the whole table is created with it. A depot that neither lookup finds leaves dupeCheck null;
     * the dereference that follows throws, and the method returns the generic FAILED response.
     */
    public GenericServiceResponse createDataDepotField(String account, String depotName, String fieldName, String fieldType) {
        try {
            DataDepot dupeCheck = dataDepotPersister.getDataDepotByName(account, depotName, true);
            boolean createTable = false;
            if (Objects.isNull(dupeCheck)) {
                dupeCheck = dataDepotPersister.getDataDepotByName(account, depotName, false);
                createTable = true;
            }

            DataDepotField dataDepotField = new DataDepotField();
            dataDepotField.setDataType(fieldType);
            dataDepotField.setFieldName(fieldName);
            // getDBColumns works on a list, so the single new field is wrapped in a one-element
            // list for the ALTER path.
            List<DataDepotField> actionList = new ArrayList<>();
            actionList.add(dataDepotField);

            Log.debug(getClass(), "Creating  fields");
            // On the create-table path the field goes into the depot's own field list before
            // createDataDepotTable runs, so the table is built with this column included.
            if (createTable) {
                dupeCheck.getFields().add(dataDepotField);
                dataDepotPersister.createDataDepotTable(dupeCheck);

            } else {
                dataDepotPersister.saveFieldName(dupeCheck.getId(), dataDepotField.getId(), dataDepotField.getFieldName(), dataDepotField.getDataType());
                // alter action 0: add the column
                BGSQL.getInstance().alterTable(0, dupeCheck.getTableName(), dataDepotPersister.getDBColumns(actionList));
                // The cached column list for the table is refreshed only after the ALTER, so later
                // readers see the new column.
                dataDepotPersister.refreshCachedDBColumns(dupeCheck.getTableName(), false);
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Renames and retypes one existing field. The field is found by exact, case-sensitive name
     * among the depot's fields, and the object found is modified in place. Its metadata is saved
     * under the same id, then the column is changed with ALTER action 3 and the column cache
     * refreshed. Every exception is caught inside the method, so both catch branches return the
     * same generic failure.
     */
    public GenericServiceResponse updateDataDepotField(String account, String depotName, String fieldName, String newFieldName, String newFieldType) throws Exception {
        try {
            DataDepot dupeCheck = dataDepotPersister.getDataDepotByName(account, depotName);
            List<DataDepotField> fields = dataDepotPersister.getDataDepotFields(account, depotName);
            // The first field whose name equals fieldName exactly wins; "qty" does not match a
            // field named "QTY".
            DataDepotField dataDepotField = fields.stream().filter(f -> f.getFieldName().equals(fieldName)).findFirst().orElse(null);
            // An unknown field name is the only case that gets its own message,
            // DD_FIELD_NOT_FOUND.
            if (Objects.isNull(dataDepotField)) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("DD_FIELD_NOT_FOUND"), null, ResponseStatus.FAILED);
            }
            dataDepotField.setFieldName(newFieldName);
            dataDepotField.setDataType(newFieldType);
            List<DataDepotField> actionList = new ArrayList<>();
            actionList.add(dataDepotField);

            Log.debug(getClass(), "Updating  fields");
            dataDepotPersister.saveFieldName(dupeCheck.getId(), dataDepotField.getId(), dataDepotField.getFieldName(), dataDepotField.getDataType());
            // alter action 3: change the existing column
            BGSQL.getInstance().alterTable(3, dupeCheck.getTableName(), dataDepotPersister.getDBColumns(actionList));
            dataDepotPersister.refreshCachedDBColumns(dupeCheck.getTableName(), false);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Removes one field: its metadata is deleted, the table's cached columns are refreshed, then
     * the column is dropped. No separate not-found message exists here; an unknown name leaves
     * dataDepotField null, the call that follows throws, and the caller gets the generic FAILED
     * response.
     */
    public GenericServiceResponse deleteDataDepotField(String account, String depotName, String fieldName) throws Exception {
        try {
            DataDepot dupeCheck = dataDepotPersister.getDataDepotByName(account, depotName);
            List<DataDepotField> fields = dataDepotPersister.getDataDepotFields(account, depotName);
            DataDepotField dataDepotField = fields.stream().filter(f -> f.getFieldName().equals(fieldName)).findFirst().orElse(null);
            List<DataDepotField> actionList = new ArrayList<>();
            // The field object is kept in a one-element list so getDBColumns can describe the
            // column for the drop.
            actionList.add(dataDepotField);
            dataDepotPersister.removeField(dupeCheck.getId(), dataDepotField.getId());
            dataDepotPersister.refreshCachedDBColumns(dupeCheck.getTableName(), false);
            Log.debug(getClass(), "Deleting " + dataDepotField.getFieldName() + " fields");
            // alter action 1: drop the column
            BGSQL.getInstance().alterTable(1, dupeCheck.getTableName(), dataDepotPersister.getDBColumns(actionList));
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Creates one account-level key by name only; no value is set here. A false return from the
     * persister gives the generic failure text. On success, the ACCOUNTKEY_CREATED template is
     * loaded for the current thread's Spring locale and its next placeholder is filled with the
     * key name.
     */
    public GenericServiceResponse createAccountData(String account, String keyname) {
        try {

            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            boolean success = db.createNewKeyForAccount(keyname, account);

            if (!success) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
            }

            DynamicText dt = new DynamicText(
                    LocalizedText.getLocalizedString("ACCOUNTKEY_CREATED", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(keyname);

            return new GenericServiceResponse(dt.getText(), null, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Same pattern as createAccountData, but writes a value to an existing key and uses the
     * ACCOUNTKEY_UPDATED template; a false return from updateValueForAccountKey gives the generic
     * failure text.
     */
    public GenericServiceResponse updateAccountData(String account, String keyname, String value) {
        try {

            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            boolean success = db.updateValueForAccountKey(keyname, value, account);

            if (!success) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
            }

            DynamicText dt = new DynamicText(
                    LocalizedText.getLocalizedString("ACCOUNTKEY_UPDATED", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(keyname);

            return new GenericServiceResponse(dt.getText(), null, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Same pattern again for removing a key, with the ACCOUNTKEY_DELETED template filled with the
     * key name.
     */
    public GenericServiceResponse deleteAccountData(String account, String keyname) {
        try {

            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            boolean success = db.deleteKeyForAccount(keyname, account);

            if (!success) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
            }

            DynamicText dt = new DynamicText(
                    LocalizedText.getLocalizedString("ACCOUNTKEY_DELETED", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(keyname);

            return new GenericServiceResponse(dt.getText(), null, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Returns the account's key/value entries unchanged under "account_data_keys"; no filtering or
     * sorting happens here.
     */
    public GenericServiceResponse getAccountData(String account) {
        try {
            String fldDelim = "\u001F";
            JSONObject obj = new JSONObject();

            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            ArrayList keys = db.getAccountKeysAndValuesForAccountName(account);
            obj.put("account_data_keys", keys);

            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }


    /**
     * Applies a batch of account key changes from one JSON request and returns, for each section,
     * what happened to each key. The optional sections are "create" (key to value), "update" (key
     * to value), "rename" (old key to new key) and "delete" (list of keys). They run in the order
     * create, update, rename, delete, and the request maps are rewritten in place so that each
     * value becomes a status such as "true", "false" or "Duplicate". Each successful change logs a
     * user event through rao with the request_ip entry, plus group_name (default UNKNOWN) for
     * create, update and delete.
     */
    public GenericServiceResponse modifyAccountData(JSONObject request_data, String account,String user, HashMap<String, String> request, RepositoryAPI rao) {
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            // getOrDefault supplies an empty HashMap for a missing section, so the isEmpty checks
            // below never meet null. "delete" uses plain get and is null-checked further down
            // instead.
            Map create_keys = (Map) request_data.getOrDefault("create", new HashMap<>());
            Map update_keys = (Map) request_data.getOrDefault("update", new HashMap<>());
            Map rename_keys = (Map) request_data.getOrDefault("rename", new HashMap<>());
            ArrayList delete_keys = (ArrayList) request_data.get("delete");

            // The account's keys come back as a list of maps; every map key is collected into one
            // flat list of names. For example, [{REGION=EU}, {TIER=2}] becomes [REGION, TIER].
            ArrayList existingKeysValue = db.getAccountKeysAndValuesForAccountName(account);
            ArrayList<String> keysArrayList = new ArrayList<>();
            for (Object hashMap : existingKeysValue) {
                HashMap<String, String> newmap = (HashMap<String, String>) hashMap;
                Set<String> keysArray = newmap.keySet();

                for (String key:keysArray) {
                    keysArrayList.add(key);
                }
            }
            if (create_keys.isEmpty() != true) {

                // The cast to JSONObject relies on the create section coming from a json-simple
                // parse. A missing section never reaches this line, because its empty default map
                // fails the isEmpty test.
                JSONObject create_keys_obj = ((JSONObject) create_keys);
                // The duplicate check compares the requested new keys against the existing names.
                // Entries it marks "Duplicate" are not created, and their entries in
                // create_keys_obj are not rewritten by this loop.
                Map createKeysCleaned = db.checkForDuplicateAccountKeys(create_keys_obj, keysArrayList);
                   for (Object key : createKeysCleaned.keySet()) {
                    String new_key = (String) key;
                    String value = (String) createKeysCleaned.get(new_key);
                    if(value !="Duplicate") {
                        // createNewKeyForAccount makes the key without a value, so a created key's
                        // requested value is added to update_keys. The update pass below then
                        // writes it. For example, create {REGION: EU} creates REGION and adds
                        // REGION=EU to update_keys, and the response shows REGION as "true" under
                        // both create and update.
                        boolean s = db.createNewKeyForAccount(new_key, account);
                        if (s == true) {
                            update_keys.put(new_key, value);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("AKINFO", new_key);
                            String groupName = request.getOrDefault("group_name", "UNKNOWN");
                            params.put("groupName", groupName);
                            rao.logUserEvent("ACCOUNT_KEY_ADDED_HISTORY_", user, account, null, null, request.get("request_ip"), params);
                        }
                        String success = String.valueOf(s);
                        create_keys_obj.put(new_key, success);
                    }
                }
            }

            if (update_keys.isEmpty() != true) {
                // Values are replaced while iterating the key set; putting into an existing
                // HashMap key is not a structural change, so the iteration continues normally.
                for (Object key : update_keys.keySet()) {
                    String new_key = (String) key;
                    String value = (String) update_keys.get(new_key);
                    // A key counts as present if it existed before this request or was named in
                    // the create section, so a value queued by the create step passes this check.
                    if ((keysArrayList.contains(new_key) || create_keys.containsKey(new_key)) == true) {
                        boolean s = db.updateValueForAccountKey(new_key, value, account);
                        if (s == true) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("AKINFO", new_key);
                            String groupName = request.getOrDefault("group_name", "UNKNOWN");
                            params.put("groupName", groupName);
                            rao.logUserEvent("ACCOUNT_KEY_MODIFIED_HISTORY_", user, account, null, null, request.get("request_ip"), params);
                        }
                        String success = String.valueOf(s);
                        update_keys.put(new_key, success);
                    } else {
                        update_keys.put(new_key, "false");
                    }
                }
            }

            if (rename_keys.isEmpty() != true) {
                Map inverseMap = new HashMap<>();
                // Inverting old-to-new into new-to-old lets the same duplicate check run on the
                // proposed new names. If two old keys name the same new key, the inverted map
                // keeps only one of them. For example, rename {REGION: AREA} becomes {AREA:
                // REGION}.
                rename_keys.forEach((key, value) -> inverseMap.put(value, key));
                // The copy is taken before the duplicate check, so the old name can still be
                // looked up by new name from a map the check never received.
                Map copyInverseMap = new HashMap<>(inverseMap);

                Map renameKeysCleaned = db.checkForDuplicateAccountKeys(inverseMap, keysArrayList);
                   for (Object key : renameKeysCleaned.keySet()) {
                      String new_key = (String) key;
                      String old_key = (String) copyInverseMap.get(new_key);
                      String is_duplicate = (String)renameKeysCleaned.get(new_key);
                       if(is_duplicate !="Duplicate") {
                           // The persister call takes the new name first and the old name second.
                           // Statuses are recorded under the old name, so rename {REGION: AREA}
                           // reports REGION as "true", "false" or "Duplicate".
                           boolean s = db.renameKeyForAccount(new_key, old_key, account);
                              if (s == true) {
                               HashMap<String, String> params = new HashMap<String, String>();
                                 params.put("AKINFO", old_key+" / "+new_key);
                                 rao.logUserEvent("ACCOUNT_KEY_MODIFIED_HISTORY_", user, account, null, null, request.get("request_ip"), params);
                               }
                               String success = String.valueOf(s);
                               rename_keys.put(old_key, success);
                          }
                       else{
                           rename_keys.put(old_key,"Duplicate");
                        }
                   }
            }
            // Keys are reloaded after create and rename, so the delete step sees new names.
            // Deleting a just-renamed key by its old name reports "false", and deleting it by its
            // new name can succeed.
            existingKeysValue = db.getAccountKeysAndValuesForAccountName(account);
            keysArrayList = new ArrayList<>();
            for (Object hashMap : existingKeysValue) {
                HashMap<String, String> newmap = (HashMap<String, String>) hashMap;
                Set<String> keysArray = newmap.keySet();

                for (String key:keysArray) {
                    keysArrayList.add(key);
                }
            }

            // Delete results go into a new object because the request section is a list. For
            // example, delete ["TIER", "NOPE"] with only TIER present gives {TIER: "true", NOPE:
            // "false"}.
            JSONObject delete_keys_obj = new JSONObject();
            if (delete_keys != null) {
                for (Object key : delete_keys) {
                    String new_key = (String) key;
                    if (keysArrayList.contains(new_key) == true) {

                        boolean s = db.deleteKeyForAccount(new_key, account);

                        if (s == true) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("AKINFO", new_key);
                            String groupName = request.getOrDefault("group_name", "UNKNOWN");
                            params.put("groupName", groupName);
                            rao.logUserEvent("ACCOUNT_KEY_DELETED_HISTORY_", user, account, null, null, request.get("request_ip"), params);
                        }
                        String success = String.valueOf(s);
                        delete_keys_obj.put(new_key, success);

                    } else {
                        delete_keys_obj.put(new_key, "false");
                    }
                }
            }

            // The response mirrors the request sections, with each requested value replaced by its
            // per-key status.
            JSONObject resp_obj = new JSONObject();
            resp_obj.put("create", create_keys);
            resp_obj.put("update", update_keys);
            resp_obj.put("rename", rename_keys);
            resp_obj.put("delete", delete_keys_obj);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), resp_obj, ResponseStatus.SUCCESS);

        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }




    /**
     * Refuses a name that already exists in the account before creating; a false return from the
     * create call maps to the general error text.
     */
    public GenericServiceResponse createTradingPartner(String tpName, String account,String user) {
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();

            boolean isExisted = db.isTradingPartnerNameExisted(tpName, account);
            if (isExisted) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ENTER_DIFF_NM_FOR_TRADE_PARTNER"), null, ResponseStatus.FAILED);
            }

            boolean isTPCreated = db.createNewTradingPartner(tpName,account, user);

            if (isTPCreated) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }

            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);

        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Renames a partner, then sets that partner's TP_NAME key to the new name, addressing the
     * partner by the new name since the rename has already happened. The response is SUCCESS only
     * when both steps succeed. If the rename succeeds but the TP_NAME update does not, the rename
     * stays stored and the caller still gets the general error.
     */
    public GenericServiceResponse renameTradingPartner(String newPartner, String oldPartner, String account) {
        boolean success = false;
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();

            boolean isExisted = db.isTradingPartnerNameExisted(newPartner, account);
            if (isExisted) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ENTER_DIFF_NM_FOR_TRADE_PARTNER"), null, ResponseStatus.FAILED);
            }

            boolean isTPRenamed = db.renameTradingPartner(newPartner, oldPartner, account);

            if(isTPRenamed){
            success = db.updateValueForSpecificTradingPartnerKey("TP_NAME", newPartner, newPartner, account);
            }
            if (isTPRenamed && success) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);

        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * The existence check is the reverse of create's: a partner that does not exist returns
     * TP_NOT_FOUND before any delete is attempted.
     */
    public GenericServiceResponse deleteTradingPartner(String partnerName, String account) {
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            boolean isExisted = db.isTradingPartnerNameExisted(partnerName, account);
            if (!isExisted) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("TP_NOT_FOUND"), null, ResponseStatus.FAILED);
            }

            boolean isTPDeleted = db.deleteTradingPartner(partnerName, account);

            if (isTPDeleted) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }

            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);

        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Creates newPartner, then copies every key of oldPartner onto it except TP_NAME. A key
     * flagged unique receives a single space instead of the source value; every other key gets the
     * value as is. The response follows the creation result: when creation fails the copy never
     * runs and success stays false, so per-key update results never change the outcome.
     */
    public GenericServiceResponse copyTradingPartner(String newPartner, String oldPartner, String account,String user) {
        boolean success = false;
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();

            boolean isExisted = db.isTradingPartnerNameExisted(newPartner, account);
            if (isExisted) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ENTER_DIFF_NM_FOR_TRADE_PARTNER"), null, ResponseStatus.FAILED);
            }

            boolean isTPCreared = db.createNewTradingPartner(newPartner, account,user);

            if (isTPCreared) {
            ArrayList<HashMap<String,String>> retVal = db.getKeysForSpecificTradingPartner(oldPartner, account);
            if (!retVal.isEmpty()) {
                for (HashMap<String,String> hm : retVal) {
                    String value;
                    for(String key : hm.keySet()){
                        value = (String) hm.get(key);
                        // The return value is not used; getUniqueValueForKey reads state left on
                        // the persister, so it has to stay directly after this check for the same
                        // key.
                        db.checkIfUniqueFieldForAccountAllowed(key , account, value, newPartner);
                        boolean checkResult = db.getUniqueValueForKey();
                        if(!key.equals("TP_NAME")) {
                            if (checkResult) {
                                success = db.updateValueForSpecificTradingPartnerKey(key, " ", newPartner, account);
                            } else {
                                success = db.updateValueForSpecificTradingPartnerKey(key, value, newPartner, account);
                            }
                        }
                    }
                }
            }
            }
            if (isTPCreared || success) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);

        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Rejects a key name that matches an existing one ignoring case, so "Region" is refused when
     * "REGION" exists. A null or empty key list skips the check. On success the key is added to
     * every partner in the account.
     */
    public GenericServiceResponse createTradingPartnerKey(String tpKeyName, String account) {
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();

            ArrayList<String> tpKeysList = db.getTradingPartnerKeysByAccountName(account);
            if (tpKeysList != null && tpKeysList.size() > 0) {
                for (String key : tpKeysList) {
                    if (key.toLowerCase().equals(tpKeyName.toLowerCase())) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_NAME_ALREADY_EXISTS"), null, ResponseStatus.FAILED);
                    }
                }
            }

            boolean success = db.createNewKeyForAllTradingPartnersInAccount(tpKeyName, account);

            if (success) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }

            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);

        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * The new name is checked case-insensitively against all current keys, the old one included. A
     * case-only rename such as "region" to "Region" is therefore refused with
     * BOX_NAME_ALREADY_EXISTS.
     */
    public GenericServiceResponse renameTradingPartnerKey(String new_tpKey, String old_tpKey, String account) {
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            ArrayList<String> tpKeysList = db.getTradingPartnerKeysByAccountName(account);
            if (tpKeysList != null && tpKeysList.size() > 0) {
                for (String key : tpKeysList) {
                    if (key.toLowerCase().equals(new_tpKey.toLowerCase())) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_NAME_ALREADY_EXISTS"), null, ResponseStatus.FAILED);
                    }
                }
            }

            boolean success = db.renameKeyForAllTradingPartnersInAccount(new_tpKey,old_tpKey,account);

            if (success) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }

            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);

        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * No existence check is made; the outcome rests entirely on the boolean the persister returns.
     */
    public GenericServiceResponse deleteTradingPartnerKey(String tpKeyName, String account) {

        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();

            boolean isTPDeleted = db.deleteKeyForAllTradingPartnersInAccount(tpKeyName, account);

            if (isTPDeleted) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }

            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);

        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Resolves the account name to an id first. An id of "0" is the not-found result here: it
     * gives an empty trading_partners list with the failure text but a SUCCESS status.
     */
    public GenericServiceResponse getTradingPartners(String account) {
        JSONObject obj = new JSONObject();
        ArrayList tradingPartnersList = new ArrayList();
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            String accountId = db.getAccountIdForAccountName(account);

            if (accountId.equals("0")) {
                obj.put("trading_partners", tradingPartnersList);
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), obj, ResponseStatus.SUCCESS);
            }
            tradingPartnersList = db.getTradingPartnerListForAccount(accountId);
            obj.put("trading_partners", tradingPartnersList);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException b) {
            return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Returns the named partner's key/value map under "trading_partners". On a BridgeGateException
     * the partner name is sent back as the response data.
     */
    public GenericServiceResponse getTradingPartnerKeyValues(String tpName, String account) {
        JSONObject obj = new JSONObject();
        try {

            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            HashMap<String, String> isTPDeleted = db.getKeyValuesForSpecificTradingPartner(tpName, account);

            obj.put("trading_partners", isTPDeleted);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), tpName, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Returns the persister's nested detail map for the partner under "trading_partner_details";
     * errors follow the same pattern as getTradingPartnerKeyValues.
     */
    public GenericServiceResponse getTradingPartnerDetails(String tpName, String account) {
        JSONObject obj = new JSONObject();
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            HashMap<String, HashMap<String, String>> retVal = db.getDistinctTradingPartnerDetailsForAccountName(tpName, account);

            obj.put("trading_partner_details", retVal);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), tpName, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }


    }


    /**
     * Builds a report from the request with the parser flag set to false and saves it. When the
     * request's "fields" array is empty, default fields for the requested "type" are added first.
     * A request with no "fields" entry makes size() throw, which ends in the generic failure.
     */
    public GenericServiceResponse createTrackingReport(JSONObject request_data) {
        JSONObject obj = new JSONObject();
        try {
            TrackingReport tr = TrackingReport.apiRequestParser(request_data, false);
            String proposedType = (String) request_data.get("type");
            TrackingReportsPersister db = TrackingReportsPersister.getInstance();

            ArrayList fieldArray = (ArrayList) request_data.get("fields");
            if (fieldArray.size() <= 0) {
                db.addDefaultDataFields(tr, proposedType);
            }
            db.saveTrackingReport(tr);

            obj.put("status", "success");
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Uses the parser flag true, unlike create and delete, and passes the parsed report straight
     * to updateTrackingReport.
     */
    public GenericServiceResponse updateTrackingReport(JSONObject request_data) {
        JSONObject obj = new JSONObject();
        try {
            TrackingReport tr = TrackingReport.apiRequestParser(request_data, true);

            TrackingReportsPersister db = TrackingReportsPersister.getInstance();

            db.updateTrackingReport(tr);

            obj.put("status", "success");
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * The status string returned by the persister's delete is passed to the caller unchanged under
     * "status".
     */
    public GenericServiceResponse deleteTrackingReport(JSONObject request_data, String user, String account) {
        JSONObject obj = new JSONObject();
        try {
            TrackingReport tr = TrackingReport.apiRequestParser(request_data, false);
            TrackingReportsPersister db = TrackingReportsPersister.getInstance();
            String retVal = db.deleteTrackingReport(tr, user, account);
            obj.put("status", retVal);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }



    /**
     * Updates the searchable and unique flags of existing partner keys and creates keys that are
     * missing. Input is an array of {key, searchable, unique} objects. A missing user or account,
     * or a user without the needed rights, still gets SUCCESS, with "User " under
     * trading_partner_keys. Changes are applied key by key as the loop goes. When any uniqueness
     * check fails, the collected messages come back as FAILED data, while changes already made
     * stay in place.
     */
    public GenericServiceResponse saveTradingPartnerKeyDetails(JSONArray tpKeyDetails, String accountNam, String userName,
                                                               UserSession userSession) {
        JSONObject obj = new JSONObject();
        UserEventUtil userEvent = new UserEventUtil();
        String errorMsg = null;

        try {
            // User retrieval with session fallback
            User userObj;
            // The session's user object is reused only when its name equals userName; otherwise
            // the user and its permissions are loaded from the database.
            if (userSession != null && userSession.getUserObject() != null && 
                userSession.getUserObject().getUserName().equals(userName)) {
                // Use existing session if user matches
                userObj = userSession.getUserObject();
                Log.debug(getClass(), "Retrieved user from session for: " + userName);
            } else {
                // Fallback to database retrieval
                AdminPersister ap = AdminPersister.getInstance();
                userObj = ap.getUserByUserName(userName);
                if (userObj != null) {
                    userObj = ap.getUserPermissions(userObj, null);
                    Log.debug(getClass(), "Retrieved user from database for: " + userName);
                }
            }
            
            AdminPersister ap = AdminPersister.getInstance();
            Account accountObj = ap.getAccountByName(accountNam);
            
            if ((userObj == null) || (accountObj == null)) {
                Log.debug(getClass(),"Failed. Account "+accountNam+" cannot be viewed due to being an invalid account for user level.");
                obj.put("trading_partner_keys", "User ");
            } else {
                // Rights required: ADMIN_RIGHTS, TRADING_PARTNER_RIGHTS, or "Account Admin"
                // together with admin rights over this specific account id.
                if (!(userObj.hasRight("ADMIN_RIGHTS") || userObj.hasRight("TRADING_PARTNER_RIGHTS") || (userObj.hasRight("Account Admin") && userObj.canAdminAccount(accountObj.getAccountId())) )) {
                    Log.debug(getClass(),"Failed. Account "+accountNam+" cannot be viewed due to being an invalid account for user level.");
                    obj.put("trading_partner_keys", "User ");
                } else {
                    String checkResult = null;
                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = false;
                    boolean tpUniquenessErrorExists = false;
                    ArrayList errorList = new  ArrayList();
                    // getAccTPIList resolves the user again by its own rules and returns either
                    // all key entries of the account or only the user's, so the existing keys seen
                    // here depend on that user's rights.
                    ArrayList<TradingPartnerInfo> accTPIList = getAccTPIList(accountNam, userName, userSession);

                    for(Iterator<JSONObject> tpKey_iterator = tpKeyDetails.iterator(); tpKey_iterator.hasNext();) {
                        JSONObject keyObj = (JSONObject)tpKey_iterator.next();
                        String key = (String)keyObj.get("key");
                        String searchable = (String)keyObj.get("searchable");
                        String unique = (String)keyObj.get("unique");
                        boolean isKeyExisted = false;
                        // The flattened list can hold the same key once per partner. The loop
                        // breaks on the first case-insensitive match, so that entry's searchable
                        // and unique values stand for the key.
                        for(Iterator<TradingPartnerInfo> tpi_iterator = accTPIList.iterator(); tpi_iterator.hasNext();) {
                            TradingPartnerInfo tpInfo = (TradingPartnerInfo)tpi_iterator.next();
                            String orgKey = tpInfo.getFieldKey();
                            if(key.equalsIgnoreCase(orgKey)){
                                isKeyExisted = true;
                                String orgSearchable = tpInfo.getSearchable();
                                String orgunique = tpInfo.getUnique();
                                // Searchable is updated only when both the requested and the
                                // stored values are present and differ ignoring case; a null on
                                // either side leaves it untouched.
                                if(searchable != null && orgSearchable != null && !orgSearchable.equalsIgnoreCase(searchable)){
                                    success = db.updateSearchableForTradingPartnerKeyInAccount(key, searchable, accountNam);
                                    if(success){
                                        // user event logging for the trading partners key modify
                                        try{
                                            ArrayList variables = new ArrayList(); 
                                            variables.add(key); 
                                            variables.add("SEARCH");
                                            variables.add(searchable);
                                            variables.add(orgSearchable);
                                            variables.add(accountNam);
                                            userEvent.logUserEvent(accountNam, null, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", null,LocaleContextHolder.getLocale(), variables);				
                                        }catch(Throwable th){
                                            Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: "+th.getMessage());
                                        }
                                    }
                                }
                                if(unique != null && orgunique != null && !orgunique.equalsIgnoreCase(unique)){
                                    checkResult = null;
                                    // The uniqueness check runs only when switching to "Y";
                                    // switching to any other value leaves checkResult null, so it
                                    // is always applied.
                                    if("Y".equalsIgnoreCase(unique)){
                                        checkResult = db.checkIfUniqueFieldForAccountAllowed(key, accountNam, null, null);
                                    }
                                    if (checkResult == null){
                                        boolean success2 = db.updateUniqueForTradingPartnerKeyInAccount(key, unique, accountNam);
                                        if(success2){
                                            success = true;
                                            // user event logging for the trading partners key modify
                                            try{
                                                ArrayList variables = new ArrayList();
                                                variables.add(key);
                                                variables.add("UNIQUE");
                                                variables.add(unique);
                                                variables.add(orgunique);
                                                variables.add(accountNam);
                                                userEvent.logUserEvent(accountNam, null, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", null,LocaleContextHolder.getLocale(), variables);
                                            }catch(Throwable th){
                                                Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: "+th.getMessage());
                                            }
                                        }
                                     } else { // collect the error when the uniqueness check fails
                                        tpUniquenessErrorExists = true;
                                        errorMsg = TextUtil.formatStrForTD(checkResult, 750);
                                        errorList.add(checkResult);
                                    }
                                }
                                break;
                            }
                        }

                        // A key with no match in the account's list is created for all partners,
                        // with the requested searchable and unique flags.
                        if(!isKeyExisted){
                            success = db.createNewKeyForAllTradingPartnersInAccount(key, accountNam, searchable, unique);
                            if(success){
                                // user event logging for the newly created trading partner key
                                try{
                                    ArrayList variables = new ArrayList();
                                    variables.add(key);
                                    variables.add("NEW_KEY");
                                    variables.add(searchable);
                                    variables.add(unique);
                                    variables.add(accountNam);
                                    userEvent.logUserEvent(accountNam, null, "TRADING_PARTNER_KEYS", null,LocaleContextHolder.getLocale(), variables);				
                                }catch(Throwable th){
                                    Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: "+th.getMessage());
                                }
                            }
                        }
                    }

                    // Keys processed before and after a uniqueness failure have already been
                    // written, so this FAILED reply covers only the rejected keys in errorList.
                    if (tpUniquenessErrorExists) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), errorList, ResponseStatus.FAILED);
                    }

                    obj.put("trading_partner_keys", "Trading Partner keys updated successfully");
                }
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Builds the flat list of key entries that the user may see for an account. First the user is
     * resolved from the session (if the name matches) or the database. Next, account-admin status
     * for this account is set on it. If the user holds any of the five listed rights, every
     * partner of the account is loaded, and each partner's inner entry list is appended. Otherwise
     * only the user's own partner entries are fetched. Any exception, such as an unknown account
     * name, is printed and gives an empty list.
     */
    public ArrayList getAccTPIList(String account, String user, UserSession userSession) {
        ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<>();
        try {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            User _user = null;
            
            // User retrieval with session fallback
            if (userSession != null && userSession.getUserObject() != null && 
                userSession.getUserObject().getUserName().equals(user)) {
                // Use existing session if user matches
                _user = userSession.getUserObject();
                Log.debug(getClass(), "Retrieved user from session for: " + user);
            } else {
                // Fallback to database retrieval
                AdminPersister ap = AdminPersister.getInstance();
                _user = ap.getUserWithoutPassword(user);
                Log.debug(getClass(), "Retrieved user from database for: " + user);
            }
            
            AdminPersister ap = AdminPersister.getInstance();
            Account incomingAccount = ap.getAccountByName(account);
            _user = ap.setAccountAdminForActiveAccount(_user, incomingAccount.getAccountId());
            
            // If user has required permissions, get all trading partner info
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") 
                    || _user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")
                    || _user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")
                    || _user.hasRight("Account Admin")) {
                // getTradingPartnerInfo returns the account with one entry per partner, each
                // holding that partner's own list of key entries, which are concatenated here.
                Account _account = tp.getTradingPartnerInfo(incomingAccount);
                if (_account != null) {
                    ArrayList tps = _account.getTradingPartnerInfoList();
                    for (int i = 0; i < tps.size(); ++i) {
                        TradingPartnerInfo tradingPartner = (TradingPartnerInfo)tps.get(i);
                        if (tradingPartner != null) {
                            ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
                            accountTPIList.addAll(innerTPList);
                        }
                    }
                }
            } else {
                // For user-specific trading partner list
                accountTPIList = tp.getTradingPartnerListForUserId(incomingAccount.getAccountId(), _user.getId());
            }
        } catch (Exception e) {
            accountTPIList = new ArrayList<>();
            e.printStackTrace();
        }
        return accountTPIList;
    }


    /**
     * Writes values to partner keys from a map of partner name to {key: value}. Which uniqueness
     * check applies depends on the UNIQUE_COMPOSITE setting in the TRADING_PARTNER_INFO section of
     * the bridge config. An unknown partner or key stops the request at once, and updates already
     * made earlier in the same request remain.
     */
    public GenericServiceResponse updateValueForSpecificTradingPartner(JSONObject jsonObj, String accountName) {
        try {
            String uniqueComposite = null;
            JsonElement jsonElement = (JsonElement) TemplateUtilsAPIService.getInstance().getBridgeGateConfig().getResponse();
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Gson's getAsJsonObject gives null for a missing member, so a config without
            // TRADING_PARTNER_INFO fails on the next call and ends in the generic failure.
            JsonObject tradingPartnerInfo = jsonObject.getAsJsonObject("TRADING_PARTNER_INFO");

            JsonElement valueForUC = tradingPartnerInfo.get("UNIQUE_COMPOSITE");
            if(valueForUC != null){
                uniqueComposite = valueForUC.getAsString();
            }

            // Only the text "true" in any case enables composite mode; a missing entry or any
            // other text, such as "yes", leaves it off.
            boolean isUniqueComposite = (uniqueComposite != null) ? Boolean.parseBoolean(uniqueComposite.toLowerCase()) : false;

            AdminPersister ap = AdminPersister.getInstance();
            int accId = ap.getAccountIdByName(accountName);
            // getAccountIdByName reports an unknown account as 0.
            if (accId == 0) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ACC_NOT_FOUND"), null, ResponseStatus.FAILED);
            }

            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            Set<String> tps = jsonObj.keySet();
            ArrayList errorList = new ArrayList();
            boolean errorExist = false;

            for (String tp : tps) {
                boolean doesTradingPartnerExist = false;
                doesTradingPartnerExist = db.doesTradingPartnerExist(tp);
                if (!doesTradingPartnerExist) {
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("TP_NOT_FOUND"), null, ResponseStatus.FAILED);
                }

                Map tpDetails = (Map) jsonObj.get(tp);
                Set<String> keys = tpDetails.keySet();
                for (String key : keys) {
                    // Key existence is checked per partner within the account, with the account id
                    // fetched again by name for each key.
                    boolean iskeyExist = db.doesKeyExistForPartner(db.getAccountIdForAccountName(accountName), tp, key);
                    if (!iskeyExist) {
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("KEY_NOT_FOUND"), null, ResponseStatus.FAILED);
                    }

                    // In composite mode the first key that fails its check stops the request,
                    // returning a one-element error list.
                    if(isUniqueComposite){
                        String checkResult = db.checkIfUniqueFieldForAccountAllowedUniqueComposite(key, accountName, (String) tpDetails.get(key), tp);
                        if (checkResult == null) {
                            db.updateValueForSpecificTradingPartnerKey(key, (String) tpDetails.get(key), tp, accountName);
                        } else {
                            errorList.add(checkResult);
                            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), errorList, ResponseStatus.FAILED);
                        }
                    }
                    else{
                        String checkResult = db.checkIfUniqueFieldForAccountAllowed(key, accountName, (String) tpDetails.get(key), tp);
                        // As in copyTradingPartner, getUniqueValueForKey reads state left by the
                        // check call just above, so the pair must stay together and in this order.
                        boolean isUnique = db.getUniqueValueForKey();
                        boolean success = false;
                        // Keys that are not unique are written whatever the check returned; unique
                        // keys are written only when the check returned null. For example, with A
                        // not unique and B unique and clashing, A is updated, B's message is
                        // collected, and the reply is FAILED with that one message.
                        if (!isUnique) {
                            success = db.updateValueForSpecificTradingPartnerKey(key, (String) tpDetails.get(key), tp, accountName);
                        } else if (checkResult == null) {
                            success = db.updateValueForSpecificTradingPartnerKey(key, (String) tpDetails.get(key), tp, accountName);
                        } else {
                            // Setting success here keeps the block below from adding a second
                            // "Failed to update" message for a key whose check message is already
                            // listed.
                            success = true;
                            errorExist = true;
                            errorList.add(checkResult);
                        }

                        if (!success) {
                            errorExist = true;
                            errorList.add("Failed to update value for " + key);
                        }
                    }
                }
            }

            if (errorExist) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), errorList, ResponseStatus.FAILED);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            }


        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Tests a connection from supplied parameters. Only FTP and DATABASE adapters are tested; any
     * other type gets SUCCESS with a not-supported note. The adapter's argument names for the
     * requested direction must all be present in params. Then every parameter is copied into the
     * adapter's attribute map and testConnection's text is returned as the data.
     */
    public GenericServiceResponse testPDC(HashMap<String, String> request, JSONObject params){

        try{

            HashMap<String, Object> adapterAttributeMap = Maps.newHashMap();
            String pdcDirection = request.get("direction");
            // The parameters are converted through Gson into a raw HashMap, so JSON numbers arrive
            // as Double values despite the String type on the map.
            HashMap<String, String> paramsMap = new Gson().fromJson(params.toString(), HashMap.class);

            String testResults = "";
            List<AdapterArg> adapterArgList;
            String adapterType = paramsMap.get("ADAPTER_TYPE");
            ArrayList<String> pdcAdapterKeyList = new ArrayList<>();

            //Get predefined adpater info
            IAdapter iAdapter = AdapterFactory.getAdapter(adapterType);
            if ("FTP".equals(adapterType)) {
                adapterArgList = ((FTPAdapter) iAdapter).getArgumentNames(pdcDirection);
            } else if ("DATABASE".equals(adapterType)) {
                adapterArgList = ((DBAdapter) iAdapter).getArgumentNames(pdcDirection);
            } else {
                testResults = "This Adapter does not support Testing Connection.";
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), testResults, ResponseStatus.SUCCESS);
            }
            //Pull id properties
            if (adapterArgList != null) {
                for (AdapterArg arg : adapterArgList) {
                    String idName = arg.getIdName();
                    // Argument ids carry an "arg_" prefix that the request keys do not, so
                    // "arg_host" is checked as "host"; ids without the prefix are used as they
                    // are.
                    if (idName != null && idName.startsWith("arg_")) {
                        idName = idName.substring("arg_".length());
                    }
                    if (idName != null) {
                        pdcAdapterKeyList.add(idName);
                    }
                }
            }

            //Check if pdc_params contains predefined properties
            try {
                for (String pdcKey : pdcAdapterKeyList) {
                    if (!paramsMap.containsKey(pdcKey)) {
                        // The first required name missing from the parameters ends the test, and
                        // that name is appended to the KEY_NOT_FOUND text.
                        return new GenericServiceResponse(LocalizedText.getLocalizedString("KEY_NOT_FOUND") + " : " + pdcKey, null, ResponseStatus.FAILED);
                    }
                }
            } catch (Exception e) {
                Log.debug(getClass(), "Exception: " + e.getMessage(), e);
                return new GenericServiceResponse(e.getLocalizedMessage(), null, ResponseStatus.FAILED);
            }

            //Test connection
            try {
                // The type is read again from the adapter itself, so the cast below follows what
                // the factory built rather than the requested name.
                if (("DATABASE".equals(iAdapter.getAdapterType())) || ("FTP".equals(iAdapter.getAdapterType()))) {
                    try {
                        //set pdc_params attribute map
                        for (String pdcKey : paramsMap.keySet()) {
                            adapterAttributeMap.put(pdcKey, paramsMap.get(pdcKey));
                        }

                    } catch (Exception e) {
                        Log.debug(getClass(), "Exception: " + e.getMessage(), e);
                    }

                    if ("DATABASE".equals(iAdapter.getAdapterType())) {
                        ((DBAdapter) iAdapter).setAdapterAttributeMap(adapterAttributeMap);
                        testResults = ((DBAdapter) iAdapter).testConnection();
                    } else if ("FTP".equals(iAdapter.getAdapterType())) {
                        ((FTPAdapter) iAdapter).setAdapterAttributeMap(adapterAttributeMap);
                        testResults = ((FTPAdapter) iAdapter).testConnection();
                    }
                } else {
                    testResults = "This Adapter does not support Testing Connection.";
                }
            } catch (Exception e) {
                Log.debug(getClass(), "Exception: " + e.getMessage(), e);

            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), testResults, ResponseStatus.SUCCESS);
        } catch (BridgeGateException bex) {
            return new GenericServiceResponse(bex.getLocalizedMessage(), null, ResponseStatus.FAILED);
        } catch (Exception ex) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }

    }


    /**
     * Produces a URL-encoded "{key=value,...}" string. Each key is encoded on its own, values are
     * added raw, and then the whole string is encoded once more. For example, {"a b": "x"} first
     * becomes {a+b=x}, then %7Ba%2Bb%3Dx%7D. Pairs follow the JSONObject's hash order, every value
     * must be a String for the cast, and an empty object gives only %7B, because the closing brace
     * is added after the last pair.
     */
    public String jsonToUrlEncoded(JSONObject json) {
        // Initialize a StringBuilder to build the encoded string
        StringBuilder encodedString = new StringBuilder();

        // Append the opening curly brace
        encodedString.append('{');

        // Iterate through the keys of the JSONObject
        Iterator<?> keys = json.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = (String) json.get(key);

            // URL-encode the key and append it with the raw value
            key = URLEncoder.encode(key, StandardCharsets.UTF_8);
            encodedString.append(key).append("=").append(value);

            // Append a comma if it's not the last key-value pair
            if (keys.hasNext()) {
                encodedString.append(",");
            } else {
                // Append the closing curly brace if it is the last key-value pair
                encodedString.append('}');
            }
        }

        // Get the final encoded string
        String returnString = encodedString.toString();

        // URL encode the entire string
        returnString = URLEncoder.encode(returnString, StandardCharsets.UTF_8);

        return returnString;
    }

    /**
     * Returns the depot's fields keyed by field id, each as {data_type, name}; a depot with no
     * fields gets MSG_NO_DATA_DEPOT_FIELDS_FOR_DEPOT with a FAILED status.
     */
    public GenericServiceResponse getDataDepotFields(String account, String dataDepotName) {
        try {
            String returnObj = "";
            HashMap<String, Object> dfMap = new HashMap<>();
            List<DataDepotField> dataDepotFields = DataDepotPersister.getInstance().getDataDepotFields(account, dataDepotName);
            if(dataDepotFields.isEmpty()) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_NO_DATA_DEPOT_FIELDS_FOR_DEPOT"), null, ResponseStatus.FAILED);
            } else {

                for (int i = 0; i < dataDepotFields.size(); i++) {
                    DataDepotField df = dataDepotFields.get(i);
                    JSONObject j = new JSONObject();
                    j.put("data_type", df.getDataType());
                    j.put("name", df.getFieldName());
                    dfMap.put(df.getId(), j);

                }
                JSONObject obj = new JSONObject();
                obj.put("data_field_list", dfMap);
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Returns a map of depot id to depot name under "data_depot_list"; a null list from the
     * persister gives MSG_NO_DATA_DEPOTS_FOR_ACCOUNT.
     */
    public GenericServiceResponse getDataDepotList(String account) {
        try {
            String returnObj = "";
            HashMap<String, String> ddList = new HashMap<>();
            List<DataDepot> depots = DataDepotPersister.getInstance().getDataDepots(account);
            if (depots!= null) {

                for (int i = 0; i < depots.size(); i++) {
                    DataDepot dd = depots.get(i);
                    ddList.put(dd.getId(), dd.getName());

                }
                JSONObject obj = new JSONObject();
                obj.put("data_depot_list", ddList);
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_NO_DATA_DEPOTS_FOR_ACCOUNT"), null, ResponseStatus.FAILED);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.SUCCESS);
        }
    }

    /**
     * The response is always SUCCESS; when the persister throws, the error is printed and the
     * object goes back without a trading_partner_keys entry.
     */
    public GenericServiceResponse getTradingPartnerKeys(String account) {

        JSONObject obj = new JSONObject();

        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            ArrayList tpKeysList = db.getTradingPartnerKeysByAccountName(account);
            obj.put("trading_partner_keys", tpKeysList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
    }
    /**
     * Generate CSV content for trading partner download
     *
     * @param account The account name to generate CSV for
     * @return String containing CSV content or error message
     */
    public String downloadTradingPartnerCSVContent(String account) {
        // Returns plain text: either the CSV or a localized error message, so a caller cannot tell
        // them apart by type. Rows are "account,trading_partner,field_key,field_value", grouped by
        // partner and sorted by key within each partner. An unknown account gives ACC_NOT_FOUND. A
        // failure on one partner or one row is logged and skipped, and the output always ends with
        // a newline.
        try {
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            Account accountObj = new Account(account);
            // Check if the account exists
            String accountId = db.getAccountIdForAccountName(account);
            if (accountId.equals("0")) {
                return LocalizedText.getLocalizedString("ACC_NOT_FOUND");
            }
            
            accountObj.setAccountId(accountId);
            accountObj = db.getTradingPartnerInfo(accountObj);
            
            List<TradingPartnerInfo> accountTPIList = accountObj.getTradingPartnerInfoList();
            StringBuilder csvContent = new StringBuilder();
            
            csvContent.append("account,trading_partner,field_key,field_value");
            
            if (accountTPIList != null && !accountTPIList.isEmpty()) {
                for (int idx = 0; idx < accountTPIList.size(); ++idx) {
                    try {
                        TradingPartnerInfo tpiOrig = accountTPIList.get(idx);
                        if (tpiOrig == null) {
                            continue;
                        }
                        // Sort trading partner info list by field key
                        List<TradingPartnerInfo> tps = tpiOrig.getTradingPartnerInfoList();
                        // BeanComparator compares the "fieldKey" bean property through its getter,
                        // and the sort reorders the partner's own list in place.
                        BeanComparator comparator = new BeanComparator("fieldKey");
                        Collections.sort(tps, comparator);
                        
                        for (int i = 0; i < tps.size(); ++i) {
                            try {
                                TradingPartnerInfo tpi = tps.get(i);
                                if (tpi == null) {
                                    continue;
                                }
                                
                                String fieldKey = tpi.getFieldKey();
                                String fieldValue = tpi.getFieldValue();
                                
                                // Entries without a key are left out. A null value is written as
                                // an empty last column, and values are not quoted, so commas in a
                                // value pass into the line as they are; the upload keeps them by
                                // splitting into at most four columns.
                                if (fieldKey != null) {
                                    csvContent.append("\n");
                                    // Add to CSV: account,trading_partner,field_key,field_value
                                    csvContent.append(account + "," + tpi.getTradingPartnerId() + "," + fieldKey + "," + 
                                                    (fieldValue != null ? fieldValue : ""));
                                }
                            } catch (Exception ex) {
                                Log.error(getClass(), "Error processing trading partner info: " + ex.getMessage(), ex);
                            }
                        }
                    } catch (Exception e) {
                        Log.error(getClass(), "Error processing trading partner: " + e.getMessage(), e);
                    }
                }
            }
            
            csvContent.append("\n");
            return csvContent.toString();
            
        } catch (BridgeGateException bex) {
            return LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST") + ": " + bex.getLocalizedMessage();
        } catch (Exception ex) {
            Log.error(getClass(), "Error generating trading partner CSV: " + ex.getMessage(), ex);
            return LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST") + ": " + ex.getMessage();
        }
    }

    /** 
     * Upload CSV Data to TradingPartner
     * Returns a JSON structure with summary and skipped rows details
     * @param account The account name of the request
     * @param user The user performing the upload
     * @param csvData The CSV data as string
     * @return GenericServiceResponse containing upload results
     */
    public GenericServiceResponse uploadTradingPartnerCSV(String account, String user, String csvData) {
        // Imports CSV rows produced by the download format in two passes. The first parses rows
        // into entries; the second creates missing partners and updates changed key values. Keys
        // are never created: a key the partner lacks is reported as skipped. The reply is SUCCESS
        // with counts and per-row reasons whenever the file is readable. The header check and
        // empty input are the only cases that fail outright.
        JSONObject responseObj = new JSONObject();
        Map<TradingPartnerInfo, String> skippedRows = new LinkedHashMap<>();
        Map<String, Account> accountMap = new HashMap<>();
        List<String> addedTPNames = new ArrayList<>();
        int processedCount = 0;
        int successCount = 0;
        
        try {
            if (StringUtils.isEmpty(csvData)) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_NO_FILE_UPLOADED"), null, ResponseStatus.FAILED);
            }
            
            // Parse CSV
            String[] lines = csvData.split("\\r?\\n");
            // The first line must begin with the exact header text, including case; anything
            // before it makes the whole upload fail.
            if (lines.length == 0 || !lines[0].startsWith("account,trading_partner,field_key,field_value")) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UPLOAD_HEADER_REQUIRED"), null, ResponseStatus.FAILED);
            }
            
            // Build trading partner data
            List<TradingPartnerInfo> tpInfoList = new ArrayList<>();
            
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                
                // Splitting on \r?\n has already removed the line breaks; these calls strip one
                // trailing carriage return left on a line, for example from "\r\r\n".
                line = line.replaceAll("\\r$", "").replaceAll("\\n$", "");
                
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                
                try {
                    // A limit of 4 keeps commas inside the value: "ACME,P1,NOTE,a,b" gives the
                    // value "a,b". A row with only three columns gets an empty value, and rows
                    // with fewer than three are dropped without being counted.
                    String[] parts = line.split(",", 4);
                    if (parts.length >= 3) {
                        TradingPartnerInfo tpi = new TradingPartnerInfo();
                        tpi.setAccountName(parts.length > 0 ? parts[0].trim() : "");
                        tpi.setTradingPartnerId(parts.length > 1 ? parts[1].trim() : "");
                        tpi.setFieldKey(parts.length > 2 ? parts[2].trim() : "");
                        tpi.setFieldValue(parts.length > 3 ? parts[3].trim() : "");
                        
                        // The account id is looked up for each row during parsing; "0" or an empty
                        // id is rejected in the second pass.
                        String accountId = TradingPartnerPersister.getInstance().getAccountIdForAccountName(tpi.getAccountName());
                        tpi.setAccountId(accountId);
                        
                        tpInfoList.add(tpi);
                        processedCount++;
                    }
                } catch (Exception ex) {
                    Log.error(getClass(), "Error parsing CSV line: " + line, ex);
                }
            }
            
            // Process each trading partner
            for (TradingPartnerInfo tpi : tpInfoList) {
                try {
                    Tuple2<Boolean, String> validation = isValidTPI(tpi);
                    if (!validation.getFirst()) {
                        String error = validation.getSecond();
                        skippedRows.put(tpi, StringUtils.isEmpty(error) ? LocalizedText.getLocalizedString("MSG_MISSING_REQUIRED_FIELDS") : LocalizedText.getLocalizedString("MSG_REQUIRED_FIELDS_MISSING") + ": " + error);
                        continue;
                    }
                    
                    if ("0".equals(tpi.getAccountId()) || StringUtils.isEmpty(tpi.getAccountId())) {
                        skippedRows.put(tpi, LocalizedText.getLocalizedString("MSG_ACCOUNT_NOT_FOUND"));
                        continue;
                    }
                    
                    // Each account is loaded once with its partner info and kept in accountMap, so
                    // later rows for the same account reuse it.
                    Account dbAccount = accountMap.get(tpi.getAccountName());
                    if (dbAccount == null) {
                        dbAccount = AdminPersister.getInstance().getAccountByName(tpi.getAccountName());
                        if (dbAccount != null) {
                            dbAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(dbAccount);
                            accountMap.put(tpi.getAccountName(), dbAccount);
                        }
                    }
                    
                    if (dbAccount == null) {
                        skippedRows.put(tpi, LocalizedText.getLocalizedString("MSG_ACCOUNT_NOT_FOUND"));
                        continue;
                    }
                    
                    // A partner not yet in the account is created under the row's partner name,
                    // then the account is reloaded and cached again so the new partner and its
                    // keys can be found.
                    TradingPartnerInfo existingTP = dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId());
                    if (existingTP == null) {
                        boolean success = TradingPartnerPersister.getInstance().createNewTradingPartner(
                            tpi.getTradingPartnerId(), tpi.getAccountName(), user);
                        
                        if (!success) {
                            skippedRows.put(tpi, LocalizedText.getLocalizedString("MSG_FAILED_CREATE_TRADING_PARTNER"));
                            continue;
                        }
                        
                        addedTPNames.add(tpi.getTradingPartnerId());
                        
                        dbAccount = AdminPersister.getInstance().getAccountByName(tpi.getAccountName());
                        dbAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(dbAccount);
                        accountMap.put(tpi.getAccountName(), dbAccount);
                        existingTP = dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId());
                    }
                    
                    if (existingTP != null && existingTP.getTradingPartnerInfoMap().containsKey(tpi.getFieldKey())) {
                        TradingPartnerInfo existingField = (TradingPartnerInfo) existingTP.getTradingPartnerInfoMap().get(tpi.getFieldKey());
                        
                        // Only a value that differs after trimming is written; successCount counts
                        // actual writes, not rows.
                        if (isValueChanged(existingField, tpi)) {
                            boolean success = TradingPartnerPersister.getInstance().updateValueForSpecificTradingPartnerKey(
                                tpi.getFieldKey(), tpi.getFieldValue(), tpi.getTradingPartnerId(), tpi.getAccountName());
                            
                            if (success) {
                                successCount++;
                            } else {
                                skippedRows.put(tpi, LocalizedText.getLocalizedString("MSG_FAILED_UPDATE_FIELD_VALUE"));
                            }
                        } else {
                            // An unchanged row is reported as skipped, except the TP_NAME row of a
                            // partner created in this upload. For example, "ACME,P9,TP_NAME,P9"
                            // after P9 was just created is not listed.
                            if (!addedTPNames.contains(tpi.getTradingPartnerId()) || !"TP_NAME".equalsIgnoreCase(tpi.getFieldKey())) {
                                skippedRows.put(tpi, LocalizedText.getLocalizedString("MSG_VALUE_UNCHANGED"));
                            }
                        }
                    } else {
                        skippedRows.put(tpi, LocalizedText.getLocalizedString("MSG_TP_KEY_NOT_FOUND"));
                    }
                } catch (Exception ex) {
                    Log.error(getClass(), "Error processing trading partner info: " + ex.getMessage(), ex);
                    skippedRows.put(tpi, LocalizedText.getLocalizedString("MSG_PROCESSING_ERROR") + ": " + ex.getMessage());
                }
            }
            
            // processed_rows counts parsed rows with at least three columns. A parsed row is
            // either written, counted in successful_updates, or listed among skipped rows, except
            // the TP_NAME case above.
            responseObj.put("processed_rows", processedCount);
            responseObj.put("successful_updates", successCount);
            responseObj.put("skipped_rows", skippedRows.size());
            responseObj.put("created_trading_partners", addedTPNames.size());
            
            if (!skippedRows.isEmpty()) {
                JSONArray errorDetails = new JSONArray();
                for (Map.Entry<TradingPartnerInfo, String> entry : skippedRows.entrySet()) {
                    TradingPartnerInfo tpi = entry.getKey();
                    String error = entry.getValue();
                    JSONObject errorObj = new JSONObject();
                    errorObj.put("row", tpi.getAccountName() + "," + tpi.getTradingPartnerId() + "," + 
                                 tpi.getFieldKey() + "," + tpi.getFieldValue());
                    errorObj.put("reason", error);
                    errorDetails.add(errorObj);
                }
                responseObj.put("error_details", errorDetails);
            }
            
            if (!addedTPNames.isEmpty()) {
                responseObj.put("created_trading_partners_list", addedTPNames);
            }
            
            // The completion template's placeholders are filled in order: processed rows,
            // successful updates, skipped rows.
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_UPLOAD_COMPLETED"));
            dt.setNextPlaceHolder(String.valueOf(processedCount));
            dt.setNextPlaceHolder(String.valueOf(successCount));
            dt.setNextPlaceHolder(String.valueOf(skippedRows.size()));
            return new GenericServiceResponse(dt.getText(), responseObj, ResponseStatus.SUCCESS);
            
        } catch (Exception ex) {
            Log.error(getClass(), "Error processing trading partner CSV upload: " + ex.getMessage(), ex);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_ERROR_PROCESSING_UPLOAD") + ": " + ex.getMessage(), null, ResponseStatus.FAILED);
        }
    }
    
    // Helper method for TPI validation
    private Tuple2<Boolean, String> isValidTPI(TradingPartnerInfo tpi) {
        // Builds a comma-separated list of the missing required columns. For example, a row
        // missing both partner and key gives "trading_partner, field_key"; a complete row gives
        // true and "". An exception yields false with MSG_VALIDATION_ERROR, and the caller chooses
        // its message by whether this text is empty.
        try {
            if (tpi == null || StringUtils.isEmpty(tpi.getAccountName()) ||
                StringUtils.isEmpty(tpi.getTradingPartnerId()) ||
                StringUtils.isEmpty(tpi.getFieldKey())) {
                
                StringBuilder missing = new StringBuilder();
                if (StringUtils.isEmpty(tpi.getAccountName())) missing.append("account");
                if (StringUtils.isEmpty(tpi.getTradingPartnerId())) {
                    if (missing.length() > 0) missing.append(", ");
                    missing.append("trading_partner");
                }
                if (StringUtils.isEmpty(tpi.getFieldKey())) {
                    if (missing.length() > 0) missing.append(", ");
                    missing.append("field_key");
                }
                
                return new Tuple2<>(false, missing.toString());
            }
            return new Tuple2<>(true, "");
        } catch (Exception ex) {
            Log.error(getClass(), "Error validating TPI: " + ex.getMessage(), ex);
            return new Tuple2<>(false, LocalizedText.getLocalizedString("MSG_VALIDATION_ERROR"));
        }
    }
    
    // Helper method to check that a file path lies within a base directory
    private static boolean isInsideDir(String baseDir, String filePath) {
        // Both paths are made absolute and normalized, which removes "." and ".." segments
        // lexically without resolving symlinks. Path.startsWith then compares whole name elements:
        // "/data/accounts/ACME/../../etc/x.json" becomes "/data/etc/x.json" and is rejected, and
        // "/data/accounts2" is not inside "/data/accounts". Any exception, such as an invalid path
        // string, counts as outside.
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (Exception ex) {
            return false;
        }
    }

    // Helper method to check if value changed
    private boolean isValueChanged(TradingPartnerInfo existingTPI, TradingPartnerInfo newTPI) {
        // Two nulls are equal; a null against any string, even "", counts as a change. Otherwise
        // values are compared after trimming, so " EU " and "EU" are the same. Any exception
        // reports no change.
        try {
            String existingValue = existingTPI.getFieldValue();
            String newValue = newTPI.getFieldValue();
            
            if (existingValue == null && newValue == null) {
                return false;
            }
            
            if (existingValue == null && newValue != null) {
                return true;
            }
            
            if (existingValue != null && newValue == null) {
                return true;
            }
            
            return !existingValue.trim().equals(newValue.trim());
        } catch (Exception ex) {
            Log.error(getClass(), "Error checking value change: " + ex.getMessage(), ex);
            return false;
        }
    }
    /*
     * Returns a list of accounts and or resources associated
     * with the current HTTP session.
     *
     */
    public GenericServiceResponse getAccounts(UserSession userSession) {

        // Fills the session's account list once: when it is empty, accounts are taken from the
        // session's user object or else loaded from the database by user name. They are stored
        // back on the session, so later calls find a non-empty list and skip loading. The reply
        // carries the user name and the account names.
        JSONObject obj = new JSONObject();
        obj.put("user", userSession.getUser());

        // If the session has no accounts and the server mode is not "C",
        // load the accounts of the user
        if ((userSession.getUserAccountsNames().size() == 0) &&
                (BridgeGateController.serverMode != "C")) {
            // Use the session user if present
            User portalsUser = null;
            if (userSession != null && userSession.getUserObject() != null) {
                portalsUser = userSession.getUserObject();
                Log.debug(getClass(), "Retrieved user from session for: " + userSession.getUser());
            } else {
                // Fallback to database retrieval
                AdminPersister adminPersister = AdminPersister.getInstance();
                portalsUser = adminPersister.getUserWithoutPassword(userSession.getUser());
                Log.debug(getClass(), "Retrieved user from database for: " + userSession.getUser());
            }
            
            if (portalsUser != null) {
                userSession.setUserAccounts((ArrayList) portalsUser.getAccounts());
            }
        }

        obj.put("accounts", userSession.getUserAccountsNames());
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
    }


    /**
     * Automaps a tracking report's fields for an INSERT or UPDATE statement and returns, for each
     * field, its URL-encoded mapping details keyed by field name. The report is the first one
     * whose name matches ignoring case. Only fields without an existing Field object are mapped
     * and returned. Where the outbound template has an inbound dependency, that inbound template
     * is loaded from the user's accounts folder or the account root and passed to the mapper. An
     * exception while mapping ends the loop, and the fields mapped so far are returned with
     * SUCCESS.
     */
    public GenericServiceResponse trackingReportAutomapping(String account, String statementType, String selectedTrackingReportName,
                                                            String inTemplate, String outTemplate, String path, String templateName, String user, UserSession userSession) {
        LinkedHashMap mapDetails = new LinkedHashMap();

        TrackingReport selectedTrackingReport = null;
        List<TrackingReport> trackingReportList = TrackingReportsPersister.getInstance().getTrackingReports(account);
        for(TrackingReport tr: trackingReportList){
            if(selectedTrackingReportName.equalsIgnoreCase(tr.getName())){
                selectedTrackingReport = tr;
                break;
            }
        }

        // keep the fields used by the statement type, skipping ID and BG_TIMESTAMP
        TrackingReportFieldList newTrackingReportFieldList = new TrackingReportFieldList();
        // INSERT keeps fields flagged insert; UPDATE keeps fields flagged update or key; any other
        // statement type keeps none. The loop reads a copy of the report's field list.
        for(TrackingReportField trf : new ArrayList<TrackingReportField>(selectedTrackingReport.getFields())){
            if (!("ID".equalsIgnoreCase(trf.getFieldName()) || "BG_TIMESTAMP".equalsIgnoreCase(trf.getFieldName()))) {
                if (statementType.equalsIgnoreCase("INSERT") && trf.isInsert()) {
                    newTrackingReportFieldList.add(trf);
                } else if (statementType.equalsIgnoreCase("UPDATE") && (trf.isUpdate() || trf.isKey())) {
                    newTrackingReportFieldList.add(trf);
                }
            }
        }


        try{
            for(TrackingReportField trf : newTrackingReportFieldList){
                if(trf != null && trf.getField() == null){
                    trf.setField(new Field());
                    trf.fillFieldMap();

                    String inboundDependancyPath = null;
                    try {
                        // The dependency lookup runs again for every field with the same
                        // arguments; any failure leaves the path null and the field is mapped
                        // without an inbound template.
                        inboundDependancyPath = new OutboundAPI().extractInboundDependancyFromOutTemplate(templateName, path, user, userSession);
                    } catch (Exception e) {}

                    InboundTemplateMaintenance itMaint = null;
                    if(inboundDependancyPath != null){
                        itMaint = new InboundTemplateMaintenance();
                        File userSpaceFile;
                        // The first location tried is <user
                        // root>/accounts/<account>/<dependency>.json; it is used only when it
                        // stays inside the user's accounts folder and is an existing, readable
                        // regular file.
                        String userAccountsDir = BridgeGateController.getInstance().getUserRootDir(user) + File.separator + "accounts";
                        String templateLocation = userAccountsDir + File.separator + account + File.separator + inboundDependancyPath + ".json";

                        userSpaceFile = new File(templateLocation);
                        if(isInsideDir(userAccountsDir, templateLocation) && userSpaceFile.exists() && userSpaceFile.canRead() && userSpaceFile.isFile()){

                            try{
                                String json = Files.readString(Paths.get(userSpaceFile.toString()), StandardCharsets.UTF_8);
                                // Content of ten characters or fewer is treated as no template,
                                // and the empty InboundTemplateMaintenance is passed on.
                                if(json != null && json.length() > 10){
                                    try{
                                        itMaint.parseJSONTemplateString(account + File.separator + inboundDependancyPath + ".json", true, json);
                                    } catch (ParseException | RuntimeException pe) {
                                        Log.error(getClass(), "Failed to parse template: " + account + File.separator + inboundDependancyPath + ".json" + " - " + pe.getMessage());
                                        // A template that fails to parse skips the whole field: it
                                        // gets no automapping and no entry in the result.
                                        continue;
                                    }
                                }
                            } catch( Exception e ){
                                Log.exception(getClass(),e);
                            }
                        }
                        else{// search in the account root folder
                            // The fallback is <account root>/<account>/<dependency>.json, guarded
                            // only by the folder check; a missing file makes readString throw,
                            // which is logged, and the unparsed instance is used.
                            String accountRootDir = BridgeGateController.getInstance().getAccountRootDir();
                            templateLocation = accountRootDir + File.separator + account + File.separator + inboundDependancyPath + ".json";
                            if (isInsideDir(accountRootDir, templateLocation)) {
                                try{
                                    String json = Files.readString(Paths.get(templateLocation), StandardCharsets.UTF_8);
                                    if(json != null && json.length() > 10){
                                        try{
                                            itMaint.parseJSONTemplateString(account + File.separator + inboundDependancyPath + ".json", true, json);
                                        } catch (ParseException | RuntimeException pe) {
                                            Log.error(getClass(), "Failed to parse template: " + account + File.separator + inboundDependancyPath + ".json" + " - " + pe.getMessage());
                                            continue;
                                        }
                                    }
                                } catch( Exception e ){
                                    Log.exception(getClass(),e);
                                }
                            }

                        }
                    }
                    // itMaint is null when there is no inbound dependency, and an unparsed
                    // instance when the file could not be read.
                    trf.autoMapTrackingReportField(trf, inTemplate, outTemplate, false, itMaint);

                    LinkedHashMap<String, String> map = new LinkedHashMap<>();

                    // Text values are URL-encoded as UTF-8 and nulls stay null; for example the
                    // pattern "yyyy-MM-dd HH:mm" is sent as "yyyy-MM-dd+HH%3Amm".
                    map.put("TRF_ID", trf.getId() != null ? URLEncoder.encode(trf.getId(), "UTF-8") : trf.getId());
                    map.put("TRF_FIELD_NAME", trf.getFieldName() != null ? URLEncoder.encode(trf.getFieldName(), "UTF-8") : trf.getFieldName());
                    map.put("FIELDTYPE", trf.getField().getFieldType() != null ? URLEncoder.encode(trf.getField().getFieldType(), "UTF-8") : trf.getField().getFieldType());
                    map.put("MAPNAME", trf.getField().getMapName() != null ? URLEncoder.encode(trf.getField().getMapName(), "UTF-8") : trf.getField().getMapName());
                    map.put("RECORD_TYPE", trf.getField().getRecordType());
                    map.put("PATTERN", trf.getField().getPattern() != null ? URLEncoder.encode(trf.getField().getPattern(), "UTF-8") : trf.getField().getPattern());
                    map.put("VALUE", trf.getField().getValue() != null ? URLEncoder.encode(trf.getField().getValue(), "UTF-8") : trf.getField().getValue());
                    map.put("PARENT", trf.getField().getParent() != null ? URLEncoder.encode(trf.getField().getParent(), "UTF-8") : trf.getField().getParent());
                    map.put("IS_KEY", URLEncoder.encode(trf.isKey() ? "TRUE" : "FALSE", "UTF-8"));
                    map.put("TRIMDATA", URLEncoder.encode(trf.getField().isTrimData() ? "TRUE" : "FALSE", "UTF-8"));

                    // Entries are keyed by field name in list order; two fields with the same name
                    // leave only the later one.
                    mapDetails.put(trf.getFieldName(), map);

                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), mapDetails, ResponseStatus.SUCCESS);
    }

}
