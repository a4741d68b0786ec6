/*
 * Enumerates the action names of an API, grouped by feature area such as data depots, templates,
 * schedules and calendars, and each constant carries a lowercase underscore-separated label. The
 * label is the string form of a constant: toString and getLabel both return it, so ADD_DATA_DEPOT
 * prints as add_data_depot rather than as its constant name. Enum.valueOf matches constant names,
 * not labels. Turning an incoming label back into a constant therefore means comparing it against
 * getLabel of each entry in values(). In several entries the constant name and the label are
 * spelled differently, so matching has to be done on the label.
 */
package com.norsalor.bridgegate.enums;

public enum ApiAction {

    // Data Depot API
    GET_DATA_DEPOT_LIST("get_data_depot_list"),
    /**
     * Apart from grouping, declaration order matters only to ordinal() and to the order in which
     * values() returns the constants.
     */
    GET_DATA_DEPOT_FIELD_LIST("get_data_depot_field_list"),
    ADD_DATA_DEPOT("add_data_depot"),
    COPY_DATA_DEPOT("copy_data_depot"),
    DELETE_DATA_DEPOT("delete_data_depot"),

    // data depot field api
    ADD_DATA_DEPOT_FIELD("add_data_depot_field"),
    UPDATE_DATA_DEPOT_FIELD("update_data_depot_field"),
    DELETE_DATA_DEPOT_FIELD("delete_data_depot_field"),

    // name validation api
    VALIDATE_DATA_DEOPT_NAME("validate_data_depot_name"),
    /**
     * Like the entry above, this constant name spells DEOPT while its label spells depot. Only the
     * label comes out of toString, so the action name seen outside the enum uses the depot
     * spelling.
     */
    VALIDATE_DATA_DEOPT_FIELD_NAME("validate_data_depot_field_name"),

    // file manipulation api
    VALIDATE_DTD_FILE("validate_dtd_file"),
    /**
     * The constant name and label differ here as well. The label is validate_date_pattern, which
     * is the form callers send and receive.
     */
    VALIDEATE_DATE_PATTERN("validate_date_pattern"),
    VALIDATE_INBOUND_TEMPLATE("validate_inbound_template"),

    // data processing api
    RECORD_DATA_PORTIONING("record_data_portioning"),
    ADVANCED_DATA_PORTIONING("advanced_data_portioning"),
    NUMBER_FORMATTER("number_formatter"),

    // SQL api
    GET_DATABASE_TABLE_INFO("get_database_table_info"),
    GET_DATABASE_COLUMN_INFO("get_database_column_info"),
    CONNECT_TO_SELECTED_DB("connect_to_selected_db"),

    // session api
    GET_SESSION_VAR_NAMES("get_session_var_names"),

    // Converison api
    ADVANCED_CONVERSION("advanced_conversion"),
    ADVANCED_ALPHA_MASKING("advanced_alpha_masking"),
    GET_CONVERSION_TYPE_LIST("get_conversion_type_list"),

    // template api
    GET_REPO_DIR("get_repo_dir"),
    GET_REPO_FILES("get_repo_files"),
    GET_PREDEFINED_CONNECTIONS_LIST("get_predefined_connections_list"),
    GET_PREDEFINED_CONNECTION("get_predefined_connection"),
    SAVE_PREDEFINED_CONNECTION("save_predefined_connection"),
    DELETE_PREDEFINED_CONNECTION("delete_predefined_connection"),
    GET_DATATYPE_PROPERTIES("get_datatype_properties"),
    GET_SEGMENT_IDS("get_segment_ids"),
    GET_SCHEMA_LIST("get_schema_list"),
    GET_METADATA("get_metadata"),
    /**
     * The digits are part of the label text itself, get_top_25_records, and have no other meaning
     * in this enum.
     */
    GET_TOP_25_RECORDS("get_top_25_records"),

    // quick field
    QUICK_ADD_FIELD("quick_add_field"),

    // Account api
    GET_ACCOUNT_DATA_LIST("get_account_data_list"),
    GET_ACCOUNT_DATA("get_account_data"),
    ADD_ACCOUNT_DATA("add_account_data"),
    UPDATE_ACCOUNT_DATA("update_account_data"),
    DELETE_ACCOUNT_DATA("delete_account_data"),
    MODIFY_ACCOUNT_DATA("modify_account_data"),
    GET_SQL_RESULT("get_sql_result"),
    COMPARE_SQL("compare_sql"),
    VERIFY_MIGRATION_LOGIN_DETAILS("verify_migration_login_details"),
    MIGRATE_ACCOUNT_DATA_KEYS("migrate_account_data_keys"),

    // revert templates
    REVERT_TEMPLATES("revert_templates"),

    // save templates
    SAVE_TEMPLATES("save_templates"),

    // get unsaved templates
    GET_UNSAVED_TEMPLATES("get_unsaved_templates"),

    //migrate api
    MIGRATE_DATA_DEPOT("migrate_data_depot"),
    MIGRATE_TRACKING_REPORT("migrate_tracking_report"),

    // parsing api
    GET_XSD_ROOTS("get_xsd_roots"),
    GET_EDI_CODELIST("get_edi_codelist"),
    LOAD_SEF_SET("load_sef_set"),

    // substitution api
    GLOBAL_SUBSTITUTION("global_substitution"),

    // tracking report
    CREATE_TRACKING_REPORT("create_tracking_report"),
    UPDATE_TRACKING_REPORT("update_tracking_report"),
    DELETE_TRACKING_REPORT("delete_tracking_report"),

    // stripping
    STRIPPING("stripping"),

    // cluster common name
    GET_SERVER_CLUSTER_COMMON_NAME_LIST("get_server_cluster_common_name_list"),

    // encryption
    GET_ENCRYPTION_LIST("get_encryption_list"),
    /**
     * This label extends the previous one with a pdc suffix, so the two are separate actions and a
     * label lookup tells them apart.
     */
    GET_ENCRYPTION_LIST_PDC("get_encryption_list_pdc"),

    //get compression list
    GET_COMPRESSION_LIST("get_compression_list"),

    //get AS2 id
    GET_AS2_IDS("get_as2_ids"),

    //get Adapter
    GET_ADAPTER_LIST("get_adapter_list"),

    // data driver
    GET_DATA_DRIVER_LIST("get_data_driver_list"),
    SEND_DATA_DRIVER_LIST("send_data_driver_list"),
    GET_DATABASE_DRIVER_LIST("get_database_driver_list"),

    //migrate trading partner
    MIGRATE_TRADING_PARTNER("migrate_trading_partners"),
    /**
     * The entry above, MIGRATE_TRADING_PARTNER, has the plural label migrate_trading_partners.
     * Lowercasing its constant name would therefore not reproduce its label.
     */
    UPDATE_VALUE_FOR_SPECIFIC_TRADING_PARTNER("update_value_for_specific_trading_partner"),

    //predefined connection test
    TEST_PREDEFINED_CONNECTION("test_predefined_connection"),

    //quick add customize screen
    QUICK_ADD_CUSTOMIZE_SCREEN("quick_add_customize_screen"),
    SAVE_INBOUND_TEMPLATE("save_inbound_template"),
    SAVE_OUTBOUND_TEMPLATE("save_outbound_template"),

    //ssl version list
    GET_SSL_VERSIONS_LIST("get_ssl_versions_list"),

    // private key aliases
    GET_SSL_PRIVATE_KEY_ALIASES("get_ssl_private_key_aliases"),

    //ws key aliases
    GET_WS_SECURITY_KEY_ALIASES("get_ws_security_key_aliases"),

    //workflow save
    SAVE_WORKFLOW_TEMPLATE("save_workflow_template"),

    //order column api
    QUICK_ADD_COlUMN_ORDER("quick_add_column_order"),

    //server revision history api
    GET_SERVER_REVISION_HISTORY("get_server_revision_history"),

    //server rev history for inbound template
    GET_SERVER_TEMPLATE_BY_REVID("get_server_template_by_revid"),

    //outbound api
    DELETE_OUTBOUND_TEMPLATE("delete_outbound_template"),
    RENAME_OUTBOUND_TEMPLATE("rename_outbound_template"),
    COPY_OUTBOUND_TEMPLATE("copy_outbound_template"),
    MOVE_OUTBOUND_TEMPLATE("move_outbound_template"),
    GET_TEMPLATE_FILE("get_template_file"),

    //workflow  templates
    GET_WORKFLOW_TEMPLATE("get_workflow_template"),
    COPY_WORKFLOW_TEMPLATE("copy_workflow_template"),
    MOVE_WORKFLOW_TEMPLATE("move_workflow_template"),
    VALIDATE_TIMEZONE("validate_timezone"),
    RENAME_WORKFLOW_TEMPLATE("rename_workflow_template"),
    SERVICE_WORKFLOW_LIST("service_workflow_list"),
    SERVICE_ADAPTER_LIST("service_adapter_list"),
    DELETE_WORKFLOW_TEMPLATE("delete_workflow_template"),
    CHANGE_STATUS("change_status"),
    CREATE_WORKFLOW_TEMPLATE("create_workflow_template"),

    //schedule api
    GET_SCHEDULE("get_schedule"),
    SAVE_SCHEDULE("save_schedule"),
    DELETE_SCHEDULE("delete_schedule"),
    /**
     * CHANGE_STATUS in the workflow group and this constant have distinct labels, so a status
     * change for a schedule arrives as change_schedule_status.
     */
    CHANGE_SCHEDULE_STATUS("change_schedule_status"),

    //commonly used api
    GET_SERVICES("get_services"),
    GET_SERVICE_EXEC_HISTORY("get_service_exec_history"),
    GET_BRIDGEGATE_CONFIG("get_bridgegate_config"),
    GET_USER_PERMISSION("get_user_permission"),
    TRACKING_REPORT_AUTOMAPPING("tracking_report_automapping"),
    STANDARD_ERROR_TEMPLATES("standard_error_templates"),
    GET_WSDL_COMBOS("get_wsdl_combos"),
    GET_SESSION_DATA("get_session_data"),

    //calender api
    NEW_CALENDAR("new_calendar"),
    EDIT_CALENDAR("edit_calendar"),
    DELETE_CALENDAR("delete_calendar"),
    GET_CALENDAR_LIST("get_calendar_list"),
    GET_SCHEDULES("get_schedules"),

    //diff api
    GET_HTML_DIFF("get_html_diff"),
    GET_WORKFLOW_DIFF("get_workflow_diff"),
    GET_INBOUND_DIFF("get_inbound_diff"),
    GET_OUTBOUND_DIFF("get_outbound_diff"),
    GET_SERVER_REVISION_DIFF("get_server_revision_diff"),

    //branching api
    UPLOAD_TEMPLATE("upload_template"),
    DEPLOY_INBOUND_TEMPLATE_TO_SERVER("deploy_inbound_template_to_server"),
    DEPLOY_OUTBOUND_TEMPLATE_TO_SERVER("deploy_outbound_template_to_server"),
    DEPLOY_WORKFLOW_TEMPLATE_TO_SERVER("deploy_workflow_template_to_server"),
    LOCK_TEMPLATE("lock_template"),
    UNLOCK_TEMPLATE("unlock_template"),
    LOCK_FOLDER("lock_folder"),
    UNLOCK_FOLDER("unlock_folder"),
    DELETE_SELECTED_ITEMS("delete_selected_items"),
    DEPLOY_FOLDER_TO_SERVER("deploy_folder_to_server"),

    //HL7
    GET_HL7_DATATYPE_COMPONENTS("get_hl7_datatype_components"),
    GET_HL7_DATATYPE_FIELD_LENGTH("get_hl7_datatype_field_length"),

    //AI Chatbot
    SEND_AI_CHAT_MESSAGE("send_ai_chat_message"),
    GET_AI_CHAT_HISTORY("get_ai_chat_history"),
    SAVE_AI_CHAT_MESSAGE("save_ai_chat_message"),
    CLEAR_AI_CHAT_HISTORY("clear_ai_chat_history"),

    // accelerator
    GET_ACCELERATOR_LIST("get_accelerator_list"),
    /**
     * The semicolon closes the constant list, and any new action goes before it. Inserting a
     * constant in the middle shifts the ordinal() of every entry after it, which matters to any
     * code that stores or compares ordinals.
     */
    INSTALL_ACCELERATOR("install_accelerator");

    /**
     * Set once by the constructor and returned unchanged by toString and getLabel. Nothing in this
     * enum reassigns it, although it is not declared final.
     */
    private String label;

    /**
     * Enum constructors are implicitly private, so labels can only come from the constant
     * declarations above.
     */
    ApiAction(String label) {
        this.label = label;
    }

    /**
     * Overriding toString makes string concatenation, String.valueOf and logging show the label.
     * name() still returns the constant name, and valueOf(String) still expects that name, not the
     * label.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Returns the same value as toString, for callers that want the label without relying on
     * string conversion.
     */
    public String getLabel() {
        return label;
    }
}
