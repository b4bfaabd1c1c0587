/*
 * Shows the files of one folder, either on local storage or in a Drive account, as a detail list
 * and as an icon grid, and reports taps to the host activity. Both adapters wrap one shared
 * entries list, so each reload or sort fills that list once and then notifies both views. Local
 * folders are listed with an extension filter built by setFilter, while Drive folders are fetched
 * in pages, with a trailing '...' entry that forceReload replaces with the next page. FileEntry
 * chains each entry to its parent, which drives the '..' row, selection after a reload, and saving
 * a path with its Drive keys to preferences. The lifecycle order matters: onCreate builds the
 * adapters and handler, onCreateView binds the views, and only then can the setters that touch
 * views be called.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.service.common.FileListActivity.SortOrder;

import app.cursorlist.DimenIds;
import app.cursorlist.DrawableRes;
import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import app.cursorlist.StringIds;
import app.db.ImageLoader;
import app.drive.DriveBackup;
import app.share.FileUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A list fragment representing a list of items that are selected one at a time.
 * <p/>
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnEntryListener}
 * interface.
 */
public class FileListFragment extends Fragment {

	/**
	 * Shared listener that ignores clicks; it is in place before onAttach and again after
	 * onDetach, so a click while detached calls nothing.
	 */
	public static OnEntryListener noopListener = new OnEntryListener() {
		@Override
		public void onEntryClick(FileListFragment self, FileEntry path, FileEntry parentPath) {
		}
	};
	private TextView emptyView = null;
	protected boolean paddingEnabled; // apply padding
	/**
	 * When false, onActivityCreated uses zero side padding even if paddingEnabled is set.
	 */
	protected boolean fullInset = true;
	/**
	 * The single list behind both adapters; every reload and sort changes it in place, so it must
	 * not be replaced after initAdapters.
	 */
	private List entries;
	private FileDetailAdapter detailAdapter;
	private FileIconAdapter iconAdapter;
	private EntryComparator sorter;
	protected ListView listView;
	protected GridView gridView;
	protected int fileCount;
	private TextView countView;
	/**
	 * Checked row, kept across configuration changes through onSaveInstanceState and
	 * onViewCreated.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;
	/**
	 * Created in onCreate on the calling (main) thread; the 200 ms reload tasks are posted to it
	 * and can be cancelled together.
	 */
	private Handler handler;
	int selectedIndex = -1;
	/**
	 * Entry to check and scroll to once the next refreshViews runs; set by selectAfterReload and
	 * cleared after use.
	 */
	private FileEntry pendingSelection = null;
	/**
	 * True while appending another Drive page rather than replacing the list; only reset and
	 * setCurrentDir set it back to false.
	 */
	private boolean loadingMore = false;
	private Context context;
	/**
	 * Drive paging token from the last result; null asks for the first page.
	 */
	private String nextPageToken;

	/**
	 * Counts only real files and folders: a leading '..' and a trailing '...' are not counted,
	 * e.g. 6 entries with both give 4.
	 */
	private void updateCountText() {
		int visibility = View.VISIBLE;
		fileCount = 0;
		if (countView != null) {
			if (entries != null) {
				fileCount = entries.size();
				if (entries.size() > 0) {
					if (((FileEntry) entries.get(0)).isUp)
						fileCount--;
					if (((FileEntry) entries.get(entries.size() - 1)).isMore)
						fileCount--;
				}
				// The footer count is shown only above three items; 0 to 3 items, or no list, hide
				// it.
				if (fileCount > 3) {
					String label = context.getResources().getString(StringIds.itemCount, Integer.valueOf(fileCount));
					countView.setText(label);
				} else
					visibility = View.INVISIBLE;
			} else {
				visibility = View.INVISIBLE;
			}
			countView.setVisibility(visibility);
		}
	}

	/**
	 * Receives the directory being shown and the tapped entry; for a '..' row both refer to
	 * parents, as built in itemClickListener.
	 */
	public interface OnEntryListener {
		void onEntryClick(FileListFragment self, FileEntry path, FileEntry parentPath);
	}

	private OnEntryListener listener = noopListener;

	// LIST MODE (vs icon mode)
	private boolean listMode = true;
	/**
	 * Applied in onCreateView, and at once by setShowEmptyHint if the view already exists.
	 */
	private boolean showEmptyHint = true;
	/**
	 * Grid adapter showing only an icon and a name per cell; the name of a file is shown without
	 * its extension.
	 */
	private static class FileIconAdapter extends ArrayAdapter {
		protected boolean thumbnailsDisabled;
		protected ImageLoader thumbnailLoader;
		private final Context context;
		private final int layoutId;

		public FileIconAdapter(Context context, int layoutId, List entries) {
			super(context, layoutId, entries);
			this.layoutId = layoutId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			RowHolder holder;
			// Cells are recycled: a new view gets a RowHolder stored in its tag, a reused view
			// reads it back, so every branch below must set both icon and name.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				rowView = inflater.inflate(layoutId, parent, false);
				holder = new RowHolder();

				holder.icon = (ImageView) rowView.findViewById(IdRes.fileIcon);
				holder.nameView = (TextView) rowView.findViewById(IdRes.fileName);
				rowView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}

			FileEntry entry = (FileEntry) getItem(position);
			// The '..' entry shows the parent-folder label in parentheses instead of its stored
			// name.
			if (entry.isUp) {
				holder.nameView.setText("(".concat(context.getString(StringIds.upFolderLabel)).concat(")"));
				holder.icon.setImageResource(DrawableRes.upIcon);

				if (thumbnailLoader != null)
					thumbnailLoader.trackView("up", holder.icon);

			} else {
				Calendar date = Calendar.getInstance();

				if (entry.isMore) {
					holder.nameView.setText(context.getString(StringIds.folderLabel));
					holder.icon.setImageResource(DrawableRes.moreIcon);
				} else if (entry.isDirectory) {
					holder.nameView.setText(entry.name);
					holder.icon.setImageResource(DrawableRes.folderIcon);
				} else {
					holder.nameView.setText(FileUtils.removeExtension(entry.name));
					date.setTimeInMillis(entry.modified);
					// Icons are chosen from the lower-cased extension set by FileEntry, so "PDF"
					// and "pdf" both match.
					if (entry.extension.equals("xls") || entry.extension.equals("xlsx")) {
						holder.icon.setImageResource(DrawableRes.excelIcon);
					} else if (entry.extension.equals("pdf")) {
						holder.icon.setImageResource(DrawableRes.pdfIcon);
					} else if (entry.extension.equals("kml")) {
						holder.icon.setImageResource(DrawableRes.kmlIcon);
					} else if (entry.extension.equals("png") || entry.extension.equals("bmp") || entry.extension.equals("jpeg") || entry.extension.equals("jpg") || entry.extension.equals("gif") || entry.extension.equals("webp")) {
						// Icons for image files are loaded from the file itself
						if (thumbnailsDisabled || thumbnailLoader == null)
							holder.icon.setImageResource(DrawableRes.imageIcon);
						else
							thumbnailLoader.displayImage(entry.file.toString(), holder.icon);
					} else if (entry.extension.equals("dat")) {
						holder.icon.setImageResource(DrawableRes.datIcon);
					} else {
						holder.icon.setImageResource(DrawableRes.fileIcon);
					}
				}
			}

			return rowView;
		}
	}

	/**
	 * View lookups cached per row; the grid adapter fills only icon and nameView, the detail
	 * adapter all five.
	 */
	private static class RowHolder {
		ImageView icon;
		TextView nameView;
		TextView label;
		TextView dateView;
		TextView sizeView;
	}

	/**
	 * List adapter showing a name, a date with time and a size for files, and only a label for
	 * folders and the special entries.
	 */
	private static class FileDetailAdapter extends ArrayAdapter {

		protected boolean thumbnailsDisabled;
		protected ImageLoader thumbnailLoader;
		private final Context context;
		private final int layoutId;
		private final DateFormat dateFormat;
		private final DateFormat timeFormat;

		public FileDetailAdapter(Context context, int layoutId, List entries) {
			super(context, layoutId, entries);
			this.layoutId = layoutId;
			this.context = context;
			this.dateFormat = DateUtils.getDateFormat(context);
			this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			RowHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				rowView = inflater.inflate(layoutId, parent, false);
				holder = new RowHolder();

				holder.icon = (ImageView) rowView.findViewById(IdRes.fileIcon);
				holder.nameView = (TextView) rowView.findViewById(IdRes.fileName);
				// Folders and special entries put their text in this label and blank nameView;
				// files do the opposite, so each branch clears the view it does not use.
				holder.label = (TextView) rowView.findViewById(android.R.id.text1);
				holder.dateView = (TextView) rowView.findViewById(IdRes.fileDate);
				holder.sizeView = (TextView) rowView.findViewById(IdRes.fileSize);

				rowView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}

			FileEntry entry = (FileEntry) getItem(position);
			if (entry.isUp) {
				holder.nameView.setText("");
				holder.label.setText(entry.name);

				// Date and size are cleared and hidden here because a recycled row may have come
				// from a file row where they were visible.
				holder.dateView.setText("");
				holder.dateView.setVisibility(View.GONE);
				holder.sizeView.setText("");
				holder.sizeView.setVisibility(View.GONE);

				holder.icon.setImageResource(DrawableRes.upIcon);

				if (thumbnailLoader != null)
                    thumbnailLoader.trackView("up", holder.icon);

			} else {

				Calendar date = Calendar.getInstance();

				if (entry.isMore) {
					holder.nameView.setText("");
					holder.label.setText(context.getString(StringIds.folderLabel));

					holder.dateView.setText("");
					holder.dateView.setVisibility(View.GONE);
					holder.sizeView.setText("");
					holder.sizeView.setVisibility(View.GONE);

					holder.icon.setImageResource(DrawableRes.moreIcon);
				} else if (entry.isDirectory) {
					holder.nameView.setText("");
					holder.label.setText(entry.name);

					holder.dateView.setText("");
					holder.dateView.setVisibility(View.GONE);
					holder.sizeView.setText("");
					holder.sizeView.setVisibility(View.GONE);

					holder.icon.setImageResource(DrawableRes.folderIcon);
				} else {
					holder.nameView.setText(entry.name);
					holder.label.setText("");
					
					date.setTimeInMillis(entry.modified);
					Date dt = date.getTime();
					// Date and time are joined with a bullet, both in the device's formats taken
					// in the constructor.
					holder.dateView.setText(dateFormat.format(dt).concat("  •  ").concat(timeFormat.format(dt)));
					holder.dateView.setVisibility(View.VISIBLE);

					holder.sizeView.setText(FileUtils.formatFileSize(entry.size, true));
					holder.sizeView.setVisibility(View.VISIBLE);

					if (entry.extension.equals("xls") || entry.extension.equals("xlsx")) {
						holder.icon.setImageResource(DrawableRes.excelIcon);
					} else if (entry.extension.equals("pdf")) {
						holder.icon.setImageResource(DrawableRes.pdfIcon);
					} else if (entry.extension.equals("kml")) {
						holder.icon.setImageResource(DrawableRes.kmlIcon);
					} else if (entry.extension.equals("png") || entry.extension.equals("bmp") || entry.extension.equals("jpeg") || entry.extension.equals("jpg") || entry.extension.equals("gif") || entry.extension.equals("webp")) {
						// Icons for image files are loaded from the file itself
						if (thumbnailsDisabled || thumbnailLoader == null)
							holder.icon.setImageResource(DrawableRes.imageIcon);
						else
							thumbnailLoader.displayImage(entry.file.toString(), holder.icon);
					} else if (entry.extension.equals("dat")) {
						holder.icon.setImageResource(DrawableRes.datIcon);
					} else {
						holder.icon.setImageResource(DrawableRes.fileIcon);
					}
				}
			}

			return rowView;
		}
	}

	/**
	 * One row of the listing, linked to the FileEntry of its folder; the chain of parents up to a
	 * null is the full path.
	 */
	public static class FileEntry {
		public String name;
		public long modified;
		public long size;
		public String extension;
		public boolean isDirectory;
		public boolean isUp;
		public boolean isMore;
		/**
		 * Drive id of the entry, set only by the keyed constructor; saveTo and entryFromSplitPath
		 * carry these ids along the parent chain.
		 */
		public String key;
		/**
		 * Local path, or for Drive entries a path built from the names in the parent chain.
		 */
		protected File file;
		private FileEntry parent;

		/**
		 * Construtor para '..', pasta-pai
		 */
		public FileEntry(final FileEntry parentFile) {
			// The '..' entry is made a child of the folder it appears in, so getParent() returns
			// that folder.
			this("..", 0, 0, false, true, parentFile);
		}

		/**
		 * Writes the absolute path under key; when this entry has a Drive id it also writes its
		 * own id followed by each ancestor's id, joined by "•", under key + "_Ids", the form
		 * entryFromSplitPath reads back.
		 */
		public void saveTo(String key, SharedPreferences.Editor edit) {
			edit.putString(key, getAbsolutePath());
			if (!StringUtils.isEmpty(this.key)) {
				StringBuilder b = new StringBuilder();
				b.append(this.key);
				FileEntry prt = getParent();
				while (prt != null) {
					b.append("•");
					b.append(prt.key);
					prt = prt.getParent();
				}
				edit.putString(key.concat("_Ids"), b.toString());
			}
		}

		/**
		 * Two entries match when their absolute paths are equal; a null argument never matches.
		 */
		public boolean matches(FileEntry rhs) {
			return rhs != null && StringUtils.equalsNullSafe(getAbsolutePath(), rhs.getAbsolutePath());
		}

		public boolean exists() {
			return file.exists();
		}

		public String getAbsolutePath() {
			return file.getAbsolutePath();
		}

		public String getCanonicalPath() throws IOException {
			return file.getCanonicalPath();
		}

		public File child(String name) {
			return new File(file, name);
		}

		public FileEntry getParent() {
			return parent;
		}

		public File[] listFiles(final FilenameFilter fileFilter) {
			return file.listFiles(fileFilter);
		}

		/**
		 * Construtor para '...', carregar mais
		 */
		public FileEntry(FileEntry parentFile, boolean isFirst) {
			// The flag is copied straight into isMore, so only a true argument makes this entry
			// load the next page.
			this("...", 0, 0, false, false, parentFile);
			isMore = isFirst;
		}

		/**
		 * Construtor padrão
		 */
		public FileEntry(final File file, final FileEntry parentFile) {
			// Size, date and kind are read from the file once here and not refreshed later.
			this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parentFile);
			// Replaces the path the private constructor built from the parent, so the given File
			// is kept as passed.
			this.file = file;
		}

		/**
		 * Common constructor: directories and '..' get an empty extension so no file-type branch
		 * in the adapters matches them.
		 */
		private FileEntry(String name, long modified, long size, boolean directory, boolean up, FileEntry parentFile) {
			this.name = name;
			extension = directory || up ? "" : FileUtils.getFileExtension(name).toLowerCase();
			this.modified = modified;
			this.size = size;
			this.isDirectory = directory;
			isUp = up;
			isMore = false;
			// With no parent the name alone becomes the path, as for the Drive root or the top of
			// a local path.
			if (parentFile == null) {
				file = new File(name);
				parent = null;
			} else {
				file = parentFile.child(name);
				parent = parentFile;
			}
		}

		/**
		 * Used for Drive entries, whose id is kept in key next to the display name.
		 */
		public FileEntry(String key, String name, long modified, long size, boolean directory, FileEntry parentFile) {
			this(name, modified, size, directory, false, parentFile);
			this.key = key;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * Recurses up through getParentFile, so the returned entry carries one FileEntry for every
	 * folder of the path; "/a/b" gives b with parent a with parent the root.
	 */
	private static FileEntry buildEntry(File file) {
		if (file == null)
			return null;
		return new FileEntry(file, buildEntry(file.getParentFile()));
	}

	/**
	 * Pairs each folder of the path, from the deepest up, with the id at the same level: level 0
	 * is the entry itself. It stops when either the path or the ids run out, so "/Drive/A/B" with
	 * "idB•idA•root" gives B, A and Drive, and no entry for "/". All entries are folders with zero
	 * size and date.
	 */
	private static FileEntry buildEntryFromPath(File file, String[] splt, int level) {
		if (file == null || level >= splt.length)
			return null;
		return new FileEntry(splt[level], file.getName(), 0, 0, true, buildEntryFromPath(file.getParentFile(), splt, level + 1));
	}

	public static FileEntry entryForPath(String absPath) {
		return buildEntry(new File(absPath));
	}

	/**
	 * Rebuilds an entry from the path and the "_Ids" value written by saveTo.
	 */
	public static FileEntry entryFromSplitPath(String absPath, String keys) {
		return buildEntryFromPath(new File(absPath), keys.split("•"), 0);
	}

	/**
	 * Lower-cased endings, each starting with a dot, read by the filter on every call.
	 */
	private String[] extensions;
	/**
	 * Null until setFilter gets a non-zero category mask; File.listFiles with a null filter
	 * returns every file.
	 */
	private FilenameFilter fileFilter;
	/**
	 * Local listings show '..' in every folder except the one whose canonical path equals this
	 * root's.
	 */
	FileEntry rootDir;
	FileEntry currentDir;

	/**
	 * Sorts entries by SortOrder with '..' first and '...' last; the ascending flag only flips the
	 * order of the chosen key and the name tie-break.
	 */
	public static class EntryComparator implements Comparator {

		protected FileListActivity.SortOrder sortOrder;
		protected boolean ascending;

		/**
		 * Orders false before true: -1 when only the second flag is set, 1 when only the first is.
		 */
		private int compareFolders(boolean p1, boolean p2) {
			if (!p1 && p2)
				return -1;
			if (p1 && !p2)
				return 1;
			return 0;
		}

		private int compareDate(FileEntry lhs, FileEntry rhs, int result) {
			if (result == 0) {
				result = Long.valueOf(lhs.modified).compareTo(Long.valueOf(rhs.modified));
				if (!ascending)
					result = -result;
			}
			return result;
		}

		/**
		 * Folders come before files, then names compare ignoring case; the whole result is negated
		 * when descending, so folders then come after files.
		 */
		private int compareName(FileEntry lhs, FileEntry rhs, int result) {
			if (result == 0) {
				// Arguments are swapped so that a folder on the left gives -1.
				result = compareFolders(rhs.isDirectory, lhs.isDirectory);
				if (result == 0)
					result = lhs.name.compareToIgnoreCase(rhs.name);
				if (!ascending)
					result = -result;
			}
			return result;
		}

		private int compareSize(FileEntry lhs, FileEntry rhs, int result) {
			if (result == 0) {
				result = Long.valueOf(lhs.size).compareTo(Long.valueOf(rhs.size));
				if (!ascending)
					result = -result;
			}
			return result;
		}

		/**
		 * Compares by size or date, falling back to name on a tie; for NOME only the name
		 * comparison runs. Each step runs only while the result is still 0, so the '..' rule
		 * always wins.
		 */
		public int compareEntries(FileEntry lhs, FileEntry rhs) {
			if (rhs.isMore)
				return -1; // keep '...' at the end
			if (lhs.isMore)
				return 1;
			// Swapped arguments put an up entry on the left first: '..' vs any file gives -1.
			int result = compareFolders(rhs.isUp, lhs.isUp);
			switch (sortOrder) {
				case NOME:
					break;
				case TAMANHO:
					result = compareSize(lhs, rhs, result);
					break;
				case DATA:
					result = compareDate(lhs, rhs, result);
					break;
				// For other sort orders only the '..' placement is used, so other entries stay
				// equal.
				default:
					return result;
			}
			// ties are broken by name
			result = compareName(lhs, rhs, result);
			return result;
		}

		public EntryComparator(FileListActivity.SortOrder sortOrder, boolean ascending) {
			this.sortOrder = sortOrder;
			this.ascending = ascending;
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareEntries((FileEntry) object1, (FileEntry) object2);
		}

	}

	/**
	 * Must run before onCreateView, which sets these adapters on the views; the default sort is by
	 * name, ascending.
	 */
	private void initAdapters() {
		entries = new ArrayList();
		detailAdapter = new FileDetailAdapter(getActivity(), LayoutRes.fileListRow, entries);
		iconAdapter = new FileIconAdapter(getActivity(), LayoutRes.fileGridCell, entries);
		sorter = new EntryComparator(FileListActivity.SortOrder.NOME, true);
	}

	/**
	 * Sorts and redraws both views, updates the footer count, then checks and scrolls to any
	 * pending selection.
	 */
	private void refreshViews() {
		detailAdapter.sort(sorter);
		iconAdapter.sort(sorter);
		detailAdapter.notifyDataSetChanged();
		iconAdapter.notifyDataSetChanged();
		updateCountText();
		// The index is the first entry matching the pending path; if none matches, it ends at the
		// list size and the per-view count checks in setActivatedPosition decide what is checked.
		if (pendingSelection != null) {
			int index = 0;
			Iterator iter = entries.iterator();
			while (iter.hasNext()) {
				if (((FileEntry) iter.next()).matches(pendingSelection))
					break;
				index++;
			}
			setActivatedPosition(index);
			scrollToPosition(index);
			pendingSelection = null;
		}
	}

	/**
	 * Two sources: with a Drive service the listing is fetched for currentDir's id, otherwise the
	 * local folder is read after a 200 ms delay. Errors on either path are reported through
	 * AppMessenger.
	 */
	private void reloadEntries() {
		try {
			if (driveService != null) {
				// On a fresh Drive load the old list is cleared only after 200 ms; a result
				// arriving earlier cancels that task, so the list does not flash empty.
				if (!loadingMore) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							entries.clear();
							updateCountText();
							detailAdapter.notifyDataSetChanged();
							iconAdapter.notifyDataSetChanged();
						}
					}, 200);
				}

				final Context cx = getContext();
				// No request is sent without a current folder or network; the delayed clear above
				// still empties the list.
				if (currentDir != null && AppUtils.hasNetwork(cx, true)) {
					driveService.listDriveFiles(currentDir, currentDir.key, nextPageToken, true).addOnSuccessListener(new OnSuccessListener() {
						@Override
						public void onSuccess(Object object) {
							handleResult((DriveBackup.FileListResult) object);

						}

						public void handleResult(DriveBackup.FileListResult result) {
							// The trailing '...' entry is dropped before the next page is
							// appended.
							if (loadingMore)
								entries.remove(entries.size() - 1); // remove "...", que foi usado para indicar que era para carregar mais
							else {
								// Cancels the pending clear, then replaces the list with the new
								// page.
								handler.removeCallbacksAndMessages(null);
								entries.clear();
							}
							// The next page token is stored for forceReload to continue from.
							nextPageToken = result.nextPageToken;
							entries.addAll(result.files);
							refreshViews();
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							// The error and the request code are passed on to the Drive service.
							driveService.handleAuthError(e, 1020);
							// With nothing shown, a '..' entry is added so the user can still go
							// back.
							if (entries.size() == 0) {
								entries.add(new FileEntry(currentDir));
								refreshViews();
							}
						}
					});
				}
			} else {
				// Local listing also waits 200 ms, and the list is cleared and refilled inside the
				// same task.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							FileEntry dir;
							entries.clear();
							dir = currentDir;
							if (dir != null) {
								// Canonical paths are compared so that different spellings of the
								// root folder are still recognised.
								if (!dir.getCanonicalPath().equals(rootDir.getCanonicalPath())) // é o root?
									entries.add(new FileEntry(currentDir)); // não é, retorna '..'
								// File.listFiles returns null when the path is not a readable
								// folder; the list then holds only '..'.
								File[] files = currentDir.listFiles(fileFilter);
								if (files != null) {
									for (int i = 0; i < files.length; ++i) {
										File file = files[i];
										entries.add(new FileEntry(file, currentDir));
									}
								}
							}
							refreshViews();
						} catch (Exception ex) {
							AppMessenger.reportActivityException(ex, getActivity());
						}
					}
				}, 200);

			}
		} catch (Exception ex) {
			AppMessenger.reportActivityException(ex, getActivity());
		}
	}

	/**
	 * Saves the selected item.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt("activated_position", activatedPosition);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		super.onViewCreated(view, state);

		// Restore the previously serialized activated item position.
		if (state != null && state.containsKey("activated_position")) {
			// Checks the row only if the views already hold that many items.
			setActivatedPosition(state.getInt("activated_position"));
		}
	}

	/**
	 * Clears the folder, paging and checks, then reloads into an empty list.
	 */
	public void reset() {
		currentDir = null;
		nextPageToken = null;
		clearCheckedItems();
		loadingMore = false;
		reloadEntries();
	}

	/**
	 * Starts a fresh listing from the first page for this folder.
	 */
	public void setCurrentDir(FileEntry path) {
		currentDir = path;
		nextPageToken = null;
		loadingMore = false;
		reloadEntries();
	}

	public void setDirAndRoot(FileEntry path, FileEntry root) {
		// Set before the reload so the '..' check compares against the new root.
		rootDir = root;
		setCurrentDir(path);
	}

	public void setDirectory(FileEntry path) {
		setDirAndRoot(path, path);
	}

	/**
	 * For Drive the string is an account name and the listing starts at the Drive root with id
	 * "root"; otherwise it is a local path that becomes the root.
	 */
	public void navigateToPath(final String abspath) {
		FileEntry entry;
		clearCheckedItems();
		if (driveService != null) {
			driveService.setAccountName(abspath);
			entry = new FileEntry("root", "Drive", 0, 0, true, null);
		} else {
			entry = FileListFragment.entryForPath(abspath);
		}
		setDirAndRoot(entry, entry);
	}

	/**
	 * Passes thumbnail settings to both adapters and builds the local file filter from a bit mask;
	 * e.g. 0x42 sets bits 0x40 and 2 and accepts ".xlsx" plus the six image endings. Must be
	 * called after onCreate.
	 */
	public void setFilter(int categories, ImageLoader thumbnailLoader, boolean thumbnailsDisabled) {
		detailAdapter.thumbnailLoader = thumbnailLoader;
		detailAdapter.thumbnailsDisabled = thumbnailsDisabled;
		iconAdapter.thumbnailLoader = thumbnailLoader;
		iconAdapter.thumbnailsDisabled = thumbnailsDisabled;

		List categoryFilters = new ArrayList();
		// -1 is the folder picker's filter: "." lets only folders (and names ending in a dot) through.
		if (categories == -1)
			categoryFilters.add(".");
		else {
			// Each bit adds its endings independently, so several types combine in one mask.
			if ((categories & 4) == 4) {
				categoryFilters.add(".xls");
			}
			if ((categories & 0x40) == 0x40) {
				categoryFilters.add(".xlsx");
			}
			if ((categories & 8) == 8) {
				categoryFilters.add(".pdf");
			}
			if ((categories & 0x10) == 0x10) {
				categoryFilters.add(".kml");
			}
			if ((categories & 0x80) == 0x80) {
				categoryFilters.add(".xml");
			}
			if ((categories & 2) == 2) {
				categoryFilters.add(".png");
				categoryFilters.add(".bmp");
				categoryFilters.add(".jpeg");
				categoryFilters.add(".jpg");
				categoryFilters.add(".gif");
				categoryFilters.add(".webp");
			}
			if ((categories & 0x20) == 0x20) {
				categoryFilters.add(".dat");
			}
			if ((categories & 0x100) == 0x100) {
				categoryFilters.add(".epub");
			}
			if ((categories & 0x200) == 0x200) {
				categoryFilters.add(".jwpub");
			}
		}

		// A mask of 0 keeps the previous filter and endings.
		if (categories != 0) {
			extensions = (String[]) categoryFilters.toArray(new String[]{});
			fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Folders always pass, so navigation works whatever the mask.
					if ((new File(dir, name)).isDirectory()) { // se é um folder, aceita sempre.
						return true;
					}
					for (String ext : extensions) {
						if (name.toLowerCase().endsWith(ext))
							return true;
					}
					return false;
				}
			};
		}
	}


	/**
	 * Null means local storage mode; setDriveService switches reloads to Drive.
	 */
	private DriveBackup driveService = null;

	/**
	 * Choosing the current order again flips its direction; a new order starts ascending. Returns
	 * the direction now in use.
	 */
	public boolean sortBy(SortOrder sortOrder) {
		return sorter.sortOrder == sortOrder ? applySort(sortOrder, !sorter.ascending) : applySort(sortOrder, true);
	}

	/**
	 * Sorts the shared list at once, unlike setSort, which only stores the order for the next
	 * refresh.
	 */
	private boolean applySort(SortOrder sortOrder, boolean ascending) {
		sorter.sortOrder = sortOrder;
		sorter.ascending = ascending;
		detailAdapter.sort(sorter);
		iconAdapter.sort(sorter);
		return ascending;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view;
		// Only left and right padding are set; top and bottom are set to 0.
		if (this.paddingEnabled) {
			int padding = 0;
			if (this.fullInset)
				padding = (int) getResources().getDimension(DimenIds.listInset);
			view = getView();
			view.setPadding(padding, 0, padding, 0);
		}
	}

	public void clearCheckedItems() {
		if (listView != null)
			listView.clearChoices();
		if (gridView != null)
			gridView.clearChoices();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement OnEntryListener or attaching fails.
		if (!(activity instanceof OnEntryListener)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		listener = (OnEntryListener) activity;
	}

	/**
	 * Keeps the page token and the current list, so the Drive branch appends the next page.
	 */
	public void forceReload() {
		loadingMore = true;
		reloadEntries();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Context is cached here because the adapters and later string lookups use it.
		this.context = getContext();
		initAdapters();
		handler = new Handler();
	}

	public boolean isListMode() {
		return listMode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutRes.fragmentFileList, container, false);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setFastScrollEnabled(true);
		listView.setAdapter(detailAdapter);
		listView.setOnItemClickListener(itemClickListener);
		// Inflate the footer item
		View footerView = inflater.inflate(LayoutRes.listFooter, null);
		countView = (TextView) footerView.findViewById(IdRes.footerCount);
		// The footer holds the item count and is added as non-selectable, only to the list view.
		listView.addFooterView(footerView, null, false);

		gridView = (GridView) rootView.findViewById(IdRes.fileGrid);
		gridView.setAdapter(iconAdapter);
		gridView.setFastScrollEnabled(true);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setVisibility(View.VISIBLE);

		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		// The empty-view text follows showEmptyHint, which may be set before the view exists.
		emptyView.setText(showEmptyHint ? context.getString(StringIds.emptyHint) : "");
		return rootView;
	}

	public void setChoiceMode(boolean hasCheckboxes) {
		// Checkboxes mean single choice in both views; otherwise choices are off.
		listView.setChoiceMode(hasCheckboxes ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
		gridView.setChoiceMode(hasCheckboxes ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
	}

	/**
	 * Each view is checked only when the position is within its own count.
	 */
	public void setActivatedPosition(int position) {
		activatedPosition = position;
		if (activatedPosition != ListView.INVALID_POSITION) {
			if (activatedPosition < listView.getCount())
				listView.setItemChecked(activatedPosition, true);
			if (activatedPosition < gridView.getCount())
				gridView.setItemChecked(activatedPosition, true);
		}
	}

	public void setDriveService(DriveBackup service) {
		driveService = service;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clicks after detaching go to the no-op listener instead of the old activity.
		listener = noopListener;
	}

	/**
	 * Finds the entry to select inside folder entry on the way to entryWithParents: with /a and
	 * /a/b/c it walks c, then b, whose parent matches /a, so b is selected. Returns false when the
	 * two match or entry is not an ancestor.
	 */
	public boolean selectAfterReload(FileEntry entry, FileEntry entryWithParents) {
		pendingSelection = null;
		if (!entry.matches(entryWithParents)) {
			pendingSelection = entryWithParents;
			while (pendingSelection != null) {
				if (entry.matches(pendingSelection.getParent()))
					break;
				pendingSelection = pendingSelection.getParent();
			}
		}
		return pendingSelection != null;
	}

	/**
	 * Both views scroll so that either one is placed correctly when shown.
	 */
	public void scrollToPosition(int index) {
		gridView.setSelection(index);
		listView.setSelection(index);
	}

	/**
	 * Only stores the order; the next refreshViews applies it.
	 */
	public void setSort(SortOrder sortOrder, boolean ascending) {
		sorter.sortOrder = sortOrder;
		sorter.ascending = ascending;
	}

	public void setShowEmptyHint(boolean show) {
		showEmptyHint = show;
		if (emptyView != null)
			emptyView.setText(show ? context.getString(StringIds.emptyHint) : "");
	}

	/**
	 * The empty view is moved to the view being shown; the other one is made invisible, not
	 * removed.
	 */
	public void setListMode(boolean isListMode) {
		listMode = isListMode;
		if (isListMode) {
			listView.setEmptyView(emptyView);
			gridView.setEmptyView(null);
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.INVISIBLE);
		} else {
			listView.setEmptyView(null);
			gridView.setEmptyView(emptyView);
			listView.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared by list and grid; the clicked position indexes the shared entries list.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			try {
				FileEntry entry;
				// Kept for the host to read after the click.
				selectedIndex = position;
				entry = (FileEntry) entries.get(position);
				if (entry.isUp) // detect back
					listener.onEntryClick(FileListFragment.this, currentDir.getParent(), entry.getParent().getParent());
				else
					listener.onEntryClick(FileListFragment.this, currentDir, entry);
			} catch (Exception ex) {
				AppMessenger.reportActivityException(ex, getActivity());
			}
		}
	};

}
