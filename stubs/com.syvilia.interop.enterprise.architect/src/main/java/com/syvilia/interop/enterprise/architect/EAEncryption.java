/*
 * Stand-in for the modelling tool maker's interop library: the text encoding used in cloud requests.
 * This is our own encoding, not the maker's. Every unit of 7 ASCII characters carries up to two
 * UTF-16 chars, so encoded texts always have a length that is a multiple of 7.
 */
package com.syvilia.interop.enterprise.architect;

public final class EAEncryption {

	/** 32 symbols of 5 bits: one unit = 35 bits = 2 spare zero bits, a "single char" flag, 2 x 16 bits. */
	private static final String SYMBOLS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
	private static final int UNIT = 7;

	private EAEncryption() {
	}

	/** Encodes any text into ASCII; null stays null. */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder((text.length() + 1) / 2 * UNIT);
		for (int i = 0; i < text.length(); i += 2) {
			boolean single = i + 1 == text.length();
			long value = (long) text.charAt(i) << 16 | (single ? 1L << 32 : text.charAt(i + 1));
			for (int k = UNIT - 1; k >= 0; k--) {
				out.append(SYMBOLS.charAt((int) (value >>> (5 * k)) & 31));
			}
		}
		return out.toString();
	}

	/** Reverses {@link #encode(String)}; throws IllegalArgumentException for text it did not produce. */
	public static String decode(String code) {
		if (code == null) {
			return null;
		}
		if (code.length() % UNIT != 0) {
			throw new IllegalArgumentException("Not an encoded text: length " + code.length() + " is no multiple of " + UNIT);
		}
		StringBuilder out = new StringBuilder(code.length() / UNIT * 2);
		for (int i = 0; i < code.length(); i += UNIT) {
			long value = 0;
			for (int k = 0; k < UNIT; k++) {
				int digit = SYMBOLS.indexOf(code.charAt(i + k));
				if (digit < 0) {
					throw new IllegalArgumentException("Not an encoded text: unexpected character at " + (i + k));
				}
				value = value << 5 | digit;
			}
			long flag = value >>> 32;
			boolean single = flag == 1;
			if (flag > 1 || single && ((value & 0xFFFF) != 0 || i + UNIT != code.length())) {
				throw new IllegalArgumentException("Not an encoded text: bad unit at " + i);
			}
			out.append((char) (value >>> 16 & 0xFFFF));
			if (!single) {
				out.append((char) (value & 0xFFFF));
			}
		}
		return out.toString();
	}
}
