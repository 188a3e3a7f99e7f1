/*
 * Runs the real main screen against the device on localhost for a set number of seconds and prints
 * one status line per second; it asserts nothing.
 */
package ru.fenbenex.aquaskat;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on these machines. Robolectric hosts the launcher, MainPowerSocketActivity, on a
 * phone joined to the device's network RELAY_1 whose DHCP server (the device) is this machine, and
 * this prints what the main screen shows once a second. Not a test; it runs only when named:
 *   mvn test -Dtest=AppStart [-Dseconds=30]
 * with the device stand-in started first: java stubs/RelayDevice.java
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The saved device and the joined network must be in place before setup() creates the
		// activity; unlike the test rule, nothing left by an earlier test is reset here.
		Phone.saveDevice("RELAY_1");
		Phone.join("RELAY_1");
		MainPowerSocketActivity main = Robolectric.buildActivity(MainPowerSocketActivity.class).setup().get();
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.title_text);
		// The count comes from the system property seconds, 30 if unset; each pass idles the main
		// looper so posted screen updates land before the views are read.
		for (int s = Integer.getInteger("seconds", 30); s > 0; s--) {
			Thread.sleep(1000);
			Phone.idle();
			// The relay counts as on when the indicator's background was made from
			// R.drawable.icon.
			boolean on = shadowOf(main.Diod.getBackground()).getCreatedFromResId() == R.drawable.icon;
			System.out.println("[" + title.getText() + "] напряжение: " + main.tvVoltage.getText()
					+ ", нижний порог: " + main.tvMinVolue.getText() + ", верхний порог: " + main.tvMaxVolue.getText()
					+ ", реле: " + (on ? "вкл" : "выкл") + (main.cbAUTO.isChecked() ? " (АВТО)" : ""));
		}
	}
}
