package androidx.media;

/**
 * Keeps what a media browser service sends back, in place of the binder that would carry it to
 * the browsing app.
 */
public class BrowseResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;

    public BrowseResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
