package com.velnovik.ikwaza.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnovik.halobridge.HaloBridge;
import com.velnovik.paymentqr.PaymentQRPlugin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void launcherStartsMainActivityWithPluginsFromConfig() throws Exception {
    Page page = new Page(false);
    assertTrue(page.plugins.getPlugin("PaymentQR") instanceof PaymentQRPlugin);
    assertTrue(page.plugins.getPlugin("HaloBridge") instanceof HaloBridge);
  }

  @Test
  public void haloIsUnavailableWithoutNfc() throws Exception {
    assertEquals(List.of("success {\"available\":false,\"minimumApi\":29,\"reason\":\"NFC_NOT_SUPPORTED\"}"),
        new Page(false).exec("HaloBridge", "getAvailability"));
  }
}
