/*
 * Unchecked exception raised by FieldChangeControlFilter when decrypting request parameters or
 * encrypting response content fails; its four constructors mirror those of RuntimeException.
 */
package br.com.privenex.restinpeace.security;

public class FieldChangeControlFilterException extends RuntimeException {

	private static final long serialVersionUID = 797263668379428555L;

	public FieldChangeControlFilterException() {
		super();
	}

	public FieldChangeControlFilterException(String message, Throwable cause) {
		super(message, cause);
	}

	public FieldChangeControlFilterException(String message) {
		super(message);
	}

	public FieldChangeControlFilterException(Throwable cause) {
		super(cause);
	}

}
