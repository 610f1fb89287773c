/*
 * Unchecked exception signalling that no object exists for a resource identifier. The identifier
 * appears in the message, e.g. "Object not found: 42", and is also kept so handlers can read it
 * through getResourceIdentifier.
 */
package br.com.privenex.restinpeace;

/**
 * Exception for cases where we need to signal that an object wasn't found for
 * the given resource identifier.
 * 
 */
public class ObjectNotFoundException extends RuntimeException {

	private static final long serialVersionUID = -1836453262171622778L;

	private String resourceIdentifier;

	public ObjectNotFoundException(String resourceIdentifier) {
		super("Object not found: " + resourceIdentifier);
		this.resourceIdentifier = resourceIdentifier;
	}

	public ObjectNotFoundException(String resourceIdentifier, Throwable t) {
		super("Object not found: " + resourceIdentifier, t);
		this.resourceIdentifier = resourceIdentifier;
	}

	public String getResourceIdentifier() {
		return resourceIdentifier;
	}

}
