package com.lorrolia.djmakebundemremixviral;

import android.widget.Toast;

final class Audioplayer_1610247451_6d048a5d50$19 implements Runnable { final Audioplayer_1610247451_6d048a5d50 player;
    Audioplayer_1610247451_6d048a5d50$19(Audioplayer_1610247451_6d048a5d50 audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast in place of the info dialog.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
