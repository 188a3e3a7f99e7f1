/*
 * Sets up the phone side for Robolectric tests. newProcess clears the app's static state,
 * saveDevice and join fake the stored choice and the Wi-Fi connection, and waitUntil polls a
 * condition while running the main looper. Peer binds the device's port to give scripted answers.
 * OnDeviceNetwork ties these together as a JUnit rule: before each test it starts the RelayDevice,
 * resets the app and joins RELAY_1, and afterwards it closes the device and any Peer.
 */
package ru.fenbenex.aquaskat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.RelayDevice;

/** Test helper: the phone around the app, on Robolectric's Wi-Fi shadows. */
final class Phone {
	/** 127.0.0.1 as Android's DhcpInfo holds it, where the stand-in listens. */
	static final int LOOPBACK = 0x0100007F;

	/**
	 * WiFi keeps these as private static fields, so they are read and set by reflection, with null
	 * passed as the instance.
	 */
	private static Field wifiField(String name) throws Exception {
		Field field = WiFi.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Forgets what the app's process held from an earlier test of this JVM, as a new start of the
	 * app would: WiFi's instance (so that it registers its receiver with this test's application),
	 * the main screen's limits and relay state, and the connection to the device.
	 */
	static void newProcess() throws Exception {
		// Both fields are cleared together, so the next WiFi instance fetches its manager from
		// this test's application.
		wifiField("WiFiInstance").set(null, null);
		wifiField("wifiManager").set(null, null);
		MainPowerSocketActivity.MinValue = "";
		MainPowerSocketActivity.MaxValue = "";
		MainPowerSocketActivity.statusRELAY = null;
		MainPowerSocketActivity.Voltage = "220";
		// kill_socket is called so that no connection from an earlier test carries over to the
		// next request.
		Transceiver.getInstance().kill_socket();
	}

	/** The WifiManager that WiFi keeps, else the application's, which the first activity gets too. */
	static WifiManager wifiManager() throws Exception {
		Object kept = wifiField("wifiManager").get(null);
		return kept != null ? (WifiManager) kept
				: (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device that the user chose earlier, as the app keeps it. */
	static void saveDevice(String ssid) {
		RuntimeEnvironment.getApplication().getSharedPreferences("SprinklePref", Context.MODE_PRIVATE)
				.edit().putString("LAST_DEVICE_SSID", ssid).commit();
	}

	/** Connects the phone to the network ssid, whose DHCP server is this machine. */
	static void join(String ssid) throws Exception {
		// The BSSID set here is the one that the scan results in SetsActivityTest and the about
		// dialog expect.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(wifiManager()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// Setting the DHCP server to loopback is what makes the device appear to be on this
		// machine, where the RelayDevice or a Peer listens on RelayDevice.PORT.
		dhcp.serverAddress = LOOPBACK;
		shadowOf(wifiManager()).setDhcpInfo(dhcp);
	}

	/** Runs the main looper until done holds, for 20 s at most (a dropped answer costs 10 s). */
	static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Test helper: a device on 127.0.0.1:3333 in the stand-in's place, for answers that the stand-in
	 * does not give. Each request line gets the line that answers makes of it once the peer is let
	 * go; a null answer drops the connection.
	 */
	static final class Peer implements Closeable {
		/**
		 * Counted down once, by letGo; until then each connection reads its first request but
		 * sends no answer, which lets a test look at the screen while the device is slow.
		 */
		private final CountDownLatch go = new CountDownLatch(1);
		private final ServerSocket server = new ServerSocket();
		private final Thread acceptor;

		Peer(boolean held, Function<String, String> answers) throws IOException {
			if (!held) letGo();
			// Set before bind so the port can be taken again right after the RelayDevice or an
			// earlier Peer has closed it.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress("127.0.0.1", RelayDevice.PORT));
			acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket connection = server.accept();
						// One thread per connection, so a dropped connection never stops the next
						// one from being accepted.
						new Thread(() -> serve(connection, answers)).start();
					}
				} catch (IOException e) {
					// closed
				}
			});
			acceptor.start();
		}

		private void serve(Socket connection, Function<String, String> answers) {
			try (Socket c = connection) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				for (String line; (line = in.readLine()) != null;) {
					// Waits after reading each line, so a held peer has the request in hand but
					// answers nothing yet.
					go.await();
					String answer = answers.apply(line);
					// Returning closes the socket through try-with-resources, which the app sees
					// as the device hanging up.
					if (answer == null) return;
					c.getOutputStream().write((answer + "\r\n").getBytes());
				}
			} catch (Exception e) {
				// the connection ended
			}
		}

		void letGo() {
			go.countDown();
		}

		/** The answer to request "Q<id>,..." that carries payload. */
		static String reply(String request, String payload) {
			// Keeps the request's id: reply("Q002A,TIME=?", "ERROR") gives "R002A,ERROR".
			return "R" + request.substring(1, request.indexOf(',')) + "," + payload;
		}

		@Override
		public void close() throws IOException {
			server.close();
			try {
				acceptor.join(); // the port is free only once the blocked accept has returned
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Test rule: a new start of the app with the device RELAY_1 saved and the phone on its network,
	 * the device being the stand-in at 231 V.
	 */
	static final class OnDeviceNetwork extends ExternalResource {
		RelayDevice device;
		private Peer peer;

		/** Puts a Peer in the device's place; answers may hand lines on to device.answer. */
		Peer peer(boolean held, Function<String, String> answers) throws IOException {
			// The device must close first because the Peer binds the same port; the rule's after()
			// closes the Peer later.
			device.close();
			return peer = new Peer(held, answers);
		}

		@Override
		protected void before() throws Throwable {
			// The device starts first so it is listening before anything in the app connects;
			// newProcess then clears what an earlier test left behind.
			device = RelayDevice.start(231);
			newProcess();
			saveDevice("RELAY_1");
			join("RELAY_1");
		}

		@Override
		protected void after() {
			try {
				device.close();
				if (peer != null) peer.close();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
