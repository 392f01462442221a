/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or null if the input is null,
 * the charset is unknown or hashing fails.
 */
package com.syvono.app.huawei2.utils;

import java.security.MessageDigest;

public class Md5Util {

	private static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5",
	"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	/**
	 * Shifts a signed byte into 0–255, then splits it into two hex digits, e.g. -1 becomes 255,
	 * giving 15 and 15, so "ff".
	 */
	private static String byteToHex(byte b) {
		int n = b;
		if (n < 0)
			n = 256 + n;
		int d1 = n / 16;
		int d2 = n % 16;
		return HEX_DIGITS[d1] + HEX_DIGITS[d2];

	}
	public static String md5(String origin, String charsetname){
		String resultString = null;
		try {
			resultString = new String(origin);
		} catch (Exception e1) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A null or empty charset name falls back to the platform default encoding.
			if (charsetname == null || "".equals(charsetname))
				resultString = bytesToHex(md.digest(resultString.getBytes()));
			else
				resultString = bytesToHex(md.digest(resultString
						.getBytes(charsetname)));
		} catch (Exception e) {
			return null;
		}
		return resultString;
	}


	private static String bytesToHex(byte[] bytes) {
		StringBuffer md5str = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			md5str.append(byteToHex(bytes[i]));
		}
		return md5str.toString();
	}

}
