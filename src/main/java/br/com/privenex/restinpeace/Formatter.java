/*
 * Contract for turning an arbitrary value into its String form.
 */
package br.com.privenex.restinpeace;

/**
 * Formats an object to a String.
 * 
 */
public interface Formatter {

	public String format(Object value);

}
