/*
 * Servlet filter that never passes a request on: each request ends in a ServletException before
 * the chain is called. The subclass carries a bundle key and arguments, which the tests expect the
 * framework to render as the error message.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The test's own chain element: it refuses each request with a checked exception, one that names
 * its bundle message, or a plain one when the request has the parameter "plain".
 */
public class RefusingFilter implements Filter {

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Any value of plain, even an empty one, selects the plain exception.
		if (request.getParameter("plain") != null) {
			throw new ServletException("refused");
		}
		throw new RefusedException();
	}

	public void init(FilterConfig config) throws ServletException {
	}

	public void destroy() {
	}

	public static class RefusedException extends ServletException {

		private static final long serialVersionUID = 1L;

		/**
		 * Bundle key of the message; ContextJobsTest expects this key, with the argument below, to
		 * render as the bundle's greeting with the name filled in.
		 */
		public String getBundleMessage() {
			return "greeting";
		}

		public Object[] getBundleArguments() {
			return new Object[] { "Ann" };
		}
	}
}
