package br.com.privenex.restinpeace.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields must be annotated using this definition in order to have their
 * properties used when binding.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bindable {

	/**
	 * Unqualified simple names of the properties of the annotated field which
	 * binding is allowed.
	 */
	public String[] value() default {};

}
