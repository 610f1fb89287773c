/*
 * Unchecked rejection raised when a binding expression fails a property's permissions; the message
 * names the resource, the property and the expression.
 */
package br.com.privenex.restinpeace.security;

public class BindingNotAllowedException extends SecurityAssertionException {

	private static final long serialVersionUID = 7960647830276700772L;

	public BindingNotAllowedException(String resourceIdentifier, String property, String expression) {
		super("Binding of expression '" + expression + "' on property '" + property + "' of resource '" + resourceIdentifier + "' not allowed.");
	}

}
