/*
 * Renders the columns of a displaytag table of API tokens as HTML strings, one getter per column.
 * Each getter reads the row the table is currently on through getCurrentRowObject and casts it to
 * APIToken. init runs before the rows and captures the request, the session locale and the user.
 * The request is needed later because every action link's query string is encrypted with
 * QueryCrypt against it, and the locale picks the localized labels. Text taken from tokens and
 * history entries goes through escapeHtml before it is put into markup. The details popup chains
 * getApiTokenDetailsLink to getApiTokenDetails to getActivity, which nests an HTML history table
 * inside a URL-encoded properties string.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.auth.APIToken;
import com.norsalor.bridgegate.auth.APITokenHistory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * Each column getter catches Throwable, prints it and returns whatever it had built so far. A
 * failing row therefore renders a blank or partial cell instead of stopping the whole table.
 */
public class APITokenDecorator extends TableDecorator {
    private HttpServletRequest request;

    /**
     * Uses the JVM default locale until init replaces it with the session locale.
     */
    private Locale currentLocale = Locale.getDefault();

    private User _user = null;

    public String getApiTokenName() {
        StringBuffer retVal = new StringBuffer();
        try {
            // A missing row or name renders as an empty cell. The trailing space is appended in
            // every plain-text column, whether or not there is a value.
            retVal.append(escapeHtml(this.getCurrentRowObject() != null && ((APIToken) this.getCurrentRowObject()).getName() != null ? ((APIToken) this
                    .getCurrentRowObject()).getName() : ""));
            retVal.append(" ");

        } catch (Throwable th) {
            th.printStackTrace();

        }
        return retVal.toString();
    }

    public String getApiTokenCreatedBy() {
        StringBuffer retVal = new StringBuffer();
        try {
            // Same null handling as the name column: a missing creator shows as an empty cell.
            retVal.append(escapeHtml(this.getCurrentRowObject() != null && ((APIToken) this.getCurrentRowObject()).getCreated_by() != null ? ((APIToken) this
                    .getCurrentRowObject()).getCreated_by() : ""));
            retVal.append(" ");

        } catch (Throwable th) {
            th.printStackTrace();

        }
        return retVal.toString();
    }

    public String getApiTokenStatus() {
        StringBuffer retVal = new StringBuffer();
        try {
            // The raw status string is shown. The actions column compares this same value against
            // "Active".
            retVal.append(escapeHtml(this.getCurrentRowObject() != null && ((APIToken) this.getCurrentRowObject()).getStatus() != null ? ((APIToken) this
                    .getCurrentRowObject()).getStatus() : ""));
            retVal.append(" ");

        } catch (Throwable th) {
            th.printStackTrace();

        }
        return retVal.toString();
    }

    public String getApiToken() {
        StringBuffer retVal = new StringBuffer();
        try {
            // An absent token value shows an empty input, but the id read on the next line still
            // needs a non-null row.
            String token = this.getCurrentRowObject() != null && ((APIToken) this.getCurrentRowObject()).getToken() != null ? ((APIToken) this
                    .getCurrentRowObject()).getToken() : "";
            // The id is added to the ids of the input and of the copy icon. This lets the
            // copyToClipboard call in this row find the input with the same suffix.
            String tokenID = String.valueOf(((APIToken) this.getCurrentRowObject()).getId());
            retVal.append("<div class=\"flex-container\" >");
            retVal.append("<div id=\"TOKEN" + tokenID + "\" class=\"flex-child\" style=\"width:90%;color:#359abc;\">");
            // The token is escaped inside the value attribute. The field is read-only, so it can
            // be selected and copied but not edited.
            retVal.append("<input type=\"text\" id=\"copyTokenInput" + tokenID + "\" name=\"copyTokenInput" + tokenID + "\" class=\"copyTokenInput\" value=\"" + escapeHtml(token) + "\" readonly=\"readonly\" />");
            retVal.append("</div>");
            retVal.append("<div id=\"copytoken" + tokenID + "\" class=\"flex-child\" onclick=\"copyToClipboard('" + tokenID + "');\" style=\"width:10%;text-align:right;\">");
            retVal.append("<span class=\"ui-icon ui-icon-copy\"></span>");
            retVal.append("</div>");
            retVal.append("</div>");

        } catch (Throwable th) {
            th.printStackTrace();

        }
        return retVal.toString();
    }

    public String getApiTokenDate() {
        StringBuffer retVal = new StringBuffer();
        try {
            // Prints the date in its own toString form, unlike history dates, which go through
            // getActionDateFmtd.
            retVal.append(this.getCurrentRowObject() != null && ((APIToken) this.getCurrentRowObject()).getDate() != null ? String
                    .valueOf(((APIToken) this.getCurrentRowObject()).getDate()) : "");
            retVal.append(" ");

        } catch (Throwable th) {
            th.printStackTrace();

        }
        return retVal.toString();
    }

    public String getApiTokenActions() {
        StringBuffer retVal = new StringBuffer();
        try {
            APIToken currentToken = (APIToken) this.getCurrentRowObject();
            String action = "";
            String eparams = "";

            retVal.append("<span style='white-space: nowrap;'>");
            action = LocalizedText.getLocalizedString("DELETE",
                    this.currentLocale);
            // Mode, id and name are joined into one query string, and all of it is encrypted. The
            // link carries only what QueryCrypt.encrypt produces for this request.
            eparams = "MODE=DELETETOKEN&tokenID=" + currentToken.getId() + "&tokenName=" + currentToken.getName();
            retVal.append("<a  href=\"/bridgegate/admin/apimgmt/token?" + QueryCrypt.encrypt(this.request, eparams)
                    + "\" onclick=\"return confirmTokenDelete(event);\">[" + action
                    + "]</a>&nbsp;");
            retVal.append("</span>");

            retVal.append("<span style='white-space: nowrap;'>");
            // The status decides the toggle. "Active" in any letter case offers Disable, and any
            // other status, null included, offers Enable.
            if("Active".equalsIgnoreCase(currentToken.getStatus())) {
                retVal.append("<span style='white-space: nowrap;'>");
                action = LocalizedText.getLocalizedString("DISABLE",
                        this.currentLocale);
                eparams = "MODE=DISABLETOKEN&tokenID=" + currentToken.getId() + "&tokenName=" + currentToken.getName();

                retVal.append("<a href=\"/bridgegate/admin/apimgmt/token?" + QueryCrypt.encrypt(this.request, eparams)
                        + "\" >[" + action + "]</a>&nbsp;");
                retVal.append("</span>");
                retVal.append("<span style='white-space: nowrap;'>");
            } else {
                retVal.append("<span style='white-space: nowrap;'>");
                action = LocalizedText.getLocalizedString("ENABLE",
                        this.currentLocale);
                eparams = "MODE=ENABLETOKEN&tokenID=" + currentToken.getId() + "&tokenName=" + currentToken.getName();

                retVal.append("<a href=\"/bridgegate/admin/apimgmt/token?" + QueryCrypt.encrypt(this.request, eparams)
                        + "\" >[" + action + "]</a>&nbsp;");
                retVal.append("</span>");
            }

            retVal.append("<span style='white-space: nowrap;'>");
            // DET labels the history link, the same key used for the popup link in
            // getApiTokenDetailsLink.
            action = LocalizedText.getLocalizedString("DET",
                    this.currentLocale);
            eparams = "MODE=TOKENHISTORY&tokenID=" + currentToken.getId() + "&tokenName="
                    + currentToken.getName();
            // The href does nothing, so only the onclick handler acts. It passes the encrypted
            // TOKENHISTORY URL to tokenHistLink.
            retVal.append("<a href=\"javascript://nop/\" class=\"apimgmt md-trigger\" data-modal=\"modal-tokenhistreport-link\"  onclick=\"tokenHistLink('/bridgegate/admin/apimgmt/token?" +
                    QueryCrypt.encrypt(this.request, eparams) + "')\" >[" + action
                    + "]</a>&nbsp;");
            retVal.append("</span>");

        } catch (Throwable th) {
            th.printStackTrace();

        }
        return retVal.toString();
    }

    /**
     * Builds a popup link. Its value parameter is the localized title, a tilde, then the encoded
     * properties from getApiTokenDetails. The link id and window name include the view index, so
     * each row gets its own. Any exception gives an empty string.
     */
    public String getApiTokenDetailsLink(APIToken currentToken) {
        StringBuffer detailsSb = new StringBuffer();

        String tokenProperties = "";

        try {
            tokenProperties = this.getApiTokenDetails(currentToken);

            detailsSb
                    .append("<a id=\"tokenProperties"
                            + this.getViewIndex()
                            + "\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=tokenProperties&localeLang="
                            + this.currentLocale.getLanguage()
                            + "&localeCntry="
                            + this.currentLocale.getCountry()
                            + "&value="
                            + LocalizedText.getLocalizedString("API_TOKEN_DETAILS", this.currentLocale)
                            + "~"
                            + tokenProperties
                            + "','tokenProperties"
                            + this.getViewIndex()
                            + "')\" href=\"javascript://nop/\" class=\"tokenProperties\">["
                            + LocalizedText.getLocalizedString("DET", this.currentLocale) + "]</a>");

        } catch (Exception ex) {
            detailsSb = new StringBuffer();
            Log.debug(this.getClass(),
                    " getApiTokenDetailsLink() error building details link for properties", ex);
        }
        return detailsSb.toString();
    }

    public String getApiTokenDetails(APIToken currentToken) {

        String tokenProperties = "";

        try {
            Properties tokenProps = new Properties();

            // String.valueOf turns a missing field into the text "null" instead of throwing.
            tokenProps.put("NAME", String.valueOf(currentToken.getName()));
            tokenProps.put("ID", String.valueOf(currentToken.getId()));
            tokenProps.put("Token", String.valueOf(currentToken.getToken()));
            tokenProps.put("CREATED_BY", String.valueOf(currentToken
                    .getCreated_by()));
            tokenProps.put("STATUS", String.valueOf(currentToken.getStatus()));
            tokenProps.put("DATE", String.valueOf(currentToken.getDate()));

            // HISTORY holds the HTML table from getActivity, so markup travels inside the
            // properties text.
            tokenProps.put("HISTORY", this.getActivity(currentToken));

            tokenProperties = TextUtil.formatPropertiesToString(tokenProps);

            // Percent signs are rewritten before URL encoding, so "5%" becomes "5%25" here and
            // "5%2525" after encode.
            tokenProperties = tokenProperties.replaceAll("%", "%25");

            tokenProperties = URLEncoder.encode(tokenProperties, "UTF-8");

        } catch (Exception ex) {
            // Any failure while building or encoding gives an empty string, which the details link
            // then carries after the tilde.
            tokenProperties = "";
            Log.debug(this.getClass(),
                    " getApiTokenDetails() error building details properties", ex);
        }

        return tokenProperties;

    }

    /**
     * Returns a history table inside a div whose id is the view index plus one. A null or empty
     * history gives the same wrapper with one "Nothing found to display" header instead of data
     * rows.
     */
    public String getActivity(APIToken currentToken) {

        StringBuilder sb = new StringBuilder();

        List<APITokenHistory> historyItems = currentToken.getTokenHist();
        if (historyItems != null
                && !historyItems.isEmpty()) {
            sb.append("<div id=\"parrowdiv" + (this.getViewIndex() + 1)
                    + "\">");

            sb
                    .append("<table class=\"tokenHistorylist\">");
            sb.append("<tr>");
            sb.append("<th>IP Address</th>");
            sb.append("<th>Host</th>");
            sb.append("<th>Account</th>");
            sb.append("<th>Workflow Group</th>");
            sb.append("<th>Workflow</th>");
            sb.append("<th>Date</th>");
            sb.append("</tr>");
            // One row per history entry, in the order the list returns them.
            for (APITokenHistory api : historyItems) {
                sb.append("<tr>");
                // Each cell goes through noNull and then escapeHtml. Missing values show as "NA",
                // and markup characters in values appear as plain text.
                sb.append("<td>" + escapeHtml(this.noNull(api.getIp())) + "</td>");
                sb.append("<td>" + escapeHtml(this.noNull(api.getHost())) + "</td>");
                sb.append("<td>" + escapeHtml(this.noNull(api.getAccount())) + "</td>");
                sb.append("<td>" + escapeHtml(this.noNull(api.getWorkflowGrp())) + "</td>");
                sb.append("<td>" + escapeHtml(this.noNull(api.getWorkflow())) + "</td>");
                sb.append("<td>" + escapeHtml(this.noNull(this.getActionDateFmtd(api))) + "</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
            sb.append("</div>");
        } else {
            sb.append("<div id=\"parrowdiv" + (this.getViewIndex() + 1)
                    + "\">");
            sb.append("<table class=\"tokenHistorylist\">");
            sb.append("<tr>");
            sb.append("<th>Nothing found to display</th>");
            sb.append("</tr>");
            sb.append("</table>");
            sb.append("</div>");
        }

        return sb.toString();
    }

    public String getActionDateFmtd(APITokenHistory api) {
        // Returns "NA" when there is no entry or when the formatter gives null or an empty string.
        String retVal = "NA";
        if (api != null) {
            Date ad = api.getDate();
            String adTime = DateUtil.formatDate(ad, "EEE MMM dd HH:mm:ss zzz yyyy");
            if (adTime != null && adTime.length() > 0){
                retVal = adTime;
            }
        }
        return retVal;
    }

    @Override
    public void init(PageContext context, Object decorated, TableModel model) {
        super.init(context, decorated, model);
        // The request saved here is needed by QueryCrypt.encrypt in getApiTokenActions. Locale and
        // user are read from the session only when a request is present.
        this.request = (HttpServletRequest) context.getRequest();

        if (this.request != null) {
            SessionManager sm = new SessionManager();
            if (sm != null) {
                this.currentLocale = (sm.getSessionLocale(request));

                _user = (User) sm.getUser(request);
            }
        }
    }

    private String noNull(Object inValue) {
        String retVal = "NA";
        // The text "null" in any letter case also counts as missing, which covers values that
        // String.valueOf has already turned into strings.
        if (inValue==null || "null".equalsIgnoreCase(String.valueOf(inValue)) || String.valueOf(inValue).isEmpty()) {
            retVal = "NA";
        } else {
            retVal = String.valueOf(inValue);
        }
        return retVal;
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. Null gives an empty string.
     */
    private static String escapeHtml(String inValue) {
        if (inValue == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(inValue.length());
        for (char c : inValue.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
