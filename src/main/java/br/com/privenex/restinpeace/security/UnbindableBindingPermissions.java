/*
 * A BindingPermissions variant that rejects every expression by always throwing
 * BindingNotAllowedException with the resource identifier, property and expression.
 */
package br.com.privenex.restinpeace.security;

public class UnbindableBindingPermissions extends BindingPermissions {

	public UnbindableBindingPermissions(String resourceIdentifier, String property) {
		super(resourceIdentifier, property);
	}

	@Override
	public void validateExpression(String expression) {
		throw new BindingNotAllowedException(resourceIdentifier, property, expression);
	}

}
