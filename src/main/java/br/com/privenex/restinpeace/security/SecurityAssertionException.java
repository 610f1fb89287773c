/*
 * Unchecked base for failed security checks. BindingNotAllowedException extends it, and
 * FieldChangeControlFilter throws it for a missing session key or a mismatched field value.
 */
package br.com.privenex.restinpeace.security;

public class SecurityAssertionException extends RuntimeException {

	private static final long serialVersionUID = 5385271303099161740L;

	public SecurityAssertionException() {
		super();
	}

	public SecurityAssertionException(String message, Throwable cause) {
		super(message, cause);
	}

	public SecurityAssertionException(String message) {
		super(message);
	}

	public SecurityAssertionException(Throwable cause) {
		super(cause);
	}

}
