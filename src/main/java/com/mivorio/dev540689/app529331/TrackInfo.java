package com.mivorio.dev540689.app529331;

import android.media.MediaMetadataRetriever;

/** The tags embedded in a track; a missing tag is "". */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;
    final String title;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
