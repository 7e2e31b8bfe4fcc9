package com.oblezo.mvutil.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts log lines: AES/CBC/PKCS5Padding under a 128-bit key made once per process, with a fresh
 * random IV per line. The result is the Base64 form of IV followed by cipher text.
 */
public class AESUtil {
	private static SecretKey key;

	static synchronized SecretKey getKey() throws GeneralSecurityException {
		if (key == null) {
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			gen.init(128);
			key = gen.generateKey();
		}
		return key;
	}

	public static String encrypt(String text) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(text.getBytes("UTF-8"));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Base64EncoderStream b64 = new Base64EncoderStream(bos);
		b64.write(iv, 0, iv.length);
		b64.write(data, 0, data.length);
		b64.close();
		return bos.toString("US-ASCII");
	}
}
