/*
 * Defines a fixed set of named actions, each paired with a lowercase, underscore-separated label
 * fixed when the constant is created. Java code refers to the constant name, but toString and
 * getLabel both return the label. So any code that turns an action into text, whether by string
 * concatenation, String.valueOf or a formatter, gets the label rather than the constant name.
 */
package com.norsalor.bridgegate.enums;

/**
 * valueOf still matches the constant name, not the label: valueOf("GET_SCHEMA_LIST") works, while
 * valueOf("get_schema_list") throws IllegalArgumentException. To map a label back to an action,
 * scan values() and compare getLabel.
 */
public enum ApiAction {

    /**
     * Declaration order sets each constant's ordinal, so GET_DATA_DEPOT_LIST is 0 and
     * GET_DATA_DEPOT_FIELD_LIST is 1. Inserting a constant in the middle shifts every later
     * ordinal and changes compareTo results and EnumMap or EnumSet iteration order.
     */
    GET_DATA_DEPOT_LIST("get_data_depot_list"),
    GET_DATA_DEPOT_FIELD_LIST("get_data_depot_field_list"),
    ADD_DATA_DEPOT("add_data_depot"),
    COPY_DATA_DEPOT("copy_data_depot"),
    DELETE_DATA_DEPOT("delete_data_depot"),
    ADD_DATA_DEPOT_FIELD("add_data_depot_field"),
    UPDATE_DATA_DEPOT_FIELD("update_data_depot_field"),
    DELETE_DATA_DEPOT_FIELD("delete_data_depot_field"),
    /**
     * The label is not always the lowercased constant name: VALIDATE_DATA_DEOPT_NAME carries
     * "validate_data_depot_name". Code that needs the text must call getLabel rather than
     * name().toLowerCase().
     */
    VALIDATE_DATA_DEOPT_NAME("validate_data_depot_name"),
    VALIDATE_DATA_DEOPT_FIELD_NAME("validate_data_depot_field_name"),
    VALIDATE_DTD_FILE("validate_dtd_file"),
    VALIDEATE_DATE_PATTERN("validate_date_pattern"),
    VALIDATE_INBOUND_TEMPLATE("validate_inbound_template"),
    RECORD_DATA_PORTIONING("record_data_portioning"),
    ADVANCED_DATA_PORTIONING("advanced_data_portioning"),
    NUMBER_FORMATTER("number_formatter"),
    GET_DATABASE_TABLE_INFO("get_database_table_info"),
    GET_DATABASE_COLUMN_INFO("get_database_column_info"),
    CONNECT_TO_SELECTED_DB("connect_to_selected_db"),
    GET_SESSION_VAR_NAMES("get_session_var_names"),
    ADVANCED_CONVERSION("advanced_conversion"),
    ADVANCED_ALPHA_MASKING("advanced_alpha_masking"),
    GET_CONVERSION_TYPE_LIST("get_conversion_type_list"),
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
    GET_TOP_25_RECORDS("get_top_25_records"),
    QUICK_ADD_FIELD("quick_add_field"),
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
    REVERT_TEMPLATES("revert_templates"),
    SAVE_TEMPLATES("save_templates"),
    GET_UNSAVED_TEMPLATES("get_unsaved_templates"),
    MIGRATE_DATA_DEPOT("migrate_data_depot"),
    MIGRATE_TRACKING_REPORT("migrate_tracking_report"),
    GET_XSD_ROOTS("get_xsd_roots"),
    GET_EDI_CODELIST("get_edi_codelist"),
    LOAD_SEF_SET("load_sef_set"),
    GLOBAL_SUBSTITUTION("global_substitution"),
    CREATE_TRACKING_REPORT("create_tracking_report"),
    UPDATE_TRACKING_REPORT("update_tracking_report"),
    DELETE_TRACKING_REPORT("delete_tracking_report"),
    STRIPPING("stripping"),
    GET_SERVER_CLUSTER_COMMON_NAME_LIST("get_server_cluster_common_name_list"),
    GET_ENCRYPTION_LIST("get_encryption_list"),
    GET_ENCRYPTION_LIST_PDC("get_encryption_list_pdc"),
    GET_COMPRESSION_LIST("get_compression_list"),
    GET_AS2_IDS("get_as2_ids"),
    GET_ADAPTER_LIST("get_adapter_list"),
    GET_DATA_DRIVER_LIST("get_data_driver_list"),
    SEND_DATA_DRIVER_LIST("send_data_driver_list"),
    GET_DATABASE_DRIVER_LIST("get_database_driver_list"),
    /**
     * This label also differs from the lowercased name, ending in an extra "s":
     * MIGRATE_TRADING_PARTNER yields "migrate_trading_partners".
     */
    MIGRATE_TRADING_PARTNER("migrate_trading_partners"),
    UPDATE_VALUE_FOR_SPECIFIC_TRADING_PARTNER("update_value_for_specific_trading_partner"),
    TEST_PREDEFINED_CONNECTION("test_predefined_connection"),
    QUICK_ADD_CUSTOMIZE_SCREEN("quick_add_customize_screen"),
    SAVE_INBOUND_TEMPLATE("save_inbound_template"),
    SAVE_OUTBOUND_TEMPLATE("save_outbound_template"),
    GET_SSL_VERSIONS_LIST("get_ssl_versions_list"),
    GET_SSL_PRIVATE_KEY_ALIASES("get_ssl_private_key_aliases"),
    GET_WS_SECURITY_KEY_ALIASES("get_ws_security_key_aliases"),
    SAVE_WORKFLOW_TEMPLATE("save_workflow_template"),
    /**
     * QUICK_ADD_COlUMN_ORDER has a lowercase letter inside its name, but its label is fully
     * lowercase, "quick_add_column_order", so only name() keeps the mixed case.
     */
    QUICK_ADD_COlUMN_ORDER("quick_add_column_order"),
    GET_SERVER_REVISION_HISTORY("get_server_revision_history"),
    GET_SERVER_TEMPLATE_BY_REVID("get_server_template_by_revid"),
    DELETE_OUTBOUND_TEMPLATE("delete_outbound_template"),
    RENAME_OUTBOUND_TEMPLATE("rename_outbound_template"),
    COPY_OUTBOUND_TEMPLATE("copy_outbound_template"),
    MOVE_OUTBOUND_TEMPLATE("move_outbound_template"),
    GET_TEMPLATE_FILE("get_template_file"),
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
    GET_SCHEDULE("get_schedule"),
    SAVE_SCHEDULE("save_schedule"),
    DELETE_SCHEDULE("delete_schedule"),
    CHANGE_SCHEDULE_STATUS("change_schedule_status"),
    GET_SERVICES("get_services"),
    GET_SERVICE_EXEC_HISTORY("get_service_exec_history"),
    GET_BRIDGEGATE_CONFIG("get_bridgegate_config"),
    GET_USER_PERMISSION("get_user_permission"),
    TRACKING_REPORT_AUTOMAPPING("tracking_report_automapping"),
    STANDARD_ERROR_TEMPLATES("standard_error_templates"),
    GET_WSDL_COMBOS("get_wsdl_combos"),
    GET_SESSION_DATA("get_session_data"),
    NEW_CALENDAR("new_calendar"),
    EDIT_CALENDAR("edit_calendar"),
    DELETE_CALENDAR("delete_calendar"),
    GET_CALENDAR_LIST("get_calendar_list"),
    GET_SCHEDULES("get_schedules"),
    GET_HTML_DIFF("get_html_diff"),
    GET_WORKFLOW_DIFF("get_workflow_diff"),
    GET_INBOUND_DIFF("get_inbound_diff"),
    GET_OUTBOUND_DIFF("get_outbound_diff"),
    GET_SERVER_REVISION_DIFF("get_server_revision_diff"),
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
    GET_HL7_DATATYPE_COMPONENTS("get_hl7_datatype_components"),
    /**
     * This semicolon ends the constant list and is required because a field, a constructor and
     * methods follow it.
     */
    GET_HL7_DATATYPE_FIELD_LENGTH("get_hl7_datatype_field_length");

    /**
     * Holds the text returned by both toString and getLabel. It is assigned only in the
     * constructor, so each constant keeps the label written beside it for the life of the class.
     */
    private String label;

    /**
     * Enum constructors are implicitly private and run once per constant when the class is
     * initialized, receiving the string in parentheses after each constant. A null argument here
     * would make toString and getLabel return null.
     */
    private ApiAction(String label) {
        this.label = label;
    }

    /**
     * Overriding toString replaces the default, which returns name(). For example, "action=" +
     * GET_METADATA builds "action=get_metadata" rather than "action=GET_METADATA".
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Returns the same value as toString, so either can be used where the label is needed. For
     * example, GET_TOP_25_RECORDS.getLabel() gives "get_top_25_records".
     */
    public String getLabel() {
        return label;
    }

}
