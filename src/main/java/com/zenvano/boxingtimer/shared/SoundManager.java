/*
 * Plays the three bell sounds through one shared instance. Each play method creates its
 * MediaPlayer on the first allowed call and keeps it in a field. On later calls it starts the
 * player again only when it is not already playing, so repeated calls never overlap the same bell.
 */
package com.zenvano.boxingtimer.shared;

import android.content.Context;
import android.media.MediaPlayer;

import com.zenvano.boxingtimer.R;

public class SoundManager {
    /**
     * Created when the class loads, so every caller shares the same cached players.
     */
    private static final SoundManager ourInstance = new SoundManager();
    private MediaPlayer mediaPlayerStartRound;
    private MediaPlayer mediaPlayerEndRound;
    private MediaPlayer mediaPlayerFinishingRound;
    private boolean soundAllowed;

    public static SoundManager getInstance() {
        return ourInstance;
    }

    /**
     * Does nothing when allowed is false. MediaPlayer.create returns null if the sound cannot be
     * loaded; the field then stays null and the next call tries to create the player again.
     */
    public void EndRound(Context context, boolean allowed)
    {
        if (allowed) {
            if (mediaPlayerEndRound != null) {
                if (!mediaPlayerEndRound.isPlaying()) {
                    mediaPlayerEndRound.start();
                }
            } else {
                // The application context keeps the cached player from holding on to the caller's
                // own context.
                mediaPlayerEndRound = MediaPlayer.create(context.getApplicationContext(), R.raw.end_bell);
                if (mediaPlayerEndRound != null) {
                    mediaPlayerEndRound.start();
                }
            }
        }
    }


    public void StartRound(Context context, boolean allowed)
    {
        if (allowed) {
            if (mediaPlayerStartRound != null) {
                if (!mediaPlayerStartRound.isPlaying()) {
                    mediaPlayerStartRound.start();
                }
            } else {
                mediaPlayerStartRound = MediaPlayer.create(context.getApplicationContext(), R.raw.start_bell);
                if (mediaPlayerStartRound != null) {
                    mediaPlayerStartRound.start();
                }
            }
        }
    }

    /**
     * Follows the same pattern as EndRound, with its own player for the finishing bell.
     */
    public void FinishingRound(Context context, boolean allowed)
    {
        if (allowed) {
            if (mediaPlayerFinishingRound != null) {
                if (!mediaPlayerFinishingRound.isPlaying()) {
                    mediaPlayerFinishingRound.start();
                }
            } else {
                mediaPlayerFinishingRound = MediaPlayer.create(context.getApplicationContext(), R.raw.finishing_bell);
                if (mediaPlayerFinishingRound != null) {
                    mediaPlayerFinishingRound.start();
                }
            }
        }
    }
}
