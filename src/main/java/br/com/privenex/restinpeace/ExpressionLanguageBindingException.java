/*
 * Checked exception whose message names the expression that could not be bound, e.g. "Could not
 * bind expression 'user.name'.", optionally with a cause.
 */
package br.com.privenex.restinpeace;

/**
 * 
 * Represents an EL expression binding exception.
 * 
 */
public class ExpressionLanguageBindingException extends Exception {

	private static final long serialVersionUID = -8294284095162016684L;

	public ExpressionLanguageBindingException(String exp, Throwable t) {
		super("Could not bind expression '" + exp + "'.", t);
	}

	public ExpressionLanguageBindingException(String exp) {
		super("Could not bind expression '" + exp + "'.");
	}

}
