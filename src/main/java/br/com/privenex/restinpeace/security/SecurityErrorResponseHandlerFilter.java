/*
 * Wraps the rest of the filter chain so that a SecurityAssertionException thrown further down is
 * logged and turned into an HTTP 403 error response instead of propagating to the container.
 */
package br.com.privenex.restinpeace.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityErrorResponseHandlerFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(SecurityErrorResponseHandlerFilter.class);

	protected static final int ERROR_CODE = HttpServletResponse.SC_FORBIDDEN;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {

			chain.doFilter(request, response);

		} catch (SecurityAssertionException e) {

			logger.error("Security exception caught", e);

			// A non-HTTP response has no status to set, so there the exception is only logged and
			// swallowed; exceptions of any other type are not caught here and pass through
			// unchanged.
			if (HttpServletResponse.class.isInstance(response)) {

				((HttpServletResponse) response).sendError(ERROR_CODE);

			}

		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

}
