/*
 * Shows a full-screen activation screen built in code, checks an access code against a remote
 * endpoint and, on approval, opens MainActivity in a fresh task. onCreate builds the views, then
 * re-checks any code stored in private preferences without user action, and the button starts the
 * same check for typed input. validateCode runs the HTTP request and JSON parsing on one
 * background thread. It hands results back to the UI thread, where it saves or drops the stored
 * code and picks a status message. The view fields are assigned by buildDialogUi, so it must run
 * before anything that touches them.
 */
package com.welsalia.code;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.cobalt.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SplashLoginActivity extends Activity {

  private static final String TAG = "SplashLogin";

  private static final String PREFS = "app_prefs";
  /**
   * Preference key for the last code the server accepted; written on success and removed when an
   * automatic recheck gets reason not_found.
   */
  private static final String KEY_CODE = "saved_code";

  /**
   * Endpoint queried by postForm; the code, device ID and a fixed p parameter are appended as a
   * query string.
   */
  private static final String CHECK_URL = "https://licenses.example/api/act.php";

  private EditText edtCode;
  private Button btnValidate;
  private ProgressBar progress;
  private TextView txtStatus;

  /**
   * One worker thread, so overlapping validations queue and run one at a time; it is shut down in
   * onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run first: it assigns edtCode, btnValidate, progress and txtStatus, which the
    // saved-code check below uses.
    setContentView(buildDialogUi());

    Log.d(TAG, "onCreate() CHECK_URL=" + CHECK_URL);

    SharedPreferences sp = getPrefs();
    String saved = sp.getString(KEY_CODE, "");
    // Blank or whitespace-only stored values count as no code and leave the field empty.
    if (saved != null && !saved.trim().isEmpty()) {
      saved = saved.trim();
      edtCode.setText(saved);
      Log.d(TAG, "Validando codigo: " + maskCode(saved));
      // Runs asynchronously, so the click listener below is still attached; the inputs stay
      // disabled until a result arrives.
      validateCode(saved, /*silentAuto=*/true);
      Log.d(TAG, "Esperando codigo.");
    } else {
      Log.d(TAG, "No saved code.");
    }

    btnValidate.setOnClickListener(v -> {
      String code = edtCode.getText().toString().trim();
      Log.d(TAG, "Validate clicked. code=" + maskCode(code));
      // Blank input shows a prompt and sends no request.
      if (code.isEmpty()) {
        txtStatus.setText("Digite um c\u00f3digo.");
        return;
      }
      validateCode(code, /*silentAuto=*/false);
    });
  }

  /** Crea el UI programaticamente. */
  private View buildDialogUi() {
    //  Root ocupa toda la pantalla
    FrameLayout root = new FrameLayout(this);
    root.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    //  Fondo desde drawable/login_1 si existe
    int bgId = getResources().getIdentifier("login_1", "drawable", getPackageName());
    // getIdentifier returns 0 when no drawable by that name exists in the package, which selects
    // the gradient instead.
    if (bgId != 0) {
      root.setBackgroundResource(bgId);
    } else {
      //  Fallback gradiente si falta el drawable
      GradientDrawable gd = new GradientDrawable();
      gd.setColors(new int[]{0xFF000000, 0xF2FFFFFE});
      root.setBackground(gd);
    }

    //  Card centrada
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(18), dp(18), dp(18));

    // Fixed 320dp width centered in the root; height follows the card's children.
    FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(dp(320), ViewGroup.LayoutParams.WRAP_CONTENT);
    cardLp.gravity = Gravity.CENTER;
    card.setLayoutParams(cardLp);

    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(0xCC0F0F0F);              // negro semitransparente
    cardBg.setCornerRadius(dp(16));
    cardBg.setStroke(dp(1), 0x33FFFFFF);      // borde sutil
    card.setBackground(cardBg);

    //  Logo arriba (si existe drawable/tubetvon)
    ImageView logo = new ImageView(this);
    int logoId = getResources().getIdentifier("tubetvon", "drawable", getPackageName());
    // Without the logo drawable the ImageView stays empty but still takes its 128x80dp slot.
    if (logoId != 0) {
      logo.setImageResource(logoId);
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(128), dp(80));
    logoLp.gravity = Gravity.CENTER;
    logoLp.bottomMargin = dp(20);
    logo.setLayoutParams(logoLp);

    //  Titulo
    TextView title = new TextView(this);
    title.setText("Bienvenido");
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleLp.bottomMargin = dp(10);
    title.setLayoutParams(titleLp);

    //  Subtitulo
    TextView sub = new TextView(this);
    sub.setText("Digite su c\u00f3digo");
    sub.setTextColor(0xFFCCCCCC);
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    sub.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    subLp.bottomMargin = dp(14);
    sub.setLayoutParams(subLp);

    //  Input codigo
    edtCode = new EditText(this);
    edtCode.setHint("Ex: 123456");
    edtCode.setInputType(InputType.TYPE_CLASS_TEXT);
    edtCode.setTextColor(Color.WHITE);
    edtCode.setHintTextColor(0x88FFFFFF);
    edtCode.setPadding(dp(12), dp(12), dp(12), dp(12));
    edtCode.setSingleLine(true);

    GradientDrawable inputBg = new GradientDrawable();
    inputBg.setColor(0x33000000);
    inputBg.setCornerRadius(dp(12));
    inputBg.setStroke(dp(1), 0xCCFFFFFF);
    edtCode.setBackground(inputBg);

    LinearLayout.LayoutParams edtLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    edtCode.setLayoutParams(edtLp);

    //  Boton
    btnValidate = new Button(this);
    GradientDrawable btnBg = new GradientDrawable();
    btnBg.setColors(new int[]{0xFFCC0000, 0xFFFF4444});
    btnBg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
    btnBg.setCornerRadius(dp(20));
    btnValidate.setBackground(btnBg);
    btnValidate.setTextColor(Color.WHITE);
    btnValidate.setText("CONECTAR");
    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    btnLp.topMargin = dp(12);
    btnValidate.setLayoutParams(btnLp);

    //  Progress
    progress = new ProgressBar(this);
    // Hidden until setLoading(true) shows it during a request.
    progress.setVisibility(View.GONE);
    LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pLp.gravity = Gravity.CENTER_HORIZONTAL;
    pLp.topMargin = dp(10);
    progress.setLayoutParams(pLp);

    //  Status
    txtStatus = new TextView(this);
    txtStatus.setTextColor(0xFFCCCCCC);
    txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    txtStatus.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    stLp.topMargin = dp(12);
    txtStatus.setLayoutParams(stLp);

    //  Arbol
    card.addView(logo);
    card.addView(title);
    card.addView(sub);
    card.addView(edtCode);
    card.addView(btnValidate);
    card.addView(progress);
    card.addView(txtStatus);

    root.addView(card);
    return root;
  }

  private int dp(int dp) {
    // Converts density-independent pixels to pixels, truncating; at density 2.0, dp(18) gives 36,
    // and at 1.5, dp(1) gives 1.
    return (int) (dp * getResources().getDisplayMetrics().density);
  }

  private SharedPreferences getPrefs() {
    // Private file shared by onCreate and the result handling, so the stored code persists across
    // launches.
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  private void setLoading(boolean loading) {
    progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    // Disabling the button and field during a request stops a second submission and edits to the
    // code being checked.
    btnValidate.setEnabled(!loading);
    edtCode.setEnabled(!loading);
  }

  private void validateCode(final String code, final boolean silentAuto) {
    setLoading(true);
    txtStatus.setText(silentAuto ? "Validando..." : "Consultando servidor...");
    Log.d(TAG, "validateCode() silentAuto=" + silentAuto + " code=" + maskCode(code));

    // Network, parsing and date work happen off the UI thread; every view change goes through
    // runOnUiThread.
    executor.execute(() -> {
      HttpResult http = null;
      try {
        //  Siempre enviando code
        http = postForm(CHECK_URL, "code", code);

        Log.d(TAG, "HTTP status=" + http.httpCode);
        Log.d(TAG, "Response body (first 500): " + trimForLog(http.body, 500));

        //  limpia basura antes del JSON
        String body = http.body;
        // Text before the first brace is dropped; a body with no brace, or one starting with it,
        // passes unchanged, and a non-JSON body makes JSONObject throw into the catch below.
        int idx = body.indexOf('{');
        if (idx > 0) body = body.substring(idx);

        JSONObject obj = new JSONObject(body);

        // Access is granted when any of ok, valid or success is true, checked in that order;
        // missing keys count as false.
        boolean okFlag = obj.optBoolean("ok", false);
        if (!okFlag) okFlag = obj.optBoolean("valid", false);
        if (!okFlag) okFlag = obj.optBoolean("success", false);

        String reason = obj.optString("reason", "");
        String expiresAt = obj.optString("expires_at", "");
        // A missing days_left defaults to 0, which the checks below do not treat as expired.
        int daysLeftServer = obj.optInt("days_left", 0);

        // Integer.MIN_VALUE here means the date was absent or not in yyyy-MM-dd form.
        int daysLeftLocal = computeLocalDaysLeft(expiresAt);

        Log.d(TAG, "Parsed JSON -> ok=" + okFlag
            + " reason=" + reason
            + " expires_at=" + expiresAt
            + " serverDaysLeft=" + daysLeftServer
            + " localDaysLeft=" + daysLeftLocal
            + " deviceNow=" + getDeviceNow()
        );

        // Copied to a final local so the UI-thread lambda can capture it.
        final boolean ok = okFlag;

        runOnUiThread(() -> {
          setLoading(false);

          if (ok) {
            // Only accepted codes are stored, for the automatic check on the next launch.
            getPrefs().edit().putString(KEY_CODE, code).apply();
            txtStatus.setText("Liberado \u2705 Expira en: " + expiresAt);

            Log.d(TAG, "ACCESS GRANTED -> redirecting to MainActivity");
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra(MainActivity.EXTRA_EXPIRES_AT, expiresAt)
                .putExtra(MainActivity.EXTRA_EXPIRES_AT_UNIX, obj.optLong("expires_at_unix", 0L));
            // CLEAR_TASK with NEW_TASK removes this screen from the back stack, so pressing back
            // in MainActivity does not return here.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return;
          }

          // Only an automatic check drops the stored code, and only for not_found; other reasons,
          // such as server_error, keep the saved code for the next launch.
          if (silentAuto && "not_found".equals(reason)) {
            Log.d(TAG, "Codigo no valido. Limpiando.");
            getPrefs().edit().remove(KEY_CODE).apply();
          }

          boolean expiredLocal = (daysLeftLocal < 0);
          boolean expiredServer = (daysLeftServer < 0);
          boolean expiredReason = "expired".equals(reason);

          String msg;
          // Checks run in order and the first match wins; a missing expiry date reports an invalid
          // response before any reason is examined, so a denial without expires_at never shows
          // reason-specific text.
          if (expiresAt == null || expiresAt.trim().isEmpty()) {
            msg = "Respuesta inv\u00e1lida del servidor.";
          } else if (expiredLocal || expiredServer || expiredReason || (ok && expiredLocal)) {
            msg = "C\u00f3digo expirado \u274c\nExpira/expir\u00f3 en: " + expiresAt;
          } else if ("not_found".equals(reason)) {
            msg = "C\u00f3digo inv\u00e1lido \u274c";
          } else if ("db_not_found".equals(reason)) {
            msg = "Servidor sin banco configurado.";
          } else if ("server_error".equals(reason)) {
            msg = "Error en servidor.";
          } else if ("missing_device".equals(reason)) {
            msg = "Codigo invalido. Intenta de nuevo.";
          } else if ("device_limit".equals(reason)) {
            msg = "Superaste el maximo de dispositivos.";
          } else if ("blocked".equals(reason)) {
            msg = "Codigo revocado.";
          } else {
            // Fallback for unknown or empty reasons.
            msg = "Acceso denegado.";
          }

          Log.d(TAG, "ACCESS DENIED -> " + msg);
          txtStatus.setText(msg);
        });

      } catch (Exception e) {
        // Any failure in the request, reading or JSON parsing lands here, including a body that is
        // not JSON, and is reported as a connection error.
        Log.e(TAG, "validateCode() error. http=" + (http != null ? http.httpCode : -1) +
            " body=" + (http != null ? trimForLog(http.body, 300) : "(null)"), e);

        runOnUiThread(() -> {
          setLoading(false);
          txtStatus.setText("Error de conexion con el servidor.\n");
        });
      }
    });
  }

  /**
   * Holds the status code and the whole body text, read from the error stream for non-2xx codes.
   */
  private static class HttpResult {
    final int httpCode;
    final String body;
    HttpResult(int httpCode, String body) {
      this.httpCode = httpCode;
      this.body = body;
    }
  }

  private HttpResult postForm(String urlStr, String key, String value) throws Exception {
    HttpURLConnection conn = null;
    InputStream is = null;

    String payload = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
    Log.d(TAG, "POST " + urlStr + " body=" + key + "=" + maskCode(value));

    try {
      // Values are URL-encoded, so a space in the code becomes a plus sign; the device ID comes
      // from getAndroidDeviceId.
      String fullUrl = urlStr + "?" + key + "=" + URLEncoder.encode(value, "UTF-8") + "&device_id=" + URLEncoder.encode(getAndroidDeviceId(), "UTF-8") + "&p=youtube";

      URL url = new URL(fullUrl);
      conn = (HttpURLConnection) url.openConnection();
      conn.setUseCaches(false);
      // Connect and read each time out after 15 seconds, raising an exception that validateCode
      // reports.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setRequestMethod("GET");
      conn.setDoInput(true);
      conn.setDoOutput(false);

      // Codes 200 through 299 read the normal stream; anything else reads the error stream so the
      // server's JSON reason can still be parsed.
      int code = conn.getResponseCode();
      is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();

      String resp = readAll(is);
      return new HttpResult(code, resp);
    } finally {
      // Close failures are ignored so they cannot hide the returned result or an earlier
      // exception; disconnect then releases the connection.
      try { if (is != null) is.close(); } catch (Exception ignored) {}
      if (conn != null) conn.disconnect();
    }
  }

  private String readAll(InputStream is) throws Exception {
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = br.readLine()) != null) sb.append(line);
    br.close();
    return sb.toString();
  }

  private int computeLocalDaysLeft(String expiresAtYmd) {
    // Integer.MIN_VALUE marks an unusable date; callers treat it as below zero.
    if (expiresAtYmd == null) return Integer.MIN_VALUE;
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them over.
      sdf.setLenient(false);
      Date exp = sdf.parse(expiresAtYmd);

      Calendar expCal = Calendar.getInstance();
      expCal.setTime(exp);
      setStartOfDay(expCal);

      Calendar nowCal = Calendar.getInstance();
      setStartOfDay(nowCal);

      // Both sides sit at local midnight, so the result counts whole calendar days: expiry
      // tomorrow gives 1, today 0, yesterday -1.
      long diffMs = expCal.getTimeInMillis() - nowCal.getTimeInMillis();
      // Integer division truncates toward zero.
      long days = diffMs / (24L * 60L * 60L * 1000L);
      return (int) days;
    } catch (Exception e) {
      // An empty string also fails to parse and ends here.
      Log.e(TAG, "computeLocalDaysLeft() parse error expiresAt=" + expiresAtYmd, e);
      return Integer.MIN_VALUE;
    }
  }

  private void setStartOfDay(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
  }

  private String getDeviceNow() {
    // Device local time, used only in the log line beside the computed day counts.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return sdf.format(new Date());
  }

  private String maskCode(String code) {
    if (code == null) return "(null)";
    code = code.trim();
    // Codes of four characters or fewer are fully hidden; longer ones keep the first and last two,
    // so 123456 becomes 12****56.
    if (code.length() <= 4) return "****";
    return code.substring(0, 2) + "****" + code.substring(code.length() - 2);
  }

  private String trimForLog(String s, int max) {
    if (s == null) return "(null)";
    // Line breaks are removed so the body logs on one line, then it is cut at max characters with
    // an ellipsis; a 600-character body at max 500 logs 500 characters plus three dots.
    s = s.replace("\n", "").replace("\r", "");
    if (s.length() <= max) return s;
    return s.substring(0, max) + "...";
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy() - shutdown executor");
    // shutdownNow interrupts a running request and drops any queued ones.
    executor.shutdownNow();
  }


  /** ANDROID_ID del equipo, o "unknown" si no hay. */
  private String getAndroidDeviceId() {
	String id = Settings.Secure.getString(
		getContentResolver(),
		Settings.Secure.ANDROID_ID
	);
	// The ID is trimmed, and a whitespace-only value counts as absent, so the query always carries
	// a non-empty device_id.
	if (id != null) {
		id = id.trim();
		if (!id.isEmpty()) return id;
	}
	return "unknown";
  }
}
