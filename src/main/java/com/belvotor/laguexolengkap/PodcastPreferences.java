package com.belvotor.laguexolengkap;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type kept under "player_type"; STREAM when none is kept. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant throws IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
