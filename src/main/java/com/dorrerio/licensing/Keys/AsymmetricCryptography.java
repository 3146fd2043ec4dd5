/*
 * Loads an RSA private key from a PKCS#8 file and uses it to turn Base64 ciphertext back into
 * UTF-8 text. A caller reads the key once with getPrivate and then passes it to decryptText for
 * each token.
 */
package com.dorrerio.licensing.Keys;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA decryption of Base64 tokens with a private key kept in a file.
 */
public class AsymmetricCryptography {

	/**
	 * Reads an RSA private key from a file holding it in PKCS#8 (DER) form.
	 */
	public PrivateKey getPrivate(String file) throws Exception {
		byte[] keyBytes = Files.readAllBytes(Paths.get(file));
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
	}

	/**
	 * Decrypts a Base64 RSA token into UTF-8 text.
	 */
	public String decryptText(String token, PrivateKey key) throws Exception {
		// The bare "RSA" name leaves the mode and padding to the provider's default, so the
		// encrypting side must use the same.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Bad Base64 throws IllegalArgumentException, and a wrong key or padding fails in doFinal.
		return new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
	}
}
