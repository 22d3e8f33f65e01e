package com.lorrolia.djmakebundemremixviral;

/**
 * The part of the playback service that the playlist managers call: it keeps the playlist they
 * report. Playback itself is not in this code.
 */
final class AudioService {
    /**
     * Volatile, so a playlist set on a service thread is seen on other threads. Each callback
     * replaces it whole.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }
}
