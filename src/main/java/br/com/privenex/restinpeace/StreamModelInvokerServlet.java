/*
 * Runs a model method chosen by the request and, for extensions registered as stream extensions,
 * hands it the response output stream to write into. The RequestContext stored by
 * ContextLoaderFilter supplies the model object, operation name, string parameters and extension.
 * When the extension maps to a content type, that type is set and a method whose last parameter is
 * an OutputStream is found by reflection, searching the class and then its superclasses. Otherwise
 * the invoke method runs the operation and its result is stored on the context for later
 * rendering.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Model invoker servlet which sets an OutputStream as the last parameter of the
 * underlying method when it's mapped resource has a extension registered as a
 * stream extension. This way, the target method writes directly in the
 * OutputStream. It works just like a HttpServlet that writes in the response
 * output.
 * 
 */
public class StreamModelInvokerServlet extends ModelInvokerServlet {

	private static Logger logger = LoggerFactory.getLogger(
		StreamModelInvokerServlet.class);

    private static final long serialVersionUID = 4083671014758964147L;

    /**
     * Maps a request extension to the content type sent for streamed output. The default key is
     * ".pdf", with its dot, so a lookup matches only when getRequestExtension returns that same
     * form. Being static, it is filled by init and shared by every instance of this servlet class.
     */
    private static final Map<String, String> streamExtensions = new HashMap<String, String>();

	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		if (HttpServletRequest.class.isInstance(request)) {
			// The context must already be on the request under this attribute; if it is missing,
			// ctx is null and the next line throws NullPointerException.
			RequestContext ctx = (RequestContext) request.getAttribute(
				ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			String extension =
				ctx.getUriDescriptor().getRequestExtension();
			String contentType =
				streamExtensions.get(extension);
			// A null type means the extension is not a stream extension. For example, ".html"
			// falls through to invokeWithoutStream.
			if (contentType != null) {
				// The type is set before the stream is taken and before the method writes, because
				// headers can no longer change once output is committed.
				response.setContentType(contentType);
				invokeAndStream(
					ctx.getModelObject(), 
					ctx.getUriDescriptor().getOperationIdentifier(), 
					ctx.getUriDescriptor().getParameters(), 
					response.getOutputStream());
			} else {
				// The result is only stored here; VelocityResponseHandlerFilter later reads it
				// through getInvocationResult to pick and fill a template.
				invokeWithoutStream(ctx);
			}
		} else {
			throw new UnsupportedOperationException(
				"Non HTTP requests are not supported.");
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// The parent servlet is initialised before any stream extensions are added.
		super.init(config);
        // Subclasses add or replace mappings by overriding initStreamExtensions. Because the map
        // is static, every call to init adds into the same map.
        streamExtensions.putAll(initStreamExtensions());
	}

	protected void invokeWithoutStream(RequestContext ctx) {
		Object result = this.invoke(
			ctx.getModelObject(), 
			ctx.getUriDescriptor().getOperationIdentifier(), 
			ctx.getUriDescriptor().getParameters());
		ctx.setInvocationResult(result);
	}

	/**
	 * Each checked reflection failure is rethrown unchecked as ModelInvocationException. Missing
	 * methods and parameters that cannot be instantiated get messages that say what signature is
	 * expected.
	 */
	protected void invokeAndStream(Object modelObject, String methodName, 
		List<String> parameters, OutputStream outputStream) {
		try {
			Method methodToInvoke = resolveStreamMethod(modelObject, methodName, 
				parameters);
			Object[] objectParameters = checkParameters(parameters, 
				methodToInvoke);
			// The last slot matches the OutputStream parameter that matchStreamMethod requires, as
			// long as the array has one entry per method parameter.
			objectParameters[objectParameters.length - 1] = outputStream;
			invokeStreamMethod(modelObject, methodToInvoke, objectParameters);
		} catch (SecurityException e) {
			throw new ModelInvocationException(e);
		} catch (NoSuchMethodException e) {
			throw new ModelInvocationException("Method that streams the " +
					"response not found. Make sure that the method has it's " +
					"last parameter of type java.io.OutputStream.", e);
		} catch (IllegalArgumentException e) {
			throw new ModelInvocationException(e);
		} catch (IllegalAccessException e) {
			throw new ModelInvocationException(e);
		} catch (InvocationTargetException e) {
			throw new ModelInvocationException(e);
		} catch (InstantiationException e) {
			throw new ModelInvocationException("Could not instantiate a " +
				"parameter of method \"" + methodName + "\". Make sure that " +
				"the method receives only primitive wrapper types.", e);
		}
	}

	/**
	 * The returned value is ignored by invokeAndStream; the response body is whatever the method
	 * writes to the stream.
	 */
	protected Object invokeStreamMethod(Object modelObject, 
		Method methodToInvoke, Object[] objectParameters) 
			throws IllegalAccessException, InvocationTargetException {
		logger.debug("Invoked resource (stream): {}.{}", 
			modelObject.getClass().getSimpleName(), methodToInvoke.getName());
		return methodToInvoke.invoke(modelObject, objectParameters);
	}

	protected Method resolveStreamMethod(Object modelObject, String methodName, 
			List<String> parameters) throws NoSuchMethodException {
		// A method in the model's own class wins over one in a superclass, because the search
		// starts at the runtime class.
		Method methodToInvoke = findStreamMethod(modelObject.getClass(), 
			methodName, parameters);
		if(methodToInvoke == null) {
			throw new NoSuchMethodException("Method '" + methodName + 
				"' not found for class " + modelObject.getClass().getName() + 
				".");
		}
		return methodToInvoke;
	}

	/**
	 * The search scans declared methods of any visibility, then recurses into the superclass. It
	 * ends with null once getSuperclass returns null, after Object.
	 */
	protected Method findStreamMethod(Class<?> clazz, String methodName, 
			List<String> parameters) {
		if(clazz == null) {
			return null;
		}
		Method methodToInvoke = null;
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			if(matchStreamMethod(method, methodName, parameters)) {
				methodToInvoke = method;
				break;
			}
		}
		if(methodToInvoke != null) {
			return methodToInvoke;
		}
		return findStreamMethod(clazz.getSuperclass(), methodName, parameters);
	}

	/**
	 * Only the name, the parameter count and the exact last type are checked. For example,
	 * parameters ["42", "x"] match report(Integer, String, OutputStream), since 3 equals 2 + 1. A
	 * last parameter declared as a subtype such as ByteArrayOutputStream does not match.
	 */
	protected boolean matchStreamMethod(Method method, String methodName,
			List<String> parameters) {
		return method.getName().equals(methodName) 
				&& method.getParameterTypes().length == parameters.size() + 1
				&& method.getParameterTypes()
					[method.getParameterTypes().length - 1]
							.equals(OutputStream.class);
	}

    /**
     * Returns a new map on each call, holding only the ".pdf" entry, so an override can extend it
     * or replace it.
     */
    protected Map<String, String> initStreamExtensions() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(".pdf", "application/pdf");
        return hashMap;
    }
}
