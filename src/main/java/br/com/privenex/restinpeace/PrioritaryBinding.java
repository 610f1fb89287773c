/*
 * Immutable pair of a property name and the position it takes among the bindings run first; both
 * values are set once in the constructor.
 */
package br.com.privenex.restinpeace;

/**
 * A model property whose bindings are executed before the others, in the given order.
 * 
 */
public class PrioritaryBinding {

	private final String field;
	private final int order;

	public PrioritaryBinding(String field, int order) {
		this.field = field;
		this.order = order;
	}

	public String getField() {
		return field;
	}

	public int getOrder() {
		return order;
	}

}
