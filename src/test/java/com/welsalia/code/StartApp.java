package com.welsalia.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import license.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric with the licence stand-in running:
 * {@code mvn -q test -Dtest=StartApp -Dcodes=",123456,ABC123" [-Dsaved=654321]}.
 * A saved code is stored first, as a returning user has it; each given code is typed and CONECTAR
 * pressed. Prints what the screen shows, and writes target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void run() throws Exception {
    LicenseServerStandIn server = LicenseServerStandIn.start();
    try {
      SharedPreferences prefs =
          RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
      String saved = System.getProperty("saved", "");
      if (!saved.isEmpty()) {
        prefs.edit().putString("saved_code", saved).commit();
        System.out.println("Saved code: " + saved);
      }
      Activity splash = SplashDriver.launch();
      System.out.println("Started " + splash.getClass().getName());
      if (!saved.isEmpty()) {
        show(splash, "saved code \"" + saved + "\"");
        System.out.println("  saved code now: " + prefs.getString("saved_code", "(none)"));
      }

      String codes = System.getProperty("codes");
      for (String code : codes == null ? new String[0] : codes.split(",", -1)) {
        if (splash.isFinishing()) break;
        SplashDriver.press(splash, code);
        show(splash, "code \"" + code + "\"");
      }
      writePng(splash.getWindow().getDecorView(), "start-app.png");
    } finally {
      server.stop();
    }
  }

  private static void show(Activity splash, String what) {
    System.out.println(what + " -> " + SplashDriver.status(splash).trim());
    Intent started = shadowOf(splash).getNextStartedActivity();
    if (started != null) System.out.println("  started " + started.getComponent().getClassName());
  }

  /** Draws a view into target/NAME, as a picture of what the screen shows. */
  public static void writePng(View screen, String name) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/" + name)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen written to target/" + name);
  }
}
