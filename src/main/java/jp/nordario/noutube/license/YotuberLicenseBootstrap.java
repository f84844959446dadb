/*
 * Starts license monitoring after a login. It stores the expiry, taking the server's Unix seconds
 * when they are positive and otherwise parsing the text form. It then attaches the monitor when
 * the context is an Activity. A missing or unparsable expiry stores nothing, but attaching still
 * happens.
 */
package jp.nordario.noutube.license;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Inicia monitoreo de vigencia tras licencia válida. */
public final class YotuberLicenseBootstrap {

    private YotuberLicenseBootstrap() {}

    public static void onLoginSuccess(Context context, String expiresText, long expiresAtUnix) {
        if (context == null) return;
        long expiresAt = expiresAtUnix;
        if (expiresAt <= 0L) {
            expiresAt = parseExpiresAt(expiresText);
        }
        if (expiresAt > 0L) {
            YotuberLicenseMonitor.updateExpiry(context, expiresAt);
        }
        if (context instanceof Activity) {
            YotuberLicenseMonitor.attach((Activity) context);
        }
    }

    private static long parseExpiresAt(String expiresText) {
        if (expiresText == null) return 0L;
        String value = expiresText.trim();
        if (value.isEmpty()) return 0L;
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
        };
        for (String pattern : patterns) {
            try {
                // Patterns are tried in order with strict parsing in the device time zone. A value
                // holding only a date fails the first two patterns and matches the third, which
                // gives local midnight of that day; the result is divided by 1000 to get Unix
                // seconds.
                SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
                fmt.setLenient(false);
                fmt.setTimeZone(TimeZone.getDefault());
                Date parsed = fmt.parse(value);
                if (parsed != null) {
                    return parsed.getTime() / 1000L;
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
