/*
 * Launches whichever activity the manifest marks as launcher, at a fixed 360x640 dp xhdpi screen,
 * and polls the main looper until the list's cursor adapter holds a cursor or five seconds of
 * uptime pass. It then draws the window's decor view into a bitmap, saves it as a PNG and prints
 * the row count. The activity is finally run through pause, stop and destroy.
 */
package net.telroza.wifiautoonoff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays the phone's part. It launches the activity that the manifest names
 * as launcher, lets the loader fill the list and writes a screenshot of the screen to target/.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent's component names the manifest's launcher class, which is loaded by
        // reflection so the test follows the manifest rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the decor view is laid
        // out with a real size before it is drawn.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        ListView list = (ListView) activity.findViewById(R.id.listAT);
        long end = SystemClock.uptimeMillis() + 5000;
        // Each pass runs the tasks posted to the main looper, then sleeps 20 ms to give the
        // loader's background work time to finish.
        while (((android.support.v4.widget.CursorAdapter) list.getAdapter()).getCursor() == null
                && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the cursor delivery itself queued, before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // With the xhdpi qualifier (density factor 2), the 360x640 dp screen gives a 720x1280
        // pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target/ does not exist there.
        File png = new File("target/screenshot-" + launcher.getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(launcher.getSimpleName() + " started, " + list.getCount()
                + " schedule(s) listed; screenshot: " + png);
        controller.pause().stop().destroy();
    }
}
