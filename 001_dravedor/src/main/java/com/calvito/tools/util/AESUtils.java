package com.calvito.tools.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * AES helpers: the key string is hex text (64 hex digits give an AES-256 key), the cipher is AES/ECB/PKCS5Padding.
 */
public final class AESUtils {

	private static final String KEY_ALGORITHM = "AES";

	private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

	private AESUtils() {
	}

	/**
	 * 解密；密钥错误或数据损坏时抛出IOException
	 */
	public static byte[] decrypt(byte[] data, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			// The key must be hex text decoding to 16, 24 or 32 bytes. Bad hex or a wrong length
			// ends up as IOException.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decodeHex(key), KEY_ALGORITHM));
			// A wrong key or corrupted data usually fails the padding check here.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | DecoderException e) {
			throw new IOException("AES解密失败", e);
		}
	}
}
