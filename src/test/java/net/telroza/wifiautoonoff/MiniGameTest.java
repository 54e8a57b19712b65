/*
 * Checks the MiniGame activity with Robolectric's native graphics on a fixed 360x640 dp mdpi
 * screen, where one dp is one pixel, so touch points fall in known cells. It reaches the SoundPool
 * inside MiniGame.sm by reflection to see which raw tones played. It then touches the
 * MultitouchView and draws it into a bitmap twice to watch the circle grow.
 */
package net.telroza.wifiautoonoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import net.telroza.wifiautoonoff.other.MultitouchView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

/** Job 17: the mini-game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MiniGameTest {

    /**
     * Sends one ACTION_DOWN at (x, y) with down time and event time both set to now, and no
     * following UP.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Clears to white first, so any pixel that is not white afterwards was painted by this draw.
     */
    private static void draw(Bitmap frame, View view) {
        frame.eraseColor(Color.WHITE);
        view.draw(new Canvas(frame));
    }

    @Test
    public void touchDrawsGrowingCircleAndPlaysToneOfItsCell() throws Exception {
        TestSupport.reset();
        ActivityController<MiniGame> controller = Robolectric.buildActivity(MiniGame.class).setup();
        // MiniGame.sm is static; its private mSoundPool is read by reflection to get the shadow
        // that records which sounds played.
        Field pool = MiniGame.sm.getClass().getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(MiniGame.sm));
        // piano3 has already played once setup ends, before any touch; the record is cleared so
        // the checks below see only sounds from touches.
        assertTrue(sounds.wasResourcePlayed(R.raw.piano3));
        sounds.clearPlayed();

        View game = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(game instanceof MultitouchView);
        // A touch near the top-left corner plays piano0, and one near the bottom-right at (350,
        // 630) plays piano5.
        touch(game, 60, 60);
        assertTrue(sounds.wasResourcePlayed(R.raw.piano0));
        assertFalse(sounds.wasResourcePlayed(R.raw.piano5));
        touch(game, 350, 630);
        assertTrue(sounds.wasResourcePlayed(R.raw.piano5));

        // The bitmap matches the view's laid-out size, so view pixels and bitmap pixels line up.
        Bitmap frame = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        draw(frame, game);
        // After the first draw, (60, 60) is painted but (60, 110), 50 px below, is not yet.
        assertNotEquals(Color.WHITE, frame.getPixel(60, 60));
        assertEquals(Color.WHITE, frame.getPixel(60, 110));
        // each frame draws the circle 30 px wider
        draw(frame, game);
        assertNotEquals(Color.WHITE, frame.getPixel(60, 110));
        controller.pause().stop().destroy();
    }
}
