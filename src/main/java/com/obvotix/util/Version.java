package com.obvotix.util;

/**
 * Dotted version numbers such as "3.12.1". Parts are compared as numbers from the left; a missing
 * part counts as 0, and a part counts as its leading digits, so "2-beta" is 2 and "x" or an empty
 * or null version is 0.
 */
public class Version {

	public static boolean isEarlierThan(String version, String minimum) {
		String[] parts = split(version);
		String[] minimumParts = split(minimum);
		// Runs to the longer length with missing parts as 0. "1.2" against "1.2.0" is equal, so
		// the result is false.
		int count = Math.max(parts.length, minimumParts.length);
		for (int i = 0; i < count; i++) {
			long part = partValue(parts, i);
			long minimumPart = partValue(minimumParts, i);
			if (part != minimumPart) {
				return part < minimumPart;
			}
		}
		// Equal versions are not earlier.
		return false;
	}

	private static String[] split(String version) {
		if (version == null) {
			return new String[0];
		}
		// Splits on a literal dot. "3..1" has an empty middle part worth 0; trailing dots are
		// dropped by split.
		return version.trim().split("\\.");
	}

	private static long partValue(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		String part = parts[index].trim();
		int digits = 0;
		// At most 18 digits, so parseLong cannot overflow: Long.MAX_VALUE has 19.
		while (digits < part.length() && digits < 18 && Character.isDigit(part.charAt(digits))) {
			digits++;
		}
		if (digits == 0) {
			return 0;
		}
		return Long.parseLong(part.substring(0, digits));
	}
}
