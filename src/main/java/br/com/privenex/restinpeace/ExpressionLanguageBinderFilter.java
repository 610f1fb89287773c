/*
 * Binds request parameters whose names are wrapped in braces onto the model object's properties
 * through expression paths. getRequestBindings collects the parameter names and sorts them so the
 * context's prioritary bindings run first. executeBindings then passes each braced name through
 * executeBinding in that order. executeBinding checks field-level permissions, resolves a cached
 * property accessor, converts the raw value with the shared Parser to the property's type using
 * the request locale, and sets it. Two caches of equal size hold permissions and property
 * accessors per class and expression. They are created in init through setCacheSize.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.lib.parseutils.DateReferenceParser;
import br.com.privenex.lib.parseutils.Parser;
import br.com.privenex.lib.parseutils.ReferenceParser;
import br.com.privenex.lib.reflectionutils.javabean.ExpressionBasedJavaBeanProperty;
import br.com.privenex.lib.reflectionutils.javabean.JavaBeanPropertyException;
import br.com.privenex.restinpeace.annotations.Bindable;
import br.com.privenex.restinpeace.annotations.Unbindable;
import br.com.privenex.restinpeace.security.BindingPermissions;
import br.com.privenex.restinpeace.security.SecurityAssertionException;
import br.com.privenex.restinpeace.security.UnbindableBindingPermissions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that binds request parameters to Objects using EL constructs.
 * 
 */
public class ExpressionLanguageBinderFilter extends AbstractBinderFilter {

	private static Logger logger = LoggerFactory.getLogger(ExpressionLanguageBinderFilter.class);

	/**
	 * The match is against the whole name, so "{user.name}" qualifies but "x{user}" or "user" does
	 * not.
	 */
	private final Pattern elPattern = Pattern.compile("[{].*[}]");

	private Parser valueParser;
	private BindingPermissionsCache bindingPermissionsCache;
	private BeanPropertiesCache beanPropertiesCache;

	@Override
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		valueParser = loadValueParser();
		int defaultCacheSize = 1000;
		String defaultCacheSizeStr = config.getInitParameter("cacheSize");
		if (defaultCacheSizeStr != null) {
			// The size defaults to 1000 when "cacheSize" is absent. A non-numeric value throws
			// NumberFormatException during init.
			defaultCacheSize = Integer.parseInt(defaultCacheSizeStr);
		}
		setCacheSize(defaultCacheSize);
	}

	public void setCacheSize(int cacheSize) {
		// Both caches are replaced, so calling this later discards every cached permission and
		// property.
		this.bindingPermissionsCache = new BindingPermissionsCache(cacheSize);
		this.beanPropertiesCache = new BeanPropertiesCache(cacheSize);
	}

	@Override
	protected void executeBindings(RequestContext ctx) {
		List<ExpressionLanguageBinding> bindings = getRequestBindings(ctx);
		for (ExpressionLanguageBinding binding : bindings) {
			String expression = binding.getExpression();
			// Unbraced parameter names are skipped entirely.
			if (this.getElPattern().matcher(expression).matches()) {
				// When the value is an array, i can not assume what the user
				// expects as a result, so i got it as an array.
				Object value = parseValue(ctx.getRequest().getParameterValues(
						expression));
				// Braces are stripped only after the value is read, because the parameter is
				// looked up by its full braced name.
				expression = extractExpressionDefinitionCharacters(expression);
				try {
					logger.debug("Executing binding {}.", expression);
					executeBinding(ctx.getModelObject(), expression, value, ctx);
					logger.debug("Binding {} successfully executed.", expression);
				} catch (SecurityAssertionException e) {
					throw e;
				} catch (Exception e) {
					logger.error("Error while execute binding for expression "
							+ expression + ".", e);
				}
			}
		}
	}

	protected List<ExpressionLanguageBinding> getRequestBindings(
			RequestContext ctx) {
		List<ExpressionLanguageBinding> bindings = new ArrayList<ExpressionLanguageBinding>();
		Enumeration<String> enumeration = ctx
				.getRequest().getParameterNames();
		while (enumeration.hasMoreElements()) {
			String element = enumeration.nextElement();
			element = element.trim();
			ExpressionLanguageBinding binding = null;
			for (PrioritaryBinding prioritaryBinding : ctx
					.getPrioritaryBindings()) {
				// The prioritary field must be the whole first segment. With field "user",
				// "{user}" and "{user.address.city}" match, but "{username}" does not. The first
				// matching prioritary binding supplies the order.
				if (element.matches("\\{" + prioritaryBinding.getField()
						+ "(\\.[^}]+)*}")) {
					binding = new ExpressionLanguageBinding(element,
							prioritaryBinding.getOrder());
					break;
				}
			}
			if (binding == null) {
				binding = new ExpressionLanguageBinding(element);
			}
			bindings.add(binding);
		}
		// ExpressionLanguageBinding.compareTo puts ordered bindings first by ascending order.
		// Collections.sort is stable, so unordered ones keep their enumeration order.
		Collections.sort(bindings);
		return bindings;
	}

	protected Object parseValue(String[] values) {
		// A single value becomes a plain String, no values become null, and two or more stay a
		// String array for the parser to handle.
		Object value = values;
		if (values.length == 1) {
			value = values[0];
		} else if (values.length == 0) {
			value = null;
		}
		return value;
	}

	protected void executeBinding(Object modelObject, String expression,
			Object value, RequestContext ctx)
			throws ExpressionLanguageBindingException {
		// Permissions are checked before anything is built or set, so a rejected expression leaves
		// the model object unchanged.
		verifyBindingPermissions(ctx.getUriDescriptor()
				.getResourceIdentifier(), modelObject.getClass(), expression);

		ExpressionBasedJavaBeanProperty property = buildExpressionBasedJavaBeanProperty(
				modelObject.getClass(), expression);

		Locale locale = ctx.getRequest().getLocale();

		// The date pattern is registered for the request's locale before parsing, so Date
		// properties are parsed with the bundle's format.
		registerDateFormatForLocale(ctx, locale);

		value = this.valueParser.parseToType(value,
				property.getTypeOn(modelObject), locale);

		property.setOn(modelObject, value);
	}

	protected ExpressionBasedJavaBeanProperty buildExpressionBasedJavaBeanProperty(
			Class<?> clazz, String expression) {
		// Accessors are keyed by class and the brace-free expression, so the same path on two
		// model classes gets two entries.
		if (beanPropertiesCache.containsBeanPropertyFor(clazz, expression)) {
			return beanPropertiesCache.getBeanPropertyFor(clazz, expression);
		}
		ExpressionBasedJavaBeanProperty property = new ExpressionBasedJavaBeanProperty(
				expression);
		beanPropertiesCache.register(clazz, expression, property);
		return property;
	}

	protected void verifyBindingPermissions(String resourceIdentifier,
			Class<?> clazz, String expression) {
		BindingPermissions permissions;
		// For "user.address.city" the property is "user" and the sub-expression is "address.city".
		// For "user" the sub-expression is empty.
		String[] expressionParts = expression.split("\\.");
		String property = expressionParts[0];
		String subExpression;
		if (expressionParts.length > 1) {
			// replaceFirst treats the property name as a regex, which matches literally for
			// ordinary Java identifiers.
			subExpression = expression.replaceFirst(property + "\\.", "");
		} else {
			subExpression = "";
		}
		if (!bindingPermissionsCache.containsBindingPermissionsFor(clazz,
				property)) {
			Field field = lookupField(clazz, property);
			// A name that matches no field in the class hierarchy is recorded as absent and passes
			// without any validation.
			if (field == null) {
				bindingPermissionsCache.registerPermissionsUnexistance(clazz,
						property);
				return;
			}
			// The entry is cached per class and property, so once it exists the resourceIdentifier
			// of later calls is no longer used for it.
			permissions = buildBindingPermissionsFor(resourceIdentifier, field);
			this.bindingPermissionsCache
					.register(clazz, property, permissions);
		} else {
			permissions = bindingPermissionsCache.getBindingPermissionsFor(
					clazz, property);
		}
		permissions.validateExpression(subExpression);
	}

	protected BindingPermissions buildBindingPermissionsFor(
			String resourceIdentifier, Field field) {
		BindingPermissions permissions = new BindingPermissions(
				resourceIdentifier, field.getName());
		if (field != null) {
			Unbindable unbindable = field.getAnnotation(Unbindable.class);
			if (unbindable != null) {
				// @Unbindable with values disallows only those sub-expressions. With no values it
				// replaces the permissions with an UnbindableBindingPermissions for the whole
				// field.
				if (unbindable.value().length > 0) {
					for (String expression : unbindable.value()) {
						permissions.disallow(expression);
					}
				} else {
					permissions = new UnbindableBindingPermissions(
							resourceIdentifier, field.getName());
				}
			}
			Bindable bindable = field.getAnnotation(Bindable.class);
			if (bindable != null) {
				// @Bindable with no values allows everything. Otherwise each listed sub-expression
				// is allowed, and this is applied after any @Unbindable handling.
				if (bindable.value().length == 0) {
					permissions.allowAll();
				} else {
					for (String expression : bindable.value()) {
						permissions.allow(expression);
					}
				}
			}
		}
		// When the permissions report no expressions after annotation processing, allowAll is
		// applied as the fallback.
		if (!permissions.hasExpressions()) {
			permissions.allowAll();
		}
		return permissions;
	}

	protected Field lookupField(Class<?> clazz, String propertyName) {
		try {
			// getDeclaredField also finds private fields. On a miss the search climbs the
			// superclasses, and null comes back once the top of the hierarchy has no such field.
			return clazz.getDeclaredField(propertyName);
		} catch (SecurityException e) {
			throw new JavaBeanPropertyException(e);
		} catch (NoSuchFieldException e) {
			if (clazz.getSuperclass() != null) {
				return lookupField(clazz.getSuperclass(), propertyName);
			} else {
				return null;
			}
		}
	}

	protected void registerDateFormatForLocale(RequestContext ctx, Locale locale) {
		ReferenceParser parser = valueParser.getReferenceParserFor(Date.class);
		// Only a DateReferenceParser can take a pattern. Other Date parsers, or a bundle without a
		// date format, leave parsing unchanged.
		if (DateReferenceParser.class.isInstance(parser)) {
			DateReferenceParser dateParser = (DateReferenceParser) parser;
			String pattern = ctx.getBundleMessages().getDateFormat();
			if (pattern != null) {
				dateParser.registerPatternFor(locale, pattern);
			}
		}
	}

	protected String extractExpressionDefinitionCharacters(String expression) {
		// Drops the first and last characters, turning "{user.name}" into "user.name". The name
		// must be at least two characters long, which elPattern guarantees.
		return expression.substring(1, expression.length() - 1);
	}

	public Pattern getElPattern() {
		return elPattern;
	}

	protected Parser loadValueParser() {
		// Subclasses can override this to supply a different Parser, and init calls it once.
		return Parser.getInstance();
	}

}
