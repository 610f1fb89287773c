/*
 * Map that stores nothing, so every lookup misses.
 */
package br.com.privenex.restinpeace.cache;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Cache that keeps nothing: every lookup misses. Used when caching is turned off.
 */
public class NullCache<V> extends AbstractMap<String, V> {

	@Override
	public V put(String key, V value) {
		// Discards the value; get and containsKey, which AbstractMap answers by scanning the empty
		// entry set, therefore always miss.
		return null;
	}

	@Override
	public Set<Entry<String, V>> entrySet() {
		return Collections.emptySet();
	}

}
