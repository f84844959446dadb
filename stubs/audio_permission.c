/*
 * Stand-in for the native engine's side of dev.cobalt.coat.AudioPermissionRequester: the engine
 * itself is not part of this build. It implements nativeHandlePermission, prints the pointer and
 * the answer it was given to stderr, and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_dev_cobalt_coat_AudioPermissionRequester_nativeHandlePermission(
    JNIEnv *env, jobject requester, jlong native_pointer, jboolean granted) {
  fprintf(stderr, "nativeHandlePermission(pointer=%lld, granted=%s)\n",
          (long long) native_pointer, granted ? "true" : "false");
  fflush(stderr);
}
