/*
 * Gives every new HTTP session its own value from CryptographyUtility.getInstance().generateKey(),
 * stored under SECRETKEY_SESSION_ATTRIBUTE so later code holding the session can read it back.
 */
package br.com.privenex.restinpeace.security;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionKeyGenerationSessionListener implements HttpSessionListener {

	private static final Logger logger = LoggerFactory.getLogger(SessionKeyGenerationSessionListener.class);

	/**
	 * Prefixing the attribute name with this class's fully qualified name keeps it apart from
	 * other session attributes.
	 */
	public static final String SECRETKEY_SESSION_ATTRIBUTE = SessionKeyGenerationSessionListener.class.getName() + ".secretKey";

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		event.getSession().setAttribute(SECRETKEY_SESSION_ATTRIBUTE, CryptographyUtility.getInstance().generateKey());
		// Only the session id is logged, never the key itself.
		logger.debug("Codification key generated for session {}", event.getSession().getId());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
	}

}
