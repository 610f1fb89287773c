package br.com.privenex.restinpeace.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that holds at most maxSize entries. When it is full, the least recently used entry is
 * dropped to make room for a new one.
 */
public class LRUSimpleCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 6497436372929446711L;

	private final int maxSize;

	public LRUSimpleCache(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}

}
