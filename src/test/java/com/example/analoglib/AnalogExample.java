/*
 * Runs the library end to end as an app would: opens port 1, registers a completion listener,
 * three alarm listeners and a readings listener, and starts the receive thread. It then requests
 * both modules and polls up to 5 s (50 × 100 ms) for both run flags, switches two relays, stops
 * the thread and closes the port. Results are printed, not asserted.
 */
package com.example.analoglib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it, against the modules' stand-in: start
 * {@code java stubs/AdamBus.java target/uart/ttyS1 DI AI1 ... AI8}, then run
 * {@code mvn -B test -Dtest=AnalogExample}. Robolectric plays the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalogExample {

	@Test
	public void run() throws InterruptedException {
		int fd = Analog4150ServiceAPI.openPort(1, 0, 9600);
		// A descriptor of 0 or below means the port did not open; the test returns instead of
		// failing, so it passes when nothing answers.
		if (fd <= 0) {
			System.out.println("port 1 did not open (" + fd + "): is AdamBus listening?");
			return;
		}
		ReceiveThread thread = new ReceiveThread();
		thread.setOnCompleteListener(new OnReceiveCompleteListener() {
			@Override
			public void onComplete(boolean is4017) {
				System.out.println((is4017 ? "4017" : "4150") + " read");
			}

			@Override
			public void onError() {
				System.out.println("read failed");
			}
		});
		Analog4150ServiceAPI.getFire("fire", new Alarm("fire"));
		Analog4150ServiceAPI.getSmork("smoke", new Alarm("smoke"));
		Analog4150ServiceAPI.getPerson("person", new Alarm("person"));
		AnalogHelper.getInstance().addOnAnalogOnResponse("readings", new OnAnalogRespone() {
			@Override
			public void getAnalogValue(AnalogEntity entity) {
				// The readings listener also fires on 4150 answers, so printing waits for the 4017
				// flag to keep unfilled readings out.
				if (ReceiveThread.is4017Run) {
					System.out.println("temperature " + entity.temperatuer + ", light " + entity.light + ", humidity "
							+ entity.sumidity + ", wind " + entity.windSpeed + ", pressure " + entity.waterGage + ", CO2 "
							+ entity.co2 + ", air quality " + entity.airQuality);
				}
			}
		});
		thread.start();

		Analog4150ServiceAPI.send4150();
		Analog4150ServiceAPI.send4017();
		for (int i = 0; i < 50 && !(ReceiveThread.is4150Run && ReceiveThread.is4017Run); i++) {
			Thread.sleep(100);
		}
		Analog4150ServiceAPI.sendRelayControl(AnalogHelper.STREET_OPEN);
		Thread.sleep(200);
		Analog4150ServiceAPI.sendRelayControl(AnalogHelper.CORRIDOR_OPEN);
		Thread.sleep(200);

		// The loop is cancelled and joined before the port is closed.
		thread.cancellTask();
		thread.join();
		Analog4150ServiceAPI.closeUart();
	}

	/** Prints the text form of an alarm; the boolean form comes just before it. */
	private static class Alarm implements OnFireResponse, OnSmorkResponse, OnPersonResponse {
		private final String name;

		Alarm(String name) {
			this.name = name;
		}

		@Override
		public void onValue(boolean value) {
		}

		@Override
		public void onValue(String value) {
			System.out.println(name + ": " + value);
		}
	}
}
