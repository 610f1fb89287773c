/*
 * Unchecked wrapper for reflection and instantiation failures raised while calling a model method,
 * carrying a message, a cause, or both.
 */
package br.com.privenex.restinpeace;

/**
 * Exception launched when errors on model invocation happen.
 * 
 */
public class ModelInvocationException extends RuntimeException {

	private static final long serialVersionUID = -8255193967323941921L;

	public ModelInvocationException(String msg, Throwable t) {
		super(msg, t);
	}

	public ModelInvocationException(String msg) {
		super(msg);
	}

	public ModelInvocationException(Exception e) {
		super(e);
	}

}
