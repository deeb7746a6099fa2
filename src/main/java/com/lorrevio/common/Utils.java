/*
 * Holds static state shared by the screens and the helpers that use it. The corner-button size and
 * margins and the screen width are set by BaseGameActivity.onCreate. Settings live in the default
 * SharedPreferences. The other helpers style image buttons and wire the save and record buttons.
 */
package com.lorrevio.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorrevio.basescene.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Utils
{
    public static class GameArea
    {
        public static int screenWidth = 0;
    }

    /**
     * These stay zero until a game screen's onCreate has scaled them by the width ratio, and
     * addCornerBtn reads them.
     */
    public static int cornerBtnSize = 0, cornerBtnMargins = 0;

    private static final String PLAY_VOICE = "playVoice";

    static SharedPreferences getSettings(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The "play voice" setting: whether a dropped object plays its recorded voice. */
    public static boolean getSwitchStatus(Context context)
    {
        // Defaults to true, so voices play until the switch is first turned off.
        return getSettings(context).getBoolean(PLAY_VOICE, true);
    }

    static void setSwitchStatus(Context context, boolean on)
    {
        getSettings(context).edit().putBoolean(PLAY_VOICE, on).apply();
    }

    static void setBtnImage(ImageButton btn, int imageId)
    {
        btn.setImageResource(imageId);
        // Dropping the default background and padding leaves only the image, fitted to the
        // button's bounds.
        btn.setBackground(null);
        btn.setPadding(0, 0, 0, 0);
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** The save button: writes what the screen shows as a new PNG picture of the app. */
    public static void InitSave(ImageButton btn)
    {
        setBtnImage(btn, R.drawable.savebtn);
        btn.setOnClickListener(v -> {
            View screen = v.getRootView();
            // The bitmap takes the root view's size, so it captures the whole window, corner
            // buttons included.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File folder = v.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile makes a new, uniquely named "scene…png" file in the app's Pictures
            // folder each time, so each tap adds a picture instead of overwriting one.
            try (OutputStream out = new FileOutputStream(File.createTempFile("scene", ".png", folder)))
            {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            catch (IOException e)
            {
                Log.e("Utils", "The picture cannot be saved", e);
            }
        });
    }

    /** The record button: opens the record screen for the board's objects; null titles show the names. */
    public static void InitRecord(ImageButton btn, int board, String count, String[] names, String[] titles)
    {
        setBtnImage(btn, R.drawable.recordbtn);
        // The board number travels as a string under "gamenumber", which getBoardIndex parses; the
        // count also stays a string, for RecordActivity's parseInt.
        btn.setOnClickListener(v -> v.getContext().startActivity(
            new Intent(v.getContext(), RecordActivity.class).putExtra("gamenumber", String.valueOf(board))
                .putExtra(RecordActivity.COUNT, count).putExtra(RecordActivity.NAMES, names)
                .putExtra(RecordActivity.TITLES, titles)));
    }
}
