/*
 * Serves the web tier's schedule, calendar and queue screens by delegating each call to the
 * scheduler EJB, persisters or controller singleton fetched at call time, and shaping the results
 * into model maps under fixed keys such as SCHEDULE_MODEL, SCHEDULES_MODEL, QUEUE_LIST and
 * VALIDATION_ERRORS. Validation messages that the scheduler returns as strings are collected into
 * a list, and that list is put into the model only when it is non-empty. Depending on the method,
 * thrown failures are either wrapped into CommandExecutionException with a localized message or
 * only logged. Adding or modifying a schedule always ends with updateScheduleArchive, which
 * archives the schedule's template XML, records its revision in Java preferences, and then asks
 * the system to refresh workflows and re-check disabled services and schedules. Queue removals
 * mark transactions, workflows and items as removed from the queue, pausing queued-workflow
 * reprocessing around the change and resuming it in finally blocks.
 */
package com.norsalor.bridgegate.web4.schedule.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.schedule.AccountQueueList;
import com.norsalor.bridgegate.web4.schedule.QueueManager;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Holds no fields, so no state is kept between requests and every method looks up its
 * collaborators on each call.
 */
public class ScheduleServiceImpl implements IScheduleService
{
    /**
     * @see com.norsalor.bridgegate.web4.schedule.svc.IScheduleService#addSchedule(java.util.Map, com.norsalor.bridgegate.scheduler.Schedule, java.util.Locale)
     */
    @Override
    public Map addSchedule( Map model, Schedule schedule, Locale locale ) throws CommandExecutionException
    {
        // Collects the scheduler's validation message; the list stays empty when addSchedule
        // returns null or an empty string, and only a non-empty list triggers the model entries
        // below.
        ArrayList errors = new ArrayList();

        try
        {
            IScheduler scheduler = SystemManager.getSchedulerEJB();

            String wfGroup = schedule.getWfGroup();

            // A group value of the form "account/group" is reduced to the part after the slash and
            // written back onto the schedule before it is sent, e.g. "acct1/orders" becomes
            // "orders"; a value with no slash, or with two or more slashes such as "a/b/c", is
            // passed through unchanged.
            if( wfGroup != null )
            {
                String[] splitGroup = wfGroup.split( "/" );
                if ( splitGroup.length == 2 )
                {
                    wfGroup = splitGroup[1];
                    schedule.setWfGroup( wfGroup );
                }
            }

            // The scheduler reports validation problems as a returned string rather than an
            // exception; exceptions from the lookup or the call are wrapped below with the
            // schedule's key string appended to the localized message.
            String error = scheduler.addSchedule( schedule );

            if ( (error != null) && (error.length() > 0) )
            {
                errors.add( error );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_SAVING_SCHEDULE_", locale ) + schedule.getKeyString(), e );
        }
        finally
        {
            // the archive is updated even when adding the schedule failed
            updateScheduleArchive( schedule );
        }

        // On a validation error the submitted schedule is put back under SCHEDULE_MODEL together
        // with the messages so the caller can redisplay the form; on success the model is returned
        // unchanged.
        if ( errors.size() > 0 )
        {
            model.put( "SCHEDULE_MODEL", schedule );
            model.put( "VALIDATION_ERRORS", errors );
        }

        return (model);
    }

    @Override
    public Map getSchedule( Map model, Account account, String scheduleName, String wfGroup, Locale locale ) throws CommandExecutionException
    {
        // Builds a lookup probe from account name, workflow group and schedule name; the
        // scheduler's returned schedule replaces this probe and is what ends up in the model.
        Schedule schedule = new Schedule();

        try
        {
            schedule.setAccountName( account.getAccountName() );
            schedule.setWfGroup( wfGroup );
            schedule.setName( scheduleName );

            schedule = SystemManager.getSchedulerEJB().getSchedule( schedule );
        }
        catch( Exception e )
        {
            // Any failure, including a null account, surfaces as a CommandExecutionException
            // carrying the localized retrieval message.
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_EXC_RETRIEVING_THE_SCHED", locale ) );
        }
        model.put( "SCHEDULE_MODEL", schedule );

        return (model);
    }

    @Override
    public ArrayList<Schedule> getSchedulesForAccountSorted( String accountName ) throws CommandExecutionException
    {
        // Starts as an empty list, so when the scheduler call fails the error is logged and the
        // caller receives an empty list instead of an exception.
        ArrayList<Schedule> schedules = new ArrayList<Schedule>();
        try
        {
        	IScheduler scheduler = SystemManager.getSchedulerEJB();
        	schedules = scheduler.getAccountScheduleNames( accountName );
        }
        catch( Exception e )
        {
            Log.error( this.getClass(), e );
        }
        return schedules;
    }
    
    @Override
    public ArrayList getSchedNamesForAccountSorted( String accountName ) throws CommandExecutionException
    {
        // Reduces the scheduler's account schedule list to plain names, keeping the order in which
        // the scheduler returned them; if an exception occurs midway, the names collected so far
        // are returned after logging.
        ArrayList scheduleNames = new ArrayList<String>();
        try
        {
        	IScheduler scheduler = SystemManager.getSchedulerEJB();
        	ArrayList schedules = scheduler.getAccountScheduleNames( accountName );
            Iterator schItr = schedules.iterator();
            while(schItr.hasNext())
            {
            	Schedule sched = (Schedule)schItr.next();
            	String schedName = sched.getName();
            	scheduleNames.add(schedName);
            }            	            
        }
        catch( Exception e )
        {
            Log.error( this.getClass(), e );
        }
        return scheduleNames;
    }    

    @Override
    public org.quartz.Calendar getCalendar( String accountName, String calendarName, Locale locale ) throws CommandExecutionException
    {
    	// Delegates to the scheduler by account and calendar name and returns its result directly;
    	// any exception becomes a CommandExecutionException with the shared retrieval message key.
    	org.quartz.Calendar cal = null;
        try
        {
        	IScheduler scheduler = SystemManager.getSchedulerEJB();
        	cal=scheduler.getCalendar(accountName, calendarName);
            return cal;
        }
        catch( Exception e )
        {
            throw new CommandExecutionException(  LocalizedText.getLocalizedString( "ERR_EXC_RETRIEVING_THE_SCHED", locale ) ) ;
        }
    }
    
    @Override
    public void addOrReplaceCalendar( String accountName, String calendarName, org.quartz.Calendar cal, Locale locale ) throws CommandExecutionException
    {
        // Hands the Quartz calendar to the scheduler for the given account and name; any failure
        // is reported with the same retrieval message key that the read methods use.
        try
        {
        	IScheduler scheduler = SystemManager.getSchedulerEJB();
        	scheduler.addOrReplaceCalendar(accountName, calendarName, cal);
        }
        catch( Exception e )
        {
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_EXC_RETRIEVING_THE_SCHED", locale ) ) ;
        }    	
    }
    
    @Override
    public boolean deleteCalendar( String accountName, String calendarName, Locale locale ) throws CommandExecutionException
    {
    	// Returns the scheduler's boolean result directly; the false initial value is never
    	// returned on failure, because failures throw instead.
    	boolean result = false;
        try
        {
        	IScheduler scheduler = SystemManager.getSchedulerEJB();
        	result = scheduler.deleteCalendar(accountName, calendarName);
            return result;
        }
        catch( Exception e )
        {
            throw new CommandExecutionException(  LocalizedText.getLocalizedString( "ERR_EXC_RETRIEVING_THE_SCHED", locale ) ) ;
        }    	
    }    
    @Override
    public List<ScheduleCalendar> getCalendars( String accountName, Locale locale ) throws CommandExecutionException
    {
        // Lists the account's schedule calendars from the scheduler; the empty initial list is
        // replaced by the scheduler's result and is never returned, since a failure throws.
        List<ScheduleCalendar> cals = new ArrayList<ScheduleCalendar>();
        try
        {
        	IScheduler scheduler = SystemManager.getSchedulerEJB();
        	cals=scheduler.getCalendars(accountName);
            return cals;
        }
        catch( Exception e )
        {
            throw new CommandExecutionException(  LocalizedText.getLocalizedString( "ERR_EXC_RETRIEVING_THE_SCHED", locale ) ) ;
        }
    }    
    
    
    /**
     * @param model
     * @param _accounts ArrayList<Account>
     * @param status String
     * @return model
     * @throws CommandExecutionException
     */
    @Override
    public Map getSchedules( Map model, ArrayList<Account> _accounts, String wfGroup, String status, String sort, Locale locale ) throws CommandExecutionException
    {
        // Receives one account's schedules per iteration, keyed by whatever the scheduler groups
        // them under, plus an optional MAXLENGTHS entry; it is cleared at the end of each account
        // so that keys from one account never leak into the next.
        HashMap<String, List<Schedule>> scheduleMap = new HashMap<String, List<Schedule>>();
        // Flattens the schedules of every account and key into one list, in account order and then
        // in the map's key iteration order, for SCHEDULES_MODEL.
        ArrayList allSch = new ArrayList();
        try
        {
            IScheduler scheduler = SystemManager.getSchedulerEJB();

            for( Account _account : _accounts )
            {
                // The group-specific query runs only when wfGroup is non-null and not "ALL"; a
                // null group or "ALL" falls through to the account-wide query with both boolean
                // flags set to true.
                if ( (wfGroup != null) && ((wfGroup == null) || !"ALL".equals( wfGroup )) )
                {
                    scheduleMap.putAll( scheduler.getWfGroupSchedules( _account.getAccountName(), wfGroup, status, sort, true ) );
                }
                else
                {
                    scheduleMap.putAll( scheduler.getAccountSchedules( _account.getAccountName(), status, sort, true, true ) );
                }

                // MAXLENGTHS carries at least three values that become the table column length
                // entries; it is removed before iterating so that every remaining value can be
                // cast to a schedule list. With several accounts, each account that returns it
                // overwrites these model entries, so the last one wins.
                if( (scheduleMap != null) && (scheduleMap.get( "MAXLENGTHS" ) != null) )
                {
                    ArrayList lengths = (ArrayList)scheduleMap.get( "MAXLENGTHS" );
                    model.put( "SCHEDULE_TBL_LNGTH0", lengths.get( 0 ) );
                    model.put( "SCHEDULE_TBL_LNGTH1", lengths.get( 1 ) );
                    model.put( "SCHEDULE_TBL_LNGTH2", lengths.get( 2 ) );
                    scheduleMap.remove( "MAXLENGTHS" );
                }
                Iterator itr = scheduleMap.keySet().iterator();
                while( itr.hasNext() )
                {
                    String key = (String)itr.next();
                    ArrayList<Schedule> al = (ArrayList<Schedule>)scheduleMap.get( key );
                    
                    //get the active threads of every server in the cluster
                    Map<ServerLoadStats, ActiveThreads> clusterThreads = SystemManager.getClusterActiveThreads();
                    
                    for( Schedule sched : al )
                    {
                        try
                        {
                            if (clusterThreads != null && !clusterThreads.isEmpty()) {
                                updateRemainingCount(sched, clusterThreads);
                            }

                        }
                        catch( Exception ex )
                        {
                            //not a big deal if we can't get running schedule information
                            ex.printStackTrace();
                        }
                        // Each schedule is added whether or not its remaining count could be
                        // updated.
                        allSch.add( sched );
                    }
                }
                scheduleMap.clear();
            }
        }
        catch( java.rmi.RemoteException re )
        {
            // A RemoteException from the EJB is caught before the general handler so that it gets
            // its own message key; both handlers append the exception message to the localized
            // text.
            re.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "REMOTE_EXCEPTION_ADMIN_SCHEDULES_CMD_", locale ) + re.getMessage(), re );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "EXCEPTION_ADMIN_SCHEDULES_CMD_", locale ) + e.getMessage(), e );
        }

        // Only reached when every account was processed; a failure in any account throws and
        // discards the partial list.
        model.put( "SCHEDULES_MODEL", allSch );
        
        return (model);
    }
    
    /**
     * Asks every server in the cluster map how many files remain for the schedule and whether the
     * schedule is registered there, then writes the totals onto the schedule.
     */
    void updateRemainingCount(Schedule sched, Map<ServerLoadStats, ActiveThreads> clusterThreads) {
        // The count is summed over servers and the executing flag is OR-ed: servers returning (3,
        // false) and (2, true) give a remaining count of "5" and isExecuting true.
        long remainingCount = 0;
	        boolean isScheduleRegisteredAndHasList = false;
	        Tuple2<Long, Boolean> tupl = null;
	        try {
	            if (clusterThreads != null && !clusterThreads.isEmpty()) {
	                
	                for (Map.Entry<ServerLoadStats, ActiveThreads> entry : clusterThreads.entrySet()) {
	                    // A failure on one server, whether in looking up its system or in querying
	                    // it, is printed and skipped, so that server's files are not counted and
	                    // the loop moves on to the next server.
	                    try {
	                        ISystem system = SystemManager.getSystem(entry.getKey()).get();
	                        tupl = system.getRemainingFilesForSchedule(sched);
	                        remainingCount += tupl.getFirst();//get the first element for value
	                        
	                        if (isScheduleRegisteredAndHasList == false) {
	                            //Once true, always true for this schedule
	                            isScheduleRegisteredAndHasList = tupl.getSecond();//get second element for boolean status
	                        }
	                        
	                    }catch(Exception ex) {
                            ex.printStackTrace();
                            //no error notification is needed
                        }
                    }
            }
        }
        finally {
            // The finally block writes the values even if the loop was cut short, so the schedule
            // gets a count, "0" when no server answered.
            sched.setRemainingCount(String.valueOf(remainingCount));
            sched.setIsExecuting(isScheduleRegisteredAndHasList);
        }
    }
    
    @Override
    public List<String> getWfGroupNamesForAccountSorted(String accountName, Locale locale) throws CommandExecutionException
    {
    	// Returns an empty list after logging when the controller lookup fails, so callers receive
    	// no exception from this method.
    	List<String> wfGroupsForAccount = new ArrayList<String>();
        try
        {
            wfGroupsForAccount = BridgeGateController.getInstance().getWfGroupNamesForAccountSorted(accountName);
        }
        catch( Exception e )
        {
            Log.error( this.getClass(), e );
        }
        return wfGroupsForAccount;
    }    
    
    @Override
    public ArrayList getWorkflowsForAccountSorted( String accountName, Locale locale )
    {
        ArrayList workflowsForAccount = new ArrayList();
        // refreshWfGroupMap returns groups keyed as "account/group"; every key must contain a
        // slash, otherwise substring with index -1 throws out of this method.
        Map<String, WorkflowGroup> workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
        ArrayList wfGroupList = new ArrayList();
        Iterator itr = workflowGroups.keySet().iterator();
        while(itr.hasNext())
        {
            String key = (String)itr.next();
            String workflowAccount = key.substring( 0, key.indexOf( "/" ) );
            // Account names are compared ignoring case, so the key "ACCT1/orders" matches
            // accountName "acct1".
            if( accountName.toLowerCase().equals( workflowAccount.toLowerCase() ) )
            {
                wfGroupList.add( key );
            }
        }
        // Keys are sorted as strings, so groups appear in key order; within each group the
        // workflows follow the order of getWorkFlowsSorted.
        Collections.sort( wfGroupList );
        Iterator itr1 = wfGroupList.iterator();
        while(itr1.hasNext())
        {
            String wfGroupName = (String)itr1.next();
            WorkflowGroup workflowGroup = (WorkflowGroup)workflowGroups.get( wfGroupName );
            Map<String, Workflow> workflows = workflowGroup.getWorkFlowMap();
            // getWorkFlowsSorted yields workflow names that are looked up in the group's workflow
            // map; a name absent from that map adds null to the result.
            ArrayList list = workflowGroup.getWorkFlowsSorted();
            Iterator it2 = list.iterator();
            while( it2.hasNext() )
            {
                String key2 = (String)it2.next();
                Workflow workflow = workflows.get(key2);
                workflowsForAccount.add( workflow );
            }
        }
        return workflowsForAccount;

    }
    
    @Override
    public Map getSystemSchedules( Map model, Locale locale ) throws CommandExecutionException
    {
        // Replaced by the scheduler's list on success; both exception kinds throw, so the
        // filtering below always works on the scheduler's result.
        List<Schedule> systemSch = new ArrayList<Schedule>(1);

        try
        {
            systemSch = SystemManager.getSchedulerEJB().getSystemSchedules();
        }
        catch( java.rmi.RemoteException re )
        {
            re.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "REMOTE_EXCEPTION_ADMIN_SCHEDULES_CMD_", locale ) + re.getMessage(), re );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "EXCEPTION_ADMIN_SCHEDULES_CMD_", locale ) + e.getMessage(), e );
        }
        // remove Tracking Report History Purge schedule if showTrackingReports flag set to false
        if( !BridgeGateController.getInstance().isShowTrackingReports )
        {
            // Matches the schedule name exactly and case-sensitively; the unfiltered list is kept
            // when the controller flag is true.
            List<Schedule> filtered = systemSch.stream()
                    .filter( s -> !s.getName().equals( "Tracking Report History Purge" ) )
                    .collect( Collectors.toList() );
            model.put("SYSTEM_SCHEDULE_MODEL", filtered);
        }
        else
        {
            model.put( "SYSTEM_SCHEDULE_MODEL", systemSch );
        }
        return (model);
    }

    /**
     * @see com.norsalor.bridgegate.web4.schedule.svc.IScheduleService#modifySchedule(java.util.Map, com.norsalor.bridgegate.scheduler.Schedule, java.util.Locale)
     */
    @Override
    public Map modifySchedule( Map model, Schedule schedule, Locale locale ) throws CommandExecutionException
    {

        // Unlike addSchedule, a failure from the scheduler is only logged, so the caller sees no
        // exception and no validation message; the archive update in finally still runs.
        ArrayList errors = new ArrayList();

        try
        {
            IScheduler scheduler = SystemManager.getSchedulerEJB();

            String error = scheduler.setSchedule( schedule );

            if ( (error != null) && (error.length() > 0) )
            {
                errors.add( error );
            }
        }
        catch( Exception e )
        {
            Log.error( this.getClass(), e );
        }
        finally
        {
            // The archive is refreshed on every path, including when setSchedule returned a
            // validation error.
            updateScheduleArchive( schedule );
        }

        // Only the messages are put into the model here; unlike addSchedule, the schedule itself
        // is not.
        if ( errors.size() > 0 )
        {
            model.put( "VALIDATION_ERRORS", errors );
        }
        return (model);
    }

    /**
     * Replaces each non-overlapping occurrence of sFind from left to right: replace("a//b", "//",
     * "/") gives "a/b", while "a///b" gives "a//b" because the scan resumes after the first match.
     * sFind must be non-empty, otherwise iStart never advances.
     */
    private static String replace( String sIn, String sFind, String sReplace )
    {

        int iFindLength = sFind.length();

        StringBuffer sbNew = new StringBuffer();

        int iStart = 0;
        int iNext = 0;

        while( (iNext = sIn.indexOf( sFind, iStart )) != -1 )
        {
            sbNew.append( sIn.substring( iStart, iNext ) + sReplace );
            iStart = iNext + iFindLength;
        }

        sbNew.append( sIn.substring( iStart ) );

        return (sbNew.toString());
    }

    /**
     * Archives the schedule's template XML under a path built from account, group and schedule
     * name, records the revision in Java preferences, then asks the system to refresh workflows
     * and re-check disabled services and schedules.
     */
    public void updateScheduleArchive( Schedule sched )
    {

        // Failures in the template, archive and preferences steps are logged locally, and the
        // later steps still run; an exception anywhere else, including a CommandExecutionException
        // thrown after a failed refresh or check, ends the method in the outer catch, which only
        // logs it, so callers never see an exception.
        try
        {
            String node;
            // Formatted with the default locale and time zone; the result is only stored as the
            // DATE preference below.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "MMM dd, yyyy hh:mma" );
            String date = dateFormat.format( new Date() );

            node = "[not known]";
            // With "\" as the separator, account "acct1", group "orders" and name "daily" give
            // "acct1\orders\schedules\daily.xml", which the normalization below turns into
            // "acct1/orders/schedules/daily.xml".
            String scheduleName = sched.getAccountName() + java.io.File.separator + sched.getWfGroup() + java.io.File.separator + "schedules" + java.io.File.separator
                + sched.getName() + ".xml";
            String fileName = scheduleName;

            String fileDataStr = "";

            String userName = sched.getLastModBy();

            String clientRevisionId = sched.getRevisionId();
            // The revision id must parse as a long; a null or non-numeric value throws here and,
            // through the outer catch, skips archiving, the preferences update and the workflow
            // refresh.
            long revId = Long.parseLong(clientRevisionId);
            
            // Derived as one less than the client's revision, e.g. "5" gives "4"; this value is
            // used only in log messages and is overwritten by the stored preference value further
            // down.
            String serverRevisionId = String.valueOf(revId - 1);

            if ( fileName != null )
            {
                node = fileName;
                // Backslashes become forward slashes and doubled slashes are collapsed, so the
                // same schedule maps to the same archive node and preference path whichever file
                // separator the server uses.
                node = node.replace( '\\', '/' );

                node = replace( node, "//", "/" );
            }

            try
            {
                com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance maintY = new ScheduleTemplateMaintenance();

                // If reading the template fails, the exception is logged at info level and
                // fileDataStr keeps its initial value, so the archive and preference steps below
                // still run.
                fileDataStr = maintY.getTemplateXML( sched );
                com.norsalor.util.log.Log.debug( this.getClass(), " Getting raw schedule xml file: " + node );

            }

            catch( Exception e )
            {
                com.norsalor.util.log.Log.info( this.getClass(), " Exception Getting raw schedule xml file: " + node );
            }

            if ( (fileDataStr != null) && (node != null) )
            {
                try
                {
                    com.norsalor.oam.TemplateArchiveManager tam = new com.norsalor.oam.TemplateArchiveManager();
                    String comment = "This Schedule was edited by User: " + sched.getLastModBy() + " via the Portal.";

                    // The archive entry is keyed by the normalized node path and carries the
                    // last-modifying user, the client revision id and a fixed comment naming that
                    // user; the fifth argument is passed as null.
                    tam.archiveTemplate( node, fileDataStr, userName, clientRevisionId, null, comment );

                    com.norsalor.util.log.Log.debug( this.getClass(), " Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId + " for node: "
                        + node );
                }
                catch( Exception e )
                {
                    com.norsalor.util.log.Log.info( this.getClass(), " Exception Updating template archive revision id from: " + serverRevisionId + " to : "
                        + clientRevisionId + " for node: " + node );
                }

                // Also keep the schedule revision id in the preferences registry.
                try
                {
                    // Prefixes the node with "/bridgegate" to make the preferences path absolute:
                    // "acct1/orders/schedules/daily.xml" becomes
                    // "/bridgegate/acct1/orders/schedules/daily.xml", and the whole path is
                    // lowercased before the lookup.
                    if ( node.startsWith( "/" ) )
                    {
                        node = "/bridgegate" + node;
                    }
                    else
                    {
                        node = "/bridgegate/" + node;
                    }
                    java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node( node.toLowerCase() );
                    // Reads the previously stored revision, "?" when none exists, only for the log
                    // line, then overwrites REVISION_ID, USERNAME and DATE with the current
                    // values.
                    serverRevisionId = prefs.get( "REVISION_ID", "?" );
                    prefs.put( "REVISION_ID", ("" + clientRevisionId) );
                    prefs.put( "USERNAME", ("" + userName) );
                    prefs.put( "DATE", ("" + date) );
                    
                    com.norsalor.util.log.Log.debug( this.getClass(), " Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId + " for node: "
                        + node );
                }
                catch( Exception e )
                {
                    com.norsalor.util.log.Log.info( this.getClass(), " Exception Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId + " for node: "
                        + node );
                }
            }
            // The three system calls run in this order; a failure in one throws, the outer catch
            // logs it, and the later checks are skipped for this save.
            try
            {
                SystemManager.getSystem().refreshWorkflows();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_REFRESH_WORKFLOWS" ) );
            }

            try
            {
                SystemManager.getSystem().checkDisabledServices();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_CHECKING_DISABLED_SVCS" ) );
            }

            try
            {
                SystemManager.getSystem().checkDisabledSchedules();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_CHECKING_DISABLED_SCHEDS" ) );
            } 

        }
        catch( Throwable th )
        {
            com.norsalor.util.log.Log.info( this.getClass(), " Exception Updating template archive for:" + sched );
        }
    }

    /**
     * @param locale Locale
     * @return boolean
     * @throws CommandExecutionException
     */
    @Override
    public boolean startBridgeGateScheduler( Locale locale ) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            // The controller flag is set before the scheduler EJB is told, so if an EJB call
            // fails, the controller already reports the scheduler as enabled while the exception
            // is thrown to the caller.
            BridgeGateController.setBridgeGateSchedulerEnabled( true );
            IScheduler scheduler = SystemManager.getSchedulerEJB();
            scheduler.setBridgeGateSchedulerEnabled( true );
            scheduler.startBridgeGateScheduler();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "EXCEPTION_SCHEDULER_ENABLE_", locale ) + e.getMessage(), e );
        }
        return success;
    }

    /**
     * @param locale Locale
     * @return boolean
     * @throws CommandExecutionException
     */
    @Override
    public boolean stopBridgeGateScheduler( Locale locale ) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            // Mirrors startBridgeGateScheduler, with both flags set to false before the scheduler
            // is stopped.
            BridgeGateController.setBridgeGateSchedulerEnabled( false );
            IScheduler scheduler = SystemManager.getSchedulerEJB();
            scheduler.setBridgeGateSchedulerEnabled( false );
            scheduler.stopBridgeGateScheduler();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "EXCEPTION_SCHEDULER_DISABLE_", locale ) + e.getMessage(), e );
        }
        return success;
    }

    @Override
    public Map setStatusForAccountSchedules( Map model, String scheduleAction, String wfGroup, String selectedAccountName, Locale locale ) throws CommandExecutionException
    {
        ArrayList errors = new ArrayList();
        boolean setRunning = true;
        // Only "SCHEDULE_INACTIVE" turns schedules off; "SCHEDULE_ACTIVE" and any other action,
        // including null, leave setRunning true.
        if ( "SCHEDULE_INACTIVE".equals( scheduleAction ) )
        {
            setRunning = false;
        }
        else if ( "SCHEDULE_ACTIVE".equals( scheduleAction ) )
        {
            setRunning = true;
        }

        try
        {
            IScheduler scheduler = SystemManager.getSchedulerEJB();
            // The scheduler receives null for "ALL"; any other value, including null itself, is
            // passed as given.
            if ( (wfGroup != null) && ("ALL".equals( wfGroup )) )//All Workflow Groups
            {
                errors = scheduler.setStatusForAccountSchedules( selectedAccountName, null, setRunning );
            }
            else
            {
                errors = scheduler.setStatusForAccountSchedules( selectedAccountName, wfGroup, setRunning );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_SCHED_OCC_SETTING_SCHED_STAT", locale ) + e.getMessage(), e );
        }

        if ( errors.size() > 0 )
        {
            model.put( "VALIDATION_ERRORS", errors );
        }

        // The requested action is echoed back under SCHEDULE_STATUS whether or not errors were
        // returned.
        model.put( "SCHEDULE_STATUS", scheduleAction );

        return (model);
    }
    
    @Override
    public Map setStatusForSchedule( Map model, Schedule schedule, boolean status, Locale locale ) throws CommandExecutionException
    {
        ArrayList errors = new ArrayList();
        
        try
        {
            // Failures are logged rather than thrown, so a failed status change leaves the model
            // without VALIDATION_ERRORS; only a non-empty returned message is recorded.
            IScheduler scheduler = SystemManager.getSchedulerEJB();
            String error = scheduler.setStatusForSchedule( schedule, status );
            
            if ( ((error != null) && (error.length() > 0)) )
            {
                errors.add( error );
            }
        }
        catch( Exception e )
        {
            Log.error( this.getClass(), e );
        }
        
        if ( errors.size() > 0 )
        {
            model.put( "VALIDATION_ERRORS", errors );
        }
        
        return (model);
    }

    @Override
    public Map removeSchedule( Map model, Schedule schedule, Locale locale ) throws CommandExecutionException
    {
        ArrayList errors = new ArrayList();
        try
        {
            // A returned message is a validation error kept in the model; an exception is instead
            // thrown with the schedule's key string appended.
            IScheduler scheduler = SystemManager.getSchedulerEJB();
            String error = scheduler.removeSchedule( schedule );
            if ( (error != null) && (error.length() > 0) )
            {
                errors.add( error );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_SAVING_SCHEDULE_", locale ) + schedule.getKeyString(), e );
        }
        if ( errors.size() > 0 )
        {
            model.put( "VALIDATION_ERRORS", errors );
        }
        return (model);
    }

    @Override
    public Map queManagerList( ArrayList<Account> accounts, Locale locale ) throws CommandExecutionException
    {
        Map model = new HashMap();
        QueueManager queueManager = new QueueManager();
        Account account = null;

        try
        {
            // With more than one account, queue totals are counted across all accounts; with
            // exactly one, only that account's queues are counted. An empty list fails at get(0)
            // and is reported as a CommandExecutionException.
            if ( accounts.size() > 1 )
            {
                queueManager.incrementInboundQueue();
                queueManager.incrementOutboundQueue();
            }
            else
            {
                account = accounts.get( 0 );
                queueManager.incrementInboundQueue( account );
                queueManager.incrementOutboundQueue( account );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "EXCEPTION_ITEMS_GET_QUEUED_", locale ) + e.getMessage(), e );
        }

        // Both entries are read from the QueueManager after the counting calls above have filled
        // it.
        AccountQueueList accountQueueList = queueManager.getAccountQueueList();
        model.put( "QUEUE_LIST", accountQueueList );
        model.put( "QUEUE_MAP", queueManager.getQueueMap() );

        return model;
    }

    @Override
    public Map getScheduleQueue(  String queueType, Locale locale ) throws CommandExecutionException
    {
        Map model = new HashMap();
        Map schedMap = null;
        String displayType = null;

        try
        {
            // queueType is matched ignoring case; a value other than SCHEDULED or RUNNING leaves
            // both model entries null, and a null queueType fails and is reported through the
            // general handler.
            if ( queueType.equalsIgnoreCase( "SCHEDULED" ) )
            {
                schedMap = SystemManager.getSchedulerEJB().getQueuedSchedulesMap();
                // The display label is looked up without the locale argument, unlike the error
                // messages in this method.
                displayType = LocalizedText.getLocalizedString( "QUEUED_SCHEDULES" );
            }
            else if ( queueType.equalsIgnoreCase( "RUNNING" ) )
            {
                schedMap = SystemManager.getSchedulerEJB().getRunningSchedulesMap();
                displayType = LocalizedText.getLocalizedString( "RUNNING_SCHEDULES" );
            }
        }

        catch( java.rmi.RemoteException re )
        {
            re.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "REMOTE_EXCEPTION_SCHEDULES_CMD_", locale ) + re.getMessage(), re );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "EXCEPTION_ADMIN_CMD_", locale ) + e.getMessage(), e );
        }

        model.put( "SCHEDULE_PROCESS_MODEL", schedMap );
        model.put( "DISPLAY_TYPE", displayType );

        return model;
    }

    @Override
    public Map dispScheduleProcess(  ArrayList<Account> accounts, Map scheduleProcessMap, Locale locale ) throws CommandExecutionException
    {
        Map model = new HashMap();

        // Filters the process map for the accounts in view: with several accounts every entry is
        // copied; with one, an entry is kept only if the account parsed from its key matches that
        // account ignoring case, and keys without an account are dropped.
        HashMap scheduleProcessMapForAccount = new HashMap();

        String key = "";
        Iterator itr = scheduleProcessMap.keySet().iterator();
        while( itr.hasNext() )
        {
        	List scheduleList = null;

            key = (String)itr.next();
            // Each key is parsed into a ScheduleKey to read its account name; the parse happens
            // even when there are several accounts and no filtering is done.
            ScheduleKey schedKey = new ScheduleKey( key );

            if ( accounts.size() > 1 )
            {
                scheduleList = (List)scheduleProcessMap.get( key );
                scheduleProcessMapForAccount.put( key, scheduleList );
            }
            else
            {
                if ( schedKey.getAccountName() != null )
                {
                    if ( schedKey.getAccountName().equalsIgnoreCase( accounts.get( 0 ).getAccountName() ) )
                    {
                        scheduleList = (List)scheduleProcessMap.get( key );
                        scheduleProcessMapForAccount.put( key, scheduleList );
                    }
                }
            }
        }

        model.put( "SCHEDULE_PROCESS_MODEL", scheduleProcessMapForAccount );

        return model;
    }

    @Override
    public Map getOutboundQueueByWf( String queueMapKey, Map queueMap, Locale locale ) throws CommandExecutionException
    {
        Map model = new HashMap();

        ArrayList queueList = new ArrayList();

        // A null map or an absent key yields an empty list, so the view always receives a
        // QUEUE_LIST entry, empty unless the key is present.
        if ( queueMap != null )
        {
            if ( queueMap.containsKey( queueMapKey ) )
            {
                queueList = (ArrayList)queueMap.get( queueMapKey );
            }
        }

        model.put( "QUEUE_LIST", queueList );
        return model;
    }

    @Override
    public Map getScheduleLog( String accountName, String scheduleKey, String isAdminSchedule, String wfGroup, Locale locale ) throws CommandExecutionException
    {
        Map model = new HashMap();
        ArrayList scheduleLogList = null;

        Schedule schedule = new Schedule();

        // Any non-null flag value, even "false", marks the probe schedule as a system schedule.
        if(isAdminSchedule != null)
        {
            schedule.setSystemSchedule( true );
        }

        schedule.setAccountName( accountName );
        schedule.setWfGroup( wfGroup );
        schedule.setName( scheduleKey );

        try
        {
            BridgegatePersister bp = BridgegatePersister.getInstance();
            // Reads the status log for the schedule identified by account, group and name; the
            // list goes into SCHEDULE_MODEL and the raw name into SCHEDULE_NAME.
            scheduleLogList = bp.getScheduleStatusLog( schedule, 50 );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "EXCEPTION_SCHEDULE_GET_LOG_", locale ) + e.getMessage(), e );
        }

        model.put( "SCHEDULE_MODEL", scheduleLogList );
        model.put( "SCHEDULE_NAME", scheduleKey );
        return model;
    }

    @Override
    public Map removeQueuedItem( User user, String transId, String wfItemId, Locale locale ) throws CommandExecutionException
    {
        Map model = new HashMap();

        String comment = "";
        String errorMessage = null;
        try
        {
            // Loads the workflow by transaction id, then the item by id and the session's
            // transaction from it; a missing workflow fails here and is reported as a
            // CommandExecutionException.
            WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();
            Workflow workflow = wfPersister.getWorkFlow( transId );
            IWorkflowItem queuedItem = workflow.getWfItemById( wfItemId );
            Transaction trans = workflow.getWfSession().getTransaction();

            SimpleDateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy hh:mm a" );
            String dtStr = formatter.format( new java.util.Date() ).toString();

            // stop reprocessing the queued workflows
            WebUtil.stopReprocessingQueuedWorkflows();

            // The status change note is appended after a "<br>" when the transaction already has a
            // comment, and otherwise starts the comment; either way it names the time, user, old
            // status and the removed-from-queue status, and ends with "<br>".
            if ( trans.getComment() != null && trans.getComment().length() > 0 )
            {
                comment = trans.getComment() + "<br>" + dtStr + " " + user.getUserName() + "->" + LocalizedText.getLocalizedString( "_FRG_STAT_CHANGED_FROM_", locale )
                    + trans.getStatus() + LocalizedText.getLocalizedString( "_FRG_TO_", locale ) + IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE + "<br>";
            }
            else
            {
                comment = dtStr + " " + user.getUserName() + "->" + LocalizedText.getLocalizedString( "_FRG_STAT_CHANGED_FROM_", locale ) + trans.getStatus()
                    + LocalizedText.getLocalizedString( "_FRG_TO_", locale ) + IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE + "<br>";
            }

            // The same note is both stored as the comment and appended to the status message; the
            // transaction and the workflow are each persisted after their status is set to removed
            // from queue.
            trans.setComment( comment );
            trans.appendStatusMessage( comment );
            trans.setStatus( IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE );
            wfPersister.updateTransaction( trans );

            workflow.setStatus( IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE );
            wfPersister.updateWorkFlow( workflow );

            // When the item lookup returns null, only the transaction and the workflow are
            // updated.
            if ( queuedItem != null )
            {
                queuedItem.setStatus( IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE );
                queuedItem.appendStatusMessage( dtStr + ": " + LocalizedText.getLocalizedString( "MSG_QUEUE_REMOVED", locale ) + " - " + user.getUserName() );
                wfPersister.updateWorkFlow( queuedItem );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            errorMessage = LocalizedText.getLocalizedString( "ERR_TRANS_INFO_GET", locale );
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_TRANS_INFO_GET", locale ) + e.getMessage(), e );
        }
        finally
        {
            // allow reprocessing the queued workflows
            WebUtil.allowReprocessQueuedWorkflows();
        }

        return model;
    }


    @Override
    public Map removeQueuedItems(  User user, String[] txnqueued, Map queueMap, Locale locale ) throws CommandExecutionException
    {
        // Delegates with pauseQueueProcesssing set to true.
        return removeQueuedItems(user, txnqueued, queueMap, locale, true);
    }

    /**
     *
     * @param user User object
     * @param txnqueued  selected items collection
     * @param queueMap queue list
     * @param locale  locale
     * @param pauseQueueProcesssing flag to stop queue processing while removing the items from queue.
     *          Pass it as false when items being removed from the queue while the processing is running.
     *          Otherwise, pass it as true.
     * @return model
     * @throws CommandExecutionException
     */
    public Map removeQueuedItems( User user, String[] txnqueued, Map queueMap, Locale locale,
                                  boolean pauseQueueProcesssing) throws CommandExecutionException
    {

        Map model = new HashMap();
        String comment = "";
        String errorMessage = null;
        String queueMapKey = "";

        try
        {
            WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();

            SimpleDateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy hh:mm a" );
            String dtStr = formatter.format( new java.util.Date() ).toString();
            
            ArrayList queueList = new ArrayList();

            // Each selected key is handled on its own: a non-empty list in queueMap is removed
            // directly; otherwise the scheduler's in-memory queued workflows are searched for
            // workflows whose key equals the selection.
            for( int i = 0; i < txnqueued.length; i++ )
            {
                queueMapKey = txnqueued[i];
                // Reset for each key so that a list found for one selection never carries over to
                // the next.
                queueList = null;

                if ( queueMap != null )
                {
                    if ( queueMap.containsKey( queueMapKey ) )
                    {
                        queueList = (ArrayList)queueMap.get( queueMapKey );
                    }
                }

                if ( queueList != null && !queueList.isEmpty() )
                {
                    // The pause is requested for each key that has a list, possibly several times,
                    // while the finally block resumes reprocessing once at the end; keys handled
                    // through the scheduler map do not request a pause.
                    if (pauseQueueProcesssing) {
                        // stop reprocessing the queued workflows
                        WebUtil.stopReprocessingQueuedWorkflows();
                    }

                    processQueueList(queueList, user, locale);
                }
                else
                {
                    IScheduler iScheduler = SystemManager.getSchedulerEJB();
                    // The scheduler's queued workflows map is fetched anew for each selected key
                    // that had no list in queueMap.
                    HashMap queuedWfMap = (HashMap)iScheduler.getQueuedWorkflowsMap();

                    // gracefully remove the workflows from the queued
                    // workflowsMap.
                    Iterator itr = queuedWfMap.keySet().iterator();
                    while( itr.hasNext() )
                    {
                        String wfMapKey = (String)itr.next();
                        Workflow wf = (Workflow)queuedWfMap.get( wfMapKey );

                        // Queued workflows are matched on the selection's queueMapKey compared
                        // with wf.getWfKey(). A match removes the entry from the scheduler's
                        // queued map, then marks every matching GET_DATA item as removed.
                        if ( (wf != null) && (queueMapKey.equals( wf.getWfKey() )) )
                        {
                            // remove the workflow from queued workflows map
                            // in the scheduler ejb
                            iScheduler.removeQueuedWorkflows( wfMapKey );

                            // update the status of the get data wf item
                            String where = "WHERE wfi.STATUS_XREF = 6 AND t.ACCOUNT_ID = "
                                + AdminPersister.getAccountIdByName( wf.getAccountName() )
                                + " AND t.WORKFLOW_GROUP_XREF = "
                                + ManagedValueFactory.intVal( BridgeGateController.getWFGroupIdByName( wf.getAccountName(), wf.getWorkflowGroupName().toLowerCase(), null ) )
                                + " AND t.WORKFLOW_NAME_XREF = "
                                + ManagedValueFactory.intVal( WorkFlowPersister.getWFIdByName( wf.getAccountName(), wf.getWorkflowGroupName().toLowerCase(), wf
                                    .getName().toLowerCase(), null ) ) + " AND wfi.WF_ITEM_TYPE_XREF = " + BridgegatePersister.getInstance().getWFItemTypeId( "GET_DATA" ) ;
                            // The WHERE clause selects persisted queued items for the workflow's
                            // account, group and workflow, limited to the GET_DATA item type;
                            // group and workflow ids are looked up with lowercased names, and the
                            // clause is assembled by string concatenation.
                            queueList = wfPersister.getQueuedWorkFlows( where );

                            // The matched rows are marked removed in one bulk update through
                            // processQueueList, after the workflow has already been removed from
                            // the scheduler's map.
                            processQueueList(queueList, user, locale);
                            
                        }
                    } // end of while( queuedWfMap.keySet.iterator.hasNext )
                } // else close queuedWfMap
            } // for(int i=0; i < txnqueued.length; i++){

        }
        catch( Exception e )
        {
            e.printStackTrace();
            errorMessage = LocalizedText.getLocalizedString( "ERR_TRANS_INFO_GET", locale );
            throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_TRANS_INFO_GET", locale ) + e.getMessage(), e );
        }
        finally
        {
            // Resumes reprocessing on every exit, successful or not, but only when the caller
            // asked for pausing; with false, the flag is neither paused nor resumed here.
            if (pauseQueueProcesssing) {
                // allow reprocessing the queued workflows
                WebUtil.allowReprocessQueuedWorkflows();
            }
        }
        return model;
    }

    /**
     * Marks every given queued item as removed from the queue in a single persister call, pairing
     * each transaction id with the work item id at the same index.
     */
    public void processQueueList(List<QueuedItem> queueList, User user, Locale locale) {
        if (queueList != null && !queueList.isEmpty() ) {
            try {
                WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy hh:mm a" );
                String dtStr = formatter.format( new java.util.Date() ).toString();

                // One comment and one item message are built for the whole batch, so all items
                // share the same timestamp and user; the comment is localized with the locale
                // argument, while the item message uses the current thread's Spring locale.
                String comment = dtStr + " " + user.getUserName() + "->" + LocalizedText.getLocalizedString( "_FRG_STAT_CHANGED_FROM_", locale ) + " "
                        + IWorkflowStatus.STATUS_QUEUED + LocalizedText.getLocalizedString( "_FRG_TO_", locale ) + " "
                        + IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE + "<br>";
                String wfItemStatusMsg = dtStr + ": " + LocalizedText.getLocalizedString( "MSG_QUEUE_REMOVED", LocaleContextHolder.getLocale() ) + " - " + user.getUserName();

                List<String> txnIds = new ArrayList<String>(1);
                List<String> wfItemIds = new ArrayList<String>(1);

                for (QueuedItem queuedItem : queueList) {
                    txnIds.add(queuedItem.getTransId()); //Collect transaction Ids
                    wfItemIds.add(queuedItem.getWfItemId()); //Collect workflow item Ids
                }

                // Empty input never reaches the persister because the outer check requires a
                // non-empty list; failures are logged and not rethrown, so removeQueuedItems
                // continues with its next selection.
                if (txnIds != null && !txnIds.isEmpty()) { // If there are any items for deletion then process deletion operation
                    wfPersister.updateRemoveFromQueueStatus( txnIds.toArray(new String[0]) , wfItemIds.toArray(new String[0]) ,
                         comment , wfItemStatusMsg);
                }
            }  catch (Exception ex) {
                Log.error(this.getClass(), " processQueueList() ", ex);
            }
        }
    }

    @Override
    public boolean schedulerStatus( Locale locale ) // boolean flag to check schedule status.
    {
        boolean retVal;        
		// a forced disable overrides the enabled flag
		retVal = BridgeGateController.isBridgeGateSchedulerEnabled();
		if ( BridgeGateController.isBridgeGateSchedulerForceDisabled() )
		    retVal = Boolean.FALSE;

		return retVal;
    }
    
    @Override
    public List<ScheduleCalendar> getCalendarsForAllAccounts( Locale locale ) throws CommandExecutionException
    {
        // Same pattern as getCalendars but for every account; the empty initial list is never
        // returned, since failures throw.
        List<ScheduleCalendar> cals = new ArrayList<ScheduleCalendar>();
        try
        {
        	IScheduler scheduler = SystemManager.getSchedulerEJB();
        	cals=scheduler.getCalendarsForAllAccounts();
            return cals;
        }
        catch( Exception e )
        {
            throw new CommandExecutionException(  LocalizedText.getLocalizedString( "ERR_EXC_RETRIEVING_THE_SCHED", locale ) ) ;
        }
    }
    
}
