/*
 * Unchecked error whose message names the URI and the response handler class of an unmapped
 * extension.
 */
package br.com.privenex.restinpeace;

public class UnmapedExtensionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnmapedExtensionException(String uri, Class<?> responseHandlerClass) {
		super("Error while seting content type for " + uri + 
			". Extension not mapped. ResponseHandler: " + 
			responseHandlerClass.getName());
	}
}
