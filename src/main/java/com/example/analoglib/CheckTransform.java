package com.example.analoglib;

/**
 * Modbus RTU CRC-16 of a command whose chars each carry one byte.
 */
public class CheckTransform {

	/**
	 * CRC-16 with start value 0xFFFF and reflected polynomial 0xA001; getCRCChar appends it low
	 * byte first.
	 */
	public int ComputeChecksum(char[] bytes) {
		int crc = 0xFFFF;
		for (char b : bytes) {
			// The mask keeps only the low byte of each char, so a char above 0xFF counts as its
			// low byte.
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
