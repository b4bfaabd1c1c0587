/*
 * Encrypts and decrypts a short text with AES in GCM mode. key stretches the constant passphrase
 * with the caller's salt through PBKDF2, so the same salt must be passed to encrypt and to
 * decrypt; randomToken makes such a salt. Each encrypt call draws a new IV, so equal inputs give
 * different outputs, and decrypt reads the IV back from the first 12 bytes.
 */
package com.service.common.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the PIN unreadable in the preferences: AES-GCM under a key derived (PBKDF2) from the
 * stored salt. The text is Base64 of a random 12-byte IV followed by the sealed bytes.
 */
public abstract class AesUtil {
	private static final char[] PASSPHRASE = "meeting-schedule-pin".toCharArray();
	/**
	 * One shared generator serves for both salts and IVs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A fresh salt: 16 random bytes as hex. */
	public static String randomToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		// Each byte becomes two hex digits, negative bytes included, so the salt is always 32
		// characters long.
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static SecretKeySpec key(String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// 2000 PBKDF2 rounds produce 128 bits, an AES-128 key; the salt's UTF-8 bytes are used,
		// not the bytes its hex text stands for.
		PBEKeySpec spec = new PBEKeySpec(PASSPHRASE, salt.getBytes(StandardCharsets.UTF_8), 2000, 128);
		return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
	}

	private static Cipher cipher(int mode, String salt, byte[] iv) throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		SecretKeySpec key = key(salt);
		try {
			// A 128-bit tag is added on encryption and checked on decryption.
			cipher.init(mode, key, new GCMParameterSpec(128, iv));
		} catch (InvalidAlgorithmParameterException e) {
			// Wrapped so callers only see the exceptions the public methods declare.
			throw new InvalidKeyException(e);
		}
		return cipher;
	}

	public static String encrypt(String salt, String plainText) throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		// The sealed bytes are the ciphertext followed by the 16-byte tag; a 4-character PIN gives
		// 12 + 4 + 16 = 32 bytes, or 44 Base64 characters.
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/** A text that was not made by encrypt with this salt fails (BadPaddingException). */
	public static String decrypt(String salt, String encrypted) throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		byte[] in;
		try {
			in = Base64.decode(encrypted, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new BadPaddingException("not an encrypted text");
		}
		// 12 IV bytes plus the 16-byte tag make the shortest valid input, so shorter data fails
		// before it reaches the cipher.
		if (in.length < 12 + 16)
			throw new BadPaddingException("not an encrypted text");
		byte[] iv = new byte[12];
		System.arraycopy(in, 0, iv, 0, 12);
		return new String(cipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
	}
}
