/*
 * Creates one RequestContext per HTTP request and stores it as a request attribute under
 * CONTEXT_REQUEST_ATTRIBUTE for the downstream filters. Those filters read it without null checks,
 * so this filter must come first. The attribute is removed once the chain returns normally. The
 * bundle name comes from the servlet context's init parameter, not the filter's own, and defaults
 * to BundleMessages.DEFAULT_RESOURCE_BUNDLE_FILE.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextLoaderFilter implements Filter {
	/**
	 * Prefixed with this class's fully qualified name to keep the key distinct from other request
	 * attributes.
	 */
	public static final String CONTEXT_REQUEST_ATTRIBUTE = ContextLoaderFilter.class.getName() + ".context";
	private static final Logger logger = LoggerFactory.getLogger(ContextLoaderFilter.class);
	private String bundleName = null;
	
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (HttpServletRequest.class.isInstance(request)) {
			request.setAttribute(CONTEXT_REQUEST_ATTRIBUTE, buildRequestContext(request, response));
			logger.debug("RequestContext defined as a request parameter.");
		}
		chain.doFilter(request, response);
		
		if (HttpServletRequest.class.isInstance(request)) {
			request.removeAttribute(CONTEXT_REQUEST_ATTRIBUTE);
			logger.debug("RequestContext removed from request.");
		}
	}

	protected RequestContext buildRequestContext(ServletRequest request, ServletResponse response) {
		// Subclasses can override this to supply another RequestContext. The casts rely on
		// doFilter having checked the request type first.
		return new RequestContextImpl((HttpServletRequest) request, (HttpServletResponse) response, this.bundleName);
	}

	public void init(FilterConfig config) throws ServletException {
		String messageBundleName = config.getServletContext().getInitParameter("bundleName");
		if (messageBundleName != null) {
			this.bundleName = messageBundleName.trim();
		} else {
			this.bundleName = BundleMessages.DEFAULT_RESOURCE_BUNDLE_FILE;
		}
		logger.info("Using bundle {}", this.bundleName);
		
	}

}
