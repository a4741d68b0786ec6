/*
 * Records audit events for client downloads, server update attempts, service-pack download,
 * install, revert, upload and delete actions, and external-jar zip deletion. Every method is
 * static and follows the same path: build a UserEvent with account id, user id and a type string,
 * fill a localized message template through DynamicText, then hand the event to
 * UserEventPersister.logEvent. The template comes from LocalizedText using the locale that
 * LocaleContextHolder holds for the current thread. The order of the setNextPlaceHolder calls is
 * fixed for each message key. Success messages usually receive user name, remote address and host,
 * then the item name, while most failure messages receive only the item name.
 */
package com.norsalor.bridgegate.web4.support.logevent;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.ZipUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class logEventController {

	/**
	 * Every step is inside a try block whose catch discards any exception, so a failure while
	 * building or persisting the event never reaches the caller and nothing is logged for it. A
	 * null account is allowed and stores a null account id.
	 */
	public static void logDownloadEvent(User user, Account account, HttpServletRequest request) {
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId(): null);
			userEvent.setUserId(user.getId());
			userEvent.setType("DOWNLOAD_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DOWNLOADED_BG_CLIENT", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName(): "UNKNOWN");
			// Joins the remote address and remote host with a slash. Without a request the literal
			// "UNKNOWN/UNKNOWN" keeps the same two-part shape in the message.
			dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) { }
	}	



	/**
	 * Built like the download event and guarded the same way: any exception is swallowed and the
	 * caller never learns that nothing was logged.
	 */
	public static void logUpdateEvent(User user, Account account, StringBuffer errorBuffer,
			HttpServletRequest request) {
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId(): null);
			userEvent.setUserId(user.getId());
			userEvent.setType("UPDATE_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BG_SERV_UPDT_ATTEMPTED_BY", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName(): "UNKNOWN");
			dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
			// The buffer is converted to a String here, so only text already appended before this
			// call appears in the message. Anything appended later is not seen.
			dt.setNextPlaceHolder(errorBuffer.toString());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) { }	
		
	}

	//SERVICE_PACK_DOWNLOAD
	
	public static void LogEventForSPDownloadSuccess(User _user, Account account, HttpServletRequest request, String latestSPFileName, File tmpSP)  {
		// From here on no method catches exceptions, so any failure while building or persisting
		// propagates to the caller. Account and user must be non-null, because getAccountId and
		// getId are called on them directly.
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DOWNLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DOWNLOAD_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName(): "UNKNOWN");		
		dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPFileName);
		// The absolute path is added as a fourth value only when it is not blank, so the message
		// can get three or four values. tmpSP itself must be non-null.
		if(StringUtils.isNotBlank(tmpSP.getAbsolutePath())){
			dt.setNextPlaceHolder(tmpSP.getAbsolutePath());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
		
	}

	/**
	 * Shares the SERVICE_PACK_DOWNLOAD type with the success event, but the message gets only the
	 * file name. User name and remote address come only from the user and account ids stored on
	 * the event.
	 */
	public static void LogEventForSPDownloadFailed(User _user, Account account, HttpServletRequest request, String latestSPFileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DOWNLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DOWNLOAD_FAILED", LocaleContextHolder.getLocale()));		
		dt.setNextPlaceHolder(latestSPFileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
		
	}

	/**
	 * Uses its own SERVICE_PACK_DOWNLOAD_INSTALL type, so download-and-install entries can be told
	 * apart from plain downloads by type alone. The placeholders run in the same order as the
	 * download success message.
	 */
	public static void LogEventForSPDownloadAndInstall(User _user, Account account, HttpServletRequest request, String latestSPFileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DOWNLOAD_INSTALL");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DOWNLOAD_AND_INSTALLED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName(): "UNKNOWN");		
		dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPFileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
		
	}
	//SERVICE_PACK_INSTALL
	
	public static void LogEventForSPInstallSuccess(User _user, Account account, HttpServletRequest request, String latestSPName) {
		// Fills the same three placeholders as the download success event, using the service pack
		// name as the third value.
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_INSTALL");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_INSTALL_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName(): "UNKNOWN");		
		dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
		
	}	


	/**
	 * Uses the same SERVICE_PACK_INSTALL type as the success event. Only the message key tells the
	 * two outcomes apart, and this message gets just the pack name.
	 */
	public static void LogEventForSPInstallFailed(User _user, Account account, HttpServletRequest request, String latestSPName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_INSTALL");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_INSTALL_FAILED", LocaleContextHolder.getLocale()));		
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
		
	}
	//SERVICE_PACK_REVERT
	
	public static void LogEventForSPRevertSuccess(User _user, Account account, HttpServletRequest request, String latestSPName) {
		// Fills user name, remote address/host and pack name, in the same order as the other
		// success events.
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_REVERT");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_REVERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName(): "UNKNOWN");		
		dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());						
		UserEventPersister.logEvent(userEvent);
		
	}	


	/**
	 * The failure counterpart of the revert event. It shares the SERVICE_PACK_REVERT type and
	 * passes only the pack name.
	 */
	public static void LogEventForSPRevertFailed(User _user, Account account, HttpServletRequest request, String latestSPName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_REVERT");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_REVERT_FAILED", LocaleContextHolder.getLocale()));		
		dt.setNextPlaceHolder(latestSPName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
		
	}	
	//SERVICE_PACK_UPLOAD
	
	public static void LogEventForSPUpload(User _user, Account account, HttpServletRequest request, String latestSp) {
		// Fills user name, remote address/host and the uploaded pack name, in that order.
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_UPLOAD_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName(): "UNKNOWN");		
		dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(latestSp);
		userEvent.setDescription(dt.getText());						
		UserEventPersister.logEvent(userEvent);
		
	}	


	/**
	 * Shares the SERVICE_PACK_UPLOAD type with the success event and passes only the pack name.
	 */
	public static void LogEventForSPUploadFailed(User _user, Account account, HttpServletRequest request, String latestSp) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_UPLOAD_FAILED", LocaleContextHolder.getLocale()));		
		dt.setNextPlaceHolder(latestSp);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
		
	}	
	
	/**
	 * Also filed under SERVICE_PACK_UPLOAD. The file name is passed only when it is not blank, so
	 * with a blank name the template receives no value at all. upFile must be non-null.
	 */
	public static void LogEventForRequiredFileNotLocatedSP(User _user, Account account, HttpServletRequest request, File upFile) {
    	UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("REQUIRED_FILE_WAS_NOT_LOCATED_IN_THE_SERVICE_PACK", LocaleContextHolder.getLocale()));		
		if(StringUtils.isNotBlank(upFile.getName())){
			dt.setNextPlaceHolder(upFile.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
	}
	
	/**
	 * Uses the same message key as the File-based variant above, but takes the value from the zip
	 * entry path reported by zipUt. The value is skipped when that path is null, empty or
	 * whitespace, because StringUtils.isNotBlank returns false for all three.
	 */
	public static void LogEventForRequiredFileNotLocatedSP1(User _user, Account account, HttpServletRequest request, ZipUtil zipUt) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("REQUIRED_FILE_WAS_NOT_LOCATED_IN_THE_SERVICE_PACK", LocaleContextHolder.getLocale()));
		if(StringUtils.isNotBlank(zipUt.getZipEntryPath())){
			dt.setNextPlaceHolder(zipUt.getZipEntryPath());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
	}
	
	

	/**
	 * Same shape as the File-based variant above, but it uses the EXCEPTION_FILE_UPLOAD_MISSING
	 * message key. A blank file name again leaves the template without a value.
	 */
	public static void LogEventForRequiredFileNotLocatedSP3(User _user, Account account, HttpServletRequest request, File upFile) {
    	UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale()));		
		if(StringUtils.isNotBlank(upFile.getName())){
			dt.setNextPlaceHolder(upFile.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
	}
	
    /**
     * Records under the SERVICE_PACK_UPLOAD type, not SERVICE_PACK_DELETED, using the
     * FRG_THE_FILE_UPLOAD_NOT_DELETED message key. The file name is added only when it is not
     * blank.
     */
    public static void LogEventForSPDeleted(User _user, Account account, HttpServletRequest request, File file) {
    	UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_UPLOAD");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("FRG_THE_FILE_UPLOAD_NOT_DELETED", LocaleContextHolder.getLocale()));		
		if(StringUtils.isNotBlank(file.getName())){
			dt.setNextPlaceHolder(file.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);	
    }  	


	//SERVICE_PACK_DELETE
    
	public static void LogEventForSPDeleteSuccess(User _user, Account account, HttpServletRequest request, String servicePackName) {
		// Records under SERVICE_PACK_DELETED with user name, remote address/host and pack name, in
		// that order.
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DELETED");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DELETE_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(_user != null ? _user.getUserName(): "UNKNOWN");		
		dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
		dt.setNextPlaceHolder(servicePackName);
		userEvent.setDescription(dt.getText());		
		UserEventPersister.logEvent(userEvent);
			
	}
	
	/**
	 * Shares the SERVICE_PACK_DELETED type and passes only the pack name.
	 */
	public static void LogEventForSPDeleteFailed(User _user, Account account, HttpServletRequest request, String servicePackName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("SERVICE_PACK_DELETED");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_PACK_DELETE_FAILED", LocaleContextHolder.getLocale()));		
		dt.setNextPlaceHolder(servicePackName);
		userEvent.setDescription(dt.getText());		
    	UserEventPersister.logEvent(userEvent);	
	}

	
	//EXTERNAL_JARS_ZIP_DELETE
	
	
	public static void LogEventForExternalJarsZip(User _user, Account account, HttpServletRequest request, String externaljarsZipName, String resultType) {
		// The type is set once, before the branch, so both outcomes are stored as
		// EXTERNAL_JARS_ZIP_DELETED and differ only in their message.
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("EXTERNAL_JARS_ZIP_DELETED");
		// The comparison is written constant-first, so a null resultType does not throw. Any value
		// other than exactly "SUCCESS" takes the failure branch; for example "success", "FAILED"
		// or null all produce the failure message with only the zip name.
		if("SUCCESS".equals(resultType)) {
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("EXT_JAR_ZIP_DELETE_LOGGED", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(_user != null ? _user.getUserName(): "UNKNOWN");		
			dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()):"UNKNOWN/UNKNOWN");
			dt.setNextPlaceHolder(externaljarsZipName);
			userEvent.setDescription(dt.getText());		
		} else {
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("EXT_JAR_ZIP_DELETE_FAILED", LocaleContextHolder.getLocale()));		
			dt.setNextPlaceHolder(externaljarsZipName);
			userEvent.setDescription(dt.getText());			
		}
		// Persisted once after either branch, so each call writes exactly one event unless an
		// exception is thrown first.
		UserEventPersister.logEvent(userEvent);	

	}

}
