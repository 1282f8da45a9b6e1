/*
 * Launches the app as the device launcher would: the package manager's launch intent names the
 * activity class, which is built and set up. The main looper's clock is then moved on, and each
 * activity the current one started is built in turn, half a second apart, until none follows. The
 * last one's decor view is drawn into a bitmap of its laid-out size and saved as a PNG. The
 * activity and fragment names printed say where the app ended up.
 */
package id.alrotix.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the manifest's launcher activity as Android would, lets the
 * splash pass, saves the screen that shows as target/screen.png and prints which screen it is.
 * Not a test of its own (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Harness.awaitBackend();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // 3.5 s of looper time lets delayed work scheduled at launch, such as the splash's
        // hand-over, fall due.
        Harness.advance(3500);
        // Harness.next checks the activity and then the application for a started intent. The loop
        // ends when neither has one.
        for (Activity next = Harness.next(activity); next != null; next = Harness.next(activity)) {
            activity = next;
            Harness.advance(500);
        }
        // The condition holds at once, but waitFor idles the main looper first, so posted work
        // runs before drawing.
        Harness.waitFor("the screen to settle", () -> true);

        View decor = activity.getWindow().getDecorView();
        // The size comes from the qualifiers: 411 by 891 dp at xhdpi's density of 2 gives 822 by
        // 1782 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Fragment fragment = Harness.shown(activity);
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + (fragment == null ? "" : " / " + fragment.getClass().getSimpleName()) + " (saved " + png.getAbsolutePath() + ")");
    }
}
