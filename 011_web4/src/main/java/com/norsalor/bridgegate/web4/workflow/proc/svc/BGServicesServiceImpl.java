/*
 * Builds the view models for the web pages that list services and on-demand or real-time
 * workflows, grouped either by account or by adapter, and reads and changes the JMS message queues
 * of accounts. Each view asks the controller for workflow groups, clones each group, fills in
 * missing fields of each workflow's service, and keeps only the workflows that pass a name-based
 * test. The kept workflows go into a new map on the clone, and the results land in a HashMap model
 * under fixed keys. The views share the history map from getAllServiceHistoryLog,
 * getLastRunTimeFromLogs, and the cluster file counts from updateRemainingCount. The queue methods
 * first check the user's rights on each account, then go through AdminPersister.
 */
package com.norsalor.bridgegate.web4.workflow.proc.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.util.Validator;
import com.norsalor.bridgegate.web4.workflow.proc.MsgQueParams;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BGServicesServiceImpl implements IBGServicesService {

    public Map getServiceAdapters(Locale locale) throws CommandExecutionException {
        Map model = new HashMap();
        java.util.List adapters = AdapterFactory.getServiceAdapterList();

        try {
            BridgeGateController bc = (BridgeGateController) BridgeGateController.getInstance();
            HashMap adapterMap = bc.getAdapterMap();

            // get adapters not in local install from service history
            BridgegatePersister bgp = BridgegatePersister.getInstance();
            // Each entry is an adapter type name taken from service history; each is then looked
            // up among the adapters installed in the controller.
            ArrayList svcHistAdapterList = bgp.getServiceAdapters();

            AdapterBase adapter = null;

            for (Iterator itr = svcHistAdapterList.iterator(); itr.hasNext(); ) {

                String adapterType = (String) itr.next();

                for (Iterator itr2 = adapterMap.values().iterator(); itr2.hasNext(); ) {

                    IAdapter id = (IAdapter) itr2.next();

                    // A history entry matches an installed adapter when it equals, ignoring case,
                    // either the adapter's class name or its adapter type; the last match met
                    // while walking the map is the one kept.
                    if (adapterType.equalsIgnoreCase(id.getClass().getName()) ||
                            adapterType.equalsIgnoreCase(id.getAdapterType()))
                        adapter = (AdapterBase) id;
                }

                // contains uses the list's equality test, so an adapter already in the factory
                // list is not added a second time.
                if (!adapters.contains(adapter)) {
                    adapters.add(adapter);

                }

            }

        } catch (Throwable e) {
            // ignored
        }


        return model;

    }

    /**
     * Builds the on-demand execution view grouped by account. For each given account, each
     * workflow group is cloned, and only workflows that pass two tests are kept: the service must
     * be named with a web-executed or real-time label, and it must have at least one history
     * entry. The model gets three lists: accounts that kept a group, the kept groups, and the kept
     * workflows. The Account objects passed in are changed in place through setWfGroups.
     */
    @Override
	public Map getPrtlExecAdaptersByViews(ArrayList _accounts, Locale locale) throws CommandExecutionException {
        Map model = new HashMap();

        List retAccs = new ArrayList(), retWfgs = new ArrayList(), retWfs = new ArrayList();
 
        BridgeGateController bc = (BridgeGateController) BridgeGateController.getInstance();
 	    // Loaded once before the loops, so each workflow looks up its logs in this map rather than
 	    // querying the persister. If the map is empty, no workflow gets a last run time and none
 	    // is kept.
 	    Map<String, List<ServiceLog>> serviceLogs =  getAllServiceHistoryLog();

        for (Account _account : ((ArrayList<Account>) _accounts)) {
    		List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccount(_account.getAccountName()); 
    		List<WorkflowGroup> tmpWfgs = new ArrayList<WorkflowGroup>();
    		
        	for (WorkflowGroup wfg : wfGroups) {
	    		// The filtered workflow map is later set on this clone, not on the group object
	    		// returned by the controller.
	    		wfg = (WorkflowGroup) wfg.clone();
	    		
        		final Map<String, Workflow> wfs = wfg.getWorkFlowMap();
		   		if (!wfs.isEmpty()) {
		   			HashMap<String, Workflow> wfmap = new HashMap();
		   			for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
		   				final Workflow wf = entrySet.getValue();
		
		   				try {
		   					// A workflow without a service gets a new Service. Blank account,
		   					// group and containing-workflow fields are filled from the workflow
		   					// and its group before the history key below is built from them.
		   					Service _service = wf.getService();
		   					if (_service == null)
		   						_service = new Service();
		   					if (_service.getAccountName() == null || _service.getAccountName().length() <1)
		   						_service.setAccountName(wf.getWfGroup().getAccountName());
		   					if (_service.getWFGroup() == null || _service.getWFGroup().length() <1)
		   						_service.setWFGroup(wf.getWfGroup().getName());
		   					if (_service.getContainingWorkflow() == null || _service.getContainingWorkflow().length() <1)
		   						_service.setContainingWorkflow(wf.getName());
		   					// A service with no name is treated as web-executed and gets the
		   					// encoded key, not localized text, so the history key built next does
		   					// not depend on the caller's locale.
		   					if (_service.getName() == null)
		   						_service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
		
		   					// get service history log
		   					String key = _service.getAccountName() + _service.getWFGroup() + _service.getWFName() + _service.getName();
		   					// The key joins account, group, workflow name and service name with no
		   					// separator. A workflow with no matching entry gets null logs and
		   					// later a null last run time.
		   					_service.setSvcLogs(serviceLogs.get(key));
		   					// The encoded name is swapped for the caller's localized text only
		   					// after the lookup, so the displayed name and the lookup key can
		   					// differ.
		   					if (_service.getName() != null && (LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())))
		   						_service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
		   					wf.setService(_service);
	
		   				} catch (Exception e) {
		   					// A failure while preparing the service is printed, and the workflow
		   					// still reaches the name test below with whatever service it already
		   					// held.
		   					e.printStackTrace();
		   				}
		
		   				// The name is compared with the encoded key and with the US and Japanese
		   				// texts of both the web-executed and real-time labels. By this point it
		   				// may hold the encoded key, text localized for the caller, or a name
		   				// stored in any of these forms.
		   				if (
		   						LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName()) ||
		   						LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
		   						LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
		   						LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
		   						LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) ||
		   						LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName())
		   				   )
		   				{
		   					// get service execution time from service history if possible
		   					Calendar dt = getLastRunTimeFromLogs(wf.getService().getSvcLogs());
		   					// The latest history timestamp becomes the service's last run time; it
		   					// is null when the service has no logs.
		   					wf.getService().setLastRunTime(dt);
		   					wf.setOnDemand(true);
	
		   					// A workflow with no recorded run is marked on-demand but is left out
		   					// of both the flat list and the group's filtered map.
		   					if (dt != null) {
				    			retWfs.add(wf);
		   						wfmap.put(entrySet.getKey(), wf);
		   					}
		   				}
		
		   			}
		
		   			// A group is shown only if at least one workflow survived. Its map is replaced
		   			// by the filtered one, which keeps the original keys.
		   			if (!wfmap.isEmpty()) {
		   				wfg.setWorkFlowMap(wfmap);
		   				retWfgs.add(wfg);
	   				
		   				tmpWfgs.add(wfg);
		   			}
		   		}
	    	}
        	
        	// An account with no surviving group is left out of accsSvcList, and its groups are
        	// not replaced.
        	if (!tmpWfgs.isEmpty()) {
        		_account.setWfGroups(tmpWfgs);
        		retAccs.add(_account);
        	}
        }
        
        // The three keys are read by the view; the group and workflow lists are flat across all
        // accounts.
        model.put("accsSvcList", retAccs);
        model.put("wfgsSvcList", retWfgs);
        model.put("wfsSvcList", retWfs);   	
        
		return model;
	}

    /**
     * execute workflow using on-Demand Service execution
     */
    @Override
    public Map getPrtlExecAdapters(ArrayList _accounts, Locale locale) throws CommandExecutionException {
		// Applies the same on-demand filter per adapter instead of per account. Each adapter in
		// the controller's adapter map is tried: its groups are fetched for every account with the
		// controller flag false. An adapter enters adaptsSvcList only when at least one group
		// survives, and setWfGroups changes the adapter object taken from the map.
		Map model = new HashMap();        

        BridgeGateController bc = (BridgeGateController) BridgeGateController.getInstance();
        List<AdapterBase> abs = new ArrayList();    
 
        ArrayList adapters = new ArrayList();
        try {
            HashMap adapterMap = bc.getAdapterMap();
            // The list was just created, so this branch copies every adapter from the map. A
            // failure while reading the map is swallowed and leaves the list with whatever was
            // copied before it.
            if (adapters.isEmpty()) {
                for (Iterator itr2 = adapterMap.values().iterator(); itr2.hasNext(); ) {
                    IAdapter ia = (IAdapter) itr2.next();
                    adapters.add((AdapterBase) ia);
                }
            }
        } catch (Throwable e) {
        	// eat exception
        }
 	    Map<String, List<ServiceLog>> serviceLogs =  getAllServiceHistoryLog();

        for (Iterator itr = adapters.iterator(); itr.hasNext(); ) {   
            final AdapterBase ab = (AdapterBase) itr.next();
    		// A non-empty ADAPTER_TYPE attribute takes precedence; otherwise the adapter's own
    		// getAdapterType is used.
    		String adapType = (String) ab.getAdapterAttributeMap().get("ADAPTER_TYPE");
    		if(adapType==null || adapType.length()<1)
    			adapType = ab.getAdapterType();
    
	        List<WorkflowGroup> retWfgs = new ArrayList();            
	        for (Account _account : ((ArrayList<Account>) _accounts)) {
		        // The third argument is false here, while getServicesAdapters passes true for the
		        // same lookup.
		        List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccAndAdaptTypeOptSvc(_account.getAccountName(), adapType, false);
	            for (WorkflowGroup wfg : wfGroups) {
	        		wfg = (WorkflowGroup) wfg.clone();
	        		
	        		final Map<String, Workflow> wfs = wfg.getWorkFlowMap();
	        		if (!wfs.isEmpty()) {
	        			HashMap<String, Workflow> wfmap = new HashMap();        			
	        			for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
	        				final Workflow wf = (Workflow) entrySet.getValue();
	
	        				try {
	        					// Same default filling and history-key lookup as in
	        					// getPrtlExecAdaptersByViews; the key is built before the name is
	        					// localized.
	        					Service _service = wf.getService();
	        					if (_service == null)
	        						_service = new Service();
	        					if (_service.getAccountName() == null || _service.getAccountName().length() <1)
	        						_service.setAccountName(wf.getWfGroup().getAccountName());
	        					if (_service.getWFGroup() == null || _service.getWFGroup().length() <1)
	        						_service.setWFGroup(wf.getWfGroup().getName());
	        					if (_service.getContainingWorkflow() == null || _service.getContainingWorkflow().length() <1)
	        						_service.setContainingWorkflow(wf.getName());
	        					if (_service.getName() == null)
	        						_service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
	
	        					// get service history log
	        					String key = _service.getAccountName() + _service.getWFGroup() + _service.getWFName() + _service.getName();
	        					_service.setSvcLogs(serviceLogs.get(key));
	        					if (_service.getName() != null && (LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())))
	        						_service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
	        					wf.setService(_service);

	        				} catch (Exception e) {
	        					e.printStackTrace();
	        				}

	        				// Same six-label test as the per-account view: encoded key, US text
	        				// and Japanese text of the web-executed and real-time labels.
	        				if (
	        						LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName()) ||
	        						LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
	        						LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
	        						LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
	        						LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) ||
	        						LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName())
	        				   )
	        				{
	        					// get service execution time from service history if possible
	        					Calendar dt = getLastRunTimeFromLogs(wf.getService().getSvcLogs());
	        					wf.getService().setLastRunTime(dt);
	        					wf.setOnDemand(true);

	        					if (dt != null) {
	        						// Only workflows with a recorded run are kept; unlike the
	        						// per-account view, no flat workflow list is collected here.
	        						wfmap.put(entrySet.getKey(), wf);
	        					}
	        				}
	        			}

	        			if (wfmap != null && wfmap.size() > 0) {
	        				wfg.setWorkFlowMap(wfmap);
	        				retWfgs.add(wfg);
	        			}
	        		}
	    		}
	        }

        	// An adapter with no surviving group is omitted, whereas getServicesAdapters adds
        	// every adapter.
        	if(retWfgs!=null && retWfgs.size()>0) {
        		ab.setWfGroups(retWfgs);
        		abs.add(ab);
        	}
        }

        model.put("adaptsSvcList", abs);
		return model;
	}
    
    /**
     * Returns the latest timestamp among the logs, or null for a null or empty list. Example:
     * entries at 09:00, 11:30 and 10:15 give 11:30, because dt is replaced only when it compares
     * earlier than the current entry.
     */
    private Calendar getLastRunTimeFromLogs(List<ServiceLog> logs) {
		// get service execution time from service history if possible
		Calendar dt = null;
		
		if (logs != null) {
			for (ServiceLog log : logs) {
				final Calendar logDateTimestamp = Calendar.getInstance();
				// Each entry gets its own Calendar, so the kept dt is never an instance that a
				// later entry rewrites.
				logDateTimestamp.setTimeInMillis(log.getDateTimestamp().getTime()); // Timestamp is date object
			
				if (dt != null) {
					if (dt.compareTo(logDateTimestamp) < 0)
						dt = logDateTimestamp;
				}
				else
					dt = logDateTimestamp;
			}
		}

		return dt;
    }	
    
    /*
     * Returns the time of the first log entry belonging to the given service's workflow
     * that is not an on-demand or real-time entry and has a valid timestamp.
     */
    private Calendar getLastRunTimeFromAllLogs(Service service, List<ServiceLog> logs) {
		// get service execution time from service history if possible
		Calendar dt = null;
		
		if (service != null) {
			for (ServiceLog log : logs) {
				if (
						LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(log.getName()) ||
  						LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(log.getName()) ||
						LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(log.getName()) |
						LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(log.getName()) ||
						LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(log.getName()) ||
						LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(log.getName()) ||
						!service.getAccountName().equals(log.getAccountName()) || !service.getWFGroup().equals(log.getWFGroup()) || !service.getWFName().equals(log.getWFName())
			    ) {
					continue;
				}
			 		
		     	if (log.getDateTimestamp() != null && log.getDateTimestamp().getTime() > 0) {
		     		final Calendar logDateTimestamp = Calendar.getInstance();
		     		logDateTimestamp.setTimeInMillis(log.getDateTimestamp().getTime()); //time is date object
		     		dt = logDateTimestamp;
		     		break;
		     	}
			}
		}

		return dt;
    }
    
    /**
     * Get BG Services to Adapters Home content page
     */    
	@Override
	public Map getServicesAdaptersByViews(ArrayList _accounts, Locale locale) throws CommandExecutionException {
    	// Builds the scheduled-services view grouped by account. A workflow is kept only if it has
    	// service data, its service name is not a web-executed or real-time label, and the group's
    	// services-only copy holds a workflow of the same name. Qualifying services also get their
    	// remaining file count refreshed from the cluster. The model keys and the in-place changes
    	// to the accounts match getPrtlExecAdaptersByViews.
    	final long tm = System.currentTimeMillis(); 

		Map model = new HashMap();

    	List retAccs = new ArrayList(), retWfgs = new ArrayList(), retWfs = new ArrayList();
	    	
    	BridgeGateController bc = (BridgeGateController)BridgeGateController.getInstance();
    	// Read once per request and shared by every updateRemainingCount call below.
    	Map<ServerLoadStats, ActiveThreads> clusterThreads = SystemManager.getClusterActiveThreads();

	    for (Account _account : ((ArrayList<Account>) _accounts)) {	   
    		List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccount(_account.getAccountName());
    		List<WorkflowGroup> tmpWfgs = new ArrayList<WorkflowGroup>();
	    	for (WorkflowGroup wfg : wfGroups) {
	    		wfg = (WorkflowGroup) wfg.clone();
	    		
	    		// The services-only copy is taken from the clone and is used only as a name lookup
	    		// that decides which workflows are kept.
	    		WorkflowGroup svcsWFGrp = wfg.getWorkFlowGroupServicesOnly();
	    		final Map<String, Workflow> wfs = wfg.getWorkFlowMap();
		   		if (!wfs.isEmpty()) {
		   			HashMap<String, Workflow> wfmap = new HashMap();
                    for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
                        Workflow wf = (Workflow) entrySet.getValue(); 
                        Workflow svcWkflw = svcsWFGrp.getWorkflowByName(wf.getName());
                        Service _service = wf.getService();
                        if(_service==null)
                        	_service = new Service();                        
                        
                        // get services executable from Services to Adapters view                         
                        try {
                        	// A blank adapter type is filled from the workflow's first adapter
                        	// type. If that throws, the type stays blank, and updateRemainingCount
                        	// then queries nothing for this service.
                        	if(_service.getAdapterType()==null || _service.getAdapterType().length()<1)
                                _service.setAdapterType(wf.getFirstAdapterType());
                        } catch(Exception e) { 
                        	// eat it
                        }
                        if(_service.getAccountName()==null || _service.getAccountName().length()<1)
                            _service.setAccountName(wf.getWfGroup().getAccountName());
                        if(_service.getWFGroup()==null || _service.getWFGroup().length()<1)
                            _service.setWFGroup(wf.getWfGroup().getName());
                        if(_service.getContainingWorkflow()==null || _service.getContainingWorkflow().length()<1)
                            _service.setContainingWorkflow(wf.getName());
                        if(_service.getName()==null)
                            _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));          
                        if(_service.getName()!=null &&
                                LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName()))
                          _service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale)); 
                        wf.setService(_service);

                        // This test is the inverse of the on-demand filter: the workflow must have
                        // service data, and its name must match none of the six encoded, US or
                        // Japanese labels.
                        if(entrySet.getValue().hasServiceGetData() &&
                           !(LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName()) ||
                             LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
                             LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                             LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
                             LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) ||
                             LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName())
                           )) {
                    		
                        	// A workflow missing from the services-only group is marked on-demand,
                        	// but it is not added to the view below.
                        	if(svcWkflw==null) {
                        		wf.setOnDemand(true);
                        	}
                       
                        	// update remaining count
                        	try {
                                // Runs for every qualifying workflow, including those not added to
                                // the view. A failure is printed, and processing continues.
                                updateRemainingCount(_service, clusterThreads);
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                            }                           
                        	
                            // Only names present in the services-only group reach both the flat
                            // list and the group's filtered map.
                            if(svcWkflw!=null) {
                                retWfs.add(wf);
                                wfmap.put(entrySet.getKey(), wf);
                            }
                        }
                    }

                    // A group with no kept workflow is dropped, and an account with no kept group
                    // is left out below.
                    if (!wfmap.isEmpty()) {
                        wfg.setWorkFlowMap(wfmap);
                        retWfgs.add(wfg);

                        tmpWfgs.add(wfg);
                    }
	    		}
	    	}
	    	
	    	if (!tmpWfgs.isEmpty()) {
	    		_account.setWfGroups(tmpWfgs);
	    		retAccs.add(_account);
	    	}
	    }
	    
	    model.put("accsSvcList", retAccs);
	    model.put("wfgsSvcList", retWfgs);
	    model.put("wfsSvcList", retWfs);	    

		// The elapsed time since tm is written only when debug logging is on for this class.
		if(Log.isDebug(this.getClass()))
			Log.debug(this.getClass(), "getServicesAdaptersByViews(ArrayList , Locale) Time=" + (System.currentTimeMillis()-tm) + "\n\n");
		
	    return model;
	}
    
    /**
     * update remaining file count based on actual files on cluster servers
     */
    
    void updateRemainingCount(Service svc, Map<ServerLoadStats, ActiveThreads> clusterThreads) {
        
    	// Sums the remaining-file counts reported by each cluster server that is not a proxy, and
    	// marks the service as executing when any server reports true. Only FILE adapter services
    	// are queried; any other type, or a null or empty thread map, ends with count "0" and not
    	// executing. Example: servers returning (3, false) and (5, true) give remaining count "8"
    	// and executing true.
    	long remainingCount = 0;
    	boolean isServiceRegisteredAndHasList = false;
    	try {
	        if ("FILE".equalsIgnoreCase(svc != null ? svc.getAdapterType() : "")) {
	        	if(clusterThreads!=null && !clusterThreads.isEmpty()) {
		        	for(Map.Entry<ServerLoadStats, ActiveThreads> entry : clusterThreads.entrySet()){
		                try {
		                	// Null entries and proxy servers are skipped; for every other server
		                	// the count comes from a call to that server's system.
		                	if (entry != null && entry.getKey() != null && !entry.getKey().isBGProxyServer()) { //remote call 
		                		Tuple2<Long, Boolean> tupl = SystemManager.getSystem(entry.getKey()).get().getRemainingFilesForRealTimeFileAdapterService(svc);
		                		// Once a server reports true, the flag stays true; later servers
		                		// only add to the count.
		                		remainingCount += tupl.getFirst();
		                		if(!isServiceRegisteredAndHasList)
		                			isServiceRegisteredAndHasList = tupl.getSecond();
		                	}
		                } catch(Exception ex) {
		                	// A server whose call fails adds nothing, and the loop moves on to the
		                	// next server.
		                	ex.printStackTrace();
		                }            
		            }
	        	}
	        }
    	} finally {
	        // The finally block writes the totals even if an exception ends the work early, so the
	        // service shows the sum gathered up to that point.
	        svc.setRemainingCount(String.valueOf(remainingCount));
	        svc.setIsExecuting(isServiceRegisteredAndHasList);
    	}
        
        return;
    }

    /**
     * get updated remaining file count based on actual files on cluster servers
     */
   @Override
   public Service getRemainingCount(Service svc) {
       
       // Same cluster sum as updateRemainingCount for one service, but it uses the call that also
       // returns an error text per server. Each server's own count is stored in the service's
       // cluster map, and the service is returned after its count, executing flag and error text
       // are set.
       long remainingCount = 0;
       boolean isServiceRegisteredAndHasList = false;
       String errMsg = "";
       try {
           if ("FILE".equalsIgnoreCase(svc != null ? svc.getAdapterType() : "")) {
               
               Map<ServerLoadStats, ActiveThreads> clusterThreads = SystemManager.getClusterActiveThreads();
               if(clusterThreads!=null && !clusterThreads.isEmpty()) {
                   for(Map.Entry<ServerLoadStats, ActiveThreads> entry : clusterThreads.entrySet()){
                
                    try {
                        if (entry != null && entry.getKey() != null && !entry.getKey().isBGProxyServer()) { //remote call 

                        	Tuple3<Long, Boolean, String> tupl = SystemManager.getSystem(entry.getKey()).get().getRemainingFilesForRealTimeFileAdapterServiceWithErrors(svc);
                            remainingCount += tupl.getFirst();
                            // Each server's count is keyed as "name(url)", so a later server with
                            // the same name and URL overwrites the earlier value.
                            svc.getClustrRemainingCount().put(entry.getKey().getName() + "(" + entry.getKey().getURL() + ")", "" + tupl.getFirst());
                            if(!isServiceRegisteredAndHasList)
                                isServiceRegisteredAndHasList = tupl.getSecond();
                            if(tupl.getThird()!=null && !tupl.getThird().isEmpty()) {
                            	// The separator goes only before the second and later messages.
                            	// Example: E1 from A(u1) and E2 from B(u2) give "E1  on
                            	// Server:A(u1)<br>E2  on Server:B(u2)".
                            	if (!errMsg.isEmpty()) errMsg += "<br>";
                            	errMsg += tupl.getThird() + "  on Server:" + entry.getKey().getName() + "(" + entry.getKey().getURL() + ")";
                            }                          
                            
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }               
               }            
           }
       } finally {
           // The error text stays empty when no server reported one or the service is not a FILE
           // service.
           svc.setRemainingCount(String.valueOf(remainingCount));
           svc.setIsExecuting(isServiceRegisteredAndHasList);
           svc.setErrMsg(errMsg);
       }
       
       return svc;
   }


    
    /**
     * Get BG Services to Adapters Home content page
     */
    @Override
    public Map getServicesAdapters(ArrayList _accounts, Locale locale) throws CommandExecutionException {
        // Builds the scheduled-services view per adapter, using the same qualifying test as
        // getServicesAdaptersByViews and the controller flag true. Every adapter is given its
        // group list and added to adaptsSvcList, even when the list is empty.
        long tm = System.currentTimeMillis();
        Map model = new HashMap();

        BridgeGateController bc = (BridgeGateController) BridgeGateController.getInstance();
        List<AdapterBase> abs = new ArrayList();
        // Adapters come from AdapterFactory's service adapter list, not from the controller's
        // adapter map that getPrtlExecAdapters walks.
        ArrayList adapters = AdapterFactory.getServiceAdapterList();
 
        Map<ServerLoadStats, ActiveThreads> clusterThreads = SystemManager.getClusterActiveThreads();

        for (Iterator itr = adapters.iterator(); itr.hasNext(); ) {   
            final AdapterBase ab = (AdapterBase) itr.next();
    		String adapType = (String) ab.getAdapterAttributeMap().get("ADAPTER_TYPE");
    		if(adapType==null || adapType.length()<1)
    			adapType = ab.getAdapterType();
    
	        List<WorkflowGroup> retWfgs = new ArrayList();            
	        for (Account _account : ((ArrayList<Account>) _accounts)) {
		        List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccAndAdaptTypeOptSvc(_account.getAccountName(), adapType, true);
	            for (WorkflowGroup wfg : wfGroups) {
	        		wfg = (WorkflowGroup) wfg.clone();
	        		
	        		WorkflowGroup svcsWFGrp = wfg.getWorkFlowGroupServicesOnly();
	        		final Map<String, Workflow> wfs = wfg.getWorkFlowMap();
	        		if (!wfs.isEmpty()) {
	        			HashMap<String, Workflow> wfmap = new HashMap();        			
	        			for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
	        				final Workflow wf = (Workflow) entrySet.getValue();
	        				Workflow svcWkflw = svcsWFGrp.getWorkflowByName(wf.getName());
	        				
                            // get services executable from Services to Adapters view 
	                        Service _service = wf.getService();
	                        if(_service==null)
	                        	_service = new Service();
	                        try {
	                        	if(_service.getAdapterType()==null || _service.getAdapterType().length()<1)
	                                _service.setAdapterType(adapType);
	                        } catch(Exception e) { 
	                        	//eat it
	                        }
	                        if(_service.getAccountName()==null || _service.getAccountName().length()<1)
	                            _service.setAccountName(wf.getWfGroup().getAccountName());
	                        if(_service.getWFGroup()==null || _service.getWFGroup().length()<1)
	                            _service.setWFGroup(wf.getWfGroup().getName());
	                        if(_service.getContainingWorkflow()==null || _service.getContainingWorkflow().length()<1)
	                            _service.setContainingWorkflow(wf.getName());
	                        if(_service.getName()==null)
	                            _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));                      	        				
	        				
	        				if(_service.getName()!=null &&
                                    LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName()))
	        					_service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
	        				wf.setService(_service);

	        				if(entrySet.getValue().hasServiceGetData() &&
	        				   !(LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName()) ||
	        				     LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
	        				     LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
	        				     LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) ||
	        				     LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) ||
	        				     LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName())
	        				   )) {

	                        	// As in the per-account view, a workflow absent from the
	                        	// services-only group is marked on-demand, gets its count
	                        	// refreshed, and is not added to the map.
	                        	if(svcWkflw==null) {
	                        		wf.setOnDemand(true);
	    						}
	                        	// update remaining count
	                        	try {
	                                updateRemainingCount(_service, clusterThreads);
		                        }
		                        catch(Exception ex) {
		                            ex.printStackTrace();
		                        }
	                        	
	        					if(svcWkflw!=null)
	        						wfmap.put(entrySet.getKey(), wf);
	        				}	     					
	        			}

	        			if (wfmap != null && wfmap.size() > 0) {
	        				wfg.setWorkFlowMap(wfmap);
	        				retWfgs.add(wfg);
	        			}
	        		}
	    		}
	        }

        	// Set and added even when retWfgs is empty.
        	ab.setWfGroups(retWfgs);
	        abs.add(ab);	        
        }

        model.put("adaptsSvcList", abs);
        if(Log.isDebug(this.getClass()))
        	Log.debug(this.getClass(),"getServicesAdapters(ArrayList , Locale) Time=" + (System.currentTimeMillis()-tm) + "\n\n");
        return model;
	}
    
    /**
     * get service status history
     */
    @Override
    public Map getServiceHistoryLog(Workflow _workflow, Locale locale) throws CommandExecutionException {

    	// Delegates with forceWebExecName false, so a service's existing name is kept.
    	return getServiceHistoryLog(_workflow, locale, false);
    }
    
    @Override
    public Map getServiceHistoryLog(Workflow _workflow, Locale locale, boolean forceWebExecName) throws CommandExecutionException {

        HashMap model = new HashMap();
        // Caps the number of log entries read, and is also passed to the page as wfMaxCnt.
        int maxCnt = 50;

        try {
            Service _service = _workflow.getService();
            if (_service == null)
                _service = new Service();
            if (_service.getAccountName() == null || _service.getAccountName().length() < 1)
                _service.setAccountName(_workflow.getWfGroup().getAccountName());
            if (_service.getWFGroup() == null || _service.getWFGroup().length() < 1)
                _service.setWFGroup(_workflow.getWfGroup().getName());
            if (_service.getContainingWorkflow() == null || _service.getContainingWorkflow().length() < 1)
                _service.setContainingWorkflow(_workflow.getName());
            // With forceWebExecName the name is replaced by the encoded web-executed key, so the
            // history is read for that name instead of the stored one.
            if (_service.getName() == null || forceWebExecName)
                _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));

            // get service history log
            _service.setSvcLogs(BridgegatePersister.getInstance().getServiceStatusLog(_service, maxCnt));
            // Localized only after the logs are read, so the lookup used the locale-independent
            // key.
            if (_service.getName() != null && (LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())))
                _service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
            _workflow.setService(_service);

            model.put("wfMaxCnt", String.valueOf(maxCnt));
            model.put("workflow", _workflow);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and rethrown wrapped, with the localized ERR_GET_SVC_HIST
            // text placed before the original message.
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_GET_SVC_HIST", locale) + e.getMessage(), e);
        }

        return model;
    }
    
    /**
     * On failure the error is logged at debug level and the empty map is returned, so the
     * on-demand views keep going with no history and keep no workflow.
     */
    public Map<String, List<ServiceLog>> getAllServiceHistoryLog() throws CommandExecutionException {

    	// The empty map is the value returned when the persister call throws.
    	Map<String, List<ServiceLog>> serviceLogs = new HashMap<String, List<ServiceLog>>(1);
        try {
            // get all service logs
        	serviceLogs = BridgegatePersister.getInstance().getAllLastServiceStatusLog();

         } catch (Exception e) {
            Log.debug(getClass(), "getAllServiceHistoryLog() ", e);
        }

        return serviceLogs;
    }

    /**
     * get real-time schedule executions
     */
    @Override
    public Map getRealTimeExec(String accountName, String wfGroup, Locale locale) throws CommandExecutionException {
        // Reads the real-time schedules for an account and workflow group, passing null as the
        // third argument, and returns them with status REAL_TIME.
        HashMap model = new HashMap();
        String status = "REAL_TIME";

        try {
            HashMap scheduleMap = BridgegatePersister.getInstance().getRealTimeScheduleMap(accountName, wfGroup, null);
            // The MAXLENGTHS entry holds three column lengths. They are copied to
            // SCHEDULE_TBL_LNGTH0 through 2, and the entry is removed so that SCHEDULES_MODEL
            // holds only schedules. A list with fewer than three items throws and is reported
            // through the wrapped exception.
            if (scheduleMap != null && scheduleMap.get("MAXLENGTHS") != null) {
                ArrayList lengths = (ArrayList) scheduleMap.get("MAXLENGTHS");
                model.put("SCHEDULE_TBL_LNGTH0", lengths.get(0));
                model.put("SCHEDULE_TBL_LNGTH1", lengths.get(1));
                model.put("SCHEDULE_TBL_LNGTH2", lengths.get(2));
                scheduleMap.remove("MAXLENGTHS");
            }
            model.put("SCHEDULES_MODEL", scheduleMap);
            model.put("SCHEDULE_STATUS", status);

        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) + e.getMessage(), e);
        }

        return model;
    }

    /**
     * Lists the JMS queues of every account the user may administer: ADMIN_RIGHTS covers all given
     * accounts, and Account Admin covers only those canAdminAccount allows. The caller's model is
     * filled under ACCOUNT_MSGQUELST and returned.
     */
    @Override
    public Map getMsgQueues(Map model, User user, ArrayList<Account> accounts, Locale locale) throws CommandExecutionException {

        // sort accounts in account id order
        Collections.sort(accounts, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // The caller's list is sorted in place. Ids compare as strings, so "10" sorts
                // before "9".
                Account a1 = (Account) o1;
                Account b2 = (Account) o2;
                String cmpr1 = new String(a1.getAccountId());
                String cmpr2 = new String(b2.getAccountId());
                return (cmpr1.compareTo(cmpr2));
            }

        });

        // get accounts and associated JMS message queues
        HashMap<String, ArrayList> msgQueMap = new HashMap();
        // Collects the rows of all permitted accounts in account order.
        ArrayList<MsgQueParams> accntMsgQueList = new ArrayList<MsgQueParams>();

        try {

            AdminPersister ap = AdminPersister.getInstance();

            for (Account account : accounts) {
                if (user.hasRight("ADMIN_RIGHTS") ||
                        (user.hasRight("Account Admin") && user.canAdminAccount(account.getAccountId()))) {
                    // Each map entry maps a queue name to a list whose first element is the queue
                    // id and whose second is the queue type.
                    msgQueMap = ap.getJMSMessageQueuesMap(account.getAccountId());
                    ArrayList<MsgQueParams> msgQueList = new ArrayList<MsgQueParams>();

                    for (Iterator<String> itr = msgQueMap.keySet().iterator(); itr.hasNext(); ) {
                        String msgQue = (String) itr.next();
                        ArrayList<String> msgQueArr = msgQueMap.get(msgQue);
                        // Entries with a null or empty queue name are skipped.
                        if (msgQue != null && msgQue.length() > 0) {
                            MsgQueParams msp = new MsgQueParams();
                            msp.setAccountId(account.getAccountId());
                            msp.setAccountName(account.getAccountName());
                            msp.setQueueName(msgQue);
                            msp.setQueueId(msgQueArr.get(0));
                            msp.setQueueType(msgQueArr.get(1));
                            msgQueList.add(msp);
                        }
                    }
                    // Each account's rows are sorted by queue name before being appended, so the
                    // whole list stays grouped in account order.
                    if (msgQueList != null && msgQueList.size() > 0) {

                        // sort msgQueParams in queue name order
                        Collections.sort(msgQueList, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                MsgQueParams a1 = (MsgQueParams) o1;
                                MsgQueParams b2 = (MsgQueParams) o2;
                                String cmpr1 = new String(a1.getQueueName());
                                String cmpr2 = new String(b2.getQueueName());
                                return (cmpr1.compareTo(cmpr2));
                            }

                        });

                        accntMsgQueList.addAll(msgQueList);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is wrapped using the same localized message key as the real-time
            // schedule command.
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) + e.getMessage(), e);
        }

        model.put("ACCOUNT_MSGQUELST", accntMsgQueList);

        return model;
    }

    @Override
    public Map delMsgQueue(Map model, User user, ArrayList<Account> accounts, Locale locale) throws CommandExecutionException {

        // QID and AID come from the request model; nothing is deleted unless both are non-empty.
        String msgQueId = (String) model.get("QID");
        String accountId = (String) model.get("AID");

        try {

            AdminPersister ap = AdminPersister.getInstance();

            for (Account account : accounts) {
                // Only the account whose id equals AID, and which the user may administer, gets
                // past this test; all other accounts are skipped.
                if (accountId == null || accountId.length() <= 0 || !accountId.equals(account.getAccountId()) ||
                        !(user.hasRight("ADMIN_RIGHTS") ||
                                (user.hasRight("Account Admin") && user.canAdminAccount(account.getAccountId())))
                        )
                    continue;
                else if (msgQueId != null && msgQueId.length() > 0 &&
                        isQueueOfAccount(ap, account.getAccountId(), msgQueId)) {

                    // Reached only when isQueueOfAccount finds the id among this account's queues,
                    // so a queue id belonging to another account is not deleted through this
                    // account.
                    ap.deleteJMSMessageQueue(msgQueId);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) + e.getMessage(), e);
        }

        return model;
    }

    @Override
    public Map newMsgQueue(Map model, User user, ArrayList<Account> accounts, MsgQueParams form, Locale locale) throws CommandExecutionException {

        // The AID read here is replaced at once by the id the persister finds for the form's
        // account name, so the form decides the target account.
        String accountId = (String) model.get("AID");

        try {

            AdminPersister ap = AdminPersister.getInstance();
            accountId = ap.getAccountIdForAccountName(form.getAccountName());

            for (Account account : accounts) {
                // Same rights filter as delMsgQueue: the account must match the looked-up id, and
                // the user must be able to administer it.
                if (accountId == null || accountId.length() <= 0 || !accountId.equals(account.getAccountId()) ||
                        !(user.hasRight("ADMIN_RIGHTS") ||
                                (user.hasRight("Account Admin") && user.canAdminAccount(account.getAccountId())))
                        )
                    continue;

                String msgQueName = form.getQueueName();
                String msgQueType = form.getQueueType();

                // The account id, queue name and queue type must all be non-empty before
                // validation is tried.
                if (accountId != null && accountId.length() > 0 &&
                        msgQueName != null && msgQueName.length() > 0 &&
                        msgQueType != null && msgQueType.length() > 0) {

                    ArrayList tempErrors = null;
                    // Validator receives a null error list and returns the errors it found; any
                    // error skips the add for this account.
                    tempErrors = Validator.validateMsgQue(tempErrors, msgQueType, msgQueName, account);

                    if (tempErrors != null && tempErrors.size() != 0)
                        continue;
                    else {
                        // The destination is added under the account id resolved from the form's
                        // account name.
                        ap.addJMSMessageDestination(msgQueType, msgQueName, accountId);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) + e.getMessage(), e);
        }

        return model;
    }

    @Override
    public Map modMsgQueues(Map model, User user, ArrayList<Account> accounts, MsgQueParams form, Locale locale) throws CommandExecutionException {

        // Each submitted row carries its own account id and is applied only to the matching
        // account that the user may administer.
        ArrayList<MsgQueParams> msgQueList = (ArrayList<MsgQueParams>) form.getMsgQueParamsList();

        try {

            AdminPersister ap = AdminPersister.getInstance();
            for (MsgQueParams msgQueParams : msgQueList) {

                String accountId = msgQueParams.getAccountId();

                for (Account account : accounts) {

                    if (accountId == null || accountId.length() <= 0 || !accountId.equals(account.getAccountId()) ||
                            !(user.hasRight("ADMIN_RIGHTS") ||
                                    (user.hasRight("Account Admin") && user.canAdminAccount(account.getAccountId())))
                            )
                        continue;

                    String msgQueId = msgQueParams.getQueueId();
                    String msgQueName = msgQueParams.getQueueName();
                    String msgQueType = msgQueParams.getQueueType();

                    // A row needs a non-empty id, name and type, plus a queue id that
                    // isQueueOfAccount finds among the account's queues.
                    if (msgQueId != null && msgQueId.length() > 0 &&
                            msgQueName != null && msgQueName.length() > 0 &&
                            msgQueType != null && msgQueType.length() > 0 &&
                            isQueueOfAccount(ap, account.getAccountId(), msgQueId)) {

                        ArrayList tempErrors = null;
                        // A row that fails validation is skipped, and the remaining rows are still
                        // processed.
                        tempErrors = Validator.validateMsgQue(tempErrors, msgQueType, msgQueName, account);

                        if (tempErrors != null && tempErrors.size() != 0)
                            continue;
                        else {
                            // Rewrites the name and type of the queue with this id.
                            ap.modifyJMSMessageQueue(msgQueId, msgQueName, msgQueType);
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) + e.getMessage(), e);
        }

        return model;
    }

    /**
     * Returns true when any queue of the account has the given id as its first element. A null
     * map, or only null or empty entries, gives false. msgQueId must not be null, because equals
     * is called on it.
     */
    private boolean isQueueOfAccount(AdminPersister ap, String accountId, String msgQueId) throws Exception {
        HashMap<String, ArrayList> queues = ap.getJMSMessageQueuesMap(accountId);
        if (queues == null)
            return false;
        for (ArrayList queue : queues.values()) {
            if (queue != null && !queue.isEmpty() && msgQueId.equals(queue.get(0)))
                return true;
        }
        return false;
    }


}
