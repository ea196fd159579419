/*
 * Provides RSA key generation, RSA encryption and decryption, and SHA1WithRSA signing, with keys
 * carried as Base64 text. generateKeyPair emits an X.509-encoded public key and a PKCS#8-encoded
 * private key, and the other methods decode them back through KeyFactory with the matching spec.
 * encrypt uses the private key and decrypt the public one, so text encrypted here is read back
 * with the paired public key; sign and verify follow the same pairing. The String overloads only
 * add Base64 and UTF-8 handling around the byte-array versions.
 */
package com.calvito.tools.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

public final class RSAUtils {
    /**
     * 加密算法
     */
    private static final String KEY_ALGORITHM = "RSA";
    /**
     * 签名算法
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";
    
    /**
     * 随机数生成算法
     */
    private static final String RNG_ALGORITHM = "SHA1PRNG";
    /**
     * 密钥大小
     */
    private static final int KEY_SIZE = 2048;

    /**
     * Delegates with a null seed, so the SHA1PRNG instance is left unseeded.
     */
    public static Map<String, String> generateKeyPair(){
    	return generateKeyPair(null);
    }
    
    /**
     *生成密钥对
     */
    public static Map<String, String> generateKeyPair(String seed) {
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            SecureRandom secureRandom = SecureRandom.getInstance(RNG_ALGORITHM);
            // The seed is applied before any random bytes are drawn. Its text is turned into bytes
            // with the platform charset.
            if(null != seed) {
            	secureRandom.setSeed(seed.getBytes());
            }else {
            	// This initialization is replaced by the call below, so both branches end up with
            	// KEY_SIZE and the SHA1PRNG source.
            	keygen.initialize(KEY_SIZE);
            }
            keygen.initialize(KEY_SIZE, secureRandom);
            // 生成密钥对
            KeyPair keyPair = keygen.genKeyPair();
            // 公钥
            PublicKey publicKey = keyPair.getPublic();
            // 私钥
            PrivateKey privateKey = keyPair.getPrivate();

            // The map holds exactly two entries, PUBLIC_KEY and PRIVATE_KEY, each the Base64 text
            // of the key's standard encoding.
            Map<String, String> map = new HashMap<>(2);
            map.put("PUBLIC_KEY", Base64.encodeBase64String(publicKey.getEncoded()));
            map.put("PRIVATE_KEY", Base64.encodeBase64String(privateKey.getEncoded()));
            
            return map;
        } catch (NoSuchAlgorithmException e) {
            // Reached if either RSA or SHA1PRNG is unavailable; the checked exception becomes an
            // unchecked one.
            throw new IllegalArgumentException(String.format("无效的算法：%s", KEY_ALGORITHM), e);
        }
    }
    
    /**
     * Inverse of decrypt(String, String): UTF-8 plaintext goes in and Base64 ciphertext comes out,
     * with the private key given as Base64 PKCS#8 text.
     */
    public static String encrypt(String source, String privateKey){
    	try {
			byte[] privateKeyBytes = Base64.decodeBase64(privateKey);
			byte[] encryptData = encrypt(source.getBytes("UTF-8"), privateKeyBytes);
			
			return Base64.encodeBase64String(encryptData);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("无效的编码方式", e);
		}
    }
    
    /**
     * 加密
     * @param source 明文
     * @param privateKey 私钥
     */
    public static byte[] encrypt(byte[] source, byte[] privateKey) {
    	try {
    		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey privateKeyObj = keyFactory.generatePrivate(keySpec);
            // A bare RSA transformation takes the provider's default mode and padding. With the
            // usual PKCS#1 v1.5 padding, a 2048-bit key accepts at most 256 - 11 = 245 plaintext
            // bytes, and longer input fails in doFinal.
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, privateKeyObj);
            byte[] cipherData = cipher.doFinal(source);
            
            return cipherData;
    	}catch (NoSuchAlgorithmException | NoSuchPaddingException e){
    		// Setup and key-format problems become IllegalArgumentException. Problems with the
    		// data itself, such as oversize input, become a plain RuntimeException below.
    		throw new IllegalArgumentException(String.format("无效的加密算法：%s", KEY_ALGORITHM), e);
    	}catch (InvalidKeySpecException | InvalidKeyException e){
    		throw new IllegalArgumentException(String.format("无效的%s秘钥", KEY_ALGORITHM), e);
    	}catch(IllegalBlockSizeException | BadPaddingException e){
    		throw new RuntimeException(String.format("%s加密异常", KEY_ALGORITHM), e);
    	}
    }
    
    /**
     * Reverses encrypt(String, String): the ciphertext and the X.509 public key both arrive as
     * Base64, and the plaintext is decoded as UTF-8.
     */
    public static String decrypt(String encryptData, String publicKey){
    	try {
			byte[] publicKeyBytes = Base64.decodeBase64(publicKey);
			byte[] dataBytes = Base64.decodeBase64(encryptData);
			byte[] decrypt = decrypt(dataBytes, publicKeyBytes);
			
			return new String(decrypt, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("无效的编码方式", e);
		}
    }
    
    /**
     * 解密
     * @param encryptData 密文
     * @param publicKey 公钥
     */
    public static byte[] decrypt(byte[] encryptData, byte[] publicKey) {
    	try {
    		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey publicKeyObj = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
            // Decrypting with the public key recovers data produced by encrypt with the matching
            // private key. A wrong key typically surfaces as BadPaddingException and becomes a
            // RuntimeException.
            cipher.init(Cipher.DECRYPT_MODE, publicKeyObj);
            byte[] cipherData = cipher.doFinal(encryptData);
            
            return cipherData;
    	}catch (NoSuchAlgorithmException | NoSuchPaddingException e){
    		throw new IllegalArgumentException(String.format("无效的加密算法：%s", KEY_ALGORITHM), e);
    	}catch (InvalidKeySpecException | InvalidKeyException e){
    		throw new IllegalArgumentException(String.format("无效的%s秘钥", KEY_ALGORITHM), e);
    	}catch(IllegalBlockSizeException | BadPaddingException e){
    		throw new RuntimeException(String.format("%s解密异常", KEY_ALGORITHM), e);
    	}
    }

    /**
     * 数字签名
     * @param data 明文
     * @param privateKey 私钥
     */
    public static String sign(byte[] data, String privateKey) throws Exception {
        // Expects the private key as Base64 PKCS#8 text, as produced by generateKeyPair. Unlike
        // encrypt and decrypt, every failure propagates as a checked exception.
        byte[] keyBytes = Base64.decodeBase64(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey priKey = factory.generatePrivate(keySpec);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(priKey);
        signature.update(data);

        byte[] sign = signature.sign();
        // A 2048-bit key yields a 256-byte signature, which Base64 turns into 344 characters.
        return Base64.encodeBase64String(sign);
    }

    /**
     * 校验数字签名(校验数据签名与签名是否相同)
     * @param data 被签名的原始数据
     * @param publicKey 公钥(BASE64编码)
     * @param sign 数字签名
     */
    public static boolean verify(byte[] data, String publicKey, String sign)
            throws Exception {
        byte[] keyBytes = Base64.decodeBase64(publicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey pubKey = keyFactory.generatePublic(keySpec);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(pubKey);
        signature.update(data);

        // Returns false when the data, key and signature do not match.
        return signature.verify(Base64.decodeBase64(sign));
    }
    
    /**
     * Demonstrates the full cycle on a seeded key pair: it prints both keys, encrypts and decrypts
     * Hello, then signs it and prints the verification result.
     */
    public static void main(String args[]) throws Exception{
    	String seed="1234567890qwertyuioplkjhgfdsazxcvbnmASDFGHJKL";
    	Map<String, String> keyPair = generateKeyPair(seed);
    	String publicKey = keyPair.get("PUBLIC_KEY");
    	String privateKey = keyPair.get("PRIVATE_KEY");
    	System.out.println(new StringBuilder("PUBLIC_KEY：").append(publicKey));
    	System.out.println(new StringBuilder("PRIVATE_KEY：").append(privateKey));
    	
    	String data = "Hello";
    	
    	String encrypt = encrypt(data, privateKey);
    	System.out.println(new StringBuilder("密文：").append(encrypt));
    	String decrypt = decrypt(encrypt, publicKey);
    	System.out.println(new StringBuilder("明文：").append(decrypt));
    	
    	String sign = sign(data.getBytes(), privateKey);
    	System.out.println(sign);
    	
    	System.out.println(verify(data.getBytes(), publicKey, sign));
    }
}
