package dev.cobalt.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import jp.nordario.noutube.license.YotuberLicenseBootstrap;

/**
 * The app's main screen, opened after a granted code. The native engine (its player and native
 * code) is not part of this build: a plain view stands where the player would be.
 */
public class MainActivity extends Activity {

  /** The granted reply's expires_at text and, where it has one, its expires_at_unix. */
  public static final String EXTRA_EXPIRES_AT = "expires_at";
  public static final String EXTRA_EXPIRES_AT_UNIX = "expires_at_unix";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View player = new View(this);
    player.setBackgroundColor(Color.BLACK);
    setContentView(player);

    YotuberLicenseBootstrap.onLoginSuccess(this,
        getIntent().getStringExtra(EXTRA_EXPIRES_AT),
        getIntent().getLongExtra(EXTRA_EXPIRES_AT_UNIX, 0L));
  }
}
