/*
 * Robolectric tests that drive the app as a user and its web page would, through Page. Each test
 * launches a fresh app with NFC on or off and calls the PaymentQR and HaloBridge plugins. It then
 * checks the callback results, the texts the scanner shows and the calls the Halo module received.
 * A scan needs a fixed order: exec scan, openScanner, answerCamera, then frames or a cancel, then
 * closeScanner. The camera picture and any Halo failure are static, process-wide settings, so they
 * are cleared after every test.
 */
package com.velnovik.ikwaza.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.camera.core.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnovik.halobridge.HaloBridge;
import com.velnovik.halofeature.HaloFeature;
import com.velnovik.paymentqr.PaymentQRPlugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * What every cancelled scan reports through its success callback, whichever way it was
   * cancelled.
   */
  private static final String CANCELLED = "success {\"cancelled\":true}";

  /**
   * Without this, a picture path or a failing Halo call set by one test would carry over into
   * later launches.
   */
  @After
  public void reset() {
    System.clearProperty("camera.picture");
    HaloFeature.fail(null);
  }

  @Test
  public void launcherStartsMainActivityWithPluginsFromConfig() throws Exception {
    Page page = new Page(false);
    // The plugin manager looks plugins up by the same service name that page.exec takes.
    assertTrue(page.plugins.getPlugin("PaymentQR") instanceof PaymentQRPlugin);
    assertTrue(page.plugins.getPlugin("HaloBridge") instanceof HaloBridge);
  }

  @Test
  public void scanReturnsTheQrCodeTheCameraSees() throws Exception {
    // A known text is encoded so the scan result can be compared with it.
    BitMatrix code = new QRCodeWriter().encode("pay:ZA-0042", BarcodeFormat.QR_CODE, 240, 240);
    BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    // i walks the 240*240 pixels row by row, with x = i % 240 and y = i / 240, so i = 241 is x 1,
    // y 1. Set modules are drawn black (0) and the rest white.
    for (int i = 0; i < 240 * 240; i++) {
      picture.setRGB(i % 240, i / 240, code.get(i % 240, i / 240) ? 0 : 0xffffff);
    }
    File file = File.createTempFile("code", ".png");
    ImageIO.write(picture, "png", file);
    System.setProperty("camera.picture", file.getPath());
    Page page = new Page(false);
    // Callbacks arrive later, so the list is kept and checked only after the frames have run.
    List<String> scan = page.exec("PaymentQR", "scan");
    page.openScanner();
    page.answerCamera(true);
    // This allows up to 100 frames of about 40 ms each; frames stops early once the scanner
    // finishes after reading the code.
    page.frames(100);
    assertEquals(List.of("success {\"cancelled\":false,\"text\":\"pay:ZA-0042\"}"), scan);
  }

  @Test
  public void scanErrors() throws Exception {
    Page page = new Page(false);
    List<String> scan = page.exec("PaymentQR", "scan");
    // A second scan while one is pending fails at once and leaves the first one waiting.
    assertEquals(List.of("error \"A QR scanner is already open.\""), page.exec("PaymentQR", "scan"));
    page.openScanner();
    page.answerCamera(false);
    assertEquals(List.of("error {\"code\":\"CAMERA_PERMISSION_DENIED\","
        + "\"message\":\"Allow camera access to scan a payment QR code.\"}"), scan);
    // The denied scanner is closed and the app resumed before the next scan.
    page.closeScanner();

    System.setProperty("camera.picture", "missing.png");
    scan = page.exec("PaymentQR", "scan");
    page.openScanner();
    page.answerCamera(true);
    page.frames(1);
    assertEquals(List.of("error {\"code\":\"CAMERA_UNAVAILABLE\","
        + "\"message\":\"Unable to open the camera. Please try again.\"}"), scan);
  }

  @Test
  public void everyWayOfCancellingGivesCancelled() throws Throwable {
    Page page = new Page(false);
    // Cancelling with no scan open still succeeds.
    assertEquals(List.of("success \"OK\""), page.exec("PaymentQR", "cancel"));
    // The scan is cancelled four ways: the Cancel button, the cancel action, the back key, and the
    // app resuming under the scanner. Each way gets its own fresh scan.
    for (ThrowingRunnable cancel : List.<ThrowingRunnable>of(
        () -> page.press("Cancel"),
        () -> page.exec("PaymentQR", "cancel"),
        () -> page.scanner.get().onBackPressed(),
        () -> page.app.resume())) {
      List<String> scan = page.exec("PaymentQR", "scan");
      page.openScanner();
      cancel.run();
      assertEquals(List.of(CANCELLED), scan);
      page.closeScanner();
    }
    // A scanner that Android opens after its scan was cancelled finishes at once.
    List<String> scan = page.exec("PaymentQR", "scan");
    page.exec("PaymentQR", "cancel");
    // The cancel comes before the scanner activity exists, so the scanner is already finishing
    // when it opens.
    assertTrue(page.openScanner().isFinishing());
    assertEquals(List.of(CANCELLED), scan);
  }

  @Test
  public void scannerShowsTorchButtonOnceTheCameraHasAFlash() throws Exception {
    Page page = new Page(false);
    page.exec("PaymentQR", "scan");
    page.openScanner();
    // Before the camera is bound, no torch button is shown.
    assertEquals(List.of("Scan QR Code", "Scan the QR code on the receiver's phone", "Cancel"),
        page.shownTexts());
    page.answerCamera(true);
    page.frames(1);
    page.press("Turn light on");
    // The scanner's private camera field is read to check the torch state that the press set.
    Camera camera = ReflectionHelpers.getField(page.scanner.get(), "camera");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, (int) camera.getCameraInfo().getTorchState().getValue());
    assertEquals(List.of("Scan QR Code", "Scan the QR code on the receiver's phone",
        "Turn light off", "Cancel"), page.shownTexts());
    page.press("Turn light off");
    assertTrue(page.shownTexts().contains("Turn light on"));
  }

  @Test
  public void haloIsUnavailableWithoutNfc() throws Exception {
    Page page = new Page(false);
    // minimumApi is 29 whether or not Halo is available.
    assertEquals(List.of("success {\"available\":false,\"minimumApi\":29,\"reason\":\"NFC_NOT_SUPPORTED\"}"),
        page.exec("HaloBridge", "getAvailability"));
    assertEquals(List.of("error \"Card Tap to Pay is unavailable on this device (NFC_NOT_SUPPORTED)."
        + " Use QR payments instead.\""), page.exec("HaloBridge", "charge"));
  }

  @Test
  public void haloAttachesAndAnswersForwardedActions() throws Exception {
    Page page = new Page(true);
    assertEquals(List.of("success {\"available\":true,\"minimumApi\":29,\"reason\":null}"),
        page.exec("HaloBridge", "getAvailability"));
    // Actions other than getAvailability are forwarded to the module's plugin, which echoes back
    // the service, action and arguments.
    page.exec("HaloBridge", "charge", 1250);
    assertEquals(List.of("success {\"service\":\"HaloBridge\",\"action\":\"refund\",\"args\":[7]}"),
        page.exec("HaloBridge", "refund", 7));
    // The module saw create, start and resume, then createPlugin, then one execute for each of the
    // two forwarded actions.
    assertEquals(List.of("create", "start", "resume", "createPlugin", "execute", "execute"),
        ((HaloFeature) page.app.get().getHalo()).calls);
  }

  @Test
  public void appLifecycleReachesHalo() throws Exception {
    Page page = new Page(true);
    HaloFeature halo = (HaloFeature) page.app.get().getHalo();
    page.exec("HaloBridge", "charge");
    page.plugins.onReset();
    // Each app lifecycle step reaches the module in order, and the plugin's destroy comes before
    // the module's own.
    page.app.pause().saveInstanceState(new Bundle()).stop().destroy();
    assertEquals(List.of("create", "start", "resume", "createPlugin", "execute", "plugin.reset",
        "pause", "save", "stop", "plugin.destroy", "destroy"), halo.calls);
  }

  @Test
  public void scannerBorrowsHaloCameraUntilItIsClosed() throws Exception {
    Page page = new Page(true);
    HaloFeature halo = (HaloFeature) page.app.get().getHalo();
    page.exec("PaymentQR", "scan");
    page.openScanner();
    // Opening the scanner makes the module give up the camera.
    assertTrue(halo.cameraGivenUp);
    page.answerCamera(true);
    page.frames(1);
    page.press("Cancel");
    page.closeScanner();
    assertTrue(halo.cameraGivenUp);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(halo.cameraGivenUp);
  }

  @Test
  public void failingHaloIsDisabled() throws Exception {
    // The failure is set before launch, so the module throws at its first create, and the reason
    // names the failed stage.
    HaloFeature.fail("create");
    assertEquals("MODULE_STARTUP_FAILED", new Page(true).app.get().getHaloUnavailableReason());

    // A failing pause is only reached once the app pauses, so the reason is set after launch.
    HaloFeature.fail("pause");
    Page page = new Page(true);
    page.app.pause();
    assertEquals("MODULE_LIFECYCLE_FAILED", page.app.get().getHaloUnavailableReason());

    // The first failing execute gives a start error; after that the module is disabled, and each
    // later charge reports MODULE_PLUGIN_FAILED.
    HaloFeature.fail("execute");
    page = new Page(true);
    assertEquals(List.of("error \"Card Tap to Pay could not start. Restart the app or use QR payments.\""),
        page.exec("HaloBridge", "charge"));
    assertEquals(List.of("error \"Card Tap to Pay is unavailable on this device (MODULE_PLUGIN_FAILED)."
        + " Use QR payments instead.\""), page.exec("HaloBridge", "charge"));
  }
}
