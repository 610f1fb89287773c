/*
 * Stand-in for the maker's utility library br.com.privenex.lib, which no registry serves. Written
 * from the calls that restinpeace makes on it.
 */
package br.com.privenex.lib.parseutils;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.ClassUtils;

/**
 * Turns request values (a String, a String[] for repeated parameters, or null) into the type of
 * the property they are bound to.
 */
public class Parser {

	private static final Parser instance = new Parser();

	private final DateReferenceParser dateParser = new DateReferenceParser();

	public static Parser getInstance() {
		return instance;
	}

	/**
	 * A String[] fills an array type element by element; for any other type its first value is
	 * taken. A blank String gives null, except for a String property.
	 */
	public Object parseToType(Object value, Class<?> type, Locale locale) {
		if (String[].class.isInstance(value)) {
			String[] values = (String[]) value;
			if (!type.isArray()) {
				return values.length == 0 ? null : parseToType(values[0], type, locale);
			}
			Object array = Array.newInstance(type.getComponentType(), values.length);
			for (int i = 0; i < values.length; i++) {
				Array.set(array, i, parseToType(values[i], type.getComponentType(), locale));
			}
			return array;
		}
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type.isArray()) {
			return parseToType(new String[] { value.toString() }, type, locale);
		}
		String text = value.toString().trim();
		if (text.length() == 0) {
			return null;
		}
		return getReferenceParserFor(type).parse(text, locale);
	}

	public ReferenceParser getReferenceParserFor(Class<?> type) {
		if (Date.class.equals(type)) {
			return dateParser;
		}
		return new ReferenceParser(ClassUtils.primitiveToWrapper(type));
	}
}
