/*
 * Tests of the response filters. They check that the XML sent by the example application is
 * escaped and verified, and they run the verification handler directly on small documents. Each
 * output filter is also mounted alone around a bare servlet, to see that binary streams pass
 * through unchanged. The last test listens to the loggers of the two measuring filters and reads
 * the lines they publish for one request.
 */
package br.com.privenex.restinpeace;

import static br.com.privenex.restinpeace.ExampleApplication.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.privenex.restinpeace.ExampleApplication.Browser;
import br.com.privenex.restinpeace.ExampleApplication.Page;
import br.com.privenex.restinpeace.performance.ResponseSizeMeasuringFilter;
import br.com.privenex.restinpeace.performance.ResponseTimeMeasuringFilter;
import br.com.privenex.restinpeace.security.DuplicatedRequestFilter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The checks made on the XML output, and the measuring of each response.
 */
public class OutputJobsTest {

	@Test
	public void xmlOutputIsEscapedAndVerified() throws Exception {
		// An ampersand in a bound value comes out escaped as an entity.
		Page page = new Browser().get("/engine/Customer/show/7.xml?" + param("{name}", "A&B"));
		assertEquals(200, page.status);
		assertEquals("A&amp;B", page.element("name"));
		// A bound '<' is expected to end the request with 500.
		assertEquals(500, new Browser().get("/engine/Customer/show/7.xml?" + param("{name}", "<b")).status);
	}

	@Test
	public void actionNeedsSelectorAndScriptNoAttributes() throws Exception {
		// Each count is the number of problems XmlVerificationHandler collected: an action without
		// a selector and a script with a src attribute give one each.
		assertEquals(0, verify("<engine><action selector=\"#a\"/><script>go()</script></engine>"));
		assertEquals(1, verify("<engine><action/></engine>"));
		assertEquals(1, verify("<engine><script src=\"a.js\"/></engine>"));
	}

	@Test
	public void writerBuffersLetAStreamPassAndEscapeOnlyTheWrittenRange() throws Exception {
		HttpServlet servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// One servlet serves both cases: a binary stream through getOutputStream, or text
				// through the writer with an offset.
				if (request.getParameter("stream") != null) {
					response.getOutputStream().write("%PDF-".getBytes("US-ASCII"));
				} else {
					// Writes 10 chars from index 2, "<a>x&y</a>"; the leading "&&" lies outside
					// the range and must never reach the output, escaped or not.
					response.getWriter().write("&&<a>x&y</a>", 2, 10);
				}
			}
		};
		// Each filter is mounted alone in its own server, which the finally block stops before the
		// next one starts.
		for (Class<? extends Filter> filter : Arrays.<Class<? extends Filter>> asList(ResponseSizeMeasuringFilter.class,
				DuplicatedRequestFilter.class, XmlVerificationFilter.class, XmlEntitiesEscapingFilter.class)) {
			Server server = ExampleApplication.serve(servlet, new FilterHolder(filter));
			try {
				Browser browser = new Browser(ExampleApplication.baseUrl(server));
				// The filter name is the failure message, so a broken stream names its filter.
				assertEquals(filter.getName(), "%PDF-", browser.get("/?stream=1").body);
				if (filter == XmlEntitiesEscapingFilter.class) {
					assertEquals("<a>x&amp;y</a>", browser.get("/").body);
				}
			} finally {
				server.stop();
			}
		}
	}

	private int verify(String xml) throws Exception {
		// Parses the XML with XmlVerificationHandler and returns the number of exceptions it
		// collected, rather than throwing.
		XmlVerificationHandler handler = new XmlVerificationHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler.getExceptions().size();
	}

	@Test
	public void responseTimeAndSizeAreLoggedPerUri() throws Exception {
		final List<String> lines = new ArrayList<String>();
		// Collects the message of every record that the two loggers publish.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger time = Logger.getLogger(ResponseTimeMeasuringFilter.class.getName());
		Logger size = Logger.getLogger(ResponseSizeMeasuringFilter.class.getName());
		// Loggers are shared by name, so the handler is removed in finally to keep other tests
		// from writing into lines.
		time.addHandler(handler);
		size.addHandler(handler);
		try {
			String body = new Browser().get("/engine/Cart/show.xml").body;
			// The size line comes first and must equal body.length() characters, which matches the
			// byte count when the body is ASCII.
			assertTrue(lines.toString(), lines.get(0).matches("Call to /engine/Cart/show.xml: " + body.length() + " bytes"));
			// Only the form of the time line is checked, since its duration varies.
			assertTrue(lines.toString(), lines.get(1).matches("Call to /engine/Cart/show.xml: \\d+ milliseconds"));
		} finally {
			time.removeHandler(handler);
			size.removeHandler(handler);
		}
	}
}
