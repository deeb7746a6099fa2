/*
 * Robolectric tests of RecordActivity opened with 15 names and no titles. They cover the
 * permission request on the first record click, recording into the object's voice file, the play
 * image lighting once that file exists, playback of the file, and stepping through the objects
 * with wrap-around.
 */
package com.lorrevio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.lorrevio.basescene.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-hdpi")
public class RecordActivityTest
{
    /**
     * These are the names of board 1's buttons, so the voice paths match those the board uses.
     */
    private static final String[] NAMES = new String[15];
    static
    {
        for (int i = 0; i < 15; i++) NAMES[i] = String.format("myscene1_g1_b%02d", i + 1);
    }

    private static RecordActivity open()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
            .putExtra("gamenumber", "1").putExtra(RecordActivity.COUNT, "15").putExtra(RecordActivity.NAMES, NAMES);
        return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
    }

    private static int imageOf(android.widget.ImageView view)
    {
        // getCreatedFromResId gives the resource a drawable was made from, which tells the button
        // images apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordThenStopWritesTheObjectsVoiceAndPlayPlaysIt() throws Exception
    {
        RecordActivity screen = open();
        screen.mRecBtn.performClick();
        // Without RECORD_AUDIO granted, the click only requests it, and no recorder starts.
        assertNull(screen.mRecorder);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.mRecBtn.performClick();
        ShadowMediaRecorder recorder = shadowOf(screen.mRecorder);
        File voice = AudioUtils.getFile(NAMES[0], screen.getPackageName());
        // The recorder writes to the same path that AudioUtils.getFile gives the object.
        assertEquals(voice.getPath(), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(R.drawable.stoprecord, imageOf(screen.mRecBtn));

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The play image is faded while no file exists, and a click on it creates no player.
        assertEquals(R.drawable.playrecordfadebtn, imageOf(screen.mPlayBtn));
        screen.mPlayBtn.performClick();
        assertTrue(players.isEmpty());

        // Robolectric's recorder writes nothing: the test writes the recording in its place
        assertTrue(voice.createNewFile());
        // A third click stops and releases the recorder; the record image returns, and the play
        // image lights because the file now exists.
        screen.mRecBtn.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(R.drawable.recordbtn, imageOf(screen.mRecBtn));
        assertEquals(R.drawable.playrecordbtn, imageOf(screen.mPlayBtn));
        screen.mPlayBtn.performClick();
        assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void tapOnTheObjectShowsTheNextAndWrapsAfterTheLast()
    {
        RecordActivity screen = open();
        assertEquals("1 / 15", screen.mNumberText.getText().toString());
        assertEquals(NAMES[0], screen.mTitleText.getText().toString());
        screen.mObjImage.performClick();
        assertEquals("2 / 15", screen.mNumberText.getText().toString());
        assertEquals(NAMES[1], screen.mTitleText.getText().toString());
        assertEquals(screen.getResources().getIdentifier(NAMES[1], "drawable", screen.getPackageName()),
            imageOf(screen.mObjImage));
        // Fourteen more taps from index 1 reach 1 + 14 = 15, and 15 % 15 = 0 wraps back to the
        // first object.
        for (int i = 0; i < 14; i++) screen.mObjImage.performClick();
        assertEquals("1 / 15", screen.mNumberText.getText().toString());
    }
}
