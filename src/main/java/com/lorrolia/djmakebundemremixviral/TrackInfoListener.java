/*
 * Callback that receives the TrackInfo read for a track.
 */
package com.lorrolia.djmakebundemremixviral;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
