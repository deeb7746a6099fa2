package com.lorrevio.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrevio.basescene.R;

/**
 * Base of the game screens: a full-screen RelativeLayout laid out in the coordinates of a 1024 x 768
 * design screen, with the back button top-left and the sound and about buttons top-right.
 */
public abstract class BaseGameActivity extends Activity
{
    /**
     * Every GameLayoutParams rectangle is given in this design screen's coordinates.
     */
    protected static final int DEFAULT_SCREEN_WIDTH = 1024, DEFAULT_SCREEN_HEIGHT = 768;
    /**
     * In milliseconds.
     */
    protected static final int FADE_DURATION = 500;

    // screen pixels per design pixel, display density over the default one, and screen pixels per
    // intrinsic drawable pixel
    protected float RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN = 1.0f, RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN = 1.0f,
        RATIO_OF_DENSITY_FROM_DEFAULT_SCREEN = 1.0f, RATIO_OF_DRAWABLES_FROM_DEFAULT_SCREEN = 1.0f;

    protected RelativeLayout mBackground = null;
    protected ImageButton mBackBtn = null, mSoundBtn = null, mAboutBtn = null;
    protected ImageView mGameLogo = null;
    /**
     * Fades started but not yet ended; isAnimating is true while this is above zero.
     */
    private int mRunningFades = 0;

    /** RelativeLayout parameters for a rectangle given in design screen coordinates. */
    protected class GameLayoutParams extends RelativeLayout.LayoutParams
    {
        public GameLayoutParams(int x, int y, int width, int height)
        {
            // Width follows the width ratio and height the height ratio, e.g. at 0.9375 a 240 x
            // 240 design square becomes 225 x 225 px.
            super((int)(width * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN),
                (int)(height * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN));
            leftMargin = (int)(x * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN);
            topMargin = (int)(y * RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN);
        }
    }

    /** True keeps the design proportions: both ratios are then the smaller one. */
    protected boolean isUsingDefaultGamingAreaProportions()
    {
        return true;
    }

    /** Name of a drawable shown over the board picture, or null for none. */
    protected String getForegoundFileName()
    {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // E.g. 960 / 1024 = 0.9375 and 720 / 768 = 0.9375; a 1280 x 720 screen gives 1.25 and
        // 0.9375.
        RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN = (float)metrics.widthPixels / DEFAULT_SCREEN_WIDTH;
        RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN = (float)metrics.heightPixels / DEFAULT_SCREEN_HEIGHT;
        if (isUsingDefaultGamingAreaProportions())
        {
            // Taking the smaller ratio keeps the 4:3 design area whole on screen: 1280 x 720 gets
            // 0.9375 for both, and the extra width stays unused.
            RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN = RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN =
                Math.min(RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN, RATIO_OF_HEIGHT_FROM_DEFAULT_SCREEN);
        }
        RATIO_OF_DENSITY_FROM_DEFAULT_SCREEN = metrics.density;
        // E.g. 0.9375 / 1.5 density = 0.625.
        RATIO_OF_DRAWABLES_FROM_DEFAULT_SCREEN =
            RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN / RATIO_OF_DENSITY_FROM_DEFAULT_SCREEN;

        // These statics are set before addCornerBtn runs, because it reads them.
        Utils.GameArea.screenWidth = metrics.widthPixels;
        // E.g. at 0.9375: 64 becomes 60 px and 8 becomes 7 px.
        Utils.cornerBtnSize = (int)(64 * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN);
        Utils.cornerBtnMargins = (int)(8 * RATIO_OF_WIDTH_FROM_DEFAULT_SCREEN);

        mBackground = new RelativeLayout(this);
        Drawable board = getResources().getDrawable(R.drawable.gamescreenbg);
        String foreground = getForegoundFileName();
        // The foreground is found by name at runtime; an unknown name gives id 0, and getDrawable
        // then throws Resources.NotFoundException.
        mBackground.setBackground(foreground == null ? board : new LayerDrawable(new Drawable[] {board,
            getResources().getDrawable(getResources().getIdentifier(foreground, "drawable", getPackageName()))}));
        setContentView(mBackground);

        mBackBtn = addCornerBtn(R.drawable.backbtn, RelativeLayout.ALIGN_PARENT_LEFT, 0);
        mBackBtn.setOnClickListener(v -> finish());
        mAboutBtn = addCornerBtn(R.drawable.aboutbtn, RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        // Slot 1 puts the sound button left of the about button: 7 + 1 * (7 + 60) = 74 px from the
        // right at 0.9375.
        mSoundBtn = addCornerBtn(R.drawable.soundonbtn, RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        mGameLogo = new ImageView(this);
    }

    // a corner button in the top corner on the given side, at a slot counted from that side
    private ImageButton addCornerBtn(int imageId, int side, int slot)
    {
        ImageButton btn = new ImageButton(this);
        Utils.setBtnImage(btn, imageId);
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(Utils.cornerBtnSize, Utils.cornerBtnSize);
        params.topMargin = Utils.cornerBtnMargins;
        // Both margins are set so one helper serves either side; the margin on the aligned side
        // places the button.
        params.leftMargin = params.rightMargin =
            Utils.cornerBtnMargins + slot * (Utils.cornerBtnMargins + Utils.cornerBtnSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(side);
        mBackground.addView(btn, params);
        return btn;
    }

    /** The board number, from the intent extra "gamenumber". */
    protected int getBoardIndex()
    {
        // A missing or non-numeric extra makes parseInt throw NumberFormatException.
        return Integer.parseInt(getIntent().getStringExtra("gamenumber"));
    }

    /** Shows the objects through a fade that starts after the given delay in milliseconds. */
    protected void fadeInDraggedObjects(ImageView[] objects, int startDelay)
    {
        for (ImageView object : objects)
        {
            // The count rises before the fade starts and falls in its end action.
            mRunningFades++;
            object.setAlpha(0.0f);
            object.setVisibility(View.VISIBLE);
            object.animate().alpha(1.0f).setStartDelay(startDelay).setDuration(FADE_DURATION)
                .withEndAction(() -> mRunningFades--);
        }
    }

    protected boolean isAnimating()
    {
        return mRunningFades > 0;
    }

    protected boolean isFirstFinger(MotionEvent event)
    {
        // Only pointer id 0 counts; touches from any other finger are left to the caller to
        // ignore.
        return event.getPointerId(event.getActionIndex()) == 0;
    }

    /** Puts the picked object above all others while it is dragged. */
    protected void initDragedObject(ImageView object)
    {
        object.bringToFront();
    }

    /** Whether a shown view covers the raw point; the board's views lie in the screen's frame. */
    protected boolean pointInsideView(float x, float y, View view)
    {
        // The right and bottom edges are excluded, so two views that touch never both claim a
        // point.
        return view.getVisibility() == View.VISIBLE
            && x >= view.getX() && x < view.getX() + view.getWidth()
            && y >= view.getY() && y < view.getY() + view.getHeight();
    }
}
