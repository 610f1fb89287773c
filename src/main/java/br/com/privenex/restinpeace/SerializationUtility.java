/*
 * Turns a Serializable object into a string and back. The byte layout is an optional UTF-8
 * extraInfo header plus separator, followed by the object's Java serialization, wrapped in a
 * single-entry ZIP stream when compressionLevel is above 0. The whole is encrypted with a
 * SecretKey through CryptographyUtility when a key is present, and Base64-encoded otherwise.
 * unserialize undoes each step in reverse, so both sides need the same key, the same extraInfo,
 * and compression either on or off alike.
 */
package br.com.privenex.restinpeace;

import br.com.privenex.restinpeace.security.CryptographyUtility;
import br.com.privenex.restinpeace.security.SecurityAssertionException;
import br.com.privenex.restinpeace.security.SessionKeyGenerationSessionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class responsible for serializing and unserializing the model objects.
 */
public class SerializationUtility {

	private static final Logger logger = LoggerFactory.getLogger(SerializationUtility.class);

	private static final String UNIQUE_IDENTIFIED_SEPARATOR = "@!@!@";
	private static final byte[] UNIQUE_IDENTIFIED_SEPARATOR_BYTES;
	private static final Base64 base64 = new Base64();
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	static {
		UNIQUE_IDENTIFIED_SEPARATOR_BYTES = UNIQUE_IDENTIFIED_SEPARATOR.getBytes(DEFAULT_CHARSET);
	}

	/**
	 * SecretKey responsible for encrypting and decrypting objects; Obtained from Session if possible.
	 */
	private SecretKey key;

	/**
	 * If this variable is set as greater than 0, compression will be active with this level.
	 */
	private int compressionLevel = -1;

	/**
	 * Verifies if SecretKey is present and builds a SerializationUtility
	 */
	public SerializationUtility(HttpServletRequest request) {
		// getSession() creates a session when none exists. When the session holds nothing under
		// SECRETKEY_SESSION_ATTRIBUTE, the cast yields null and no encryption is used.
		this((SecretKey) request.getSession().getAttribute(SessionKeyGenerationSessionListener.SECRETKEY_SESSION_ATTRIBUTE));
	}

	/**
	 * Creates a SerializationUtility without SecretKey, i.e. no criptography.
	 */
	public SerializationUtility() {
		// The cast selects the SecretKey constructor; a bare null would be ambiguous with the
		// HttpServletRequest one.
		this((SecretKey) null);
	}

	/**
	 * Creates a SerializationUtility with a SecretKey.
	 * 
	 * @param key - SecretKey used to cipher objects
	 */
	public SerializationUtility(SecretKey key) {
		this.key = key;
		if (key == null) {
			logger.warn("Secret key not defined. Not using cryptography.");
		} else {
			logger.info("Secret key found. Using cryptography.");
		}
	}

	/**
	 * Serializes a Serializable object to a <code>String</code>.
	 * 
	 * @param object - the object to be serialized
	 * @return <code>String</code>
	 */
	public String serialize(Serializable object, String extraInfo) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (extraInfo != null) {
				// With extraInfo abc, the header written is the UTF-8 bytes of abc@!@!@, eight
				// bytes placed ahead of the object data.
				extraInfo = extraInfo + UNIQUE_IDENTIFIED_SEPARATOR;
				bos.write(extraInfo.getBytes("UTF-8"));
			}
			OutputStream out = bos;
			ZipOutputStream zos = null;
			if (compressionLevel > 0) {
				zos = new ZipOutputStream(bos);
				zos.setMethod(ZipOutputStream.DEFLATED);
				// setLevel accepts only -1 to 9 and throws IllegalArgumentException for any other
				// value. The entry name c is never read back, because unserialize simply takes the
				// first entry.
				zos.setLevel(compressionLevel);
				ZipEntry entry = new ZipEntry("c");
				entry.setMethod(ZipEntry.DEFLATED);
				zos.putNextEntry(entry);
				out = zos;
			}
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(object);

			if (compressionLevel > 0) {
				// Closing the entry and the ZIP stream flushes the remaining compressed data and
				// the ZIP trailer into bos, so this must happen before its bytes are taken.
				zos.closeEntry();
				zos.close();
			}
			bos.close();
			oos.close();
			byte[] bytes = bos.toByteArray();
			if (key != null) {
				return CryptographyUtility.getInstance().encrypt(key, bytes);
			} else {
				return new String(base64.encode(bos.toByteArray()), DEFAULT_CHARSET);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String serialize(Serializable object) {
		return serialize(object, null);
	}

	/**
	 * Unserializes an object previously serialized by this SerializationUtility.
	 * 
	 * @param objStr - the object serialized converted to <code>String</code>
	 * @return <code>Object</code>
	 */
	public Object unserialize(String objStr) {
		return unserialize(objStr, null);
	}

	public Object unserialize(String objStr, String extraInfo) {
		try {
			byte[] bytes;
			if (key != null) {
				bytes = CryptographyUtility.getInstance().decrypt(key, objStr);
			} else {
				bytes = base64.decode(objStr.getBytes(DEFAULT_CHARSET));
			}
			if (extraInfo != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(extraInfo.getBytes("UTF-8"));
				bos.write(UNIQUE_IDENTIFIED_SEPARATOR_BYTES);
				bos.close();
				byte[] headerBytes = bos.toByteArray();
				// Rejects data whose header does not match the expected extraInfo, and strips the
				// header before the object data is read.
				bytes = matchHeader(bytes, headerBytes);
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			InputStream in = bis;
			ZipInputStream zis = null;
			// Only whether compression is on matters here; the level used for writing does not
			// need to match, but the on/off setting must match the one used when serializing.
			if (compressionLevel > 0) {
				zis = new ZipInputStream(bis);
				zis.getNextEntry();
				in = zis;
			}
			ObjectInputStream ois = new ObjectInputStream(in);
			Object obj = ois.readObject();

			if (compressionLevel > 0) {
				zis.closeEntry();
				zis.close();
			}
			bis.close();
			ois.close();
			return obj;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private byte[] matchHeader(byte[] bytes, byte[] headerBytes) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < headerBytes.length; i++) {
			if (i >= bytes.length || bytes[i] != headerBytes[i]) {
				throw new SecurityAssertionException("Invalid serialization extra info.");
			}
		}
		bos.write(bytes, headerBytes.length, bytes.length - headerBytes.length);
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Activates compression of bytes and sets the compressionLevel
	 * 
	 * @param compressionLevel
	 */
	public void activateCompressionWithLevel(int compressionLevel) {
		// A value of 0 or below leaves compression off, as the default of -1 does.
		this.compressionLevel = compressionLevel;
	}

}
