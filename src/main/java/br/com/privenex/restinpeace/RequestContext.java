/*
 * Defines the per-request state shared by the filters and the code they invoke: the request and
 * response, messages, the serializer, the parsed URIDescriptor, the model object, the invocation
 * result, and a registry of objects keyed by resource identifier. RESTURIParsingFilter fills in
 * the URI descriptor, PersistBeansOnSessionFilter loads and saves registry entries around the
 * chain, and SerializationCompressionConfigurationFilter configures the serializer. All of them
 * read the context from the same request attribute.
 */
package br.com.privenex.restinpeace;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class represents a context holder that services one request.
 * 
 */
public interface RequestContext {

	static final String REQUEST_ATTRIBUTE_PREFIX = "holy.avenger.";

	/**
	 * Retrieves the java serializer.
	 * 
	 * @return {@link SerializationUtility}
	 */
	SerializationUtility getSerializationUtility();

	/**
	 * Informs the context, created as result of REST URI parsing, which <code>PrioritaryBinding</code> is associated with the model.
	 * 
	 * @return a <code>Collection</code> of <code>PrioritaryBinding</code>
	 */
	Collection<PrioritaryBinding> getPrioritaryBindings();

	/**
	 * Sets which <code>PrioritaryBinding</code> s must be configured on model.
	 * 
	 * @param prioritaryBindings
	 */
	void setPrioritaryBindings(Collection<PrioritaryBinding> prioritaryBindings);

	/**
	 * Returns the package prefix used to instantiate model accoridng to resource identifier.
	 * 
	 * @return <code>String</code>
	 */
	String getPackagePrefix();

	/**
	 * Sets the package prefix used to instantiate model according to resource identifier.
	 * 
	 * @param packagePrefix - the package prefix
	 */
	void setPackagePrefix(String packagePrefix);

	/**
	 * Returns the model resource build from manager.
	 * 
	 * @return
	 */
	Object getModelObject();

	/**
	 * Sets the model resource according to resource identifier.
	 * 
	 * @param modelObject
	 */
	void setModelObject(Object modelObject);

	/**
	 * Returns the web context request associated with this context.
	 * 
	 * @return <code>HttpServletRequest</code>
	 */
	HttpServletRequest getRequest();

	/**
	 * Returns the web container response associated with this context.
	 * 
	 * @return
	 */
	HttpServletResponse getResponse();

	/**
	 * Returns the message bundle retrieved with <code>Locale</code> associated with this request.
	 * 
	 * @return
	 */
	BundleMessages getBundleMessages();

	/**
	 * Returns the messages retrieved from validation or manager bean methods.
	 * 
	 * @return <code>Messages</code>
	 */
	Messages getMessages();

	/**
	 * Returns the parsed REST URI descriptor.
	 * 
	 * @return <code>URIDescriptor</code>
	 */
	URIDescriptor getUriDescriptor();

	/**
	 * Sets the URI descriptor associated with the REST URI received + request method.
	 * 
	 * @param uriDescriptor
	 */
	void setUriDescriptor(URIDescriptor uriDescriptor);

	/**
	 * Returns all registered objects, including objects loaded from session.
	 * 
	 * @return Collection<Object>
	 */
	Collection<Object> getRegisteredObjects();

	/**
	 * Reverse lookup of putObject: gives the identifier an object was registered under.
	 * PersistBeansOnSessionFilter uses it to name the session attribute, and RequestContextImpl
	 * returns null for an object that was never registered.
	 */
	String getResourceIdentifierFor(Object object);

	/**
	 * Returns a registered object according to its resource identifier.
	 * 
	 * @param resourceIdentifier
	 * @return
	 */
	Object getObject(String resourceIdentifier);

	/**
	 * Registers an object with its resource identifier.
	 * 
	 * @param resourceIdentifier
	 * @param object
	 */
	void putObject(String resourceIdentifier, Object object);

	/**
	 * Sets the return object of manager method invocation, not the model object.
	 * 
	 * @param result
	 */
	void setInvocationResult(Object result);

	/**
	 * Returns the result of manager method invocation.
	 * 
	 * @return <code>Object</code>
	 */
	Object getInvocationResult();

	/**
	 * Returns the id associated with this request context.
	 * 
	 * @return <code>String</code>
	 */
	String getRequestId();
}
