package com.lorrolia.djmakebundemremixviral;

/**
 * A video clip found for a track: the media that holds it and its size.
 */
final class VideoResult {
    final String path;
    final int width;
    final int height;

    /**
     * Holds the size as the media's metadata reports it, unchecked.
     */
    VideoResult(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }
}
