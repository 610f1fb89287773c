/*
 * Stand-in for the maker's utility library br.com.privenex.lib, which no registry serves. Written
 * from the calls that restinpeace makes on it.
 */
package br.com.privenex.lib.parseutils;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

/**
 * Parses text to one type, through its static valueOf(String) method or else its String
 * constructor: numbers, booleans, BigDecimal and enums.
 */
public class ReferenceParser {

	private final Class<?> type;

	public ReferenceParser(Class<?> type) {
		this.type = type;
	}

	public Object parse(String value, Locale locale) {
		try {
			try {
				return type.getMethod("valueOf", String.class).invoke(null, value);
			} catch (NoSuchMethodException e) {
				return type.getConstructor(String.class).newInstance(value);
			}
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Could not parse '" + value + "' to " + type.getName() + ".", e.getTargetException());
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse '" + value + "' to " + type.getName() + ".", e);
		}
	}
}
