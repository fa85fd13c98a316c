/*
 * Tests the receive thread and port API over a Unix-domain socket that openPort(1, ...) connects
 * to: the test binds it, accepts the library's connection, writes module answers and reads the
 * requests sent. Listener events go into one queue, drained with a timeout. The port, helper and
 * run flags are static, so each test opens a fresh connection and teardown resets them.
 */
package com.example.analoglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the library over the libuart stand-in; the test plays the modules at the other end of port 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveThreadTest {

	/**
	 * Setup binds the server here before openPort(1, ...) runs.
	 */
	private static final Path PORT = Path.of(System.getenv("UART_DIR"), "ttyS1");
	// channels 1-8: 0x8000, 0xFFFF, 0x3333, 0, 0xFFFF, 0, 0x3333, 12345
	private static final byte[] ANSWER_4017 = frame(0x02, 0x03, 0x10, 0x80, 0x00, 0xFF, 0xFF, 0x33, 0x33, 0x00, 0x00,
			0xFF, 0xFF, 0x00, 0x00, 0x33, 0x33, 0x30, 0x39);
	/**
	 * Expected readings() output for ANSWER_4017, e.g. 0x8000 gives 25.0 and 12345 gives 123.45.
	 */
	private static final String READINGS = "25.0 20000.0 20.0 0.0 110.00 1000.0 123.45";

	/**
	 * Written by the receive thread and read by the test thread.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private ServerSocketChannel server;
	private SocketChannel module;
	private ReceiveThread thread;

	@Before
	public void openPortWhereTheModulesListen() throws IOException {
		Files.deleteIfExists(PORT);
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(PORT));
		assertTrue(Analog4150ServiceAPI.openPort(1, 0, 9600) > 0);
		module = server.accept();
		// Non-blocking, so read() returns 0 when nothing has arrived; the polling in read()
		// depends on this.
		module.configureBlocking(false);
		thread = new ReceiveThread();
		thread.setOnCompleteListener(new OnReceiveCompleteListener() {
			@Override
			public void onComplete(boolean is4017) {
				heard.add("complete " + is4017);
			}

			@Override
			public void onError() {
				heard.add("error");
			}
		});
	}

	@After
	public void close() throws Exception {
		// The loop is cancelled before the port closes; data listeners are cleared because the
		// helper singleton outlives each test.
		thread.cancellTask();
		Analog4150ServiceAPI.closeUart();
		thread.join(2000);
		AnalogHelper.getInstance().getOnAnalogResponses().clear();
		module.close();
		server.close();
		Files.deleteIfExists(PORT);
	}

	@Test
	public void openPortKeepsTheDescriptorOnlyWhenThePortOpens() {
		// com_2 holds the descriptor from setup's open of port 1; nothing listens for port 2, so
		// that open fails and must leave com_2 unchanged.
		int fd = AnalogHelper.com_2;
		assertTrue(fd > 0);
		assertTrue(Analog4150ServiceAPI.openPort(2, 0, 9600) <= 0);
		assertEquals(fd, AnalogHelper.com_2);
	}

	@Test
	public void closeUartClosesThePortAndEndsTheReceiveLoop() throws Exception {
		thread.start();
		Analog4150ServiceAPI.closeUart();
		// closeUart resets com_2 to -1, the loop must end within 2 s, and a read of -1 shows the
		// library's end closed the connection.
		assertEquals(-1, AnalogHelper.com_2);
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertEquals(-1, module.read(ByteBuffer.allocate(1)));
	}

	@Test
	public void requestsAndRelayCommandsGoOnTheLine() throws Exception {
		new ReceiveThread(); // a second thread, as after reopening the port
		Analog4150ServiceAPI.send4150();
		// Six command bytes then the CRC, low byte first.
		assertEquals("01 01 00 00 00 07 7D C8", read(8));
		Analog4150ServiceAPI.send4017();
		assertEquals("02 03 00 00 00 08 44 3F", read(8));
		Analog4150ServiceAPI.sendRelayControl(AnalogHelper.STREET_OPEN);
		assertEquals("01 05 00 12 FF 00 2C 3F", read(8));
	}

	@Test
	public void answer4150SetsTheInputsForEveryListener() throws Exception {
		// Each listener registers another while being called; dispatch must still deliver exactly
		// these events.
		for (String tag : new String[]{"a", "b"}) {
			AnalogHelper.getInstance().addOnAnalogOnResponse(tag,
					entity -> {
						heard.add(tag + " " + entity.R_Fire + " " + entity.R_Smoke + " " + entity.R_Body);
						// registers while the receive thread calls the listeners, as another thread may
						AnalogHelper.getInstance().addOnAnalogOnResponse("late " + tag, late -> { });
					});
		}
		// Cleared first so only this answer can set it; the time is taken before the thread
		// starts.
		ReceiveThread.is4150Run = false;
		long before = System.currentTimeMillis();
		thread.start();
		// From the expected values, fire follows bit 1, smoke bit 2, and the body flag is true
		// only when bit 0 is clear, so 0x03 gives true, false, false.
		answer(frame(0x01, 0x01, 0x01, 0x03)); // fire on, smoke off, body input high: nobody there
		List<String> got = await(3);
		// onComplete comes first; the data listeners are compared sorted, as their order is not
		// fixed.
		assertEquals("complete false", got.get(0));
		assertEquals(List.of("a true false false", "b true false false"), got.subList(1, 3).stream().sorted().toList());
		assertTrue(ReceiveThread.is4150Run);
		assertTrue(ReceiveThread.last4150RunTime >= before);
	}

	@Test
	public void alarmListenersHearTheBooleanThenTheText() throws Exception {
		// Registering again under the same key replaces the first listener, so no "replaced" event
		// may appear.
		Analog4150ServiceAPI.getFire("fire", new Alarm("replaced"));
		Analog4150ServiceAPI.getFire("fire", new Alarm("fire"));
		Analog4150ServiceAPI.getSmork("smoke", new Alarm("smoke"));
		Analog4150ServiceAPI.getPerson("person", new Alarm("person"));
		thread.start();
		answer(frame(0x01, 0x01, 0x01, 0x06)); // fire and smoke on, body input low: someone there
		// Seven events: onComplete plus a boolean then a text event per alarm; grouping by first
		// word keeps that order within each listener.
		assertEquals(Map.of("complete", List.of("complete false"), "fire", List.of("fire true", "fire 有"),
				"smoke", List.of("smoke true", "smoke 有"), "person", List.of("person true", "person 有人")), byListener(await(7)));
		// 0x01 clears bits 1 and 2 and sets bit 0, so every alarm turns false.
		answer(frame(0x01, 0x01, 0x01, 0x01));
		assertEquals(Map.of("complete", List.of("complete false"), "fire", List.of("fire false", "fire 无"),
				"smoke", List.of("smoke false", "smoke 无"), "person", List.of("person false", "person 无人")), byListener(await(7)));
	}

	@Test
	public void answer4017FillsTheReadings() throws Exception {
		AnalogHelper.getInstance().addOnAnalogOnResponse("readings", this::readings);
		ReceiveThread.is4017Run = false;
		long before = System.currentTimeMillis();
		thread.start();
		answer(ANSWER_4017);
		assertEquals(List.of("complete true", READINGS), await(2));
		assertTrue(ReceiveThread.is4017Run);
		assertTrue(ReceiveThread.last4017RunTime >= before);
	}

	@Test
	public void answersAreFoundBehindOtherBytesAndAcrossReads() throws Exception {
		AnalogHelper.getInstance().addOnAnalogOnResponse("readings", this::readings);
		thread.start();
		// Right address and length but function 0x04, so it must not count as a 4017 answer.
		byte[] wrongFunction = frame(0x02, 0x04, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// a frame with a wrong function code, a relay's echo and the start of the answer; then the rest
		answer(wrongFunction, toBytes(AnalogHelper.STREET_OPEN), Arrays.copyOf(ANSWER_4017, 10));
		// The pause makes the first ten bytes an earlier read, so the answer must be joined across
		// reads.
		Thread.sleep(200);
		answer(Arrays.copyOfRange(ANSWER_4017, 10, ANSWER_4017.length));
		assertEquals(List.of("complete true", READINGS), await(2));
		// noise, then a read that ends with the 4150's address
		byte[] answer4150 = frame(0x01, 0x01, 0x01, 0x06);
		answer(new byte[]{0, 0, 0, 0, 0, answer4150[0]});
		Thread.sleep(200);
		answer(Arrays.copyOfRange(answer4150, 1, answer4150.length));
		// The 4150 answer calls the readings listener again, which still prints the 4017 values.
		assertEquals(List.of("complete false", READINGS), await(2));
	}

	@Test
	public void cancellTaskEndsTheLoopAndLeavesThePortOpen() throws Exception {
		thread.start();
		thread.cancellTask();
		thread.join(2000);
		assertFalse(thread.isAlive());
		// After the loop ends the port still carries requests.
		Analog4150ServiceAPI.send4150();
		assertEquals("01 01 00 00 00 07 7D C8", read(8));
	}

	@Test
	public void aFailedReadIsReportedAndTheLoopGoesOn() throws Exception {
		int fd = AnalogHelper.com_2;
		AnalogHelper.com_2 = Integer.MAX_VALUE; // no descriptor is open there, so each read fails
		thread.start();
		// Two errors with the thread still alive show the loop goes on after a failed read.
		assertEquals(List.of("error", "error"), await(2));
		assertTrue(thread.isAlive());
		// Restored so teardown closes the real descriptor.
		AnalogHelper.com_2 = fd;
	}

	private class Alarm implements OnFireResponse, OnSmorkResponse, OnPersonResponse {
		private final String name;

		Alarm(String name) {
			this.name = name;
		}

		@Override
		public void onValue(boolean value) {
			heard.add(name + " " + value);
		}

		@Override
		public void onValue(String value) {
			heard.add(name + " " + value);
		}
	}

	private void readings(AnalogEntity e) {
		heard.add(String.join(" ", e.temperatuer, e.light, e.sumidity, e.windSpeed, e.waterGage, e.co2, e.airQuality));
	}

	private static Map<String, List<String>> byListener(List<String> got) {
		return got.stream().collect(Collectors.groupingBy(s -> s.split(" ")[0]));
	}

	/**
	 * Waits up to 5 s per event and fails listing what arrived.
	 */
	private List<String> await(int count) throws InterruptedException {
		List<String> got = new ArrayList<>();
		while (got.size() < count) {
			String next = heard.poll(5, TimeUnit.SECONDS);
			assertNotNull("heard only " + got, next);
			got.add(next);
		}
		return got;
	}

	/**
	 * Appends the CRC through getCRCChar so answers carry a valid checksum.
	 */
	private static byte[] frame(int... bytes) {
		char[] cmd = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			cmd[i] = (char) bytes[i];
		}
		return toBytes(AnalogHelper.getCRCChar(cmd));
	}

	private static byte[] toBytes(char[] chars) {
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return bytes;
	}

	private void answer(byte[]... parts) throws IOException {
		for (byte[] part : parts) {
			module.write(ByteBuffer.wrap(part));
		}
	}

	/**
	 * Polls every 10 ms until count bytes arrive, 5 s pass or the other end closes, returning what
	 * came as hex.
	 */
	private String read(int count) throws Exception {
		ByteBuffer got = ByteBuffer.allocate(count);
		long deadline = System.currentTimeMillis() + 5000;
		while (got.hasRemaining() && System.currentTimeMillis() < deadline && module.read(got) >= 0) {
			Thread.sleep(10);
		}
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < got.position(); i++) {
			hex.append(String.format(" %02X", got.get(i)));
		}
		return hex.toString().trim();
	}
}
