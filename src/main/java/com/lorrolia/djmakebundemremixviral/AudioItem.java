package com.lorrolia.djmakebundemremixviral;

/**
 * One track of a playlist: its title, the path or uri of its audio file, a description and a
 * track type.
 */
public class AudioItem {
    public String title;
    /**
     * A file path or uri. The player uses it as the audio cache key.
     */
    public String path;
    public String description;
    public String type;
}
