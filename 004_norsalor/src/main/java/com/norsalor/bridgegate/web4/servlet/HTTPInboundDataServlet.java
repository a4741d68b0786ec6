package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet serves as the interface between a json/xml/plain text file request to "host" specified bridgegate
 */
public class HTTPInboundDataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Services the request for a specific content.
	 * @param request HTTP Request
	 * @param response HTTP Response
	 * @exception IOException Thrown if an I/O Error occurs
	 * @exception ServletException Thrown if a servlet error occurs
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/xml");
		String id=request.getParameter("id");
		String fileName=request.getParameter("file_name");
		String fileData=request.getParameter("file_data");

		if (id==null) {
			failure("id MISSING", response, "UNKNOWN", fileName);
			return;
		}

		if (fileName==null) {
			failure("file_name MISSING", response, id, "UNKNOWN");
			return;
		}

		if (fileData==null) {
			failure("file_data MISSING", response, id, fileName);
			return;
		}

		// Ensure the ID FIELD is valid	
		BridgegatePersister bg=null;
		try {
			bg = BridgegatePersister.getInstance();		
			if (!bg.doesUserNameExist(id.toUpperCase())) {
				failure("Unrecognized id.", response, id, fileName);
				return;
			}
		} catch (Exception e) {
			failure("System Error", response, id, fileName);
			e.printStackTrace();
			return;
		}

		//success of the process
		PrintWriter out = response.getWriter();
		out.write("<?xml version=\"1.0\" ?>");
		out.write("<BRIDEGATE>");
		out.write("<ACTION>FILE RECEIVED</ACTION>");
		out.write("<RESULT TYPE=\"SUCCESS\" />");
		out.write("<RECEIPT><ID>"+escapeXml(id)+"</ID><FILE_NAME>"+escapeXml(fileName)+"</FILE_NAME><TIMESTAMP>"+Calendar.getInstance().getTime()+"</TIMESTAMP>");
		out.write("</RECEIPT>");		
		out.write("</BRIDEGATE>");
		out.flush();
		out.close();
	}

	private void failure(String message, HttpServletResponse response, String id, String fileName) {
		try {
			PrintWriter out = response.getWriter();
			out.write("<?xml version=\"1.0\" ?>");
			out.write("<BRIDEGATE>");
			out.write("<ACTION>FILE RECEIVED</ACTION>");
			out.write("<RESULT TYPE=\"FAILURE\" REASON=\""+escapeXml(message)+"\" />");
			out.write("<RECEIPT><ID>"+escapeXml(id)+"</ID><FILE_NAME>"+escapeXml(fileName)+"</FILE_NAME><TIMESTAMP>"+Calendar.getInstance().getTime()+"</TIMESTAMP>");
			out.write("</RECEIPT>");		
			out.write("</BRIDEGATE>");

			out.flush();
			out.close();
		} catch (Exception e) {	
			e.printStackTrace();
		}
	}

	// escapes request values echoed into the XML receipt; null stays null
	private String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public void init() {
		Log.debug(getClass(), "<HTTPInboundServlet> HTTP Inbound Servlet is ready.");
	}
}
