/*
 * Collects, once per class, the properties marked @FirstBinding and caches them as an unmodifiable
 * list of PrioritaryBinding entries, each with priority 0. Annotated fields are gathered first and
 * annotated get/set methods second. Each pass walks from the class up through all its
 * superclasses, so fields always come before methods in the result.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.annotations.FirstBinding;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Retrieves <code>PrioritaryBinding</code> information according to <code>FirstBinding</code> annotation.
 */
public class PrioritaryBindingUtils {

	/**
	 * Keyed by the class itself; entries are never evicted, and the same list instance is returned
	 * on every later call for that class.
	 */
	private static Map<Class<?>, Collection<PrioritaryBinding>> cache = Collections.synchronizedMap(new HashMap<Class<?>, Collection<PrioritaryBinding>>());

	public static Collection<PrioritaryBinding> retrievePrioritaryBindings(Object modelObject) {
		return retrievePrioritaryBindings(modelObject.getClass());
	}

	public static Collection<PrioritaryBinding> retrievePrioritaryBindings(Class<?> clazz) {
		if (!cache.containsKey(clazz)) {
			List<PrioritaryBinding> ret = new ArrayList<PrioritaryBinding>();
			retrieveFieldPrioritaryBindings(clazz, ret);
			retrieveGetSetMethodsPrioritaryBindings(clazz, ret);
			// The list is made read-only because the same instance is handed to every caller for
			// that class.
			ret = Collections.unmodifiableList(ret);
			cache.put(clazz, ret);
		}
		return cache.get(clazz);
	}

	private static void retrieveFieldPrioritaryBindings(Class<?> clazz, List<PrioritaryBinding> ret) {
		do {
			if (clazz != null) {
				for (Field field : clazz.getDeclaredFields()) {
					FirstBinding annotation = field.getAnnotation(FirstBinding.class);
					if (annotation != null) {
						PrioritaryBinding prioritaryBinding = new PrioritaryBinding(field.getName(), 0);
						ret.add(prioritaryBinding);
					}
				}
			}
			clazz = clazz.getSuperclass();
		} while (clazz != null);
	}

	private static void retrieveGetSetMethodsPrioritaryBindings(Class<?> clazz, List<PrioritaryBinding> ret) {
		do {
			if (clazz != null) {
				for (Method method : clazz.getDeclaredMethods()) {
					String name = method.getName();
					String regex = "[sg]et(.*)";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(name);
					if (matcher.matches()) {
						FirstBinding annotation = method.getAnnotation(FirstBinding.class);
						if (annotation != null) {
							// The property name is the text after get or set with its first
							// character lower-cased, so getUserName and setUserName both give
							// userName. A property annotated on both its getter and its setter
							// produces two entries.
							StringBuilder property = new StringBuilder(matcher.group(1));
							property.setCharAt(0, Character.toLowerCase(property.charAt(0)));
							PrioritaryBinding prioritaryBinding = new PrioritaryBinding(property.toString(), 0);
							ret.add(prioritaryBinding);
						}
					}
				}
			}
			clazz = clazz.getSuperclass();
		} while (clazz != null);
	}
}
