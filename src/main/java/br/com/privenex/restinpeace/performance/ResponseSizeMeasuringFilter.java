/*
 * Measures how many bytes each request's text response takes and logs that count with the request
 * URI. doFilter gives the chain a wrapper whose getWriter returns a PrintWriter over an in-memory
 * StringWriter, so all character output is held back. After the chain returns, the held text is
 * copied to the real response writer and its encoded length is logged. The logger's name comes
 * from the optional loggerName init parameter, so init must run before doFilter.
 */
package br.com.privenex.restinpeace.performance;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseSizeMeasuringFilter implements Filter {

	/**
	 * Set by init and read by every doFilter call.
	 */
	private Logger logger;

	@Override
	public void init(FilterConfig config) throws ServletException {
		String loggerName = config.getInitParameter("loggerName");
		if (loggerName != null) {
			logger = LoggerFactory.getLogger(loggerName);
		} else {
			logger = LoggerFactory.getLogger(ResponseSizeMeasuringFilter.class);
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		ResponseWrapper response = new ResponseWrapper((HttpServletResponse) res);
		chain.doFilter(req, response);
		// Without this copy the client receives nothing that was written through getWriter. Nothing
		// buffered asks for no writer, so a response streamed through getOutputStream ends without
		// error.
		if (!response.resolveContent().isEmpty()) {
			res.getWriter().write(response.resolveContent());
		}

		String uri = ((HttpServletRequest) req).getRequestURI();
		// The count covers only text written through getWriter, read from the same cached buffer
		// that was just copied out.
		logger.info("Call to {}: {} bytes", uri, response.getNumberOfBytes());
	}

	@Override
	public void destroy() {
	}

	private static final class ResponseWrapper extends HttpServletResponseWrapper {

		private String content;
		private StringWriter writer = new StringWriter();
		private PrintWriter print = new PrintWriter(writer);

		public ResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			return print;
		}

		/**
		 * Caches the buffered text on its first call; both readers call it only after the chain
		 * has finished, so the cached text is complete.
		 */
		public String resolveContent() {
			if (content == null)
				content = writer.toString();
			return content;
		}

		/**
		 * For example, "héllo" counts 6 bytes under UTF-8 and 5 under ISO-8859-1.
		 */
		public long getNumberOfBytes() {
			// Counts the bytes of the buffered text in the response's character encoding.
			return resolveContent().getBytes(Charset.forName(getCharacterEncoding())).length;
		}

	}

}
