package com.cloud.sea.ddtandroid.utils;

import java.security.MessageDigest;

public class SecurityUtil {

	/** The lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
