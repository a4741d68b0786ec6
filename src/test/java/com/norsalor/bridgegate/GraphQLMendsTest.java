/*
 * Runs a whole workflow whose send data item posts GraphQL to a throwaway HTTP server on the
 * loopback address, and checks the exact request that arrives. Before each test a server starts
 * and stores the method and body of the one request it receives. After each test the server stops.
 * post() writes the inbound template and a GraphQL outbound template, runs the shared orders
 * workflow from TemplateKeysMendsTest with a GraphQL send adapter aimed at the server, and
 * requires the run to succeed. It then returns what the server recorded.
 */
package com.norsalor.bridgegate;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow translates data into a GraphQL outbound template and a GraphQL send data posts it to a local server. */
public class GraphQLMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String url;
	/**
	 * A one-element array, so the handler lambda can store the request even though a lambda may
	 * only capture effectively final variables.
	 */
	private final String[] posted = new String[1];

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so parallel runs don't collide. The URL is
		// built afterwards from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/graphql", ex -> {
			posted[0] = ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = "{\"data\":{}}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			// Closing the exchange ends the response, so the send data item's request returns.
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/graphql";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Posts the orders in the data through a GraphQL template whose mutation loop holds the query text and its argument fields. */
	private String post(String data, String query) throws Exception {
		// Templates go under accounts/acme/sales/templates because the shared workflow looks for
		// them there, relative to the account root.
		File templates = new File(tmp.newFolder("accounts"), "acme/sales/templates");
		templates.mkdirs();
		try (java.io.InputStream in = GraphQLMendsTest.class.getResourceAsStream("/templates/p5/orders_in.json")) {
			Files.copy(in, new File(templates, "orders_in.json").toPath());
		}
		// The query text is URL-encoded before it goes into the JSON, so its quotes and newlines
		// cannot break the string literal. The two argument fields put ORDER_NO and CUSTOMER of
		// the HDR record into %ARG1% and %ARG2%.
		Files.write(new File(templates, "orders_gql.json").toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"GRAPHQL\"},"
				+ " \"BODY\": {\"DESCRIPTION\": \"BODY\", \"RECORD_DETAILS\": [{\"RECORD\": {\"DESCRIPTION\": \"addOrder\", \"OPERATION\": \"mutation\", \"LOOP\": \"SINGLE\","
				+ " \"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"" + URLEncoder.encode(query, "UTF-8") + "\"},"
				+ " \"RECORD_DETAILS\": [{\"FIELD\": {\"ARGNAME\": \"%ARG1%\", \"FIELDTYPE\": \"ALPHA\", \"QUOTE_DATA\": \"TRUE\", \"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}},"
				+ " {\"FIELD\": {\"ARGNAME\": \"%ARG2%\", \"FIELDTYPE\": \"ALPHA\", \"QUOTE_DATA\": \"TRUE\", \"MAPNAME\": \"CUSTOMER\", \"RECORD_TYPE\": \"HDR\"}}]}}]}}}")
				.getBytes(StandardCharsets.UTF_8));
		// Two getParentFile calls and getParent climb from templates past sales and acme to the
		// accounts folder, which becomes the account root.
		BridgeGateController.getInstance().setAccountRootDir(templates.getParentFile().getParentFile().getParent());
		File in = tmp.newFolder("in");
		Files.write(new File(in, "orders.csv").toPath(), data.getBytes(StandardCharsets.UTF_8));

		Workflow wf = TemplateKeysMendsTest.ordersRun(in, "orders_gql.json", "post",
				attrs("ADAPTER_TYPE", "GraphQL", "CONNECTIONSTRING", url, "REQUEST_TYPE", "POST", "CONTENT_TYPE", "application/json", "ENCODING", "UTF-8"));
		// If the run fails, the assertion message shows the status messages of the send data item
		// (ID 4).
		assertEquals(((SendData) wf.getWfItemById("4")).getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		return posted[0];
	}

	/** The mutation's %ARG% placeholders take the order's data and the text is posted as the query of a GraphQL request (the record ends with the template's line delimiter). */
	@Test
	public void graphQLSendDataPostsTheTemplatesQueryWithItsArguments() throws Exception {
		String body = post("H,1001,ACME\r\n", "mutation {\n addOrder(order: \"%ARG1%\", customer: \"%ARG2%\") { id }\n}");
		// Traced: "mutation {\n addOrder" loses its newline but keeps the following space. The
		// %ARG% quotes become \", "{ id }\n}" becomes "{ id }}", and everything is wrapped as the
		// value of "query" and followed by a newline.
		assertEquals("POST {\"query\": \"mutation { addOrder(order: \\\"1001\\\", customer: \\\"ACME\\\") { id }}\"}\n", body);
	}
}
