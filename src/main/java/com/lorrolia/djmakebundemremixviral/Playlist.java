/*
 * Holds a playlist's details and ordered tracks, and gives two ways to get one. PlaylistLoader
 * needs load before createPlaylist: load only reads and parses the file, and createPlaylist turns
 * the parsed JSON into a Playlist. save writes the playlist given to the constructor with the same
 * keys, so a saved file loads back. Both helpers move through PENDING, RUNNING, then FINISHED or
 * FAILED, and each step forward checks the current state first, so a cancel written in the
 * meantime is not overwritten.
 */
package com.lorrolia.djmakebundemremixviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and saves it as a JSON file in the app's files;
 * PlaylistExpander builds it from the track arrays of a partial playlist.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Loads a playlist file or saves a playlist. Another thread may cancel it by setting state to
     * CANCELLED.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a value written on another thread is seen by the is-methods; setState also
         * locks on this loader for its compare-and-set.
         */
        public volatile State state = State.PENDING;
        // Last-modified time of the loaded file
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by load and read by createPlaylist, so load has to succeed first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Changes state only while it still equals from; for example setState(RUNNING, FINISHED)
         * on a CANCELLED loader leaves it CANCELLED.
         */
        private void setState(State from, State to) {
            synchronized (this) {
                if (state == from) {
                    state = to;
                }
            }
        }

        /**
         * Reads the playlist file; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that is not PENDING keeps its state here, and the file is still read.
            setState(State.PENDING, State.RUNNING);
            File file = context.getFileStreamPath(filename);
            // The buffer is sized from the length before the file is opened; readFully then needs
            // exactly that many bytes and throws EOFException if fewer arrive.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
                // Recorded after the full read but before parsing, so a file that is not valid
                // JSON still updates timestamp.
                timestamp = file.lastModified();
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                setState(State.RUNNING, State.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Builds the playlist that load read.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist pl = new Playlist();
                // optString with a null fallback gives null, not an empty string, for a missing
                // key.
                pl.id = json.optString("id", null);
                pl.name = json.optString("name", null);
                pl.title = json.optString("title", null);
                pl.description = json.optString("description", null);
                pl.author = json.optString("author", null);
                pl.category = json.optString("category", null);
                pl.artwork = json.optString("artwork", null);
                // tracks is required and each entry must be an object; otherwise the JSONException
                // below marks the loader FAILED and becomes an IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.path = track.optString("path", null);
                    item.description = track.optString("description", null);
                    item.type = track.optString("type", null);
                    pl.tracks.add(item);
                }
                setState(State.RUNNING, State.FINISHED);
                return pl;
            } catch (JSONException e) {
                setState(State.RUNNING, State.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(State.PENDING, State.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put with a null value leaves the key out, so null fields are
                    // absent from the file and createPlaylist reads them back as null.
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                // Resolves the name in the app's private files directory, the same place load
                // reads, and overwrites any earlier content.
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(State.RUNNING, State.FINISHED);
            } catch (JSONException e) {
                setState(State.RUNNING, State.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from a partial one's details and its track arrays, matched by index.
     */
    public static class PlaylistExpander {
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        /**
         * Fixed at construction, while the public details may be set at any time before
         * getPlaylist.
         */
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Writes without the lock or a state check, so it replaces any state, FINISHED included.
         */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        /**
         * Track i takes entry i of each array, so titles, descriptions and types need at least
         * files.length entries. Each call appends to the tracks already held, and the method
         * returns this so that getPlaylist can be chained.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == PlaylistLoader.State.PENDING) {
                    state = PlaylistLoader.State.RUNNING;
                }
            }
            // Cancellation is checked before each track: with three files and a cancel right after
            // the second is added, the loop stops and two tracks remain.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = types[i];
                tracks.add(item);
            }
            return this;
        }

        public Playlist getPlaylist() {
            Playlist pl = new Playlist();
            pl.id = id;
            pl.name = name;
            pl.title = title;
            pl.description = description;
            pl.author = author;
            pl.category = category;
            pl.artwork = artwork;
            // Copies the item references into a new list, so later setTracks calls do not change a
            // playlist already returned.
            pl.tracks.addAll(tracks);
            // Only RUNNING becomes FINISHED; a pending or cancelled expander keeps its state but
            // still returns a playlist.
            synchronized (this) {
                if (state == PlaylistLoader.State.RUNNING) {
                    state = PlaylistLoader.State.FINISHED;
                }
            }
            return pl;
        }
    }
}
