package com.norsalor.bridgegate.gui.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers of the installer's wizard pages: lists, XML, files, sockets, service configuration.
 */
public class Utils {

	/** The commands sent to wmic.exe for a service. */
	public enum ServiceAction {
		START, STOP, STATUS
	}

	/** The services of an installation, as Windows names them. */
	public static final String[] processes = { "BridgeGate FTP Server", "BridgeGate SFTP Server (SSH)",
			"BridgeGate AS2 Server", "BridgeGate", "MySQL" };

	private static final String DRIVE_LETTER = "[DRIVE_LETTER]";

	private Utils() {
	}

	@SafeVarargs
	public static <T> List<T> listOf(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	public static <T> List<T> take(List<T> list, int count) {
		return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
	}

	public static List<Node> toList(NodeList nodes) {
		List<Node> list = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i));
		}
		return list;
	}

	public static String get(Map<String, String> properties, String key, String defaultValue) {
		String value = properties.get(key);
		return value != null ? value : defaultValue;
	}

	public static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static void setEnabled(boolean enabled, List<? extends Control> controls) {
		for (Control control : controls) {
			control.setEnabled(enabled);
		}
	}

	public static boolean is64BitArchitecture() {
		String arch = System.getProperty("os.arch", "");
		String winArch = System.getenv("PROCESSOR_ARCHITEW6432");
		return arch.contains("64") || (winArch != null && winArch.contains("64"));
	}

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Turns every slash and backslash in a path into this system's separator.
	 */
	public static String makePathConsistant(String path) {
		return path.replace('\\', '/').replace('/', File.separatorChar);
	}

	public static void deleteRecursively(Path path) throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(path)) {
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	/**
	 * Stops the installer with a message and the given exit code.
	 */
	public static void abort(String message, ReturnCode code) {
		System.err.println(message);
		Installer.log.severe(message);
		System.exit(code.getCode());
	}

	public static Document parseXML(InputStream input) throws IOException {
		try (InputStream in = input) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Could not parse XML: " + e.getMessage(), e);
		}
	}

	/**
	 * The attribute of the element reached from the document by the element names of path, the
	 * first one being the root; null where an element or the attribute is missing.
	 */
	public static String getAttribute(Document doc, List<String> path, String attribute) {
		Node node = doc;
		for (String name : path) {
			Node next = null;
			for (Node child : toList(node.getChildNodes())) {
				if (child instanceof Element && name.equals(child.getNodeName())) {
					next = child;
					break;
				}
			}
			if (next == null) {
				return null;
			}
			node = next;
		}
		return node instanceof Element && ((Element) node).hasAttribute(attribute) ? ((Element) node).getAttribute(attribute) : null;
	}

	public static void writeToStream(OutputStream out, Document doc) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Could not write XML: " + e.getMessage(), e);
		}
	}

	/**
	 * Connects to the address, trying again each second until the time is up; the last refusal
	 * is thrown then.
	 */
	public static Socket connectToSocket(InetSocketAddress address, long time, TimeUnit unit) throws IOException {
		long deadline = System.currentTimeMillis() + unit.toMillis(time);
		while (true) {
			Socket socket = new Socket();
			try {
				socket.connect(address, 1000);
				return socket;
			} catch (IOException e) {
				socket.close();
				if (System.currentTimeMillis() >= deadline) {
					throw e instanceof ConnectException ? e : new ConnectException(address + ": " + e.getMessage());
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ConnectException("Interrupted while connecting to " + address);
			}
		}
	}

	public static List<InetAddress> getNetworkInterfaces() {
		List<InetAddress> addresses = new ArrayList<>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nic.isUp() && !nic.isLoopback()) {
					addresses.addAll(Collections.list(nic.getInetAddresses()));
				}
			}
		} catch (SocketException e) {
			Installer.log.warning("Could not list the network interfaces: " + e.getMessage());
		}
		return addresses;
	}

	/**
	 * The cluster's interface pattern for an address: its last part is a wildcard, so
	 * 10.1.2.3 gives 10.1.2.*.
	 */
	public static String convertInterfaceToWildcard(InetAddress address) {
		String host = address.getHostAddress();
		if (address instanceof Inet4Address) {
			return host.substring(0, host.lastIndexOf('.') + 1) + "*";
		}
		return host;
	}

	/**
	 * Sets innodb_buffer_pool_size of the [mysqld] section to INNODB_BUFFER_POOL_SIZE, where that
	 * is given.
	 */
	public static StringBuilder updateMysqlCnf(StringBuilder cnf, Map<String, String> props) {
		String size = props.get("INNODB_BUFFER_POOL_SIZE");
		if (size == null || size.trim().isEmpty()) {
			return cnf;
		}
		String line = "innodb_buffer_pool_size=" + size.trim();
		Matcher existing = Pattern.compile("(?m)^\\s*innodb_buffer_pool_size\\s*=.*$").matcher(cnf);
		if (existing.find()) {
			return new StringBuilder(existing.replaceAll(line));
		}
		int section = cnf.indexOf("[mysqld]");
		if (section >= 0) {
			return cnf.insert(section + "[mysqld]".length(), "\n" + line);
		}
		return cnf.append("[mysqld]\n").append(line).append("\n");
	}

	/**
	 * Replaces [DRIVE_LETTER] in a service configuration with the install drive (with forward
	 * slashes, as the configuration writes paths).
	 */
	public static void updateDriveLetter(String confFileName, String drive) throws IOException {
		Path conf = Paths.get(confFileName);
		String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
		String driveValue = drive.replace('\\', '/');
		if (driveValue.endsWith("/")) {
			driveValue = driveValue.substring(0, driveValue.length() - 1);
		}
		Files.write(conf, text.replace(DRIVE_LETTER, driveValue).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * After the service is registered: on an upgrade, puts back the service configuration of the
	 * previous installation (kept in BG_BACKUP_LOCATION), so its settings stay in force.
	 */
	public static void restoreConfiguration(String confFileName) throws IOException {
		String backupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
		Path conf = Paths.get(confFileName);
		if (backupLocation == null) {
			Installer.log.info("No earlier installation: " + confFileName + " is kept as installed");
			return;
		}
		Path previous = Paths.get(backupLocation, "bin", conf.getFileName().toString());
		if (Files.exists(previous)) {
			Files.copy(previous, conf, StandardCopyOption.REPLACE_EXISTING);
			Installer.log.info("Restored " + confFileName + " from " + previous);
		}
	}

	/**
	 * Sets the service's maximum heap (wrapper.java.maxmemory, in MB).
	 */
	public static void updateMemorySettings(String confFileName, String maxMemory) throws IOException {
		Path conf = Paths.get(confFileName);
		String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
		String line = "wrapper.java.maxmemory=" + maxMemory.trim();
		Matcher existing = Pattern.compile("(?m)^\\s*wrapper\\.java\\.maxmemory\\s*=.*$").matcher(text);
		text = existing.find() ? existing.replaceAll(line) : text + System.lineSeparator() + line + System.lineSeparator();
		Files.write(conf, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Whether the service configuration chooses a garbage collector (-XX:+Use...GC).
	 */
	public static boolean checkGCSettings(String confFileName) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(confFileName)), StandardCharsets.UTF_8);
		return Pattern.compile("(?m)^\\s*wrapper\\.java\\.additional\\.\\d+\\s*=\\s*-XX:\\+Use\\w*GC").matcher(text).find();
	}

	/**
	 * Sends the action to wmic.exe for each service; the services that answered successCode.
	 */
	public static List<String> issueWmiServiceCall(List<String> services, ServiceAction action, String successCode,
			boolean retryOnFailure) {
		return Installer.issueWmiServiceCall(services, action, successCode, retryOnFailure);
	}
}
