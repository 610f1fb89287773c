/*
 * Security tests on the example server and on bare servlets. They cover serialized state restored
 * under the right header, encrypted form fields bound and checked against tampering, HTML escaping
 * of bound values, and refusal of overlapping requests in one session. Tests that need a single
 * filter start their own server through ExampleApplication.serve and stop it in finally.
 * Concurrent requests run on the shared executor, and the tests wait fixed times so that one
 * request is known to be running when the next arrives.
 */
package br.com.privenex.restinpeace;

import static br.com.privenex.restinpeace.ExampleApplication.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.privenex.restinpeace.ExampleApplication.Browser;
import br.com.privenex.restinpeace.ExampleApplication.Page;
import br.com.privenex.restinpeace.security.CryptographyUtility;
import br.com.privenex.restinpeace.security.DuplicatedRequestFilter;
import br.com.privenex.restinpeace.security.FieldChangeControlFilter;
import br.com.privenex.restinpeace.security.SecurityAssertionException;

import example.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.Test;

/**
 * Serialization, field change control, parameter escaping and duplicated requests.
 */
public class SecurityJobsTest {

	/**
	 * Cached pool: one thread per outstanding request, so the overlapping requests really run
	 * together.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	@Test
	public void serializedStateIsRestoredOnlyUnderItsOwnHeader() throws Exception {
		Browser browser = new Browser();
		// The show view renders the address, serialized under the header address, in its state
		// element.
		String state = browser.get("/engine/Customer/show/7.xml?" + param("{address.city}", "Olinda")).element("state");
		// restoreAddress reads the state with the same header, so the city comes back.
		assertEquals("Olinda", browser.get("/engine/Customer/restoreAddress.xml?" + param("state", state)).element("city"));
		Page refused = browser.get("/engine/Customer/restoreBilling.xml?" + param("state", state));
		// restoreBilling reads with the header billing; the mismatch fails inside the model, is
		// rendered as ModelInvocationException, and no city is shown.
		assertTrue(refused.body.contains("<error class=\"br.com.privenex.restinpeace.ModelInvocationException\">"));
		assertNull(refused.element("city"));
	}

	@Test
	public void serializationChecksHeaderWithAndWithoutCompressionAndKey() {
		Address address = new Address();
		address.setCity("Olinda");
		SerializationUtility plain = new SerializationUtility();
		// One utility without a key and one with a generated key and compression at level 9, so
		// both paths are checked.
		SerializationUtility compressed = new SerializationUtility(CryptographyUtility.getInstance().generateKey());
		compressed.activateCompressionWithLevel(9);
		for (SerializationUtility utility : new SerializationUtility[] { plain, compressed }) {
			String state = utility.serialize(address, "address");
			assertEquals("Olinda", ((Address) utility.unserialize(state, "address")).getCity());
			try {
				// A header that differs in one letter must fail with SecurityAssertionException.
				utility.unserialize(state, "addresz");
				fail("a wrong header was accepted");
			} catch (SecurityAssertionException e) {
				// expected
			}
		}
	}

	@Test
	public void encryptedFieldsBindAndRefuseAValueTakenFromAnotherField() throws Exception {
		Browser browser = new Browser();
		// A fresh form has three coded fields, and the first one, the name field, has an empty
		// value.
		List<String> blank = encryptedFields(browser.get("/engine/Customer/edit.html").body);
		assertEquals("", blank.get(1));
		// Posting the other coded fields back unchanged binds the typed name and leaves plan
		// empty.
		Page saved = saveAsBea(browser, blank);
		assertEquals("Bea", saved.element("name"));
		assertEquals("", saved.element("plan"));

		// Three fields of one value are each coded in their own tag.
		String form = browser.get("/engine/Customer/edit.html?" + param("{name}", "gold") + "&" + param("{plan}", "gold") + "&" + param("{address.city}", "gold")).body;
		// No brace survives in the form, so no binding expression is visible to the client.
		assertTrue(!form.contains("{"));
		List<String> fields = encryptedFields(form);
		// The value of the first field shows the bound name, gold.
		assertEquals("gold", fields.get(1));
		saved = saveAsBea(browser, fields);
		assertEquals("gold", saved.element("plan"));
		assertEquals("gold", saved.element("city"));

		// Posts the second field with the third field's value; the mismatch fails with 500 and
		// plan is not bound.
		Page tampered = browser.post("/engine/Customer/save.html", param(fields.get(0), "Bea") + "&" + param(fields.get(2), fields.get(5)));
		assertEquals(500, tampered.status);
		assertNull(tampered.element("plan"));
	}

	/**
	 * Posts the coded fields back unchanged, with "Bea" typed into the name field.
	 */
	private Page saveAsBea(Browser browser, List<String> fields) throws IOException {
		// Indexes follow encryptedFields: 0 and 1 are the name field, 2 and 3 the second field, 4
		// and 5 the third.
		return browser.post("/engine/Customer/save.html", param(fields.get(0), "Bea") + "&" + param(fields.get(2), fields.get(3)) + "&"
				+ param(fields.get(4), fields.get(5)));
	}

	/**
	 * The name and value of each coded field of the form, in their order.
	 */
	private List<String> encryptedFields(String form) {
		// Coded names start with @_ or @@_; each match adds a name and its value, so three fields
		// give six entries.
		Matcher fields = Pattern.compile("name=\"(@@?_[^\"]+)\" value=\"([^\"]*)\"").matcher(form);
		List<String> result = new ArrayList<String>();
		while (fields.find()) {
			result.add(fields.group(1));
			result.add(fields.group(2));
		}
		assertEquals(6, result.size());
		return result;
	}

	@Test
	public void htmlParametersAreEscaped() throws Exception {
		// In HTML, the tag characters of a bound value are written as entities.
		assertEquals("&lt;b&gt;Ann", new Browser().get("/engine/Customer/show/7.html?" + param("{name}", "<b>Ann")).element("name"));
	}

	@Test
	public void requestWhileAnotherOfTheSessionRunsIsRefused() throws Exception {
		final Browser browser = new Browser();
		browser.get("/engine/Cart/add/apple.xml");
		// checkout sleeps 1500 ms, so after the 500 ms wait it is still running when the next
		// request of the session arrives.
		Future<Page> checkout = submit(browser, "/engine/Cart/checkout.xml");
		Thread.sleep(500);
		// The overlapping request of the same session is refused with 403, while the first one
		// completes with 200.
		assertEquals(403, browser.get("/engine/Cart/show.xml").status);
		assertEquals(200, checkout.get().status);
		// A request refused for its binding must not leave the session blocked, as the 200 of the
		// next show proves.
		assertEquals(403, browser.get("/engine/Customer/show/7.xml?" + param("{role}", "admin")).status);
		assertEquals(200, browser.get("/engine/Cart/show.xml").status);
	}

	@Test
	public void decryptedFieldsAreStringArraysInTheParameterMap() throws Exception {
		// A bare servlet behind FieldChangeControlFilter alone: GET writes a field named @@{plan},
		// and POST echoes the matching parameter map entry.
		Server server = ExampleApplication.serve(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().write("<input name=\"@@{plan}\" value=\"gold\"/>");
			}

			@Override
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().write(((String[]) request.getParameterMap().get("{plan}"))[0]);
			}
		}, new FilterHolder(FieldChangeControlFilter.class));
		try {
			Browser browser = new Browser(ExampleApplication.baseUrl(server));
			// The regex reads the coded name and value that the filter wrote in place of the plain
			// ones.
			Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]+)\"").matcher(browser.get("/").body);
			assertTrue(field.find());
			// Posting the coded pair back yields a {plan} entry that is a String array whose first
			// value is gold.
			assertEquals("gold", browser.post("/", param(field.group(1), field.group(2))).body);
		} finally {
			server.stop();
		}
	}

	@Test
	public void discardOldAnswersTheOlderRequestWithAnEmptyEngine() throws Exception {
		FilterHolder filter = new FilterHolder(DuplicatedRequestFilter.class);
		// In this mode the test expects a newer request of the session to leave the older one
		// answered with an empty engine element carrying its requestId.
		filter.setInitParameter("filterType", "DiscardOld");
		Server server = ExampleApplication.serve(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					Thread.sleep(Long.parseLong(request.getParameter("sleep")));
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				response.getWriter().write("done");
			}
		}, filter);
		try {
			Browser browser = new Browser(ExampleApplication.baseUrl(server));
			// The first request creates the session, so the later ones share its cookie.
			browser.get("/?sleep=0");
			// Timeline: older sleeps from 0 to 1000 ms, and newer starts at 300 and sleeps until
			// about 1800, so the two overlap.
			Future<Page> older = submit(browser, "/?sleep=1000&requestId=old");
			Thread.sleep(300);
			Future<Page> newer = submit(browser, "/?sleep=1500&requestId=newer");
			assertEquals("<engine xmlns:hl=\"http://www.holyavenger.org/holyavenger/1.0\" requestId=\"old\">\n</engine>", older.get().body.trim());
			// The older request ended while the newer one runs, which a third request still replaces.
			assertEquals("done", browser.get("/?sleep=0").body);
			assertEquals("<engine xmlns:hl=\"http://www.holyavenger.org/holyavenger/1.0\" requestId=\"newer\">\n</engine>", newer.get().body.trim());
		} finally {
			server.stop();
		}
	}

	/**
	 * Runs browser.get on the executor so the caller can send another request in the meantime.
	 */
	private Future<Page> submit(final Browser browser, final String path) {
		return executor.submit(new Callable<Page>() {
			public Page call() throws Exception {
				return browser.get(path);
			}
		});
	}
}
