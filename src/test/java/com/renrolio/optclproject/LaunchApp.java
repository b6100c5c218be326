/*
 * Drives the whole app once under Robolectric: launch() starts the local server and then the
 * activity the package's launch intent names, built by start(). It lets the main looper run so
 * that activity can open its next screen, and draws that screen's decor view into a PNG. The
 * finally block stops the server even when a step throws.
 */
package com.renrolio.optclproject;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.Backend;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (not part of `mvn test`; see the README): the server replacement on base_url's
 * port, then the launcher activity under Robolectric, followed to the first screen it opens, whose
 * picture goes to the file -Dshot names (target/launch.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

  @Test
  public void launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The port is read from base_url itself, so the app's requests reach this server unchanged; a
    // base_url with no explicit port gives -1 from getPort.
    Backend server = Backend.start(URI.create(app.getString(R.string.base_url)).getPort());
    try {
      Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Activity launcher = start(intent);
      // Three seconds of main-looper time let delayed posts run, so a launcher that hands over
      // after a pause has started its next activity by now.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      // Robolectric only records started activities; with none recorded the launcher itself is
      // pictured, otherwise the recorded intent is built here as a real activity.
      Intent next = shadowOf(launcher).getNextStartedActivity();
      Activity shown = next == null ? launcher : start(next);
      // Half a second more lets the shown screen finish layout and posted work before it is drawn.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      View root = shown.getWindow().getDecorView();
      // The size comes from the laid-out decor view; a width or height of zero would make
      // createBitmap throw.
      Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(picture));
      File out = new File(System.getProperty("shot", "target/launch.png")).getAbsoluteFile();
      try (FileOutputStream stream = new FileOutputStream(out)) {
        // PNG is lossless, so the quality of 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      System.out.println("started " + launcher.getClass().getSimpleName() + ", which opened "
          + shown.getClass().getSimpleName() + " -> " + out);
    } finally {
      server.stop();
    }
  }

  /**
   * Loads the intent's explicit component class by name, checks it is an Activity, and setup()
   * takes it through its start-up lifecycle until visible; an intent with no component fails on
   * getComponent().
   */
  private static Activity start(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> screen =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(screen, intent).setup().get();
  }
}
