package br.com.privenex.restinpeace;

import java.text.Format;

public class WrapperFormatter implements Formatter {

	private Format format;
	
	public WrapperFormatter(Format format) {
		this.format = format;
	}

	/**
	 * Null and "" both render as "". Other values go to the wrapped Format, which throws
	 * IllegalArgumentException for types it cannot format. Synchronized, since the wrapped Format
	 * is not thread-safe and is shared by concurrent requests.
	 */
	public synchronized String format(Object obj) {
		if(obj == null || String.class.isInstance(obj) && "".equals(obj)) {
			return "";
		} else {
			return format.format(obj);
		}
	}
	
}
