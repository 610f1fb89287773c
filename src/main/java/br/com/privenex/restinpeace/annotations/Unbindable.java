package br.com.privenex.restinpeace.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields annotated using this definition have the listed properties excluded
 * from binding.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Unbindable {

	/**
	 * Unqualified simple names of the properties of the annotated field which
	 * binding is denied.
	 */
	public String[] value() default {};

}
