/*
 * Lists one folder at a time and returns a file the user taps. showFolder rebuilds the shared
 * files list and the adapter's names in the same order, so a row's position is also the index of
 * its File. onListItemClick either calls showFolder again for a folder or finishes with the file's
 * path. The START_PATH and FORMAT_FILTER extras must be in the starting Intent before onCreate
 * runs.
 */
package ru.fenbenex.aquaskat;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File picker started for result by SetsActivity. Shows the folder START_PATH: ".." first, then its
 * subfolders and the files whose extension is in FORMAT_FILTER. A tapped folder is opened; a tapped
 * file goes back as its absolute path in RESULT_PATH. Folders are never returned, as SetsActivity
 * asks with CAN_SELECT_DIR false.
 */
public class FileDialogActivity extends ListActivity {
	public static final String START_PATH = "START_PATH";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String RESULT_PATH = "RESULT_PATH";

	private String[] formatFilter;
	/**
	 * Kept in step with the adapter's rows: index 0 is the target of "..", then each shown entry.
	 * Every showFolder call clears and refills it.
	 */
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
		showFolder(new File(getIntent().getStringExtra(START_PATH)));
	}

	/**
	 * A folder that can't be read lists only "..". At the root ".." stays in the same folder.
	 */
	private void showFolder(File folder) {
		setTitle(folder.getAbsolutePath());
		List<String> names = new ArrayList<String>();
		files.clear();
		File parent = folder.getAbsoluteFile().getParentFile();
		files.add(parent != null ? parent : folder);
		names.add("..");
		File[] list = folder.listFiles();
		if (list != null) {
			// File sorts by path name, so folders and files appear mixed in one name order rather
			// than folders first.
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory() || hasFormat(f.getName())) {
					files.add(f);
					names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean hasFormat(String name) {
		// The extension is whatever follows the last dot, compared without case, so "Boot.HEX"
		// passes the filter {"hex"}; a name with no dot never passes.
		int dot = name.lastIndexOf('.');
		if (dot < 0) return false;
		for (String format : formatFilter) {
			if (name.substring(dot + 1).equalsIgnoreCase(format)) return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = files.get(position);
		// Row 0 maps to a folder whenever a parent exists, so tapping ".." walks up; any entry
		// that is not a directory is returned as the result.
		if (f.isDirectory()) {
			showFolder(f);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getAbsolutePath()));
			finish();
		}
	}
}
