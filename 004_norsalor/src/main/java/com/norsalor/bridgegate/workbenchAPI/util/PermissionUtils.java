package com.norsalor.bridgegate.workbenchAPI.util;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * Utility class for permission-related logic.
 * Centralizes permission checks for template operations like deploy, delete, and unlock.
 */
public class PermissionUtils {

    /**
     * Checks if the user has administrator rights.
     *
     * @param user - User object to check permissions for
     * @return true if user has admin rights, false otherwise
     */
    public static boolean hasAdminRights(User user) {
        // A null user never has rights, so every check built on this one also returns false for
        // null.
        if (user == null) {
            return false;
        }
        // Either of the two right names is enough to grant admin rights.
        return user.hasRight("ADMIN_RIGHTS") || user.hasRight("Account Admin");
    }

    /**
     * Checks if the user can delete a template.
     * Unlocked templates can be deleted; locked templates require admin rights.
     *
     * @param user - User requesting deletion
     * @param lockedBy - Who currently has the template locked (null if unlocked)
     * @param currentUser - Username of the requesting user
     * @return true if user can delete, false otherwise
     */
    public static boolean canDeleteTemplate(User user, String lockedBy, String currentUser) {
        // currentUser is required even though the delete decision never compares it with lockedBy.
        if (user == null || currentUser == null) {
            return false;
        }

        if (lockedBy == null) {
            // Unlocked template - anyone can delete
            return true;
        }

        // Locked template - need admin rights
        return hasAdminRights(user);
    }

    /**
     * Checks if the user can deploy/export a template.
     * Lock assertion: Users can deploy unlocked templates OR templates locked by themselves.
     *
     * @param user - User requesting deployment
     * @param lockedBy - Who currently has the template locked (null if unlocked)
     * @param currentUser - Username of the requesting user
     * @return true if user can deploy, false otherwise
     */
    public static boolean canDeployTemplate(User user, String lockedBy, String currentUser) {
        if (user == null || currentUser == null) {
            return false;
        }

        // LOCK ASSERTION: Can deploy if unlocked OR locked by self
        if (lockedBy == null) {
            // Unlocked template - anyone can deploy
            return true;
        }

        // Locked template - only lock owner can deploy (even admins can't deploy others' locked templates)
        return lockedBy.equals(currentUser);
    }

    /**
     * Checks if the user can unlock a template.
     * Only administrators can unlock templates.
     *
     * @param user - User requesting to unlock
     * @return true if user can unlock, false otherwise
     */
    public static boolean canUnlockTemplate(User user) {
        if (user == null) {
            return false;
        }
        return hasAdminRights(user);
    }

    /**
     * Checks if delete option should be visible in UI.
     *
     * @param user - Current user
     * @param lockedBy - Who locks the template (null if unlocked)
     * @return true if delete option should be shown
     */
    public static boolean canSeeDeleteOption(User user, String lockedBy) {
        if (user == null) {
            return false;
        }

        // Always show for unlocked templates
        if (lockedBy == null) {
            return true;
        }

        // For locked templates, only show if user has admin rights
        return hasAdminRights(user);
    }

    /**
     * Checks if unlock option should be visible in UI.
     *
     * @param user - Current user
     * @param lockedBy - Who locks the template (null if unlocked)
     * @return true if unlock option should be shown
     */
    public static boolean canSeeUnlockOption(User user, String lockedBy) {
        if (user == null) {
            return false;
        }

        // Only show unlock option for locked templates
        if (lockedBy == null) {
            return false;
        }

        // Only show unlock option if user is admin
        return hasAdminRights(user);
    }

    /**
     * Gets the error message for delete permission denial.
     *
     * @param lockedBy - Who locks the template
     * @param templateName - Template name
     * @return Localized error message
     */
    public static String getDeleteErrorMessage(String lockedBy, String templateName) {
        // Both values are needed to fill the placeholders, in template-then-owner order; if either
        // is null, the generic message is returned instead.
        if (lockedBy != null && templateName != null) {
            DynamicText dt =
                new DynamicText(
                    LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_CANNOT_DELETE"));
            dt.setNextPlaceHolder(templateName);
            dt.setNextPlaceHolder(lockedBy);
            return dt.getText();
        }
        return LocalizedText.getLocalizedString("ERR_INSUFFICIENT_PERMISSIONS");
    }

    /**
     * Gets the error message for deploy permission denial.
     *
     * @param lockedBy - Who locks the template
     * @param templateName - Template name
     * @return Localized error message
     */
    public static String getDeployErrorMessage(String lockedBy, String templateName) {
        if (lockedBy != null && templateName != null) {
            DynamicText dt =
                new DynamicText(
                    LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_CANNOT_EXPORT"));
            dt.setNextPlaceHolder(templateName);
            dt.setNextPlaceHolder(lockedBy);
            return dt.getText();
        }
        return LocalizedText.getLocalizedString("ERR_INSUFFICIENT_PERMISSIONS");
    }

    /**
     * Gets the error message for unlock permission denial.
     *
     * @return Localized error message
     */
    public static String getUnlockErrorMessage() {
        return LocalizedText.getLocalizedString("ERR_UNLOCK_NOT_PERMITTED");
    }

    /**
     * Checks if the template is locked by the specified user (lock owner check).
     *
     * @param lockedBy - Who locks the template
     * @param currentUser - Current user's username
     * @return true if template is locked by this user, false otherwise
     */
    public static boolean isLockOwner(String lockedBy, String currentUser) {
        return lockedBy != null && lockedBy.equals(currentUser);
    }

    /**
     * Checks if a template is locked by someone else.
     *
     * @param lockedBy - Who currently locks the template
     * @param currentUser - Username of the requesting user
     * @return true if template locked by another user, false otherwise
     */
    public static boolean isLockedByOther(String lockedBy, String currentUser) {
        // Returns false for an unlocked template; when currentUser is null, any non-null lock
        // counts as held by another user.
        return lockedBy != null && !lockedBy.equals(currentUser);
    }

    /**
     * Checks if a folder operation (delete/deploy) should be allowed.
     *
     * @param user - User requesting the operation
     * @param lockedBy - Who locks the folder (null if unlocked)
     * @param currentUser - Current user's username
     * @param operation - Operation type ("delete" or "deploy")
     * @return true if operation can proceed
     */
    public static boolean canPerformFolderOperation(User user, String lockedBy,
                                                     String currentUser, String operation) {
        // The lock state is ignored for folders; only the operation name and admin rights matter.
        if (user == null || currentUser == null) {
            return false;
        }

        // For folder delete: need admin rights
        if ("delete".equals(operation)) {
            return hasAdminRights(user);
        }

        // For folder deploy: always allowed
        if ("deploy".equals(operation)) {
            return true;
        }

        return false;
    }

    /**
     * Checks if the user can move a template.
     * Lock assertion: Cannot move if template is locked by another user.
     *
     * @param user - User requesting the move operation
     * @param lockedBy - Who currently has the template locked (null if unlocked)
     * @param currentUser - Current user's username
     * @param isServerSide - true for server-side move, false for client-side only
     * @return true if move operation is allowed, false otherwise
     */
    public static boolean canMoveTemplate(User user, String lockedBy,
                                           String currentUser, boolean isServerSide) {
        if (user == null || currentUser == null) {
            return false;
        }

        // For client-side only moves, no permission check needed
        if (!isServerSide) {
            return true;
        }

        // For server-side moves, check lock status
        if (lockedBy == null) {
            // Unlocked template - anyone can move
            return true;
        }

        // Cannot move if locked by another user
        return lockedBy.equals(currentUser);
    }

    /**
     * Checks if the user can rename a template.
     * Lock assertion: Cannot rename if template is locked by another user.
     *
     * @param user - User requesting the rename operation
     * @param lockedBy - Who currently has the template locked (null if unlocked)
     * @param currentUser - Current user's username
     * @param isServerSide - true for server-side rename, false for client-side only
     * @return true if rename operation is allowed, false otherwise
     */
    public static boolean canRenameTemplate(User user, String lockedBy,
                                             String currentUser, boolean isServerSide) {
        if (user == null || currentUser == null) {
            return false;
        }

        // For client-side only renames, no permission check needed
        if (!isServerSide) {
            return true;
        }

        // For server-side renames, check lock status
        if (lockedBy == null) {
            // Unlocked template - anyone can rename
            return true;
        }

        // Cannot rename if locked by another user
        return lockedBy.equals(currentUser);
    }

    /**
     * Gets the error message for move permission denial.
     *
     * @param lockedBy - Who locks the template
     * @param templateName - Template name
     * @return Localized error message
     */
    public static String getMoveErrorMessage(String lockedBy, String templateName) {
        if (lockedBy != null && templateName != null) {
            DynamicText dt =
                new DynamicText(
                    LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_CANNOT_MOVE"));
            dt.setNextPlaceHolder(templateName);
            dt.setNextPlaceHolder(lockedBy);
            return dt.getText();
        }
        return LocalizedText.getLocalizedString("ERR_INSUFFICIENT_PERMISSIONS");
    }

    /**
     * Gets the error message for rename permission denial.
     *
     * @param lockedBy - Who locks the template
     * @param templateName - Template name
     * @return Localized error message
     */
    public static String getRenameErrorMessage(String lockedBy, String templateName) {
        if (lockedBy != null && templateName != null) {
            DynamicText dt =
                new DynamicText(
                    LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_CANNOT_RENAME"));
            dt.setNextPlaceHolder(templateName);
            dt.setNextPlaceHolder(lockedBy);
            return dt.getText();
        }
        return LocalizedText.getLocalizedString("ERR_INSUFFICIENT_PERMISSIONS");
    }
}
