/*
 * Resolves the package manager's launch intent, builds the named activity class from it and drives
 * it through setup, then pumps the main looper with idle before reading the window. printTexts
 * walks the decor view tree depth first, and the same root is drawn into an ARGB bitmap that is
 * compressed to PNG. StartTest reuses idle after each launch and screen change.
 */
package com.service.meetingschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test: surefire's pattern skips it): runs the app in
 * Robolectric, starts the application and the launcher activity named in the manifest, prints the
 * texts of its window and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("Application: " + app.getClass().getName() + ", launcher: " + launch.getComponent().getClassName());
    // asSubclass makes a launcher class that is not an Activity fail here with ClassCastException;
    // setup() takes the activity through create, start, resume and visible.
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    idle();
    View root = activity.getWindow().getDecorView().getRootView();
    System.out.println("Window texts:");
    printTexts(root);
    // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects, so a root
    // with no layout still gives a 1x1 image.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/start.png");
    // A missing target directory makes FileOutputStream throw FileNotFoundException;
    // try-with-resources closes the stream even if compress fails.
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }

  /** Lets the schedules' background loaders finish and deliver. */
  static void idle() throws InterruptedException {
    // Twenty rounds of idle plus a 50 ms sleep give real background threads about one second to
    // post their results; the last idle runs what arrived during the final sleep.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void printTexts(View view) {
    // Returning here also skips the whole subtree, so texts inside hidden or gone groups are never
    // printed.
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
  }
}
