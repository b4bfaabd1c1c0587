package app.cursorlist;

import android.content.Context;
import android.os.Bundle;
import android.provider.BaseColumns;

import androidx.fragment.app.Fragment;

/**
 * Fragment bound to an item id taken from the saved state or the arguments;
 * -1 means no item.
 */
public abstract class IdFragment extends Fragment {
  /**
   * Same key as in the tab fragments, so their bundles are compatible.
   */
  private static String KEY_TAB = "keyTab";
  protected Context context;
  public long itemId;
  public int tabIndex;
  protected Bundle arguments;

  /**
   * Called after the item id was changed.
   */
  protected abstract void onItemIdChanged();

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under _ID so n0 reads it back the same way as from the arguments.
    outState.putLong(BaseColumns._ID, this.itemId);
    outState.putInt(KEY_TAB, this.tabIndex);
  }
  
  /** Sets the item id and notifies the subclass. */
  public void setItemId( long itemId) {
    this.itemId = itemId;
    onItemIdChanged();
  }
  
  /**
   * Throws if state is null; a missing id gives 0, not -1.
   */
  public void restoreItemId(Bundle state) {
    setItemId(state.getLong(BaseColumns._ID));
  }
  
  /**
   * -1 is the no-item marker set in n0.
   */
  protected boolean hasNoItemId() {
    return this.itemId == -1;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = getActivity();
    // Saved state takes precedence over the fragment arguments and replaces them, so later reads
    // of arguments see the saved bundle.
    if (savedInstanceState !=  null){
      this.arguments = savedInstanceState;
      this.tabIndex = savedInstanceState.getInt(KEY_TAB);
    } else {
      this.arguments =  getArguments();
    }
    // Falls back to -1 (no item) when there is no bundle or no id key. onItemIdChanged is not
    // called here.
    this.itemId = arguments != null ? arguments.getLong(BaseColumns._ID, -1) : -1;
  }
}
