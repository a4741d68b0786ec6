/*
 * Runs the client side of a migration to a remote server. It checks credentials and the major
 * version, builds host-only endpoint URLs, and sends account keys and trading partners across. It
 * also pulls remote data depots and tracking reports. Login, the version check and account-key
 * migration go through MigrationConnection. Trading-partner migration and the remote lookups go
 * through PortalConnection. Every call sends a request code plus ordered string parameters and
 * reads a list of strings back. Exceptions are caught inside each method and become a status
 * string or a null result.
 */
package com.norsalor.bridgegate.migrate;

import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.servlet.PortalConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MigrationServices {


    /**
     * Returns the literal "Valid" or a localized error message. A second request is made only
     * after the login reply has passed.
     */
    public String verifyLogin(String evalUrl, String userName, String password, Locale locale, String localVersion)
    {
        ArrayList<String> params = new ArrayList<String>();
        String status = "Invalid";
        int theRemoteMVersion = 0;
        int theLocalMersion = 1;
        String migrationUrl = null;
        params.add(userName);
        params.add(password);
        // The login request carries three parameters: user name, password and an empty string.
        params.add("");

        try
        {
            // Login goes to the "/migration" endpoint of the host taken from evalUrl.
            migrationUrl = validateMigrationUrl(evalUrl);
            MigrationConnection mcObj = new MigrationConnection();
            ArrayList portalReturnValues = mcObj.sendRequest(migrationUrl, "_L", params);
            String loginApiStatus = (String) portalReturnValues.get(0);

            // "_X0" means bad credentials and "_X4" means an inactive user. Any other first string
            // counts as a successful login.
            if ("_X0".equals(loginApiStatus))
            {
                status = LocalizedText.getLocalizedString("ERR_USER_ANDOR_PWRD_INVALID",locale);
            }
            else if ("_X4".equals(loginApiStatus))
            {
                status = LocalizedText.getLocalizedString("ERR_USER_INACTIVE_CONTACT_SUPPORT",locale);
            }
            else
            {
                status = "Valid";
            }

            //Checking Migration Version
            if (!status.equals("Valid"))
                return status;

            ArrayList<String> params2 = new ArrayList<String>();

            // The version query goes to the "/portal/gui" endpoint on the same host. It sends no
            // parameters, only the auth header and the code.
            migrationUrl = validateGuiUrl(evalUrl);

            portalReturnValues = mcObj.sendRequest(migrationUrl, "_BG_REMOTE_VER", params2);

			String remoteVersion = "";
			String version_apistatus = "";

            // Missing reply entries leave empty strings. An empty status is not "_X0", so it still
            // reaches the version comparison.
            if (portalReturnValues != null && portalReturnValues.size() > 0)
                remoteVersion = (String) portalReturnValues.get(0);

            if (portalReturnValues != null && portalReturnValues.size() > 1)
                version_apistatus = (String) portalReturnValues.get(1);

            if (!("_X0").equals(version_apistatus))
            {
                // An unparsable version becomes 0. Only the major part is compared, because the
                // cast to int truncates. For example, 4.2 and 4.9 both give 4 and pass, while 4.9
                // and 5.0 give 4 and 5 and fail.
                float theRemoteVersion = Version.parse(remoteVersion).map(VersionInfo::toFloat).orElse(0f);
                float theLocalVersion = Version.parse(localVersion).map(VersionInfo::toFloat).orElse(0f);
                theRemoteMVersion = (int) theRemoteVersion;
                theLocalMersion = (int) theLocalVersion;

                if (theRemoteMVersion == theLocalMersion)
                {
                   status = "Valid";
                }
                else
                {
                   status = LocalizedText.getLocalizedString("ERR_VER_MISMATCH",locale);
                }
				return status;
            }
            else
            {
                // A second reply string of "_X0" means the server could not supply its version.
                // The user-entered URL is appended to the message.
                status = LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_",locale) + " " + evalUrl;
                return status;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = LocalizedText.getLocalizedString("ERR_SERVER_DOWN",locale);

            return status;
        }
    }

    public String validateMigrationUrl(String migrationUrl)
    {
        if (migrationUrl != null && migrationUrl.length() > 0)
        {
                      if (!migrationUrl.startsWith("http://") && !migrationUrl.startsWith("https://"))
            {
                migrationUrl = "http://" + migrationUrl;
            }

            // Skip past the scheme so only the host part is kept
            int startIndex = 7;
            if (migrationUrl.startsWith("https://"))
            {
                startIndex = 8;
            }

            int slashIndex = migrationUrl.indexOf("/", startIndex);

            if (slashIndex != -1)
            {
                migrationUrl = migrationUrl.substring(0, slashIndex);
            }

            migrationUrl = migrationUrl + "/migration";
        }

        return migrationUrl;
    }

    public String validateGuiUrl(String url) {
        if (url != null && url.length() > 0) {
            // First check whether the url contains a scheme
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            // Skip past the scheme so only the host part is kept
            int slashIndex;
            if (url.startsWith("http://")) {
                slashIndex = url.indexOf("/", 7);
            } else {
                slashIndex = url.indexOf("/", 8);
            }

            if (slashIndex != -1) {
                url = url.substring(0, slashIndex);
            }
            url = url + "/portal/gui";
        }

        return url;
    }

    /**
     * The server reads the four parameters by position, so their order matters. The URL is used as
     * given and not normalized. Returns the raw reply strings, or null if the request failed.
     */
    public ArrayList<String> migrateAccountKeyAndValue(String migrationUrl ,String accountNameForAccountId,String accountKeyAndValue,String isOverWrite,String searchableAndUnique)
    {
        ArrayList<String> params = new ArrayList<String>();
        params.add(accountKeyAndValue);
        params.add(accountNameForAccountId);
        params.add(isOverWrite);
        params.add(searchableAndUnique);
        try{
            MigrationConnection mcObj = new MigrationConnection();
            ArrayList<String> portalReturnValues = mcObj.sendRequest(migrationUrl, "_MAK", params);
            return portalReturnValues;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Asks the server for every depot of the account and returns the first one whose account name
	 * and name both match depot. Returns null on "_X0", on no match, or on any exception, such as
	 * a parse error or the reply running out of strings.
	 */
	public DataDepot getRemDepot(DataDepot depot,String migrationUrl,Locale locale)
	{

		String accountName = depot.getAccountName();
		ArrayList params;
	    try
	    {
			params = new ArrayList();
			params.add(accountName);
			ArrayList portalReturnValues = PortalConnection.sendRequest(migrationUrl, "_RDD", params);

			Iterator<String> iterator = portalReturnValues.iterator();
			String response = iterator.next();

			if (!response.equals("_X0"))
			{


				int size = Integer.parseInt(response);
				// Each description uses at least two strings: its text and an end flag. So a reply
				// of n strings can hold at most (n-1)/2 descriptions. For example, 7 strings allow
				// a count of 3 at most.
				if (size < 0 || size > (portalReturnValues.size() - 1) / 2)
				{
					return null;
				}
				String[] ddDescriptions = new String[size];

				for (int i = 0; i < size; i++)
				{
					String desc = iterator.next();
					String endFlag = iterator.next();
					// "MORE" means the description continues in the next string. For example,
					// "2","a","MORE","b","X","c","X" yields "ab" and "c".
					while (endFlag.equals("MORE"))
					{
						desc += iterator.next();
						endFlag = iterator.next();
					}
					ddDescriptions[i] = desc;
				}
				for (int i = 0; i < size; i++)
				{
					DataDepot dd = DataDepot.parse(ddDescriptions[i]);
					// StringUtils.equals treats two nulls as equal, so a depot with a null name
					// matches another with a null name.
					if(StringUtils.equals(dd.getAccountName(),depot.getAccountName())&&StringUtils.equals(dd.getName(),depot.getName()))
					{
					   return dd;
			        }
				}
			}
			else
		    {

		    	return null;
		    }
	    }
	    catch(Exception e)
	    {
	    	// any failure is treated as "no remote depot"
	    }
		return null;
	}

	/**
	 * Uses the same reply layout and matching as getRemDepot, with the "_RTR" code and
	 * TrackingReport parsing. Returns the first report whose account name and name both equal
	 * those of tr, otherwise null.
	 */
	public TrackingReport getRemTrackingReport(TrackingReport tr, String migrationUrl, Locale locale)
	{

		String accountName = tr.getAccountName();
		ArrayList params;
	    try
	    {
			params = new ArrayList();
			params.add(accountName);
			ArrayList portalReturnValues = PortalConnection.sendRequest(migrationUrl, "_RTR", params);

			Iterator<String> iterator = portalReturnValues.iterator();
			String response = iterator.next();

			if (!response.equals("_X0"))
			{


				int size = Integer.parseInt(response);
				// Each report needs a text string and an end flag, so the count may not exceed
				// half of the strings after the count.
				if (size < 0 || size > (portalReturnValues.size() - 1) / 2)
				{
					return null;
				}
				String[] trDescriptions = new String[size];

				for (int i = 0; i < size; i++)
				{
					String desc = iterator.next();
					String endFlag = iterator.next();
					while (endFlag.equals("MORE"))
					{
						desc += iterator.next();
						endFlag = iterator.next();
					}
					trDescriptions[i] = desc;
				}
				for (int i = 0; i < size; i++)
				{
					TrackingReport trp = TrackingReport.parse(trDescriptions[i]);
					if(StringUtils.equals(trp.getAccountName(),tr.getAccountName())&&StringUtils.equals(trp.getName(),tr.getName()))
					{
					   return trp;
			        }
				}
			}
			else
		    {

		    	return null;
		    }
	    }
	    catch(Exception e)
	    {
	    	// any failure is treated as "no remote tracking report"
	    }
		return null;
	}



	/**
	 * Parameters go in this order: tp, account name, user name, then "Y" or "N" for overwrite. A
	 * fifth, the local key string, is added only when it is not blank. Returns the raw reply, or
	 * null if the send failed.
	 */
	public ArrayList<String> migrateTP(String migrationUrl,String accountNameForAccountId,String accountId,String tp,User user,Boolean isOverWrite)
	{
        ArrayList params = new ArrayList();
        params.add(tp);
        params.add(accountNameForAccountId);
        params.add(user.getUserName());
        params.add(isOverWrite ? "Y" : "N");
        String fields = getTpKeysAndSearchbles(accountNameForAccountId,tp);
        if(StringUtils.isNotBlank(fields))
        params.add(fields);

         try
         {
             ArrayList portalReturnValues = PortalConnection.sendRequest(migrationUrl,"_MTP", params);
             return portalReturnValues;
         }
         catch (Exception e)
         {
             e.printStackTrace();
             return null;
         }
	}
	/**
	 * Retrieve the key attributes associated with an account and trading partner as a string
	 */
   private String getTpKeysAndSearchbles(String accountId,String tp)
    {
		String fldDelim="~";
	    // Looks up the trading partner's distinct keys and searchable flags in the local store.
	    // They are flattened with "~" between attributes.
	    TradingPartnerPersister db=TradingPartnerPersister.getInstance();
		ArrayList keys = db.getDistinctTradingPartnerKeysAndSeachableForAccountNameAndTp(accountId,tp);
		String retVal="";
		retVal=prepareKeyAndValueStr(fldDelim,keys,retVal);
        return retVal;
    }
	/**
	 * get key and value and prepare strings for remote processing
	 */
	public String prepareKeyAndValueStr(String fldDelim,ArrayList keys,String retVal)
	{
		try{
		for (int i = 0; i < keys.size(); i++) // go through the entire set
									// of key and value pairs.
		{
			// for each entry in TP, there is a set (an ArrayList element)
			// of key-value pairs
			HashMap hm = (HashMap) keys.get(i);
			// Each list element is a map from key name to a list of [searchable, unique, value].
			Iterator it = hm.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				List<String> attributeList=(List<String>)hm.get(key);
				// Each attribute list needs at least three entries. A shorter one throws, and the
				// string built so far is returned.
				String searchable = attributeList.get(0);
				String unique = attributeList.get(1);
				String fieldValue=attributeList.get(2);
				// Each entry adds "|key~searchable~unique~value". For example, key "PO" with
				// ["Y","N","123"] adds "|PO~Y~N~123". A non-empty result therefore starts with
				// "|".
				retVal = retVal + "|" + key + fldDelim + searchable + fldDelim+unique+fldDelim+fieldValue;
			}
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}
}
