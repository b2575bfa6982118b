package com.obvotix.util;

import android.util.Base64;

/**
 * Standard Base64 (RFC 2045 alphabet). Line breaks and other characters outside the alphabet are
 * skipped; text that is not Base64 throws IllegalArgumentException.
 */
public class MLSBase64Coder {

	public static byte[] decode(String data) {
		// null gives an empty array and never reaches Base64.decode.
		if (data == null) {
			return new byte[0];
		}
		return Base64.decode(data, Base64.DEFAULT);
	}
}
