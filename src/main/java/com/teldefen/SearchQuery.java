package com.teldefen;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * A voice search: "play music" asks for any music; an artist, album or song search may name the
 * artist in its extras.
 */
class SearchQuery {
    final boolean anyMusic;
    final String artistName;

    SearchQuery(String query, Bundle extras) {
        anyMusic = TextUtils.isEmpty(query);
        String focus = extras == null ? null : extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        boolean namesArtist = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus) || MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus)
                || MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(focus);
        artistName = namesArtist ? extras.getString(MediaStore.EXTRA_MEDIA_ARTIST) : null;
    }
}
