package com.zenlevik.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the credentials kept in the preferences: AES with the app's fixed key,
 * stored as Base64 text.
 */
public class ArrayCrypto {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final byte[] KEY = "zenlevikAppStore".getBytes(StandardCharsets.UTF_8);

	/**
	 * Encrypts the text. Null or "" gives "".
	 */
	public static String getEncrypted(String plain) {
		if (TextUtils.isEmpty(plain)) return "";
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(enc, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Decrypts text made by getEncrypted. Null, "" or text that does not decrypt gives "".
	 */
	public static String getDecrypted(String encrypted) {
		if (TextUtils.isEmpty(encrypted)) return "";
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] dec = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
			return new String(dec, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64 (IllegalArgumentException) or a wrong key/padding both land here.
			return "";
		}
	}
}
