package com.velnovik.ikwaza.sandbox;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Android launches the app, and the page calls the plugins and prints what its
 * callbacks receive. Not part of the test run: `mvn -q test -Dtest=StartApp [-Dnfc=true]
 * [-Dcamera.picture=FILE]`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    boolean nfc = Boolean.getBoolean("nfc");
    Page page = new Page(nfc);
    System.out.println("HaloBridge.getAvailability -> " + page.exec("HaloBridge", "getAvailability"));
    List<String> scan = page.exec("PaymentQR", "scan");
    page.openScanner();
    page.answerCamera(true);
    page.frames(10);
    System.out.println("The scanner shows " + page.shownTexts());
    if (scan.isEmpty()) page.press("Cancel");
    page.closeScanner();
    System.out.println("PaymentQR.scan -> " + scan);
    if (nfc) {
      System.out.println("HaloBridge.charge -> "
          + page.exec("HaloBridge", "charge", new org.json.JSONObject("{\"amount\":1250}")));
    }
  }
}
