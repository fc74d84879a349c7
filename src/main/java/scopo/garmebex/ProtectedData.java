/*
 * Turns text into Base64 strings and back with one AES key per install. getKey makes that key on
 * first use and stores it, and both Encrypt and Decrypt fetch it through getKey. Decrypt therefore
 * works only on strings made by Encrypt while the same stored key exists; if that preference is
 * cleared, a new key is made and older strings no longer decrypt.
 */
package scopo.garmebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the data that the app keeps in SharedPreferences with AES. The key is made once on
 * the device and kept in the app's private preferences; the text is Base64 of the IV and the
 * cipher text.
 */
public class ProtectedData {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String Encrypt(String text) throws GeneralSecurityException {
		// A fresh random IV per call means the same text encrypts differently each time. A 5-byte
		// text pads to 16 bytes, giving 16 + 16 = 32 bytes and 44 Base64 characters.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
		byte[] data = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, data, 0, iv.length);
		System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String Decrypt(String text) throws GeneralSecurityException {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 16 bytes are the IV written by Encrypt; the cipher text is everything after
		// them.
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
	}

	/**
	 * Synchronized so that two threads meeting an empty "Key" cannot each make and store a
	 * different key. commit() writes the key before any text is encrypted with it.
	 */
	private static synchronized SecretKey getKey() throws GeneralSecurityException {
		SharedPreferences pref = MyApplication.context.getSharedPreferences("ProtectedData",
				Context.MODE_PRIVATE);
		String key = pref.getString("Key", "");
		if (key.length() == 0) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			pref.edit().putString("Key", key).commit();
		}
		return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}
}
