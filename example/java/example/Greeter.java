/*
 * Returns a fixed morning greeting followed by the given name.
 */
package example;

/**
 * The object that jetty-env.xml binds under java:comp/env/ejb/Greeter, standing in for an EJB.
 */
public class Greeter {

	public String greet(String name) {
		return "Good morning, " + name;
	}
}
