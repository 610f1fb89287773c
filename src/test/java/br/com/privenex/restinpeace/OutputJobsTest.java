package br.com.privenex.restinpeace;

import static br.com.privenex.restinpeace.ExampleApplication.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.privenex.restinpeace.ExampleApplication.Browser;
import br.com.privenex.restinpeace.ExampleApplication.Page;
import br.com.privenex.restinpeace.performance.ResponseTimeMeasuringFilter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The checks made on the XML output, and the measuring of each response.
 */
public class OutputJobsTest {

	@Test
	public void xmlOutputIsEscapedAndVerified() throws Exception {
		Page page = new Browser().get("/engine/Customer/show/7.xml?" + param("{name}", "A&B"));
		assertEquals(200, page.status);
		assertEquals("A&amp;B", page.element("name"));
		assertEquals(500, new Browser().get("/engine/Customer/show/7.xml?" + param("{name}", "<b")).status);
	}

	@Test
	public void actionNeedsSelectorAndScriptNoAttributes() throws Exception {
		assertEquals(0, verify("<engine><action selector=\"#a\"/><script>go()</script></engine>"));
		assertEquals(1, verify("<engine><action/></engine>"));
		assertEquals(1, verify("<engine><script src=\"a.js\"/></engine>"));
	}

	private int verify(String xml) throws Exception {
		XmlVerificationHandler handler = new XmlVerificationHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler.getExceptions().size();
	}

	@Test
	public void responseTimeAndSizeAreLoggedPerUri() throws Exception {
		final List<String> lines = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(ResponseTimeMeasuringFilter.class.getName());
		logger.addHandler(handler);
		try {
			String body = new Browser().get("/engine/Cart/show.xml").body;
			assertTrue(lines.toString(), lines.get(0).matches("Call to /engine/Cart/show.xml: " + body.length() * 2 + " bytes"));
			assertTrue(lines.toString(), lines.get(1).matches("Call to /engine/Cart/show.xml: \\d+ milliseconds"));
		} finally {
			logger.removeHandler(handler);
		}
	}
}
