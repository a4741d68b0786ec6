/*
 * Formats UserEvent rows for a displaytag table: displaytag calls each public getter for the
 * current row, and each getter reads getCurrentRowObject() as a UserEvent and returns the text for
 * one column. Account and user names come from the objects attached to the event when present, and
 * otherwise from AdminPersister lookups by id. User names that resolve are kept in userMap, so
 * later rows decorated by the same instance skip the lookup. Descriptions are HTML-escaped into a
 * tooltip link, and types are localized with the Spring locale of the current request. When a name
 * lookup throws, the stack trace is printed and the column falls back to "UNKNOWN".
 */
package com.norsalor.bridgegate.web4.util;

import com.google.common.collect.Maps;
import com.google.common.html.HtmlEscapers;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.displaytag.decorator.TableDecorator;
import org.springframework.context.i18n.LocaleContextHolder;

public class UserEventDecorator extends TableDecorator
{

    private HttpServletRequest request;
    private Locale currentLocale;
    private String imagesRoot;
    private String currentAccountId;
    private String currentUserId;
    private Map actionsMap = null;
    /**
     * Filled only by getUser, and only with names other than UNKNOWN, so an id that failed to
     * resolve is looked up again on every row that carries it.
     */
    private Map<String, String> userMap = Maps.newHashMap(); //cache of user names, userid to username

    public UserEventDecorator()
    {
        super();
        // The JVM default locale is used only for the sent-date column; the description and type
        // columns read LocaleContextHolder instead.
        currentLocale = Locale.getDefault();
        imagesRoot = "";
        currentAccountId = "";
        currentUserId = "";
    }

    public String getAccount()
    {
        String accountName = "UNKNOWN";

        try
        {
            UserEvent userEvent = (UserEvent) getCurrentRowObject();
            Account account = userEvent.getAccount();
            // The name on the attached Account wins. The persister is queried only when that name
            // is missing and the event has an account id, and a null or empty result keeps
            // "UNKNOWN".
            if ((account != null ) && (null != account.getAccountName())) {
                accountName = account.getAccountName();
            }
            else if(null != userEvent.getAccountId()) {
                String aName = AdminPersister.getAccountNameById(userEvent.getAccountId());
                if(aName != null && !aName.isEmpty()) {
                    accountName = aName;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return accountName;
    }

    public String getDescription()
    {
        StringBuilder retVal = new StringBuilder();

        UserEvent ue = (UserEvent)this.getCurrentRowObject();

        // A missing row gives "NA", and noNull also turns an empty description or the text "null"
        // into "NA" before expansion.
        String descr = (null == ue) ? "NA" : noNull(((UserEvent)this.getCurrentRowObject()).getDescription());
        descr = LocalizedText.expandCoreSubString(noNull(descr), LocaleContextHolder.getLocale());

        // Create tooltip class to show full description
        retVal.append("<a href=\"javascript:void(0);\" class=\"tooltip\" >");
        // The visible text is cut to at most 300 characters before escaping, so an entity such as
        // &amp; is never split. A 450-character description shows its first 300 characters here
        // and the whole text in the tooltip span.
        retVal.append(HtmlEscapers.htmlEscaper().escape(noNull(descr).substring(0, (noNull(descr).length() > 300 ? 300 : noNull(descr).length()))));
        retVal.append("<span class=\"tooltiptext\">");
        retVal.append(TextUtil.formatStrForTD(HtmlEscapers.htmlEscaper().escape(descr), 350));
        retVal.append("</span>");
        retVal.append("</a>");

        return retVal.toString();
    }

    public String getSentDate()
    {
        String retVal = "";
        // The date is formatted with the constructor's locale, and a null or empty result becomes
        // an empty cell.
        String stTime = DateUtil.formatDateTimeSS(((UserEvent)this.getCurrentRowObject()).getSentDate(), this.currentLocale);
        if((stTime != null) && (stTime.length() > 0)) {
            retVal = stTime;
        }
        return retVal;
    }

    public String getType() {

        String t = ((UserEvent)this.getCurrentRowObject()).getType();

        return LocalizedText.getLocalizedString(t, LocaleContextHolder.getLocale(), false);
    }

    public String getUser() {
        String userName = "UNKNOWN";
        UserEvent userEvent = (UserEvent) getCurrentRowObject();
        try
        {
            User user = userEvent.getUser();
            if ((user != null ) && (null != user.getUserName())) {
                userName = user.getUserName();
            }
            else if(null != userEvent.getUserId()) {

                // The cache is checked first and the persister is asked only on a miss. A user
                // without a name leaves uName null, so the result stays "UNKNOWN".
                String uName = userMap.getOrDefault(userEvent.getUserId(), null);
                if(uName == null) {
                    User userCheck = AdminPersister.getInstance().getUser(userEvent.getUserId(), true);
                    if(userCheck != null && userCheck.getUserName() != null) {
                        uName = userCheck.getUserName();
                    }
                }
                if(uName != null && !uName.isEmpty()) {
                    userName = uName;
                }
            }
            if(userName != null && !"UNKNOWN".equalsIgnoreCase(userName)){
                userMap.putIfAbsent(userEvent.getUserId(), userName);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        //attempt to pull the user name out of the quoted text in the description, i.e. "sampleuser" User for xyz
        String matcherName = null;
        if(userName == null || userName.isEmpty()){

            String descr = noNull(userEvent.getDescription());

            Pattern p = Pattern.compile("\"([^\"]*)\"");
            Matcher m = p.matcher(descr);
            String tmpMatcherName = null;

            // Every quoted span is scanned and the last non-empty one is kept, so a description
            // quoting "a" and then "b" yields b.
            while (m.find()) {
                tmpMatcherName = m.group(1);
                if (tmpMatcherName != null && !tmpMatcherName.isEmpty()) {
                    matcherName = tmpMatcherName;
                }
            }
        }
        if ((null == userName && matcherName != null) || (null != userName && null!= matcherName && !matcherName.isEmpty() && !matcherName.contains(userName))) {
            userName = matcherName;
        }

        return userName != null ? userName : "UNKNOWN";
    }

//-----------------------------------------------------------------------------
   private String noNull(Object inValue)
   {
      return noNull(inValue, "NA");
   }

   /**
    * Returns defaultStr for null, for an empty string form and for any value whose string form is
    * "null" in any case. For example, "NULL" gives "NA" through the one-argument overload.
    */
   private String noNull(Object inValue, String defaultStr)
   {
      String  retVal = defaultStr;


      if ((inValue != null) && (!("null".equalsIgnoreCase(String.valueOf(inValue))))
      &&  (!(String.valueOf(inValue).isEmpty())))
      {
         retVal = String.valueOf(inValue);
      }

      return retVal;
   }
//-----------------------------------------------------------------------------

}
