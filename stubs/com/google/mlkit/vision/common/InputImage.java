// Stand-in for ML Kit's InputImage, whose real one needs an initialised MlKitContext (see
// BarcodeScanning).
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
  private final Image mediaImage;

  private InputImage(Image mediaImage) { this.mediaImage = mediaImage; }

  /** The rotation is not kept: ZXing finds a QR code at any rotation. */
  public static InputImage fromMediaImage(Image image, int rotationDegrees) {
    return new InputImage(image);
  }

  public Image getMediaImage() { return mediaImage; }
}
