/*
 * Robolectric tests of BaseSceneGameActivity on a 960 x 720 display: the 15-button panel fading
 * in, a panel button turning into its object, mirroring against the facing, drops on the board and
 * back on the panel, picking the topmost object, saving, recording, and the back button. Touches
 * are real MotionEvents dispatched to the decor view. The main looper clock is advanced in 20 ms
 * steps, so layout and fade animations progress frame by frame as on a device. Each MediaPlayer
 * created is collected, so a test can check which sounds started.
 */
package com.lorrevio.basescene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.lorrevio.common.AudioUtils;
import com.lorrevio.common.RecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 960 x 720 px at 1.5 density: design ratio 0.9375, drawable ratio 0.625, flip threshold 16 px
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseSceneGameActivityTest
{
    /**
     * Every MediaPlayer made during a test, in creation order, added by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private BaseSceneGameActivity board;

    @Before
    public void setUp()
    {
        // An empty media info for every source lets the shadow players accept any path or resource
        // and reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // frames, and so layout and fades, run only as the test advances the clock
        ShadowChoreographer.setPostFrameCallbackDelay(16);
    }

    private static BaseSceneGameActivity open(String number)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseSceneGameActivity.class)
            .putExtra("gamenumber", number);
        return Robolectric.buildActivity(BaseSceneGameActivity.class, intent).setup().get();
    }

    // lets the frames of the given time pass one by one
    private static void pass(int millis)
    {
        // Steps of 20 ms let each 16 ms frame callback run in turn; pass(1000) takes 50 steps.
        for (int i = 0; i < millis; i += 20) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void openFaded(String number)
    {
        board = open(number);
        pass(1000);
    }

    private void touch(int action, int pointerId, float x, float y)
    {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = pointerId;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        // Builds a one-pointer event with the given id; id 1 gives a touch that isFirstFinger
        // rejects. The remaining arguments are zero meta and button state, precision 1, and zero
        // device, edge flags, source and flags.
        board.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1,
            new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
            0, 0, 1, 1, 0, 0, 0, 0));
        // 60 ms after each event lets the resulting moves, layout and frames run before the test
        // asserts.
        pass(60);
    }

    private void touch(int action, float x, float y)
    {
        touch(action, 0, x, y);
    }

    private void tap(float x, float y)
    {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private static float[] centre(View view)
    {
        int[] place = new int[2];
        view.getLocationOnScreen(place);
        // Gives the centre in screen coordinates, the same frame as the raw coordinates that touch
        // sends.
        return new float[] {place[0] + view.getWidth() / 2.0f, place[1] + view.getHeight() / 2.0f};
    }

    // takes panel button iBtn and drops its object dx, dy from the button's centre
    private ImageView drag(int iBtn, float dx, float dy)
    {
        float[] from = centre(board.mNewObjBtns[iBtn]);
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Read right after DOWN: the picked object is the former panel button, and the slot is
        // refilled with a new one.
        ImageView object = board.mDraggedObj;
        touch(MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
        touch(MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
        return object;
    }

    private static Bitmap bitmap(ImageView view)
    {
        return ((BitmapDrawable)view.getDrawable()).getBitmap();
    }

    private List<ImageButton> controls(int visibility)
    {
        ViewGroup content = board.findViewById(android.R.id.content);
        ViewGroup background = (ViewGroup)content.getChildAt(0);
        List<ImageButton> found = new ArrayList<>();
        for (int i = 0; i < background.getChildCount(); i++)
        {
            View child = background.getChildAt(i);
            // Counts only direct children of the background layout, in child order.
            if (child instanceof ImageButton && child.getVisibility() == visibility) found.add((ImageButton)child);
        }
        return found;
    }

    @Test
    public void opensBoardWithFifteenNamedButtonsFadingIn()
    {
        for (String number : new String[] {"1", "2"})
        {
            board = open(number);
            // Alpha is still 0 right after setup, because the fades wait for frames that only
            // pass() runs.
            assertEquals(0.0f, board.mNewObjBtns[0].getAlpha(), 0.0f);
            pass(1000);
            for (int i = 0; i < 15; i++)
            {
                String name = String.format("myscene1_g%s_b%02d", number, i + 1);
                assertEquals(name, board.mObjNames[i]);
                ImageView button = board.mNewObjBtns[i];
                assertTrue(button.isShown());
                assertEquals(1.0f, button.getAlpha(), 0.0f);
                assertEquals(55, button.getWidth());
                assertEquals(name, 633.0f, button.getY(), 0.0f);
            }
            // centred: (960 - 15 * 55 - 14 * 7) / 2 px on each side
            assertEquals(18.0f, board.mNewObjBtns[0].getX(), 0.0f);
            // Worked width: 15 * 55 + 14 * 7 = 923, and (960 - 923) / 2 = 18.5 truncates to 18.
            // The right edge then lands at 18 + 923 = 941, within 1 px of 942.
            assertEquals(960 - 18.0f, board.mNewObjBtns[14].getX() + 55, 1.0f);
            // The first visible button comes before save and record.
            assertEquals(Arrays.asList(board.mSaveBtn, board.mRecordBtn), controls(View.VISIBLE).subList(1, 3));
            assertEquals(3, controls(View.VISIBLE).size());
            assertEquals(2, controls(View.INVISIBLE).size());
        }
    }

    @Test
    public void touchOnPanelButtonTurnsItIntoItsObjectAndRefillsTheSlot()
    {
        openFaded("1");
        ImageView button = board.mNewObjBtns[2];
        float[] at = centre(button);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);

        assertSame(button, board.mDraggedObj);
        // Slot 2 carries tag 3, the same number as the o03 drawable the button now shows.
        assertEquals(3, button.getTag());
        Bitmap object = BitmapFactory.decodeResource(board.getResources(),
            board.getResources().getIdentifier("myscene1_g1_o03", "drawable", board.getPackageName()));
        assertTrue(bitmap(button).sameAs(object));
        assertEquals(112, button.getWidth());
        // The object is centred where the button was, within 1 px.
        assertEquals(at[0], centre(button)[0], 1.0f);
        assertEquals(at[1], centre(button)[1], 1.0f);

        ImageView fresh = board.mNewObjBtns[2];
        assertNotSame(button, fresh);
        assertTrue(fresh.isShown());
        // The refill occupies exactly the slot's old centre.
        assertEquals(Arrays.asList(at[0], at[1]), Arrays.asList(centre(fresh)[0], centre(fresh)[1]));
    }

    @Test
    public void dragAgainstFacingBeyondThresholdMirrorsTheObject()
    {
        openFaded("1");
        float[] at = centre(board.mNewObjBtns[0]);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        ImageView object = board.mDraggedObj;
        Bitmap facingRight = bitmap(object);
        int w = facingRight.getWidth();

        // Moving 15 px left stays under the 16 px threshold, so the object still faces right (tag
        // 1) when it then moves right to +25.
        touch(MotionEvent.ACTION_MOVE, at[0] - 15, at[1] - 100);
        touch(MotionEvent.ACTION_MOVE, at[0] + 25, at[1] - 100);
        assertEquals(1, object.getTag());
        assertEquals(at[0] + 25, centre(object)[0], 1.0f);

        // From +25 back to +8 is 17 px against the facing, beyond 16, so the object flips to tag
        // -1.
        touch(MotionEvent.ACTION_MOVE, at[0] + 8, at[1] - 100);
        assertEquals(-1, object.getTag());
        Bitmap facingLeft = bitmap(object);
        // Mirroring maps x to w - 1 - x, so pixel (3, 3) of the right-facing bitmap reappears at
        // (w - 4, 3).
        assertEquals(facingRight.getPixel(3, 3), facingLeft.getPixel(w - 4, 3));
        assertEquals(Color.TRANSPARENT, facingLeft.getPixel(3, 3));

        // From +8 out to +30 is 22 px rightwards, so the object flips back to the original bitmap.
        touch(MotionEvent.ACTION_MOVE, at[0] + 30, at[1] - 100);
        assertEquals(1, object.getTag());
        assertEquals(facingRight.getPixel(3, 3), bitmap(object).getPixel(3, 3));
    }

    @Test
    public void dropOnBoardKeepsObjectAndPlaysItsVoiceUnlessMuted() throws Exception
    {
        openFaded("1");
        // Only b01, the object of slot 0, gets a voice file, so slot 1's drop stays silent.
        File voice = AudioUtils.getFile("myscene1_g1_b01", board.getPackageName());
        voice.getParentFile().mkdirs();
        assertTrue(voice.createNewFile());

        // A rise of 300 px takes the drop clear of the panel and onto the board.
        ImageView silent = drag(1, 0, -300);
        assertTrue(players.isEmpty());
        ImageView object = drag(0, 0, -300);
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        ViewGroup background = (ViewGroup)object.getParent();
        assertSame(background, silent.getParent());
        // Checks the z order: dropped objects sit below the save button, the record button below
        // the panel, and the panel below its buttons.
        assertTrue(background.indexOfChild(object) < background.indexOfChild(board.mSaveBtn));
        assertTrue(background.indexOfChild(board.mNewBtnsPnl) < background.indexOfChild(board.mNewObjBtns[0]));
        assertTrue(background.indexOfChild(board.mRecordBtn) < background.indexOfChild(board.mNewBtnsPnl));

        // commit writes the "mute" key that Sound reads synchronously, before the next drop checks
        // it.
        PreferenceManager.getDefaultSharedPreferences(board).edit().putBoolean("mute", true).commit();
        drag(0, 0, -300);
        assertEquals(1, players.size());
    }

    @Test
    public void dropOnPanelRemovesObjectWithTheBadSound()
    {
        openFaded("1");
        // A rise of only 20 px keeps the drop inside the panel, so the object is removed.
        ImageView object = drag(4, 0, -20);
        assertNull(object.getParent());
        assertEquals(1, players.size());
        assertEquals(R.raw.badmatchsound, shadowOf(players.get(0)).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void pickUpTakesTopmostOpaqueObjectAndIgnoresOtherTouches()
    {
        openFaded("1");
        ImageView beneath = drag(5, 0, -300);
        float width = beneath.getWidth();
        // dragged rightwards, so it still faces right
        float[] from = centre(board.mNewObjBtns[0]), to = centre(beneath);
        // This dx puts the second object's centre on the first object's left edge, so the second
        // object covers the first one's left half.
        ImageView above = drag(0, to[0] - width / 2 - from[0], to[1] - from[1]);
        assertEquals(1, above.getTag());

        // transparent in the upper object, opaque in the one beneath
        float x = beneath.getX() + 0.4f * width, y = beneath.getY() + 0.3f * beneath.getHeight();
        // Pointer id 1 is not the first finger, so the touch picks nothing.
        touch(MotionEvent.ACTION_DOWN, 1, x, y);
        assertNull(board.mDraggedObj);
        touch(MotionEvent.ACTION_DOWN, x, y);
        assertSame(beneath, board.mDraggedObj);
        touch(MotionEvent.ACTION_UP, x, y);

        // The point (480, 100) is empty board, so nothing is picked.
        touch(MotionEvent.ACTION_DOWN, 480, 100);
        assertNull(board.mDraggedObj);

        board = open("1");
        // After 300 ms the panel is still fading, and a touch on it picks nothing.
        pass(300);
        assertTrue(board.mNewObjBtns[0].getAlpha() < 1.0f);
        float[] at = centre(board.mNewObjBtns[0]);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        assertNull(board.mDraggedObj);
    }

    @Test
    public void saveWritesTheBoardAsPicture() throws Exception
    {
        openFaded("1");
        float[] at = centre(board.mSaveBtn);
        // Two taps produce two pictures, since each save creates a new uniquely named file.
        tap(at[0], at[1]);
        tap(at[0], at[1]);
        File[] pictures = board.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(2, pictures.length);
        Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(pictures[0]));
        // The picture has the root view's full 960 x 720 size.
        assertEquals(Arrays.asList(960, 720), Arrays.asList(picture.getWidth(), picture.getHeight()));
        assertEquals(Color.rgb(173, 173, 173), picture.getPixel(5, 700));
    }

    @Test
    public void recordOpensRecordScreenWhoseSwitchStopsVoices() throws Exception
    {
        openFaded("1");
        float[] at = centre(board.mRecordBtn);
        tap(at[0], at[1]);
        Intent intent = shadowOf(board).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(board.mObjNames), Arrays.asList(intent.getStringArrayExtra(RecordActivity.NAMES)));
        // The count travels as the string "15".
        assertEquals("15", intent.getStringExtra(RecordActivity.COUNT));

        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        ViewGroup screen = (ViewGroup)((ViewGroup)record.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++)
        {
            // Clicking the switch turns the shared play-voice setting off; it starts at its
            // default of true.
            if (screen.getChildAt(i) instanceof Switch) screen.getChildAt(i).performClick();
        }
        File voice = AudioUtils.getFile("myscene1_g1_b01", board.getPackageName());
        voice.getParentFile().mkdirs();
        assertTrue(voice.createNewFile());
        // Back on the board, b01 now has a voice file but plays nothing, because the setting is
        // off.
        drag(0, 0, -300);
        assertTrue(players.isEmpty());
    }

    @Test
    public void backButtonLeavesTheBoard()
    {
        openFaded("1");
        // At ratio 0.9375 the back button's margin is (int) 7.5 = 7 and its size is 60, so (20,
        // 20) falls inside it.
        tap(20, 20);
        assertTrue(board.isFinishing());
    }
}
