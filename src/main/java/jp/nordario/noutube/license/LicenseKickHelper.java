/*
 * Forces a logout. It stops a background service, deletes the saved code from shared preferences,
 * shows the message and stops the license monitor. It then restarts the app at the splash activity
 * in a fresh task. Both component names are resolved as class names inside the app's own package,
 * so they must match real classes there.
 */
package jp.nordario.noutube.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Detiene música, borra código y vuelve al login. */
public final class LicenseKickHelper {

    private static final String MUSIC_SERVICE = "expo.modules.noutubeview.NouService";
    private static final String SPLASH_ACTIVITY = "com.welsalia.code.SplashLoginActivity";
    private static final String CODE_PREFS = "app_prefs";
    private static final String KEY_CODE = "saved_code";

    private LicenseKickHelper() {}

    public static void kick(Activity activity, String message) {
        // Does nothing for a null activity or one that is already finishing.
        if (activity == null || activity.isFinishing()) return;
        stopMusic(activity);
        clearSavedCode(activity);
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        YotuberLicenseMonitor.stop();
        // finishAffinity closes this task's activities first. CLEAR_TASK plus NEW_TASK then makes
        // the splash screen the only activity in a new task.
        activity.finishAffinity();
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), SPLASH_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void stopMusic(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        try {
            Intent stop = new Intent();
            stop.setClassName(app.getPackageName(), MUSIC_SERVICE);
            // Any failure is swallowed, so a missing or stopped service does not abort the kick.
            app.stopService(stop);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same preference file and key that YotuberLicenseMonitor reads, so removing the code
     * here also stops its server checks.
     */
    private static void clearSavedCode(Context context) {
        context.getApplicationContext()
                .getSharedPreferences(CODE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_CODE)
                .apply();
    }
}
