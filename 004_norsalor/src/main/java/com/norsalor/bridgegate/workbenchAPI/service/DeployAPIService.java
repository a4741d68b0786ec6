/*
 * Locks and unlocks templates for deployment. Each lock is an entry in a Preferences node, keyed
 * by the lowercased file name, with the holder's user name as its value and the string "null"
 * meaning free. Both methods first add a .json suffix to keys that end in neither .json nor .xml.
 * They then take the acting user from the session, or load that user and their permissions by name
 * through AdminPersister. Only administrators may take a lock, while an administrator or the
 * current holder may release one. Results carry lockStatus and lockedBy in the data map, and
 * exceptions become FAILED responses.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.bridgegate.workbenchAPI.util.PermissionUtils;
import com.norsalor.util.log.Log;

import java.util.HashMap;
import java.util.Map;

public class DeployAPIService {

    /**
     * This one node holds every template lock, and both methods must use it with the same
     * lowercased keys to see each other's entries.
     */
    private static final String LOCKS_NODE = "/bridgegate/client/transfer/locks";

    /**
     * The class holds no state of its own, so all instances share their locks through the
     * Preferences node.
     */
    public DeployAPIService() {
    }

    public GenericServiceResponse lockTemplate(String fileKey, String userName, UserSession userSession) {
        Map<String, Object> data = new HashMap<>();
        try {
            // The extension check is case-insensitive, so "Orders" becomes "Orders.json" while
            // "Report.XML" is kept. A null key throws here, before the session check, and ends as
            // ERR_LOCK_OPERATION_FAILED.
            if (!fileKey.toLowerCase().endsWith(".json") && !fileKey.toLowerCase().endsWith(".xml")) fileKey += ".json"; // the key getLockedByUser looks up
            if (userSession == null) {
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("ERR_INVALID_SESSION"),
                        null,
                        ResponseStatus.FAILED
                );
            }

            // Resolve the user from the session, or load it with its permissions
            User user = null;

            // The session's user object is used only when its name equals userName; otherwise the
            // named user is loaded and given its permissions.
            if (userSession != null && userSession.getUserObject() != null
                    && userSession.getUserObject().getUserName().equals(userName)) {
                user = userSession.getUserObject();
            } else {
                user = AdminPersister.getInstance().getUserByUserName(userName);

                if (user != null) {
                    user = AdminPersister.getInstance().getUserPermissions(user, null);
                }

            }

            // An unknown user fails before any permission check.
            if (user == null) {
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("ERR_USER_NOT_FOUND"),
                        null,
                        ResponseStatus.FAILED
                );
            } else {
                // Locking needs admin rights, and a non-admin is refused even when no lock exists.
                boolean isAdmin = PermissionUtils.hasAdminRights(user);

                if (!isAdmin) {
                    return new GenericServiceResponse(
                            LocalizedText.getLocalizedString("ERR_NOT_ADMIN"),
                            null,
                            ResponseStatus.FAILED
                    );
                }

            }

            // Lock the template
            Preferences prefs = Preferences.of(LOCKS_NODE);
            // A missing entry reads as "null", the same value unlockTemplate writes on release, so
            // never-locked and released templates are treated alike.
            String currentLock = prefs.get(fileKey.toLowerCase(), "null");
            // If the template is free or already held by this user, the entry is rewritten. A
            // holder who locks twice therefore gets MSG_LOCK_SUCCESS both times.
            if ("null".equals(currentLock) || userName.equals(currentLock)) {
                prefs.put(fileKey.toLowerCase(), userName);
                data.put("lockStatus", "LOCKED");
                data.put("lockedBy", userName);
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("MSG_LOCK_SUCCESS"),
                        data,
                        ResponseStatus.SUCCESS
                );
            } else {
                // If another user holds the lock, the current holder is returned in lockedBy under
                // a FAILED status.
                data.put("lockStatus", "LOCKED");
                data.put("lockedBy", currentLock);
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("ERR_ALREADY_LOCKED_BY"),
                        data,
                        ResponseStatus.FAILED
                );
            }
        } catch (Exception e) {
            // Any exception, including a preferences or permission error, gives a generic FAILED
            // response with no data and no exception text.
            return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("ERR_LOCK_OPERATION_FAILED"),
                    null,
                    ResponseStatus.FAILED
            );
        }
    }

    // Unlock template
    public GenericServiceResponse unlockTemplate(String fileKey, String userName, UserSession userSession) {
        Map<String, Object> data = new HashMap<>();
        try {
            // Uses the same key normalization as lockTemplate, so both methods address the same
            // entry.
            if (!fileKey.toLowerCase().endsWith(".json") && !fileKey.toLowerCase().endsWith(".xml")) fileKey += ".json"; // the key getLockedByUser looks up
            if (userSession == null) {
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("ERR_INVALID_SESSION"),
                        null,
                        ResponseStatus.FAILED
                );
            }

            // Resolve the user from the session, or load it with its permissions
            User user = null;

            // User resolution matches lockTemplate, but a non-admin continues past this point
            // because the lock holder may also release the lock.
            if (userSession != null && userSession.getUserObject() != null
                    && userSession.getUserObject().getUserName().equals(userName)) {
                user = userSession.getUserObject();
            } else {
                user = AdminPersister.getInstance().getUserByUserName(userName);

                if (user != null) {
                    user = AdminPersister.getInstance().getUserPermissions(user, null);
                }

            }

            if (user == null) {
                return new GenericServiceResponse(
                        LocalizedText.getLocalizedString("ERR_USER_NOT_FOUND"),
                        null,
                        ResponseStatus.FAILED
                );
            }

            Preferences prefs = Preferences.of(LOCKS_NODE);
            // The default here is the empty string, unlike lockTemplate's "null", so the check
            // below treats an empty value, "null" and a null value as free.
            String lockStatus = prefs.get(fileKey.toLowerCase(), "");
            
            // If no lock, return success (nothing to release)
            if (lockStatus == null || lockStatus.isEmpty() || "null".equals(lockStatus)) {
                
                data.put("lockStatus", "UNLOCKED");
                data.put("lockedBy", "");
                
                return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("MSG_TEMPLATE_NOT_LOCKED"),
                    data,
                    ResponseStatus.SUCCESS
                );
            }
            
            // Check permissions: user must be admin OR lock owner
            boolean isAdmin = PermissionUtils.hasAdminRights(user);
            // Ownership is an exact, case-sensitive match on the stored user name, so an entry of
            // "userA" is not owned by "UserA".
            boolean isLockOwner = lockStatus.equals(userName);
            
            // A user who is neither an admin nor the holder leaves the lock in place, and the
            // holder is reported back.
            if (!isAdmin && !isLockOwner) {
                data.put("lockStatus", "LOCKED");
                data.put("lockedBy", lockStatus);
                
                return new GenericServiceResponse(
                    LocalizedText.getLocalizedString("ERR_NOT_LOCK_OWNER"),
                    data,
                    ResponseStatus.FAILED
                );
            }
            
            // Release lock
            prefs.put(fileKey.toLowerCase(), "null");
            
            // The entry was overwritten with "null" instead of being removed, which lockTemplate
            // reads as free; the log shows the key in its original case.
            Log.info(getClass(), "Template " + fileKey + " unlocked by " + userName);
            
            data.put("lockStatus", "UNLOCKED");
            data.put("lockedBy", "");
            
            return new GenericServiceResponse(
                LocalizedText.getLocalizedString("MSG_UNLOCK_SUCCESS"),
                data,
                ResponseStatus.SUCCESS
            );
            
        } catch (Exception e) {
            // Unlike lockTemplate, this method logs the exception before returning the generic
            // FAILED response.
            Log.error(getClass(), "Error unlocking template: " + e.getMessage(), e);
            return new GenericServiceResponse(
                LocalizedText.getLocalizedString("ERR_UNLOCK_OPERATION_FAILED"),
                null,
                ResponseStatus.FAILED
            );
        }
    }
    
}
