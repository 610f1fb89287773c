/*
 * Creates or reuses the resource object named on the request URI and makes it the model object of
 * the request's RequestContext. The identifier from the context's URIDescriptor is first looked up
 * on the context. When it is absent, the class named by packagePrefix plus the identifier is
 * instantiated through its no-argument constructor and registered under that identifier. The
 * configured prefix is then copied into the context, where BeansInjectionFilter reads it.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to build new objects (beans) according
 * to the name provided on the URI.
 */
public class BeanInstantiationFilter implements Filter {
	private static Logger logger = LoggerFactory.getLogger(BeanInstantiationFilter.class);
	
	private String packagePrefix;

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (HttpServletRequest.class.isInstance(request)) {
			RequestContext ctx = (RequestContext) request.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			
			URIDescriptor descriptor = ctx.getUriDescriptor();
			loadObject(ctx, descriptor.getResourceIdentifier());
			// Runs after loadObject, so when instantiation throws, the prefix is never set on the
			// context.
			ctx.setPackagePrefix(this.packagePrefix);
		}
		chain.doFilter(request, response);
	}

	/**
	 * Creates and returns a new object for the provided 'resourceIdentifier'.
	 * @param ctx Request context.
	 * @param resourceIdentifier Representation of this object on the URI. 
	 * @throws ObjectNotFoundException Error creating new instance for resourceIdentifier.
	 */
	protected Object loadObject(RequestContext ctx, String resourceIdentifier) throws ObjectNotFoundException {
		// An object already stored under the same identifier is reused instead of creating a
		// second one, and either way it becomes the model object.
		Object object = ctx.getObject(resourceIdentifier);
		if (object == null) {
			object = newInstance(resourceIdentifier);
			ctx.putObject(resourceIdentifier, object);
		} else {
			logger.debug("Object for {} found on request.", resourceIdentifier);
		}
		ctx.setModelObject(object);
		return object;
	}

	private Object newInstance(String resourceIdentifier) throws ObjectNotFoundException {
		try {
			String className = resourceIdentifier;
			// A null or empty prefix leaves the identifier as the whole class name. With prefix
			// "app.model" and identifier "Customer", the class loaded is "app.model.Customer".
			if (StringUtils.isNotEmpty(packagePrefix)) {
				className = packagePrefix + "." + className;
			}
			logger.debug("Creating instance of class {} with the default constructor.", className);
			Object instance = Class.forName(className).newInstance();
			logger.debug("New instance created for resource: {}", resourceIdentifier);
			return instance;
		} catch (InstantiationException e) {
			throw new ObjectNotFoundException(resourceIdentifier, e);
		} catch (IllegalAccessException e) {
			throw new ObjectNotFoundException(resourceIdentifier, e);
		} catch (ClassNotFoundException e) {
			throw new ObjectNotFoundException(resourceIdentifier, e);
		}
	}

	public void init(FilterConfig config) throws ServletException {
		// Null when the init parameter is absent, which newInstance treats the same as no prefix.
		this.packagePrefix = config.getInitParameter("packagePrefix");
		logger.debug("Using packagePrefix: {}", this.packagePrefix);
	}

	public String getPackagePrefix() {
		return packagePrefix;
	}

	public void setPackagePrefix(String packagePrefix) {
		this.packagePrefix = packagePrefix;
	}
}
