/*
 * Carries model objects between the HTTP session and the per-request RequestContext, around the
 * rest of the filter chain. Before the chain runs, each session attribute whose name starts with
 * RequestContext.REQUEST_ATTRIBUTE_PREFIX is registered in the context under that name with the
 * prefix removed. After the chain returns, each registered object whose class carries @Session is
 * written back under the prefixed identifier. The context must already be stored on the request
 * under ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE when this filter runs.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.annotations.Session;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistBeansOnSessionFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(PersistBeansOnSessionFilter.class);

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (HttpServletRequest.class.isInstance(request)) {
			// getSession() creates a session when none exists, so every HTTP request that passes
			// through here ends up with one.
			HttpSession session = ((HttpServletRequest) request).getSession();
			RequestContext ctx = (RequestContext) request.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			putSessionAttributesOnRequest(request, session, ctx);
			chain.doFilter(request, response);
			try {
				putSessionModelObjectsOnSession(request, session, ctx);
			} catch (IllegalStateException e) {
				//
				// Annotation @Session has been found at some session object,
				// but session has been invalidated
				//
				logger.debug("Invalid session. The session model objects could not be persisted.");
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	protected void putSessionModelObjectsOnSession(ServletRequest request, HttpSession session, RequestContext ctx) {
		// Only sets attributes and never removes any, so an object dropped from the context stays
		// in the session from an earlier request.
		for (Object object : ctx.getRegisteredObjects()) {
			if (object.getClass().isAnnotationPresent(Session.class)) {
				String resourceIdentifier = ctx.getResourceIdentifierFor(object);
				session.setAttribute(RequestContext.REQUEST_ATTRIBUTE_PREFIX + resourceIdentifier, object);
			}
		}
	}

	protected void putSessionAttributesOnRequest(ServletRequest request, HttpSession session, RequestContext ctx) {
		@SuppressWarnings("unchecked")
		Enumeration<String> sessionAttributeNames = session.getAttributeNames();
		while (sessionAttributeNames.hasMoreElements()) {
			String attributeName = sessionAttributeNames.nextElement();
			if (attributeName.startsWith(RequestContext.REQUEST_ATTRIBUTE_PREFIX)) {
				Object object = session.getAttribute(attributeName);
				// For example, holy.avenger.sales.Order is registered as sales.Order, which is the
				// identifier putSessionModelObjectsOnSession adds the prefix back to on the way
				// out.
				ctx.putObject(attributeName.replace(RequestContext.REQUEST_ATTRIBUTE_PREFIX, ""), object);
			}
		}
	}

	public void init(FilterConfig config) throws ServletException {
	}

	public void destroy() {
	}
}
