/*
 * Holds one user-related event as a serializable record: its id, user id, account id, type string,
 * sent date and description, plus optional User and Account objects. The three constructors chain
 * down to the eight-argument one, which sets every field through its setter. Equality and hashing
 * use only the id and fall back to object identity when the id is null. The string constants name
 * event kinds, and most of them come in pairs of a history value and a description value.
 * getTypeDescriptionMap pairs 38 of these in a shared static insertion-ordered map, and toString
 * renders the main fields behind a localized label.
 */
package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The raw LinkedHashMap used by typeMap and its put calls would otherwise produce unchecked
 * warnings.
 */
@SuppressWarnings({ "unchecked","unused" })
public class UserEvent implements Serializable{

	// Fixed at 1, so instances serialized earlier stay readable only while the serialized fields
	// stay compatible with this class.
	private static final long serialVersionUID = 1L;
	// The only field that equals and hashCode look at; when it is null each instance equals only
	// itself.
	private String id;
    private String userId;
    private String accountId;
    private String type;
    private Date sentDate;
    private String description;
    // Set independently of accountId, and the six-argument constructor leaves it null, so it can
    // be absent even when accountId is set.
    private Account account;
    // Set independently of userId, so it may be null while userId is set.
    private User user;
    
    // One map shared by every caller, keyed by a history constant with its description constant as
    // the value. It stays empty until getTypeDescriptionMap first runs, and it keeps entries in
    // first-insertion order.
    public static LinkedHashMap typeMap = new LinkedHashMap();
    
    // Most values end in an underscore, but several do not, and some values are not spelled
    // exactly like their constant names. Compare against the constants themselves rather than
    // retyping the text.
    public static final String LOGIN_HISTORY="LOGIN_HISTORY_";
    public static final String LOGIN_DESCRIPTION="LOGIN_DESCRIPTION_";
    public static final String LOGOUT_HISTORY="LOGOUT_HISTORY_";
    public static final String USR_RESET_PASSWORD  = "USR_RESET_PASSWORD_";
    public static final String USR_RESET_PASSWORD_DESCRIPTION  = "USR_RESET_PASSWORD_DESCRIPTION_";
    public static final String USR_PERM_UPDATE = "USR_PERM_UPDATE_";
    public static final String USR_PERM_UPDATE_DESCRIPTION = "USR_PERM_UPDATE_DESCRIPTION_";
    public static final String USR_PERM_ADDED_DESCRIPTION = "USR_PERM_ADDED_DESCRIPTION_";
    public static final String USR_PERM_REMOVED_DESCRIPTION = "USR_PERM_REMOVED_DESCRIPTION_";
    // In this group of values the partner word is spelled differently from the constant names,
    // which matters to anything that matches the raw strings.
    public static final String TRADING_PARTNER_ADDED_HISTORY="TRADING_PARTNED_ADDED_HISTORY_";
    public static final String TRADING_PARTNER_DELETED_HISTORY="TRADING_PARTNED_DELETED_HISTORY_";
    public static final String TRADING_PARTNER_MODIFIED_HISTORY="TRADING_PARTNED_MODIFIED_HISTORY_";
    public static final String TRADING_PARTNER_ADDED_HISTORY_DESCRIPTION="TRADING_PARTNED_ADDED_HISTORY_DESCRIPTION_";
    public static final String TRADING_PARTNER_DELETED_HISTORY_DESCRIPTION="TRADING_PARTNED_DELETED_HISTORY_DESCRIPTION_";
    public static final String TRADING_PARTNER_MODIFIED_HISTORY_DESCRIPTION="TRADING_PARTNED_MODIFIED_HISTOR_DESCRIPTIONY_";
    // Of the key constants, only the modified one has a description constant and an entry in
    // getTypeDescriptionMap.
    public static final String TRADING_PARTNER_KEY_DELETED_HISTORY="TRADING_PARTNED_KEY_DELETED_HISTORY_";
    public static final String TRADING_PARTNER_KEY_MODIFIED_HISTORY="TRADING_PARTNED_KEY_MODIFIED_HISTORY_";
    public static final String TRADING_PARTNER_KEY_MODIFIED_HISTORY_DESCRIPTION="TRADING_PARTNED_KEY_MODIFIED_HISTORY_DESCRIPTION_";
    public static final String LOGOUT_DESCRIPTION="LOGOUT_DESCRIPTION_";
    public static final String LOGIN_FAILURE_HISTORY = "LOGIN_FAILURE_HISTORY_";
    public static final String LOGIN_FAILURE_DESCRIPTION = "LOGIN_FAILURE_DESCRIPTION_";  
    public static final String ACCOUNT_HISTORY="ACCOUNT_HISTORY_";
    public static final String ACCOUNT_DESCRIPTION="ACCOUNT_DESCRIPTION_";
    public static final String DOWNLOAD_HISTORY = "DOWNLOAD_HISTORY_";
    public static final String DOWNLOAD_DESCRIPTION = "DOWNLOAD_DESCRIPTION_";
    public static final String SUPPORT_HISTORY = "SUPPORT_HISTORY_";
    public static final String SUPPORT_DESCRIPTION = "SUPPORT_DESCRIPTION_";
    public static final String FILE_MODIFICATION_HISTORY = "FILE_MODIFICATION_HISTORY_";
    public static final String FILE_MODIFICATION_DESCRIPTION = "FILE_MODIFICATION_DESCRIPTION_";
    public static final String TRANSACTION_UPDATE_HISTORY="TRANSACTION_UPDATE_HISTORY_";
    public static final String TRANSACTION_UPDATE_DESCRIPTION="TRANSACTION_UPDATE_DESCRIPTION_";
    public static final String MANUAL_COMMUNICATION_PROCESSING_HISTORY = "MANUAL_COMMUNICATION_PROCESSING_HISTORY_";
    public static final String MANUAL_COMMUNICATION_PROCESSING_DESCRIPTION = "MANUAL_COMMUNICATION_PROCESSING_DESCRIPTION_";
    public static final String MIGRATION_HISTORY = "MIGRATION_HISTORY_";
    public static final String MIGRATION_DESCRIPTION = "MIGRATION_DESCRIPTION_";
    public static final String UPDATE_HISTORY = "UPDATE_HISTORY_";
    public static final String UPDATE_HISTORY_DESCRIPTION = "UPDATE_HISTORY_DESCRIPTION_";
    public static final String SERVER_MANAGEMENT_HISTORY = "SERVER_MANAGEMENT_HISTORY_";
    public static final String SERVER_MANAGEMENT_HISTORY_DESCRIPTION = "SERVER_MANAGEMENT_HISTORY_DESCRIPTION_";
    public static final String WORKFLOW_UPDATE_HISTORY = "WORKFLOW_UPDATE_HISTORY_";
    public static final String WORKFLOW_UPDATE_DESCRIPTION = "WORKFLOW_UPDATE_DESCRIPTION_";
    public static final String INBOUND_TEMPLATE_TRANSFER_HISTORY = "INBOUND_TEMPLATE_TRANSFER_HISTORY_";
    public static final String INBOUND_TEMPLATE_TRANSFER_DESCRIPTION = "INBOUND_TEMPLATE_TRANSFER_DESCRIPTION_";
    public static final String OUTBOUND_TEMPLATE_TRANSFER_HISTORY = "OUTBOUND_TEMPLATE_TRANSFER_HISTORY_";
    public static final String OUTBOUND_TEMPLATE_TRANSFER_DESCRIPTION = "OUTBOUND_TEMPLATE_TRANSFER_DESCRIPTION_";
    public static final String WORKFLOW_TEMPLATE_TRANSFER_HISTORY = "WORKFLOW_TEMPLATE_TRANSFER_HISTORY_";
    public static final String WORKFLOW_TEMPLATE_TRANSFER_DESCRIPTION = "WORKFLOW_TEMPLATE_TRANSFER_DESCRIPTION_";
    public static final String SCHEDULE_TRANSFER_HISTORY = "SCHEDULE_TRANSFER_HISTORY_";
    public static final String SCHEDULE_TRANSFER_DESCRIPTION = "SCHEDULE_TRANSFER_DESCRIPTION_";
    public static final String SCHEDULE_UPDATE_HISTORY="SCHEDULE_UPDATE_HISTORY_";
    public static final String SCHEDULE_UPDATE_DESCRIPTION="SCHEDULE_UPDATE_DESCRIPTION_";  
    // These account key constants have no description counterpart and are not added to typeMap.
    public static final String ACCOUNT_KEY_ADDED_HISTORY="ACCOUNT_KEY_ADDED_HISTORY_";
    public static final String ACCOUNT_KEY_DELETED_HISTORY="ACCOUNT_KEY_DELETED_HISTORY_";
    public static final String ACCOUNT_KEY_MODIFIED_HISTORY="ACCOUNT_KEY_MODIFIED_HISTORY_";     
    // This pair is not among the entries that getTypeDescriptionMap puts into typeMap.
    public static final String BAM_RULE_UPDATE_HISTORY="BAM_RULE_UPDATE_HISTORY_";
    public static final String BAM_RULE_UPDATE_DESCRIPTION="BAM_RULE_UPDATE_DESCRIPTION_";
    // Unlike most constants here, the three firewall values have no trailing underscore and no
    // description constant.
    public static final String FIREWALL_RULE_ADDED_HISTORY = "FIREWALL_RULE_ADDED_HISTORY";
    public static final String FIREWALL_RULE_DELETED_HISTORY = "FIREWALL_RULE_DELETED_HISTORY";
    public static final String FIREWALL_RULE_MODIFIED_HISTORY = "FIREWALL_RULE_MODIFIED_HISTORY";
    public static final String LOG4J_MODIFICATION_HISTORY="LOG4J_MODIFICATION_HISTORY_";
    public static final String LOG4J_MODIFICATION_DESCRIPTION="LOG4J_MODIFICATION_DESCRIPTION_";
    public static final String WORKFLOW_LOGGING_MODIFICATION_HISTORY="WORKFLOW_LOGGING_MODIFICATION_HISTORY_";
    public static final String WORKFLOW_LOGGING_MODIFICATION_DESCRIPTION="WORKFLOW_LOGGING_MODIFICATION_DESCRIPTION_";
    // From here through INSERT_PDC, each constant stands alone without a description pair, and
    // none of them is placed in typeMap.
    public static final String RESTORE_TRANS_HISTORY = "RESTORE_TRANS_HISTORY";
    public static final String BACKUP_NOW_HISTORY="BACKUP_NOW_HISTORY_";
    public static final String BACKUP_NOW_DESCRIPTION="BACKUP_NOW_DESCRIPTION_";
    public static final String ADD_CERT = "ADD_CERTIFICATES_LOG";
    public static final String DELETE_CERT = "DELETE_CERTIFICATES_LOG";
    public static final String RESTORE_CERT = "RESTORE_CERTIFICATES_LOG";
    public static final String CREATE_CERT = "CREATE_CERTIFICATES_LOG";
    public static final String UPLOAD_CERT = "UPLOAD_CERTIFICATES_LOG";
    public static final String FILE_VIEW_HISTORY = "FILE_VIEW_HISTORY";
    public static final String UPDATE_PDC = "UPDATE_PDC_LOG";
    public static final String DELETE_PDC = "DELETE_PDC_LOG";
    public static final String INSERT_PDC = "INSERT_PDC_LOG";
    public static final String BRIDGEGATE_CONFIGURATION_UPDATE="BRIDGEGATE_CONFIGURATION_UPDATE";
    // Of the service pack constants, five have description partners and are mapped.
    // SERVICE_PACK_DELETE and EXTERNAL_JARS_ZIP_DELETED stand alone.
    public static final String SERVICE_PACK_DOWNLOAD = "SERVICE_PACK_DOWNLOAD";
    public static final String SERVICE_PACK_DOWNLOAD_INSTALL = "SERVICE_PACK_DOWNLOAD_INSTALL";
    public static final String SERVICE_PACK_INSTALL = "SERVICE_PACK_INSTALL";
    public static final String SERVICE_PACK_REVERT = "SERVICE_PACK_REVERT";
    public static final String SERVICE_PACK_UPLOAD = "SERVICE_PACK_UPLOAD";
    public static final String SERVICE_PACK_DOWNLOAD_DESCRIPTION = "SERVICE_PACK_DOWNLOAD_DESCRIPTION";
    public static final String SERVICE_PACK_DOWNLOAD_INSTALL_DESCRIPTION = "SERVICE_PACK_DOWNLOAD_INSTALL_DESCRIPTION";
    public static final String SERVICE_PACK_INSTALL_DESCRIPTION = "SERVICE_PACK_INSTALL_DESCRIPTION";
    public static final String SERVICE_PACK_REVERT_DESCRIPTION  = "SERVICE_PACK_REVERT_DESCRIPTION";
    public static final String SERVICE_PACK_UPLOAD_DESCRIPTION  = "SERVICE_PACK_UPLOAD_DESCRIPTION";
    public static final String SERVICE_PACK_DELETE  = "SERVICE_PACK_DELETED";
    public static final String EXTERNAL_JARS_ZIP_DELETED  = "EXTERNAL_JARS_ZIP_DELETED";
    // The tracking report and API token groups each supply added, deleted and modified pairs, and
    // all six pairs are mapped.
    public static final String TRACKING_REPORT_ADDED_HISTORY="TRACKING_REPORT_ADDED_HISTORY_";
    public static final String TRACKING_REPORT_DELETED_HISTORY="TRACKING_REPORT_DELETED_HISTORY_";
    public static final String TRACKING_REPORT_MODIFIED_HISTORY="TRACKING_REPORT_MODIFIED_HISTORY_";
    public static final String TRACKING_REPORT_ADDED_HISTORY_DESCRIPTION="TRACKING_REPORT_ADDED_HISTORY_DESCRIPTION_";
    public static final String TRACKING_REPORT_DELETED_HISTORY_DESCRIPTION="TRACKING_REPORT_DELETED_HISTORY_DESCRIPTION_";
    public static final String TRACKING_REPORT_MODIFIED_HISTORY_DESCRIPTION="TRACKING_REPORT_MODIFIED_HISTORY_DESCRIPTION_";
    public static final String RESTORE_DOWNLOAD_HISTORY = "RESTORE_DOWNLOAD_HISTORY_";
    public static final String RESTORE_DOWNLOAD_DESCRIPTION = "RESTORE_DOWNLOAD_DESCRIPTION_";
    public static final String API_TOKEN_ADDED_HISTORY="API_TOKEN_ADDED_HISTORY_";
    public static final String API_TOKEN_DELETED_HISTORY="API_TOKEN_DELETED_HISTORY_";
    public static final String API_TOKEN_MODIFIED_HISTORY="API_TOKEN_MODIFIED_HISTORY_";
    public static final String API_TOKEN_ADDED_HISTORY_DESCRIPTION="API_TOKEN_ADDED_HISTORY_DESCRIPTION_";
    public static final String API_TOKEN_DELETED_HISTORY_DESCRIPTION="API_TOKEN_DELETED_HISTORY_DESCRIPTION_";
    public static final String API_TOKEN_MODIFIED_HISTORY_DESCRIPTION="API_TOKEN_MODIFIED_HISTORY_DESCRIPTION_";
    
    
    // Every field starts null, so equality stays identity-based until setId is given a non-null
    // value.
    public UserEvent() {
        this(null, null, null, null, null, null);
    }
    
    // Leaves user and account null. Only the ids are recorded.
    public UserEvent(String id, String userId, String accountId, String type, Date sentDate, String description) {
        this(id, userId, accountId, type, sentDate, description,null,null);
    }
    
    // Assigns each value through its setter rather than writing the field directly. A subclass
    // that overrides a setter therefore runs its override during construction.
    public UserEvent(String id, String userId, String accountId, String type, Date sentDate, String description, User _user, Account _account) {
        setId(id);
        setUserId(userId);
        setUser(_user);
        setAccountId(accountId);
        setAccount(_account);
        setType(type);
        setSentDate(sentDate);
        setDescription(description);
    }

    // Matches equals: two events with equal non-null ids hash alike. Changing the id of an event
    // already stored in a HashSet or a HashMap key changes its hash, and the collection can no
    // longer find it.
    public int hashCode() {
        String id = getId();
        // events without an id are compared by identity in equals
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public boolean equals(Object object) {

        // instanceof already rejects null; subclasses of UserEvent pass this test and are compared
        // by id as well.
        if(object == null || !(object instanceof UserEvent)) return false;

        else {
            String id = getId();
            // A null id makes the event equal only to itself. Because of this, two unsaved events
            // with identical fields are still distinct.
            if(id==null) return (this == object);
            // Example: an event with id "7" and type LOGIN_HISTORY_ equals an event with id "7"
            // and type LOGOUT_HISTORY_, since no other field is compared. An event with a non-null
            // id never equals one whose id is null.
            return (id.equals(((UserEvent)object).getId()));
        }
    }

    public String getId() {
        return id;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public User getUser() {
        return user;
    }
    
    public Account getAccount() {
        return account;
    }
    
    public String getAccountId() {
        return accountId;
    }
    
    public String getType() {
        return type;
    }
    
    public Date getSentDate() {
        return sentDate;
    }
    
    public String getDescription() {
        return description;
    }

    // Changes the basis of equals and hashCode, so avoid calling it while the event sits in a
    // hash-based collection.
    public void setId(String id) {
        this.id = id;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public void setUser(User user){
    	this.user = user;
    }
    
    public void setAccount(Account account){
    	this.account = account;
    }
    
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    // Each call puts the same 38 pairs into the shared typeMap and then returns that same
    // instance, not a copy. Repeating a put for an existing key keeps that key's original
    // position, so the order comes from the first call and later calls leave the size unchanged.
    // Entries that other code added stay in the map, and changes a caller makes are seen by every
    // later caller.
    public static LinkedHashMap getTypeDescriptionMap(){
    	
        typeMap.put(UserEvent.ACCOUNT_HISTORY, UserEvent.ACCOUNT_DESCRIPTION);
        typeMap.put(UserEvent.USR_PERM_UPDATE, UserEvent.USR_PERM_UPDATE_DESCRIPTION);
        typeMap.put(UserEvent.USR_RESET_PASSWORD, UserEvent.USR_RESET_PASSWORD_DESCRIPTION);
        typeMap.put(UserEvent.DOWNLOAD_HISTORY, UserEvent.DOWNLOAD_DESCRIPTION);
        typeMap.put(UserEvent.FILE_MODIFICATION_HISTORY, UserEvent.FILE_MODIFICATION_DESCRIPTION);
        typeMap.put(UserEvent.LOGIN_HISTORY, UserEvent.LOGIN_DESCRIPTION);
        typeMap.put(UserEvent.LOGOUT_HISTORY, UserEvent.LOGOUT_DESCRIPTION);
        typeMap.put(UserEvent.LOGIN_FAILURE_HISTORY, UserEvent.LOGIN_FAILURE_DESCRIPTION);
        typeMap.put(UserEvent.MANUAL_COMMUNICATION_PROCESSING_HISTORY, UserEvent.MANUAL_COMMUNICATION_PROCESSING_DESCRIPTION);
        typeMap.put(UserEvent.MIGRATION_HISTORY, UserEvent.MIGRATION_DESCRIPTION);
        typeMap.put(UserEvent.TRANSACTION_UPDATE_HISTORY, UserEvent.TRANSACTION_UPDATE_DESCRIPTION);
        typeMap.put(UserEvent.TRADING_PARTNER_ADDED_HISTORY, UserEvent.TRADING_PARTNER_ADDED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.TRADING_PARTNER_DELETED_HISTORY, UserEvent.TRADING_PARTNER_DELETED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.TRADING_PARTNER_MODIFIED_HISTORY, UserEvent.TRADING_PARTNER_MODIFIED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.TRADING_PARTNER_KEY_MODIFIED_HISTORY, UserEvent.TRADING_PARTNER_KEY_MODIFIED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.UPDATE_HISTORY, UserEvent.UPDATE_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.SERVICE_PACK_DOWNLOAD, UserEvent.SERVICE_PACK_DOWNLOAD_DESCRIPTION);
        typeMap.put(UserEvent.SERVICE_PACK_DOWNLOAD_INSTALL, UserEvent.SERVICE_PACK_DOWNLOAD_INSTALL_DESCRIPTION);
        typeMap.put(UserEvent.SERVICE_PACK_INSTALL, UserEvent.SERVICE_PACK_INSTALL_DESCRIPTION);
        typeMap.put(UserEvent.SERVICE_PACK_REVERT, UserEvent.SERVICE_PACK_REVERT_DESCRIPTION);
        typeMap.put(UserEvent.SERVICE_PACK_UPLOAD, UserEvent.SERVICE_PACK_UPLOAD_DESCRIPTION);
        typeMap.put(UserEvent.SERVER_MANAGEMENT_HISTORY, UserEvent.SERVER_MANAGEMENT_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.WORKFLOW_UPDATE_HISTORY, UserEvent.WORKFLOW_UPDATE_DESCRIPTION);
        typeMap.put(UserEvent.INBOUND_TEMPLATE_TRANSFER_HISTORY, UserEvent.INBOUND_TEMPLATE_TRANSFER_DESCRIPTION);
        typeMap.put(UserEvent.OUTBOUND_TEMPLATE_TRANSFER_HISTORY, UserEvent.OUTBOUND_TEMPLATE_TRANSFER_DESCRIPTION);
        typeMap.put(UserEvent.WORKFLOW_TEMPLATE_TRANSFER_HISTORY, UserEvent.WORKFLOW_TEMPLATE_TRANSFER_DESCRIPTION);
        typeMap.put(UserEvent.SCHEDULE_TRANSFER_HISTORY, UserEvent.SCHEDULE_TRANSFER_DESCRIPTION);
        typeMap.put(UserEvent.SCHEDULE_UPDATE_HISTORY, UserEvent.SCHEDULE_UPDATE_DESCRIPTION);
        typeMap.put(UserEvent.LOG4J_MODIFICATION_HISTORY, UserEvent.LOG4J_MODIFICATION_DESCRIPTION);
        typeMap.put(UserEvent.WORKFLOW_LOGGING_MODIFICATION_HISTORY, UserEvent.WORKFLOW_LOGGING_MODIFICATION_DESCRIPTION);
        typeMap.put(UserEvent.BACKUP_NOW_HISTORY, UserEvent.BACKUP_NOW_DESCRIPTION);
        typeMap.put(UserEvent.TRACKING_REPORT_ADDED_HISTORY, UserEvent.TRACKING_REPORT_ADDED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.TRACKING_REPORT_DELETED_HISTORY, UserEvent.TRACKING_REPORT_DELETED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.TRACKING_REPORT_MODIFIED_HISTORY, UserEvent.TRACKING_REPORT_MODIFIED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.RESTORE_DOWNLOAD_HISTORY, UserEvent.RESTORE_DOWNLOAD_DESCRIPTION);
        typeMap.put(UserEvent.API_TOKEN_ADDED_HISTORY, UserEvent.API_TOKEN_ADDED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.API_TOKEN_DELETED_HISTORY, UserEvent.API_TOKEN_DELETED_HISTORY_DESCRIPTION);
        typeMap.put(UserEvent.API_TOKEN_MODIFIED_HISTORY, UserEvent.API_TOKEN_MODIFIED_HISTORY_DESCRIPTION);        
        return typeMap;
    	}

    // Prints id, userId, type, sentDate and description in that order, and leaves out accountId,
    // user and account. Null fields print as "null". For example, an event with id e1, user u1,
    // type LOGIN_HISTORY_, a date d and description x renders the localized USEREVENT label
    // followed by "(e1, u1, LOGIN_HISTORY_, d, x, )".
    public String toString() {
        return LocalizedText.getLocalizedString("USEREVENT")+"(" + id + ", " + userId + ", " + type + ", " + sentDate + ", " + description + ", )";
    }
}
