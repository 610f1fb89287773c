/*
 * Holds one request's state in plain fields and keeps registered objects in a bidirectional map,
 * so an object can be found from its identifier and its identifier found from the object. The
 * constructors use protected factory methods, which subclasses can override, to build the bundle
 * messages from the request locale, an empty Messages, a SerializationUtility tied to the
 * request's session, and a request id.
 */
package br.com.privenex.restinpeace;

import java.util.Collection;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.RandomStringUtils;

public class RequestContextImpl implements RequestContext {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final BundleMessages bundleMessages;
	private final Messages messages;
	private URIDescriptor uriDescriptor;
	private Object modelObject;
	private String packagePrefix;
	private Collection<PrioritaryBinding> prioritaryBindings;
	private SerializationUtility serializationUtility;
	private Object invocationResult;
	private String requestId;
	/**
	 * A DualHashBidiMap keeps both keys and values unique. Registering an object that is already
	 * present under another identifier drops the older identifier, and reusing an identifier
	 * replaces its previous object.
	 */
	private BidiMap registeredObjects = new DualHashBidiMap();

	public RequestContextImpl(HttpServletRequest request, HttpServletResponse response, String bundleName) {
		this.request = request;
		this.response = response;
		// These factory methods run while the constructor is executing, so an override in a
		// subclass sees that subclass's own fields not yet initialized.
		this.bundleMessages = buildBundleMessages(bundleName, request.getLocale());
		this.messages = buildMessages();
		this.serializationUtility = buildSerializationUtility(request);
		this.requestId = loadRequestId(request);
	}

	public RequestContextImpl(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		// Same as the other constructor, but with the bundle name fixed to messages.
		this.bundleMessages = buildBundleMessages("messages", request.getLocale());
		this.messages = buildMessages();
		this.serializationUtility = buildSerializationUtility(request);
		this.requestId = loadRequestId(request);
	}

	protected String loadRequestId(HttpServletRequest request) {
		// A requestId request parameter is used as given; when it is absent, a random 8-character
		// alphanumeric id is generated instead.
		String requestId = request.getParameter("requestId");
		if (requestId == null) {
			requestId = RandomStringUtils.randomAlphanumeric(8);
		}
		return requestId;
	}

	protected SerializationUtility buildSerializationUtility(HttpServletRequest request) {
		// A new serializer is built for each context, so compression turned on by
		// SerializationCompressionConfigurationFilter applies only to this request's serializer.
		return new SerializationUtility(request);
	}

	protected Messages buildMessages() {
		return new Messages();
	}

	protected BundleMessages buildBundleMessages(String bundleName, Locale locale) {
		return new BundleMessages(bundleName, locale);
	}

	public String getRequestId() {
		return requestId;
	}

	public SerializationUtility getSerializationUtility() {
		return serializationUtility;
	}

	public Collection<PrioritaryBinding> getPrioritaryBindings() {
		return prioritaryBindings;
	}

	public void setPrioritaryBindings(Collection<PrioritaryBinding> prioritaryBindings) {
		this.prioritaryBindings = prioritaryBindings;
	}

	public String getPackagePrefix() {
		return packagePrefix;
	}

	public void setPackagePrefix(String packagePrefix) {
		this.packagePrefix = packagePrefix;
	}

	public Object getModelObject() {
		return modelObject;
	}

	public void setModelObject(Object modelObject) {
		this.modelObject = modelObject;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public BundleMessages getBundleMessages() {
		return bundleMessages;
	}

	public Messages getMessages() {
		return messages;
	}

	public URIDescriptor getUriDescriptor() {
		return uriDescriptor;
	}

	public void setUriDescriptor(URIDescriptor uriDescriptor) {
		this.uriDescriptor = uriDescriptor;
	}

	public Collection<Object> getRegisteredObjects() {
		return registeredObjects.values();
	}

	public String getResourceIdentifierFor(Object object) {
		// Reverse lookup through the bidi map; returns null when the object was never registered.
		return (String) registeredObjects.getKey(object);
	}

	public Object getObject(String resourceIdentifier) {
		return registeredObjects.get(resourceIdentifier);
	}

	public void putObject(String resourceIdentifier, Object object) {
		registeredObjects.put(resourceIdentifier, object);
	}

	public void setInvocationResult(Object result) {
		this.invocationResult = result;
	}

	public Object getInvocationResult() {
		return invocationResult;
	}

}
