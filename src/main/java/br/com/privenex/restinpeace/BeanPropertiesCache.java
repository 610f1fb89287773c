/*
 * Two-level cache of ExpressionBasedJavaBeanProperty objects, keyed first by bean class and then
 * by property expression. Both levels are LRUSimpleCache maps: the outer one is sized by the
 * constructor argument and each inner one by PERCLASS_CACHESIZE.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.lib.reflectionutils.javabean.ExpressionBasedJavaBeanProperty;
import br.com.privenex.restinpeace.cache.LRUSimpleCache;

import java.util.Map;

public class BeanPropertiesCache {
	private static final int PERCLASS_CACHESIZE = 200;
	private Map<Class<?>, Map<String, ExpressionBasedJavaBeanProperty>> cache;

	public BeanPropertiesCache(int cacheSize) {
		this.cache = new LRUSimpleCache<Class<?>, Map<String,ExpressionBasedJavaBeanProperty>>(cacheSize);
	}
	
	public void register(Class<?> clazz, String expression, ExpressionBasedJavaBeanProperty beanProperty) {
		// The per-class map is created on the first registration for that class.
		if (!this.cache.containsKey(clazz)) {
			this.cache.put(clazz, new LRUSimpleCache<String, ExpressionBasedJavaBeanProperty>(PERCLASS_CACHESIZE));
		}
		this.cache.get(clazz).put(expression, beanProperty);
	}
	
	public boolean containsBeanPropertyFor(Class<?> clazz, String expression) {
		return this.cache.containsKey(clazz) && this.cache.get(clazz).containsKey(expression);
	}
	
	public ExpressionBasedJavaBeanProperty getBeanPropertyFor(Class<?> clazz, String expression) {
		// Returns null both for an unknown class and for an unknown expression within a known
		// class.
		Map<String, ExpressionBasedJavaBeanProperty> m = this.cache.get(clazz);
		if (m != null) {
			return m.get(expression);
		}
		return null;
	}
}
