// Stand-in for MediaPlayer-Extended's URI source (net.protyposis.android.mediaplayer): keeps the
// URI; nothing is opened or read, so constructing it never fails.
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.net.Uri;

public class UriSource implements MediaSource {

    private final Uri uri;

    public UriSource(Context context, Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "UriSource{" + uri + "}";
    }
}
