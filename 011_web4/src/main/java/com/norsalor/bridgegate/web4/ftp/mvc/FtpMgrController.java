package com.norsalor.bridgegate.web4.ftp.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.ftp.ReportGridCell;
import com.norsalor.bridgegate.web4.ftp.svc.IFtpService;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring multi-action controller for the FTP and SFTP (SSH) management pages. It serves the stats
 * views, starts, stops or restarts the servers, and writes the transfer reports as JSON. The view
 * name of each page comes from the matching String property, so every handler here depends on that
 * property being set.
 */
public class FtpMgrController extends ExtMultiActionController {

	private IGroupService  	 groupService;
	private SessionManager     sessionMgr;
	private ListBoxInputUtil   lbInputUtil;
	private IFtpService        ftpService;
	private Msger       	   msger;
	private String ftpTabView;
	private String statsView;
	private String statsListView;
	private String reportView;
	private String chartView;

	private String sshConfigView;
	private String sshStatsView;
	private String sshStatsListView;
	private String sshReportView;
	private String sshChartView;
	private String configView;
	
	
	/**
	 * This method returns the data for the FTP tab view
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView ftpTabView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		// MODE is read but not used by this handler.
		String mode = (String) request.getAttribute("MODE");
		String refreshrate = (String) request.getAttribute("refreshrate");
		
		setAccount(request, model);
		
		try {
			// Defaults the refresh rate to "120" when it is absent or empty. The value is kept as
			// a string and never parsed here.
			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = "120";
			}
			// The service returns the model that is used from here on, so refreshrate is put only
			// after the call. This keeps the service from overwriting it.
			model = getFtpService().getFtpStats(request, model);
			model.put("refreshrate", refreshrate);
			
			// set the attributes
			request.getSession().setAttribute("FTP_STATS", model.get("FTP_STATS"));
			// Stats and refresh rate are copied into the session so that later requests in the
			// same session can read them.
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ModelAndView(getFtpTabView(), model);
	}
	
	
	/**
	 * This method returns FTP server stats for the page
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView statsView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		String refreshrate = (String) request.getAttribute("refreshrate");
		
		
		setAccount(request, model);
		
		try {

			// check the mode to start, stop or restart the FTP Server
			try {
				
				// Only these three MODE values trigger a server action, compared
				// case-insensitively. Any other MODE just renders the stats page.
				if ("RESTARTFTPSERVER".equalsIgnoreCase(mode) || "STOPFTPSERVER".equalsIgnoreCase(mode) || "STARTFTPSERVER".equalsIgnoreCase(mode)) {
					
					User user = (User) getSessionMgr().getUser(request);

					String accountName = "";
					Account account = new Account();
					ArrayList<Account> _accounts = (ArrayList) getSessionMgr().getAccountRefs(request);

					// Exactly one account reference means the action is logged against that
					// account. No reference or several references log it as "ALL" with a blank
					// Account.
					if (_accounts != null && _accounts.size() == 1) {
						accountName = _accounts.get(0).getAccountName();
						account = _accounts.get(0);
					} else {
						accountName = "ALL";
						account = new Account();
					}

					// get the server from the request
					ServerLoadStats sls = null;
					String serverURL =(String) request.getAttribute("SERVER_URL");
					String ipAddress =(String) request.getAttribute("IPADDRESS");
					
					if (serverURL != null) {
						String[] splits = serverURL.split("/");
						// strip the path if present
						if (splits != null && splits.length > 0) {
							serverURL = splits[0];
						}
						
						if (serverURL != null) {
							// find matching server
							java.util.List<ServerLoadStats> statsList = SystemManager.getServerClusterStats();
							for (ServerLoadStats stats : statsList) {
								// A server matches on either the trimmed SERVER_URL or the
								// IPADDRESS attribute, compared with both its IP address and its
								// name. The loop does not break, so when several cluster entries
								// match, the last one wins. When none match, sls stays null and is
								// still passed to the action method.
								if (serverURL.equals(stats.getIpAddress()) || serverURL.equals(stats.getName()) || ipAddress.equals(stats.getIpAddress()) || ipAddress.equals(stats.getName())) {
									sls = stats;
								}
							}
							
							// The MODE check is repeated here to choose which of the three actions
							// runs. All three receive the same user, account and matched server.
							if ("RESTARTFTPSERVER".equalsIgnoreCase(mode)) {
								restartFTPServer(user, accountName, account, sls);
							} else if ("STARTFTPSERVER".equalsIgnoreCase(mode)) {
								startFTPServer(user, accountName, account, sls);
							} else if ("STOPFTPSERVER".equalsIgnoreCase(mode)) {
								stopFTPServer(user, accountName, account, sls);
							}
								
							
						}
					}
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// set the refresh rate
			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = "120";
			}
			// Unlike the other handlers, this one does not call the stats service. The model holds
			// only the account and refresh-rate entries.
			model.put("refreshrate", refreshrate);
			
			// set the attributes
			request.getSession().setAttribute("FTP_STATS", model.get("FTP_STATS"));
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ModelAndView(getStatsView(), model);
	}
	
	/**
	 * This method restarts the FTP file server on the given server
	 * @param user
	 * @param accountName
	 * @param account
	 * @param stats
	 */
	private void restartFTPServer(User user, String accountName, Account account, ServerLoadStats stats) {
		
		// now log the event
		try {
			// Failures while logging are swallowed so that they never block the server action that
			// follows.
			logFTPUserEvent(user, account, stats, "RESTART");
		}
		catch(Exception ignore) {
		}
		
		// now restart the ftp server on the given server
		try {
			
			if (!(GeneralUtil.isWindows)) {
				try {
					// get the system command and run it
					for (ISystem remote : SystemManager.getSystem(stats)) {
						
						String cmd = "/bridgegate/bin/restartFTP";
						
						String theCommand = cmd;
						remote.runLocalSystemCommand(theCommand);
					}
				} catch (Exception ignore) {
				}
			} else {
				
				// Windows service display name for the FTP server. It must match the installed
				// service for stop and start to find it.
				String[] desired_processes = new String[] { "BridgeGate FTP Server"};
				Log.debug(this.getClass(), () -> "Calling SystemManager stopBGServices() for FTP. ");
				// On Windows only the first system returned for the server is used. The service is
				// controlled by its display name.
				Tuple3<Boolean, String, String> tupl = SystemManager.getSystem(stats).get().stopBGServices(desired_processes);
				Log.debug(this.getClass(), () -> "Called SystemManager stopBGServices() for FTP. errorStream:" + tupl.getThird() + "  inputStream:" + tupl.getThird());
				
				// The service is started again only when the stop reports success in the first
				// tuple element. A failed stop leaves the service as it was.
				if (tupl.getFirst()) {
					// only start the process again if it successfully stopped
					Log.debug(this.getClass(), () -> "Calling SystemManager startBGServices() for FTP. ");
					Tuple3<Boolean, String, String> tupl2 = SystemManager.getSystem(stats).get().startBGServices(desired_processes);
					Log.debug(this.getClass(), () -> "Called SystemManager startBGServices() for FTP. errorStream:" + tupl2.getThird() + "  inputStream:" + tupl2.getThird());
				}
			}

		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> "restartFTPServer() error:" + ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * This method starts the FTP file server on the given server
	 * @param user
	 * @param accountName
	 * @param account
	 * @param stats
	 */
	private void startFTPServer(User user, String accountName, Account account, ServerLoadStats stats) {
		
		// now log the event
		try {
			logFTPUserEvent(user, account, stats, "START");
		}
		catch(Exception ignore) {
		}
		
		// now start the ftp server on the given server
		try {
			
			if (!(GeneralUtil.isWindows)) {
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
			              
			             	String cmd = "/bridgegate/bin/restartFTP";
			             	
			            	String theCommand = cmd;
			            	remote.runLocalSystemCommand(theCommand);
			            }
			        } catch (Exception ignore) {
			        }
			} else {
				String[] desired_processes = new String[] { "BridgeGate FTP Server"};
				Log.debug(this.getClass(), () -> "Calling SystemManager startBGServices() for FTP. ");
				Tuple3<Boolean, String, String> tupl2 = SystemManager.getSystem(stats).get().startBGServices(desired_processes);
				Log.debug(this.getClass(), () -> "Called SystemManager startBGServices() for FTP. errorStream:" + tupl2.getThird() + "  inputStream:" + tupl2.getThird());
				
				
			}
			
		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> "startFTPServer() error:" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * This method stops the FTP file server on the given server
	 * @param user
	 * @param accountName
	 * @param account
	 * @param stats
	 */
	private void stopFTPServer(User user, String accountName, Account account, ServerLoadStats stats) {
		
		// now log the event
		try {
			logFTPUserEvent(user, account, stats, "STOP");
		}
		catch(Exception ignore) {
		}
		
		// now stop the ftp server on the given server
		try {
			if (!(GeneralUtil.isWindows)) {
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
			              
			             	String cmd = "/bridgegate/bin/stopFTP";
			             	
			            	String theCommand = cmd;
			            	remote.runLocalSystemCommand(theCommand);
			            }
		        } catch (Exception ignore) {
		        }
			} else {
				String[] desired_processes = new String[] { "BridgeGate FTP Server"};
				Log.debug(this.getClass(), () -> "Calling SystemManager stopBGServices() for FTP. ");
				Tuple3<Boolean, String, String> tupl = SystemManager.getSystem(stats).get().stopBGServices(desired_processes);
				Log.debug(this.getClass(), () -> "Called SystemManager stopBGServices() for FTP. errorStream:" + tupl.getThird() + "  inputStream:" + tupl.getThird());
				
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> "stopFTPServer() error:" + ex.getMessage(), ex);
		}
	}
	
	
	
	/**
	 * This method fires an user event for the logged user related to the request for the FTP server.
	 * @param user
	 * @param account
	 * @param stats
	 * @param type
	 */
	private void logFTPUserEvent(User user, Account account, ServerLoadStats stats, String type) {
		
		// Builds and stores the audit event for an FTP server action. The whole body is wrapped so
		// that any failure, including persistence, is dropped silently.
		try {
			UserEvent userEvent = new UserEvent();

			// A null account leaves the account id unset. The callers in this class always pass a
			// non-null Account, blank when "ALL" was chosen.
			userEvent.setAccountId((account != null) ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			// Event type shared by all FTP and SSH start, stop and restart events.
			userEvent.setType("SERVER_MANAGEMENT_HISTORY_");

			DynamicText dt = null;
			if ("START".equalsIgnoreCase(type)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("START_FTP_LOG", LocaleContextHolder.getLocale()));
			} else if ("STOP".equalsIgnoreCase(type)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("STOP_FTP_LOG", LocaleContextHolder.getLocale()));
			} else if ("RESTART".equalsIgnoreCase(type)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("RESTART_FTP_LOG", LocaleContextHolder.getLocale()));
			}
			// Placeholders are filled in this order: user name, account name, server name, server
			// URL. The localized text must use the same order.
			dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder((account != null) ? account.getAccountName(): "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription((dt != null) ? dt.getText() : "unknown event");

			UserEventPersister.logEvent(userEvent);


		} catch (Exception ignore) {
		}
	}
	
	/**
	 * This method fires an user event for the logged user related to the request for the SSH server.
	 * @param user
	 * @param account
	 * @param stats
	 * @param type
	 */
	private void logSSHUserEvent(User user, Account account, ServerLoadStats stats, String type) {
		
		// SSH counterpart of logFTPUserEvent. It uses the same event type and placeholder order,
		// but with the SSH text keys.
		try {
			UserEvent userEvent = new UserEvent();

			userEvent.setAccountId((account != null) ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent.setType("SERVER_MANAGEMENT_HISTORY_");

			DynamicText dt = null;
			if ("START".equalsIgnoreCase(type)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("START_SSH_LOG", LocaleContextHolder.getLocale()));
			} else if ("STOP".equalsIgnoreCase(type)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("STOP_SSH_LOG", LocaleContextHolder.getLocale()));
			} else if ("RESTART".equalsIgnoreCase(type)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("RESTART_SSH_LOG", LocaleContextHolder.getLocale()));
			}
			dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder((account != null) ? account.getAccountName(): "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription((dt != null) ? dt.getText() : "unknown event");

			UserEventPersister.logEvent(userEvent);


		} catch (Exception ignore) {
		}
	}
	
	
	
	/**
	 * This method returns the data for the FTP stats list view
	 * @param request
	 * @param response
	 * @return ModelAndView 
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView statsListView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		String refreshrate = (String) request.getAttribute("refreshrate");
		
		setAccount(request, model);
		
		try {
			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = "120";
			}
			model = getFtpService().getFtpStats(request, model);
			model.put("refreshrate", refreshrate);
			
			// set the attributes
			request.getSession().setAttribute("FTP_STATS", model.get("FTP_STATS"));
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ModelAndView(getStatsListView(), model);
	}
	
	
	/**
	 * This method returns SSH server stats for the page
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView sshStatsView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		String refreshrate = (String) request.getAttribute("refreshrate");
		
		setAccount(request, model);
		
		try {

			// check the mode to start, stop or restart the SSH Server
			try {
				
				if ("RESTARTSSHSERVER".equalsIgnoreCase(mode) || "STOPSSHSERVER".equalsIgnoreCase(mode) || "STARTSSHSERVER".equalsIgnoreCase(mode)) {
				
					User user = (User) getSessionMgr().getUser(request);

					String accountName = "";
					Account account = new Account();
					ArrayList<Account> _accounts = (ArrayList) getSessionMgr().getAccountRefs(request);

					if (_accounts != null && _accounts.size() == 1) {
						accountName = _accounts.get(0).getAccountName();
						account = _accounts.get(0);
					} else {
						accountName = "ALL";
						account = new Account();
					}

					// get the server from the request
					ServerLoadStats sls = null;
					String serverURL =(String) request.getAttribute("SERVER_URL");
					String ipAddress =(String) request.getAttribute("IPADDRESS");
					
					if (serverURL != null) {
						String[] splits = serverURL.split("/");
						// strip the path if present
						if (splits != null && splits.length > 0) {
							serverURL = splits[0];
						}
						
						if (serverURL != null) {
							// find matching server
							java.util.List<ServerLoadStats> statsList = SystemManager.getServerClusterStats();
							for (ServerLoadStats stats : statsList) {
								if (serverURL.equals(stats.getIpAddress()) || serverURL.equals(stats.getName()) || ipAddress.equals(stats.getIpAddress()) || ipAddress.equals(stats.getName())) {
									sls = stats;
								}
							}
							
							if ("RESTARTSSHSERVER".equalsIgnoreCase(mode)) {
								restartSSHServer(user, accountName, account, sls);
							} else if ("STARTSSHSERVER".equalsIgnoreCase(mode)) {
								startSSHServer(user, accountName, account, sls);
							} else if ("STOPSSHSERVER".equalsIgnoreCase(mode)) {
								stopSSHServer(user, accountName, account, sls);
							}
								
							
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// set the refresh rate and mode
			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = "120";
			}
			model.put("refreshrate", refreshrate);
			// MODE is echoed back into the model and the request so the SSH page can show which
			// action was requested.
			model.put("MODE", mode);
			request.setAttribute("MODE", mode);
			
			// set the attributes
			request.getSession().setAttribute("SSH_STATS", model.get("SSH_STATS"));
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ModelAndView(getSshStatsView(), model);
	}
	

	/**
	 * This method returns the data for the SSH stats list view
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView sshStatsListView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		String refreshrate = (String) request.getAttribute("refreshrate");
		
		setAccount(request, model);
		
		try {
			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = "120";
			}
			// SSH stats are stored under "SSH_STATS", not "FTP_STATS". The session copy below
			// reads that key.
			model = getFtpService().getSshStats(request, model);
			model.put("refreshrate", refreshrate);
			model.put("MODE", mode);
			request.setAttribute("MODE", mode);
			
			// set the attributes
			request.getSession().setAttribute("SSH_STATS", model.get("SSH_STATS"));
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ModelAndView(getSshStatsListView(), model);
	}
	
	
	/**
	 * This method restarts the SSH file server on the given server
	 * @param user
	 * @param accountName
	 * @param account
	 * @param stats
	 */
	private void restartSSHServer(User user, String accountName, Account account, ServerLoadStats stats) {
		
		// now log the event
		try {
			logSSHUserEvent(user, account, stats, "RESTART");
		}
		catch(Exception ignore) {
		}
		
		// now restart the ssh server on the given server
		try {
			
			if (!(GeneralUtil.isWindows)) {
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
			              
			             	String cmd = "/bridgegate/bin/restartSSH";
			             		
			            	String theCommand = cmd;
			            	remote.runLocalSystemCommand(theCommand);
			            }
		        } catch (Exception ignore) {
		        }
			} else {

				// Windows service display name for the SFTP server. It must match the installed
				// service for stop and start to find it.
				String[] desired_processes = new String[] { "BridgeGate SFTP Server (SSH)"};
				Log.debug(this.getClass(), () -> "Calling SystemManager stopBGServices() for SSH. ");
				Tuple3<Boolean, String, String> tupl = SystemManager.getSystem(stats).get().stopBGServices(desired_processes);
				Log.debug(this.getClass(), () -> "Called SystemManager stopBGServices() for SSH. errorStream:" + tupl.getThird() + "  inputStream:" + tupl.getThird());
				
				// Same rule as the FTP restart: the start is attempted only after a stop that
				// reported success.
				if (tupl.getFirst()) {
					// now only start the service when the service has been stopped
					Log.debug(this.getClass(), () -> "Calling SystemManager startBGServices() for SSH. ");
					Tuple3<Boolean, String, String> tupl2 = SystemManager.getSystem(stats).get().startBGServices(desired_processes);
					Log.debug(this.getClass(), () -> "Called SystemManager startBGServices() for SSH. errorStream:" + tupl2.getThird() + "  inputStream:" + tupl2.getThird());
				}
			}
			
		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> "restartSSHServer() error:" + ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * This method starts the SFTP (SSH) file server on the given server
	 * @param user
	 * @param accountName
	 * @param account
	 * @param stats
	 */
	private void startSSHServer(User user, String accountName, Account account, ServerLoadStats stats) {
		
		// now log the event
		try {
			logSSHUserEvent(user, account, stats, "START");
		}
		catch(Exception ignore) {
		}
		
		// now start the ssh server on the given server
		try {
			
			if (!(GeneralUtil.isWindows)) {
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
			              
			             	String cmd = "/bridgegate/bin/restartSSH";
			             	
			            	String theCommand = cmd;
			            	remote.runLocalSystemCommand(theCommand);
			            }
		        } catch (Exception ignore) {
		        }
			} else {
				String[] desired_processes = new String[] { "BridgeGate SFTP Server (SSH)"};
				Log.debug(this.getClass(), () -> "Calling SystemManager startBGServices() for SSH. ");
				Tuple3<Boolean, String, String> tupl2 = SystemManager.getSystem(stats).get().startBGServices(desired_processes);
				Log.debug(this.getClass(), () -> "Called SystemManager startBGServices() for SSH. errorStream:" + tupl2.getThird() + "  inputStream:" + tupl2.getThird());
				
				
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> "startSSHServer() error:" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * This method stops the SFTP (SSH) file server on the given server
	 * @param user
	 * @param accountName
	 * @param account
	 * @param stats
	 */
	private void stopSSHServer(User user, String accountName, Account account, ServerLoadStats stats) {
		
		// now log the event
		try {
			logSSHUserEvent(user, account, stats, "STOP");
		}
		catch(Exception ignore) {
		}
		
		// now stop the sftp (ssh) server on the given server
		try {
			if (!(GeneralUtil.isWindows)) {
			
				try {
					for (ISystem remote : SystemManager.getSystem(stats)) {
			              
			             	String cmd = "/bridgegate/bin/stopSSH";
			             	
			            	String theCommand = cmd;
			            	remote.runLocalSystemCommand(theCommand);
			            }
		        } catch (Exception ignore) {
		        }
				
			} else {
				
				String[] desired_processes = new String[] { "BridgeGate SFTP Server (SSH)"};
				
				Log.debug(this.getClass(), () -> "Calling SystemManager stopBGServices() for SSH. ");
				Tuple3<Boolean, String, String> tupl = SystemManager.getSystem(stats).get().stopBGServices(desired_processes);
				Log.debug(this.getClass(), () -> "Called SystemManager stopBGServices() for SSH. errorStream:" + tupl.getThird() + "  inputStream:" + tupl.getThird());
				
				
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> "stopSSHServer() error:" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * This method returns the configuration page for the FTP handler
	 * @param request
	 * @param response
	 * @return ModelAndView 
	 * @throws 	{@link com.norsalor.bridgegate.web4.exception.CommandExecutionException}, {@link java.lang.Exception}
	 */
	public ModelAndView configView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		
		setAccount(request, model);
		
		return new ModelAndView(getConfigView(), model);
	}
	
	
	/**
	 * This method returns the model for the JS grid report for FTP Server.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView reportView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		// The report handlers write JSON themselves instead of rendering a view. The report view
		// properties are not used in them.
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		String ipAddress = (String) request.getAttribute("IPADDRESS");
		String userName = (String) request.getAttribute("USER_NAME");
		
		setAccount(request, model);
		
		try {
			List<FtpStats> ftpStats = null;
			
			// A MODE containing "SSH", case-sensitive, selects the SSH stats. Anything else,
			// including null, selects the FTP stats.
			if (mode != null && !(mode.isEmpty()) && (mode.indexOf("SSH") > -1)) {
				model = getFtpService().getSshStats(request, model);
				ftpStats = (List<FtpStats>)model.get("SSH_STATS");
				
			} else {
				model = getFtpService().getFtpStats(request, model);
				ftpStats = (List<FtpStats>)model.get("FTP_STATS");
				
			}
			for(FtpStats ftpStat : ftpStats)  {
				
				// Only stats whose key equals IPADDRESS, ignoring case, are reported. When none
				// match, the model from the stats service is serialized unchanged. When several
				// match, the last one replaces the earlier ones.
				if (ipAddress.equalsIgnoreCase(ftpStat.getIpAddressKey())) {
					
					Long totalDownloadCount = Long.valueOf(0);
					Long totalDownloadSize = Long.valueOf(0);
					
					Long totalFailedDownloadCount = Long.valueOf(0);
					Long totalFailedDownloadSize = Long.valueOf(0);
					
					Long totalUploadCount = Long.valueOf(0);
					Long totalUploadSize = Long.valueOf(0);
					// The reported path length starts at 400 and only grows. For example, paths of
					// 120 and 530 characters report 530, while paths of 120 and 300 report 400.
					Long maxPathLength = Long.valueOf(400);
					
					List<FtpReportItem> ftpReports = ftpStat.getFtpUserReports();
					List<ReportGridCell> rows = new ArrayList<ReportGridCell>(ftpReports.size());
					for(FtpReportItem item : ftpReports) {
						// if we have a user name set; filter any other user other than the one selected
						if (userName != null && !(userName.equalsIgnoreCase(item.getUsername()))) {
							continue;
						}
						 rows.add(new ReportGridCell(item));
						 
						// include the totals for the numbers of items
						if ("TRUE".equalsIgnoreCase(item.getSuccess()) && "download".equalsIgnoreCase(item.getType())) {
							totalDownloadCount += item.getDownload_count();
							totalDownloadSize += item.getSize();
						} else if ("FALSE".equalsIgnoreCase(item.getSuccess()) && "download".equalsIgnoreCase(item.getType())) {
							totalFailedDownloadCount += item.getDownload_count();
							totalFailedDownloadSize += item.getSize();
						} else if ("upload".equalsIgnoreCase(item.getType())) {
							totalUploadCount++;
							totalUploadSize += item.getSize();
						}
						
						int length = (item.getReal_path()).length();
						if (maxPathLength <  length) {
							maxPathLength = Long.valueOf(length);
						}
					}
					
					// The model is rebuilt from scratch here, so ACCOUNT_NAME and the stats lists
					// from the service are not part of the JSON report.
					model = new HashMap();
					model.put("gridObject", rows);
			
					model.put("totalDownloadCount", totalDownloadCount);
					model.put("totalDownloadSize", totalDownloadSize);
					
					model.put("totalFailedDownloadCount", totalFailedDownloadCount);
					model.put("totalFailedDownloadSize", totalFailedDownloadSize);
				
					model.put("totalUploadCount", totalUploadCount);
					model.put("totalUploadSize", totalUploadSize);
				
					// Combines the IP address and the host name with a single space for display.
					model.put("FTP_SERVER_IP", ftpStat.getIpAddress() + " " + ftpStat.getLocalhost());
					model.put("IPADDRESS", ftpStat.getIpAddress());
					model.put("USER_NAME", userName);
					model.put("MODE", mode);
					
					// include the longest path length
					model.put("maxPathLength", maxPathLength);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// write the model as a JSON response
		Response result = null;
		try {
			result = new Response(200, model);
		}
		catch (Exception e) {
			// Replaces the report with a 500 status and an error message when building the
			// response throws.
			result = errorCondition(500, "Could not generate report link").apply();
		}

		response.setContentType("application/json");
		response.setStatus(result.getResultCode());
		// The JSON is written straight to the response, and the handler returns null so that no
		// view is rendered afterwards.
		new ObjectMapper().writeValue(response.getWriter(), result.getModel());
		
		return null;
	}
	
	
	/**
	 * This method return the chart that is displayed on the report page
	 * @param request
	 * @param response
	 * @return ModelAndView 
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView chartView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		
		setAccount(request, model);
		
		return new ModelAndView(getChartView(), model);
	}
	/**
	 * This method returns the SSH configuration page
	 * @param request
	 * @param response
	 * @return ModelAndView 
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView sshConfigView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		
		setAccount(request, model);
		
		return new ModelAndView(getSshconfigView(), model);
	}
	
	
	/**
	 * This method returns the model for the JS grid report for SSH Server.
	 * NOTE : The data is the same as for the FTP view.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView sshReportView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		String ipAddress = (String) request.getAttribute("IPADDRESS");
		String userName = (String) request.getAttribute("USER_NAME");
		
		setAccount(request, model);
		
		try {
			// The SSH report reads the FTP stats, as the method note says. IPADDRESS must
			// therefore match an FTP stats key.
			model = getFtpService().getFtpStats(request, model);
			List<FtpStats> ftpStats = (List<FtpStats>)model.get("FTP_STATS");
			
			for(FtpStats ftpStat : ftpStats)  {
				
				if (ipAddress.equalsIgnoreCase(ftpStat.getIpAddressKey())) {
					
					Long totalDownloadCount = Long.valueOf(0);
					Long totalDownloadSize = Long.valueOf(0);
					
					Long totalFailedDownloadCount = Long.valueOf(0);
					Long totalFailedDownloadSize = Long.valueOf(0);
					
					Long totalUploadCount = Long.valueOf(0);
					Long totalUploadSize = Long.valueOf(0);
					Long maxPathLength = Long.valueOf(400);
					
					List<FtpReportItem> ftpReports = ftpStat.getFtpUserReports();
					List<ReportGridCell> rows = new ArrayList<ReportGridCell>(ftpReports.size());
					for(FtpReportItem item : ftpReports) {
						// if we have a user name set; filter any other user other than the one selected
						if (userName != null && !(userName.equalsIgnoreCase(item.getUsername()))) {
							continue;
						}
						 rows.add(new ReportGridCell(item));
						 
						// include the totals for the numbers of items
						if ("TRUE".equalsIgnoreCase(item.getSuccess()) && "download".equalsIgnoreCase(item.getType())) {
							totalDownloadCount += item.getDownload_count();
							totalDownloadSize += item.getSize();
						} else if ("FALSE".equalsIgnoreCase(item.getSuccess()) && "download".equalsIgnoreCase(item.getType())) {
							totalFailedDownloadCount += item.getDownload_count();
							totalFailedDownloadSize += item.getSize();
						} else if ("upload".equalsIgnoreCase(item.getType())) {
							totalUploadCount++;
							totalUploadSize += item.getSize();
						}
						
						int length = (item.getReal_path()).length();
						if (maxPathLength <  length) {
							maxPathLength = Long.valueOf(length);
						}
					}
					
					// The model is rebuilt from scratch here, as in reportView. This SSH version
					// does not echo MODE back.
					model = new HashMap();
					model.put("gridObject", rows);
			
					model.put("totalDownloadCount", totalDownloadCount);
					model.put("totalDownloadSize", totalDownloadSize);
					
					model.put("totalFailedDownloadCount", totalFailedDownloadCount);
					model.put("totalFailedDownloadSize", totalFailedDownloadSize);
				
					model.put("totalUploadCount", totalUploadCount);
					model.put("totalUploadSize", totalUploadSize);
				
					model.put("FTP_SERVER_IP", ftpStat.getIpAddress() + " " + ftpStat.getLocalhost());
					model.put("IPADDRESS", ftpStat.getIpAddress());
					model.put("USER_NAME", userName);
					
					// include the longest path length
					model.put("maxPathLength", maxPathLength);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// write the model as a JSON response
		Response result = null;
		try {
			result = new Response(200, model);
		}
		catch (Exception e) {
			result = errorCondition(500, "Could not generate report link").apply();
		}

		response.setContentType("application/json");
		response.setStatus(result.getResultCode());
		// The JSON is written directly to the response, and the handler returns null so that no
		// view is rendered.
		new ObjectMapper().writeValue(response.getWriter(), result.getModel());
		
		return null;
	}
	
	/**
	 * This method return the chart that is displayed on the report page
	 * @param request
	 * @param response
	 * @return ModelAndView 
	 * @throws CommandExecutionException
	 * @throws Exception
	 */
	public ModelAndView sshChartView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
		Map<String, Object> model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		
		setAccount(request, model);
		
		return new ModelAndView(getSshChartView(), model);
	}
	
	/**
	 * Builds the error response only when apply() is called. The body is a map holding a single
	 * "error" entry with the given status code.
	 */
	private Function0<Response> errorCondition(int statusCode,String errorString){

        return new Function0<Response>(){
            @Override
            public Response apply() {
                Map<String, Object> model = new HashMap<>();
                model.put("error",errorString);
                return new Response(statusCode,model);

            }
        };

    }

	/**
	 * No extra initialization runs after the properties are injected.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		
	}
	
	/**
	 * This method sets the current account as the model attribute. 
	 * @param request
	 * @param model
	 */
	private void setAccount(HttpServletRequest request, Map model) {
		String accountName = "";
		ArrayList<Account> _accounts = (ArrayList) getSessionMgr().getAccountRefs(request);

		// The array is sized to the number of account references. It is dropped when there is
		// exactly one account, because then no selection list is needed.
		String[] accnts = new String[_accounts.size()];
		if (_accounts != null && _accounts.size() == 1){
			accountName = _accounts.get(0).getAccountName();
			accnts = null;
		}
		else{
			// With zero or several accounts the page shows "ALL" and receives every account name
			// in ACCNTS_LIST. With zero accounts the list is empty.
			accountName = "ALL";

			for(int i = 0; i < _accounts.size(); i++){
				Account accnt  = (Account) _accounts.get(i);
				accnts[i] = accnt.getAccountName();
			}
			model.put("ACCNTS_LIST", accnts);
		}
		// The account name goes to both the request and the model so that views can read it from
		// either.
		request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);
		
	}

	public IFtpService getFtpService() {
		return ftpService;
	}

	public void setFtpService(IFtpService ftpService) {
		this.ftpService = ftpService;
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

	public void setStatsView(String statsView) {
		this.statsView = statsView;
	}

	public String getStatsListView() {
		return statsListView;
	}

	public void setStatsListView(String statsListView) {
		this.statsListView = statsListView;
	}

	public String getFtpTabView() {
		return ftpTabView;
	}

	public void setFtpTabView(String ftpTabView) {
		this.ftpTabView = ftpTabView;
	}
	public String getConfigView() {
		return configView;
	}
	public void setConfigView(String configView) {
		this.configView = configView;
	}
	public String getSshStatsView() {
		return sshStatsView;
	}
	public void setSshStatsView(String sshStatsView) {
		this.sshStatsView = sshStatsView;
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


	public String getSshStatsListView() {
		return sshStatsListView;
	}


	public void setSshStatsListView(String sshStatsListView) {
		this.sshStatsListView = sshStatsListView;
	}


	/**
	 * The getter name uses a lower-case "c". Callers and bean wiring must use getSshconfigView and
	 * setSshConfigView exactly as written.
	 */
	public String getSshconfigView() {
		return sshConfigView;
	}


	public void setSshConfigView(String sshconfigView) {
		this.sshConfigView = sshconfigView;
	}


	public String getSshReportView() {
		return sshReportView;
	}


	public void setSshReportView(String sshReportView) {
		this.sshReportView = sshReportView;
	}


	public String getSshChartView() {
		return sshChartView;
	}


	public void setSshChartView(String sshChartView) {
		this.sshChartView = sshChartView;
	}

}
