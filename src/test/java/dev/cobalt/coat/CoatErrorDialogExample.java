package dev.cobalt.coat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welsalia.code.StartApp;

import dev.cobalt.app.MainActivity;

import io.gh.reisxd.playtube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does the native engine's part with the error dialog:
 * {@code mvn -q test -Dtest=CoatErrorDialogExample}. Writes target/coat-error-dialog.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoatErrorDialogExample {

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    CoatErrorDialog.DialogBuilder builder = new CoatErrorDialog.DialogBuilder(activity)
        .setMessage(android.R.string.VideoView_error_text_unknown)
        .addButton(101, android.R.string.ok)
        .addButton(102, android.R.string.cancel)
        .setClickListener((dialog, id) -> System.out.println("click listener got button id " + id))
        .setDismissListener(dialog -> System.out.println("dismiss listener called"));
    CoatErrorDialog dialog = builder.build();
    dialog.show();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("shown: " + activity.getString(android.R.string.VideoView_error_text_unknown));

    StartApp.writePng(dialog.getWindow().getDecorView(), "coat-error-dialog.png");

    System.out.println("clicking the second button");
    dialog.findViewById(R.id.button_2).performClick();
    dialog.dismiss();
    shadowOf(Looper.getMainLooper()).idle();

    builder.addButton(103, android.R.string.no);
    try {
      builder.addButton(104, android.R.string.yes);
    } catch (IllegalArgumentException refused) {
      System.out.println("a fourth addButton is refused: " + refused.getMessage());
    }
  }
}
