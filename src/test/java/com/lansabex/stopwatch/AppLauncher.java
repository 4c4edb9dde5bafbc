package com.lansabex.stopwatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, as the system does from the home screen: the manifest's
 * launcher activity is resolved through the PackageManager, created with the launcher intent and
 * brought to resumed. Prints the toolbar title and the page shown, and writes a picture of the
 * window to target/app-start.png. Not a test (the name does not end in Test); run it with
 * {@code mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        // Consent, billing and the ads' start run on the main looper in the first second.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        int page = MainActivity.viewPager.getCurrentItem();
        Fragment shown = TestSupport.page((FragmentActivity) activity, page);
        System.out.println("Started " + launcher.getName() + " from " + launch);
        System.out.println("Toolbar title: " + MainActivity.toolbar.getTitle());
        System.out.println("Page shown: " + page + " (" + (shown == null ? "none" : shown.getClass().getSimpleName()) + ")");

        TestSupport.layOut(activity);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "app-start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");

        controller.pause().stop().destroy();
    }
}
