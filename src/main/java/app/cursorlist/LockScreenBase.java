package app.cursorlist;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class LockScreenBase<D> extends AsyncTaskLoader<D> {
    public LockScreenBase(Context context) {
        super(context);
        // Marks content as changed so the first onStartLoading runs a load.
        onContentChanged();
    }

    // Loads again only when the content was marked as changed.
    @Override
    protected void onStartLoading() {
        if (takeContentChanged()) {
            forceLoad();
        }
    }
}
