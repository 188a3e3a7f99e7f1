package ru.fenbenex.aquaskat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.RelayDevice;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private RelayDevice device;
	private ActivityController<MainPowerSocketActivity> controller;
	private MainPowerSocketActivity main;

	@Before
	public void startDevice() throws Exception {
		device = RelayDevice.start(231);
		Transceiver.getInstance().kill_socket(); // its connection went to an earlier test's device
		// what the process held is gone, as in a new start of the app
		MainPowerSocketActivity.MinValue = "";
		MainPowerSocketActivity.MaxValue = "";
		MainPowerSocketActivity.statusRELAY = null;
		Phone.saveDevice("RELAY_1");
		Phone.join("RELAY_1");
	}

	@After
	public void stopDevice() throws Exception {
		device.close();
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainPowerSocketActivity.class).setup();
		main = controller.get();
	}

	private static boolean shows(View view, int drawable) {
		return shadowOf(view.getBackground()).getCreatedFromResId() == drawable;
	}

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
		device.answer("Q0000,RELAY=ON");
		launch();
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.title_text);
		assertTrue(Phone.waitUntil(() -> title.getText().toString().equals("RELAY_1")
				&& main.tvVoltage.getText().toString().equals("231В") && showsOn()));

		device.answer("Q0000,RELAY=OFF");
		assertTrue(Phone.waitUntil(() -> showsOff()));

		device.answer("Q0000,RELAY=AON");
		assertTrue(Phone.waitUntil(() -> main.cbAUTO.isChecked() && !main.btnON.isEnabled()));
		assertFalse(main.btnOFF.isEnabled());
		assertEquals(Color.GRAY, main.btnON.getCurrentTextColor());
		assertTrue(showsOn()); // 231 V lies within 180..250, so auto mode has the relay on
	}
}
