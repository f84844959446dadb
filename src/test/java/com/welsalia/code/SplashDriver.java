package com.welsalia.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the splash as its user does: the launcher's screen, its field, CONECTAR and the status. */
public final class SplashDriver {

  private SplashDriver() {}

  /** Starts the manifest's launcher activity as the system would. */
  public static Activity launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return start(launcher);
  }

  /** Starts the activity that an Intent names, as the system would. */
  public static Activity start(Intent intent) throws Exception {
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    awaitReply(activity);
    return activity;
  }

  /** Types the code, presses CONECTAR and waits for the reply. */
  public static void press(Activity splash, String code) throws Exception {
    field(splash).setText(code);
    button(splash).performClick();
    awaitReply(splash);
  }

  public static EditText field(Activity splash) {
    return (EditText) card(splash).getChildAt(3);
  }

  public static String status(Activity splash) {
    return ((TextView) card(splash).getChildAt(6)).getText().toString();
  }

  /** Waits for the splash's background request, then runs what it posts to the main thread. */
  private static void awaitReply(Activity activity) throws Exception {
    long deadline = System.currentTimeMillis() + 20_000;
    shadowOf(Looper.getMainLooper()).idle();
    while (!button(activity).isEnabled() && !activity.isFinishing()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply from the server");
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static Button button(Activity splash) {
    return (Button) card(splash).getChildAt(4);
  }

  private static LinearLayout card(Activity splash) {
    FrameLayout root = splash.findViewById(android.R.id.content);
    return (LinearLayout) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
  }
}
