/*
 * Stand-in for the maker's utility library br.com.privenex.lib, which no registry serves. Written
 * from the calls that restinpeace makes on it.
 */
package br.com.privenex.lib.reflectionutils.javabean;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * A property reached through a dotted JavaBean path such as "address.city", read and written
 * through getters and setters.
 */
public class ExpressionBasedJavaBeanProperty {

	private final String[] path;

	public ExpressionBasedJavaBeanProperty(String expression) {
		this.path = expression.split("\\.");
	}

	public Class<?> getTypeOn(Object bean) {
		Class<?> type = bean.getClass();
		for (String name : path) {
			type = descriptorFor(type, name).getPropertyType();
		}
		return type;
	}

	/**
	 * A null object on the way is created with its no-argument constructor and set on its owner.
	 */
	public void setOn(Object bean, Object value) {
		Object target = bean;
		for (int i = 0; i < path.length - 1; i++) {
			PropertyDescriptor descriptor = descriptorFor(target.getClass(), path[i]);
			Object next = invoke(descriptor.getReadMethod(), target);
			if (next == null) {
				try {
					next = descriptor.getPropertyType().getConstructor().newInstance();
				} catch (Exception e) {
					throw new JavaBeanPropertyException(e);
				}
				invoke(descriptor.getWriteMethod(), target, next);
			}
			target = next;
		}
		invoke(descriptorFor(target.getClass(), path[path.length - 1]).getWriteMethod(), target, value);
	}

	private PropertyDescriptor descriptorFor(Class<?> type, String name) {
		try {
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
				if (descriptor.getName().equals(name)) {
					return descriptor;
				}
			}
		} catch (IntrospectionException e) {
			throw new JavaBeanPropertyException(e);
		}
		throw new JavaBeanPropertyException(new NoSuchFieldException(type.getName() + "." + name));
	}

	private Object invoke(Method method, Object target, Object... arguments) {
		try {
			return method.invoke(target, arguments);
		} catch (Exception e) {
			throw new JavaBeanPropertyException(e);
		}
	}
}
