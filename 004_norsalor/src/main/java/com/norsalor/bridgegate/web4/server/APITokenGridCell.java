/*
 * Holds one API token history record as a serializable flat row of strings, a token id and a
 * timestamp, for display in a grid. The copy constructor reads each field from an APITokenHistory
 * once. After that the cell no longer depends on its source and can be changed through its
 * setters.
 */
package com.norsalor.bridgegate.web4.server;

import com.norsalor.bridgegate.auth.APITokenHistory;

import java.io.Serializable;

public class APITokenGridCell implements Serializable {

    private static final long serialVersionUID = -5643448937817128434L;

    /**
     * Every field starts at a placeholder ("NA", -999, 0 or "/NA/NA/NA"), so a cell built with the
     * no-argument constructor still has a value for each column.
     */
    private String name = "NA";
    private int tokenId = -999;
    private String ip = "NA";
    private String host = "NA";
    private String account = "NA";
    private String workflowGrp = "NA";
    private String workflow = "NA";
    private long date = 0;
    private String details = "/NA/NA/NA";

    private String dateStr = "NA";



    public APITokenGridCell(){

    }

    /**
     * The history and its date must be non-null, since getDate() is dereferenced twice. Missing
     * resolved details become "Unknown" rather than the "/NA/NA/NA" default.
     */
    public APITokenGridCell(APITokenHistory tokenHistory){

        this.setName(tokenHistory.getName());
        this.setTokenId(tokenHistory.getTokenId());
        this.setIp(tokenHistory.getIp());
        this.setHost(tokenHistory.getHost());
        this.setAccount(tokenHistory.getAccount());
        this.setWorkflowGrp(tokenHistory.getWorkflowGrp());
        this.setWorkflow(tokenHistory.getWorkflow());
        // The date is kept in two forms: epoch milliseconds here, and Date.toString() text in
        // dateStr below, so both the numeric and the readable form travel with the cell.
        this.setDate(tokenHistory.getDate().getTime());

        if(tokenHistory.getResolvedDetails()!=null) {
            this.setDetails(tokenHistory.getResolvedDetails());
        }else {
            this.setDetails("Unknown");
        }
        this.setDateStr(tokenHistory.getDate().toString());
    }


    public String getName() {
        return name;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    public int getTokenId() {
        return tokenId;
    }

    public void setTokenId(int _tokenId) {
        this.tokenId = _tokenId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String _ip) {
        this.ip = _ip;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String _host) {
        this.host = _host;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String _account) {
        this.account = _account;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String _details) {
        this.details = _details;
    }

    public String getWorkflowGrp() {
        return workflowGrp;
    }

    public void setWorkflowGrp(String _workflowGrp) {
        this.workflowGrp = _workflowGrp;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String _workflow) {
        this.workflow = _workflow;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long _date) {
        this.date = _date;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String _dateStr) {
        this.dateStr = _dateStr;
    }

}
