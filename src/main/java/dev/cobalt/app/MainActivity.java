package dev.cobalt.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * The app's main screen, opened after a granted code. The native engine (its player and native
 * code) is not part of this build: a plain view stands where the player would be.
 */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View player = new View(this);
    player.setBackgroundColor(Color.BLACK);
    setContentView(player);
  }
}
