/*
 * Resolves fields annotated with Inject by their declared type. The type can be the request
 * context itself, its Messages, its request or its BundleMessages. It can also be any class under
 * the context's package prefix, which is taken from the context or else created, registered and
 * itself injected. Other annotations and types yield null, which leaves the field untouched.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.annotations.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class BeansInjectionFilter extends AbstractDependencyInjectionFilter {

	@Override
	protected Object getObjectFor(Field field, Annotation annotation, RequestContext ctx) {
		if (annotation.annotationType().equals(Inject.class)) {
			Class<?> type = field.getType();
			if (type.equals(RequestContext.class)) {
				return ctx;
			} else if (type.equals(Messages.class)) {
				return ctx.getMessages();
			} else if (type.equals(HttpServletRequest.class)) {
				return ctx.getRequest();
			} else if (type.equals(BundleMessages.class)) {
				return ctx.getBundleMessages();
			} else if (type.getName().startsWith(ctx.getPackagePrefix() + ".")) {
				// With prefix "app.model", a field of type app.model.Address gives the identifier
				// "Address", the same key form BeanInstantiationFilter uses.
				String resourceIdentifier = field.getType().getName();
				resourceIdentifier = resourceIdentifier.replaceFirst(ctx.getPackagePrefix() + ".", "");
				Object obj = ctx.getObject(resourceIdentifier);
				if (obj == null) {
					obj = newInstance(ctx.getPackagePrefix(), resourceIdentifier);
					// The object is registered before the recursive injection, so a field that
					// refers back to this type finds the same instance on the context instead of
					// creating another.
					ctx.putObject(resourceIdentifier, obj);
					executeInjections(obj, ctx);
				}
				return obj;
			}
		}
		return null;
	}
	
	protected Object newInstance(String packagePrefix, String resourceIdentifier) throws ObjectNotFoundException {
		try {
			String className = resourceIdentifier;
			if (StringUtils.isNotEmpty(packagePrefix)) {
				className = packagePrefix + "." + className;
			}
			return Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			throw new ObjectNotFoundException(resourceIdentifier, e);
		} catch (IllegalAccessException e) {
			throw new ObjectNotFoundException(resourceIdentifier, e);
		} catch (ClassNotFoundException e) {
			throw new ObjectNotFoundException(resourceIdentifier, e);
		}
	}
}
