/*
 * Fills the request and session attributes that the shared page layout reads before a tiled view
 * renders. These cover the product brand, the connect state, a schema-migration banner on
 * transaction pages, a service-pack alert, the signed-in user's name and rights, and the previous
 * and current URI pair. It then branches on the request URI: the cloud login, password and /cloud
 * pages get branding values stored in the session, URIs ending in proc/exec get cluster membership
 * data, and a few other cases get server statistics as request attributes. Several lookups are
 * wrapped so that a failure only prints a stack trace and the page still renders.
 */
package com.norsalor.bridgegate.web4.control.tiles;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.svc.ServerServiceImpl;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.tiles.ComponentContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.view.tiles.ComponentControllerSupport;

public class GlobalTilesController extends ComponentControllerSupport {

	private SessionManager sessionMgr;

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	@SuppressWarnings("unchecked")

	@Override
	protected void doPerform(ComponentContext componentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Falls back to a fresh SessionManager when none was injected through setSessionMgr, so
		// every later sessionMgr call has a non-null target.
		if (null == this.sessionMgr) {
			this.sessionMgr = new SessionManager();
		}

		User _user = (User) this.sessionMgr.getUser(request);
		
		

		BridgeGateController bc;
		// The instance is kept in bc so that isConnectActive is reported as false, without calling
		// the static check, when no controller exists.
		if ((bc = BridgeGateController.getInstance()) != null) {
			request.setAttribute("PRODUCT_TYPE", bc.productBrandType);
			request.getSession(true).setAttribute("PRODUCT_TYPE",
					bc.productBrandType);
		}

		request.setAttribute("isConnectActive", bc != null ? BridgeGateController.isConnectActive() : false);

		// ----------------------------------------------------------------------------------------------------------------------------
		// When the SchemaMigratorUtil is running, it's useful to display a status message
		//  at the top of the page.  So we check for that, and, if possible, display
		//  the progress message in the top area:
		boolean isSchemaMigratorUtilFinished = SchemaMigratorUtil
				.isMigrationFinished();
		// The banner only appears while migration is unfinished and the URI contains "ops/txn",
		// compared in lower case, so "/Ops/Txn/list" also matches.
		if (isSchemaMigratorUtilFinished == false &&
			request.getRequestURI() != null &&
			request.getRequestURI().toLowerCase().contains("ops/txn") ){
			request.setAttribute("displayStillMigrating", true);
			String stillMigratingMessage = SchemaMigratorUtil
					.getMigrationStatus();
			// The status is split on "<br>" and empty pieces are dropped, so "Step 1<br><br>Step
			// 2" yields the two messages "Step 1" and "Step 2".
			String[] stillMigratingMessageArr = 
					stillMigratingMessage.split("<br>");
			List<String> lst = new ArrayList<String>(1);
			for( String s: stillMigratingMessageArr ){
				if( s!=null && s.length()>0 ){ lst.add(s); }
			}
			
			request.setAttribute("stillMigratingMessages", lst);
		}
		// ----------------------------------------------------------------------------------------------------------------------------
		String spAlert = "";

		// spAlert stays empty unless the session's latest service pack is newer than the running
		// version. A signed-in user gets a link to the updates page, anyone else gets the same
		// localized text in a plain span, and LATEST_SVC_PACK is always set, to "" when there is
		// no alert.
		if (this.sessionMgr.getLatestServicePack(request) != null) {
			ServicePack latest = this.sessionMgr.getLatestServicePack(request);

			if (latest.newerThan(Version.getVersionInfo())) {

				if (_user != null) {
					spAlert = "<a style=\"color:green;font-weight:bold;white-space: nowrap;overflow: hidden;\" href=\"/bridgegate/support/updates/updates\" >"
							+ LocalizedText
									.getLocalizedString("LATEST_SVC_PACK_ALERT")
							+ "</a>&nbsp;&nbsp;";
				} else {

					spAlert = "<span style=\"color:green;font-weight:bold;white-space: nowrap;overflow: hidden;\" >"
							+ LocalizedText
									.getLocalizedString("LATEST_SVC_PACK_ALERT")
							+ "</span>&nbsp;&nbsp;";

				}
			}
		}

		request.setAttribute("LATEST_SVC_PACK", spAlert);

		if (_user != null) {
			request.setAttribute("USER_NAME", _user.getUserName());
			request.getSession(true).setAttribute("USER_NAME",
					_user.getUserName());
			// USER_GROUP_NAME is set only for a non-blank group, while USER_GROUP below is set
			// even when the group is blank or null.
			if (!StringUtils.isBlank(_user.getGroupName())) {
				request.setAttribute("USER_GROUP_NAME", _user.getGroupName());
			}
			request.setAttribute("ID", _user.getId());
			request.setAttribute("USER_GROUP", _user.getGroupName());
			request.setAttribute("SESSION_ADMIN",
					_user.hasRight("ADMIN_RIGHTS"));
			request.setAttribute("DASHBOARD_USER",
					_user.hasRight("DASHBOARD_RIGHTS"));
			request.setAttribute("SESSION_ACCADMIN",
					_user.hasRight("Account Admin"));
			request.setAttribute("SESSION_TPADMIN",
					_user.hasRight("TP_ADMINISTRATOR_RIGHTS"));
			request.setAttribute("CHNG_ACC_STAT",
					this.sessionMgr.getAccChngStatus(request));
			request.setAttribute("ACTIVE_ACCOUNT_NAME",
					this.sessionMgr.getAccountOption(request));

			// A non-empty SAML group list in the session is exposed as one comma-joined string, so
			// ["ops","audit"] becomes "ops,audit".
			List<String> samlUsrGroups = (List<String>) request.getSession().getAttribute("samlUsrGroups");
			if (CollectionUtils.isNotEmpty(samlUsrGroups)) {
				request.setAttribute("samlUsrGroups", String.join(",", samlUsrGroups));
			}

		}

		request.setAttribute("ORIG_URI", request.getRequestURI());

		// store the 2nd to last: ("pg refresh" OR "current pg") URL into the
		// session (if one is there);
		// session PREV_URI=ORIG_URI, then ORIG_URI is reset to current;
		// If no prev (ie. session ORIG_URI is null) set session PREV_URI to
		// current one..
		if (request.getSession().getAttribute("ORIG_URI") != null)
			request.getSession().setAttribute("PREV_URI",
					request.getSession().getAttribute("ORIG_URI"));
		else
			request.getSession().setAttribute("PREV_URI",
					request.getRequestURI());

		// This must run after PREV_URI is copied from the old ORIG_URI; swapping the two steps
		// would make PREV_URI always equal the current page.
		request.getSession().setAttribute("ORIG_URI", request.getRequestURI());

		// save fully qualified URL in item FURL (strip w/subst URI (which
		// includes context '/bridgegate') w/null.
		try {
			String _furl = request.getRequestURL().toString()
					.replaceAll(request.getRequestURI(), "");

			if( BridgeGateController.getInstance().forceHTTPS && _furl.startsWith("http://") )
			{
				_furl = _furl.replaceFirst("http://", "https://");
			}
			request.getSession().setAttribute("FURL", _furl);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		/**
		 * For pages requiring clustering data --> /proc/exec/thxn --->
		 * /servmgmt/clstr
		 */
		String uri = request.getRequestURI();

		// Exact, case-insensitive matches against these four cloud URIs send the request to the
		// branding branch instead of the cluster or stats handling.
		if (!"/auth_cloud/login".equalsIgnoreCase(request.getRequestURI())
				&& !"/auth_cloud/resetPassword".equalsIgnoreCase(request
						.getRequestURI())
				&& !"/auth_cloud/forgotPassword".equalsIgnoreCase(request
						.getRequestURI())
				&& !"/cloud".equalsIgnoreCase(request.getRequestURI())) {

			if (uri != null && uri.endsWith("proc/exec")) {

				try {
					List<ServerLoadStats> clusterStats = SystemManager
							.getServerClusterStats();
					ServerLoadStats myStats = BridgeGateController
							.getInstance().getLocalServerLoadStats();

					// With one stats entry or none, the ISCLUSTERED flag is removed and
					// ACTIVESERVERS is left as it was.
					if (clusterStats != null && clusterStats.size() > 1) {

						ArrayList<String> activeServerUrls = new ArrayList<String>();
						HashMap<String, String> activeServerUrlMap = new HashMap<String, String>();
						try {
							if (clusterStats != null) {
								for (ServerLoadStats stats : clusterStats) {
									// Counts only active, non-proxy servers with a known IP not
									// already listed, so each IP contributes one server name to
									// the map.
									if (stats != null && stats.isActive()
											&& !stats.isBGProxyServer()
											&& stats.getIpAddress() != null && !activeServerUrls.contains(stats.getIpAddress())) {
										activeServerUrls.add(stats
												.getIpAddress());
										activeServerUrlMap.put(
												stats.getIpAddress(), 
												stats.getName() );
									}

								}
							}
							// ISCLUSTERED needs two distinct qualifying servers, not just two
							// stats entries; three entries of which one is a proxy and one is
							// inactive give one server and clear the flag. Exceptions in this
							// block are swallowed without output.
							if (activeServerUrls != null
									&& !activeServerUrls.isEmpty()
									&& activeServerUrls.size() >= 2) {

								request.getSession(true).setAttribute(
										"ISCLUSTERED", "TRUE");
								// The list box is built from the qualifying server names, with the
								// local server's name passed alongside them.
								ListBoxInputUtil lbInputUtil = new ListBoxInputUtil();

								request.getSession(true)
										.setAttribute(
												"ACTIVESERVERS",
												lbInputUtil.listDynSrvrsBox(
														myStats.getName(),
														activeServerUrlMap.values(),
														true));
							} else {
								request.getSession(true).removeAttribute(
										"ISCLUSTERED");
							}
						} catch (Exception exe) {
						}
					} else {
						request.getSession(true).removeAttribute("ISCLUSTERED");
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

			} else if (!BridgeGateController.isServerActive()
					|| (uri != null && (uri.endsWith("servmgmt/clstr") || uri
							.endsWith("licenseUpload")))) {

				// Get the server Stats for the title bar if we are in basic
				// config mode and not on the mainmenu page
				try {
					// Reached when the server is not active, or when the URI ends in
					// servmgmt/clstr or licenseUpload. Each entry of the stats map becomes a
					// request attribute under its own key.
					ServerServiceImpl s = new ServerServiceImpl();
					Map mp = s.getServerStats(LocaleContextHolder.getLocale());

					// The cast requires the returned map to be a HashMap; any other map type
					// raises a ClassCastException, which is caught and printed.
					for (String key : (Set<String>) ((HashMap) mp).keySet()) {
						request.setAttribute(key, mp.get(key));

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			// these are the cloud pages - lets set the brand header items
			try {
				// ISCLOUD is set before branding runs, so it stays set even if setBranding throws.
				request.setAttribute("ISCLOUD", "TRUE");
				Map<String, Object> model = new HashMap<String, Object>();
				ICloudService cloudService = new CloudServiceImpl();
				model = cloudService.setBranding(request, model);

				request.getSession().setAttribute("brandHeaderLeftBGColor",
						model.get("brandHeaderLeftBGColor"));
				request.getSession().setAttribute("brandHeaderLeftFontColor",
						model.get("brandHeaderLeftFontColor"));
				request.getSession().setAttribute("brandTopBGColor",
						model.get("brandTopBGColor"));
				request.getSession().setAttribute("brandTopFontColor",
						model.get("brandTopFontColor"));
				// A missing, empty or bare "bgc-logo.png" logo becomes the bundled image under the
				// context path, for example "/bridgegate/images/cloud/bgc-logo.png".
				if (model.get("brandLogo") == null
						|| "".equals(model.get("brandLogo"))
						|| "bgc-logo.png".equals(model.get("brandLogo"))) {
					model.put(
							"brandLogo",
							request.getContextPath()
									+ "/images/cloud/bgc-logo.png");
				}

				request.getSession().setAttribute("brandLogo",
						model.get("brandLogo"));
				request.getSession().setAttribute("brandMessage",
						model.get("brandMessage"));
				request.getSession().setAttribute("brandEmail",
						model.get("brandEmail"));
				request.getSession().setAttribute("brandURL",
						model.get("brandURL"));

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
