/*
 * Maps an object name to a voice file under Android/data/<package>/files on the external storage
 * root, then tests, plays or records that file. startPlayer keeps no reference to its MediaPlayer:
 * the player releases itself when playback completes, or at once when setup throws IOException.
 * startRecorder hands back a running MediaRecorder, which the caller must stop and release.
 */
package com.lorrevio.common;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** The objects' recorded voices: one file each, named after the object, in the app's external files folder. */
public class AudioUtils
{
    public static File getFile(String name, String packageName)
    {
        // The path is built by hand from the storage root, so no Context is needed, and the name
        // is used as given, with no extension added.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + packageName + "/files/" + name);
    }

    public static boolean isFileExist(String name, String packageName)
    {
        return getFile(name, packageName).isFile();
    }

    public static void startPlayer(String name, String packageName)
    {
        MediaPlayer player = new MediaPlayer();
        try
        {
            player.setDataSource(getFile(name, packageName).getPath());
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        }
        catch (IOException e)
        {
            player.release();
            Log.e("AudioUtils", "The voice cannot be played", e);
        }
    }

    /** Starts recording from the microphone into the object's voice file. */
    public static MediaRecorder startRecorder(String name, String packageName) throws IOException
    {
        File file = getFile(name, packageName);
        // Creates the folder chain before the recorder opens the file, which matters for the first
        // recording.
        file.getParentFile().mkdirs();
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getPath());
        // The calls above follow the order MediaRecorder requires: audio source, then output
        // format, then encoder and output file, then prepare and start.
        recorder.prepare();
        recorder.start();
        return recorder;
    }
}
