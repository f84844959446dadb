package com.welsalia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import license.LicenseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashLoginActivityTest {

  private static final String INVALID_REPLY = "Respuesta inv\u00e1lida del servidor.";

  private LicenseServerStandIn server;

  @Before
  public void startServer() throws Exception {
    server = LicenseServerStandIn.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void emptyCodeAsksForOne() throws Exception {
    Activity splash = SplashDriver.launch();

    SplashDriver.press(splash, "  ");

    assertEquals("Digite um c\u00f3digo.", SplashDriver.status(splash));
    assertEquals(0, server.answered());
  }

  @Test
  public void refusedCodeShowsWhyAndStaysOnTheSplash() throws Exception {
    Activity splash = SplashDriver.launch();

    SplashDriver.press(splash, "123456");

    assertEquals("code=123456&device_id=unknown&p=youtube", server.lastQuery());
    // The stand-in's not_found carries no expires_at, which the splash checks first.
    assertEquals(INVALID_REPLY, SplashDriver.status(splash));
    assertNull(prefs().getString("saved_code", null));
    assertNull(shadowOf(splash).getNextStartedActivity());
    assertFalse(splash.isFinishing());
  }

  @Test
  public void refusalsShowTheirRulesMessage() throws Exception {
    Activity splash = SplashDriver.launch();
    String expired = "C\u00f3digo expirado \u274c\nExpira/expir\u00f3 en: ";
    Object[][] cases = {
        {expired + "2099-01-01", "expired", "expires_at", "2099-01-01"},
        {expired + "2020-01-01", "device_limit", "expires_at", "2020-01-01"},
        {expired + "2099-01-01", "device_limit", "expires_at", "2099-01-01", "days_left", -1},
        {"C\u00f3digo inv\u00e1lido \u274c", "not_found", "expires_at", "2099-01-01"},
        {"Codigo revocado.", "blocked", "expires_at", "2099-01-01"},
        {"Superaste el maximo de dispositivos.", "device_limit", "expires_at", "2099-01-01"},
        {"Acceso denegado.", "unknown_reason", "expires_at", "2099-01-01"},
        {INVALID_REPLY, "expired", "expires_at", ""},
    };
    for (Object[] c : cases) {
      Object[] fields = new Object[c.length - 2];
      System.arraycopy(c, 2, fields, 0, fields.length);
      server.refuse((String) c[1], fields);

      SplashDriver.press(splash, "123456");

      assertEquals(c[1] + " " + fields[1], c[0], SplashDriver.status(splash));
    }
    assertNull(prefs().getString("saved_code", null));
  }

  @Test
  public void unreachableServerIsAConnectionError() throws Exception {
    Activity splash = SplashDriver.launch();
    server.stop();

    SplashDriver.press(splash, "123456");

    assertEquals("Error de conexion con el servidor.", SplashDriver.status(splash).trim());
  }

  @Test
  public void savedCodeIsValidatedAtStartAndRemovedWhenNotFound() throws Exception {
    prefs().edit().putString("saved_code", " 654321 ").commit();

    Activity splash = SplashDriver.launch();

    assertEquals("654321", SplashDriver.field(splash).getText().toString());
    assertEquals("code=654321&device_id=unknown&p=youtube", server.lastQuery());
    assertEquals(INVALID_REPLY, SplashDriver.status(splash));
    assertNull(prefs().getString("saved_code", null));
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
  }
}
