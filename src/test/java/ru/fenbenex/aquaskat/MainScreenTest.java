/*
 * Exercises MainPowerSocketActivity against the device on localhost. The OnDeviceNetwork rule
 * resets the app's static state and joins RELAY_1, then launch() builds a fresh, resumed screen.
 * Assertions poll with Phone.waitUntil because the screen's thread talks to the device in the
 * background, and its results show only after the main looper is idled. Tests that need unusual
 * answers put a Phone.Peer in the device's place, whose lambda rewrites answers or drops the
 * connection.
 */
package ru.fenbenex.aquaskat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.IntSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RelayDevice;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public final Phone.OnDeviceNetwork network = new Phone.OnDeviceNetwork();
	private ActivityController<MainPowerSocketActivity> controller;
	private MainPowerSocketActivity main;

	private void launch() {
		controller = Robolectric.buildActivity(MainPowerSocketActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Compares the resource id that the background drawable was inflated from, as recorded by
	 * Robolectric's shadow.
	 */
	private static boolean shows(View view, int drawable) {
		return shadowOf(view.getBackground()).getCreatedFromResId() == drawable;
	}

	/**
	 * On and off each need all three views to agree, so a half-updated screen fails both checks.
	 */
	private boolean showsOn() {
		return shows(main.Diod, R.drawable.icon) && shows(main.btnON, R.drawable.btn_bg_color_selector_green)
				&& shows(main.btnOFF, R.drawable.btn_bg_color_selector);
	}

	private boolean showsOff() {
		return shows(main.Diod, R.drawable.icon2) && shows(main.btnON, R.drawable.btn_bg_color_selector)
				&& shows(main.btnOFF, R.drawable.btn_bg_color_selector_gred);
	}

	@Test
	public void showsTheDevicesNameVoltageAndRelayState() throws Exception {
		// Presets the device's relay by feeding it a request directly, before the app first asks
		// for it.
		network.device.answer("Q0000,RELAY=ON");
		launch();
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.title_text);
		assertTrue(Phone.waitUntil(() -> title.getText().toString().equals("RELAY_1")
				&& main.tvVoltage.getText().toString().equals("231В") && showsOn()));

		network.device.answer("Q0000,RELAY=OFF");
		assertTrue(Phone.waitUntil(() -> showsOff()));

		network.device.answer("Q0000,RELAY=AON");
		// In auto mode both buttons are disabled and ON is greyed, while the relay still follows
		// the voltage.
		assertTrue(Phone.waitUntil(() -> main.cbAUTO.isChecked() && !main.btnON.isEnabled()));
		assertFalse(main.btnOFF.isEnabled());
		assertEquals(Color.GRAY, main.btnON.getCurrentTextColor());
		assertTrue(showsOn()); // 231 V lies within 180..250, so auto mode has the relay on
	}

	@Test
	public void readsTheLimitsAtStart() throws Exception {
		launch();
		assertTrue(Phone.waitUntil(() -> main.tvMaxVolue.getText().toString().equals("250")
				&& main.tvMinVolue.getText().toString().equals("180")));
	}

	/** Taps the limit, picks a value in its editor and comes back: the device and screen hold it. */
	private void editLimit(int limitId, Class<? extends Activity> editorClass, int min, int max,
			String current, int picked, IntSupplier onDevice) throws Exception {
		launch();
		TextView limit = (TextView) main.findViewById(limitId);
		assertTrue(Phone.waitUntil(() -> limit.getText().toString().equals(current)));
		limit.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(editorClass.getName(), intent.getComponent().getClassName());
		// The main screen is paused while the editor runs and resumed once it has finished, as
		// real navigation would do; the check for the new limit runs after resume.
		controller.pause();
		// The editor is built from the captured Intent, so whatever extras the main screen put in
		// it reach the editor.
		Activity editor = Robolectric.buildActivity(editorClass, intent).setup().get();
		NumberPicker picker = (NumberPicker) editor.findViewById(R.id.editText);
		assertEquals(min, picker.getMinValue());
		assertEquals(max, picker.getMaxValue());
		// The picker opens on the value the screen showed: for example 250 for the upper limit,
		// bounded by 220..260, which the test then moves to 255.
		assertEquals(Integer.parseInt(current), picker.getValue());
		picker.setValue(picked);
		editor.findViewById(R.id.btnBalance).performClick();
		assertTrue(editor.isFinishing());
		controller.resume();
		assertTrue(Phone.waitUntil(() -> onDevice.getAsInt() == picked
				&& limit.getText().toString().equals(String.valueOf(picked))));
	}

	@Test
	public void editsTheUpperLimit() throws Exception {
		editLimit(R.id.tvVoltageMaxVolue, LimitMax.class, 220, 260, "250", 255, network.device::uhi);
	}

	@Test
	public void editsTheLowerLimit() throws Exception {
		editLimit(R.id.tvVoltageMinVolue, LimitMin.class, 170, 200, "180", 175, network.device::ulo);
	}

	@Test
	public void switchesTheRelayOnAskingFirstOutsideTheLimits() throws Exception {
		// not yet on the device's network, so the limits are not known
		Phone.join("HOME");
		launch();
		main.btnON.performClick();
		assertEquals("Установите связь с утройством", ShadowToast.getTextOfLatestToast());

		// back on the screen once joined: within the limits it switches on at once
		Phone.join("RELAY_1");
		// Pausing and resuming makes the screen pick up the new network. Waiting for both the
		// limit and the voltage ensures that ON takes the within-limits path.
		controller.pause().resume();
		assertTrue(Phone.waitUntil(() -> main.tvMaxVolue.getText().toString().equals("250")
				&& main.tvVoltage.getText().toString().equals("231В")));
		assertFalse(network.device.requests().contains("RELAY=ON"));
		main.btnON.performClick();
		assertTrue(Phone.waitUntil(() -> network.device.relay() && showsOn()));

		// 265 V, above the upper limit, with the relay off
		network.device.close();
		// A new device reporting 265 V takes the same port; the screen must reconnect without help
		// to show it.
		network.device = RelayDevice.start(265);
		assertTrue(Phone.waitUntil(() -> main.tvVoltage.getText().toString().equals("265В") && showsOff()));
		main.btnON.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ВНИМАНИЕ!!!", shadowOf(ask).getTitle().toString());
		// Cancelling must send nothing, which the count of exactly one RELAY=ON below checks.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		main.btnON.performClick();
		AlertDialog ask2 = ShadowAlertDialog.getLatestAlertDialog();
		ask2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Phone.waitUntil(() -> network.device.relay() && showsOn()));
		assertEquals(1, Collections.frequency(network.device.requests(), "RELAY=ON")); // none from "Отмена"

		// above the upper limit with the relay already on it does not ask
		assertTrue(Phone.waitUntil(() -> "RELAY=ON".equals(MainPowerSocketActivity.statusRELAY)));
		// Waiting for the static statusRELAY to read RELAY=ON first ensures this press happens
		// with the relay known to be on.
		main.btnON.performClick();
		assertTrue(Phone.waitUntil(() -> Collections.frequency(network.device.requests(), "RELAY=ON") == 2));
		// The latest dialog is still ask2, so the second RELAY=ON went out without a question.
		assertEquals(ask2, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void switchingOnTakesNoAnswerOfAnotherRequest() throws Exception {
		// a status and a voltage that answer another request's number (R0000) are not this one's
		network.peer(false, line -> {
			// Every line still reaches the device, so its state changes. Status and voltage
			// answers are swapped for ones numbered R0000, which match no request, since the app's
			// numbering starts at 0001 and skips 0000 when it wraps.
			String answer = network.device.answer(line);
			return line.endsWith("RELAY=?") ? "R0000,RELAY=OFF" : line.endsWith("UIN=?") ? "R0000,UIN=265" : answer;
		});
		launch();
		assertTrue(Phone.waitUntil(() -> main.tvMaxVolue.getText().toString().equals("250")
				&& main.tvMinVolue.getText().toString().equals("180") && network.device.requests().contains("UIN=?")));
		Thread.sleep(300); // the voltage answer has been read
		main.btnON.performClick();
		assertTrue(Phone.waitUntil(() -> network.device.relay()));
		// With the 265 V answer not taken, ON goes out without a warning dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void confirmingOnBelowTheLimitBeforeAnyStatusSendsNothing() throws Exception {
		// the device drops the connection at each status request, so no relay status is known
		network.peer(false, line -> line.endsWith("RELAY=?") ? null
				: line.endsWith("UIN=?") ? Phone.Peer.reply(line, "UIN=160") : network.device.answer(line));
		// The Peer set up above drops the connection on every status request. Reply() numbers the
		// voltage answer to match its request: for example, Q0007,UIN=? gets R0007,UIN=160.
		launch();
		assertTrue(Phone.waitUntil(() -> main.tvVoltage.getText().toString().equals("160В")
				&& main.tvMinVolue.getText().toString().equals("180")));
		main.btnON.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// Confirming below the lower limit while no relay status is known closes the dialog but
		// sends no RELAY=ON.
		assertFalse(ask.isShowing());
		assertFalse(network.device.requests().contains("RELAY=ON"));
	}

	@Test
	public void stopsPollingTheDeviceWhenTheScreenIsDestroyed() throws Exception {
		launch();
		assertTrue(Phone.waitUntil(() -> main.tvVoltage.getText().length() > 0));
		// PingThread is private, so it is read by reflection; the thread must end within 5 s of
		// destroy.
		Field poll = MainPowerSocketActivity.class.getDeclaredField("PingThread");
		poll.setAccessible(true);
		Thread thread = (Thread) poll.get(main);
		controller.pause().stop().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void switchesTheRelayOff() throws Exception {
		network.device.answer("Q0000,RELAY=ON");
		launch();
		assertTrue(Phone.waitUntil(() -> showsOn()));
		main.btnOFF.performClick();
		assertTrue(Phone.waitUntil(() -> !network.device.relay() && showsOff()));
	}

	@Test
	public void switchesAutoModeOnAndOff() throws Exception {
		launch();
		assertTrue(Phone.waitUntil(() -> showsOff()));
		// Checking AUTO must reach the device and lock both buttons; unchecking releases them
		// again.
		main.cbAUTO.performClick();
		assertTrue(Phone.waitUntil(() -> network.device.auto() && !main.btnON.isEnabled() && !main.btnOFF.isEnabled()
				&& main.btnOFF.getCurrentTextColor() == Color.GRAY));
		main.cbAUTO.performClick();
		assertTrue(Phone.waitUntil(() -> !network.device.auto() && main.btnON.isEnabled() && main.btnOFF.isEnabled()));
	}
}
