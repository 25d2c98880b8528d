// Stand-in for ML Kit's on-device barcode detector, native code that no JVM loads: the reading is
// handed on to ZXing, which decodes the frame's luminance (its Y plane) for real and finds the QR
// codes in it. Results come back in a real com.google.android.gms.tasks Task.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanning {
  public static BarcodeScanner getClient(BarcodeScannerOptions options) {
    return new BarcodeScanner() {
      @Override public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        // QR codes are the only format this stand-in reads.
        if (options.formats != Barcode.FORMAT_ALL_FORMATS
            && (options.formats & Barcode.FORMAT_QR_CODE) == 0) {
          return Tasks.forResult(barcodes);
        }
        try {
          Image frame = image.getMediaImage();
          Image.Plane luminance = frame.getPlanes()[0];
          ByteBuffer buffer = luminance.getBuffer();
          byte[] data = new byte[buffer.remaining()];
          buffer.get(data);
          BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
              data, luminance.getRowStride(), frame.getHeight(), 0, 0, frame.getWidth(),
              frame.getHeight(), false)));
          for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap)) {
            barcodes.add(new Barcode(result.getText()));
          }
        } catch (NotFoundException none) {
          // A frame without a QR code gives an empty list.
        } catch (RuntimeException failure) {
          return Tasks.forException(failure);
        }
        return Tasks.forResult(barcodes);
      }

      @Override public void close() {}
    };
  }
}
