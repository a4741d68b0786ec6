/*
 * Gives the workbench a layer over BridgegatePersister for data connections: listing, lookup by
 * name, saving and deleting. Connection names are URL-encoded as UTF-8 before lookups and
 * comparisons, so the persister sees encoded names. getDataConnectionByPDCName puts the caller's
 * plain name back on the object it returns. Lookup, save and delete wrap both results and
 * exceptions in GenericServiceResponse, while the list call returns the persister's result
 * directly and lets exceptions propagate.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class BridgeGateService {

    private static class ResourceHolder {

        public static final BridgeGateService instance = new BridgeGateService();
    }

    public static BridgeGateService getInstance() {
        return ResourceHolder.instance;
    }
    
    /**
     * Returns whatever the persister returns, with no wrapping and no exception handling.
     */
    public ArrayList<String> getDataConnectionsListBy(String accountName,
            String dataType, String direction, Boolean getDetails) {
        
        ArrayList<String> pdcList = null;
        BridgegatePersister bgp = BridgegatePersister.getInstance();
        pdcList = bgp.getDataConnectionsListBy(accountName, dataType, direction, getDetails);
        return pdcList;
    }
    
    public GenericServiceResponse getDataConnectionByPDCName(String accountName,
            String pdcName, String direction) {
        DataConnection dc = null;
        try {
            BridgegatePersister bgp = BridgegatePersister.getInstance();
            // A null name is looked up as the empty name; encoding turns a name such as "Sales
            // Feed" into "Sales+Feed" before the lookup.
            dc = bgp.getDataConnectionByPDCName(accountName, URLEncoder.encode(pdcName != null ? pdcName : "", "UTF-8"), direction);
            if (dc == null) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), dc, ResponseStatus.FAILED);
            } else {
                // The found object gets the caller's unencoded name back, so it reads "Sales Feed"
                // again.
                dc.setName(pdcName);
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), dc, ResponseStatus.SUCCESS);
            }
        } catch (Exception e) {
            return new GenericServiceResponse(e.getMessage(), null, ResponseStatus.FAILED);
        }
    }
    
    public GenericServiceResponse saveDataConnection(String accountName, DataConnection dc, String props, User user, String oldPdcName){
        
        try {
            BridgegatePersister db = BridgegatePersister.getInstance();
            // This is a raw list of names for the connection's direction, and
            // isDataConnectionExist casts each element to String.
            ArrayList pdcList = db.getDataConnectionsList(accountName, dc.getDirection());

            boolean isNameExist = this.isDataConnectionExist(pdcList, dc.getName());

            // Renaming rule: when an old name is given and the new name already exists, the save
            // is refused unless the new name equals the encoded old name. For example, old name
            // "Sales Feed" with new name "Sales+Feed" counts as the same connection and passes.
            if (!StringUtils.isEmpty(oldPdcName) && isNameExist && !URLEncoder.encode(oldPdcName,"UTF-8").equals(dc.getName())) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_UNIQUE_NAME_FOR_PDC"), null, ResponseStatus.FAILED);
            }
            
            // An existing connection is being updated
            if (!StringUtils.isEmpty(oldPdcName)) {
                // For an update the flag is forced to true whether or not the new name is listed,
                // and the old name is passed on in encoded form.
                isNameExist = true;
                 oldPdcName = URLEncoder.encode(oldPdcName != null ? oldPdcName : "", "UTF-8");
            }
            
            // Without an old name, isNameExist tells the persister whether the name is already
            // taken. A false return is reported as a name-uniqueness error.
            boolean isSuccess = db.saveDataConnection(accountName, dc, props, isNameExist, user, oldPdcName);
            
            if (isSuccess) 
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), dc, ResponseStatus.SUCCESS);
            else 
                return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_UNIQUE_NAME_FOR_PDC"), null, ResponseStatus.FAILED);
        
        } catch (Exception e) {
            return new GenericServiceResponse(e.getMessage(), null, ResponseStatus.FAILED);
        }

    }
    
    public GenericServiceResponse deleteDataConnection(String accountName, DataConnection dc) {
        try {
            BridgegatePersister db = BridgegatePersister.getInstance();
            String direction = dc.getDirection();
            String pdcName = dc.getName();

            // The stored record is reloaded by name and direction, and that copy is the one
            // deleted, so other fields on the passed object are ignored. The name is used as
            // given, without encoding.
            dc = db.getDataConnectionByPDCName(accountName, pdcName, direction);

            if (dc == null) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), dc, ResponseStatus.FAILED);

            }

            boolean isSuccess = db.deleteDataConnection(accountName, dc);

            if (isSuccess) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"), null, ResponseStatus.FAILED);
            }

        } catch (Exception e) {
            return new GenericServiceResponse(e.getMessage(), null, ResponseStatus.FAILED);
        }
    }
    
    /**
     * Linear, case-sensitive match that returns false for an empty list. A null name throws
     * NullPointerException as soon as the list is non-empty.
     */
    public boolean isDataConnectionExist(ArrayList dcTypeList, String currentDcName) {
        for (int i = 0; i < dcTypeList.size(); i++) {
            String thisDC = (String) dcTypeList.get(i);
            if (currentDcName.equals(thisDC)) {
                return true;
            }
        }
        return false;
    }
    
}
