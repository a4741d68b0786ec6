/*
 * Checks the FileUtil and GeneralUtil rules that listings, path handling and key-value transport
 * rely on.
 */
package com.norsalor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The listing and name rules that the template, transfer and synchronizer jobs rest on. */
public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void directoryListingByType() throws Exception {
		File root = tmp.getRoot();
		new File(root, "groupB").mkdir();
		new File(root, "groupA").mkdir();
		Files.write(new File(root, "wf.JSON").toPath(), new byte[0]);
		Files.write(new File(root, "in.xml").toPath(), new byte[0]);
		String dir = root.getAbsolutePath();
		// Names come back sorted whatever order they were created in.
		assertArrayEquals(new String[] { "groupA", "groupB" }, FileUtil.getDirectoryListing(dir, -1, "DIRECTORY"));
		assertArrayEquals(new String[] { "in.xml", "wf.JSON" }, FileUtil.getDirectoryListing(dir, -1, "ALL_FILE_TYPES"));
		// The type filter ignores case: ".json" matches wf.JSON.
		assertArrayEquals(new String[] { "wf.JSON" }, FileUtil.getDirectoryListing(dir, -1, ".json"));
		// A folder that does not exist gives null rather than an empty array.
		assertNull(FileUtil.getDirectoryListing(dir + "/missing", -1, "DIRECTORY"));
	}

	@Test
	public void wildcardListingIsNewestFirst() throws Exception {
		File old = tmp.newFile("as2-log1.txt");
		File recent = tmp.newFile("as2-log2.txt");
		tmp.newFile("other.txt");
		// Only files matching the wildcard are listed, newest first; other.txt is left out.
		old.setLastModified(1000000L);
		recent.setLastModified(2000000L);
		File[] files = FileUtil.getFileListingFiltered(tmp.getRoot().getAbsolutePath(), "as2-log*.txt");
		assertEquals(2, files.length);
		assertEquals(recent, files[0]);
	}

	@Test
	public void nameRules() {
		assertTrue(FileUtil.validateFileName("order_2024.json"));
		// A parent-folder step or a colon makes the name invalid.
		assertFalse(FileUtil.validateFileName("../order.json"));
		assertFalse(FileUtil.validateFileName("a:b"));
		assertTrue(FileUtil.validateDirName("in/daily"));
		assertFalse(FileUtil.validateDirName("in/../../etc"));
		// Backslashes and doubled slashes both become single forward slashes.
		assertEquals("a/b/c", FileUtil.makePathConsistant("a\\b//c"));
		// The type is taken from the last dot, including the dot.
		assertEquals(".csv", FileUtil.findType("acct~orders.csv"));
		assertEquals("x.txt", FileUtil.getFileNameFromPath("C:\\in\\x.txt"));
		// With -1, an absolute path comes back unchanged.
		assertEquals("/abs/x", FileUtil.prefixFile("/abs/x", -1));
	}

	@Test
	public void mapsTravelToTheClientAsKeyValueRecords() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("DRIVER", "org.mariadb.jdbc.Driver");
		m.put("URL", "jdbc:mariadb://127.0.0.1/bg;x=1");
		assertEquals("DRIVER=org.mariadb.jdbc.Driver\u001EURL=jdbc:mariadb://127.0.0.1/bg;x=1", GeneralUtil.tokenize(m));
		// Hex input may hold spaces and mixed case; the output is upper case with no spaces.
		assertArrayEquals(new byte[] { 0x0D, 0x0A }, GeneralUtil.getBytesFromHex("0d 0A"));
		assertEquals("0D0A", GeneralUtil.getBytesInHex(new byte[] { 0x0D, 0x0A }));
	}
}
