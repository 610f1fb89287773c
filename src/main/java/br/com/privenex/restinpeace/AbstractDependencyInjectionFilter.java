/*
 * Fills annotated fields of every object registered on the request's RequestContext. doFilter
 * walks the registered objects and calls executeInjections on each. executeInjections scans every
 * field of the object's class and its superclasses, and for each annotation asks the subclass's
 * getObjectFor for a value to assign. ContextLoaderFilter must run earlier in the chain.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractDependencyInjectionFilter implements Filter {
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (HttpServletRequest.class.isInstance(request)) {
			RequestContext ctx = (RequestContext) request.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			// Iterates over a copy, so the loop is unaffected when injections change the context's
			// registered objects.
			for (Object object : new ArrayList<Object>(ctx.getRegisteredObjects())) {
				executeInjections(object, ctx);
			}
		}
		chain.doFilter(request, response);
	}

	/**
	 * Public so that getObjectFor implementations can call it to inject into objects they create
	 * themselves.
	 */
	public void executeInjections(final Object object, final RequestContext ctx) {
		List<Field> fields = ReflectionUtils.getFieldsFromClassAndSuperclasses(object.getClass());
		for (final Field field : fields) {
			Annotation[] annotations = field.getDeclaredAnnotations();
			for (final Annotation annotation : annotations) {
				AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							Object objectToInject = getObjectFor(field, annotation, ctx);
							// A null result means the annotation is not handled, and the field
							// keeps its current value. With several annotations on one field, the
							// last one that yields a value wins.
							if (objectToInject != null) {
								field.setAccessible(true);
								field.set(object, objectToInject);
							}
							return null;
						} catch (IllegalArgumentException e) {
							throw new DependencyInjectionException(object.getClass().getName(), field.getName(), annotation.getClass().getName(), e);
						} catch (IllegalAccessException e) {
							throw new DependencyInjectionException(object.getClass().getName(), field.getName(), annotation.getClass().getName(), e);
						}
					}
				});
			}
		}
	}

	public void init(FilterConfig config) throws ServletException {
	}

	/**
	 * Implement to return the object for the provided 'annotation' and 'field'.
	 * @param field
	 * @param annotation
	 * @param ctx
	 * @return
	 */
	protected abstract Object getObjectFor(Field field, Annotation annotation, RequestContext ctx);
}
