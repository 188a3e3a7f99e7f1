package ru.fenbenex.aquaskat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helper: the phone around the app, on Robolectric's Wi-Fi shadows. */
final class Phone {
	/** 127.0.0.1 as Android's DhcpInfo holds it, where the stand-in listens. */
	static final int LOOPBACK = 0x0100007F;

	/** The WifiManager that WiFi keeps from the first activity of this JVM, else the application's. */
	static WifiManager wifiManager() throws Exception {
		Field kept = WiFi.class.getDeclaredField("wifiManager");
		kept.setAccessible(true);
		Object manager = kept.get(null);
		return manager != null ? (WifiManager) manager
				: (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The device that the user chose earlier, as the app keeps it. */
	static void saveDevice(String ssid) {
		RuntimeEnvironment.getApplication().getSharedPreferences("SprinklePref", Context.MODE_PRIVATE)
				.edit().putString("LAST_DEVICE_SSID", ssid).commit();
	}

	/** Connects the phone to the network ssid, whose DHCP server is this machine. */
	static void join(String ssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifiManager()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = LOOPBACK;
		shadowOf(wifiManager()).setDhcpInfo(dhcp);
	}

	/** Runs the main looper until done holds, for 15 s at most (a dropped answer costs 10 s). */
	static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}
}
