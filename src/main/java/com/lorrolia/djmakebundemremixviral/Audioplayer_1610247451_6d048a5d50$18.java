package com.lorrolia.djmakebundemremixviral;

final class Audioplayer_1610247451_6d048a5d50$18 implements Runnable { final AudioItem item; final Audioplayer_1610247451_6d048a5d50 player;
    Audioplayer_1610247451_6d048a5d50$18(Audioplayer_1610247451_6d048a5d50 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    /**
     * Fallback with only title and path known; refreshTrackInfo runs once the fields are filled
     * and trackInfoReady is set.
     */
    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.onRefreshAudioState();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.path;
        player.onVideoClipReady();
        player.trackInfoReady = true;
        player.refreshTrackInfo();
        player.showDialog(2);
    }
}
