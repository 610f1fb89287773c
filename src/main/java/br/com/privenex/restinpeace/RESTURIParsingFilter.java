/*
 * Turns each HTTP request path into a URIDescriptor and stores it on the request's RequestContext
 * before passing the request on. The path is first reduced by stripping the context path and the
 * configured engine mapping. An extension on the last segment is then split off. The leading
 * segments, up to and including the first one that starts with an upper-case letter, form the
 * dotted resource identifier; the next segment is the operation, and any remaining segments become
 * parameters.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet filter is configured with an engine mapping. The mapping is removed from received REST URIs before parsing. This parser creates a URIDescriptor and associates it with the RequestContext.
 * 
 */
public class RESTURIParsingFilter implements Filter {

	private static Logger logger = LoggerFactory.getLogger(RESTURIParsingFilter.class);

	/**
	 * Matches a final segment that ends in a dot followed only by letters, such as 7.json, but not
	 * v1.2.
	 */
	protected static final Pattern extensionMatchingPattern = Pattern.compile(".*\\.[a-zA-Z]+");

	protected String engineMapping;

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (HttpServletRequest.class.isInstance(request)) {
			// The RequestContext must already be on the request, otherwise the next line throws a
			// NullPointerException.
			RequestContext ctx = (RequestContext) request.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			ctx.setUriDescriptor(parseURI((HttpServletRequest) request, (HttpServletResponse) response));
			logger.info("REST request: {}", ctx.getUriDescriptor());
		}
		chain.doFilter(request, response);
	}

	/**
	 * With context path /app and the default engine mapping /, the request URI
	 * /app/sales/Order/save/7.json reduces to sales/Order/save/7.json, which is kept as the raw
	 * URI. The extension .json is cut out, leaving sales/Order/save/7, which gives resource
	 * sales.Order, operation save and parameters [7].
	 */
	protected URIDescriptor parseURI(HttpServletRequest request, HttpServletResponse response) {
		String requestURI = extractRequestURI(request);

		//
		// split URI and extract request extension
		//
		String rawURI = requestURI;
		String[] split = rawURI.split("/");
		String requestExtension = extractExtension(split);
		if (requestExtension != null) {
			int extensionIndex = requestURI.lastIndexOf(requestExtension);
			requestURI = requestURI.substring(0, extensionIndex) + requestURI.substring(extensionIndex + requestExtension.length());
		}

		//
		// set resource identifier
		//
		split = requestURI.split("/");
		List<String> parameters = new ArrayList<String>(Arrays.asList(split));
		String token = parameters.remove(0);
		StringBuilder identifierBuilder = new StringBuilder(token);
		// Lower-case segments are joined as dotted prefix parts until an upper-case one is
		// reached. If no segment starts upper-case, or no segment follows for the operation,
		// remove(0) throws IndexOutOfBoundsException.
		while (!isFirstCharUpperCase(token)) {
			token = parameters.remove(0);
			identifierBuilder.append(".").append(token);
		}
		String resourceIdentifier = identifierBuilder.toString();

		//
		// set operation identifier
		//
		String operationIdentifier = parameters.remove(0);
		return new URIDescriptor(resourceIdentifier, operationIdentifier, parameters, rawURI, requestExtension);
	}

	protected String extractRequestURI(HttpServletRequest request) {
		//
		// Retrieve requestURI and remove contextPath and uriEngine mapping
		//
		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (!contextPath.endsWith("/")) {
			contextPath = contextPath + "/";
		}
		// replaceFirst treats contextPath, and later engineMapping, as regular expressions rather
		// than literal text.
		requestURI = requestURI.replaceFirst(contextPath, "");
		if (!requestURI.startsWith("/")) {
			requestURI = "/" + requestURI;
		}
		requestURI = requestURI.replaceFirst(engineMapping, "");
		return requestURI;
	}

	public void init(FilterConfig config) throws ServletException {
		String engineMapping = config.getInitParameter("engineMapping");
		if (engineMapping != null) {
			this.engineMapping = engineMapping.trim();
		} else {
			this.engineMapping = "/";
		}
		// The mapping is normalized to start and end with a slash, so a configured value of rest
		// becomes /rest/. setEngineMapping stores its argument without this step.
		if (!this.engineMapping.startsWith("/")) {
			this.engineMapping = "/" + this.engineMapping;
		}
		if (!this.engineMapping.endsWith("/")) {
			this.engineMapping = this.engineMapping + "/";
		}
	}

	protected String extractExtension(String[] split) {
		String lastURIElement = split[split.length - 1];
		if (extensionMatchingPattern.matcher(lastURIElement).matches()) {
			return lastURIElement.substring(lastURIElement.lastIndexOf("."), lastURIElement.length());
		}
		return null;
	}

	protected boolean isFirstCharUpperCase(String str) {
		if (str.length() == 0) {
			return false;
		}
		char first = str.charAt(0);
		return Character.isUpperCase(first);
	}

	public String getEngineMapping() {
		return this.engineMapping;
	}

	public void setEngineMapping(String engineMapping) {
		this.engineMapping = engineMapping;
	}
}
