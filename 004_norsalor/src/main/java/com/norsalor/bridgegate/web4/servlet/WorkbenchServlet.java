/*
 * Serves Workbench web calls by sending every HTTP verb through one path: it records the call in
 * the system's session statistics, may link the signed-in web user to an API session, and then has
 * a new WorkbenchRequestHandler build the body. The handler supplies both the response text and
 * the status code through its returnCode field, so the status is set only after handleRequest has
 * run. The servlet keeps no state of its own; each request gets its own handler and parameter map.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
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

/**
 * 
 *<p>Servlet handling Workbench requests.
 *<p>Every HTTP method, including PATCH, is routed to doProcess, which collects the
 *<p>request parameters as "key=value" pairs and passes the request to a WorkbenchRequestHandler.
 */
public class WorkbenchServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    public WorkbenchServlet() {
        super();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }

    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }

    protected void doPatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doProcess(req,resp);	
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
      // HttpServlet.service does not dispatch PATCH, so it is matched here by method name in any
      // letter case; every other verb goes through the standard dispatch to the overrides above.
      if ("PATCH".equalsIgnoreCase(request.getMethod())) {
        doPatch(request, response);
      } else {
        super.service(request, response);
      }
    }
    
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/json");
		try {
			// instantiate a request handler locally to serve this request 
			WorkbenchRequestHandler wrh = new WorkbenchRequestHandler();
			
			HashMap<String,String> map =new HashMap<String,String>(); 
			Enumeration enumeration = request.getParameterNames();
			String key = "";
			while(enumeration.hasMoreElements()) 
			{
				key = (String)enumeration.nextElement();
				// Keys are lower-cased so the lookups below for "user" and "account" also match
				// User or USER; when two names differ only in case, the one enumerated last wins,
				// and getParameter keeps only the first value of a repeated name.
				map.put(key.toLowerCase(),request.getParameter(key));
			}
			// The statistics call that follows uses request.getSession(), which creates a session
			// when none exists, and passes the user and account parameters, which are null when
			// absent.
			Log.debug(this.getClass(), "In doProcess method: " + map.toString());
			
			// add this web request originating from Workbench 
			SystemManager.addHttpSessionsStats(
					request.getSession().getId(), 
					"Portal Workbench", 
					request.getRequestURI(), 
					request.getRemoteAddr(), 
					request.getRemoteHost(), 
					map.get("user"), 
					map.get("account"));
			
			// Transfer authenticated web user to API session for Workbench REST API calls
			try {
				String userName = map.get("user");
				// The copy happens only when a non-empty user parameter is present and the web
				// session already holds a user, and the API session is looked up by the parameter
				// value.
				if(userName != null && !userName.isEmpty()) {
					// Try to get user from web session
					SessionManager sessionMgr = new SessionManager();
					User webUser = (User) sessionMgr.getUser(request);
					if(webUser != null) {
						// Store the user object in the API session
						UserSession apiUserSession = UserSession.getUserSession(userName);
						apiUserSession.setUserObject(webUser);
						Log.debug(this.getClass(), "Stored authenticated user in API session for: " + userName);
					}
				}
			} catch(Exception e) {
				// Any failure here, including a failed cast to User, is logged at debug level
				// only, and the request still goes on to the handler.
				Log.debug(this.getClass(), "Could not transfer web user to API session: " + e.getMessage());
			}
			
			// The handler reads the raw request itself; the lower-cased map is used only for
			// logging, statistics and the session transfer.
			String respString = wrh.handleRequest(request);
			if(respString == null) {
				respString = "";
			}
			// A null body is sent as an empty string with the handler's status.
			response.setStatus(wrh.returnCode);
			
			PrintWriter out = response.getWriter();
			out.write(respString);
			out.flush();
			out.close();
		} catch (Exception e) {
			// If anything above throws, including getWriter, the error is only logged and no body
			// is written.
			Log.error(this.getClass(), "Exception in WorkbenchServlet", e);
		}
	}

	public void init() {
		Log.debug(this.getClass(), "<HTTPInboundServlet> HTTP Inbound Servlet is ready.");
	}

}
