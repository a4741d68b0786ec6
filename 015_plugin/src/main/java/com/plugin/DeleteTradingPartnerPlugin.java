/*
 * Deletes a trading partner from an account through TradingPartnerPersister and reports the
 * outcome in a SUCCESS/STATUS map. execute first checks that the partner exists for the account,
 * then deletes it, then records a best-effort user event whose failure never changes the reported
 * success. A missing partner is returned as SUCCESS 0 without an exception. A failed delete or any
 * other exception is rethrown as BridgeGateException.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteTradingPartnerPlugin extends PluginBase {

  private static final long serialVersionUID = -2046694873589463567L;

  public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {

    // SUCCESS starts at 1 and STATUS gets the success text up front; each failure branch below
    // overwrites both.
    HashMap<String, String> retVal = new HashMap<String, String>();
    retVal.put("SUCCESS", "1"); // assume succcess
    String tradingPartnerName = "";
    String accountName = "";
    try {

      accountName = args.get("ACCOUNT_NAME");
      String userName = args.get("USER_NAME");
      tradingPartnerName = args.get("TRADING_PARTNER_NAME");

      appendStatusMessage("DeleteTradingPartner account=" + accountName + " tradingPartnerName= " + tradingPartnerName);
      retVal.put("STATUS", "Successfully deleted trading partner: " + tradingPartnerName);

      TradingPartnerPersister db = TradingPartnerPersister.getInstance();

      // The existence check comes first so that a missing partner yields a not-found status
      // instead of a delete failure.
      boolean success = db.doesTradingPartnerExistForAccount(tradingPartnerName, accountName);
      if (!success) {
        retVal.put("SUCCESS", "0");
        retVal.put("STATUS", "Error - unable to locate trading partner: " + tradingPartnerName + "  for Account:" + accountName);
      } else {
        success = db.deleteTradingPartner(tradingPartnerName, accountName);

        if (!success) {
          retVal.put("SUCCESS", "0");
          retVal.put("STATUS", "Error deleting trading partner: " + tradingPartnerName + "  for Account:" + accountName);
          // This throw is caught by the outer catch, which replaces STATUS with the exception text
          // and rethrows, so the caller gets the exception rather than this map.
          throw new BridgeGateException("Cannot delete Trading Partner for Account " + accountName);            
        }
        
          try { //record user event
            // The lookups treat "0" as not found: the given user name is tried first, then
            // "adminoi", then "admin". An exception stops the chain and keeps whichever id was
            // last obtained.
            String userId = "0";
            try {
              if (userName != null && !userName.isEmpty()) {
                userId = db.getUserIdForUserName(userName);
              }
              if ("0".equals(userId)) userId = db.getUserIdForUserName("adminoi"); //first try as the deafault admin 
              if ("0".equals(userId)) userId = db.getUserIdForUserName("admin");
            } catch (Exception e) {
              Log.debug(DeleteTradingPartnerPlugin.class, () -> "  Error getting User error: " + e.getMessage());
            }

            String eventUserName = "UNKNOWN";
            // The event actor is the workflow transaction id when a session and transaction exist,
            // otherwise UNKNOWN.
            if (getWfSession() != null && getWfSession().getTransaction() != null) {
              eventUserName = "TransID: " + getWfSession().getTransaction().getTransactionId();
            }

            String ipAddr = "127.0.0.1/127.0.0.1";
            try {
              ServerLoadStats myStats = BridgeGateController.getInstance().getLocalServerLoadStats();
              if (myStats != null) {
                String myIpAddr = myStats.getIpAddress();
                if (myIpAddr != null && !myIpAddr.isEmpty()) ipAddr = myIpAddr + "/" + myIpAddr;
              }
            } catch (Exception ex) {
              ipAddr = "127.0.0.1/127.0.0.1";
            }

            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC"));
            // Placeholders are filled strictly in order: actor, address, partner name, account.
            dt.setNextPlaceHolder(eventUserName);
            dt.setNextPlaceHolder(ipAddr);
            dt.setNextPlaceHolder(tradingPartnerName);
            dt.setNextPlaceHolder(accountName != null ? accountName : "UNKNOWN");

            String accountId = db.getAccountIdForAccountName(accountName);
            saveUserEvent(accountId, userId, "TRADING_PARTNED_DELETED_HISTORY_", dt.getText());
          } catch(Exception e) {
            if (Log.isDebug(DeleteTradingPartnerPlugin.class)) Log.debug(DeleteTradingPartnerPlugin.class, " Error saving User event: ", e);
          }
      }
    } catch (Exception e) {
      retVal.put("SUCCESS", "0");
      retVal.put("STATUS", "Error deleting trading partner: " + tradingPartnerName + " Exception:" + e.getMessage());
      throw new BridgeGateException(e.getMessage());
    }

    return retVal;
  }

  public ArrayList<String> getInboundArgumentNames() {
    ArrayList<String> inboundArgumentNames = new ArrayList<String>();
    inboundArgumentNames.add("TRADING_PARTNER_NAME");
    inboundArgumentNames.add("ACCOUNT_NAME");
    return inboundArgumentNames;
  }

  public ArrayList<String> getOutboundMapNames() {
    ArrayList<String> outboundMapNames = new ArrayList<String>();
    outboundMapNames.add("SUCCESS");
    outboundMapNames.add("STATUS");
    return outboundMapNames;
  }

  @SuppressWarnings("nls")
  public String getPluginDescription() {
    return LocalizedText.getLocalizedString("DELETE_TRADING_PARTNER_PLUGIN_DESCRIPTION");
  }
}
