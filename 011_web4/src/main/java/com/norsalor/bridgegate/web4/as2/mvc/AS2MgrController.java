/*
 * Spring MVC multi-action controller behind the AS2 server pages: live statistics, a statistics
 * list, configuration, a JSON report, a chart, a per-server message list and a log viewer. Each
 * handler builds a fresh model map and fills the account name (and, for several accounts, their
 * names) through setAccount. The stats handlers then ask the AS2 service for AS2_STATS and copy it
 * and the refresh rate into the HTTP session. statsView can also start, stop or restart an AS2
 * cluster member, recording a user event before acting. All collaborators and view names arrive
 * through setters and must be set before any handler runs.
 */
package com.norsalor.bridgegate.web4.as2.mvc;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.as2.svc.IAS2Service;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handlers return a view named by one of the injected view fields, or write JSON straight to the
 * response and return null so that no view is rendered.
 */
public class AS2MgrController extends ExtMultiActionController {

    /**
     * Services and helpers injected by the container; AS2Service and sessionMgr are the ones the
     * handlers below actually call.
     */
    private IGroupService groupService;
    private SessionManager sessionMgr;
    private ListBoxInputUtil lbInputUtil;
    private IAS2Service AS2Service;
    private Msger msger;
    /**
     * Logical view names, one per handler, resolved by the view resolver when a handler returns a
     * ModelAndView.
     */
    private String configView;
    private String statsView;
    private String statsListView;
    private String reportView;
    private String chartView;
    private String as2msgListView;
    private String as2LogView;
    
    /**
     * Renders the live stats page and, when MODE asks for it, first runs a server control action
     * on the cluster member named in SERVER_URL.
     */
    public ModelAndView statsView(HttpServletRequest request, HttpServletResponse response)
            throws Exception, CommandExecutionException {

        Map<String, Object> model = new HashMap<>();
        
        try {
        	   String mode = (String) request.getAttribute("MODE");
        	   User user = (User ) sessionMgr.getUser(request);
        	   
               String accountName = "";
               Account account = new Account();
               // The account gathered here goes only into the user event; the model gets its
               // account data from setAccount further down.
               ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
               // Exactly one account gives that account's name; zero or several give "ALL" with an
               // empty Account, so the event has no real account id.
               if(_accounts != null && _accounts.size() == 1){
                   accountName = _accounts.get(0).getAccountName();
                   account = _accounts.get(0);
               }else{
                  accountName = "ALL";
                  account = new Account();
               }
         
			// Any failure in a control action is only printed, so the stats page still renders
			// afterwards.
			if ("RESTARTAS2SERVER".equalsIgnoreCase(mode) || "STOPAS2SERVER".equalsIgnoreCase(mode)
					|| "STARTAS2SERVER".equalsIgnoreCase(mode)) {
				ServerLoadStats sls = null;

				String serverURL = (String) request.getAttribute("SERVER_URL");

				if (serverURL != null) {
					List<ServerLoadStats> statsList = SystemManager.getServerClusterStats();
					// The whole list is scanned with no break, so when several members match on IP
					// or name the last one wins; with no match sls stays null.
					for (ServerLoadStats stats : statsList) {
						if (serverURL.equals(stats.getIpAddress()) || serverURL.equals(stats.getName())) {
							sls = stats;
						}
					}

					// The three modes are compared case-insensitively, so "restartas2server" works
					// as well.
					if ("RESTARTAS2SERVER".equalsIgnoreCase(mode)) {
						restartAS2Server(user,accountName,account,sls);
					} else if ("STARTAS2SERVER".equalsIgnoreCase(mode)) {
						startAS2Server(user,accountName,account,sls);
					} else if ("STOPAS2SERVER".equalsIgnoreCase(mode)) {
						stopAS2Server(user, accountName,account,sls);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        String refreshrate = (String) request.getAttribute("refreshrate");
        
        this.setAccount(request, model);
        try {
            	
            // A missing or empty refreshrate falls back to "120"; the value is passed through as a
            // string and never parsed here.
            if(refreshrate == null || refreshrate.isEmpty()){
            	 refreshrate = "120"; 
            }
            
            model.put("refreshrate", refreshrate);
            
            // The session copies let later requests read the stats and refresh rate without
            // calling the service again.
            request.getSession().setAttribute("AS2_STATS", model.get("AS2_STATS"));
            request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
            
            
        } catch (Exception e) {
            e.printStackTrace();

        }

        return new ModelAndView(getStatsView(), model);
    }

    /**
     * Renders the stats list: the AS2 service fills AS2_STATS into the model, and the list plus
     * the refresh rate are mirrored into the session.
     */
    public ModelAndView statsListView(HttpServletRequest request, HttpServletResponse response)
            throws Exception, CommandExecutionException {

        Map<String, Object> model = new HashMap<>();

        String mode = (String) request.getAttribute("MODE");
        String refreshrate = (String) request.getAttribute("refreshrate");

        this.setAccount(request, model);

        try {
        	
            if(refreshrate == null || refreshrate.isEmpty()){
           	 refreshrate = "120"; 
           }
            // The service returns the model it works on, so the map is replaced by its result and
            // later puts go into that map.
            model = getAS2Service().getAS2Stats(request, model, msger);
            
            List<AS2Stats> as2Stats = (List<AS2Stats>) model.get("AS2_STATS");
            model.put("AS2_STATS", as2Stats);
            model.put("refreshrate", refreshrate);
            
            request.getSession().setAttribute("AS2_STATS", model.get("AS2_STATS"));
            request.getSession().setAttribute("refreshrate", model.get("refreshrate"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ModelAndView(getStatsListView(), model);

    }

    /**
     * Renders the configuration page with account data only; MODE is read but nothing depends on
     * it.
     */
    public ModelAndView configView(HttpServletRequest request, HttpServletResponse response)
            throws Exception, CommandExecutionException {

        Map<String, Object> model = new HashMap<>();

        String mode = (String) request.getAttribute("MODE");

        this.setAccount(request, model);

        return new ModelAndView(getConfigView(), model);
    }

    /**
     * Answers an AJAX call with JSON rather than a view: the model after the stats call is
     * serialised as the response body and null is returned.
     */
    public ModelAndView reportView(HttpServletRequest request, HttpServletResponse response)
            throws Exception, CommandExecutionException {

        Map<String, Object> model = new HashMap<>();

        String mode = (String) request.getAttribute("MODE");
        String ipAddress = (String) request.getAttribute("IPADDRESS");
        String userName = (String) request.getAttribute("USER_NAME");
        
        this.setAccount(request, model);

        try {
        	
        	model = getAS2Service().getAS2Stats(request, model, msger); 
        	List<AS2Stats> as2Stats = (List<AS2Stats>) model.get("AS2_STATS");
        	// A refreshrate already in the model is copied to the session as is; otherwise the
        	// session attribute is set to null.
        	request.getSession().setAttribute("AS2_STATS", model.get("AS2_STATS"));
            request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
        	
        	
        	 
        	 
        }catch (Exception e) {
        	e.printStackTrace();
        	 
        }

        // A Response carries both the HTTP status and the body; on failure errorCondition swaps in
        // a 500 whose body holds only an "error" message.
        Response result = null;
        try {
        	 
            result = new Response(HttpServletResponse.SC_OK, model);
       
        } catch (Exception e) {
	        result = (Response) errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Could not generate report link").apply();
        }
        response.setContentType("application/json");
        response.setStatus(result.getResultCode());
        
        // The Response wrapper is not written itself; only its model map becomes the JSON body.
        new ObjectMapper().writeValue(response.getWriter(), result.getModel());

        return null;
    }

    /**
     * Renders the chart page with account data only.
     */
    public ModelAndView chartView(HttpServletRequest request, HttpServletResponse response)
            throws Exception, CommandExecutionException {

        Map<String, Object> model = new HashMap<>();

        String mode = (String) request.getAttribute("MODE");

        this.setAccount(request, model);

        return new ModelAndView(getChartView(), model);
    }

    /**
     * Shows the messages of the first AS2Stats entry only; any later entries in AS2_STATS are
     * ignored.
     */
    public ModelAndView as2msgListView(HttpServletRequest request, HttpServletResponse response)
            throws Exception, CommandExecutionException {

        Map<String, Object> model = new HashMap<>();

        this.setAccount(request, model);

        try {
        	
        	model = getAS2Service().getAS2Stats(request, model, msger);
            List<AS2Stats> as2Stats = (List<AS2Stats>) model.get("AS2_STATS");
            
            // With no stats, the view gets only the account entries and no as2Stats, msgListLabel
            // or as2StatsMsgs.
            if (as2Stats != null && !as2Stats.isEmpty()) {
            	AS2Stats stats = as2Stats.get(0);
            	if (stats != null) {
            		model.put("as2Stats", stats);
            	 	model.put("msgListLabel", stats.getMsgListLabel());
            		if (stats.getAS2MessageStats().values() != null) {
            			Collection<AS2MessageStats> as2MsgStatsList = stats.getAS2MessageStats().values();
            			// The map's values are copied into a list because the view is given a List
            			// rather than the live Collection view of the map.
            			List<AS2MessageStats> as2MessageList = Lists.newArrayList(as2MsgStatsList);
            		 	model.put("as2StatsMsgs", as2MessageList);
            		}
            	} 
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ModelAndView(getAs2msgListView(), model);
    }
    
    
    
    /**
     * Shows the tail of the AS2 server log for one server, as a page or, when ajaxmode is "true",
     * as JSON holding only the log text.
     */
    public ModelAndView 
    as2LogView(HttpServletRequest request, HttpServletResponse response) 
    throws CommandExecutionException,JsonGenerationException, JsonMappingException, IOException{

    	Map model = new HashMap();

		User _user = (User) sessionMgr.getUser(request);

		String file = "";
		int linesBack = 0;

		// Each input is read from the request attributes first and then from the request
		// parameters, so a forwarded value takes priority over the query string.
		String serverIP = (String) request.getAttribute("IPADDRESS");
		if (serverIP == null) {
			serverIP = (String) request.getParameter("IPADDRESS");
		}

		// Anything from the first "~" on is dropped, so "host~extra" becomes "host".
		if (serverIP != null && serverIP.contains("~")) {
			serverIP = serverIP.substring(0, serverIP.indexOf("~"));
		}

		String linesBackStr = (String) request.getAttribute("LOG_LINES_BACK");

		if (linesBackStr == null) {
			linesBackStr = (String) request.getParameter("LOG_LINES_BACK");
		}

		String serverType = (String) request.getAttribute("SERVER_TYPE");
		if (serverType == null) {
			serverType = (String) request.getParameter("SERVER_TYPE");
		}

		try {
			// A missing or empty LOG_LINES_BACK means 50000 lines; a non-numeric value makes
			// parseInt throw, which the catch below turns into a CommandExecutionException.
			if (linesBackStr != null && linesBackStr.length() > 0) {
				linesBack = Integer.parseInt(linesBackStr);
			}

			if (linesBackStr == null || linesBackStr.length() < 1) {
				linesBack = 50000;
			}
			
				String bgRootDir = BridgeGateController.getInstance().getBridgeGateRootDir();
				
				// The local listing, filtered by the as2-log*.txt pattern, is the default; it is
				// kept only when the AS2 server runs on this host.
				File[] files = FileUtil.getFileListingFiltered( FileUtil.makePathConsistant(bgRootDir+"/AS2Server/logs"), "as2-log*.txt");
				
				if( !BridgeGateController.getInstance().isAS2ServerLocal() ) {
					List<File> fileList = Lists.newArrayList();
					
					try {
						// A remote server's log names come from the file EJB of the system
						// registered under serverIP; any failure is only logged and leaves the
						// list empty.
						ServerLoadStats sls = SystemManager.getSystem(serverIP).getServerLoadStats();
						if( sls != null ) {
							IFile fielProxy = SystemManager.getFileEJB(sls).orNull();
							if( fielProxy != null ) {
								String[] filePaths = fielProxy.getDirectoryListing("AS2Server/logs/", 4, "txt");
								if (filePaths != null ) {
									for( String path : filePaths ) {
										fileList.add( new File( path ) );
									}
								}
							}
						}
					} catch( Exception ex ) {
						Log.debug(getClass(), " as2LogView error getting remote AS2Server logs", ex);
					}
					
					try {
						// Reached when the remote listing gave nothing, so the log is looked up
						// under a name built from the current date in month, day, four-digit year
						// order.
						if (fileList == null || fileList.isEmpty()) {
							// fall back to today's log name: as2-log-MMddyyyy.txt
				        
							LocalDateTime dateTime = LocalDateTime.now(); 
							String dtTmStr = dateTime.format(DateTimeFormatter.ofPattern( "MMddyyyy" ) );
							String logFileStr = "as2-log-"+dtTmStr+".txt";
							fileList = Lists.newArrayList();
							fileList.add( new File(logFileStr) );
						}
					} catch( Exception ex ) {
						Log.debug(getClass(), " as2LogView error building AS2Server log list by date", ex);
					}
					
					// The remote or date-built list replaces the local listing only when it holds
					// at least one file.
					if (fileList != null && !fileList.isEmpty()) {
						files = fileList.toArray( new File[fileList.size()] );
					} 
				}
				
				 if (files != null && files.length > 0) {
						// Sorted newest first, so files[0] is read first and files[1] is the older
						// file used to top up the line count.
						Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
						
						// Only the file's name is used, rebuilt under the relative AS2Server/logs/
						// path, so local and remote entries go through the same file EJB call for
						// serverIP.
						file = readFileContents("AS2Server/logs/"+files[0].getName(), linesBack, serverIP, serverType);
						
						if (StringUtils.isNotBlank(file)) {
							// Newlines stand in for lines. With 50000 wanted and 1200 found, the
							// remaining 48800 are read from files[1] and put in front, keeping the
							// text oldest to newest.
							int fileCharcsSize = StringUtils.countMatches(file, "\n");
							if (fileCharcsSize < linesBack && files.length > 1) {
								String file1 = readFileContents("AS2Server/logs/"+files[1].getName(), linesBack-fileCharcsSize, serverIP, serverType); 
			
								if (StringUtils.isNotBlank(file1))
									file = file1 + file;
							}
						}
					}
					
			 

		} catch (Exception e) {
			Log.debug(this.getClass(), "as2LogView error:", e);
			throw new CommandExecutionException("Exception getting server log "+ e.getMessage(), e);
		}

		// The page model echoes the inputs in use, with linesBack as a string, so the view can
		// show the current server, type and line count.
		model.put("SERVER_TYPE", serverType);
		model.put("LOG_LINES_BACK", String.valueOf(linesBack));
		model.put("SERVER_IP", serverIP);
		model.put("LOG_MODEL", file);

		 String mode = (String) request.getAttribute("ajaxmode");
		if (null == mode) {
			 mode = (String) request.getParameter("ajaxmode");
		}
		// In AJAX mode the JSON body holds only LOG_MODEL, the session is flagged with ajaxMode,
		// and null is returned so no view renders.
		if (StringUtils.isNotEmpty(mode) && mode.equalsIgnoreCase("true")) {

			Map model1 = new HashMap();
			model1.put("LOG_MODEL", file);
			response.setContentType("application/json");
			request.getSession().setAttribute("ajaxMode", "true");
			new ObjectMapper().writeValue(response.getWriter(), model1);

			return null;
		}
    	
    	return new ModelAndView(getAs2LogView(), model);
    }
    
    /**
     * Fetches up to linesBack lines of fileName from the file EJB for serverIP and returns its
     * text, which may be null, as is; serverType is checked, but both branches make the same call.
     */
    private String readFileContents(String fileName, int linesBack, String serverIP, String serverType) throws Exception {
		String file = null;
		if (serverType != null && serverType.equals("AS2SERVER"))
			file = SystemManager.getFileEJB().getFile(serverIP, fileName, 4, linesBack, true);
		else
			file = SystemManager.getFileEJB().getFile(serverIP, fileName, 4, linesBack, true);

		return file;
	}
    
    /**
     * Builds the error Response lazily; nothing is created until apply() is called, which here
     * happens only in reportView's catch.
     */
    private Function0<Response>
    errorCondition(final int statusCode, final String errorString) {
        return new Function0<Response>() {
            @Override
            public Response apply() {
                Map<String, Object> model = new HashMap<>();
                model.put("error", errorString);
                return new Response(statusCode, model);
            }
        };
    }


    public void afterPropertiesSet() throws Exception {
    }
 
    
    /**
     * Writes ACCOUNT_NAME to both the model and the request. One account gives its own name and no
     * list; zero or several give "ALL" and an ACCNTS_LIST array of names in session order, which
     * is empty for zero accounts.
     */
    private void setAccount(HttpServletRequest request, Map model) {
        String accountName = "";
        ArrayList<Account> _accounts = (ArrayList<Account>) getSessionMgr().getAccountRefs(request);
        // The array is sized before the branch; the single-account branch drops it by setting it
        // to null.
        String [] accnts = new String[_accounts.size()];
        if(_accounts != null && _accounts.size() == 1){
            accountName = _accounts.get(0).getAccountName();
            accnts = null;
        }else{
           accountName = "ALL";
           for(int i=0; i < _accounts.size(); i++){
        	   Account accnt = _accounts.get(i);
        	   accnts[i] = accnt.getAccountName();
           }
           model.put("ACCNTS_LIST", accnts);
        }
      
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);

    }

    /**
     * Records a RESTART event, then restarts the AS2 server on the given member; errors in either
     * step are only logged or swallowed, so the caller never sees them.
     */
    private void restartAS2Server(User user, String accountName, Account account, ServerLoadStats stats) {
    	try {
			   this.logAS2UserEvent(user,account,stats,"RESTART");
		   }catch(Exception e) {
			   //do nothing.
		   }
		 
    	try {
			// On non-Windows hosts the script is run on each ISystem that SystemManager returns
			// for the stats; on Windows the named service is stopped through the first system.
			if (!GeneralUtil.isWindows) {
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
						String theCommand = "/bridgegate/bin/restartAS2";

						remote.runLocalSystemCommand(theCommand);
					}
				} catch (Exception e) {

				}
			} else {
				String[] desired_processes = new String[] { "BridgeGate AS2 Server" };
				Log.debug(getClass(), () -> "Calling SystemManager stopBGServices() for AS2. ");
				Tuple3<Boolean, String, String> tupl = SystemManager.getSystem(stats).get()
						.stopBGServices(desired_processes);
				Log.debug(getClass(), () -> "Called SystemManager stopBGServices() for AS2. errorStream:"
						+ tupl.getThird() + "  inputStream:" + tupl.getThird());

				// The start request is sent only if the stop reported success as the tuple's first
				// value; otherwise the service is left as the stop call left it.
				if (tupl.getFirst()) {
					Log.debug(getClass(), () -> "Calling SystemManager startBGServices() for AS2. ");
					Tuple3<Boolean, String, String> tupl2 = SystemManager.getSystem(stats).get()
							.startBGServices(desired_processes);
					Log.debug(getClass(), () -> "Called SystemManager startBGServices() for AS2. errorStream:"
							+ tupl2.getThird() + "  inputStream:" + tupl2.getThird());
				}
			}
		} catch (Exception ex) {
			Log.debug(getClass(), () -> "restartAS2Server() error:" + ex.getMessage(), ex);
		}
    }
    
    /**
     * Records a START event, then starts the AS2 server: on non-Windows through a script on each
     * system returned for the stats, on Windows through the named service.
     */
    private void startAS2Server(User user, String accountName, Account account, ServerLoadStats stats) {
    	try {
			   this.logAS2UserEvent(user,account,stats,"START");
		   }catch(Exception e) {
			   //do nothing.
		   }
    	
    	try {
			if (!GeneralUtil.isWindows) {
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
						String theCommand = "/bridgegate/bin/restartAS2";

						remote.runLocalSystemCommand(theCommand);
					}
				} catch (Exception e) {

				}
			} else {
				String[] desired_processes = new String[] { "BridgeGate AS2 Server" };
				Log.debug(getClass(), () -> "Calling SystemManager startBGServices() for AS2. ");
				Tuple3<Boolean, String, String> tupl = SystemManager.getSystem(stats).get()
						.startBGServices(desired_processes);
				Log.debug(getClass(), () -> "Called SystemManager startBGServices() for AS2. errorStream:"
						+ tupl.getThird() + "  inputStream:" + tupl.getThird());
			}
		} catch (Exception ex) {
			Log.debug(getClass(), () -> "startAS2Server() error:" + ex.getMessage(), ex);
		}
    }
    
    /**
     * Records a STOP event, then stops the AS2 server: on non-Windows through a script on each
     * system returned for the stats, on Windows through the named service.
     */
    private void stopAS2Server(User user, String accountName, Account account, ServerLoadStats stats) {
    	try {
			   this.logAS2UserEvent(user,account,stats,"STOP");
		   }catch(Exception e) {
			   //do nothing.
		   }
    	try {
			if (!GeneralUtil.isWindows) {
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
						String theCommand = "/bridgegate/bin/stopAS2";

						remote.runLocalSystemCommand(theCommand);
					}
				} catch (Exception e) {

				}
			} else {
				String[] desired_processes = new String[] { "BridgeGate AS2 Server" };
				Log.debug(getClass(), () -> "Calling SystemManager stopBGServices() for AS2. ");
				Tuple3<Boolean, String, String> tupl = SystemManager.getSystem(stats).get()
						.stopBGServices(desired_processes);
				Log.debug(getClass(), () -> "Called SystemManager stopBGServices() for AS2. errorStream:"
						+ tupl.getThird() + "  inputStream:" + tupl.getThird());
			}
		} catch (Exception ex) {
			Log.debug(getClass(), () -> "stopAS2Server() error:" + ex.getMessage(), ex);
		}
    }
    
    /**
     * Stores an audit entry of type SERVER_MANAGEMENT_HISTORY_ whose text is the localized message
     * for type, with four placeholders filled in order: user name, account name, server name and
     * server URL.
     */
    private void logAS2UserEvent(User user, Account account, ServerLoadStats stats , String type) {
    	try {
	    	UserEvent userEvent = new UserEvent();
	    	userEvent.setAccountId((account != null) ? account.getAccountId() : null);
	    	userEvent.setUserId(user.getId());
	    	userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
	    	
	    	DynamicText dt = null;
	    	if("START".equalsIgnoreCase(type)) {
	    		dt = new DynamicText(LocalizedText.getLocalizedString("START_AS2_LOG", LocaleContextHolder.getLocale()));
	    	}else if("STOP".equalsIgnoreCase(type)) {
	    		dt = new DynamicText(LocalizedText.getLocalizedString("STOP_AS2_LOG", LocaleContextHolder.getLocale()));
	    	}else if("RESTART".equalsIgnoreCase(type)) {
	    		dt = new DynamicText(LocalizedText.getLocalizedString("RESTART_AS2_LOG", LocaleContextHolder.getLocale()));	    		
	    	}
	    	
	    	// A null user or account is written as "UNKNOWN"; a type other than START, STOP or
	    	// RESTART, or a null stats, throws here, and the catch drops the event.
	    	dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
	    	dt.setNextPlaceHolder((account != null) ? account.getAccountName() : "UNKNOWN");
	    	dt.setNextPlaceHolder(stats.getName());
	    	dt.setNextPlaceHolder(stats.getURL());
	    	
	    	userEvent.setDescription((dt != null) ? dt.getText() : "unknown event");
	    	UserEventPersister.logEvent(userEvent);
    	}catch(Exception e) {
    		//do nothing.
    	}
	}
    
    /**
     * Resolves the BridgeGate root directory as a canonical path ending in "/", falling back to
     * the working directory when the configured root cannot be resolved.
     */
    private String getBGRootDir() {
        String path  = null;

        try {
            String rootDir = null;

            try {
                rootDir = BridgeGateController.getInstance().getBridgeGateRootDir();

                path = new File( rootDir ).getCanonicalPath();
                path = FileUtil.makePathConsistant( path );
            } catch( Exception ex ) {
                ex.printStackTrace();
            }

            if ( (path == null) || path.isEmpty() ) {
                try {
                    path  = new File( "." ).getCanonicalPath();
                    path = FileUtil.makePathConsistant( path );
                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }

            if ( (path != null) && !path.isEmpty() ) {
                // A path ending in "/bin" has those four characters removed, so a root reported as
                // ".../bin" becomes its parent directory.
                if ( path.endsWith( "/bin" ) ) {
                    path = path.substring( 0, path.length() - 4 );
                } else if ( path.endsWith( "/client" ) ) {
                    path = path.substring( 0, path.length() - 6 );
                }

                // The trailing slash lets callers append relative paths straight on; a null result
                // is returned as null.
                if ( !path.endsWith( "/" ) ) {
                    path += "/";
                }
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        return path;
    }

    

    public IAS2Service getAS2Service() {
        return AS2Service;
    }

    public void setAS2Service(IAS2Service AS2Service) {
        this.AS2Service = AS2Service;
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
	public String getStatsView() {
		return statsView;
	}
	public void setStatsView(String as2StatsView) {
		this.statsView = as2StatsView;
	}
	public String getStatsListView() {
		return statsListView;
	}
	public void setStatsListView(String statsListView) {
		this.statsListView = statsListView;
	}
	public String getConfigView() {
		return configView;
	}
	public void setConfigView(String configView) {
		this.configView = configView;
	}
	public String getReportView() {
		return reportView;
	}
	public void setReportView(String reportView) {
		this.reportView = reportView;
	}
	public String getChartView() {
		return chartView;
	}
	public void setChartView(String chartView) {
		this.chartView = chartView;
	}
	public String getAs2msgListView() {
		return as2msgListView;
	}
	public void setAs2msgListView(String as2msgListView) {
		this.as2msgListView = as2msgListView;
	}
	public String getAs2LogView() {
		return as2LogView;
	}
	public void setAs2LogView(String as2LogView) {
		this.as2LogView = as2LogView;
	}
	
}
