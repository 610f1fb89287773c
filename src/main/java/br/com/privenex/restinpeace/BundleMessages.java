/*
 * Read-only Map view over a ResourceBundle that returns messages with nested ${key} references
 * expanded. A bundle that fails to load is replaced by a NullResourceBundle, and a missing key
 * resolves to the key itself, so lookups never fail on absent text. The formatting overloads pass
 * the expanded message through MessageFormat. Mutating and value-based Map methods throw
 * UnsupportedOperationException.
 */
package br.com.privenex.restinpeace;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleMessages implements Map<String, String> {

	public static final String DATEFORMAT_KEY = "dateFormat";
	public static final String DEFAULT_RESOURCE_BUNDLE_FILE = "messages";
	/**
	 * Matches ${...} only when the inner name holds letters, digits, underscores and dots; any
	 * other text between the braces is left as it is.
	 */
	private static final Pattern internalExpressionPattern = Pattern.compile("\\$\\{[0-9_.a-zA-Z]*\\}");
	/**
	 * Bundle. Inicializado pelo construtor com um default caso as mensagens
	 * não possam ser carregadas.
	 */
	private ResourceBundle bundle;
	private static final Logger log = LoggerFactory.getLogger(BundleMessages.class);

	public BundleMessages(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public BundleMessages(String nome, Locale locale) {
		try {
			this.bundle = ResourceBundle.getBundle(nome, locale);
		} catch (Exception e) {
			log.warn("Could not load resource bundle '" + nome + "'.", e);
			this.bundle = new NullResourceBundle();
		}
	}

	public BundleMessages(Locale locale) {
		try {
			this.bundle = ResourceBundle.getBundle(DEFAULT_RESOURCE_BUNDLE_FILE, locale);
		} catch (Exception e) {
			log.warn("Could not load resource bundle '" + DEFAULT_RESOURCE_BUNDLE_FILE + "'.", e);
			this.bundle = new NullResourceBundle();
		}
	}

	public ResourceBundle getBundle() {
		return this.bundle;
	}

	public String getDateFormat() {
		String dateFormat = get(DATEFORMAT_KEY);
		// The reference comparison works because get returns the very key object it was passed
		// when the entry is missing. So a missing dateFormat entry yields null.
		if (dateFormat == DATEFORMAT_KEY) dateFormat = null;
		return dateFormat;
	}

	public String get(String key) {
		try {
			String msg = this.bundle.getString(key);

			// Msg pode conter ${chave} que deve ser substituido pela mensagem correspondente
			// Faz a substituição recursiva de expressões do tipo ${asd}
			Matcher matcher = internalExpressionPattern.matcher(msg);
			// Each found reference is expanded by a recursive get, and the matcher restarts on the
			// new text. With greeting = "Hi ${user.name}" and user.name = "Bob", the result is "Hi
			// Bob". A reference to a missing key is replaced by the key name, so "${x}" becomes
			// "x".
			while (matcher.find()) {
				String keyExpression = matcher.group();
				String internalKey = keyExpression.substring(2, keyExpression.length() - 1);
				String value = this.get(internalKey);
				// replace swaps every occurrence of the same reference in one step.
				msg = msg.replace(keyExpression, value);
				matcher.reset(msg);
			}

			return msg;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public String get(String key, Object... args) {
		// MessageFormat treats braces and single quotes in the expanded message as pattern syntax,
		// and the args fill {0}, {1} and so on.
		return MessageFormat.format(this.get(key), args);
	}

	public String get(String key, List<Object> args) {
		return this.get(key, args.toArray());
	}

	@Override
	public boolean containsKey(Object key) {
		return bundle.containsKey((String) key);
	}

	@Override
	public String get(Object key) {
		return this.get((String) key);
	}

	@Override
	public boolean isEmpty() {
		return bundle.keySet().isEmpty();
	}

	@Override
	public Set<String> keySet() {
		return bundle.keySet();
	}

	@Override
	public int size() {
		return bundle.keySet().size();
	}

	// *************************************************
	// *************************************************
	// NÃO IMPLEMENTADO

	@Override
	public String put(String key, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String remove(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<java.util.Map.Entry<String, String>> entrySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> values() {
		throw new UnsupportedOperationException();
	}
}
