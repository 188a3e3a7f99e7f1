/*
 * Drives a firmware update from the settings screen to the device. chooseFirmware writes an Intel
 * HEX temp file, returns its path as the picker's result and confirms. The first test then checks
 * the START dialog, the status lines and the image the device ends up holding; the second checks
 * the error dialog for bad files. The OnDeviceNetwork rule supplies the device that each test
 * talks to.
 */
package ru.fenbenex.aquaskat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	@Rule
	public final Phone.OnDeviceNetwork network = new Phone.OnDeviceNetwork();

	/** Picks the file with btnFirmware, confirms with "Да", and returns the dialog that follows. */
	private static AlertDialog chooseFirmware(String... lines) throws Exception {
		File hex = File.createTempFile("firmware", ".hex");
		Files.write(hex.toPath(), Arrays.asList(lines));
		SetsActivity sets = Robolectric.buildActivity(SetsActivity.class).setup().get();
		sets.findViewById(R.id.btnFirmware).performClick();
		// Robolectric only records the started Intent, so the picker never runs; receiveResult
		// below hands back the temp file's path as its result.
		Intent pick = shadowOf(sets).getNextStartedActivity();
		assertEquals(FileDialogActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("/download", pick.getStringExtra("START_PATH"));
		assertArrayEquals(new String[] { "hex" }, pick.getStringArrayExtra("FORMAT_FILTER"));
		shadowOf(sets).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", hex.getPath()));
		// The first dialog asks to confirm the chosen file; idling afterwards lets the dialog that
		// follows be shown before it is returned.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void writesTheHexFileIntoTheDevice() throws Exception {
		// the address records (types 04 and 05) put no bytes into the image
		AlertDialog start = chooseFirmware(":020000040000FA", ":10000000000102030405060708090A0B0C0D0E0F78",
				":04010000DEADBEEFC3", ":045FFC00123456788D", ":0400000500001234B1", ":00000001FF",
				"not read after the end record");
		assertEquals("СТАРТ", start.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The app must have sent FWUPD to the device before START is pressed.
		assertTrue(Phone.waitUntil(() -> network.device.requests().contains("FWUPD")));
		start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		TextView status = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvStatus);
		assertTrue(Phone.waitUntil(() -> status.getText().toString().contains("Устройство перезагружено!")));
		assertTrue(status.getText().toString().contains("Старая прошивка стерта!"));
		assertTrue(status.getText().toString().contains("Новая прошивка записана!!!"));

		// In the expected image, unwritten bytes stay 0xFF. The first data record fills 0x00..0x0F
		// with 0..15. ":04010000DEADBEEFC3" has count 04, address 0100 and type 00, so its four
		// bytes land at 0x100. The record at 0x5FFC fills the four bytes just below 0x6000.
		byte[] image = new byte[SetsActivity.FIRMWARE_SIZE];
		Arrays.fill(image, (byte) 0xFF);
		for (int i = 0; i < 16; i++) image[i] = (byte) i;
		System.arraycopy(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF }, 0, image, 0x100, 4);
		System.arraycopy(new byte[] { 0x12, 0x34, 0x56, 0x78 }, 0, image, 0x5FFC, 4);
		assertArrayEquals(image, network.device.image());
		assertEquals(192, Collections.frequency(network.device.requests(), "boot 1"));
	}

	@Test
	public void refusesAFileThatIsNotIntelHex() throws Exception {
		// the second runs past the image, the third has letters that are not hex digits
		for (String bad : new String[] { "garbage", ":045FFE000102030495", ":04010000DEADBEXXC3" }) {
			// Each bad line sits between a valid record and the end record, so only that line can
			// make the file fail. ":045FFE00..." puts four bytes at 0x5FFE..0x6001, whereas the
			// first test's record at 0x5FFC still fit.
			AlertDialog error = chooseFirmware(":04010000DEADBEEFC3", bad, ":00000001FF");
			assertTrue(shadowOf(error).getMessage().toString().contains("содержит ошибки"));
			assertEquals("OK", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		}
		// None of the three attempts may have reached the writing stage: no request containing
		// "boot" arrived at the device.
		assertFalse(network.device.requests().toString().contains("boot"));
	}
}
