package app.cursorlist;

import android.content.Context;

import app.loader.ContentLoader;

public abstract class LockScreenBase extends ContentLoader {
    public LockScreenBase(Context context) {
        super(context);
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
