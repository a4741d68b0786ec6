package com.norsalor.bridgegate.workbenchAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.web4.servlet.WorkbenchServlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests of the Workbench client to /bridgegate/workbench/* through WorkbenchServlet, its request
 * handler and the API class the action names (test database bg_test_p6wb on MariaDB).
 */
public class WorkbenchServletTest {
	private static final String DB = "bg_test_p6wb";
	private static final String SECRET = "workbench-test-secret";

	@BeforeClass
	public static void startServer() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB);
		}
		File root = Files.createTempDirectory("bg_p6wb").toFile();
		new File(root, "conf").mkdirs();
		try (Writer w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			w.write("DB.DRIVER=org.mariadb.jdbc.Driver\n");
			w.write("DB.JDBCURL=jdbc:mariadb://127.0.0.1:3306/" + DB + "?createDatabaseIfNotExist=true\n");
			w.write("DB.USERNAME=root\nDB.PASSWORD=\nJWT_SECRET_PWD=" + SECRET + "\n");
		}
		DBPool.shutdown();
		BridgeGateController.createInstance(root.getPath());
		BridgegatePersister.getInstance().migrateDBSchema();
	}

	@Test
	public void strippingRequestAnswersStrippedData() throws Exception {
		Map<String, Object> answer = send("stripping", jwt(SECRET), "{\"testData\":\"12-34-56\",\"strip\":\"- [VERBATIM]\"}");
		assertEquals(200, answer.get("status"));
		JSONObject json = new JSONObject((String) answer.get("body"));
		assertEquals("SUCCESS", json.getString("current_state"));
		assertEquals("123456", json.getString("data"));
	}

	@Test
	public void forgedTokenAndUnknownActionAreRefused() throws Exception {
		Map<String, Object> answer = send("stripping", jwt("another-secret"), "{\"testData\":\"12-34-56\",\"strip\":\"- [VERBATIM]\"}");
		assertEquals(403, answer.get("status"));
		JSONObject json = new JSONObject((String) answer.get("body"));
		assertEquals("ERROR", json.getString("current_state"));
		assertFalse(json.has("data"));

		answer = send("no_such_action", jwt(SECRET), "");
		assertEquals(200, answer.get("status"));
		json = new JSONObject((String) answer.get("body"));
		assertEquals("ERROR", json.getString("current_state"));
		assertTrue(json.getString("message"), json.getString("message").contains("Unknown action"));
	}

	/** An HS256 token signed with the secret. */
	private static String jwt(String secret) throws Exception {
		Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
		String signed = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ enc.encodeToString("{\"sub\":\"tester\"}".getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return "Bearer " + signed + "." + enc.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
	}

	/** POSTs the action for user "tester" with the body as the servlet container hands it on; the answer's status and body. */
	private static Map<String, Object> send(String action, String authorization, String body) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", action);
		params.put("user", "tester");
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		Map<String, Object> answer = new HashMap<String, Object>();
		StringWriter out = new StringWriter();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(WorkbenchServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return "POST";
					case "getRequestURI": return "/bridgegate/workbench/api";
					case "getContentType": return "application/json";
					case "getCharacterEncoding": return "UTF-8";
					case "getContentLength": return body.length();
					case "getParameter": return params.get(a[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getHeader": return "Authorization".equals(a[0]) ? authorization : null;
					case "getRemoteAddr": case "getRemoteHost": return "127.0.0.1";
					case "getSession": return Proxy.newProxyInstance(WorkbenchServletTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
							(s, sm, sa) -> "getId".equals(sm.getName()) ? "test-session" : null);
					case "getInputStream": return new ServletInputStream() {
						public int read() { return in.read(); }
						public boolean isFinished() { return in.available() == 0; }
						public boolean isReady() { return true; }
						public void setReadListener(ReadListener l) { }
					};
					default: return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == long.class ? (Object) 0L : null;
					}
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(WorkbenchServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "setStatus": answer.put("status", a[0]); return null;
					case "getWriter": return new PrintWriter(out);
					default: return null;
					}
				});
		new WorkbenchServlet().doProcess(request, response);
		answer.put("body", out.toString());
		return answer;
	}
}
