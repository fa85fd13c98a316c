package com.example.analoglib;

import java.util.Locale;

/**
 * Number formatting for converted readings and the bit string of the 4150's inputs.
 */
public class Tool {

	/**
	 * One decimal place, for the channels whose decimalFlag is set.
	 */
	public static String oneDecimal(double value) {
		// Locale.US keeps a dot as the decimal point.
		return String.format(Locale.US, "%.1f", value);
	}

	/**
	 * Two decimal places, for the other channels and air quality.
	 */
	public static String twoDecimals(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/**
	 * The low 7 bits as 7 characters, most significant first: charAt(6) is input 0.
	 */
	public static String ToBinary7(int value) {
		// Bit 7 keeps the leading zeros: 5 gives 10000101, and dropping the first char leaves
		// 0000101.
		String bits = Integer.toBinaryString((value & 0x7F) | 0x80);
		return bits.substring(1);
	}
}
