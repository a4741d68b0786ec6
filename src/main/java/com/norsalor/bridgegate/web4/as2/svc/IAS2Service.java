package com.norsalor.bridgegate.web4.as2.svc;

import com.norsalor.bridgegate.web4.handler.Msger;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The AS2 statistics page's service. */
public interface IAS2Service {

	/** Fills the model of the AS2 statistics page from the request's parameters; gives the model back. */
	Map<String, Object> getAS2Stats(HttpServletRequest request, Map<String, Object> model, Msger msger);
}
