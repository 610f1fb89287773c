/*
 * Stand-in for the maker's utility library br.com.privenex.lib, which no registry serves. Written
 * from the calls that restinpeace makes on it.
 */
package br.com.privenex.lib.parseutils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses dates with the pattern registered for the locale, else with the locale's short date
 * format.
 */
public class DateReferenceParser extends ReferenceParser {

	private final Map<Locale, String> patterns = Collections.synchronizedMap(new HashMap<Locale, String>());

	public DateReferenceParser() {
		super(Date.class);
	}

	public void registerPatternFor(Locale locale, String pattern) {
		patterns.put(locale, pattern);
	}

	@Override
	public Object parse(String value, Locale locale) {
		String pattern = patterns.get(locale);
		DateFormat format = pattern != null ? new SimpleDateFormat(pattern, locale) : DateFormat.getDateInstance(DateFormat.SHORT, locale);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Could not parse '" + value + "' to a date.", e);
		}
	}
}
