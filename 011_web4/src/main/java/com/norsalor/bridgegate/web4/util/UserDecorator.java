/*
 * Builds display tag cells for a table of User rows: a localized, space-separated list of role
 * labels and a link to each user's view page. Labels use the locale from LocaleContextHolder. init
 * stores only the current request, which getUserName needs to encrypt the link's query string.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;

public class UserDecorator extends TableDecorator {

    private HttpServletRequest request;

    /**
     * Each label is appended with a trailing space. ADMIN_RIGHTS always adds USER_ADMIN first; the
     * remaining checks pick at most one more label. Example: a user with ADMIN_RIGHTS who is the
     * admin of the active account gets the USER_ADMIN text, then the ACCOUNT_ADMIN text.
     */
    public String getRightsString() {
        StringBuffer sb = new StringBuffer();

        if (((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS")) {
            sb.append(LocalizedText.getLocalizedString("USER_ADMIN", LocaleContextHolder.getLocale()));
            sb.append(" ");
        }

        if (((User) getCurrentRowObject()).getActiveAccount() != null) {
            // With an active account, being its admin is decided by comparing the account's admin
            // user id with the user's id, not by the stored right.
            if (StringUtils.equals(((User) getCurrentRowObject()).getActiveAccount().getAccountAdminUserId(), ((User) getCurrentRowObject()).getId())) {
                sb.append(LocalizedText.getLocalizedString("ACCOUNT_ADMIN", LocaleContextHolder.getLocale()));
                sb.append(" ");
            } else {
                // remove the Account_Admin right from the user if set
                ((User) getCurrentRowObject()).setRight("Account Admin", false);

                // TP_ADMIN_USR needs TP_ADMINISTRATOR_RIGHTS, no global admin right and no account
                // to administer. Other users without ADMIN_RIGHTS get TP_USR when their type is
                // tpusr, and GENERAL_USR otherwise.
                if (!((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS") && !((User) getCurrentRowObject()).hasRight("Account Admin") && !((User) getCurrentRowObject()).hasAccountToAdmin() && ((User) getCurrentRowObject()).hasRight("TP_ADMINISTRATOR_RIGHTS")) {
                    sb.append(LocalizedText.getLocalizedString("TP_ADMIN_USR", LocaleContextHolder.getLocale()));
                    sb.append(" ");
                } else if (!((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS")) {
                    if ("tpusr".equalsIgnoreCase(((User) getCurrentRowObject()).getType())) {
                        sb.append(LocalizedText.getLocalizedString("TP_USR", LocaleContextHolder.getLocale()));
                    } else {
                        sb.append(LocalizedText.getLocalizedString("GENERAL_USR", LocaleContextHolder.getLocale()));
                    }
                    sb.append(" ");
                }
            }
        } else {
            // Without an active account, there is no admin id to compare, so the stored Account
            // Admin right is used as is.
            if (((User) getCurrentRowObject()).hasRight("Account Admin")) {
                sb.append(LocalizedText.getLocalizedString("ACCOUNT_ADMIN", LocaleContextHolder.getLocale()));
                sb.append(" ");

            } else if (!((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS") && !((User) getCurrentRowObject()).hasRight("Account Admin") && !((User) getCurrentRowObject()).hasAccountToAdmin() && ((User) getCurrentRowObject()).hasRight("TP_ADMINISTRATOR_RIGHTS")) {

                sb.append(LocalizedText.getLocalizedString("TP_ADMIN_USR", LocaleContextHolder.getLocale()));
                sb.append(" ");
            } else if (!((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS") && !((User) getCurrentRowObject()).hasRight("Account Admin")) {

                if ("tpusr".equalsIgnoreCase(((User) getCurrentRowObject()).getType())) {
                    sb.append(LocalizedText.getLocalizedString("TP_USR", LocaleContextHolder.getLocale()));

                } else {
                    sb.append(LocalizedText.getLocalizedString("GENERAL_USR", LocaleContextHolder.getLocale()));
                }

                sb.append(" ");
            }
        }

        return sb.toString();
    }

    /**
     * Link text is the escaped user name plus either " (group)" for group-type users or the
     * escaped assigned group name; the two notes never appear together.
     */
    public String getUserName() {
        String retVal = "";
        String eparams = "UID=" + ((User) getCurrentRowObject()).getId() + "&MODE=view";
        String groupnote = "";
        String assignedGroupnote = "";
        if (null != getCurrentRowObject()) {
            User usr = (User) getCurrentRowObject();
            if (usr != null && "group".equals(usr.getType())) {
                groupnote = " (group)";
            } else if (usr != null && null != usr.getSelGroupName()) {
                assignedGroupnote = " (Assigned Group: " + StringEscapeUtils.escapeHtml(usr.getSelGroupName()) + " )";
            }
        }

        // The plain query UID=<id>&MODE=view is passed to QueryCrypt.encrypt with the request, and
        // its result forms the link's query.
        retVal = "<a href=\"/bridgegate/admin/usracc/usr/view?" + QueryCrypt.encrypt(request, eparams) + "\">" + StringEscapeUtils.escapeHtml(((User) getCurrentRowObject()).getUserName()) + groupnote + assignedGroupnote + "</a>";
        return retVal;
    }

    /**
     * Returns the user name without HTML escaping, unlike getUserName.
     */
    public String getUserNameString() {
        String retVal = "";
        retVal = ((User) getCurrentRowObject()).getUserName();
        return retVal;
    }

    /**
     * Does not call super.init; it only stores the request that getUserName uses for QueryCrypt,
     * so it must run before any row renders.
     */
    @Override
    public void init(PageContext context, Object decorated, TableModel tableModel) {
        // Get the current request
        request = (HttpServletRequest) context.getRequest();
    }
}
