/*
 * Hosts a FileListFragment as a picker and returns the chosen absolute path to the caller. In
 * folder mode an OK action in the app bar returns the folder being shown, and tapping a file does
 * nothing; otherwise tapping a file returns it. The fragment is found again by its "files" tag
 * after recreation instead of a second one being added.
 */
package com.service.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;

/**
 * Picks a file, or a folder when "FilterTypeFile" is -1, below the "DefaultFolder" extra (the
 * external storage folder when empty). The chosen path comes back in the "FileName" extra.
 */
public class FileListActivity extends AppCompatActivity implements FileListFragment.OnEntryListener {

	public enum SortOrder {NOME, TAMANHO, DATA}

	private static final int MENU_SELECT_FOLDER = 1;

	private FileListFragment fragment;
	private boolean folderMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra also gives -1, so launching with no filter means folder mode.
		int filter = getIntent().getIntExtra("FilterTypeFile", -1);
		folderMode = filter == -1;

		fragment = (FileListFragment) getSupportFragmentManager().findFragmentByTag("files");
		if (fragment == null) {
			fragment = new FileListFragment();
			// commitNow adds the fragment at once, so it is attached before it is set up below.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "files").commitNow();
		}
		fragment.setFilter(filter, null, true);

		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String start = getIntent().getStringExtra("DefaultFolder");
		if (StringUtils.isEmpty(start)) start = root;
		// The root is the storage folder when the start path begins with it, tested as a plain
		// string prefix, and otherwise the start folder itself.
		fragment.setDirAndRoot(FileListFragment.entryForPath(start),
				FileListFragment.entryForPath(start.startsWith(root) ? root : start));
	}

	@Override
	protected void onStart() {
		super.onStart();
		fragment.setListMode(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only folder mode gets the OK action.
		if (folderMode)
			menu.add(Menu.NONE, MENU_SELECT_FOLDER, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SELECT_FOLDER && fragment.currentDir != null) {
			finishWithPath(fragment.currentDir.getAbsolutePath());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * For '..' the fragment passes the parent folder as both arguments.
	 */
	@Override
	public void onEntryClick(FileListFragment self, FileListFragment.FileEntry path, FileListFragment.FileEntry entry) {
		if (path == entry) {
			// A null parent is ignored, and the listing stays where it is.
			if (path != null) self.setCurrentDir(path);
		} else if (entry.isDirectory) {
			self.setCurrentDir(entry);
		} else if (!folderMode && !entry.isMore) {
			finishWithPath(entry.getAbsolutePath());
		}
	}

	private void finishWithPath(String path) {
		Intent result = new Intent();
		result.putExtra("FileName", path);
		setResult(RESULT_OK, result);
		finish();
	}
}
