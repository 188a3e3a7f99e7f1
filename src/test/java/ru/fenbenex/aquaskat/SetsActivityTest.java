/*
 * Tests the settings screen and the device list against the RelayDevice on localhost. openSettings
 * goes through the main screen's action bar button, so the main screen has already started; the
 * tests about waiting build SetsActivity on its own. Dialogs are driven through ShadowAlertDialog,
 * and Wi-Fi scans through the shadow WifiManager plus a broadcast. Stored choices are read back
 * from the SprinklePref preferences.
 */
package ru.fenbenex.aquaskat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import stubs.RelayDevice;

@RunWith(RobolectricTestRunner.class)
public class SetsActivityTest {
	@Rule
	public final Phone.OnDeviceNetwork network = new Phone.OnDeviceNetwork();
	private MainPowerSocketActivity main;

	/**
	 * Uses the same file and mode as Phone.saveDevice, so both see the same values.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SprinklePref", Context.MODE_PRIVATE);
	}

	/** Starts the app and opens the settings with the action bar button. */
	private SetsActivity openSettings() {
		main = Robolectric.buildActivity(MainPowerSocketActivity.class).setup().get();
		main.getActionBar().getCustomView().findViewById(R.id.imageButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SetsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SetsActivity.class, intent).setup().get();
	}

	/** Types text into the open change_name_dialog and presses its OK. */
	private static void enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtSSIDinput)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	private static void scan(ScanResult... found) throws Exception {
		shadowOf(Phone.wifiManager()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(found)));
		// Setting the results alone notifies nothing; the broadcast is what receivers registered
		// for scan results react to.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	@Test
	public void showsTheDeviceWhileConnectedAndGoesBack() throws Exception {
		SetsActivity sets = openSettings();
		TextView ssid = (TextView) sets.findViewById(R.id.tvSSID_schedule_list);
		TextView ip = (TextView) sets.findViewById(R.id.tvIP);
		assertTrue(Phone.waitUntil(() -> ssid.getText().toString().equals("RELAY_1")
				&& ip.getText().toString().equals("127.0.0.1")));

		Phone.join("HOME");
		// Leaving the device's network must clear both fields; waitUntil is needed because the
		// screen notices the change only while the looper runs.
		assertTrue(Phone.waitUntil(() -> ssid.getText().length() == 0 && ip.getText().length() == 0));

		// Back finishes settings and starts the main screen again.
		sets.onBackPressed();
		assertTrue(sets.isFinishing());
		assertEquals(MainPowerSocketActivity.class.getName(),
				shadowOf(sets).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listsTheRelayNetworksAndChoosesOne() throws Exception {
		SetsActivity sets = openSettings();
		sets.findViewById(R.id.btnChoiceDevice).performClick();
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class,
				shadowOf(sets).getNextStartedActivity()).setup();
		DeviceListActivity list = controller.get();
		scan(ShadowScanResult.newInstance("RELAY_1", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412),
				ShadowScanResult.newInstance("HOME", "02:00:00:00:00:09", "[WPA2-PSK]", -30, 2412),
				ShadowScanResult.newInstance("RELAY_2", "02:00:00:00:00:02", "[WPA2-PSK]", -60, 2437));
		ListView lv = list.lv;
		// HOME is left out, so only the two RELAY_ networks are listed: RELAY_1 at row 0 and
		// RELAY_2 at row 1.
		assertTrue(Phone.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2));

		View saved = lv.getAdapter().getView(0, null, lv);
		View other = lv.getAdapter().getView(1, null, lv);
		TextView savedName = (TextView) saved.findViewById(R.id.tvDeviceSSID);
		assertEquals("RELAY_1", savedName.getText().toString());
		assertEquals("-40dbm", ((TextView) saved.findViewById(R.id.tvDeviceRSSI)).getText().toString());
		// The saved device is drawn in #7FFF00 and any other in white; the RSSI shows as the level
		// followed by dbm, for example -40dbm.
		assertEquals(Color.parseColor("#7FFF00"), savedName.getCurrentTextColor());
		TextView otherName = (TextView) other.findViewById(R.id.tvDeviceSSID);
		assertEquals("RELAY_2", otherName.getText().toString());
		assertEquals(Color.WHITE, otherName.getCurrentTextColor());

		// Choosing a row makes it both WiFi's last connected network and the saved
		// LAST_DEVICE_SSID.
		lv.performItemClick(other, 1, 1);
		assertEquals("RELAY_2", WiFi.getInstance(list).getLastConnected());
		assertEquals("RELAY_2", prefs().getString("LAST_DEVICE_SSID", ""));

		// left and come back to: the list follows the scans again
		controller.pause();
		// The sleep and idle let pending work finish before resume. The next scan must then
		// replace the two rows with RELAY_3 alone.
		Thread.sleep(300);
		Phone.idle();
		controller.resume();
		scan(ShadowScanResult.newInstance("RELAY_3", "02:00:00:00:00:03", "[WPA2-PSK]", -50, 2412));
		assertTrue(Phone.waitUntil(() -> lv.getAdapter().getCount() == 1));
	}

	@Test
	public void joinsTheSavedDeviceWithTheKeptPassword() throws Exception {
		prefs().edit().putString("LAST_DEVICE_PASS", "secret123").commit();
		main = Robolectric.buildActivity(MainPowerSocketActivity.class).setup().get();
		ScanResult relay = ShadowScanResult.newInstance("RELAY_1", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412);
		scan(relay);
		Phone.idle();
		// The phone is already on RELAY_1, so seeing it in a scan adds no configured network.
		assertTrue(Phone.wifiManager().getConfiguredNetworks().isEmpty()); // on it already

		Phone.join("HOME");
		scan(relay);
		Phone.idle();
		// On HOME, the same scan makes the app add RELAY_1 with the kept password and enable that
		// network. SSID and key carry the double quotes that WifiConfiguration uses for text
		// values.
		WifiConfiguration joined = Phone.wifiManager().getConfiguredNetworks().get(0);
		assertEquals("\"RELAY_1\"", joined.SSID);
		assertEquals("02:00:00:00:00:01", joined.BSSID);
		assertEquals("\"secret123\"", joined.preSharedKey);
		assertEquals(joined.networkId, (int) shadowOf(Phone.wifiManager()).getLastEnabledNetwork().first);
	}

	@Test
	public void keepsThePasswordOfTheDevicesNetwork() throws Exception {
		SetsActivity sets = openSettings();
		sets.findViewById(R.id.btnSetPass).performClick();
		// The password is held both in the static WiFi.PASSWORD and in LAST_DEVICE_PASS.
		enter("secret123");
		assertEquals("secret123", WiFi.PASSWORD);
		assertEquals("secret123", prefs().getString("LAST_DEVICE_PASS", ""));
	}

	@Test
	public void renamesTheDevice() throws Exception {
		SetsActivity sets = openSettings();
		sets.findViewById(R.id.btnNameEdit).performClick();
		// Entering 7 renames the device to RELAY_7, and the app then treats that name as both last
		// connected and saved SSID.
		enter("7");
		assertTrue(Phone.waitUntil(() -> network.device.name().equals("RELAY_7")));
		assertEquals("RELAY_7", WiFi.getInstance(sets).getLastConnected());
		assertEquals("RELAY_7", prefs().getString("LAST_DEVICE_SSID", ""));
	}

	@Test
	public void setsTheDelayTime() throws Exception {
		// The device's delay is preset to 3, which the dialog shows as checked row 2. Tapping row
		// 4 sets 5 on the device, while the toast afterwards carries 4.
		network.device.answer("Q0000,TIME=3");
		SetsActivity sets = openSettings();
		sets.findViewById(R.id.btnSetPreset).performClick();
		assertTrue(Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(4);
		assertTrue(Phone.waitUntil(() -> network.device.time() == 5));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("Установите время задержки: 4", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void delayTimeWaitsForTheDeviceWithoutHoldingTheScreen() throws Exception {
		// The peer is held, so TIME=? gets no answer yet and no dialog may appear while the main
		// looper idles.
		Phone.Peer peer = network.peer(true, line -> line.endsWith("TIME=?") ? Phone.Peer.reply(line, "ERROR")
				: network.device.answer(line));
		SetsActivity sets = Robolectric.buildActivity(SetsActivity.class).setup().get();
		sets.findViewById(R.id.btnSetPreset).performClick();
		Phone.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		peer.letGo();
		// an answer with no number in it checks no choice
		assertTrue(Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(ListView.INVALID_POSITION, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void aboutWaitsForTheDeviceWithoutHoldingTheScreen() throws Exception {
		// Every request passes to the device unchanged; only the hold delays the answers.
		Phone.Peer peer = network.peer(true, network.device::answer);
		SetsActivity sets = Robolectric.buildActivity(SetsActivity.class).setup().get();
		sets.findViewById(R.id.btnAbout).performClick();
		Phone.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		peer.letGo();
		assertTrue(Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
	}

	@Test
	public void aboutNamesTheDeviceAndItsFirmware() throws Exception {
		SetsActivity sets = openSettings();
		sets.findViewById(R.id.btnAbout).performClick();
		assertTrue(Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message starts with the device name, the firmware version from RelayDevice.VERSION,
		// the loopback IP and the BSSID set by Phone.join, in that order.
		assertTrue(about, about.startsWith("Устройство RELAY_1\n\tВерсия прошивки: " + RelayDevice.VERSION
				+ "\n\tIP: 127.0.0.1\n\tMAC: 02:00:00:00:00:01"));
		assertTrue(about, about.contains("Версия приложения: 1.00"));
	}
}
