package com.lorrolia.djmakebundemremixviral;

final class Audioplayer_1610247451_6d048a5d50$17 implements TrackInfoListener { final AudioItem item; final Audioplayer_1610247451_6d048a5d50 player;
    Audioplayer_1610247451_6d048a5d50$17(Audioplayer_1610247451_6d048a5d50 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    /**
     * Track info fields fall back to empty strings when info is null, so the info dialog always
     * has values to show.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed before dialog 2 opens; trackInfoReady is set before refreshTrackInfo
        // runs so the refresh sees it.
        player.removeDialog(3);
        player.onRefreshAudioState();
        player.infoTitle = item.title;
        if(info != null){
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoGenre = info.genre;
        } else {
            player.infoArtist ="";
            player.infoAlbum = "";
            player.infoGenre = ""; 
        }
        player.infoComment = "";
        player.infoPath = item.path;
        player.onVideoClipReady();
        player.trackInfoReady = true;
        player.refreshTrackInfo();
        player.showDialog(2);
    }
}
