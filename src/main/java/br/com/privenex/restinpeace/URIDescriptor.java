/*
 * Holds the parts of a parsed request URI, fixed by the constructor and exposed through getters
 * only: resource and operation identifiers, string parameters, raw URI and extension. The servlets
 * and filters read them to choose the method, the template and the content type.
 */
package br.com.privenex.restinpeace;

import java.util.Iterator;
import java.util.List;

public class URIDescriptor {

	private String resourceIdentifier;
	private String operationIdentifier;
	private List<String> parameters;
	private String rawURI;
	private String requestExtension;
	
	
	public URIDescriptor(String resourceIdentifier,
			String operationIdentifier, List<String> parameters,
			String rawURI, String requestExtension) {
		super();
		this.resourceIdentifier = resourceIdentifier;
		this.operationIdentifier = operationIdentifier;
		this.parameters = parameters;
		this.rawURI = rawURI;
		this.requestExtension = requestExtension;
	}
	public String getResourceIdentifier() {
		return resourceIdentifier;
	}
	public String getOperationIdentifier() {
		return operationIdentifier;
	}
	public List<String> getParameters() {
		return parameters;
	}
	public String getRawURI() {
		return rawURI;
	}
	public String getRequestExtension() {
		return requestExtension;
	}
	/**
	 * Omits rawURI and requestExtension. Resource "a.b", operation "list" and parameters ["1",
	 * "2"] give "{URI: [resourceIdentifier: a.b, operationIdentifier: list, parameters: [1, 2]]}".
	 * A null parameters list throws NullPointerException.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb
			.append("{URI: ")
			.append("[resourceIdentifier: ")
			.append(this.getResourceIdentifier())
			.append(", operationIdentifier: ")
			.append(this.getOperationIdentifier())
			.append(", parameters: [");
		Iterator<String> parametersIterator = this.getParameters().iterator();
		while (parametersIterator.hasNext()) {
			String parameter = parametersIterator.next();
			sb.append(parameter);
			if(parametersIterator.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("]]}");
		return sb.toString();
	}
}
