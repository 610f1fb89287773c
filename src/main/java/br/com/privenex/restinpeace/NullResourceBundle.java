/*
 * ResourceBundle with no entries, so every lookup is answered as missing.
 */
package br.com.privenex.restinpeace;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Empty bundle used when the message bundle can not be loaded. It holds no key, so
 * BundleMessages answers every key with the key itself.
 */
public class NullResourceBundle extends ResourceBundle {

	@Override
	protected Object handleGetObject(String key) {
		// Returning null here makes ResourceBundle.getObject, after trying any parent bundle,
		// throw MissingResourceException.
		return null;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(Collections.<String> emptyList());
	}

}
