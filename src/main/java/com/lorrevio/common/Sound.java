/*
 * Plays a raw sound resource through a new MediaPlayer on each call, skipped while the "mute"
 * preference is true; the player releases itself when the sound ends.
 */
package com.lorrevio.common;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorrevio.basescene.R;

public class Sound
{
    public static int bad = R.raw.badmatchsound;

    private static final String MUTE = "mute";

    public static boolean GetMuteStatus(Context context)
    {
        return Utils.getSettings(context).getBoolean(MUTE, false);
    }

    /** Plays a raw sound resource unless the sound is muted. */
    public static void Play(Context context, int soundId)
    {
        if (GetMuteStatus(context)) return;
        MediaPlayer player = MediaPlayer.create(context, soundId);
        // MediaPlayer.create returns null when the resource cannot be opened, and the sound is
        // then dropped silently.
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
