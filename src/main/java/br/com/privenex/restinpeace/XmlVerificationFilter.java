/*
 * Holds back everything the rest of the chain writes through getWriter, parses it with SAX and
 * XmlVerificationHandler, and only then copies it to the real response. Blank output is not
 * parsed. Parse errors and handler rule violations are each logged with the whole document, and
 * the request then fails with a RuntimeException before anything held back is written.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlVerificationFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(XmlVerificationFilter.class);

	@Override
	public void doFilter(ServletRequest request,
		ServletResponse response, FilterChain chain) throws IOException,
		ServletException {
		ResponseWrapper wrapper = new ResponseWrapper((HttpServletResponse)response);
		chain.doFilter(request, wrapper);
		// Takes the buffered text; flush below depends on this call having set the content.
		String xml = wrapper.resolveContent();
		if(xml != null && !xml.trim().isEmpty()) {
			this.validate(xml);
		}
		// Runs only after validation succeeds, so output that fails the check is never copied out.
		wrapper.flush();
	}

	protected void validate(String xml) {
		XmlVerificationHandler handler = new XmlVerificationHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External general and parameter entities are turned off, so entity references do not
			// load outside resources during the check.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(xml)), handler);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			//parse errors are collected by the handler
		}
		if(!handler.getExceptions().isEmpty()) {
			for (SAXParseException e : handler.getExceptions()) {
				// The full document is logged once for each recorded error.
				logger.error("Error while verifying the XML response.", e);
				logger.error(xml);
			}
			throw new RuntimeException("Impossibile to validate the XMl response. See the errors above.");
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		//do nothing

	}

	@Override
	public void destroy() {
		//do nothing

	}

	private static final class ResponseWrapper extends HttpServletResponseWrapper {

		private String content;
		/**
		 * Holds everything the chain writes until the filter copies it out.
		 */
		private StringWriter writer = new StringWriter();
		private PrintWriter print;
		
		public ResponseWrapper(HttpServletResponse response) {
			super(response);
			print = new PrintWriter(writer);
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			// Returns the same buffering writer on every call; the real response writer is used
			// only by flush.
			return print;
		}
		
		public String resolveContent() {
			this.content = writer.toString();
			return content;
		}
		
		/**
		 * Must be called after resolveContent. It writes the buffered content to the wrapped
		 * response's own writer. Empty content asks for no writer, so output streamed through
		 * getOutputStream ends the request without error.
		 */
		public void flush() throws IOException {
			if (!content.isEmpty()) {
				super.getWriter().write(content);
			}
		}
		
	}
}
