package jp.nordario.noutube.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.welsalia.code.SplashDriver;

import dev.cobalt.app.MainActivity;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import license.LicenseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The state a past login left (a saved code, an expiry) is given to MainActivity; the monitor takes it away. */
@RunWith(RobolectricTestRunner.class)
public class YotuberLicenseMonitorTest {

  private static final String EXPIRED = "Tu demo o licencia ha expirado.";

  private LicenseServerStandIn server;

  @Before
  public void startServer() throws Exception {
    YotuberLicenseMonitor.stop();
    server = LicenseServerStandIn.start();
  }

  @After
  public void stopAll() {
    YotuberLicenseMonitor.stop();
    server.stop();
  }

  @Test
  public void pastExpiryKicksBackToAnEmptySplash() throws Exception {
    codes().edit().putString("saved_code", "654321").commit();

    Activity main = open("2020-01-01 10:00:00", 0L);

    assertTrue(main.isFinishing());
    assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
    assertNull(codes().getString("saved_code", null));
    Intent splash = shadowOf(main).getNextStartedActivity();
    assertEquals("com.welsalia.code.SplashLoginActivity", splash.getComponent().getClassName());
    int newTask = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
    assertEquals(newTask, splash.getFlags() & newTask);
    assertNotNull(main.getPackageManager().resolveActivity(splash, 0));
    assertEquals("", SplashDriver.field(SplashDriver.start(splash)).getText().toString());
    assertEquals(0, server.answered());
  }

  @Test
  public void serverRefusalKicksWithItsMessage() throws Exception {
    String[][] cases = {{null, EXPIRED}, {"Licencia revocada.", "Licencia revocada."}};
    for (String[] c : cases) {
      if (c[0] != null) server.refuse("revoked", "message", c[0]);
      codes().edit().putString("saved_code", "654321").commit();

      Activity main = open(null, inSeconds(3600));

      awaitKick(main);
      assertEquals(c[1], ShadowToast.getTextOfLatestToast());
      assertNull(codes().getString("saved_code", null));
      Thread.sleep(200); // the request's thread ends just after it posts the kick
    }
  }

  @Test
  public void otherRefusalsAndNetworkErrorsDoNotKick() throws Exception {
    codes().edit().putString("saved_code", "654321").commit();
    server.refuse("device_limit", "message", "Superaste el maximo de dispositivos.");
    Activity refused = open(null, inSeconds(3600));
    for (int i = 0; server.answered() == 0 && i < 2000; i++) Thread.sleep(10);
    assertEquals(1, server.answered());
    Thread.sleep(200); // lets that request's thread end, so the next screen asks again
    server.stop();
    Activity unreachable = open(null, inSeconds(3600));

    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(refused.isFinishing());
    assertFalse(unreachable.isFinishing());
    assertNull(ShadowToast.getTextOfLatestToast());
    assertEquals("654321", codes().getString("saved_code", null));
  }

  @Test
  public void tickerKicksOnceTheStoredExpiryPasses() throws Exception {
    long expiresAt = inSeconds(2);
    Activity main = open(null, expiresAt);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(main.isFinishing());

    while (System.currentTimeMillis() / 1000L < expiresAt) Thread.sleep(50);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    assertTrue(main.isFinishing());
    assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void bootstrapPrefersUnixSecondsThenReadsTheTextForms() {
    Application app = RuntimeEnvironment.getApplication();
    ZoneId zone = ZoneId.systemDefault();
    long time = LocalDateTime.of(2030, 1, 2, 3, 4, 5).atZone(zone).toEpochSecond();

    YotuberLicenseBootstrap.onLoginSuccess(app, "2030-01-02 03:04:05", 1_900_000_000L);
    assertEquals(1_900_000_000L, storedExpiry());
    YotuberLicenseBootstrap.onLoginSuccess(app, "2030-01-02 03:04:05", 0L);
    assertEquals(time, storedExpiry());
    YotuberLicenseBootstrap.onLoginSuccess(app, "2030-01-02T03:04:05", 0L);
    assertEquals(time, storedExpiry());
    YotuberLicenseBootstrap.onLoginSuccess(app, " 2030-01-02 ", 0L);
    long midnight = LocalDate.of(2030, 1, 2).atStartOfDay(zone).toEpochSecond();
    assertEquals(midnight, storedExpiry());
    YotuberLicenseBootstrap.onLoginSuccess(app, "02/01/2030", 0L);
    assertEquals(midnight, storedExpiry());
  }

  @Test
  public void kickWithoutAnActivityClearsTheExpiryAndKeepsTheCode() {
    codes().edit().putString("saved_code", "654321").commit();

    YotuberLicenseBootstrap.onLoginSuccess(RuntimeEnvironment.getApplication(), "2020-01-01", 0L);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(0L, storedExpiry());
    assertEquals("654321", codes().getString("saved_code", null));
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  /** Opens MainActivity as the splash does after a grant. */
  private static Activity open(String expiresAt, long expiresAtUnix) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra(MainActivity.EXTRA_EXPIRES_AT, expiresAt)
        .putExtra(MainActivity.EXTRA_EXPIRES_AT_UNIX, expiresAtUnix);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  private static void awaitKick(Activity activity) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20_000;
    while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("not kicked", activity.isFinishing());
  }

  private static long inSeconds(long seconds) {
    return System.currentTimeMillis() / 1000L + seconds;
  }

  private static long storedExpiry() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("license_enforcer", Context.MODE_PRIVATE)
        .getLong("expires_at_unix", 0L);
  }

  private static SharedPreferences codes() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
  }
}
