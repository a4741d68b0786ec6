package com.norsalor.bridgegate.web4.servlet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.servlet.gui.BGProxyCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.FileDownloadCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.GUICommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.PrivateKeyAliasExecutor;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.log.Log;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {
	private IAuthService authService;
	BridgeGateController bc = BridgeGateController.getInstance();
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance must not be used by concurrent
	 * requests without synchronization.
	 */
	SimpleDateFormat updateFormat =  new SimpleDateFormat("yyMMdd");
	public static final String RESP_FAILURE = "_XO";
	public static final String RESP_SUCCESS = "_X1";
	public static final String RESP_SUCCESS_BUILD = "_X2";
	
	private static final String UNSECURED_PERM_ID = "8";
	private static final String SSL_PERM_ID = "9";
	private static final String SSH_PERM_ID = "12";
	private static final String TRADING_PARTNER_RIGHTS = "14";
	private static final String TRADING_PARTNER_RIGHTS_VIEW_ONLY = "22";
	private static final String MANAGE_WORKFLOW_RIGHTS = "23";
	private static final String MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY = "24";
	private static final String TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY = "25";
	private static final String ACCOUNT_DATA_RIGHTS = "15";
	private static final String DATA_CONNECTIONS_RIGHTS = "16";
	private static final String TEMPLATE_TRANSFER_RIGHTS = "21";
	private static final String DATA_DEPOT_RIGHTS = "19";
	private static final String TRACKING_REPORTS_RIGHTS = "65";
	private static final String TRACKING_REPORTS_RIGHTS_VIEW_ONLY = "66";
	private static final String TP_ADMINISTRATOR_RIGHTS = "67";

	/**
	 * Command IDs map to their executors; built with concurrencyLevel(2), so a small number of
	 * threads are expected to update it at the same time.
	 */
	private Map<String, GUICommandExecutor> commandMap = new MapMaker().concurrencyLevel(2).makeMap();
	TemplateArchiveManager templateArchiveManager = null;

	/**
	 * Kept apart from commandMap so BGProxy request IDs are looked up separately from ordinary GUI
	 * commands.
	 */
	private Map<String, GUICommandExecutor> bgProxyReqMap = new MapMaker().concurrencyLevel(2).makeMap();

	
	public void init() {
		
		templateArchiveManager = TemplateArchiveManager.getInstance();
		Log.info(this.getClass(), "GUI Servlet is ready.");
		// The file locations are read once here; a later change in the controller's Kerberos file
		// paths is not seen by these executors.
		commandMap.put("_KRB_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosConfFile()));
		commandMap.put("_LOGIN_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosLoginFile()));
		// Both the keystore stream and the password are supplied lazily, so each use reads the
		// controller's current keystore rather than one captured at init.
		commandMap.put("_PK_ALIAS", new PrivateKeyAliasExecutor(
				() -> new FileInputStream(BridgeGateController.getInstance().getKeystore()),
				() -> BridgeGateController.getInstance().getKeystorePassword()				
		));
		
		// Every proxy command gets its own executor instance, although all of them are of the same
		// type.
		bgProxyReqMap.put("_PRXY_ECHO", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_DEL", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_GET", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_AS2INBX", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_PUT", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_TEST", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_DELPEND", new BGProxyCommandExecutor());
	}

	
	/*** BGProxy Security Handling ***/

	
	List<String> bgProxyAllowed = ImmutableList.of(
			"_Fbin",
			"_Abin",
			"_PING"
	);
	

	
	

	/**
	 * Static, so a single value is shared by all instances; it starts at class load time.
	 */
	private static LocalDateTime lastPing = LocalDateTime.now();
	
}
