/*
 * Keeps a tab index in the saved-state Bundle and lets subclasses add their own state. Saving runs
 * onSaveInstanceState, then saveState, then onSaveState; onCreate later reads the index back and
 * passes the same Bundle to onRestoreState.
 */
package app.cursorlist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Fragment that keeps its tab index in the saved state and lets subclasses
 * save and restore their own state.
 */
public abstract class TabStateFragment extends Fragment {
  private static String KEY_TAB = "keyTab";
  protected Activity activity;
  private boolean restored = false;
  protected Context context;
  
  public int tabIndex;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveState(outState);
  }
  
  public abstract void onRestoreState(Bundle savedInstanceState);

  public abstract void onSaveState(Bundle outState);

  public void saveState(Bundle activityState) {
    activityState.putInt(KEY_TAB, tabIndex);
    onSaveState(activityState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.activity = getActivity();
    this.context = this.activity;
    if (savedInstanceState != null) {
      // Without the key, tabIndex keeps its current value, while onRestoreState still runs for any
      // non-null state.
      if (savedInstanceState.containsKey(KEY_TAB))
        this.tabIndex = savedInstanceState.getInt(KEY_TAB);
      onRestoreState(savedInstanceState);
    }
  }
}
