/*
 * Stand-in for the maker's utility library br.com.privenex.lib, which no registry serves. Written
 * from the calls that restinpeace makes on it.
 */
package br.com.privenex.lib.reflectionutils.javabean;

/**
 * Unchecked failure to read or write a JavaBean property.
 */
public class JavaBeanPropertyException extends RuntimeException {

	private static final long serialVersionUID = -2093725590315512644L;

	public JavaBeanPropertyException(Throwable cause) {
		super(cause);
	}
}
