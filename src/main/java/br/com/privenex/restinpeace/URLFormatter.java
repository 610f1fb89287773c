/*
 * Formatter that turns the toString of a value into UTF-8 form encoding.
 */
package br.com.privenex.restinpeace;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value to be used in a URL, with the UTF-8 charset.
 */
public class URLFormatter implements Formatter {

	/**
	 * Null and "" both render as "", as in WrapperFormatter.
	 */
	public String format(Object value) {
		if (value == null || "".equals(value)) {
			return "";
		}
		try {
			// Form encoding: a space becomes "+" and "{" becomes %7B, so "a b" renders as "a+b".
			return URLEncoder.encode(value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The platform always supports UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
	}

}
