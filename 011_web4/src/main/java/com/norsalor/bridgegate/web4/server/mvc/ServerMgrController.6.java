package com.norsalor.bridgegate.web4.server.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.LinkChartValues;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl;
import com.norsalor.util.log.Log;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController
{
    /** The server service. */
    private IServerService serverService;
    private IGroupService groupService;

    /**
     * This builds the memory and transaction chart data and writes it as JSON.
     */
    public ModelAndView memChartView(HttpServletRequest request,
                                   HttpServletResponse response) throws Exception {
        // When CHART_UPDATE is "updateMemChart" in realtime mode, only points newer than lasttick
        // are returned.
        Map<String, Object> model = new HashMap<String, Object>();
        User _sessionUser = (User) getSessionMgr().getUser(request);
        HashMap  formData = new HashMap();

        Response result = null;

        StringBuffer errors = new StringBuffer();

        List<String> actvTxnWfSelections = new ArrayList<String>();
        List<String> actvTxnSrvrSelections = new ArrayList<String>();
        Map<String, Long> wfsMap = new HashMap<String, Long>();
        List<Map<String, String>> actvChartValuesList = new ArrayList<Map<String, String>>();
        Map<String, String> chartValueMap = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        ArrayNode linkChartValues = mapper.createArrayNode();

        String mode = (String) request.getAttribute("MODE");
        if ( mode == null ) mode = request.getParameter("MODE");
        model.put("MODE",mode);

        String updateMemChart = (String) (String)request.getAttribute("CHART_UPDATE");
        if ( updateMemChart == null ) updateMemChart = request.getParameter("CHART_UPDATE");
        model.put("CHART_UPDATE",updateMemChart);

        // common model
        getSetKeyValues(request, model, "ajaxmode", "CHART");
        // The default refresh rate and chart start are applied only when the request gives no
        // value. The last tick defaults to a value derived from these two.
        getSetKeyValues(request, model, "chartrefreshrate", "0:3");
        getSetKeyValues(request, model, "chartstart", dateNowStr());
        getSetKeyValues(request, model, "lasttick",  getDefaultlastTick((String)model.get("chartstart"), (String)model.get("chartrefreshrate")));

        try{

            // server
            String serverIP = (String) request.getAttribute("SERVER_IP");
            if ( serverIP == null ) serverIP = request.getParameter("SERVER_IP");
            if ( serverIP == null ) serverIP = "127.0.0.1";
            model.put("SERVER_IP",serverIP);

            //SERVER_URL
            String serverURL = (String) request.getAttribute("SERVER_URL");
            if ( serverURL == null ) serverURL = request.getParameter("SERVER_URL");
            if ( serverURL == null ) serverURL = "127.0.0.1";
            model.put("SERVER_URL",serverURL);

            String chartWfsDateString = (String) request.getAttribute("CHART_WFS_DATE");
            if ( chartWfsDateString == null ) chartWfsDateString = request.getParameter("CHART_WFS_DATE");

            String startDateString = (String) request.getAttribute("START_DATE");
            if ( startDateString == null ) startDateString = request.getParameter("START_DATE");
            // The form sends minute precision. Seconds are appended so the range covers whole
            // minutes: the start begins at :00 and the end runs to :59.
            if ( startDateString != null && startDateString.length() > 0 ) startDateString = startDateString + ":00";

            String endDateString = (String) request.getAttribute("END_DATE");
            if ( endDateString == null ) endDateString = request.getParameter("END_DATE");
            if ( endDateString != null && endDateString.length() > 0 ) endDateString = endDateString + ":59";

            Date startDate = (startDateString != null && !startDateString.isEmpty() ) ? (Date)DateUtil.convertDateTime(startDateString, Locale.US) : null;
            Date endDate = (endDateString != null && !endDateString.isEmpty()) ? (Date)DateUtil.convertDateTime(endDateString, Locale.US) : null;

            Date chartWfsStartDate = (chartWfsDateString != null && !chartWfsDateString.isEmpty()) ? (Date)DateUtil.convertDateTime(chartWfsDateString, Locale.US) : null;

            if (  "RESETFILTER".equals(mode) ) {
                startDate = null;
                endDate = null;
                startDateString = null;
                endDateString = null;
            }
            // The error is only recorded here. The response still runs the queries, but it returns
            // status 500 with the form echoed back.
            if ( endDate != null && startDate != null && startDate.after(endDate) ) {
                errors.append(  "<br>" + LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY", LocaleContextHolder.getLocale()));
            }

            // With no range given, or after a reset, the default window is the last 24 hours
            // ending now. If only one bound is given, the other stays null.
            if (startDate == null && endDate == null) {
                Calendar nowcal = Calendar.getInstance();
                Calendar yesterdaycal = (Calendar) nowcal.clone();
                yesterdaycal.add(Calendar.DATE, -1);
                startDate = yesterdaycal.getTime();
                endDate = nowcal.getTime();
            }
            if ( startDate != null ) model.put("START_DT",startDate);

            // On a validation error, the submitted parameters are kept so the form can be filled
            // again. transactionStatusFromForm is multi-valued, so all of its values are kept, not
            // only the first.
            if (errors != null && errors.length() > 0 ) {
                Enumeration enumeration = request.getParameterNames();
                String key;

                while( enumeration.hasMoreElements() ){
                    key = (String) enumeration.nextElement();
                    if ( key.equals("transactionStatusFromForm") ) {
                        String[] values = request.getParameterValues(key);
                        formData.put(key,values);
                    } else {
                        formData.put(key,request.getParameter(key));
                    }
                }
            }

            if ( !("RESETFILTER".equals(mode) )) {
                model.put("START_DATE",startDateString);
                model.put("END_DATE",endDateString);
            }
            if ( "chart_wfs".equalsIgnoreCase(mode) )   model.put("CHART_WFS_DATE", startDateString);

            formData.putAll(model);
            model.put("FORM_DATA",formData);

            HashMap<String, ArrayList<String>> serverStatsHM  = new HashMap<String, ArrayList<String>>();
            HashMap<String, ArrayList<String>> serverWFStatsHM  = new HashMap<String, ArrayList<String>>();

            // REALTIME and RESETFILTER both read the in-memory active-transaction history instead
            // of the persisted records. MODE is then cleared so later requests do not stay in that
            // mode.
            if (  "REALTIME".equalsIgnoreCase(mode) || "RESETFILTER".equalsIgnoreCase(mode) )
            {
                try{
                    request.setAttribute("MODE", "");
                    model.put("MODE", "");

                    ActvTxnParams form = new ActvTxnParams();
                    form.setWfGroup(null);
                    // ALLSERVERS or an empty value leaves the server filter null, which asks for
                    // every server.
                    form.setSrvrSelect(  ( serverURL != null && !serverURL.isEmpty() && !"ALLSERVERS".equalsIgnoreCase(serverURL)?serverURL:null ));

                    model.put("ajaxmode", "CHART");

                    //get active list
                    ITxnService txnService = new TxnServiceImpl();
                    // The service works on a copy, so whatever it puts in the model does not leak
                    // into this response's model.
                    Map<String, Object> tempModel = new HashMap<String, Object>(model);

                    tempModel = (Map<String, Object>)txnService.getActiveTransactions(tempModel, form,
                            LocaleContextHolder.getLocale());

                    List<Map<String, Object>> filteredActiveThreadsHistoricalStats = (List<Map<String, Object>>) tempModel.get("activeThreadsHistoricalStats");
                    if ( filteredActiveThreadsHistoricalStats != null && !filteredActiveThreadsHistoricalStats.isEmpty() ) {

                        if ( "updateMemChart".equalsIgnoreCase(updateMemChart) ) { //this is an update chart call, so get only the new set
                            //list of evaluated ticks to filter against
                            List<LocalDateTime> ticks = new ArrayList<LocalDateTime>();

                            //get the time of the last tick
                            LocalDateTime lastTickDT = LocalDateTime.parse((String) model.get("lasttick"), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                //for each time stamp, convert to localdatetime
                                LocalDateTime statsDT = LocalDateTime.parse(String.valueOf(mp.get("time")), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();

                                // Only stats strictly newer than the last tick the client already
                                // has are sent, so an update call adds points without repeating
                                // old ones. The ticks list drops a second entry that carries the
                                // same timestamp.
                                if (lastTickDT.compareTo(statsDT) < 0 && !ticks.contains(statsDT)) {
                                    ticks.add(statsDT);
                                    chartValueMap = new HashMap<String, String>();

                                    for ( String key: mp.keySet() ) {
                                        if ( "time".equalsIgnoreCase(key) ) {
                                            chartValueMap.put(key, (String) mp.get(key));
                                            model.put("lasttick",(String) mp.get(key));
                                        } else if ( key.endsWith("_Active") ) {
                                            continue;
                                        } else if ( key.endsWith("_memUsed") ) {
                                            String[] splits = key.split("_");
                                            // Bytes are turned into whole megabytes by integer
                                            // division. For example, 3221225472 / 1024 / 1024 =
                                            // 3072, and any remainder below 1 MB is dropped. The
                                            // host label is the part of the key before the first
                                            // underscore.
                                            chartValueMap.put(splits[0]+"_MemoryUsed",String.valueOf(Long.valueOf((String)mp.get(key))/1024/1024));
                                        } else if ( key.endsWith("_Total") ) {
                                            chartValueMap.put(key+"_Transactions", (String)mp.get(key));
                                        } else if ( key.endsWith("_wfs") ) {
                                            try {
                                                // wfsMap is recreated for every "_wfs" key, so the
                                                // sum in the loop below only merges keys within one
                                                // map. The map that survives is the last "_wfs" key
                                                // processed among the new ticks, and it holds no
                                                // totals across servers or ticks.
                                                wfsMap = new HashMap<String, Long>();
                                                Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);
                                                if ( wfCountsMap != null && !wfCountsMap.isEmpty() ) {
                                                    for ( String wfKey: wfCountsMap.keySet() ) {
                                                        if ( wfsMap.keySet().contains(wfKey) ) {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                        } else {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                        }
                                                    }
                                                }
                                            }catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                    actvChartValuesList.add(chartValueMap);
                                }
                            }
                        } else {
                            int counter = 1;
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                chartValueMap = new HashMap<String, String>();

                                for ( String key: mp.keySet() ) {
                                    if ( "time".equalsIgnoreCase(key) ) {
                                        chartValueMap.put(key, (String) mp.get(key));
                                        model.put("lasttick",(String) mp.get(key));
                                    } else if ( key.endsWith("_Active") ) {
                                        continue;
                                    } else if ( key.endsWith("_memUsed") ) {
                                        String[] splits = key.split("_");
                                        chartValueMap.put(splits[0]+"_MemoryUsed",String.valueOf(Long.valueOf((String)mp.get(key))/1024/1024));
                                    } else if ( key.endsWith("_Total") ) {
                                        chartValueMap.put(key+"_Transactions", (String)mp.get(key));
                                    } else if ( key.endsWith("_wfs") && counter == filteredActiveThreadsHistoricalStats.size()-1 ) {
                                        try {
                                            wfsMap = new HashMap<String, Long>();
                                            Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);
                                            if ( wfCountsMap != null && !wfCountsMap.isEmpty() ) {
                                                for ( String wfKey: wfCountsMap.keySet() ) {
                                                    if ( wfsMap.keySet().contains(wfKey) ) {
                                                        wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                    } else {
                                                        wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                    }
                                                }
                                            }
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                actvChartValuesList.add(chartValueMap);
                                counter++;
                            }
                        }
                    }
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            } else {
                if ( "chart_wfs".equalsIgnoreCase(mode)){
                    // Each workflow row becomes a [wfKey, count] pair for the link chart. Rows are
                    // expected to have at least five fields.
                    serverWFStatsHM  =  BridgegatePersister.getInstance( ).getServerStatWFCounts(serverIP,chartWfsStartDate);
                    if ( serverWFStatsHM != null && !serverWFStatsHM.isEmpty() ) {

                        for ( String key: serverWFStatsHM.keySet() ) {
                            List<String> al = serverWFStatsHM.get(key);
                            LinkChartValues lcv = new LinkChartValues(al.get(0),al.get(1),al.get(2),al.get(3),al.get(4));
                            ArrayNode arrayNode2 = mapper.createArrayNode();
                            arrayNode2.add(lcv.getWfKey());
                            arrayNode2.add(lcv.getCount());
                            linkChartValues.add(arrayNode2);
                        }
                    }
                } else {

                    List<ServerLoadStats> clusterStatsList = new ArrayList<ServerLoadStats>();
                    List<HashMap<String, ArrayList<String>>> allServerStatsMaps = new ArrayList<HashMap<String, ArrayList<String>>>();

                    // A single server only gets its own stats; "ALLSERVERS" gets the stats of every server in the cluster
                    if ( serverIP == null || !(serverIP.equalsIgnoreCase("ALLSERVERS")) ) {

                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
                        for (ServerLoadStats stats : clusterStats) {
                            if (serverIP != null && serverIP.equalsIgnoreCase(stats.getIpAddress())) {
                                clusterStatsList.add(stats);
                                serverStatsHM  = BridgegatePersister.getInstance().getServerStatRecords(serverIP, startDate, endDate);
                                allServerStatsMaps.add(serverStatsHM);
                                break;
                            }
                        }
                    } else {
                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
                        clusterStatsList = Lists.newArrayList(clusterStats);
                        for (ServerLoadStats stats : clusterStats) {
                            serverStatsHM  = BridgegatePersister.getInstance().getServerStatRecords(stats.getIpAddress(), startDate, endDate);
                            allServerStatsMaps.add(serverStatsHM);
                        }
                    }

                    // A single stats map belongs to either one matched server or a cluster with
                    // exactly one server. In both cases serverStatsHM is that same map, because it
                    // was the last one fetched.
                    if ( allServerStatsMaps.size() == 1 ) {
                        if ( serverStatsHM != null && !serverStatsHM.isEmpty() ) {
                            List<String> keys = new ArrayList<String>(serverStatsHM.keySet());
                            try{
                                Collections.sort(keys, new Comparator<String>(){
                                    @Override
                                    public int compare(String s1, String s2) {
                                        LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        int cmpr = ldt1.compareTo(ldt2);
                                        return cmpr;
                                    }
                                });
                            } catch (Exception ex){
                                Log.debug(this.getClass(), "Error sorting chart stats keys ", ex);
                            }
                             for ( String key: keys ) {
                                 chartValueMap = new HashMap<String, String>();

                                List<String> al = serverStatsHM.get(key);

                                chartValueMap.put("time",al.get(0));
                                model.put("lasttick",al.get(0));

                                 // Each row identifies its server at index 1. The row layout used
                                 // here is time at 0, memory bytes at 2 and total transactions at
                                 // 5.
                                 String hostname = getHostName(clusterStatsList,al.get(1));

                                 chartValueMap.put(hostname+"_MemoryUsed",String.valueOf(Long.valueOf(al.get(2))/1024/1024));

                                chartValueMap.put(hostname+"_Total_Transactions",al.get(5));

                                actvChartValuesList.add(chartValueMap);
                            }
                        }
                    } else {
                        // With several servers, the timestamps from all maps are merged without
                        // duplicates, so each chart point has one "time" and one
                        // memory/transaction pair per server that reported at that instant.
                        List<String> keys = new ArrayList<String>();
                        for ( HashMap<String, ArrayList<String>> map : allServerStatsMaps ) {
                            if ( map == null ) continue;
                            for ( String key: new ArrayList<String> (map.keySet()) ) {
                                if ( !keys.contains(key)) {
                                    keys.add(key);
                                }
                            }
                        }
                        try{
                            Collections.sort(keys, new Comparator<String>(){
                                @Override
                                public int compare(String s1, String s2) {
                                    LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    int cmpr = ldt1.compareTo(ldt2);
                                    return cmpr;
                                }
                            });
                        } catch (Exception ex){
                            Log.debug(this.getClass(), "Error sorting chart stats keys ", ex);
                        }
                        for ( String key : keys) {
                            chartValueMap = new HashMap<String, String>();
                            chartValueMap.put("time",key);
                            model.put("lasttick",key);
                            for (HashMap<String, ArrayList<String>> map : allServerStatsMaps) {
                                // A server with no row at this timestamp gets no entries, so its
                                // series simply has a gap at this point.
                                List<String> al = map != null ? map.get(key) : null;
                                if ( al != null  && al.size() > 0) {
                                    String hostname = getHostName(clusterStatsList,al.get(1));
                                    chartValueMap.put(hostname + "_MemoryUsed", String.valueOf(Long.valueOf(al.get(2)) / 1024 / 1024));
                                    chartValueMap.put(hostname + "_Total_Transactions", al.get(5));
                                }
                            }
                            actvChartValuesList.add(chartValueMap);
                        }
                    }
                }
            }
            // The chart series are passed through the session, and the response below reads them
            // back from there.
            try {
                List<String> actvChartValues = new ArrayList<String>();

                if ( actvChartValuesList != null && !actvChartValuesList.isEmpty() ) {
                    // This collects every series key seen across all points, in order of first
                    // appearance, so the client knows which columns exist even when some points
                    // lack them.
                    for ( Map<String, String> m : actvChartValuesList ) {
                        for ( String key: m.keySet() ) {
                            if ( !actvChartValues.contains(key) ) {
                                actvChartValues.add(key);
                            }
                        }
                    }
                }

                request.getSession().setAttribute("actvChartValuesList", actvChartValuesList);
                request.getSession().setAttribute("actvChartValues", actvChartValues);
                request.getSession().setAttribute("wfsChartList", wfsMap);
            }catch(Exception e){e.printStackTrace();}
        } catch(Exception ex){
            ex.printStackTrace();
        }
        ModelAndView mAndV = null;

        try{

            // Any validation error takes priority. Chart data is not sent and the status is 500.
            if ( !Strings.isNullOrEmpty(errors.toString())) {
                model.put("error", errors.toString());
                result = new Response(500, model);
            } else {
                Map chartModel = new HashMap();

                if ( "chart_wfs".equalsIgnoreCase(mode) ) {
                    chartModel.put("linkChartData",linkChartValues);
                } else {
                    chartModel.put("actvchartjson", request.getSession().getAttribute("actvChartValuesList"));
                    chartModel.put("actvchartvalues", request.getSession().getAttribute("actvChartValues"));
                    chartModel.put("lasttick",model.get("lasttick"));

                    ArrayNode wfsChartValues = mapper.createArrayNode();
                    wfsMap = (Map<String, Long>) request.getSession().getAttribute("wfsChartList");
                    // wfsMap is only filled in realtime mode. In the other modes it is the empty
                    // map from the start of the method, so this loop adds nothing.
                    for ( String key: wfsMap.keySet() ) {
                        ArrayNode arrayNode2 = mapper.createArrayNode();
                        arrayNode2.add(key);
                        arrayNode2.add(String.valueOf(wfsMap.get(key)));
                        wfsChartValues.add(arrayNode2);
                    }
                    chartModel.put("wfschartjson", wfsChartValues);
                }

                // No errors
                result = new Response(200, chartModel);
            }

            // Execute this section always
            response.setContentType("application/json");
            response.setStatus(result.getResultCode());
            new ObjectMapper().writeValue(response.getWriter(), result.getModel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The JSON is written straight to the response, so no view is returned.
        return mAndV;
    }

    /**
     * Log user event.
     */
    private void logAccountKeyUserEvent(HttpServletRequest request, String type)
    {
        logAccountKeyUserEvent(request, type, null);
    }

    /**
     * Log user event.
     */
    private void logAccountKeyUserEvent(HttpServletRequest request, String type, ArrayList<String> variables)
    {
        try
        {
            String accountKey = (String) request.getAttribute("ACCOUNTKEY");
            String accountName = (String) request.getAttribute("ACCOUNT_NAME");
            User _sessionUser = (User) getSessionMgr().getUser(request);
            IGroupService groupService = new GroupServiceImpl();
            // The account is looked up by the ACCOUNT_NAME request attribute, while ACCOUNTKEY is
            // only used as the default event variable.
            Account _account = groupService.getActiveAccount(AdminPersister.getInstance().getAccountIdForAccountName(accountName), LocaleContextHolder.getLocale());

            try
            {
                //if account key NOT given, then use the current one from request
                if (variables == null)
                {
                    variables = new ArrayList<String>();
                    variables.add(accountKey);
                }
                groupService.logUserEvent(_account, null, _sessionUser, type, request, LocaleContextHolder.getLocale(), variables);
            }
            catch (Exception e)
            {
                Log.debug(this.getClass(), " logAccountKeyUserEvent Error logging user event for: accountKey=" + accountKey, e);
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            Log.debug(this.getClass(), " logAccountKeyUserEvent Error logging user event", e);
            e.printStackTrace();
        }
    }

    /**
     * This returns the cluster's current times from the server service. Any failure, or a null
     * result, gives an empty string instead of an exception.
     */
    public String getServerClusterCurrentTimes(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
        String retVal = "";
        try
        {
            retVal = serverService.getServerClusterCurrentTimes();
        }
        catch (Exception ex)
        {
            if (Log.isDebug(this.getClass()))
            {
                Log.debug(this.getClass(), "", ex);
            }
        }

        if ( retVal == null || retVal.isEmpty() ) {
            retVal = "";
        }
        return retVal;
    }
}
