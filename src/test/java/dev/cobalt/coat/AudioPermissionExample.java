package dev.cobalt.coat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import dev.cobalt.app.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import util.Holder;

/**
 * Does the native engine's part with the microphone permission:
 * {@code mvn -q test -Dtest=AudioPermissionExample}. The engine's native side is the stand-in
 * stubs/audio_permission.c, which prints what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPermissionExample {

  @Test
  public void run() throws Exception {
    System.loadLibrary("audiopermission");
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Holder<Activity> holder = new Holder<>();
    holder.set(activity);
    AudioPermissionRequester requester = new AudioPermissionRequester(activity, holder);

    System.out.println("engine asks, pointer 1001: " + requester.requestRecordAudioPermission(1001L));
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    System.out.println("  system request " + Arrays.toString(asked.requestedPermissions)
        + ", request code " + asked.requestCode);
    System.out.println("engine asks while it is pending, pointer 1002: "
        + requester.requestRecordAudioPermission(1002L));
    System.out.println("  system requests made: "
        + (shadowOf(activity).getLastRequestedPermission() == asked ? 1 : 2));

    System.out.println("the system answers: denied");
    awaitConsole(); // the stand-in prints to the native stderr, beside surefire's own channel
    requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    awaitConsole();

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    System.out.println("RECORD_AUDIO granted; engine asks, pointer 1003: "
        + requester.requestRecordAudioPermission(1003L));
  }

  private static void awaitConsole() throws InterruptedException {
    System.out.flush();
    Thread.sleep(500);
  }
}
