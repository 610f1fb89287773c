/*
 * Caches BindingPermissions per bean class and property name in two levels of LRUSimpleCache maps,
 * with each inner map limited to PERCLASS_CACHESIZE entries. Lookups never return null. An unknown
 * class, an unknown property or a stored null all give one shared permission on which allowAll was
 * called.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.cache.LRUSimpleCache;
import br.com.privenex.restinpeace.security.BindingPermissions;

import java.util.Map;

public class BindingPermissionsCache {
	private static final int PERCLASS_CACHESIZE = 100;
	private static final BindingPermissions ALLOWALL_PERMISSION = new BindingPermissions("", "");
	private Map<Class<?>, Map<String, BindingPermissions>> cache;
	
	static {
		// allowAll runs once at class load, before any lookup can hand this instance out.
		ALLOWALL_PERMISSION.allowAll();
	}
	
	public BindingPermissionsCache(int cacheSize) {
		this.cache = new LRUSimpleCache<Class<?>, Map<String, BindingPermissions>>(cacheSize);
	}
	
	public void register(Class<?> clazz, String property, BindingPermissions permissions) {
		if (!this.cache.containsKey(clazz)) {
			this.cache.put(clazz, new LRUSimpleCache<String, BindingPermissions>(PERCLASS_CACHESIZE));
		}
		this.cache.get(clazz).put(property, permissions);
	}
	
	public void registerPermissionsUnexistance(Class<?> clazz, String property) {
		// Stores a null value for the property, which getBindingPermissionsFor turns into the
		// allow-all permission.
		this.register(clazz, property, null);
	}
	
	public boolean containsBindingPermissionsFor(Class<?> clazz, String property) {
		return this.cache.containsKey(clazz) && this.cache.get(clazz).containsKey(property);
	}
	
	public BindingPermissions getBindingPermissionsFor(Class<?> clazz, String property) {
		Map<String, BindingPermissions> m = this.cache.get(clazz);
		if (m != null) {
			BindingPermissions p = m.get(property);
			if (p == null) {
				return ALLOWALL_PERMISSION;
			}
			return p;
		}
		return ALLOWALL_PERMISSION;
	}
}
