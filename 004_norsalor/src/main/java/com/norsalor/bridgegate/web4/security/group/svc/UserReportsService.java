package com.norsalor.bridgegate.web4.security.group.svc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Service class for user reporting operations and KPI calculations.
 */
public class UserReportsService {

    /**
     * Built directly in the constructor, so each UserReportsService has its own GroupServiceImpl
     * instead of an injected one.
     */
    private GroupServiceImpl groupService;

    /**
     * Constructor initializes the group service
     */
    public UserReportsService() {
        this.groupService = new GroupServiceImpl();
    }

    /**
     * Get summary KPIs for all users in the system.
     * 
     * @param sessionUser The user performing the request
     * @return Map containing various KPI counts
     * @throws CommandExecutionException if an error occurs
     */
    public Map<String, Integer> getUserKPIs(User sessionUser) throws CommandExecutionException {
        Map<String, Integer> kpis = new HashMap<>();

        try {
            // Get all users
            ArrayList<User> allUsers = groupService.getAllUsersList(sessionUser, "userName", LocaleContextHolder.getLocale(), true);

            // Initialize counters
            int totalUsers = 0;
            int totalActiveUsers = 0;
            int totalGeneralUsers = 0;
            int totalBGAdminUsers = 0;
            int totalBGAdminAccAdminUsers = 0;
            int totalTradingPartnerUsers = 0;
            int totalTradingPartnerAdmin = 0;
            int totalGroups = 0;

            // Process each user
            for (User user : allUsers) {
                // Group entries are counted only under totalGroups and skip all user counters
                // below.
                if ("group".equalsIgnoreCase(user.getType())) {
                    totalGroups++;
                    continue;
                }

                // Count total users (excluding groups)
                totalUsers++;

                // Count active users
                if ("ACTIVE".equalsIgnoreCase(user.getStatus())) {
                    totalActiveUsers++;
                }

                // Count Account Administrators
                if (user.hasRight("Account Admin") || user.hasAccountToAdmin()) {
                    totalBGAdminAccAdminUsers++;
                }

                // Count BG Administrators
                if (user.hasRight("ADMIN_RIGHTS")) {
                    totalBGAdminUsers++;
                }

                // Count Trading Partner Administrators
                if (user.hasRight("TP_ADMINISTRATOR_RIGHTS") && 
                    !user.hasRight("ADMIN_RIGHTS") && 
                    !user.hasRight("Account Admin") && 
                    !user.hasAccountToAdmin()) {
                    totalTradingPartnerAdmin++;
                }

                // Count Trading Partner Users
                if ("tpusr".equalsIgnoreCase(user.getType()) && 
                    !user.hasRight("ADMIN_RIGHTS") && 
                    !user.hasRight("Account Admin") && 
                    !user.hasRight("TP_ADMINISTRATOR_RIGHTS")) {
                    totalTradingPartnerUsers++;
                }

                // Count General Users
                if (!user.hasRight("ADMIN_RIGHTS") &&
                    !user.hasRight("Account Admin") &&
                    !user.hasAccountToAdmin() &&
                    !user.hasRight("TP_ADMINISTRATOR_RIGHTS") &&
                    !"tpusr".equalsIgnoreCase(user.getType())) {
                    totalGeneralUsers++;
                }
            }

            // Populate KPI map
            kpis.put("totalUsers", totalUsers);
            kpis.put("totalActiveUsers", totalActiveUsers);
            kpis.put("totalGeneralUsers", totalGeneralUsers);
            kpis.put("totalBGAdminUsers", totalBGAdminUsers);
            kpis.put("totalBGAdminAccAdminUsers", totalBGAdminAccAdminUsers);
            kpis.put("totalTradingPartnerUsers", totalTradingPartnerUsers);
            kpis.put("totalTradingPartnerAdmin", totalTradingPartnerAdmin);
            kpis.put("totalGroups", totalGroups);

            return kpis;

        } catch (Exception e) {
            Log.exception(this.getClass(), e);
            throw new CommandExecutionException("Error calculating user KPIs: " + e.getMessage(), e);
        }
    }

    /**
     * Get all groups with their assigned users and user details for the reporting view.
     * Returns a flattened dataset with one row per group user.
     * @param sessionUser The user performing the request
     * @return List of maps containing group and user information
     * @throws CommandExecutionException if an error occurs
     */
    public List<Map<String, Object>> getGroupUsersReportData(User sessionUser) throws CommandExecutionException {
        List<Map<String, Object>> reportData = new ArrayList<>();

        try {
            AdminPersister adminPersister = AdminPersister.getInstance();
            UserEventPersister userEventPersister = UserEventPersister.getInstance();

            // Get all group names
            List<String> groupNames = groupService.getAllUserGrp();

            // Process each group
            for (String groupName : groupNames) {
                User groupUser = adminPersister.getUserWithoutPassword(groupName);
                if (groupUser == null) {
                    Log.debug(this.getClass(), "Group not found: " + groupName);
                    continue;
                }

                // Throws NumberFormatException when the group id is not numeric; the outer catch
                // then aborts the whole report.
                long groupId = Long.parseLong(groupUser.getId());
                Log.debug(this.getClass(), "Processing group: " + groupName + " (ID: " + groupId + ")");

                // Get all users in this group
                ArrayList<User> usersInGroup = adminPersister.getUsersForGroup(groupId);
                Log.debug(this.getClass(), "Found " + (usersInGroup != null ? usersInGroup.size() : 0) + " regular users for group: " + groupName);

                // Check if group uses SAML or LDAP authentication
                boolean isExternalAuthGroup = false;
                int externalAuthUserCount = 0;

                if (groupUser.getAuthService() != null) {
                    String authType = groupUser.getAuthService().getType();
                    if ("SAML".equalsIgnoreCase(authType) || "LDAP".equalsIgnoreCase(authType)) {
                        isExternalAuthGroup = true;
                        Log.debug(this.getClass(), "Group " + groupName + " is a " + authType + " group, retrieving users from login history");

                        // Get external auth users from LOGIN_HISTORY_ events
                        List<Map<String, Object>> externalAuthUsers = getExternalAuthUsersForGroup(
                                groupId, groupName, groupUser.getAuthService());

                        if (externalAuthUsers != null && !externalAuthUsers.isEmpty()) {
                            reportData.addAll(externalAuthUsers);
                            externalAuthUserCount = externalAuthUsers.size();
                            Log.debug(this.getClass(), "Found " + externalAuthUserCount + " " + authType + " users for group: " + groupName);
                        }
                    }
                }

                // If group has regular users, add them to the report
                if (usersInGroup != null && !usersInGroup.isEmpty()) {
                    for (User user : usersInGroup) {
                        Log.debug(this.getClass(), "Processing user: " + user.getUserName() + " (Auth Service: " + (user.getAuthService() != null ? user.getAuthService().getType() : "null") + ")");

                        // Get last login timestamp
                        Date lastLogin = userEventPersister.getLastLoginTimestamp(user.getId());
                        user.setLastLoginTimestamp(lastLogin);

                        // Get rights and build user type string
                        List<String> rightsList = getRightsString(user);

                        // Build rights string
                        StringBuilder userTypeBuilder = new StringBuilder();
                        if (rightsList != null && !rightsList.isEmpty()) {
                            for (int i = 0; i < rightsList.size(); i++) {
                                if (i > 0) userTypeBuilder.append(" ");
                                userTypeBuilder.append(rightsList.get(i));
                            }
                        }

                        // Create report row for this user
                        Map<String, Object> row = new HashMap<>();
                        row.put("groupName", groupName);
                        row.put("userName", user.getUserName());
                        row.put("status", user.getStatus());
                        row.put("userType", userTypeBuilder.toString());
                        // Empty string rather than null, so the view always receives a String.
                        row.put("serviceName", user.getAuthService() != null ? user.getAuthService().getName() : "");
                        row.put("twoFAEnabled", user.getRequire2FA());
                        row.put("lastLoginTimestamp", lastLogin);

                        reportData.add(row);
                    }
                } else if (!isExternalAuthGroup || externalAuthUserCount == 0) {
                    // Group has no users at all (neither regular nor external auth) - add empty row
                    Map<String, Object> row = new HashMap<>();
                    row.put("groupName", groupName);
                    row.put("userName", "");
                    row.put("status", "");
                    row.put("userType", "");
                    row.put("serviceName", groupUser.getAuthService() != null ? groupUser.getAuthService().getName() : "");
                    // The placeholder row has the same keys as user rows, so consumers need no
                    // extra key checks; its null timestamp sorts it to the end.
                    row.put("twoFAEnabled", false);
                    row.put("lastLoginTimestamp", null);
                    reportData.add(row);
                }
            }

            // Sort by last login timestamp descending (most recent first), then by group name
            Collections.sort(reportData, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    Date login1 = (Date) o1.get("lastLoginTimestamp");
                    Date login2 = (Date) o2.get("lastLoginTimestamp");

                    // Both have no timestamp - sort by group name
                    if (login1 == null && login2 == null) {
                        return ((String) o1.get("groupName")).compareTo((String) o2.get("groupName"));
                    }

                    // One has null - put nulls at the end
                    if (login1 == null) return 1;
                    if (login2 == null) return -1;

                    // Both have timestamps - sort descending (most recent first)
                    int timestampCompare = login2.compareTo(login1);
                    if (timestampCompare != 0) {
                        return timestampCompare;
                    }

                    // Same timestamp - sort by group name as tiebreaker
                    return ((String) o1.get("groupName")).compareTo((String) o2.get("groupName"));
                }
            });

            return reportData;

        } catch (Exception e) {
            Log.exception(this.getClass(), e);
            throw new CommandExecutionException("Error getting group users report data: " + e.getMessage(), e);
        }
    }

    /**
     * Get external authentication users (SAML/LDAP) for a specific group.
     * Extracts usernames from LOGIN_HISTORY_ events and gets their most recent login timestamp.
     * @param groupId The group ID
     * @param groupName The group name
     * @param authService The authentication service (for type and service name)
     * @return List of user maps
     */
    private List<Map<String, Object>> getExternalAuthUsersForGroup(long groupId, String groupName, AuthService authService) {
        List<Map<String, Object>> externalAuthUsers = new ArrayList<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String authType = (authService != null ? authService.getType() : "UNKNOWN");

        try {
            conn = DBPool.getConnection();

            // Query LOGIN_HISTORY_ events for this group, ordered by SENT_DATE DESC
            StringBuilder querySB = new StringBuilder();
            querySB.append("SELECT DESCRIPTION, SENT_DATE ");
            querySB.append("FROM bg_user_interaction ");
            // groupId is a parsed long, so appending it straight into the SQL cannot inject text;
            // only the TYPE literal goes through quote().
            querySB.append("WHERE USER_ID = ").append(groupId);
            querySB.append(" AND TYPE = ").append(quote("LOGIN_HISTORY_"));
            querySB.append(" ORDER BY SENT_DATE DESC");

            Log.debug(this.getClass(), "Querying " + authType + " users: " + querySB.toString());

            stmt = conn.prepareStatement(querySB.toString());
            rs = stmt.executeQuery();

            // Parse DESCRIPTION to extract usernames and track most recent login per user
            Pattern usernamePattern = Pattern.compile("User\\s+\"([^\"]+)\"");
            Map<String, Date> externalAuthUserLastLogin = new HashMap<>();
            int totalEvents = 0;
            int matchedEvents = 0;
            int emptyDescriptions = 0;

            while (rs.next()) {
                totalEvents++;
                String description = rs.getString("DESCRIPTION");
                Date sentDate = DBUtils.getTimeStamp(rs, "SENT_DATE");

            // Rows with no SENT_DATE are skipped entirely and counted in neither matchedEvents nor
            // emptyDescriptions, so those counters can sum to less than totalEvents.
            if (sentDate != null){
                            if (description != null && !description.trim().isEmpty()) {
                    Matcher matcher = usernamePattern.matcher(description);

                                if (matcher.find()) {
                        matchedEvents++;
                        String username = matcher.group(1);
                        Log.debug(this.getClass(), "Extracted " + authType + " username: " + username + " from description: " + description);

                        // Track the most recent login for this user
                        // Since we're ordered by SENT_DATE DESC, the first occurrence is the most recent
                        if (!externalAuthUserLastLogin.containsKey(username) ||
                            sentDate.after(externalAuthUserLastLogin.get(username))) {
                            externalAuthUserLastLogin.put(username, sentDate);
                        }
                    } else {
                        Log.warn(this.getClass(), authType + " login event DESCRIPTION doesn't match expected pattern for group " + groupName + ". Description: " + description);
                    }
                } else {
                    emptyDescriptions++;
                    Log.warn(this.getClass(), authType + " login event has empty DESCRIPTION for group " + groupName + " at " + sentDate + ". Cannot extract username.");
                }
            }
            }

            // Log summary statistics
            Log.debug(this.getClass(), authType + " user extraction summary for group " + groupName +
                ": Total events=" + totalEvents +
                ", Matched=" + matchedEvents +
                ", Empty descriptions=" + emptyDescriptions +
                ", Unique users=" + externalAuthUserLastLogin.size());

            // Create user entries for each unique external auth user
            for (Map.Entry<String, Date> entry : externalAuthUserLastLogin.entrySet()) {
                String username = entry.getKey();
                Date lastLogin = entry.getValue();

                Map<String, Object> row = new HashMap<>();
                row.put("groupName", groupName);
                row.put("userName", username);
                // These values are fixed, not read from any user record: status is always ACTIVE,
                // userType is "General User" and twoFAEnabled is false.
                row.put("status", "ACTIVE"); // External auth users assumed active
                row.put("userType", "General User"); // Default type for external auth users
                row.put("serviceName", authService != null ? authService.getName() : "");
                row.put("twoFAEnabled", false); // External auth users don't use local 2FA
                row.put("lastLoginTimestamp", lastLogin);

                externalAuthUsers.add(row);
                Log.debug(this.getClass(), "Added " + authType + " user: " + username + " for group: " + groupName);
            }

        } catch (Exception e) {
            Log.exception(this.getClass(), e);
            Log.error(this.getClass(), "Error retrieving " + authType + " users for group " + groupName + ": " + e.getMessage());
            // Don't throw exception, just return the users collected so far
        } finally {
            closeDBObjects(rs, stmt, conn);
        }

        return externalAuthUsers;
    }

    /**
     * Null or empty input yields the unquoted SQL keyword null, so the resulting condition
     * compares with NULL and matches no rows.
     */
    private String quote(String str) {
        if (str == null || str.length() == 0) {
            return "null";
        } else {
            // Escape single quotes by doubling them: ' becomes ''
            return "'" + str.replace("'", "''") + "'";
        }
    }

    /**
     * Each close has its own try block, so a failure closing one object does not stop the later
     * ones. Closing in reverse order of opening returns the pooled connection last.
     */
    private void closeDBObjects(ResultSet rs, PreparedStatement stmt, Connection conn) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            Log.debug(this.getClass(), "Error closing ResultSet: " + e.getMessage());
        }

        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            Log.debug(this.getClass(), "Error closing PreparedStatement: " + e.getMessage());
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            Log.debug(this.getClass(), "Error closing Connection: " + e.getMessage());
        }
    }

    /**
     * Make a list of human readable role names for this user.
     *
     * @return A list with one entry per role; "General User" if no other role applies.
     *
     */
    private List<String> getRightsString(User user) {

        List<String> rightsList = new ArrayList<String>();

        if (user.hasRight("ADMIN_RIGHTS")) {
            rightsList.add("BridgeGate Administrator");
        }
        if (user.hasRight("Account Admin") || user.hasAccountToAdmin()) {
            rightsList.add("Account Administrator");
        }

        if (user.hasRight("TP_ADMINISTRATOR_RIGHTS")) {
            rightsList.add("Trading Partner Administrator");
        }

        if ("tpusr".equalsIgnoreCase(user.getType())) {
            // This is the 'user' view of a trading partner
            rightsList.add("Trading Partner User");
        }

        if (rightsList.isEmpty()) {
            rightsList.add("General User");
        }

        return rightsList;
    }
}
