/*
 * Renders the response with Velocity templates after the rest of the filter chain has run. For
 * extensions in its response type map, it sets the content type and chooses a template. A String
 * invocation result names the template, tried first as given and then under the package prefix and
 * resource; otherwise the template path is built from the resource and operation. The template
 * context is filled with per-locale formatters and request data. For text/xml output the rendered
 * template can be wrapped in an engine element carrying the request id. The engine, the macro
 * libraries and the wrapping switch are set in init, which must run before requests.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;

public class VelocityResponseHandlerFilter implements Filter {

	/**
	 * A single shared instance, put into every template context as urlFormat.
	 */
	protected static final Formatter utf8UrlFormatter = new URLFormatter();

	protected VelocityEngine engine;

	/**
	 * Template names from the macroLibraries init parameter; handle passes a fresh copy to each
	 * merge.
	 */
	protected List<String> macroLibraries = new ArrayList<String>();
	
	/**
	 * Filled at construction. Keys carry the dot, such as ".xml", to match getRequestExtension.
	 */
	private Map<String, String> extensionsResponseTypeMap =
		this.initResponseTypeMap();

	/**
	 * When the init parameter is absent, init sets this to true.
	 */
	protected boolean surroundWithEngineTag;
	
	/**
	 * Formatter caches keyed by the request locale, shared by concurrent requests. An entry is
	 * filled on first use and then reused.
	 */
	protected Map<Locale, Formatter> currencyFormatters = Collections.synchronizedMap(new HashMap<Locale, Formatter>());
	
	protected Map<Locale, Formatter> dateFormatters = Collections.synchronizedMap(new HashMap<Locale, Formatter>());
	
	protected Map<Locale, Formatter> dateTimeFormatters = Collections.synchronizedMap(new HashMap<Locale, Formatter>());

	private JavaScriptEscapeUtility javaScriptEscapeUtility = new JavaScriptEscapeUtility();
	

	public void destroy() {
		//do nothing
	}

	public void doFilter(ServletRequest request, ServletResponse response,
		FilterChain chain) throws IOException, ServletException {
		// The chain runs first, so the invocation result is on the context before rendering, and
		// the template output is written after anything the chain wrote.
		chain.doFilter(request, response);
		if (HttpServletRequest.class.isInstance(request)) {
			RequestContext ctx = (RequestContext) request.getAttribute(
				ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
			String extension = ctx.getUriDescriptor().getRequestExtension();
			// An unmapped extension, such as ".pdf", leaves the response as the chain left it, so
			// streamed output is not touched.
			String contentType = extensionsResponseTypeMap.get(extension);
			if (contentType != null) {
				response.setContentType(contentType);
				// The type is read back with startsWith because the container may add a charset,
				// as in "text/xml;charset=UTF-8". The before and after calls must stay paired so
				// the engine element is closed.
				if (this.surroundWithEngineTag 
					&& response.getContentType().startsWith("text/xml")) {
					this.putEngineBefore(ctx, response, 
						response.getContentType());
				}
				this.handleResponse(ctx, (HttpServletResponse) response);
				if (this.surroundWithEngineTag 
					&& response.getContentType().startsWith("text/xml")) {
					this.putEngineAfter(response, 
						response.getContentType());
				}
			}
		}
	}

	public void init(FilterConfig config) throws ServletException {
		String surroundWithEngineTag = 
			config.getInitParameter("surroundWithEngineTag");
		if(surroundWithEngineTag != null) {
			// Only "true", in any case, gives true; any other present value gives false.
			this.surroundWithEngineTag = 
				Boolean.parseBoolean(surroundWithEngineTag);
		} else {
			this.surroundWithEngineTag = true;
		}
		String macroLibraries = config.getInitParameter("macroLibraries");
		if(macroLibraries != null) {
			// Entries are trimmed and blanks skipped, so "a.vm, ,b.vm" adds "a.vm" and "b.vm" to
			// the existing list.
			for (String macroLibrary : macroLibraries.split(",")) {
				if(!macroLibrary.trim().isEmpty()) {
					this.macroLibraries.add(macroLibrary.trim());
				}
			}
		}
		try {
			// Any failure while building the engine makes init fail with an unchecked exception.
			engine = this.initVelocityEngine();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public List<String> getMacroLibraries() {
		return macroLibraries;
	}

	public void setMacroLibraries(List<String> macroLibraries) {
		this.macroLibraries = macroLibraries;
	}

	public boolean isSurroundWithEngineTag() {
		return surroundWithEngineTag;
	}

	public void setSurroundWithEngineTag(boolean surroundWithEngineTag) {
		this.surroundWithEngineTag = surroundWithEngineTag;
	}
	
	protected Map<String, String> initResponseTypeMap() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(".xml", "text/xml");
		hashMap.put(".txt", "text/plain");
		hashMap.put(".html", "text/html");
		hashMap.put(".htm", "text/html");
		return hashMap;
	}

	/**
	 * A String result names a template. If that path is not found, it is retried under the package
	 * prefix and resource. If both fail, the first lookup's exception is rethrown. A null or
	 * non-String result uses the naming convention.
	 */
	public void handleResponse(RequestContext ctx, HttpServletResponse response) {
		Object page = ctx.getModelObject();
		if (ctx.getInvocationResult() != null
				&& String.class.isInstance(ctx.getInvocationResult())) {
			try {
				this.handle(ctx, (String) ctx.getInvocationResult(),
						response, page);
			} catch (ResourceNotFoundException e) {
				try {
					this.handle(ctx, this.generateContextURL(ctx,
							(String) ctx.getInvocationResult()), response,
							page);
				} catch (ResourceNotFoundException e2) {
					throw e;
				}
			}
		} else {
			this.handleByConvention(ctx, response, page);
		}
	}
	
	public void handleByConvention(RequestContext ctx, HttpServletResponse response, Object page) {
		String templateFile = this.resolvePathByConvention(
				ctx.getUriDescriptor().getResourceIdentifier(), 
				ctx.getUriDescriptor().getOperationIdentifier());
		this.handle(ctx, templateFile, response, page);
	}

	/**
	 * Each dot in the resource becomes a path level. Resource "admin.user" and operation "list"
	 * give "/admin/user/list.velocity".
	 */
	public String resolvePathByConvention(String resourceIdentifier,
			String operationIdentifier) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder
				.append(this.getClasspathPackageSeparator());
		String[] resourcePaths = resourceIdentifier.split("\\.");
		for (String path : resourcePaths) {
			pathBuilder.append(path);
			pathBuilder.append(this.getClasspathPackageSeparator());
		}
		pathBuilder.append(operationIdentifier);
		pathBuilder.append(".velocity");
		return pathBuilder.toString();
	}

	protected char getClasspathPackageSeparator() {
		return '/';
	}
	
	public void handle(RequestContext ctx,
			String templateURL, HttpServletResponse response,
			Object page) {
		try {
			Template template = engine.getTemplate(templateURL);
			VelocityContext context = new VelocityContext();
			this.populateVelocityContext(ctx, response, context, page);
			ArrayList<String> macroList = new ArrayList<String>(
					this.macroLibraries);
			template.merge(context,
					response.getWriter(), macroList);
		} catch(RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}


	/**
	 * Builds a class path name. Example: prefix "p", resource "r" and template "t.velocity" give
	 * "p/r/t.velocity".
	 */
	protected String generateContextURL(RequestContext ctx, String template) {
		StringBuilder sb = new StringBuilder();
		sb.append(ctx.getPackagePrefix());
		sb.append(".");
		sb.append(ctx.getUriDescriptor().getResourceIdentifier());
		sb.append(".");
		// Dots in the prefix become separators too, so prefix "a.b" and resource "r" give
		// "a/b/r/". The template is appended after the replace, so its own dot is kept.
		return sb.toString().replace('.', this.getClasspathPackageSeparator()) + template;
	}

	protected void populateVelocityContext(RequestContext ctx,
			HttpServletResponse response, VelocityContext context,
			Object page) {
		// The request locale keys all three formatter caches.
		Locale locale = ctx.getRequest().getLocale();
		context.put("dateFormat", this.getDateFormat(ctx, locale));
		context.put("currencyFormat", this.getCurrencyFormat(ctx, locale));
		context.put("dateTimeFormat", this.getDateTimeFormat(ctx, locale));
		context.put("urlFormat", utf8UrlFormatter);
		context.put("escapeUtil", this.javaScriptEscapeUtility);
		context.put("serializationUtil", ctx.getSerializationUtility());
		context.put("resourceIdentifier",
				ctx.getUriDescriptor().getResourceIdentifier());
		context.put("page", page);
		context.put("messages", ctx.getMessages());
		context.put("bundle", ctx.getBundleMessages());
		// When the result was a template path, "object" holds that path string.
		context.put("object", ctx.getInvocationResult());
	}

	/**
	 * Grouped numbers with exactly two decimals and no currency symbol; 1234.5 in Locale.US gives
	 * "1,234.50". One formatter is kept per locale.
	 */
	protected Formatter getCurrencyFormat(RequestContext ctx, Locale locale) {
		if(!this.currencyFormatters.containsKey(locale)) {
			NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setMinimumFractionDigits(2);
			this.currencyFormatters.put(locale, new WrapperFormatter(numberFormat));
		}
		return this.currencyFormatters.get(locale);
	}
	
	protected Formatter getDateFormat(RequestContext ctx, Locale locale) {
		if(!this.dateFormatters.containsKey(locale)) {
			DateFormat dateFormat; 
			// A bundle pattern overrides the locale style. The formatter is cached by locale
			// alone, so the pattern seen at a locale's first request is kept for that locale.
			String pattern = ctx.getBundleMessages().getDateFormat();
			if(pattern != null) {
				dateFormat = new SimpleDateFormat(pattern);
			} else {
				dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
			}
			this.dateFormatters.put(locale, new WrapperFormatter(dateFormat));
		}
		return this.dateFormatters.get(locale);
	}
	
	protected Formatter getDateTimeFormat(RequestContext ctx, Locale locale) {
		if(!this.dateTimeFormatters.containsKey(locale)) {
			DateFormat dateFormat; 
			String datePattern = ctx.getBundleMessages().getDateFormat();
			// Adds a 24-hour time part to the bundle pattern. Example: "dd/MM/yyyy" becomes
			// "dd/MM/yyyy HH:mm".
			String pattern = datePattern != null ? datePattern + " HH:mm" : null;
			if(pattern != null) {
				dateFormat = new SimpleDateFormat(pattern);
			} else {
				// Without a bundle pattern, the locale's SHORT date and SHORT time styles are
				// used.
				dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
			}
			this.dateTimeFormatters.put(locale, new WrapperFormatter(dateFormat));
		}
		return this.dateTimeFormatters.get(locale);
	}

	protected VelocityEngine initVelocityEngine() throws Exception {
		Properties velocityProperties = this.getDefaultProperties();
		Properties opts = this.configureVelocityEngine();
		if(opts != null) {
			// Keys returned by configureVelocityEngine replace the defaults of the same name.
			velocityProperties.putAll(opts);
		}
		return new VelocityEngine(velocityProperties);
	}
	
	private Properties getDefaultProperties() {
		Properties properties = new Properties();
		// Templates are loaded from the classpath, and engine logging is discarded.
		properties.setProperty("resource.loader", "class");
		properties.setProperty("class.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		properties.setProperty("runtime.log.logsystem.class", 
				"org.apache.velocity.runtime.log.NullLogSystem");
		return properties;
	}

	/**
	 * This method is to be extended by other modules and may return extra 
	 * properties for the engine. The default engine will be created without 
	 * opts and without logs.
	 */
	protected Properties configureVelocityEngine() {
		return null;
	}

	protected void putEngineBefore(RequestContext ctx, ServletResponse response, 
		String contentType) {
		// The type is checked again here, so direct callers also write the tag only for XML.
		if (contentType.startsWith("text/xml")) {
			try {
				PrintWriter w = response.getWriter();
				w.write("<engine xmlns:hl=\"http://www.framework.example/ns/1.0\" requestId=\"");
				w.write(ctx.getRequestId());
				w.write("\">\n");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	protected void putEngineAfter(ServletResponse response, String contentType) {
		if (contentType.startsWith("text/xml")) {
			try {
				// Closes the element opened by putEngineBefore, after the template output.
				response.getWriter().write("</engine>");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
