/*
 * Shows the board's objects one at a time from intent extras: each object's picture, its "n /
 * count" number and its title, with buttons to record and play its voice and a switch for the
 * shared play-voice setting. Tapping the picture steps to the next object. showObject ends any
 * running recording before it changes mIndex, so a recording always belongs to the object shown
 * when it started. updateButtons keeps the record image in step with mRecorder and the play image
 * in step with whether the voice file exists; it runs after every change to either.
 */
package com.lorrevio.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrevio.basescene.R;

import java.io.IOException;

/** The record screen: one object at a time, whose voice is recorded and played back. */
public class RecordActivity extends BaseGameActivity
{
    /**
     * These are the extra keys; COUNT is read as a decimal string rather than an int extra, and
     * TITLES may be absent.
     */
    public static final String COUNT = "count", NAMES = "names", TITLES = "titles";

    protected String[] mNames = null, mTitles = null;
    /**
     * mIndex stays in 0..mCount-1, and mNames must hold at least mCount entries or showObject
     * fails when it indexes the array.
     */
    protected int mCount = 0, mIndex = 0;
    protected ImageView mObjImage = null;
    protected TextView mNumberText = null, mTitleText = null;
    protected ImageButton mRecBtn = null, mPlayBtn = null;
    protected Switch mPlayVoiceSwitch = null;
    /**
     * Non-null exactly while a recording runs; it decides both the record image and what a click
     * on the record button does.
     */
    protected MediaRecorder mRecorder = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSoundBtn.setVisibility(View.INVISIBLE);
        mAboutBtn.setVisibility(View.INVISIBLE);

        mNames = getIntent().getStringArrayExtra(NAMES);
        mTitles = getIntent().getStringArrayExtra(TITLES);
        // A missing or non-numeric COUNT makes parseInt throw, so the screen cannot open.
        mCount = Integer.parseInt(getIntent().getStringExtra(COUNT));

        mObjImage = new ImageView(this);
        // Wraps around: with 15 objects, a tap on index 14 gives (14 + 1) % 15 = 0, the first
        // object.
        mObjImage.setOnClickListener(v -> showObject((mIndex + 1) % mCount));
        // Coordinates are in the 1024 x 768 design frame: 392 + 240 / 2 = 512 centres the picture,
        // and the text rows at 360 and 420 sit below its bottom edge at 340.
        mBackground.addView(mObjImage, new GameLayoutParams(392, 100, 240, 240));
        mNumberText = addText(360);
        mTitleText = addText(420);

        mRecBtn = new ImageButton(this);
        mRecBtn.setOnClickListener(v -> onRecordClick());
        mBackground.addView(mRecBtn, new GameLayoutParams(412, 500, 80, 80));
        mPlayBtn = new ImageButton(this);
        mPlayBtn.setOnClickListener(v -> {
            // Play does nothing when no voice has been recorded for the shown object.
            if (AudioUtils.isFileExist(mNames[mIndex], getPackageName()))
                AudioUtils.startPlayer(mNames[mIndex], getPackageName());
        });
        mBackground.addView(mPlayBtn, new GameLayoutParams(532, 500, 80, 80));

        mPlayVoiceSwitch = new Switch(this);
        mPlayVoiceSwitch.setText(R.string.PlayVoice);
        mPlayVoiceSwitch.setChecked(Utils.getSwitchStatus(this));
        mPlayVoiceSwitch.setOnCheckedChangeListener((view, on) -> Utils.setSwitchStatus(this, on));
        mBackground.addView(mPlayVoiceSwitch, new GameLayoutParams(392, 640, 240, 64));

        showObject(0);
    }

    private TextView addText(int y)
    {
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        // The size is in pixels scaled by the height ratio, so 36 design pixels keep the same
        // share of the 56-pixel text row on any screen.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN);
        mBackground.addView(text, new GameLayoutParams(0, y, DEFAULT_SCREEN_WIDTH, 56));
        return text;
    }

    protected void showObject(int index)
    {
        stopRecording();
        mIndex = index;
        mObjImage.setImageResource(getResources().getIdentifier(mNames[index], "drawable", getPackageName()));
        mNumberText.setText((index + 1) + " / " + mCount);
        // Without the TITLES extra, the raw object name is shown as the title.
        mTitleText.setText(mTitles == null ? mNames[index] : mTitles[index]);
        updateButtons();
    }

    private void updateButtons()
    {
        Utils.setBtnImage(mRecBtn, mRecorder == null ? R.drawable.recordbtn : R.drawable.stoprecord);
        Utils.setBtnImage(mPlayBtn, AudioUtils.isFileExist(mNames[mIndex], getPackageName())
            ? R.drawable.playrecordbtn : R.drawable.playrecordfadebtn);
    }

    private void onRecordClick()
    {
        if (mRecorder != null)
        {
            stopRecording();
        }
        else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            // No permission result is handled here, so recording starts only on a later click,
            // once the permission is granted.
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 0);
        }
        else
        {
            try
            {
                mRecorder = AudioUtils.startRecorder(mNames[mIndex], getPackageName());
            }
            catch (IOException e)
            {
                // On failure mRecorder stays null, so updateButtons still shows the record image.
                Log.e("RecordActivity", "The voice cannot be recorded", e);
            }
        }
        updateButtons();
    }

    private void stopRecording()
    {
        if (mRecorder == null) return;
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Finishes the file and frees the recorder when the screen leaves the foreground; the
        // button images are then refreshed to match.
        stopRecording();
        updateButtons();
    }
}
