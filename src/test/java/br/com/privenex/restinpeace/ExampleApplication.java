/*
 * Test harness: url lazily starts one shared web application server on a free port, serve starts a
 * separate server around a single servlet, and Browser sends requests and returns each answer as a
 * Page. url is synchronized, so parallel tests start the shared server only once, and that server
 * stays up for the whole run. The caller of serve owns the returned server and must stop it.
 * Page.element is a plain string search, not an XML parse, and all the tests use it to read single
 * values.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.security.SessionKeyGenerationSessionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves example/webapp in an embedded Jetty with the test class path, as mvn jetty:run does, and
 * speaks HTTP to it. The override descriptor adds the test's own RefusingFilter at the end of the
 * filter chain.
 */
public class ExampleApplication {

	/**
	 * The shared server, null until the first call to url.
	 */
	private static Server server;

	public static synchronized String url() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port; baseUrl reads the one chosen.
			server = new Server(0);
			// Adds the environment and plus configurations after fragments, which lets the web
			// application's jetty-env.xml bind JNDI entries such as the Greeter that Customer
			// looks up.
			Configuration.ClassList.setServerDefault(server).addAfter(FragmentConfiguration.class.getName(),
					EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
			WebAppContext webapp = new WebAppContext("example/webapp", "/");
			// Classes come from the test class path first, so the webapp and the tests share the
			// same framework classes.
			webapp.setParentLoaderPriority(true);
			webapp.addOverrideDescriptor("src/test/resources/refusing-filter-web.xml");
			server.setHandler(webapp);
			server.start();
		}
		return baseUrl(server);
	}

	/**
	 * Serves one servlet behind the given filters, in their order, with sessions that get their key.
	 */
	public static Server serve(HttpServlet servlet, FilterHolder... filters) throws Exception {
		// Each call makes its own server on a free port.
		Server server = new Server(0);
		// SESSIONS turns on HTTP sessions, which the listener below needs in order to receive
		// session events.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addEventListener(new SessionKeyGenerationSessionListener());
		for (FilterHolder filter : filters) {
			// Added in argument order for every path, so the first filter given runs outermost.
			context.addFilter(filter, "/*", null);
		}
		context.addServlet(new ServletHolder(servlet), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static String baseUrl(Server server) {
		// The first connector is the one the Server(int) constructor created; once the server has
		// started, its local port is the actual port.
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static String param(String name, String value) throws IOException {
		// Both parts are form-encoded, so param("{name}", "A&B") gives %7Bname%7D=A%26B.
		return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * A client that keeps its session cookie between requests.
	 */
	public static class Browser {

		private final String base;
		/**
		 * Only the name=value part of the latest Set-Cookie seen; null until the server sets one.
		 */
		private String cookie;

		public Browser() throws Exception {
			// Uses the shared example server and starts it if needed.
			this(url());
		}

		public Browser(String base) {
			this.base = base;
		}

		public Page get(String path) throws IOException {
			return send(path, null);
		}

		public Page post(String path, String form) throws IOException {
			return send(path, form);
		}

		private Page send(String path, String form) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (form != null) {
				// Requesting output turns the request into a POST that carries the form as its
				// body.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = connection.getResponseCode();
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				// Keeps only the part before the first ';', so "JSESSIONID=abc; Path=/" becomes
				// "JSESSIONID=abc".
				cookie = setCookie.split(";")[0];
			}
			// Error statuses carry their body on the error stream, which may be null; in that case
			// the body is empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new Page(status, connection.getContentType(), body);
		}
	}

	public static class Page {

		public final int status;
		public final String contentType;
		public final String body;

		public Page(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		/**
		 * The text of the first element of that name, or null.
		 */
		public String element(String name) {
			// Matches only a bare opening tag, so element("customer") does not find <customer
			// id="7">.
			int start = body.indexOf("<" + name + ">");
			if (start < 0) {
				return null;
			}
			// Skips the tag itself: for "<age>30</age>", start 0 becomes 5 and the text ends at
			// the closing tag found at 7, giving "30".
			start += name.length() + 2;
			return body.substring(start, body.indexOf("</" + name + ">", start));
		}
	}
}
