package com.welsalia.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashLoginActivityTest {

  @Test
  public void emptyCodeAsksForOne() throws Exception {
    Activity splash = SplashDriver.launch();

    SplashDriver.press(splash, "  ");

    assertEquals("Digite um c\u00f3digo.", SplashDriver.status(splash));
    assertFalse(splash.isFinishing());
  }
}
