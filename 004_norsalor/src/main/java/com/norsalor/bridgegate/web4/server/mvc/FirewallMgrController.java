/*
 * Serves two admin pages, the firewall rule list and the firewall log, and returns a Spring
 * ModelAndView for each. Each handler reads MODE and its filter values from request attributes and
 * performs the requested action through the server service or the global BridgeGateController's
 * firewall controller. It then asks the server service for a fresh model, stores the resulting
 * list in the session and returns the injected view name. Both handlers first call setAccount to
 * record the account name. Exceptions inside the handler bodies are printed and swallowed, so a
 * view is still returned.
 */
package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class FirewallMgrController extends ExtMultiActionController {

	public void afterPropertiesSet() throws Exception {
	}

	private IGroupService groupService;

	private SessionManager sessionMgr;

	private ListBoxInputUtil lbInputUtil;

	private IServerService serverService;

	private Msger msger;

	private String firewallView;
	private String firewallLogView;
	
	/**
	 * Only these request names are accepted when existing rules are edited (SAVE);
	 * getRequestInputs drops every other parameter or attribute in that mode.
	 */
	private String[] inputs = {"id","hostip","port","protocol","description","tag","ts"};

	/**
	 * MODE DELETE removes one rule by ID, SAVE updates rules from the fixed input names, and
	 * SAVENEW creates rules from indexed "fwr_" inputs. Any other mode, including CLEARFILTER or
	 * none, only lists. After a change the live firewall reloads its rules before the list is
	 * queried.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ModelAndView firewallView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {

		Map<String, Object> model = new HashMap<String, Object>();
		String mode=(String) request.getAttribute("MODE");
		String fwrfIP  = (String)request.getAttribute("FWRF_IP");
		String fwrfPort= (String)request.getAttribute("FWRF_PORT");
		String fwrfLimit= (String)request.getAttribute("FWRF_LIMIT");
		
		/* ACCOUNT */
		setAccount(request, model);
		try {
		// The inner try lets the session, port and protocol setup below still run when the action
		// or the listing fails.
		try {
		User user = (User) sessionMgr.getUser(request);
		String accountName="";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
				.getAccountRefs(request);
		// Exactly one account reference selects that account. Zero or several fall back to "ALL"
		// with an empty Account.
		if (_accounts != null && _accounts.size() == 1) {

			accountName = (_accounts.get(0)).getAccountName();
			account = _accounts.get(0);
		} else {
			accountName="ALL";
			account = new Account();
		}

		boolean getFirewallRules=false;
		boolean reloadFirewallRules=false;
		
		if("DELETE".equalsIgnoreCase(mode)){
			String id = (String)request.getAttribute("ID");
			// The result pairs the removed rule with a flag. A null result skips the audit entry,
			// but the list is still reloaded.
			Tuple2<FirewallRule,Boolean> result= getServerService().deleteFireWallRule(id);
			if(result!=null){
				try{
					FirewallRule fwr = (FirewallRule) result.getFirst();
					ArrayList<String> variables = new ArrayList<String>();
					variables.add(fwr.toString());
					// The account is passed only when it carries an id, so the "ALL" case logs
					// with a null account. A failure to write the event is logged at info level
					// and does not stop the delete flow.
					getGroupService().logUserEvent(((account != null && account.getAccountId() != null)?account:null), accountName, user,  "FIREWALL_RULE_DELETED", request, LocaleContextHolder.getLocale(),variables);		

				}catch(Throwable th){
					Log.info(this.getClass(), "unable to write FirewallRule Deleted userevent entry. error: "+th.getMessage());
				}
			}
			reloadFirewallRules=true;
			getFirewallRules=true;
		}else if("SAVE".equalsIgnoreCase(mode)){
			
			Map<String,Map<String,String>>mp= getRequestInputs(request,false);
			//save, then reload the full list
			if(mp!=null && !mp.isEmpty()){
				getServerService().saveFireWallRule(mp, request, user);
			}
			reloadFirewallRules=true;
			getFirewallRules=true;
		}else if("SAVENEW".equalsIgnoreCase(mode)){
			
			Map<String,Map<String,String>>mp= getRequestInputs(request,true);
			//create, then reload the full list
			if(mp!=null && !mp.isEmpty()){
				getServerService().createFireWallRules(mp,request, user);
			}
			reloadFirewallRules=true;
			getFirewallRules=true;
		}else{
			getFirewallRules=true;
		}
		
		//initialize the filter inputs
		if("CLEARFILTER".equalsIgnoreCase(mode)){
			fwrfIP=null;
			fwrfPort=null;
			fwrfLimit=BridgeGateController.firewallRuleSearchLimit+"";
			
		}else{
			if("SELECT".equals(fwrfIP)){

				fwrfIP=null;
			}
			if("SELECT".equals(fwrfPort)){

				fwrfPort=null;
			}
			if(fwrfLimit==null || fwrfLimit.isEmpty()){
				fwrfLimit=BridgeGateController.firewallRuleSearchLimit+"";
			}
		}
		
		// The reload runs before the query, so the enforcing firewall and the listed rules are
		// both updated in the same request. Failures are only logged, and the listing still runs.
		if(reloadFirewallRules){
				try{
					//reload the firewall rules
					BridgeGateController.getInstance().getFirewallController().updateFirewallRules();

				}catch(Throwable th){
					Log.info(this.getClass(), "updateFirewallRules(), unable to update FirewallRules. error: "+th.getMessage());
				}
		}
		if(getFirewallRules){
			 // This assignment replaces the model map, so only what getFireWallRules returns, plus
			 // the entries added below, reaches the view. The ACCOUNT_NAME set by setAccount
			 // remains on the request attribute.
			 try{
				//retrieve the current Firewall Rules
				 model=getServerService().getFireWallRules(fwrfIP,fwrfPort,fwrfLimit);
			}catch(Throwable th){
				Log.info(this.getClass(), "unable to reload FirewallRules. error: "+th.getMessage());
			 } 
		}

		}catch(Exception e) {
			e.printStackTrace();
		}
		//keep the rule list in the session
		request.getSession().setAttribute("FIREWALL_RULES", model.get("FIREWALL_RULES"));

		//Create firewall rules have a list of the receiver ports
		List<String> list = Arrays.asList(BridgeGateController.getInstance().AS2SecuredPort,BridgeGateController.getInstance().AS2UnsecuredPort,BridgeGateController.getInstance().ftpSSHServerPort);

		// The port choices are the running controller's AS2 secured, AS2 unsecured and SFTP server
		// ports.
		model.put("PORTS", lbInputUtil.listFirewallPortsBox(null, list, true, true));
		
		list=Arrays.asList("AS2","SFTP");
		model.put("PROTOCOLS", lbInputUtil.listFirewallProtocolBox(null, list, true, true));
		
		//retain the filter inputs
		model.put("FWRF_IP",fwrfIP);
		model.put("FWRF_PORT",fwrfPort);
		model.put("FWRF_LIMIT",fwrfLimit);
		// MODE is cleared from the session, the request and the model once the action has run, so
		// the value is not carried into the rendered model or the session.
		request.getSession().removeAttribute("MODE");
		request.removeAttribute("MODE");
		model.remove("MODE");

		}catch(Exception e) {
			e.printStackTrace();
		}
		return new ModelAndView(getFirewallView(), model);
	}

	//collects the firewall rule inputs from the request parameters and attributes, grouped by row index
	private Map<String,Map<String,String>> getRequestInputs(HttpServletRequest request,boolean isNew){
		
		// With isNew, every name containing "fwr_" is grouped by the integer after its last
		// underscore. For example, "fwr_hostip_2" lands in map "2" under its full name, and a
		// non-numeric suffix such as "fwr_port_x" is skipped. Without isNew, only names listed in
		// inputs are taken, all into map "0", since idx changes only in the isNew branch.
		Map<String,Map<String,String>> mp = new HashMap<String,Map<String,String>>(1);		
		try{
			List<String> validKeys = Arrays.asList(inputs);
			Enumeration<String> names=request.getParameterNames();
			String  idx="0";
			while(names.hasMoreElements()){
				String aName =  (String) names.nextElement();
				String[] values =	request.getParameterValues(aName);
				// When a parameter has several values, only its last value is kept, because each
				// value overwrites the same key.
				for (int i = 0; i < values.length; i++) {
					String val=values[i];
					if(isNew && aName!=null && aName.contains("fwr_")){
						idx = aName.substring(aName.lastIndexOf("_")+1);
						if(TextUtil.isIntegralNumeric(idx)){
								if(!mp.containsKey(idx)){
									mp.put(idx,new HashMap<String,String>());		
								}
								mp.get(idx).put(aName, val);
						}
					}else if (!isNew && validKeys.contains(aName)){
						if(!mp.containsKey(idx)){
							mp.put(idx,new HashMap<String,String>());		
						}
						mp.get(idx).put(aName, val);
					}
				}
			}
			//also read the request attributes
			names=request.getAttributeNames();
			// Attributes are read after parameters, so an attribute with the same name overwrites
			// the parameter's value. Attribute values are stored as String.valueOf text.
			while(names.hasMoreElements()){
				String aName = (String) names.nextElement();
				Object value=request.getAttribute(aName);
				if(isNew && aName!=null && aName.contains("fwr_")){
					idx = aName.substring(aName.lastIndexOf("_")+1);
					if(TextUtil.isIntegralNumeric(idx)){
							if(!mp.containsKey(idx)){
								mp.put(idx,new HashMap<String,String>());		
							}
							mp.get(idx).put(aName, String.valueOf(value));
					}
				}else if (!isNew && validKeys.contains(aName)){
					if(!mp.containsKey(idx)){
						mp.put(idx,new HashMap<String,String>());		
					}
					mp.get(idx).put(aName, String.valueOf(value));
				}
			}
			
		}catch(Exception ex){
	ex.printStackTrace();
}
	// On an exception the partly filled map is returned. The callers skip saving only when the map
	// is null or empty.
	return mp;
	}



	
	
	////////////////////////////////////////////////////////
	///// firewall logs
	//////////////////////////////////////////////////////////
	//retrieves by default
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ModelAndView firewallLogView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {

		// CLEARFILTER drops the host, port and message filters, and CONFIGLOG changes the firewall
		// logging level from fwlog. Every call then queries the logs with whatever filters remain.
		Map<String, Object> model = new HashMap<String, Object>();
		String mode=(String) request.getAttribute("MODE");
		String hostIP  = (String)request.getAttribute("HOSTIP");
		String port= (String)request.getAttribute("PORT");
		String messageContains= (String)request.getAttribute("MESSAGE");
		String fwlog= (String)request.getAttribute("fwlog");
		
		try{
			//get the current logging level
			if(fwlog==null || fwlog.isEmpty()){
				// Without an fwlog value in the request, the selector is derived from the current
				// level: FALSE gives logdisabled, REJECTED gives logrejected, and TRUE, ALL or
				// anything else gives logall.
				if("FALSE".equalsIgnoreCase(BridgeGateController.getInstance().getFirewallController().getFirewallLogLevel())){
					fwlog="logdisabled";
				}else if("TRUE".equalsIgnoreCase(BridgeGateController.getInstance().getFirewallController().getFirewallLogLevel())){
					fwlog="logall";
				}else if("ALL".equalsIgnoreCase(BridgeGateController.getInstance().getFirewallController().getFirewallLogLevel())){
							fwlog="logall";
				}else if("REJECTED".equalsIgnoreCase(BridgeGateController.getInstance().getFirewallController().getFirewallLogLevel())){
							fwlog="logrejected";
				}else{
					fwlog="logall";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		/* ACCOUNT */
		setAccount(request, model);
		try {
		try {
		User user = (User) sessionMgr.getUser(request);
		String accountName="";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
				.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {

			accountName = (_accounts.get(0)).getAccountName();
			account = _accounts.get(0);
		} else {
			accountName="ALL";
			account = new Account();
		}

		
		//initialize the filter inputs
		if("CLEARFILTER".equalsIgnoreCase(mode)){
			
			hostIP=null;
			port=null;
			messageContains=null;
		}else if("CONFIGLOG".equalsIgnoreCase(mode)){
			try{
				// The mapping back to a level is logdisabled to FALSE, logrejected to REJECTED,
				// and anything else to TRUE. A level that was read as ALL is therefore written
				// back as TRUE.
				String logLevel="TRUE";
				if("logdisabled".equalsIgnoreCase(fwlog)){
					logLevel="FALSE";
				}else if("logall".equalsIgnoreCase(fwlog)){
					logLevel="TRUE";
				}else if("logrejected".equalsIgnoreCase(fwlog)){
					logLevel="REJECTED";
				}else{
					logLevel="TRUE";
				}
				//update the firewall logging level
				BridgeGateController.getInstance().getFirewallController().updateFirewallLogging(logLevel);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if("SELECT".equals(hostIP)){

			hostIP=null;
		}
		if("SELECT".equals(port)){

			port=null;
		}
		// The service result replaces the model here. The filter values and fwlog are added to it
		// afterwards.
		model=getServerService().getFireWallLogs(hostIP,port,messageContains);

		}catch(Exception e) {
			e.printStackTrace();
		}
		//keep the log list in the session
		request.getSession().setAttribute("FIREWALL_LOGS", model.get("FIREWALL_LOGS"));

		//retain the filter inputs
		model.put("HOSTIP",hostIP);
		model.put("PORT",port);
		// A null message filter is sent to the view as an empty string.
		model.put("MESSAGE", ((messageContains!=null)?messageContains:""));
		
		model.put("fwlog", fwlog);

		}catch(Exception e) {
			e.printStackTrace();
		}
		return new ModelAndView(getFirewallLogView(), model);
	}


	
	
	
	
	
	
	
	
	
	

	/**
	 * ACCOUNT_NAME goes into both the request and the model. With exactly one account reference it
	 * is that account's name, and no ACCNTS_LIST is added. Otherwise the name is "ALL", and
	 * ACCNTS_LIST holds every account name in list order, or an empty array when there are none.
	 * The account list must be non-null, because its size is read before the null check.
	 */
	private  void setAccount(HttpServletRequest request, Map model) {
		String accountName="";
		ArrayList<Account> _accounts = (ArrayList<Account>) getSessionMgr().getAccountRefs(request);
		String[] accnts = new String[_accounts.size()];
		if (_accounts != null && _accounts.size() == 1) {

			accountName = (_accounts.get(0)).getAccountName();
			accnts=null;
		} else {
			accountName="ALL";
			for(int i=0;i<_accounts.size();i++){
				Account accnt=_accounts.get(i);
				accnts[i]=accnt.getAccountName();
			
			}
		model.put("ACCNTS_LIST", accnts);
		}
		request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);
	
	}

	
	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}


	public IGroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public IServerService getServerService() {
		return serverService;
	}

	public void setServerService(IServerService serverService) {
		this.serverService = serverService;
	}
	public String getFirewallView() {
		return firewallView;
	}
	public void setFirewallView(String _firewallView) {
		this.firewallView = _firewallView;
	}
	public String getFirewallLogView() {
		return firewallLogView;
	}
	public void setFirewallLogView(String _firewallLogView) {
		this.firewallLogView = _firewallLogView;
	}
	
	
}
