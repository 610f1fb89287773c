/*
 * Runs the binding step of the request pipeline. For HTTP requests it takes the RequestContext
 * stored by ContextLoaderFilter and computes prioritary bindings from the context's model object.
 * It stores them on the context and then hands the context to the subclass's executeBindings
 * before continuing the chain.
 */
package br.com.privenex.restinpeace;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBinderFilter implements Filter {
	private static Logger logger = LoggerFactory.getLogger(AbstractBinderFilter.class);

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (HttpServletRequest.class.isInstance(request)) {
			// There is no null check here, so ContextLoaderFilter must run earlier in the chain.
			// The model object is read below, so the filter that sets it must also come before
			// this one.
			RequestContext ctx = (RequestContext) request.getAttribute(ContextLoaderFilter.CONTEXT_REQUEST_ATTRIBUTE);

			logger.info("Initiating binding execution.");
			Collection<PrioritaryBinding> prioritaryBindings = PrioritaryBindingUtils.retrievePrioritaryBindings(ctx.getModelObject());
			ctx.setPrioritaryBindings(prioritaryBindings);
			executeBindings(ctx);
			logger.info("Binding execution finalized.");
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig config) throws ServletException {
	}
	
	/**
	 * Template method that executes bindings.
	 * @param ctx
	 */
	protected abstract void executeBindings(RequestContext ctx);
}
