/*
 * Enforces a license while the app runs. A main-thread ticker checks the stored expiry against the
 * clock every three seconds. At most every 15 seconds, it also asks a validation server about the
 * saved code on a background thread. An expired time, or a server reply with a listed failure
 * reason, triggers a single kick through LicenseKickHelper, guarded by the kicking flag. All state
 * is static and shared by attach, updateExpiry and stop, and only attach records the activity that
 * a kick closes.
 */
package jp.nordario.noutube.license;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Revalida licencia periódicamente y kick si expiró o fue revocada. */
public final class YotuberLicenseMonitor {

    private static final String PREFS = "license_enforcer";
    private static final String KEY_EXPIRES = "expires_at_unix";
    private static final String CODE_PREFS = "app_prefs";
    private static final String KEY_CODE = "saved_code";
    private static final String API_URL = "https://validation.example/api/c_youtube.php";
    /**
     * Minimum gap between unforced server checks. With a three-second tick, this means roughly
     * every fifth tick.
     */
    private static final long SERVER_CHECK_MS = 15_000L;

    private static Handler handler;
    private static Runnable ticker;
    private static WeakReference<Activity> activityRef;
    private static long lastServerCheckMs;
    /**
     * Set while a validation thread runs so later ticks don't start a second request, and cleared
     * in that thread's finally block.
     */
    private static boolean revalidateInFlight;
    /**
     * Latches after the first kick so later expiry and server checks do nothing. Only attach and
     * updateExpiry reset it.
     */
    private static boolean kicking;

    private YotuberLicenseMonitor() {}

    public static void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // Resets the latch so a fresh login after a kick is enforced again.
        kicking = false;
        ensureTicker(activity.getApplicationContext());
        checkExpiry(activity.getApplicationContext());
        // force=true skips the 15-second throttle, so a server check starts right away on attach.
        maybeRevalidate(activity.getApplicationContext(), true);
    }

    public static void updateExpiry(Context context, long expiresAtUnix) {
        if (context == null || expiresAtUnix <= 0) return;
        kicking = false;
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_EXPIRES, expiresAtUnix)
                .apply();
        ensureTicker(context.getApplicationContext());
    }

    public static void stop() {
        // Only unschedules the ticker and keeps the handler. Clearing ticker lets the next
        // ensureTicker build a new one. The stored expiry is left in place.
        if (handler != null && ticker != null) {
            handler.removeCallbacks(ticker);
        }
        ticker = null;
        activityRef = null;
    }

    private static void ensureTicker(Context context) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Only one ticker exists at a time; later calls just update the expiry or check
        // immediately.
        if (ticker != null) return;
        final Context app = context.getApplicationContext();
        ticker = new Runnable() {
            @Override
            public void run() {
                checkExpiry(app);
                maybeRevalidate(app, false);
                // The ticker re-posts itself only while the field is still set, so calling stop()
                // during a tick ends the loop.
                if (ticker != null && handler != null) {
                    handler.postDelayed(ticker, 3_000L);
                }
            }
        };
        handler.post(ticker);
    }

    private static void checkExpiry(Context context) {
        if (context == null || kicking) return;
        long expiresAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_EXPIRES, 0L);
        // A stored value of 0 means there is no local deadline, and only a server reply can then
        // kick.
        if (expiresAt <= 0) return;
        long now = System.currentTimeMillis() / 1000L;
        if (now < expiresAt) return;
        // Removed before kicking so the same past expiry cannot fire again once kicking is reset.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_EXPIRES).apply();
        kickNow(context, "Tu demo o licencia ha expirado.");
    }

    private static void maybeRevalidate(Context context, boolean force) {
        if (context == null || kicking || revalidateInFlight) return;
        long expiresAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_EXPIRES, 0L);
        SharedPreferences codes = context.getSharedPreferences(CODE_PREFS, Context.MODE_PRIVATE);
        String code = codes.getString(KEY_CODE, null);
        // Either a saved code or a stored expiry counts as a license. Without either, the method
        // returns before touching the throttle timestamp.
        boolean hasLicense = (code != null && !code.isEmpty()) || expiresAt > 0;
        if (!hasLicense) return;

        long now = System.currentTimeMillis();
        if (!force && now - lastServerCheckMs < SERVER_CHECK_MS) return;
        // The throttle timestamp is taken before the code check, so an expiry-only license still
        // uses up the window without making a request.
        lastServerCheckMs = now;

        if (code == null || code.trim().isEmpty()) return;

        revalidateInFlight = true;
        final Context app = context.getApplicationContext();
        final String licenseCode = code.trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = getValidate(app, licenseCode);
                    // A valid reply only extends the stored expiry. A reply with no usable expiry
                    // leaves the old one unchanged.
                    if (result.ok) {
                        if (result.expiresAtUnix > 0) {
                            updateExpiry(app, result.expiresAtUnix);
                        }
                        return;
                    }
                    // Network errors, unparsable bodies and unlisted reasons leave hardFail false,
                    // so they never kick.
                    if (result.hardFail) {
                        final String msg = result.message != null && !result.message.isEmpty()
                                ? result.message
                                : "Tu demo o licencia ha expirado.";
                        // The kick is posted to the main looper because it finishes activities and
                        // sets the flag that the ticker reads.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                kickNow(app, msg);
                            }
                        });
                    }
                } finally {
                    revalidateInFlight = false;
                }
            }
        }).start();
    }

    private static void kickNow(Context context, String message) {
        if (kicking) return;
        kicking = true;
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            LicenseKickHelper.kick(activity, message);
        } else {
            LicenseKickHelper.stopMusic(context);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_EXPIRES).apply();
        }
    }

    private static Result getValidate(Context context, String code) {
        HttpURLConnection conn = null;
        Result out = new Result();
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) {
                androidId = "unknown";
            }
            String urlStr = API_URL
                    + "?code=" + URLEncoder.encode(code, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(androidId, "UTF-8")
                    + "&p=youtube";
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            // Bodies of 4xx and 5xx responses are read too, since a refusal may come back as JSON
            // with an error status.
            InputStream stream = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) return out;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            String raw = sb.toString().trim();
            // Text before the first brace is dropped, so leading non-JSON output does not stop the
            // parse.
            int brace = raw.indexOf('{');
            if (brace < 0) return out;
            JSONObject root = new JSONObject(raw.substring(brace));
            boolean valid = root.optBoolean("valid", false)
                    || root.optBoolean("success", false)
                    || root.optBoolean("ok", false);
            if (!valid) {
                String reason = root.optString("reason", "");
                out.message = root.optString("message", "");
                out.hardFail = "expired".equals(reason)
                        || "blocked".equals(reason)
                        || "revoked".equals(reason)
                        || "not_found".equals(reason)
                        || "invalid".equals(reason);
                return out;
            }
            out.ok = true;
            out.expiresAtUnix = root.optLong("expires_at_unix", 0L);
            if (out.expiresAtUnix <= 0) {
                // Falls back to relative time. For example, seconds_left 3600 with the clock at
                // 1,000,000 s gives an expiry of 1,003,600.
                long secLeft = root.optLong("seconds_left", 0L);
                if (secLeft > 0) {
                    out.expiresAtUnix = System.currentTimeMillis() / 1000L + secLeft;
                }
            }
            return out;
        } catch (Exception ignored) {
            return out;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static final class Result {
        boolean ok;
        boolean hardFail;
        long expiresAtUnix;
        String message;
    }
}
