/*
 * Logs how long each request takes to pass through the rest of the filter chain, in wall-clock
 * milliseconds, together with the request URI. The logger is named by the optional loggerName init
 * parameter and otherwise by this class.
 */
package br.com.privenex.restinpeace.performance;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseTimeMeasuringFilter implements Filter {

	private Logger logger;

	@Override
	public void init(FilterConfig config) throws ServletException {
		String loggerName = config.getInitParameter("loggerName");
		if (loggerName != null) {
			logger = LoggerFactory.getLogger(loggerName);
		} else {
			logger = LoggerFactory.getLogger(ResponseTimeMeasuringFilter.class);
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		long before = System.currentTimeMillis();
		chain.doFilter(req, res);
		long after = System.currentTimeMillis();

		String uri = ((HttpServletRequest) req).getRequestURI();
		// For instance, before 1000 and after 1250 log 250 milliseconds; if the chain throws, this
		// line is not reached and nothing is logged.
		logger.info("Call to {}: {} milliseconds", uri, (after - before));
	}

	@Override
	public void destroy() {
	}

}
