package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.cloud.ServiceRpc;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.storage.spi.StorageRpcFactory;
import com.google.cloud.storage.spi.v1.HttpStorageRpc;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A workflow picks up a file and sends it to a Google Cloud Storage bucket. The storage library
 * (2.63) reads no emulator host, so a local server answers both the token request (the key's
 * "token_uri") and the JSON API upload; the library's own service loader hook for its RPC factory
 * (META-INF/services in the test resources) points the real HTTP client at that server.
 */
public class GoogleCloudStorageAdapterWorkflowTest {

	/** Builds the library's HTTP client, aimed at the local server while a test has set one. */
	public static class LocalStorageRpc implements StorageRpcFactory {
		static volatile String host;

		@Override
		public ServiceRpc create(StorageOptions options) {
			return new HttpStorageRpc(host == null ? options : options.toBuilder().setHost(host).build());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	@After
	public void stop() {
		LocalStorageRpc.host = null;
		server.stop(0);
	}

	private static void answer(HttpExchange ex, String json) throws java.io.IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	@Test
	public void fileIsSentToABucket() throws Exception {
		String[] upload = new String[2];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", ex -> answer(ex, "{\"access_token\":\"tok\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"));
		server.createContext("/upload/storage/v1/b/orders/o", ex -> {
			upload[0] = ex.getRequestHeaders().getFirst("Authorization");
			upload[1] = new String(new GZIPInputStream(ex.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8); // the client gzips its uploads
			answer(ex, "{\"bucket\":\"orders\",\"name\":\"in/order.txt\",\"size\":\"7\"}");
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		LocalStorageRpc.host = base;

		String pem = Base64.getMimeEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
		String key = "{\"type\":\"service_account\",\"project_id\":\"acme\",\"private_key_id\":\"k1\",\"client_id\":\"1\","
				+ "\"client_email\":\"bg@acme.iam.gserviceaccount.com\",\"token_uri\":\"" + base + "/token\",\"private_key\":\"-----BEGIN PRIVATE KEY-----\\n"
				+ pem.replace("\r\n", "\\n") + "\\n-----END PRIVATE KEY-----\\n\"}";
		File in = tmp.newFolder("in");
		Files.write(new File(in, "order.txt").toPath(), "ORDER|9".getBytes(StandardCharsets.UTF_8));

		Workflow wf = new Workflow(attrs("NAME", "gcs", "ID", "1"));
		new WorkflowGroup("acme", "gcs").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.txt"));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "to bucket", "INBOUND_ID", "2"));
		// as the Workbench's screen saves it: no REFRESH_TOKEN
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "Google Cloud Storage", "PROJECT_ID", "acme", "CREDENTIALS_JSON", key,
				"BUCKET_NAME", "orders", "OBJECT_NAME", "in/order.txt", "CONTENT_TYPE", "text/plain"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		wf.execute(null);

		assertEquals(sd.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("Bearer tok", upload[0]);
		assertTrue(upload[1], upload[1].contains("ORDER|9") && upload[1].contains("\"name\":\"in/order.txt\""));
	}
}
