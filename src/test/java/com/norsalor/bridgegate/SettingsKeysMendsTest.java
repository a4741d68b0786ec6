/*
 * Checks that the server URL written in bridgegate.xml decides where the identity provider sends
 * its SAML response. The test builds a server root holding only that setting and starts the
 * controller on it. It then asks the SAML provider for its login redirect and unpacks the
 * SAMLRequest parameter to read the consumer URL inside it.
 */
package com.norsalor.bridgegate;

import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.services.auth.saml.SamlAuthProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.Inflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Settings written by the Installer as the server's readers take them. */
public class SettingsKeysMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The Installer writes SERVER_URL as http://host:port/; the SAML login sends the identity provider back to host:port/auth_bridgegate/login. */
	@Test
	public void installedServerUrlLeadsTheSamlResponseToThisServersLoginPage() throws Exception {
		File root = tmp.newFolder("bg");
		new File(root, "conf").mkdirs();
		// SERVER_URL ends with a slash, as the Installer writes it.
		Files.write(new File(root, "conf/bridgegate.xml").toPath(),
				"<BRIDGEGATE><SERVER_CONFIG SERVER_URL=\"http://127.0.0.1:18080/\"/></BRIDGEGATE>".getBytes(StandardCharsets.UTF_8));
		BridgeGateController.createInstance(root.getPath());

		SamlAuthProvider saml = new SamlAuthProvider();
		saml.getAuthService().setParameters(Collections.singletonMap("SAML_URL", "https://idp.example/sso"));
		String url = saml.fetchRequestInfo();
		// 12 is the length of "SAMLRequest=". The value is URL-decoded, then Base64-decoded into
		// deflated bytes.
		byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(url.substring(url.indexOf("SAMLRequest=") + 12), "UTF-8"));
		// true selects raw deflate with no zlib header or checksum.
		Inflater inflater = new Inflater(true);
		inflater.setInput(deflated);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!inflater.finished()) {
			xml.write(buf, 0, inflater.inflate(buf));
		}
		String request = xml.toString("UTF-8");
		assertTrue(request, request.contains("AssertionConsumerServiceURL=\"http://127.0.0.1:18080/auth_bridgegate/login\""));
	}
}
