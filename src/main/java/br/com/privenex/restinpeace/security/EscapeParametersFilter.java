/*
 * Escapes request parameter values before later filters and servlets read them. doFilter wraps the
 * request so that getParameter, getParameterValues and getParameterMap return values passed
 * through escape for the configured EscapeType, using StringEscapeUtils. init picks the type from
 * the escapeType init parameter and uses HTML when it is missing or blank.
 */
package br.com.privenex.restinpeace.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringEscapeUtils;

public class EscapeParametersFilter implements Filter {

	public static enum EscapeType {
		HTML, XML, Java, JavaScript, SQL
	}

	private EscapeType escapeType;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = new HttpServletRequestWrapper((HttpServletRequest) request) {

			@Override
			public String getParameter(String name) {
				return escape(super.getParameter(name));
			}

			@Override
			public Map getParameterMap() {
				// The container's map is copied first, so the escaped values live only in this new
				// map. Each value, usually a String[], is escaped through escape(Object).
				Map result = new HashMap(super.getParameterMap());
				for (Object key : result.keySet()) {
					result.put(key, escape(result.get(key)));
				}
				return result;
			}

			@Override
			public String[] getParameterValues(String name) {
				return escape(super.getParameterValues(name));
			}

		};

		chain.doFilter(req, response);
	}

	/**
	 * For example, HTML turns "<b>" into "&lt;b&gt;" and SQL turns "O'Neil" into "O''Neil"; a null
	 * value stays null.
	 */
	protected String escape(String value) {
		if (escapeType == EscapeType.HTML) {
			return StringEscapeUtils.escapeHtml(value);
		} else if (escapeType == EscapeType.Java) {
			return StringEscapeUtils.escapeJava(value);
		} else if (escapeType == EscapeType.JavaScript) {
			return StringEscapeUtils.escapeJavaScript(value);
		} else if (escapeType == EscapeType.SQL) {
			return StringEscapeUtils.escapeSql(value);
		} else if (escapeType == EscapeType.XML) {
			return StringEscapeUtils.escapeXml(value);
		} else {
			return value;
		}
	}

	protected String[] escape(String[] value) {
		if (value == null) {
			return null;
		}
		String[] result = new String[value.length];
		for (int i = 0; i < value.length; i++) {
			result[i] = escape(value[i]);
		}
		return result;
	}

	/**
	 * Dispatches on the runtime type, so map values that are either String or String[] get
	 * escaped; anything else passes through unchanged.
	 */
	protected Object escape(Object value) {
		if (String.class.isInstance(value)) {
			return escape((String) value);
		} else if (String[].class.isInstance(value)) {
			return escape((String[]) value);
		}
		return value;
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		String escapeTypeParameter = config.getInitParameter("escapeType");
		if (escapeTypeParameter == null || escapeTypeParameter.trim().equals("")) {
			escapeType = EscapeType.HTML;
		} else {
			// valueOf is case-sensitive, so the parameter must match a constant exactly, such as
			// JavaScript; any other text throws IllegalArgumentException.
			escapeType = EscapeType.valueOf(escapeTypeParameter);
		}
	}

	@Override
	public void destroy() {
	}

	public EscapeType getEscapeType() {
		return escapeType;
	}

	public void setEscapeType(EscapeType escapeType) {
		this.escapeType = escapeType;
	}

}
