/*
 * Hides form field names, and optionally their values, in generated markup by encrypting them with
 * a per-session SecretKey, then restores them on the next request. doFilter first fetches the key
 * from the session. It then wraps the request so that each parameter whose name starts with "@_"
 * or "@@_" is decrypted and exposed as an extra parameter named "{name}". Next it runs the chain
 * with a buffered response and rewrites each matching <input> tag whose name is written as
 * "@{...}" or "@@{...}" before sending the text. For "@@" fields the value is encrypted together
 * with the name, and the decrypted name must match on return, which ties a value to its field.
 */
package br.com.privenex.restinpeace.security;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.collections.iterators.IteratorEnumeration;

public class FieldChangeControlFilter implements Filter {

	public static final String ENCRYPTED_NAME_PREFIX = "@_";
	public static final String ENCRYPTED_NAME_AND_VALUE_PREFIX = "@@_";
	public static final String ENCRYPTED_NAME_AND_VALUE_SEPARATOR = "@@@!!!@@@";

	/**
	 * These patterns accept only a fixed character set, so an <input> tag or value holding other
	 * characters, such as a hyphen inside the quotes, is left as it is.
	 */
	private static final Pattern inputPattern = Pattern.compile("<input [ ,\\[\\]0-9{}_\"=.a-zA-Z&@]*[/]?>");
	private static final Pattern nameCodifiedPattern = Pattern.compile("name[ ]*=[ ]*\"@\\{[ ,\\[\\]0-9_.a-zA-Z&]*\\}\"");
	private static final Pattern nameAndValueCodifiedPattern = Pattern.compile("name[ ]*=[ ]*\"@@\\{[ ,\\[\\]0-9_.a-zA-Z&]*\\}\"");
	private static final Pattern valuePattern = Pattern.compile("value[ ]*=[ ]*\"[ ,0-9{}_.a-zA-Z&@]*\"");

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Fetched outside the try blocks, so a missing key surfaces as a plain
		// SecurityAssertionException and is not wrapped.
		SecretKey key = resolveSecretKey(request);

		// Decrypt input request values
		try {
			// Any failure here, including the SecurityAssertionException from the name check, is
			// rethrown wrapped in FieldChangeControlFilterException.
			request = decryptRequestParameters((HttpServletRequest) request, key);
		} catch (Exception e) {
			throw new FieldChangeControlFilterException("Error while decrypting request parameters.", e);
		}

		ResponseWrapper wrapper = new ResponseWrapper((HttpServletResponse) response);

		chain.doFilter(request, wrapper);

		// Encrypt xml response content
		try {
			String xml = wrapper.resolveContent();
			if (xml != null && !xml.trim().isEmpty()) {
				codify(xml, ((HttpServletResponse) response).getWriter(), key);
			}
		} catch (Exception e) {
			throw new FieldChangeControlFilterException("Error while encrypting response content.", e);
		}
	}

	protected HttpServletRequest decryptRequestParameters(HttpServletRequest request, SecretKey key) {
		RequestWrapper wrapper = new RequestWrapper(request);
		Enumeration<String> enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String parameter = enumeration.nextElement().trim();
			// A "@@_" name never starts with "@_", since its second character is '@', so the two
			// branches do not overlap.
			if (parameter.startsWith(ENCRYPTED_NAME_PREFIX)) {
				// Trace: "@_" followed by the ciphertext of "user.name" is stored as
				// "{user.name}", with the submitted value unchanged.
				String newName = parameter.substring(2);
				newName = CryptographyUtility.getInstance().decryptToString(key, newName);
				newName = "{" + newName + "}";
				wrapper.putExtraParameter(newName, request.getParameter(parameter));
			} else if (parameter.startsWith(ENCRYPTED_NAME_AND_VALUE_PREFIX)) {
				String newName = parameter.substring(3);
				newName = CryptographyUtility.getInstance().decryptToString(key, newName);
				String newValue = request.getParameter(parameter);
				newValue = CryptographyUtility.getInstance().decryptToString(key, newValue);

				// The limit -1 keeps a trailing empty part, so a decrypted "age@@@!!!@@@" yields
				// name "age" and value "".
				String[] valueParts = newValue.split(ENCRYPTED_NAME_AND_VALUE_SEPARATOR, -1);
				// A value encrypted for another field carries that field's name, so submitting it
				// under this name fails here.
				if (!newName.equals(valueParts[0])) {
					throw new SecurityAssertionException("Invalid value for input field.");
				}

				newValue = valueParts[1];
				newName = "{" + newName + "}";
				wrapper.putExtraParameter(newName, newValue);
			}
		}
		return wrapper;
	}

	protected SecretKey resolveSecretKey(ServletRequest request) {
		SecretKey key = (SecretKey) ((HttpServletRequest) request).getSession().getAttribute(SessionKeyGenerationSessionListener.SECRETKEY_SESSION_ATTRIBUTE);
		if (key == null) {
			throw new SecurityAssertionException("Secret key not found on user session. Please refer to SessionKeyGenerationSessionListener.");
		}
		return key;
	}

	protected void codify(String xml, PrintWriter writer, SecretKey key) {
		Matcher inputMatcher = inputPattern.matcher(xml);
		while (inputMatcher.find()) {
			Matcher matcher = nameCodifiedPattern.matcher(inputMatcher.group());
			if (matcher.find()) {
				String nameField = matcher.group();

				xml = codifyName(xml, key, inputMatcher, matcher, nameField);
			} else {
				matcher = nameAndValueCodifiedPattern.matcher(inputMatcher.group());
				if (matcher.find()) {
					xml = codifyNameAndValue(xml, key, inputMatcher, matcher);
				}
			}
		}

		writer.write(xml);
	}

	protected String codifyNameAndValue(String xml, SecretKey key, Matcher inputMatcher, Matcher matcher) {
		String nameField = matcher.group();
		String originalNameField = nameField;

		String nameContent = nameField.split("\"")[1];
		String nameToCodify = nameContent.substring(3, nameContent.length() - 1);

		nameField = nameField.replace(nameContent, ENCRYPTED_NAME_AND_VALUE_PREFIX + CryptographyUtility.getInstance().encrypt(key, nameToCodify));

		Matcher valueMatcher = valuePattern.matcher(inputMatcher.group());
		if (valueMatcher.find()) {
			String valueField = valueMatcher.group();
			String originalValueField = valueField;

			// The limit -1 is needed for an empty value: value="" splits into "value=", "" and "",
			// whereas the default limit drops the trailing empties and leaves no index 1.
			String valueToCodify = valueField.split("\"", -1)[1];
			valueField = valueField.replace("\"" + valueToCodify + "\"", "\"" + CryptographyUtility.getInstance().encrypt(key, (nameToCodify + ENCRYPTED_NAME_AND_VALUE_SEPARATOR + valueToCodify)) + "\"");
			// The value is coded inside this field's tag only: other fields may hold the same value.
			String result = replace(xml, inputMatcher.group(), inputMatcher.group().replace(originalValueField, valueField));
			// String.replace rewrites every occurrence of the same name attribute in the document,
			// not only the one in this tag.
			result = replace(result, originalNameField, nameField);
			resetMatcher(inputMatcher, result);
			return result;
		} else {
			// A "@@" field without a value attribute cannot be encrypted; doFilter wraps this
			// exception in another FieldChangeControlFilterException.
			throw new FieldChangeControlFilterException("Codification of name and value required for field '" + nameContent + "' but the field 'value' is not present.");
		}
	}

	protected String codifyName(String xml, SecretKey key, Matcher inputMatcher, Matcher matcher, String nameField) {
		String originalField = nameField;

		String nameContent = nameField.split("\"")[1];
		// Strips "@{" and "}": name="@{user.name}" splits on quotes to "@{user.name}", which gives
		// "user.name", and the attribute becomes name="@_" followed by its ciphertext.
		String nameToCodify = nameContent.substring(2, nameContent.length() - 1);

		nameField = nameField.replace(nameContent, ENCRYPTED_NAME_PREFIX + CryptographyUtility.getInstance().encrypt(key, nameToCodify));
		String result = replace(xml, originalField, nameField);
		resetMatcher(inputMatcher, result);
		return result;
	}

	/**
	 * Matcher offsets refer to the old text, so the end is read before reset. The region then
	 * starts from that offset in the rewritten text, and codify's next find searches from there.
	 */
	protected void resetMatcher(Matcher inputMatcher, String result) {
		int inputMatcherEnd = inputMatcher.end();
		inputMatcher.reset(result);
		inputMatcher.region(inputMatcherEnd, result.length());
	}

	protected String replace(String xml, String originalField, String newField) {
		return xml.replace(originalField, newField);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	private static final class ResponseWrapper extends HttpServletResponseWrapper {

		private String content;
		private StringWriter writer = new StringWriter();
		private PrintWriter print = new PrintWriter(writer);

		public ResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			return print;
		}

		public String resolveContent() {
			content = writer.toString();
			return content;
		}
	}

	private static final class RequestWrapper extends HttpServletRequestWrapper {

		/**
		 * Decrypted parameters, keyed "{name}", which shadow any container parameter of the same
		 * name.
		 */
		private final Map<String, String> extraParameters = new HashMap<String, String>();

		public RequestWrapper(HttpServletRequest request) {
			super(request);
		}

		public void putExtraParameter(String name, String value) {
			this.extraParameters.put(name, value);
		}

		@Override
		public String getParameter(String name) {
			if (extraParameters.containsKey(name)) {
				return extraParameters.get(name);
			} else {
				return super.getParameter(name);
			}
		}

		@Override
		public Map getParameterMap() {
			Map result = new HashMap(super.getParameterMap());
			// Extra entries are given as String[], like container entries.
			for (String name : extraParameters.keySet()) {
				result.put(name, getParameterValues(name));
			}
			return result;
		}

		/**
		 * Built from the merged map, so the names include both the original encrypted parameters
		 * and the decrypted "{name}" entries.
		 */
		public Enumeration getParameterNames() {
			return new IteratorEnumeration(getParameterMap().keySet().iterator());
		}

		@Override
		public String[] getParameterValues(String name) {
			if (extraParameters.containsKey(name)) {
				return new String[] { extraParameters.get(name) };
			} else {
				return super.getParameterValues(name);
			}
		}
	}

}
