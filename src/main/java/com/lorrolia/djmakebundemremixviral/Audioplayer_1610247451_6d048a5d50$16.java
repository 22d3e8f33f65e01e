package com.lorrolia.djmakebundemremixviral;

/**
 * Each instance binds one audio item so the result is routed back to the item that asked.
 */
final class Audioplayer_1610247451_6d048a5d50$16 implements VideoFinder.Listener { final AudioItem item; final Audioplayer_1610247451_6d048a5d50 player;
    Audioplayer_1610247451_6d048a5d50$16(Audioplayer_1610247451_6d048a5d50 audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onFound(VideoResult result)
    {
        player.onVideoAvailable(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message; any other code is dropped silently.
        if (i == -3 || i == -1)
        {
            player.lastErrorMessage = s;
        }
    }
}
