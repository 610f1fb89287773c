/*
 * Integration tests against the shared example server: each drives a Browser through REST URLs and
 * checks what the model received, while the last test checks BundleMessages on its own. A fresh
 * Browser carries no session cookie, so it starts a new session. Reusing one Browser keeps the
 * same session, which the cart test relies on.
 */
package br.com.privenex.restinpeace;

import static br.com.privenex.restinpeace.ExampleApplication.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.privenex.restinpeace.ExampleApplication.Browser;
import br.com.privenex.restinpeace.ExampleApplication.Page;

import java.io.StringReader;
import java.util.PropertyResourceBundle;

import org.junit.Test;

/**
 * What the model gets from its request: injected objects, the session, messages and the bundle.
 */
public class ContextJobsTest {

	private Page showAnn() throws Exception {
		// Shows customer 7 as XML; the braced parameter name binds the model's name property.
		return new Browser().get("/engine/Customer/show/7.xml?" + param("{name}", "Ann"));
	}

	@Test
	public void injectsRequestMessagesBundleAndOtherModels() throws Exception {
		Page page = showAnn();
		assertEquals("GET", page.element("method"));
		// The injected session Cart of a new session holds no items, so it renders 0.
		assertEquals("0", page.element("cart"));
		assertTrue(page.body.contains("<message severity=\"info\">Hello Ann, welcome back!</message>"));
	}

	@Test
	public void injectsTheEjbLookedUpInJndi() throws Exception {
		assertEquals("Good morning, Ann", showAnn().element("greeting"));
	}

	@Test
	public void sessionModelKeepsItsStateBetweenRequests() throws Exception {
		Browser browser = new Browser();
		browser.get("/engine/Cart/add/apple.xml");
		assertTrue(browser.get("/engine/Cart/add/pear.xml").body.matches("(?s).*<item>apple</item>\\s*<item>pear</item>.*"));
		// A second Browser has no cookie, so its session cart is empty and no item element is
		// rendered.
		assertNull(new Browser().get("/engine/Cart/show.xml").element("item"));
	}

	@Test
	public void checkedExceptionRendersItsBundleMessageOrItsClassName() throws Exception {
		Page page = new Browser().get("/engine/Cart/refuse.xml");
		assertEquals(200, page.status);
		// RefusingFilter throws RefusedException, whose bundle key greeting and argument render
		// here as an error message, while the status stays 200.
		assertTrue(page.body.contains("<message severity=\"error\">Hello Ann</message>"));
		page = new Browser().get("/engine/Cart/refuse.xml?plain=1");
		// A plain ServletException names no bundle message, so its class name is shown instead.
		assertTrue(page.body.contains("<message severity=\"error\">javax.servlet.ServletException</message>"));
	}

	@Test
	public void templatesReadTheBundle() throws Exception {
		assertEquals("Customer", showAnn().element("title"));
	}

	@Test
	public void bundleMessagesReplaceKeysAndArguments() throws Exception {
		// Worked trace: welcome expands ${greeting} to "Hello {0}" and ${site} to Shop, the
		// unknown ${nothing} falls back to its own key, and then {0} takes the argument.
		BundleMessages messages = new BundleMessages(new PropertyResourceBundle(new StringReader(
				"site=Shop\ngreeting=Hello {0}\nwelcome=${greeting} at ${site}, ${nothing}\n")));
		assertEquals("Hello Ann at Shop, nothing", messages.get("welcome", "Ann"));
		assertEquals("missing", messages.get("missing"));
		// The bundle has no dateFormat key, so no date format is given.
		assertNull(messages.getDateFormat());
	}
}
