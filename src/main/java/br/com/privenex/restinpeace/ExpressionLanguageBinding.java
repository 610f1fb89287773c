/*
 * Pairs a braced parameter name with an optional priority order, used to sort the bindings before
 * they run. Bindings with an order come before those without. Ordered ones sort ascending, so
 * orders 2 and 5 compare as 2 - 5 = -3, placing 2 first. Two unordered bindings compare equal.
 */
package br.com.privenex.restinpeace;

import java.io.Serializable;

/**
 * Represents an EL expression/value binding.
 * 
 */
public class ExpressionLanguageBinding implements Serializable,
		Comparable<ExpressionLanguageBinding> {

	private static final long serialVersionUID = -5641839837975846958L;

	/**
	 * null means no priority, which is what the one-argument constructor sets.
	 */
	private final Integer order;
	private final String expression;

	public ExpressionLanguageBinding(String expression) {
		this.expression = expression;
		this.order = null;
	}

	public ExpressionLanguageBinding(String expression, int order) {
		this.expression = expression;
		this.order = order;
	}

	public String getExpression() {
		return expression;
	}

	public Integer getOrder() {
		return order;
	}

	@Override
	public int compareTo(ExpressionLanguageBinding o) {
		// Exactly one side has an order: the unordered side sorts after the ordered one.
		if (order == null ^ o.order == null) {
			return order == null ? 1 : -1;
		}
		if (order == null) {
			return 0;
		}
		return order - o.order;
	}

	@Override
	public String toString() {
		return "{ order = " + order + ", expression = " + expression + "}";
	}

}
