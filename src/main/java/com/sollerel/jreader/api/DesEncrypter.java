package com.sollerel.jreader.api;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the manual account's password for the ACCOUNTS table with DES and a fixed app key, so
 * it decrypts again after a restart. Returns null on any failure.
 */
public enum DesEncrypter {

	INSTANCE;

	private static final String TAG = "DesEncrypter";

	/**
	 * The key is fixed, so passwords stored earlier decrypt after a restart. Changing it makes
	 * every stored password decrypt to null.
	 */
	private final SecretKeySpec key = new SecretKeySpec(new byte[] { 0x4e, 0x5F, 0x5B, 0x42, 0x63, 0x38, 0x79, 0x12 }, "DES");

	/**
	 * A null plain throws NullPointerException, which is not caught. Padding rounds the output up
	 * to 8-byte blocks: 5 bytes of text give 8, 8 give 16.
	 */
	public byte[] encrypt(String plain) {
		try {
			final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(plain.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			Log.w(TAG, "Encryption failed: " + e);
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Encryption failed: " + e);
		}
		return null;
	}

	/**
	 * Bytes not made with this key, or with a cut length, fail the padding check and return null.
	 */
	public String decrypt(byte[] encrypted) {
		try {
			final Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(encrypted), "UTF-8");
		} catch (GeneralSecurityException e) {
			Log.w(TAG, "Decryption failed: " + e);
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Decryption failed: " + e);
		}
		return null;
	}

}
