/*
 * Encrypts and decrypts strings with AES under a key derived from an MD5 digest of a text key, and
 * carries the ciphertext as unwrapped Base64. It also builds hex MD5 digests and a signed,
 * Base64-encoded access token. The public string methods encode text as UTF-8, derive the 32-byte
 * key, run a byte-level cipher helper and then encode or decode the result. The plain variants
 * catch failures and return an empty string, while decryptThrowEx and its helpers let every
 * exception reach the caller. The token path signs the id, key and a seconds timestamp with
 * HMAC-SHA1 in hex, then wraps a dotted string in Base64.
 */
package com.zalrevio.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MysoftAesCrypt {
	/**
	 * Returned by getMD5Str in place of a digest when no MD5 instance can be obtained, so callers
	 * can compare against it.
	 */
	public static final String EXCEPTION_WHEN_STR_TO_MD5 = "exception when get String to md5 hex";

	private static final String TAG = MysoftAesCrypt.class.getSimpleName();
	private static final String DEFAULT_KEY = "REPLACE_WITH_AES_KEY";
	private static final String DEFAULT_CHARSET = "UTF-8";
	
	private static final String HMAC_SHA1 = "HmacSHA1";
	// access token 签名用的 HMAC 密钥.
	private static final String DEFAULT_SALT = "REPLACE_WITH_HMAC_SALT";
	/**
	 * 加密
	 * 
	 * @param data
	 *            要加密的数据
	 * @return
	 */
	public static String encrypt(String data) {
		try {
			// Empty or null input returns "" without touching the cipher; any Throwable from the
			// keyed overload is swallowed and also yields "".
			if (TextUtils.isEmpty(data)) {
				return "";
			}
			return encrypt(DEFAULT_KEY, data);

		} catch (Throwable t) {
		}
		return "";
	}

	public static String encrypt(String key, String data) {
		try {

			// A null key throws here and is caught below, so the method returns "" rather than
			// failing.
			byte[] enckey = getMysoftKey(key.getBytes(DEFAULT_CHARSET));
			/************* 明文字符串 ***********************/
			String cSrc = data;
			// 加密
			byte[] enCodeFormat = encrypt(enckey, cSrc.getBytes(DEFAULT_CHARSET));
			// 不换行
			return MysoftAesBase64.encodeToString(enCodeFormat, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 解密
	 * 
	 * @param data
	 *            要解密的数据
	 * @return
	 */
	public static String decrypt(String data) {
		try {
			// Null or empty ciphertext returns "" with no decode attempt.
			if (TextUtils.isEmpty(data)) {
				return "";
			}

			return decrypt(DEFAULT_KEY, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String decrypt(String key, String data) {
		try {
			if (TextUtils.isEmpty(data)) {
				return "";
			}

			// getMysoftKey is deterministic, so the same text key used by encrypt must be passed
			// here; the cipher needs the identical 32 bytes.
			byte[] deckey = getMysoftKey(key.getBytes(DEFAULT_CHARSET));
			byte[] encrypted = MysoftAesBase64.decode(data, Base64.NO_WRAP);
			byte[] decrypted = decrypt(deckey, encrypted);

			// When the byte-level decrypt fails it returns null, and building a String from null
			// throws NullPointerException, which the catch below turns into "".
			return new String(decrypted, DEFAULT_CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Same steps as decrypt(String, String) but with no catch anywhere, so any failure in
	 * decoding, key derivation or deciphering reaches the caller as an exception instead of "".
	 */
	public static String decryptThrowEx(String key, String data) throws Throwable{
		if (TextUtils.isEmpty(data)) {
			return "";
		}
		byte[] deckey = getMysoftKeyThrowEx(key.getBytes(DEFAULT_CHARSET));
		byte[] encrypted = MysoftAesBase64.decode(data, Base64.NO_WRAP);
		byte[] decrypted = decryptThrowEx(deckey, encrypted);
		return new String(decrypted, DEFAULT_CHARSET);
	}

	/**
	 * 由用户的key经MD5生成32字节的AES key.
	 * 
	 * @param key
	 *            用户自定义的key
	 * @return
	 */
	private static byte[] getMysoftKey(byte[] key) {
		// Sixteen digest bytes fill 32 slots: the first copy writes indexes 0–15 and the second
		// starts at 15, so byte 15 becomes md5[0], bytes 16–30 hold md5[1..15] and byte 31 stays
		// zero. Any change here changes the key and makes existing ciphertext unreadable.
		byte[] enckey = new byte[32];
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(key);
			byte[] md5 = md.digest();
			System.arraycopy(md5, 0, enckey, 0, 16);
			System.arraycopy(md5, 0, enckey, 15, 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return enckey;
	}

	private static byte[] getMysoftKeyThrowEx(byte[] key) throws Throwable {
		// Must stay identical to getMysoftKey, or text produced by encrypt can no longer be read
		// by decryptThrowEx.
		byte[] enckey = new byte[32];
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(key);
		byte[] md5 = md.digest();
		System.arraycopy(md5, 0, enckey, 0, 16);
		System.arraycopy(md5, 0, enckey, 15, 16);
		return enckey;
	}

	/**
	 * 加密
	 * 
	 * @param enKey
	 *            key
	 * @param enStr
	 *            要加密的数据
	 * @return
	 */
	@SuppressLint({ "GetInstance", "TrulyRandom" })
	private static byte[] encrypt(byte[] enKey, byte[] enStr) {
		byte[] pByte = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(enKey, "AES");
			// "AES" names no mode or padding, so the provider's default transformation is used;
			// encrypt and both decrypt helpers rely on resolving the same one. On any failure this
			// helper returns null.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			pByte = cipher.doFinal(enStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pByte;
	}

	/**
	 * 解密
	 * 
	 * @param deKey
	 * @param deStr
	 * @return
	 */
	@SuppressLint("GetInstance")
	private static byte[] decrypt(byte[] deKey, byte[] deStr) {
		// Stays null if init or doFinal throws, for example on a key mismatch; callers receive
		// that null as the result.
		byte[] decrypted = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(deKey, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(deStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return decrypted;
	}

	private static byte[] decryptThrowEx(byte[] deKey, byte[] deStr) throws Throwable{
		SecretKeySpec skeySpec = new SecretKeySpec(deKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		return cipher.doFinal(deStr);
	}

	/**
	 * 获取字符串的md5
	 * 
	 * @param str
	 * @return
	 */
	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		StringBuffer md5StrBuff = new StringBuffer();

		// Empty or null input yields "" rather than the digest of an empty string.
		if (!TextUtils.isEmpty(str)) {
			try {
				messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.reset();
				messageDigest.update(str.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				Log.i("md5", "NoSuchAlgorithmException caught!");
			} catch (UnsupportedEncodingException e) {
				Log.i("md5", "UnsupportedEncodingException caught!");
			}

			if (messageDigest != null) {
				byte[] byteArray = messageDigest.digest();

				for (int i = 0; i < byteArray.length; i++) {
					// Pads single-digit bytes so each byte gives exactly two lowercase hex
					// characters and a full digest gives 32; for example 0x0a becomes "0a" instead
					// of "a".
					if ((byteArray[i] & 0xff) < 0x10){
						md5StrBuff.append("0").append(
								Integer.toHexString(0xFF & byteArray[i]));
					}else{
						md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
					}
				}
			} else {
				md5StrBuff.append(EXCEPTION_WHEN_STR_TO_MD5);
			}
		}

		return md5StrBuff.toString();
	}
	
	
	private static String getSignature(String s,String key){  
        // 获取指定的HmacSHA1签名密钥  
        byte[] keyBytes = key.getBytes();  
              
        // Key and message bytes both come from String.getBytes() with the platform default
        // charset, not DEFAULT_CHARSET.
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1);  
        String signature ="";  
        try {  
            Mac mac = Mac.getInstance(HMAC_SHA1);  
            mac.init(signingKey);  
              
            byte[] rawHmac = mac.doFinal(s.getBytes());  
            StringBuilder sb = new StringBuilder();  
            // Each of the 20 HMAC-SHA1 bytes becomes two hex characters, giving a 40-character
            // lowercase string; any exception leaves signature as "".
            for (byte b : rawHmac) {       
                sb.append(byteToHexString(b));  
            }
            signature = sb.toString();  
        } catch (Exception e) {  
        }  
       
        return signature;  
    }

	private static String byteToHexString(byte ib) {  
        char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',  
                'a', 'b', 'c', 'd', 'e', 'f' };  
          
        char[] ob = new char[2];  
        // ib is widened to int with sign extension, so the mask keeps the index within 0–15; for
        // -1 (0xFF) both lookups give 'f', producing "ff".
        ob[0] = Digit[(ib >>> 4) & 0X0F];   
        ob[1] = Digit[ib & 0X0F];   
        return new String(ob);
    }
	
	/**
	 * 生成micomAccessToken.
	 * @param applicationId
	 * @param appKey
	 */
	public static String generateAccessToken(String applicationId, String appKey){
		
		String micomAccessToken = "";
		
		// A missing id or key yields "" and no signature is computed.
		if( TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(appKey) ){
			return "";
		}
		// 秒级别时间.
		long nowAccessTokenTime = System.currentTimeMillis() / 1000;
		// 1. 生成HMACSHA1 hashToken.
		final StringBuilder sb = new StringBuilder();
		// The signed text is "id#key#seconds"; for example id "a" and key "b" at 1500 ms after the
		// epoch give "a#b#1".
		sb.append(applicationId).append("#");
		sb.append(appKey).append("#");
		sb.append(nowAccessTokenTime);
		
		String hashToken = getSignature(sb.toString(), DEFAULT_SALT);
		
		// 2. 生成micomNativeAccessToken.
		if( !TextUtils.isEmpty(hashToken) ){
			// The token is "id.hash.seconds"; appKey itself is left out and only the hash depends
			// on it.
			StringBuilder nt = new StringBuilder();
			nt.append(applicationId).append(".");
			nt.append(hashToken).append(".");
			nt.append(nowAccessTokenTime);
			micomAccessToken = nt.toString();
			try {
				// If UTF-8 encoding fails, the unencoded dotted string assigned above is returned
				// instead.
				micomAccessToken = MysoftAesBase64.encodeToString(nt.toString().getBytes(DEFAULT_CHARSET), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return micomAccessToken;
	}
			
}
