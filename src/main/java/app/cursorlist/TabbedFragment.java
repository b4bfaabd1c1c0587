/*
 * Saves the tab index in the instance state under "keyTab" and restores it in onCreate when a
 * saved Bundle exists.
 */
package app.cursorlist;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Fragment that keeps its tab index in the saved state.
 */
public abstract class TabbedFragment extends Fragment {
  private static String KEY_TAB = "keyTab";
  
  public int tabIndex;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_TAB, tabIndex);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // getInt returns 0 when the key is missing.
      this.tabIndex = savedInstanceState.getInt(KEY_TAB);
    }
  }
}
