/*
 * Holds regular-expression rules, for one property of one resource, that decide which binding
 * expressions may be bound; any other expression is rejected with BindingNotAllowedException.
 * Patterns are compiled when added, so a malformed expression fails at registration rather than
 * during validation.
 */
package br.com.privenex.restinpeace.security;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BindingPermissions {

	private List<Pattern> allowedExpressionPatterns = new ArrayList<Pattern>();
	private List<Pattern> disallowedExpressionPatterns = new ArrayList<Pattern>();

	protected final String property;
	protected final String resourceIdentifier;

	public BindingPermissions(String resourceIdentifier, String property) {
		this.resourceIdentifier = resourceIdentifier;
		this.property = property;
	}

	public void allow(String expression) {
		allowedExpressionPatterns.add(Pattern.compile(expression));
	}

	public void allowAll() {
		allowedExpressionPatterns.add(Pattern.compile(".*"));
	}

	public void disallow(String expression) {
		disallowedExpressionPatterns.add(Pattern.compile(expression));
	}

	/**
	 * When any allow pattern exists, disallow patterns are ignored and the expression must fully
	 * match one allow pattern. For example, after allow("name|age"), "name" passes and "email"
	 * throws. With no patterns at all, every expression passes.
	 */
	public void validateExpression(String expression) {
		if (!allowedExpressionPatterns.isEmpty()) {
			for (Pattern allowedPattern : allowedExpressionPatterns) {
				if (allowedPattern.matcher(expression).matches()) {
					return;
				}
			}
			throw new BindingNotAllowedException(resourceIdentifier, property, expression);
		} else if (!disallowedExpressionPatterns.isEmpty()) {
			for (Pattern disallowedPattern : disallowedExpressionPatterns) {
				if (disallowedPattern.matcher(expression).matches()) {
					throw new BindingNotAllowedException(resourceIdentifier, property, expression);
				}
			}
		}
	}

	public boolean hasExpressions() {
		return !allowedExpressionPatterns.isEmpty() || !disallowedExpressionPatterns.isEmpty();
	}

}
