/*
 * Unchecked exception raised when a field cannot be injected; the first constructor builds a
 * message naming the field, class and annotation.
 */
package br.com.privenex.restinpeace;

/**
 * Exception launched when an object can not be injected into a field.
 * 
 */
public class DependencyInjectionException extends RuntimeException {

	private static final long serialVersionUID = 3270151286214531870L;

	public DependencyInjectionException(String className, String fieldName, String annotationName, Throwable t) {
		// For field cart of class example.Customer and annotation Inject the message reads: Could
		// not inject field 'cart' of class example.Customer annotated with Inject.
		super("Could not inject field '" + fieldName + "' of class " + className + " annotated with " + annotationName + ".", t);
	}

	public DependencyInjectionException(String msg) {
		super(msg);
	}

	public DependencyInjectionException(Throwable t) {
		super(t);
	}

}
