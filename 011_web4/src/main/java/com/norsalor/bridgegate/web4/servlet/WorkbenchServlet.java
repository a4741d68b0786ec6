/*
 * Handles GET and POST alike: it copies each request parameter into a map keyed by the lower-cased
 * name and records the visit in SystemManager's HTTP session statistics. It then passes the map to
 * a new WorkbenchRequestHandler and writes the handler's result as the body, with the status the
 * handler left in returnCode.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.workbenchRequest.WorkbenchRequestHandler;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkbenchServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * request, javax.servlet.http.HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doProcess(req, resp);
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doProcess(req, resp);
	}

	/**
	 * This method does the main work, receiving the HTTP request and
	 * writing the JSON response back.
	 * 
	 * @param req
	 *            javax.servlet.http.HttpServletRequest
	 * @param resp
	 *            javax.servlet.http.HttpServletResponse
	 * @throws ServletException
	 */
	public void doProcess(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/json");

		Enumeration enu;
		String nam;
		String respString = "";
		WorkbenchRequestHandler wrh;
		try {
			wrh = new WorkbenchRequestHandler();
			HashMap<String, String> params = new HashMap<String, String>();
			enu = req.getParameterNames();
			nam = "";
			while (enu.hasMoreElements()) {
				nam = (String) enu.nextElement();
				// Lower-casing lets user and account match any case; names differing only by case
				// collapse to one entry, the later one winning, and getParameter keeps only the
				// first value of a repeated name.
				params.put(nam.toLowerCase(), req.getParameter(nam));
			}
	
			// getSession creates a session when none exists; user and account are null when
			// absent.
			SystemManager.addHttpSessionsStats(req.getSession().getId(),
					"Portal Workbench", req.getRequestURI(), req.getRemoteAddr(),
					req.getRemoteHost(), params.get("user"), params.get("account"));
	
			respString = wrh.handleRequest(params);
	
	
			// returnCode is read only after handleRequest has run, and the status is set before
			// anything is written, because writing can commit the response.
			resp.setStatus(wrh.returnCode);
			PrintWriter out = resp.getWriter();
			out.write(respString);
			out.flush();
			out.close();
		}
		catch (Exception e) {
			// Any failure, including one from the handler, is only logged; nothing further is
			// written to the response.
			Log.error(this.getClass(), "Exception in WorkbenchServlet", e);
		}

	}

	public void init() {
		Log.debug(this.getClass(), "<HTTPInboundServlet> HTTP Inbound Servlet is ready.");
	}

}
