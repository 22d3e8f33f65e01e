package com.lorrolia.djmakebundemremixviral;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/**
 * Looks off the main thread for a video clip in a track's media, its own video track, and reports
 * on the main thread.
 */
final class VideoFinder {
    interface Listener {
        void onFound(VideoResult result);

        void onError(String message, int code);
    }

    // The media has no video track
    static final int NOT_FOUND = -1;
    // The media could not be read
    static final int UNREADABLE = -3;

    private final Listener listener;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread calls find.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    VideoFinder(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts its own thread, so results of several calls may arrive in any order.
     */
    void find(final String path) {
        new Thread(() -> {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(path);
                // Width and height are parsed only when the media reports a video track. A missing
                // or non-numeric size ends in the catch as UNREADABLE.
                if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                    VideoResult result = new VideoResult(path,
                            Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                            Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    handler.post(() -> listener.onFound(result));
                } else {
                    handler.post(() -> listener.onError("No video clip in " + path, NOT_FOUND));
                }
            } catch (Exception e) {
                handler.post(() -> listener.onError("Unable to read " + path + ": " + e, UNREADABLE));
            }
        }).start();
    }
}
