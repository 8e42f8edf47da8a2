package com.pelvera.wechat.secur;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PurSecurityIF {

	// 签名：按顺序拼接订单字段与商户密钥，取 MD5 的小写十六进制
	public static String encryptByMD5(String orderId, String payAmount,
			String returnUrl, String appId, String payType, String notifyUrl,
			String timestamp, String key) {
		// Nothing is escaped or delimited, and Java string concatenation turns a null argument
		// into the text "null".
		String source = orderId + payAmount + returnUrl + appId + payType
				+ notifyUrl + timestamp + key;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask b & 0xff lifts the signed byte into 0–255 so %02x always gives two
				// digits, for example byte -1 gives "ff"; the 16 digest bytes become 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, since every Java platform must
			// provide MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
