package com.gp.util;

import java.math.BigInteger;

/**
 * Base62 encoding with the alphabet 0-9A-Za-z, safe in URLs and free of '.' and ':'.
 */
public class Base62 {

	private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final BigInteger BASE = BigInteger.valueOf(62);

	private Base62() {}

	/**
	 * The bytes are read as one unsigned big number; each leading zero byte becomes a leading '0'.
	 */
	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		BigInteger num = new BigInteger(1, data);
		while (num.signum() > 0) {
			BigInteger[] qr = num.divideAndRemainder(BASE);
			sb.append(ALPHABET.charAt(qr[1].intValue()));
			num = qr[0];
		}
		for (int i = 0; i < data.length && data[i] == 0; i++) {
			sb.append('0');
		}
		return sb.reverse().toString();
	}

	/**
	 * The reverse of encode; a character outside the alphabet throws IllegalArgumentException.
	 */
	public static byte[] decode(String text) {
		int zeros = 0;
		while (zeros < text.length() && text.charAt(zeros) == '0') {
			zeros++;
		}
		BigInteger num = BigInteger.ZERO;
		for (int i = zeros; i < text.length(); i++) {
			num = num.multiply(BASE).add(BigInteger.valueOf(indexOf(text.charAt(i))));
		}
		byte[] digits = num.signum() == 0 ? new byte[0] : num.toByteArray();
		// toByteArray may lead with a sign byte of zero
		int skip = (digits.length > 1 && digits[0] == 0) ? 1 : 0;
		byte[] result = new byte[zeros + digits.length - skip];
		System.arraycopy(digits, skip, result, zeros, digits.length - skip);
		return result;
	}

	/**
	 * The number is read as unsigned, so a negative one round-trips as well.
	 */
	public static String encTo62(long num) {
		StringBuilder sb = new StringBuilder();
		long val = num;
		do {
			sb.append(ALPHABET.charAt((int) Long.remainderUnsigned(val, 62)));
			val = Long.divideUnsigned(val, 62);
		} while (val != 0);
		return sb.reverse().toString();
	}

	public static long decFrom62(String text) {
		long val = 0;
		for (int i = 0; i < text.length(); i++) {
			val = val * 62 + indexOf(text.charAt(i));
		}
		return val;
	}

	private static int indexOf(char c) {
		int idx = ALPHABET.indexOf(c);
		if (idx < 0) {
			throw new IllegalArgumentException("not a base62 character: " + c);
		}
		return idx;
	}
}
