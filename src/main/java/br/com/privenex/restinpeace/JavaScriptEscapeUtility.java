/*
 * Escapes a string for JavaScript string literals by delegating to Commons Lang's
 * escapeJavaScript.
 */
package br.com.privenex.restinpeace;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utility class to escape JavaScript strings.
 * 
 */
public class JavaScriptEscapeUtility {

	public String escape(String value) {
		return StringEscapeUtils.escapeJavaScript(value);
	}

}
