/*
 * Holds per-user workbench state: the current account, the accessible accounts, preferences,
 * unsaved template edits, tracking reports, a debug session and an automapper. A static registry
 * keeps one instance per user name. getUserSession is the entry point. It first purges sessions
 * idle for over an hour, then returns the registered session for the name or creates and registers
 * one, stamping sessionLastTime on every lookup. Purging goes through cancelSession, which shuts
 * down the session's debug run and deletes its files before dropping the registry entry.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.ai.AIAutoMapper;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.debug.DebugSession;
import com.norsalor.bridgegate.debug.TestingSession;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserSession
{
	// user name will be the key to store user sessions in this list

	private static ConcurrentHashMap<String,UserSession> userSessions = new ConcurrentHashMap<String,UserSession>();

	private HashMap<?, ?> UserSessionPDCConnection = null;

	/** contains the unique session identifier */
	protected String sessionId = UUID.randomUUID().toString();
	// Sessions older then 1 hour will be deleted
	public long sessionLastTime = System.currentTimeMillis();

	

	private DebugSession debugSession;
	

	public List<TrackingReport> getTrackingReports() {
		return trackingReports;
	}

	public void setTrackingReports(List<TrackingReport> trackingReports) {
		this.trackingReports = trackingReports;
	}

	// map of accountName to account
	private HashMap<String,Account> userAccounts= new HashMap<String,Account>();

	private HashMap<String,String> userPreferences= new HashMap<String,String>();
	
	private List<TrackingReport> trackingReports = new ArrayList<TrackingReport>();

	protected String user= "";
	
	private User userObject = null;


	Account account ;

	String locale;

	boolean isUserAuthenticated = false;
	
	/**
	 * The automapper session.
	 */
	private AIAutoMapper aiAutoMapper=null;
	
	public DebugSession getDebugSession(){
		return debugSession;
	}

	/**
	 * Maps a template name to its unsaved text. Every accessor strips a trailing .json before
	 * using the key, so "a.json" and "a" address the same entry.
	 */
	private HashMap<String ,String> unsavedChnages = new HashMap<String ,String>();
	
	public UserSession(String theUser)
	{
		user = theUser;
	}

	
	public void setDebugSession(DebugSession ds){
		debugSession = ds;
	}

	@Override
	public String toString()
	{
		return "UserSession[user=" + user + ", account=" + (account!=null?account.getAccountName():"null") + ",sessionId=" + sessionId + ",aiAutoMapper="+(aiAutoMapper!=null?"set":"null")+",sessionLastTime="+sessionLastTime+"]";
	}

	public String getUser() {
		return user;
	}
	/**
	 * Uses the controller's common name as the location and falls back to its IP address when the
	 * common name is empty. For example, user "ann" with common name "gw1" gives "ann@gw1".
	 */
	public String getUserWithLocation()
	{
		String userStr=user;
		if (BridgeGateController.getInstance().getCommonName().length()>0)
			userStr+="@"+BridgeGateController.getInstance().getCommonName();
			else
		userStr+="@"+BridgeGateController.getInstance().getIpAddress();
		return userStr;
	}
	public String getAccountName()
	{ 
		if (account!=null)
			return account.getAccountName();
		return "";
	}

	/**
	 * Also keeps an attached debug session's user in step. A debug session attached later through
	 * setDebugSession is not given the current user by that setter.
	 */
	public void setUser(String user) {
		this.user = user;
		if (debugSession!=null){
			debugSession.setUser(user);
		}
	}

	
	public User getUserObject() {
		return userObject;
	}
	public void setUserObject(User userObject) {
		this.userObject = userObject;
	}
	/**
	 * @return the aiAutoMapper
	 */
	public AIAutoMapper getAiAutoMapper() {
		return aiAutoMapper;
	}
	/**
	 * @param aiAutoMapper the aiAutoMapper to set
	 */
	public void setAiAutoMapper(AIAutoMapper aiAutoMapper) {
		this.aiAutoMapper = aiAutoMapper;
	}
	// saves the unsaved template
	public void saveUnsavedChanges(String key,String temp )
	{
		// check if template is json extract the name.
		if (key.endsWith(".json"))
		{
			// Drops the five characters of ".json", so "orders.json" becomes "orders", matching
			// how the read and remove methods build the key.
			key=key.substring(0,key.length()-5);
		}
		
		unsavedChnages.put(key,temp);
	}
	 /**
	  * Treats a template as a workflow when its text contains the quoted token
	  * "WORKFLOW_DEFINITION". A null template yields false, and templateName is not consulted.
	  */
	 private boolean isWorkflowTemplate(String templateName, String template) {
	        try {
	        	boolean isWorkflow = template != null && template.contains("\"WORKFLOW_DEFINITION\""); 
	            return isWorkflow;
	        } catch (Exception e) {
	            return false;
	        }
	 }

	/**
	 * Returns null when nothing is stored under the name once .json is removed.
	 */
	public String getUnsavedChanges(String templateName)
	{
		// check if template is json extract the name.
		if (templateName.endsWith(".json"))
		{
			templateName=templateName.substring(0,templateName.length()-5);
		}
		return unsavedChnages.get(templateName);
	}
	public void removeUnsavedChanges(String key)
	{
		// check if template is json extract the name.
				if (key.endsWith(".json"))
				{
					key=key.substring(0,key.length()-5);
				}
		unsavedChnages.remove(key);
	}
	/**
	 * Builds a fresh list sorted case-insensitively, so callers may change it without touching the
	 * session. For example, keys "b", "A", "c" give [A, b, c].
	 */
	public ArrayList<String> getUnsavedChanges()
	{
		ArrayList<String> list= new ArrayList<String>();
		if (unsavedChnages!=null){
			list = new ArrayList(unsavedChnages.keySet());
			Collections.sort(list,String.CASE_INSENSITIVE_ORDER);
		}
		return list;
	}
	
	public void setUserAuthenticated(boolean tf)
	{
		isUserAuthenticated=tf;
	}
	
	public boolean isUserAuthenticated()
	{
		return isUserAuthenticated;
	}
	
	/**
	 * Forwards the account to an attached debug session. Passing null clears it, after which
	 * getAccountName returns an empty string.
	 */
	public void setAccount(Account  sAccount )
	{
		account=sAccount;
		if (debugSession!=null){
			debugSession.setAccount(sAccount);
		}
	}
	
	
	
	
	public HashMap<String,String> getUserPreferences()
	{
		return userPreferences;
	}
	
	public void setUserPreferences(HashMap<String,String> up)
	{
		userPreferences=up;
	}
	
	/**
	 * Uses natural String order, which is case-sensitive, unlike the case-insensitive order of the
	 * unsaved-changes name list.
	 */
	public ArrayList <String> getUserAccountsNames()
	{
		ArrayList <String> acc=new ArrayList <String>( userAccounts.keySet());
		Collections.sort(acc);
		return acc;
	}
	
	/**
	 * Always replaces the map first, so a null list leaves the session with no accounts rather
	 * than keeping the old ones. An account sharing a name with an earlier one overwrites it.
	 */
	public void setUserAccounts(ArrayList <Account> list)
	{
		userAccounts=new HashMap<String,Account>();
		if (list==null)
			return;
		Iterator<Account> itr=list.iterator();
		for (;itr.hasNext();)
		{
			Account a=itr.next();
			userAccounts.put(a.getAccountName(),a);
		}
	}
	
	public String getUserRootDir(  )
	{
		return  BridgeGateController.getUserRootDir(user);
	}
	
	
	public  String  getUserTempDir()
	{
		return BridgeGateController.getUserTempDir(user);
	}
	/**
	 * A null user gets a new session with an empty name that is never registered, so state stored
	 * on it is not kept between calls. Every call, including that case, purges idle sessions
	 * first.
	 */
	public static UserSession getUserSession(String user)
	{
		purgeOldSessions();
		if (user==null){
			return new  UserSession("");
		}
		
		UserSession retSession = userSessions.get(user);
		if (retSession == null)
		{
			retSession = new UserSession(user);
			userSessions.put(user, retSession);
		}
		// Stamping each lookup keeps a session in active use out of the next purge pass.
		retSession.sessionLastTime=System.currentTimeMillis();	
		return retSession;
	}

	
	/**
	 * Iterates the ConcurrentHashMap's values while cancelSession removes entries, which its
	 * weakly consistent iterator allows without ConcurrentModificationException. A session last
	 * used at time T is removed by the first purge that runs after T plus 3600000 ms.
	 */
	public static void purgeOldSessions()
	{
		for (Iterator itr = userSessions.values().iterator(); itr.hasNext();)
		{
			UserSession userSession = (UserSession) itr.next();
			if ((userSession.sessionLastTime+3600000L)<System.currentTimeMillis())
			{ 
				Log.debug(UserSession.class,"Canceling old test by template session"+ userSession.getUser());
				  cancelSession(userSession);
			}
		}

	}

	/**
	 * Shuts the debug session down before removing the registry entry. Removal is keyed by the
	 * session's current user name.
	 */
	public static void cancelSession(  UserSession usess)
	{
		DebugSession dsess = usess.getDebugSession();
		if (dsess!=null){
			// stop debugsession and testing session
			cancelPreviousDebug(dsess);
		}
		synchronized (userSessions)
		{
			userSessions.remove(usess.getUser());
		}

	}
	
	/**
	 * Tells any testing session to stop and marks its pending event processed, then has the debug
	 * session clean up its files. It then unsubscribes it from the workflow status, testing
	 * workflow and testing translate topics. Finally it deletes the two per-session files in the
	 * data archive root.
	 */
	public static void cancelPreviousDebug(DebugSession dsess){
		if (dsess!=null){
			
			
			// get testing session and stop it.
			if (dsess.getTestingSession()!=null){
				dsess.getTestingSession().setAction(TestingSession.STOP);
				dsess.getTestingSession().setEventProcessed();
			}
			dsess.cleanUpFiles();
			
			BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(dsess,"topic/bridgegate/core/workflowstatus");
			BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(dsess,"topic/bridgegate/testing/workflow");
			BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(dsess, "topic/bridgegate/testing/translate");
		}
		
		// remove testingsession file
		File fin = new File( BridgeGateController.getInstance().getDataArchiveRootDir()   + File.separator
				+ "testTemplateData-"+dsess.getSessionId()+".dat");
		// Both file names embed the debug session id: id "abc" gives testTemplateData-abc.dat and
		// testtempout-abc.txt. A file that does not exist is skipped.
		if (fin.exists())
			fin.delete();
		File fout = new File(BridgeGateController.getInstance().getDataArchiveRootDir()+File.separator+"testtempout-"+dsess.getSessionId()+".txt");
		if (fout.exists())
			fout.delete();

	}

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	public HashMap getUserSessionPDCConnection() {
		return UserSessionPDCConnection;
	}


	public void setUserSessionPDCConnection(HashMap userSessionPDCConnection) {
		UserSessionPDCConnection = userSessionPDCConnection;
	}
	
	
	/**
	 * Asks the portal for the account's tracking reports with request code _RTR. A reply beginning
	 * with _X0, or an empty reply, yields an empty list. Any exception is printed, and the reports
	 * parsed before it (possibly none) still replace the previous list.
	 */
	public void refreshTrackingReports(String accountName) {
		List<TrackingReport> trList = new ArrayList<TrackingReport>();
		try {
			
			ArrayList params = new ArrayList();
			System.out.println("<Session> Request Tracking Reports for "+accountName);
			params.add(accountName);
			ArrayList portalReturnValues = GUIServletConnection.sendRequest( "_RTR", params );
			Iterator<String> iterator = portalReturnValues.iterator();
			
			if ((iterator != null) && (iterator.hasNext())) {
				String response = (String)iterator.next();
	
				if (!response.equals( "_X0" )) {
					// The first element is the report count. A non-numeric value throws here and
					// ends in the catch.
					int size = Integer.parseInt(response);
					
					String[] trDescriptions = new String[size];
					trList = new ArrayList<TrackingReport>();
					
					int i=0;
					
					// Each description is followed by zero or more "MORE" plus fragment pairs and
					// then one non-MORE element that is consumed and discarded. For example, with
					// count 2, "d1","MORE","x",t,"d2",t gives "d1x" and "d2".
					for(i=0; i<size; i++){
						String desc = (String)iterator.next();
						// a description may be split into several parts separated by "MORE" markers
						do{
							response = (String)iterator.next();
							if(response.equals("MORE")){
								desc = desc += (String)iterator.next();
							}
						}while(response.equals("MORE"));
						trDescriptions[i] = desc;
					}
					
					for(i=0; i< size; i++){
						TrackingReport tr = TrackingReport.parse(trDescriptions[i]);
						trList.add(tr);
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		trackingReports = trList;
	}

	/**
	 * Returns a shallow copy of the name-to-text entries with keys already stripped of .json, so
	 * callers cannot change the session's map through it.
	 */
	public HashMap getUnsavedTemplates()
	{
		HashMap map = new HashMap();
		
		if (unsavedChnages != null){
			map = new HashMap(unsavedChnages);
		}
		return map;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String _locale) {
		this.locale = _locale;
	}


	
	
}
