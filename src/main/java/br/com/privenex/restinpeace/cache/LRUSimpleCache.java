/*
 * LinkedHashMap kept in access order and trimmed after each insertion to a fixed size.
 */
package br.com.privenex.restinpeace.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that holds at most maxSize entries. When it is full, the least recently used entry is
 * dropped to make room for a new one. Each get reorders the entries, so get, put and containsKey
 * are synchronized for caches that concurrent requests share.
 */
public class LRUSimpleCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 6497436372929446711L;

	private final int maxSize;

	public LRUSimpleCache(int maxSize) {
		// 16 and 0.75 are the usual initial capacity and load factor; true orders entries by
		// access, so a get moves its entry to the end and the head is the least recently used.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Called by put after inserting: with maxSize 2, a third key makes size 3 and the head is
		// dropped; with maxSize 0 every new entry is dropped at once.
		return size() > maxSize;
	}

}
