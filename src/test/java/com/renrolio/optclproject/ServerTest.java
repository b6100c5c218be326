package com.renrolio.optclproject;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.Backend;
import com.google.firebase.FirebaseApp;
import java.net.URI;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test with the server replacement listening on the port that base_url names. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
  protected Backend server;
  protected Application app;
  protected SharedPreferences prefs;

  @Before
  public void startServer() throws Exception {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    server = Backend.start(URI.create(app.getString(R.string.base_url)).getPort());
  }

  @After
  public void stopServer() {
    server.stop();
    FirebaseApp.clearInstancesForTest();
  }

  /** Runs the main looper (where Volley delivers) until the condition holds, for 10 s at most. */
  protected static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("timed out waiting for " + what, condition.getAsBoolean());
  }
}
