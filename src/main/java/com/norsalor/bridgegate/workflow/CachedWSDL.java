/*
 * Keeps a web service description's text in memory, fetching it from a local file or URL the first
 * time any method needs it. getDefinition and getZippedWSDLPolicy both parse that text into a
 * namespace-aware DOM, then give it to WSDL4J or search it for a WS-Policy element. zip and unzip
 * convert between text and Base64 of gzip bytes, so the output of getZippedWSDL passed back to the
 * two-argument constructor restores the same text with no fetch.
 */
package com.norsalor.bridgegate.workflow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.norsalor.util.log.Log;

import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A web service description kept with a workflow: loaded from its URL (or file) once, then kept
 * as text that is stored zipped (gzip, Base64) in the workflow, together with its WS-Policy.
 */
public class CachedWSDL {

	/**
	 * Searched in this order; the first namespace with any Policy element decides the result, so a
	 * policy in the second namespace is ignored when the first has one.
	 */
	private static final String[] POLICY_NAMESPACES = { "http://schemas.xmlsoap.org/ws/2004/09/policy", "http://www.w3.org/ns/ws-policy" };

	protected final String wsdlFileOrURL;
	/**
	 * Null means not loaded yet; text() fetches it on first use, while the two-argument
	 * constructor fills it at once.
	 */
	protected String wsdlText = null;

	public CachedWSDL(String wsdlFileOrURL) {
		this.wsdlFileOrURL = wsdlFileOrURL;
	}

	/** A description kept earlier: the zipped text of {@link #getZippedWSDL()}. */
	public CachedWSDL(String wsdlFileOrURL, String zippedWSDL) throws IOException {
		this.wsdlFileOrURL = wsdlFileOrURL;
		this.wsdlText = unzip(zippedWSDL);
	}

	/** Loads the description again from its URL or file. */
	public void reload() throws IOException {
		this.wsdlText = fetch();
	}

	protected String fetch() throws IOException {
		String loc = wsdlFileOrURL.trim();
		File f = new File(loc);
		// A path naming an existing regular file is read as UTF-8; any other string is opened as a
		// URL, and one that is neither fails with MalformedURLException.
		if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		try (InputStream in = new URL(loc).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private String text() throws IOException {
		if (wsdlText == null) reload();
		return wsdlText;
	}

	public Definition getDefinition() throws Exception {
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		reader.setFeature("javax.wsdl.importDocuments", true);
		// The location is passed as the document base URI, so imported documents with relative
		// locations resolve against it.
		return reader.readWSDL(wsdlFileOrURL, document());
	}

	private Document document() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Any description that carries a DOCTYPE declaration fails to parse here.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text())));
	}

	public String getZippedWSDL() throws IOException {
		return zip(text());
	}

	/** The first WS-Policy of the description, zipped; null when it has none. */
	public String getZippedWSDLPolicy() throws Exception {
		Document doc = document();
		for (String ns : POLICY_NAMESPACES) {
			NodeList nl = doc.getElementsByTagNameNS(ns, "Policy");
			if (nl.getLength() > 0) {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter sw = new StringWriter();
				// Only the first Policy element found is serialised, without an XML declaration.
				t.transform(new DOMSource((Element) nl.item(0)), new StreamResult(sw));
				return zip(sw.toString());
			}
		}
		return null;
	}

	/** The policy kept by {@link #getZippedWSDLPolicy()}; null when none or unreadable. */
	public static Policy getPolicyCached(String zippedPolicy) {
		if (zippedPolicy == null || zippedPolicy.length() == 0) return null;
		try {
			// Bad Base64, bad gzip data and unparsable policy XML all land in the catch below and
			// give null.
			return PolicyEngine.getPolicy(new ByteArrayInputStream(unzip(zippedPolicy).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Log.warn(CachedWSDL.class, "Cannot read the cached WS-Policy: " + e.getMessage());
			return null;
		}
	}

	public static String zip(String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The try block closes the gzip stream before bos is read; closing writes the gzip
		// trailer, without which unzip would fail.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	public static String unzip(String zipped) throws IOException {
		// trim drops surrounding whitespace, which the basic Base64 decoder rejects.
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zipped.trim())))) {
			return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
