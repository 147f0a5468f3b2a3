/*
 * Starts the app the way a launcher would and records what the first screen shows. The activity
 * class comes from the package's launch intent, so the test follows whichever activity the
 * manifest marks as launcher. setup drives that activity to the resumed state. Idling the main
 * looper then runs work that was posted during startup. Finally, printTexts walks the visible view
 * tree depth first, and UiUtils renders the decor view into PNG bytes that are written to disk.
 */
package com.syririo.logger;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syririo.logger.data.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: Robolectric plays Android, starting the manifest's application and its
 * launcher activity, runs the main looper, prints the texts on screen and writes a screenshot to
 * target/screenshot.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The launch intent names the component the manifest declares for the launcher, and its
        // class name is loaded by reflection below.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the messages posted to the main looper during setup, so the printed texts and the
        // screenshot show the screen after them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        File file = new File("target/screenshot.png");
        // The relative path resolves against the working directory of the test run.
        UiUtils.writeBytesToFile(UiUtils.bitmapToPng(UiUtils.viewToBitmap(root), 0, false), file);
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so GONE and
        // INVISIBLE parts print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, and each printed line starts with the view's simple class
        // name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
