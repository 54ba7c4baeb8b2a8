/*
 * Decrypts Base64 text, read without line wrapping, with Blowfish. The key is the seed's bytes in
 * the platform default charset, and the plaintext is decoded with that same default charset.
 * "Blowfish" alone leaves mode and padding to the provider's defaults. Any failure to set up or
 * run the cipher surfaces as one of the declared checked exceptions.
 */
package com.lansator.sublauncher.controller;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishCipher {
	public static String decrypt(String seed, String encrypted) throws
	InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec key = new SecretKeySpec(seed.getBytes(), "Blowfish");
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] result = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(result);
	}
}
