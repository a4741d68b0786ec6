/*
 * Checks the service-pack install steps on a small install tree in a temporary folder. The test
 * runs them in order: it removes the old webapp, unpacks the pack, installs the external
 * libraries, updates the start script and unpacks ROOT.war. It reaches the two private steps by
 * reflection and writes the log to a temporary file. It then checks that the old page is gone and
 * the new one is present, that log4j2.xml comes from its _orig copy and that the external jar is
 * in place. It also expects a marker file, a commented-out old option with the new log4j2 one, a
 * script backup and a log line.
 */
package com.norsalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The upgrader installs a service pack into a folder in the steps of UpgradeUnxVersion (which has "/" fixed). */
public class SoftwareUpgraderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servicePackIsInstalledIntoAFolder() throws Exception {
		// An old ROOT page and a start script with the old log4j option form the install the pack
		// replaces.
		File target = tmp.newFolder("install");
		File webapps = new File(target, "bridgegate/server/webapps");
		new File(webapps, "ROOT").mkdirs();
		Files.write(new File(webapps, "ROOT/old.jsp").toPath(), "old".getBytes());
		new File(target, "bridgegate/bin").mkdirs();
		File script = new File(target, "bridgegate/bin/runbridgegate");
		Files.write(script.toPath(), "JAVA_OPTS=\"-Dlog4j.configuration=x\"\nCATALINA_OPTS=$JAVA_OPTS\n".getBytes());
		File packDir = tmp.newFolder("servicepack");
		// The libraries zip sits beside the pack, where processExtLibs looks using the pack's
		// path; the pin file in the pack names it.
		Files.write(new File(packDir, "external_libs.zip").toPath(), zipBytes("ext/lib/extra.jar", "jar".getBytes()));
		File pack = new File(packDir, "bridgegateSP_9.1.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(pack))) {
			// ROOT.war is itself a zip holding index.jsp with the text "new".
			put(z, "bridgegate/server/webapps/ROOT.war", zipBytes("index.jsp", "new".getBytes()));
			put(z, "bridgegate/conf/log4j2.xml_orig", "<Configuration/>".getBytes());
			put(z, "bridgegate/conf/external_pin.txt", "externallibs.filename=external_libs.zip\nexternallibs.url=http://127.0.0.1:1/\n".getBytes());
		}
		File logFile = tmp.newFile("install.log");
		// The log is a static field set before any step runs; it is closed afterwards so its text
		// is on disk before the last assertion reads it.
		SoftwareUpgrader.log = new FileWriter(logFile);

		SoftwareUpgrader.removeOldBridgeGate(target);
		call("unzipFile", new Class<?>[] { File.class, File.class }, pack, target);
		SoftwareUpgrader.processExtLibs(pack.getAbsolutePath(), target);
		SoftwareUpgrader.updateScripts(target);
		call("unzipRootWar", new Class<?>[] { File.class }, target);
		SoftwareUpgrader.log.close();

		assertFalse(new File(webapps, "ROOT/old.jsp").exists());
		assertEquals("new", new String(Files.readAllBytes(new File(webapps, "ROOT/index.jsp").toPath())));
		assertTrue(new File(target, "bridgegate/conf/log4j2.xml").exists());
		assertTrue(new File(target, "bridgegate/ext/lib/extra.jar").exists());
		assertTrue(new File(target, "bridgegate/ext/lib/external_libs.zip.txt").exists());
		String updated = new String(Files.readAllBytes(script.toPath()));
		// The old option line stays, commented out with "#", and the log4j2 configuration option
		// is added.
		assertTrue(updated, updated.contains("#JAVA_OPTS=\"-Dlog4j.configuration=x\""));
		assertTrue(updated, updated.contains("-Dlog4j2.configurationFile=file:${BRIDGEGATE_HOME}/conf/log4j2.xml"));
		assertTrue(new File(target, "bridgegate/bin/runbridgegate.lg-bkup").exists());
		assertTrue(new String(Files.readAllBytes(logFile.toPath())).contains("Completed call to unzipRootWar()"));
	}

	/** unzipFile and unzipRootWar are private; UpgradeUnxVersion reaches them only with the target "/". */
	private static void call(String name, Class<?>[] types, Object... args) throws Exception {
		// Looked up with exact parameter types; the methods are static, so they are invoked on
		// null.
		Method m = SoftwareUpgrader.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(null, args);
	}

	/**
	 * The stream is closed before toByteArray, so the zip's closing records are part of the
	 * returned bytes.
	 */
	private static byte[] zipBytes(String name, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			put(z, name, data);
		}
		return out.toByteArray();
	}

	private static void put(ZipOutputStream z, String name, byte[] data) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.closeEntry();
	}
}
