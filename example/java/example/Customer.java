/*
 * Request model for a customer: the framework fills the injected fields, binds request values into
 * the plain ones, then runs the operation the URL names. Each operation either records state for
 * the view and returns a template path, or, like card, writes the response body itself. show reads
 * the injected request, greeter and bundle together, so all of them must be present before it
 * runs. setLastName reads firstName, which is why firstName is bound first. Cart is the session
 * model, so getCart exposes items kept between requests.
 */
package example;

import br.com.privenex.restinpeace.BundleMessages;
import br.com.privenex.restinpeace.Messages;
import br.com.privenex.restinpeace.RequestContext;
import br.com.privenex.restinpeace.annotations.Bindable;
import br.com.privenex.restinpeace.annotations.FirstBinding;
import br.com.privenex.restinpeace.annotations.Inject;
import br.com.privenex.restinpeace.annotations.Unbindable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.ejb.EJB;
import javax.servlet.http.HttpServletRequest;

public class Customer {

	@Inject
	private RequestContext ctx;
	@Inject
	private Messages messages;
	@Inject
	private BundleMessages bundle;
	@Inject
	private HttpServletRequest request;
	@Inject
	private Cart cart;
	/**
	 * Looked up in JNDI under this name; the tests expect its greeting, so the lookup must succeed
	 * before show runs.
	 */
	@EJB(name = "java:comp/env/ejb/Greeter")
	private Greeter greeter;

	private String id;
	@FirstBinding
	private String firstName;
	private String name;
	private Integer age;
	private Date birth;
	/**
	 * Only city may be bound below address: the tests expect {address.city} to bind and
	 * {address.street} to be answered with 403.
	 */
	@Bindable("city")
	private Address address;
	/**
	 * Keeps its initial value "customer" against request values; a {role} parameter is answered
	 * with 403.
	 */
	@Unbindable
	private String role = "customer";
	private String plan;
	private String greeting;
	private String method;

	public void show(String id) {
		// id comes from the URL, as in /Customer/show/7, and is rendered as the id attribute of
		// the customer element.
		this.id = id;
		this.method = request.getMethod();
		// name is already bound here, so a {name} of some value yields "Good morning, " followed
		// by that value; with no name bound the text ends in "null".
		this.greeting = greeter.greet(name);
		messages.addInfo(bundle.get("welcome", name));
	}

	/**
	 * Names its template relative to the model's package: example/Customer/edit.velocity.
	 */
	public String edit() {
		return "edit.velocity";
	}

	public String save() {
		messages.addSuccess(bundle.get("saved"));
		return "/Customer/show.velocity";
	}

	public String restoreAddress() {
		// The header "address" must match the one the state was written under; restoreBilling uses
		// "billing", so the same state is refused there.
		address = (Address) ctx.getSerializationUtility().unserialize(request.getParameter("state"), "address");
		return "/Customer/show.velocity";
	}

	public String restoreBilling() {
		address = (Address) ctx.getSerializationUtility().unserialize(request.getParameter("state"), "billing");
		return "/Customer/show.velocity";
	}

	/**
	 * Streams a one-page PDF, padded with comment lines past the container's response buffer.
	 */
	public void card(OutputStream out) throws IOException {
		// Writes the catalog, page list and page objects; the loop below then adds 2000 lines of
		// 41 bytes, 82,000 bytes of padding, before the trailer.
		out.write(("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
				+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
				+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n").getBytes("US-ASCII"));
		for (int line = 0; line < 2000; line++) {
			out.write("% a comment line, skipped by PDF readers\n".getBytes("US-ASCII"));
		}
		out.write("trailer<</Root 1 0 R>>\n%%EOF\n".getBytes("US-ASCII"));
	}

	/**
	 * Written after firstName, which is marked to be bound first.
	 */
	public void setLastName(String lastName) {
		// If firstName has not been set yet, the concatenation begins with "null".
		this.name = firstName + " " + lastName;
	}

	public String getId() {
		return id;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Date getBirth() {
		return birth;
	}

	public void setBirth(Date birth) {
		this.birth = birth;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	public String getGreeting() {
		return greeting;
	}

	public String getMethod() {
		return method;
	}

	public Cart getCart() {
		return cart;
	}
}
