/*
 * Symmetric encryption helpers: generateKey makes a key, encrypt turns bytes or UTF-8 text into
 * Base64 text, and decrypt reverses it with the same key. Every path goes through doFinal and
 * reports cipher failures as SecurityAssertionException. The class holds no state, so the single
 * shared instance serves every session, each one passing its own key.
 */
package br.com.privenex.restinpeace.security;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

/**
 * AES encryption with a per-session key. The encrypted text is URL-safe Base64, so it can be
 * written unchanged in a URL, a form field name or an XML attribute.
 */
public class CryptographyUtility {

	private static final String ALGORITHM = "AES";
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	private static final CryptographyUtility instance = new CryptographyUtility();

	public static CryptographyUtility getInstance() {
		return instance;
	}

	public SecretKey generateKey() {
		try {
			return KeyGenerator.getInstance(ALGORITHM).generateKey();
		} catch (GeneralSecurityException e) {
			throw new SecurityAssertionException(e);
		}
	}

	public String encrypt(SecretKey key, byte[] bytes) {
		// URL-safe Base64 uses '-' and '_' and no '=' padding; decodeBase64 below reads that
		// alphabet as well.
		return Base64.encodeBase64URLSafeString(doFinal(Cipher.ENCRYPT_MODE, key, bytes));
	}

	public String encrypt(SecretKey key, String text) {
		return encrypt(key, text.getBytes(DEFAULT_CHARSET));
	}

	public byte[] decrypt(SecretKey key, String text) {
		return doFinal(Cipher.DECRYPT_MODE, key, Base64.decodeBase64(text));
	}

	public String decryptToString(SecretKey key, String text) {
		return new String(decrypt(key, text), DEFAULT_CHARSET);
	}

	private byte[] doFinal(int mode, SecretKey key, byte[] bytes) {
		try {
			// A fresh Cipher on each call, since a Cipher instance keeps state and would otherwise
			// be shared across concurrent requests.
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, key);
			return cipher.doFinal(bytes);
		} catch (GeneralSecurityException e) {
			// Failures such as a wrong key or altered text, found when doFinal checks the padding,
			// become the unchecked SecurityAssertionException.
			throw new SecurityAssertionException(e);
		}
	}
}
