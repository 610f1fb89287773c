/*
 * Injects fields annotated with EJB by looking up the annotation's name in JNDI, using a new
 * InitialContext for each field. Any other annotation yields null and leaves the field alone.
 */
package br.com.privenex.restinpeace;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import javax.ejb.EJB;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inject EJB.
 */
public class EJBInjectionFilter extends AbstractDependencyInjectionFilter {

	private static final Logger logger = LoggerFactory.getLogger(EJBInjectionFilter.class);

	@Override
	protected Object getObjectFor(Field field, Annotation annotation, RequestContext ctx) {
		if (annotation.annotationType().equals(EJB.class)) {
			try {
				InitialContext itx = new InitialContext();
				String name = ((EJB) annotation).name();
				
				// An empty name has no lookup rule here, so it fails with
				// DependencyInjectionException, as does any NamingException from the lookup.
				if (name == null || name.isEmpty()) {
					throw new DependencyInjectionException("This issue is not implemented because the EJB spec does not defines a common way for binding JNDI names.");
				} else { // The name contains the JNDI name.
					logger.debug("EJB Lookup {}.", name);
					return itx.lookup(name);
				}
			} catch (NamingException e) {
				throw new DependencyInjectionException(e);
			}
		}
		return null;
	}
}
