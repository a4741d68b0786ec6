/*
 * Keeps the client's user settings in static fields, which are read from one preferences node when
 * the singleton is first built and written back by each setter through setProperty. Loading also
 * pushes derived values outward: into the BridgeGateController singleton, SessionBase, the PGP and
 * GPG executable paths, the RAR compressor map and the JVM's javax.net.ssl system properties. Any
 * code that reads those values must therefore run after getInstance. Some setters do more than
 * store a value: they rebuild or enable menu items through MenubarManager and Session. The class
 * also provides SWT dialog helpers, Kerberos file download, updater launch, and one shared
 * JxBrowser engine whose console output goes to a log file.
 */
package com.norsalor.bridgegate.gui.control;

import com.google.common.base.Predicate;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.compressor.RARCompressor;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.ClientPreferencesManager;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.crypto.GPG;
import com.norsalor.crypto.PGP;
import com.norsalor.util.FileUtil;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.ConsoleMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * All state is static; an instance exists only so that its constructor runs loadClientXML. String
 * fields without an initializer are null until getInstance or reload has been called, so getters
 * called earlier return null.
 */
public class ClientController {
	/**
	 * Each element is a raw HashMap with the keys URL and ALIAS. loadClientXML appends to this
	 * list, and getAvailableServers hands out this same list object.
	 */
	private static ArrayList availableServers = new ArrayList();
	private static String serverUrl;
	private static String mode;
	private static String license;
	private static String autoLogin;
	private static String lastLoginUserName;
	private static String lastLoginDisplayName;
	private static String lastLoginServer;
	private static String lastLoginServerVersion;
	private static String lastLoginUserGroup;
	/**
	 * Holds the bytes read from LAST_LOGIN_PASSWORD, which setLastLoginPassword fills with the
	 * result of TextUtil.generateSHA512 rather than the typed text. After a load it is never null,
	 * because the default is an empty array.
	 */
	private static byte[] lastLoginPassword;
	private static String appendFile;
	/**
	 * Most flags here hold the literal text read from the node, such as "TRUE" or "FALSE". Their
	 * getters differ on case: some compare exactly with "TRUE", while getSaveLocalHistory and
	 * getBetaDebug ignore case.
	 */
	private static String installNewBuilds;
	private static String warnUnmapped;
	private static String lastKnownPrintPath;
	private static String ssoEnabled;
	private static String alphaNewLook;
	private static String pgpSoftwareLocation;
	private static String overrideEncodingAtFieldLevel;
	private static String customConversionsBetweenPairsOfEncodings;
	private static String maxResultSizeForGetData;
	private static String maxResultSizeForSendData;
	private static String resultViewer;
	private static String saveLocalHistory;
	private static String betaDebug;
	private static String productType;
	private static String isRegistered;
	private static String registeredEmailAddress;
	private static String registeredActivationCode;
	private static String isSalesForceCapable;
	private static String salesForceAdministratorConnectionName;
	private static String quickFieldAddFieldDelimiter;
	private static String quickFieldAddRecordDelimiter;
	private static String quickValueAddFieldDelimiter;
	private static String quickValueAddRecordDelimiter;
	/**
	 * Stored as "true" or "false" by setShowAlias and read back with Boolean.parseBoolean, so any
	 * other stored text loads as false.
	 */
	private static boolean showAlias = false;
	private static String wizardLocation;
	private static String fileChooserLastLocation;
	private static String autoExpandCollapseTrees;
	private static String gpgSoftwareLocation;
	private static String rarSoftwareLocation;
	private static String rarRelativePath;
	private static String bgKeystoreLocation;
	private static String bgKeystorePwd;
	private static String fontSize;

	/**
	 * Set only through boolean setters, which store "TRUE" or "FALSE". The getters are true only
	 * for exactly "TRUE", and the default on load is "FALSE".
	 */
	private static String testTemplateUseInboundValidation;
	private static String testTemplateUseOutboundValidation;
	private static String testTemplateElementValidation;
	private static String testTemplateSementValidation;
	private static String testTemplateTransactionSetValidation;
	private static String testTemplateFunctionalGroupValidation;
	private static String testTemplateOutboundElementValidation;
	private static String testTemplateOutboundSementValidation;
	private static String testTemplateOutboundTransactionSetValidation;
	private static String testTemplateOutboundFunctionalGroupValidation;

	/**
	 * Keys inside the preferences node, not the values themselves. ALPHA_NEW_LOOK is stored under
	 * the key "NEW_LOOK", so renaming the constant's text would orphan values already saved.
	 */
	public static final String MODE = "MODE";
	public static final String AUTO_LOGIN = "AUTO_LOGIN";
	public static final String SHOW_ALIAS = "SHOW_ALIAS";
	public static final String SERVER_URL = "SERVER_URL";
	public static final String LAST_LOGIN_DISPLAY_NAME = "LAST_LOGIN_DISPLAY_NAME";
	public static final String LAST_LOGIN_USER_GROUP = "LAST_LOGIN_USER_GROUP";
	public static final String LAST_LOGIN_USERNAME = "LAST_LOGIN_USERNAME";
	/**
	 * Stored as a byte array through the byte[] overload of setProperty, not as text.
	 */
	public static final String LAST_LOGIN_PASSWORD = "LAST_LOGIN_PASSWORD";
	public static final String APPEND_FILE = "APPEND_FILE";
	public static final String INSTALL_NEW_BUILDS = "INSTALL_NEW_BUILDS";
	public static final String LICENSE = "LICENSE";
	public static final String AVAILABLE_SERVERS = "AVAILABLE_SERVERS";
	public static final String LAST_LOGIN_SERVER = "LAST_LOGIN_SERVER";
	public static final String LAST_LOGIN_SERVER_VERSION = "LAST_LOGIN_SERVER_VERSION";
	public static final String WARN_UNMAPPED = "WARN_UNMAPPED";
	public static final String SSO_ENABLED = "SSO_ENABLED";
	public static final String ALPHA_NEW_LOOK = "NEW_LOOK";
	/**
	 * These three keys have no static field here; the directories live in BridgeGateController,
	 * and the getters and setters below delegate to it.
	 */
	public static final String ACCOUNT_ROOT_DIR = "ACCOUNT_ROOT_DIR";
	public static final String DATA_ARCHIVE = "DATA_ARCHIVE";
	public static final String DATA_TEMP = "DATA_TEMP";
	public static final String PGP_EXE = "PGP_EXE";
	public static final String GPG_EXE = "GPG_EXE";
	public static final String RAR_EXE = "RAR_EXE";
	public static final String RAR_RELATIVE = "RAR_RELATIVE";
	public static final String OVERRIDE_ENCODING_AT_FIELD_LEVEL = "OVERRIDE_ENCODING_AT_FIELD_LEVEL";
	public static final String CUSTOM_CONVERSIONS_BETWEEN_PAIRS_OF_ENCODINGS = "CUSTOM_CONVERSIONS_BETWEEN_PAIRS_OF_ENCODINGS";
	public static final String MAX_RESULTS_FOR_GET_DATA = "MAX_RESULTS_FOR_GET_DATA";
	public static final String RESULT_VIEWER = "RESULT_VIEWER";
	public static final String BETA_DEBUG = "BETA_DEBUG";
	public static final String SAVE_LOCAL_HISTORY = "SAVE_LOCAL_HISTORY";
	public static final String MAX_RESULTS_FOR_SEND_DATA = "MAX_RESULTS_FOR_SEND_DATA";
	public static final String PRODUCT_TYPE = "PRODUCT_TYPE";
	public static final String IS_REGISTERED = "IS_REGISTERED";
	public static final String REGISTERED_EMAIL_ADDRESS = "REGISTERED_EMAIL_ADDRESS";
	public static final String REGISTERED_ACTIVATION_CODE = "REGISTERED_ACTIVATION_CODE";
	public static final String LAST_KNOWN_PRINT_PATH = "LAST_KNOWN_PRINT_PATH";
	public static final String IS_SALESFORCE_CAPABLE = "IS_SALESFORCE_CAPABLE";
	public static final String SALESFORCE_ADMINISTRATOR_CONNECTION_NAME = "SALESFORCE_ADMINISTRATOR_CONNECTION_NAME";
	public static final String QUICK_FIELD_ADD_FIELD_DELIMITER = "QUICK_FIELD_ADD_FIELD_DELIMITER";
	public static final String QUICK_FIELD_ADD_RECORD_DELIMITER = "QUICK_FIELD_ADD_RECORD_DELIMITER";
	public static final String QUICK_VALUE_ADD_FIELD_DELIMITER = "QUICK_VALUE_ADD_FIELD_DELIMITER";
	public static final String QUICK_VALUE_ADD_RECORD_DELIMITER = "QUICK_VALUE_ADD_RECORD_DELIMITER";
	public static final String WIZARD_LOCATION = "WIZARD_LOCATION";
	public static final String FILE_CHOOSER_LAST_LOCATION = "FILE_CHOOSER_LAST_LOCATION";
	public static final String AUTO_EXPAND_COLLAPSE_TREES = "AUTO_EXPAND_COLLAPSE_TREES";
	public static final String BG_KEYSTORE_LOCATION = "BG_KEYSTORE_LOCATION";
	public static final String BG_KEYSTORE_PASSWORD = "BG_KEYSTORE_PASSWORD";
	public static final String FONT_SIZE = "FONT_SIZE";
    public static final String TEST_TEMPLATE_USE_INBOUND_VALIDATION = "TEST_TEMPLATE_USE_INBOUND_VALIDATION";
    public static final String TEST_TEMPLATE_ELEMENT_VALIDATION = "TEST_TEMPLATE_ELEMENT_VALIDATION";
    public static final String TEST_TEMPLATE_SEGMENT_VALIDATION = "TEST_TEMPLATE_SEGMENT_VALIDATION";
    public static final String TEST_TEMPLATE_TRANSACTION_SET_VALIDATION = "TEST_TEMPLATE_TRANSACTION_SET_VALIDATION";
    public static final String TEST_TEMPLATE_FUNCTIONAL_GROUP_VALIDATION = "TEST_TEMPLATE_FUNCTIONAL_GROUP_VALIDATION";

    public static final String TEST_TEMPLATE_USE_OUTBOUND_VALIDATION = "TEST_TEMPLATE_USE_OUTBOUND_VALIDATION";
    public static final String TEST_TEMPLATE_OUTBOUND_ELEMENT_VALIDATION = "TEST_TEMPLATE_OUTBOUND_ELEMENT_VALIDATION";
    public static final String TEST_TEMPLATE_OUTBOUND_SEGMENT_VALIDATION = "TEST_TEMPLATE_OUTBOUND_SEGMENT_VALIDATION";
    public static final String TEST_TEMPLATE_OUTBOUND_TRANSACTION_SET_VALIDATION = "TEST_TEMPLATE_OUTBOUND_TRANSACTION_SET_VALIDATION";
    public static final String TEST_TEMPLATE_OUTBOUND_FUNCTIONAL_GROUP_VALIDATION = "TEST_TEMPLATE_OUTBOUND_FUNCTIONAL_GROUP_VALIDATION";
    public static final String TEST_WORKFLOW_MAX_DATASTREAM_CW_TO_DISPLAY = "TEST_WORKFLOW_MAX_DATASTREAM_CW_TO_DISPLAY";

	/**
	 * Held in memory only and never written to preferences, so every start begins online until
	 * setOffLineMode(true) is called.
	 */
	private static boolean offLineMode = false;
	public static boolean isRemoteDispensingProject = false;
	/**
	 * Kept only in memory; isBridgeGateHealth and isClearsense compare it ignoring case, so an
	 * empty brand matches neither.
	 */
	private static String productBrand = "";// e.g. BRIDGEGATE_HEALTH or CLEARSENSE

	/**
	 * Only enableJSON changes this, and only to true. Nothing in this class turns it back off, and
	 * filterDataTypes reads it on each call.
	 */
	private static boolean jsonEnabled = false;

	/**
	 * The 50 lasts only until loadClientXML copies
	 * BridgeGateController.maxDataStreamCallWorkflowsToDisplay over it.
	 */
	public static int testWorkflowMaxDataStreamCallWorkflowsToDisplay = 50;

	/**
	 * Loading runs inside the constructor, so each new instance rereads every setting and
	 * overwrites the shared static fields.
	 */
	private ClientController() {
		loadClientXML();
	}

	/**
	 * Blocks until the user answers. It returns true only when the dialog reports SWT.YES; No, or
	 * any other close, gives false.
	 */
	public static boolean confirm(Shell shell, String message) {
		MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES
				| SWT.NO);
		box.setMessage(message);
		box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
		return (box.open() == SWT.YES);
	}

	/**
	 * A modal error box with a single OK button and a localized title; it returns after the user
	 * dismisses it.
	 */
	public static void showError(Shell shell, String message) {
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setMessage(message);
		box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
		box.open();
	}

	/**
	 * Holder idiom: the first call loads ClientControllerInstance, whose static initializer
	 * constructs the controller and so loads all settings. The JVM runs that initialization once
	 * and thread-safely.
	 */
	public static ClientController getInstance() {
		return ClientControllerInstance.instance;
	}

	/**
	 * The server list is cleared first because loadClientXML only appends to it; without the
	 * clear, every reload would duplicate each server. The new instance replaces the holder's
	 * field, but callers keeping the old reference still see current values, because all state is
	 * static.
	 */
	public void reload() {
		availableServers.clear();
		ClientControllerInstance.instance = new ClientController();
	}

	/**
	 * Not loaded until getInstance first touches it, which defers reading preferences to that
	 * moment.
	 */
	private static class ClientControllerInstance {
		public static ClientController instance = new ClientController();
	}

	/**
	 * The order of steps matters. Plain fields are read first. Then SessionBase and the
	 * BridgeGateController directories are set, followed by crypto and RAR paths, SSL properties,
	 * the server list, encoding defaults and finally the workflow limit. Later steps read values
	 * that earlier steps set.
	 */
	private void loadClientXML() {
		System.out
				.println("<ClientController> Parsing Client Prefs from Java registry");

		mode = this.getProperty("/bridgegate/client/11.0", MODE, "q1ws");
		autoLogin = this.getProperty("/bridgegate/client/11.0", AUTO_LOGIN,
				"FALSE");
		serverUrl = this.getProperty("/bridgegate/client/11.0", SERVER_URL,
				"www.asp-server.example");
		// The suffix is added only in memory, and setServerUrl stores whatever it is given. A
		// stored "host" therefore loads as "host/portal/gui", and only a bare host value keeps the
		// next load correct.
		serverUrl = serverUrl + "/portal/gui";
		showAlias = Boolean.parseBoolean(this.getProperty(
				"/bridgegate/client/11.0", SHOW_ALIAS, "false"));

		lastLoginUserName = this.getProperty("bridgegate/client/11.0",
				LAST_LOGIN_USERNAME, "");
		lastLoginDisplayName = this.getProperty("bridgegate/client/11.0",
				LAST_LOGIN_DISPLAY_NAME, "");
		lastLoginUserGroup = this.getProperty("bridgegate/client/11.0",
				LAST_LOGIN_USER_GROUP, "");
		// With an empty-array default, lastLoginPassword is non-null after loading even when no
		// password was ever saved.
		lastLoginPassword = this.getByteProperty("bridgegate/client/11.0",
				LAST_LOGIN_PASSWORD, new byte[0]);
		lastLoginServer = this.getProperty("bridgegate/client/11.0",
				LAST_LOGIN_SERVER, "www.asp-server.example");
		lastLoginServerVersion = this.getProperty("bridgegate/client/11.0",
				LAST_LOGIN_SERVER_VERSION, "");
		appendFile = this.getProperty("bridgegate/client/11.0", APPEND_FILE,
				"FALSE");
		installNewBuilds = this.getProperty("bridgegate/client/11.0",
				INSTALL_NEW_BUILDS, "TRUE");
		license = this.getProperty("bridgegate/client/11.0", LICENSE, "");
		warnUnmapped = this.getProperty("bridgegate/client/11.0", WARN_UNMAPPED, "TRUE");
		ssoEnabled = this.getProperty("bridgegate/client/11.0", SSO_ENABLED, "FALSE");
		alphaNewLook = this.getProperty("bridgegate/client/11.0", ALPHA_NEW_LOOK, "TRUE");
		maxResultSizeForGetData = this.getProperty("bridgegate/client/11.0", MAX_RESULTS_FOR_GET_DATA, "500");
		maxResultSizeForSendData = this.getProperty("bridgegate/client/11.0", MAX_RESULTS_FOR_SEND_DATA, "500");
		resultViewer = this.getProperty("bridgegate/client/11.0", RESULT_VIEWER, "");
		betaDebug = this.getProperty("bridgegate/client/11.0", BETA_DEBUG, "");
		saveLocalHistory = this.getProperty("bridgegate/client/11.0", SAVE_LOCAL_HISTORY, "TRUE");
		productType = this.getProperty("bridgegate/client/11.0", PRODUCT_TYPE, "");
		isRegistered = this.getProperty("bridgegate/client/11.0", IS_REGISTERED, "FALSE");
		registeredEmailAddress = this.getProperty("bridgegate/client/11.0", REGISTERED_EMAIL_ADDRESS, "");
		registeredActivationCode = this.getProperty("bridgegate/client/11.0", REGISTERED_ACTIVATION_CODE, "");
		// The default comes from the root directory BridgeGateController holds at this moment,
		// which is before setBridgeGateRootDir further down changes it.
		lastKnownPrintPath = this.getProperty("bridgegate/client/11.0", LAST_KNOWN_PRINT_PATH,
				BridgeGateController.getInstance().getBridgeGateRootDir());
		isSalesForceCapable = this.getProperty("bridgegate/client/11.0", IS_SALESFORCE_CAPABLE, "FALSE");
		salesForceAdministratorConnectionName = this.getProperty("bridgegate/client/11.0",
				SALESFORCE_ADMINISTRATOR_CONNECTION_NAME, "");
		quickFieldAddFieldDelimiter = this.getProperty("bridgegate/client/11.0", QUICK_FIELD_ADD_FIELD_DELIMITER,
				"\t");
		quickFieldAddRecordDelimiter = this.getProperty("bridgegate/client/11.0", QUICK_FIELD_ADD_RECORD_DELIMITER,
				"\r\n");
		quickValueAddFieldDelimiter = this.getProperty("bridgegate/client/11.0", QUICK_VALUE_ADD_FIELD_DELIMITER, "=");
		quickValueAddRecordDelimiter = this.getProperty("bridgegate/client/11.0", QUICK_VALUE_ADD_RECORD_DELIMITER,
				"\r\n");

		// A null default keeps wizardLocation null until a rectangle has been saved, and
		// getWizardLocation then returns null.
		wizardLocation = this.getProperty("bridgegate/client/11.0", WIZARD_LOCATION, null);
		fileChooserLastLocation = this.getProperty("bridgegate/client/11.0", FILE_CHOOSER_LAST_LOCATION, "C:\\");

		autoExpandCollapseTrees = this.getProperty("bridgegate/client/11.0", AUTO_EXPAND_COLLAPSE_TREES, "TRUE");

		testTemplateUseInboundValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_USE_INBOUND_VALIDATION, "FALSE");
		testTemplateUseOutboundValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_USE_OUTBOUND_VALIDATION, "FALSE");
		testTemplateElementValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_ELEMENT_VALIDATION, "FALSE");
		testTemplateSementValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_SEGMENT_VALIDATION, "FALSE");
		testTemplateTransactionSetValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_TRANSACTION_SET_VALIDATION, "FALSE");
		testTemplateFunctionalGroupValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_FUNCTIONAL_GROUP_VALIDATION, "FALSE");

		testTemplateOutboundElementValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_ELEMENT_VALIDATION, "FALSE");
		testTemplateOutboundSementValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_SEGMENT_VALIDATION, "FALSE");
		testTemplateOutboundTransactionSetValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_TRANSACTION_SET_VALIDATION, "FALSE");
		testTemplateOutboundFunctionalGroupValidation = this.getProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_FUNCTIONAL_GROUP_VALIDATION, "FALSE");

		// Hands the last-login values over to SessionBase so that it has them without reading
		// preferences itself.
		SessionBase.setLastLoginPassword(lastLoginPassword.toString());
		SessionBase.setLastLoginUserName(lastLoginUserName);
		SessionBase.setLastLoginDisplayName(lastLoginDisplayName);
		SessionBase.setLastLoginUserGroup(lastLoginUserGroup);
		// The absolute path of an empty File is the working directory, and cutting at the last
		// separator leaves its parent. For example, working directory /opt/app/bin gives /opt/app,
		// so the account default becomes /opt/app/accounts. At /, the index is 0, the cut leaves
		// an empty string and the default becomes /accounts.
		File file = new File(""); // Current Directory
		String absPath = file.getAbsolutePath();
		absPath = absPath.substring(0,
				absPath.lastIndexOf(java.io.File.separator));
		BridgeGateController.getInstance().setAccountRootDir(this.getProperty(
				"bridgegate/client/11.0", ACCOUNT_ROOT_DIR,
				absPath + java.io.File.separator + "accounts"));
		BridgeGateController.getInstance().setDataArchiveRootDir(
				this.getProperty("bridgegate/client/11.0", DATA_ARCHIVE, absPath
						+ java.io.File.separator + "data_archive"));
		BridgeGateController.getInstance().setDataTempRootDir(
				this.getProperty("bridgegate/client/11.0", DATA_ARCHIVE, absPath
						+ java.io.File.separator + "data_archive"));// dataTemp is read from the DATA_ARCHIVE setting

		// The root is set as the relative path ".." plus a separator, so later file operations
		// against it depend on the working directory.
		BridgeGateController.getInstance().setBridgeGateRootDir(
				".." + java.io.File.separator);
		BridgeGateController.getInstance()
				.setRootDrive(java.io.File.separator);
		// Canonicalizing resolves the relative root. With working directory /opt/app/bin, ".."
		// plus "/" becomes /opt/app, and ftpUserRoot becomes /opt/app/FTPServer/accounts. If
		// canonicalization throws, the exception is swallowed and ftpUserRoot keeps its previous
		// value.
		try {
			File f = new File(BridgeGateController.getInstance().getBridgeGateRootDir());
			BridgeGateController.getInstance().ftpUserRoot = f.getCanonicalPath() + "/FTPServer/accounts";
		} catch (Exception e) {
		}
		// These lines report the directories actually in effect, after defaults and stored values
		// have been combined.
		System.out.println("<ClientController> Account Dir is now: "
				+ BridgeGateController.getInstance().getAccountRootDir());
		System.out.println("<ClientController> Data Dir is now: "
				+ BridgeGateController.getInstance().getDataArchiveRootDir());
		System.out.println("<ClientController> Data Temp Dir is now: "
				+ BridgeGateController.getInstance().getDataTempRootDir());
		System.out.println("<ClientController> BG ROOT DIR is now: "
				+ BridgeGateController.getInstance().getBridgeGateRootDir());
		System.out.println("<ClientController> rootDrive is now: "
				+ BridgeGateController.getInstance().getRootDrive());
		System.out.println("<ClientController> ftpUserRoot is now: "
				+ BridgeGateController.getInstance().ftpUserRoot);

		// The default is whatever PGP already holds, so an unset key leaves the PGP path
		// unchanged; the value is then written back so encryption code uses the stored path.
		pgpSoftwareLocation = this.getProperty("bridgegate/client/11.0",
				PGP_EXE, PGP.pgpSoftwareLocation);
		PGP.pgpSoftwareLocation = pgpSoftwareLocation;
		gpgSoftwareLocation = this.getProperty("bridgegate/client/11.0",
				GPG_EXE, GPG.gpgSoftwareLocation);
		GPG.gpgSoftwareLocation = gpgSoftwareLocation;

		rarRelativePath = this.getProperty("bridgegate/client/11.0", RAR_RELATIVE, "FALSE");
		rarSoftwareLocation = this.getProperty("bridgegate/client/11.0",
				RAR_EXE, RARCompressor.DEFAULT_RAR_EXE);
		// Only the compressor map entry keyed exactly "RAR" is updated here.
		// setRarSoftwareLocation and setRarRelativePath instead search the entries for a TYPE of
		// RAR. A missing map or missing entry is skipped quietly.
		Map<String, Map<String, String>> compressorList = BridgeGateController.getInstance().getCompressionMap();
		if (compressorList != null) {
			Map<String, String> rarProps = compressorList.get("RAR");
			if (rarProps != null) {
				rarProps.put("RAR_SOFTWARE_PATH", rarSoftwareLocation);
				rarProps.put("SOFTWARE_PATH_RELATIVE", rarRelativePath);
			}
		}
		// If the stored keystore file does not exist, replaceLocationIfDoesntExist writes the
		// default path back into the node and returns it. The second call therefore replaces the
		// value just read.
		bgKeystoreLocation = this.getProperty("bridgegate/client/11.0", BG_KEYSTORE_LOCATION, "..\\certificates\\bridgegate.jks");
		bgKeystoreLocation = replaceLocationIfDoesntExist("bridgegate/client/11.0", BG_KEYSTORE_LOCATION, bgKeystoreLocation, "..\\certificates\\bridgegate.jks");
		bgKeystorePwd = this.getProperty("bridgegate/client/11.0", BG_KEYSTORE_PASSWORD, "changeit");
		// use the bundled JRE's cacerts as trust store when it exists
		File ff = new File("..");
		// The trust store path is built from the absolute form of ".", then "..", joined with a
		// backslash-separated tail, and passed through FileUtil.makePathConsistant.
		String start = ff .getAbsolutePath();
		String capath = FileUtil.makePathConsistant(start+"\\jre64\\lib\\security\\cacerts");
		File f = new File(capath);
		// The trust store properties are set only when the file exists. Otherwise the JVM keeps
		// whatever trust store it was already using, and only an error line is printed.
		if (f.exists()){
			System.setProperty("javax.net.ssl.trustStore", capath);
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		} else {
			System.err.println("Unable to locate trustStore "+f.getAbsolutePath());
		}
		// If even the resolved keystore file is missing, the trust store path and its fixed
		// password are used in its place, so the keyStore properties below are set to some path in
		// every case.
		File fk = new File(bgKeystoreLocation);
		if (!fk.exists()){
			bgKeystoreLocation = capath;
			bgKeystorePwd = "changeit";
		}
		System.setProperty("javax.net.ssl.keyStore", bgKeystoreLocation);
		System.setProperty("javax.net.ssl.keyStorePassword", bgKeystorePwd);
		// BridgeGateController gets its own copies of the keystore path and password, because it
		// reads them from its fields rather than from the system properties.
		BridgeGateController.getInstance().X509PathToKeyStore = bgKeystoreLocation;
		BridgeGateController.getInstance().X509KeyStorePass = bgKeystorePwd;
		// The stored form is a flat comma list of url,alias pairs, as written by
		// setAvailableServers.
		String availableServersString = this.getProperty("bridgegate/client/11.0", AVAILABLE_SERVERS, null);
		if (availableServersString == null){
			// fall back to the older 4.0 node
			availableServersString = this.getProperty("bridgegate/client/4.0", AVAILABLE_SERVERS, null);
		}
		// Only when neither node holds the key does the list get a single default entry whose URL
		// and ALIAS are both the built-in host. A stored empty string is not null, so it yields an
		// empty list instead.
		if (availableServersString == null) {
			// Default value
			HashMap hm = new HashMap();
			hm.put("URL", "www.asp-server.example");
			hm.put("ALIAS", "www.asp-server.example");
			availableServers.add(hm);
		} else {
			// StringTokenizer skips empty tokens, which is why setAvailableServers writes a blank
			// alias as " ". For example, "a.example,Main,b.example, " pairs a.example with Main
			// and b.example with " ". A trailing url with no alias also gets " ".
			StringTokenizer tokenizer = new StringTokenizer(
					availableServersString, ",");

			String url;
			String alias;

			// Keyed by URL, so a repeated URL keeps only the alias from its last occurrence.
			// HashMap iteration order also means the rebuilt list need not follow the stored
			// order.
			HashMap removeDuplicates = new HashMap();

			while (tokenizer.hasMoreTokens()) {
				url = (String) tokenizer.nextToken();
				alias = " ";
				if (tokenizer.hasMoreTokens()) {
					alias = (String) tokenizer.nextToken();
				}
				removeDuplicates.put(url, alias);
			}

			Iterator it = removeDuplicates.keySet().iterator();
			// URL, ALIAS
			HashMap hm;
			while (it.hasNext()) {
				url = (String) it.next();
				alias = (String) removeDuplicates.get(url);
				hm = new HashMap();
				hm.put("URL", url);
				hm.put("ALIAS", alias);
				availableServers.add(hm);
			}
		}

		// The language node decides the default for the two encoding options. "en_US", or no
		// stored language, gives "FALSE"; any other value, such as "de_DE", gives "TRUE".
		// Explicitly stored values still win.
		final Preferences prefs = Preferences.of("/bridgegate/client/11.0/language");
		final String language = prefs.get("LANGUAGE", "en_US");
		String defaultType = "FALSE";
		if (!"en_US".equals(language)) {
			defaultType = "TRUE";
		}

		overrideEncodingAtFieldLevel = this.getProperty(
				"bridgegate/client/11.0", OVERRIDE_ENCODING_AT_FIELD_LEVEL,
				defaultType);

		customConversionsBetweenPairsOfEncodings = this.getProperty(
				"bridgegate/client/11.0",
				CUSTOM_CONVERSIONS_BETWEEN_PAIRS_OF_ENCODINGS, defaultType);
		// Stored as text; getFontSize parses it, and setFontSize clamps new values to the range 6
		// to 9.
		fontSize = this.getProperty("bridgegate/client/11.0", FONT_SIZE, "8");

		// Copies the controller's limit into the static field, replacing the initial 50. If this
		// runs, the value comes from BridgeGateController, not from any stored preference.
		String maxDataStreamCallWorkflowsToDisplay = "" + BridgeGateController.maxDataStreamCallWorkflowsToDisplay;
		testWorkflowMaxDataStreamCallWorkflowsToDisplay = Integer.parseInt(maxDataStreamCallWorkflowsToDisplay);

	}

	/**
	 * Returns checkPath unchanged when that file exists. Otherwise it writes replacePath into the
	 * node under key and returns it, without checking that replacePath exists either.
	 */
	private String replaceLocationIfDoesntExist(String node, String key, String checkPath, String replacePath) {
		File f = new File(checkPath);
		if (f.exists()){
			return checkPath;
		} else {
			this.setProperty(node, key, replacePath);
			return replacePath;
		}
	}

	/**
	 * Static even though loadClientXML calls it through this. The default is returned whenever the
	 * node has no value for key.
	 */
	public static String getProperty(String node, String key, String defaultValue) {
		final Preferences prefs = Preferences.of(node);
		final String property = prefs.get(key, defaultValue);
		return property;
	}

	public static void setProperty(String node, String key, String value) {
		final Preferences prefs = Preferences.of(node);
		prefs.put(key, value);
	}

	/**
	 * Byte-array counterpart of getProperty, used only for the last-login password.
	 */
	public static byte[] getByteProperty(String node, String key,
			byte[] defaultValue) {
		final Preferences prefs = Preferences.of(node);
		final byte[] property = prefs.getBytes(key, defaultValue);
		return property;
	}

	public static void setProperty(String node, String key, byte[] value) {
		final Preferences prefs = Preferences.of(node);
		prefs.put(key, value);
	}

	/**
	 * Returns the live list, not a copy, so changes by callers affect what setAvailableServers and
	 * reload see.
	 */
	public static ArrayList getAvailableServers() {
		return availableServers;
	}

	/**
	 * Replaces the list and stores it as "url,alias,...". For example, [{a,""},{b,"B"}] builds
	 * ",a, ,b,B"; the leading comma is then cut, giving "a, ,b,B". Empty aliases become " " so the
	 * tokenizer on load keeps pairs aligned. Every ALIAS must be non-null, since alias.length() is
	 * called on it. An empty list stores "", which loads back as an empty list.
	 */
	public static void setAvailableServers(ArrayList availableServers) {
		ClientController.availableServers = availableServers;
		String url;
		String alias;
		String availableServersList = "";
		HashMap hm;
		for (int i = 0; i < availableServers.size(); i++) {
			hm = (HashMap) availableServers.get(i);
			url = (String) hm.get("URL");
			alias = (String) hm.get("ALIAS");
			if (alias.length() == 0) {
				alias = " ";
			}
			availableServersList = availableServersList + "," + url + ","
					+ alias;
		}
		if (availableServersList.startsWith(",")) {
			availableServersList = availableServersList.substring(1);
		}
		setProperty("bridgegate/client/11.0", AVAILABLE_SERVERS,
				availableServersList);
	}

	/**
	 * Returns the in-memory value, which after a load carries the /portal/gui suffix.
	 */
	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setServerUrl(String serverUrl) {
		ClientController.serverUrl = serverUrl;
		setProperty("bridgegate/client/11.0", SERVER_URL, serverUrl);
	}

	public static boolean getShowAlias() {
		return showAlias;
	}

	/**
	 * Writes "true" or "false" in lower case, which is the form Boolean.parseBoolean reads back on
	 * load.
	 */
	public static void setShowAlias(boolean sa) {
		showAlias = sa;
		setProperty("bridgegate/client/11.0", SHOW_ALIAS, "" + sa);
	}

	/**
	 * Exact, case-sensitive comparison: a stored "true" counts as false.
	 */
	public static boolean isSalesForceCapable() {
		return "TRUE".equals(isSalesForceCapable);
	}

	public static void setIsSalesForceCapable(boolean b) {
		isSalesForceCapable = b ? "TRUE" : "FALSE";
		setProperty("bridgegate/client/11.0", IS_SALESFORCE_CAPABLE, b ? "TRUE"
				: "FALSE");
	}

	public static boolean isBridgeGateHealth() {
		return "BRIDGEGATE_HEALTH".equalsIgnoreCase(productBrand);
	}

	public static boolean isClearsense() {
		return "CLEARSENSE".equalsIgnoreCase(productBrand);
	}

	public static void setProductBrand(String pb) {
		productBrand = pb;
	}

	public static String getProductBrand() {
		return productBrand;
	}

	public static String getMode() {
		return mode;
	}

	public static void setMode(String mode) {
		ClientController.mode = mode;
		setProperty("bridgegate/client/11.0", MODE, mode);
	}

	public static String getLicense() {
		return license;
	}

	public static void setLicense(String license) {
		ClientController.license = license;
		setProperty("bridgegate/client/11.0", LICENSE, license);
	}

	/**
	 * Maps both null and empty text to null, so callers such as setOffLineMode can test for "no
	 * product type" with a single null check.
	 */
	public static String getProductType() {
		if (productType == null || productType.length() == 0) {
			return null;
		} else {
			return productType;
		}
	}

	public static void setProductType(String productType) {
		ClientController.productType = productType;
		setProperty("bridgegate/client/11.0", PRODUCT_TYPE, productType);
	}

	/**
	 * Checks the raw field, not getProductType. After a load productType is "" rather than null,
	 * so the result comes from the IS_REGISTERED text. Only a null field, as before loading or
	 * after setProductType(null), short-circuits to true.
	 */
	public static boolean isRegistered() {
		if (productType == null) {
			return true;
		} else {
			return "TRUE".equals(isRegistered);
		}
	}

	public static void setIsRegistered(boolean b) {
		isRegistered = b ? "TRUE" : "FALSE";
		setProperty("bridgegate/client/11.0", IS_REGISTERED, b ? "TRUE"
				: "FALSE");
	}

	public static String getAutoLogin() {
		return autoLogin;
	}

	public static void setAutoLogin(String autoLogin) {
		ClientController.autoLogin = autoLogin;
		setProperty("bridgegate/client/11.0", AUTO_LOGIN, autoLogin);
	}

	public static String getOverrideEncodingAtFieldLevel() {
		return overrideEncodingAtFieldLevel;
	}

	public static void setOverrideEncodingAtFieldLevel(
			String overrideEncodingAtFieldLevel) {
		ClientController.overrideEncodingAtFieldLevel = overrideEncodingAtFieldLevel;
		setProperty("bridgegate/client/11.0",
				OVERRIDE_ENCODING_AT_FIELD_LEVEL, overrideEncodingAtFieldLevel);
	}

	public static String getCustomConversionsBetweenPairsOfEncodings() {
		return customConversionsBetweenPairsOfEncodings;
	}

	/**
	 * Besides storing the value, this rebuilds the menubar from scratch. When the session has an
	 * ACCOUNT_NAME, meaning an account is logged in, it then re-enables the client menus and sets
	 * the repository item from Session.enableRepositoryMenu. That method is called twice: once for
	 * the log line and once for the setting.
	 */
	public static void setCustomConversionsBetweenPairsOfEncodings(
			String customConversionsBetweenPairsOfEncodings) {
		ClientController.customConversionsBetweenPairsOfEncodings = customConversionsBetweenPairsOfEncodings;
		setProperty("bridgegate/client/11.0",
				CUSTOM_CONVERSIONS_BETWEEN_PAIRS_OF_ENCODINGS,
				customConversionsBetweenPairsOfEncodings);
		// Recreate the menubar and re-enable menus if we are already logged in
		MenubarManager.setInitialMenubar();
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		if (accountName != null) {
		      MenubarManager.enableClientMenus();

			System.out.println("Session.enableRepositoryMenu()::"
					+ Session.enableRepositoryMenu());
			MenubarManager.itmRepository
					.setEnabled(Session.enableRepositoryMenu());
		}

	}

	public static String getLastLoginDisplayName() {
		return lastLoginDisplayName;
	}

	public static String getLastLoginUserName() {
		return lastLoginUserName;
	}

	/**
	 * Returns the internal array itself, so a caller that modifies it changes the value in memory.
	 */
	public static byte[] getLastLoginPassword() {
		return lastLoginPassword;
	}

	/**
	 * Hashes the given password with TextUtil.generateSHA512 and compares the bytes with the
	 * stored array. Only if that fails does it compare the password with
	 * lastLoginPassword.toString().
	 */
	public static boolean matchesLastLoginPassword(String password) {
		boolean match = false;
		byte[] passwordHash = TextUtil.generateSHA512(password);
		if (passwordHash != null && Arrays.equals(passwordHash, ClientController.lastLoginPassword)) {
			match = true;
		} else {
			if (ClientController.lastLoginPassword != null &&
					ClientController.lastLoginPassword.toString().equals(password)) {
				match = true;
			}
		}
		return match;

	}

	public static void setLastLoginDisplayName(String lastLoginDisplayName) {
		ClientController.lastLoginDisplayName = lastLoginDisplayName;
		setProperty("bridgegate/client/11.0", LAST_LOGIN_DISPLAY_NAME,
				lastLoginDisplayName);
	}

	public static void setLastLoginUserName(String lastLoginUserName) {
		ClientController.lastLoginUserName = lastLoginUserName;
		setProperty("bridgegate/client/11.0", LAST_LOGIN_USERNAME,
				lastLoginUserName);
	}

	/**
	 * Both the in-memory field and the stored value receive the hash bytes, never the plain text.
	 * The stored value goes through the byte[] overload of setProperty.
	 */
	public static void setLastLoginPassword(String lastLoginPassword) {
		ClientController.lastLoginPassword = TextUtil.generateSHA512(lastLoginPassword);
		setProperty("bridgegate/client/11.0", LAST_LOGIN_PASSWORD,
				ClientController.lastLoginPassword);
	}

	public static String getAppendFile() {
		return appendFile;
	}

	public static void setAppendFile(String appendFile) {
		ClientController.appendFile = appendFile;
		setProperty("bridgegate/client/11.0", APPEND_FILE, appendFile);
	}

	public static String getPgpSoftwareLocation() {
		return pgpSoftwareLocation;
	}

	/**
	 * PGP's static path is updated at once, so encryption uses the new location without a reload.
	 */
	public static void setPgpSoftwareLocation(String pgpSoftwareLocation) {
		ClientController.pgpSoftwareLocation = pgpSoftwareLocation;
		PGP.pgpSoftwareLocation = pgpSoftwareLocation;

		setProperty("bridgegate/client/11.0", PGP_EXE, pgpSoftwareLocation);
	}

	public static String getGpgSoftwareLocation() {
		return gpgSoftwareLocation;
	}

	/**
	 * Like setPgpSoftwareLocation, this updates GPG's static path immediately as well as the
	 * stored key.
	 */
	public static void setGpgSoftwareLocation(String gpgSoftwareLocation) {
		ClientController.gpgSoftwareLocation = gpgSoftwareLocation;
		GPG.gpgSoftwareLocation = gpgSoftwareLocation;
		setProperty("bridgegate/client/11.0", GPG_EXE, gpgSoftwareLocation);
	}

	public static String getBgKeystoreLocation() {
		return bgKeystoreLocation;
	}

	/**
	 * Sets javax.net.ssl.trustStore to a fixed relative backslash path without checking that it
	 * exists, unlike loadClientXML, which builds an absolute path and checks it first.
	 */
	public static void setBGKeystoreLocation(String bgKeystoreLocation) {
		ClientController.bgKeystoreLocation = bgKeystoreLocation;
		setProperty("bridgegate/client/11.0", BG_KEYSTORE_LOCATION, bgKeystoreLocation);
		System.out.println("<BridgeGateController> Setting javax.net.ssl.trustStore=..\\jre64\\lib\\security\\cacerts");
		System.out.println("<BridgeGateController> Setting javax.net.ssl.keyStore=" + bgKeystoreLocation);
		System.setProperty("javax.net.ssl.trustStore", "..\\jre64\\lib\\security\\cacerts");
		System.setProperty("javax.net.ssl.keyStore", bgKeystoreLocation);
	}

	/**
	 * The trust store password is reset to the fixed value used for the bundled cacerts, while the
	 * keystore password takes the new value.
	 */
	public static void setBGKeystorePassword(String bgKeystorePassword) {
		ClientController.bgKeystorePwd = bgKeystorePassword;
		setProperty("bridgegate/client/11.0", BG_KEYSTORE_PASSWORD, bgKeystorePassword);
		System.out.println("<BridgeGateController> Setting javax.net.ssl.trustStorePassword");
		System.out.println("<BridgeGateController> Setting javax.net.ssl.keyStorePassword");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.keyStorePassword", bgKeystorePassword);
	}

	public static String getBgKeystorePassword() {
		return ClientController.bgKeystorePwd;
	}

	public static String getRarSoftwareLocation() {
		return rarSoftwareLocation;
	}


	/**
	 * Updates the first compressor entry, in the map's iteration order, whose TYPE equals RAR
	 * ignoring case. A null location puts RARCompressor.DEFAULT_RAR_EXE into the map, while the
	 * field and stored key receive the null as given.
	 */
	public static void setRarSoftwareLocation(String rarSoftwareLocation) {
		ClientController.rarSoftwareLocation = rarSoftwareLocation;

		setProperty("bridgegate/client/11.0", RAR_EXE, rarSoftwareLocation);

		// Save rar location to the first RAR compressor
		Map<String, Map<String, String>> compressorList = BridgeGateController.getInstance().getCompressionMap();
		if (compressorList != null) {
			Iterator<String> it = compressorList.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Map<String, String> rarProps = compressorList.get(key);
				if (rarProps != null) {
					if ("RAR".equalsIgnoreCase((String)rarProps.get("TYPE"))){
						rarProps.put("RAR_SOFTWARE_PATH", rarSoftwareLocation !=null? rarSoftwareLocation: RARCompressor.DEFAULT_RAR_EXE);
						break;
					}
				}
			}
		}


	}

	public static String getRarRelativePath() {
		return rarRelativePath;
	}

	/**
	 * Same search as setRarSoftwareLocation. A null value puts "FALSE" into the compressor entry,
	 * while the field and node receive null.
	 */
	public static void setRarRelativePath(String rarRelativePath) {
		ClientController.rarRelativePath = rarRelativePath;

		setProperty("bridgegate/client/11.0", RAR_RELATIVE, rarRelativePath);

		// Save relative path flag to the first RAR compressor
		Map<String, Map<String, String>> compressorList = BridgeGateController.getInstance().getCompressionMap();
		if (compressorList != null) {
			Iterator<String> it = compressorList.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Map<String, String> rarProps = compressorList.get(key);
				if (rarProps != null) {
					if ("RAR".equalsIgnoreCase((String)rarProps.get("TYPE"))){
						rarProps.put("SOFTWARE_PATH_RELATIVE", rarRelativePath !=null? rarRelativePath: "FALSE");
						break;
					}
				}
			}
		}


	}

	public static String getInstallNewBuilds() {
		return installNewBuilds;
	}

	public static void setInstallNewBuilds(String installNewBuilds) {
		ClientController.installNewBuilds = installNewBuilds;
		setProperty("bridgegate/client/11.0", INSTALL_NEW_BUILDS,
				installNewBuilds);
	}

	/**
	 * Reports this client's own build from Version, not anything fetched from a server.
	 */
	public static String getLatestBuildNumber() {
		return Version.getBuild();
	}

	public static String getLastLoginServer() {
		return lastLoginServer;
	}

	public static void setLastLoginServer(String lastLoginServer) {
		ClientController.lastLoginServer = lastLoginServer;
		setProperty("bridgegate/client/11.0", LAST_LOGIN_SERVER,
				lastLoginServer);
	}

	public static String getLastLoginServerVersion() {
		return lastLoginServerVersion;
	}

	/**
	 * If Version.parse yields major 11 and minor 2, the text "11.2" becomes 11.2f. A null or
	 * unparsable version gives 0. Minor 10 gives "11.10", which is 11.1f, the same value as minor
	 * 1.
	 */
	public static float getLastLoginServerVersionFloat() {
		return Optional.ofNullable(lastLoginServerVersion).flatMap(Version::parse).map(info -> Float.valueOf(info.major + "." + info.minor)).orElse(0F);
	}
	/**
	 * Null is stored as "", so getLastLoginServerVersion never returns null after this call.
	 */
	public static void setLastLoginServerVersion(String lastLoginServerVersion) {
		if (lastLoginServerVersion == null) {
			lastLoginServerVersion = "";
		}
		ClientController.lastLoginServerVersion = lastLoginServerVersion;
		setProperty("bridgegate/client/11.0", LAST_LOGIN_SERVER_VERSION,
				lastLoginServerVersion);
	}

	public static String getWarnUnmapped() {
		return warnUnmapped;
	}

	public static void setWarnUnmapped(String warnUnmapped) {
		ClientController.warnUnmapped = warnUnmapped;
		setProperty("bridgegate/client/11.0", WARN_UNMAPPED,
				warnUnmapped);
	}

	public static String getAccountRootDir() {
		return BridgeGateController.getInstance().getAccountRootDir();
	}

	public static void setAccountRootDir(String accountRootDir) {
		BridgeGateController.getInstance().setAccountRootDir(accountRootDir);
		setProperty("bridgegate/client/11.0", ACCOUNT_ROOT_DIR, accountRootDir);
	}

	public static String getDataArchive() {
		return BridgeGateController.getInstance().getDataArchiveRootDir();
	}

	public static void setDataArchive(String dataArchive) {
		BridgeGateController.getInstance().setDataArchiveRootDir(dataArchive);
		setProperty("bridgegate/client/11.0", DATA_ARCHIVE, dataArchive);
	}

	public static String getDataTemp() {
		return BridgeGateController.getInstance().getDataTempRootDir();
	}

	public static void setDataTemp(String dataTemp) {
		BridgeGateController.getInstance().setDataTempRootDir(dataTemp);
		setProperty("bridgegate/client/11.0", DATA_TEMP, dataTemp);
	}

	public static String getRegisteredEmailAddress() {
		return ClientController.registeredEmailAddress;
	}

	/**
	 * Writes only the stored key. registeredEmailAddress keeps its old value until the next load.
	 */
	public static void setRegisteredEmailAddress(String s) {
		setProperty("bridgegate/client/11.0", REGISTERED_EMAIL_ADDRESS, s);
	}

	public static String getRegisteredActivationCode() {
		return ClientController.registeredActivationCode;
	}

	/**
	 * Like setRegisteredEmailAddress, this changes only the stored key, not the in-memory field.
	 */
	public static void setRegisteredActivationCode(String s) {
		setProperty("bridgegate/client/11.0", REGISTERED_ACTIVATION_CODE, s);
	}

	public static String getMaxResultsSizeForGetData() {
		return maxResultSizeForGetData;
	}

	public static void setMaxResultsSizeForGetData(String maxResultSizeForGetData) {
		ClientController.maxResultSizeForGetData = maxResultSizeForGetData;
		setProperty("bridgegate/client/11.0", MAX_RESULTS_FOR_GET_DATA,
				maxResultSizeForGetData);
	}

	public static String getMaxResultsSizeForSendData() {
		return maxResultSizeForSendData;
	}

	public static void setMaxResultsSizeForSendData(String maxResultSizeForSendData) {
		ClientController.maxResultSizeForSendData = maxResultSizeForSendData;
		setProperty("bridgegate/client/11.0", MAX_RESULTS_FOR_SEND_DATA,
				maxResultSizeForSendData);
	}

	public static String getResultViewer() {
		return resultViewer;
	}

	public static void setResultViewer(String resultViewer) {
		ClientController.resultViewer = resultViewer;
		setProperty("bridgegate/client/11.0", RESULT_VIEWER, resultViewer);
	}
	public static void setBetaDebug(String beta_debug) {
		ClientController.betaDebug = beta_debug;
		setProperty("bridgegate/client/11.0", BETA_DEBUG, beta_debug);
	}
	/**
	 * Case-insensitive, unlike most flag getters here; null or any text other than a form of
	 * "TRUE" gives false.
	 */
	public static boolean getSaveLocalHistory() {
		if (ClientController.saveLocalHistory != null && "TRUE".equalsIgnoreCase(ClientController.saveLocalHistory)) {
			return true;
		}
		return false;
	}
	public static void setSaveLocalHistory(String saveLocal) {
		ClientController.saveLocalHistory = saveLocal;
		setProperty("bridgegate/client/11.0", SAVE_LOCAL_HISTORY, saveLocal);
	}
	public static boolean getBetaDebug() {
		if (ClientController.betaDebug != null && "TRUE".equalsIgnoreCase(ClientController.betaDebug)) {
			return true;
		}
		return false;
	}

	public static String getLastKnownPrintPath() {
		return lastKnownPrintPath;
	}
	public static void setLastKnownPrintPath(String lastKnownPrintPath) {
		ClientController.lastKnownPrintPath = lastKnownPrintPath;
		setProperty("bridgegate/client/11.0", LAST_KNOWN_PRINT_PATH, lastKnownPrintPath);
	}

	public static String getFileChooserLastLocation() {
		return fileChooserLastLocation;
	}
	public static void setFileChooserLastLocation(String fileChooserLastLocation) {
		ClientController.fileChooserLastLocation = fileChooserLastLocation;
		setProperty("bridgegate/client/11.0", FILE_CHOOSER_LAST_LOCATION, fileChooserLastLocation);

	}
	public static String getSalesForceAdministratorConnectionName() {
		return salesForceAdministratorConnectionName;
	}
	public static void setSalesForceAdministratorConnectionName(
			String salesForceAdministratorConnectionName) {
		ClientController.salesForceAdministratorConnectionName = salesForceAdministratorConnectionName;
		setProperty("bridgegate/client/11.0", SALESFORCE_ADMINISTRATOR_CONNECTION_NAME, salesForceAdministratorConnectionName);

	}

	public static String getQuickFieldAddFieldDelimiter() {
		return quickFieldAddFieldDelimiter;
	}

	public static void setQuickFieldAddFieldDelimiter(
			String quickFieldAddFieldDelimiter) {
		ClientController.quickFieldAddFieldDelimiter = quickFieldAddFieldDelimiter;
		setProperty("bridgegate/client/11.0", QUICK_FIELD_ADD_FIELD_DELIMITER, quickFieldAddFieldDelimiter);
	}

	public static String getQuickFieldAddRecordDelimiter() {
		return quickFieldAddRecordDelimiter;
	}

	public static void setQuickFieldAddRecordDelimiter(
			String quickFieldAddRecordDelimiter) {
		ClientController.quickFieldAddRecordDelimiter = quickFieldAddRecordDelimiter;
		setProperty("bridgegate/client/11.0", QUICK_FIELD_ADD_RECORD_DELIMITER, quickFieldAddRecordDelimiter);
	}

	public static String getQuickValueAddFieldDelimiter() {
		return quickValueAddFieldDelimiter;
	}

	public static void setQuickValueAddFieldDelimiter(
			String quickValueAddFieldDelimiter) {
		ClientController.quickValueAddFieldDelimiter = quickValueAddFieldDelimiter;
		setProperty("bridgegate/client/11.0", QUICK_VALUE_ADD_FIELD_DELIMITER, quickValueAddFieldDelimiter);
	}

	public static String getQuickValueAddRecordDelimiter() {
		return quickValueAddRecordDelimiter;
	}

	public static void setQuickValueAddRecordDelimiter(
			String quickValueAddRecordDelimiter) {
		ClientController.quickValueAddRecordDelimiter = quickValueAddRecordDelimiter;
		setProperty("bridgegate/client/11.0", QUICK_VALUE_ADD_RECORD_DELIMITER, quickValueAddRecordDelimiter);
	}


	public static boolean getTestTemplateUseInboundValidation(){
		return "TRUE".equals(testTemplateUseInboundValidation);
	}

	public static void setTestTemplateUseInboundValidation(boolean val){
		testTemplateUseInboundValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_USE_INBOUND_VALIDATION, testTemplateUseInboundValidation);
	}

	public static void setTestTemplateElementValidation(boolean val){
		testTemplateElementValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_ELEMENT_VALIDATION, testTemplateElementValidation);
	}

	/**
	 * Prints the current value to standard output on every call before answering.
	 */
	public static boolean getTestTemplateElementValidation(){
		System.out.println("Element Validation:["+testTemplateElementValidation+"]");
		return "TRUE".equals(testTemplateElementValidation);
	}

	public static void setTestTemplateSegmentValidation(boolean val){
		testTemplateSementValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_SEGMENT_VALIDATION, testTemplateSementValidation);
	}

	public static boolean getTestTemplateSegmentValidation(){
		return "TRUE".equals(testTemplateSementValidation);
	}

	public static void setTestTemplateTransactionSetValidation(boolean val){
		testTemplateTransactionSetValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_TRANSACTION_SET_VALIDATION, testTemplateTransactionSetValidation);
	}

	public static boolean getTestTemplateTransactionSetValidation(){
		return "TRUE".equals(testTemplateTransactionSetValidation);
	}

	public static void setTestTemplateFunctionalGroupValidation(boolean val){
		testTemplateFunctionalGroupValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_FUNCTIONAL_GROUP_VALIDATION, testTemplateFunctionalGroupValidation);
	}

	public static boolean getTestTemplateFunctionalGroupValidation(){
		return "TRUE".equals(testTemplateFunctionalGroupValidation);
	}


	public static boolean getTestTemplateUseOutboundValidation(){
		return "TRUE".equals(testTemplateUseOutboundValidation);
	}

	public static void setTestTemplateUseOutboundValidation(boolean val){
		testTemplateUseOutboundValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_USE_OUTBOUND_VALIDATION, testTemplateUseOutboundValidation);
	}

	public static void setTestTemplateOutboundElementValidation(boolean val){
		testTemplateOutboundElementValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_ELEMENT_VALIDATION, testTemplateOutboundElementValidation);
	}

	/**
	 * Also prints the value on each call, using the same label text as the inbound getter.
	 */
	public static boolean getTestTemplateOutboundElementValidation(){
		System.out.println("Element Validation:["+testTemplateOutboundElementValidation+"]");
		return "TRUE".equals(testTemplateOutboundElementValidation);
	}

	public static void setTestTemplateOutboundSegmentValidation(boolean val){
		testTemplateOutboundSementValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_SEGMENT_VALIDATION, testTemplateOutboundSementValidation);
	}

	public static boolean getTestTemplateOutboundSegmentValidation(){
		return "TRUE".equals(testTemplateOutboundSementValidation);
	}

	public static void setTestTemplateOutboundTransactionSetValidation(boolean val){
		testTemplateOutboundTransactionSetValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_TRANSACTION_SET_VALIDATION, testTemplateOutboundTransactionSetValidation);
	}

	public static boolean getTestTemplateOutboundTransactionSetValidation(){
		return "TRUE".equals(testTemplateOutboundTransactionSetValidation);
	}

	public static void setTestTemplateOutboundFunctionalGroupValidation(boolean val){
		testTemplateOutboundFunctionalGroupValidation = (val?"TRUE":"FALSE");
		setProperty("bridgegate/client/11.0", TEST_TEMPLATE_OUTBOUND_FUNCTIONAL_GROUP_VALIDATION, testTemplateOutboundFunctionalGroupValidation);
	}

	public static boolean getTestTemplateOutboundFunctionalGroupValidation(){
		return "TRUE".equals(testTemplateOutboundFunctionalGroupValidation);
	}

	/**
	 * Parses the text form of an SWT Rectangle, for example "Rectangle {10, 20, 300, 400}". The
	 * text after "{" and before "}" is split on commas and trimmed into left 10, top 20, width 300
	 * and height 400. Any malformed text prints the exception and returns null.
	 */
	public static Rectangle getWizardLocation(){
		Rectangle rect = null;
		if(wizardLocation != null){
			try{
				String s = wizardLocation.substring(wizardLocation.indexOf("{")+1);
				s = s.substring(0, s.indexOf("}"));
				StringTokenizer tokenizer =  new StringTokenizer(s, ",");
				int left = Integer.parseInt(tokenizer.nextToken().trim());
				int top = Integer.parseInt(tokenizer.nextToken().trim());
				int width = Integer.parseInt(tokenizer.nextToken().trim());
				int height = Integer.parseInt(tokenizer.nextToken().trim());

				rect = new Rectangle(left, top, width, height);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return rect;
	}

	/**
	 * Stores Rectangle.toString(), the form getWizardLocation parses back.
	 */
	public static void setWizardLocation(Rectangle rect) {
		wizardLocation = (rect != null) ? rect.toString() : null;
		setProperty("bridgegate/client/11.0", WIZARD_LOCATION, wizardLocation);
	}

	/**
	 * Removes the key instead of storing a value, so the next load falls back to the null default.
	 */
	public static void clearWizardLocation() {
		wizardLocation = null;
		removePreferenceKey("/bridgegate/client/11.0", WIZARD_LOCATION);
	}

	/**
	 * After the node is removed, setIsRegistered(false) writes IS_REGISTERED again, so that one
	 * key is stored afresh. The other static fields keep their in-memory values until reload runs.
	 */
	public static void deleteAllPreferences() {
		try {
			System.out
					.println("<ClientController> Deleting Client Prefs from Java registry");

			Preferences pref = Preferences.of("bridgegate/client/11.0");
			pref.remove();
			setIsRegistered(false);

			System.out
					.println("<ClientController> Deleting Client Prefs from Java registry Complete.");
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Running the class directly only wipes the stored preferences; no GUI is started.
	 */
	public static void main(String[] arg) {
		ClientController.deleteAllPreferences();
	}

	public static boolean isOffLineMode() {
		return offLineMode;
	}

	/**
	 * Offline disables six menu items. Online, a registered client enables them only when
	 * getProductType is null; for example, productType "" counts as null and enables them. An
	 * unregistered client enables each item only when the matching session rights attribute is
	 * exactly "TRUE". itmTrackingReports is null-checked everywhere, while the other items are
	 * assumed to exist.
	 */
	public static void setOffLineMode(boolean offLineMode) {
		ClientController.offLineMode = offLineMode;
		if (offLineMode) {
			// Disable the Menus
			MenubarManager.itmAccountKeys.setEnabled(false);
			MenubarManager.itmDataConnections.setEnabled(false);
			MenubarManager.itmDataDepots.setEnabled(false);
			if(MenubarManager.itmTrackingReports!=null){
				MenubarManager.itmTrackingReports.setEnabled(false);
			}
			MenubarManager.itmTradingPartnerKeys.setEnabled(false);
			MenubarManager.itmTransfer.setEnabled(false);
		} else {
			if (ClientController.isRegistered()) {
				MenubarManager.itmAccountKeys
						.setEnabled(ClientController.getProductType() == null);
				MenubarManager.itmDataConnections
						.setEnabled(ClientController.getProductType() == null);
				MenubarManager.itmDataDepots
						.setEnabled(ClientController.getProductType() == null);
			if(MenubarManager.itmTrackingReports != null){
				MenubarManager.itmTrackingReports
						.setEnabled(ClientController.getProductType() == null);
				}
				MenubarManager.itmTradingPartnerKeys
						.setEnabled(ClientController.getProductType() == null);
				MenubarManager.itmTransfer
						.setEnabled(ClientController.getProductType() == null);
			} else {
				String hasTradingPartnerRights = (String) Session.getAttribute("RIGHTS_FOR_TRADING_PARTNER_KEYS");
				String hasAcceleratorRights = (String) Session.getAttribute("RIGHTS_FOR_ACCELERATORS");
				String hasAccountDataRights = (String) Session.getAttribute("RIGHTS_FOR_ACCOUNT_KEYS");
				String hasDataConnectionRights = (String) Session.getAttribute("RIGHTS_FOR_DATA_CONNECTIONS");
				String hasDataDepotRights = (String) Session.getAttribute(Session.RIGHTS_FOR_DATA_DEPOT);
				String hasTrackingReportsRights = (String) Session.getAttribute("RIGHTS_FOR_TRACKING_REPORTS");
				String hasTrackingReportsViewRights = (String) Session.getAttribute("RIGHTS_FOR_TRACKING_REPORTS_VIEW");
				String hasTradingPartnerViewRights = (String) Session.getAttribute("RIGHTS_FOR_TRADING_PARTNER_KEYS_VIEW");
				String hasTradingPartnerModifyValueRights = (String) Session.getAttribute("RIGHTS_FOR_TRADING_PARTNER_MODIFY_VALUE_VIEW");

				MenubarManager.itmTradingPartnerKeys.setEnabled("TRUE".equals(hasTradingPartnerRights) || "TRUE".equals(hasTradingPartnerViewRights) || "TRUE".equals(hasTradingPartnerModifyValueRights));
				// itmAccelerators is set only on this path; the offline branch and the registered
				// branch leave it as it was.
				MenubarManager.itmAccelerators.setEnabled("TRUE".equals(hasAcceleratorRights));
				MenubarManager.itmAccountKeys.setEnabled("TRUE".equals(hasAccountDataRights));
				MenubarManager.itmDataConnections.setEnabled("TRUE".equals(hasDataConnectionRights));
				MenubarManager.itmDataDepots.setEnabled("TRUE".equals(hasDataDepotRights));
				if(MenubarManager.itmTrackingReports != null){
					   MenubarManager.itmTrackingReports.setEnabled("TRUE".equals(hasTrackingReportsRights) || "TRUE".equals(hasTrackingReportsViewRights));
					}
			}
		}
	}

    public static boolean getAutoExpandCollapseTrees(){
        return "TRUE".equals(autoExpandCollapseTrees);
    }

    public static void setAutoExpandCollapseTrees(boolean autoExpandCollapseTrees){
    	String value = autoExpandCollapseTrees ? "TRUE": "FALSE";
        ClientController.autoExpandCollapseTrees = value;
        setProperty("bridgegate/client/11.0", AUTO_EXPAND_COLLAPSE_TREES, value);
    }

    /**
     * A null or non-numeric value throws NumberFormatException, and the fallback then sets 9 in
     * memory only, without storing it. Stored values outside 6 to 9, such as "12", are returned as
     * they are, because only setFontSize clamps.
     */
    public static int getFontSize(){
    	try{
    		return Integer.parseInt(fontSize);
    	}
    	catch(NumberFormatException e){
    		e.printStackTrace();
    		// invalid value, fall back to 9
    		fontSize = "9";
    		return Integer.parseInt(fontSize);
    	}
    }

    /**
     * Clamps to 6 through 9 before storing: 4 becomes 6, 12 becomes 9, and 7 stays 7.
     */
    public static void setFontSize(int fs){
    	if (fs < 6)
    		fs = 6;
    	if (fs > 9)
    		fs = 9;
		fontSize = "" + fs;
    	setProperty("bridgegate/client/11.0", FONT_SIZE, fontSize);
    }
    /**
     * Downloads two text files from the server and writes them to the Kerberos paths. Any failure,
     * even one that comes after the first file was written, writes both files empty, so the two
     * are left either both filled or both blank. If writing the empty files fails too, the errors
     * are only printed.
     */
    public static void retrieveKerberosFiles(){
    	try{
    		String krbConf = GUIServletConnection.receiveTextFile("_KRB_CONF", new ArrayList<>());
 			FileUtil.writeFile(krbConf.getBytes(), BridgeGateController.getKerberosConfFile(), 4);

 			String loginConf = GUIServletConnection.receiveTextFile("_LOGIN_CONF", new ArrayList<>());
 			FileUtil.writeFile(loginConf.getBytes(), BridgeGateController.getKerberosLoginFile(), 4);
    	}
    	catch(Exception e){
    		System.out.println("Could not retrieve Kerberos configuration: ");
    		// write empty files instead
    		try{
    			FileUtil.writeFile(new byte[0], BridgeGateController.getKerberosConfFile(), 4);
    			FileUtil.writeFile(new byte[0], BridgeGateController.getKerberosLoginFile(), 4);
    		}
    		catch(Exception e1){
    			System.err.println("Could not write empty Kerberos configuration: "+e.getMessage());
    			e.printStackTrace();
    		}
    	}
    }

	/**
	 * Steps run in order: save preferences, download the updater, write it, build the command,
	 * start the process and exit. A failed download throws before anything is launched. A failed
	 * write leaves jarFile at ../lib/updater.jar. On Windows, Updater.exe is run and the jar path
	 * is not used. On a Mac that has UpdaterMacOS.sh the script is run, and otherwise java -jar
	 * runs the jar. The parameters are appended in order, and System.exit(0) ends this JVM right
	 * after start, without waiting.
	 */
	public void runUpdater(List<String> parameters) throws Exception{
		new ClientPreferencesManager("bridgegate/client/11.0").save(); // the Updater reads LAST_LOGIN_SERVER from the file; this client exits before its saver thread runs
		byte[] latestUpdater = GUIServletConnection.receiveFile("_DL_UPDATER", new ArrayList<>());

		// save the remote updater
		final String fileName = "lib/updater.jar";

		File jarFile = new File("../lib/updater.jar");
		try{
			jarFile = FileUtil.writeFile(latestUpdater, fileName, 4);
		}
		catch(IOException e){
			// could not save new updater, use old one
			System.err.println("Could not write new updater.jar, using old one");
		}

		// launch updater in separate process
		List<String> cmd = new ArrayList<>();

		// for windows we will prefer to use the .exe
		String os = System.getProperties().getProperty("os.name").toUpperCase();
		if (os.indexOf("WINDOWS") >= 0){
			cmd.add("./Updater.exe");
		}
		else if(os.indexOf("MAC") >= 0 && new File("./UpdaterMacOS.sh").exists()){
			// use shell script for mac
			cmd.add("./UpdaterMacOS.sh");
		}
		else{
			cmd.add("java");
			cmd.add("-jar");
			cmd.add(jarFile.getAbsolutePath());
		}

		if(parameters != null){
			for(String param: parameters)
				cmd.add(param);
		}

		ProcessBuilder updaterPB = new ProcessBuilder(cmd);

		// run from the current working directory
		updaterPB.directory(new File("."));
		updaterPB.start();

		System.out.println("Started updater process");
		System.exit(0);

	}

	/**
	 * One-way switch: once called, the JSON data type stays visible for the rest of the process.
	 */
	public static void enableJSON(){
		jsonEnabled=true;
	}
	public static boolean isJsonEnabled(){
		return jsonEnabled;
	}
    private static Object lock1 = new Object();
    public static Engine engine = null;
    /**
     * Creates a hardware-accelerated engine when there is none or the current one is closed. The
     * second check inside the lock stops two threads that both saw null from each creating one;
     * the outer check avoids locking once an engine exists.
     */
    public static Engine getEngineInstance(){
    	if(engine ==null || engine.isClosed()){
	    	synchronized(lock1){
	        	if(engine ==null || engine.isClosed()){
	        		engine = com.teamdev.jxbrowser.engine.Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).build());
	        	}
	        }
    	}
    	return engine;
    }

	/**
	 * Each call makes a new browser on the shared engine and forwards every console message it
	 * receives to printConsoleLog. Exceptions in the handler are printed so that they do not
	 * escape into the engine's event thread.
	 */
	public static Browser getNewBrowser(){
		Browser browser = getEngineInstance().newBrowser();
		browser.on(ConsoleMessageReceived.class, event -> {
			try {
    		    if (event != null) {
    		        ConsoleMessage consoleMessage = event.consoleMessage();
    		        if (consoleMessage != null) {
    		            consoleMessage.level();
    		            String message = consoleMessage.message();
    		            printConsoleLog(message);
    		        }
        		}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		});
		return browser;
	}

	private static PrintWriter consoleLog = null;
	/**
	 * Opens ../logs/wbBrowserConsole.log on the first call with create set, and reuses that writer
	 * afterwards. A directory at that path is deleted first, which works only when it is empty.
	 * The FileOutputStream is not in append mode, so each run truncates the log. Returns null if
	 * create is false before the first open, or if opening failed.
	 */
	public static PrintWriter getConsoleLog(boolean create) {
    	try{
	    	if (consoleLog == null && create){
		    	File root = new File("..");
		    	File consoleFile = new File(FileUtil.makePathConsistant(root.getCanonicalPath()+File.separator+"logs"+File.separator+"wbBrowserConsole.log"));

		    	if (!consoleFile.exists() || consoleFile.isDirectory()) {

			        try {
			            consoleFile.getParentFile().mkdirs();
			        } catch (SecurityException se) {
			        	se.printStackTrace();
			        }
			        try{
			        	if (consoleFile.isDirectory()) consoleFile.delete();
				        consoleFile.createNewFile();
			        }catch(IOException ioe){
			        	ioe.printStackTrace();
			        }
		    	}
		        consoleLog = new PrintWriter(new FileOutputStream(consoleFile),true);
		        String message = "Started ConsoleLog";
		        try{
		        	message = "["+dtf.format(LocalDateTime.now())+"] "+message;
		        }catch(Exception e) {e.printStackTrace();}
		        consoleLog.println(message);
	    	}

    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
		return consoleLog;
    }


    /**
     * "ssS" puts one fraction digit, the tenths of a second, directly after the seconds, so
     * 14:05:09.7 prints as 14:05:097.
     */
    private static DateTimeFormatter dtf =  DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ssS");
    /**
     * Opens the log on demand. If formatting the timestamp fails, the finally block still writes
     * the unstamped message; if no writer could be opened, the message is dropped.
     */
    public static void printConsoleLog(String message) {
    	try{

	    	PrintWriter pw = getConsoleLog(true);
	    	try{

	    		message = "[" + dtf.format(LocalDateTime.now()) + "] " + message;
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	finally{
		    	if (pw != null)
		        	pw.println(message);

	    	}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}

    }

    public static int getTestWorkflowMaxDataStreamCallWorkflowsToDisplay() {
		return testWorkflowMaxDataStreamCallWorkflowsToDisplay;
	}
    /**
	 * Filters out the json data type unless JSON is enabled.
	 */
	public static Predicate<String> filterDataTypes = new Predicate<String>() {
	    // The match ignores case, so "JSON" is filtered the same way as "json". Every other input
	    // passes, including null, because "json".equalsIgnoreCase(null) is false.
	    @Override public boolean apply(String input) {
	    	if("json".equalsIgnoreCase(input))
	    		return isJsonEnabled();

	    	return true;
	    }
	};


	/**
	 * Removes the given preference node; failures are logged.
	 */
	public static void removePreference(String prefNode) {
		// Any exception from the node removal is caught and printed, so callers get no signal that
		// it failed.
		try {
			Preferences prefs = Preferences.of(prefNode);
			prefs.remove();
		}catch(Exception ex) {
			System.out.println("<MenuBarManager> removePreference() Unable to remove '"+prefNode+"\" preference: "+ex.getMessage());
		}
	}
	/**
	 * Removes a single key and leaves the rest of the node in place; failures are printed, not
	 * thrown.
	 */
	public static void removePreferenceKey(String prefNode, String prefKey) {
		try {
			Preferences prefs = Preferences.of(prefNode);
			prefs.remove(prefKey);
		}catch(Exception ex) {
			System.out.println("<MenuBarManager> removePreference() Unable to remove '"+prefNode+"/"+prefKey+"\" preference: "+ex.getMessage());
		}
	}

	public static String getSsoEnabled() {
		return ssoEnabled;
	}

	/**
	 * Stores the text as given; unlike the boolean flag setters, nothing normalizes it to "TRUE"
	 * or "FALSE".
	 */
	public static void setSsoEnabled(String ssoEnabled) {
		ClientController.ssoEnabled = ssoEnabled;
		setProperty("bridgegate/client/11.0", SSO_ENABLED, ssoEnabled);
	}

	public static String getAlphaNewLook() {
		return alphaNewLook;
	}

	public static void setAlphaNewLook(String alphaNewLook) {
		ClientController.alphaNewLook = alphaNewLook;
		setProperty("bridgegate/client/11.0", ALPHA_NEW_LOOK, alphaNewLook);
	}

	public static String getLastLoginUserGroup() {
		return lastLoginUserGroup;
	}

	public static void setLastLoginUserGroup(String lastLoginUserGroup) {
		ClientController.lastLoginUserGroup = lastLoginUserGroup;
		setProperty("bridgegate/client/11.0", LAST_LOGIN_USER_GROUP,
				lastLoginUserGroup);
	}

}
