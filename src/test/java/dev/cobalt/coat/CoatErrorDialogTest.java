package dev.cobalt.coat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dev.cobalt.app.MainActivity;

import io.gh.reisxd.playtube.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoatErrorDialogTest {

  @Test
  public void showsTheMessageAndAddedButtonsAndCallsItsListeners() {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<Integer> clicked = new ArrayList<>();
    List<String> dismissed = new ArrayList<>();
    CoatErrorDialog dialog = new CoatErrorDialog.DialogBuilder(activity)
        .setMessage(android.R.string.VideoView_error_text_unknown)
        .addButton(7, android.R.string.ok)
        .addButton(9, android.R.string.cancel)
        .setClickListener((d, id) -> clicked.add(id))
        .setDismissListener(d -> dismissed.add("dismissed"))
        .build();

    dialog.show();

    assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
    assertEquals(activity.getString(android.R.string.VideoView_error_text_unknown),
        ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    Button first = dialog.findViewById(R.id.button_1);
    Button second = dialog.findViewById(R.id.button_2);
    assertEquals(activity.getString(android.R.string.ok), first.getText().toString());
    assertEquals(View.VISIBLE, second.getVisibility());
    assertEquals(View.GONE, dialog.findViewById(R.id.button_3).getVisibility());

    second.performClick();
    assertEquals(List.of(9), clicked);
    dialog.dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("dismissed"), dismissed);
  }

  @Test
  public void aFourthButtonIsRefused() {
    CoatErrorDialog.DialogBuilder builder = new CoatErrorDialog.DialogBuilder(null)
        .addButton(1, android.R.string.ok)
        .addButton(2, android.R.string.cancel)
        .addButton(3, android.R.string.no);

    IllegalArgumentException refused =
        assertThrows(IllegalArgumentException.class, () -> builder.addButton(4, android.R.string.yes));
    assertEquals("Too many buttons", refused.getMessage());
  }
}
