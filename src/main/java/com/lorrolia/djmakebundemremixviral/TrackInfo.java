package com.lorrolia.djmakebundemremixviral;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What a track's audio file says of it.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;

    /**
     * Reads the file's metadata; throws a RuntimeException when the file can't be read.
     */
    static TrackInfo read(String path) {
        // The retriever is released on every path. Its close() is what throws the checked
        // IOException caught below.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            // Each field is null when the file has no such tag.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
