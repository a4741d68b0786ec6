package com.norsalor.bridgegate.web4.base.springext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.multiaction.MethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * Asks several method name resolvers in turn and answers the first name one
 * of them finds: a controller that serves pages (named by a mapping of paths)
 * and script calls (named by the last part of the path) uses one of each.
 */
public class ChainedMethodNameResolver implements MethodNameResolver {

	private List<MethodNameResolver> resolvers = new ArrayList<MethodNameResolver>();

	/** @param resolvers the resolvers, asked in this order */
	public void setResolvers(List<MethodNameResolver> resolvers) {
		this.resolvers = new ArrayList<MethodNameResolver>(resolvers);
	}

	public String getHandlerMethodName(HttpServletRequest request) throws NoSuchRequestHandlingMethodException {
		NoSuchRequestHandlingMethodException last = null;
		for (MethodNameResolver resolver : resolvers) {
			try {
				return resolver.getHandlerMethodName(request);
			} catch (NoSuchRequestHandlingMethodException e) {
				last = e;
			}
		}
		if (last != null) {
			throw last;
		}
		throw new NoSuchRequestHandlingMethodException(request);
	}
}
