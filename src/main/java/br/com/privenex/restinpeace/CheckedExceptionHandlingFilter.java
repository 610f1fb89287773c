/*
 * Turns checked exceptions from the rest of the filter chain into an error response, while runtime
 * exceptions pass through unchanged. For other exceptions on HTTP requests, a message is looked up
 * in the context's BundleMessages and added as an error to the context's Messages. The messages
 * Velocity template is then rendered as text/xml, optionally wrapped by the inherited engine tag
 * output. The message comes first from the exception's own getBundleMessage and getBundleArguments
 * methods, found by reflection, and otherwise from the bundle entry named after the exception
 * class.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckedExceptionHandlingFilter extends VelocityResponseHandlerFilter {

	private static final Logger logger = LoggerFactory.getLogger(CheckedExceptionHandlingFilter.class);

	private static final String DEFAULT_MESSAGES_TEMPLATEPATH = "/messages.velocity";
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	private String messagesTemplatePath;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} catch (Exception e) {
			// Only IOException and ServletException can be checked here, so those are what reach
			// the rendering below; unchecked exceptions keep propagating to the container.
			if (RuntimeException.class.isInstance(e))
			{
				throw (RuntimeException) e;
			}
			// For a non-HTTP request the checked exception ends here and nothing is written.
			if (HttpServletRequest.class.isInstance(request))
			{
				RequestContext ctx = (RequestContext) request.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);
				String message = this.retrieveBundleMessage(e, ctx.getBundleMessages());
				ctx.getMessages().addError(message);
				// Set before putEngineBefore and putEngineAfter, which receive the content type
				// read back from the response.
				response.setContentType("text/xml");
				if (this.surroundWithEngineTag) {
					putEngineBefore(ctx, response, response.getContentType());
				}
				this.handleMessagesResponse(ctx, (HttpServletResponse) response);
				if (this.surroundWithEngineTag) {
					putEngineAfter(response, response.getContentType());
				}
			}
		}
	}

	protected String retrieveBundleMessage(Exception exception, BundleMessages bundleMessages) {
		String message = this.retrieveMethodBundleMessage(exception, bundleMessages);
		// Null means no usable getBundleMessage result. The class-name lookup then returns either
		// the bundle text or, when that key is missing too, the class name itself.
		if (message == null) {
			message = this.retrieveClassNameBundleMessage(exception, bundleMessages);
		}
		return message;
	}

	protected String retrieveClassNameBundleMessage(Exception exception, BundleMessages bundleMessages) {
		Class<?> clazz = exception.getClass();
		return bundleMessages.get(clazz.getName());
	}

	protected String retrieveMethodBundleMessage(Exception exception, BundleMessages bundleMessages) {
		Class<?> clazz = exception.getClass();
		try {
			Method getBundleMessageMethod = clazz.getMethod("getBundleMessage");
			// Reflection lets any exception type supply a key without a shared interface.
			// getMethod finds only public methods, including inherited ones.
			String bundle = (String) getBundleMessageMethod.invoke(exception, EMPTY_OBJECT_ARRAY);
			Object[] arguments = EMPTY_OBJECT_ARRAY;
			try {
				Method getBundleArgumentsMethod = clazz.getMethod("getBundleArguments");
				arguments = (Object[]) getBundleArgumentsMethod.invoke(exception, EMPTY_OBJECT_ARRAY);
			} catch (ClassCastException e) {
				logger.warn("Could invoke method getBundleArguments() on class " + clazz.getName(), e);
			} catch (NoSuchMethodException e) {
				// only throw warn when the method exists
			} catch (SecurityException e) {
				logger.warn("Could invoke method getBundleArguments() on class " + clazz.getName(), e);
			} catch (IllegalArgumentException e) {
				logger.warn("Could invoke method getBundleArguments() on class " + clazz.getName(), e);
			} catch (IllegalAccessException e) {
				logger.warn("Could invoke method getBundleArguments() on class " + clazz.getName(), e);
			} catch (InvocationTargetException e) {
				logger.warn("Could invoke method getBundleArguments() on class " + clazz.getName(), e);
				// A failure thrown inside getBundleArguments abandons the exception-specific
				// message. The other failures above continue with no arguments.
				return null;
			}
			String message = bundleMessages.get(bundle, arguments);
			// When the key is missing, get returns the key, which formatting normally leaves
			// unchanged, so equality signals a missing entry. For example, an absent
			// "order.locked" gives back "order.locked", and null is returned so that the class
			// name is tried.
			if (!message.equals(bundle)) {
				return message;
			}
		} catch (NoSuchMethodException e) {
			// only throw warn when the method exists
		} catch (ClassCastException e) {
			logger.warn("Could invoke method getBundleMessages() on class " + clazz.getName(), e);
		} catch (SecurityException e) {
			logger.warn("Could invoke method getBundleMessages() on class " + clazz.getName(), e);
		} catch (IllegalArgumentException e) {
			logger.warn("Could invoke method getBundleMessages() on class " + clazz.getName(), e);
		} catch (IllegalAccessException e) {
			logger.warn("Could invoke method getBundleMessages() on class " + clazz.getName(), e);
		} catch (InvocationTargetException e) {
			logger.warn("Could invoke method getBundleMessages() on class " + clazz.getName(), e);
		}
		return null;
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		String messagesTemplatePath = config.getInitParameter("messagesTemplatePath");
		if (messagesTemplatePath != null) {
			this.messagesTemplatePath = messagesTemplatePath.trim();
		} else {
			this.messagesTemplatePath = DEFAULT_MESSAGES_TEMPLATEPATH;
		}
	}

	public void handleMessagesResponse(RequestContext ctx, HttpServletResponse response) {
		try {
			// The template is fetched from the inherited engine on every call rather than kept
			// from init.
			Template template = this.engine.getTemplate(this.messagesTemplatePath);
			VelocityContext context = new VelocityContext();
			this.populateVelocityContext(ctx, response, context, ctx.getModelObject());
			// Any failure, including template loading or writing to the response, is rethrown as a
			// RuntimeException.
			ArrayList<String> macroList = new ArrayList<String>(this.macroLibraries);
			template.merge(context, response.getWriter(), macroList);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getMessagesTemplatePath() {
		return this.messagesTemplatePath;
	}

	public void setMessagesTemplatePath(String messagesTemplatePath) {
		this.messagesTemplatePath = messagesTemplatePath;
	}
}
