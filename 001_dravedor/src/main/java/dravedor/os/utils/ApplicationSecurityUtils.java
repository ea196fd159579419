/*
 * Decrypts an application file in place. A key is derived from the application's id, name and
 * version, the file's bytes are AES-decrypted with it, and the plaintext overwrites the same file.
 */
package dravedor.os.utils;

import com.calvito.exception.ApplicationException;
import com.calvito.tools.util.AESUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * 应用安全工具类
 */
public abstract class ApplicationSecurityUtils {

    /**
     * 解密文件
     */
    public static void decryptFile(String appId, String appName, String appVersion, File encryptFile ) {

        try{
            //密钥：MD5(appId&名称&版本)后再取SHA256散列，用于AES解密
            String keyStr =
                    DigestUtils.sha256Hex(
                            DigestUtils.md5Hex(
                                    appId+ "&" + appName + "&" + appVersion));

            //解密后的字节直接写入文件
            byte[] decrypt = AESUtils.decrypt(FileUtils.readFileToByteArray(encryptFile), keyStr);
            // This write runs only after decryption returns, so a failed read leaves the encrypted
            // file as it was. With append set to false the ciphertext is replaced completely.
            FileUtils.writeByteArrayToFile(encryptFile, decrypt,false);
        }
        catch(IOException ex){
            throw new ApplicationException(
                    String.format("解密应用文件异常：%s, %s", appId, encryptFile.getName())
            );
        }

    }
}
