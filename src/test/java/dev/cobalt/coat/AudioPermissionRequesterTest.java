package dev.cobalt.coat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import dev.cobalt.app.MainActivity;

import io.gh.reisxd.playtube.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import util.Holder;

@RunWith(RobolectricTestRunner.class)
public class AudioPermissionRequesterTest {

  private static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};

  private Activity activity;
  private Holder<Activity> holder;
  private AudioPermissionRequester requester;

  @Before
  public void setUp() {
    System.loadLibrary("audiopermission"); // the native engine's stand-in, as the engine loads it
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    holder = new Holder<>();
    holder.set(activity);
    requester = new AudioPermissionRequester(activity, holder);
  }

  @Test
  public void asksTheSystemOnceWhilePendingAndAgainAfterTheAnswer() {
    assertFalse(requester.requestRecordAudioPermission(1L));
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(R.id.rc_record_audio, asked.requestCode);
    assertArrayEquals(RECORD_AUDIO, asked.requestedPermissions);

    assertFalse(requester.requestRecordAudioPermission(2L));
    requester.onRequestPermissionsResult(R.id.rc_record_audio + 1, RECORD_AUDIO,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertFalse(requester.requestRecordAudioPermission(3L));
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());

    requester.onRequestPermissionsResult(R.id.rc_record_audio, RECORD_AUDIO, new int[0]);
    assertFalse(requester.requestRecordAudioPermission(4L));
    assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void grantedGivesTrueWithoutAskingAndNoActivityGivesFalse() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

    assertTrue(requester.requestRecordAudioPermission(1L));
    holder.set(null);
    assertFalse(requester.requestRecordAudioPermission(2L));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }
}
