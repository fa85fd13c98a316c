/*
 * Checks that getCRCChar appends the Modbus CRC low byte first and that convert turns raw channel
 * words into formatted strings.
 */
package com.example.analoglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class AnalogHelperTest {

	@Test
	public void getCRCCharAppendsModbusCrcLowByteFirst() {
		// A 4150 read request; each relay constant must already end in the CRC of its first six
		// bytes.
		char[] request = {0x01, 0x01, 0x00, 0x00, 0x00, 0x07};
		assertArrayEquals(new char[]{0x01, 0x01, 0x00, 0x00, 0x00, 0x07, 0x7D, 0xC8}, AnalogHelper.getCRCChar(request));
		for (char[] relay : new char[][]{AnalogHelper.STREET_OPEN, AnalogHelper.STREET_CLOSE,
				AnalogHelper.CORRIDOR_OPEN, AnalogHelper.CORRIDOR_CLOSE}) {
			assertArrayEquals(relay, AnalogHelper.getCRCChar(Arrays.copyOf(relay, 6)));
		}
	}

	@Test
	public void convertScalesEachKindOfChannel() {
		// channel 1 (temperature) 0x8000, channel 5 (air pressure) 0xFFFF, channel 8 (air quality) 12345
		byte[] frame = new byte[21];
		// Channel n is big-endian at bytes 3+2(n-1) and 4+2(n-1), so channel 8 is 0x3039 = 12345;
		// header and CRC stay zero.
		frame[3] = (byte) 0x80;
		frame[11] = frame[12] = (byte) 0xFF;
		frame[17] = 0x30;
		frame[18] = 0x39;
		assertEquals("25.0", AnalogHelper.convert(frame, AnalogHelper.SENSOR_TYPE.TEMPERATURE));
		assertEquals("110.00", AnalogHelper.convert(frame, AnalogHelper.SENSOR_TYPE.AIRPRESSURE));
		assertEquals("123.45", AnalogHelper.convert(frame, AnalogHelper.SENSOR_TYPE.AIRQUALITY));
	}
}
