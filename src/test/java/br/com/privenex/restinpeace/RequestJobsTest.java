/*
 * Tests of the request cycle on the example server, plus direct tests of its parts:
 * BindingPermissions, the date format of VelocityResponseHandlerFilter and the URI parsing of
 * RESTURIParsingFilter. URLs take the form /engine/Resource/operation/parameters.extension, and
 * the extension picks both the template and the content type.
 */
package br.com.privenex.restinpeace;

import static br.com.privenex.restinpeace.ExampleApplication.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.privenex.restinpeace.ExampleApplication.Browser;
import br.com.privenex.restinpeace.ExampleApplication.Page;
import br.com.privenex.restinpeace.security.BindingNotAllowedException;
import br.com.privenex.restinpeace.security.BindingPermissions;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.PropertyResourceBundle;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * A REST call through the example application: parsing, binding, invocation and the view.
 */
public class RequestJobsTest {

	@Test
	public void restCallRendersTheConventionTemplateInTheExtensionsContentType() throws Exception {
		// requestId is echoed as an attribute of the engine root element.
		Page xml = new Browser().get("/engine/Customer/show/7.xml?requestId=r1");
		assertEquals(200, xml.status);
		assertTrue(xml.contentType.startsWith("text/xml"));
		assertTrue(xml.body.startsWith("<engine xmlns:hl=\"http://www.framework.example/ns/1.0\" requestId=\"r1\">"));
		// The 7 from the URL reaches show as its id argument.
		assertTrue(xml.body.contains("<customer id=\"7\">"));
		assertTrue(xml.body.trim().endsWith("</engine>"));

		// The text form holds the customer element without the engine wrapper.
		Page text = new Browser().get("/engine/Customer/show/7.txt");
		assertTrue(text.contentType.startsWith("text/plain"));
		assertTrue(text.body.startsWith("<customer id=\"7\">"));
		assertTrue(new Browser().get("/engine/Customer/show/7.html").contentType.startsWith("text/html"));
	}

	@Test
	public void restCallRendersTheTemplateThatTheMethodNames() throws Exception {
		Browser browser = new Browser();
		// element returns the first item, which is apple after the first add.
		assertEquals("apple", browser.get("/engine/Cart/add/apple.xml").element("item"));
		browser.get("/engine/Cart/add/pear.xml");
		// an int parameter; a template named relative to the model's package
		assertEquals("pear", browser.get("/engine/Cart/remove/0.xml").element("item"));
		// edit returns a relative template name, and the HTML it names starts with a form.
		assertTrue(new Browser().get("/engine/Customer/edit.html").body.startsWith("<form"));
	}

	@Test
	public void bindingParsesEachValueToItsPropertyType() throws Exception {
		// The query lists lastName before firstName, so the right name depends on the order of
		// bindings rather than the order of parameters.
		Page page = new Browser().get("/engine/Customer/show/7.xml?" + param("{age}", "30") + "&" + param("{birth}", "02/03/1990") + "&"
				+ param("{address.city}", "Recife") + "&" + param("{lastName}", "Smith") + "&" + param("{firstName}", "Ann"));
		assertEquals("30", page.element("age"));
		// The date is parsed into a Date and formatted back to the same text.
		assertEquals("02/03/1990", page.element("birth"));
		assertEquals("Recife", page.element("city"));
		// firstName is a @FirstBinding, so it is set before lastName builds the name from it
		assertEquals("Ann Smith", page.element("name"));
	}

	@Test
	public void refusedBindingAnswersForbidden() throws Exception {
		// street is outside the bindable list of address and role is unbindable, so both are
		// refused with 403.
		assertEquals(403, new Browser().get("/engine/Customer/show/7.xml?" + param("{address.street}", "Main")).status);
		assertEquals(403, new Browser().get("/engine/Customer/show/7.xml?" + param("{role}", "admin")).status);
	}

	@Test
	public void bindingPermissionsAllowOnlyTheAllowedOnceAnyIsAllowed() {
		// Worked trace: with street disallowed and nothing allowed, city passes and street fails;
		// once zip is allowed, only allowed names pass, so city fails too.
		BindingPermissions permissions = new BindingPermissions("Customer", "address");
		permissions.disallow("street");
		permissions.validateExpression("city");
		assertRefused(permissions, "street");
		permissions.allow("zip");
		permissions.validateExpression("zip");
		assertRefused(permissions, "city");
	}

	/**
	 * Passes only if validateExpression throws BindingNotAllowedException.
	 */
	private void assertRefused(BindingPermissions permissions, String expression) {
		try {
			permissions.validateExpression(expression);
			fail(expression + " was allowed");
		} catch (BindingNotAllowedException e) {
			// expected
		}
	}

	@Test
	public void dateTimeFormatAddsA24HourTimeToTheBundlePattern() throws Exception {
		final BundleMessages bundle = new BundleMessages(new PropertyResourceBundle(new StringReader("dateFormat=dd/MM/yyyy")));
		// The proxy answers every RequestContext method with the bundle, so whichever accessor
		// getDateTimeFormat calls returns it.
		RequestContext ctx = (RequestContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RequestContext.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return bundle;
					}
				});
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-15 14:30");
		// The 24-hour part shows 14:30, not 2:30, after the day-first pattern taken from the
		// bundle.
		assertEquals("15/12/2026 14:30", new VelocityResponseHandlerFilter().getDateTimeFormat(ctx, Locale.US).format(date));
	}

	@Test
	public void pdfIsStreamedByTheMethodThatTakesTheOutputStream() throws Exception {
		// The .pdf extension leads to card, which takes the OutputStream and writes the body
		// itself.
		Page page = new Browser().get("/engine/Customer/card.pdf");
		assertEquals(200, page.status);
		// Exact content type, with no charset added.
		assertEquals("application/pdf", page.contentType);
		assertTrue(page.body.startsWith("%PDF-"));
	}

	@Test
	public void unknownResourceRendersTheErrorView() throws Exception {
		Page page = new Browser().get("/engine/Nobody/show.xml");
		// An unknown resource still answers 200, with the error view naming
		// ObjectNotFoundException.
		assertEquals(200, page.status);
		assertTrue(page.body.contains("<error class=\"br.com.privenex.restinpeace.ObjectNotFoundException\">"));
		assertEquals("Object not found: Nobody", page.element("message"));
	}

	@Test
	public void uriIsParsedWithAndWithoutExtension() throws Exception {
		// Worked trace: after the context path /shop and the /engine/ mapping, admin/Customer
		// becomes admin.Customer, show is the operation, 7 and x are the parameters, and .xml is
		// split off the last one.
		URIDescriptor descriptor = parse("/shop/engine/admin/Customer/show/7/x.xml");
		assertEquals("admin.Customer", descriptor.getResourceIdentifier());
		assertEquals("show", descriptor.getOperationIdentifier());
		assertEquals(Arrays.asList("7", "x"), descriptor.getParameters());
		assertEquals(".xml", descriptor.getRequestExtension());

		// With no extension, the last segment is the operation and the extension is null.
		descriptor = parse("/shop/engine/Customer/list");
		assertEquals("Customer", descriptor.getResourceIdentifier());
		assertEquals("list", descriptor.getOperationIdentifier());
		assertTrue(descriptor.getParameters().isEmpty());
		assertNull(descriptor.getRequestExtension());
	}

	/**
	 * Parses under the engine mapping "engine", which init completes to "/engine/".
	 */
	private URIDescriptor parse(final String requestURI) throws ServletException {
		RESTURIParsingFilter filter = new RESTURIParsingFilter();
		// Every FilterConfig method answers "engine", so the init parameter read for the mapping
		// is engine whatever its name.
		filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FilterConfig.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "engine";
					}
				}));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every method except getRequestURI answers "/shop", which serves as the
						// context path.
						return method.getName().equals("getRequestURI") ? requestURI : "/shop";
					}
				});
		return filter.parseURI(request, null);
	}
}
