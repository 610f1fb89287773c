/*
 * Calls a public method on the request's model object by reflection and stores its return value on
 * the RequestContext. The method name and string arguments come from the context's URI descriptor.
 * resolveMethod finds the method by name and argument count, climbing superclasses and caching
 * hits. checkParameters turns each string into the declared parameter type through that type's
 * String constructor. invokeMethod then makes the reflective call. The method cache is static, so
 * every instance shares it, and the latest init or setMethodCacheSize replaces it for all.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.cache.LRUSimpleCache;
import br.com.privenex.restinpeace.cache.NullCache;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAVA reflection-based servlet capable of invoking controller methods with the
 * given parameters.
 * 
 */
public class ModelInvokerServlet extends HttpServlet {

	private static final long serialVersionUID = -346310003435019708L;

	private static Logger logger = LoggerFactory.getLogger(ModelInvokerServlet.class);

	public static final int DEFAULT_METHOD_CACHE_SIZE = 1000;

	private static Map<String, Method> methodCache;
	

	@Override
	public void init(ServletConfig config) throws ServletException {
		String methodCacheSizeStr = config
				.getInitParameter("methodCacheSize");
		// An absent or blank value uses DEFAULT_METHOD_CACHE_SIZE of 1000. A non-numeric value
		// throws NumberFormatException.
		if (methodCacheSizeStr != null && !methodCacheSizeStr.trim().isEmpty()) {
			int methodCacheSize = Integer.parseInt(methodCacheSizeStr);
			setMethodCacheSize(methodCacheSize);
		} else {
			setMethodCacheSize(DEFAULT_METHOD_CACHE_SIZE);
		}

		super.init(config);
	}

	public void setMethodCacheSize(int methodCacheSize) {
		logger.info("Method cache size = {}", methodCacheSize);
		// Zero or a negative size installs NullCache, so every lookup scans the class methods
		// again.
		if (methodCacheSize < 1) {
			methodCache = new NullCache<Method>();
		} else {
			methodCache = new LRUSimpleCache<String, Method>(methodCacheSize);
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST are handled identically.
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (HttpServletRequest.class.isInstance(request)) {
			RequestContext ctx = (RequestContext) request
					.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			Object result = invoke(ctx.getModelObject(), ctx
					.getUriDescriptor().getOperationIdentifier(), ctx
					.getUriDescriptor().getParameters());
			// Only the result is recorded. Nothing is written to the response here.
			ctx.setInvocationResult(result);
			return;
		}
		throw new UnsupportedOperationException(
				"Non HTTP requests are not supported.");
	}

	public Object invoke(Object modelObject, String methodName,
			List<String> parameters) {
		try {
			Method methodToInvoke = resolveMethod(modelObject, methodName,
					parameters);
			Object[] objectParameters = checkParameters(parameters,
					methodToInvoke);
			return invokeMethod(modelObject, methodToInvoke, objectParameters);
		} catch (SecurityException e) {
			throw new ModelInvocationException(e);
		} catch (NoSuchMethodException e) {
			logger.info("Method {} not found with the given parameters.",
					methodName);
			return null;
		} catch (IllegalArgumentException e) {
			throw new ModelInvocationException(e);
		} catch (IllegalAccessException e) {
			throw new ModelInvocationException(e);
		} catch (InvocationTargetException e) {
			throw new ModelInvocationException(e);
		} catch (InstantiationException e) {
			// Raised when the parameter type cannot be instantiated, for example an abstract
			// class.
			throw new ModelInvocationException(
					"Could not instantiate a parameter class of method \""
							+ methodName
							+ "\". Make sure that the method receives only primitive types.",
					e);
		}
	}

	protected Object invokeMethod(Object modelObject, Method methodToInvoke,
			Object[] objectParameters) throws IllegalAccessException,
			InvocationTargetException {
		logger.debug("Invoked resource: {}.{}",
				modelObject.getClass().getSimpleName(),
				methodToInvoke.getName());
		return methodToInvoke.invoke(modelObject, objectParameters);
	}

	protected Method resolveMethod(Object modelObject, String methodName,
			List<String> parameters) throws NoSuchMethodException {
		Method methodToInvoke = findMethod(modelObject.getClass(), methodName,
				parameters);
		if (methodToInvoke == null) {
			throw new NoSuchMethodException("Method '" + methodName
					+ "' not found for class "
					+ modelObject.getClass().getName() + ".");
		}
		return methodToInvoke;
	}

	protected Object[] checkParameters(List<String> parameters,
			Method methodToInvoke) throws NoSuchMethodException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException {
		Class<?>[] parameterTypes = methodToInvoke.getParameterTypes();
		int count = 0;
		Object[] objectParameters = new Object[parameterTypes.length];
		// Values are placed by position. matchMethod already guaranteed that the counts match, so
		// count never exceeds the parameter array. A primitive int is mapped to Integer, and new
		// Integer("42") supplies the argument.
		for (String value : parameters) {
			Constructor<?> constructor = ClassUtils.primitiveToWrapper(
					parameterTypes[count]).getConstructor(String.class);
			objectParameters[count] = constructor.newInstance(value);
			count++;
		}
		return objectParameters;
	}

	protected Method findMethod(Class<?> clazz, String methodName,
			List<String> parameters) {
		if (clazz == null) {
			return null;
		}
		Method methodToInvoke = null;
		// The key holds the class name, method name and argument count. For class a.Foo, method
		// "find" and 2 arguments it is "a.Foofind2".
		String cacheKey = generateCacheKey(clazz, methodName, parameters);
		methodToInvoke = methodCache.get(cacheKey);
		if (methodToInvoke != null) {
			return methodToInvoke;
		}
		// Among same-named overloads with equal arity, the first one getDeclaredMethods yields
		// wins. That order is unspecified.
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			if (matchMethod(method, methodName, parameters)) {
				methodToInvoke = method;
				break;
			}
		}
		if (methodToInvoke != null) {
			// A hit is cached under the key of the class where it was found. A lookup that starts
			// from a subclass therefore rescans that subclass before reaching the cached
			// superclass entry.
			methodCache.put(cacheKey, methodToInvoke);
			return methodToInvoke;
		} else {
			// The recursion ends with null after the top class, whose superclass is null.
			return findMethod(clazz.getSuperclass(), methodName, parameters);
		}
	}

	protected boolean matchMethod(Method method, String methodName,
			List<String> parameters) {
		// Parameter types are not compared, only visibility, name and count.
		return Modifier.isPublic(method.getModifiers())
				&& method.getName().equals(methodName)
				&& method.getParameterTypes().length == parameters.size();
	}

	protected String generateCacheKey(Class<?> clazz, String methodName,
			List<String> parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append(clazz.getName());
		sb.append(methodName);
		sb.append(parameters.size());
		return sb.toString();
	}

}
