/*
 * Detects when a session sends a new request while an earlier one is still running, tracked
 * through a session attribute that holds the running request's id. In DiscardNew mode, the
 * default, the newcomer is refused with 403 and the earlier request continues. In DiscardOld mode
 * the newcomer runs and the earlier id goes into a static set; when the earlier request finishes,
 * its buffered output is dropped and a small XML element is sent instead. Requests that are let
 * through run via proceed, which buffers writer output until this outcome is known. init must run
 * first, since it fixes the mode and the attribute name.
 */
package br.com.privenex.restinpeace.security;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicatedRequestFilter implements Filter {

	public enum FilterType {
		/**
		 * The new requests are discarded/ignored.
		 */
		DiscardNew,
		/**
		 * The old requests are discarded/ignored.
		 */
		DiscardOld
	}

	private static final Logger logger = LoggerFactory.getLogger(DuplicatedRequestFilter.class);
	// Shared by all concurrently running requests
	private static final Set<String> toDiscard = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Randomized per filter instance in init, so separately configured instances of this filter
	 * keep separate markers in the same session.
	 */
	private String requestIdSessionAttribute;
	private FilterType filterType;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = ((HttpServletRequest) req);
		HttpSession session = request.getSession();
		HttpServletResponse response = (HttpServletResponse) res;

		// The id comes from the requestId parameter when present; otherwise a random
		// eight-character alphanumeric id is made for this request.
		String requestId = request.getParameter("requestId");
		if (requestId == null) {
			requestId = RandomStringUtils.randomAlphanumeric(8);
		}

		String requestIdOnSession = (String) session.getAttribute(requestIdSessionAttribute);
		// StringUtils.isEmpty treats a missing attribute and an empty string alike, so only a
		// non-empty id counts as a request in progress.
		if (StringUtils.isEmpty(requestIdOnSession) == false) {
			if (filterType == FilterType.DiscardNew) {
				logger.warn("Duplicated request (id: {}) to {} refused.", requestId, request.getRequestURI());

				sendResponseForPreExecutionDiscardedRequest(response, requestId);
				return;
			} else {
				// Trace for DiscardOld: A (id a1) is running when B (id b2) arrives, so a1 is
				// marked here and the attribute becomes b2. When A ends it finds a1 marked and
				// sends the discard element, and its finally leaves b2 in place.
				String requestIdToDiscard = requestIdOnSession;
				toDiscard.add(requestIdToDiscard);

				logger.warn("Marking the request {} for discard.", requestIdToDiscard);
			}
		}

		session.setAttribute(requestIdSessionAttribute, requestId);

		try {
			proceed(chain, request, response, requestId);
		} finally {
			// Cleared also when proceed throws, so that a failed request does not block the session,
			// and only while it is still this request's id, not that of a newer request (DiscardOld).
			if (requestId.equals(session.getAttribute(requestIdSessionAttribute))) {
				session.removeAttribute(requestIdSessionAttribute);
			}
		}
	}

	protected void sendResponseForPreExecutionDiscardedRequest(HttpServletResponse response, String requestId) throws IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	protected void proceed(FilterChain chain, HttpServletRequest request, HttpServletResponse response, String requestId) throws IOException, ServletException {
		ResponseWrapper wrappedResponse = new ResponseWrapper(response);
		try {
			chain.doFilter(request, wrappedResponse);
		} finally {
			// The mark is removed as it is consumed, so each marking discards the id once.
			if (toDiscard.contains(requestId)) {
				logger.warn("Discarding request {}. A new request took its place.", requestId);
				toDiscard.remove(requestId);

				sendResponseForPostExecutionDiscardedRequest(response, requestId);
			} else if (!wrappedResponse.resolveContent().isEmpty()) {
				// Nothing buffered asks for no writer, so a response streamed through
				// getOutputStream ends without error.
				response.getWriter().write(wrappedResponse.resolveContent());
			}
		}
	}

	/**
	 * The id is XML-escaped because it may come straight from the request parameter, where a quote
	 * or ampersand would break the attribute.
	 */
	protected void sendResponseForPostExecutionDiscardedRequest(HttpServletResponse response, String requestId) throws IOException {
		response.getWriter().println("<engine xmlns:hl=\"http://www.holyavenger.org/holyavenger/1.0\" requestId=\"" + StringEscapeUtils.escapeXml(requestId) + "\">\n</engine>");
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		String filterTypeStr = config.getInitParameter("filterType");
		if (filterTypeStr != null) {
			// valueOf is case-sensitive and throws IllegalArgumentException for any name other
			// than DiscardNew or DiscardOld, which makes init fail.
			filterType = FilterType.valueOf(filterTypeStr);
		} else {
			filterType = FilterType.DiscardNew;
		}

		requestIdSessionAttribute = DuplicatedRequestFilter.class.getName() + "." + RandomStringUtils.randomAlphanumeric(5);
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

		/**
		 * Re-reads the buffer on each call; proceed calls it twice after the chain and gets the
		 * same text both times.
		 */
		public String resolveContent() {
			content = writer.toString();
			return content;
		}

	}

}
