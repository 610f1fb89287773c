/*
 * Turns on compression in the current request's SerializationUtility, at a level read once at
 * startup. It does this before the rest of the chain runs, so later serialization and
 * unserialization in the same request use it.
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServletFilter responsible for configuring compression on model serializer.
 * 
 */
public class SerializationCompressionConfigurationFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(SerializationCompressionConfigurationFilter.class);

	private int compressionLevel;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (HttpServletRequest.class.isInstance(request)) {
			RequestContext ctx = (RequestContext) request.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			SerializationUtility serializerUtil = ctx.getSerializationUtility();
			serializerUtil.activateCompressionWithLevel(compressionLevel);
			chain.doFilter(request, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		String compressionLevel = filterConfig.getInitParameter("compressionLevel");
		if (!StringUtils.isEmpty(compressionLevel)) {
			// A non-numeric compressionLevel makes Integer.valueOf throw NumberFormatException, so
			// filter initialization fails. An absent or empty value gives level 6, and 0 or a
			// negative value leaves compression off, because SerializationUtility compresses only
			// above 0.
			this.compressionLevel = Integer.valueOf(compressionLevel);
		} else {
			this.compressionLevel = 6;
		}
		logger.info("Using serialization compression with level {}", this.compressionLevel);

	}

	public void destroy() {
	}

}
