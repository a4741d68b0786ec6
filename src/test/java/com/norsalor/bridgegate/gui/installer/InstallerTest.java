/*
 * Drives the installer's wizard pages as a user would, setting widget values and sending SWT
 * events from timer tasks that each page's own event loop runs. It then checks the property map
 * and the files the pages leave behind. Each test schedules its steps with when or the message-box
 * helpers before calling a blocking constructor. Steps nest further when calls so the next page is
 * already watched for before the step clicks to reach it. Archives and the Workbench installer go
 * into the working folder through workFile and are deleted after each test, while drives,
 * preferences and fixtures live under the class-wide temporary folder.
 */
package com.norsalor.bridgegate.gui.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.norsalor.bridgegate.BridgeGateController;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The installer's pages under Xvfb, driven as a user would; it installs into a temp folder only. */
public class InstallerTest {

	/**
	 * Shared by every test of the class, so each test asks for a folder under a name of its own
	 * (drive, drive3x, target and so on); newFolder fails on a name already taken.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private final Display display = Display.getDefault();
	/**
	 * Filled by the tests and by the wizard under test; JUnit builds a new instance for each test,
	 * so every test starts with an empty map.
	 */
	private final Map<String, String> props = new HashMap<>();
	/**
	 * Files placed in the working folder by workFile, so that removeArchives deletes them again
	 * after each test.
	 */
	private final List<File> workFiles = new ArrayList<>();

	@BeforeClass
	public static void preferencesInTemp() throws IOException {
		// the installer records the install drive in the system preferences
		System.setProperty("java.util.prefs.systemRoot", tmp.newFolder("prefs").getPath());
		// Both preference roots are moved into the temporary folder before any test runs, so the
		// INSTALL_DRIVE the 3.x test writes never reaches the machine's own preferences.
		System.setProperty("java.util.prefs.userRoot", tmp.newFolder("userprefs").getPath());
		// Fixed for the class so loc and the pages resolve their strings under one locale,
		// whatever the machine's own is.
		Locale.setDefault(Locale.US);
	}

	@Before
	public void session() {
		// Before each test the display, the English resource path, the images and the product
		// brand are put into the wizard session that the pages are opened with.
		ServerWizardSession.setAttribute("DISPLAY", display);
		ServerWizardSession.setAttribute("RESOURCE_PATH", "en");
		ServerWizardSession.initImages();
		ServerWizardSession.setAttribute(Installer.PRODUCT_BRAND, ServerWizardSession.getProductBrand());
	}

	@After
	public void removeArchives() {
		// Deletes only what this test placed through workFile; a file that was already there is
		// never listed, because workFile skips the test instead.
		workFiles.forEach(File::delete);
	}

	/** The installer takes its archives and the Workbench installer from the working folder: put there for the test only. */
	private File workFile(String name) {
		// Relative name, so the file lands in the process's working folder.
		File f = new File(name);
		// Skips the test rather than failing it when the working folder already holds a file of
		// this name, so an existing file is neither overwritten here nor deleted afterwards.
		assumeFalse(f.exists());
		workFiles.add(f);
		return f;
	}

	private void archive(String name, String... entries) throws IOException {
		// Entries come in name and content pairs: archive("a.zip", "x/y.txt", "hi") writes one
		// entry x/y.txt holding hi. With no entries the result is a valid empty zip, and an odd
		// count fails at the last name with ArrayIndexOutOfBoundsException.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(workFile(name)))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static String loc(String key) {
		return InstallerLocalizedText.getLocalizedString(key);
	}

	private static Predicate<Control> text(String t) {
		// Matches a Button, Label or Text whose text equals t exactly; any other control yields
		// null, which t.equals rejects.
		return c -> t.equals(c instanceof Button ? ((Button) c).getText()
				: c instanceof Label ? ((Label) c).getText() : c instanceof Text ? ((Text) c).getText() : null);
	}

	private static Control find(Composite parent, Predicate<Control> p) {
		for (Control c : parent.getChildren()) {
			// A control that matches is returned before its children are searched, so the first
			// match in pre-order wins.
			Control found = p.test(c) ? c : c instanceof Composite ? find((Composite) c, p) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Once a window shows a control that matches, runs the step on that window. */
	private void when(Predicate<Control> p, Consumer<Shell> step) {
		// Checks every 200 ms, and while no shell holds a match the task schedules itself again.
		// The step therefore runs once, on the first shell found, whenever that window appears.
		display.timerExec(200, () -> {
			for (Shell s : display.getShells()) {
				if (find(s, p) != null) {
					step.accept(s);
					return;
				}
			}
			when(p, step);
		});
	}

	private static void click(Control c) {
		// Sends Selection straight to the listeners without changing the widget's state, which is
		// why callers set a button's selection first.
		c.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * seen records four things in order: Next before choosing the server, Next after it, Next on
	 * the drive page once drive and port are filled, and that the cluster page was reached.
	 */
	@Test
	public void theChosenServerOpensItsPagesWhichTakeTheUsersInput() throws Exception {
		archive("bridgegateW2k64.zip");
		// The trailing slash is part of the path typed into the combo, and so of the DRIVE_LETTER
		// expected below.
		String drive = tmp.newFolder("drive").getPath() + "/";
		List<String> seen = new ArrayList<>();
		when(text(loc("LBL_SELECT_COMPONENTS_TO_INSTALL")), installer -> {
			Button next = (Button) find(installer, text(loc("BTN_NEXT")));
			Button server = (Button) find(installer, text(loc("BTN_START_SERVER_INSTALL")));
			seen.add("next " + next.getEnabled());
			// Selection is set by hand because click only fires the listener.
			server.setSelection(true);
			click(server);
			seen.add("next " + next.getEnabled());
			// Registered before Next is clicked, so it is already polling when the drive page
			// opens.
			when(text(loc("LBL_SELECT_DRIVE")), page -> {
				Combo cmbDrive = (Combo) find(page, c -> c instanceof Combo);
				cmbDrive.setText(drive);
				// KeyUp on the combo, and FocusOut on the port below, are the events after which
				// the test expects the page to take the typed values.
				cmbDrive.notifyListeners(SWT.KeyUp, new Event());
				// The port field is found by its default content, 8080.
				Text port = (Text) find(page, text("8080"));
				port.setText("9090");
				port.notifyListeners(SWT.FocusOut, new Event());
				Button pageNext = (Button) find(page, text(loc("BTN_NEXT")));
				seen.add("next " + pageNext.getEnabled());
				// Registered before pageNext is clicked; the cluster page is recognised by its
				// default 2048, and disposing it lets the constructor return.
				when(text("2048"), cluster -> {
					seen.add("cluster page");
					cluster.dispose();
				});
				click(pageNext);
			});
			click(next);
		});
		new Installer(props);

		// Next is disabled until the server is chosen and is enabled on the drive page once drive
		// and port are filled.
		assertEquals(Arrays.asList("next false", "next true", "next true", "cluster page"), seen);
		assertEquals("TRUE", props.get("INSTALL_SERVER"));
		assertEquals(drive, props.get("DRIVE_LETTER"));
		assertEquals("9090", props.get("PORT"));
	}

	/**
	 * A bridgegate.xml with VERSION 3.2 under the recorded INSTALL_DRIVE marks an older
	 * installation; choosing the server must lead to the upgrade page and end the installer there.
	 */
	@Test
	public void a3xInstallationIsOfferedTheUpgradeAndTheInstallerEndsAfterIt() throws Exception {
		archive("bridgegateW2k64.zip");
		File drive = tmp.newFolder("drive3x");
		new File(drive, "bridgegate/conf").mkdirs();
		Files.write(new File(drive, "bridgegate/conf/bridgegate.xml").toPath(), "<BRIDGEGATE VERSION=\"3.2\">\n</BRIDGEGATE>\n".getBytes());
		// Written through the system root that preferencesInTemp moved into the temporary folder.
		java.util.prefs.Preferences install = java.util.prefs.Preferences.systemRoot().node("/bridgegate/server/install");
		install.put("INSTALL_DRIVE", drive.getPath());
		List<String> seen = new ArrayList<>();
		when(text(loc("LBL_SELECT_COMPONENTS_TO_INSTALL")), installer -> {
			Button server = (Button) find(installer, text(loc("BTN_START_SERVER_INSTALL")));
			server.setSelection(true);
			click(server);
			when(text(loc("LBL_BRIDGEGATE_UPGRADE")), upgrade -> {
				seen.add("upgrade page");
				upgrade.dispose();
			});
			click(find(installer, text(loc("BTN_NEXT"))));
		});
		// The finally clears the preference and the BG_XML_VERSION session attribute even when the
		// constructor throws, so later tests see no earlier installation.
		try {
			new Installer(props);
		} finally {
			install.remove("INSTALL_DRIVE");
			ServerWizardSession.setAttribute("BG_XML_VERSION", null);
		}

		assertEquals(Arrays.asList("upgrade page"), seen);
		assertEquals("3.2", props.get("BG_XML_VERSION"));
	}

	/** Answers the message box that shows next (GTK runs it modally) with OK. */
	private void closeNextMessageBox() {
		answerNextMessageBox(SWT.OK, new ArrayList<>());
	}

	/** Answers the message box that shows next with the given button, noting its message. */
	private void answerNextMessageBox(int answer, List<String> messages) {
		// Polls every 100 ms for the modal dialog that SWT's GTK port keeps under this display
		// data key, re-arming itself until one shows.
		display.timerExec(100, () -> {
			MessageBox box = (MessageBox) display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
			if (box == null) {
				answerNextMessageBox(answer, messages);
				return;
			}
			messages.add(box.getMessage());
			try {
				// MessageBox offers no call to press a button, so its native handle is read by
				// reflection and GTK's response signal is emitted with the answer as the response
				// id. The signal name ends in a NUL byte because it is passed as a C string.
				Field handle = MessageBox.class.getDeclaredField("handle");
				handle.setAccessible(true);
				OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(), (long) answer);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * A path that does not exist fails the space check; afterwards the combo must show its SELECT
	 * prompt again, Next must stay disabled and DRIVE_LETTER must stay unset.
	 */
	@Test
	public void aDriveRefusedForItsSpaceLeavesNoDriveChosen() throws Exception {
		String noSpace = new File(tmp.getRoot(), "no-such-drive").getPath() + "/";
		List<String> seen = new ArrayList<>();
		when(text(loc("LBL_SELECT_DRIVE")), page -> {
			Combo cmbDrive = (Combo) find(page, c -> c instanceof Combo);
			cmbDrive.setText(noSpace);
			// Armed before the Selection event because the message box opens modally inside the
			// listener and blocks until answered.
			closeNextMessageBox();
			cmbDrive.notifyListeners(SWT.Selection, new Event());
			seen.add(cmbDrive.getText());
			seen.add("next " + find(page, text(loc("BTN_NEXT"))).getEnabled());
			page.dispose();
		});
		new ServerInstallationWizard(props);

		assertEquals(Arrays.asList(loc("SELECT"), "next false"), seen);
		assertFalse(props.containsKey("DRIVE_LETTER"));
	}

	/**
	 * A BridgeGateVersion of 9.2.0 inside bridgegate.jar under the drive's webapp makes the drive
	 * hold a 9.x server; exactly one message must show, and it must name BridgeGate 10.x.
	 */
	@Test
	public void aDriveWithA9xServerOffersThe10xUpgrade() throws Exception {
		File drive = tmp.newFolder("drive9x");
		File lib = new File(drive, "bridgegate/server/webapps/ROOT/WEB-INF/lib");
		lib.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(lib, "bridgegate.jar")))) {
			zip.putNextEntry(new ZipEntry("com/norsalor/bridgegate/version.properties"));
			zip.write("BridgeGateVersion=9.2.0\n".getBytes(StandardCharsets.UTF_8));
		}
		List<String> messages = new ArrayList<>();
		when(text(loc("LBL_SELECT_DRIVE")), page -> {
			Combo cmbDrive = (Combo) find(page, c -> c instanceof Combo);
			cmbDrive.setText(drive.getPath() + "/");
			// Armed before Selection, as in the test above, since the message opens inside the
			// listener.
			answerNextMessageBox(SWT.CANCEL, messages); // back to the first page, closed below
			when(text(loc("LBL_SELECT_COMPONENTS_TO_INSTALL")), Shell::dispose);
			cmbDrive.notifyListeners(SWT.Selection, new Event());
		});
		new ServerInstallationWizard(props);
		Arrays.stream(display.getShells()).forEach(Shell::dispose); // the upgrade document

		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("BridgeGate 10.x"));
	}

	/**
	 * A live HTTP server holds the chosen port, so the install must report it, take 18080 instead
	 * and write that port into the files it lays down.
	 */
	@Test
	public void aTakenPortIsReportedAndTheServerIsLaidIntoTheTargetFolder() throws Exception {
		HttpServer busy = HttpServer.create(new InetSocketAddress(0), 0); // answers whatever localhost resolves to
		busy.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("busy".getBytes());
			ex.close();
		});
		busy.start();
		String port = "" + busy.getAddress().getPort();
		// The server archive carries a bridgegate.xml and a server.xml on the default 8080; the
		// 64-bit archive adds a service config whose java command starts with the DRIVE_LETTER
		// placeholder.
		archive("bridgegate.zip", "bridgegate/conf/bridgegate.xml", "<BRIDGEGATE><SERVER_CONFIG MAX_MEMORY=\"1024\"/><BRIDGEGATE_CLUSTER/><BRIDGEGATE_ACCOUNTS/>"
				+ "<DATABASE_CONNECTION_POOL JDBCURL=\"jdbc:mariadb://db:3306/bg?allowPublicKeyRetrieval=false&amp;useSSL=false\"/>"
				+ "<ADAPTER_LIST><ADAPTER NAME=\"AS2\" CLASS=\"com.norsalor.bridgegate.adapter.AS2Adapter\"/></ADAPTER_LIST></BRIDGEGATE>",
				"bridgegate/server/conf/server.xml", "<Connector port=\"8080\"/>");
		archive("bridgegateW2k64.zip", "bridgegate/bin/bg_service.conf", "wrapper.java.command=[DRIVE_LETTER]/bridgegate/java/bin/java\n");
		Files.write(workFile("BridgeGateWorkbench.exe").toPath(), "client".getBytes());
		File drive = tmp.newFolder("target");
		// The map is prefilled with what the earlier pages collect, so the test starts at this
		// last wizard.
		props.put("INSTALL_SERVER_64", "TRUE");
		props.put("DRIVE_LETTER", drive.getPath() + "/");
		props.put("PORT", port);
		props.put("MAX_MEMORY", "2048");
		props.put("IP_ADDRESS", "127.0.0.1");
		props.put("SYSTEM_ALIAS", "bg-east");
		props.put("CLUSTER_TYPE", "Clustered");
		props.put("CLUSTER_GROUP", "east");
		List<String> seen = new ArrayList<>();
		// The port dialog is found by its label: a space, HTTP, a space and the localized port
		// word. The step types 18080 and confirms.
		when(text(" HTTP " + loc("DIAG_PORT")), dialog -> {
			seen.add("port taken");
			((Text) find(dialog, c -> c instanceof Text)).setText("18080");
			click(find(dialog, text(loc("BTN_OK"))));
		});
		// Closes the wizard at the first moment Finish is enabled.
		when(text(loc("BTN_FINISH")).and(Control::getEnabled), Shell::dispose);
		try {
			new ServerWizard3(props);
		} finally {
			busy.stop(0);
		}

		assertEquals(Arrays.asList("port taken"), seen);
		File bg = new File(drive, "bridgegate");
		assertEquals("<Connector port=\"18080\"/>", new String(Files.readAllBytes(new File(bg, "server/conf/server.xml").toPath())).trim());
		String conf = new String(Files.readAllBytes(new File(bg, "conf/bridgegate.xml").toPath()));
		// bridgegate.xml must carry MAX_MEMORY 1843 where 2048 was given, and a SERVER_URL built
		// from IP_ADDRESS and the new port.
		assertTrue(conf, conf.contains("MAX_MEMORY=\"1843\"") && conf.contains("SERVER_URL=\"http://127.0.0.1:18080/\""));
		String service = new String(Files.readAllBytes(new File(bg, "bin/bg_service.conf").toPath()));
		// The expected java command has a single slash after the drive path even though
		// DRIVE_LETTER ends in one, and the service keeps the 2048 given.
		assertTrue(service, service.contains("=" + drive.getPath() + "/bridgegate/java/bin/java") && service.contains("wrapper.java.maxmemory=2048"));
		assertEquals("client", new String(Files.readAllBytes(new File(bg, "server/webapps/downloads/BridgeGateWorkbench.exe").toPath())));
		assertEquals("TRUE", props.get("SERVER_COMPLETE"));
		// the server laid down uses the settings the installer wrote
		BridgeGateController bc = BridgeGateController.createInstance(bg.getPath());
		// The controller's limit is in bytes: 1843L × 1024 × 1024 = 1,932,525,568. The JDBC URL is
		// expected with the XML's &amp; read as & and with allowPublicKeyRetrieval=true where the
		// archive had false.
		assertEquals(Arrays.asList("http://127.0.0.1:18080", "bg-east", "east", "jdbc:mariadb://db:3306/bg?allowPublicKeyRetrieval=true&useSSL=false", "[AS2]",
				new File(bg, "accounts").getPath(), 1843L * 1024 * 1024),
				Arrays.asList(bc.serverUrl, bc.getAliasName(), bc.getClusterSettings().getClusterName().getOrElse(""), bc.getDBPoolAttributes().get("JDBCURL"),
						bc.getAdapterNameMap().keySet().toString(), bc.getAccountRootDir(), bc.getMaxMemoryUseAllowed()));
	}

	/**
	 * 38080 contains the default 8080, and server.xml must end up holding the chosen port exactly
	 * once.
	 */
	@Test
	public void aChosenPortHoldingTheDefaultOneIsWrittenOnceIntoServerXml() throws Exception {
		archive("bridgegate.zip", "bridgegate/conf/bridgegate.xml", "<BRIDGEGATE><SERVER_CONFIG/></BRIDGEGATE>",
				"bridgegate/server/conf/server.xml", "<Connector port=\"8080\"/>");
		archive("bridgegateW2k64.zip", "bridgegate/bin/bg_service.conf", "");
		File drive = tmp.newFolder("target38080");
		props.put("INSTALL_SERVER_64", "TRUE");
		props.put("DRIVE_LETTER", drive.getPath() + "/");
		props.put("PORT", "38080");
		props.put("MAX_MEMORY", "2048");
		when(text(loc("BTN_FINISH")).and(Control::getEnabled), Shell::dispose);
		new ServerWizard3(props);

		assertEquals("<Connector port=\"38080\"/>", new String(Files.readAllBytes(new File(drive, "bridgegate/server/conf/server.xml").toPath())).trim());
	}

	/**
	 * The working folder's BridgeGateWorkbench.exe is a shell script that touches a marker file,
	 * so the marker existing afterwards shows the wizard ran it.
	 */
	@Test
	public void theWorkbenchInstallerOfTheWorkingFolderIsRun() throws Exception {
		File installed = new File(tmp.getRoot(), "workbench-installed");
		File exe = workFile("BridgeGateWorkbench.exe");
		Files.write(exe.toPath(), ("#!/bin/sh\ntouch '" + installed.getPath() + "'\n").getBytes());
		// Without the execute bit the script could not be started.
		exe.setExecutable(true);
		when(text(loc("LBL_INSTALLING_CLIENT")), page -> {
			click(find(page, text(loc("BTN_START_CLIENT_INSTALL"))));
			page.dispose();
		});
		new WorkbenchInstallationWizard(props);

		assertTrue(installed.exists());
		assertEquals("TRUE", props.get("CLIENT_COMPLETE"));
	}

	/**
	 * Needs no GUI: the controller is built from a conf/bridgegate.xml holding only a
	 * PRODUCT_BRAND element.
	 */
	@Test
	public void theServerTakesTheProductBrandTheInstallerWrites() throws Exception {
		File root = tmp.newFolder("branded");
		new File(root, "conf").mkdirs();
		Files.write(new File(root, "conf/bridgegate.xml").toPath(), "<BRIDGEGATE><PRODUCT_BRAND NAME=\"CLEARSENSE\"/></BRIDGEGATE>".getBytes());
		assertEquals("CLEARSENSE", BridgeGateController.createInstance(root.getPath()).productBrandType);
	}

	/**
	 * USE_SYNCHRONIZATION="TRUE" on the cluster element must make isSynchronizeActive return the
	 * string TRUE.
	 */
	@Test
	public void theServerSynchronizesTemplatesWhenTheInstalledClusterSaysSo() throws Exception {
		File root = tmp.newFolder("synchronized");
		new File(root, "conf").mkdirs();
		Files.write(new File(root, "conf/bridgegate.xml").toPath(), "<BRIDGEGATE><BRIDGEGATE_CLUSTER USE_SYNCHRONIZATION=\"TRUE\"/></BRIDGEGATE>".getBytes());
		assertEquals("TRUE", BridgeGateController.createInstance(root.getPath()).isSynchronizeActive());
	}
}
