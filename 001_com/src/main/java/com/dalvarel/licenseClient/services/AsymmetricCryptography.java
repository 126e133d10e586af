package com.dalvarel.licenseClient.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts short text with an RSA public key read from a file. A single Cipher is shared and
 * re-initialised on every call, so one instance must not be used from several threads at once.
 */
public class AsymmetricCryptography {

	private static final Logger logger = LogManager.getLogger(AsymmetricCryptography.class);
	private Cipher cipher;
	static String basePath = "D:\\KeyPair\\";

	protected AsymmetricCryptography() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Takes the provider's default mode and padding for "RSA".
		cipher = Cipher.getInstance("RSA");
	}

	/**
	 * Reads an X.509 encoded RSA public key from the given file
	 * @param filename
	 * @return PublicKey
	 * @throws Exception
	 */
	protected PublicKey getPublic(String filename) throws Exception {
		// The file must hold a DER-encoded X.509 public key; PEM text with header lines fails in
		// generatePublic.
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey publicKey = kf.generatePublic(spec);
		logger.debug("Get public: {}.", publicKey);
		return publicKey;
	}

	/**
	 * Encrypts the string with given public key
	 * @param msg
	 * @param key
	 * @return String
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 */
	protected String encryptText(String msg, PublicKey key)
			throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		this.cipher.init(Cipher.ENCRYPT_MODE, key);
		// A single RSA block limits the message size by the key size and padding; longer UTF-8
		// input throws IllegalBlockSizeException.
		return Base64.encodeBase64String(cipher.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
	}
}
