package dev.cobalt.coat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dev.cobalt.util.UsedByNative;

import io.gh.reisxd.playtube.R;

import util.Holder;

/**
 * Requests permission from the Android system to use the microphone.
 */
public class AudioPermissionRequester {
  private final Context context;
  private final Holder<Activity> activityHolder;

  /**
   * Set by native code on each request. The permission result is reported against the most recent
   * pointer.
   */
  private long nativePointer;
  private boolean permissionPending;

  public AudioPermissionRequester(Context context, Holder<Activity> activityHolder) {
    this.context = context;
    this.activityHolder = activityHolder;
  }

  /**
   * Called from native code to initiate a permission request. Will not request the permission
   * again while a request is still pending.
   *
   * @return true if permission is already granted, false otherwise.
   */
  @UsedByNative
  public synchronized boolean requestRecordAudioPermission(long nativePointer) {
    // Stored before any early return, so the result always goes to the latest caller. This holds
    // even when the call returns false without asking.
    this.nativePointer = nativePointer;

    Activity activity = activityHolder.get();
    if (activity == null) {
      return false;
    }

    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
      // Permission is already granted
      return true;
    }

    // Only one system dialog is shown at a time. Repeated native calls while it is open just
    // return false and wait for the result callback.
    if (!permissionPending) {
      ActivityCompat.requestPermissions(
          activity, new String[]{Manifest.permission.RECORD_AUDIO}, R.id.rc_record_audio);
      permissionPending = true;
    }
    return false;
  }

  /** Call this on the result of an Activity#onRequestPermissionsResult call. */
  public synchronized void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Results for other request codes belong to other requesters and are ignored.
    if (requestCode != R.id.rc_record_audio) {
      return;
    }

    // An empty grantResults, as on a cancelled request, counts as denied.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      nativeHandlePermission(nativePointer, true);
    } else {
      nativeHandlePermission(nativePointer, false);
    }
    permissionPending = false;
  }

  private native void nativeHandlePermission(long nativePointer, boolean granted);
}
