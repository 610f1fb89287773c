/*
 * Collects the fields of a class by walking its superclass chain.
 */
package br.com.privenex.restinpeace;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers used by the dependency injection filters.
 */
public class ReflectionUtils {

	/**
	 * Returns the declared fields of the class and of each of its superclasses, the class's own
	 * fields first.
	 */
	public static List<Field> getFieldsFromClassAndSuperclasses(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields includes private fields but not inherited ones, hence the walk; it
		// ends after Object, whose superclass is null, and an interface stops after itself.
		while (clazz != null) {
			fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
			clazz = clazz.getSuperclass();
		}
		return fields;
	}
}
