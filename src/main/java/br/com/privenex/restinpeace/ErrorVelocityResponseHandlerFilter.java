/*
 * Renders an error page when a later filter or servlet throws, so the client gets a
 * template-rendered body instead of the raw exception. doFilter passes the request down the chain
 * and only acts when that call throws. It logs the exception, sets an XML content type, optionally
 * writes the engine wrapper before and after, and merges the error template through
 * handleErrorResponse. init must run first: it sets the template path and logging level, and the
 * superclass init it calls supplies engine and macroLibraries.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.security.SecurityAssertionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that handles errors.
 * 
 */
public class ErrorVelocityResponseHandlerFilter extends VelocityResponseHandlerFilter {

	private static final Logger logger = LoggerFactory
			.getLogger(ErrorVelocityResponseHandlerFilter.class);

	protected static final String DEFAULT_ERROR_TEMPLATEPATH = "/error.velocity";

	private String errorTemplatePath;
	private boolean logAsError;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} catch (SecurityAssertionException e) {
			throw e;
		} catch (Exception e) {
			// logAsError is true unless the init parameter says otherwise, so by default every
			// caught exception is logged at error level.
			if (logAsError) {
				logger.error("Exception caught", e);
			} else {
				logger.debug("Exception caught", e);
			}
			// The RequestContext is read from the request attribute that ContextLoaderFilter's
			// constant names. For a non-HTTP request the exception is only logged and nothing is
			// written.
			if (HttpServletRequest.class.isInstance(request)) {
				RequestContext ctx = (RequestContext) request
						.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
				// The content type is set before putEngineBefore, which is passed
				// response.getContentType() and so sees "text/xml".
				response.setContentType("text/xml");
				if (surroundWithEngineTag) {
					putEngineBefore(ctx, response, response.getContentType());
				}
				handleErrorResponse(ctx, (HttpServletResponse) response, e);
				if (surroundWithEngineTag) {
					putEngineAfter(response, response.getContentType());
				}
			}
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		// A missing parameter falls back to DEFAULT_ERROR_TEMPLATEPATH. A given one is trimmed, so
		// "  /err.velocity " becomes "/err.velocity".
		String errorTemplatePath = config.getInitParameter("errorTemplatePath");
		if (errorTemplatePath != null) {
			this.errorTemplatePath = errorTemplatePath.trim();
		} else {
			this.errorTemplatePath = DEFAULT_ERROR_TEMPLATEPATH;
		}
		String logAsError = config.getInitParameter("logAsError");
		if (logAsError != null) {
			// parseBoolean yields true only for "true" in any case, so any other present value,
			// such as "yes", turns error-level logging off.
			this.logAsError = Boolean.parseBoolean(logAsError);
		} else {
			this.logAsError = true;
		}
	}

	public void handleErrorResponse(RequestContext ctx,
			HttpServletResponse response, Throwable error) {
		try {
			Template template = engine.getTemplate(this.errorTemplatePath);

			VelocityContext context = new VelocityContext();

			// The superclass fills the context from the model object first, so "error", "date" and
			// "dateTool" below replace any entries of the same names.
			this.populateVelocityContext(ctx, response, context,
					ctx.getModelObject());

			context.put("error", error);
			context.put("date", new Date());
			context.put("dateTool", new DateTool());

			// The macro libraries are copied into a fresh ArrayList on each call and passed to
			// merge.
			ArrayList<String> macroList = new ArrayList<String>(
					macroLibraries);
			template.merge(context, response.getWriter(), macroList);
		} catch (Exception e) {
			// Any template lookup or merge failure is rethrown unchecked and escapes doFilter.
			throw new RuntimeException(e);
		}
	}

	public String getErrorTemplatePath() {
		return errorTemplatePath;
	}

	public void setErrorTemplatePath(String errorTemplatePath) {
		this.errorTemplatePath = errorTemplatePath;
	}

	public boolean logAsError() {
		return logAsError;
	}

	public void setLogAsError(boolean logAsError) {
		this.logAsError = logAsError;
	}

}
