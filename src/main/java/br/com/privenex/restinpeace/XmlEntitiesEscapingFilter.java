package br.com.privenex.restinpeace;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 
 * Escapes only the &amp; character of the response output.
 */
public class XmlEntitiesEscapingFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {

		// The cast assumes an HTTP response.
		ResponseWrapper wrapper = new ResponseWrapper((HttpServletResponse) response);
		chain.doFilter(request, wrapper);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		//Nothing to initialize
	}

	@Override
	public void destroy() {
		//Nothing to destroy
	}
	
	/**
	 * Only getWriter is wrapped, so output written through getOutputStream passes through
	 * unescaped. The writer is taken on the first getWriter call, so getOutputStream stays usable.
	 */
	private static final class ResponseWrapper extends HttpServletResponseWrapper {

		private PrintWriter print;
		
		public ResponseWrapper(HttpServletResponse response) throws IOException {
			super(response);
		}
		
		@Override
		public PrintWriter getWriter() throws IOException {
			if (print != null) {
				return print;
			}
			print = new PrintWriter(super.getWriter()) {
				
				@Override
				public void write(int c) {
					write(String.valueOf((char) c));
				}
				
				@Override
				public void write(char[] chars, int offset, int length) {
					// Routes char-array writes into the String write, so the replacement happens
					// in one place.
					write(String.valueOf(chars, offset, length));
				}
				
				@Override
				public void write(String text, int offset, int length) {
					
					String original = text.substring(offset, offset + length);
					// Every "&" is replaced, including those already starting an entity, so
					// "&amp;" becomes "&amp;amp;".
					String result = original.replaceAll("&", "&amp;");
					
					// Each "&" adds four characters, and the written length grows to match.
					// Example: "a&b" has length 3 and becomes "a&amp;b" with length 7.
					int lengthChange = result.length() - original.length();
					
					super.write(result, 0, length + lengthChange);
				}
				
			};
			return print;
		}
		
	}

}
