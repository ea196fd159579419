/*
 * Checks decryptFile both ways. A file that the test encrypts with the key derived from id, name
 * and version is turned back into its plain bytes in place. A file that was never encrypted is
 * refused with an ApplicationException that names the application id and file name, and its
 * content is left unchanged.
 */
package dravedor.os.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.calvito.exception.ApplicationException;

/** decryptFile with the key derived from the application's id, name and version. */
class ApplicationSecurityUtilsTest {

	@Test
	void aFileEncryptedWithTheDerivedKeyBecomesItsPlainBytes() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is the SHA-256 hex of the MD5 hex of "id&name&version". Its 64 hex characters
		// decode to 32 bytes, an AES-256 key.
		String key = DigestUtils.sha256Hex(DigestUtils.md5Hex("appx&测试应用&1.0.0"));
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decodeHex(key), "AES"));
		File file = Files.createTempFile("app", ".jar").toFile();
		Files.write(file.toPath(), cipher.doFinal("应用内容".getBytes(StandardCharsets.UTF_8)));

		// The result is read back from the same file, so decryption replaces the file's content.
		ApplicationSecurityUtils.decryptFile("appx", "测试应用", "1.0.0", file);
		assertEquals("应用内容", Files.readString(file.toPath()));
	}

	@Test
	void aFileThatIsNotEncryptedIsRefusedAndKept() throws Exception {
		File file = Files.writeString(Files.createTempFile("app", ".jar"), "plain").toFile();
		ApplicationException e = assertThrows(ApplicationException.class, () -> ApplicationSecurityUtils.decryptFile("appx", "测试应用", "1.0.0", file));
		// The message carries the file's bare name, not its path.
		assertEquals("解密应用文件异常：appx, " + file.getName(), e.getMessage());
		assertEquals("plain", Files.readString(file.toPath()));
	}
}
