// Stand-in for the product core's Cipher: AES-GCM encryption of text, as Base64; the key is made from the system property isc.cipher.key (a built-in phrase when it is not set).
package kd.isc.iscb.util.misc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.iscb.util.except.IscBizException;

public final class Cipher {
	private static final SecureRandom RANDOM = new SecureRandom();

	private Cipher() {
	}

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] sealed = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IscBizException("加密失败：" + e.getMessage(), e);
		}
	}

	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(text);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
			return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IscBizException("解密失败：密文无效或密钥不符。", e);
		}
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		String phrase = System.getProperty("isc.cipher.key", "kd.isc.iscb.util.misc.Cipher");
		byte[] k = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(k, 0, 16, "AES");
	}
}
