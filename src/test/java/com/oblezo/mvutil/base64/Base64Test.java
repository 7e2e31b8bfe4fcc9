package com.oblezo.mvutil.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

public class Base64Test {

	/** Every tail length (none, one or two bytes left over) matches java.util.Base64. */
	@Test
	public void encoderStreamMatchesJavaBase64() throws Exception {
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37 + 200);
		}
		for (int len = 0; len <= 32; len++) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Base64EncoderStream b64 = new Base64EncoderStream(bos);
			b64.write(data, 3, len);
			b64.flush();
			assertEquals(Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, 3, 3 + len)), bos.toString());
		}
	}

	/** Output is Base64 of IV and cipher text; the process key and that IV give the text back. */
	@Test
	public void encryptRoundTrip() throws Exception {
		String line = "12:00:01 D/MVSIPAdapter: register sip:alice@localhost";
		String enc = AESUtil.encrypt(line);
		assertNotEquals(enc, AESUtil.encrypt(line));
		byte[] raw = Base64.getDecoder().decode(enc);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, AESUtil.getKey(), new IvParameterSpec(raw, 0, 16));
		assertArrayEquals(line.getBytes("UTF-8"), c.doFinal(raw, 16, raw.length - 16));
	}
}
