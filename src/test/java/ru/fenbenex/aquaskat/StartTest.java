/*
 * Robolectric tests that run two of the app's activities on the JVM, with no phone or relay device
 * present. The first builds the main activity and expects its action-bar title to fill with the
 * not-connected-to-wifi message. The second creates a temporary folder holding a .hex file, a .txt
 * file and a subfolder, then opens the file dialog on that folder through intent extras. It checks
 * which entries are listed and what result the dialog returns after an item is clicked.
 */
package ru.fenbenex.aquaskat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithoutDeviceSaysWifiIsNotConnected() throws Exception {
		Activity main = Robolectric.buildActivity(MainPowerSocketActivity.class).setup().get();
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.title_text);
		// The title text is not there right after setup, so the test waits until it is non-empty
		// before comparing it.
		Phone.waitUntil(() -> title.getText().length() > 0);
		assertEquals("Нет подключения к wifi", title.getText().toString());
	}

	@Test
	public void fileDialogListsFoldersAndFilteredFilesAndReturnsTheChosenFile() throws Exception {
		File folder = Files.createTempDirectory("fw").toFile();
		File hex = new File(folder, "a.hex");
		hex.createNewFile();
		new File(folder, "b.txt").createNewFile();
		new File(folder, "sub").mkdir();
		Intent intent = new Intent().putExtra("START_PATH", folder.getPath())
				.putExtra("CAN_SELECT_DIR", false).putExtra("FORMAT_FILTER", new String[] { "hex" });
		FileDialogActivity dialog = Robolectric.buildActivity(FileDialogActivity.class, intent).setup().get();
		ListView list = dialog.getListView();
		// The "hex" filter drops b.txt, which leaves three entries: the ".." parent entry first,
		// then a.hex, then the folder shown as "sub/".
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("..", list.getAdapter().getItem(0));
		assertEquals("a.hex", list.getAdapter().getItem(1));
		assertEquals("sub/", list.getAdapter().getItem(2));

		// Position 1 is a.hex. Clicking it must finish the dialog with RESULT_OK and put the
		// file's absolute path under RESULT_PATH.
		shadowOf(list).performItemClick(1);
		ShadowActivity shadow = shadowOf(dialog);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(hex.getAbsolutePath(), shadow.getResultIntent().getStringExtra("RESULT_PATH"));
	}
}
